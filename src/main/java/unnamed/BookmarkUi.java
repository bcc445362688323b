/*
 * Runs the bookmark screens of a MIDP application: a top list of categories read from a
 * LandmarkStore, a list of landmark names for one category, detail forms for a landmark, a hotel
 * form with a nearby list, and a map canvas. commandAction handles every command and picks its
 * branch by checking which screen fired it and which command was chosen, moving between screens
 * that are cached in fields and rebuilt on each visit. The show*Form methods set the shared
 * selectedBookmark, and the call, delete, OK and map actions read it later. Maps load on a
 * background thread started by startFetch, which shows a progress alert, calls fetchMap, and on
 * failure returns to the previous screen and reverses any zoom step. onProgress passes download
 * progress from the map client on to the controller.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;

/**
 * Acts as the CommandListener for all of its lists, forms, alerts and the map canvas, and as the
 * ProgressListener that fetchMap registers on the map client.
 */
public final class BookmarkUi implements CommandListener, ProgressListener {

    private List bookmarkList;
    private List categoryList;
    private List nearbyList;
    private Form categoryForm;
    private Form nearbyForm;
    /**
     * Landmark shown on the most recent detail or hotel form. The Call, Delete, OK-after-delete
     * and map actions all read it, so it must be set before any of them runs. It stays null until
     * a form loads a landmark.
     */
    private ItemDetails selectedBookmark;
    /**
     * fetchMap creates this once and then reuses it with a new image on later fetches. It is set
     * to null when a fetch returns no image.
     */
    public ImageViewCanvas mapCanvas;
    private Form hotelForm;
    /**
     * Eleven spacers separate the fields on the three detail forms. Each one is created lazily and
     * appended again after every deleteAll. Spacers 1, 4 and 8 also serve as the setCurrentItem
     * targets that scroll the hotel, category and nearby forms.
     */
    private Spacer spacer1;
    private Spacer spacer2;
    private Spacer spacer3;
    private Spacer spacer4;
    private Spacer spacer5;
    private Spacer spacer6;
    private Spacer spacer7;
    private Spacer spacer8;
    private Spacer spacer9;
    private Spacer spacer10;
    private Spacer spacer11;
    /**
     * The alert factories below build a new alert on each call, so these fields just hold the
     * latest one. commandAction matches okAlert and deleteConfirmAlert by reference, which means
     * only the most recent instance of each can be handled.
     */
    private Alert errorAlert;
    private Alert infoAlert;
    private Alert phoneAlert;
    private Alert okAlert;
    private Alert deleteConfirmAlert;
    private Command yesCommand;
    private Command noCommand;
    private Command backCommand;
    private Command onlineMapCommand;
    private Command callCommand;
    private Command deleteCommand;
    private Command viewMapCommand;
    private Command nearbyFoodCommand;
    private Command okCommand;
    /**
     * Source of categories, landmark names and landmark details. Deletions are saved through it
     * with saveToRecordStore.
     */
    private LandmarkStore bookmarkStore;
    /**
     * May be null. fetchMap creates a client on demand in that case.
     */
    private ConciergeClient mapRenderer;
    private WizardController controller;
    /**
     * Map size sent with each raster request. It is copied from the controller's screen size in
     * the constructor and does not change afterwards.
     */
    private int mapWidth;
    private int mapHeight;
    private Command zoomInCommand;
    private Command zoomOutCommand;
    /**
     * Map zoom step. Opening a map from any form resets it to 1; Zoom in lowers it and Zoom out
     * raises it. fetchMap offers Zoom in only above 1 and Zoom out only below 4, and a failed zoom
     * fetch puts back the previous value.
     */
    private int zoomLevel;
    public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Layout flags applied to every StringItem on the detail forms: align left, break the line
     * after the item, and use MIDP 2 layout rules.
     */
    public int layout;

    /**
     * Drops references to the cached screens, spacers, alerts, commands, the store and the map
     * client. It is called when Back leaves the top list. controller, zoomLevel, the map size,
     * font and layout are kept.
     */
    private void clearFields() {
        bookmarkList = null;
        categoryList = null;
        nearbyList = null;
        categoryForm = null;
        nearbyForm = null;
        selectedBookmark = null;
        mapCanvas = null;
        hotelForm = null;
        spacer1 = null;
        spacer2 = null;
        spacer3 = null;
        spacer4 = null;
        spacer5 = null;
        spacer6 = null;
        spacer7 = null;
        spacer8 = null;
        spacer9 = null;
        spacer10 = null;
        spacer11 = null;
        errorAlert = null;
        infoAlert = null;
        phoneAlert = null;
        okAlert = null;
        backCommand = null;
        onlineMapCommand = null;
        callCommand = null;
        deleteCommand = null;
        viewMapCommand = null;
        nearbyFoodCommand = null;
        okCommand = null;
        bookmarkStore = null;
        mapRenderer = null;
        zoomInCommand = null;
        zoomOutCommand = null;
        deleteConfirmAlert = null;
        yesCommand = null;
        noCommand = null;
    }

    /**
     * Takes the store, the controller that owns the Display, and an optional map client. Screens
     * are not built here; they are created lazily the first time they are shown.
     */
    public BookmarkUi(LandmarkStore landmarkStore, WizardController controller, ConciergeClient renderer) {
        layout = Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_2;
        bookmarkStore = landmarkStore;
        this.controller = controller;
        mapRenderer = renderer;
        mapWidth = this.controller.screenWidth;
        mapHeight = this.controller.screenHeight;
    }

