/*
 * Checks the What's On screens through the Phone helper. The tests cover weekly events paged ten
 * at a time, switching between leisure and business, an event's detail and its View more form,
 * keyword and advanced search with chosen dates, and cancels while loading. Two tests answer
 * requests from a silent local server to check how event answers are parsed. One test checks
 * TextData's handling of angle brackets directly. Every test starts at the What's On menu, reached
 * with key '5'.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Calendar;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

/** What's On? */
public class EventsTest {

    /**
     * Kept so the cancel test can reach the navigator's event browser by reflection.
     */
    private MenuCanvas menu;

    @Before
    public void toWhatsOn() throws Exception {
        menu = Phone.startToMainMenu();
        Phone.key('5');
        Phone.waitFor(List.class, "What's on this week?");
    }

    @Test
    public void thisWeekPagesAndSwitchesBetweenLeisureAndBusiness() throws Exception {
        Phone.select("What's on this week?");
        List events = Phone.waitFor(List.class, "Total results: 13 \n 1 - 10");
        // The first page of 13 results shows ten events in eleven entries, and the last page shows
        // three events in four entries.
        assertEquals(11, events.size());
        // The first page has no Previous 10, and the last page has no Next 10.
        assertFalse(Phone.commands(events).contains("Previous 10"));
        Phone.command("Next 10");
        Phone.waitFor(List.class, "Total results: 13 \n 11 - 13");
        assertEquals(4, events.size());
        assertFalse(Phone.commands(events).contains("Next 10"));
        Phone.command("Business events");
        // Switching type restarts at page one of that type's own total and hides the command for
        // the type being shown.
        Phone.waitFor(List.class, "Total results: 4 \n 1 - 4");
        assertFalse(Phone.commands(events).contains("Previous 10"));
        assertFalse(Phone.commands(events).contains("Business events"));
        Phone.command("Leisure events");
        Phone.waitFor(List.class, "Total results: 13 \n 1 - 10");
        Phone.command("Next 10");
        Phone.waitFor(List.class, "Total results: 13 \n 11 - 13");
        Phone.command("Previous 10");
        Phone.waitFor(List.class, "Total results: 13 \n 1 - 10");
        Phone.command("Back");
        Phone.waitFor(List.class, "What's on this week?");
    }

    @Test
    public void eventDetailAndViewMore() throws Exception {
        Phone.select("What's on this week?");
        List events = Phone.waitFor(List.class, "Total results: 13");
        String title = events.getString(1);
        // Entry 1 is chosen and the implicit select is fired directly, as a key press on it would
        // do.
        events.setSelectedIndex(1, true);
        Phone.display().commandAction(List.SELECT_COMMAND, events);
        Form detail = Phone.waitFor(Form.class, "Event name:  " + title);
        String shown = Phone.text(detail);
        assertTrue(shown, shown.contains("Venue: ") && shown.contains("Start date: ") && shown.contains("Admission fee: "));
        Phone.command("View more");
        Form full = Phone.waitFor(Form.class, "Event name:  " + title);
        // View more opens a new form rather than growing the first one.
        assertNotSame(detail, full);
        String both = shown + Phone.text(full);
        // indexOf equal to lastIndexOf means the label appears at most once across both forms, so
        // neither form repeats the other's fields.
        assertEquals(both, both.indexOf("Getting there: "), both.lastIndexOf("Getting there: "));
        assertEquals(both, both.indexOf("Venue: "), both.lastIndexOf("Venue: "));
        Phone.command("Back");
        // Back returns to a form with the same text as the short detail.
        assertEquals(shown, Phone.text(Phone.waitFor(Form.class, "Venue: ")));
        Phone.command("Back");
        Phone.waitFor(List.class, "Total results: 13");
    }

    private Form searchForm() throws Exception {
        Phone.select("Search events");
        return Phone.waitFor(Form.class, "Search keyword");
    }

