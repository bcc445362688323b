/*
 * Draws a nine-entry main menu as a three-by-three grid over a background image, and moves a
 * highlight image from cell to cell as the arrow keys are pressed. The constructor loads the
 * images and font once. After that, selectedItem is the only state the key handler changes, and
 * each move ends in repaint() so that paint() calls the one draw method matching the new
 * selection. Fire, or a digit key 1 to 9, hands the chosen entry to the navigator field, which the
 * owner must assign before any key arrives because keyPressed dereferences it without a check.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main menu canvas with navigation options
 */
public final class MenuCanvas extends Canvas {

    /**
     * selectedItem starts on the top-left entry of the grid; both screen dimensions are read again
     * inside loadResources before anything uses them.
     */
    public MenuCanvas() {
        selectedItem = SELECT_WHAT_TO_SEE;
        screenHeight = getHeight();
        loadResources();
    }

    /**
     * Loads both images from the application's resources and picks the small bold system font used
     * for every caption; an IOException from either image is swallowed, so a resource that cannot
     * be read leaves its image field unset while the constructor still completes.
     */
    private void loadResources() {
        try {
            screenWidth = getWidth();
            screenHeight = getHeight();
            backgroundImage = Image.createImage("/240x320Main.png");
            highlightImage = Image.createImage("/Highlight-options.png");
            menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        } catch (IOException e) { }
    }

    /**
     * Every draw method repeats the same three steps: the background at the origin, the highlight
     * over one grid cell, and the entry's caption in grey, centred on centerX with its baseline at
     * y 203. The highlight's left edge is centerX minus half its own width, shifted 58 pixels left
     * for the first column, 0 for the middle and 59 right for the last; rows sit at y 25, 77 and
     * 129. With centerX 120 and a 50-pixel-wide highlight, this top-left cell starts at x 120 - 25
     * - 58 = 37.
     */
    private void drawWhatToSee(Graphics g) {
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(highlightImage, centerX - highlightImage.getWidth() / 2 - 58, 25, Graphics.TOP | Graphics.LEFT);
        g.setColor(84, 84, 84);
        g.drawString("What to do & what to see", centerX, 203, Graphics.BASELINE | Graphics.HCENTER);
    }

    /**
     * Top row, middle column: the highlight is centred exactly on centerX.
     */
    private void drawWineAndDine(Graphics g) {
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(highlightImage, centerX - highlightImage.getWidth() / 2, 25, Graphics.TOP | Graphics.LEFT);
        g.setColor(84, 84, 84);
        g.drawString("Wine & Dine", centerX, 203, Graphics.BASELINE | Graphics.HCENTER);
    }

    /**
     * Top row, right column, 59 pixels right of centre.
     */
    private void drawShopping(Graphics g) {
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(highlightImage, centerX - highlightImage.getWidth() / 2 + 59, 25, Graphics.TOP | Graphics.LEFT);
        g.setColor(84, 84, 84);
        g.drawString("Shopping listing", centerX, 203, Graphics.BASELINE | Graphics.HCENTER);
    }

    /**
     * Second row at y 77, left column; the step between rows is 52 pixels throughout.
     */
    private void drawGettingAround(Graphics g) {
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(highlightImage, centerX - highlightImage.getWidth() / 2 - 58, 77, Graphics.TOP | Graphics.LEFT);
        g.setColor(84, 84, 84);
        g.drawString("Getting around Singapore", centerX, 203, Graphics.BASELINE | Graphics.HCENTER);
    }

    /**
     * Second row, middle column, the centre cell of the grid.
     */
    private void drawWhatsOn(Graphics g) {
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(highlightImage, centerX - highlightImage.getWidth() / 2, 77, Graphics.TOP | Graphics.LEFT);
        g.setColor(84, 84, 84);
        g.drawString("What's On?", centerX, 203, Graphics.BASELINE | Graphics.HCENTER);
    }

