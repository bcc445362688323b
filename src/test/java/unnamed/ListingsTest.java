/*
 * Drives the MIDlet through the Phone helper to check the two listing sections opened by keys 2
 * and 3. It covers the first-time import, browsing from categories to a place's detail, and
 * viewing, saving and deleting promotion coupons. It also covers applying an update, ranking
 * promotions and cancelling an import. Each test starts at a fresh main menu, and several then
 * read the persisted data back through a new ListingStore. The private helpers each assume a
 * starting screen: viewCoupon a merchant list, saveCouponOf the categories of all promotions,
 * deleteSaved the saved-promotions list.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordListener;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** Wine & Dine and Shopping. */
public class ListingsTest {

    /**
     * The main menu of the current run; its navigator gives access to the user state and, by
     * reflection, to the promotion browser.
     */
    private MenuCanvas menu;

    @Before
    public void toTheMainMenu() throws Exception {
        // the automatic update prompt (on the 10th of a month, or when one is pending) is tested on its own
        menu = Phone.startToMainMenu();
        // Set before any section key is pressed, so the first open already sees the flag.
        menu.navigator.userState.updateAccepted = 1;
    }

    @Test
    public void firstOpenImportsBothCategoriesThenBrowsesToTheDetail() throws Exception {
        // The first open imports the listings before the category list appears; waitFor polls for
        // up to 15 seconds, which covers the import.
        Phone.key('2');
        Phone.waitFor(List.class, "Chinese (2)");
        Phone.command("Back");
        Phone.waitFor(MenuCanvas.class, null);
        // The other section has a separate import; its count of 2 shows both were imported.
        Phone.key('3');
        Phone.waitFor(List.class, "Electronics (2)");
        Phone.select("Electronics");
        Phone.waitFor(List.class, "Gadget World (2)");
        // Kept because the outlet list also shows "Gadget World", so waitFor alone would match the
        // merchant list at once; waitForOther first waits for the screen to change.
        List merchants = (List) Phone.current();
        Phone.select("Gadget World");
        Phone.waitForOther(merchants);
        List outlets = Phone.waitFor(List.class, "Gadget World");
        // Only index 0 has an image, so the promoted outlet is the single starred entry.
        assertNotNull("the promoted outlet is starred and first", outlets.getImage(0));
        assertNull(outlets.getImage(1));
        Phone.select("Gadget World");
        Phone.waitFor(Form.class, "Address:  3 Temasek Boulevard #03-01");
        // The detail must dial through a tel: request and show a map whose Zoom out brings back
        // Zoom in.
        Phone.callAndZoomOutMap("63377777");
    }

    /** Opens Wine & Dine's promotions from the main menu (importing the listings on the first open). */
    private static void toPromotions() throws Exception {
        Phone.key('2');
        Phone.waitFor(List.class, "View promotions");
        Phone.select("View promotions");
        // This entry shows the promotions list is the current screen, not the category list.
        Phone.waitFor(List.class, "Tips on promotions");
    }

    @Test
    public void promotionIsViewedSavedKeptAndDeletedWithTips() throws Exception {
        toPromotions();
        Phone.select("Tips on promotions");
        Phone.waitFor(Form.class, null);
        Phone.command("Back");
        Phone.waitFor(List.class, "Tips on promotions");
        // In promotions a category counts only promoted outlets, so Jade Garden shows (1) here but
        // (2) in the plain category list.
        Phone.select("All promotions (3)");
        Phone.waitFor(List.class, "Japanese (1)");
        Phone.select("Chinese");
        ScrollableImageCanvas coupon = viewCoupon(Phone.waitFor(List.class, "Jade Garden (1)"), "Jade Garden");
        // Full screen replaces the coupon canvas; FIRE must return to that same instance.
        Phone.command("Full screen");
        Phone.waitForOther(coupon);
        Phone.key(Phone.FIRE);
        while (Phone.current() != coupon) Thread.sleep(50);
        saveCoupon();
        // Once saved, the coupon no longer offers saving it a second time.
        assertFalse(Phone.commands(coupon).contains("Save promotion"));

        // Every text contains the empty string, so this stops at the first main menu reached.
        backUntil(MenuCanvas.class, "");
        // The right soft key exits to the launcher; restart starts the MIDlet again on the same
        // record store.
        Phone.key(Phone.SOFT_RIGHT);
        Phone.restart();
        // Terms are not asked again after a restart, only the wizard alert is shown.
        Phone.waitFor(Alert.class, "This wizard");
        Phone.command("Skip this time");
        // The new run has its own user state, so the flag is set again.
        Phone.waitFor(MenuCanvas.class, null).navigator.userState.updateAccepted = 1;
        toPromotions();
        Phone.select("Saved promotions (1)");
        List saved = Phone.waitFor(List.class, "Jade Garden");
        assertNotNull("a thumbnail of the coupon", saved.getImage(0));
        deleteSaved("Jade Garden");
        Phone.waitFor(List.class, "Saved promotions (0)");
        ListingStore store = new ListingStore();
        store.getCategories("Wine & Dine");
        // The deleted coupon must be gone from the store, not only from the list.
        assertEquals(0, store.countCouponListings("Wine & Dine"));
    }

