/*
 * Collects EventRecord objects in a public vector beside a page index, which the constructor sets
 * to zero through initialize.
 */
package unnamed;

import java.util.Vector;

public final class RecordList {

    public RecordList() throws Exception {
        initialize();
    }

    private void initialize() throws Exception {
        records = new Vector();

        new Vector();

        pageIndex = 0;
    }

    public final void add(EventRecord record) throws Exception {
        records.addElement(record);
    }

    public final void clear() throws Exception {
        // Empties the existing vector in place, so code holding the same records reference sees it
        // empty.
        records.removeAllElements();
    }

    public Vector records;

    public int pageIndex;
}