    /**
     * Picks the branch by comparing the source screen with the cached fields by reference, then
     * checks the command. A screen whose field has since been cleared or replaced therefore
     * matches no branch, and its commands do nothing.
     */
    public final void commandAction(Command command, Displayable displayable) {
        // Holds the category key taken from the deleted bookmark in the okAlert branch.
        Object obj = null;
        if (displayable == bookmarkList) {
            if (command == backCommand) {
                // The controller resets its screens first, and this object's caches are cleared
                // before the menu is shown, so the next visit builds every list again.
                controller.resetScreens();
                clearFields();
                controller.getDisplay2().setCurrent(controller.getMenuCanvas());
            }
            if (command == List.SELECT_COMMAND) {
                // The entry "My Hotel" opens the hotel form rather than a name list. Focusing
                // spacer1, which sits right after the hotel name, scrolls the form to its top.
                if (bookmarkList.getString(bookmarkList.getSelectedIndex()).equals("My Hotel")) {
                    controller.getDisplay2().setCurrent(showHotelForm("My Hotel"));
                    controller.getDisplay2().setCurrentItem(getSpacer1());
                } else {
                    // defaultSelection 0 keeps whichever index categoryList had selected last. A
                    // newly created list has no selection, so it starts at index 0.
                    controller.getDisplay2().setCurrent(loadCategoryList(bookmarkList.getString(bookmarkList.getSelectedIndex()), 0));
                }
            }
        } else if (displayable == categoryList) {
            if (command == backCommand) {
                // Dropping the list makes loadCategoryList create a new one on the next visit. The
                // next category then starts at index 0 rather than at the index left from this
                // one.
                categoryList = null;
                controller.getDisplay2().setCurrent(bookmarkList);
            }
            if (command == List.SELECT_COMMAND) {
                // The selected list text is a landmark title. showCategoryForm looks it up and
                // stores it in selectedBookmark.
                controller.getDisplay2().setCurrent(showCategoryForm(categoryList.getString(categoryList.getSelectedIndex())));
                controller.getDisplay2().setCurrentItem(getSpacer4());
            }
        } else if (displayable == categoryForm) {
            if (command == backCommand) {
                controller.getDisplay2().setCurrent(categoryList);
            } else if (command == onlineMapCommand) {
                // A map opened from a form always starts at zoom level 1. The first argument to
                // startFetch names the screen to return to: 1 is the category form, 2 the nearby
                // form, 3 the hotel form and 4 the map canvas. Mode 2 means there is no zoom step
                // to undo.
                zoomLevel = 1;
                startFetch(1, 2);
            } else if (command == callCommand) {
                // An empty or missing number shows the phone alert instead of dialing.
                // getPhoneNumber itself may show an error alert and return null if reading the
                // number fails. The tel: URL goes to the controller, and if the platform cannot
                // handle it the exception message is shown.
                if (getPhoneNumber() != null && !getPhoneNumber().equals("")) {
                    try {
                        controller.openUrl("tel:" + getPhoneNumber());
                    } catch (ConnectionNotFoundException notfound) {
                        controller.getDisplay2().setCurrent(createErrorAlert(notfound.getMessage()));
                    }
                } else {
                    controller.getDisplay2().setCurrent(getPhoneAlert());
                }
            } else if (command == deleteCommand) {
                // categoryForm is the screen that follows the alert if it times out. The Yes and
                // No commands are handled in the deleteConfirmAlert branch further down.
                controller.getDisplay2().setCurrent(getDeleteConfirmAlert(), categoryForm);
            }
        } else if (displayable == nearbyForm) {
            if (command == backCommand) {
                controller.getDisplay2().setCurrent(nearbyList);
            } else if (command == onlineMapCommand) {
                zoomLevel = 1;
                startFetch(2, 2);
            } else if (command == callCommand) {
                // Same dial-or-warn logic as on the category form, applied to the landmark chosen
                // from the nearby list.
                if (getPhoneNumber() != null && !getPhoneNumber().equals("")) {
                    try {
                        controller.openUrl("tel:" + getPhoneNumber());
                    } catch (ConnectionNotFoundException notfound2) {
                        controller.getDisplay2().setCurrent(createErrorAlert(notfound2.getMessage()));
                    }
                } else {
                    controller.getDisplay2().setCurrent(getPhoneAlert());
                }
            }
        } else if (displayable == nearbyList) {
            if (command == backCommand) {
                // The list is dropped so the next visit builds it fresh. showHotelForm reloads the
                // hotel landmark into selectedBookmark, replacing the nearby landmark.
                nearbyList = null;
                controller.getDisplay2().setCurrent(showHotelForm("My Hotel"));
            }
            if (command == List.SELECT_COMMAND) {
                // The selected text is the landmark title. Focusing spacer8 scrolls the nearby
                // form to its top.
                controller.getDisplay2().setCurrent(showNearbyForm(nearbyList.getString(nearbyList.getSelectedIndex())));
                controller.getDisplay2().setCurrentItem(getSpacer8());
            }
        } else if (displayable == hotelForm) {
            if (command == backCommand) {
                controller.getDisplay2().setCurrent(bookmarkList);
            } else if (command == viewMapCommand) {
                zoomLevel = 1;
                // Screen 3 makes startFetch use the "Retrieving map..." text and return to the
                // hotel form if the fetch fails.
                startFetch(3, 2);
            } else if (command == nearbyFoodCommand) {
                // Lists the landmarks whose category is "Nearby". loadNearbyList selects the first
                // entry whenever the list is not empty.
                controller.getDisplay2().setCurrent(loadNearbyList("Nearby"));
            } else if (command == callCommand) {
                if (getPhoneNumber() != null && !getPhoneNumber().equals("")) {
                    try {
                        controller.openUrl("tel:" + getPhoneNumber());
                    } catch (ConnectionNotFoundException notfound3) {
                        controller.getDisplay2().setCurrent(createErrorAlert(notfound3.getMessage()));
                    }
                } else {
                    controller.getDisplay2().setCurrent(getPhoneAlert());
                }
            }
        } else if (displayable == okAlert) {
            if (command == okCommand) {
                try {
                    // Uses the text before the first comma as the list key; for example "A,B"
                    // gives "A". With no comma, or a comma at index 0, the whole string is used.
                    if (selectedBookmark.categories.indexOf(",", 0) > 0) {
                        obj = selectedBookmark.categories.substring(0, selectedBookmark.categories.indexOf(",", 0));
                    } else {
                        obj = selectedBookmark.categories;
                    }
                    // If the store still has this category, its name list is shown again with the
                    // first entry selected. Otherwise the top bookmark list is shown, also with
                    // its first entry selected.
                    if (bookmarkStore.hasCategory(((String)obj))) {
                        controller.getDisplay2().setCurrent(loadCategoryList(((String)obj), 1));
                    } else {
                        controller.getDisplay2().setCurrent(loadBookmarks(1));
                    }
                } catch (Exception ex) {
                    // A failure here, such as selectedBookmark being null, shows an error alert
                    // that leads back to categoryForm.
                    controller.getDisplay2().setCurrent(createErrorAlert(ex.getMessage()), categoryForm);
                }
            }
        } else if (displayable == mapCanvas) {
            if (command == backCommand) {
                try {
                    // Goes back to the screen the map was opened from, chosen by the bookmark's
                    // categories: "My Hotel" rebuilds the hotel form, a value starting with
                    // "Nearby" returns to nearbyForm, and any other value returns to categoryForm.
                    // The length check stops substring(0, 6) from throwing on shorter values such
                    // as "Park".
                    if (selectedBookmark.categories.equals("My Hotel")) {
                        controller.getDisplay2().setCurrent(showHotelForm("My Hotel"));
                    } else {
                        if (selectedBookmark.categories.length() < "Nearby".length()) {
                            controller.getDisplay2().setCurrent(categoryForm);
                        } else if (selectedBookmark.categories.substring(0, 6).equals("Nearby")) {
                            controller.getDisplay2().setCurrent(nearbyForm);
                        } else {
                            controller.getDisplay2().setCurrent(categoryForm);
                        }
                    }
                } catch (Exception ex) {
                    controller.getDisplay2().setCurrent(createErrorAlert(ex.getMessage()));
                }
            } else if (command == zoomInCommand) {
                // Zoom in lowers the level, and mode 0 tells the fetch thread to add 1 back if the
                // fetch fails. For example, 3 becomes 2 here and returns to 3 on failure. Zoom out
                // is the mirror case, using mode 1.
                zoomLevel--;
                startFetch(4, 0);
            } else if (command == zoomOutCommand) {
                zoomLevel++;
                startFetch(4, 1);
            }
        } else if (displayable == deleteConfirmAlert) {
            if (command == yesCommand) {
                try {
                    // Removes the bookmark by title and then saves the store. The OK alert's
                    // handler then picks the list to show based on whether the category still
                    // exists.
                    bookmarkStore.removeLandmark(selectedBookmark.title);
                    bookmarkStore.saveToRecordStore();
                    controller.getDisplay2().setCurrent(createOkAlert("Bookmark deleted"), categoryForm);
                } catch (Exception e) {
                    controller.getDisplay2().setCurrent(createErrorAlert(e.getMessage()), categoryForm);
                }
            } else {
                // No, or any other command on the confirm alert, returns to the form without
                // deleting anything.
                controller.getDisplay2().setCurrent(categoryForm);
            }
        }
    }

