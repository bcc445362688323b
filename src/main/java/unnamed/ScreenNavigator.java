/*
 * Controls the weather screens. getScreen builds the menu list once. show makes sure the store
 * tracks the city, refreshes and saves its forecast under an indeterminate alert, then shows the
 * menu. commandAction routes each command by the screen that raised it. The forecast list,
 * forecast canvas and map canvas are made on demand, and all of them share one Back command so
 * identity checks can tell Back apart. Errors end in an error alert that returns to the menu.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * ScreenNavigator - the weather screens' controller: fetches and keeps the Singapore
 * forecast, offers the weather menu and opens the forecast views and the weather map.
 */
public final class ScreenNavigator implements CommandListener, ProgressListener {

    private static final String CITY = "singapore";

    public Displayable screen;
    private List menuList;
    private List forecastList;
    /**
     * Records which view the current forecast list was built for, and is passed on when an entry
     * of that list is chosen.
     */
    private String forecastView;
    private WeatherCanvas weatherCanvas;
    private ImageScrollCanvas mapCanvas;
    private Command backCommand;
    private WeatherStore weatherStore;
    private WizardController app;

    public ScreenNavigator(WeatherStore weatherStore, WizardController app) {
        this.weatherStore = weatherStore;
        this.app = app;
    }

    /**
     * The list is built on the first call only, and later calls return the same list, so its
     * selection and listener persist.
     */
    public final Displayable getScreen() {
        if (menuList == null) {
            menuList = new List("Weather updates", Choice.IMPLICIT);
            menuList.append("Today - Detailed", null);
            menuList.append("Today - Expanded", null);
            menuList.append("Detailed forecast", null);
            menuList.append("Expanded forecast", null);
            menuList.append("Weather map", null);
            menuList.addCommand(getBackCommand());
            menuList.setCommandListener(this);
            screen = menuList;
        }
        return screen;
    }

    /** Fetches the forecast under a progress alert, keeps it, then offers the menu. */
    public final void show() {
        try {
            // The location is added only when the store has no forecasts for the city, so repeated
            // visits don't add it twice.
            if (weatherStore.findForecasts(CITY) == null) {
                weatherStore.addLocation(CITY);
            }
            app.resetProgressGauge();
            // The alert is shown first, and the menu becomes current when the alert is dismissed.
            app.getDisplay2().setCurrent(app.createIndeterminateAlert("Updating weather..."), getScreen());
            app.pendingAction = 104;
            weatherStore.updateLocation("CITY", CITY, this);
            weatherStore.saveAll();
            // This line is reached only if the update and the save both return normally; any
            // exception goes to showError instead.
            showMenu();
        } catch (Exception ex) {
            showError(ex);
        }
    }

    public final void showMenu() {
        app.getDisplay2().setCurrent(getScreen());
    }

    /**
     * This method needs the forecast canvas, which exists only after showForecast has run once;
     * the canvas's current index is kept.
     */
    public final void showDetailedView() {
        showForecast("Detailed", weatherCanvas.index);
    }

    public final void showExpandedView() {
        showForecast("Expanded", weatherCanvas.index);
    }

    /** Back from a forecast: to the list it was chosen from; today's come from the menu. */
    public final void showPrevious() {
        // States ending in "Today" come from menu entries 0 and 1, so they go back to the menu;
        // the other states came from the forecast list.
        app.getDisplay2().setCurrent(weatherCanvas.viewState.endsWith("Today") ? getScreen() : forecastList);
    }

    /** Lists the kept forecasts of the view, the segments' times or the days' dates, to choose the one shown. */
    private void showForecastList(String view) {
        try {
            AppModel forecasts = weatherStore.findForecasts(CITY);
            boolean detailed = view.equals("Detailed");
            forecastView = view;
            // Each call makes a fresh list that replaces the previous one, and commandAction
            // compares against this new list.
            forecastList = new List(view + " forecast", Choice.IMPLICIT);
            for (int i = 0; i < (detailed ? forecasts.detailedCount : forecasts.expandedCount); i++) {
                // A detailed entry shows the characters at positions 11 to 15 of its date. A date
                // shorter than 16 characters throws, which ends in the error alert.
                forecastList.append(detailed
                    ? forecasts.getDetailed(i).dayName + ", " + forecasts.getDetailed(i).date.substring(11, 16)
                    : forecasts.getExpanded(i).weekday + ", " + forecasts.getExpanded(i).formatDate(), null);
            }
            forecastList.addCommand(getBackCommand());
            forecastList.setCommandListener(this);
            app.getDisplay2().setCurrent(forecastList);
        } catch (Exception ex) {
            showError(ex);
        }
    }

