/*
 * Drives the search screens of a MIDP application: it builds forms and lists on first use, reacts
 * to commands and item changes, runs each network search or map download on a worker thread, and
 * fills result lists, detail forms and map canvases from what the search clients return. Three
 * flows share one set of paging and zoom fields. Keyword search and nearby search go through
 * directorySearcher, company search goes through serviceSearcher, and each flow leads from a form
 * to a paged list, then a detail form, then a map. commandAction dispatches on the displayable
 * that raised the command. The start methods show a progress alert, set pendingAction and start a
 * worker, and they undo their paging or zoom step if the worker fails or is cancelled. Landmarks
 * and bookmarks come from placeStore, which is loaded and seeded on first use; cuisine preferences
 * are read from a record store and saved through preferences.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStoreException;

// Search UI controller: keyword search, nearby search, Yellow Pages search,
// result details, maps, bookmarks and wine & dine preferences.

public final class SearchController implements CommandListener, ItemStateListener, ProgressListener {

    // -----------------------------------------------------------------------
    // Map canvases
    // -----------------------------------------------------------------------
    public  ImageViewCanvas mapScreen;
    /**
     * Map canvas for nearby results. It is created with only Back, and loadNearbyMap's zoom-limit
     * checks add the zoom commands afterwards.
     */
    public  ImageViewCanvas nearbyMapScreen;
    private ImageViewCanvas mainScreen;
    /**
     * Map canvas for company entries. Both loadLandmarkMap (address lookup) and loadLocationMap
     * (stored coordinates) write into this one canvas.
     */
    public  ImageViewCanvas landmarkMapScreen;

    // -----------------------------------------------------------------------
    // Forms
    // -----------------------------------------------------------------------
    private Form keywordForm;
    /**
     * Nearby-search form holding category, centre location, radius and the optional preference
     * group.
     */
    private Form categoryForm;
    /**
     * Company-search form. It keeps three fixed items, and itemStateChanged appends at most one
     * extra location item after them.
     */
    private Form searchByForm;
    /**
     * Detail form for a keyword result. It is created once and cleared and refilled on every
     * selection.
     */
    private Form detailForm;
    /**
     * Detail form for a nearby result. It has the same reuse pattern as detailForm, plus a
     * distance line.
     */
    private Form nearbyDetailForm;
    /**
     * Detail form for a company entry. It is the parent screen of the branch, product-services and
     * company map screens.
     */
    private Form serviceDetailForm;
    private Form branchForm;
    private Form wineDineForm;
    private Form productServicesForm;

    // -----------------------------------------------------------------------
    // ChoiceGroups
    // -----------------------------------------------------------------------
    private ChoiceGroup cuisineChoice;
    private ChoiceGroup locationChoice;
    /**
     * Index 0 adds no category filter, so loadKeywordResults maps indexes 1 to 20 to server
     * category names.
     */
    private ChoiceGroup categoryChoice;        // includes "All Categories"
    /**
     * Holds the same categories without All Categories, so each index is one lower than in
     * categoryChoice; loadNearbyResults maps indexes 0 to 19.
     */
    private ChoiceGroup categoryChoiceShort;
    private ChoiceGroup radiusChoice;
    /**
     * Holds either nothing or the single entry Use preferences. itemStateChanged adds that entry
     * only while Wine & Dine is chosen, and loadNearbyResults reads its index 0.
     */
    private ChoiceGroup preferenceChoice;
    /**
     * Any location, Enter location or Select landmark. Its strings are matched by text in
     * itemStateChanged and loadLocationResults.
     */
    private ChoiceGroup locationTypeChoice;
    /**
     * Landmark popup that itemStateChanged appends as the fourth item of searchByForm. It is
     * nulled whenever that item is removed.
     */
    private ChoiceGroup landmarkChoice;
    
    private TextField keywordField;
    private TextField searchByField;
    /**
     * Free-text location for the company search, present on the form only while Enter location is
     * chosen.
     */
    private TextField locationField;
    /**
     * Its selected string, Keyword or Company name, goes to serviceSearcher.search as the search
     * mode and into searchByField's label.
     */
    private ChoiceGroup searchByChoice;

    // -----------------------------------------------------------------------
    // Lists
    // -----------------------------------------------------------------------
    private List searchMenuList;
    private List searchOptionsList;
    /**
     * Keyword results. After each load, row 0 is the total and range header, so row n shows record
     * n - 1 of the page.
     */
    public  List resultsList;
    /**
     * Nearby results, using the same header-row layout as resultsList.
     */
    public  List nearbyResultsList;
    /**
     * Company results, using the same header-row layout. Row n maps to serviceSearcher.results
     * element n - 1.
     */
    public  List locationResultsList;

    // -----------------------------------------------------------------------
    // Spacers
    // -----------------------------------------------------------------------
    private Spacer spacerOne;
    /**
     * There are eleven separate spacers because an MIDP item can belong to only one container at a
     * time. Each detail form appends different spacer objects so that no item is appended twice.
     */
    private Spacer spacerTwo;
    private Spacer spacerThree;
    private Spacer spacerFour;
    private Spacer spacerFive;
    private Spacer spacerSix;
    private Spacer spacerSeven;
    private Spacer spacerEight;
    private Spacer spacerNine;
    private Spacer spacerTen;
    private Spacer spacerEleven;

    // -----------------------------------------------------------------------
    // Alerts and current selection
    // -----------------------------------------------------------------------
    private Alert phoneUnavailableAlert;
    /**
     * Most recent alert from buildAlert. Any command raised by it makes commandAction clear
     * appContext.cancelRequested.
     */
    private Alert errorAlert;
    /**
     * Record picked in the keyword or nearby results. The call, map and bookmark actions of both
     * of their detail forms read it.
     */
    private EventRecord selectedResult;
    /**
     * Company entry picked in the company results, read by the call, map, branch, product-services
     * and bookmark actions.
     */
    private CompanyDetails selectedService;
    /**
     * Set by Previous and Next so that the reloaded list selects its header row instead of
     * restoring the old index. The load method clears it once used.
     */
    private boolean fromPaging;

    // -----------------------------------------------------------------------
    // Paging / zoom
    // -----------------------------------------------------------------------
    private int pageStart;
    /**
     * pageStart is the zero-based offset sent with the request, and pageEnd stays pageStart + 20.
     * All three searches share these two fields, and every new search resets them to 0 and 20.
     */
    private int pageEnd;
    /**
     * Map zoom, kept between 1 and 4 by hiding Zoom in at 1 and Zoom out at 4. Opening any map
     * from a detail form resets it to 1.
     */
    private int zoomLevel;

    // -----------------------------------------------------------------------
    // Commands
    // -----------------------------------------------------------------------
    private Command backCommand;
    /**
     * Rebuilt on every buildConnectionAlert call, so only the latest instance is held.
     */
    private Alert connectionAlert;
    private Command searchCommand;
    private Command aboutCommand;
    private Command nextCommand;
    private Command previousCommand;
    private Command mapCommand;
    private Command callCommand;
    private Command bookmarkCommand;
    private Command zoomInCommand;
    private Command zoomOutCommand;
    private Alert bookmarkAlert;
    /**
     * Landmark used as the centre of the latest nearby search, found by its title in placeStore.
     */
    private ItemDetails selectedPlace;
    // -----------------------------------------------------------------------
    // Domain collaborators
    // -----------------------------------------------------------------------
    private YellowPagesClient serviceSearcher;
    /**
     * Serves keyword and nearby searches and map images. Its lastResult is what both the keyword
     * and the nearby detail forms index into.
     */
    private ConciergeClient directorySearcher;
    /**
     * Holds the chosen cuisine names as a Vector of Strings. If it is null, the methods that read
     * it create a fresh FoodWizard first.
     */
    private FoodWizard preferences;
    /**
     * Landmark and bookmark store. If it is null when needed, it is created, loaded from the
     * record store and seeded with the built-in landmarks.
     */
    private LandmarkStore placeStore;
    /**
     * Owns the display, the progress alert and gauge, the cancel flag and the main menu canvas
     * that this controller switches back to.
     */
    private WizardController appContext;

    // -----------------------------------------------------------------------
    // Layout config
    // -----------------------------------------------------------------------
    public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Applied to every detail StringItem: left aligned with a line break after it. LAYOUT_2 asks
     * for MIDP 2 layout handling of the other flags.
     */
    public int layoutFlags;
    /**
     * Copied once in the constructor. Every map request uses these values as the image width and
     * height.
     */
    private int screenWidth;
    private int screenHeight;

    // -----------------------------------------------------------------------
    // Coordinates of the selected Yellow Pages entry
    // -----------------------------------------------------------------------
    private Double latitude;
    /**
     * Parsed from the selected company's latitude and longitude strings by loadLocationMap just
     * before a coordinate-based map request.
     */
    private Double longitude;

    // -----------------------------------------------------------------------
    // Branch-related fields
    // -----------------------------------------------------------------------
    private Command viewBranchesCommand;
    private Alert exitAlert;
    /**
     * Branches of selectedService, captured by buildServiceDetail and read by getBranchForm. View
     * branches is offered only on the form that buildServiceDetail fills, so that method has run
     * first.
     */
    private Vector branches;

    // -----------------------------------------------------------------------
    // Product services command
    // -----------------------------------------------------------------------
    private Command productServicesCommand;

    // -----------------------------------------------------------------------
    // "Powered by" alert
    // -----------------------------------------------------------------------
    private Alert poweredByAlert;

    // =========================================================================
    // Constructor
    // =========================================================================
    public SearchController(YellowPagesClient serviceSearcher,
                                        ConciergeClient directorySearcher,
                                        FoodWizard preferences,
                                        LandmarkStore placeStore,
                                        WizardController appContext) {
        // Field initializers
        layoutFlags = Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_2;
        // Coordinates start unset; only loadLocationMap assigns them.
        latitude = null;
        longitude = null;

        this.serviceSearcher = serviceSearcher;
        this.directorySearcher = directorySearcher;
        this.appContext = appContext;
        this.preferences = preferences;
        this.placeStore = placeStore;
        // The screen size is read once here, so a later change in appContext does not reach the
        // map requests.
        this.screenWidth = this.appContext.screenWidth;
        this.screenHeight = this.appContext.screenHeight;
    }

    // =========================================================================
    // CommandListener
    // =========================================================================
    public final void commandAction(Command command, Displayable nextDisplayable) {
        // Screens are told apart only by this identity test, because one shared Back command and
        // one shared SELECT_COMMAND arrive from many screens.
        if (nextDisplayable == searchMenuList) {
            if (command == List.SELECT_COMMAND) {
                // Row 0 opens the place-search options and row 1 opens the company-search form.
                // Each target is created on first use.
                if (searchMenuList.getSelectedIndex() == 0) {
                    appContext.getDisplay2().setCurrent(getSearchOptions());
                } else if (searchMenuList.getSelectedIndex() == 1) {
                    appContext.getDisplay2().setCurrent(getSearchByForm());
                }
            } else if (command == backCommand) {
            	// Screens are reset in appContext before the main menu canvas is shown again.
            	appContext.resetScreens();
                appContext.getDisplay2().setCurrent(appContext.getMenuCanvas());
            }
        } else if (nextDisplayable == searchOptionsList) {
            if (command == List.SELECT_COMMAND) {
                // Indexes follow the append order in getSearchOptions: keyword form, nearby form,
                // then preferences form.
                if (searchOptionsList.getSelectedIndex() == 0) {
                    appContext.getDisplay2().setCurrent(getKeywordForm());
                } else if (searchOptionsList.getSelectedIndex() == 1) {
                    appContext.getDisplay2().setCurrent(getCategoryForm());
                } else if (searchOptionsList.getSelectedIndex() == 2) {
                    appContext.getDisplay2().setCurrent(getWineDineForm());
                }
            } else if (command == backCommand) {
                appContext.getDisplay2().setCurrent(getSearchMenu());
            }
        } else if (nextDisplayable == keywordForm) {
            if (command == searchCommand) {
                // A new search always starts on the first page. Source 0 means started from the
                // form, and direction 2 means there is no paging step to undo if it fails.
                pageStart = 0;
                pageEnd = 20;
                startKeywordSearch(0, 2);
            } else if (command == backCommand) {
                appContext.getDisplay2().setCurrent(getSearchOptions());
            }
        } else if (nextDisplayable == categoryForm) {
            if (command == searchCommand) {
                // Same page reset for the nearby search, started from categoryForm.
                pageStart = 0;
                pageEnd = 20;
                startNearbySearch(0, 2);
            } else if (command == backCommand) {
                appContext.getDisplay2().setCurrent(getSearchOptions());
            }
        } else if (nextDisplayable == searchByForm) {
            if (command == searchCommand) {
                // Same page reset for the company search, started from searchByForm.
                pageStart = 0;
                pageEnd = 20;
                startLocationSearch(0, 2);
            } else if (command == backCommand) {
                appContext.getDisplay2().setCurrent(getSearchMenu());
            } else if (command == aboutCommand) {
                appContext.getDisplay2().setCurrent(buildPoweredByAlert());
            }
        } else if (nextDisplayable == wineDineForm) {
            if (command == backCommand) {
                // Leaving the preferences form stores the ticked cuisines. saveCuisinePreferences
                // returns the options list, which becomes the next screen.
                appContext.getDisplay2().setCurrent(saveCuisinePreferences());
            }
        } else if (nextDisplayable == resultsList) {
            if (command == backCommand) {
                // Dropping the list makes the next keyword search build a new one, so its
                // selection starts again from the header row.
                resultsList = null;
                appContext.getDisplay2().setCurrent(getKeywordForm());
            } else if (command == List.SELECT_COMMAND) {
                // Row 0 is the header and is ignored, so row 3, for example, opens record 2 of the
                // page.
                if (resultsList.getSelectedIndex() != 0) {
                    appContext.getDisplay2().setCurrent(buildSearchDetail(resultsList.getSelectedIndex() - 1));
                    // Focusing the first spacer, which sits near the top of the rebuilt form,
                    // brings the view to the start of the details.
                    appContext.getDisplay2().setCurrentItem(getSpacerOne());
                }
            } else if (command == previousCommand) {
                // The window moves back 20 before loading, for example from 20-40 to 0-20.
                // Direction 0 tells the worker to move it forward again if the load fails.
                pageStart -= 20;
                pageEnd -= 20;
                fromPaging = true;
                startKeywordSearch(1, 0);
            } else if (command == nextCommand) {
                // The window moves forward 20, for example from 0-20 to 20-40. Direction 1 tells
                // the worker to move it back if the load fails.
                pageStart += 20;
                pageEnd += 20;
                fromPaging = true;
                startKeywordSearch(1, 1);
            }
        } else if (nextDisplayable == nearbyResultsList) {
            if (command == backCommand) {
                // Dropping the list means a later nearby search rebuilds it; the form itself is
                // kept as filled.
                nearbyResultsList = null;
                appContext.getDisplay2().setCurrent(categoryForm);
            } else if (command == List.SELECT_COMMAND) {
                if (nearbyResultsList.getSelectedIndex() != 0) {
                    appContext.getDisplay2().setCurrent(buildNearbyDetail(nearbyResultsList.getSelectedIndex() - 1));
                    appContext.getDisplay2().setCurrentItem(getSpacerOne());
                }
            } else if (command == previousCommand) {
                // Paging for nearby results follows the same rule as for keyword results, with
                // direction 0 for Previous.
                pageStart -= 20;
                pageEnd -= 20;
                fromPaging = true;
                startNearbySearch(1, 0);
            } else if (command == nextCommand) {
                pageStart += 20;
                pageEnd += 20;
                fromPaging = true;
                startNearbySearch(1, 1);
            }
        } else if (nextDisplayable == locationResultsList) {
            if (command == backCommand) {
                // Dropping the company list means the next company search builds a fresh one.
                locationResultsList = null;
                appContext.getDisplay2().setCurrent(searchByForm);
            } else if (command == List.SELECT_COMMAND) {
                if (locationResultsList.getSelectedIndex() != 0) {
                    // Row n opens company entry n - 1 of the current page.
                    appContext.getDisplay2().setCurrent(buildServiceDetail(locationResultsList.getSelectedIndex() - 1));
                    appContext.getDisplay2().setCurrentItem(getSpacerOne());
                }
            } else if (command == previousCommand) {
                pageStart -= 20;
                pageEnd -= 20;
                fromPaging = true;
                startLocationSearch(1, 0);
            } else if (command == nextCommand) {
                pageStart += 20;
                pageEnd += 20;
                fromPaging = true;
                startLocationSearch(1, 1);
            }
        } else if (nextDisplayable == detailForm) {
            if (command == backCommand) {
                // Back returns to the list as it was, with its selection and page unchanged.
                appContext.getDisplay2().setCurrent(resultsList);
            } else if (command == mapCommand) {
                // Every map opens at zoom 1. Source 1 marks a start from the detail form, and
                // direction 2 means no zoom step to undo.
                zoomLevel = 1;
                startDetailMapLoad(1, 2);
            } else if (command == callCommand) {
                // getSelectedPhone returns null both when the record has no phone and when reading
                // it throws. In either case the phone-unavailable alert is shown.
                if (getSelectedPhone() == null) {
                    appContext.getDisplay2().setCurrent(buildPhoneUnavailableAlert());
                } else {
                    try {
                        // The tel: URL asks the platform to start a call.
                        // ConnectionNotFoundException means the device cannot handle such a
                        // request, and its message is shown instead.
                        appContext.openUrl("tel:" + getSelectedPhone());
                    } catch (ConnectionNotFoundException e) {
                        appContext.getDisplay2().setCurrent(buildConnectionAlert(e.getMessage()));
                    }
                }
            } else if (command == bookmarkCommand) {
                // Stores selectedResult in placeStore and confirms with a short alert.
                addBookmark();
            }
        } else if (nextDisplayable == nearbyDetailForm) {
            if (command == backCommand) {
                appContext.getDisplay2().setCurrent(nearbyResultsList);
            } else if (command == mapCommand) {
                zoomLevel = 1;
                // Nearby maps use their own canvas and loader but the same zoom reset and source
                // codes.
                startNearbyMapLoad(1, 2);
            } else if (command == callCommand) {
                if (getSelectedPhone() == null) {
                    appContext.getDisplay2().setCurrent(buildPhoneUnavailableAlert());
                } else {
                    try {
                        appContext.openUrl("tel:" + getSelectedPhone());
                    } catch (ConnectionNotFoundException e) {
                        appContext.getDisplay2().setCurrent(buildConnectionAlert(e.getMessage()));
                    }
                }
            } else if (command == bookmarkCommand) {
                addBookmark();
            }
        } else if (nextDisplayable == serviceDetailForm) {
            if (command == backCommand) {
                appContext.getDisplay2().setCurrent(locationResultsList);
            } else if (command == mapCommand) {
                zoomLevel = 1;
                // Company maps pick their lookup method inside startLandmarkMapLoad, based on
                // whether the entry has stored coordinates.
                startLandmarkMapLoad(1, 2);
            } else if (command == viewBranchesCommand) {
                // The branch form is rebuilt on every open from the branches captured by the last
                // buildServiceDetail.
                appContext.getDisplay2().setCurrent(getBranchForm());
            } else if (command == callCommand) {
                if (getSelectedServicePhone() == null) {
                    appContext.getDisplay2().setCurrent(buildPhoneUnavailableAlert());
                } else {
                    try {
                        appContext.openUrl("tel:" + getSelectedServicePhone());
                    } catch (ConnectionNotFoundException e) {
                        appContext.getDisplay2().setCurrent(buildConnectionAlert(e.getMessage()));
                    }
                }
            } else if (command == bookmarkCommand) {
                // Company bookmarks carry no coordinates; see addServiceBookmark.
                addServiceBookmark();
            } else if (command == productServicesCommand) {
                appContext.getDisplay2().setCurrent(getProductServicesForm());
                // The product-services form is rebuilt each time, and focusing its first spacer
                // shows its top.
                appContext.getDisplay2().setCurrentItem(getSpacerOne());
            }
        } else if (nextDisplayable == branchForm) {
            if (command == backCommand) {
                appContext.getDisplay2().setCurrent(serviceDetailForm);
            }
        } else if (nextDisplayable == productServicesForm) {
            if (command == backCommand) {
                appContext.getDisplay2().setCurrent(serviceDetailForm);
            }
        } else if (nextDisplayable == mapScreen) {
            if (command == backCommand) {
                appContext.getDisplay2().setCurrent(detailForm);
            } else if (command == zoomInCommand) {
                // Zoom in decreases zoomLevel, so 1 is the closest view. Direction 0 lets a failed
                // load add the 1 back.
                zoomLevel--;
                startDetailMapLoad(2, 0);
            } else if (command == zoomOutCommand) {
                // Zoom out increases zoomLevel up to 4. Direction 1 lets a failed load take the 1
                // away again.
                zoomLevel++;
                startDetailMapLoad(2, 1);
            }
        } else if (nextDisplayable == nearbyMapScreen) {
            if (command == backCommand) {
                appContext.getDisplay2().setCurrent(nearbyDetailForm);
            } else if (command == zoomInCommand) {
                // The nearby canvas follows the same zoom arithmetic as mapScreen.
                zoomLevel--;
                startNearbyMapLoad(2, 0);
            } else if (command == zoomOutCommand) {
                zoomLevel++;
                startNearbyMapLoad(2, 1);
            }
        } else if (nextDisplayable == landmarkMapScreen) {
            if (command == backCommand) {
                appContext.getDisplay2().setCurrent(serviceDetailForm);
            } else if (command == zoomInCommand) {
                // The company canvas follows the same zoom arithmetic. Each step reloads through
                // the same lookup method as the first open.
                zoomLevel--;
                startLandmarkMapLoad(2, 0);
            } else if (command == zoomOutCommand) {
                zoomLevel++;
                startLandmarkMapLoad(2, 1);
            }
        } else if (nextDisplayable == errorAlert) {
            // Clearing the flag here means a dismissed error or Cancelled alert does not leave a
            // cancel pending for the next request.
            appContext.cancelRequested = 0;
        } else if (nextDisplayable == exitAlert) {
            appContext.getDisplay2().setCurrent(mainScreen);
        }
    }

    // =========================================================================
    // ItemStateListener
    // =========================================================================
    public final void itemStateChanged(Item item) {
        // Routing is by label text, so items without a label have nowhere to go and are ignored.
        if (item == null) {
            return;
        }
        if (item.getLabel() == null) {
            return;
        }

        // On the company form the fourth item depends on the location type: Enter location appends
        // a text field, Select landmark appends the landmark popup, and Any location leaves only
        // the three fixed items.
        if (item.getLabel().equals("Select location")) {
            if (locationTypeChoice.getString(locationTypeChoice.getSelectedIndex())
                    .equals("Enter location")) {
                searchByForm.size();
                // A size above three means an earlier location item is still present. It is
                // deleted and its field nulled, so the getter builds a fresh item for the form.
                if (searchByForm.size() > 3) {
                    searchByForm.delete(searchByForm.size() - 1);
                    landmarkChoice = null;
                    locationField = null;
                }
                searchByForm.append(getLocationField());
            } else if (locationTypeChoice.getString(locationTypeChoice.getSelectedIndex())
                    .equals("Select landmark")) {
                if (searchByForm.size() > 3) {
                    searchByForm.delete(searchByForm.size() - 1);
                    landmarkChoice = null;
                    locationField = null;
                }
                // buildLandmarkChoice refills the popup from placeStore each time it is appended.
                searchByForm.append(buildLandmarkChoice());
            } else if (searchByForm.size() > 3) {
                searchByForm.delete(searchByForm.size() - 1);
                landmarkChoice = null;
                locationField = null;
            }
        } else if (item.getLabel().equals("Search by")) {
            // Relabels the text field to match the chosen mode, for example to Search by Company
            // name.
            searchByField.setLabel("Search by " + searchByChoice.getString(searchByChoice.getSelectedIndex()));
        } else if (categoryChoiceShort != null) {
            if (categoryChoiceShort.getString(categoryChoiceShort.getSelectedIndex()).equals("Wine & Dine")) {
                // adds the "Use preferences" option only when the group is still empty
                try {
                    // ChoiceGroup.isSelected(0) throws on an empty group, so the catch is where
                    // the option gets appended. When the option already exists nothing changes, so
                    // it is never added twice.
                    preferenceChoice.isSelected(0);
                } catch (Exception e) {
                    preferenceChoice.append("Use preferences", null);
                }
            } else {
                // Any other category empties the group, so loadNearbyResults never reads a stale
                // tick from an earlier Wine & Dine choice.
                preferenceChoice.deleteAll();
            }
        }
    }

    // =========================================================================
    // Lazily created spacers and commands
    // =========================================================================

    private Spacer getSpacerOne() {
        // Each spacer getter creates its spacer on first use with a 1000-pixel minimum width and a
        // 10-pixel height, and then returns the same object until clearSpacers runs.
        return spacerOne == null ? (spacerOne = new Spacer(1000, 10)) : spacerOne;
    }

    private Spacer getSpacerTwo() {
        return spacerTwo == null ? (spacerTwo = new Spacer(1000, 10)) : spacerTwo;
    }

    private Spacer getSpacerThree() {
        return spacerThree == null ? (spacerThree = new Spacer(1000, 10)) : spacerThree;
    }

    private Spacer getSpacerFour() {
        return spacerFour == null ? (spacerFour = new Spacer(1000, 10)) : spacerFour;
    }

    private Spacer getSpacerFive() {
        return spacerFive == null ? (spacerFive = new Spacer(1000, 10)) : spacerFive;
    }

    private Spacer getSpacerSix() {
        return spacerSix == null ? (spacerSix = new Spacer(1000, 10)) : spacerSix;
    }

    private Spacer getSpacerSeven() {
        return spacerSeven == null ? (spacerSeven = new Spacer(1000, 10)) : spacerSeven;
    }

    private Spacer getSpacerEight() {
        return spacerEight == null ? (spacerEight = new Spacer(1000, 10)) : spacerEight;
    }

    private Spacer getSpacerNine() {
        return spacerNine == null ? (spacerNine = new Spacer(1000, 10)) : spacerNine;
    }

    private Spacer getSpacerTen() {
        return spacerTen == null ? (spacerTen = new Spacer(1000, 10)) : spacerTen;
    }

    private Spacer getSpacerEleven() {
        return spacerEleven == null ? (spacerEleven = new Spacer(1000, 10)) : spacerEleven;
    }

    /**
     * Forgets all eleven spacers so that the getters build new ones. A form being rebuilt then
     * gets spacers that no other form still holds, since MIDP lets an item sit in one container
     * only.
     */
    private void clearSpacers() {
        spacerOne = null;
        spacerTwo = null;
        spacerThree = null;
        spacerFour = null;
        spacerFive = null;
        spacerSix = null;
        spacerSeven = null;
        spacerEight = null;
        spacerNine = null;
        spacerTen = null;
        spacerEleven = null;
    }

    private Command getBackCommand() {
        // A single Back command is shared by every screen; commandAction tells the screens apart
        // by the displayable, not by the command.
        return backCommand == null ? (backCommand = new Command("Back", Command.BACK, 1)) : backCommand;
    }

    /**
     * Builds a new two-second info alert on every call. A null message, or the bare word
     * information in any case, is replaced by a generic connection message.
     */
    private Alert buildConnectionAlert(String msg) {
        connectionAlert = null;
        if (connectionAlert == null) {
            if (msg == null || msg.equalsIgnoreCase("information")) {
                msg = "Unable to connect, please try again";
            }
            connectionAlert = new Alert(null, msg, null, AlertType.INFO);
            connectionAlert.setTimeout(2000);
        }
        return connectionAlert;
    }

    private Command getSearchCommand(String label) {
        // The label counts only on the first call. Later calls return the existing command
        // whatever label they pass, and all three search forms share it.
        return searchCommand == null ? (searchCommand = new Command(label, Command.SCREEN, 1)) : searchCommand;
    }

    private Command getAboutCommand() {
        // Offered only on the company form, where it opens the powered-by alert.
        return aboutCommand == null ? (aboutCommand = new Command("About", Command.SCREEN, 2)) : aboutCommand;
    }

    private Command getViewBranchesCommand() {
        // Added or removed per company entry by buildServiceDetail, depending on whether the entry
        // has branches.
        return viewBranchesCommand == null
                ? (viewBranchesCommand = new Command("View branches", Command.SCREEN, 2))
                : viewBranchesCommand;
    }

    private Command getZoomInCommand() {
        // The map loaders add or remove this command, and Zoom out below, at the ends of the 1 to
        // 4 range.
        return zoomInCommand == null ? (zoomInCommand = new Command("Zoom in", Command.SCREEN, 2)) : zoomInCommand;
    }

    private Command getZoomOutCommand() {
        return zoomOutCommand == null ? (zoomOutCommand = new Command("Zoom out", Command.SCREEN, 3)) : zoomOutCommand;
    }

    private Command getProductServicesCommand() {
        // Offered only when the selected company has non-empty product services text.
        return productServicesCommand == null
                ? (productServicesCommand = new Command("View product services", Command.SCREEN, 3))
                : productServicesCommand;
    }

    private Command getNextCommand() {
        // Each load method adds Next and Previous or takes them away according to the page window
        // and the total.
        return nextCommand == null ? (nextCommand = new Command("Next 20", Command.SCREEN, 1)) : nextCommand;
    }

    private Command getPreviousCommand() {
        return previousCommand == null ? (previousCommand = new Command("Previous 20", Command.SCREEN, 1)) : previousCommand;
    }

    private Command getMapCommand() {
        // All three detail forms share this command; commandAction picks the loader by the form it
        // came from.
        return mapCommand == null ? (mapCommand = new Command("Online map", Command.SCREEN, 2)) : mapCommand;
    }

    private Command getCallCommand() {
        return callCommand == null ? (callCommand = new Command("Call", Command.SCREEN, 1)) : callCommand;
    }

    private Command getBookmarkCommand() {
        // All three detail forms share this command; the handler depends on whether the detail is
        // a search record or a company entry.
        return bookmarkCommand == null ? (bookmarkCommand = new Command("Add to bookmarks", Command.SCREEN, 4)) : bookmarkCommand;
    }

    /**
     * Any failure to read the resource image yields null, so the list row shows text without an
     * icon.
     */
    private static Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Builds a new info alert each call with the given title and a timeout in milliseconds. It
     * applies the same null and information substitution as buildConnectionAlert and serves
     * validation errors, load failures and the Cancelled notice.
     */
    public final Alert buildAlert(String msg, String title, int timeout) {
        try {
            errorAlert = null;
            if (errorAlert == null) {
                if (msg == null || msg.equalsIgnoreCase("information")) {
                    msg = "Unable to connect, please try again";
                }
                errorAlert = new Alert(title, msg, null, AlertType.INFO);
                errorAlert.setTimeout(timeout);
            }
        } catch (Exception e) {
            errorAlert.setString("Error alert");
        }
        return errorAlert;
    }

    /**
     * A new alert is built each call and stays up until dismissed, because of Alert.FOREVER.
     */
    private Alert buildPoweredByAlert() {
        poweredByAlert = null;
        if (poweredByAlert == null) {
            poweredByAlert = new Alert(null, "Powered by Yellow Pages Singapore", null, AlertType.INFO);
            poweredByAlert.setTimeout(Alert.FOREVER);
        }
        return poweredByAlert;
    }

    /**
     * Two-second notice used when a detail has no phone number to call.
     */
    private Alert buildPhoneUnavailableAlert() {
        phoneUnavailableAlert = null;
        if (phoneUnavailableAlert == null) {
            phoneUnavailableAlert = new Alert(null, "Phone number not available", null, AlertType.INFO);
            phoneUnavailableAlert.setTimeout(2000);
        }
        return phoneUnavailableAlert;
    }

    /**
     * Two-second notice whose text is set per call; the bookmark methods pass Bookmark added.
     */
    private Alert buildBookmarkAlert(String msg) {
        bookmarkAlert = null;
        if (bookmarkAlert == null) {
            bookmarkAlert = new Alert(null, "", null, AlertType.INFO);
            bookmarkAlert.setTimeout(2000);
        }
        bookmarkAlert.setString(msg);
        return bookmarkAlert;
    }

    /**
     * Reading the phone of an absent selection throws. The catch shows a connection alert and
     * returns null, which the caller treats like a number that is not available.
     */
    private String getSelectedPhone() {
        try {
            return selectedResult.phone;
        } catch (Exception e) {
            appContext.getDisplay2().setCurrent(buildConnectionAlert(e.getMessage()));
            return null;
        }
    }

    // =========================================================================
    // Main menu lists
    // =========================================================================
    public final List getSearchMenu() {
        // Top-level search menu, built once; its two rows map to indexes 0 and 1 in commandAction.
        if (searchMenuList == null) {
            searchMenuList = new List("Select", List.IMPLICIT, new String[0], new Image[0]);
            searchMenuList.addCommand(getBackCommand());
            searchMenuList.setCommandListener(this);
            searchMenuList.setFitPolicy(Choice.TEXT_WRAP_ON);
            searchMenuList.append("Search places & services", loadImage("/SearchMain.png"));
            searchMenuList.append("Search in Mobile Yellow Pages", loadImage("/yellowpages.png"));
        }
        return searchMenuList;
    }

    /**
     * commandAction maps indexes 0, 1 and 2 to the keyword, nearby and preferences forms, so the
     * append order here must stay in step with it.
     */
    private List getSearchOptions() {
        if (searchOptionsList == null) {
            searchOptionsList = new List("Search", List.IMPLICIT, new String[0], new Image[0]);
            searchOptionsList.addCommand(getBackCommand());
            searchOptionsList.setCommandListener(this);
            searchOptionsList.setFitPolicy(Choice.TEXT_WRAP_ON);
            searchOptionsList.append("Search by keyword", loadImage("/Directory-Search-Loc-Keywor.png"));
            searchOptionsList.append("Search by location", loadImage("/Directory-Search-Loc-Icon.png"));
            searchOptionsList.append("Wine & Dine preferences", loadImage("/New-UserProfile.png"));
        }
        return searchOptionsList;
    }

    // =========================================================================
    // Wine & dine preferences
    // =========================================================================
    private List saveCuisinePreferences() {
        // Collects the ticked cuisine names in list order, replaces the preferences vector and
        // persists it. If the save fails an alert is shown, and the options list is returned in
        // either case.
        Vector prefs = new Vector();

        for (int i = 0; i < cuisineChoice.size(); ++i) {
            if (cuisineChoice.isSelected(i)) {
                prefs.addElement(cuisineChoice.getString(i));
            }
        }

        try {
            // The old selection is replaced entirely, so unticking every cuisine stores an empty
            // vector.
            preferences.preferences = prefs;
            preferences.saveToStore();
        } catch (Exception e) {
            appContext.getDisplay2().setCurrent(buildConnectionAlert(e.getMessage()));
        }

        return getSearchOptions();
    }

    private Form getWineDineForm() {
        // Built once around the cuisine group, which keeps its ticks between visits.
        if (wineDineForm == null) {
            wineDineForm = new Form("Search", new Item[]{getCuisineChoice()});
            wineDineForm.addCommand(getBackCommand());
            wineDineForm.setCommandListener(this);
        }
        return wineDineForm;
    }

    private ChoiceGroup getPreferenceChoice() {
        // Starts empty; itemStateChanged decides when its single entry exists.
        if (preferenceChoice == null) {
            preferenceChoice = new ChoiceGroup("", ChoiceGroup.MULTIPLE, new String[0], new Image[0]);
            preferenceChoice.setFitPolicy(Choice.TEXT_WRAP_OFF);
        }
        return preferenceChoice;
    }

    // =========================================================================
    // Keyword search
    // =========================================================================

    /** Cuisine list from the record store (or the built-in list), with saved preferences selected. */
    private ChoiceGroup getCuisineChoice() {
        // Built once. Later visits keep the user's current ticks rather than re-reading the store.
        if (cuisineChoice == null) {
            cuisineChoice = new ChoiceGroup("Wine & Dine", ChoiceGroup.MULTIPLE, new String[0], new Image[0]);
            cuisineChoice.setFitPolicy(Choice.TEXT_WRAP_OFF);
            // The store is keyed by Constants.foodPrefDbKey and is opened only to read the cuisine
            // list.
            StringRecordStore store = new StringRecordStore(Constants.foodPrefDbKey);
            Vector storedCuisines = new Vector();
            // A stored list takes precedence over Constants.cuisineTypes; the built-in list is
            // used only when the store holds no records.
            if (store.getRecordCount() > 0) {
                try {
                    // cuisines are stored as one string of '%'-terminated names
                    String record = store.readString(1);
                    int start = 0;
                    int end;

                    // For example, a record of Chinese%All%Thai% yields Chinese and Thai: entries
                    // equal to all in any case are skipped, and any text after the last % is
                    // dropped.
                    while ((end = record.indexOf("%", start)) > -1) {
                        if (record.substring(start, end).toLowerCase().compareTo("all") != 0) {
                            cuisineChoice.append(record.substring(start, end), null);
                            // storedCuisines grows in step with cuisineChoice, so index j in one
                            // names the same cuisine as index j in the other; the ticking loop
                            // below relies on this.
                            storedCuisines.addElement(record.substring(start, end));
                        }

                        start = end + 1;
                    }

                    // All ticks are cleared first, so only saved preferences end up ticked.
                    for (int i = 0; i < cuisineChoice.size(); ++i) {
                        cuisineChoice.setSelectedIndex(i, false);
                    }

                    try {
                        if (preferences == null) {
                            preferences = new FoodWizard();
                        }

                        Vector selected = preferences.preferences;

                        // Each saved name is matched exactly against the listed names. A saved
                        // name no longer in the list is ignored, and the first match ends the
                        // search for that name.
                        for (int i = 0; i < selected.size(); ++i) {
                            String cuisine = (String) selected.elementAt(i);

                            for (int j = 0; j < storedCuisines.size(); ++j) {
                                if (cuisine.equals(storedCuisines.elementAt(j))) {
                                    cuisineChoice.setSelectedIndex(j, true);
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        appContext.getDisplay2().setCurrent(buildConnectionAlert(e.getMessage()));
                    }
                } catch (IOException e) {
                } catch (RecordStoreException e) {
                } catch (Exception e) {
                } finally {
                    try {
                        // deleteIfEmpty runs however the read ended, and its own failures are
                        // ignored.
                        store.deleteIfEmpty();
                    } catch (Exception e) {
                    }
                }
            } else {
                // The built-in list is shown in its constant order, so index j here is
                // Constants.cuisineTypes[j].
                for (int i = 0; i < Constants.cuisineTypes.length; ++i) {
                    cuisineChoice.append(Constants.cuisineTypes[i], null);
                }

                for (int i = 0; i < cuisineChoice.size(); ++i) {
                    cuisineChoice.setSelectedIndex(i, false);
                }

                try {
                    try {
                        if (preferences == null) {
                            preferences = new FoodWizard();
                        }

                        Vector selected = preferences.preferences;

                        for (int i = 0; i < selected.size(); ++i) {
                            String cuisine = (String) selected.elementAt(i);

                            for (int j = 0; j < Constants.cuisineTypes.length; ++j) {
                                if (cuisine.equals(Constants.cuisineTypes[j])) {
                                    cuisineChoice.setSelectedIndex(j, true);
                                    // Pushing j past the end stops the inner loop after the first
                                    // match, the same as a break.
                                    j = Constants.cuisineTypes.length + 1;
                                }
                            }
                        }
                    } catch (Exception e) {
                        appContext.getDisplay2().setCurrent(buildConnectionAlert(e.getMessage()));
                    }
                } finally {
                    try {
                        // The same cleanup runs on this branch, even though nothing was read from
                        // the store.
                        store.deleteIfEmpty();
                    } catch (Exception e) {
                    }
                }
            }
        }

        return cuisineChoice;
    }

    private void populateLocationChoice() {
        // Refills the popup from scratch on each call, so repeated calls leave no duplicate
        // titles.
        locationChoice.deleteAll();
        // If there is no store yet, one is created and loaded. The built-in landmarks are seeded
        // when the first of them is absent, and buildLandmarkChoice and both bookmark methods use
        // the same start-up.
        if (placeStore == null) {
            try {
                placeStore = new LandmarkStore();
                placeStore.loadFromRecordStore();
                ItemDetails landmark = placeStore.findLandmark("Bugis");
                if (landmark == null) {
                    seedLandmarks();
                }
            } catch (Exception e) {
                appContext.getDisplay2().setCurrent(buildConnectionAlert(e.getMessage()));
            }
        }

        try {
            Vector landmarks = placeStore.landmarks;

            for (int i = 0; i < landmarks.size(); ++i) {
                ItemDetails landmark = (ItemDetails) landmarks.elementAt(i);
                String group = landmark.categories;
                // Only the first comma-separated category counts, so Nearby,Food is treated as
                // Nearby and left out. A comma at index 0 does not trigger the cut because the
                // test needs an index above 0.
                if (group.indexOf(",", 0) > 0) {
                    group = group.substring(0, group.indexOf(",", 0));
                }

                if (!group.equals("Nearby")) {
                    locationChoice.append(landmark.title, null);
                }
            }
        } catch (Exception e) {
            // Any failure while listing, including a store that could not be created, ends in an
            // Unable to locate alert.
            appContext.getDisplay2().setCurrent(buildAlert("Unable to locate", null, 2000));
        }
    }

    private ChoiceGroup buildLocationChoice(String label) {
        // Builds a new popup on every call. Its only caller is getCategoryForm, which calls it
        // once when the form is first built.
        locationChoice = new ChoiceGroup(label, ChoiceGroup.POPUP, new String[0], new Image[0]);
        locationChoice.setFitPolicy(Choice.TEXT_WRAP_ON);
        locationChoice.setLabel(label);
        populateLocationChoice();
        return locationChoice;
    }

    private ChoiceGroup getCategoryChoice() {
        // Display order must match the switch in loadKeywordResults, which maps indexes 1 to 20 to
        // server names; for example, Wine & Dine at index 8 is sent as FOOD & BEVERAGE.
        if (categoryChoice == null) {
            categoryChoice = new ChoiceGroup("Category", ChoiceGroup.POPUP, new String[0], new Image[0]);
            categoryChoice.setFitPolicy(Choice.TEXT_WRAP_ON);
            categoryChoice.append("All Categories", null);
            categoryChoice.append("Address", null);
            categoryChoice.append("Buildings", null);
            categoryChoice.append("Roads", null);
            categoryChoice.append("Bank & ATM", null);
            categoryChoice.append("Community Council", null);
            categoryChoice.append("Education", null);
            categoryChoice.append("Entertainment", null);
            categoryChoice.append("Wine & Dine", null);
            categoryChoice.append("General Services", null);
            categoryChoice.append("Government", null);
            categoryChoice.append("Hotel & Resorts", null);
            categoryChoice.append("Medical", null);
            categoryChoice.append("Petrol", null);
            categoryChoice.append("Places of Worship", null);
            categoryChoice.append("Police & Fire Rescue", null);
            categoryChoice.append("Recreation", null);
            categoryChoice.append("Residential", null);
            categoryChoice.append("Shopping", null);
            categoryChoice.append("Tourist Information", null);
            categoryChoice.append("Transport", null);
        }
        return categoryChoice;
    }

    private ChoiceGroup getCategoryChoiceShort() {
        if (categoryChoiceShort == null) {
            // Same order as categoryChoice minus All Categories. itemStateChanged matches Wine &
            // Dine by name, while loadNearbyResults matches it by index 7.
            categoryChoiceShort = new ChoiceGroup("Category", ChoiceGroup.POPUP,
                new String[]{"Address", "Buildings", "Roads", "Bank & ATM", "Community Council",
                    "Education", "Entertainment", "Wine & Dine", "General services", "Government",
                    "Hotel & Resorts", "Medical", "Petrol", "Places of Worship",
                    "Police & Fire Rescue", "Recreation", "Residential", "Shopping",
                    "Tourist Information", "Transport"},
                new Image[]{null, null, null, null, null, null, null, null, null, null,
                    null, null, null, null, null, null, null, null, null, null});
        }
        return categoryChoiceShort;
    }

    private ChoiceGroup getRadiusChoice() {
        // Each label must be a number followed by a single m. loadNearbyResults drops the last
        // character and parses the rest, so 500m becomes 500.
        if (radiusChoice == null) {
            radiusChoice = new ChoiceGroup("Radius", ChoiceGroup.POPUP, new String[0], new Image[0]);
            radiusChoice.setFitPolicy(Choice.TEXT_WRAP_ON);
            radiusChoice.append("100m", null);
            radiusChoice.append("200m", null);
            radiusChoice.append("500m", null);
            radiusChoice.append("1000m", null);
            radiusChoice.append("2000m", null);
        }
        return radiusChoice;
    }

    private TextField getKeywordField() {
        if (keywordField == null) {
            // Accepts up to 120 characters of any kind; an empty field is allowed only when a
            // category other than All Categories is chosen.
            keywordField = new TextField("Search keyword", null, 120, TextField.ANY);
        }
        return keywordField;
    }

    private Form getKeywordForm() {
        if (keywordForm == null) {
            // Keyword field first, then the category popup, with the shared Search and Back
            // commands.
            keywordForm = new Form("Search", new Item[]{getKeywordField(), getCategoryChoice()});
            keywordForm.addCommand(getSearchCommand("Search"));
            keywordForm.addCommand(getBackCommand());
            keywordForm.setCommandListener(this);
        }
        return keywordForm;
    }

    private Form getCategoryForm() {
        // Item order is category, location, radius, then the preference group. The item listener
        // keeps the preference group in step with the category.
        if (categoryForm == null) {
            categoryForm = new Form("Search", new Item[]{getCategoryChoiceShort(),
                buildLocationChoice("Location"), getRadiusChoice(), getPreferenceChoice()});
            categoryForm.addCommand(getSearchCommand("Search"));
            categoryForm.addCommand(getBackCommand());
            categoryForm.setCommandListener(this);
            categoryForm.setItemStateListener(this);
        }
        return categoryForm;
    }

    /** Runs the keyword search for the current page and fills the results list. */
    public final void loadKeywordResults() throws Exception {
        // Runs on a worker thread. It builds the results list once, refreshes it in place, then
        // sets Previous, Next and the selection from pageStart, pageEnd and the total.
        Vector categories = new Vector();
        if (resultsList == null) {
            resultsList = new List("Search", List.IMPLICIT, new String[0], new Image[0]);
            resultsList.addCommand(getBackCommand());
            resultsList.setCommandListener(this);
            resultsList.setFitPolicy(Choice.TEXT_WRAP_ON);
        }

        // Index 0, All Categories, matches no case, so the request carries an empty category
        // vector.
        categories.removeAllElements();
        switch (categoryChoice.getSelectedIndex()) {
            case 1:
                categories.addElement("ADDRESS");
                break;
            case 2:
                categories.addElement("BUILDING");
                break;
            case 3:
                categories.addElement("ROAD");
                break;
            case 4:
                categories.addElement("BANK & ATM");
                break;
            case 5:
                categories.addElement("COMMUNITY COUNCIL");
                break;
            case 6:
                categories.addElement("EDUCATION");
                break;
            case 7:
                categories.addElement("ENTERTAINMENT");
                break;
            case 8:
                categories.addElement("FOOD & BEVERAGE");
                break;
            case 9:
                categories.addElement("GENERAL SERVICES");
                break;
            case 10:
                categories.addElement("GOVERNMENT");
                break;
            case 11:
                categories.addElement("HOTEL & RESORTS");
                break;
            case 12:
                categories.addElement("MEDICAL");
                break;
            case 13:
                categories.addElement("PETROL");
                break;
            case 14:
                categories.addElement("PLACES OF WORSHIP");
                break;
            case 15:
                categories.addElement("POLICE & FIRE RESCUE");
                break;
            case 16:
                categories.addElement("RECREATION");
                break;
            case 17:
                categories.addElement("RESIDENTIAL");
                break;
            case 18:
                categories.addElement("SHOPPING");
                break;
            case 19:
                categories.addElement("TOURIST INFORMATION");
                break;
            case 20:
                categories.addElement("TRANSPORT");
        }

        // Requests 20 records from pageStart. The pageIndex of the result is used as the total
        // number of matches.
        Integer offset = new Integer(pageStart);
        Integer pageSize = new Integer(20);
        String keyword = keywordField.getString();
        int total = 0;
        // The selection is read before the list is cleared so it can be restored after the
        // refresh.
        int selectedIndex = resultsList.getSelectedIndex();

        try {
            directorySearcher.progressListener = this;
            RecordList result;
            // A null result leaves the list exactly as it was, and total stays 0, so Next is
            // removed below.
            if ((result = directorySearcher.searchByKeyword(keyword, offset, pageSize, categories)) != null) {
                resultsList.deleteAll();
                Vector records = result.records;
                total = result.pageIndex;
                // With 45 matches the header shows 1 - 20 on the first page and 41 - 45 on the
                // third, because 45 is within pageEnd 60. Zero matches shows 0 - 0.
                if (total == 0) {
                    resultsList.append("Total results: " + total + " \n 0 - 0", null);
                } else if (total <= pageEnd) {
                    resultsList.append("Total results: " + total + " \n " + (pageStart + 1) + " - " + total, null);
                } else {
                    resultsList.append("Total results: " + total + " \n " + (pageStart + 1) + " - " + pageEnd, null);
                }

                for (int i = 0; i < records.size(); ++i) {
                    EventRecord record = (EventRecord) records.elementAt(i);
                    String category = "";
                    String name = "";
                    if (record.category != null) {
                        category = record.category;
                        // Only the first of several comma-separated categories is shown under the
                        // name.
                        if (category.indexOf(",", 0) > 0) {
                            category = category.substring(0, category.indexOf(",", 0));
                        }
                    }

                    if (record.name != null) {
                        name = record.name;
                        // Names of 15 or more characters are cut to their first 15 followed by
                        // ..., so a 20-character name loses 5 characters.
                        if (name.length() >= 15) {
                            name = record.name.substring(0, 15) + "...";
                        }
                    }

                    resultsList.append(name + "\n " + category, null);
                }
            }
        } catch (Exception e) {
            // Any failure is rethrown with a short prefix so that the worker's alert still has a
            // message.
            throw new Exception(" error" + e.getMessage());
        }

        // Previous is offered only after the first page. Next is offered only while pageEnd is
        // below the total: at 20-40 of 45 Next stays, and at 40-60 it goes.
        if (pageStart == 0) {
            resultsList.removeCommand(getPreviousCommand());
        } else {
            resultsList.addCommand(getPreviousCommand());
        }

        if (pageEnd >= total) {
            resultsList.removeCommand(getNextCommand());
        } else {
            resultsList.addCommand(getNextCommand());
        }

        // A paging load selects the header row. Otherwise the previous index is restored, and a
        // list that had no selection starts on the header.
        if (fromPaging) {
            fromPaging = false;
            resultsList.setSelectedIndex(0, true);
        } else if (selectedIndex != -1) {
            resultsList.setSelectedIndex(selectedIndex, true);
        } else {
            resultsList.setSelectedIndex(0, true);
        }
    }

    /** Starts the keyword search in a worker thread; on failure the paging step is undone. */
    private void startKeywordSearch(final int source, final int direction) {
        try {
            // Validation runs on the calling thread. Its exception reaches the outer catch below,
            // which shows the message over the form or the list.
            if (keywordField.getString().equals("") && categoryChoice.getSelectedIndex() == 0) {
                throw new Exception("Please enter a keyword or select a category");
            }

            if (source == 0) {
                // Display.setCurrent(alert, next) shows the progress alert and names the screen to
                // return to when it is dismissed. Source 0 returns to the form, source 1 to the
                // list.
                appContext.getDisplay2().setCurrent(appContext.createIndeterminateAlert("Searching..."), keywordForm);
            } else if (source == 1) {
                appContext.getDisplay2().setCurrent(appContext.createIndeterminateAlert("Searching..."), resultsList);
            }

            // Every start method sets pendingAction to 100 before it launches its worker.
            appContext.pendingAction = 100;
            Thread worker = new Thread() {
                public final void run() {
                    try {
                        appContext.resetProgressGauge();
                        loadKeywordResults();
                        // The list becomes current only after a successful load.
                        appContext.getDisplay2().setCurrent(resultsList);
                    } catch (Exception e) {
                        // cancelRequested equal to 1 marks a user cancel. The flag is cleared and
                        // the alert reads Cancelled instead of the error text.
                        if (appContext.cancelRequested == 1) {
                            appContext.cancelRequested = 0;
                            if (source == 0) {
                                appContext.getDisplay2().setCurrent(buildAlert("Cancelled", null, 2000), keywordForm);
                            } else if (source == 1) {
                                // Undoes the paging step. Direction 0 (Previous) had taken 20 off,
                                // so 20 is added back; direction 1 (Next) is reversed the other
                                // way; direction 2, a new search, needs nothing.
                                if (direction == 0) {
                                    pageStart += 20;
                                    pageEnd += 20;
                                } else if (direction == 1) {
                                    pageStart -= 20;
                                    pageEnd -= 20;
                                }

                                appContext.getDisplay2().setCurrent(buildAlert("Cancelled", null, 2000), resultsList);
                            }
                            return;
                        }
                        if (source == 0) {
                            appContext.getDisplay2().setCurrent(buildAlert(e.getMessage(), null, 2000), keywordForm);
                        } else if (source == 1) {
                            // A plain failure gets the same page undo, and the alert shows the
                            // error message over the list.
                            if (direction == 0) {
                                pageStart += 20;
                                pageEnd += 20;
                            } else if (direction == 1) {
                                pageStart -= 20;
                                pageEnd -= 20;
                            }

                            appContext.getDisplay2().setCurrent(buildAlert(e.getMessage(), null, 2000), resultsList);
                        }
                    }
                }
            };
            worker.start();
        } catch (Exception e) {
            // Covers the validation error and any failure before the worker starts, with the same
            // page undo as inside the worker.
            if (source == 0) {
                appContext.getDisplay2().setCurrent(buildAlert(e.getMessage(), null, 2000), keywordForm);
            } else if (source == 1) {
                if (direction == 0) {
                    pageStart += 20;
                    pageEnd += 20;
                } else if (direction == 1) {
                    pageStart -= 20;
                    pageEnd -= 20;
                }

                appContext.getDisplay2().setCurrent(buildAlert(e.getMessage(), null, 2000), resultsList);
            }
        }
    }

    private Form buildSearchDetail(int index) {
        // Created once with Back, map and bookmark commands; Call is managed per record below.
        if (detailForm == null) {
            detailForm = new Form("Search");
            detailForm.addCommand(getBackCommand());
            detailForm.addCommand(getMapCommand());
            detailForm.addCommand(getBookmarkCommand());
            detailForm.setCommandListener(this);
        }

        detailForm.deleteAll();
        // New spacers are needed because the earlier ones may still be held by another detail
        // form.
        clearSpacers();

        try {
            RecordList lastResult = directorySearcher.lastResult;
            // The record comes from directorySearcher.lastResult at the list row minus one. A bad
            // index throws into the catch, which shows an alert but still returns the partly
            // filled form.
            selectedResult = (EventRecord) lastResult.records.elementAt(index);
            StringItem item;
            // Null or empty fields are left out. Each field shown gets its own spacer after it.
            if (selectedResult.name != null && !selectedResult.name.equals("")) {
                item = new StringItem("Name: ", selectedResult.name);
                item.setLayout(layoutFlags);
                item.setFont(font);
                detailForm.append(item);
            }

            detailForm.append(getSpacerOne());
            if (selectedResult.category != null && !selectedResult.category.equals("")) {
                item = new StringItem("Category: ", selectedResult.category);
                item.setLayout(layoutFlags);
                item.setFont(font);
                detailForm.append(item);
                detailForm.append(getSpacerFour());
            }

            if (selectedResult.street != null && !selectedResult.street.equals("")) {
                item = new StringItem("Description: ", selectedResult.street);
                item.setLayout(layoutFlags);
                item.setFont(font);
                detailForm.append(item);
                detailForm.append(getSpacerTwo());
            }

            if (selectedResult.address != null && !selectedResult.address.equals("")) {
                item = new StringItem("Address: ", selectedResult.address);
                item.setLayout(layoutFlags);
                item.setFont(font);
                detailForm.append(item);
                detailForm.append(selectedResult.address + "");
                detailForm.append(getSpacerThree());
            }

            // Call is offered only when there is a phone number; the same shared command is added
            // or removed for each record.
            if (selectedResult.phone != null && !selectedResult.phone.equals("")) {
                item = new StringItem("Phone Number: ", selectedResult.phone);
                item.setLayout(layoutFlags);
                item.setFont(font);
                detailForm.append(item);
                detailForm.addCommand(getCallCommand());
            } else {
                detailForm.removeCommand(getCallCommand());
            }
        } catch (Exception e) {
            appContext.getDisplay2().setCurrent(buildConnectionAlert(e.getMessage()));
        }

        return detailForm;
    }

    /**
     * Requests a screen-sized raster map centred on the selected record's x and y at the current
     * zoomLevel. The image is stored on mapScreen for the worker to show.
     */
    public final void loadKeywordMap(int width, int height) throws Exception {
        Integer x = null;
        Integer y = null;
        Integer zoom = null;
        Integer widthValue = null;
        Integer heightValue = null;
        Integer mode = null;

        try {
            // A missing selection fails here, before any request is made.
            x = new Integer(selectedResult.x);
            y = new Integer(selectedResult.y);
            zoom = new Integer(zoomLevel);
            widthValue = new Integer(width);
            heightValue = new Integer(height);
            mode = new Integer(2);
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }

        try {
            directorySearcher.progressListener = this;
            Image image = directorySearcher.getRasterMapImage(x, y, zoom, widthValue, heightValue, mode, (byte) 0);
            if (image != null) {
                // The canvas is created once with Back and both zoom commands; later loads only
                // replace its image.
                if (mapScreen == null) {
                    mapScreen = new ImageViewCanvas(image, "Search");
                    mapScreen.addCommand(getBackCommand());
                    mapScreen.addCommand(getZoomOutCommand());
                    mapScreen.addCommand(getZoomInCommand());
                    mapScreen.setCommandListener(this);
                } else {
                    mapScreen.image = image;
                }
            } else {
                mapScreen = null;
            }
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }

        // Zoom out is hidden at 4 and Zoom in at 1. These are the only places that keep zoomLevel
        // within 1 to 4.
        if (zoomLevel == 4) {
            mapScreen.removeCommand(getZoomOutCommand());
        } else {
            mapScreen.addCommand(getZoomOutCommand());
        }

        if (zoomLevel == 1) {
            mapScreen.removeCommand(getZoomInCommand());
        } else {
            mapScreen.addCommand(getZoomInCommand());
        }
    }

    /** Loads the map in a worker thread; on failure the zoom step is undone. */
    private void startDetailMapLoad(final int source, final int direction) {
        try {
            // Source 1 is a first open from the detail form and source 2 is a zoom from the
            // canvas. The progress alert returns to that screen when dismissed.
            if (source == 1) {
                appContext.getDisplay2().setCurrent(appContext.createIndeterminateAlert("Connecting..."), detailForm);
            } else if (source == 2) {
                appContext.getDisplay2().setCurrent(appContext.createIndeterminateAlert("Connecting..."), mapScreen);
            }

            appContext.pendingAction = 100;
            Thread worker = new Thread() {
                public final void run() {
                    try {
                        // Resets the progress gauge before the download starts.
                        appContext.resetProgressGauge();
                        loadKeywordMap(screenWidth, screenHeight);
                        appContext.getDisplay2().setCurrent(mapScreen);
                    } catch (Exception e) {
                        if (appContext.cancelRequested == 1) {
                            // A first open had no zoom step to undo. From the canvas, direction 0
                            // (Zoom in) had decreased zoomLevel, so it is increased back;
                            // direction 1 is reversed the other way.
                            if (source == 1) {
                                appContext.getDisplay2().setCurrent(buildAlert("Cancelled", null, 2000), detailForm);
                            } else {
                                if (direction == 0) {
                                    ++zoomLevel;
                                } else if (direction == 1) {
                                    --zoomLevel;
                                }

                                appContext.getDisplay2().setCurrent(buildAlert("Cancelled", null, 2000), mapScreen);
                            }

                            // The map workers clear the cancel flag after showing the alert; the
                            // search workers clear it before.
                            appContext.cancelRequested = 0;
                            return;
                        }

                        if (source == 1) {
                            appContext.getDisplay2().setCurrent(buildAlert(e.getMessage(), null, 2000), detailForm);
                        } else {
                            if (direction == 0) {
                                ++zoomLevel;
                            } else if (direction == 1) {
                                --zoomLevel;
                            }

                            appContext.getDisplay2().setCurrent(buildAlert(e.getMessage(), null, 2000), mapScreen);
                        }
                    }
                }
            };
            worker.start();
        } catch (Exception e) {
            // Any failure before the worker starts is handled like a worker failure, including the
            // zoom undo.
            if (source == 1) {
                appContext.getDisplay2().setCurrent(buildAlert(e.getMessage(), null, 2000), detailForm);
            } else {
                if (direction == 0) {
                    ++zoomLevel;
                } else if (direction == 1) {
                    --zoomLevel;
                }

                appContext.getDisplay2().setCurrent(buildAlert(e.getMessage(), null, 2000), mapScreen);
            }
        }
    }

    // =========================================================================
    // Nearby search
    // =========================================================================

    /** Runs the nearby search around the chosen location and fills the results list. */
    public final void loadNearbyResults() throws Exception {
        Vector categories = new Vector();
        // Same list handling as loadKeywordResults, but each row shows a distance instead of a
        // category.
        if (nearbyResultsList == null) {
            nearbyResultsList = new List("Search", List.IMPLICIT, new String[0], new Image[0]);
            nearbyResultsList.addCommand(getBackCommand());
            nearbyResultsList.setCommandListener(this);
            nearbyResultsList.setFitPolicy(Choice.TEXT_WRAP_ON);
        }

        categories.removeAllElements();
        // Indexes are one lower than in loadKeywordResults because categoryChoiceShort has no All
        // Categories entry.
        switch (categoryChoiceShort.getSelectedIndex()) {
            case 0:
                categories.addElement("ADDRESS");
                break;
            case 1:
                categories.addElement("BUILDING");
                break;
            case 2:
                categories.addElement("ROAD");
                break;
            case 3:
                categories.addElement("BANK & ATM");
                break;
            case 4:
                categories.addElement("COMMUNITY COUNCIL");
                break;
            case 5:
                categories.addElement("EDUCATION");
                break;
            case 6:
                categories.addElement("ENTERTAINMENT");
                break;
            case 7:
                // With Use preferences ticked, each saved cuisine becomes its own category and
                // FOOD & BEVERAGE is not sent. No saved cuisines leaves the vector empty, which is
                // rejected below.
                if (preferenceChoice.isSelected(0)) {
                    if (preferences == null) {
                        preferences = new FoodWizard();
                    }

                    Vector selected = preferences.preferences;

                    for (int i = 0; i < selected.size(); ++i) {
                        categories.addElement(mapCuisineToCategory((String) selected.elementAt(i)));
                    }

                    break;
                }

                categories.addElement("FOOD & BEVERAGE");
                break;
            case 8:
                categories.addElement("GENERAL SERVICES");
                break;
            case 9:
                categories.addElement("GOVERNMENT");
                break;
            case 10:
                categories.addElement("HOTEL & RESORTS");
                break;
            case 11:
                categories.addElement("MEDICAL");
                break;
            case 12:
                categories.addElement("PETROL");
                break;
            case 13:
                categories.addElement("PLACES OF WORSHIP");
                break;
            case 14:
                categories.addElement("POLICE & FIRE RESCUE");
                break;
            case 15:
                categories.addElement("RECREATION");
                break;
            case 16:
                categories.addElement("RESIDENTIAL");
                break;
            case 17:
                categories.addElement("SHOPPING");
                break;
            case 18:
                categories.addElement("TOURIST INFORMATION");
                break;
            case 19:
                categories.addElement("TRANSPORT");
        }

        Integer offset = new Integer(pageStart);
        Integer pageSize = new Integer(20);
        // For example, 500m has its trailing m dropped and becomes radius 500.
        String radiusText = radiusChoice.getString(radiusChoice.getSelectedIndex());
        radiusText = radiusText.substring(0, radiusText.length() - 1);
        Integer radius = new Integer(Integer.parseInt(radiusText));
        int total = 0;
        int selectedIndex = nearbyResultsList.getSelectedIndex();
        // Raised before any request is sent; the worker then shows Preferences not defined over
        // the form.
        if (categories.size() == 0) {
            throw new Exception("Preferences not defined");
        }

        String locationName = locationChoice.getString(locationChoice.getSelectedIndex());

        Integer x;
        Integer y;
        try {
            // The centre is looked up by the title shown in the location popup. An unknown title
            // gives null, and reading its x then fails into the rethrow below.
            selectedPlace = placeStore.findLandmark(locationName);
            x = new Integer(selectedPlace.x);
            y = new Integer(selectedPlace.y);
            String query = "";

            // Builds an OR query over upper-cased categories. For example, CHINESE and THAI give
            // (cat:"CHINESE" OR cat:"THAI").
            for (int i = 0; i < categories.size(); ++i) {
                query = i == 0 ? "(cat:\"" + ((String) categories.elementAt(i)).toUpperCase() + "\""
                               : query + " OR cat:\"" + ((String) categories.elementAt(i)).toUpperCase() + "\"";
            }

            if (categories.size() != 0) {
                query = query + ")";
            }

            directorySearcher.progressListener = this;
            RecordList result;
            // Asks for 20 results within radius of the landmark's x and y, starting at pageStart.
            // A null result leaves the list untouched.
            if ((result = directorySearcher.searchNearby(x, y, radius, query, offset, pageSize, (byte) 0)) != null) {
                nearbyResultsList.deleteAll();
                Vector records = result.records;
                // pageIndex serves as the total, so the header and the Next rule work exactly as
                // in the keyword search.
                total = result.pageIndex;
                if (total == 0) {
                    nearbyResultsList.append("Total results: " + total + " \n 0 - 0", null);
                } else if (total <= pageEnd) {
                    nearbyResultsList.append("Total results: " + total + " \n " + (pageStart + 1) + " - " + total, null);
                } else {
                    nearbyResultsList.append("Total results: " + total + " \n " + (pageStart + 1) + " - " + pageEnd, null);
                }

                for (int i = 0; i < records.size(); ++i) {
                    EventRecord record = (EventRecord) records.elementAt(i);
                    String name = "";
                    if (record.name != null) {
                        name = record.name;
                        if (name.length() >= 15) {
                            name = record.name.substring(0, 15) + "...";
                        }
                    }

                    // Each row shows the name, cut at 15 characters, and the distance the server
                    // reports, labelled in metres.
                    nearbyResultsList.append(name + "\n" + "Distance: " + record.distance + "m", null);
                }
            }
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }

        // Previous and Next follow the same window rules as in the keyword list.
        if (pageStart == 0) {
            nearbyResultsList.removeCommand(getPreviousCommand());
        } else {
            nearbyResultsList.addCommand(getPreviousCommand());
        }

        if (pageEnd >= total) {
            nearbyResultsList.removeCommand(getNextCommand());
        } else {
            nearbyResultsList.addCommand(getNextCommand());
        }

        // Selection is restored the same way as in the keyword list.
        if (fromPaging) {
            fromPaging = false;
            nearbyResultsList.setSelectedIndex(0, true);
        } else if (selectedIndex != -1) {
            nearbyResultsList.setSelectedIndex(selectedIndex, true);
        } else {
            nearbyResultsList.setSelectedIndex(0, true);
        }
    }

    /** Maps a cuisine name to its category constant */
    private static String mapCuisineToCategory(String cuisine) {
        // Exact, case-sensitive match from preference labels to server category names. Both Café
        // spellings give CAFE, and a name with no match returns an empty string.
        String category = "";
        if (cuisine.compareTo("Bars/ Pubs") == 0) {
            category = "BARS & PUBS";
        } else if (cuisine.compareTo("Brazilian") == 0) {
            category = "BRAZILIAN";
        } else if (cuisine.compareTo("Caf\u00e9") == 0 || cuisine.compareTo("Cafe") == 0) {
            category = "CAFE";
        } else if (cuisine.compareTo("Chinese") == 0) {
            category = "CHINESE";
        } else if (cuisine.compareTo("Clubs") == 0) {
            category = "CLUBS";
        } else if (cuisine.compareTo("Fastfood") == 0) {
            category = "FAST FOOD";
        } else if (cuisine.compareTo("French") == 0) {
            category = "FRENCH";
        } else if (cuisine.compareTo("Fusion") == 0) {
            category = "FUSION";
        } else if (cuisine.compareTo("German") == 0) {
            category = "GERMAN";
        } else if (cuisine.compareTo("Halal") == 0) {
            category = "HALAL";
        } else if (cuisine.compareTo("Indian") == 0) {
            category = "INDIAN";
        } else if (cuisine.compareTo("Indonesian") == 0) {
            category = "INDONESIAN";
        } else if (cuisine.compareTo("Italian") == 0) {
            category = "ITALIAN";
        } else if (cuisine.compareTo("Japanese") == 0) {
            category = "JAPANESE";
        } else if (cuisine.compareTo("Korean") == 0) {
            category = "KOREAN";
        } else if (cuisine.compareTo("KTVs") == 0) {
            category = "KARAOKE";
        } else if (cuisine.compareTo("Local Cuisine") == 0) {
            category = "SINGAPOREAN";
        } else if (cuisine.compareTo("Mediterranean") == 0) {
            category = "MEDITERRANEAN";
        } else if (cuisine.compareTo("Mexican") == 0) {
            category = "MEXICAN";
        } else if (cuisine.compareTo("Middle Eastern") == 0) {
            category = "MIDDLE EASTERN";
        } else if (cuisine.compareTo("Mongolian") == 0) {
            category = "MONGOLIAN";
        } else if (cuisine.compareTo("Nepalese") == 0) {
            category = "NEPALESE";
        } else if (cuisine.compareTo("Seafood") == 0) {
            category = "SEAFOOD";
        } else if (cuisine.compareTo("Spanish") == 0) {
            category = "SPANISH";
        } else if (cuisine.compareTo("Thai/ Viet") == 0) {
            // Thai/ Viet is tested before Thai and Viet, but since every test is for equality, the
            // order does not change any result.
            category = "THAI & VIET";
        } else if (cuisine.compareTo("Thai") == 0) {
            category = "THAI";
        } else if (cuisine.compareTo("Viet") == 0) {
            category = "VIETNAMESE";
        } else if (cuisine.compareTo("Turkish") == 0) {
            category = "TURKISH";
        } else if (cuisine.compareTo("Vegetarian") == 0) {
            category = "VEGETARIAN";
        } else if (cuisine.compareTo("Western") == 0) {
            category = "WESTERN";
        } else if (cuisine.compareTo("Wine Bars") == 0) {
            category = "WINE/SPIRITS";
        }

        return category;
    }

    private void startNearbySearch(final int source, final int direction) {
        try {
            if (source == 0) {
                try {
                    // A location titled Around me gets a different progress text. A failure while
                    // choosing the text only prints a trace, and the search still starts.
                    if (locationChoice.getString(locationChoice.getSelectedIndex()).equals("Around me")) {
                        appContext
                            .getDisplay2()
                            .setCurrent(appContext.createIndeterminateAlert("Connecting to satellite..."), categoryForm);
                    } else {
                        appContext.getDisplay2().setCurrent(appContext.createIndeterminateAlert("Searching..."), categoryForm);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (source == 1) {
                // A page step from the list returns the progress alert to the list.
                appContext.getDisplay2().setCurrent(appContext.createIndeterminateAlert("Searching..."), nearbyResultsList);
            }

            appContext.pendingAction = 100;
            Thread worker = new Thread() {
                public final void run() {
                    try {
                        appContext.resetProgressGauge();
                        loadNearbyResults();
                        appContext.getDisplay2().setCurrent(nearbyResultsList);
                    } catch (Exception e) {
                        if (appContext.cancelRequested == 1) {
                            // A cancel clears the flag first, then undoes any page step, as the
                            // keyword worker does.
                            appContext.cancelRequested = 0;
                            if (source == 0) {
                                appContext.getDisplay2().setCurrent(buildAlert("Cancelled", null, 2000), categoryForm);
                            } else if (source == 1) {
                                if (direction == 0) {
                                    pageStart += 20;
                                    pageEnd += 20;
                                } else if (direction == 1) {
                                    pageStart -= 20;
                                    pageEnd -= 20;
                                }

                                appContext.getDisplay2().setCurrent(buildAlert("Cancelled", null, 2000), nearbyResultsList);
                            }
                            return;
                        }
                        if (source == 0) {
                            appContext.getDisplay2().setCurrent(buildAlert(e.getMessage(), null, 2000), categoryForm);
                        } else if (source == 1) {
                            if (direction == 0) {
                                pageStart += 20;
                                pageEnd += 20;
                            } else if (direction == 1) {
                                pageStart -= 20;
                                pageEnd -= 20;
                            }

                            appContext.getDisplay2().setCurrent(buildAlert(e.getMessage(), null, 2000), nearbyResultsList);
                        }
                    }
                }
            };
            worker.start();
        } catch (Exception e) {
            // Failures before the worker starts, such as those from building the progress alert,
            // get the same page undo.
            if (source == 0) {
                appContext.getDisplay2().setCurrent(buildAlert(e.getMessage(), null, 2000), categoryForm);
            } else if (source == 1) {
                if (direction == 0) {
                    pageStart += 20;
                    pageEnd += 20;
                } else if (direction == 1) {
                    pageStart -= 20;
                    pageEnd -= 20;
                }

                appContext.getDisplay2().setCurrent(buildAlert(e.getMessage(), null, 2000), nearbyResultsList);
            }
        }
    }

    private Form buildNearbyDetail(int index) {
        // Created once with Back, map and bookmark commands, like the keyword detail form.
        if (nearbyDetailForm == null) {
            nearbyDetailForm = new Form("Search");
            nearbyDetailForm.addCommand(getBackCommand());
            nearbyDetailForm.addCommand(getMapCommand());
            nearbyDetailForm.addCommand(getBookmarkCommand());
            nearbyDetailForm.setCommandListener(this);
        }

        nearbyDetailForm.deleteAll();
        clearSpacers();

        try {
            RecordList lastResult = directorySearcher.lastResult;
            // Reads from the same directorySearcher.lastResult as the keyword detail. The row
            // minus one indexes the page that filled the nearby list.
            selectedResult = (EventRecord) lastResult.records.elementAt(index);
            StringItem item;
            if (selectedResult.name != null && !selectedResult.name.equals("")) {
                item = new StringItem("Name: ", selectedResult.name);
                item.setLayout(layoutFlags);
                item.setFont(font);
                nearbyDetailForm.append(item);
            }

            nearbyDetailForm.append(getSpacerOne());
            if (selectedResult.category != null && !selectedResult.category.equals("")) {
                item = new StringItem("Category: ", selectedResult.category);
                item.setLayout(layoutFlags);
                item.setFont(font);
                nearbyDetailForm.append(item);
                nearbyDetailForm.append(getSpacerFour());
            }

            if (selectedResult.street != null && !selectedResult.street.equals("")) {
                item = new StringItem("Description: ", selectedResult.street);
                item.setLayout(layoutFlags);
                item.setFont(font);
                nearbyDetailForm.append(item);
                nearbyDetailForm.append(getSpacerTwo());
            }

            if (selectedResult.address != null && !selectedResult.address.equals("")) {
                item = new StringItem("Address: ", selectedResult.address);
                item.setLayout(layoutFlags);
                item.setFont(font);
                nearbyDetailForm.append(item);
                nearbyDetailForm.append(getSpacerThree());
            }

            // The phone is shown both as a labelled item and as plain text, with Call offered only
            // when a number exists.
            if (selectedResult.phone != null && !selectedResult.phone.equals("")) {
                item = new StringItem("Phone Number: ", selectedResult.phone);
                item.setLayout(layoutFlags);
                item.setFont(font);
                nearbyDetailForm.append(item);
                nearbyDetailForm.append(selectedResult.phone + "");
                nearbyDetailForm.append(getSpacerFive());
                nearbyDetailForm.addCommand(getCallCommand());
            } else {
                nearbyDetailForm.removeCommand(getCallCommand());
            }

            // The distance is shown as an empty-labelled item followed by the distance text in
            // metres.
            item = new StringItem("Distance: ", "");
            item.setLayout(layoutFlags);
            item.setFont(font);
            nearbyDetailForm.append(item);
            nearbyDetailForm.append(selectedResult.distance + "m");
        } catch (Exception e) {
            appContext.getDisplay2().setCurrent(buildConnectionAlert(e.getMessage()));
        }

        return nearbyDetailForm;
    }

    /**
     * Makes the same request as loadKeywordMap for the selected record. The nearby canvas starts
     * with only Back and gains its zoom commands from the checks at the end.
     */
    public final void loadNearbyMap(int width, int height) throws Exception {
        Integer x = null;
        Integer y = null;
        Integer zoom = null;
        Integer widthValue = null;
        Integer heightValue = null;
        Integer mode = null;

        try {
            x = new Integer(selectedResult.x);
            y = new Integer(selectedResult.y);
            zoom = new Integer(zoomLevel);
            widthValue = new Integer(width);
            heightValue = new Integer(height);
            mode = new Integer(2);
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }

        try {
            directorySearcher.progressListener = this;
            Image image = directorySearcher.getRasterMapImage(x, y, zoom, widthValue, heightValue, mode, (byte) 0);
            if (image != null) {
                if (nearbyMapScreen == null) {
                    nearbyMapScreen = new ImageViewCanvas(image, "Search");
                    nearbyMapScreen.addCommand(getBackCommand());
                    nearbyMapScreen.setCommandListener(this);
                } else {
                    nearbyMapScreen.image = image;
                }
            } else {
                nearbyMapScreen = null;
            }
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }

        // Same 1 to 4 zoom limits as on the keyword map.
        if (zoomLevel == 4) {
            nearbyMapScreen.removeCommand(getZoomOutCommand());
        } else {
            nearbyMapScreen.addCommand(getZoomOutCommand());
        }

        if (zoomLevel == 1) {
            nearbyMapScreen.removeCommand(getZoomInCommand());
        } else {
            nearbyMapScreen.addCommand(getZoomInCommand());
        }
    }

    /** Adds the selected search result to the landmark store. */
    private void addBookmark() {
        // The store is started here if no earlier screen has created it, seeding the built-in
        // landmarks when the first of them is absent.
        if (placeStore == null) {
            try {
                placeStore = new LandmarkStore();
                placeStore.loadFromRecordStore();
                ItemDetails landmark = placeStore.findLandmark("Bugis");
                if (landmark == null) {
                    seedLandmarks();
                }
            } catch (Exception e) {
                appContext.getDisplay2().setCurrent(buildConnectionAlert(e.getMessage()));
            }
        }

        try {
            // Stores the record's name, street, address, phone, category and map coordinates, then
            // writes the whole store back before confirming.
            placeStore.addLandmark(selectedResult.name, selectedResult.street, selectedResult.address, selectedResult.phone, selectedResult.category, selectedResult.x, selectedResult.y);
            placeStore.saveToRecordStore();
            appContext.getDisplay2().setCurrent(buildBookmarkAlert("Bookmark added"));
        } catch (Exception e) {
            // A failed add or save shows a connection alert in place of the confirmation.
            appContext.getDisplay2().setCurrent(buildConnectionAlert(e.getMessage()));
        }
    }

    /** Stores the built-in key landmarks that are still missing. */
    private void seedLandmarks() {
        try {
            // removeKeyLandmarks runs first. Each built-in entry is then added only if
            // findLandmark does not already return it, under the Key landmarks category that
            // buildLandmarkChoice filters on.
            placeStore.removeKeyLandmarks();
            if (placeStore.findLandmark("Bugis") == null) {
                placeStore.addLandmark(new ItemDetails("Bugis", "", "", "", "Key landmarks", 283738550, 92273271));
            }
            if (placeStore.findLandmark("Kampong Glam/Arab Street") == null) {
                placeStore.addLandmark(new ItemDetails("Kampong Glam/Arab Street", "", "", "", "Key landmarks", 283742228, 92270760));
            }
            if (placeStore.findLandmark("East Coast Park") == null) {
                placeStore.addLandmark(new ItemDetails("East Coast Park", "", "", "", "Key landmarks", 284090900, 92274552));
            }
            if (placeStore.findLandmark("Changi Airport") == null) {
                placeStore.addLandmark(new ItemDetails("Changi Airport", "", "", "", "Key landmarks", 284138045, 92221323));
            }
            if (placeStore.findLandmark("Orchard") == null) {
                placeStore.addLandmark(new ItemDetails("Orchard", "", "", "", "Key landmarks", 283652588, 92271592));
            }
            if (placeStore.findLandmark("Chinatown") == null) {
                placeStore.addLandmark(new ItemDetails("Chinatown", "", "", "", "Key landmarks", 283765240, 92159804));
            }
            if (placeStore.findLandmark("Geylang") == null) {
                placeStore.addLandmark(new ItemDetails("Geylang", "", "", "", "Key landmarks", 283714326, 92257082));
            }
            if (placeStore.findLandmark("Holland Village") == null) {
                placeStore.addLandmark(new ItemDetails("Holland Village", "", "", "", "Key landmarks", 283678667, 92246022));
            }
            if (placeStore.findLandmark("Little India") == null) {
                placeStore.addLandmark(new ItemDetails("Little India", "", "", "", "Key landmarks", 283738894, 92249651));
            }
            if (placeStore.findLandmark("Suntec City") == null) {
                placeStore.addLandmark(new ItemDetails("Suntec City", "", "", "", "Key landmarks", 283743564, 92263660));
            }
            if (placeStore.findLandmark("Raffles City") == null) {
                placeStore.addLandmark(new ItemDetails("Raffles City", "", "", "", "Key landmarks", 283740719, 92262853));
            }
            if (placeStore.findLandmark("Sentosa Island") == null) {
                placeStore.addLandmark(new ItemDetails("Sentosa Island", "", "", "", "Key landmarks", 283664137, 92185938));
            }
            // A single save writes all the additions; any failure during seeding shows a
            // connection alert.
            placeStore.saveToRecordStore();
        } catch (Exception e) {
            appContext.getDisplay2().setCurrent(buildConnectionAlert(e.getMessage()));
        }
    }

    /**
     * Same source and direction scheme as startDetailMapLoad, for the nearby canvas.
     */
    private void startNearbyMapLoad(final int source, final int direction) {
        try {
            if (source == 1) {
                appContext.getDisplay2().setCurrent(appContext.createIndeterminateAlert("Connecting..."), nearbyDetailForm);
            } else if (source == 2) {
                appContext.getDisplay2().setCurrent(appContext.createIndeterminateAlert("Connecting..."), nearbyMapScreen);
            }

            appContext.pendingAction = 100;
            Thread worker = new Thread() {
                public final void run() {
                    try {
                        loadNearbyMap(screenWidth, screenHeight);
                        // Here the gauge is reset after the map has loaded, not before as in
                        // startDetailMapLoad.
                        appContext.resetProgressGauge();
                        appContext.getDisplay2().setCurrent(nearbyMapScreen);
                    } catch (Exception e) {
                        // A cancel undoes any zoom step, shows Cancelled, and then clears the
                        // flag.
                        if (appContext.cancelRequested == 1) {
                            if (source == 1) {
                                appContext.getDisplay2().setCurrent(buildAlert("Cancelled", null, 2000), nearbyDetailForm);
                            } else {
                                if (direction == 0) {
                                    ++zoomLevel;
                                } else if (direction == 1) {
                                    --zoomLevel;
                                }

                                appContext.getDisplay2().setCurrent(buildAlert("Cancelled", null, 2000), nearbyMapScreen);
                            }

                            appContext.cancelRequested = 0;
                            return;
                        }

                        if (source == 1) {
                            appContext.getDisplay2().setCurrent(buildAlert(e.getMessage(), null, 2000), nearbyDetailForm);
                        } else {
                            if (direction == 0) {
                                ++zoomLevel;
                            } else if (direction == 1) {
                                --zoomLevel;
                            }

                            appContext.getDisplay2().setCurrent(buildAlert(e.getMessage(), null, 2000), nearbyMapScreen);
                        }
                    }
                }
            };
            worker.start();
        } catch (Exception e) {
            if (source == 1) {
                appContext.getDisplay2().setCurrent(buildAlert(e.getMessage(), null, 2000), nearbyDetailForm);
            } else {
                if (direction == 0) {
                    ++zoomLevel;
                } else if (direction == 1) {
                    --zoomLevel;
                }

                appContext.getDisplay2().setCurrent(buildAlert(e.getMessage(), null, 2000), nearbyMapScreen);
            }
        }
    }

    private ChoiceGroup buildLandmarkChoice() {
        // The popup is built once but refilled on each call, so its entries always reflect the
        // current store.
        if (landmarkChoice == null) {
            landmarkChoice = new ChoiceGroup("Landmark", ChoiceGroup.POPUP, new String[0], new Image[0]);
            landmarkChoice.setFitPolicy(Choice.TEXT_WRAP_ON);
        }

        landmarkChoice.deleteAll();
        if (placeStore == null) {
            try {
                placeStore = new LandmarkStore();
                placeStore.loadFromRecordStore();
                ItemDetails landmark = placeStore.findLandmark("Bugis");
                if (landmark == null) {
                    seedLandmarks();
                }
            } catch (Exception e) {
                appContext.getDisplay2().setCurrent(buildConnectionAlert(e.getMessage()));
            }
        }

        try {
            Vector landmarks = placeStore.landmarks;

            for (int i = 0; i < landmarks.size(); ++i) {
                ItemDetails landmark = (ItemDetails) landmarks.elementAt(i);
                String group = landmark.categories;
                // Only entries whose category is exactly Key landmarks are listed, so user
                // bookmarks are not offered as search locations.
                if (group.equals("Key landmarks")) {
                    landmarkChoice.append(landmark.title, null);
                }
            }
        } catch (Exception e) {
            appContext.getDisplay2().setCurrent(buildConnectionAlert(e.getMessage()));
        }

        return landmarkChoice;
    }

    // =========================================================================
    // Yellow Pages search
    // =========================================================================

    private ChoiceGroup getSelectLocationChoice() {
        // Index order does not matter, but the exact strings do: itemStateChanged and
        // loadLocationResults match them by text.
        if (locationTypeChoice == null) {
            locationTypeChoice = new ChoiceGroup("Select location", ChoiceGroup.POPUP, new String[0], new Image[0]);
            locationTypeChoice.setFitPolicy(Choice.TEXT_WRAP_ON);
            locationTypeChoice.append("Any location", null);
            locationTypeChoice.append("Enter location", null);
            locationTypeChoice.append("Select landmark", null);
        }
        return locationTypeChoice;
    }

    private ChoiceGroup getSearchByChoice() {
        if (searchByChoice == null) {
            // Keyword is selected at the start, so searchByField's first label reads Search by
            // Keyword.
            searchByChoice = new ChoiceGroup("Search by", ChoiceGroup.POPUP);
            searchByChoice.append("Keyword", null);
            searchByChoice.append("Company name", null);
            searchByChoice.setSelectedIndex(0, true);
        }
        return searchByChoice;
    }

    private TextField getSearchByField() {
        if (searchByField == null) {
            // Reads searchByChoice, so getSearchByChoice must run first. The item array in
            // getSearchByForm keeps that order.
            searchByField = new TextField("Search by " + searchByChoice.getString(searchByChoice.getSelectedIndex()), null, 120, TextField.ANY);
        }
        return searchByField;
    }

    private TextField getLocationField() {
        if (locationField == null) {
            // Built on demand and nulled when removed from the form, so a new empty field appears
            // each time Enter location is chosen again.
            locationField = new TextField("Location", null, 120, TextField.ANY);
        }
        return locationField;
    }

    private Form getSearchByForm() {
        if (searchByForm == null) {
            // Three fixed items, which itemStateChanged relies on when it tests for a fourth.
            searchByForm = new Form("Search", new Item[]{getSearchByChoice(), getSearchByField(), getSelectLocationChoice()});
            searchByForm.addCommand(getSearchCommand("Search"));
            searchByForm.addCommand(getAboutCommand());
            searchByForm.addCommand(getBackCommand());
            searchByForm.setCommandListener(this);
            searchByForm.setItemStateListener(this);
        }
        return searchByForm;
    }

    /** Runs the Yellow Pages search and fills the results list. */
    public final void loadLocationResults() throws Exception {
        // Same list handling as the other loaders, but the data comes from serviceSearcher's
        // results and recordCount fields instead of a returned RecordList.
        Vector results = new Vector();
        if (locationResultsList == null) {
            locationResultsList = new List("Search", List.IMPLICIT, new String[0], new Image[0]);
            locationResultsList.addCommand(getBackCommand());
            locationResultsList.setCommandListener(this);
            locationResultsList.setFitPolicy(Choice.TEXT_WRAP_ON);
        }

        String keyword = searchByField.getString();
        String location = null;
        // The location comes from the text field, from the landmark popup, or is empty for Any
        // location.
        if (locationTypeChoice.getString(locationTypeChoice.getSelectedIndex()).equals("Enter location")) {
            location = locationField.getString();
        } else if (locationTypeChoice.getString(locationTypeChoice.getSelectedIndex()).equals("Select landmark")) {
            location = landmarkChoice.getString(landmarkChoice.getSelectedIndex());
            // Some landmark titles are shortened to the form the company search expects, such as
            // Suntec City to Suntec; other titles pass through unchanged.
            if (location.equals("East Coast Park")) {
                location = "East Coast";
            } else if (location.equals("Kampong Glam/Arab Street")) {
                location = "Arab Street";
            } else if (location.equals("Suntec City")) {
                location = "Suntec";
            } else if (location.equals("Sentosa Island")) {
                location = "Sentosa";
            }
        } else {
            location = "";
        }

        int total = 0;
        int selectedIndex = locationResultsList.getSelectedIndex();

        try {
            serviceSearcher.listener = this;
            // Offset and page size are sent as strings, for example 40 and 20 on the third page,
            // along with the visible mode label.
            serviceSearcher.search(keyword, location, pageStart + "", "20", searchByChoice.getString(searchByChoice.getSelectedIndex()));
            results = serviceSearcher.results;
            locationResultsList.deleteAll();
            // recordCount is the total used for the header and the Next rule.
            total = serviceSearcher.recordCount;
            if (total == 0) {
                locationResultsList.append("Total results: " + total + " \n 0 - 0", null);
            } else if (total <= pageEnd) {
                locationResultsList.append("Total results: " + total + " \n " + (pageStart + 1) + " - " + total, null);
            } else {
                locationResultsList.append("Total results: " + total + " \n " + (pageStart + 1) + " - " + pageEnd, null);
            }

            for (int i = 0; i < results.size(); ++i) {
                CompanyDetails company = (CompanyDetails) results.elementAt(i);
                String name = "";
                if (company.name != null) {
                    name = company.name;
                    if (name.length() >= 15) {
                        name = company.name.substring(0, 15) + "...";
                    }
                }

                // Only the name, cut at 15 characters, appears in each row.
                locationResultsList.append(name, null);
            }
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }

        if (pageStart == 0) {
            locationResultsList.removeCommand(getPreviousCommand());
        } else {
            locationResultsList.addCommand(getPreviousCommand());
        }

        if (pageEnd >= total) {
            locationResultsList.removeCommand(getNextCommand());
        } else {
            locationResultsList.addCommand(getNextCommand());
        }

        if (fromPaging) {
            fromPaging = false;
            locationResultsList.setSelectedIndex(0, true);
        } else if (selectedIndex != -1) {
            locationResultsList.setSelectedIndex(selectedIndex, true);
        } else if (results.size() > 0) {
            locationResultsList.setSelectedIndex(0, true);
        }
    }

    private void startLocationSearch(final int source, final int direction) {
        try {
            // Only the search text is required; an empty location is allowed and means any
            // location.
            if (searchByField.getString().equals("")) {
                throw new Exception("Please enter keyword or company name");
            }

            if (source == 0) {
                appContext.getDisplay2().setCurrent(appContext.createIndeterminateAlert("Searching..."), searchByForm);
            } else if (source == 1) {
                appContext.getDisplay2().setCurrent(appContext.createIndeterminateAlert("Searching..."), locationResultsList);
            }

            appContext.pendingAction = 100;
            Thread worker = new Thread() {
                public final void run() {
                    try {
                        loadLocationResults();
                        // The gauge is reset after the results are loaded, just before the list is
                        // shown.
                        appContext.resetProgressGauge();
                        appContext.getDisplay2().setCurrent(locationResultsList);
                    } catch (Exception e) {
                        // Cancel and failure handling follow the keyword search, including the
                        // page undo for source 1.
                        if (appContext.cancelRequested == 1) {
                            appContext.cancelRequested = 0;
                            if (source == 0) {
                                appContext.getDisplay2().setCurrent(buildAlert("Cancelled", null, 2000), searchByForm);
                            } else if (source == 1) {
                                if (direction == 0) {
                                    pageStart += 20;
                                    pageEnd += 20;
                                } else if (direction == 1) {
                                    pageStart -= 20;
                                    pageEnd -= 20;
                                }

                                appContext.getDisplay2().setCurrent(buildAlert("Cancelled", null, 2000), locationResultsList);
                            }
                            return;
                        }
                        if (source == 0) {
                            appContext.getDisplay2().setCurrent(buildAlert(e.getMessage(), null, 2000), searchByForm);
                        } else if (source == 1) {
                            if (direction == 0) {
                                pageStart += 20;
                                pageEnd += 20;
                            } else if (direction == 1) {
                                pageStart -= 20;
                                pageEnd -= 20;
                            }

                            appContext.getDisplay2().setCurrent(buildAlert(e.getMessage(), null, 2000), locationResultsList);
                        }
                    }
                }
            };
            worker.start();
        } catch (Exception e) {
            if (source == 0) {
                appContext.getDisplay2().setCurrent(buildAlert(e.getMessage(), null, 2000), searchByForm);
            } else if (source == 1) {
                if (direction == 0) {
                    pageStart += 20;
                    pageEnd += 20;
                } else if (direction == 1) {
                    pageStart -= 20;
                    pageEnd -= 20;
                }

                appContext.getDisplay2().setCurrent(buildAlert(e.getMessage(), null, 2000), locationResultsList);
            }
        }
    }

    private Form buildServiceDetail(int index) {
        // Created once with Back, map and bookmark commands. Call, View branches and View product
        // services are added or removed for each entry below.
        if (serviceDetailForm == null) {
            serviceDetailForm = new Form("Search");
            serviceDetailForm.addCommand(getBackCommand());
            serviceDetailForm.addCommand(getMapCommand());
            serviceDetailForm.addCommand(getBookmarkCommand());
            serviceDetailForm.setCommandListener(this);
        }

        serviceDetailForm.deleteAll();
        clearSpacers();

        try {
            // The entry is taken from serviceSearcher.results at the list row minus one, which is
            // the page currently listed.
            selectedService = (CompanyDetails) serviceSearcher.results.elementAt(index);
            StringItem item;
            // Each non-empty field becomes a labelled item followed by its own spacer, from
            // spacerThree to spacerEleven in display order.
            if (selectedService.name != null && !selectedService.name.equals("")) {
                item = new StringItem("Name: ", selectedService.name + "");
                item.setLayout(layoutFlags);
                item.setFont(font);
                serviceDetailForm.append(item);
            }

            serviceDetailForm.append(getSpacerOne());
            if (selectedService.brands != null && !selectedService.brands.equals("")) {
                item = new StringItem("Brands: ", selectedService.brands);
                item.setLayout(layoutFlags);
                item.setFont(font);
                serviceDetailForm.append(item);
                serviceDetailForm.append(getSpacerThree());
            }

            if (selectedService.address != null && !selectedService.address.equals("")) {
                item = new StringItem("Address: ", selectedService.address);
                item.setLayout(layoutFlags);
                item.setFont(font);
                serviceDetailForm.append(item);
                serviceDetailForm.append(getSpacerFour());
            }

            if (selectedService.operatingHours != null && !selectedService.operatingHours.equals("")) {
                item = new StringItem("Operating hours: ", selectedService.operatingHours + "");
                item.setLayout(layoutFlags);
                item.setFont(font);
                serviceDetailForm.append(item);
                serviceDetailForm.append(getSpacerFive());
            }

            if (selectedService.category != null && !selectedService.category.equals("")) {
                item = new StringItem("Category: ", selectedService.category + "");
                item.setLayout(layoutFlags);
                item.setFont(font);
                serviceDetailForm.append(item);
                serviceDetailForm.append(getSpacerSix());
            }

            // Call is offered only when the entry has a phone number.
            if (selectedService.phone != null && !selectedService.phone.equals("")) {
                item = new StringItem("Phone number: ", selectedService.phone);
                item.setLayout(layoutFlags);
                item.setFont(font);
                serviceDetailForm.append(item);
                serviceDetailForm.append(getSpacerSeven());
                serviceDetailForm.addCommand(getCallCommand());
            } else {
                serviceDetailForm.removeCommand(getCallCommand());
            }

            if (selectedService.fax != null && !selectedService.fax.equals("")) {
                item = new StringItem("Fax number: ", selectedService.fax);
                item.setLayout(layoutFlags);
                item.setFont(font);
                serviceDetailForm.append(item);
                serviceDetailForm.append(getSpacerEight());
            }

            if (selectedService.email != null && !selectedService.email.equals("")) {
                item = new StringItem("Email: ", selectedService.email);
                item.setLayout(layoutFlags);
                item.setFont(font);
                serviceDetailForm.append(item);
                serviceDetailForm.append(getSpacerNine());
            }

            if (selectedService.website != null && !selectedService.website.equals("")) {
                item = new StringItem("Website: ", selectedService.website);
                item.setLayout(layoutFlags);
                item.setFont(font);
                serviceDetailForm.append(item);
                serviceDetailForm.append(getSpacerTen());
            }

            if (selectedService.paymentType != null && !selectedService.paymentType.equals("")) {
                item = new StringItem("Payment type: ", selectedService.paymentType);
                item.setLayout(layoutFlags);
                item.setFont(font);
                serviceDetailForm.append(item);
                serviceDetailForm.append(getSpacerEleven());
            }

            // branches is kept for getBranchForm, and View branches is offered only when the
            // vector has entries.
            branches = selectedService.branches;
            if (branches.size() > 0) {
                serviceDetailForm.addCommand(getViewBranchesCommand());
            } else {
                serviceDetailForm.removeCommand(getViewBranchesCommand());
            }

            // The product-services command appears only when there is non-empty text to show.
            if (selectedService.productServices != null && !selectedService.productServices.equals("")) {
                serviceDetailForm.addCommand(getProductServicesCommand());
            } else {
                serviceDetailForm.removeCommand(getProductServicesCommand());
            }
        } catch (Exception e) {
            appContext.getDisplay2().setCurrent(buildConnectionAlert(e.getMessage()));
        }

        return serviceDetailForm;
    }

    private Form getBranchForm() {
        // Rebuilt on every open: each branch gets a number from 1, each non-empty field becomes
        // its own item, and a blank line separates branches.
        if (branchForm == null) {
            branchForm = new Form("Search");
            branchForm.addCommand(getBackCommand());
            branchForm.setCommandListener(this);
        }

        branchForm.deleteAll();
        // New spacers are needed so that this form does not take items still held by another form.
        clearSpacers();
        branchForm.append(getSpacerOne());

        for (int i = 0; i < branches.size(); ++i) {
            Branch branch = (Branch) branches.elementAt(i);
            int branchNumber = i + 1;
            StringItem item;
            (item = new StringItem("Branch no: ", branchNumber + "\n")).setFont(font);
            item.setLayout(layoutFlags);
            branchForm.append(item);
            if (branch.name != null && !branch.name.equals("")) {
                StringItem nameItem;
                (nameItem = new StringItem("Branch name: ", branch.name + "\n\n")).setFont(font);
                nameItem.setLayout(layoutFlags);
                branchForm.append(nameItem);
                StringItem numberItem;
                (numberItem = new StringItem("Branch no: ", branchNumber + "\n")).setFont(font);
                numberItem.setLayout(layoutFlags);
                branchForm.append(numberItem);
            }

            if (branch.description != null && !branch.description.equals("")) {
                StringItem descriptionItem;
                (descriptionItem = new StringItem("Description: ", branch.description + "\n\n")).setFont(font);
                descriptionItem.setLayout(layoutFlags);
                branchForm.append(descriptionItem);
            }

            if (branch.details != null && !branch.details.equals("")) {
                StringItem detailsItem;
                (detailsItem = new StringItem("Address: ", branch.details + "\n\n")).setFont(font);
                detailsItem.setLayout(layoutFlags);
                branchForm.append(detailsItem);
            }

            if (branch.phone != null && !branch.phone.equals("")) {
                StringItem phoneItem;
                (phoneItem = new StringItem("Phone number: ", branch.phone + "\n\n")).setFont(font);
                phoneItem.setLayout(layoutFlags);
                branchForm.append(phoneItem);
            }

            if (branch.fax != null && !branch.fax.equals("")) {
                StringItem faxItem;
                (faxItem = new StringItem("Fax number: ", branch.fax + "\n\n")).setFont(font);
                faxItem.setLayout(layoutFlags);
                branchForm.append(faxItem);
            }

            branchForm.append("\n");
        }

        return branchForm;
    }

    /**
     * Returns null, after showing a connection alert, if no company is selected; the caller then
     * shows the phone-unavailable alert.
     */
    private String getSelectedServicePhone() {
        try {
            return selectedService.phone;
        } catch (Exception e) {
            appContext.getDisplay2().setCurrent(buildConnectionAlert(e.getMessage()));
            return null;
        }
    }

    /** Locates the company through the postal code at the end of its address, then loads that map. */
    public final void loadLandmarkMap(int width, int height) throws Exception {
        int x = 0;
        int y = 0;
        Integer offset = new Integer(0);
        Integer pageSize = new Integer(10);
        Vector categories;
        (categories = new Vector()).addElement("Address");
        new Integer(100);

        try {
            String address = selectedService.address.trim();
            // Takes the last six characters of the trimmed address as the postal code, so an
            // address ending in 123456 searches 123456. An address shorter than six characters
            // throws here.
            String postalCode = address.substring(address.length() - 6, address.length());
            directorySearcher.progressListener = this;
            RecordList result;
            // Searches addresses by that code, taking up to 10 hits, and uses the coordinates of
            // the first record. An empty result raises Unable to get location information.
            if ((result = directorySearcher.searchByKeyword(postalCode, offset, pageSize, categories)) != null) {
                Vector records = result.records;
                if (0 < records.size()) {
                    EventRecord record = (EventRecord) records.elementAt(0);
                    x = record.x;
                    y = record.y;
                } else {
                    throw new Exception("Unable to get location information");
                }
            }
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }

        Integer xValue;
        Integer yValue;
        Integer zoom;
        Integer widthValue;
        Integer heightValue;
        Integer mode;
        try {
            // If the search returned null, x and y keep their initial 0.
            xValue = new Integer(x);
            yValue = new Integer(y);
            zoom = new Integer(zoomLevel);
            widthValue = new Integer(width);
            heightValue = new Integer(height);
            mode = new Integer(2);
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }

        try {
            directorySearcher.progressListener = this;
            // Requests the same kind of raster map as the record maps, centred on the looked-up
            // point.
            Image image = directorySearcher.getRasterMapImage(xValue, yValue, zoom, widthValue, heightValue, mode, (byte) 0);
            if (image != null) {
                if (landmarkMapScreen == null) {
                    // The company canvas is created with only Back; the zoom checks below add its
                    // zoom commands.
                    landmarkMapScreen = new ImageViewCanvas(image, "Search");
                    landmarkMapScreen.addCommand(getBackCommand());
                    landmarkMapScreen.setCommandListener(this);
                } else {
                    landmarkMapScreen.image = image;
                }
            } else {
                landmarkMapScreen = null;
            }
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }

        if (zoomLevel == 4) {
            landmarkMapScreen.removeCommand(getZoomOutCommand());
        } else {
            landmarkMapScreen.addCommand(getZoomOutCommand());
        }

        if (zoomLevel == 1) {
            landmarkMapScreen.removeCommand(getZoomInCommand());
        } else {
            landmarkMapScreen.addCommand(getZoomInCommand());
        }
    }

    /** Loads the map for the company's own coordinates. */
    public final void loadLocationMap(int width, int height) throws Exception {
        new Integer(0);
        new Integer(10);
        Vector categories;
        (categories = new Vector()).addElement("Address");
        new Integer(100);

        Integer zoom;
        Integer widthValue;
        Integer heightValue;
        Integer mode;
        try {
            zoom = new Integer(zoomLevel);
            widthValue = new Integer(width);
            heightValue = new Integer(height);
            mode = new Integer(2);
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }

        // The coordinate strings are parsed outside any try, so a malformed number reaches the
        // worker as the parser's own exception.
        latitude = new Double(Double.parseDouble(selectedService.latitude));
        longitude = new Double(Double.parseDouble(selectedService.longitude));

        try {
            // The progress alert reads Connecting... until onProgress switches it to
            // Downloading...
            appContext.setProgressText("Connecting...");
            directorySearcher.progressListener = this;
            Image image;
            // Unlike the raster loaders, a null image here is reported as an error.
            if ((image = directorySearcher.getLatLongMapImage(latitude, longitude, zoom, widthValue, heightValue, mode, (byte) 0)) == null) {
                throw new Exception("Unable to get location map");
            }
            if (landmarkMapScreen == null) {
                // The canvas is titled Map when this loader creates it and Search when
                // loadLandmarkMap does; whichever runs first keeps its title.
                landmarkMapScreen = new ImageViewCanvas(image, "Map");
                landmarkMapScreen.addCommand(getBackCommand());
                landmarkMapScreen.setCommandListener(this);
            } else {
                landmarkMapScreen.image = image;
            }
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }

        if (zoomLevel == 4) {
            landmarkMapScreen.removeCommand(getZoomOutCommand());
        } else {
            landmarkMapScreen.addCommand(getZoomOutCommand());
        }

        if (zoomLevel == 1) {
            landmarkMapScreen.removeCommand(getZoomInCommand());
        } else {
            landmarkMapScreen.addCommand(getZoomInCommand());
        }
    }

    /** Adds the selected Yellow Pages entry to the landmark store. */
    private void addServiceBookmark() {
        if (placeStore == null) {
            try {
                placeStore = new LandmarkStore();
                placeStore.loadFromRecordStore();
                ItemDetails landmark = placeStore.findLandmark("Bugis");
                if (landmark == null) {
                    seedLandmarks();
                }
            } catch (Exception e) {
                appContext.getDisplay2().setCurrent(buildConnectionAlert(e.getMessage()));
            }
        }

        try {
            // Stored with an empty street, a fixed category label and zero coordinates, so
            // bookmarking does not record a map position.
            placeStore.addLandmark(selectedService.name, "", selectedService.address, selectedService.phone, "Yellow Pages", 0, 0);
            placeStore.saveToRecordStore();
            appContext.getDisplay2().setCurrent(buildBookmarkAlert("Bookmark added"));
        } catch (Exception e) {
            appContext.getDisplay2().setCurrent(buildConnectionAlert(e.getMessage()));
        }
    }

    private void startLandmarkMapLoad(final int source, final int direction) {
        // Same source and direction scheme as the other map loaders, for the company canvas.
        try {
            if (source == 1) {
                appContext.getDisplay2().setCurrent(appContext.createIndeterminateAlert("Connecting..."), serviceDetailForm);
            } else if (source == 2) {
                appContext.getDisplay2().setCurrent(appContext.createIndeterminateAlert("Connecting..."), landmarkMapScreen);
            }

            appContext.pendingAction = 100;
            Thread worker = new Thread() {
                public final void run() {
                    try {
                        // Resets the progress gauge before whichever lookup runs.
                        appContext.resetProgressGauge();
                        // entries without coordinates are located through their address
                        if (selectedService.longitude == null) {
                            loadLandmarkMap(screenWidth, screenHeight);
                        } else {
                            loadLocationMap(screenWidth, screenHeight);
                        }
                        appContext.getDisplay2().setCurrent(landmarkMapScreen);
                    } catch (Exception e) {
                        if (appContext.cancelRequested == 1) {
                            // A cancel undoes any zoom step, shows Cancelled, and clears the flag
                            // afterwards.
                            if (source == 1) {
                                appContext.getDisplay2().setCurrent(buildAlert("Cancelled", null, 2000), serviceDetailForm);
                            } else {
                                if (direction == 0) {
                                    ++zoomLevel;
                                } else if (direction == 1) {
                                    --zoomLevel;
                                }

                                appContext.getDisplay2().setCurrent(buildAlert("Cancelled", null, 2000), landmarkMapScreen);
                            }

                            appContext.cancelRequested = 0;
                            return;
                        }

                        if (source == 1) {
                            appContext.getDisplay2().setCurrent(buildAlert(e.getMessage(), null, 2000), serviceDetailForm);
                        } else {
                            if (direction == 0) {
                                ++zoomLevel;
                            } else if (direction == 1) {
                                --zoomLevel;
                            }

                            appContext.getDisplay2().setCurrent(buildAlert(e.getMessage(), null, 2000), landmarkMapScreen);
                        }
                    }
                }
            };
            worker.start();
        } catch (Exception e) {
            if (source == 1) {
                appContext.getDisplay2().setCurrent(buildAlert(e.getMessage(), null, 2000), serviceDetailForm);
            } else {
                if (direction == 0) {
                    ++zoomLevel;
                } else if (direction == 1) {
                    --zoomLevel;
                }

                appContext.getDisplay2().setCurrent(buildAlert(e.getMessage(), null, 2000), landmarkMapScreen);
            }
        }
    }

    private Form getProductServicesForm() {
        // Created once with Back; its content is rebuilt on every open.
        if (productServicesForm == null) {
            productServicesForm = new Form("Search");
            productServicesForm.addCommand(getBackCommand());
            productServicesForm.setCommandListener(this);
        }
        productServicesForm.deleteAll();
        clearSpacers();

        try {
            StringItem item;
            (item = new StringItem("Product services: ", selectedService.productServices + "")).setLayout(layoutFlags);
            item.setFont(font);
            productServicesForm.append(getSpacerOne());
            productServicesForm.append(item);
        } catch (Exception e) {
            appContext.getDisplay2().setCurrent(buildConnectionAlert(e.getMessage()));
        }

        return productServicesForm;
    }

    // =========================================================================
    // ImageLoader
    // =========================================================================
    public final void onProgress(int percent, int position, int pageCount) {
        // The progress text changes to Downloading... on the first callback and stays that way;
        // every callback then moves the gauge to percent out of 100.
        if (!appContext.progressAlert.getString().equals("Downloading...")) {
            appContext.setProgressText("Downloading...");
        }
        appContext.updateProgress(percent, 100);
    }

    // =========================================================================
    // Static accessors for the fields
    // =========================================================================
    public static WizardController getAppContext(SearchController controller)
    {
        // These static accessors give code outside this class read and write access to private
        // screens and state.
        return controller.appContext;
    }

    public static Form getKeywordFormOf(SearchController controller)
    {
        return controller.keywordForm;
    }

    public static int setPageStart(SearchController controller, int pageStart)
    {
    	// Each setter returns the value it stores, so a call can be used inside an expression.
    	// Setting pageStart does not move pageEnd.
    	controller.pageStart = pageStart;
        
    	return pageStart;
    }

    public static int getPageStart(SearchController controller)
    {
    	return controller.pageStart;
    }

    public static int setPageEnd(SearchController controller, int pageEnd)
    {
    	// pageEnd is stored as given; the pageStart + 20 relation holds only if the caller keeps
    	// it.
    	controller.pageEnd = pageEnd;
    	return pageEnd;
    }

    public static int getPageEnd(SearchController controller)
    {
    	return controller.pageEnd;
    }

    public static List getResultsList(SearchController controller)
    {
        return controller.resultsList;
    }

    public static int getScreenWidth(SearchController controller)
    {
        return controller.screenWidth;
    }

    public static int getScreenHeight(SearchController controller)
    {
        return controller.screenHeight;
    }

    public static Form getDetailForm(SearchController controller)
    {
        return controller.detailForm;
    }

    public static int setZoomLevel(SearchController controller, int zoomLevel)
    {
    	// The value is stored without checking it against the 1 to 4 range that the zoom commands
    	// keep.
    	controller.zoomLevel = zoomLevel;
    	return zoomLevel;
    }

    public static int getZoomLevel(SearchController controller)
    {
	return controller.zoomLevel;
    }

    public static ImageViewCanvas getMapScreen(SearchController controller)
    {
        return controller.mapScreen;
    }

    public static Form getCategoryFormOf(SearchController controller)
    {
        return controller.categoryForm;
    }

    public static List getNearbyResultsList(SearchController controller)
    {
        return controller.nearbyResultsList;
    }

    public static Form getNearbyDetailForm(SearchController controller)
    {
        return controller.nearbyDetailForm;
    }

    public static ImageViewCanvas getNearbyMapScreen(SearchController controller)
    {
        return controller.nearbyMapScreen;
    }

    public static Form getSearchByFormOf(SearchController controller)
    {
        return controller.searchByForm;
    }

    public static List getLocationResultsList(SearchController controller)
    {
        return controller.locationResultsList;
    }

    public static CompanyDetails getSelectedService(SearchController controller)
    {
        return controller.selectedService;
    }

    public static ImageViewCanvas getLandmarkMapScreen(SearchController controller)
    {
        return controller.landmarkMapScreen;
    }

    public static Form getServiceDetailForm(SearchController controller)
    {
        return controller.serviceDetailForm;
    }
}
