/*
 * Exercises the transport section, reached by key 4: place details with calls, taxi numbers,
 * flight status and flight search by route. The status tests share statusForm, which opens the
 * status form and picks the second entry of its item 2; items 0 and 1 take the airline code and
 * the flight number. One test answers the flight service itself through a Phone.SilentServer, in
 * the order the app asks: first the flight record, then a second lookup. Route searches go through
 * toArrivalAirports, which fills the cities and day and steps past the departure and arrival
 * airport forms.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

/** Getting around, taxis, flight status and flight search. */
public class TransportTest {

    @Before
    public void toGettingAround() throws Exception {
        Phone.startToMainMenu();
        Phone.key('4');
        Phone.waitFor(List.class, "Flight information");
    }

    @Test
    public void placesAndTheirDetailWithCall() throws Exception {
        Phone.select("Getting around");
        Phone.waitFor(List.class, "Sentosa Express");
        Phone.select("Changi Airport");
        Phone.waitFor(Form.class, "20 minutes from the city");
        Phone.command("Call");
        assertTrue(Phone.requested("tel:65950000"));
    }

    @Test
    public void eachTaxiCompanyDialsItsNumber() throws Exception {
        Phone.select("Call a taxi");
        List taxis = Phone.waitFor(List.class, "Comfort CabLink");
        // The numbers are listed in the same order as the taxi entries, so entry i must dial
        // numbers[i].
        String[] numbers = {"65522222", "65538888", "65521111", "65522828", "65558888"};
        for (int i = 0; i < numbers.length; i++) {
            Phone.select(taxis.getString(i));
            assertTrue(numbers[i], Phone.requested("tel:" + numbers[i]));
        }
    }

    /**
     * Every status test begins with this same form and choice, and callers fill items 0 and 1
     * themselves.
     */
    private Form statusForm() throws Exception {
        Phone.select("Flight information");
        Phone.waitFor(List.class, "Flight search by route");
        Phone.select("Flight status");
        Form form = Phone.waitFor(Form.class, "Airline code:");
        ((ChoiceGroup) form.get(2)).setSelectedIndex(1, true);
        return form;
    }

    @Test
    public void oneLegFlightStatusAndTheRefusals() throws Exception {
        Form form = statusForm();
        // The refusals come in order: a missing airline code is reported first, then a missing
        // flight number.
        Phone.command("Check status");
        Phone.waitFor(Alert.class, "Please input airline code");
        ((TextField) Phone.waitFor(Form.class, "Airline code:").get(0)).setString("SQ");
        Phone.command("Check status");
        Phone.waitFor(Alert.class, "Please input flight no");
        ((TextField) Phone.waitFor(Form.class, "Airline code:").get(1)).setString("318");
        Phone.command("Check status");
        // A one-leg flight goes straight to its detail form, which must show the duration, the
        // aircraft and the other given values.
        String detail = Phone.text(Phone.waitFor(Form.class, "Flight duration"));
        assertTrue(detail, detail.contains("13 hrs 25 mins"));
        assertTrue(detail, detail.contains("Airbus A380-800"));
        assertTrue(detail, detail.contains("B5"));
    }

    @Test
    public void twoLegFlightAndAnUnknownOne() throws Exception {
        Form form = statusForm();
        ((TextField) form.get(0)).setString("SQ");
        ((TextField) form.get(1)).setString("26");
        Phone.command("Check status");
        // A two-leg flight first shows a list entry with the whole route, and its detail holds
        // both legs and the transit airport.
        Phone.waitFor(List.class, "Multi-segment flight \nSIN - JFK");
        Phone.select("Multi-segment flight \nSIN - JFK");
        String detail = Phone.text(Phone.waitFor(Form.class, null));
        assertTrue(detail, detail.contains("SIN - FRA") && detail.contains("FRA - JFK"));
        assertTrue(detail, detail.contains("Transit at :  FRA - Frankfurt am Main"));
        Phone.command("Back");
        Phone.waitFor(List.class, "Multi-segment flight");
        Phone.command("Back");
        form = Phone.waitFor(Form.class, "Airline code:");
        ((TextField) form.get(1)).setString("999");
        Phone.command("Check status");
        // An unknown flight number gives an alert instead of a detail form.
        Phone.waitFor(Alert.class, "Flight information not available");
    }

    /** A delay past midnight is told in minutes; the legs of a three-leg flight come in their order. */
    @Test
    public void delayPastMidnightAndThreeLegsInOrder() throws Exception {
        Form form = statusForm();
        ((TextField) form.get(0)).setString("SQ");
        ((TextField) form.get(1)).setString("221");
        Phone.command("Check status");
        String detail = Phone.text(Phone.waitFor(Form.class, "Flight duration"));
        // The text is matched without its first letter, so either case of "Departure" passes, and
        // the delay must be given in minutes.
        assertTrue(detail, detail.contains("eparture delay: 17 minute(s)"));
        Phone.command("Back");
        form = Phone.waitFor(Form.class, "Airline code:");
        ((TextField) form.get(1)).setString("38");
        Phone.command("Check status");
        Phone.waitFor(List.class, "Multi-segment flight \nSIN - LAX");
        Phone.select("Multi-segment flight \nSIN - LAX");
        detail = Phone.text(Phone.waitFor(Form.class, null));
        int first = detail.indexOf("SIN - HKG"), second = detail.indexOf("HKG - NRT");
        // All three legs must be found and appear in route order: the first at index 0 or later,
        // and each following leg further on.
        assertTrue(detail, first >= 0 && first < second && second < detail.indexOf("NRT - LAX"));
    }

