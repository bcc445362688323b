/*
 * Part of the server stand-in (see StandIn): reads its data files, stubs/data/NAME.txt
 * (or the folder named by the system property "stubs.data"), one record a line, fields split by '|'.
 * A file is read once; its rows are shared and read-only.
 */
package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Data {
    private static final Map<String, List<String[]>> files = new HashMap<String, List<String[]>>();

    static synchronized List<String[]> read(String name) {
        List<String[]> rows = files.get(name);
        if (rows != null) {
            return rows;
        }
        rows = new ArrayList<String[]>();
        try {
            for (String line : Files.readAllLines(Paths.get(System.getProperty("stubs.data", "stubs/data"), name + ".txt"),
                    StandardCharsets.UTF_8)) {
                if (line.length() > 0 && !line.startsWith("#")) {
                    rows.add(line.split("\\|", -1));
                }
            }
        } catch (IOException ex) {
            throw new IllegalStateException("Stand-in data " + name + " can't be read", ex);
        }
        rows = Collections.unmodifiableList(rows);
        files.put(name, rows);
        return rows;
    }

    /** Escapes text for an XML attribute or element. */
    static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
