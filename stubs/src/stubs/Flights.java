/*
 * Part of the server stand-in (see StandIn): flightinfo-server.example. A daily timetable
 * (data/flights.txt, local times, data/airports.txt time zones) gives the legs of a flight on a day,
 * their status and actual or estimated times against the current time, airports by name, and
 * itineraries between two airports, direct, with a stop, or with a connection.
 */
package stubs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

final class Flights {

    String answer(String path, Query q) {
        if (path.endsWith("/getFlightStatus.php")) {
            return status(q.get("airline"), q.get("flight"), q.get("startdate"));
        } else if (path.endsWith("/getAircraftInfo.php")) {
            for (String[] a : Data.read("aircraft")) {
                if (a[0].equalsIgnoreCase(q.get("code"))) return "<result>" + Data.xml(a[1]) + "</result>";
            }
            return "<result>" + Data.xml(q.get("code")) + "</result>";
        } else if (path.endsWith("/getAirports.php")) {
            StringBuilder sb = new StringBuilder("<Airports>");
            String city = q.get("city").trim().toLowerCase(Locale.ROOT);
            for (String[] a : Data.read("airports")) {
                if (city.length() > 0 && (a[0] + "|" + a[1] + "|" + a[2] + "|" + a[3]).toLowerCase(Locale.ROOT).contains(city)) {
                    sb.append("<Airport AirportCode=\"").append(a[0]).append("\" Name=\"").append(Data.xml(a[1])).append("\"/>");
                }
            }
            return sb.append("</Airports>").toString();
        } else if (path.endsWith("/getFlights.php")) {
            return itineraries(q.get("origin"), q.get("destination"), q.get("startdate"), q.get("enddate"));
        }
        return null;
    }

    /** A leg on a day: its row and its departure and arrival instants (ms, UTC). */
    private static final class Leg {
        String[] row;
        long departure, arrival;
    }

