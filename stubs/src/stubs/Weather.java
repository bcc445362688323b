/*
 * Part of the server stand-in (see StandIn): weather-api.example. Forecasts for the coming hour
 * segments (detailed_forecast) and days (expanded_forecast), dated from the time of the request,
 * with the conditions of data/weather.txt in turn; getWeatherMap answers a plain PNG.
 */
package stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

final class Weather {
    private static final String[] DAYS = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};

    byte[] answer(String path, Query q) throws IOException {
        if (path.endsWith("/getWeatherMap.php")) {
            return StandIn.png(320, 320);
        } else if (path.endsWith("/getWeatherInfo.php")) {
            return forecast(q.get("product"), q.get("city")).getBytes("UTF-8");
        }
        return null;
    }

    private static String forecast(String product, String city) {
        List<String[]> conditions = new ArrayList<String[]>();
        for (String[] c : Data.read("weather")) {
            if (c[0].equalsIgnoreCase(city)) conditions.add(c);
        }
        Calendar now = Calendar.getInstance();
        StringBuilder sb = new StringBuilder("<report localtime=\"" + iso(now) + "\">");
        boolean detailed = product.equals("detailed_forecast");
        for (int i = 0; i < 10 && !conditions.isEmpty(); i++) {
            String[] c = conditions.get(i % conditions.size());
            Calendar at = (Calendar) now.clone();
            if (detailed) {
                at.add(Calendar.HOUR_OF_DAY, 1 + 3 * i);
                at.set(Calendar.MINUTE, 0);
            } else {
                at.add(Calendar.DAY_OF_MONTH, i);
            }
            String weekday = DAYS[at.get(Calendar.DAY_OF_WEEK) - 1];
            int temperature = Integer.parseInt(c[4]);
            sb.append("<forecast iso8601=\"").append(iso(at)).append("\" day_of_week=\"").append(at.get(Calendar.DAY_OF_WEEK))
                .append("\" weekday=\"").append(weekday).append("\" sky=\"").append(Data.xml(c[2]))
                .append("\" precip=\"").append(Integer.parseInt(c[6]) > 50 ? "Rain" : "None").append("\" air=\"Humid")
                .append("\" description=\"").append(Data.xml(c[3])).append(". Winds light.")
                .append("\" wind_speed=\"10\" wind_long=\"South\" beaufort_desc=\"Light breeze\" humidity=\"").append(c[5])
                .append("\" rainfall=\"").append(c[7]).append("\" precip_prob=\"").append(c[6]).append("\" icon=\"").append(c[1]).append('"');
            if (detailed) {
                int hour = at.get(Calendar.HOUR_OF_DAY);
                sb.append(" day_segment=\"").append(hour < 6 ? "Night" : hour < 12 ? "Morning" : hour < 18 ? "Afternoon" : "Evening")
                    .append("\" temperature=\"").append(temperature).append("\" visibility=\"10\"");
            } else {
                sb.append(" day_sequence=\"").append(i + 1).append("\" daylight=\"D\" date=\"")
                    .append(String.format(Locale.ROOT, "%1$tY-%1$tm-%1$td", at)).append("\" high_temp=\"").append(temperature)
                    .append("\" low_temp=\"").append(temperature - 7).append("\" uv_index=\"8\" uv=\"Very high\"");
            }
            sb.append("/>");
        }
        return sb.append("</report>").toString();
    }

    private static String iso(Calendar at) {
        return String.format(Locale.ROOT, "%1$tY-%1$tm-%1$tdT%1$tH:%1$tM:%1$tS", at);
    }
}