    private void drawSearchPlaces(Graphics g) {
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(highlightImage, centerX - highlightImage.getWidth() / 2 + 59, 77, Graphics.TOP | Graphics.LEFT);
        g.setColor(84, 84, 84);
        g.drawString("Search places & businesses", centerX, 203, Graphics.BASELINE | Graphics.HCENTER);
    }

    /**
     * Bottom row at y 129, left column.
     */
    private void drawHotelBookmarks(Graphics g) {
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(highlightImage, centerX - highlightImage.getWidth() / 2 - 58, 129, Graphics.TOP | Graphics.LEFT);
        g.setColor(84, 84, 84);
        g.drawString("My hotel and bookmarks", centerX, 203, Graphics.BASELINE | Graphics.HCENTER);
    }

    private void drawLatestNews(Graphics g) {
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(highlightImage, centerX - highlightImage.getWidth() / 2, 129, Graphics.TOP | Graphics.LEFT);
        g.setColor(84, 84, 84);
        g.drawString("Latest news", centerX, 203, Graphics.BASELINE | Graphics.HCENTER);
    }

    /**
     * Bottom row, right column, the last entry in selection order.
     */
    private void drawWeatherUpdates(Graphics g) {
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(highlightImage, centerX - highlightImage.getWidth() / 2 + 59, 129, Graphics.TOP | Graphics.LEFT);
        g.setColor(84, 84, 84);
        g.drawString("Weather updates", centerX, 203, Graphics.BASELINE | Graphics.HCENTER);
    }

