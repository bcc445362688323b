/*
 * Downloads a form description over HTTP and builds an LCDUI screen from it. fetchForm escapes the
 * query string, issues a GET, turns each failure into an Exception with a fixed message and passes
 * a UTF-8 reader to parseForm. parseForm walks the XML events, building a Form or a List in screen
 * and recording each field's type in fieldTypes and its label in fieldLabels. Entries of a choice
 * group labelled food are also collected into foodSelections, which saveSelections writes to a
 * record store. dataLoaded is cleared when a fetch starts and set only after parsing succeeds.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class RemoteFormLoader{

	private HttpConnection connection = null;
	private String queryString = "";
	public String errorMessage = null;
	public boolean dataLoaded = false;
	public byte[] fieldTypes = null;
	public Displayable screen = null;
	private String[] fieldLabels = null;
	public String foodSelections = "";
	
	/**
	 * Any failure other than a missing store becomes a RecordStoreException, and deleteIfEmpty
	 * runs afterwards in every case.
	 */
	public final void saveSelections() throws Exception{
		StringRecordStore store = new StringRecordStore(Constants.foodPrefDbKey);
		
		try
		{	
			store.saveString(foodSelections);
    	}
   	   	catch (RecordStoreNotFoundException e)
   	   	{
   	   		e.printStackTrace();	
   	   	}
   		catch (Exception e)
   		{
   			throw new RecordStoreException("Error loading RMS");
   		}		
   		finally
   		{
   			try {store.deleteIfEmpty();} catch (Exception e) {};
   		}
	}

	public final void fetchForm(String url, String path)
		  throws Exception {
		
		InputStream is = null;
		int status;
		
		dataLoaded = false;
		// " & " is encoded before single spaces; otherwise its spaces would already be %20 and the
		// '&' would stay raw. "Fish & Chips" becomes "Fish%20%26%20Chips".
		queryString = MiscUtils.replaceAll(queryString, " & ","%20%26%20");
		queryString = MiscUtils.replaceAll(queryString, " ","%20");
		String qString = MiscUtils.replaceAll(queryString, "\"","%22");
	    // open connection
		
	    try{

	    	System.out.println(url + path + qString);
	    	connection = (HttpConnection) Connector.open( url + path + qString);
			connection.setRequestProperty("Connection", "close");
	    }
        catch(SecurityException se){
        	try {if(connection!=null) connection.close();} catch (Exception ex) {};	
        	throw new Exception("You must allow network connection to be able to download the data. Please restart application and try again");
        }
        catch(Exception e2){
        	try {if(connection!=null) connection.close();} catch (Exception ex) {};			
        	throw new Exception("Unable to connect");
        }
	    
        try{
	    	connection.setRequestMethod(HttpConnection.GET);
	    }
        catch(Exception e2){
        	throw new Exception("Unable to connect");
        }

        try{
	    	status = connection.getResponseCode();
	    }
        catch(IOException e2){
        	throw new Exception("Unable to connect");
        }
	    // Checks the connection status
	  try{
	    
        if (status != HttpConnection.HTTP_OK){
	      throw new Exception("Connection failed :  " + status);
	    }
	    // Opens input stream and parses data
	    is = connection.openInputStream();
	    InputStreamReader isr = new InputStreamReader(is, "UTF-8");
	    KXmlParser p = new KXmlParser();
	    p.setInput(isr);
        parseForm(p);
	  }catch(IOException e){
		  throw new IOException("Unable to retrieve information");
	  }catch(Exception e1){
			  // Exceptions thrown inside this try, such as the HTTP status one, pass through with
			  // only their message text kept.
			  throw new Exception(e1.getMessage());
	  }finally{
	    // close resources
	    try{
		  if (connection != null){
			  connection.close();
		  }
		  if (is != null){
		    
				is.close();
		    
		  }
	    } catch (IOException e){
	    }
	  }
	  dataLoaded = true;
	}
	
	/**
	 * Field positions: fieldTypes[0] is the screen, and the k-th field goes to fieldTypes[k] and
	 * fieldLabels[k-1], which is form item k-1, the layout FormController.addSearchCommands reads.
	 * For count="2" with a form, a choicegroup and a textfield, fieldTypes is {0, 3, 2}.
	 */
	private void parseForm(KXmlParser p) throws Exception{
		Item item = null;	// last created field; a choice group is appended when the next one starts
		int lastType = 0;	//0 form, 1 list, 2 textfield, 3 choicegroup
		int i=0;	//field position
		String ItemText = null;
		
		try{
	      while (p.next() != XmlPullParser.END_DOCUMENT){
			  switch (p.getEventType()){
				 case XmlPullParser.START_TAG: 	
					 String nodeName;
					 if((nodeName=p.getName().trim().toLowerCase()).compareTo("result")==0) {
						 
						 // When error is not "0", the message element is expected as the very next
						 // event, and its text goes to errorMessage.
						 if(p.getAttributeValue("","error").compareTo("0")!=0){
							 p.next();
							 if((nodeName=p.getName().trim()).compareTo("message")==0) {
									 p.next();
									 errorMessage = p.getText();
							 }
						 }
						
					 }else if(nodeName.compareTo("input")==0){
			        	 fieldTypes = new byte[1 + Integer.parseInt((p.getAttributeValue("","count")))];
			        	 fieldLabels = new String[Integer.parseInt((p.getAttributeValue("","count")))];
			        	 if(p.getAttributeValue("","type").equals("form")){
		    				 screen = new Form(p.getAttributeValue("","label"));
		    				 fieldTypes[i]=0;
		    				 i++;
			    		  }
		    		}else if(nodeName.compareTo("choicegroup")==0){
		        		 // Without an input element of type form, a form with an empty title is
		        		 // created at the first field, taking slot 0.
		        		 if(screen==null){
		    				 screen = new Form("");
		    				 fieldTypes[i]=0;
		    				 i++;
		        		 }
		        		 String Type = p.getAttributeValue("","type");
		        		 String Label = p.getAttributeValue("","label");
		        		 fieldLabels[i-1]=Label;
		    			
		    			if(item instanceof ChoiceGroup)
		    				((Form)screen).append(item);
		    			// The type attribute is passed straight to ChoiceGroup as its Choice type
		    			// constant.
		    			item = new ChoiceGroup(Label,Integer.parseInt(Type)); 
		    			lastType = 3;
		    			fieldTypes[i]=3;
		    			i++;
		    		}else if(nodeName.compareTo("textfield")==0){
			        		if(screen==null){
			    				 screen = new Form("");
			    				 fieldTypes[i]=0;
			    				 i++;
			        		 }
		    				fieldLabels[i-1]=p.getAttributeValue("","label");
		    				lastType = 2;

			        	 	String label = p.getAttributeValue("","label");
			        	 	String text = p.getAttributeValue("","text");
			        	 	int size = Integer.parseInt(p.getAttributeValue("","maxsize"));
			        	 	int constraint = Integer.parseInt(p.getAttributeValue("","constraints"));
		    				// A pending choice group is appended before the text field so the
		    				// items keep document order.
		    				if(item instanceof ChoiceGroup)
		    					((Form)screen).append(item);
		    				item = new TextField(label, text, size, constraint);
		    			    ((Form)screen).append(item);
		        		    fieldTypes[i]=2;
		        		    i++;
		    		}else if(nodeName.compareTo("list")==0){
		    				String Type = p.getAttributeValue("","type");
		    				String Label = p.getAttributeValue("","label");
		    				// A list element replaces the screen with a List, and later i elements
		    				// are added to it.
		    				screen = new List(Label, Integer.parseInt(Type));
		    			    fieldTypes[i]=1;
		    				i++;
		        			fieldLabels[i-1]=p.getAttributeValue("","label");
		        			lastType = 1;
		        			
		    		}else if(nodeName.compareTo("i")==0) {
						  p.next();
						  ItemText = p.getText();
						  // lastType picks where each i element goes: plain strings for a form or
						  // after a text field, or entries for a list or the current choice group.
						  switch(lastType){
						  		case 0 :
						  			((Form)screen).append(ItemText);
						  			break;
						  		case 1 :
						  			((List)screen).append(ItemText,null);
						  			break;
						  		case 2 :
						  			((Form)screen).append(ItemText);
						  			break;
						  		case 3 :
		    							((ChoiceGroup)item).append(ItemText, null);
		    							if(((ChoiceGroup)item).getLabel().toLowerCase().compareTo("food")==0){
		    								// Entries of a group labelled food, in any letter
		    								// case, are joined with a trailing '%': Pizza then
		    								// Sushi gives "Pizza%Sushi%".
		    								foodSelections = foodSelections + ItemText + '%';
		    							}
						  			break;
						  
						  		}
						  	
						  
		    			}
					 break;
			  default: 
				  break;

			  }
		  } 
		  	// The last choice group has no following field to trigger its append, so it is added
		  	// here.
		  	if(item instanceof ChoiceGroup)
		  		((Form)screen).append(item);		
	    } catch(NumberFormatException e){
		throw new Exception(e.getMessage());
	    }
		catch(XmlPullParserException me){
		throw new Exception(me.getMessage());
	    } catch (IOException e) {
		throw new Exception(e.getMessage());
	    }
	    catch (Exception e) {
		    e.printStackTrace();
			throw new Exception(e.getMessage());
	    }
	    dataLoaded = true;	
	}
}