    @Test
    public void searchByKeywordTypeAndChosenDatesAndWithNoMatch() throws Exception {
        Form form = searchForm();
        ((TextField) form.get(0)).setString("Singapore Expo");
        ((ChoiceGroup) form.get(1)).setSelectedIndex(1, true);
        // Item 1 is the event type and item 2 is the date choice. Choosing the date choice's third
        // entry and reporting the change adds two date fields, making five items in all.
        ChoiceGroup dates = (ChoiceGroup) form.get(2);
        dates.setSelectedIndex(2, true);
        // Setting a selection in code doesn't notify the form's listener, so the change is
        // reported through the helper.
        Phone.changed(dates);
        assertEquals(5, form.size());
        // The end date, 30 days from today, goes into the fifth item.
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DAY_OF_MONTH, 30);
        ((DateField) form.get(4)).setDate(end.getTime());
        Phone.command("Search");
        List found = Phone.waitFor(List.class, "Total results: 2");
        assertTrue(Phone.text(found).contains("Food and Hotel Asia"));
        assertTrue(Phone.text(found).contains("Electronics Trade Fair"));
        Phone.command("Back");
        form = Phone.waitFor(Form.class, "Search keyword");
        ((TextField) form.get(0)).setString("Nothing like this");
        Phone.command("Search");
        // A search with no match still shows a list, with one entry.
        assertEquals(1, Phone.waitFor(List.class, "Total results: 0").size());
    }

    @Test
    public void cancelWhileAdvancedSearchLoadsReturnsToTheSearchForm() throws Exception {
        searchForm();
        // Cancels while Advanced search is connecting and expects the search form back; the next
        // attempt must then work.
        Phone.cancelCommand("Advanced search", "Connecting...", Form.class, "Search keyword");
        Phone.command("Advanced search");
        Phone.waitFor(Form.class, "Category");
    }

    @Test
    public void advancedSearchByCategoryOfTheChosenType() throws Exception {
        searchForm();
        Phone.command("Advanced search");
        Form form = Phone.waitFor(Form.class, "Category");
        ChoiceGroup categories = (ChoiceGroup) form.get(2);
        assertEquals("Arts & Entertainment", categories.getString(0));
        ((ChoiceGroup) form.get(1)).setSelectedIndex(1, true);
        // Changing the type refills the categories: Arts & Entertainment for leisure, and
        // Conferences for business.
        Phone.changed(form.get(1));
        assertEquals("Conferences", categories.getString(0));
        categories.setSelectedIndex(2, true);
        // The category group at item 2 moves the date choice to item 3 and the end date to item 5.
        ChoiceGroup dates = (ChoiceGroup) form.get(3);
        dates.setSelectedIndex(2, true);
        Phone.changed(dates);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DAY_OF_MONTH, 30);
        ((DateField) form.get(5)).setDate(end.getTime());
        Phone.command("Search");
        List found = Phone.waitFor(List.class, "Total results: 3");
        assertTrue(Phone.text(found).contains("Marine Trade Fair"));
    }

    /** A switch to business events that is cancelled keeps the first page, the one the switch asked for. */
    @Test
    public void cancelledSwitchKeepsTheFirstPage() throws Exception {
        Phone.select("What's on this week?");
        Phone.waitFor(List.class, "Total results: 13 \n 1 - 10");
        Phone.cancelCommand("Business events", "Connecting...", List.class, "Total results");
        // The page number is private, so reflection reads it from the browser held by the menu's
        // navigator.
        Field browser = WizardController.class.getDeclaredField("eventBrowser");
        Field page = EventBrowser.class.getDeclaredField("pageNumber");
        browser.setAccessible(true);
        page.setAccessible(true);
        // The switch set page one before it was cancelled, and that page is kept.
        assertEquals(1, page.getInt(browser.get(menu.navigator)));
    }

    /** Events from a server answer: each starts with empty fields; an answer cut short ends the wait. */
    @Test
    public void eventsOfAnAnswerMissingFieldsOrCutShort() throws Exception {
        String first = "<multiRef><event_id>1</event_id><title>Harbour Lights</title><start_day>1</start_day><start_month>12</start_month>"
            + "<start_year>2026</start_year><end_day>2</end_day><end_month>12</end_month><end_year>2026</end_year><time_held>7pm</time_held>"
            + "<detailed_desc>Lights on the bay</detailed_desc><admission_fee>Free</admission_fee><category_array>Festivals</category_array>"
            + "<venue>Marina Bay</venue><getting_there>Bayfront MRT</getting_there></multiRef>";
        // The second event has no time, description, fee, category, venue or directions.
        String second = "<multiRef><event_id>2</event_id><title>Poetry Evening</title><start_day>3</start_day><start_month>12</start_month>"
            + "<start_year>2026</start_year><end_day>3</end_day><end_month>12</end_month><end_year>2026</end_year></multiRef>";
        // The silent server holds each request until the test answers it, and it closes when the
        // block ends.
        try (Phone.SilentServer events = new Phone.SilentServer()) {
            Phone.select("What's on this week?");
            events.awaitRequest();
            events.answer(200, ("<result total_record=\"2\" total_page=\"1\">" + first + second + "</result>").getBytes("UTF-8"));
        }
        Phone.waitFor(List.class, "Poetry Evening");
        Phone.select("Poetry Evening");
        String detail = Phone.text(Phone.waitFor(Form.class, "Event name:  Poetry Evening"));
        // The second event's detail must not show the first event's venue or directions, so each
        // event is filled from empty fields.
        assertFalse(detail, detail.contains("Marina Bay") || detail.contains("Bayfront MRT"));
        Phone.command("Back");
        Phone.waitFor(List.class, "Poetry Evening");
        Phone.command("Back");
        Phone.waitFor(List.class, "What's on this week?");
        try (Phone.SilentServer events = new Phone.SilentServer()) {
            Phone.select("What's on this week?");
            Alert connecting = Phone.waitFor(Alert.class, "Connecting");
            events.awaitRequest();
            // This answer stops inside an unclosed description.
            events.answer(200, ("<result total_record=\"1\" total_page=\"1\"><multiRef><event_id>3</event_id><title>Cut</title>"
                + "<detailed_desc>Half a description").getBytes("UTF-8"));
            // The wait ends once any screen replaces the connecting alert.
            assertNotSame(connecting, Phone.waitForOther(connecting));
        }
    }

    /** Texts with a lone '<', one at the end, or an empty tag are shown, not looped on. */
    @Test(timeout = 10000)
    public void textsWithAngleBrackets() throws Exception {
        // The timeout fails the test if parsing loops on a bracket.
        TextData text = new TextData();
        text.setDescription("Tickets < $10 at the door");
        // A '<' that starts no tag stays in the text.
        assertEquals("Tickets < $10 at the door", text.description);
        text.setFee("Bring a friend <");
        assertEquals("Bring a friend <", text.fee);
        text.setContactPerson("Open<>air");
        // An empty tag "<>" is dropped, which joins the words around it.
        assertEquals("Openair", text.contactPerson);
    }
}
