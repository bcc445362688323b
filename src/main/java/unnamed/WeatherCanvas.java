/*
 * Draws one day's weather for Singapore in full-screen mode, using either a detailed or an
 * expanded layout chosen by the public viewState string, with the forecast position given by
 * index. The owner sets navigator, viewState, index and weatherStore. Each paint then reloads the
 * city's forecasts from weatherStore, adding the location first if it is missing, and draws down
 * the screen a header, humidity and precipitation, temperature, a two-line forecast text and the
 * last-update time. Key -7 toggles between the layouts or returns to the menu, and -6 goes back.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that shows the weather forecast for the selected day
 */
public final class WeatherCanvas extends Canvas {

    /**
     * Full-screen mode is requested before the metrics are read, so screenWidth and screenHeight
     * are taken in that mode.
     */
    public WeatherCanvas(String title) {
        setTitle(title);
        setFullScreenMode(true);

        // Initialize fonts
        smallBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        largeBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

        screenWidth = getWidth();
        screenHeight = getHeight();

        loadImages();
    }

    /**
     * Any failure clears all three images, even ones that already loaded, so the draw methods see
     * either the full set or none.
     */
    private void loadImages() {
        try {
            humidityImage = Image.createImage(HUMIDITY_ICON_PATH);
            precipitationImage = Image.createImage(PRECIPITATION_ICON_PATH);
            backgroundImage = Image.createImage(BACKGROUND_IMAGE_PATH);
        } catch (Exception e) {
            humidityImage = null;
            precipitationImage = null;
            backgroundImage = null;
        }
    }

    /**
     * Builds the resource name from the icon code of the forecast at index, so code 12 gives
     * "/12.png". If that lookup or load fails for any reason, the no-data image is tried instead;
     * null comes back only when that fails too.
     */
    private Image getDetailedIcon() {
        try {
            int code = cityWeather.getDetailed(index).iconCode;
            return Image.createImage("/" + code + ".png");
        } catch (Exception ex) {
            try { return Image.createImage(NO_DATA_IMAGE_PATH); } catch (Exception e) { return null; }
        }
    }

    /**
     * Same lookup as getDetailedIcon, but reading the icon code from the expanded forecast at
     * index.
     */
    private Image getExpandedIcon() {
        try {
            int code = cityWeather.getExpanded(index).iconCode;
            return Image.createImage("/" + code + ".png");
        } catch (Exception ex) {
            try { return Image.createImage(NO_DATA_IMAGE_PATH); } catch (Exception e) { return null; }
        }
    }

    /**
     * Looks up forecasts under the fixed key "singapore"; when none exist, the location is added
     * and looked up once more. Exceptions are swallowed, leaving cityWeather at whatever the last
     * completed lookup returned.
     */
    private void loadCityWeather() {
        try {
            cityWeather = weatherStore.findForecasts("singapore");
            if (cityWeather == null) {
                weatherStore.addLocation("singapore");
                cityWeather = weatherStore.findForecasts("singapore");
            }
        } catch (Exception e) { }
    }

    /**
     * Any exception stops the build where it happened, so the result keeps only the parts set so
     * far; the two parts are always joined with two spaces.
     */
    private String getHeaderText(String view) {
        // Builds the header line (day, date and description) for the selected view
        String header = "";
        String desc = "";
        try {
            int idx = index;
            if (view.equals("Detailed")) {
                header = cityWeather.getDetailed(idx).dayName + " ";
                header = header + cityWeather.getDetailed(index).getDay() + ",";
                desc = cityWeather.getDetailed(index).sky;
            } else if (view.equals("DetailedToday")) {
                header = "Today, ";
                header = header + cityWeather.getDetailed(idx).dayName;
                desc = cityWeather.getDetailed(index).getDay() + "";
            } else if (view.equals("Expanded")) {
                header = cityWeather.getExpanded(idx).weekday;
                desc = cityWeather.getExpanded(index).formatDate();
                // Keeps only the first two characters of formatDate()'s result before appending
                // the month name.
                desc = desc.substring(0, 2) + " ";
                desc = desc + cityWeather.getExpanded(index).getMonthName();
            } else if (view.equals("ExpandedToday")) {
                header = "Today, ";
                header = header + cityWeather.getExpanded(idx).weekday;
                desc = cityWeather.getExpanded(index).formatDate();
                desc = desc.substring(0, 2);
            }
        } catch (Exception e) { }
        return header + "  " + desc;
    }

