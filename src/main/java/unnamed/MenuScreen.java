/*
 * Builds the application's implicit list menu with three entries and handles the commands from
 * that list, the about form and the invite form. Selecting an entry either builds an about form,
 * dials a contact number through the controller, or shows a form asking for a friend's phone
 * number. Send passes that number to the controller's SMS sender with this object as listener, and
 * showResult later reports the outcome and drops the form. Back and Send are single shared command
 * instances, so commandAction tells screens apart by comparing the displayable it receives with
 * the stored fields.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class MenuScreen implements CommandListener, ProgressListener {
  private WizardController app;
  public Command backCommand = null;
  public Command sendCommand = null;
  public List menuList = null;
  public Form aboutForm = null;
  private Form inviteForm = null;
  public TextField mobileField = null;
  public Alert connectionAlert = null;
  public Alert infoAlert = null;
  
  /**
   * Font and layout shared by every item on the about form; LAYOUT_NEWLINE_AFTER puts each item on
   * its own row and LAYOUT_2 applies MIDP 2 layout rules.
   */
  public Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public int layout = Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_2;  

  public MenuScreen(WizardController app) {
    this.app = app;
    // An IMPLICIT list delivers List.SELECT_COMMAND to the listener as soon as an entry is chosen.
    menuList = new List(app.appName, List.IMPLICIT);
   
    // Append order fixes the indices 0, 1 and 2 that commandAction matches against its entry
    // constants.
    menuList.append("About " + app.appName, null);
    menuList.append("Contact us", null);
    menuList.append("Send to a friend", null);
   
    menuList.addCommand(getBackCommand());
    menuList.setCommandListener(this);
  }

  /*
   * Shows the result of sending the SMS in an alert, then returns to the menu.
   */
  public void showResult(String strMsg) {
    // Only the exact string "Success" gets the friendly text; any other string is shown as the
    // error itself, and the menu follows once the alert times out.
    if ("Success".equals(strMsg)) {
      app.getDisplay2().setCurrent(createAlert("Message sent successfully.", null),
          menuList);
    } else {
      app.getDisplay2().setCurrent(createAlert(strMsg, null), menuList);
    }
   
    // Clearing these makes getInviteForm build a new form with an empty number field on the next
    // invite.
    inviteForm = null;
    mobileField = null;
  }

  /**
   * handle all the menu commands and switching of displays
   */
  public void commandAction(Command c, Displayable d) {
    if (d == inviteForm) {
      // back command from the enter mobile number screen
      if (c == backCommand) {
        app.getDisplay2().setCurrent(menuList);
      } else if (c == sendCommand) {
        // The number must be longer than six characters: seven digits are sent, six are rejected.
        if (mobileField.getString().length() > 6) {
          sendInvite(mobileField.getString());
        } else {
          // With no next screen given, the alert returns to the invite form, so the user can
          // correct the number.
          app.getDisplay2().setCurrent(createAlert(
              "Invalid mobile number format." + "Please check the number.", null));
        }
      }
    } else if (d == menuList) {
      // item is selected from the list
      if (c == List.SELECT_COMMAND) {
        int selected = menuList.getSelectedIndex();
       
        // positions of the menu entries
        final int ABOUT         = 0,
                  CONTACT_US    = 1,
                  SEND_TO_FRIEND= 2;
       
        switch (selected) {
          case ABOUT:
            // about dialogue
            aboutForm = new Form("About " + app.appName);

            StringItem name = new StringItem("", app.appName);
            name.setLayout(layout);
            name.setFont(smallFont);

            aboutForm.append(name);
            // The wide spacer fills the rest of the row and adds 10 pixels of vertical gap before
            // the next item.
            aboutForm.append(new Spacer(1000, 10));
            
            StringItem version = new StringItem("Version ", app.appVersion);
            version.setLayout(layout);
            version.setFont(smallFont);
            
            aboutForm.append(version);
            aboutForm.append(new Spacer(1000, 10));
            
            StringItem developerItem = new StringItem("Developed by ", app.appVendor);
            developerItem.setFont(smallFont);
            developerItem.setLayout(layout);

            aboutForm.append(developerItem);
            aboutForm.append(new Spacer(1000, 10));

            StringItem infoItem = new StringItem("",
                  "For more information on " + app.appName + " please visit " +
                  app.appInfoUrl + " or mobileapps.example.");
            infoItem.setFont(smallFont);
            infoItem.setLayout(layout);

            aboutForm.append(infoItem);

            aboutForm.addCommand(getBackCommand());
            aboutForm.setCommandListener(this);
           
            app.getDisplay2().setCurrent(aboutForm);
            break;
          case CONTACT_US:
            try {
              // If the platform cannot handle the request, a connection alert stays up until the
              // user dismisses it.
              app.openUrl("tel:55501234");
            } catch (ConnectionNotFoundException e) {
              app.getDisplay2().setCurrent(
                  createConnectionAlert(e.getMessage()));
            }
            break;
          case SEND_TO_FRIEND:
           // getInviteForm must run first because it creates mobileField, which then gets focus.
           app.getDisplay2().setCurrent(this.getInviteForm());
           app.getDisplay2().setCurrentItem(mobileField);
            break;
        }
      } else if (c == backCommand) {
        // back command from the menu list
        app.getDisplay2().setCurrent(app.getMenuCanvas());
      }
    } else if (d == aboutForm) {
      if (c == backCommand) {
        // back command from the about dialogue
        app.getDisplay2().setCurrent(menuList);
      }
    }
  }

  private void sendInvite(String mobile) {
    try {
      app.getDisplay2().setCurrent(
          app.createIndeterminateAlert("Connecting..."), menuList);

      app.pendingAction = 200;

      // This object is passed as the listener so that progress and the result come back here; the
      // second alert replaces "Connecting..." once the call returns.
      app.startSmsSender(this,
          "Your friend has invited you to try " +
          app.appName + "." + app.appName + " is a free application." +
          "To download, please visit " + 
          " http://mobileapps.example",
        mobile, false, null);

      app.getDisplay2().setCurrent(
          app.createIndeterminateAlert("Sending SMS..."), menuList);

    } catch (Exception ioe) {
      // On failure the error alert returns to the invite form, not the menu.
      app.getDisplay2().setCurrent(createAlert(ioe.getMessage(), null), inviteForm);
    }
  }

  private Form getInviteForm() {
    try {
      // An existing form is reused, so a number typed earlier is kept until showResult clears it.
      if (inviteForm == null) {
        inviteForm = new Form("Invite a Friend");
       
        // user types in the friend's mobile number
        mobileField = new TextField(
            "Mobile Number:", "", 15, TextField.PHONENUMBER);
       
        inviteForm.append(new StringItem("",
            "Want your friends to get " + app.appName +
            " for free? Just enter their mobile number below" +
            " and click send!"));
        inviteForm.append(mobileField);
       
      }

      // Runs on every call; MIDP ignores adding a command the screen already has, so repeated
      // calls add no duplicates.
      inviteForm.setCommandListener(this);
      inviteForm.addCommand(getBackCommand());
      inviteForm.addCommand(getSendCommand());
     
       return inviteForm;
    } catch (Exception ex) {
      ex.printStackTrace();
      return inviteForm;
    }
  }
 
  /**
   * An alert to display status with a timeout of 2 seconds.
   * @param msg the message string to be set on the alert
   * @param title of the alert
   * @return the newly created alert
   */
  private Alert createAlert(String msg, String title) {
    try {
      infoAlert = null;
        // Each call builds a new alert with a two-second timeout.
        infoAlert = new Alert(title, msg, null, AlertType.INFO);
        infoAlert.setTimeout(2000);
     
    } catch (Exception ex) {
      infoAlert.setString("Error alert");
    }
    return infoAlert;
  }
 
  /**
   * An alert that stays until dismissed, shown in case of a connection error.
   * @param msg the message string to be set on the alert
   * @return the newly created alert
   */
  private Alert createConnectionAlert(String msg) {
    connectionAlert = null;
    if (connectionAlert == null) {
      // A null message or one equal to "information", in any case, becomes a generic retry text.
      if ((msg == null) || (msg.equalsIgnoreCase("information"))) {
        msg = "Unable to connect, please try again";
      }
      connectionAlert = new Alert(null, msg, null,
            AlertType.INFO);
      connectionAlert.setTimeout(Alert.FOREVER);
    }
    return connectionAlert;
  }
   
  /**
   * One lazily created instance is shared by all screens, which is what lets commandAction compare
   * commands by identity.
   */
  private Command getBackCommand() {
    if (backCommand == null) {
      backCommand = new Command("Back", Command.BACK, 1);
    }
    return backCommand;
  }
 
  private Command getSendCommand() {
    if (sendCommand == null) {
      sendCommand = new Command("Send", Command.OK, 1);
    }
    return sendCommand;
  }

  // display a progress bar during the file downloading
  public void onProgress(int percent, int position, int pageCount) {
    // The text is only reset when it differs, and progress is always reported against a maximum of
    // 100.
    if (!app.progressAlert.getString().equals("Downloading...")) {
      app.setProgressText("Downloading...");
    }   
    app.updateProgress(percent, 100);
  }
}
