/*
 * Part of the server stand-in (see StandIn): events.example. Categories from data/event_categories.txt;
 * events from data/events.txt, dated in days after the request, searched by date overlap, type,
 * category and keyword, and paged.
 */
package stubs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

final class Events {
    private static final String[] FIELDS = {"event_id", "title", "start_day", "start_month", "start_year", "end_day", "end_month",
        "end_year", "time_held", "detailed_desc", "admission_fee", "contact_person_detail", "booking_url", "category_array",
        "event_url", "organiser_url", "venue", "getting_there", "estimated_attendance"};

    String answer(String path, Query q) {
        if (path.endsWith("/getEventCategories.php")) {
            StringBuilder sb = new StringBuilder("<result>");
            for (String[] c : Data.read("event_categories")) {
                if (c[0].equalsIgnoreCase(q.get("type"))) {
                    sb.append("<multiRef><category_name>").append(Data.xml(c[2])).append("</category_name><event_category_id>")
                        .append(c[1]).append("</event_category_id></multiRef><multiRef/>");
                }
            }
            return sb.append("</result>").toString();
        } else if (path.endsWith("/searchEvents.php")) {
            return search(q);
        } else if (path.endsWith("/getEventDetails.php")) {
            for (String[] e : Data.read("events")) {
                if (e[0].equals(q.get("eventid"))) return "<result>" + event(e) + "</result>";
            }
            return "<result/>";
        }
        return null;
    }

    private static String search(Query q) {
        long from = day(q.get("startdate")), to = day(q.get("enddate"));
        String keyword = q.get("keyword").toLowerCase(Locale.ROOT);
        int category = q.getInt("catid", 0);
        List<String[]> found = new ArrayList<String[]>();
        for (String[] e : Data.read("events")) {
            long first = today() + Integer.parseInt(e[4]), last = first + Integer.parseInt(e[5]) - 1;
            if (first <= to && last >= from && e[1].equalsIgnoreCase(q.get("type"))
                    && (category == 0 || Integer.parseInt(e[2]) == category)
                    && (e[3] + " " + e[7]).toLowerCase(Locale.ROOT).contains(keyword)) {
                found.add(e);
            }
        }
        int size = Math.max(1, q.getInt("maxpage", 10));
        int page = Math.max(1, q.getInt("page", 1));
        StringBuilder sb = new StringBuilder("<result total_record=\"" + found.size() + "\" total_page=\""
            + (found.size() + size - 1) / size + "\">");
        for (int i = (page - 1) * size; i < Math.min(found.size(), page * size); i++) {
            sb.append(event(found.get(i)));
        }
        return sb.append("</result>").toString();
    }

    /** One event as a multiRef with every field. */
    private static String event(String[] e) {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, Integer.parseInt(e[4]));
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.DAY_OF_MONTH, Integer.parseInt(e[5]) - 1);
        String category = "";
        for (String[] c : Data.read("event_categories")) {
            if (c[1].equals(e[2])) category = c[2];
        }
        String[] values = {e[0], e[3], "" + start.get(Calendar.DAY_OF_MONTH), "" + (start.get(Calendar.MONTH) + 1),
            "" + start.get(Calendar.YEAR), "" + end.get(Calendar.DAY_OF_MONTH), "" + (end.get(Calendar.MONTH) + 1),
            "" + end.get(Calendar.YEAR), e[6], e[7], e[8], e[9], e[10], category, e[11], e[12], e[13], e[14], e[15]};
        StringBuilder sb = new StringBuilder("<multiRef>");
        for (int i = 0; i < FIELDS.length; i++) {
            sb.append('<').append(FIELDS[i]).append('>').append(Data.xml(values[i])).append("</").append(FIELDS[i]).append('>');
        }
        return sb.append("</multiRef>").toString();
    }

    /** Days since the epoch of a date written Y-M-D. */
    private static long day(String date) {
        String[] ymd = date.split("-");
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(Integer.parseInt(ymd[0].trim()), Integer.parseInt(ymd[1].trim()) - 1, Integer.parseInt(ymd[2].trim()));
        return c.getTimeInMillis() / 86400000L;
    }

    private static long today() {
        Calendar now = Calendar.getInstance();
        return day(now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + "-" + now.get(Calendar.DAY_OF_MONTH));
    }
}