    /**
     * Shows a progress alert over the screen named by screenIndex, sets the controller's pending
     * action, then runs fetchMap on a new thread so that commandAction returns while the map
     * downloads. On success the map canvas is shown. On failure an alert leads back to the same
     * screen, and for screen 4 the zoom step named by modeIndex is reversed: 0 after zoom in, 1
     * after zoom out, any other value for none.
     */
    private void startFetch(final int screenIndex, final int modeIndex) {
        try {
            Display display;
            Alert alert;
            Displayable displayable;
            if (screenIndex == 1) {
                display = controller.getDisplay2();
                alert = controller.createIndeterminateAlert("Connecting...");
                displayable = categoryForm;
            } else if (screenIndex == 2) {
                display = controller.getDisplay2();
                alert = controller.createIndeterminateAlert("Connecting...");
                displayable = nearbyForm;
            } else if (screenIndex == 3) {
                display = controller.getDisplay2();
                alert = controller.createIndeterminateAlert("Retrieving map...");
                displayable = hotelForm;
            } else {
                display = controller.getDisplay2();
                alert = controller.createIndeterminateAlert("Connecting...");
                displayable = mapCanvas;
            }
            // The alert is shown first, and the chosen screen is the one the display moves to when
            // the alert is dismissed.
            display.setCurrent(alert, displayable);
            controller.pendingAction = 109;
            (new Thread() {
                private final int screen;
                private final int mode;
                private final BookmarkUi ui;

                public final void run() {
                    try {
                        // The progress gauge is cleared before fetchMap starts, so onProgress
                        // updates start from zero.
                        BookmarkUi.getController(ui).resetProgressGauge();
                        ui.fetchMap(BookmarkUi.getMapWidth(ui), BookmarkUi.getMapHeight(ui));
                        BookmarkUi.getController(ui).getDisplay2().setCurrent(ui.mapCanvas);
                    } catch (Exception ex) {
                        // A cancelRequested value of 1 means the user cancelled. The alert then
                        // reads "Cancelled" rather than the exception text, and the flag goes back
                        // to 0 so the next fetch is not treated as cancelled.
                        if (BookmarkUi.getController(ui).cancelRequested == 1) {
                            Display display;
                            Alert alert;
                            Displayable displayable;
                            if (screen == 1) {
                                display = BookmarkUi.getController(ui).getDisplay2();
                                alert = ui.createAlert("Cancelled", null);
                                displayable = BookmarkUi.getCategoryForm(ui);
                            } else if (screen == 2) {
                                display = BookmarkUi.getController(ui).getDisplay2();
                                alert = ui.createAlert("Cancelled", null);
                                displayable = BookmarkUi.getNearbyForm(ui);
                            } else if (screen == 3) {
                                display = BookmarkUi.getController(ui).getDisplay2();
                                alert = ui.createAlert("Cancelled", null);
                                displayable = BookmarkUi.getHotelForm(ui);
                            } else {
                                // Reverses the zoom change made in commandAction, so zoomLevel
                                // again matches the map the canvas still shows.
                                if (mode == 0) {
                                    BookmarkUi.setZoomLevel(ui, BookmarkUi.getZoomLevel(ui) + 1 );
                                } else if (mode == 1) {
                                    BookmarkUi.setZoomLevel(ui, BookmarkUi.getZoomLevel(ui) - 1 );
                                }
                                display = BookmarkUi.getController(ui).getDisplay2();
                                alert = ui.createAlert("Cancelled", null);
                                displayable = BookmarkUi.getMapCanvas(ui);
                            }
                            display.setCurrent(alert, displayable);
                            BookmarkUi.getController(ui).cancelRequested = 0;
                        } else {
                            // A failure that was not a cancel shows the exception message.
                            // createAlert swaps a null message for its generic connection text.
                            Display display;
                            Alert alert;
                            Displayable displayable;
                            if (screen == 1) {
                                display = BookmarkUi.getController(ui).getDisplay2();
                                alert = ui.createAlert(ex.getMessage(), null);
                                displayable = BookmarkUi.getCategoryForm(ui);
                            } else if (screen == 2) {
                                display = BookmarkUi.getController(ui).getDisplay2();
                                alert = ui.createAlert(ex.getMessage(), null);
                                displayable = BookmarkUi.getNearbyForm(ui);
                            } else if (screen == 3) {
                                display = BookmarkUi.getController(ui).getDisplay2();
                                alert = ui.createAlert(ex.getMessage(), null);
                                displayable = BookmarkUi.getHotelForm(ui);
                            } else {
                                // Same zoom reversal as in the cancel branch: mode 0 adds 1 back
                                // and mode 1 takes 1 away.
                                if (mode == 0) {
                                    BookmarkUi.setZoomLevel(ui, BookmarkUi.getZoomLevel(ui) + 1 );
                                } else if (mode == 1) {
                                    BookmarkUi.setZoomLevel(ui, BookmarkUi.getZoomLevel(ui) - 1 );
                                }
                                display = BookmarkUi.getController(ui).getDisplay2();
                                alert = ui.createAlert(ex.getMessage(), null);
                                displayable = BookmarkUi.getMapCanvas(ui);
                            }
                            display.setCurrent(alert, displayable);
                        }
                    }
                }

                {
                    // The instance initializer runs when the thread object is constructed, before
                    // start, so run always sees these values set.
                    this.screen = screenIndex;
                    this.mode = modeIndex;
                    ui = BookmarkUi.this;
                }
            }).start();
        } catch (Exception ex) {
            Display display2;
            Alert alert2;
            Displayable displayable2;
            if (screenIndex == 1) {
                display2 = controller.getDisplay2();
                alert2 = createAlert(ex.getMessage(), null);
                displayable2 = categoryForm;
            } else if (screenIndex == 2) {
                display2 = controller.getDisplay2();
                alert2 = createAlert(ex.getMessage(), null);
                displayable2 = nearbyForm;
            } else if (screenIndex == 3) {
                display2 = controller.getDisplay2();
                alert2 = createAlert(ex.getMessage(), null);
                displayable2 = hotelForm;
            } else {
                if (modeIndex == 0) {
                    zoomLevel++;
                } else if (modeIndex == 1) {
                    zoomLevel--;
                }
                display2 = controller.getDisplay2();
                alert2 = createAlert(ex.getMessage(), null);
                displayable2 = mapCanvas;
            }
            display2.setCurrent(alert2, displayable2);
        }
    }

