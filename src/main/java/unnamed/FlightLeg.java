package unnamed;

/**
 * FlightLeg - one segment of a flight found by route.
 */
public final class FlightLeg {
    public String airlineCode, flightNumber, departureDate, arrivalDate;
    public String departureAirportCode, arrivalAirportCode, stopDetails;
    public int hasStop;
}