    /**
     * Handles one key code per call through an if-else chain: the two soft-key codes leave the
     * menu through the navigator, the four arrow codes change only selectedItem and repaint, and
     * the fire code and the digit keys open an entry. Codes not listed have no effect.
     */
    public final void keyPressed(int keyCode) {
        if (keyCode == -7) {
            navigator.exitApp();
        } else if (keyCode == -6) {
            navigator.showSetupScreen();
        } else if (keyCode == -3) {
            // Left: previous item
            switch (selectedItem) {
                // Left steps back one place in selection order and wraps from the first entry to
                // the last, so from 0 it lands on 8 instead of stopping at the edge of the row.
                case SELECT_WHAT_TO_SEE:
                    selectedItem = SELECT_WEATHER_UPDATES;
                    break;
                case SELECT_WINE_AND_DINE:
                    selectedItem = SELECT_WHAT_TO_SEE;
                    break;
                case SELECT_SHOPPING:
                    selectedItem = SELECT_WINE_AND_DINE;
                    break;
                case SELECT_GETTING_AROUND:
                    selectedItem = SELECT_SHOPPING;
                    break;
                case SELECT_WHATS_ON:
                    selectedItem = SELECT_GETTING_AROUND;
                    break;
                case SELECT_SEARCH_PLACES:
                    selectedItem = SELECT_WHATS_ON;
                    break;
                case SELECT_HOTEL_BOOKMARKS:
                    selectedItem = SELECT_SEARCH_PLACES;
                    break;
                case SELECT_LATEST_NEWS:
                    selectedItem = SELECT_HOTEL_BOOKMARKS;
                    break;
                case SELECT_WEATHER_UPDATES:
                    selectedItem = SELECT_LATEST_NEWS;
                    break;
            }
            // Only the arrow branches repaint; the soft keys, fire and the digits leave the screen
            // to whatever the navigator shows next.
            repaint();
        } else if (keyCode == -4) {
            // Right: next item
            switch (selectedItem) {
                case SELECT_WHAT_TO_SEE:
                    selectedItem = SELECT_WINE_AND_DINE;
                    break;
                case SELECT_WINE_AND_DINE:
                    selectedItem = SELECT_SHOPPING;
                    break;
                case SELECT_SHOPPING:
                    selectedItem = SELECT_GETTING_AROUND;
                    break;
                case SELECT_GETTING_AROUND:
                    selectedItem = SELECT_WHATS_ON;
                    break;
                case SELECT_WHATS_ON:
                    selectedItem = SELECT_SEARCH_PLACES;
                    break;
                case SELECT_SEARCH_PLACES:
                    selectedItem = SELECT_HOTEL_BOOKMARKS;
                    break;
                case SELECT_HOTEL_BOOKMARKS:
                    selectedItem = SELECT_LATEST_NEWS;
                    break;
                case SELECT_LATEST_NEWS:
                    selectedItem = SELECT_WEATHER_UPDATES;
                    break;
                // Right wraps the other way, from the last entry back to 0, so holding it cycles
                // through all nine entries.
                case SELECT_WEATHER_UPDATES:
                    selectedItem = SELECT_WHAT_TO_SEE;
                    break;
            }
            repaint();
        } else if (keyCode == -1) {
            // Up: item three places back
            switch (selectedItem) {
                // Up moves three places back, which keeps the same column, and wraps within that
                // column: from 0 it goes to (0 - 3 + 9) mod 9 = 6, the bottom of the left column.
                case SELECT_WHAT_TO_SEE:
                    selectedItem = SELECT_HOTEL_BOOKMARKS;
                    break;
                case SELECT_WINE_AND_DINE:
                    selectedItem = SELECT_LATEST_NEWS;
                    break;
                case SELECT_SHOPPING:
                    selectedItem = SELECT_WEATHER_UPDATES;
                    break;
                case SELECT_GETTING_AROUND:
                    selectedItem = SELECT_WHAT_TO_SEE;
                    break;
                case SELECT_WHATS_ON:
                    selectedItem = SELECT_WINE_AND_DINE;
                    break;
                case SELECT_SEARCH_PLACES:
                    selectedItem = SELECT_SHOPPING;
                    break;
                case SELECT_HOTEL_BOOKMARKS:
                    selectedItem = SELECT_GETTING_AROUND;
                    break;
                case SELECT_LATEST_NEWS:
                    selectedItem = SELECT_WHATS_ON;
                    break;
                case SELECT_WEATHER_UPDATES:
                    selectedItem = SELECT_SEARCH_PLACES;
                    break;
            }
            repaint();
        } else if (keyCode == -2) {
            // Down: item three places ahead
            switch (selectedItem) {
                // Down is the inverse of Up, three places ahead modulo nine: from 7 (bottom
                // middle) it reaches (7 + 3) mod 9 = 1, the top middle.
                case SELECT_WHAT_TO_SEE:
                    selectedItem = SELECT_GETTING_AROUND;
                    break;
                case SELECT_WINE_AND_DINE:
                    selectedItem = SELECT_WHATS_ON;
                    break;
                case SELECT_SHOPPING:
                    selectedItem = SELECT_SEARCH_PLACES;
                    break;
                case SELECT_GETTING_AROUND:
                    selectedItem = SELECT_HOTEL_BOOKMARKS;
                    break;
                case SELECT_WHATS_ON:
                    selectedItem = SELECT_LATEST_NEWS;
                    break;
                case SELECT_SEARCH_PLACES:
                    selectedItem = SELECT_WEATHER_UPDATES;
                    break;
                case SELECT_HOTEL_BOOKMARKS:
                    selectedItem = SELECT_WHAT_TO_SEE;
                    break;
                case SELECT_LATEST_NEWS:
                    selectedItem = SELECT_WINE_AND_DINE;
                    break;
                case SELECT_WEATHER_UPDATES:
                    selectedItem = SELECT_SHOPPING;
                    break;
            }
            repaint();
        } else if (keyCode == -5) {
            // Fire: open the selected item
            switch (selectedItem) {
                // Each entry maps to one navigator call; Wine & Dine and Shopping share
                // loadCategory and differ only in the category string they pass.
                case SELECT_WHAT_TO_SEE:
                    navigator.showTouristMenu();
                    break;
                case SELECT_WINE_AND_DINE:
                    navigator.loadCategory("Wine & Dine");
                    break;
                case SELECT_SHOPPING:
                    navigator.loadCategory("Shopping");
                    break;
                case SELECT_GETTING_AROUND:
                    navigator.showTransport();
                    break;
                case SELECT_WHATS_ON:
                    navigator.showEvents();
                    break;
                case SELECT_SEARCH_PLACES:
                    navigator.showSearchMenu();
                    break;
                case SELECT_HOTEL_BOOKMARKS:
                    navigator.showBookmarks();
                    break;
                case SELECT_LATEST_NEWS:
                    navigator.showNews();
                    break;
                case SELECT_WEATHER_UPDATES:
                    navigator.showWeather();
                    break;
            }
        } else if (keyCode == KEY_NUM1) {
            // KEY_NUM1 to KEY_NUM9 are the Canvas digit-key constants. Digit n opens entry n - 1
            // in selection order directly, without moving the highlight, so the shortcuts behave
            // the same whichever entry is selected.
            navigator.showTouristMenu();
        } else if (keyCode == KEY_NUM2) {
            navigator.loadCategory("Wine & Dine");
        } else if (keyCode == KEY_NUM3) {
            navigator.loadCategory("Shopping");
        } else if (keyCode == KEY_NUM4) {
            navigator.showTransport();
        } else if (keyCode == KEY_NUM5) {
            navigator.showEvents();
        } else if (keyCode == KEY_NUM6) {
            navigator.showSearchMenu();
        } else if (keyCode == KEY_NUM7) {
            navigator.showBookmarks();
        } else if (keyCode == KEY_NUM8) {
            navigator.showNews();
        } else if (keyCode == KEY_NUM9) {
            navigator.showWeather();
        }
    }