    private void showForecast(String viewState, int index) {
        // The canvas is made once; each later call only changes its view state and index before
        // repainting.
        if (weatherCanvas == null) {
            weatherCanvas = new WeatherCanvas("Weather");
            weatherCanvas.navigator = this;
            weatherCanvas.weatherStore = weatherStore;
            weatherCanvas.addCommand(getBackCommand());
            weatherCanvas.setCommandListener(this);
        }
        weatherCanvas.viewState = viewState;
        weatherCanvas.index = index;
        app.getDisplay2().setCurrent(weatherCanvas);
        weatherCanvas.repaint();
    }

    private void showWeatherMap() {
        app.resetProgressGauge();
        app.getDisplay2().setCurrent(app.createIndeterminateAlert("Loading map..."), getScreen());
        app.pendingAction = 105;
        // The load runs on its own thread, so commandAction returns while the image downloads and
        // the progress alert can update.
        new Thread() {
            public void run() {
                try {
                    Image image = weatherStore.loadImage("rainfall", CITY, ScreenNavigator.this);
                    if (mapCanvas == null) {
                        mapCanvas = new ImageScrollCanvas("Weather map");
                        mapCanvas.addCommand(getBackCommand());
                        mapCanvas.setCommandListener(ScreenNavigator.this);
                    }
                    mapCanvas.setImage(image);
                    app.getDisplay2().setCurrent(mapCanvas);
                } catch (Exception ex) {
                    showError(ex);
                }
            }
        }.start();
    }

    private void showError(Exception ex) {
        String message = ex.getMessage();
        // A pending cancel replaces the exception's message with "Cancelled" and is cleared, so
        // the next error shows its own message.
        if (app.cancelRequested == 1) {
            app.cancelRequested = 0;
            message = "Cancelled";
        }
        app.getDisplay2().setCurrent(app.createErrorAlert(message), getScreen());
    }

    private Command getBackCommand() {
        if (backCommand == null) {
            backCommand = new Command("Back", Command.BACK, 1);
        }
        return backCommand;
    }

    public final void commandAction(Command command, Displayable displayable) {
        // && binds tighter than ||, so any command on the map canvas goes to the menu, but on the
        // forecast list only Back does.
        if (displayable == mapCanvas || displayable == forecastList && command == getBackCommand()) {
            showMenu();
        } else if (displayable == weatherCanvas) {
            showPrevious();
        } else if (displayable == forecastList) {
            // Any other command on the forecast list, such as the implicit select, opens the
            // chosen forecast.
            showForecast(forecastView, forecastList.getSelectedIndex());
        } else if (command == getBackCommand()) {
            // Back on the menu list leaves the weather screens for the main menu canvas.
            app.resetScreens();
            app.getDisplay2().setCurrent(app.getMenuCanvas());
        } else if (command == List.SELECT_COMMAND) {
            switch (menuList.getSelectedIndex()) {
                case 0: showForecast("DetailedToday", 0); break;
                case 1: showForecast("ExpandedToday", 0); break;
                case 2: showForecastList("Detailed"); break;
                case 3: showForecastList("Expanded"); break;
                default: showWeatherMap(); break;
            }
        }
    }

    public final void onProgress(int percent, int position, int pageCount) {
        // The text is set only when it differs, so each progress callback doesn't reset it.
        // position and pageCount are ignored, and the gauge runs to 100.
        if (!app.progressAlert.getString().equals("Downloading...")) {
            app.setProgressText("Downloading...");
        }
        app.updateProgress(percent, 100);
    }
}
