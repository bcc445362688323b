/*
 * Lets the user narrow a long ChoiceGroup by typing a prefix, pick one of the matching entries,
 * and have that pick written back into the form it came from. The constructor first shows the
 * entries that share entry 0's initial letter. Each non-empty edit of the search field rebuilds
 * the match list. commandAction maps the chosen row to its position in the source group through
 * indices and returns to the calling screen. resultList, filteredList and indices are replaced
 * together on every rebuild, so they always describe the list currently on screen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public final class ChoiceSearchForm extends Form implements CommandListener,
        ItemStateListener {

    /**
     * Source group being searched; it is only read here, never changed.
     */
    private final ChoiceGroup allItems;

    public Displayable returnScreen;

    public ChoiceGroup resultList;

    public ChoiceGroup filteredList;

    public TextField searchField = new TextField("Search", "", 100,
            TextField.ANY);

    public Command selectCommand;

    public Command backCommand;

    public String[] labels;

    /**
     * Position, inside returnScreen, of the ChoiceGroup that receives the selection; returnScreen
     * must be a Form for a selection to be written back.
     */
    public int targetIndex;

    /**
     * Source positions of the rows in resultList, stored as decimal strings, so row r on screen is
     * entry Integer.parseInt(indices.elementAt(r)) of allItems.
     */
    public Vector indices = new Vector();

    public WizardController controller;

    public ChoiceSearchForm(ChoiceGroup choiceGroup, Displayable returnScreen,
            int itemIndex, WizardController controller) {
        super("");

        this.returnScreen = returnScreen;
        allItems = choiceGroup;
        this.controller = controller;
        this.targetIndex = itemIndex;

        resultList = new ChoiceGroup(null, Choice.EXCLUSIVE);
        addCommand(getBackCommand());
        addCommand(getSelectCommand());

        append(searchField);

        // allItems must hold at least one entry, because entry 0 is read to choose the initial
        // letter.
        labels = new String[allItems.size()];

        String filterLetter = String.valueOf(allItems
                .getString(0).toLowerCase().charAt(0));

        // With fewer than 20 entries every entry is listed; otherwise only the leading run that
        // starts with entry 0's letter is listed. This list is swapped out further down.
        if (allItems.size() < 20) {
            for (int i = 0; i < allItems.size(); i++) {
                resultList.append(allItems.getString(i), null);
                labels[i] = allItems.getString(i);

            }
        } else {
            for (int i = 0; i < allItems.size(); i++) {
                String string = allItems.getString(i).toLowerCase();
                char firstLetterOfString = string.charAt(0);
                if (firstLetterOfString == filterLetter.charAt(0)) {
                    resultList.append(allItems.getString(i), null);
                    labels[i] = allItems.getString(i);

                } else {
                    // leave the loop once past the entries with the first letter
                    i = allItems.size() + 1;
                }
            }
        }

        append(resultList);
        this.setItemStateListener(this);
        setCommandListener(this);

        indices = new Vector();

        filteredList = new ChoiceGroup(null, Choice.EXCLUSIVE);
        String firstChar = allItems.getString(0).toLowerCase().charAt(0) + "";

        boolean found = false;
        int length = 1;
        // Same prefix test as itemStateChanged, using a one-letter prefix, and it also fills
        // indices so the initial rows can be selected. Entries shorter than the prefix are skipped
        // without ending the run.
        for (int i = 0; i < allItems.size(); i++) {
            if (length <= allItems.getString(i).length()) {
                if (firstChar.compareTo(allItems.getString(i).substring(0,
                        length).toLowerCase()) == 0) {
                    filteredList.append(allItems.getString(i), null);
                    indices.addElement(String.valueOf(i));
                    found = true;
                } else if (found) {
                    // matches are contiguous, stop after the matching run
                    i = allItems.size() + 1;
                }
            }
        }

        // Item 0 of the form is searchField, so delete(1) removes the list appended above and the
        // new match list takes its place.
        resultList = filteredList;

        delete(1);
        append(resultList);

    }

    /**
     * Back returns without touching the target group, and so does Select when no row is chosen,
     * for example when the match list is empty.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command.equals(backCommand) || resultList.getSelectedIndex() < 0) {
            // nothing matches the search text: back with the selection kept
            controller.getDisplay2().setCurrent(returnScreen);
        } else if (command.equals(selectCommand)) {
            // Maps the chosen row back to its source position. For example, with source entries
            // apple, Avocado, banana and search text "a", indices holds "0","1", so picking the
            // second row selects entry 1.
            int index = Integer
                    .parseInt(indices.elementAt(resultList
                            .getSelectedIndex()).toString());
            Item item = ((Form) returnScreen).get(0);
            System.out.println("item" + item);

            ((ChoiceGroup) ((Form) returnScreen).get(targetIndex))
                    .setSelectedIndex(index, true);
            System.out.println("3");
            controller.getDisplay2().setCurrent(returnScreen);
            System.out.println("4");
        }
    }

    private Command getSelectCommand() {
        if (selectCommand == null) {
            selectCommand = new Command("Select", Command.OK, 1);
        }
        return selectCommand;
    }

    private Command getBackCommand() {
        if (backCommand == null) {
            backCommand = new Command("Back", Command.BACK, 1);
        }
        return backCommand;
    }

    /**
     * Runs on each change of the search text; clearing the text leaves the previous list in place.
     * Matching is a case-insensitive prefix test, and the scan stops at the first mismatch after a
     * match. Only the first run of matching entries is found, so scattered matches are missed
     * unless allItems is sorted.
     */
    public final void itemStateChanged(Item item) {
        if (item.equals(searchField) && !searchField.getString().equals("")) {
            indices = new Vector();
            filteredList = new ChoiceGroup(null, Choice.EXCLUSIVE);
            boolean found = false;
            int length = searchField.getString().length();
            String currentItem = searchField.getString().toLowerCase();

            System.out.println("choicegroup" + allItems.size());
            for (int i = 0; i < allItems.size(); i++) {
                if (length <= allItems.getString(i).length()) {
                    if (currentItem.compareTo(allItems.getString(i).substring(0,
                            length).toLowerCase()) == 0) {
                        filteredList.append(allItems.getString(i), null);
                        indices.addElement(String.valueOf(i));
                        System.out.println(String.valueOf(i));
                        found = true;
                    } else if (found) {
                        // matches are contiguous, stop after the matching run
                        i = allItems.size() + 1;
                    }
                }
            }

            resultList = filteredList;

            // Swaps the old list at form index 1 for the new one.
            delete(1);
            append(resultList);
        }
    }

}