    /** From the categories of all promotions, views the promoted outlet's coupon, saves it and returns; gives its width. */
    private static int saveCouponOf(String category, String merchant) throws Exception {
        Phone.select(category);
        // The width identifies this coupon's image so a later reopening can be checked against it.
        int width = viewCoupon(Phone.waitFor(List.class, merchant), merchant).image.getWidth();
        saveCoupon();
        // Returns to the categories of all promotions, the screen the next call starts from.
        backUntil(List.class, "Japanese (1)");
        return width;
    }

    /** Deletes this entry of the saved promotions; the list is shown again. */
    private static void deleteSaved(String name) throws Exception {
        List saved = (List) Phone.current();
        // Every entry equal to the name gets selected; if none matches, the selection is left as
        // it was and Delete acts on it.
        for (int i = 0; i < saved.size(); i++) {
            if (saved.getString(i).equals(name)) saved.setSelectedIndex(i, true);
        }
        // Delete asks for confirmation, then reports the deletion; Back returns to the list.
        Phone.command("Delete");
        Phone.waitFor(Alert.class, "Delete promotion?");
        Phone.command("Yes");
        Phone.waitFor(Alert.class, "Promotion deleted");
        Phone.command("Back");
        Phone.waitFor(List.class, "Saved promotions");
    }

    @Test
    public void afterADeleteTheSavedPromotionChosenIsOpenedAndDeleted() throws Exception {
        toPromotions();
        Phone.select("All promotions (3)");
        Phone.waitFor(List.class, "Japanese (1)");
        // Three coupons are saved in order Japanese, Western, Chinese, each returning to the
        // category list.
        saveCouponOf("Japanese", "Sakura Sushi Bar");
        int harbourGrill = saveCouponOf("Western", "Harbour Grill");
        saveCouponOf("Chinese", "Jade Garden");
        backUntil(List.class, "Tips on promotions");
        Phone.select("Saved promotions (3)");
        Phone.waitFor(List.class, "Harbour Grill");
        // Deleting the first saved entry shifts the rest, so opening Harbour Grill next checks
        // that the choice still maps to the right record.
        deleteSaved("Sakura Sushi Bar");
        Phone.select("Harbour Grill");
        // The reopened image must have the width captured when Harbour Grill's coupon was saved;
        // another saved coupon's image would differ.
        assertEquals(harbourGrill, Phone.waitFor(ScrollableImageCanvas.class, null).image.getWidth());
        // On a saved coupon FIRE returns to the saved list.
        Phone.key(Phone.FIRE);
        Phone.waitFor(List.class, "Saved promotions");
        deleteSaved("Harbour Grill");
        ListingStore store = new ListingStore();
        store.getCategories("Wine & Dine");
        Vector left = store.getCouponListings("Wine & Dine");
        assertEquals("Jade Garden", ((MerchantListing) left.elementAt(0)).name);
        // Of three saved, two deleted, only Jade Garden remains.
        assertEquals(1, left.size());
    }

    /** From the list of merchants, views the promoted outlet's coupon. */
    private static ScrollableImageCanvas viewCoupon(List merchants, String merchant) throws Exception {
        // The first select leads to the outlet list, which shows the same name, so the second
        // select waits for that screen to change.
        Phone.select(merchant);
        Phone.waitForOther(merchants);
        Phone.select(merchant);
        Phone.waitFor(Form.class, "Address");
        // The detail form must carry a View promotion command; its image is shown on a
        // ScrollableImageCanvas.
        Phone.command("View promotion");
        return Phone.waitFor(ScrollableImageCanvas.class, null);
    }

