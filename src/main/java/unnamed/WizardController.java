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

public final class WizardController implements CommandListener, ItemCommandListener, ProgressListener{

    // Application properties
    public String appName      = "";
    public String appVersion   = "";
    public String appVendor    = "";
    public String appInfoUrl   = "";

    private int errorCode = 0;
    private boolean paused = false;

    public Alert progressAlert;
    private Alert warningAlert;
    private Alert infoAlert;
    private Gauge indeterminateGauge;
    public Alert connectingAlert;
    public Gauge infoGauge;
    private Gauge progressGauge;
    private WeatherStore locationModel;
    private ConciergeClient sessionState;
    private ContentLoader settingsModel;
    private LandmarkStore landmarkStore;
    private CurrencyRates nameModel;

    private HotelWizard accountManager = null;
    private FoodWizard setupData;
    private RemoteFormLoader serverRequest;
    private RssFeedLoader preferences;
    private FlightDataClient notifier;
    private RegistrationClient serverConnection;
    private SmsSender registrationTask;
    private YellowPagesClient registrationApi;
    private EventClient cityFilter;
    private ListingStore merchantList;
    private EventBrowser searchScreen;
    private TouristMenu categoryScreen;
    private BookmarkUi screenBuilder;
    private SearchController catalogScreen;
    private TransportScreen progressScreen;
    private NewsMenu preloadHelper;
    private ScreenNavigator tourScreen;
    private PromotionBrowser categoryLoader;
    private Form registrationForm;
    private MenuScreen setupScreen;
    private FormController mapController = null;
    public MenuCanvas mapCanvas;

    private Form loginForm;
    private Alert errorAlert,  welcomeAlert;
    private TextField usernameField;
    private Command okCommand, skipAlwaysCommand, skipOnceCommand,
    nextCommand, cancelCommand, closeCommand, signUpCommand, searchCommand,exitCommand;

    private RegistrationForm registrationFormData;

    private DigitalConcierge midlet;
    public int pendingAction;
    public int cancelRequested = 0;
    public int screenWidth;
    public int screenHeight;
    private Displayable currentScreen;
    public String eulaText;
    public boolean eulaRequired;

    public CounterSet userState = null;

    //-------------------------------------------------------
    //Constructor
    //-------------------------------------------------------
    public WizardController(DigitalConcierge midlet) {
        this.midlet = midlet;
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
        showInitialScreen();

    }
    //-------------------------------------------------------
    //Convenience methods

    public final Display getDisplay2(){
        return (Display.getDisplay(midlet));
    }

