/*
 * Part of the server stand-in (see StandIn): a request's query parameters.
 */
package stubs;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

final class Query {
    private final Map<String, String> values = new HashMap<String, String>();

    static Query parse(String raw) throws UnsupportedEncodingException {
        Query q = new Query();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    String get(String name) {
        String v = values.get(name);
        return v == null ? "" : v;
    }

    int getInt(String name, int otherwise) {
        try {
            return Integer.parseInt(get(name).trim());
        } catch (NumberFormatException ex) {
            return otherwise;
        }
    }
}
