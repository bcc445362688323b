/*
 * Drives a two-step preference wizard over forms built elsewhere. addSearchCommands stores the
 * loaded form as currentScreen and adds a Search command to its choice groups.
 * createScreen("food") then turns that form into the food step, moving its second item aside.
 * Continue on the food step records the choices of its first item and shows a hotel step that
 * holds the moved item. Continue there records that choice and passes both vectors to the
 * controller's startLogin, while Cancel returns to the login form and clears the state held here.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;

public final class FormController implements CommandListener, ItemCommandListener, ItemStateListener {

    private Command cancelCommand;
    private Command continueCommand;
    private Command searchCommand;
    
    public Displayable currentScreen;
	public Form foodForm;
	public Vector[] selections = new Vector[2];// 0 is foodselection, 1 is hotel
	public Form hotelForm;
	public Item foodItem;
	
    public WizardController controller;

    public FormController(WizardController controller) {
        this.controller = controller;
        
    }
    
    /**
     * Only the food form's first item is watched. Checking an entry labelled "All" checks every
     * entry, so All, Pizza and Sushi all become checked.
     */
    public final void itemStateChanged(Item item) {
    	if(item==foodForm.get(0)){
    		
        	boolean[] values = new boolean[((ChoiceGroup)item).size()];
        	((ChoiceGroup)item).getSelectedFlags(values);

       		for(int i=0; i<values.length; i++){
       			if(values[i] && ((ChoiceGroup)item).getString(i).compareTo("All")==0){
       				for(int j=0; j<values.length; j++){
       					((ChoiceGroup)foodForm.get(0)).setSelectedIndex(j, true);
       				}
       				return;
   			
       			}		
       		
       		}
    	}
    }
    
    public final void commandAction(Command c, Item item) {
        
        if(c==searchCommand){
    		// The search form is given the choice group and the screen showing now.
    		ChoiceSearchForm searchForm = new ChoiceSearchForm((ChoiceGroup)item, controller.getDisplay2().getCurrent(), 0, controller);
    		controller.getDisplay2().setCurrent(searchForm);
        }

    }
    
    public final void commandAction(Command c, Displayable d) {
    	if(c==cancelCommand){
	        
        	// The login form is created before reset runs, because reset drops the controller
        	// reference.
        	controller.getDisplay2().setCurrent(controller.createLoginForm());
	        reset();
	        
        }
        else if(c==continueCommand){
        	if(d==foodForm){
        		recordSelection("food");
        		foodForm.deleteAll();
        		controller.getDisplay2().setCurrent(createScreen("hotel"));	
        	}
        	else
        		if(d==hotelForm){
        			recordSelection("hotel");
        		}
        	
        }
    }
    
    public final Displayable createScreen(String label){
    	
    	if(label.compareTo("food") == 0){
    		foodForm = (Form)currentScreen;
    		foodItem = foodForm.get(1);
    		foodForm.addCommand(getCancelCommand());
    		foodForm.addCommand(getContinueCommand());
    		foodForm.setCommandListener(this);
    		foodForm.setItemStateListener(this);
    		// A MIDP Item can belong to only one form at a time. The second item is kept in
    		// foodItem and removed here so it can be appended to the hotel form later; the catch
    		// there covers an append that still fails.
    		foodForm.delete(1);
    		return foodForm;
    	}
    	else if(label.compareTo("hotel")==0){
    		hotelForm = new Form("User preferences");
    		try{
            hotelForm.append(foodItem);
    		}catch(Exception e){
    			e.printStackTrace();
    		}
    		hotelForm.addCommand(getCancelCommand());
    		hotelForm.addCommand(getContinueCommand());
    		hotelForm.setCommandListener(this);
    		return hotelForm;
    		
    	}
    	else
    	{
    		currentScreen.addCommand(getCancelCommand());
    		currentScreen.addCommand(getContinueCommand());
    		currentScreen.setCommandListener(this);
    		return currentScreen;
    	}
    }
    
    private void recordSelection(String label){
    	if(label.compareTo("food") == 0){
    		selections[0] = getSelectedStrings(foodForm.get(0));
    	}
    	else
    		if(label.compareTo("hotel")==0){
    			// The hotel form's first item is the former second item of the food form.
    			selections[1] = getSelectedStrings(hotelForm.get(0));
    			controller.startLogin(true, selections);
    		}
    	
    }
    
    /**
     * Returns the selected entry strings. An exclusive or popup group gives one element; a
     * multiple group gives one per checked entry, possibly none.
     */
    private static Vector getSelectedStrings(Item selectionChoice) {
    	boolean[] values = new boolean[((ChoiceGroup)selectionChoice).size()];
    	Vector vect = new Vector();
        //Multiple choice groups report no selected index, so every set flag is collected
		if(((ChoiceGroup)selectionChoice).getSelectedIndex() == -1){
        	
	        ((ChoiceGroup)selectionChoice).getSelectedFlags(values);
	        
	        for(int i=0; i<values.length; i++){
	        	if(values[i]){
	        		vect.addElement(((ChoiceGroup)selectionChoice).getString(i));
	        	}
	        }
		}else{
       		vect.addElement(((ChoiceGroup)selectionChoice).getString(((ChoiceGroup)selectionChoice).getSelectedIndex()));
  	        
		}

		return vect;
    }
    
    public final void addSearchCommands(Displayable form, byte[] fieldTypes){
    	//add search command to choice groups that have a selection
		currentScreen = form;
		
		// fieldTypes[0] describes the screen itself, so field i is form item i-1, and type 3 marks
		// a choice group. Multiple-choice groups report index -1 and so get no Search command.
		for(int i=1; i<fieldTypes.length;i++){
			if(fieldTypes[i]==3){
				int index =((ChoiceGroup)((Form)form).get(i-1)).getSelectedIndex();
	        	if(index != -1){
	        		((Form)form).get(i-1).addCommand(getSearchCommand());
	        		((Form)form).get(i-1).setItemCommandListener(this);
	        	}
			}
		}	
    }
    
    /**
     * Nulls the commands and the controller; later getters build fresh commands.
     */
    private void reset() {
        this.currentScreen = null;
        this.cancelCommand = null;
        this.continueCommand = null;
        this.searchCommand = null;
        this.controller = null;
        System.gc();
    }
    
    /**
     * Commands are created lazily and reused, so the == comparisons in commandAction hold until
     * reset.
     */
    private Command getCancelCommand() {
        if (cancelCommand == null) {
            cancelCommand = new Command("Cancel", Command.BACK, 1);
        }
        return cancelCommand;
    }
    
    private Command getContinueCommand() {
        if (continueCommand == null) {
            continueCommand = new Command("Continue", Command.OK, 1);
        }
        return continueCommand;
    }

    private Command getSearchCommand() {
        if (searchCommand == null) {
            searchCommand = new Command("Search", Command.ITEM, 1);
        }
        return searchCommand;
    }
}
