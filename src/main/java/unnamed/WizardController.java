/*
 * Drives the application's start-up and first-run setup, then serves as the hub that opens each
 * feature screen. On start it loads the stored flags and shows a terms-of-use form until they are
 * accepted. After that it shows either a welcome alert leading to login or registration, or the
 * main menu canvas. Login, registration and category loading run on background threads; each first
 * waits for the connecting or empty screen to replace the previous one, then reports progress
 * through shared alerts and gauges. A single commandAction routes each command by the displayable
 * that raised it, and Cancel uses pendingAction to choose which connection to close, setting
 * cancelRequested so the worker thread's catch block can tell a cancel from an error.
 */
package unnamed;

import Main.DigitalConcierge;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Acts as CommandListener for its screens and alerts, as ItemCommandListener for the registration
 * choice groups, and as ProgressListener for ListingStore's merchant download.
 */
public final class WizardController implements CommandListener, ItemCommandListener, ProgressListener{

    // Application properties
    public String appName      = "";
    public String appVersion   = "";
    public String appVendor    = "";
    public String appInfoUrl   = "";

    /**
     * Set to 10 on login failures, 11 on a registration failure and 100 on successful setup; the
     * errorAlert branch of commandAction reads 10 and 100 to pick the screen shown after a modal
     * message is acknowledged.
     */
    private int errorCode = 0;
    /**
     * Read only by updateStatus and getConnectingAlert; while true, updateStatus leaves the
     * connecting alert untouched. startLogin's worker sets it false before its first step update.
     */
    private boolean paused = false;

    /**
     * Alert with a Cancel command for long operations; createIndeterminateAlert and
     * createGaugeAlert rebuild it, and loadCategory sets it to null so the first onProgress call
     * builds a fresh one.
     */
    public Alert progressAlert;
    private Alert warningAlert;
    private Alert infoAlert;
    private Gauge indeterminateGauge;
    /**
     * Shown while login and registration talk to the server; its Cancel goes to the
     * connectingAlert branch of commandAction.
     */
    public Alert connectingAlert;
    public Gauge infoGauge;
    /**
     * Shared by two alerts: getConnectingAlert makes it a 0..10 gauge that updateStatus advances,
     * while updateProgress recreates it with a download's page count after resetProgressGauge has
     * set it to null.
     */
    private Gauge progressGauge;
    private WeatherStore weatherStore;
    private ConciergeClient conciergeClient;
    private ContentLoader contentLoader;
    private LandmarkStore landmarkStore;
    private CurrencyRates currencyRates;

    private HotelWizard hotelWizard = null;
    private FoodWizard foodWizard;
    private RemoteFormLoader remoteFormLoader;
    private RssFeedLoader rssFeedLoader;
    private FlightDataClient flightDataClient;
    private RegistrationClient registrationClient;
    private SmsSender smsSender;
    private YellowPagesClient yellowPagesClient;
    private EventClient eventClient;
    private ListingStore listingStore;
    private EventBrowser eventBrowser;
    private TouristMenu touristMenu;
    private BookmarkUi bookmarkUi;
    private SearchController searchController;
    private TransportScreen transportScreen;
    private NewsMenu newsMenu;
    private ScreenNavigator screenNavigator;
    private PromotionBrowser promotionBrowser;
    /**
     * Holds the terms-of-use form first and the registration form later, so the registrationForm
     * branch of commandAction handles Exit and Next from the former and Sign Up and Cancel from
     * the latter.
     */
    private Form registrationForm;
    private MenuScreen menuScreen;
    private FormController formController = null;
    public MenuCanvas menuCanvas;

    private Form loginForm;
    /**
     * errorAlert is the last alert made by createMessageAlert; commandAction compares against it
     * to react to the OK on modal messages.
     */
    private Alert errorAlert,  welcomeAlert;
    private TextField usernameField;
    private Command okCommand, skipAlwaysCommand, skipOnceCommand,
    nextCommand, cancelCommand, closeCommand, signUpCommand, searchCommand,exitCommand;

    private RegistrationForm registrationFormData;

    private DigitalConcierge midlet;
    /**
     * Code of the operation in progress, set before it starts; the Cancel handlers switch on it.
     * This class sets 103 for login, 110 for fetching the registration form, 111 for submitting
     * it, and 201 or 202 for a listing download.
     */
    public int pendingAction;
    /**
     * Set to 1 by the Cancel handlers before a connection is closed, so the failing worker can
     * tell a cancel from an error; the workers and the errorAlert branch set it back to 0.
     */
    public int cancelRequested = 0;
    public int screenWidth;
    public int screenHeight;
    /**
     * The screen that error alerts return to and that worker threads wait to see replaced.
     */
    private Displayable currentScreen;
    public String eulaText;
    /**
     * True when the stored eulaAccepted flag was 0 at start; it decides whether Next on
     * registrationForm records acceptance or fetches the registration form.
     */
    public boolean eulaRequired;

    /**
     * Three flags that loadUserState reads and saveUserState writes, stored as one byte each.
     */
    public CounterSet userState = null;

    //-------------------------------------------------------
    //Constructor
    //-------------------------------------------------------
    public WizardController(DigitalConcierge midlet) {
        this.midlet = midlet;
        // Each property is read in its own try, so a failure on one leaves the others set. MIDP
        // returns null for an absent attribute instead of throwing, so a missing attribute makes
        // its field null rather than empty.
        try {
            appName = midlet.getAppProperty("MIDlet-Name");
        } catch (Exception ex1) {
        }
        try {
            appVersion = midlet.getAppProperty("MIDlet-Version");
        } catch (Exception ex1) {
        }
        try {
            appVendor = midlet.getAppProperty("MIDlet-Vendor");
        } catch (Exception ex1) {
        }
        try {
            appInfoUrl = midlet.getAppProperty("MIDlet-Info-URL");
        } catch (Exception ex1) {
        }

        midlet.loadingScreen.tickPending = true;
        // Constructing the controller also requests the first screen on the display.
        showInitialScreen();

    }
    //-------------------------------------------------------
    //Convenience methods

    public final Display getDisplay2(){
        // Looks up the Display for the MIDlet on each call instead of caching it.
        return Display.getDisplay(midlet);
    }

    //Generic methods
    public final void startSmsSender(MenuScreen menuScreen,
        String body, String number, boolean useCarrierPort, String port) {
        // The sender is kept in a field so that Cancel with pendingAction 200 can call
        // smsSender.close(); the sending runs on its own thread, so this method returns at once.
        smsSender = new SmsSender(menuScreen, body,
                               number, useCarrierPort, port);
        new Thread(smsSender).start();
    }
    //-------------------------------------------------------
    //Show the initial screen: EULA, WizardEntry page or Main screen
    //-------------------------------------------------------
    private void showInitialScreen() {

        try {

            // hotelWizard is null on the first entry, after showNextScreen drops it and after
            // resetScreens; in these cases both wizards are recreated and the terms text is read
            // again.
            if (hotelWizard == null) {
                hotelWizard = new HotelWizard();
                foodWizard = new FoodWizard();
                //Load the EULA text first
                eulaText = readResource("/Registration/EULA.txt");
            }

            midlet.loadingScreen.tickPending = true;

            // A throwaway canvas is used to find the screen size
            ImageViewCanvas sizeCanvas = new ImageViewCanvas(null, "");
            // The canvas is never shown. It only reports the usable width and height, which
            // startLogin later passes to setupHotelWizard.
            screenWidth = sizeCanvas.getWidth();
            screenHeight = sizeCanvas.getHeight();

            // Also loads userState as a side effect; the Next handler later updates that object
            // when the terms are accepted.
            eulaRequired = isFirstRun();
            if (eulaRequired) {//EULA not agreed

                ChoiceGroup agreeGroup;

                registrationForm = new Form(appName);

                // The whole terms text is the StringItem's label, with an empty body.
                StringItem textFld = new StringItem(eulaText,"");
                registrationForm.append(textFld);

                // A one-entry MULTIPLE group acts as a checkbox. It must stay the form's second
                // item (index 1), because the Next handler reads it with registrationForm.get(1)
                // and casts it to ChoiceGroup.
                agreeGroup = new ChoiceGroup("", Choice.MULTIPLE);
                agreeGroup.append("I agree", null);
                registrationForm.append(agreeGroup);
                // setCurrentItem after setCurrent scrolls the form down to the checkbox, which
                // sits below the long text.
                getDisplay2().setCurrent(registrationForm);
                getDisplay2().setCurrentItem(agreeGroup);
                registrationForm.addCommand(getNextCommand());
                registrationForm.addCommand(getExitCommand());
                registrationForm.setCommandListener(this);
                currentScreen = registrationForm;

            } else {
                // show welcome or main screen
                showNextScreen();
            }

        } catch (Exception ex) {
            // Any failure here, including a terms resource that cannot be read, ends on a warning
            // alert and no other screen is set.
            midlet.getDisplay().setCurrent(createErrorAlert(ex.getMessage()));
        }

    }

