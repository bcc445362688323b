/*
 * Part of the server stand-in (see StandIn): listings.example. The changes to the bundled merchant
 * listings (data/listing_updates.txt, by version), their size, coupon images and saved-coupon counts.
 */
package stubs;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

final class Listings {
    private static final String[] ATTRIBUTES = {"ID", "SUBCAT", "LOC", "NAME", "DESC", "ADD", "PC", "PHONENO", "FAX", "TYPE", "URL",
        "OP", "LAT", "LONG", "EMAIL", "TIER", "FEE", "BOOKDATE"};
    private final Map<String, Integer> savedCoupons = new HashMap<String, Integer>();

    byte[] answer(String path, Query q) throws IOException {
        String text = null;
        if (path.endsWith("/checkUpdate.php")) {
            String update = update(q.getInt("version", 0));
            text = "<result><returncode>0</returncode><size>" + (update == null ? 0 : update.getBytes("UTF-8").length) + "</size></result>";
        } else if (path.endsWith("/getListingUpdate.php")) {
            text = update(q.getInt("version", 0));
        } else if (path.endsWith("/getCoupon.php")) {
            return StandIn.png(160 + Math.abs(q.get("id").hashCode() % 80), 120);
        } else if (path.endsWith("/couponSaved.php")) {
            synchronized (savedCoupons) {
                Integer count = savedCoupons.get(q.get("id"));
                savedCoupons.put(q.get("id"), count = count == null ? 1 : count + 1);
                text = "<result>" + count + "</result>";
            }
        }
        return text == null ? null : text.getBytes("UTF-8");
    }

    /** The changes after a version, grouped by category, or null when there are none. */
    private static String update(int version) {
        String latest = null, date = null;
        Map<String, StringBuilder> categories = new HashMap<String, StringBuilder>();
        for (String[] u : Data.read("listing_updates")) {
            if (Integer.parseInt(u[0]) <= version) continue;
            latest = u[0];
            date = u[1];
            StringBuilder merchants = categories.get(u[3]);
            if (merchants == null) categories.put(u[3], merchants = new StringBuilder());
            merchants.append("<MERCHANT ACTION=\"").append(u[2]).append('"');
            for (int i = 0; i < ATTRIBUTES.length; i++) {
                merchants.append(' ').append(ATTRIBUTES[i]).append("=\"").append(Data.xml(u[i + 4])).append('"');
            }
            merchants.append("/>");
        }
        if (latest == null) return null;
        StringBuilder sb = new StringBuilder("<LISTING VERSION=\"" + latest + "\" DATE=\"" + date + "\">");
        for (Map.Entry<String, StringBuilder> c : categories.entrySet()) {
            sb.append("<CAT NAME=\"").append(Data.xml(c.getKey())).append("\">").append(c.getValue()).append("</CAT>");
        }
        return sb.append("</LISTING>").toString();
    }
}
