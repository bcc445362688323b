/*
 * Part of the server stand-in (see StandIn): directory-service.example, the places directory.
 * Places (data/places.txt, the hotels and the Yellow Pages companies' addresses) lie on the provider's integer grid, 25 units a metre.
 * searchByKeyword and searchByLocation filter, sort and page them; getRasterMap answers a plain PNG.
 */
package stubs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Directory {
    static final int UNITS_PER_METRE = 25;
    private static final Pattern CATEGORY = Pattern.compile("cat:\"?([^\")]+?)\"?(?=\\)| OR |$)");

    String answer(String path, Query q) {
        if (path.endsWith("/searchByKeyword.php")) {
            return search(q, false);
        } else if (path.endsWith("/searchByLocation.php")) {
            return search(q, true);
        }
        return null;
    }

    /** All places: name, address, categories, x, y, phone. */
    static List<String[]> places() {
        List<String[]> all = new ArrayList<String[]>(Data.read("places"));
        for (String[] h : Data.read("hotels")) {
            all.add(new String[] {h[0], h[2], "Hotel & Resorts", h[4], h[5], h[3]});
        }
        for (String[] c : Data.read("companies")) {
            all.add(new String[] {c[1], c[1], "Address", c[12], c[13], ""});
        }
        return all;
    }

    private static String search(Query q, boolean nearby) {
        String query = q.get("query");
        List<String> categories = new ArrayList<String>();
        Matcher m = CATEGORY.matcher(query);
        while (m.find()) {
            categories.add(m.group(1).trim().toUpperCase(Locale.ROOT));
        }
        List<String> terms = new ArrayList<String>();
        for (String term : query.replaceAll("\\(?cat:.*", "").split(" AND ")) {
            if (term.trim().length() > 0) terms.add(term.trim().toUpperCase(Locale.ROOT));
        }
        final long x = q.getInt("x", 0), y = q.getInt("y", 0);
        long radius = (long) q.getInt("radius", 0) * UNITS_PER_METRE;
        List<String[]> found = new ArrayList<String[]>();
        for (String[] p : places()) {
            String text = (p[0] + " " + p[1] + " " + p[2]).toUpperCase(Locale.ROOT);
            boolean match = true;
            for (String term : terms) {
                match &= text.contains(term);
            }
            if (!categories.isEmpty()) {
                boolean inCategory = false;
                for (String c : p[2].split(";")) {
                    inCategory |= categories.contains(c.toUpperCase(Locale.ROOT));
                }
                match &= inCategory;
            }
            if (match && (!nearby || distance(p, x, y) <= radius)) {
                found.add(p);
            }
        }
        if (nearby) {
            Collections.sort(found, new Comparator<String[]>() {
                public int compare(String[] a, String[] b) {
                    return Long.compare(distance(a, x, y), distance(b, x, y));
                }
            });
        }
        if (found.isEmpty()) {
            return "<result><returncode>3</returncode><totalrecord>0</totalrecord></result>";
        }
        StringBuilder sb = new StringBuilder("<result><returncode>0</returncode><totalrecord>" + found.size() + "</totalrecord>");
        int start = Math.max(0, q.getInt("startRow", 0));
        int end = Math.min(found.size(), start + q.getInt("maxRow", 20));
        for (String[] p : found.subList(Math.min(start, end), end)) {
            sb.append("<name>").append(Data.xml(p[0])).append("</name><address>").append(Data.xml(p[1])).append("</address>");
            for (String c : p[2].split(";")) {
                sb.append("<desc>").append(Data.xml(c)).append("</desc>");
            }
            sb.append("<cordx>").append(p[3]).append("</cordx><cordy>").append(p[4]).append("</cordy>");
            if (nearby) {
                sb.append("<distance>").append(distance(p, x, y) / UNITS_PER_METRE).append("</distance>");
            }
            sb.append("<phone>").append(p[5]).append("</phone>");
        }
        return sb.append("</result>").toString();
    }

    static long distance(String[] place, long x, long y) {
        double dx = Long.parseLong(place[3]) - x, dy = Long.parseLong(place[4]) - y;
        return Math.round(Math.sqrt(dx * dx + dy * dy));
    }
}
