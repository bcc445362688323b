/*
 * Drives a news reader as a chain of LCDUI screens: a main list of four categories, a list of
 * feeds for the chosen category, a list of headlines and a form showing one article. commandAction
 * is the single listener for these screens and switches on which Displayable fired; it moves
 * forward by building or reusing the next screen and back by nulling the current one. Selecting a
 * feed starts a background thread that has the RssFeedLoader fetch it, takes the loader's parallel
 * title and description vectors and fills the headline list, while onProgress drives the app's
 * progress alert. Screens are built lazily and cached in fields, which clearLists drops when the
 * user leaves the news section.
 */
package unnamed;

import java.util.Vector;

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

public final class NewsMenu
implements CommandListener, ProgressListener {
    private List mainList;
    /**
     * Index into the first dimension of sourceNames and feedUrls. It is set from the main list
     * selection and read later by loadFeed to pick the URL row.
     */
    private byte selectedCategory = 0;
    /**
     * Each row starts with the category title at element 0, followed by that category's feed
     * names, so a row is one longer than the matching feedUrls row.
     */
    private String[][] sourceNames;
    /**
     * Row lengths are one less than in sourceNames because there is no title slot. Source list
     * position i therefore maps to feedUrls[category][i]. For example, choosing the second entry
     * of category 0 (position 1, named from sourceNames[0][2]) loads feedUrls[0][1].
     */
    private String[][] feedUrls;
    private WizardController app;
    private Alert alert;
    public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Shared layout for the form's text items: left aligned, a line break after each item, and
     * MIDP 2 layout rules.
     */
    public int layoutFlags;
    private Command backCommand;
    private List optionList;
    public List headlineList;
    private List sourceList;
    private RssFeedLoader feedLoader;
    private Vector titles;
    private Vector descriptions;
    private Form articleForm;
    private Form aboutForm;
    private Spacer headerSpacer;
    private Spacer footerSpacer;

    /**
     * Returns null instead of throwing when the resource is missing or unreadable, so a list entry
     * can still be appended without an icon.
     */
    private static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Built once and cached. Each of the four entries takes its label from element 0 of a
     * sourceNames row and its icon from "/News0.png" to "/News3.png".
     */
    public final List getMainList() {
        if (this.mainList == null) {
            int i;
            this.mainList = new List("News", List.IMPLICIT, new String[0], new Image[0]);
            this.mainList.addCommand(this.getBackCommand());
            this.mainList.setCommandListener(this);
            this.mainList.setFitPolicy(Choice.TEXT_WRAP_ON);
            // The bound of 4 matches the number of rows in sourceNames and feedUrls.
            for (i = 0; i < 4; ++i) {
                String categoryName = this.sourceNames[i][0];
                Image image = NewsMenu.loadImage(new StringBuffer().append("/News").append(i).append(".png").toString());
                this.mainList.append(categoryName, image);
            }
        }
        return this.mainList;
    }

    /**
     * Only fills the name and URL tables and stores the collaborators; no screen is built until
     * getMainList or a command asks for it.
     */
    public NewsMenu(WizardController app, RssFeedLoader loader) {
        String[][] names = new String[4][];
        String[] mediacorpNames = new String[7];
        mediacorpNames[0] = "Mediacorp news";
        mediacorpNames[1] = "Asia Pacific";
        mediacorpNames[2] = "Business";
        mediacorpNames[3] = "Singapore";
        mediacorpNames[4] = "Singapore Business";
        mediacorpNames[5] = "Sports";
        mediacorpNames[6] = "World";
        names[0] = mediacorpNames;
        String[] abcNames = new String[6];
        abcNames[0] = "ABC - AUS";
        abcNames[1] = "AUS";
        abcNames[2] = "ASIA";
        abcNames[3] = "Sports";
        abcNames[4] = "Pacific";
        abcNames[5] = "Breaking News";
        names[1] = abcNames;
        String[] ihtNames = new String[9];
        ihtNames[0] = "IHT";
        ihtNames[1] = "Business";
        ihtNames[2] = "Tech/Media";
        ihtNames[3] = "Asia Pacific";
        ihtNames[4] = "Sports";
        ihtNames[5] = "Travel";
        ihtNames[6] = "Culture";
        ihtNames[7] = "Europe";
        ihtNames[8] = "US";
        names[2] = ihtNames;
        String[] bbcNames = new String[7];
        bbcNames[0] = "UK \u2013 BBC";
        bbcNames[1] = "UK ";
        bbcNames[2] = "Business";
        bbcNames[3] = "Technology";
        bbcNames[4] = "Sports";
        bbcNames[5] = "Health";
        bbcNames[6] = "Entertainment";
        names[3] = bbcNames;
        this.sourceNames = names;
        String[][] urls = new String[4][];
        String[] mediacorpUrls = new String[6];
        mediacorpUrls[0] = "http://www.channelnewsasia.com/rss/latest_cna_asiapac_rss.xml";
        mediacorpUrls[1] = "http://www.channelnewsasia.com/rss/latest_cna_biz_rss.xml";
        mediacorpUrls[2] = "http://www.channelnewsasia.com/rss/latest_cna_sg_rss.xml";
        mediacorpUrls[3] = "http://www.channelnewsasia.com/rss/latest_cna_sgbiz_rss.xml";
        mediacorpUrls[4] = "http://www.channelnewsasia.com/rss/latest_cna_sports_rss.xml";
        mediacorpUrls[5] = "http://www.channelnewsasia.com/rss/latest_cna_world_rss.xml";
        urls[0] = mediacorpUrls;
        String[] abcUrls = new String[5];
        abcUrls[0] = "http://www.radioaustralia.net.au/rss/news_australia.rss";
        abcUrls[1] = "http://www.radioaustralia.net.au/rss/news_asia.rss";
        abcUrls[2] = "http://www.radioaustralia.net.au/rss/news_sport.rss";
        abcUrls[3] = "http://www.radioaustralia.net.au/rss/news_pacific.rss";
        abcUrls[4] = "http://www.radioaustralia.net.au/rss/news_latest.rss";
        urls[1] = abcUrls;
        String[] ihtUrls = new String[8];
        ihtUrls[0] = "http://www.iht.com/rss/business.xml";
        ihtUrls[1] = "http://www.iht.com/rss/technology.xml";
        ihtUrls[2] = "http://www.iht.com/rss/asia.xml";
        ihtUrls[3] = "http://www.iht.com/rss/sports.xml";
        ihtUrls[4] = "http://www.iht.com/rss/travel.xml";
        ihtUrls[5] = "http://www.iht.com/rss/arts.xml";
        ihtUrls[6] = "http://www.iht.com/rss/europe.xml";
        ihtUrls[7] = "http://www.iht.com/rss/america.xml";
        urls[2] = ihtUrls;
        String[] bbcUrls = new String[6];
        bbcUrls[0] = "http://newsrss.bbc.co.uk/rss/newsonline_world_edition/uk_news/rss.xml";
        bbcUrls[1] = "http://newsrss.bbc.co.uk/rss/newsonline_world_edition/business/rss.xml";
        bbcUrls[2] = "http://newsrss.bbc.co.uk/rss/newsonline_world_edition/technology/rss.xml";
        bbcUrls[3] = "http://newsrss.bbc.co.uk/rss/sportonline_world_edition/front_page/rss.xml";
        bbcUrls[4] = "http://newsrss.bbc.co.uk/rss/newsonline_world_edition/health/rss.xml";
        bbcUrls[5] = "http://newsrss.bbc.co.uk/rss/newsonline_world_edition/entertainment/rss.xml";
        urls[3] = bbcUrls;
        this.feedUrls = urls;
        this.layoutFlags = Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_2;
        this.app = app;
        this.feedLoader = loader;
    }

    /**
     * Drops every cached screen, data vector and the loader reference when leaving the news
     * section. mainList is kept, so reopening reuses it.
     */
    private void clearLists() {
        this.optionList = null;
        this.headlineList = null;
        this.sourceList = null;
        this.feedLoader = null;
        this.titles = null;
        this.descriptions = null;
        this.articleForm = null;
        this.aboutForm = null;
        this.headerSpacer = null;
        this.footerSpacer = null;
    }

    /**
     * Identity comparison on displayable routes each command. Back on a screen nulls that screen's
     * field so the next visit rebuilds it, and for the source list this is what lets a different
     * category show its own feeds.
     */
    public final void commandAction(Command command, Displayable displayable) {
        Display display;
        if (displayable == this.mainList) {
            if (command == this.backCommand) {
                this.app.resetScreens();
                this.clearLists();
                this.app.getDisplay2().setCurrent(this.app.getMenuCanvas());
            } else if (command == List.SELECT_COMMAND) {
                // The byte cast is safe here because the main list holds only four entries.
                this.selectedCategory = (byte)this.mainList.getSelectedIndex();
                this.app.getDisplay2().setCurrent(this.showSourceList(this.selectedCategory));
            }
        } else if (displayable == this.optionList) {
            if (command == this.backCommand) {
                this.optionList = null;
                this.app.getDisplay2().setCurrent(this.getMainList());
            } else if (command == List.SELECT_COMMAND) {
                // Option 0 shows the info form for the main list's current index and scrolls to
                // its top; option 1 loads the first feed of the current category.
                if (this.optionList.getSelectedIndex() == 0) {
                    display = this.app.getDisplay2();
                    display.setCurrent(this.getInfoForm(this.mainList.getSelectedIndex()));
                    display = this.app.getDisplay2();
                    display.setCurrentItem(this.getHeaderSpacer());
                } else if (this.optionList.getSelectedIndex() == 1) {
                    this.loadFeedInBackground(0);
                }
            }
        } else if (displayable == this.headlineList) {
            if (command == this.backCommand) {
                this.headlineList = null;
                // Back from the headlines rebuilds or reuses the source list from the main list's
                // current selection.
                this.app.getDisplay2().setCurrent(this.showSourceList((byte)this.mainList.getSelectedIndex()));
            } else if (command == List.SELECT_COMMAND) {
                // The headline list position doubles as the index into the parallel titles and
                // descriptions vectors.
                this.app.getDisplay2().setCurrent(this.buildArticleForm(this.headlineList.getSelectedIndex()));
                // Focusing the header spacer scrolls the reused form back to its top instead of
                // leaving the previous article's scroll position.
                this.app.getDisplay2().setCurrentItem(this.getHeaderSpacer());
            }
        } else if (displayable == this.articleForm) {
            if (command == this.backCommand) {
                display = this.app.getDisplay2();
                display.setCurrent(this.headlineList);
            }
        } else if (displayable == this.sourceList) {
            if (command == this.backCommand) {
                this.sourceList = null;
                this.app.getDisplay2().setCurrent(this.getMainList());
            } else if (command == List.SELECT_COMMAND) {
                this.loadFeedInBackground(this.sourceList.getSelectedIndex());
            }
        }
    }

    private Command getBackCommand() {
        if (this.backCommand == null) {
            this.backCommand = new Command("Back", Command.BACK, 1);
        }
        return this.backCommand;
    }

    /**
     * Builds a fresh two-second info alert on every call. A null message, or the text
     * "information" in any case, is replaced by a generic connection failure message. label may be
     * null, which gives an alert without a title.
     */
    public final Alert buildAlert(String text, String label) {
        try {
            this.alert = null;
            if (this.alert == null) {
                if (text == null || text.equalsIgnoreCase("information")) {
                    text = "Unable to connect, please try again";
                }
                this.alert = new Alert(label, text, null, AlertType.INFO);
                this.alert.setTimeout(2000);
            }
        }
        catch (Exception e) {
            this.alert.setString("Error alert");
        }
        return this.alert;
    }

    /**
     * Forces new Spacer instances. An LCDUI item can belong to only one Form at a time, and the
     * article and info forms both place a header spacer.
     */
    private void resetSpacers() {
        this.headerSpacer = null;
        this.footerSpacer = null;
    }

    /**
     * A 1000x10 spacer at the top of a form, used as the target of setCurrentItem to scroll there.
     */
    private Spacer getHeaderSpacer() {
        if (this.headerSpacer == null) {
            this.headerSpacer = new Spacer(1000, 10);
        }
        return this.headerSpacer;
    }

    private Spacer getFooterSpacer() {
        if (this.footerSpacer == null) {
            this.footerSpacer = new Spacer(1000, 10);
        }
        return this.footerSpacer;
    }

    /**
     * Shows a connecting alert over the source list, then fetches the feed on a new thread so the
     * UI thread stays free to handle commands while the network call blocks.
     */
    private void loadFeedInBackground(final int index) {
        try {
            Alert alert = this.app.createIndeterminateAlert("Connecting...");
            // After the alert is dismissed, the display falls back to the source list unless the
            // worker has already switched screens.
            this.app.getDisplay2().setCurrent(alert, this.sourceList);
            this.app.pendingAction = 106;
            // The instance initializer below captures the enclosing menu and the feed index in
            // final fields before start is called.
            Thread feedLoader = new Thread(){
                private final int feedIndex;
                private final NewsMenu menu;

                public final void run() {
                    try {
                        this.menu.loadFeed(this.feedIndex);
                        // Only on success does the worker reset the gauge and show the filled
                        // headline list.
                        NewsMenu.getApp(this.menu).resetProgressGauge();
                        NewsMenu.getApp(this.menu).getDisplay2().setCurrent(this.menu.headlineList);
                    }
                    catch (Exception e) {
                        Display display;
                        // A cancel flag of 1 means the failure came from a user cancel. The flag
                        // is cleared so the next load is not treated as cancelled, and "Cancelled"
                        // is shown in place of the exception text.
                        if (NewsMenu.getApp(this.menu).cancelRequested == 1) {
                            NewsMenu.getApp(this.menu).cancelRequested = 0;
                            display = NewsMenu.getApp(this.menu).getDisplay2();
                            display.setCurrent(this.menu.buildAlert("Cancelled", null), NewsMenu.getSourceList(this.menu));
                        } else {
                            display = NewsMenu.getApp(this.menu).getDisplay2();
                            // The exception message may be null, in which case buildAlert shows
                            // its generic connection message. Either alert returns to the source
                            // list.
                            display.setCurrent(this.menu.buildAlert(e.getMessage(), null), NewsMenu.getSourceList(this.menu));
                        }
                        return;
                    }
                }
                {
                    this.menu = NewsMenu.this;
                    this.feedIndex = index;
                }
            };
            feedLoader.start();
        }
        catch (Exception e) {
            // Only used if building the alert or starting the thread fails. Index 0 returns to the
            // option list, index 1 to the source list, and any other index leaves the display
            // unchanged.
            if (index == 0) {
                this.app.getDisplay2().setCurrent(this.buildAlert(e.getMessage(), null), this.optionList);
            } else if (index == 1) {
                this.app.getDisplay2().setCurrent(this.buildAlert(e.getMessage(), null), this.sourceList);
            }
        }
    }

    /**
     * Runs on the worker thread. It clears the vectors from the last load, then fetches
     * feedUrls[selectedCategory][index]. An out-of-range index raises an exception here, which the
     * worker reports as an alert.
     */
    public final void loadFeed(int index) throws Exception {
        if (this.titles == null) {
            this.titles = new Vector();
        }
        if (this.descriptions == null) {
            this.descriptions = new Vector();
        }
        this.mainList.getSelectedIndex();
        this.titles.removeAllElements();
        this.descriptions.removeAllElements();
        try {
            this.populateHeadlines(this.feedUrls[this.selectedCategory][index]);
        }
        catch (Exception e) {
            // Rethrows with only the message, so the caller's alert text comes from the innermost
            // failure.
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Creates the headline list on first use, then blocks in the loader until the feed is fetched,
     * and rebuilds the list entries from the titles the loader returns.
     */
    private void populateHeadlines(String url) throws Exception {
        if (this.headlineList == null) {
            this.headlineList = new List("News", List.IMPLICIT, new String[0], new Image[0]);
            this.headlineList.addCommand(this.getBackCommand());
            this.headlineList.setCommandListener(this);
            this.headlineList.setFitPolicy(Choice.TEXT_WRAP_ON);
        }
        try {
            // Registering this object makes the loader's progress callbacks reach onProgress while
            // loadFeed runs.
            this.feedLoader.listener = this;
            this.feedLoader.loadFeed(url);
            // Replaces the vectors cleared in loadFeed with the loader's own vectors. Titles and
            // descriptions must stay the same length and order, because buildArticleForm reads
            // both at one index.
            this.titles = this.feedLoader.titles;
            this.descriptions = this.feedLoader.descriptions;
            this.headlineList.getSelectedIndex();
            this.headlineList.deleteAll();
            // Entries are appended in feed order, so list position i is title i.
            for (int i = 0; i < this.titles.size(); ++i) {
                String text = (String)this.titles.elementAt(i);
                this.headlineList.append(text, null);
            }
            // Selecting the first entry only when there is one avoids an index error on an empty
            // feed.
            if (this.titles.size() > 0) {
                this.headlineList.setSelectedIndex(0, true);
            }
        }
        catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Reuses one cached form. It clears it and fills, in order, a header spacer, the title as a
     * label followed by two newlines, a footer spacer and the description.
     */
    private Form buildArticleForm(int index) {
        String title = (String)this.titles.elementAt(index);
        String description = (String)this.descriptions.elementAt(index);
        if (this.articleForm == null) {
            this.articleForm = new Form("News");
            this.articleForm.setCommandListener(this);
            this.articleForm.addCommand(this.getBackCommand());
        }
        // deleteAll frees the old spacers from this form before new ones are created and appended.
        this.articleForm.deleteAll();
        this.resetSpacers();
        StringBuffer sb = new StringBuffer();
        sb.append(title).append("\n\n");
        StringItem titleItem = new StringItem(sb.toString(), "");
        titleItem.setLayout(layoutFlags);
        titleItem.setFont(this.font);
        StringItem descItem = new StringItem("Description: ", description);
        descItem.setLayout(layoutFlags);
        descItem.setFont(this.font);
        this.articleForm.append(this.getHeaderSpacer());
        this.articleForm.append(titleItem);
        this.articleForm.append(this.getFooterSpacer());
        this.articleForm.append(descItem);
        return this.articleForm;
    }

    /**
     * category is read only when the list is first built. A cached list keeps its earlier entries
     * until a Back command nulls it.
     */
    private List showSourceList(byte category) {
        if (this.sourceList == null) {
            this.sourceList = new List("News", List.IMPLICIT, new String[0], new Image[0]);
            // Starting at 1 skips the category title held in element 0.
            for (int i = 1; i < this.sourceNames[category].length; ++i) {
                String name = this.sourceNames[category][i];
                this.sourceList.append(name, null);
            }
            this.sourceList.addCommand(this.getBackCommand());
            this.sourceList.setCommandListener(this);
            this.sourceList.setFitPolicy(Choice.TEXT_WRAP_OFF);
        }
        return this.sourceList;
    }

    /**
     * Only optionIndex 2 adds content, an information text built from the app's name and info URL.
     * Any other index returns the form empty.
     */
    private Form getInfoForm(int optionIndex) {
        if (this.aboutForm == null) {
            this.aboutForm = new Form("News");
            this.aboutForm.setCommandListener(this);
            this.aboutForm.addCommand(this.getBackCommand());
        }
        this.aboutForm.deleteAll();
        this.resetSpacers();
        if (optionIndex == 2) {
            this.aboutForm.append(this.getHeaderSpacer());
            StringItem info = new StringItem("", new StringBuffer().append("For more information on ").append(this.app.appName).append(", please visit ").append(this.app.appInfoUrl).append(" We would like to hear from you too. Please feel free to give us your feedback at ").append(this.app.appInfoUrl).toString());
            info.setLayout(this.layoutFlags);
            info.setFont(this.font);
            this.aboutForm.append(info);
        }
        return this.aboutForm;
    }

    /**
     * Ignores position and pageCount and reports percent against a fixed maximum of 100.
     */
    @Override
    public final void onProgress(int percent, int position, int pageCount) {
        // Setting the text only when it differs avoids resetting the alert string on every
        // progress callback.
        if (!this.app.progressAlert.getString().equals("Downloading...")) {
            this.app.setProgressText("Downloading...");
        }
        this.app.updateProgress(percent, 100);
    }

    /**
     * Static accessors that give the anonymous worker thread access to private fields of the menu
     * it captured.
     */
    public static WizardController getApp(NewsMenu menu) {
        return menu.app;
    }

    public static List getSourceList(NewsMenu menu) {
        return menu.sourceList;
    }
}