    //Generic methods
    public final void startRegistrationTask(MenuScreen mipcScreen,
        String username, String password, boolean agree, String numbers) {
        registrationTask = new SmsSender(mipcScreen, username,
                               password, agree, numbers);
        new Thread(registrationTask).start();
    }
    //-------------------------------------------------------
    //Show the initial screen: EULA, WizardEntry page or Main screen
    //-------------------------------------------------------
    private void showInitialScreen() {

        try {

            if (accountManager == null) {
                accountManager = new HotelWizard();
                setupData = new FoodWizard();
                //Load the EULA text first
                eulaText = readResource("/Registration/EULA.txt");
            }

            midlet.loadingScreen.tickPending = true;

            // A throwaway canvas is used to find the screen size
            ImageViewCanvas dcCanvas1 = new ImageViewCanvas(null, "");
            screenWidth = dcCanvas1.getWidth();
            screenHeight = dcCanvas1.getHeight();

            eulaRequired = isFirstRun();
            if (eulaRequired) {//EULA not agreed

                ChoiceGroup agreeGroup;

                registrationForm = new Form(appName);

                StringItem textFld = new StringItem(eulaText,"");
                registrationForm.append(textFld);

                agreeGroup = new ChoiceGroup("", Choice.MULTIPLE);
                agreeGroup.append("I agree", null);
                registrationForm.append(agreeGroup);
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
            midlet.getDisplay().setCurrent(createErrorAlert(ex.getMessage()));
        }

    }

    private void showNextScreen() throws Exception {

        if (!accountManager.setupDone) {
            if (midlet.loadingScreen.setProgress(midlet.loadingScreen.maxProgress)) {
                midlet.getDisplay().setCurrent(createWelcomeAlert());

            }
        } else {//Wizard configured. Main app screen
            accountManager = null;
            {
                if (midlet.loadingScreen.setProgress(midlet.loadingScreen.maxProgress)) {
                    showMainScreen();
                }
            }
        }

    }

    public final void saveUserState() throws Exception {

        try {
            RecordStore.deleteRecordStore(Constants.settingsKey);
        } catch (Exception ex) {}

        RecordStore recordStore = RecordStore.openRecordStore(Constants.settingsKey,true);


       ByteArrayOutputStream bytesInputStream = new ByteArrayOutputStream();
       DataOutputStream os = new DataOutputStream(bytesInputStream);
       os.write(userState.third);

       os.write(userState.second);

       os.write(userState.first);

      byte[] byteInputData = bytesInputStream.toByteArray();
      recordStore.addRecord(byteInputData, 0, byteInputData.length);

      recordStore.closeRecordStore();
    }

    private void loadUserState() {
        RecordStore store;
        try {
            store = RecordStore.openRecordStore(Constants.settingsKey, true);
            if(store.getNumRecords()>0){
                RecordEnumeration re = store.enumerateRecords(null, null, false);
                while (re.hasNextElement()) {

                    byte[] stateData = re.nextRecord();
                    DataInputStream mDataInputStream = new DataInputStream(new ByteArrayInputStream(stateData));
                    userState = new CounterSet();
                    userState.third = mDataInputStream.read();
                    userState.second = mDataInputStream.read();
                    userState.first = mDataInputStream.read();
                }

            }else{
                //Create the state model
                userState = new CounterSet();
                
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }

    }

    private boolean isFirstRun() {
        //The EULA still has to be accepted while the stored flag is 0
        loadUserState();

        if(userState.first == 0){
            return true;
        } else {
            return false;
        }

    }

    //-------------------------------------------------------
    //Return commands when needed
    //-------------------------------------------------------
    private Command getLabelCommand(String label) {
        if (okCommand == null) {
            okCommand = new Command(label, Command.OK, 1);
        }
        return okCommand;
    }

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
        locationModel = null;
        sessionState = null;
        settingsModel = null;
        landmarkStore = null;
        nameModel = null;
        accountManager = null;
        setupData = null;
        preferences = null;
        notifier = null;
        registrationApi = null;
        cityFilter = null;
        merchantList = null;
        loginForm = null;
        usernameField = null;
        searchScreen = null;
        categoryScreen = null;
        screenBuilder = null;
        catalogScreen = null;
        progressScreen = null;
        preloadHelper = null;
        categoryLoader = null;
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
    
    public final MenuCanvas getMapCanvas(){
        if (mapCanvas == null){
            mapCanvas = new MenuCanvas();
        }
        mapCanvas.setCommandListener(this);
        mapCanvas.navigator = this;
        mapCanvas.setFullScreenMode(true);
        return mapCanvas;
    }
    
    public final void showSetupScreen(){
        setupScreen = new MenuScreen(this);
        midlet.getDisplay().setCurrent(setupScreen.menuList);
    }
    
    private void showMainScreen(){

        try {
            getDisplay2().setCurrent(getMapCanvas());

        } catch (Exception ex) {
            midlet.getDisplay().setCurrent(createErrorAlert(ex.getMessage()));
        }

        midlet.isLoaded = true;
    }

    private Alert createMessageAlert(String message, String solicitationMessage) {

        Alert newAlert = this.errorAlert;
        errorAlert = null;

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
        newAlert = errorAlert;
        return newAlert;
    }

    private Alert createWelcomeAlert() {
        Alert newWelcomeAlert = welcomeAlert;
        welcomeAlert = null;

        if (welcomeAlert == null) {

            welcomeAlert = new Alert("Welcome",
                    "This wizard will configure your " + appName + " application. " + "A connection will be required.", null, null);

            welcomeAlert.addCommand(getSkipOnceCommand());
            welcomeAlert.addCommand(getSkipAlwaysCommand());
            welcomeAlert.addCommand(getNextCommand());
            welcomeAlert.setCommandListener(this);

        }
        midlet.isLoaded = true;
        newWelcomeAlert = welcomeAlert;
        return newWelcomeAlert;
    }

    public final Alert createIndeterminateAlert(String statusMessage) {
        Alert mIndeterminateAlert = progressAlert;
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
        mIndeterminateAlert = progressAlert;
        return mIndeterminateAlert;

    }

    private Alert createGaugeAlert(String statusMessage,
            int maxValue) {
        Alert mProgressAlert = progressAlert;
        progressAlert = null;
        indeterminateGauge = null;

        if (progressAlert == null) {
            indeterminateGauge = new Gauge(null, false,
                    maxValue, Gauge.INCREMENTAL_UPDATING);
            progressAlert = new Alert(null, statusMessage, null, null);
            setIndicator(progressAlert, indeterminateGauge);
            progressAlert.addCommand(getCancelCommand());
            progressAlert.setCommandListener(this);
            progressAlert.setTimeout(Alert.FOREVER); //This is important!
        }
        mProgressAlert = progressAlert;
        return mProgressAlert;

    }

    public final Alert getConnectingAlert() {
        Alert mProgressAlert = connectingAlert;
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

        if (paused) {
            connectingAlert.setIndicator(null);
            setIndicator(connectingAlert, indeterminateGauge);
            String title = "1/4 : Connecting...";
            connectingAlert.setString(title);
        }

        mProgressAlert = connectingAlert;
        return mProgressAlert;

    }

    public final Alert createErrorAlert(String message) {
        Alert newErrorAlert = warningAlert;
        warningAlert = null;

        if (warningAlert == null) {

            if (message == null || message.equalsIgnoreCase("information")) {
                message = "Unable to connect, please try again";
            }

            warningAlert = new Alert("", message, null, AlertType.WARNING);
            warningAlert.setTimeout(3000);
        }
        newErrorAlert = warningAlert;
        return newErrorAlert;

    }
    //===============================
    //=========App Wizard============
    //===============================
    private void fetchPreferences() {

        try {
            updateStatus(progressGauge.getValue() + 3,
                    "Getting preferences...");

            new Thread() {

                public void run() {
                    try {

                        serverRequest = new RemoteFormLoader();
                        serverRequest.fetchForm("http://api-server.example",
                                "/api/registration/getPreferences.php");
                        if(serverRequest.dataLoaded){ //getting form ok
                                if(serverRequest.errorMessage != null){

                                    currentScreen = loginForm;
                                    midlet.getDisplay().setCurrent(
                                            createErrorAlert("Error in request: "
                                                +serverRequest.errorMessage), currentScreen);

                                } else {
                                    updateStatus(progressGauge.getValue() + 3,
                                            "Populating screen...");
                                    serverRequest.saveSelections();
                                    showFoodCategories();

                                }
                        } else {  midlet.getDisplay().setCurrent(createErrorAlert("Unable to connect, please try again"));
                        }

                    } catch (Exception ex) {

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
            pendingAction = 111;

            new Thread() {

                public void run() {
                    try {

                        String postData = serverConnection.buildRegistrationQuery(registrationForm);
                        midlet.getDisplay().setCurrent(getConnectingAlert());
                        waitForScreenChange(currentScreen);
                        updateStatus(progressGauge.getValue() + 3,
                                "Submitting registration form...");

                        if (!postData.equals("")){
                            serverConnection.query = postData;
                            serverConnection.sendRequest(
                                    "http://api-server.example",
                                    "/api/registration/registerUser.php?",
                                    (byte) 1);

                        }

                        updateStatus(progressGauge.getValue() + 3,
                                "Connecting to server...");
                        if (!serverConnection.success) {
                            throw new Exception("Connection failed @ Registration Wizard setup");
                        }

                        if(serverConnection.errorMessage != null){

                            midlet.getDisplay().setCurrent(
                                createErrorAlert(serverConnection.errorMessage),
                                    currentScreen);
                                
                        } else {

                            updateStatus(progressGauge.getValue() + 3,
                                "Refreshing screen...");
                            serverConnection.saveToRecordStore("UserSettingsDB");
                            fetchPreferences();

                        }

                    } catch (Exception ex) {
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

            pendingAction = 110;
             new Thread() {

                public void run() {

                    try {
                        serverConnection = new RegistrationClient(appName);
                        waitForScreenChange(currentScreen);
                        updateStatus(progressGauge.getValue() + 3,
                            "2/4 : Retrieving registration form...");
                        //Setup registration api

                        serverConnection.query =
                                "account=YOUR_CLIENT_ACCOUNT";
                        serverConnection.sendRequest(
                                "http://api-server.example",
                                   "/api/registration/getDynamicRegistrationData.php?",
                                (byte) 0);

                        if (!serverConnection.success) {
                            throw new Exception("Connection failed @ Registration Wizard setup");
                        }
                        if (serverConnection.errorMessage == null) {//header ok

                            updateStatus(progressGauge.getValue() + 3,
                                "3/4 : Populating Screen...");
                            registrationFormData = serverConnection.getSession();

                            updateStatus(progressGauge.getValue() + 3,
                                "4/4 : Refreshing page...");

                            getDisplay2().setCurrent(
                                    buildRegistrationForm(registrationFormData));

                        } else {

                            midlet.getDisplay().setCurrent(createErrorAlert(serverConnection.errorMessage),
                                    currentScreen);
                        }
                    } catch (Exception ex) {
                        // a cancelled request was already answered by the Cancel
                        if (cancelRequested == 1) {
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

    public final Form buildRegistrationForm(RegistrationForm regForm) {

        registrationForm = new Form("Registration");
        usernameField = regForm.usernameField;
        registrationForm.append(usernameField);
        registrationForm.append(regForm.passwordField);
        registrationForm.append(regForm.confirmPasswordField);
        registrationForm.append(regForm.emailField);
        registrationForm.append(regForm.mobileField);
        registrationForm.append(regForm.mobileModelGroup);
        ((Item) regForm.mobileModelGroup).addCommand(getSearchCommand());
        ((Item) regForm.mobileModelGroup).setItemCommandListener(this);
        registrationForm.append(regForm.countryGroup);
        ((Item) regForm.countryGroup).addCommand(getSearchCommand());
        ((Item) regForm.countryGroup).setItemCommandListener(this);
        registrationForm.append(regForm.purposeGroup);
        registrationForm.append(regForm.knowAboutGroup);
        registrationForm.addCommand(getSignUpCommand());
        registrationForm.addCommand(getCancelCommand());
        registrationForm.setCommandListener(this);
        currentScreen = registrationForm;
        return registrationForm;
    }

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

        if (usernameField == null) {
            usernameField = new TextField("Username", null, 120, TextField.ANY);

            //1. Fetch from installnotify
            String installNotify = midlet.getAppProperty("MIDlet-Install-Notify");
            String username = "";
            if (installNotify != null) {
                int end = installNotify.indexOf("&", 0);
                username = installNotify.substring(installNotify.indexOf("=", 0)+ 1, end < 0 ? installNotify.length() : end);
            }

            //2. Fetch from local store
            try {
            if (username.length() == 0){
                username = midlet.loadSettingRMS();
            }
            } catch(Exception ex) {}

            usernameField.setString(username);

        }

        return usernameField;

    }

    public final void setProgressText(String message) {

        progressAlert.setString(message);

    }

    public final void resetProgressGauge() {
        //The next updateProgress call creates a fresh gauge
        progressGauge = null;

    }

    public final void updateProgress(int value, int maxValue) {

        if (progressGauge == null) {
            progressGauge = new Gauge(null,
                    false, maxValue, 0);
            setIndicator(progressAlert, progressGauge);
        }

        if (value == maxValue) {
            progressAlert.removeCommand(getCancelCommand());
        }

        progressGauge.setValue(value);

    }

    //Update both alert and gauge
    private void updateStatus(int value, String title) {

        if (!paused) {

            if (title.equals("2/4 : Retrieving user information...")) {

                connectingAlert.setIndicator(null);
                setIndicator(connectingAlert, progressGauge);
            }

            progressGauge.setValue(value);

            connectingAlert.setString(title);

        }
    }

    public static void saveSettingString(String recordName,
            String recordData) throws Exception {
        RecordStore recordStore = null;

         try {
            try {
                recordStore = RecordStore.openRecordStore(recordName, true);
            } catch (Exception ex) {
            }
            try {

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

            ByteArrayOutputStream bytesInputStream = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(bytesInputStream);
            dataOut.writeUTF(recordData);
            byte[] byteInputData = bytesInputStream.toByteArray();
            recordStore.addRecord(byteInputData, 0, byteInputData.length);

        } catch (RecordStoreNotFoundException ex) {
            throw new Exception(ex.getMessage());
        } catch (RecordStoreException ex) {
            throw new Exception(ex.getMessage());
        } catch (Exception e) {
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreException ex) {
                throw new Exception(ex.getMessage());
            }
        }

    }

    public final void startLogin(final boolean hotel, final Vector[] hotelCategory) {

        try {

            //1. Validate that the login credentials are not empty
            if (hotel == false && (usernameField.getString().compareTo("") == 0 ||
                    usernameField.getString().equals(null))) {
                errorCode = 10;
                throw new Exception("Invalid username");
            }

            //2. If all data are correct, login

            final Displayable form = getDisplay2().getCurrent();
            midlet.getDisplay().setCurrent(getConnectingAlert());
            pendingAction = 103;

            new Thread() {

                public void run() {
                    try {
                        waitForScreenChange(form);

                        //If it is a hotel login, overwrite the preferences from
                        //the dialog
                        if (hotel)
                        {
                        setupData.defaultPreferences = hotelCategory[0];
                        }

                        setupData.setupFoodWizard(usernameField.getString(), hotel);

                        paused = false;
                        // Retrieve user information
                        updateStatus(progressGauge.getValue() +
                            3, "2/4 : Retrieving user information...");

                        boolean hotelLoaded = false; // check if the hotel was loaded.
                        
                        if (hotel)
                        {
                            
                            if (hotelCategory[1].elementAt(0).toString().toLowerCase().compareTo("other") ==0)
                            {
                                throw new Exception("Your hotel is not supported");
                            }else{
                                hotelLoaded = accountManager.setupHotelWizard(usernameField.getString(),
                                        hotelCategory[1].elementAt(0).toString(), screenWidth, screenHeight, hotel);
                        }
                        
                        }
                        else
                            hotelLoaded = accountManager.setupHotelWizard(usernameField.getString(),
                                    "", screenWidth, screenHeight, hotel);

                        updateStatus(progressGauge.getValue() +
                            3, "3/4 : Customising application...");
                        //Customise individual components

                        if (landmarkStore == null) {
                            landmarkStore = new LandmarkStore();
                        }

                        if (hotelLoaded) {
                            //Add the hotel itself
                            landmarkStore.addLandmark(accountManager.hotel);
                            //Get list of Merchants nearby
                            Vector merchantsVector = accountManager.getNearbyPlaces(accountManager.hotel.width,
                                                         accountManager.hotel.height,
                                                         setupData.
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

                        ItemDetails firstItem = null;

                        firstItem = landmarkStore.findLandmark("Bugis");

                        if (firstItem == null) {
                            //preload key landmarks
                            seedLandmarks();
                        }
                        errorCode = 100;


                        midlet.getDisplay().setCurrent(
                                createMessageAlert("Setup completed", "success"),
                                loginForm);
                        landmarkStore.saveToRecordStore();

                        setupData.saveToStore();

                        saveSettingString("UserSettingsDB", usernameField.getString());


                    } catch (Exception ex) {//If fails, check if user clicked on cancel

                        errorCode = 10;

                        if (cancelRequested == 1) {
                            cancelRequested = 0;
                            midlet.getDisplay().setCurrent(
                                createMessageAlert("Cancelled", null),
                                loginForm);
                            try {
                                //Reset stepswizard cache
                                setupData.clearPreferences();
                                setupData.saveToStore();
                                //Reset Account Wizard Cache
                                accountManager.setupDone = false;
                                accountManager.saveToStore();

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
                            try {
                                setupData.saveToStore();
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

    public final void showMerchantCatalog() {

        try {
            if (sessionState == null) {
                sessionState = new ConciergeClient();
            }

            //Load landmarks
            if (landmarkStore == null) {
                landmarkStore = new LandmarkStore();
                landmarkStore.loadFromRecordStore();
            }

            ItemDetails firstItem = null;

            //Check if anything is loaded here and seed the app DB
            firstItem = landmarkStore.findLandmark("Bugis");

            if (firstItem == null) {
            //preload key landmarks
                seedLandmarks();
            }

            if (registrationApi == null) {
                registrationApi = new YellowPagesClient();
            }

            if (catalogScreen == null) {


                catalogScreen = new SearchController(registrationApi,
                        sessionState, setupData, landmarkStore, this);

            }

            getDisplay2().setCurrent(catalogScreen.getSearchMenu());

        } catch (Exception ex) {
            midlet.getDisplay().setCurrent(createErrorAlert(ex.getMessage()));
        }

    }

    public final void showSearchScreen() {

        try {

            //Load landmarks
            if (landmarkStore == null) {
                landmarkStore = new LandmarkStore();
                landmarkStore.loadFromRecordStore();
            }

            ItemDetails firstItem = null;

            //Check if anything is loaded here and seed the app DB
            firstItem = landmarkStore.findLandmark("Bugis");

            if (firstItem == null) {
            //preload key landmarks
                seedLandmarks();
            }

            if (sessionState == null) {
                sessionState = new ConciergeClient();
            }

            if (screenBuilder == null) {
                screenBuilder = new BookmarkUi(landmarkStore, this, sessionState);

            }

            getDisplay2().setCurrent(screenBuilder.loadBookmarks(0));


        } catch (Exception ex) {
            midlet.getDisplay().setCurrent(createErrorAlert(ex.getMessage()));
        }

    }

    //Makes sure the key landmarks exist in the landmark store
    public final void seedLandmarks() {
        try {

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

            landmarkStore.saveToRecordStore();

        } catch (Exception ex) {
            midlet.getDisplay().setCurrent(createErrorAlert(ex.getMessage()));
        }

    }

    public final void showCategoryMenu() {

        try {

            settingsModel = new ContentLoader();

            nameModel = new CurrencyRates();

            if (categoryScreen == null) {
                categoryScreen = new TouristMenu(settingsModel, this, nameModel);
            }

            getDisplay2().setCurrent(categoryScreen.getMenuList());

        } catch (Exception ex) {
            midlet.getDisplay().setCurrent(createErrorAlert(ex.getMessage()));
        }

    }

    public final void showPreferences() {

        try {

            locationModel = new WeatherStore();
            locationModel.loadAll();

            preferences = new RssFeedLoader();

            preloadHelper = null;
            preloadHelper = new NewsMenu(this, preferences);

            getDisplay2().setCurrent(preloadHelper.getMainList());



        } catch (Exception ex) {
            midlet.getDisplay().setCurrent(createErrorAlert(ex.getMessage()));
        }

    }
    public final void showSplash() {

        try {

            locationModel = new WeatherStore();
            locationModel.loadAll();

            tourScreen = null;
            tourScreen = new ScreenNavigator(locationModel,this);

            getDisplay2().setCurrent(tourScreen.getScreen());
            new Thread() {

                public void run() {//wait until the screen is shown, then start it

                    while(!getDisplay2().getCurrent().equals(tourScreen.screen)){
                        try{
                            sleep(1);
                    }catch(Exception ex){

                    }
                }
                try{
                    sleep(500);
                }catch(Exception ex){}
                tourScreen.show();
            }
        }.start();

        } catch (Exception ex) {
            midlet.getDisplay().setCurrent(createErrorAlert(ex.getMessage()));
        }


    }
        public final void showFilter() {

        try {

            preferences = new RssFeedLoader();

            cityFilter = new EventClient();


            if (searchScreen == null) {
        searchScreen = new EventBrowser(this, cityFilter);
            }

            getDisplay2().setCurrent(searchScreen.buildMenuList());

        } catch (Exception ex) {
            midlet.getDisplay().setCurrent(createErrorAlert(ex.getMessage()));
        }

    }

    public final void showTimedScreen() {

        try {

            notifier = new FlightDataClient();
            sessionState = new ConciergeClient();
            settingsModel = new ContentLoader();

            if (progressScreen == null) {
                progressScreen = new TransportScreen(notifier, this, sessionState,
                        "5000", settingsModel);
            }

            getDisplay2().setCurrent(progressScreen.getMainMenu());

        } catch (Exception ex) {
            midlet.getDisplay().setCurrent(createErrorAlert(ex.getMessage()));
        }

    }

    public final void showFoodCategories(){

        mapController = new FormController(this);
        mapController.addSearchCommands(serverRequest.screen, serverRequest.fieldTypes);
        getDisplay2().setCurrent(mapController.createScreen("food"));

    }
    public final void loadCategory(final String category) {

        try {

            merchantList = new ListingStore();
            sessionState = new ConciergeClient();

            categoryLoader = new PromotionBrowser(merchantList, this, category, sessionState);

            if(!merchantList.hasStoredFlag(category)){
                List por = new List("", Choice.IMPLICIT, new String[0], new Image[0]);
                getDisplay2().setCurrent(por);
                merchantList.progressListener = this;
            new Thread() {//Using listener thread for listing

                public void run() {
                    waitForScreenChange(mapCanvas);
                    try {

                        resetProgressGauge();
                        pendingAction = (category.compareTo("Wine & Dine") == 0)
                                        ? 201
                                        : 202;

                        progressAlert = null;
                        System.out.println("preload content is done+"+pendingAction);
                        merchantList.loadMerchantsResource();

                        System.out.println("preload content is done");
                        merchantList.writeFlag(true,"Wine & Dine");
                        merchantList.writeFlag(true,"Shopping");
                        System.out.println("done");

                        getDisplay2().setCurrent(categoryLoader.buildRegionMenu(category));
                    } catch(NullPointerException npe){
                    } catch (Exception ex) {
                        midlet.getDisplay().setCurrent(createErrorAlert(
                            ex.getMessage()), mapCanvas);
                        categoryLoader.resetState();
                    }
                }
            }.start();

            }else{
            getDisplay2().setCurrent(categoryLoader.buildRegionMenu(category)); 
            System.out.println("Start thread ");

            new Thread() {//Using listener thread for listing

                public void run() {
                    waitForScreenChange(mapCanvas);
                    categoryLoader.checkForUpdate();
                }}.start();



            }

        } catch (Exception ex) {
            midlet.getDisplay().setCurrent(createErrorAlert(ex.getMessage()),mapCanvas);
        }
    }

    /**
     * Opens a search form for the choice group on which the Search command was invoked.
     * @param c
     * @param item
     */
    public final void commandAction(Command c, Item item){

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
        midlet.platformRequest(url);


    }
    //=================================
    public final void commandAction(Command command, Displayable displayable) {

        System.out.println("CANCELL@MAINDC");

        if (displayable == this.welcomeAlert) {

            if (command == this.skipOnceCommand) {

                showMainScreen();

            } else if (command == this.nextCommand) {

                getDisplay2().setCurrent(createLoginForm());
                currentScreen = getDisplay2().getCurrent();

            } else if (command == this.skipAlwaysCommand) {

                try {
                    accountManager.setupDone = true;
                    accountManager.saveToStore();
                    showMainScreen();
                } catch (Exception ex) {
                    midlet.getDisplay().setCurrent(createErrorAlert(
                            ex.getMessage()));
                }

            }

        } else if (displayable == this.loginForm) {

            if (command == this.signUpCommand) {

                        currentScreen = getDisplay2().getCurrent();
                        midlet.getDisplay().setCurrent(getConnectingAlert());
                        fetchRegistrationForm();

            } else if (command == this.skipOnceCommand) {

                        showMainScreen();

            } else if (command == this.nextCommand) {

                        startLogin(false, null);

            } else if (command == this.skipAlwaysCommand) {
                                    try {
                        accountManager.setupDone = true;
                        accountManager.saveToStore();
                        showMainScreen();
                    } catch (Exception ex) {

                        midlet.getDisplay().setCurrent(createErrorAlert(
                            ex.getMessage()));

                    }
            }

        } else if (displayable == this.registrationForm) {

            if (command == this.exitCommand) {

                exitApp();

            } else if (command == this.signUpCommand) {

                currentScreen = registrationForm;
                submitRegistration();

            } else if (command == this.cancelCommand) {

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

                ChoiceGroup agreeGroup = (ChoiceGroup) registrationForm.get(1);
                boolean[] selection = new boolean[1];

                agreeGroup.getSelectedFlags(selection);
                currentScreen = registrationForm;

                if (!selection[0]) { // has not agreed
                    midlet.getDisplay().setCurrent(createErrorAlert(
                            "Please accept the Terms of Use"),
                            currentScreen);
                } else {//Agreed to terms and conditions

                    if(!eulaRequired){
                        currentScreen = getDisplay2().getCurrent();
                        midlet.getDisplay().setCurrent(getConnectingAlert());
                        fetchRegistrationForm();
                    }else{

                        try {

        userState.first = 1;

                            System.out.println("needs update? "+userState.third);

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
            cancelRequested=0;
        } else if (displayable == this.connectingAlert) {

            if (command == this.cancelCommand) {

                try {

                    if (pendingAction == 110) {


                        cancelRequested=1;
                        serverConnection.closeConnection();



                    } else if (pendingAction == 111) {


                        cancelRequested=1;
                        serverConnection.closeConnection();



                    } else if (pendingAction == 103) {


                        cancelRequested=1;
                        accountManager.closeConnection();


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
            if (command == this.cancelCommand) {

                System.out.println("cancellConnection?"+pendingAction);

                try {

                    if (pendingAction == 110) {

                        cancelRequested=1;


                    } else if (pendingAction == 112) {

                        cancelRequested=1;
                        TouristMenu.getTouristData(categoryScreen).close();

                    } else if (pendingAction == 101) {

                        cancelRequested=1;
                        TouristMenu.getCurrencyRates(categoryScreen).disconnect();

                    } else if (pendingAction == 104) {

                        cancelRequested=1;
                        locationModel.refreshLocations("CITY","singapore");

                    } else if (pendingAction == 105) {

                        cancelRequested=1;
                        locationModel.refresh();

                    } else if (pendingAction == 100) {

                        cancelRequested=1;
                        sessionState.close();
                        registrationApi.disconnect();

                    } else if (pendingAction == 108) {

                        cancelRequested=1;
                        sessionState.close();

                    } else if (pendingAction == 109) {

                        cancelRequested=1;
                        sessionState.close();

                    } else if (pendingAction == 102) {

                        midlet.quit();

                    } else if (pendingAction == 106) {
                        cancelRequested=1;
                        preferences.close();

                    } else if (pendingAction == 107 || pendingAction == 128) {
                        cancelRequested=1;
                        notifier.disconnect();

                    } else if (pendingAction == 120) {
                        cancelRequested=1;
                        cityFilter.close();

                    }else if (pendingAction == 121) {
                        cancelRequested=1;
                        sessionState.close();

                    }  else if (pendingAction == 122) {
                        cancelRequested=1;
                        merchantList.closeConnection();

                    } else if (pendingAction == 200) {
                        cancelRequested=1;
                        registrationTask.close();

                    } else if (pendingAction == 201) {
                        merchantList.closeStores();
                        merchantList.indexLoaded = false;

                        merchantList.resetCategory((merchantList.categoryCode == 201) ?
                            "Wine & Dine" : "Shopping");
                        categoryLoader.resetState();
                        midlet.getDisplay().setCurrent(createMessageAlert("Cancelled",null),
                            mapCanvas);
                        cancelRequested=1;

                    } else if (pendingAction == 202) {
                        merchantList.closeStores();
                        merchantList.indexLoaded = false;

                        merchantList.resetCategory((merchantList.categoryCode == 201) ?
                            "Wine & Dine" : "Shopping");
                        categoryLoader.resetState();
                        midlet.getDisplay().setCurrent(createMessageAlert("Cancelled",null),
                            mapCanvas);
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

    public void onProgress(int percent, int percentComplete, int code) throws Exception {

        if (progressAlert == null) {

            final Alert alert = createGaugeAlert("Listing merchants..." + percent + "%", code);
            midlet.getDisplay().setCurrent(alert, mapCanvas);


        } else if (percent == -1) {

            midlet.getDisplay().setCurrent(createIndeterminateAlert("Please wait. Refreshing screen.."), mapCanvas);
        } else {
            if (!progressAlert.getString().equals("Downloading...")) {
                setProgressText("Listing merchants..." + percent + "%");
            }

        }
        updateProgress(percentComplete, code);
    }
}
