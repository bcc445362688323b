/*
 * Drives the app through the Phone helper to check the landmark and bookmark screens. Key
 * landmarks open a detail form and a zoomable map. A stored bookmark can be called and deleted. A
 * logged-in user's hotel leads to its map and to nearby food. A failed save keeps earlier
 * bookmarks. Each test starts the app and accepts the terms first, and some tests write landmarks
 * to the record store before opening the screens.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

/** Bookmarks and My Hotel. */
public class BookmarksTest {

    @Before
    public void start() throws Exception {
        Phone.start();
        Phone.acceptTerms();
    }

    /**
     * Skips the login offered after the terms, so no user or hotel is set up.
     */
    private static void toTheMainMenu() throws Exception {
        Phone.command("Skip this time");
        Phone.waitFor(MenuCanvas.class, null);
    }

    /** Logs this user in from the welcome alert, then opens My hotel and bookmarks. */
    private static void loginAndOpenBookmarks(String username) throws Exception {
        Phone.command("Next");
        Form login = Phone.waitFor(Form.class, "Please enter your username");
        ((TextField) login.get(0)).setString(username);
        Phone.command("Next");
        Phone.waitFor(Alert.class, "Setup completed");
        Phone.command("OK");
        Phone.waitFor(MenuCanvas.class, null);
        // Key '7' on the main menu opens the bookmarks; with a hotel set up, the list shows My
        // Hotel.
        Phone.key('7');
        Phone.waitFor(List.class, "My Hotel");
    }

    @Test
    public void keyLandmarkDetailWithAZoomableMapAndNoDelete() throws Exception {
        toTheMainMenu();
        Phone.key('7');
        Phone.waitFor(List.class, "Key landmarks");
        Phone.select("Key landmarks");
        Phone.waitFor(List.class, "Sentosa Island");
        Phone.select("Bugis");
        Form detail = Phone.waitFor(Form.class, "Landmark name:  Bugis");
        // Key landmarks are read-only, so their detail has neither Delete nor Call.
        assertFalse(Phone.commands(detail).contains("Delete"));
        assertFalse(Phone.commands(detail).contains("Call"));
        Phone.command("Online map");
        ImageViewCanvas map = Phone.waitFor(ImageViewCanvas.class, null);
        // The map opens fully zoomed in, so Zoom in appears only after a Zoom out has loaded
        // another map.
        assertFalse(Phone.commands(map).contains("Zoom in"));
        Phone.command("Zoom out");
        Phone.waitFor(Alert.class, "Connecting");
        Phone.waitFor(ImageViewCanvas.class, null);
        assertTrue(Phone.commands(map).contains("Zoom in"));
        Phone.command("Back");
        Phone.waitFor(Form.class, "Landmark name:  Bugis");
    }

    @Test
    public void bookmarkCallsAndIsDeletedAfterConfirmation() throws Exception {
        LandmarkStore store = new LandmarkStore();
        // The store is loaded first so the save keeps whatever it already held.
        store.loadFromRecordStore();
        store.addLandmark("Komala Vilas", "", "12 Buffalo Road, Singapore 219785", "62936980", "Wine & Dine, Indian", 283739100, 92249900);
        store.saveToRecordStore();
        toTheMainMenu();
        Phone.key('7');
        // The test expects a folder named after the bookmark's first category.
        Phone.waitFor(List.class, "Wine & Dine");
        Phone.select("Wine & Dine");
        Phone.waitFor(List.class, "Komala Vilas");
        Phone.select("Komala Vilas");
        Phone.waitFor(Form.class, "12 Buffalo Road");
        Phone.command("Call");
        // Call is expected to request a tel: URL with the stored number.
        assertTrue(Phone.requested("tel:62936980"));
        Phone.command("Delete");
        Phone.waitFor(Alert.class, "Delete bookmark?");
        // Answering No keeps the bookmark and returns to its form.
        Phone.command("No");
        Phone.waitFor(Form.class, "12 Buffalo Road");
        Phone.command("Delete");
        Phone.waitFor(Alert.class, "Delete bookmark?");
        Phone.command("Yes");
        Phone.waitFor(Alert.class, "Bookmark deleted");
        Phone.command("OK");
        List folders = Phone.waitFor(List.class, "Key landmarks");
        // With its only bookmark gone the folder disappears, and a fresh load shows the record was
        // removed as well.
        assertFalse(Phone.text(folders).contains("Wine & Dine"));
        store = new LandmarkStore();
        store.loadFromRecordStore();
        assertNull(store.findLandmark("Komala Vilas"));
    }

    @Test
    public void myHotelWithItsStoredMapAndNearbyFood() throws Exception {
        loginAndOpenBookmarks("traveller");
        // Nearby places are not offered as a folder here; they are reached from the hotel's form.
        assertFalse(Phone.text(Phone.current()).contains("Nearby"));
        Phone.select("My Hotel");
        Phone.waitFor(Form.class, "Hotel name:  Raffles Hotel");
        Phone.command("View map");
        Phone.waitFor(ImageViewCanvas.class, null);
        Phone.command("Back");
        Phone.waitFor(Form.class, "Hotel name:  Raffles Hotel");
        Phone.command("What's nearby - Food");
        Phone.waitFor(List.class, "Din Tai Fung Raffles City");
        Phone.select("Tandoor Raffles");
        Phone.waitFor(Form.class, "Tandoor Raffles");
        Phone.command("Call");
        assertTrue(Phone.requested("tel:63366161"));
        Phone.command("Online map");
        Phone.waitFor(ImageViewCanvas.class, null);
    }

    @Test
    public void myHotelWithNoNearbyPlaces() throws Exception {
        loginAndOpenBookmarks("nomad");
        Phone.select("My Hotel");
        Phone.waitFor(Form.class, "Hotel name:  Hotel 81 Chinatown");
        Phone.command("What's nearby - Food");
        List nearby = Phone.waitFor(List.class, null);
        // A user with no nearby places gets an empty list, and Back still returns to the hotel
        // form.
        assertEquals(0, nearby.size());
        Phone.command("Back");
        Phone.waitFor(Form.class, "Hotel name:  Hotel 81 Chinatown");
    }

    /** A bookmark that can't be stored leaves the ones stored before. */
    @Test
    public void aBookmarkThatCannotBeStoredLeavesTheOthers() throws Exception {
        LandmarkStore store = new LandmarkStore();
        store.addLandmark("Komala Vilas", "", "12 Buffalo Road, Singapore 219785", "62936980", "Wine & Dine, Indian", 283739100, 92249900);
        store.addLandmark("Tandoor Raffles", "", "80 Bras Basah Road, Singapore 189560", "63366161", "Wine & Dine, Indian", 283700000, 92250000);
        // Both landmarks are stored once before the failing save.
        store.saveToRecordStore();
        // 70,000 characters is more than the 65,535 bytes a data stream's UTF string may take, so
        // the next save is expected to throw.
        store.findLandmark("Komala Vilas").imageData = new String(new char[70000]).replace('\0', 'A');
        try {
            store.saveToRecordStore();
            fail("stored a map longer than a record's UTF limit");
        } catch (Exception expected) {
        }
        store = new LandmarkStore();
        store.loadFromRecordStore();
        // The record stored earlier must survive the failed save.
        assertNotNull(store.findLandmark("Tandoor Raffles"));
    }
}