    private static void saveCoupon() throws Exception {
        Phone.command("Save promotion");
        Phone.waitFor(Alert.class, "Promotion saved");
        // Dismissing the info alert, as its Done key does, returns to the coupon.
        Phone.dismiss();
        Phone.waitFor(ScrollableImageCanvas.class, null);
    }

    /** Goes Back until a screen of this type showing the text. */
    private static void backUntil(Class<?> type, String text) throws Exception {
        // Each pass presses Back and waits up to 15 seconds for a new screen; command fails after
        // 5 seconds if a screen has no Back.
        while (!type.isInstance(Phone.current()) || !Phone.text(Phone.current()).contains(text)) {
            javax.microedition.lcdui.Displayable screen = Phone.current();
            Phone.command("Back");
            Phone.waitForOther(screen);
        }
    }

    @Test
    public void updateAppliesNewChangedAndDeletedMerchantsAndKeepsSavedCoupons() throws Exception {
        Phone.key('2');
        Phone.waitFor(List.class, "Update listings");
        Phone.command("About");
        // The About alert reports the last update and listing version 1 before any update.
        Phone.waitFor(Alert.class, "Last update: 2026-11-01\nListing version:1");
        Phone.command("Back");
        Phone.waitFor(List.class, "Chinese (2)");
        Phone.select("Chinese");
        // Jade Garden (2) is the plain category list, where both outlets count.
        viewCoupon(Phone.waitFor(List.class, "Jade Garden (2)"), "Jade Garden");
        saveCoupon();
        backUntil(List.class, "Update listings");
        Phone.select("Update listings");
        Phone.waitFor(Alert.class, "Update size is 1.");
        Phone.command("Yes");
        Phone.waitFor(Alert.class, "Update completed");
        Phone.dismiss();
        // After the update a new category appears and About reports version 2.
        Phone.waitFor(List.class, "Thai/ Viet (1)");
        Phone.command("About");
        Phone.waitFor(Alert.class, "Last update: 2026-12-01\nListing version:2");
        Phone.command("Back");
        Phone.waitFor(List.class, "Thai/ Viet (1)");
        Phone.select("Update listings");
        // A second request right after finds nothing newer.
        Phone.waitFor(Alert.class, "No Update Available");

        ListingStore store = new ListingStore();
        store.getCategories("Wine & Dine");
        // The coupon saved before the update is still stored.
        assertEquals(1, store.countCouponListings("Wine & Dine"));
        // The changed merchant's new description is stored under its id.
        assertEquals("Cantonese dim sum, roast meats and tea",
            store.findListing("Wine & Dine", "Chinese", "Jade Garden", "1001", 0).description);
        Vector shopping = new ListingStore().getCategories("Shopping");
        // The only Souvenirs merchant was deleted by the update, so its category is gone.
        assertFalse(shopping.toString(), shopping.contains("Souvenirs"));
        // a later update of the deleted merchant adds it again
        new ListingStore().updateListing(new MerchantListing("2004", "Shopping", "Souvenirs", "Chinatown", "Merlion Gifts", "Souvenirs, crafts and tea",
            "335 Smith Street #01-40", "050335", "62238888", "", "0", "", "9am - 9pm", "", "", "", 1, 0, "3", 0L), "UPDATE", -1);
        shopping = new ListingStore().getCategories("Shopping");
        assertTrue(shopping.toString(), shopping.contains("Souvenirs"));
    }

