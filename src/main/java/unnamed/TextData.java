package unnamed;

import java.util.Vector;

public final class TextData
{
	public String prefix = "";
	public String name = null;
	public String address = null;
	public String city = null;
	public String country = null;
	public String region = null;
	public String website = null;
	public String phone = null;
	public String zip = null;
	public Vector items = null;
	public String mobile = null;
	public String email = null;
	public String fax = null;
	public String contact = null;
	public String comment = null;
	
	public TextData() throws Exception
	{		
		setName("");
		country	 = "";
		region	 = "";
		setAddress("");
		setCity("");
		website	 = "";
		setZip("");
		items = new Vector();
		mobile = "";
		setPhone("");
		email = "";
		fax	= "";
		contact = "";
		comment = "";
	}
	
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
	
	
	
	public final void setAddress(String Address) throws Exception
	{
		String cleanString = null;
    	if(Address!=null && !Address.equals(""))
    	{
    		cleanString = TextData.stripMarkup(Address);
    		cleanString = TextData.decodeEntities(cleanString);
    		
    		address = cleanString;
    	}
		else
		{
			address = null;
		}
		
		cleanString = null;
	}
	
	public final void setCity(String City) throws Exception
	{
		String cleanString = null;
    	if(City!=null && !City.equals(""))
    	{
    		cleanString = TextData.stripMarkup(City);
    		cleanString = TextData.decodeEntities(cleanString);
    			    		
    		city = cleanString;
    	}
		else
		{
			city = null;
		}
		
		cleanString = null;
	}
	
	public final void setZip(String Zip) throws Exception
	{
		String cleanString = null;
    	if(Zip!=null && !Zip.equals(""))
    	{
    		cleanString = TextData.stripMarkup(Zip);
    		cleanString = TextData.decodeEntities(cleanString);
    			    		
    		zip = cleanString;
    	}
		else
		{
			zip = null;
		}
		
		cleanString = null;
	}

	public final void setPhone(String Phone)
	{
		String cleanString = null;
    	if(Phone!=null && !Phone.equals(""))
    	{
    		
    		cleanString = TextData.stripMarkup(Phone);
    		
    		phone = cleanString;
    	}
		else
		{
			phone = null;
		}

		cleanString = null;
	}

	// drops every "&...;" entity from the text
	private static String decodeEntities(String src) throws Exception {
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
