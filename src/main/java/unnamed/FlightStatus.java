package unnamed;

/**
 * FlightStatus - the status of one leg of a flight, as the flight info service reports it.
 */
public final class FlightStatus {
    public String flightNumber, status, airlineName, aircraftType;
    public String originCode, originName, destinationCode, destinationName;
    public String departureTimeZoneOffset, arrivalTimeZoneOffset;
    public String scheduledDepartureDate, departureDate, departureDateLabel, departureGate, departureTerminal;
    public String scheduledArrivalDate, arrivalDate, arrivalDateLabel, arrivalGate, arrivalTerminal;
    public int durationMinutes;
    public String duration = "";

    /** Sets the block time, given in minutes. */
    public final void setBlockTime(String minutes) {
        try {
            durationMinutes = Integer.parseInt(minutes.trim());
        } catch (Exception ex) {
            durationMinutes = 0;
        }
        duration = formatDuration(durationMinutes + "");
    }

    /** Formats a number of minutes as "H hr(s) M min(s)". */
    public static String formatDuration(String minutes) {
        int total = Integer.parseInt(minutes);
        int hours = total / 60;
        int mins = total % 60;
        return hours + (hours == 1 ? " hr " : " hrs ") + mins + (mins == 1 ? " min" : " mins");
    }
}
