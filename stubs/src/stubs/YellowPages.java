/*
 * Part of the server stand-in (see StandIn): search.example, the Mobile Yellow Pages. Companies of
 * data/companies.txt found by keyword (name, category, products) or by company name (type=name),
 * narrowed by a location in the address, and paged (c: page size, i: offset).
 */
package stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class YellowPages {
    private static final String[] FIELDS = {"coName", "address", "longLat", "telNo", "faxNo", "website", "email", "paymentType",
        "category", "productServices", "brand", "operatingHours"};
    private static final String[] BRANCH = {"branchName", "branchDesc", "branchAddr", "branchTelNo", "branchFax"};

    String answer(String path, Query q) {
        if (!path.endsWith("/searchYP.php")) return null;
        String query = q.get("query").toLowerCase(Locale.ROOT).trim(), loc = q.get("loc").toLowerCase(Locale.ROOT).trim();
        boolean byName = q.get("type").equals("name");
        List<String[]> found = new ArrayList<String[]>();
        for (String[] c : Data.read("companies")) {
            String searched = (byName ? c[0] : c[0] + " " + c[8] + " " + c[9]).toLowerCase(Locale.ROOT);
            if (searched.contains(query) && c[1].toLowerCase(Locale.ROOT).contains(loc)) found.add(c);
        }
        StringBuilder sb = new StringBuilder("<searchResult><noOfRec>" + found.size() + "</noOfRec>");
        int offset = Math.max(0, q.getInt("i", 0));
        for (int i = offset; i < Math.min(found.size(), offset + q.getInt("c", 20)); i++) {
            String[] c = found.get(i);
            sb.append("<details>");
            for (int f = 0; f < FIELDS.length; f++) {
                if (c[f].length() > 0) {
                    sb.append('<').append(FIELDS[f]).append('>').append(Data.xml(c[f])).append("</").append(FIELDS[f]).append('>');
                } else if (f == 2) {
                    sb.append("<longLat/>");
                }
            }
            for (String branch : c[14].split(";")) {
                if (branch.length() == 0) continue;
                String[] b = branch.split("~", -1);
                sb.append("<branchInfo>");
                for (int f = 0; f < BRANCH.length; f++) {
                    sb.append('<').append(BRANCH[f]).append('>').append(Data.xml(b[f])).append("</").append(BRANCH[f]).append('>');
                }
                sb.append("</branchInfo>");
            }
            sb.append("</details>");
        }
        return sb.append("</searchResult>").toString();
    }
}
