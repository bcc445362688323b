/*
 * Drives the search section of the app from start to finish with the Phone helper. Each test
 * starts from the main menu, picks entries and commands, and waits for the next screen by its type
 * and a piece of its text. The keyword test covers category and keyword searches, paging, calling
 * and mapping a result, and bookmarking it, then checks the stored bookmark and makes a direct
 * client query. The location test sets food preferences before a nearest-first search. The yellow
 * pages test covers keyword and company name searches, branches, products, calls and maps. Form
 * items are reached by position, so the order of items on each form is part of what the tests rely
 * on.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

/** Search places and businesses. */
public class SearchTest {

    /**
     * Runs before each test, so every test begins on the section's list, reached by key 6 from the
     * main menu.
     */
    @Before
    public void toSearch() throws Exception {
        Phone.startToMainMenu();
        Phone.key('6');
        Phone.waitFor(List.class, "Search in Mobile Yellow Pages");
    }

    /**
     * Selects the entry whose text equals the given one exactly and stops at the first match; a
     * missing entry fails the test with an AssertionError naming it.
     */
    private static void choose(ChoiceGroup group, String entry) {
        for (int i = 0; i < group.size(); i++) {
            if (group.getString(i).equals(entry)) {
                group.setSelectedIndex(i, true);
                return;
            }
        }
        throw new AssertionError("No " + entry);
    }

    @Test
    public void keywordSearchPagesAndItsResultIsCalledMappedAndBookmarked() throws Exception {
        Phone.select("Search places & services");
        Phone.waitFor(List.class, "Search by keyword");
        Phone.select("Search by keyword");
        Form form = Phone.waitFor(Form.class, "Category");
        // A search with neither a keyword nor a category must be refused with an alert, after
        // which the form comes back.
        Phone.command("Search");
        Phone.waitFor(Alert.class, "Please enter a keyword or select a category");
        form = Phone.waitFor(Form.class, "Category");
        choose((ChoiceGroup) form.get(1), "Wine & Dine");
        Phone.command("Search");
        // There are 24 results at 20 per page, so the first page covers 1 - 20 and holds 21
        // entries, one more than its 20 results.
        List results = Phone.waitFor(List.class, "Total results: 24 \n 1 - 20");
        assertEquals(21, results.size());
        Phone.command("Next 20");
        // The second page holds the remaining 4 results, 21 - 24, and Previous 20 brings the first
        // page back.
        Phone.waitFor(List.class, "Total results: 24 \n 21 - 24");
        Phone.command("Previous 20");
        Phone.waitFor(List.class, "Total results: 24 \n 1 - 20");
        Phone.command("Back");
        form = Phone.waitFor(Form.class, "Category");
        ((TextField) form.get(0)).setString("komala");
        // Only the keyword is typed in item 0 here, and the count falls from 24 to 1.
        Phone.command("Search");
        results = Phone.waitFor(List.class, "Total results: 1 \n 1 - 1");
        Phone.select("Komala Vilas");
        Phone.waitFor(Form.class, "Phone Number:  62936980");
        Phone.callAndZoomOutMap("62936980");
        // Back from the call and map returns to the place's detail, which is recognised by its
        // address.
        Phone.command("Back");
        Phone.waitFor(Form.class, "12 Buffalo Road");
        Phone.command("Add to bookmarks");
        Phone.waitFor(Alert.class, "Bookmark added");
        // A new store loaded from the record store shows that the bookmark was saved, not only
        // held in memory.
        LandmarkStore store = new LandmarkStore();
        store.loadFromRecordStore();
        // "Wine & Dine" is 11 characters long, so only the start of the stored categories is
        // compared, and text after the chosen category is allowed.
        assertEquals("Wine & Dine", store.findLandmark("Komala Vilas").categories.substring(0, 11));
        Vector categories = new Vector();
        categories.addElement("HOTEL & RESORTS");
        // Calls the client directly with a null keyword and a single category, and only requires a
        // non-null answer.
        assertNotNull("a search by category alone", new ConciergeClient().searchByKeyword(null, new Integer(0), new Integer(20), categories));
    }