    private void showNextScreen() throws Exception {

        // setupDone false means setup was neither completed nor skipped with Skip always, so the
        // welcome alert is offered. In both branches the screen changes only when the loading
        // screen's setProgress to its maximum returns true.
        if (!hotelWizard.setupDone) {
            if (midlet.loadingScreen.setProgress(midlet.loadingScreen.maxProgress)) {
                midlet.getDisplay().setCurrent(createWelcomeAlert());

            }
        } else {//Wizard configured. Main app screen
            // Once setup is known to be done the wizard is not needed, so it is released before
            // the main menu is shown.
            hotelWizard = null;
            {
                if (midlet.loadingScreen.setProgress(midlet.loadingScreen.maxProgress)) {
                    showMainScreen();
                }
            }
        }

    }

    /**
     * Replaces the settings store with a single three-byte record. Deleting first leaves exactly
     * one record, and loadUserState, where the last enumerated record wins, then reads this one.
     */
    public final void saveUserState() throws Exception {

        try {
            // When the store does not exist yet, deleteRecordStore throws; that case is ignored.
            RecordStore.deleteRecordStore(Constants.settingsKey);
        } catch (Exception ex) {}

        RecordStore recordStore = RecordStore.openRecordStore(Constants.settingsKey,true);


       ByteArrayOutputStream bytesOutputStream = new ByteArrayOutputStream();
       DataOutputStream os = new DataOutputStream(bytesOutputStream);
       // DataOutputStream.write(int) keeps only the low eight bits, so each flag must stay within
       // 0..255; for example eulaAccepted 1 is stored as the byte 0x01 and reads back as 1. This
       // write order must match the read order in loadUserState.
       os.write(userState.needsUpdate);

       os.write(userState.updateAccepted);

       os.write(userState.eulaAccepted);

      byte[] recordBytes = bytesOutputStream.toByteArray();
      recordStore.addRecord(recordBytes, 0, recordBytes.length);

      recordStore.closeRecordStore();
    }

