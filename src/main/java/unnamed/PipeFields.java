/*
 * Holds two vectors of fields kept as pipe-separated text: each setter replaces its vector with
 * the result of splitting the string on "|", and each getter passes its current vector to
 * MiscUtils.join.
 */
package unnamed;

import java.util.Vector;

public final class PipeFields {

    public Vector primary = new Vector();

    public Vector secondary = new Vector();

    public final String getPrimary() {
        return MiscUtils.join(this.primary);
    }

    public final String getSecondary() {
        return MiscUtils.join(this.secondary);
    }

    public final void setPrimary(String string) {
        this.primary = MiscUtils.split(string, "|");
    }

    public final void setSecondary(String string) {
        this.secondary = MiscUtils.split(string, "|");
    }
}