    @Test
    public void locationSearchNearestFirstAndWithPreferences() throws Exception {
        Phone.select("Search places & services");
        Phone.waitFor(List.class, "Wine & Dine preferences");
        Phone.select("Wine & Dine preferences");
        Form prefs = Phone.waitFor(Form.class, "Wine & Dine");
        ChoiceGroup cuisines = (ChoiceGroup) prefs.get(0);
        // Selects "Local Cuisine" and clears every other cuisine, because the flag passed is true
        // only for that entry.
        for (int i = 0; i < cuisines.size(); i++) {
            cuisines.setSelectedIndex(i, cuisines.getString(i).equals("Local Cuisine"));
        }
        Phone.command("Back");
        Phone.waitFor(List.class, "Search by location");
        // A new FoodWizard reads the saved preferences, so its first preference must be the one
        // cuisine chosen on the form.
        assertEquals("Local Cuisine", new FoodWizard().preferences.elementAt(0));

        Phone.select("Search by location");
        Form form = Phone.waitFor(Form.class, "Location");
        choose((ChoiceGroup) form.get(0), "Wine & Dine");
        // Phone.changed reports the category change to the form, as a user edit would, before the
        // area and distance items are set.
        Phone.changed(form.get(0));
        choose((ChoiceGroup) form.get(1), "Little India");
        choose((ChoiceGroup) form.get(2), "1000m");
        Phone.command("Search");
        List results = Phone.waitFor(List.class, "Total results: 9");
        // Results come nearest first: the 12m place is at index 1 and the 859m place is at index
        // 8.
        assertEquals("Komala Vilas\nDistance: 12m", results.getString(1));
        assertEquals("Zam Zam Restaur...\nDistance: 859m", results.getString(8));
        Phone.command("Back");
        form = Phone.waitFor(Form.class, "Location");
        ((ChoiceGroup) form.get(3)).setSelectedIndex(0, true);
        Phone.command("Search");
        results = Phone.waitFor(List.class, "Total results: 3");
        assertEquals("Tekka Centre\nDistance: 43m", results.getString(1));
        Phone.select("Tekka Centre");
        Phone.waitFor(Form.class, "665 Buffalo Road");
    }

    @Test
    public void yellowPagesByKeywordAndNameWithBranchesProductsAndMaps() throws Exception {
        Phone.select("Search in Mobile Yellow Pages");
        Form form = Phone.waitFor(Form.class, "Search by Keyword");
        ((TextField) form.get(1)).setString("restaurant");
        Phone.command("Search");
        // "restaurant" gives 22 results, so the second page holds only results 21 - 22.
        Phone.waitFor(List.class, "Total results: 22 \n 1 - 20");
        Phone.command("Next 20");
        Phone.waitFor(List.class, "Total results: 22 \n 21 - 22");
        Phone.command("Back");
        form = Phone.waitFor(Form.class, "Search by Keyword");
        ((TextField) form.get(1)).setString("bouquets");
        ChoiceGroup location = (ChoiceGroup) form.get(2);
        choose(location, "Enter location");
        // "Enter location" adds a text field as item 3, which is then filled with a place name.
        Phone.changed(location);
        ((TextField) form.get(3)).setString("suntec");
        choose(location, "Any location");
        Phone.changed(location);
        // Switching back to "Any location" removes that field, leaving only the three items.
        assertEquals(3, form.size());
        choose(location, "Select landmark");
        // "Select landmark" puts a choice group at item 3 instead.
        Phone.changed(location);
        choose((ChoiceGroup) form.get(3), "Suntec City");
        Phone.command("Search");
        List results = Phone.waitFor(List.class, "Total results: 1");
        Phone.select("Sunny Florist");
        Phone.waitFor(Form.class, "Payment type:  Visa, Mastercard");
        Phone.command("View branches");
        String branches = Phone.text(Phone.waitFor(Form.class, "Branch name:"));
        assertTrue(branches, branches.contains("Address:  20 Lorong Mambong, Singapore 277685"));
        Phone.command("Back");
        Phone.waitFor(Form.class, "Payment type:  Visa, Mastercard");
        Phone.command("View product services");
        Phone.waitFor(Form.class, "Bouquets, wreaths, hampers");
        Phone.command("Back");
        Phone.waitFor(Form.class, "Payment type:  Visa, Mastercard");
        Phone.command("Call");
        // Call must raise a tel: request with the listing's number.
        assertTrue(Phone.requested("tel:63361122"));
        Phone.command("Online map");
        Phone.waitFor(ImageViewCanvas.class, null);
        Phone.command("Back");
        Phone.waitFor(Form.class, "Payment type:  Visa, Mastercard");
        Phone.command("Back");
        Phone.waitFor(List.class, "Total results: 1");
        Phone.command("Back");

        // Three presses of Back lead from the map to the search form, now recognised by its
        // "Search by" label.
        form = Phone.waitFor(Form.class, "Search by");
        choose((ChoiceGroup) form.get(0), "Company name");
        Phone.changed(form.get(0));
        ((TextField) form.get(1)).setString("optical");
        choose((ChoiceGroup) form.get(2), "Any location");
        Phone.changed(form.get(2));
        Phone.command("Search");
        results = Phone.waitFor(List.class, "Total results: 1");
        Phone.select("Orchard Optical");
        Phone.waitFor(Form.class, "Orchard Optical");
        Phone.command("Online map");
        Phone.waitFor(ImageViewCanvas.class, null);
        Phone.command("Back");
        Phone.waitFor(Form.class, "Orchard Optical");
        Phone.command("Add to bookmarks");
        Phone.waitFor(Alert.class, "Bookmark added");
        LandmarkStore store = new LandmarkStore();
        store.loadFromRecordStore();
        // Here the whole stored categories string is compared, unlike the prefix check in the
        // keyword test.
        assertEquals("Yellow Pages, Yellow Pages", store.findLandmark("Orchard Optical").categories);
    }
}