    /** Departure dates the service leaves empty are shown as unknown. */
    @Test
    public void emptyDepartureDatesAreUnknown() throws Exception {
        Form form = statusForm();
        ((TextField) form.get(0)).setString("SQ");
        ((TextField) form.get(1)).setString("118");
        try (Phone.SilentServer flightInfo = new Phone.SilentServer()) {
            Phone.command("Check status");
            // The first request gets a flight record whose scheduled and estimated departure dates
            // are empty strings.
            flightInfo.awaitRequest();
            flightInfo.answer(200, ("<FlightHistoryGetRecordsResponse><FlightHistory FlightNumber=\"118\" Status=\"Scheduled\" "
                + "DepartureAirportTimeZoneOffset=\"8\" ArrivalAirportTimeZoneOffset=\"8\" ScheduledGateDepartureDate=\"\" "
                + "EstimatedGateDepartureDate=\"\" DepartureGate=\"D34\" DepartureTerminal=\"2\" ScheduledGateArrivalDate=\"2026-12-12T08:55:00\" "
                + "EstimatedGateArrivalDate=\"2026-12-12T08:55:00\" ArrivalGate=\"C31\" ArrivalTerminal=\"M\" ScheduledAircraftType=\"738\" "
                + "ScheduledBlockTime=\"55\"><Airline AirlineCode=\"SQ\" Name=\"Singapore Airlines\"/><Origin AirportCode=\"SIN\" "
                + "Name=\"Singapore Changi\"/><Destination AirportCode=\"KUL\" Name=\"Kuala Lumpur International\"/></FlightHistory>"
                + "</FlightHistoryGetRecordsResponse>").getBytes("UTF-8"));
            // The second request must be answered with the aircraft name before the detail form
            // can show.
            flightInfo.awaitRequest();
            flightInfo.answer(200, "<result>Boeing 737-800</result>".getBytes("UTF-8"));
            String detail = Phone.text(Phone.waitFor(Form.class, "Flight duration"));
            // An empty scheduled departure date is shown as unknown.
            assertTrue(detail, detail.contains("Scheduled departure date: unknown"));
        }
    }

    /** From the flight information menu, a route search from Singapore on this day, to the arrival airports. */
    private static void toArrivalAirports(String arrival, int day) throws Exception {
        Phone.select("Flight search by route");
        Form form = Phone.waitFor(Form.class, "Departure city:");
        ((TextField) form.get(0)).setString("Singapore");
        ((TextField) form.get(1)).setString(arrival);
        ((ChoiceGroup) form.get(2)).setSelectedIndex(day, true);
        Phone.command("Search");
        Phone.waitFor(Form.class, "Departure airport");
        Phone.command("Next");
        Phone.waitFor(Form.class, "Arrival airport");
    }

    @Test
    public void flightSearchByRoute() throws Exception {
        Phone.select("Flight information");
        Phone.waitFor(List.class, "Flight search by route");
        Phone.command("About");
        Phone.waitFor(Alert.class, "Powered by FlightStats");
        Phone.dismiss();
        Phone.waitFor(List.class, "Flight search by route");
        toArrivalAirports("new york", 1);
        Phone.command("Next");
        // The results list is recognised by a flight number, and its first entry is selected
        // before View.
        List routes = Phone.waitFor(List.class, "SQ26");
        routes.setSelectedIndex(0, true);
        Phone.command("View");
        String segment = Phone.text(Phone.waitFor(Form.class, null));
        // The segment form shows the arrival airport and the stop where the flight transits.
        assertTrue(segment, segment.contains("Arrival airport:  JFK") && segment.contains("at FRA and departure on"));
        // Check status from a route result leads to the status of the same multi-segment flight.
        Phone.command("Check status");
        Phone.waitFor(List.class, "Multi-segment flight");
    }

    @Test
    public void routeSearchForTomorrowListsThatDayOnlyAndCancels() throws Exception {
        Phone.select("Flight information");
        Phone.waitFor(List.class, "Flight search by route");
        toArrivalAirports("london", 2);
        // Cancels the search on its progress screen and returns to the arrival airport form; Next
        // then runs the search again.
        Phone.cancelCommand("Next", "Connecting...", Form.class, "Arrival airport");
        Phone.command("Next");
        List routes = Phone.waitFor(List.class, "SQ318");
        // The search for day index 2 must list exactly 2 entries.
        assertEquals(Phone.text(routes), 2, routes.size());
    }
}
