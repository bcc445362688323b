/*
 * Drives an events browser built on MIDP lcdui screens. A menu leads either to a fixed
 * next-seven-days listing or to a search form, and both end in a paged result list, then a detail
 * form, then a full-event form. commandAction is the single dispatcher. It either switches screens
 * directly or sets searchMode, eventType and the paging fields before calling runSearch,
 * searchInBackground or showFullEvent. Those methods show a connecting alert, fetch through
 * EventClient on a new Thread, then show the next screen; on failure or cancellation they put an
 * alert over the screen the user came from. Screens and commands are cached in fields and built
 * lazily, so nulling a field forces a rebuild on next use.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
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

/**
 * Acts as the command listener for every screen it builds, as the item listener for both search
 * forms, and as the progress listener that EventClient reports to during downloads.
 */
public final class EventBrowser
implements CommandListener, ItemStateListener, ProgressListener
{
	private List menuList;
	private List eventList;
	private Form searchForm;
	private Form advancedSearchForm;
	private Form detailForm;
	private Form fullEventForm;
	
	private ChoiceGroup categoryChoice;
	private ChoiceGroup typeChoice;
	private ChoiceGroup dateChoice;
	
	private TextField keywordField;
	
	private Spacer topSpacer;
	private Spacer bottomSpacer;
	
	private Command businessEventsCommand;
	private Command leisureEventsCommand;
	private Command backCommand;
	private Command searchCommand;
	private Command basicSearchCommand;
	private Command advancedSearchCommand;
	private Command viewMoreCommand;
	
	private Alert infoAlert;
	private Alert errorAlert;
	
	private EventClient eventService;
	
	/**
	 * pageNumber is the 1-based results page. pageLimit is the last record number that page
	 * covers. Every change in this class keeps pageLimit equal to pageNumber times 10, so page 3
	 * gives pageLimit 30.
	 */
	private int pageNumber = 1;
	private int pageLimit = 10;
	
	private Command nextCommand;
	private Command previousCommand;
	
	/**
	 * Set by the next and previous commands. buildEventList clears it once it has selected the
	 * header row of the new page.
	 */
	private boolean pageChanged = false;
	
	/**
	 * Also decides where Back on the event list returns: mode 1 goes to the basic form, mode 2 to
	 * the advanced form, and anything else to the menu.
	 */
	private int searchMode;// 1 = basic, 2 = advanced, 3 = next week

	/**
	 * buildEventList reads the keyword, type, dates and category from the search forms only when
	 * this is 0. Values 1 and 2 search the next seven days with no keyword.
	 */
	private int eventType = 1;// 1 = leisure, 2 = business, 0 = search results
	/**
	 * Id of the event last opened in the detail form; the View more command passes it to
	 * showFullEvent.
	 */
	private String eventId = "";
	private DateField startDateField;
	private DateField endDateField;
	
	/**
	 * Each flag records that the detail form already showed that field, so buildFullEventForm does
	 * not repeat it. resetDetailFlags clears all of them before each detail build.
	 */
	private boolean hasAttendance;
	private boolean hasGettingThere;
	private boolean hasVenue;
	private boolean hasCategories;
	private boolean hasEventUrl;
	private boolean hasOrganizerUrl;
	private boolean hasBookingUrl;
	private boolean hasContactPerson;
	private boolean hasAdmissionFee;
	private boolean hasDescription;
	private boolean hasEventTime;
	private boolean hasEndDate;
	private boolean hasStartDate;
    /**
     * font and layout are applied to every StringItem that the detail and full-event forms create.
     */
    public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public int layout;
    private WizardController app;

    /**
     * Drops the cached screens, commands, alerts, date fields and service reference, so later
     * getters build new ones. Runs when the user leaves through Back on the menu. fullEventForm,
     * the paging fields and the detail flags keep their values.
     */
    private void resetComponents(){
        menuList = null;
        eventList = null;
        searchForm = null;
        advancedSearchForm = null;
        detailForm = null;
       
        categoryChoice = null;
        typeChoice = null;
        dateChoice = null;
        
        keywordField = null;
        
        topSpacer = null;
        bottomSpacer = null;
        
        backCommand = null;
        searchCommand = null;
        basicSearchCommand = null;
        advancedSearchCommand = null;
        
        infoAlert = null;
        errorAlert = null;
        
        eventService = null;
    
        nextCommand = null;
        previousCommand = null;
          
        startDateField = null;
        endDateField = null;
        
        businessEventsCommand = null;
        leisureEventsCommand = null;
        viewMoreCommand = null;
        eventId = null;
    }

	/**
	 * Only stores the collaborators. No screen exists until buildMenuList or another builder is
	 * called.
	 */
	public EventBrowser(WizardController app, EventClient eventService)
	{
		// LAYOUT_2 | LAYOUT_NEWLINE_AFTER | LAYOUT_LEFT
		layout = Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_2;

		this.app = app;
		this.eventService = eventService;
	}
	
	/**
	 * Compares the source screen and the command by reference against the cached fields. Branches
	 * that start background work return early. The other branches set display and screen and reach
	 * the single setCurrent at the end. Any combination that is not handled returns and leaves the
	 * screen unchanged.
	 */
	public final void commandAction(Command command, Displayable displayable)
	{
		Display display;

		Displayable screen;
		
		if (displayable == menuList)
		{
		    if (command == backCommand)
		    {
		        // Back on the menu hands control to the controller's menu canvas and discards this
		        // browser's cached UI.
		        this.app.resetScreens();
		        this.resetComponents();
                
				display = app.getDisplay2();
                screen = app.getMenuCanvas();
		    }
			else if (command == List.SELECT_COMMAND)
			{
				// Index 0 is the first row buildMenuList appends (this week) and index 1 is the
				// second row (search).
				if (menuList.getSelectedIndex() == 0)
				{
					// What's this week
					searchMode = 3;
					pageNumber = 1;
					pageLimit = 10;
					eventType = 1;
					// Screen 4 makes runSearch show progress and errors over the menu list.
					// Direction 3 matches neither page-undo branch, so a failure leaves the paging
					// fields as set here.
					runSearch(4, 3);
					return;
				}
				else if (menuList.getSelectedIndex() == 1)
				{
					// Search events
					display = app.getDisplay2();
					screen = this.buildSearchForm();
				}
				else {
					return;
				}
			}
			else
			{
				return;
			}
		}
		else if (displayable == searchForm)
		{
			if (command == backCommand)
			{
				// Nulling the forms makes the next Search events choice build a fresh form with
				// empty fields.
				clearForms();
				display = app.getDisplay2();
				screen = buildMenuList();
			}
			else if (command == searchCommand)
			{
				searchMode = 1;
				pageNumber = 1;
				pageLimit = 10;
				eventType = 0;
                // Screen 1 keeps the basic form behind the progress alert and behind any error
                // alert.
                runSearch(1,3);
				return;
			}
			else if (command == advancedSearchCommand)
			{
				// The advanced form needs category names from the service first, so it is built on
				// a background thread and this handler returns right away.
				searchInBackground();
				return;
			}
			else
			{
				return;
			}
		}
		else if (displayable == advancedSearchForm)
		{
			if (command == backCommand)
			{
			    this.clearForms();
				display = app.getDisplay2();
				screen = buildMenuList();
			}
			else if (command == searchCommand)
			{
				searchMode = 2;
				pageNumber = 1;
				pageLimit = 10;
				eventType = 0;
                runSearch(2,3);
				return;
			}
			else if (command == basicSearchCommand)
			{
	            // Both forms are dropped so buildSearchForm passes its null check. It then calls
	            // clearForms, which also discards the shared keyword, type, category and date
	            // items.
	            advancedSearchForm = null;
	            searchForm = null;
	            display = app.getDisplay2();
	            screen = this.buildSearchForm();
			}
			else
			{
				return;
			}
		}
		else if (displayable == eventList)
		{
			if (command == backCommand)
			{
				// The list is dropped so the next search builds a new one. searchMode tells which
				// screen the results came from.
				eventList = null;
				if (searchMode == 1)
				{
				    display = app.getDisplay2();
				    screen = searchForm;
				}
				else if (searchMode == 2)
				{
					display = app.getDisplay2();
					screen = advancedSearchForm;
				}
				else
				{
					display = app.getDisplay2();
					screen = menuList;
				}
			}
			else if (command == List.SELECT_COMMAND)
			{
			    // Row 0 is the totals header that buildEventList always appends first, not an
			    // event.
			    if (eventList.getSelectedIndex() == 0)
			    {
			    	return;
			    }
			    else
			    {
			    	// Subtracting one maps the list row to the index in eventService.events,
			    	// because the header occupies row 0. For example, row 3 opens element 2.
			    	int index = eventList.getSelectedIndex() -1;
			    	app.getDisplay2().setCurrent((Displayable)this.buildDetailForm(index));
					// Scrolls the new detail form to the spacer that buildDetailForm appends
					// first, so the form opens at its top.
					app.getDisplay2().setCurrentItem(getTopSpacer());
			    	return;
			    }
			}
			else if (command == previousCommand)
			{
				// The page fields move before the search so buildEventList asks for the new page.
				// Direction 0 tells runSearch to move them back up if the fetch fails or is
				// cancelled.
				pageNumber--;
				pageLimit -= 10;
				pageChanged = true;
                runSearch(3,0);
				return;
			}
			else if (command == nextCommand)
			{
				// Direction 1 tells runSearch to step the page back down if this fetch fails or is
				// cancelled.
				pageNumber++;
				pageLimit += 10;
				pageChanged = true;
                runSearch(3,1);
				return;
			}
			else if (command == businessEventsCommand)
			{
				// Switching between business and leisure restarts at page 1 of the seven-day
				// listing. Screen 3 keeps the current event list behind the progress alert.
				searchMode = 3;
				pageNumber = 1;
				pageLimit = 10;
				eventType = 2;
                runSearch(3,3);
				return;
			}
			else if (command == leisureEventsCommand)
			{
				searchMode = 3;
				pageNumber = 1;
				pageLimit = 10;
				eventType = 1;
                runSearch(3,3);
				return;
			}
			else
			{
				return;
			}
		}
		else if (displayable == detailForm)
		{
			if (command == backCommand)
			{
				display = app.getDisplay2();
				screen = eventList;
			}
			else if (command == viewMoreCommand)
			{
                // Passes the id stored by the last buildDetailForm call.
                showFullEvent(eventId);
				return;
			}
			else
			{
				return;
			}
		}
		else if (displayable == fullEventForm)
		{
			if (command == backCommand)
			{
				display = app.getDisplay2();
				// The detail form is still cached with its content, so Back shows it again without
				// a new fetch.
				screen = detailForm;
			}
			else
			{
				return;
			}
		}
		else
		{
			return;
		}

		// Reached only by branches that chose a screen without starting background work.
		display.setCurrent((Displayable) screen);
	}

	/**
	 * Created lazily and preset to today. applyDateFields nulls the field so that a new one is
	 * made.
	 */
	private DateField getStartDateField()
	{
		if (startDateField == null)
		{
			startDateField = new DateField("Start date (dd:mm:yyyy)",DateField.DATE);
			startDateField.setDate(new Date()); 
		}
		return startDateField;
	}

	private DateField getEndDateField()
	{
		if (endDateField == null)
		{
			endDateField = new DateField("End date (dd:mm:yyyy)",DateField.DATE);
			endDateField.setDate(new Date()); 
		}
		return endDateField;
	}

	/**
	 * Keeps menuList, eventList, fullEventForm and the date fields. The keyword, type, category
	 * and date items are shared by both search forms, so they are dropped together with the forms.
	 */
	public final void clearForms()
	{
		this.searchForm = null;
		this.advancedSearchForm = null;
		this.detailForm = null;
        this.categoryChoice = null;
        this.typeChoice = null;
        this.dateChoice = null;
		this.keywordField = null;
	}

	private Command getBackCommand()
	{
		if (backCommand == null)
		{
			// Cached and shared by every screen, which is why commandAction identifies Back by
			// reference on each of them.
			backCommand = new Command("Back", Command.BACK, 1);
		}

		return backCommand;
	}

	/**
	 * The label is used only on first creation. Later calls return the cached command whatever
	 * string they pass.
	 */
	private Command getBusinessEventsCommand(String string)
	{
		if (businessEventsCommand == null)
		{
			businessEventsCommand = new Command(string, Command.SCREEN, 4);
		}

		return businessEventsCommand;
	}
	private Command getLeisureEventsCommand(String string)
	{
		if (leisureEventsCommand == null)
		{
			leisureEventsCommand = new Command(string, Command.SCREEN, 4);
		}

		return leisureEventsCommand;
	}
	private Command getViewMoreCommand()
	{
		if (viewMoreCommand == null)
		{
			viewMoreCommand = new Command("View more", Command.SCREEN, 1);
		}

		return viewMoreCommand;
	}
	private Command getSearchCommand()
	{
		if (searchCommand == null)
		{
			searchCommand = new Command("Search", Command.SCREEN, 1);
		}

		return searchCommand;
	}
	
	/**
	 * "Next 10" and "Previous 10" match the fixed page size of 10 that buildEventList requests.
	 */
	private Command getNextCommand()
	{
		if (nextCommand == null)
		{
			nextCommand = new Command("Next 10", Command.SCREEN, 1);
		}
		
		return nextCommand;
	}
	
	private Command getPreviousCommand()
	{
		if (previousCommand == null)
		{
			previousCommand = new Command("Previous 10", Command.SCREEN, 1);
		}
		
		return previousCommand;
	}
	
	private Command getAdvancedSearchCommand()
	{
		if (advancedSearchCommand == null)
		{
			advancedSearchCommand = new Command("Advanced search", Command.SCREEN, 1);
		}

		return advancedSearchCommand;
	}
	
	private Command getBasicSearchCommand()
	{
		if (basicSearchCommand == null)
		{
			basicSearchCommand = new Command("Basic search", Command.SCREEN, 1);
		}

		return basicSearchCommand;
	}
	
	/**
	 * Builds a new alert on every call, because the field is cleared before the null check. A null
	 * message, or the text "information" in any case, becomes a connection message. The FOREVER
	 * timeout keeps the alert up until the user dismisses it.
	 */
	private Alert getInfoAlert(String message)
	{
        infoAlert = null;
		if (infoAlert == null)
		{
            if ((message == null) || (message.equalsIgnoreCase("information")) )
            {
                message = "Unable to connect, please try again";
            }
			infoAlert = new Alert(null, message,null, AlertType.INFO);
			infoAlert.setTimeout(Alert.FOREVER);
		}

		return infoAlert;
	}

	private TextField getKeywordField()
	{
		if (keywordField == null)
		{
			keywordField = new TextField("Search keyword", null, 120, TextField.ANY);
		}

		return keywordField;
	}
	
	/**
	 * A wide spacer on its own row. The detail form appends it first and uses it as the scroll
	 * target for the form's top.
	 */
	private Spacer getTopSpacer()
	{
		if (topSpacer == null)
		{
			topSpacer = new Spacer(1000, 10);
		}

		return topSpacer;
	}

	public final Spacer getBottomSpacer()
	{
		if (bottomSpacer == null)
		{
			bottomSpacer = new Spacer(1000, 10);
		}

		return bottomSpacer;
	}

	/**
	 * Returns null when the resource cannot be loaded, and List.append accepts a null image, so
	 * the menu row then shows text only.
	 */
	private static Image loadImage(String resourceName)
	{
		try
		{
			return Image.createImage(resourceName);
		}
		catch(Exception e)
		{
		}

		return null;
	}

	/**
	 * Built once and cached. Row order matters, because commandAction selects by index.
	 */
	public final List buildMenuList()
	{
		if (menuList == null)
		{
			menuList = new List(
			    "What's On?",
			    List.IMPLICIT,
			    new String[0],
			    new Image[0]
			);
			menuList.append(
			    "What's on this week?",
			    loadImage("/Week-Events.png")
			);
			menuList.append(
			    "Search events",
			    loadImage("/Search-Events.png")
			);
			menuList.addCommand(getBackCommand());
			menuList.setCommandListener(this);
            // Wraps long row text instead of cutting it off.
            menuList.setFitPolicy(Choice.TEXT_WRAP_ON);
		}

		return menuList;
	}

	/**
	 * Builds a new alert on every call, which closes after 2000 ms. A null message, or the text
	 * "information", becomes the connection message. Callers pass null as the title.
	 */
	public final Alert buildAlert(String message, String title)
	{
        try {
            errorAlert = null;
            if (errorAlert == null)
            {
                if ((message == null) || (message.equalsIgnoreCase("information")) )
                {
                    message = "Unable to connect, please try again";
                }
                errorAlert = new Alert(title, message, null, AlertType.INFO);
                errorAlert.setTimeout(2000);
            }
        }
        catch (Exception ex) {
            errorAlert.setString("Error alert");
        }
		
		return errorAlert;
	}

	/**
	 * Reacts only to the popup choice groups, matched by their labels. Type reloads the
	 * categories, but only while the advanced form exists. Date adds or removes the date fields.
	 * Errors appear as an alert over the form in use.
	 */
	public final void itemStateChanged(Item item)
	{
		if (item == null)
			return;
		
		if (!(item instanceof ChoiceGroup))
			return;

		if (item.getLabel() == null)
			return;

		Display display;
		Alert alert;
		Form form;

		if (item.getLabel().equals("Type"))
		{
			if (this.advancedSearchForm != null)
			{
			    try
				{
					// Fills categoryChoice in place, so the category item already on the advanced
					// form shows the new names.
					populateCategories();
				}
				catch(Exception exception)
				{
					app.getDisplay2().setCurrent(
					    this.buildAlert(exception.getMessage(),null), advancedSearchForm
					);
				}
			}
		} 
		else if (item.getLabel().equals("Date"))
		{
			try
			{
			    applyDateFields();
			}
			catch(Exception exception)
			{
				Alert alert2 = this.buildAlert(exception.getMessage(),null);
				if (advancedSearchForm != null)
				{
					display = app.getDisplay2();
					alert = alert2;
					form = advancedSearchForm;
				}
				else
				{
					display = app.getDisplay2();
					alert = alert2;
					form = searchForm;
				}

				display.setCurrent(alert, form);
			}
		}
	}
	
	/**
	 * Keeps the two DateFields as the last items of whichever search form is live. The basic form
	 * holds keyword, type and date (3 items) and the advanced form adds category (4 items), so
	 * anything past that count is the date pair. Deleting twice at the same index removes both,
	 * because later items shift down. Choosing Select dates removes any old pair and appends fresh
	 * ones set to today.
	 */
	private void applyDateFields()
	throws Exception
	{
		String selectedChoice = dateChoice.getString(dateChoice.getSelectedIndex());
		
		if (selectedChoice.equals("Select dates"))
		{
			// Nulled so that the getters below create new fields rather than appending ones that
			// are already on the form.
			startDateField = null;
			endDateField = null;
			
			if (advancedSearchForm != null)
			{
				if (advancedSearchForm.size() > 4)
				{
					advancedSearchForm.delete(4);
					advancedSearchForm.delete(4);
					startDateField = null;
					endDateField = null;
				}

				advancedSearchForm.append(getStartDateField());
				advancedSearchForm.append(getEndDateField());
			}
			else
			{
				if (searchForm.size() > 3)
				{
					searchForm.delete(3);
					searchForm.delete(3);
					startDateField = null;
					endDateField = null;
				}

				searchForm.append(getStartDateField());
				searchForm.append(getEndDateField());
			}
		}
		else
		{
			if (advancedSearchForm != null)
			{
				if (advancedSearchForm.size() > 4)
				{
					advancedSearchForm.delete(4);
					advancedSearchForm.delete(4);
					startDateField = null;
					endDateField = null;
				}
			}
			else
			{
				if (searchForm.size() > 3)
				{
					searchForm.delete(3);
					searchForm.delete(3);
					startDateField = null;
					endDateField = null;
				}
			}
		}
	}

	/**
	 * Replaces the category choices with the names eventService returns for the selected type.
	 * "Business" is sent as "mice". Service failures are rethrown as a plain Exception with the
	 * same message.
	 */
	private void populateCategories()
    throws Exception
    {   
        categoryChoice.deleteAll();
        
        Vector categoriesVector = new Vector();

        String selectedType = typeChoice.getString(typeChoice.getSelectedIndex());

        if (selectedType.equals("Business"))
        {
            selectedType = "mice";
        }
        
        try
        {
            categoriesVector = eventService.getCategoryNames(selectedType);
    
            for (int i=0; i< categoriesVector.size(); i++)
            {
                String catName = (String)categoriesVector.elementAt(i);
                categoryChoice.append(catName, null);
            } // end for categoriesVector
        }
        catch (Exception ex)
        {
            throw new Exception(ex.getMessage());
        }
	}

    /**
     * Creates the category choice group if it is missing, asks the service to load categories with
     * progress reported to this object, then appends the names for the selected type. Every
     * failure is rethrown with only its message.
     */
    public final void loadCategories()
	throws Exception
	{		
        Vector categoriesVector = new Vector();
        if (categoryChoice == null)
        {
          categoryChoice = new ChoiceGroup(
                 "Category",
                 Choice.POPUP,
				  new String[0],
				  new Image[0]);
          categoryChoice.setFitPolicy(Choice.TEXT_WRAP_ON);
        }

		String selectedType = null;

        try {
        	selectedType = typeChoice.getString(typeChoice.getSelectedIndex());
        }
        catch (Exception exc) {
        	// Reached when typeChoice is null, as it is after clearForms in searchInBackground.
        	// Leisure is the first entry getTypeChoice appends, so this matches the default shown
        	// on the new advanced form.
        	selectedType = "leisure";
        }
        if (selectedType.equals("Business"))
        {
            selectedType = "mice";
        }

        try
        {
        	//Progress Variables
        	eventService.progressListener = this;

        	// Progress during this call reaches onProgress, because the listener was set just
        	// above.
        	eventService.loadCategories();
        }
        catch (Exception ex)
        {
            throw new Exception(ex.getMessage());
        } //end try-catch

        try
        {
            categoriesVector = eventService.getCategoryNames(selectedType);
    
            for (int i=0; i< categoriesVector.size(); i++)
            {
                String catName = (String)categoriesVector.elementAt(i);
                categoryChoice.append(catName, null);
            } //end for categoriesVector
        }
        catch (Exception ex)
        {
            throw new Exception(ex.getMessage());
        } //end try-catch
    }

	/**
	 * itemStateChanged dispatches on the labels "Type" and "Date", so renaming them would stop
	 * those reactions.
	 */
	private ChoiceGroup getTypeChoice()
	throws Exception
	{
		if (typeChoice == null)
		{
			typeChoice = new ChoiceGroup(
					 "Type",
					 Choice.POPUP,
					 new String[0],
					 new Image[0]);
		    typeChoice.setFitPolicy(Choice.TEXT_WRAP_ON);

		    typeChoice.append("Leisure", null);
			typeChoice.append("Business", null);
		}

		return typeChoice;
	}

	/**
	 * The order Today, Next 7 days, Select dates matters. buildEventList reads it by index, 0 to
	 * 2, and applyDateFields matches the text of the last entry.
	 */
	private ChoiceGroup getDateChoice()
	throws Exception
	{
		if (dateChoice == null)
		{
			dateChoice = new ChoiceGroup(
					 "Date",
					 Choice.POPUP,
					 new String[0],
					 new Image[0]);
		    dateChoice.setFitPolicy(Choice.TEXT_WRAP_ON);

		    dateChoice.append("Today", null);
			dateChoice.append("Next 7 days", null);
			dateChoice.append("Select dates", null);
		}

		return dateChoice;
	}

	/**
	 * Builds the basic form once and caches it. clearForms runs first so that new keyword, type
	 * and date items are made, since an MIDP Item can belong to only one Form. On failure it shows
	 * an alert over the menu and returns the field, which may be null.
	 */
	private Form buildSearchForm()
	{
		try
		{
			if (searchForm == null)
			{
                this.clearForms();
                
				searchForm = new Form(
				    "Events",
				    new Item[] {
				        getKeywordField(),
				        getTypeChoice(),
				        getDateChoice()
				    }
				);
				searchForm.addCommand(getSearchCommand());
				searchForm.addCommand(getAdvancedSearchCommand());
				searchForm.addCommand(getBackCommand());
				searchForm.setCommandListener(this);
				searchForm.setItemStateListener(this);
			}
		}
		catch (Exception exception)
		{
		    app.getDisplay2().setCurrent(
                buildAlert(exception.getMessage(), null), menuList
            );
		}

		return searchForm;
	}

	/**
	 * Expects loadCategories to have created categoryChoice already. The other items come from the
	 * getters, and they are new because clearForms ran first.
	 */
	public final Form buildAdvancedSearchForm()
    throws Exception
	{
		try
		{
			if (advancedSearchForm == null)
			{
				advancedSearchForm = new Form(
				    "Events",
				    new Item[] {
				        getKeywordField(),
				        getTypeChoice(),
				        categoryChoice,
				        getDateChoice()
				    }
				);
				
				advancedSearchForm.addCommand(getSearchCommand());
				advancedSearchForm.addCommand(getBasicSearchCommand());
				advancedSearchForm.addCommand(getBackCommand());
				advancedSearchForm.setCommandListener(this);
				advancedSearchForm.setItemStateListener(this);
			}
		}
		catch (Exception ex)
		{
            throw new Exception(ex.getMessage());
		}

		return advancedSearchForm;
	}

	/**
	 * Shows a connecting alert over the basic form. A worker thread then clears the forms, loads
	 * the categories and shows the advanced form. Cancellation is detected through the
	 * controller's cancelRequested flag, which is reset to 0 before the Cancelled alert. Both
	 * failure paths fall back to a basic form.
	 */
	private void searchInBackground()
	{
		try
		{
			Alert alert = app.createIndeterminateAlert("Connecting...");
			app.getDisplay2().setCurrent(alert, searchForm);
			// Set before the thread starts, so the value is in place while the worker runs.
			app.pendingAction = 120;
			(new Thread() {
                
				public final void run()
				{
					try
					{
						getApp(EventBrowser.this).resetProgressGauge();
						EventBrowser.this.clearForms();
						EventBrowser.this.loadCategories();
						getApp(EventBrowser.this).getDisplay2().setCurrent(
						    EventBrowser.this.buildAdvancedSearchForm()
						);
					}
					catch (Exception exception2)
					{
					    // Check for cancelled transaction
					    if(getApp(EventBrowser.this).cancelRequested == 1) {
				            
					    	// Clear the cancel flag
					    	getApp(EventBrowser.this).cancelRequested = 0;
					    	
					    	// clearForms normally ran on this thread before the failure, so
					    	// buildSearchForm creates a fresh, empty form here.
					    	getApp(EventBrowser.this).getDisplay2().setCurrent(buildAlert("Cancelled", null), buildSearchForm());
				        }
				        
				        else {
    						getApp(EventBrowser.this).getDisplay2().setCurrent(buildAlert(exception2.getMessage(), null), buildSearchForm());
    				    }
					}
				}
			}).start();
		}
		catch (Exception exception)
		{
		    app.getDisplay2().setCurrent(
                buildAlert(exception.getMessage(), null), searchForm
            );
		}
	}

    /**
     * screen chooses which screen carries the progress alert and any error alert: 1 is the basic
     * form, 2 the advanced form, 4 the menu list, and anything else the event list. direction says
     * how to undo a page move on failure: 0 for previous, 1 for next, and other values leave the
     * paging fields alone. The fetch and the list build run on a new thread, which then shows the
     * list.
     */
    private void runSearch(final int screen, final int direction)
    {
    	try
		{
	        Alert alert = null;
	        Display display = null;
	        Form form = null;
	        List list = null;
	        if (screen == 1) {
		        display = app.getDisplay2();
		        alert = app.createIndeterminateAlert("Connecting...");
		        form = searchForm;
	        } else if (screen == 2) {
				display = app.getDisplay2();
				alert = app.createIndeterminateAlert("Connecting...");
				form = advancedSearchForm;
	        } else if (screen == 4) {
				display = app.getDisplay2();
				alert = app.createIndeterminateAlert("Connecting...");
				list = menuList;
	        } else {
				display = app.getDisplay2();
				alert = app.createIndeterminateAlert("Connecting...");
				list = eventList;
	        }
			// Exactly one of form and list is set above, and that one goes behind the alert.
			display.setCurrent(alert, form == null ? (Displayable)list : (Displayable)form);
			app.pendingAction = 120;
			(new Thread() {
                
				public final void run()
				{
					try
					{
						// buildEventList does the network call here, off the thread that delivered
						// the command.
						getApp(EventBrowser.this).resetProgressGauge();
						getApp(EventBrowser.this).getDisplay2().setCurrent(
						    EventBrowser.this.buildEventList()
						);
					}
					catch (Exception exception2)
					{
                        Alert alert2 = null;
                        Display display = null;
                        Form form = null;
                        List list = null;
                        // Check for cancelled transaction
					    if(getApp(EventBrowser.this).cancelRequested == 1) {
				            
					    	// Clear the cancel flag
					    	getApp(EventBrowser.this).cancelRequested = 0;

					        if (screen == 1)
					        {
					            display = getApp(EventBrowser.this).getDisplay2();
					            alert2 = buildAlert("Cancelled", null);
					            form = getSearchForm(EventBrowser.this);
					        } 
					        else if (screen == 2)
					        {
					            display = getApp(EventBrowser.this).getDisplay2();
					            alert2 = buildAlert("Cancelled", null);
					            form = getAdvancedSearchForm(EventBrowser.this);
					        } else if (screen == 4) {
					            display = getApp(EventBrowser.this).getDisplay2();
					            alert2 = buildAlert("Cancelled", null);
					            list = getMenuList(EventBrowser.this);
					        } else{
					        
					        	// Undo the page change
						        if (direction == 0)
						        {
						            // Undoes a Previous command. For example, Previous moved page
						            // 3 to 2 and pageLimit 30 to 20; adding back restores 3 and
						            // 30, so the paging matches the list that is still shown.
						            setPageNumber(EventBrowser.this, getPageNumber(EventBrowser.this) + 1);
						            setPageLimit(EventBrowser.this, getPageLimit(EventBrowser.this) + 10);
						        }

						        else if (direction == 1)
						        {
						            // Undoes a Next command, for example from page 4 and 40 back
						            // to page 3 and 30.
						            setPageNumber(EventBrowser.this, getPageNumber(EventBrowser.this) - 1);
						            setPageLimit(EventBrowser.this, getPageLimit(EventBrowser.this) - 10);
						        }
						        
					            display = getApp(EventBrowser.this).getDisplay2();
					            alert2 = buildAlert("Cancelled", null);
					            list = getEventList(EventBrowser.this);
					        }
				        }
				        
				        else {
    				        if (screen == 1)
    				        {
    				            display = getApp(EventBrowser.this).getDisplay2();
    				            alert2 = buildAlert(exception2.getMessage(), null);
    				            form = getSearchForm(EventBrowser.this);
    				        } 
    				        else if (screen == 2)
    				        {
    				            display = getApp(EventBrowser.this).getDisplay2();
    				            alert2 = buildAlert(exception2.getMessage(), null);
    				            form = getAdvancedSearchForm(EventBrowser.this);
    				        } else if (screen == 4) {
    				            display = getApp(EventBrowser.this).getDisplay2();
    				            alert2 = buildAlert(exception2.getMessage(), null);
    				            list = getMenuList(EventBrowser.this);
    				        } else{
    				        
    				        	// Undo the page change
    					        if (direction == 0)
    					        {
    					            setPageNumber(EventBrowser.this, getPageNumber(EventBrowser.this) + 1);
    					            setPageLimit(EventBrowser.this, getPageLimit(EventBrowser.this) + 10);
    					        }

    					        else if (direction == 1)
    					        {
    					            setPageNumber(EventBrowser.this, getPageNumber(EventBrowser.this) - 1);
    					            setPageLimit(EventBrowser.this, getPageLimit(EventBrowser.this) - 10);
    					        }
    					        
    				            display = getApp(EventBrowser.this).getDisplay2();
    				            alert2 = buildAlert(exception2.getMessage(), null);
    				            list = getEventList(EventBrowser.this);
    				        }
				        }
                        
				        // form is null for the list-based screens (4 and the event list), so the
				        // list goes behind the alert.
				        display.setCurrent(alert2, form == null ? (Displayable)list : (Displayable)form);
					}
				}
			}).start();
		}
		catch (Exception exception)
		{
            // Covers failures on the calling thread before the worker starts. It makes the same
            // screen choice and the same page undo as the worker's handler.
            Alert alert2 = null;
            Display display = null;
            Displayable displayable = null;
            if (screen == 1)
            {
                display = app.getDisplay2();
                alert2 = buildAlert(exception.getMessage(), null);
                displayable = searchForm;
            }//end if (screen == 1)
            
            else if (screen == 2)
            {
                display = app.getDisplay2();
                alert2 = buildAlert(exception.getMessage(), null);
                displayable = advancedSearchForm;
            }//end else if (screen == 2)
            
			else if (screen == 4)
			{
                display = app.getDisplay2();
                alert2 = buildAlert(exception.getMessage(), null);
                displayable = menuList;
			}//end else if (screen == 4)
            
            else{
                // Undo the page change
                if (direction == 0)
                {
                    pageNumber++;
                    pageLimit += 10;
                }
                else if (direction == 1)
                {
                    pageNumber--;
                    pageLimit -= 10;
                }//end if
            
                display = app.getDisplay2();
                alert2 = buildAlert(exception.getMessage(), null);
                displayable = eventList;
            }//end
            
		    display.setCurrent(alert2, displayable);
		}
    }
    
	/**
	 * Fetches one event by id on a worker thread and shows the full form at its top. Failures and
	 * cancellation return to the detail form with an alert.
	 */
	private void showFullEvent(String id)
	{
		try
		{
			Alert alert = app.createIndeterminateAlert("Connecting...");
			app.getDisplay2().setCurrent(alert, detailForm);
			// Copied into a final local so the anonymous Thread can read it.
			final String eventId = id;
        	// Progress from getEventDetail reaches onProgress.
        	eventService.progressListener = this;
			app.pendingAction = 120;
			(new Thread() {
                
				public final void run()
				{
					try
					{
						getApp(EventBrowser.this).resetProgressGauge();
						getApp(EventBrowser.this).getDisplay2().setCurrent(
						    EventBrowser.this.buildFullEventForm(eventId)
						);
						// The spacer is the first item buildFullEventForm appends, so this scrolls
						// the full form to its top.
						getApp(EventBrowser.this).getDisplay2().setCurrentItem(
						    EventBrowser.this.getBottomSpacer()
						);
					}
					catch (Exception exception2)
					{
					    // Check for cancelled transaction
					    if(getApp(EventBrowser.this).cancelRequested == 1) {
				            
					    	// Clear the cancel flag
					    	getApp(EventBrowser.this).cancelRequested = 0;
					    	
					    	getApp(EventBrowser.this).getDisplay2().setCurrent(buildAlert("Cancelled", null), getDetailForm(EventBrowser.this));
				        }
				        
				        else {
    						getApp(EventBrowser.this).getDisplay2().setCurrent(buildAlert(exception2.getMessage(), null), getDetailForm(EventBrowser.this));
    					}
					}
				}
			}).start();
		}
		catch (Exception exception)
		{
		    app.getDisplay2().setCurrent(
                buildAlert(exception.getMessage(), null), detailForm
            );
		}
	}
	
	/**
	 * Runs on the worker thread. It reads the search criteria according to eventType, calls
	 * eventService.searchEvents for pageNumber with a page size of 10, then refills the list with
	 * a totals header and one row per event, and updates the paging and type-switch commands.
	 * Service errors come out as a plain Exception before the list is touched.
	 */
	public final List buildEventList()
	throws Exception
	{
		Vector events = new Vector();
        String year      = "";
        String month     = "";
        String day       = "";
        String yearEnd   = "";
        String monthEnd  = "";
        String dayEnd    = "";
		String type   = "";
		int totalRecords = 0;
		int totalPages = 0;
		if (eventList == null)
		{
			eventList = new List(
			    "Events",
			    List.IMPLICIT,
			    new String[0],
			    new Image[0]
			);
			eventList.addCommand(getBackCommand());
			eventList.setCommandListener(this);
			eventList.setFitPolicy(Choice.TEXT_WRAP_ON);

		}//end if (eventList == null)
        Calendar rightNow = Calendar.getInstance();
		try
		{
		    String keyword;
		    String category = "";
            if (eventType == 0)
            {
				// Reads the live form items. They must still exist, so nothing may call clearForms
				// between the search command and this call.
				keyword = this.keywordField.getString();
				
				type = typeChoice.getString(typeChoice.getSelectedIndex());
				if (type.equals("Business"))
				{
				    type = "mice";
				}

				// Indexes follow the order getDateChoice appends.
				int indexDate = dateChoice.getSelectedIndex();
                
				if (indexDate == 0)// "today"
				{
				    // In the Today case, start and end are the same calendar date.
				    year      = rightNow.get(Calendar.YEAR) + "";
			        month     = (rightNow.get(Calendar.MONTH) + 1) + ""; // Calendar months are zero-based
				    day       = rightNow.get(Calendar.DATE) + "";
				    yearEnd   = rightNow.get(Calendar.YEAR) + "";
			        monthEnd  = (rightNow.get(Calendar.MONTH) + 1) + ""; // Calendar months are zero-based
				    dayEnd    = rightNow.get(Calendar.DATE) + "";
				}
				else if (indexDate == 1)// "next 7 days"
				{
				    year      = rightNow.get(Calendar.YEAR) + "";
			        month     = (rightNow.get(Calendar.MONTH) + 1) + ""; // Calendar months are zero-based
				    day       = rightNow.get(Calendar.DATE) + "";
				    Date rightDate = rightNow.getTime();
				    // 86400000 ms is one day, and seven days is 604800000 ms, which fits in an
				    // int. For example, starting on the 28th of a 30-day month, the end is the 5th
				    // of the next month.
				    rightDate.setTime(rightDate.getTime()+86400000*7);
				    rightNow.setTime(rightDate);
				    yearEnd   = rightNow.get(Calendar.YEAR) + "";
			        monthEnd  = (rightNow.get(Calendar.MONTH) + 1) + ""; // Calendar months are zero-based
				    dayEnd    = rightNow.get(Calendar.DATE)  + "";
				}
				else if (indexDate == 2)// "select dates"
				{
					// If setTime rejects the value, rightNow keeps its current time: today for the
					// start, and the chosen start date for the end.
					try
					{
						rightNow.setTime(startDateField.getDate());
					}
					catch(java.lang.IllegalArgumentException E)
					{
					}
				    year      = rightNow.get(Calendar.YEAR) + "";
			        month     = (rightNow.get(Calendar.MONTH) + 1) + ""; // Calendar months are zero-based
				    day       = rightNow.get(Calendar.DATE) + "";

					try
					{
						rightNow.setTime(endDateField.getDate());
					}
					catch(java.lang.IllegalArgumentException E)
					{
					}
				    yearEnd   = rightNow.get(Calendar.YEAR) + "";
			        monthEnd  = (rightNow.get(Calendar.MONTH) + 1) + ""; // Calendar months are zero-based
				    dayEnd    = rightNow.get(Calendar.DATE)  + "";
				}
				//Check for category
				if (categoryChoice != null)
				{
					category =  categoryChoice.getString(categoryChoice.getSelectedIndex());      
					// The form shows names, and the service maps the chosen name back to the id
					// that the search call takes.
					category = eventService.getCategoryIdByName(category);
				}
				else 
				{
					category = "0";
				}
            }
            else
            {
			    // eventType 1 and 2 always cover today through seven days ahead, with no keyword
			    // and category "0".
			    year      = rightNow.get(Calendar.YEAR) + "";
		        month     = (rightNow.get(Calendar.MONTH) + 1) + ""; // Calendar months are zero-based
			    day       = rightNow.get(Calendar.DATE) + "";
			    Date rightDate = rightNow.getTime();
			    rightDate.setTime(rightDate.getTime()+86400000*7);
			    rightNow.setTime(rightDate);
			    yearEnd   = rightNow.get(Calendar.YEAR) + "";
		        monthEnd  = (rightNow.get(Calendar.MONTH) + 1) + ""; // Calendar months are zero-based
			    dayEnd    = rightNow.get(Calendar.DATE)  + "";
				category = "0";
				if (eventType == 1)
				{
				    type = "leisure";
				}
				else if (eventType == 2)
				{
				    type = "mice";					
				}
				keyword = "";
            }
            String domain = "1";

            Integer pageNo = new Integer(pageNumber);
            // Fixed at 10, which matches the 10-record steps of pageLimit.
            Integer pageSize = new Integer(10);
            
            //Progress Variables
            eventService.progressListener = this;
            
            events =
            eventService.searchEvents(
                dayEnd, monthEnd, yearEnd, day,
                month,  year,     category, domain, pageNo, pageSize, keyword, type
            );
            
            // Read from the service after the call and used for the header and the paging
            // commands.
            totalRecords = eventService.totalRecords;
            totalPages = eventService.totalPages;
		}
		catch (Exception exception)
		{
		    throw new Exception(exception.getMessage());
		}

		// Cleared only after the fetch succeeds, so a failure leaves the previous rows in place
		// under the alert.
		eventList.deleteAll();
        if (totalRecords == 0)
        {
            eventList.append("Total results: "+totalRecords+" \n 0" + " - 0", null);
        }//end if (totalRecords == 0)
        else
        {
    		// With 23 records and pageLimit 30 on page 3 of 3, the header shows "21 - 23". On page
    		// 2, the branch below shows "11 - 20".
    		if (pageNumber == totalPages)
    		{
    			eventList.append("Total results: "+totalRecords+" \n " + (pageLimit - 9) + " - " + totalRecords, null);
    		}
    		else
    		{
    			eventList.append("Total results: "+totalRecords+" \n " + (pageLimit - 9) + " - " + pageLimit, null);
    		}
        }//end if else
		// Each result's name becomes one row after the header. buildDetailForm relies on the same
		// order through eventService.events.
		for(int k = 0; k < events.size(); k++)
		{
            TextData eventResult = (TextData)events.elementAt(k);
            eventList.append(eventResult.name, null);
		}
		
		// MIDP ignores removing a command that is not on the screen, so each build can add or
		// remove without checking first.
		if(pageNumber == 1)
		{
			eventList.removeCommand(getPreviousCommand());
		}
		else
		{
			eventList.addCommand(getPreviousCommand());
		}
		// Next appears only when there are two or more pages and the current page is not the last
		// one. Zero or one page removes it.
		if(totalPages != 0 && totalPages != 1)
		{
			if(totalPages == pageNumber)
			{
				eventList.removeCommand(getNextCommand());
			}
			else
			{
				eventList.addCommand(getNextCommand());
			}
		}
		else
		{
			eventList.removeCommand(getNextCommand());
		}
		
		// Select the first entry after a page change or when there are results
		if(pageChanged)
		{
			// Reset here so that only the first build after a page command takes this branch.
			// Index 0 is the header row.
			pageChanged = false;
			eventList.setSelectedIndex(0,true);
		}
		else
		{
			if(events.size() > 0)
			{
				eventList.setSelectedIndex(0,true);
			}
		}


		// Offers the command for the other event type. Search results (eventType 0) get neither
		// command.
		if (eventType == 1)
		{
		    eventList.addCommand(getBusinessEventsCommand("Business events"));
		    eventList.removeCommand(getLeisureEventsCommand("Leisure events"));
		} else if (eventType == 2)
		{
		    eventList.addCommand(getLeisureEventsCommand("Leisure events"));
		    eventList.removeCommand(getBusinessEventsCommand("Business events"));
		}
		else
		{
		    eventList.removeCommand(getBusinessEventsCommand("Business events"));
		    eventList.removeCommand(getLeisureEventsCommand("Leisure events"));
		}
		return eventList;
	}

	/**
	 * Reuses one form, clears it on every call, and fills it from the cached search result at idx.
	 * Each non-empty field is added with a spacer after it and sets its matching flag. Also stores
	 * the event's id for View more.
	 */
	private Form buildDetailForm(int idx)
	{
		if (detailForm == null)
		{
			detailForm = new Form("Events");
			detailForm.addCommand(getBackCommand());
			detailForm.addCommand(getViewMoreCommand());
			detailForm.setCommandListener(this);
		}
		
		detailForm.deleteAll();
		// A new top spacer is made on each build and appended first, so commandAction can scroll
		// to it.
		topSpacer = null;
		// Must run before the fields below, or flags left over from the previous event would hide
		// fields on the full form.
		this.resetDetailFlags();
		try
		{
			// Uses the results already held by the service, so opening a detail needs no network
			// call.
			Vector varEventsVector = eventService.events;
	        TextData eventResult = (TextData)varEventsVector.elementAt(idx);
	        
	        detailForm.append(getTopSpacer());
	        
	        //Store the event Id for FullEventForm
	        eventId = eventResult.eventId;
	        
	        if (eventResult.name != null && !eventResult.name.equals(""))
			{
				StringItem eventName = new StringItem("Event name: ", eventResult.name);
		        eventName.setLayout(layout);
		        eventName.setFont(font);
				detailForm.append(eventName);
                Spacer spacer = new Spacer(1000, 10);
                detailForm.append(spacer);
			}
			if (eventResult.startDate != null && !eventResult.startDate.equals(""))
			{
				StringItem eventStartDate = new StringItem("Start date: ", eventResult.startDate);
		        eventStartDate.setLayout(layout);
		        eventStartDate.setFont(font);
				detailForm.append(eventStartDate);
                Spacer spacer = new Spacer(1000, 10);
                detailForm.append(spacer);
                hasStartDate = true;
			}
			if (eventResult.endDate != null && !eventResult.endDate.equals(""))
			{
				StringItem eventEndDate = new StringItem("End date: ", eventResult.endDate);
		        eventEndDate.setLayout(layout);
		        eventEndDate.setFont(font);
				detailForm.append(eventEndDate);
                Spacer spacer = new Spacer(1000, 10);
                detailForm.append(spacer);
                hasEndDate = true;
			}
			if (eventResult.time != null && !eventResult.time.equals(""))
			{
				StringItem eventTime = new StringItem("Time of event: ", eventResult.time);
		        eventTime.setLayout(layout);
		        eventTime.setFont(font);
				detailForm.append(eventTime);
                Spacer spacer = new Spacer(1000, 10);
                detailForm.append(spacer);
                hasEventTime = true;
			}

			if (eventResult.description != null && !eventResult.description.equals(""))
			{
			    StringItem eventDescription = new StringItem("Description: ", eventResult.description);
			    eventDescription.setLayout(layout);
			    eventDescription.setFont(font);
			    detailForm.append(eventDescription);
                Spacer spacer = new Spacer(1000, 10);
                detailForm.append(spacer);
                hasDescription = true;
			}
			if (eventResult.fee != null && !eventResult.fee.equals(""))
			{
				StringItem admissionFee = new StringItem("Admission fee: ", eventResult.fee);
		        admissionFee.setLayout(layout);
		        admissionFee.setFont(font);
				detailForm.append(admissionFee);
                Spacer spacer = new Spacer(1000, 10);
                detailForm.append(spacer);
                hasAdmissionFee = true;
			}
			if (eventResult.contactPerson != null && !eventResult.contactPerson.equals(""))
			{
				StringItem contactPerson = new StringItem("Contact person: ", eventResult.contactPerson);
		        contactPerson.setLayout(layout);
		        contactPerson.setFont(font);
				detailForm.append(contactPerson);
                Spacer spacer = new Spacer(1000, 10);
                detailForm.append(spacer);
                hasContactPerson = true;
			}
			if (eventResult.bookingUrl != null && !eventResult.bookingUrl.equals(""))
			{
				StringItem bookingUrl = new StringItem("Booking url: ", eventResult.bookingUrl);
		        bookingUrl.setLayout(layout);
		        bookingUrl.setFont(font);
				detailForm.append(bookingUrl);
                Spacer spacer = new Spacer(1000, 10);
                detailForm.append(spacer);
                hasBookingUrl = true;
			}
			if (eventResult.eventUrl != null && !eventResult.eventUrl.equals(""))
			{
				StringItem eventUrl = new StringItem("Event url: ", eventResult.eventUrl);
		        eventUrl.setLayout(layout);
		        eventUrl.setFont(font);
				detailForm.append(eventUrl);
                Spacer spacer = new Spacer(1000, 10);
                detailForm.append(spacer);
                hasEventUrl = true;
			}
			if (eventResult.organizerUrl != null && !eventResult.organizerUrl.equals(""))
			{
				StringItem eventOrganizerUrl = new StringItem("Organizer url: ", eventResult.organizerUrl);
		        eventOrganizerUrl.setLayout(layout);
		        eventOrganizerUrl.setFont(font);
				detailForm.append(eventOrganizerUrl);
                Spacer spacer = new Spacer(1000, 10);
                detailForm.append(spacer);
                hasOrganizerUrl = true;
			}
			
            // Joined with ", ", then the last two characters are cut. For example, [Music, Film]
            // builds "Music, Film, " and is trimmed to "Music, Film". The size check guarantees
            // there is a separator to cut.
            if (eventResult.categories != null && eventResult.categories.size() > 0) {
                Vector varContactCategoryCodes = eventResult.categories;
				
				String eventCategories = "";
				
                for (int j = 0; j < varContactCategoryCodes.size(); j++)
                {
                    String s = (String)varContactCategoryCodes.elementAt(j);
                    eventCategories = eventCategories + s + ", ";
                }
				
				eventCategories = eventCategories.substring(0,eventCategories.length() - 2);
				
				StringItem category = new StringItem("Category: ", eventCategories);
		        category.setLayout(layout);
		        category.setFont(font);
				detailForm.append(category);
                Spacer spacer = new Spacer(1000, 10);
                detailForm.append(spacer);
                hasCategories = true;
            }
			if (eventResult.venue != null && !eventResult.venue.equals(""))
			{
				StringItem venue = new StringItem("Venue: ", eventResult.venue);
		        venue.setLayout(layout);
		        venue.setFont(font);
				detailForm.append(venue);
                Spacer spacer = new Spacer(1000, 10);
                detailForm.append(spacer);
                hasVenue = true;
			}
			
			if (eventResult.gettingThere != null && !eventResult.gettingThere.equals(""))
			{
				StringItem gettingThere = new StringItem("Getting there: ", eventResult.gettingThere);
		        gettingThere.setLayout(layout);
		        gettingThere.setFont(font);
				detailForm.append(gettingThere);
                Spacer spacer = new Spacer(1000, 10);
                detailForm.append(spacer);
                hasGettingThere = true;
			}
			if (eventResult.estimatedAttendance != null && !eventResult.estimatedAttendance.equals(""))
			{
				StringItem estimatedAttendance = new StringItem("Estimated attendance: ", eventResult.estimatedAttendance);
		        estimatedAttendance.setLayout(layout);
		        estimatedAttendance.setFont(font);
				detailForm.append(estimatedAttendance);
                Spacer spacer = new Spacer(1000, 10);
                detailForm.append(spacer);
                hasAttendance = true;
			}
		}
		catch (Exception exception)
		{
		    // Failures show an info alert and return the form as far as it was filled.
		    app.getDisplay2().setCurrent(
                getInfoAlert(exception.getMessage())
            );
		}
		return detailForm;
	}
	
	/**
	 * Fetches the event's full record by id and adds only the fields the detail form did not show,
	 * as recorded by the flags. The event name is added whenever it is present. Exceptions are
	 * printed and rethrown, and showFullEvent's thread turns them into an alert.
	 */
	public final Form buildFullEventForm(String eventId)
    throws Exception
	{
		if (fullEventForm == null)
		{
			fullEventForm = new Form("Events");
			fullEventForm.addCommand(getBackCommand());
			fullEventForm.setCommandListener(this);
		}

		fullEventForm.deleteAll();
		// Nulled so that getBottomSpacer makes a new spacer, which is appended first and becomes
		// showFullEvent's scroll target.
		bottomSpacer = null;
		try
		{
			TextData eventResult = eventService.getEventDetail("1", eventId);

			fullEventForm.append(getBottomSpacer());
			
			if (eventResult.name != null && !eventResult.name.equals(""))
			{
				StringItem eventName = new StringItem("Event name: ", eventResult.name);
		        eventName.setLayout(layout);
		        eventName.setFont(font);
				fullEventForm.append(eventName);
                Spacer spacer = new Spacer(1000, 10);
                fullEventForm.append(spacer);
			}
			if (!hasStartDate)
			{
				if (eventResult.startDate != null && !eventResult.startDate.equals(""))
				{
					StringItem eventStartDate = new StringItem("Start date: ", eventResult.startDate);
			        eventStartDate.setLayout(layout);
			        eventStartDate.setFont(font);
					fullEventForm.append(eventStartDate);
	                Spacer spacer = new Spacer(1000, 10);
	                fullEventForm.append(spacer);
				}
			}
			if (!hasEndDate)
			{
				if (eventResult.endDate != null && !eventResult.endDate.equals(""))
				{
				    // End date, description and getting there use a label with an empty value,
				    // followed by the text appended as its own string item. That item gets the
				    // form's default font and layout.
				    StringItem eventEndDate = new StringItem("End date: ", "");
				    eventEndDate.setLayout(layout);
				    eventEndDate.setFont(font);
				    fullEventForm.append(eventEndDate);
				    fullEventForm.append(eventResult.endDate);
	                Spacer spacer = new Spacer(1000, 10);
	                fullEventForm.append(spacer);
				}
			}
			if (!hasEventTime)
			{
				if (eventResult.time != null && !eventResult.time.equals(""))
				{
					StringItem eventTime = new StringItem("Time of event: ", eventResult.time);
			        eventTime.setLayout(layout);
			        eventTime.setFont(font);
					fullEventForm.append(eventTime);
	                Spacer spacer = new Spacer(1000, 10);
	                fullEventForm.append(spacer);
				}
			}
			if (!hasDescription)
			{
				if (eventResult.description != null && !eventResult.description.equals(""))
				{
					StringItem eventDescription = new StringItem("Description: ", "");
			        eventDescription.setLayout(layout);
			        eventDescription.setFont(font);
					fullEventForm.append(eventDescription);
				    fullEventForm.append(eventResult.description);
	                Spacer spacer = new Spacer(1000, 10);
	                fullEventForm.append(spacer);
				}
			}
			if (!hasAdmissionFee)
			{
				if (eventResult.fee != null && !eventResult.fee.equals(""))
				{
					StringItem admissionFee = new StringItem("Admission fee: ", eventResult.fee);
			        admissionFee.setLayout(layout);
			        admissionFee.setFont(font);
					fullEventForm.append(admissionFee);
	                Spacer spacer = new Spacer(1000, 10);
	                fullEventForm.append(spacer);
				}
			}
			if (!hasContactPerson)
			{
				if (eventResult.contactPerson != null && !eventResult.contactPerson.equals(""))
				{
					StringItem contactPerson = new StringItem("Contact person: ", eventResult.contactPerson);
			        contactPerson.setLayout(layout);
			        contactPerson.setFont(font);
					fullEventForm.append(contactPerson);
	                Spacer spacer = new Spacer(1000, 10);
	                fullEventForm.append(spacer);
				}
			}
			if (!hasBookingUrl)
			{
				if (eventResult.bookingUrl != null && !eventResult.bookingUrl.equals(""))
				{
					StringItem bookingUrl = new StringItem("Booking url: ", eventResult.bookingUrl);
			        bookingUrl.setLayout(layout);
			        bookingUrl.setFont(font);
					fullEventForm.append(bookingUrl);
	                Spacer spacer = new Spacer(1000, 10);
	                fullEventForm.append(spacer);
				}
			}
			if (!hasEventUrl)
			{
				if (eventResult.eventUrl != null && !eventResult.eventUrl.equals(""))
				{
					StringItem eventUrl = new StringItem("Event url: ", eventResult.eventUrl);
			        eventUrl.setLayout(layout);
			        eventUrl.setFont(font);
					fullEventForm.append(eventUrl);
	                Spacer spacer = new Spacer(1000, 10);
	                fullEventForm.append(spacer);
				}
			}
			if (!hasGettingThere)
			{
				if (eventResult.gettingThere != null && !eventResult.gettingThere.equals(""))
				{
					StringItem gettingThere = new StringItem("Getting there: ", "");
			        gettingThere.setLayout(layout);
			        gettingThere.setFont(font);
					fullEventForm.append(gettingThere);
				    fullEventForm.append(eventResult.gettingThere);
	                Spacer spacer = new Spacer(1000, 10);
	                fullEventForm.append(spacer);
				}
			}
			if (!hasOrganizerUrl)
			{
				if (eventResult.organizerUrl != null && !eventResult.organizerUrl.equals(""))
				{
					StringItem eventOrganizerUrl = new StringItem("Organizer url: ", eventResult.organizerUrl);
			        eventOrganizerUrl.setLayout(layout);
			        eventOrganizerUrl.setFont(font);
					fullEventForm.append(eventOrganizerUrl);
	                Spacer spacer = new Spacer(1000, 10);
	                fullEventForm.append(spacer);
				}
			}

			// Joins the categories with the same trim as the detail form, and only when the list
			// is non-empty.
			if (!hasCategories)
			{
				if (eventResult.categories != null)
				{
                    if (eventResult.categories.size() > 0) {
	                    Vector varContactCategoryCodes = eventResult.categories;
						
						String eventCategories = "";
						
	                    for (int i = 0; i < varContactCategoryCodes.size(); i++)
	                    {
	                        String s = (String)varContactCategoryCodes.elementAt(i);
	                        eventCategories = eventCategories + s + ", ";
	                    }
						
						eventCategories = eventCategories.substring(0,eventCategories.length() - 2);
						
						StringItem category = new StringItem("Category: ", eventCategories);
				        category.setLayout(layout);
				        category.setFont(font);
						fullEventForm.append(category);
		                Spacer spacer = new Spacer(1000, 10);
		                fullEventForm.append(spacer);
                    }
				}
			}

			if (!hasVenue)
			{
				if (eventResult.venue != null && !eventResult.venue.equals(""))
				{
					StringItem venue = new StringItem("Venue: ", eventResult.venue);
			        venue.setLayout(layout);
			        venue.setFont(font);
					fullEventForm.append(venue);
	                Spacer spacer = new Spacer(1000, 10);
	                fullEventForm.append(spacer);
				}
			}
			if (!hasAttendance)
			{
				if (eventResult.estimatedAttendance != null && !eventResult.estimatedAttendance.equals(""))
				{
					StringItem estimatedAttendance = new StringItem("Estimated attendance: ", eventResult.estimatedAttendance);
			        estimatedAttendance.setLayout(layout);
			        estimatedAttendance.setFont(font);
					fullEventForm.append(estimatedAttendance);
	                Spacer spacer = new Spacer(1000, 10);
	                fullEventForm.append(spacer);
				}
			}
		}
		catch(Exception ex)
		{
		    ex.printStackTrace();
		    throw new Exception(ex.getMessage());
		}
		
		return fullEventForm;
	}
	
	/**
	 * Clears every has flag, including hasGettingThere, which is set last in the reset order.
	 */
	private void resetDetailFlags()
	{
		hasAttendance = false;
		hasVenue = false;
		hasCategories = false;
		hasEventUrl = false;
		hasOrganizerUrl = false;
		hasBookingUrl = false;
		hasContactPerson = false;
		hasAdmissionFee = false;
		hasDescription = false;
		hasEventTime = false;
		hasEndDate = false;
		hasStartDate = false;
		hasGettingThere = false;
	}

	// Progress meter
	public final void onProgress(int percent, int position, int pageCount)
	{
		// Called by the service during transfers; position and pageCount are not used. The text is
		// set only when it differs, so the alert switches on the first callback and is left alone
		// afterwards.
		String alertText = app.progressAlert.getString();

		if(!alertText.equals("Downloading..."))
		{
			app.setProgressText("Downloading...");
		}

        // percent is scaled against a maximum of 100.
        app.updateProgress(percent, 100);
	}

	/**
	 * Static accessors let the anonymous Thread subclasses reach this instance's private state
	 * through EventBrowser.this.
	 */
	public static WizardController getApp(EventBrowser eventBrowser)
	{
		return eventBrowser.app;
	}

	public static Form getSearchForm(EventBrowser eventBrowser) {
		return eventBrowser.searchForm;
	}

	public static Form getAdvancedSearchForm(EventBrowser eventBrowser) {
		return eventBrowser.advancedSearchForm;
	}

	public static List getMenuList(EventBrowser eventBrowser) {
		return eventBrowser.menuList;
	}

	/**
	 * Returns the value it stored. The page-undo code ignores the result.
	 */
	public static int setPageNumber(EventBrowser eventBrowser,int pageNumber) {
		eventBrowser.pageNumber = pageNumber;
		return pageNumber;
	}
	
	public static int getPageNumber(EventBrowser eventBrowser) {
		return eventBrowser.pageNumber;
	}

	public static int setPageLimit(EventBrowser eventBrowser,int pageLimit) {
		eventBrowser.pageLimit = pageLimit;
		return pageLimit;
	}

	public static int getPageLimit(EventBrowser eventBrowser) {
		return eventBrowser.pageLimit;
	}

	public static List getEventList(EventBrowser eventBrowser) {
		return eventBrowser.eventList;
	}

	/**
	 * Gives the worker in showFullEvent the detail form to put its alert over.
	 */
	public static Form getDetailForm(EventBrowser eventBrowser) {
		return eventBrowser.detailForm;
	}

}