    /**
     * Each spacer getter creates its spacer once with a 1000-pixel minimum width and 10-pixel
     * height and then returns that same instance. This one sits after the hotel name on the hotel
     * form.
     */
    private Spacer getSpacer1() {
        if (spacer1 == null) {
            spacer1 = new Spacer(1000, 10);
        }
        return spacer1;
    }

    /**
     * Follows the description on the hotel form.
     */
    private Spacer getSpacer2() {
        if (spacer2 == null) {
            spacer2 = new Spacer(1000, 10);
        }
        return spacer2;
    }

    /**
     * Follows the address on the hotel form.
     */
    private Spacer getSpacer3() {
        if (spacer3 == null) {
            spacer3 = new Spacer(1000, 10);
        }
        return spacer3;
    }

    /**
     * Follows the name on the category form and is its scroll target.
     */
    private Spacer getSpacer4() {
        if (spacer4 == null) {
            spacer4 = new Spacer(1000, 10);
        }
        return spacer4;
    }

    /**
     * Follows the description on the category form.
     */
    private Spacer getSpacer5() {
        if (spacer5 == null) {
            spacer5 = new Spacer(1000, 10);
        }
        return spacer5;
    }

    /**
     * Follows the address on the category form.
     */
    private Spacer getSpacer6() {
        if (spacer6 == null) {
            spacer6 = new Spacer(1000, 10);
        }
        return spacer6;
    }

    /**
     * Follows the category on the category form.
     */
    private Spacer getSpacer7() {
        if (spacer7 == null) {
            spacer7 = new Spacer(1000, 10);
        }
        return spacer7;
    }

    /**
     * Follows the name on the nearby form and is its scroll target.
     */
    private Spacer getSpacer8() {
        if (spacer8 == null) {
            spacer8 = new Spacer(1000, 10);
        }
        return spacer8;
    }

    /**
     * Follows the description on the nearby form.
     */
    private Spacer getSpacer9() {
        if (spacer9 == null) {
            spacer9 = new Spacer(1000, 10);
        }
        return spacer9;
    }

    /**
     * Follows the address on the nearby form.
     */
    private Spacer getSpacer10() {
        if (spacer10 == null) {
            spacer10 = new Spacer(1000, 10);
        }
        return spacer10;
    }

    /**
     * Follows the category on the nearby form.
     */
    private Spacer getSpacer11() {
        if (spacer11 == null) {
            spacer11 = new Spacer(1000, 10);
        }
        return spacer11;
    }

    /**
     * In MIDP a lower priority number is more important, so priority 2 places this after Call (1)
     * and ahead of Delete (4).
     */
    private Command getOnlineMapCommand() {
        if (onlineMapCommand == null) {
            onlineMapCommand = new Command("Online map", Command.SCREEN, 2);
        }
        return onlineMapCommand;
    }

