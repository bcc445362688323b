/*
 * Starts the application. On the first start it takes a greeting value from the
 * MIDlet-Install-Notify application property, or else from the first record of the
 * "UserSettingsDB" record store, and shows a LoadingScreen built with that value. On later starts
 * it shows again whichever screen was current. isLoaded is a flag shared with LoadingScreen, whose
 * thread sets it once the progress bar is full.
 */
package Main;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.StringRecordStore;

public class DigitalConcierge extends MIDlet {
    public Displayable savedDisplayable = null;
	public Display display;
	public LoadingScreen loadingScreen;
    private String settingValue = null;
	public boolean isLoaded = false;

    public DigitalConcierge() {
    }

    public Display getDisplay() {
    	return Display.getDisplay(this);
    }

    /**
     * Returns record 1 as a string, or "" when the store has no records or does not exist. Other
     * store failures become a RecordStoreException, and deleteIfEmpty runs in every case.
     */
    public String loadSettingRMS() throws Exception {
    	
    	String loginInfo = "";
    	StringRecordStore store = new StringRecordStore("UserSettingsDB");
    	try
    	{
            
    		if (store.getRecordCount() > 0) {     
    			
    			loginInfo = store.readString(1);
				
    		}
    		else{
    			loginInfo = "";
    			}
    	}
    	catch (RecordStoreNotFoundException es)
    	{
    	}
    	catch (RecordStoreException e)
    	{
    		throw new RecordStoreException("Error loading RMS");
    	}
    	finally {
    		try {store.deleteIfEmpty();} catch (Exception e) {};
    		
    	}
    	
    	return loginInfo;
    }

    public void startApp() {
    	display = Display.getDisplay(this);
		savedDisplayable = display.getCurrent();
        try {
			// Null only when nothing has been shown yet; after a pause the existing screen is
			// shown again instead of a new loading screen.
			if(savedDisplayable==null)
			{
				String appProps;
				//first read settings from jad
				if((appProps = getAppProperty("MIDlet-Install-Notify"))!=null){
					int end = appProps.indexOf("&", 0);
					// Takes the text between the first '=' and the first '&', or up to the end
					// when there is no '&'; both "a=b&c" and "a=b" give "b".
					settingValue = appProps.substring(appProps.indexOf("=", 0) + 1, end < 0 ? appProps.length() : end);
				}
    			
	    		if (settingValue == null){

	    			settingValue = loadSettingRMS();
	    		}

				loadingScreen = new LoadingScreen(DigitalConcierge.this, settingValue);
				display.setCurrent(loadingScreen);
			}
			else
			{
				display.setCurrent(savedDisplayable);
			}
            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {		
    }

    public final void quit() {
        destroyApp(false);
        notifyDestroyed();
    }
}