    /** Promotions of a tier booked on the same day: the higher fee first, the lower id first only for equal fees. */
    @Test
    public void promotionsBookedTheSameDayAreRankedByFee() throws Exception {
        // Opening promotions first makes the menu's navigator hold a promotion browser to read by
        // reflection.
        toPromotions();
        Field browser = WizardController.class.getDeclaredField("promotionBrowser");
        browser.setAccessible(true);
        Method sort = PromotionBrowser.class.getDeclaredMethod("sortPromotions", Vector.class);
        sort.setAccessible(true);
        Vector promotions = new Vector();
        // Ids 7, 3, 5 with fees 90, 50, 90 and the same value 1000L for each: the two 90s go
        // before 50, and id 5 before 7, giving "5 7 3".
        for (String[] p : new String[][] {{"7", "90"}, {"3", "50"}, {"5", "90"}}) {
            promotions.addElement(new MerchantListing(p[0], "Wine & Dine", "Chinese", "Orchard", "Outlet " + p[0], "", "", "", "", "", "1", "", "",
                "", "", "", 1, Integer.parseInt(p[1]), "0", 1000L));
        }
        // sortPromotions is private, so it is called on the browser held in the navigator's
        // promotionBrowser field.
        Vector sorted = (Vector) sort.invoke(browser.get(menu.navigator), promotions);
        assertEquals("5 7 3", ((MerchantListing) sorted.elementAt(0)).id + " " + ((MerchantListing) sorted.elementAt(1)).id + " "
            + ((MerchantListing) sorted.elementAt(2)).id);
    }

    /** A coupon too large to be stored is not reported saved. */
    @Test
    public void aCouponThatCannotBeStoredIsNotReportedSaved() throws Exception {
        toPromotions();
        Phone.select("All promotions (3)");
        Phone.waitFor(List.class, "Japanese (1)");
        Phone.select("Chinese");
        List merchants = Phone.waitFor(List.class, "Jade Garden (1)");
        Phone.select("Jade Garden");
        Phone.waitForOther(merchants);
        Phone.select("Jade Garden");
        Phone.waitFor(Form.class, "Address");
        // Random pixels barely compress, so a 256 by 256 RGB image gives a PNG of about 196,608
        // bytes of pixel data; the seed makes it repeatable.
        BufferedImage noise = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(1);
        for (int i = 0; i < 256 * 256; i++) noise.setRGB(i % 256, i / 256, random.nextInt());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(noise, "png", png);
        try (Phone.SilentServer coupons = new Phone.SilentServer()) {
            Phone.command("View promotion");
            coupons.awaitRequest();
            coupons.answer(200, png.toByteArray());
            Phone.waitFor(ScrollableImageCanvas.class, null);
        }
        Phone.command("Save promotion");
        // Storing the image fails with an RMS error alert.
        Alert failed = Phone.waitFor(Alert.class, "RMS Error");
        // After half a second the same error alert is still shown, so no "Promotion saved"
        // followed it.
        Thread.sleep(500);
        assertSame(failed, Phone.current());
    }

    @Test
    public void pendingUpdateIsOfferedOnOpening() throws Exception {
        Phone.key('2');
        // The first open imports the listings; going back leaves the user state to be changed.
        Phone.waitFor(List.class, "Update listings");
        Phone.command("Back");
        // Marks an update pending, so the next open prompts before showing the section.
        Phone.waitFor(MenuCanvas.class, null).navigator.userState.needsUpdate = 1;
        Phone.key('2');
        Phone.waitFor(Alert.class, "New merchant listing is available. Update now?");
        Phone.command("Yes");
        Phone.waitFor(Alert.class, "Update size is 1.");
        Phone.command("Yes");
        Phone.waitFor(Alert.class, "Update completed");
    }

    /** Cancels the import while it stores the first Shopping merchant; the next open imports again. */
    @Test
    public void cancelDuringTheImport() throws Exception {
        final CountDownLatch cancelled = new CountDownLatch(1);
        // The same record store that the Shopping import writes to; true creates it if absent.
        RecordStore listings = RecordStore.openRecordStore(Constants.merchantShopDbKey, true);
        listings.addRecordListener(new RecordListener() {
            // Holds each added record for up to 10 seconds until the latch is released, keeping
            // the import on its first record while Cancel is pressed.
            public void recordAdded(RecordStore store, int id) {
                try {
                    cancelled.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
            }
            public void recordChanged(RecordStore store, int id) {
            }
            public void recordDeleted(RecordStore store, int id) {
            }
        });
        Phone.key('3');
        Phone.waitFor(Alert.class, "Listing merchants...");
        Phone.command("Cancel");
        Phone.waitFor(Alert.class, "Cancelled");
        // Releases the held record; from now on await returns at once, so the listener no longer
        // holds the next import.
        cancelled.countDown();
        Phone.waitFor(MenuCanvas.class, null);
        // A fixed pause before reopening; the full category list afterwards shows the import ran
        // again to completion.
        Thread.sleep(3000);
        Phone.key('3');
        Phone.waitFor(List.class, "Electronics (2)");
    }
}