    /**
     * Shared by all three detail forms. Each form adds or removes it depending on whether the
     * shown landmark has a phone number.
     */
    private Command getCallCommand() {
        if (callCommand == null) {
            callCommand = new Command("Call", Command.SCREEN, 1);
        }
        return callCommand;
    }

    /**
     * Added to the category form only for landmarks whose displayed category is not "Key
     * landmarks".
     */
    private Command getDeleteCommand() {
        if (deleteCommand == null) {
            deleteCommand = new Command("Delete", Command.SCREEN, 4);
        }
        return deleteCommand;
    }

    /**
     * Both zoom commands are added to and removed from mapCanvas by fetchMap according to
     * zoomLevel.
     */
    private Command getZoomInCommand() {
        if (zoomInCommand == null) {
            zoomInCommand = new Command("Zoom in", Command.SCREEN, 1);
        }
        return zoomInCommand;
    }

    private Command getZoomOutCommand() {
        if (zoomOutCommand == null) {
            zoomOutCommand = new Command("Zoom out", Command.SCREEN, 1);
        }
        return zoomOutCommand;
    }

    /**
     * A single Back instance is shared by every screen. commandAction tells the screens apart by
     * the source Displayable, not by the command.
     */
    private Command getBackCommand() {
        if (backCommand == null) {
            backCommand = new Command("Back", Command.BACK, 1);
        }
        return backCommand;
    }

    /**
     * Builds a new alert on every call. A null message, or the text "information" in any letter
     * case, is replaced by a generic connection message. The FOREVER timeout keeps the alert up
     * until the user dismisses it.
     */
    private Alert createErrorAlert(String errorMsg) {
        errorAlert = null;
        if (errorAlert == null) {
            if (errorMsg == null || errorMsg.equalsIgnoreCase("information")) {
                errorMsg = "Unable to connect, please try again";
            }
            errorAlert = new Alert(null, errorMsg, null, AlertType.INFO);
            errorAlert.setTimeout(Alert.FOREVER);
        }
        return errorAlert;
    }

    /**
     * Works like createErrorAlert but accepts a title and uses a 2000 ms timeout. Cancel and fetch
     * errors therefore close on their own and return to the screen passed along with the alert.
     */
    public final Alert createAlert(String errorMsg, String errorTitle) {
        try {
            infoAlert = null;
            if (infoAlert == null) {
                if (errorMsg == null || errorMsg.equalsIgnoreCase("information")) {
                    errorMsg = "Unable to connect, please try again";
                }
                infoAlert = new Alert(errorTitle, errorMsg, null, AlertType.INFO);
                infoAlert.setTimeout(2000);
            }
        } catch (Exception alterror) {
            infoAlert.setString("Error alert");
        }
        return infoAlert;
    }

    /**
     * Built again on every call and shown when Call is chosen for a landmark that has no number.
     */
    private Alert getPhoneAlert() {
        phoneAlert = null;
        if (phoneAlert == null) {
            phoneAlert = new Alert(null, "Phone number not available", null, AlertType.INFO);
            phoneAlert.setTimeout(Alert.FOREVER);
        }
        return phoneAlert;
    }

    /**
     * Used only on the OK alert shown after a delete.
     */
    private Command getOkCommand() {
        if (okCommand == null) {
            okCommand = new Command("OK", Command.SCREEN, 1);
        }
        return okCommand;
    }

    private Command getViewMapCommand() {
        if (viewMapCommand == null) {
            viewMapCommand = new Command("View map", Command.SCREEN, 2);
        }
        return viewMapCommand;
    }

    /**
     * Priority 3 places this after View map (2) on the hotel form.
     */
    private Command getNearbyFoodCommand() {
        if (nearbyFoodCommand == null) {
            nearbyFoodCommand = new Command("What's nearby - Food", Command.SCREEN, 3);
        }
        return nearbyFoodCommand;
    }