    private void loadUserState() {
        RecordStore store;
        // Any failure is dropped and userState keeps whatever it held before.
        try {
            store = RecordStore.openRecordStore(Constants.settingsKey, true);
            // Each record is decoded into a new CounterSet, so when several exist the one
            // enumerated last wins; an empty store yields a fresh CounterSet.
            if(store.getNumRecords()>0){
                RecordEnumeration re = store.enumerateRecords(null, null, false);
                while (re.hasNextElement()) {

                    byte[] stateData = re.nextRecord();
                    DataInputStream mDataInputStream = new DataInputStream(new ByteArrayInputStream(stateData));
                    userState = new CounterSet();
                    // read() returns the next byte as 0..255, or -1 when the record is shorter
                    // than three bytes.
                    userState.needsUpdate = mDataInputStream.read();
                    userState.updateAccepted = mDataInputStream.read();
                    userState.eulaAccepted = mDataInputStream.read();
                }

            }else{
                //Create the state model
                userState = new CounterSet();
                
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }

    }

    /**
     * Reloads the flags from storage on every call, then reports true while eulaAccepted is 0.
     */
    private boolean isFirstRun() {
        //The EULA still has to be accepted while the stored flag is 0
        loadUserState();

        if(userState.eulaAccepted == 0){
            return true;
        } else {
            return false;
        }

    }

    //-------------------------------------------------------
    //Return commands when needed
    //-------------------------------------------------------
    private Command getLabelCommand(String label) {
        // The command is cached in okCommand, so the label is used only on the first call; until
        // resetScreens clears the cache, later calls return that same command whatever label is
        // passed.
        if (okCommand == null) {
            okCommand = new Command(label, Command.OK, 1);
        }
        return okCommand;
    }

    /**
     * Each getter builds its command once and then returns that instance. commandAction compares
     * commands by identity, so a new instance would match no branch.
     */
    private Command getSkipAlwaysCommand() {
        if (skipAlwaysCommand == null) {
            skipAlwaysCommand = new Command("Skip always", Command.SCREEN, 3);
        }
        return skipAlwaysCommand;
    }

    private Command getSignUpCommand() {
        if (signUpCommand == null) {
            signUpCommand = new Command("Sign Up", Command.SCREEN, 1);
        }
        return signUpCommand;
    }

    private Command getSkipOnceCommand() {
        if (skipOnceCommand == null) {
            skipOnceCommand = new Command("Skip this time", Command.SCREEN, 3);
        }
        return skipOnceCommand;
    }

    private Command getSearchCommand() {
        if (searchCommand == null) {
            // ITEM type, because it is added to choice groups and arrives at
            // commandAction(Command, Item).
            searchCommand = new Command("Search", Command.ITEM, 1);
        }
        return searchCommand;
    }

    private Command getExitCommand() {
        if (exitCommand == null) {
            exitCommand = new Command("Exit", Command.EXIT, 1);
        }
        return exitCommand;
    }

    private Command getNextCommand() {
        if (nextCommand == null) {
            // Next has type CANCEL and priority 2; commandAction matches it by identity, so its
            // type does not affect which branch runs.
            nextCommand = new Command("Next", Command.CANCEL, 2);
        }
        return nextCommand;
    }

    private Command getCancelCommand() {
        if (cancelCommand == null) {
            cancelCommand = new Command("Cancel", Command.CANCEL, 1);
        }
        return cancelCommand;
    }

    //Drops the cached models, screens, alerts and commands so they are rebuilt on next use
    public final void resetScreens() {
        // Everything nulled here is rebuilt by its getter or show method on next use. exitCommand,
        // searchCommand, welcomeAlert, menuCanvas and registrationForm are not cleared and keep
        // their instances.
        weatherStore = null;
        conciergeClient = null;
        contentLoader = null;
        landmarkStore = null;
        currencyRates = null;
        hotelWizard = null;
        foodWizard = null;
        rssFeedLoader = null;
        flightDataClient = null;
        yellowPagesClient = null;
        eventClient = null;
        listingStore = null;
        loginForm = null;
        usernameField = null;
        eventBrowser = null;
        touristMenu = null;
        bookmarkUi = null;
        searchController = null;
        transportScreen = null;
        newsMenu = null;
        promotionBrowser = null;
        progressAlert = null;
        warningAlert = null;
        infoAlert = null;
        indeterminateGauge = null;
        connectingAlert = null;
        infoGauge = null;
        progressGauge = null;
        loginForm = null;
        errorAlert = null;
        usernameField = null;
        okCommand = null;
        skipAlwaysCommand = null;
        skipOnceCommand = null;
        nextCommand = null;
        signUpCommand = null;
        cancelCommand = null;
        closeCommand = null;
    }
    
    public final MenuCanvas getMenuCanvas(){
        // The canvas instance is reused, but its listener, navigator link and full-screen mode are
        // set again on every call.
        if (menuCanvas == null){
            menuCanvas = new MenuCanvas();
        }
        menuCanvas.setCommandListener(this);
        menuCanvas.navigator = this;
        menuCanvas.setFullScreenMode(true);
        return menuCanvas;
    }
    
    public final void showSetupScreen(){
        menuScreen = new MenuScreen(this);
        midlet.getDisplay().setCurrent(menuScreen.menuList);
    }
    
    private void showMainScreen(){

        try {
            getDisplay2().setCurrent(getMenuCanvas());

        } catch (Exception ex) {
            midlet.getDisplay().setCurrent(createErrorAlert(ex.getMessage()));
        }

        // isLoaded is set even when showing the canvas failed and an error alert is up instead.
        midlet.isLoaded = true;
    }

    private Alert createMessageAlert(String message, String solicitationMessage) {

        errorAlert = null;

        // With a non-null second argument the alert is modal: it has no timeout, shows a full
        // 10-of-10 gauge and an OK routed to commandAction, whose errorAlert branch then picks the
        // next screen from errorCode. With null it closes itself after 2000 ms, has no listener of
        // its own, and takes the null argument as its title.
        if (solicitationMessage != null) {
            this.errorAlert = new Alert(null, "", null, AlertType.INFO);
            this.infoGauge = new Gauge(null, false, 10, 0);
            this.infoGauge.setValue(10);
            setIndicator(this.errorAlert, this.infoGauge);
            this.errorAlert.addCommand(getLabelCommand("OK"));
            this.errorAlert.setCommandListener(this);
            this.errorAlert.setTimeout(Alert.FOREVER);

        } else {
            this.errorAlert = new Alert(solicitationMessage, "",
                    null, AlertType.INFO);
            this.errorAlert.setTimeout(2000);
        }
        this.errorAlert.setString(message);
        return errorAlert;
    }

    private Alert createWelcomeAlert() {
        // The alert is rebuilt on every call.
        welcomeAlert = null;

        if (welcomeAlert == null) {

            welcomeAlert = new Alert("Welcome",
                    "This wizard will configure your " + appName + " application. " + "A connection will be required.", null, null);

            welcomeAlert.addCommand(getSkipOnceCommand());
            welcomeAlert.addCommand(getSkipAlwaysCommand());
            welcomeAlert.addCommand(getNextCommand());
            welcomeAlert.setCommandListener(this);

        }
        // Reaching the welcome alert counts as the application being loaded.
        midlet.isLoaded = true;
        return welcomeAlert;
    }

    /**
     * Each call replaces progressAlert and indeterminateGauge with new objects. Alert.FOREVER
     * keeps the alert up until code replaces it or Cancel is chosen, and Cancel goes to the
     * progressAlert branch of commandAction.
     */
    public final Alert createIndeterminateAlert(String statusMessage) {
        progressAlert = null;
        indeterminateGauge = null;

        if (progressAlert == null) {

            indeterminateGauge = new Gauge(null, false,
                    Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);

            progressAlert = new Alert(null, statusMessage, null, null);
            setIndicator(progressAlert, indeterminateGauge);
            progressAlert.addCommand(getCancelCommand());
            progressAlert.setCommandListener(this);
            progressAlert.setTimeout(Alert.FOREVER);
        }
        return progressAlert;

    }

    /**
     * Works like createIndeterminateAlert, but the gauge runs from 0 to maxValue and is advanced
     * step by step through updateProgress.
     */
    private Alert createGaugeAlert(String statusMessage,
            int maxValue) {
        progressAlert = null;
        indeterminateGauge = null;

        if (progressAlert == null) {
            indeterminateGauge = new Gauge(null, false,
                    maxValue, Gauge.INCREMENTAL_UPDATING);
            progressAlert = new Alert(null, statusMessage, null, null);
            setIndicator(progressAlert, indeterminateGauge);
            progressAlert.addCommand(getCancelCommand());
            progressAlert.setCommandListener(this);
            // A timed alert would move on to the next screen by itself while the download is still
            // running.
            progressAlert.setTimeout(Alert.FOREVER); //This is important!
        }
        return progressAlert;

    }

    /**
     * Builds a new alert on every call. The running gauge becomes the indicator, and a separate
     * 0..10 progressGauge is created for updateStatus, which swaps it in at step 2 of login.
     */
    public final Alert getConnectingAlert() {
        connectingAlert = null;

        if (connectingAlert == null) {

            indeterminateGauge = new Gauge(null, false,
                    Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
            progressGauge = new Gauge(null, false, 10, 0);
            String title = "1/4 : Connecting...";
            progressGauge.setValue(0);

            connectingAlert = new Alert(null, title, null, null);
            setIndicator(connectingAlert, indeterminateGauge);
            connectingAlert.addCommand(getCancelCommand());
            connectingAlert.setCommandListener(this);
            connectingAlert.setTimeout(Alert.FOREVER);

        }

        //Reset gauge value
        progressGauge.setValue(0);

        // When paused, the running gauge is attached again and the step-one text is restored.
        if (paused) {
            connectingAlert.setIndicator(null);
            setIndicator(connectingAlert, indeterminateGauge);
            String title = "1/4 : Connecting...";
            connectingAlert.setString(title);
        }

        return connectingAlert;

    }

    /**
     * Each call builds a new warning alert. A null message, or one equal to "information" in any
     * case, is replaced by the generic connection message, and the alert closes itself after 3000
     * ms.
     */
    public final Alert createErrorAlert(String message) {
        warningAlert = null;

        if (warningAlert == null) {

            if (message == null || message.equalsIgnoreCase("information")) {
                message = "Unable to connect, please try again";
            }

            warningAlert = new Alert("", message, null, AlertType.WARNING);
            warningAlert.setTimeout(3000);
        }
        return warningAlert;

    }
    //===============================
    //=========App Wizard============
    //===============================
    private void fetchPreferences() {

        try {
            // Called from the registration worker while the connecting alert is up. progressGauge
            // has a maximum of 10 and Gauge.setValue clamps larger values, so after
            // submitRegistration's steps 3, 6 and 9, both steps here show 10.
            updateStatus(progressGauge.getValue() + 3,
                    "Getting preferences...");

            // The request runs on its own thread, so the calling worker returns without waiting
            // for it.
            new Thread() {

                public void run() {
                    try {

                        remoteFormLoader = new RemoteFormLoader();
                        remoteFormLoader.fetchForm("http://api-server.example",
                                "/api/registration/getPreferences.php");
                        // dataLoaded false gives the generic connection message. Data with an
                        // errorMessage means the server reported a failure, and that message is
                        // shown over the login form.
                        if(remoteFormLoader.dataLoaded){ //getting form ok
                                if(remoteFormLoader.errorMessage != null){

                                    currentScreen = loginForm;
                                    midlet.getDisplay().setCurrent(
                                            createErrorAlert("Error in request: "
                                                +remoteFormLoader.errorMessage), currentScreen);

                                } else {
                                    updateStatus(progressGauge.getValue() + 3,
                                            "Populating screen...");
                                    // Selections are saved before showFoodCategories, which reads
                                    // remoteFormLoader.screen and fieldTypes.
                                    remoteFormLoader.saveSelections();
                                    showFoodCategories();

                                }
                        } else {  midlet.getDisplay().setCurrent(createErrorAlert("Unable to connect, please try again"));
                        }

                    } catch (Exception ex) {

                        // After an exception a new login form is built and shown once the alert
                        // closes.
                        currentScreen = createLoginForm();
                        midlet.getDisplay().setCurrent(createErrorAlert(ex.getMessage()),
                                currentScreen);
                    }

                }
            }.start();

        } catch (Exception ex) {
            midlet.getDisplay().setCurrent(createErrorAlert(ex.getMessage()));
        }

    }

    //Registration----------------------
    private void submitRegistration() {
        try {
            // 111 makes Cancel on the connecting alert close registrationClient. The client must
            // already exist from fetchRegistrationForm; this holds because Sign Up on
            // registrationForm appears only on the form that fetchRegistrationForm's worker
            // builds.
            pendingAction = 111;

            new Thread() {

                public void run() {
                    try {

                        // The query is built from the form's fields before the connecting alert
                        // replaces the form.
                        String postData = registrationClient.buildRegistrationQuery(registrationForm);
                        midlet.getDisplay().setCurrent(getConnectingAlert());
                        // currentScreen is the registration form here, so this waits until the
                        // connecting alert has replaced it.
                        waitForScreenChange(currentScreen);
                        updateStatus(progressGauge.getValue() + 3,
                                "Submitting registration form...");

                        // An empty query sends nothing, and the success check below then judges
                        // the client's state as it stands.
                        if (!postData.equals("")){
                            registrationClient.query = postData;
                            registrationClient.sendRequest(
                                    "http://api-server.example",
                                    "/api/registration/registerUser.php?",
                                    (byte) 1);

                        }

                        updateStatus(progressGauge.getValue() + 3,
                                "Connecting to server...");
                        // A transport failure becomes an exception, handled below with errorCode
                        // 11 and an alert that returns to the registration form.
                        if (!registrationClient.success) {
                            throw new Exception("Connection failed @ Registration Wizard setup");
                        }

                        if(registrationClient.errorMessage != null){

                            midlet.getDisplay().setCurrent(
                                createErrorAlert(registrationClient.errorMessage),
                                    currentScreen);
                                
                        } else {

                            updateStatus(progressGauge.getValue() + 3,
                                "Refreshing screen...");
                            // The client saves to the UserSettingsDB store before the preferences
                            // are fetched.
                            registrationClient.saveToRecordStore("UserSettingsDB");
                            fetchPreferences();

                        }

                    } catch (Exception ex) {
                        // Code 11 is not tested in the errorAlert branch, and alerts from
                        // createErrorAlert have no listener here, so this alert simply returns to
                        // the registration form.
                        errorCode = 11;
                        midlet.getDisplay().setCurrent(createErrorAlert(
                                ex.getMessage()), currentScreen);
                    }
                }
            }.start();

        } catch (Exception ex) {
            midlet.getDisplay().setCurrent(createErrorAlert(ex.getMessage()));
        }

    }

    private void fetchRegistrationForm() {

        try {

            // 110 lets Cancel on the connecting alert close the connection; a new client is
            // created for every attempt.
            pendingAction = 110;
             new Thread() {

                public void run() {

                    try {
                        registrationClient = new RegistrationClient(appName);
                        // The caller stored the login form in currentScreen and then showed the
                        // connecting alert; this waits for that switch before changing the alert's
                        // text.
                        waitForScreenChange(currentScreen);
                        // The three steps go 3, 6 and 9 on the 0..10 gauge that getConnectingAlert
                        // has just reset.
                        updateStatus(progressGauge.getValue() + 3,
                            "2/4 : Retrieving registration form...");
                        //Setup registration api

                        registrationClient.query =
                                "account=YOUR_CLIENT_ACCOUNT";
                        registrationClient.sendRequest(
                                "http://api-server.example",
                                   "/api/registration/getDynamicRegistrationData.php?",
                                (byte) 0);

                        // A connection closed by Cancel also ends in an exception, here or inside
                        // sendRequest, and is handled by the catch below.
                        if (!registrationClient.success) {
                            throw new Exception("Connection failed @ Registration Wizard setup");
                        }
                        if (registrationClient.errorMessage == null) {//header ok

                            updateStatus(progressGauge.getValue() + 3,
                                "3/4 : Populating Screen...");
                            registrationFormData = registrationClient.getRegistrationForm();

                            updateStatus(progressGauge.getValue() + 3,
                                "4/4 : Refreshing page...");

                            getDisplay2().setCurrent(
                                    buildRegistrationForm(registrationFormData));

                        } else {

                            midlet.getDisplay().setCurrent(createErrorAlert(registrationClient.errorMessage),
                                    currentScreen);
                        }
                    } catch (Exception ex) {
                        // a cancelled request was already answered by the Cancel
                        if (cancelRequested == 1) {
                            // Clearing the flag lets the next request's failure be reported again.
                            cancelRequested = 0;
                        } else
                        midlet.getDisplay().setCurrent(createErrorAlert(ex.getMessage()),
                                    currentScreen);

                    }

                }

            }.start();

        } catch (Exception ex) {
            midlet.getDisplay().setCurrent(createErrorAlert(ex.getMessage()));
        }
    }

    /**
     * Reuses the item objects held by regForm. usernameField is taken from it, so startLogin and
     * the Cancel handlers work on the registration form's username field. Only the two choice
     * groups get the Search command, which is routed to commandAction(Command, Item).
     */
    public final Form buildRegistrationForm(RegistrationForm regForm) {

        registrationForm = new Form("Registration");
        usernameField = regForm.usernameField;
        registrationForm.append(usernameField);
        registrationForm.append(regForm.passwordField);
        registrationForm.append(regForm.confirmPasswordField);
        registrationForm.append(regForm.emailField);
        registrationForm.append(regForm.mobileField);
        registrationForm.append(regForm.mobileModelGroup);
        regForm.mobileModelGroup.addCommand(getSearchCommand());
        regForm.mobileModelGroup.setItemCommandListener(this);
        registrationForm.append(regForm.countryGroup);
        regForm.countryGroup.addCommand(getSearchCommand());
        regForm.countryGroup.setItemCommandListener(this);
        registrationForm.append(regForm.purposeGroup);
        registrationForm.append(regForm.knowAboutGroup);
        registrationForm.addCommand(getSignUpCommand());
        registrationForm.addCommand(getCancelCommand());
        registrationForm.setCommandListener(this);
        // currentScreen becomes this form so that alerts raised during submission return to it.
        currentScreen = registrationForm;
        return registrationForm;
    }

    /**
     * A new form is built on each call, but getUsernameField reuses the cached field unless a
     * Cancel path has set usernameField to null.
     */
    public final Form createLoginForm() {

        loginForm = null;

        StringItem si1 = new StringItem(
            "\nPlease enter your username. If you do not have a username please register now by selecting \"Sign Up\" under Options.","");
            si1.setLayout(StringItem.LAYOUT_2 | StringItem.LAYOUT_NEWLINE_AFTER | StringItem.LAYOUT_LEFT);

        StringItem si2 = new StringItem(
            "By registering you will receive a higher level of personalisation and be eligible to win weekly prizes.\n","");
            si2.setLayout(StringItem.LAYOUT_2 | StringItem.LAYOUT_NEWLINE_AFTER | StringItem.LAYOUT_LEFT);

            loginForm = new Form("Login",
                new Item[]{getUsernameField(), si1, si2});

            loginForm.setCommandListener(this);
            loginForm.addCommand(getSignUpCommand());
            loginForm.addCommand(getNextCommand());
            loginForm.addCommand(getSkipOnceCommand());
            loginForm.addCommand(getSkipAlwaysCommand());
            return loginForm;
    }

    private TextField getUsernameField() {

        // Built once and cached. The initial text comes from the install-notify attribute, with
        // the stored setting as a fallback when that gives nothing.
        if (usernameField == null) {
            usernameField = new TextField("Username", null, 120, TextField.ANY);

            //1. Fetch from installnotify
            String installNotify = midlet.getAppProperty("MIDlet-Install-Notify");
            String username = "";
            if (installNotify != null) {
                // The name runs from after the first "=" up to the first "&", or to the end when
                // there is no "&"; for example "user=guest42&x=1" has "=" at 4 and "&" at 12, so
                // substring(5, 12) gives "guest42".
                int end = installNotify.indexOf("&", 0);
                username = installNotify.substring(installNotify.indexOf("=", 0)+ 1, end < 0 ? installNotify.length() : end);
            }

            //2. Fetch from local store
            try {
            // loadSettingRMS is only consulted when the attribute gave no name; a failure there
            // leaves the field empty.
            if (username.length() == 0){
                username = midlet.loadSettingRMS();
            }
            } catch(Exception ex) {}

            usernameField.setString(username);

        }

        return usernameField;

    }

    public final void setProgressText(String message) {

        // Requires progressAlert to exist; the create methods and the first onProgress call set
        // it.
        progressAlert.setString(message);

    }

    public final void resetProgressGauge() {
        //The next updateProgress call creates a fresh gauge
        progressGauge = null;

    }

    public final void updateProgress(int value, int maxValue) {

        // The gauge is created with the first call's maxValue and attached to progressAlert; later
        // calls keep that maximum until resetProgressGauge.
        if (progressGauge == null) {
            progressGauge = new Gauge(null,
                    false, maxValue, 0);
            setIndicator(progressAlert, progressGauge);
        }

        // At the final step the Cancel command is removed; with pageCount 5, the call with
        // position 5 removes it.
        if (value == maxValue) {
            progressAlert.removeCommand(getCancelCommand());
        }

        progressGauge.setValue(value);

    }

    //Update both alert and gauge
    private void updateStatus(int value, String title) {

        // Does nothing while paused, and requires connectingAlert and progressGauge from
        // getConnectingAlert.
        if (!paused) {

            // The login step 2 is recognised by its exact text. Only then does the 0..10
            // progressGauge replace the running gauge as indicator, turning the indefinite bar
            // into counted steps.
            if (title.equals("2/4 : Retrieving user information...")) {

                connectingAlert.setIndicator(null);
                setIndicator(connectingAlert, progressGauge);
            }

            // Gauge.setValue clamps values above 10; startLogin's values 3, 6 and 8 all fit.
            progressGauge.setValue(value);

            connectingAlert.setString(title);

        }
    }

    /**
     * Replaces whatever the store named recordName holds with one record: the string in writeUTF
     * form, a two-byte length followed by modified UTF-8 bytes.
     */
    public static void saveSettingString(String recordName,
            String recordData) throws Exception {
        RecordStore recordStore = null;

         try {
            try {
                // Opening with create set to true makes the store if needed; if the call still
                // fails, recordStore stays null and the calls that follow throw.
                recordStore = RecordStore.openRecordStore(recordName, true);
            } catch (Exception ex) {
            }
            try {

                // A record count is never negative, so an opened store is always closed, deleted
                // and recreated empty.
                if (recordStore.getNumRecords() >= 0) {
                    String name = recordStore.getName();
                    recordStore.closeRecordStore();
                    RecordStore.deleteRecordStore(name);
                    recordStore = RecordStore.openRecordStore(recordName, true);
                } else {
                    recordStore.closeRecordStore();
                }

            } catch (Exception e) {
            }

            ByteArrayOutputStream bytesOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(bytesOutputStream);
            dataOut.writeUTF(recordData);
            byte[] recordBytes = bytesOutputStream.toByteArray();
            recordStore.addRecord(recordBytes, 0, recordBytes.length);

        } catch (RecordStoreNotFoundException ex) {
            // RecordStoreNotFoundException extends RecordStoreException, so its catch has to come
            // first for the code to compile. Both are rethrown as plain Exceptions with the same
            // message, while any other exception is dropped.
            throw new Exception(ex.getMessage());
        } catch (RecordStoreException ex) {
            throw new Exception(ex.getMessage());
        } catch (Exception e) {
        } finally {
            try {
                // The finally closes the store on every path; a failure to close replaces any
                // earlier outcome with a plain Exception.
                recordStore.closeRecordStore();
            } catch (RecordStoreException ex) {
                throw new Exception(ex.getMessage());
            }
        }

    }

    public final void startLogin(final boolean hotel, final Vector[] hotelCategory) {

        // With hotel true, hotelCategory[0] must hold the preferences and hotelCategory[1] must
        // have the hotel name as its first entry. With hotel false it may be null, as the
        // loginForm branch passes it.
        try {

            //1. Validate that the login credentials are not empty
            if (hotel == false && (usernameField.getString().compareTo("") == 0 ||
                    usernameField.getString().equals(null))) {
                // Code 10 plus the thrown message end in the outer catch, which shows a timed
                // alert over the login form.
                errorCode = 10;
                throw new Exception("Invalid username");
            }

            //2. If all data are correct, login

            final Displayable form = getDisplay2().getCurrent();
            // The screen current before the connecting alert is captured first, so the worker can
            // wait until it is replaced.
            midlet.getDisplay().setCurrent(getConnectingAlert());
            // 103 makes Cancel on the connecting alert close hotelWizard's connection.
            pendingAction = 103;

            new Thread() {

                public void run() {
                    try {
                        waitForScreenChange(form);

                        //If it is a hotel login, overwrite the preferences from
                        //the dialog
                        if (hotel)
                        {
                        // For a hotel login the dialog's choice replaces the default preferences
                        // before setupFoodWizard runs.
                        foodWizard.defaultPreferences = hotelCategory[0];
                        }

                        foodWizard.setupFoodWizard(usernameField.getString(), hotel);

                        // paused must be false for the updateStatus calls below to change the
                        // alert.
                        paused = false;
                        // Retrieve user information
                        updateStatus(progressGauge.getValue() +
                            3, "2/4 : Retrieving user information...");

                        boolean hotelLoaded = false; // check if the hotel was loaded.
                        
                        if (hotel)
                        {
                            
                            // A hotel named "other", in any case, is refused with a message that
                            // the catch recognises by its exact text.
                            if (hotelCategory[1].elementAt(0).toString().toLowerCase().compareTo("other") ==0)
                            {
                                throw new Exception("Your hotel is not supported");
                            }else{
                                hotelLoaded = hotelWizard.setupHotelWizard(usernameField.getString(),
                                        hotelCategory[1].elementAt(0).toString(), screenWidth, screenHeight, hotel);
                        }
                        
                        }
                        else
                            hotelLoaded = hotelWizard.setupHotelWizard(usernameField.getString(),
                                    "", screenWidth, screenHeight, hotel);

                        updateStatus(progressGauge.getValue() +
                            3, "3/4 : Customising application...");
                        //Customise individual components

                        if (landmarkStore == null) {
                            landmarkStore = new LandmarkStore();
                        }

                        // Without a loaded hotel only the stored landmarks are loaded.
                        if (hotelLoaded) {
                            //Add the hotel itself
                            landmarkStore.addLandmark(hotelWizard.hotel);
                            //Get list of Merchants nearby
                            Vector merchantsVector = hotelWizard.getNearbyPlaces(hotelWizard.hotel.x,
                                                         hotelWizard.hotel.y,
                                                         foodWizard.
                                                         preferences);
                            for (int i = 0; i < merchantsVector.size(); i++) {
                                ItemDetails merchantItemDetails = (ItemDetails) merchantsVector.
                                        elementAt(i);
                                landmarkStore.addLandmark(merchantItemDetails);
                            }

                        }
                        landmarkStore.loadFromRecordStore();

                        updateStatus(progressGauge.getValue() +
                            2, "4/4 : Completing...");

                        // Bugis serves as the marker for seeded data: when it is missing,
                        // seedLandmarks adds the key landmarks.
                        ItemDetails firstItem = landmarkStore.findLandmark("Bugis");

                        if (firstItem == null) {
                            //preload key landmarks
                            seedLandmarks();
                        }
                        // 100 makes the OK on the modal alert below open the main screen.
                        errorCode = 100;


                        // The alert is shown before the stores are saved. If a save throws, the
                        // catch sets code 10 and, with no cancel pending, replaces it with a timed
                        // alert over the login form.
                        midlet.getDisplay().setCurrent(
                                createMessageAlert("Setup completed", "success"),
                                loginForm);
                        landmarkStore.saveToRecordStore();

                        foodWizard.saveToStore();

                        saveSettingString("UserSettingsDB", usernameField.getString());


                    } catch (Exception ex) {//If fails, check if user clicked on cancel

                        // Every failure in the worker sets code 10; the alert that follows depends
                        // on cancelRequested and on the message.
                        errorCode = 10;

                        // A cancel clears the food preferences and setupDone, so the next attempt
                        // starts over, and drops landmarkStore so it is reloaded on next use.
                        if (cancelRequested == 1) {
                            cancelRequested = 0;
                            midlet.getDisplay().setCurrent(
                                createMessageAlert("Cancelled", null),
                                loginForm);
                            try {
                                //Reset stepswizard cache
                                foodWizard.clearPreferences();
                                foodWizard.saveToStore();
                                //Reset Account Wizard Cache
                                hotelWizard.setupDone = false;
                                hotelWizard.saveToStore();

                                landmarkStore = null;
                            } catch (Exception e) {
                                midlet.getDisplay().setCurrent(
                                    createMessageAlert(e.getMessage(),
                                    null),
                                    loginForm);
                            }

                        } else {

                        //Display error
                        if (ex.getMessage().equals("Your hotel is not supported")) {
                            // An unsupported hotel still keeps the food preferences and the
                            // username. It then shows a modal alert whose OK, with code 10 and
                            // this text, leads to the main screen.
                            try {
                                foodWizard.saveToStore();
                                saveSettingString("UserSettingsDB", usernameField.getString());
                            } catch (Exception e) {
                                midlet.getDisplay().setCurrent(
                                    createMessageAlert(e.getMessage(),null),
                                    loginForm);
                            }
                            midlet.getDisplay().setCurrent(
                                    createMessageAlert(ex.getMessage(), "success"),
                                loginForm);
                        }else
                        {
                            midlet.getDisplay().setCurrent(createMessageAlert(ex.getMessage(),null),loginForm);
                        }

                        }

                    }



                }
            }.start();

        } catch (Exception ex) {
            errorCode = 10;
            midlet.getDisplay().setCurrent(createMessageAlert(
                ex.getMessage(), null),loginForm);
        }
    }

    public final void showSearchMenu() {

        try {
            // Collaborators are created on first use and then reused; landmarkStore is only loaded
            // from storage when it is created here.
            if (conciergeClient == null) {
                conciergeClient = new ConciergeClient();
            }

            //Load landmarks
            if (landmarkStore == null) {
                landmarkStore = new LandmarkStore();
                landmarkStore.loadFromRecordStore();
            }

            //Check if anything is loaded here and seed the app DB
            ItemDetails firstItem = landmarkStore.findLandmark("Bugis");

            if (firstItem == null) {
            //preload key landmarks
                seedLandmarks();
            }

            if (yellowPagesClient == null) {
                yellowPagesClient = new YellowPagesClient();
            }

            // searchController is built once, with the collaborators that exist at that moment.
            if (searchController == null) {


                searchController = new SearchController(yellowPagesClient,
                        conciergeClient, foodWizard, landmarkStore, this);

            }

            getDisplay2().setCurrent(searchController.getSearchMenu());

        } catch (Exception ex) {
            midlet.getDisplay().setCurrent(createErrorAlert(ex.getMessage()));
        }

    }

    public final void showBookmarks() {

        try {

            //Load landmarks
            if (landmarkStore == null) {
                landmarkStore = new LandmarkStore();
                landmarkStore.loadFromRecordStore();
            }

            //Check if anything is loaded here and seed the app DB
            ItemDetails firstItem = landmarkStore.findLandmark("Bugis");

            if (firstItem == null) {
            //preload key landmarks
                seedLandmarks();
            }

            if (conciergeClient == null) {
                conciergeClient = new ConciergeClient();
            }

            // Built once and reused on later calls.
            if (bookmarkUi == null) {
                bookmarkUi = new BookmarkUi(landmarkStore, this, conciergeClient);

            }

            getDisplay2().setCurrent(bookmarkUi.loadBookmarks(0));


        } catch (Exception ex) {
            midlet.getDisplay().setCurrent(createErrorAlert(ex.getMessage()));
        }

    }

    //Makes sure the key landmarks exist in the landmark store
    public final void seedLandmarks() {
        try {

            // removeKeyLandmarks runs first. Then each of the twelve names is added only if
            // findLandmark does not return it, all under the category "Key landmarks", with the
            // two integers passed to ItemDetails as written.
            landmarkStore.removeKeyLandmarks();

            ItemDetails firstItem = landmarkStore.findLandmark("Bugis");
            if (firstItem == null) {
                firstItem = new ItemDetails("Bugis","","","",
                        "Key landmarks", 283738550, 92273271);

                landmarkStore.addLandmark(firstItem);
            }

            firstItem = landmarkStore.findLandmark(
                    "Kampong Glam/Arab Street");
            if (firstItem == null) {
                firstItem = new ItemDetails(
                        "Kampong Glam/Arab Street","","","",
                        "Key landmarks", 283742228, 92270760);

                landmarkStore.addLandmark(firstItem);
            }

            firstItem = landmarkStore.findLandmark("East Coast Park");
            if (firstItem == null) {
                firstItem = new ItemDetails(
                        "East Coast Park","","","",
                        "Key landmarks", 284090900, 92274552);

                landmarkStore.addLandmark(firstItem);
            }

            firstItem = landmarkStore.findLandmark("Changi Airport");
            if (firstItem == null) {
                firstItem = new ItemDetails(
                        "Changi Airport","","","",
                        "Key landmarks", 284138045, 92221323);

                landmarkStore.addLandmark(firstItem);
            }

            firstItem = landmarkStore.findLandmark("Orchard");
            if (firstItem == null) {
                firstItem = new ItemDetails(
                        "Orchard","","","",
                        "Key landmarks", 283652588, 92271592);

                landmarkStore.addLandmark(firstItem);
            }

            firstItem = landmarkStore.findLandmark("Chinatown");
            if (firstItem == null) {
                firstItem = new ItemDetails(
                        "Chinatown","","","",
                        "Key landmarks", 283765240, 92159804);

                landmarkStore.addLandmark(firstItem);
            }

            firstItem = landmarkStore.findLandmark("Geylang");
            if (firstItem == null) {
                firstItem = new ItemDetails(
                        "Geylang","","","",
                        "Key landmarks", 283714326, 92257082);

                landmarkStore.addLandmark(firstItem);
            }

            firstItem = landmarkStore.findLandmark("Holland Village");
            if (firstItem == null) {
                firstItem = new ItemDetails(
                        "Holland Village","","","",
                        "Key landmarks", 283678667, 92246022);

                landmarkStore.addLandmark(firstItem);
            }

            firstItem = landmarkStore.findLandmark("Little India");
            if (firstItem == null) {
                firstItem = new ItemDetails(
                        "Little India","","","",
                        "Key landmarks", 283738894, 92249651);

                landmarkStore.addLandmark(firstItem);
            }

            firstItem = landmarkStore.findLandmark("Suntec City");
            if (firstItem == null) {
                firstItem = new ItemDetails(
                        "Suntec City","","","",
                        "Key landmarks", 283743564, 92263660);

                landmarkStore.addLandmark(firstItem);
            }

            firstItem = landmarkStore.findLandmark("Raffles City");
            if (firstItem == null) {
                firstItem = new ItemDetails(
                        "Raffles City","","","",
                        "Key landmarks", 283740719, 92262853);

                landmarkStore.addLandmark(firstItem);
            }

            firstItem = landmarkStore.findLandmark("Sentosa Island");
            if (firstItem == null) {
                firstItem = new ItemDetails(
                        "Sentosa Island","","","",
                        "Key landmarks", 283664137, 92185938);

                landmarkStore.addLandmark(firstItem);
            }

            // The store is saved once at the end, and only if no call above threw; a failure shows
            // a warning alert instead.
            landmarkStore.saveToRecordStore();

        } catch (Exception ex) {
            midlet.getDisplay().setCurrent(createErrorAlert(ex.getMessage()));
        }

    }

    public final void showTouristMenu() {

        try {

            // contentLoader and currencyRates are replaced on every call, but touristMenu is built
            // only once, with the instances from that first call; Cancel for codes 112 and 101
            // reaches them through touristMenu, not through these fields.
            contentLoader = new ContentLoader();

            currencyRates = new CurrencyRates();

            if (touristMenu == null) {
                touristMenu = new TouristMenu(contentLoader, this, currencyRates);
            }

            getDisplay2().setCurrent(touristMenu.getMenuList());

        } catch (Exception ex) {
            midlet.getDisplay().setCurrent(createErrorAlert(ex.getMessage()));
        }

    }

    public final void showNews() {

        try {

            // The weather store is rebuilt and loaded here too. newsMenu is rebuilt on every call
            // with a new feed loader, which Cancel code 106 closes through the rssFeedLoader
            // field.
            weatherStore = new WeatherStore();
            weatherStore.loadAll();

            rssFeedLoader = new RssFeedLoader();

            newsMenu = null;
            newsMenu = new NewsMenu(this, rssFeedLoader);

            getDisplay2().setCurrent(newsMenu.getMainList());



        } catch (Exception ex) {
            midlet.getDisplay().setCurrent(createErrorAlert(ex.getMessage()));
        }

    }
    public final void showWeather() {

        try {

            // weatherStore, which Cancel codes 104 and 105 use, is rebuilt and loaded on every
            // call, and so is the navigator.
            weatherStore = new WeatherStore();
            weatherStore.loadAll();

            screenNavigator = null;
            screenNavigator = new ScreenNavigator(weatherStore,this);

            getDisplay2().setCurrent(screenNavigator.getScreen());
            // screenNavigator.show() runs only once its screen is current: this thread polls every
            // millisecond, then waits another 500 ms before calling it.
            new Thread() {

                public void run() {//wait until the screen is shown, then start it

                    while(!getDisplay2().getCurrent().equals(screenNavigator.screen)){
                        try{
                            sleep(1);
                    }catch(Exception ex){

                    }
                }
                try{
                    sleep(500);
                }catch(Exception ex){}
                screenNavigator.show();
            }
        }.start();

        } catch (Exception ex) {
            midlet.getDisplay().setCurrent(createErrorAlert(ex.getMessage()));
        }


    }
        public final void showEvents() {

        try {

            // rssFeedLoader and eventClient are new on every call, but eventBrowser keeps the
            // client from its first creation, while Cancel code 120 closes the client held in the
            // field.
            rssFeedLoader = new RssFeedLoader();

            eventClient = new EventClient();


            if (eventBrowser == null) {
        eventBrowser = new EventBrowser(this, eventClient);
            }

            getDisplay2().setCurrent(eventBrowser.buildMenuList());

        } catch (Exception ex) {
            midlet.getDisplay().setCurrent(createErrorAlert(ex.getMessage()));
        }

    }

    public final void showTransport() {

        try {

            // Each call replaces the three clients, while transportScreen keeps the ones from its
            // first creation; Cancel codes 107 and 128 disconnect the flightDataClient field.
            flightDataClient = new FlightDataClient();
            conciergeClient = new ConciergeClient();
            contentLoader = new ContentLoader();

            if (transportScreen == null) {
                transportScreen = new TransportScreen(flightDataClient, this, conciergeClient,
                        "5000", contentLoader);
            }

            getDisplay2().setCurrent(transportScreen.getMainMenu());

        } catch (Exception ex) {
            midlet.getDisplay().setCurrent(createErrorAlert(ex.getMessage()));
        }

    }

    public final void showFoodCategories(){

        // Requires remoteFormLoader to hold a loaded form, which fetchPreferences ensures before
        // calling this.
        formController = new FormController(this);
        formController.addSearchCommands(remoteFormLoader.screen, remoteFormLoader.fieldTypes);
        getDisplay2().setCurrent(formController.createScreen("food"));

    }
    public final void loadCategory(final String category) {

        try {

            // A new store, client and browser are made for each category request.
            listingStore = new ListingStore();
            conciergeClient = new ConciergeClient();

            promotionBrowser = new PromotionBrowser(listingStore, this, category, conciergeClient);

            // Without the stored flag the merchants are downloaded first. An empty list replaces
            // the menu so that the worker's wait ends, and the store reports its progress to this
            // controller through onProgress.
            if(!listingStore.hasStoredFlag(category)){
                List emptyList = new List("", Choice.IMPLICIT, new String[0], new Image[0]);
                getDisplay2().setCurrent(emptyList);
                listingStore.progressListener = this;
            new Thread() {//Using listener thread for listing

                public void run() {
                    waitForScreenChange(menuCanvas);
                    try {

                        // The connecting gauge is dropped and progressAlert cleared, so the first
                        // onProgress call builds a gauge alert sized to the page count.
                        resetProgressGauge();
                        // 201 for Wine & Dine and 202 for any other category select the listing
                        // cancel handling in the progressAlert branch.
                        pendingAction = (category.compareTo("Wine & Dine") == 0)
                                        ? 201
                                        : 202;

                        progressAlert = null;
                        System.out.println("preload content is done+"+pendingAction);
                        listingStore.loadMerchantsResource();

                        System.out.println("preload content is done");
                        // Both category flags are set after one load, so either category then
                        // takes the stored path.
                        listingStore.writeFlag(true,"Wine & Dine");
                        listingStore.writeFlag(true,"Shopping");
                        System.out.println("done");

                        getDisplay2().setCurrent(promotionBrowser.buildRegionMenu(category));
                    } catch(NullPointerException npe){
                    } catch (Exception ex) {
                        // Other failures show a warning over the menu canvas and reset the
                        // browser, while a NullPointerException ends the thread with no alert.
                        midlet.getDisplay().setCurrent(createErrorAlert(
                            ex.getMessage()), menuCanvas);
                        promotionBrowser.resetState();
                    }
                }
            }.start();

            }else{
            // With the flag set, the region menu shows at once; a background thread waits until
            // the menu canvas is gone, then calls checkForUpdate.
            getDisplay2().setCurrent(promotionBrowser.buildRegionMenu(category)); 
            System.out.println("Start thread ");

            new Thread() {//Using listener thread for listing

                public void run() {
                    waitForScreenChange(menuCanvas);
                    promotionBrowser.checkForUpdate();
                }}.start();



            }

        } catch (Exception ex) {
            midlet.getDisplay().setCurrent(createErrorAlert(ex.getMessage()),menuCanvas);
        }
    }

    /**
     * Opens a search form for the choice group on which the Search command was invoked.
     * @param c
     * @param item
     */
    public final void commandAction(Command c, Item item){

        // The current screen is cast to Form. The loop finds the item's index, which
        // ChoiceSearchForm receives along with the group and the screen to return to.
        if(c == searchCommand){
            for(int i=0; i<((Form)getDisplay2().getCurrent()).size() ; i++){
                if(((Form)getDisplay2().getCurrent()).get(i).equals(item)){
            ChoiceSearchForm chs = new ChoiceSearchForm((ChoiceGroup)item,getDisplay2().getCurrent(),i,this);
            getDisplay2().setCurrent(chs);

                }
            }
        }
    }
//Helper
//=====Render the static application components=======


    private String readResource(String resourceName) throws Exception {

        // Each byte becomes one char, so the text is read as single-byte characters and not
        // decoded as UTF-8. A missing resource gives a null stream, and its NullPointerException
        // is not an IOException, so it passes out unwrapped.
        StringBuffer sb = new StringBuffer();
        InputStream in = null;

        try {
            in = this.getClass().getResourceAsStream(resourceName);
            int ch;
            while ((ch = in.read()) != -1) {
                sb.append((char) ch);
            }
            in.close();

        } catch (IOException ex) {
            throw new Exception("Resource file " + resourceName + " cannot be loaded");
        }

        return sb.toString();
    }

    public final void exitApp() {

        midlet.quit();

    }

    public final void openUrl(String url) throws ConnectionNotFoundException {
        // A ConnectionNotFoundException from platformRequest reaches the caller.
        midlet.platformRequest(url);


    }
    //=================================
    public final void commandAction(Command command, Displayable displayable) {

        // Routes each command by the displayable that raised it, compared by identity with the
        // fields; a displayable that matches no field is ignored.
        System.out.println("CANCELL@MAINDC");

        if (displayable == this.welcomeAlert) {

            // Skip this time shows the main menu without saving anything; Skip always also stores
            // setupDone, so later starts go straight to the menu.
            if (command == this.skipOnceCommand) {

                showMainScreen();

            } else if (command == this.nextCommand) {

                getDisplay2().setCurrent(createLoginForm());
                currentScreen = getDisplay2().getCurrent();

            } else if (command == this.skipAlwaysCommand) {

                try {
                    hotelWizard.setupDone = true;
                    hotelWizard.saveToStore();
                    showMainScreen();
                } catch (Exception ex) {
                    midlet.getDisplay().setCurrent(createErrorAlert(
                            ex.getMessage()));
                }

            }

        } else if (displayable == this.loginForm) {

            if (command == this.signUpCommand) {

                        // The login form is recorded before the connecting alert replaces it,
                        // because fetchRegistrationForm waits for that replacement.
                        currentScreen = getDisplay2().getCurrent();
                        midlet.getDisplay().setCurrent(getConnectingAlert());
                        fetchRegistrationForm();

            } else if (command == this.skipOnceCommand) {

                        showMainScreen();

            } else if (command == this.nextCommand) {

                        // Passing null categories works because hotel is false.
                        startLogin(false, null);

            } else if (command == this.skipAlwaysCommand) {
                                    try {
                        hotelWizard.setupDone = true;
                        hotelWizard.saveToStore();
                        showMainScreen();
                    } catch (Exception ex) {

                        midlet.getDisplay().setCurrent(createErrorAlert(
                            ex.getMessage()));

                    }
            }

        } else if (displayable == this.registrationForm) {

            // This branch serves both forms held in registrationForm: Exit and Next come from the
            // terms form, Sign Up and Cancel from the registration form.
            if (command == this.exitCommand) {

                exitApp();

            } else if (command == this.signUpCommand) {

                currentScreen = registrationForm;
                submitRegistration();

            } else if (command == this.cancelCommand) {

                // Dropping the username field makes the new login form refill it from the install
                // attribute or the stored setting. Within this branch displayable is
                // registrationForm, so the first case runs.
                usernameField = null;
                if (displayable.equals(registrationForm)) {
                    getDisplay2().setCurrent(createLoginForm());
                } else {
                    if(pendingAction == 99
                    ){
                        getDisplay2().setCurrent(createLoginForm());
                    }
                }
            } else if (command == this.nextCommand) {

                // Reads the checkbox at index 1 of the terms form; with no selection a warning is
                // shown over that form.
                ChoiceGroup agreeGroup = (ChoiceGroup) registrationForm.get(1);
                boolean[] selection = new boolean[1];

                agreeGroup.getSelectedFlags(selection);
                currentScreen = registrationForm;

                if (!selection[0]) { // has not agreed
                    midlet.getDisplay().setCurrent(createErrorAlert(
                            "Please accept the Terms of Use"),
                            currentScreen);
                } else {//Agreed to terms and conditions

                    // The terms form is only built when eulaRequired was true, so acceptance is
                    // stored as eulaAccepted 1 and start-up continues with showNextScreen.
                    if(!eulaRequired){
                        currentScreen = getDisplay2().getCurrent();
                        midlet.getDisplay().setCurrent(getConnectingAlert());
                        fetchRegistrationForm();
                    }else{

                        try {

        userState.eulaAccepted = 1;

                            System.out.println("needs update? "+userState.needsUpdate);

                            saveUserState();

                        } catch (Exception ex) {}
                        try {
                            showNextScreen();
                        } catch (Exception ex) {
                            midlet.getDisplay().setCurrent(
                                    createErrorAlert(ex.getMessage()));
                        }
                    }
                }

            }

        } else if (displayable == this.errorAlert) {

            // Only modal message alerts reach this branch, since only they get this listener. With
            // code 10, "Invalid username" returns to a new login form; an unsupported hotel or no
            // pending cancel leads to the main screen, and anything else to a new login form. Code
            // 100, after "Setup completed", opens the main screen.
            if (errorCode == 10) {
                if (errorAlert.getString().equals("Invalid username")){
                    getDisplay2().setCurrent(createLoginForm());
                } else {
                    if(errorAlert.getString().equals("Your hotel is not supported") ||
                        cancelRequested==0){
                        showMainScreen();
                    }else{
                        getDisplay2().setCurrent(createLoginForm());
                    }

                }

            } else if (errorCode == 100) {
                showMainScreen();
            }
            // cancelRequested is cleared whenever a modal message is acknowledged.
            cancelRequested=0;
        } else if (displayable == this.connectingAlert) {

            // Cancel closes the connection of the operation named by pendingAction and sets
            // cancelRequested first, so the worker's failure is handled as a cancel; the user then
            // sees a warning followed by a fresh login form.
            if (command == this.cancelCommand) {

                try {

                    if (pendingAction == 110) {


                        cancelRequested=1;
                        registrationClient.closeConnection();



                    } else if (pendingAction == 111) {


                        cancelRequested=1;
                        registrationClient.closeConnection();



                    } else if (pendingAction == 103) {


                        cancelRequested=1;
                        hotelWizard.closeConnection();


                    }


                    usernameField = null;
                    midlet.getDisplay().setCurrent(createErrorAlert(
                        "You have cancelled this action."), createLoginForm());

                } catch (Exception ex) {
                    midlet.getDisplay().setCurrent(createErrorAlert(ex.getMessage()));
                }

            }

        } else if (displayable == this.progressAlert) {

            System.out.println("progressAlert....");
            // Most codes set cancelRequested and close or disconnect the matching client for the
            // worker to notice. Code 102 quits the MIDlet instead, 104 and 105 call weatherStore's
            // refresh methods, and 110 only sets the flag.
            if (command == this.cancelCommand) {

                System.out.println("cancellConnection?"+pendingAction);

                try {

                    if (pendingAction == 110) {

                        cancelRequested=1;


                    } else if (pendingAction == 112) {

                        cancelRequested=1;
                        TouristMenu.getTouristData(touristMenu).close();

                    } else if (pendingAction == 101) {

                        cancelRequested=1;
                        TouristMenu.getCurrencyRates(touristMenu).disconnect();

                    } else if (pendingAction == 104) {

                        cancelRequested=1;
                        weatherStore.refreshLocations("CITY","singapore");

                    } else if (pendingAction == 105) {

                        cancelRequested=1;
                        weatherStore.refresh();

                    } else if (pendingAction == 100) {

                        cancelRequested=1;
                        conciergeClient.close();
                        yellowPagesClient.disconnect();

                    } else if (pendingAction == 108) {

                        cancelRequested=1;
                        conciergeClient.close();

                    } else if (pendingAction == 109) {

                        cancelRequested=1;
                        conciergeClient.close();

                    } else if (pendingAction == 102) {

                        midlet.quit();

                    } else if (pendingAction == 106) {
                        cancelRequested=1;
                        rssFeedLoader.close();

                    } else if (pendingAction == 107 || pendingAction == 128) {
                        cancelRequested=1;
                        flightDataClient.disconnect();

                    } else if (pendingAction == 120) {
                        cancelRequested=1;
                        eventClient.close();

                    }else if (pendingAction == 121) {
                        cancelRequested=1;
                        conciergeClient.close();

                    }  else if (pendingAction == 122) {
                        cancelRequested=1;
                        listingStore.closeConnection();

                    } else if (pendingAction == 200) {
                        cancelRequested=1;
                        smsSender.close();

                    } else if (pendingAction == 201) {
                        // For 201 and 202 the listing stores are closed, the index is marked as
                        // not loaded, the category picked by listingStore.categoryCode is reset,
                        // and a timed Cancelled alert returns to the menu canvas.
                        listingStore.closeStores();
                        listingStore.indexLoaded = false;

                        listingStore.resetCategory((listingStore.categoryCode == 201) ?
                            "Wine & Dine" : "Shopping");
                        promotionBrowser.resetState();
                        midlet.getDisplay().setCurrent(createMessageAlert("Cancelled",null),
                            menuCanvas);
                        cancelRequested=1;

                    } else if (pendingAction == 202) {
                        listingStore.closeStores();
                        listingStore.indexLoaded = false;

                        listingStore.resetCategory((listingStore.categoryCode == 201) ?
                            "Wine & Dine" : "Shopping");
                        promotionBrowser.resetState();
                        midlet.getDisplay().setCurrent(createMessageAlert("Cancelled",null),
                            menuCanvas);
                        cancelRequested=1;

                    }


                } catch (Exception ex) {
                    midlet.getDisplay().setCurrent(createErrorAlert(ex.getMessage()));
                }

            }

        } else if (displayable == this.infoAlert) {

            if (command == this.closeCommand) {
                //This will close the midlet
                midlet.quit();

            }

        }

    }

    // MicroEmulator shows a screen from its event queue but an alert at once: an alert shown over the
    // screen that replaces this one (the main menu, or a wizard form under its progress alert) waits until that screen is shown
    private void waitForScreenChange(Displayable screen) {
        // Busy-waits with 1 ms sleeps while screen is still current; if the screen is never
        // replaced, the calling thread stays here.
        while(getDisplay2().getCurrent() == screen){
            try{
                Thread.sleep(1);
            }catch(Exception ex){}
        }
    }

    // MicroEmulator 2.0.4 refuses every gauge as an Alert's indicator: the alert then shows its text alone
    private static void setIndicator(Alert alert, Gauge gauge) {
        try {
            alert.setIndicator(gauge);
        } catch (IllegalArgumentException ex) {
        }
    }

    /**
     * Called by ListingStore during the merchant download. The first call, with progressAlert
     * null, shows a gauge alert sized to pageCount over the menu canvas; percent -1 switches to an
     * indeterminate refresh alert; any other call updates the text unless it reads
     * "Downloading...". Every call then moves the gauge to position: for example, percent 40,
     * position 2 and pageCount 5 show "Listing merchants...40%" with the bar at 2 of 5.
     */
    public void onProgress(int percent, int position, int pageCount) throws Exception {

        if (progressAlert == null) {

            final Alert alert = createGaugeAlert("Listing merchants..." + percent + "%", pageCount);
            midlet.getDisplay().setCurrent(alert, menuCanvas);


        } else if (percent == -1) {

            midlet.getDisplay().setCurrent(createIndeterminateAlert("Please wait. Refreshing screen.."), menuCanvas);
        } else {
            if (!progressAlert.getString().equals("Downloading...")) {
                setProgressText("Listing merchants..." + percent + "%");
            }

        }
        // Once position equals pageCount, updateProgress removes the Cancel command.
        updateProgress(position, pageCount);
    }
}
