/*
 * Runs a device registration exchange with a server over HTTP GET. sendRequest appends the escaped
 * query to a base URL and API name, then passes the UTF-8 XML reply to one of two parsers:
 * parseChoiceResponse stores server ids in choiceOptions and adds their labels to the
 * RegistrationForm, while parseResult sets success and errorMessage. buildRegistrationQuery checks
 * the form's fields and builds the next query, mapping choice selections back to ids through
 * choiceOptions, so a choice reply must be parsed first. saveToRecordStore replaces a record
 * store's contents with the username that buildRegistrationQuery kept.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

public final class RegistrationClient  {
    
    /**
     * RegistrationForm object
     */
    public RegistrationForm registrationForm;
    /**
     * Opened by sendRequest and also closed by closeConnection; the field keeps the last
     * connection after closing.
     */
    private HttpConnection connection = null;
    /**
     * Query that is to be sent to the server
     */
    public String query = "";
    /**
     * Cleared at the start of each sendRequest and set true by the parsers once a reply has been
     * read, even when that reply carries an error code.
     */
    public boolean success = false;
    public String username = "";
    /**
     * One row per choicegroup element in reply order; buildRegistrationQuery reads row 0 for form
     * item 5, row 1 for item 7 and row 2 for item 8.
     */
    public String[][] choiceOptions = new String[3][];
    
    /**
     * Next free slot in the row being filled; reset to zero at each choicegroup.
     */
    public int choiceIndex = 0;
    
    /**
     * Stays null unless the server reply carries a non-zero error code.
     */
    public String errorMessage = null;    
    private InputStream inputStream = null;

    public RegistrationClient(String appName) throws Exception 
    {
        registrationForm = new RegistrationForm(appName);
    }
    /**
     * Closes connection created at sendRequest
     */
    public final void closeConnection() 
    {
        // Errors while closing are ignored, so this method never throws.
        try {
            if (connection != null) 
            {
                connection.close();
            } 
            if (inputStream != null) 
            {
                inputStream.close();
            }
        } 
        catch (Exception ignore) 
        {
        }
    }
    /**
     * Sends request to the server
     * @param baseURL Base URL of the server
     * @param api API to use (EG: say) 
     * @param responseCase 0 choices are expected to be returned.
     * 1 response contain only "0"/a error code.
     */
    public final void sendRequest(String baseURL, String api, byte responseCase) throws Exception
    {
        // Reset first so that a failed call never leaves the previous call's result visible.
        errorMessage = null;
        success = false;
        KXmlParser parser;
        InputStream is = null;
        InputStreamReader rd = null;
        // " & " must be escaped before single spaces; in the other order its spaces would already
        // be %20 and the & would stay a raw separator. Example: "a & b c" becomes "a%20%26%20b c",
        // then "a%20%26%20b%20c".
        query = MiscUtils.replaceAll(query, " & ", "%20%26%20");
        query = MiscUtils.replaceAll(query, " ", "%20");
        // the quote encoding is only applied to the URL, not stored back in the query
        String encodedQuery = MiscUtils.replaceAll(query, "\"", "%22");
        try {
            System.out.println(baseURL + api);
            // No separator is added between the parts, so api or query must supply its own "?".
            connection = (HttpConnection) Connector.open(baseURL + api + encodedQuery);
            connection.setRequestProperty("Connection", "close");
        } catch (SecurityException se) 
        {
            try 
            {
                if (connection != null) 
                {
                    connection.close();
                }
            } catch (Exception ignore) 
            {
            }
            throw new Exception("You must allow network connection to be able to download the data. Please restart application and try again");
        } 
        catch (Exception e) 
        {
            // err is only filled if closing also fails, so this message usually ends with an empty
            // reason.
            String err = "";
            try 
            {
                if (connection != null) 
                {
                    connection.close();
                }
            } catch (Exception ex) 
            {
                err = ex.getMessage();
                ex.printStackTrace();
            }

            throw new Exception("Unable to connect : " + err);
        }
        try 
        {
            // The method must be set before getResponseCode, which sends the request and ends the
            // setup phase.
            connection.setRequestMethod("GET");
        } catch (Exception e)
        {
            throw new Exception("Unable to connect");
        }
        int rc = 0;            
        try 
        {
            rc = connection.getResponseCode();
        } catch (IOException ioe) 
        {
            throw new Exception("Unable to connect");
        }
        try
        {
            // Any status other than 200 throws, and the catch below rethrows it with the same
            // message.
            if (rc == HttpConnection.HTTP_OK) 
            {
                is = connection.openInputStream();
                rd = new InputStreamReader(is, "UTF-8");
                parser = new KXmlParser();
                parser.setInput(rd);                
                // A responseCase other than 0 or 1 reads no reply, so success stays false.
                if (responseCase == 0)
                {
                    parseChoiceResponse(parser);
                }
                else if (responseCase == 1)
                {
                    parseResult(parser);
                }
            } 
            else 
            {
                throw new Exception("Connection failed :  " + rc);
            }
        }

        catch (IOException ioe) 
        {
            // Read and parse I/O failures reach the caller only as this fixed message.
            throw new java.io.IOException("Unable to retrieve information");
        }
        catch (Exception e) 
        {
            // Other failures, including those thrown by the parsers, are rewrapped as a plain
            // Exception that keeps only the message.
            throw new Exception(e.getMessage());
        } 
        finally 
        {
            // Runs on success and failure alike, so the connection and stream are closed before
            // the method returns or throws.
            try 
            {
                if (connection != null) 
                {
                    connection.close();
                }
                if (is != null) 
                {
                    is.close();
                }
            } catch (IOException io) 
            {                
            }
        }
    }
    
    /**
     * Countries are loaded into the form on every call, and the same form instance is returned
     * each time.
     */
    public final RegistrationForm getRegistrationForm()
    {                  
        registrationForm.loadCountries();
        return registrationForm;
    }
       
    /**
     * Parser to parse response from server
     * @param parser KXmlParser object
     * @throws java.lang.Exception
     */
    private void parseChoiceResponse(KXmlParser parser)
    throws Exception 
    {
        // n counts choicegroup elements; the reply may hold at most three of them, and each must
        // come before its i items, or the row index goes out of range.
        int n = 0;
        String choiceType = "";
        while (parser.next() != XmlPullParser.END_DOCUMENT) 
        {
            if(parser.getEventType() == XmlPullParser.START_TAG)
            {
                String currentTag = parser.getName();
                currentTag.toLowerCase();
                // Tag names are matched exactly as received, so case matters here.
                if(currentTag.compareTo("result") == 0)
                {
                    // The error attribute must be present; a value other than "0" is turned into
                    // errorMessage and parsing continues.
                    String result = parser.getAttributeValue("","error");
                    if(result.compareTo("0") != 0) 
                    {
                        errorMessage = MiscUtils.getErrorMessage(result, 0);
                    }
                }        
                else if(currentTag.compareTo("choicegroup") == 0)
                {
                    // The count attribute sizes the row, so a group may hold no more i items than
                    // it declares.
                    choiceOptions[n] = new String[Integer.parseInt(parser.getAttributeValue("","count"))];
                    n++;                    
                    // The label picks which form list receives this group's display texts.
                    choiceType = parser.getAttributeValue("","label");
                    choiceIndex = 0;
                }
                else if(currentTag.compareTo("i") == 0)
                {
                    // The id goes into the row and the display text goes to the form list, so the
                    // two share an index. Example: a "model" group holding ids 7 and 9 with texts
                    // A and B gives row {"7","9"}, and choosing B later sends model=9.
                    choiceOptions[n-1][choiceIndex] = parser.getAttributeValue("","id");
                    choiceIndex++;
                    
                    // Moves onto the element's text content so getText returns the item's display
                    // label.
                    parser.next();
                    if(choiceType.compareTo("model") == 0)
                    {                                        
                        registrationForm.addMobileModel(parser.getText()); 
                    } 
                    else if(choiceType.compareTo("purpose") == 0)
                    {
                        registrationForm.addPurpose(parser.getText()); 
                    }
                    else if(choiceType.compareTo("channel") == 0)
                    {
                        registrationForm.addKnowAbout(parser.getText());
                    }
                }
            }                    
        }
        // Reached only once the whole document is read, whether or not the result element reported
        // an error.
        success = true;
    }
    
    /**
     * Stores information in record store
     * @param rmsName name of the record store
     * @throws Exception
     */
    public final void saveToRecordStore(String rmsName) throws Exception
    {
        System.out.println(" add record ");
        RecordStore rs = null;
        ByteArrayOutputStream bis;
        DataOutputStream dos;   
        byte[] recData;
        int recordLen = 0;
        try 
        {
            try 
            {
                // A failure to open is swallowed here, leaving rs null.
                rs = RecordStore.openRecordStore(rmsName, true);
            } 
            catch (Exception ex) {}
            try 
            {                    
                recordLen = rs.getNumRecords();
                // getNumRecords never returns less than zero, so every opened store is deleted and
                // recreated empty; after the add below it holds this single record.
                if (recordLen >= 0) 
                {
                    // deleteRecordStore needs the store closed, so its name is read while it is
                    // still open.
                    String nm = rs.getName();
                    rs.closeRecordStore();
                    RecordStore.deleteRecordStore(nm);
                    rs = RecordStore.openRecordStore(rmsName, true);                        
                }
                else
                {
                    rs.closeRecordStore();
                }
            } 
            catch (Exception ex) {}
                            

            //write user info
            bis = new ByteArrayOutputStream();
            dos = new DataOutputStream(bis);
            
            // writeUTF stores a two-byte length followed by the modified UTF-8 text, so "alice"
            // takes 7 bytes and must be read back with readUTF.
            dos.writeUTF(username);
            //user name
            recData = bis.toByteArray();
            int len = recData.length;
            rs.addRecord(recData, 0, len);                                                
        } 
        catch (RecordStoreNotFoundException rexc) 
        {
            throw new Exception(rexc.getMessage());
        } 
        catch (RecordStoreException e) 
        {
            e.printStackTrace();
            throw new Exception(e.getMessage());
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        } 
        finally 
        {
            try 
            {
                // The store is closed whatever happened above; a failure to close is rethrown as a
                // plain Exception.
                rs.closeRecordStore();
            } catch (RecordStoreException rs_ex) 
            {
                throw new Exception(rs_ex.getMessage());
            }
        }
    }

    /**
     * Parser to parse response from server
     * @param parser KXmlParser object
     * @throws java.lang.Exception
     */
    private void parseResult(KXmlParser parser)
    throws Exception 
    {
        // The reply's first element must be result, holding only a text code; any other start tag
        // met first throws "Invalid XML file".
        success = false;
        while (parser.next() != XmlPullParser.END_DOCUMENT) 
        {
            if(parser.getEventType() == XmlPullParser.START_TAG)
            {
                // Unlike parseChoiceResponse, the tag is lower-cased here, so "Result" also
                // matches.
                String currentTag = parser.getName().toLowerCase();
                if(currentTag.compareTo("result") == 0)
                {
                    // Steps onto the text inside result, which holds the code.
                    parser.next();                    
                    String result = parser.getText();
                    // A code of "0" ends parsing at once; any other code becomes errorMessage,
                    // success is still set, and the loop goes on to the next tag.
                    if(result.compareTo("0") == 0) 
                    {
                        success = true;                        
                        return;
                    }
                    else
                    {
                        errorMessage = MiscUtils.getErrorMessage(result, 0);
                        success = true;
                    }                   
                }
                else
                {
                    throw new Exception("Invalid XML file");
                }
            }
        }
    }
        
    /**
     * Expects form items 0 to 4 to be the username, password, confirmation, email and mobile
     * TextFields and items 5 to 8 ChoiceGroups for model, country, purpose and channel. Each
     * failed check throws a user-facing message, and most also clear the offending field.
     */
    public final String buildRegistrationQuery(Form f) throws Exception
    {        
        StringBuffer sb = new StringBuffer();      
        String str = null;
        // The account parameter always comes first, followed by one name=value pair per field
        // joined by "&".
        sb.append("account=YOUR_ACCOUNT_ID" +"&");
        
        str = ((TextField)f.get(0)).getString();
        if (str.equals(null) || str.length() == 0) 
        {
            ((TextField) f.get(0)).setString("");
            throw new Exception("Username field is empty");
        }
        else if(str.length()<5)
        {
            ((TextField) f.get(0)).setString("");
            throw new Exception("Username is Invalid. It should have a minimum of 5 characters and maximum of 15 characters, only accepted special character is _");
        }
        else
        {
            // Only ASCII letters, digits and underscore pass; a space anywhere is rejected.
            for(int i=0;i<str.length();i++)
            {                
                char c = str.charAt(i);
                if (!((c >= 'A' && c<='Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || (c == '_'))) 
                {                   
                    ((TextField) f.get(0)).setString("");
                    throw new Exception("Username is invalid. It should be any alphanumeric character and the nly accepted special character is _");
                }   
            }   
            // Kept for saveToRecordStore, which writes this value.
            username = str.trim();            
        }        
        sb.append("username="+MiscUtils.urlEncode(str.trim())+"&");
        
        // The password must be at least 6 characters; it is checked untrimmed but sent trimmed.
        str = ((TextField)f.get(1)).getString();
        if (str.equals(null) || str.length() == 0) 
        {
            ((TextField) f.get(1)).setString("");
            throw new Exception("Password field is empty");
        }
        else if(str.length()<6)
        {
            ((TextField) f.get(1)).setString("");
            throw new Exception("Invalid password. Password should have a minimum of 6 characters");
        }
        String password = str;
        sb.append("pwd="+MiscUtils.urlEncode(str.trim())+"&");
        
        // The confirmation is trimmed before it is compared with the untrimmed password, so the
        // two must match exactly after that trim.
        str = ((TextField)f.get(2)).getString().trim();
        if (str.equals(null) || str.length() == 0) 
        {
            ((TextField) f.get(2)).setString("");
            throw new Exception("Confirm password field is empty");
        }
        else if(!str.equals(password))
        {
            ((TextField) f.get(2)).setString("");
            throw new Exception("Password does not match");
        }
        sb.append("cpwd="+MiscUtils.urlEncode(str.trim())+"&");
        
        // The email must pass isValidEmail, and the rejected value is echoed in the message.
        str = ((TextField)f.get(3)).getString();
        if (str.equals(null) || str.length() == 0) 
        {
            ((TextField) f.get(3)).setString("");
            throw new Exception("Email field is empty");
        }
        else if(!isValidEmail(str))
        {
            ((TextField) f.get(3)).setString("");
            throw new Exception("Email is invalid: " + str);   
        }
        sb.append("email="+MiscUtils.urlEncode(str.trim())+"&");
        
        str = ((TextField)f.get(4)).getString();
        if (str.equals(null) || str.length() == 0) 
        {
            ((TextField) f.get(4)).setString("");
            throw new Exception("Mobile number field is empty");
        }
        // A '+' is allowed only as the first character: the first search rejects it elsewhere, and
        // the second, starting after it, rejects another one. Example: "+4412" passes, "44+12"
        // fails at the first check and "+44+1" fails at the second. These two rejections leave the
        // field unchanged.
        int idx = str.indexOf('+');
        if (idx>0) 
        {
            throw new Exception("Mobile number format is wrong");
        }
        idx = str.indexOf('+',idx+1);
        if(idx > -1) 
        {
            throw new Exception("Mobile number format is wrong");
        }           
        for(int i=0;i<str.length();i++)
        {
            char c = str.charAt(i);
            if (!((c >= '0' && c <= '9') || (c == '+'))) 
            {
                ((TextField) f.get(4)).setString("");
                throw new Exception("Mobile number format is wrong");                
            }   
        }   
        
        sb.append("mobileno="+MiscUtils.urlEncode(str.trim())+"&");
        
        // The selected index is mapped to the server id in row 0; String.valueOf turns an unfilled
        // slot into "null". Choice ids are appended without URL encoding.
        str = String.valueOf(choiceOptions[0][((ChoiceGroup)f.get(5)).getSelectedIndex()]);
        sb.append("model="+str.trim()+"&");
        
        // Country sends the selected index itself rather than a server id.
        str = String.valueOf(((ChoiceGroup)f.get(6)).getSelectedIndex());
        sb.append("country="+str.trim()+"&");
        
        str = String.valueOf(choiceOptions[1][((ChoiceGroup)f.get(7)).getSelectedIndex()]);
        sb.append("purpose="+str.trim()+"&");
        
        str = String.valueOf(choiceOptions[2][((ChoiceGroup)f.get(8)).getSelectedIndex()]);
        // The last pair has no trailing "&".
        sb.append("channel="+str.trim());
        
        return sb.toString();
    }

    /**
     * Accepts only letters, digits and the characters - + @ . _, and requires exactly one @, at
     * least one '.', no ending in @ or '.', and no "@@", "@.", ".@" or "..". The dot may also come
     * before the @, so "a.b@c" passes, while "a@b" fails for having no dot and "a@.b" fails on
     * "@.". An empty string fails the @ count before the last character is read.
     */
    private static boolean isValidEmail(String s) 
    {
        int i_at = 0;
        char chr;
        for (int i = 0; i <= s.length()-1; i++) 
        {
            chr = s.charAt(i);
            if ((!(chr >= 'A' && chr<='Z')) && (!(chr >= 'a' && chr<='z')) && (!(chr >= '0' && chr<='9')) &&
                (!(chr == '-')) && (!(chr == '+')) && (!(chr == '@')) && (!(chr == '.')) && (!(chr == '_')))
            {
                return false;
            } 
            else if(chr == '@')
            {
                i_at++;
            }
        }
        
        if(i_at>1 || i_at==0) 
        {
            return false;
        }
        if(!(s.indexOf(".")>-1)) 
        {
            return false;
        }
        chr = s.charAt(s.length()-1);
        if (chr == '@') 
        {
            return false;
        }
        if (chr == '.') 
        {
            return false;
        }
        if (s.indexOf("@@")>-1)
        {
            return false;
        }
        if (s.indexOf("@.")>-1) 
        {
            return false;
        }
        if (s.indexOf(".@")>-1) 
        {
            return false;
        }
        if (s.indexOf("..")>-1) 
        {
            return false;
        }
        return true;
    }
}
