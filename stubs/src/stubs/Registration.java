/*
 * Part of the server stand-in (see StandIn): api-server.example (registration choices, registerUser,
 * the preferences form) and travelservice.example (a user's preferences, a hotel's details).
 * Users come from data/users.txt and from registerUser, kept while the stand-in runs.
 */
package stubs;

import java.util.ArrayList;
import java.util.List;

final class Registration {
    private final List<String[]> users = new ArrayList<String[]>(Data.read("users"));

    String answer(String path, Query q) {
        if (path.endsWith("/getDynamicRegistrationData.php")) {
            return choices();
        } else if (path.endsWith("/registerUser.php")) {
            return "<result>" + register(q) + "</result>";
        } else if (path.endsWith("/getPreferences.php")) {
            return preferencesForm();
        } else if (path.endsWith("/getUserPreference.php")) {
            return preference(q.get("username"), q.get("preference"));
        } else if (path.endsWith("/getHotelDetails.php")) {
            return hotel(q.get("name"));
        }
        return null;
    }

    private static String choices() {
        StringBuilder sb = new StringBuilder("<result error=\"0\">");
        for (String group : new String[] {"model", "purpose", "channel"}) {
            StringBuilder items = new StringBuilder();
            int count = 0;
            for (String[] c : Data.read("choices")) {
                if (c[0].equals(group)) {
                    items.append("<i id=\"").append(c[1]).append("\">").append(Data.xml(c[2])).append("</i>");
                    count++;
                }
            }
            sb.append("<choicegroup label=\"").append(group).append("\" count=\"").append(count).append("\">")
                .append(items).append("</choicegroup>");
        }
        return sb.append("</result>").toString();
    }

    /** 0 stored; 1 username, 2 email, 3 mobile taken; 4 a parameter missing or wrong. */
    private synchronized int register(Query q) {
        String username = q.get("username"), email = q.get("email"), mobile = q.get("mobileno");
        if (username.length() < 5 || q.get("pwd").length() < 6 || !q.get("pwd").equals(q.get("cpwd"))
                || email.indexOf('@') < 0 || mobile.length() == 0) {
            return 4;
        }
        for (String[] u : users) {
            if (u[0].equalsIgnoreCase(username)) return 1;
            if (u[1].equalsIgnoreCase(email)) return 2;
            if (u[2].equals(mobile)) return 3;
        }
        users.add(new String[] {username, email, mobile, "Other", ""});
        return 0;
    }

    private static String preferencesForm() {
        StringBuilder sb = new StringBuilder("<result error=\"0\"><input type=\"form\" label=\"User preferences\" count=\"2\"/>");
        sb.append("<choicegroup type=\"2\" label=\"Food\"><i>All</i>");
        for (String[] c : Data.read("cuisines")) {
            sb.append("<i>").append(Data.xml(c[0])).append("</i>");
        }
        sb.append("</choicegroup><choicegroup type=\"4\" label=\"Hotel\">");
        for (String[] h : Data.read("hotels")) {
            sb.append("<i>").append(Data.xml(h[0])).append("</i>");
        }
        return sb.append("<i>Other</i></choicegroup></result>").toString();
    }

    private synchronized String preference(String username, String kind) {
        for (String[] u : users) {
            if (u[0].equalsIgnoreCase(username)) {
                StringBuilder sb = new StringBuilder("<result error=\"0\">");
                if (kind.equals("HOTEL")) {
                    sb.append("<hotel>").append(Data.xml(u[3])).append("</hotel>");
                } else {
                    for (String food : u[4].split(";")) {
                        if (food.length() > 0) sb.append("<type>").append(Data.xml(food)).append("</type>");
                    }
                }
                return sb.append("</result>").toString();
            }
        }
        return "<result error=\"1\"/>";
    }

    private static String hotel(String name) {
        for (String[] h : Data.read("hotels")) {
            if (h[0].equalsIgnoreCase(name.trim())) {
                return "<result error=\"0\"><message name=\"" + Data.xml(h[0]) + "\" description=\"" + Data.xml(h[1])
                    + "\" address=\"" + Data.xml(h[2]) + "\" contact=\"" + h[3] + "\" x=\"" + h[4] + "\" y=\"" + h[5]
                    + "\"/></result>";
            }
        }
        return "<result error=\"1\"><message>1</message></result>";
    }
}
