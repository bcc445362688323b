/*
 * Holds the text details of one event and cleans some of them as they are set. The setters turn
 * null or empty input into null. Otherwise description, fee and contact person are stripped of
 * tags and then of entities, name only of entities, and time only of tags. Because the constructor
 * passes "" through those setters, name, description, fee, contactPerson and time start as null
 * while the other strings start empty.
 */
package unnamed;

import java.util.Vector;

public final class TextData
{
	public String eventId = "";
	public String name = null;
	public String description = null;
	public String fee = null;
	public String startDate = null;
	public String endDate = null;
	public String bookingUrl = null;
	public String time = null;
	public String contactPerson = null;
	public Vector categories = null;
	public String eventUrl = null;
	public String organizerUrl = null;
	public String estimatedAttendance = null;
	public String venue = null;
	public String gettingThere = null;
	
	public TextData() throws Exception
	{		
		setName("");
		startDate	 = "";
		endDate	 = "";
		setDescription("");
		setFee("");
		bookingUrl	 = "";
		setContactPerson("");
		categories = new Vector();
		eventUrl = "";
		setTime("");
		organizerUrl = "";
		estimatedAttendance	= "";
		venue = "";
		gettingThere = "";
	}
	
	/**
	 * Names keep their tags; only entities are removed.
	 */
	public final void setName(String Name) throws Exception
	{
		String cleanString = null;
    	if(Name!=null && !Name.equals(""))
    	{
    		cleanString = TextData.decodeEntities(Name);	            		
	 
    	    name = cleanString;
     	}
		else
		{
			name = null;
		}		
		
		cleanString = null;
		
	}
	
	
	
	public final void setDescription(String Description) throws Exception
	{
		String cleanString = null;
    	if(Description!=null && !Description.equals(""))
    	{
    		cleanString = TextData.stripMarkup(Description);
    		cleanString = TextData.decodeEntities(cleanString);
    		
    		description = cleanString;
    	}
		else
		{
			description = null;
		}
		
		cleanString = null;
	}
	
	public final void setFee(String Fee) throws Exception
	{
		String cleanString = null;
    	if(Fee!=null && !Fee.equals(""))
    	{
    		cleanString = TextData.stripMarkup(Fee);
    		cleanString = TextData.decodeEntities(cleanString);
    			    		
    		fee = cleanString;
    	}
		else
		{
			fee = null;
		}
		
		cleanString = null;
	}
	
	public final void setContactPerson(String ContactPerson) throws Exception
	{
		String cleanString = null;
    	if(ContactPerson!=null && !ContactPerson.equals(""))
    	{
    		cleanString = TextData.stripMarkup(ContactPerson);
    		cleanString = TextData.decodeEntities(cleanString);
    			    		
    		contactPerson = cleanString;
    	}
		else
		{
			contactPerson = null;
		}
		
		cleanString = null;
	}

	/**
	 * Time is stripped of tags but keeps its entities.
	 */
	public final void setTime(String Time)
	{
		String cleanString = null;
    	if(Time!=null && !Time.equals(""))
    	{
    		
    		cleanString = TextData.stripMarkup(Time);
    		
    		time = cleanString;
    	}
		else
		{
			time = null;
		}

		cleanString = null;
	}

	// drops every "&...;" entity from the text
	private static String decodeEntities(String src) throws Exception {
		// Copies the text up to each '&' and resumes after the next ';', so "a&amp;b" gives "ab".
		// An '&' with no ';' after it is dropped and the rest kept, so "A & B" gives "A  B".
		int start = 0;
		int pos;
		String temp = new String("");
		
		if ((pos = src.indexOf("&", 0)) != -1){      
			while (pos != -1) {
				temp += src.substring(start, pos);
				if ((start = src.indexOf(";", pos) + 1) == 0) {
					start = pos + 1;
					break;
				}else{
					pos = src.indexOf("&", start - 2);
				}		  
			} 
			
			temp = temp + src.substring(start, src.length());
		}else{
			temp = src;
		}
		 
		 return temp;
	}
	
	// drops tags, turning tags starting with 'p' into line breaks
	private static String stripMarkup(String src){
		// Tags starting with 'p' include <pre>, while a closing </p> starts with '/' and adds
		// nothing; "<p>Hi</p><b>x</b>" gives "\nHix".
		int start = 0;
		int pos;
		String temp = new String("");		
		
		if ((pos = src.indexOf("<", 0)) != -1){      
			while (pos != -1) {
				temp += src.substring(start, pos);
				if(pos + 1 < src.length() && src.charAt(pos+1)=='p')
					temp += "\n";
				// a '<' with no '>' after it is text, kept as it is
				if ((start = src.indexOf(">", pos) + 1) == 0) {
					start = pos;
					break;
				}
				
				pos = src.indexOf("<", start);
				
			}
			
			temp = temp + src.substring(start, src.length());;
		}else{
			temp = src;
		}
		
	    return temp;
	}
}