    /**
     * Clears the whole stored screen area to white first, so any part the background image does
     * not cover shows white rather than an earlier frame; the font set here is the one every
     * caption uses.
     */
    public final void paint(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setFont(menuFont);

        // A selectedItem outside 0 to 8 would match no case, leaving only the white fill.
        switch (selectedItem) {
            case SELECT_WHAT_TO_SEE:
                drawWhatToSee(g);
                break;
            case SELECT_WINE_AND_DINE:
                drawWineAndDine(g);
                break;
            case SELECT_SHOPPING:
                drawShopping(g);
                break;
            case SELECT_GETTING_AROUND:
                drawGettingAround(g);
                break;
            case SELECT_WHATS_ON:
                drawWhatsOn(g);
                break;
            case SELECT_SEARCH_PLACES:
                drawSearchPlaces(g);
                break;
            case SELECT_HOTEL_BOOKMARKS:
                drawHotelBookmarks(g);
                break;
            case SELECT_LATEST_NEWS:
                drawLatestNews(g);
                break;
            case SELECT_WEATHER_UPDATES:
                drawWeatherUpdates(g);
                break;
        }
    }

    // Navigation and shared assets
    public WizardController navigator;

    /** Selection constants (private) */
    private static final int SELECT_WHAT_TO_SEE = 0;
    /**
     * Selection values run 0 to 8 in row-major order across the grid, three per row; keyPressed
     * relies on this layout, since a step of three places keeps the column.
     */
    private static final int SELECT_WINE_AND_DINE = 1;
    private static final int SELECT_SHOPPING = 2;
    private static final int SELECT_GETTING_AROUND = 3;
    private static final int SELECT_WHATS_ON = 4;
    private static final int SELECT_SEARCH_PLACES = 5;
    private static final int SELECT_HOTEL_BOOKMARKS = 6;
    private static final int SELECT_LATEST_NEWS = 7;
    private static final int SELECT_WEATHER_UPDATES = 8;

    /** Screen metrics and assets */
    private int screenWidth;
    private int screenHeight;
    /**
     * Computed during field initialisation, which runs after the Canvas constructor and before
     * this class's constructor body, from the width at that moment; it is never recomputed, and
     * every draw method centres the highlight and caption on it.
     */
    private final int centerX = getWidth() / 2;

    /** Images and fonts */
    private Image backgroundImage;
    /**
     * The cell-highlight overlay; its width sets the horizontal centring in every draw method.
     */
    private Image highlightImage;
    private Font menuFont;

    /** Current selection */
    private int selectedItem;
}
