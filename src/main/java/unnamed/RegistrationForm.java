/*
 * Holds the input items of a registration screen: text fields with fixed maximum lengths and input
 * constraints, and choice groups. Callers fill the groups through the add methods, or from a
 * bundled text resource in the case of countries. The fields are public so a caller can place them
 * on a form.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

public final class RegistrationForm{
	public TextField usernameField = new TextField("Username:", "", 15, TextField.ANY);
	public TextField passwordField = new TextField("Password:", "", 100, TextField.PASSWORD);
	public TextField confirmPasswordField = new TextField("Confirm password:", "", 100, TextField.PASSWORD);
	public TextField emailField = new TextField("Email:", "", 100, TextField.ANY);
	public TextField mobileField = new TextField("Mobile No.:", "", 20, TextField.NUMERIC);
	public ChoiceGroup mobileModelGroup =  new ChoiceGroup("Mobile Model:", ChoiceGroup.POPUP);
	public ChoiceGroup countryGroup = new ChoiceGroup("Country of Residence:", ChoiceGroup.POPUP);
	public ChoiceGroup purposeGroup = new ChoiceGroup("Purpose of visit:", ChoiceGroup.EXCLUSIVE);
	public ChoiceGroup knowAboutGroup; 
	
	public RegistrationForm(String appName) throws Exception{
		// This group is built here because its label includes the application name.
		knowAboutGroup = new ChoiceGroup("How do you know about " + appName + "?", ChoiceGroup.POPUP);
	}
	
	/**
	 * Reads the resource byte by byte, and each '\r' ends an entry. The '\n' of a preceding CRLF
	 * pair is dropped from the start of the next entry, so "Chad\r\nPeru\r" yields "Chad" and
	 * "Peru". Text after the last '\r' is not added.
	 */
	public final void loadCountries(){
		try{
			    InputStream is  = (getClass().getResourceAsStream("/Registration/country.txt"));
		        
			    StringBuffer tempString = new StringBuffer();
		        int c; 
			       
			    while((c=is.read())!=-1){ 
			    	if(c=='\r'){		        	
			        	
			        	if(tempString.toString().charAt(0) == '\n'){
			        		tempString = tempString.delete(0, 1);
			        	}
			        	countryGroup.append(tempString.toString(), null);
			        	
			        	
			        	tempString = tempString.delete(0, tempString.length());
			        	continue;
			        }
			    	tempString.append((char)c);
			     }
			    
			        is.close();
		}
		catch(IOException e){
			
		}
	}

	public final void addMobileModel(String modelName){
		mobileModelGroup.append(modelName, null);
	}
	
	public final void addPurpose(String purpose){
		purposeGroup.append(purpose, null);
	}

	public final void addKnowAbout(String channel){
		knowAboutGroup.append(channel, null);
	}	
}