    /** The legs of a flight whose first leg leaves on the day (Y-M-D, origin's local date). */
    private static List<Leg> legs(String airline, String number, String day) {
        List<Leg> legs = new ArrayList<Leg>();
        long earliest = 0;
        for (String[] f : Data.read("flights")) {
            if (!f[0].equalsIgnoreCase(airline) || !f[1].equals(number.trim())) continue;
            Leg leg = new Leg();
            leg.row = f;
            int offset = offset(f[2]);
            String[] hm = f[4].split(":");
            long midnight = legs.isEmpty() ? midnight(day, offset) : midnight(local(earliest, offset).substring(0, 10), offset);
            leg.departure = midnight + (Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1])) * 60000L;
            if (leg.departure < earliest) leg.departure += 86400000L;
            leg.arrival = leg.departure + Integer.parseInt(f[5]) * 60000L;
            earliest = leg.arrival;
            legs.add(leg);
        }
        return legs;
    }

    private static String status(String airline, String number, String day) {
        StringBuilder sb = new StringBuilder("<FlightHistoryGetRecordsResponse>");
        long now = System.currentTimeMillis();
        for (Leg leg : legs(airline, number, day)) {
            String[] f = leg.row;
            long delay = (Integer.parseInt(f[1]) * 7 % 30) * 60000L;
            int from = offset(f[2]), to = offset(f[3]);
            String status = now >= leg.arrival + delay ? "Landed" : now >= leg.departure + delay ? "In the air" : "Scheduled";
            sb.append("<FlightHistory FlightNumber=\"").append(f[1]).append("\" Status=\"").append(status)
                .append("\" DepartureAirportTimeZoneOffset=\"").append(from).append("\" ArrivalAirportTimeZoneOffset=\"").append(to)
                .append("\" ScheduledGateDepartureDate=\"").append(local(leg.departure, from))
                .append(now >= leg.departure + delay ? "\" ActualGateDepartureDate=\"" : "\" EstimatedGateDepartureDate=\"")
                .append(local(leg.departure + delay, from)).append("\" DepartureGate=\"").append(f[7])
                .append("\" DepartureTerminal=\"").append(f[8]).append("\" ScheduledGateArrivalDate=\"").append(local(leg.arrival, to))
                .append(now >= leg.arrival + delay ? "\" ActualGateArrivalDate=\"" : "\" EstimatedGateArrivalDate=\"")
                .append(local(leg.arrival + delay, to)).append("\" ArrivalGate=\"").append(f[9]).append("\" ArrivalTerminal=\"")
                .append(f[10]).append("\" ScheduledAircraftType=\"").append(f[6]).append("\" ScheduledBlockTime=\"").append(f[5])
                .append("\"><Airline AirlineCode=\"").append(f[0]).append("\" Name=\"").append(airline(f[0]))
                .append("\"/><Origin AirportCode=\"").append(f[2]).append("\" Name=\"").append(Data.xml(airport(f[2])[1]))
                .append("\"/><Destination AirportCode=\"").append(f[3]).append("\" Name=\"").append(Data.xml(airport(f[3])[1]))
                .append("\"/></FlightHistory>");
        }
        return sb.append("</FlightHistoryGetRecordsResponse>").toString();
    }

    /** Flights between two airports leaving on the days from start up to end: direct, with a stop, or connecting. */
    private static String itineraries(String origin, String destination, String start, String end) {
        StringBuilder sb = new StringBuilder("<Flights>");
        long last = Math.max(midnight(start, 0), midnight(end, 0) - 86400000L);
        for (long day = midnight(start, 0); day <= last; day += 86400000L) {
            String date = local(day, 0).substring(0, 10);
            List<List<Leg>> flights = new ArrayList<List<Leg>>();
            List<String> seen = new ArrayList<String>();
            for (String[] f : Data.read("flights")) {
                if (!seen.contains(f[0] + f[1])) {
                    seen.add(f[0] + f[1]);
                    flights.add(legs(f[0], f[1], date));
                }
            }
            for (List<Leg> legs : flights) {
                for (int first = 0; first < legs.size(); first++) {
                    for (int stop = first; stop < legs.size() && legs.get(first).row[2].equals(origin); stop++) {
                        if (legs.get(stop).row[3].equals(destination)) {
                            sb.append("<Flight>").append(segment(legs.get(first), legs.get(stop), stop > first ? legs.get(first) : null))
                                .append("</Flight>");
                        }
                    }
                }
            }
            for (List<Leg> a : flights) {
                for (List<Leg> b : flights) {
                    for (Leg in : a) {
                        for (Leg out : b) {
                            if (a != b && in.row[2].equals(origin) && in.row[3].equals(out.row[2]) && out.row[3].equals(destination)
                                    && out.departure > in.arrival + 3600000L) {
                                sb.append("<Flight>").append(segment(in, in, null)).append(segment(out, out, null)).append("</Flight>");
                            }
                        }
                    }
                }
            }
        }
        return sb.append("</Flights>").toString();
    }

    /** A segment from one leg's departure to another's arrival, with a stop after the first when asked. */
    private static String segment(Leg from, Leg to, Leg stop) {
        StringBuilder sb = new StringBuilder("<FlightSegment FlightNumber=\"" + from.row[1] + "\" EquipmentType=\"" + from.row[6] + "\">");
        sb.append("<Departure Date=\"").append(local(from.departure, offset(from.row[2]))).append("\"><Airport AirportCode=\"")
            .append(from.row[2]).append("\"/></Departure>");
        if (stop != null) {
            sb.append("<Stop ArrivalDate=\"").append(local(stop.arrival, offset(stop.row[3]))).append("\" DepartureDate=\"")
                .append(local(to.departure, offset(to.row[2]))).append("\"><Airport AirportCode=\"").append(stop.row[3]).append("\"/></Stop>");
        }
        sb.append("<Arrival Date=\"").append(local(to.arrival, offset(to.row[3]))).append("\"><Airport AirportCode=\"")
            .append(to.row[3]).append("\"/></Arrival><Airline AirlineCode=\"").append(from.row[0]).append("\"/></FlightSegment>");
        return sb.toString();
    }

    private static String[] airport(String code) {
        for (String[] a : Data.read("airports")) {
            if (a[0].equals(code)) return a;
        }
        return new String[] {code, code, "", "", "0"};
    }

    private static int offset(String code) {
        return Integer.parseInt(airport(code)[4]);
    }

    private static String airline(String code) {
        return code.equals("SQ") ? "Singapore Airlines" : code.equals("MH") ? "Malaysia Airlines" : code;
    }

    /** Midnight of a local date Y-M-D at a UTC offset, as an instant. */
    private static long midnight(String date, int offset) {
        String[] ymd = date.trim().split("-");
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2].substring(0, Math.min(2, ymd[2].length()))));
        return c.getTimeInMillis() - offset * 3600000L;
    }

    /** An instant as local time at a UTC offset, YYYY-MM-DDTHH:MM:SS. */
    private static String local(long instant, int offset) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(instant + offset * 3600000L);
        return String.format(Locale.ROOT, "%1$tY-%1$tm-%1$tdT%1$tH:%1$tM:%1$tS", c);
    }
}