    /**
     * Returns null when the image cannot be created, so the list entry appears without an icon
     * instead of failing.
     */
    private static Image loadImage(String resource) {
        try {
            return Image.createImage(resource);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Reuses or builds the nearby list, empties it, and fills it with the names the store returns
     * for the given category, in the store's order. If the store throws, an error alert is shown
     * and the partly filled list is still returned.
     */
    private List loadNearbyList(String category) {
        if (nearbyList == null) {
            nearbyList = new List("Bookmarks", List.IMPLICIT, new String[0], new Image[0]);
            nearbyList.addCommand(getBackCommand());
            nearbyList.setCommandListener(this);
            nearbyList.setFitPolicy(Choice.TEXT_WRAP_ON);
        }
        nearbyList.getSelectedIndex();
        nearbyList.deleteAll();
        try {
            Vector nameVector = bookmarkStore.collectNamesByCategory(category);
            for (int i = 0; i < nameVector.size(); i++) {
                String name = (String) nameVector.elementAt(i);
                nearbyList.append(name, null);
            }
        } catch (Exception ex) {
            controller.getDisplay2().setCurrent(createErrorAlert(ex.getMessage()));
        }
        if (nearbyList.size() > 0) {
            nearbyList.setSelectedIndex(0, true);
        }
        return nearbyList;
    }

    /**
     * Because the alert has an OK command and this object as its listener, dismissing it goes
     * through the okAlert branch of commandAction, which decides the next list.
     */
    private Alert createOkAlert(String infoMsg) {
        okAlert = null;
        if (okAlert == null) {
            okAlert = new Alert(null, infoMsg, null, AlertType.INFO);
            okAlert.addCommand(getOkCommand());
            okAlert.setCommandListener(this);
            okAlert.setTimeout(Alert.FOREVER);
        }
        return okAlert;
    }

    /**
     * Rebuilds the top list of categories. The old selection is read before deleteAll so it can be
     * restored, and defaultSelection 1 forces the first entry. "My Hotel" gets the hotel icon,
     * categories starting with "Nearby" in any letter case are left out, and all others show their
     * text up to the first comma with a folder icon.
     */
    public final List loadBookmarks(int defaultSelection) {
        if (bookmarkList == null) {
            bookmarkList = new List("Bookmarks", List.IMPLICIT, new String[0], new Image[0]);
            bookmarkList.addCommand(getBackCommand());
            bookmarkList.setCommandListener(this);
            bookmarkList.setFitPolicy(Choice.TEXT_WRAP_ON);
        }
        // Returns -1 when nothing is selected, as on a newly created empty list.
        int index = bookmarkList.getSelectedIndex();
        bookmarkList.deleteAll();
        try {
            Vector categoryVector = bookmarkStore.listCategories();
            for (int i = 0; i < categoryVector.size(); i++) {
                String category = (String) categoryVector.elementAt(i);
                if (category.equalsIgnoreCase("My Hotel")) {
                    bookmarkList.append(category, loadImage("/Hotel.png"));
                } else if (category.length() < "nearby".length()) {
                    Object obj = null;
                    // For example, "A,B" is shown as "A". A comma at index 0 leaves the whole
                    // string.
                    if (category.indexOf(",", 0) > 0) {
                        obj = category.substring(0, category.indexOf(",", 0));
                    } else {
                        obj = category;
                    }
                    bookmarkList.append((String)obj, loadImage("/Landmarks-Folder-Icon.png"));
                } else if (!category.substring(0, 6).equalsIgnoreCase("Nearby")) {
                    Object obj = null;
                    if (category.indexOf(",", 0) > 0) {
                        obj = category.substring(0, category.indexOf(",", 0));
                    } else {
                        obj = category;
                    }
                    bookmarkList.append((String)obj, loadImage("/Landmarks-Folder-Icon.png"));
                }
            }
        } catch (Exception ex) {
            controller.getDisplay2().setCurrent(createErrorAlert(ex.getMessage()));
        }
        if (bookmarkList.size() == 0) {
            // nothing to select
        } else if (defaultSelection == 1 || index == -1) {
            bookmarkList.setSelectedIndex(0, true);
        } else {
            bookmarkList.setSelectedIndex(index, true);
        }
        return bookmarkList;
    }

    /**
     * Reuses or builds the name list for one category, empties it and fills it from the store. The
     * selection is restored with the same rules as loadBookmarks, and on a store error the alert
     * is shown and the list is still returned.
     */
    private List loadCategoryList(String category, int defaultSelection) {
        if (categoryList == null) {
            categoryList = new List("Bookmarks", List.IMPLICIT, new String[0], new Image[0]);
            categoryList.addCommand(getBackCommand());
            categoryList.setCommandListener(this);
            categoryList.setFitPolicy(Choice.TEXT_WRAP_ON);
        }
        int index = categoryList.getSelectedIndex();
        categoryList.deleteAll();
        try {
            Vector nameVector = bookmarkStore.collectNamesByCategory(category);
            for (int i = 0; i < nameVector.size(); i++) {
                String name = (String) nameVector.elementAt(i);
                categoryList.append(name, null);
            }
        } catch (Exception ex) {
            controller.getDisplay2().setCurrent(createErrorAlert(ex.getMessage()));
        }
        if (categoryList.size() == 0) {
            // nothing to select
        } else if (defaultSelection == 1 || index == -1) {
            categoryList.setSelectedIndex(0, true);
        } else {
            categoryList.setSelectedIndex(index, true);
        }
        return categoryList;
    }

    /**
     * Returns the selected bookmark's phone field. If reading it throws, for example because no
     * bookmark is selected yet, an error alert is shown and null is returned, which callers handle
     * the same as a missing number.
     */
    private String getPhoneNumber() {
        try {
            return selectedBookmark.phone;
        } catch (Exception ex) {
            controller.getDisplay2().setCurrent(createErrorAlert(ex.getMessage()));
            return null;
        }
    }

    /**
     * Gets the map image for selectedBookmark and installs it in mapCanvas. The hotel bookmark
     * supplies its own image. Any other bookmark is requested from the map client with its x and
     * y, the current zoomLevel, the given size and the constant 2. Every failure is rethrown as a
     * plain Exception carrying only the message, which startFetch then shows in an alert.
     */
    public final void fetchMap(int mapWidth, int mapHeight) throws Exception {
        Integer w, h, z, x, y, t;
        try {
            // The map client's request takes boxed Integer arguments, so each value is wrapped
            // here.
            w = new Integer(selectedBookmark.x);
            h = new Integer(selectedBookmark.y);
            z = new Integer(zoomLevel);
            x = new Integer(mapWidth);
            y = new Integer(mapHeight);
            t = new Integer(2);
        } catch (Exception eecatype1) {
            throw new Exception(eecatype1.getMessage());
        }
        Image img;
        if (selectedBookmark.categories.equalsIgnoreCase("My Hotel")) {
            img = selectedBookmark.createImage();
        } else {
            if (mapRenderer == null) {
                try {
                    mapRenderer = new ConciergeClient();
                } catch (Exception eecatype2) {
                    throw new Exception(eecatype2.getMessage());
                }
            }
            try {
                // Registering this object makes the client's download progress reach onProgress
                // and, through it, the controller's gauge.
                mapRenderer.progressListener = this;
                img = mapRenderer.getRasterMapImage(w, h, z, x, y, t, (byte)0);
            } catch (Exception eecatype3) {
                throw new Exception(eecatype3.getMessage());
            }
        }
        if (img == null) {
            mapCanvas = null;
        } else {
            // The canvas is created once along with its Back command and listener. Later fetches
            // only swap the image.
            if (mapCanvas == null) {
                mapCanvas = new ImageViewCanvas(img, "Bookmarks");
                mapCanvas.addCommand(getBackCommand());
                mapCanvas.setCommandListener(this);
            } else {
                mapCanvas.image = img;
            }
        }

        // Zoom commands are changed only for maps that are not the hotel. The checks keep
        // zoomLevel from 1 to 4: at level 2 both commands are present, and pressing Zoom in moves
        // to 1, which then removes Zoom in.
        if (selectedBookmark.categories.equalsIgnoreCase("My Hotel")) {
        } else {
            if (zoomLevel == 4) {
                mapCanvas.removeCommand(getZoomOutCommand());
            } else {
                mapCanvas.addCommand(getZoomOutCommand());
            }
            if (zoomLevel == 1) {
                mapCanvas.removeCommand(getZoomInCommand());
            } else {
                mapCanvas.addCommand(getZoomInCommand());
            }
        }
    }

    /**
     * Loads the landmark titled landmarkTitle into selectedBookmark and rebuilds nearbyForm. Each
     * non-empty field is shown as a label item followed by a plain string and then a spacer. Call
     * is present only when the landmark has a phone number. If no landmark is found, the form is
     * returned empty.
     */
    private Form showNearbyForm(String landmarkTitle) {
        if (nearbyForm == null) {
            nearbyForm = new Form("Bookmarks");
            nearbyForm.addCommand(getBackCommand());
            nearbyForm.addCommand(getOnlineMapCommand());
            nearbyForm.setCommandListener(this);
        }
        nearbyForm.deleteAll();
        try {
            selectedBookmark = bookmarkStore.findLandmark(landmarkTitle);
            if (selectedBookmark != null) {
                String category;
                int itemCount = 0;
                StringItem nameItem = new StringItem("Landmark name: ", "");
                nameItem.setLayout(layout);
                StringItem dateItem = new StringItem("Category: ", "");
                dateItem.setLayout(layout);
                StringItem descriptionItem = new StringItem("Description: ", "");
                descriptionItem.setLayout(layout);
                StringItem addressItem = new StringItem("Address: ", "");
                addressItem.setLayout(layout);
                StringItem phoneItem = new StringItem("Phone number: ", "");
                phoneItem.setLayout(layout);
                // Shows the text after the first comma; for example, "A,B" shows "B". With no
                // comma at an index above 0, the whole string is shown.
                if (selectedBookmark.categories.indexOf(",", 0) > 0) {
                    category = selectedBookmark.categories.substring(selectedBookmark.categories.indexOf(",", 0) + 1, selectedBookmark.categories.length());
                } else {
                    category = selectedBookmark.categories;
                }
                if (selectedBookmark.title != null && !selectedBookmark.title.equals("")) {
                    nearbyForm.append(nameItem);
                    nearbyForm.append(selectedBookmark.title + "");
                }
                // spacer8 is appended even when the title is empty, because it is the scroll
                // target that commandAction focuses after showing this form.
                nearbyForm.append(getSpacer8());
                if (category != null && !category.trim().equals("")) {
                    nearbyForm.append(dateItem);
                    nearbyForm.append(category.trim() + "");
                    nearbyForm.append(getSpacer11());
                }
                if (selectedBookmark.description != null && !selectedBookmark.description.equals("")) {
                    nearbyForm.append(descriptionItem);
                    nearbyForm.append(selectedBookmark.description + "");
                    nearbyForm.append(getSpacer9());
                }
                if (selectedBookmark.address != null && !selectedBookmark.address.equals("")) {
                    nearbyForm.append(addressItem);
                    nearbyForm.append(selectedBookmark.address + "");
                    nearbyForm.append(getSpacer10());
                }
                if (selectedBookmark.phone != null && !selectedBookmark.phone.equals("")) {
                    nearbyForm.append(phoneItem);
                    nearbyForm.append(selectedBookmark.phone + "");
                    nearbyForm.addCommand(getCallCommand());
                } else {
                    nearbyForm.removeCommand(getCallCommand());
                }
            }
        } catch (Exception ex) {
            controller.getDisplay2().setCurrent(createErrorAlert(ex.getMessage()));
        }
        return nearbyForm;
    }

    /**
     * Works like showNearbyForm, but each label and its value share one StringItem in the small
     * font. This form also controls Delete and Online map per landmark, where the nearby form
     * always carries Online map.
     */
    private Form showCategoryForm(String landmarkTitle) {
        if (categoryForm == null) {
            categoryForm = new Form("Bookmarks");
            categoryForm.addCommand(getBackCommand());
            categoryForm.setCommandListener(this);
        }
        categoryForm.deleteAll();
        try {
            selectedBookmark = bookmarkStore.findLandmark(landmarkTitle);
            if (selectedBookmark != null) {
                String category;
                if (selectedBookmark.categories.indexOf(",", 0) > 0) {
                    category = selectedBookmark.categories.substring(selectedBookmark.categories.indexOf(",", 0) + 1, selectedBookmark.categories.length());
                } else {
                    category = selectedBookmark.categories;
                }
                // A landmark whose displayed category is exactly "Key landmarks" cannot be deleted
                // from this form.
                if (category.equals("Key landmarks")) {
                    categoryForm.removeCommand(getDeleteCommand());
                } else {
                    categoryForm.addCommand(getDeleteCommand());
                }
                if (selectedBookmark.title != null && !selectedBookmark.title.equals("")) {
                    StringItem nameItem = new StringItem("Landmark name: ", selectedBookmark.title + "");
                    nameItem.setLayout(layout);
                    nameItem.setFont(font);
                    categoryForm.append(nameItem);
                }
                // spacer4 is appended even without a title, so the scroll target in commandAction
                // is always on the form.
                categoryForm.append(getSpacer4());
                if (category != null && !category.trim().equals("")) {
                    StringItem dateItem = new StringItem("Category: ", category.trim() + "");
                    dateItem.setLayout(layout);
                    dateItem.setFont(font);
                    categoryForm.append(dateItem);
                    categoryForm.append(getSpacer7());
                }
                if (selectedBookmark.description != null && !selectedBookmark.description.equals("")) {
                    StringItem descriptionItem = new StringItem("Description: ", selectedBookmark.description + "");
                    descriptionItem.setLayout(layout);
                    descriptionItem.setFont(font);
                    categoryForm.append(descriptionItem);
                    categoryForm.append(getSpacer5());
                }
                if (selectedBookmark.address != null && !selectedBookmark.address.equals("")) {
                    StringItem addressItem = new StringItem("Address: ", selectedBookmark.address + "");
                    addressItem.setLayout(layout);
                    addressItem.setFont(font);
                    categoryForm.append(addressItem);
                    categoryForm.append(getSpacer6());
                }
                if (selectedBookmark.phone != null && !selectedBookmark.phone.equals("")) {
                    StringItem phoneItem = new StringItem("Phone number: ", selectedBookmark.phone + "");
                    phoneItem.setLayout(layout);
                    phoneItem.setFont(font);
                    categoryForm.append(phoneItem);
                    categoryForm.addCommand(getCallCommand());
                } else {
                    categoryForm.removeCommand(getCallCommand());
                }
                // Only the x coordinate is checked: a bookmark with x equal to 0 gets no Online
                // map command, whatever its y value is.
                if (selectedBookmark.x == 0) {
                    categoryForm.removeCommand(getOnlineMapCommand());
                } else {
                    categoryForm.addCommand(getOnlineMapCommand());
                }
            }
        } catch (Exception ex) {
            controller.getDisplay2().setCurrent(createErrorAlert(ex.getMessage()));
        }
        return categoryForm;
    }

    /**
     * Shows the first landmark stored under the given category as the hotel and makes it
     * selectedBookmark. View map and Nearby food are fixed commands, while Call depends on the
     * phone number. An empty name vector makes elementAt(0) throw, which shows the error alert and
     * returns the emptied form.
     */
    private Form showHotelForm(String category) {
        if (hotelForm == null) {
            hotelForm = new Form("Bookmarks");
            hotelForm.addCommand(getBackCommand());
            hotelForm.addCommand(getViewMapCommand());
            hotelForm.addCommand(getNearbyFoodCommand());
            hotelForm.setCommandListener(this);
        }
        hotelForm.deleteAll();
        try {
            Vector nameVector = bookmarkStore.findNamesByCategory(category);
            String landmarkTitle = (String) nameVector.elementAt(0);
            selectedBookmark = bookmarkStore.findLandmark(landmarkTitle);
            if (selectedBookmark != null) {
                if (selectedBookmark.title != null && !selectedBookmark.title.equals("")) {
                    StringItem nameItem = new StringItem("Hotel name: ", selectedBookmark.title + "");
                    nameItem.setLayout(layout);
                    nameItem.setFont(font);
                    hotelForm.append(nameItem);
                }
                hotelForm.append(getSpacer1());
                if (selectedBookmark.description != null && !selectedBookmark.description.equals("")) {
                    StringItem descriptionItem = new StringItem("Description: ", selectedBookmark.description + "");
                    descriptionItem.setLayout(layout);
                    descriptionItem.setFont(font);
                    hotelForm.append(descriptionItem);
                    hotelForm.append(getSpacer2());
                }
                if (selectedBookmark.address != null && !selectedBookmark.address.equals("")) {
                    StringItem addressItem = new StringItem("Address: ", selectedBookmark.address + "");
                    addressItem.setLayout(layout);
                    addressItem.setFont(font);
                    hotelForm.append(addressItem);
                    hotelForm.append(getSpacer3());
                }
                if (selectedBookmark.phone != null && !selectedBookmark.phone.equals("")) {
                    StringItem phoneItem = new StringItem("Phone number: ", selectedBookmark.phone + "");
                    phoneItem.setLayout(layout);
                    phoneItem.setFont(font);
                    hotelForm.append(phoneItem);
                    hotelForm.addCommand(getCallCommand());
                } else {
                    hotelForm.removeCommand(getCallCommand());
                }
            }
        } catch (Exception ex) {
            controller.getDisplay2().setCurrent(createErrorAlert(ex.getMessage()));
        }
        return hotelForm;
    }

    /**
     * Built again on every call with Yes and No commands and this object as listener, so the
     * choice is handled by the deleteConfirmAlert branch.
     */
    private Alert getDeleteConfirmAlert() {
        deleteConfirmAlert = null;
        if (deleteConfirmAlert == null) {
            deleteConfirmAlert = new Alert(null, "Delete bookmark?", null, AlertType.INFO);
            deleteConfirmAlert.addCommand(getYesCommand());
            deleteConfirmAlert.addCommand(getNoCommand());
            deleteConfirmAlert.setCommandListener(this);
        }
        return deleteConfirmAlert;
    }

    /**
     * The CANCEL type lets the platform place No in its usual position for cancel actions.
     */
    private Command getNoCommand() {
        if (noCommand == null) {
            noCommand = new Command("No", Command.CANCEL, 1);
        }
        return noCommand;
    }

    private Command getYesCommand() {
        if (yesCommand == null) {
            yesCommand = new Command("Yes", Command.SCREEN, 1);
        }
        return yesCommand;
    }

    /**
     * Called by the map client during a download. The progress alert text changes to
     * "Downloading..." only when it does not already say so, and then the percent is reported
     * against a maximum of 100.
     */
    public final void onProgress(int percent, int position, int pageCount) {
        if (!controller.progressAlert.getString().equals("Downloading...")) {
            controller.setProgressText("Downloading...");
        }
        controller.updateProgress(percent, 100);
    }

    /**
     * The static accessors from here down are used by the fetch thread in startFetch to read and
     * update this instance's state.
     */
    public static WizardController getController(BookmarkUi cwzui) {
        return cwzui.controller;
    }

    public static int getMapWidth(BookmarkUi cwzui) {
        return cwzui.mapWidth;
    }

    public static int getMapHeight(BookmarkUi cwzui) {
        return cwzui.mapHeight;
    }

    public static Form getCategoryForm(BookmarkUi cwzui) {
        return cwzui.categoryForm;
    }

    public static Form getNearbyForm(BookmarkUi cwzui) {
        return cwzui.nearbyForm;
    }

    public static Form getHotelForm(BookmarkUi cwzui) {
        return cwzui.hotelForm;
    }

    /**
     * Returns the value it stored. The fetch thread uses this to undo a zoom step after a failed
     * fetch.
     */
    public static int setZoomLevel(BookmarkUi cwzui, int val)  {
        cwzui.zoomLevel = val;
        return val;
    }

    public static int getZoomLevel(BookmarkUi cwzui) {
        return cwzui.zoomLevel;
    }

    public static ImageViewCanvas getMapCanvas(BookmarkUi cwzui) {
        return cwzui.mapCanvas;
    }

}