    /**
     * Reloads the forecasts on every paint, so data changed in weatherStore shows at the next
     * repaint; a viewState outside the four known values draws nothing at all.
     */
    public final void paint(Graphics g) {
        if (!viewState.equals("Detailed") && !viewState.equals("DetailedToday")) {
            if (viewState.equals("Expanded") || viewState.equals("ExpandedToday")) {
                loadCityWeather();
                drawExpandedView(g, viewState);
            }
        } else {
            loadCityWeather();
            drawDetailedView(g, viewState);
        }
    }

    /**
     * All drawing sits in one try block: the first exception, such as a missing forecast at index,
     * stops painting there and keeps what was already drawn. The header sits at a fixed y of 25,
     * and every later row is placed by the running y; with a 14-pixel bold font, the icon row
     * starts at 25 + 14 + 5 = 44.
     */
    private void drawExpandedView(Graphics g, String view) {
        try {
            int padding = 5;
            g.setColor(255, 255, 255);
            g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

            int headerHeight = smallBoldFont.getHeight();

            // Header: date and day (centered)
            int y = 0;
            g.setFont(smallBoldFont);
            g.drawString(getHeaderText(view), screenWidth / 2, 25, Graphics.TOP | Graphics.HCENTER);
            y = y + 25;
            y = y + (headerHeight + 5);

            // Humidity and Rain-fall icons row
            int humidityIconY = 0, isRight = 0;
            if (humidityImage != null) {
                // humidityIconY holds the humidity icon's width, not a y position; it becomes the
                // left offset for the humidity text and later for the weather icon and
                // temperatures. isRight likewise holds the precipitation icon's width.
                humidityIconY = humidityImage.getWidth();
                g.drawImage(humidityImage, 0, y, Graphics.TOP | Graphics.LEFT);
            }
            if (precipitationImage != null) {
                isRight = precipitationImage.getWidth();
                g.drawImage(precipitationImage, screenWidth / 2 + 5, y + 5, Graphics.TOP | Graphics.LEFT);
            }

            g.setFont(smallBoldFont);
            g.setColor(51, 51, 102);
            g.drawString("Humidity: ", humidityIconY + 1, y, Graphics.TOP | Graphics.LEFT);
            g.drawString("Precipit:   ", screenWidth / 2 + isRight + 5, y, Graphics.TOP | Graphics.LEFT);
            g.setColor(255, 255, 255);
            y = y + 15;

            g.setFont(smallFont);
            g.drawString(cityWeather.getExpanded(index).humidity + "%", humidityIconY + 5, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(cityWeather.getExpanded(index).precipitation + "%", screenWidth / 2 + isRight + 9, y, Graphics.TOP | Graphics.LEFT);
            y = y + (headerHeight + 1 + padding);

            // Temperature section
            g.setColor(51, 51, 102);
            g.setFont(smallBoldFont);
            g.drawString("Temperature: ", 30, y, Graphics.TOP | Graphics.LEFT);
            y = y + 15;
            g.setColor(255, 255, 255);

            // Weather icon and min/max temps
            int iconWidth = 0;
            // getExpandedIcon loads the image afresh on each of its three calls here. It returns
            // null only when the no-data image cannot load either; in that case the NO_DATA text
            // is drawn below the screen centre and the temperatures start at humidityIconY + 5.
            if (getExpandedIcon() != null) {
                g.drawImage(getExpandedIcon(), humidityIconY - 10, y, Graphics.TOP | Graphics.LEFT);
                iconWidth = getExpandedIcon().getWidth();
            } else {
                // Center text when icon is missing
                g.drawString(NO_DATA, screenWidth / 2, screenHeight / 2 + 25, Graphics.BASELINE | Graphics.HCENTER);
            }

            g.setFont(largeBoldFont);
            // The (int) cast drops any fractional part, so 31.7 is shown as "Max 31°C".
            g.drawString("Max " + (int) cityWeather.getExpanded(index).maxTemp + "\u00b0C",
                    humidityIconY + iconWidth + 5, y, Graphics.TOP | Graphics.LEFT);
            y = y + (headerHeight + 1);
            g.drawString("Min " + (int) cityWeather.getExpanded(index).minTemp + "\u00b0C",
                    humidityIconY + iconWidth + 5, y, Graphics.TOP | Graphics.LEFT);
            y = y + (headerHeight + 10);

            // Forecast long text (two lines max)
            g.setFont(smallBoldFont);
            // The returned y already counts one font height for each line drawn.
            y = drawTwoLineText(g, smallBoldFont, cityWeather.getExpanded(index).forecastText, 5, y,
                    Graphics.TOP | Graphics.LEFT, screenWidth);
            y = y + 5;

            // Last update
            g.setFont(smallFont);
            g.setColor(51, 51, 102);
            g.drawString("Last Update:", 5, y, Graphics.TOP | Graphics.LEFT);
            g.setColor(255, 255, 255);
            y = y + 19;
            // The last-update text comes from the report's second field, drawn indented under its
            // label.
            g.drawString(cityWeather.report.second, 15, y, Graphics.TOP | Graphics.LEFT);
        } catch (Exception e) { }
    }

    /**
     * Same layout as drawExpandedView, but with slightly shifted text offsets and a single
     * unlabelled temperature taken from maxTemp, followed by a larger 18-pixel gap in place of a
     * second temperature line.
     */
    private void drawDetailedView(Graphics g, String view) {
        try {
            g.setColor(255, 255, 255);
            g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

            int headerHeight = smallBoldFont.getHeight();

            // Header: date and day (centered)
            int y = 0;
            g.setFont(smallBoldFont);
            g.drawString(getHeaderText(view), screenWidth / 2, 25, Graphics.TOP | Graphics.HCENTER);
            y = y + 25;
            y = y + (headerHeight + 5);

            // Humidity and Rain-fall icons row
            int humidityIconY = 0, isRight = 0;
            if (humidityImage != null) {
                humidityIconY = humidityImage.getWidth();
                g.drawImage(humidityImage, 0, y, Graphics.TOP | Graphics.LEFT);
            }
            if (precipitationImage != null) {
                isRight = precipitationImage.getWidth();
                g.drawImage(precipitationImage, screenWidth / 2 + 5, y + 5, Graphics.TOP | Graphics.LEFT);
            }

            g.setFont(smallBoldFont);
            g.setColor(51, 51, 102);
            g.drawString("Humidity: ", humidityIconY + 2, y, Graphics.TOP | Graphics.LEFT);
            g.drawString("Precipit:   ", screenWidth / 2 + isRight + 3, y, Graphics.TOP | Graphics.LEFT);
            g.setColor(255, 255, 255);
            y = y + 15;

            g.setFont(smallFont);
            g.drawString(cityWeather.getDetailed(index).humidity + "%", humidityIconY + 7, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(cityWeather.getDetailed(index).precipitation + "%", screenWidth / 2 + isRight + 11, y, Graphics.TOP | Graphics.LEFT);
            y = y + (headerHeight + 8);

            // Temperature section
            g.setColor(51, 51, 102);
            g.setFont(smallBoldFont);
            g.drawString("Temperature: ", 30, y, Graphics.TOP | Graphics.LEFT);
            y = y + 15;
            g.setColor(255, 255, 255);

            // Weather icon and temperature
            int iconWidth = 0;
            if (getDetailedIcon() != null) {
                g.drawImage(getDetailedIcon(), humidityIconY - 10, y, Graphics.TOP | Graphics.LEFT);
                iconWidth = getDetailedIcon().getWidth();
            } else {
                // Center text when icon is missing
                g.drawString(NO_DATA, screenWidth / 2, screenHeight / 2 + 25, Graphics.BASELINE | Graphics.HCENTER);
            }

            g.setFont(largeBoldFont);
            g.drawString((int) cityWeather.getDetailed(index).maxTemp + "\u00b0C",
                    humidityIconY + iconWidth + 5, y, Graphics.TOP | Graphics.LEFT);
            y = y + (headerHeight + 18);

            // Forecast long text (two lines max)
            g.setFont(smallBoldFont);
            y = drawTwoLineText(g, smallBoldFont, cityWeather.getDetailed(index).forecastText, 5, y,
                    Graphics.TOP | Graphics.LEFT, screenWidth);
            y = y + 5;

            // Last update
            g.setFont(smallFont);
            g.setColor(51, 51, 102);
            g.drawString("Last Update:", 5, y, Graphics.TOP | Graphics.LEFT);
            g.setColor(255, 255, 255);
            y = y + 19;
            g.drawString(cityWeather.report.second, 15, y, Graphics.TOP | Graphics.LEFT);
        } catch (Exception e) { }
    }

    /**
     * Draws text split into two lines at the first period and returns y advanced by one font height per line.
     */
    private int drawTwoLineText(Graphics g, Font font, String text, int x, int y, int anchor, int maxWidth) {
        // The second line is drawn a fixed 15 pixels below the first, while the returned y
        // advances by font.getHeight() per line, so with a 14-pixel font two lines return y + 28.
        int lineStep = 15;
        g.setFont(font);
        Vector lines = splitAtPeriod(text);
        g.drawString((String) lines.elementAt(0), x, y, anchor);
        int secondLineY = y + lineStep;
        if (lines.size() > 1) {
            g.drawString((String) lines.elementAt(1), x, secondLineY, anchor);
        }
        return y + (lines.size() * font.getHeight());
    }

    /**
     * Splits a sentence into two parts at the first period character
     */
    private static Vector splitAtPeriod(String text) {
        Vector parts = new Vector();
        // A null text becomes a single empty line instead of raising an exception.
        if (text == null) {
            text = "";
        }
        int periodIndex = text.indexOf(".", 0);
        // no period with a second part after it: one line
        if (periodIndex < 0 || periodIndex + 2 > text.length()) {
            parts.addElement(text);
            return parts;
        }
        String first = text.substring(0, periodIndex + 1);
        // Skips the one character after the period, expected to be a space: "Sunny. Hot later"
        // splits into "Sunny." and "Hot later". "Rain." stays one line, while "Rain.x" gives
        // "Rain." and an empty second part.
        String second = text.substring(periodIndex + 2);
        parts.addElement(first);
        parts.addElement(second);
        return parts;
    }

    public final void keyPressed(int keyCode) {
        // Soft key (-7): switch view or go back to the menu
        if (keyCode == -7) {
            // Only the plain Detailed and Expanded views toggle into each other; DetailedToday,
            // ExpandedToday and any other state return to the menu.
            if (viewState.equals("Detailed")) {
                navigator.showExpandedView();
            } else if (viewState.equals("Expanded")) {
                navigator.showDetailedView();
            } else {
                navigator.showMenu();
            }
        } else if (keyCode == -6) {
            // MicroEmulator offers a full-screen canvas' commands on no key: the left soft key is its Back
            navigator.showPrevious();
        }
    }

    // Navigation and resources
    public ScreenNavigator navigator;

    /* Configuration */
    public String viewState;              // mode: "Detailed", "DetailedToday", "Expanded", "ExpandedToday"
    /**
     * Position of the forecast in the city's list; every getDetailed and getExpanded call uses it,
     * so it must be set before the canvas paints.
     */
    public int index;                     // selected forecast index

    /* Weather data */
    public WeatherStore weatherStore;     // source of weather data
    /**
     * Replaced on every paint by loadCityWeather.
     */
    private AppModel cityWeather;      // current city forecasts

    /* Fonts */
    private Font smallBoldFont;
    private Font largeBoldFont;
    private Font smallFont;

    /* Screen metrics */
    private int screenWidth;
    private int screenHeight;

    /* Static text */
    private static final String NO_DATA = "NO_DATA";

    /* Image assets */
    private Image humidityImage;
    private Image precipitationImage;
    private Image backgroundImage;

    /* Image resource paths */
    private static final String HUMIDITY_ICON_PATH = "/Humidity-icon.png";
    /**
     * Loaded once in the constructor through loadImages, which clears all three together if any
     * one fails.
     */
    private static final String PRECIPITATION_ICON_PATH = "/Precipit-icon.png";
    private static final String BACKGROUND_IMAGE_PATH = "/background.png";
    /**
     * Shown in place of a forecast icon whose own resource cannot be loaded.
     */
    private static final String NO_DATA_IMAGE_PATH = "/hc_no_report_wl.png";
}
