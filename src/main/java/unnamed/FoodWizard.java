/*
 * Keeps the user's food preferences as a Vector of strings. The list is filled from the phone's
 * record store when the object is built. On request it is also filled from a caller-supplied
 * default list, or from an XML reply to an HTTP GET. On the remote path, setupFoodWizard calls
 * httpGet, which returns the reply as a String. parsePreferences then collects the type entries
 * and hands them to normalizePreferences, which appends them to the shared preferences field and
 * strips any all entry. The list reaches storage only when saveToStore rewrites the FoodDB store,
 * so that loadFromStore can later read it back in the same order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

public final class FoodWizard
{
    /**
     * Starts with an empty list and appends whatever FoodDB already holds. Any load failure is
     * replaced by one generic exception, so the caller loses the RMS or IO detail.
     */
    public FoodWizard() throws Exception
    {
        preferences = new Vector();
        try
        {
            loadFromStore();
            return;
        }
        catch(Exception e)
        {
            throw new Exception("Error to load food preference");
        }
    }

    /**
     * With setup true, defaultPreferences is copied in and no network call is made. Otherwise the
     * list comes from the server's FOOD preference for the username. Either way, entries are
     * appended to the existing list, so a second call without clearPreferences duplicates them. An
     * error code left in errorMessage by parsePreferences is turned into an exception through
     * MiscUtils.getErrorMessage.
     */
    public final void setupFoodWizard(String username, boolean setup) throws Exception
    {
        String response = null;
        try
        {
            if(setup)
            {
                normalizePreferences(defaultPreferences);
                loaded = true;
            } else
            {
                String server = "http://travelservice.example";
                String UserPreferenceWebservice = "/api/registration/getUserPreference.php?";
                // Only the username is URL-encoded here; httpGet later escapes spaces, quotes and
                // spaced ampersands across the whole query string.
                String postFields = "account=CLIENT_ACCOUNT_ID&" + "username=" + MiscUtils.urlEncode(username) + "&" + "preference=" + "FOOD";
                response = httpGet(server, UserPreferenceWebservice, postFields);
                try
                {
                    parsePreferences(response);
                    loaded = true;
                }
                catch(Exception e)
                {
                    loaded = false;
                    throw new Exception(e.getMessage());
                }
                if(loaded)
                {
                    if(errorMessage != null)
                        throw new Exception(MiscUtils.getErrorMessage(errorMessage, 1));
                } else
                {
                    throw new Exception("Connection failed @ Food Wizard setup");
                }
            } 
        }
        catch(Exception e)
        {
            // Every failure is rethrown as a plain Exception carrying only the message text, so
            // callers see one exception type whatever went wrong.
            throw new Exception(e.getMessage());
        }
    }

    /**
     * The only top-level start tag accepted is result; any other aborts with Invalid Preferences
     * XML file. If its error attribute is 0, each later type start tag adds the text that follows
     * it. Any other error value goes to errorMessage and nothing is collected. The collected
     * values, possibly none, then pass through normalizePreferences.
     */
    private void parsePreferences(String xml) throws Exception
    {
        Vector preferences = new Vector();
        // Reset so that an error code from an earlier reply does not survive a successful one.
        errorMessage = null;

        // The reply string is turned back into bytes with the platform default charset and then
        // read as UTF-8.
        byte buf[] = xml.getBytes();
        ByteArrayInputStream bais = new ByteArrayInputStream(buf);
        
        InputStreamReader isr = new InputStreamReader(bais, "UTF-8");
        KXmlParser parser = new KXmlParser();
        parser.setInput(isr);
        String s = null;
        do
        {
            if(parser.next() == XmlPullParser.END_DOCUMENT)
                break;
            if(parser.getEventType() == XmlPullParser.START_TAG)
            {
                s = parser.getName().trim();
                System.out.println("temp" + s);
                if(s.compareTo("result") == 0)
                {
                    s = parser.getAttributeValue("", "error");
                    System.out.println("temp : " + s);
                    if(s.compareTo("0") == 0)
                    {
                        // After a successful result tag, this inner loop consumes the rest of the
                        // document, so the outer loop ends right after it.
                        do
                        {
                            if(parser.next() == XmlPullParser.END_DOCUMENT)
                                break;
                            s = parser.getName();
                            if(s.compareTo("type") == 0 && parser.getEventType() == XmlPullParser.START_TAG)
                            {
                                System.out.println("temp" + s);
                                parser.next();
                                System.out.println(parser.getEventType());
                                preferences.addElement(parser.getText());
                            }
                        } while(true);
                    } else
                    {
                        errorMessage = s;
                    }
                } else
                {
                    throw new Exception("Invalid Preferences XML file");
                }
            }
        } while(true);
        normalizePreferences(preferences);
    }

    /**
     * Appends the string form of each element of tempPreferences to the preferences field. A null
     * or empty argument adds nothing, but the clean-up pass still runs over the existing list.
     * That pass drops entries equal to all in any letter case. It steps the index back after each
     * removal so the shifted-in element is checked too: [All, Thai, all] becomes [Thai].
     */
    private void normalizePreferences(Vector tempPreferences) throws Exception
    {
        String tempPref = null;
        if(tempPreferences != null)
        {
            if(tempPreferences.size() != 0)
            {
                for(int i = 0; i < tempPreferences.size(); i++)
                {
                    tempPref = tempPreferences.elementAt(i).toString();
                    preferences.addElement(tempPref);
                }

            }
        }
        // drop the "all" entry
        for(int i = 0; i < preferences.size(); i++)
            if(preferences.elementAt(i).toString().toLowerCase().compareTo("all") == 0)
                preferences.removeElementAt(i--);

    }

    /**
     * Empties only the in-memory list; FoodDB keeps its records until saveToStore rewrites it.
     */
    public final void clearPreferences() throws Exception
    {
        try
        {
            preferences.removeAllElements();
            return;
        }
        catch(Exception e)
        {
            throw new Exception("Error delete");
        }
    }

    /**
     * The URL is plain concatenation of server, path and query, so the path must end with the
     * question mark. loaded is cleared first and set again in the finally block once the response
     * code has been read. A non-200 status throws Connection failed followed by the code.
     */
    private String httpGet(String LocalServer, String LocalService, String param) throws Exception
    {
        InputStream is;
        String s;
        loaded = false;
        connection = null;
        is = null;
        StringBuffer stringBuffer = null;
        // Order matters: a spaced ampersand is escaped before single spaces, so a & b becomes
        // a%20%26%20b. The bare ampersands separating parameters stay untouched. In the other
        // order the spaces would already be gone and the ampersand would stay literal.
        param = MiscUtils.replaceAll(param, " & ", "%20%26%20");
        param = MiscUtils.replaceAll(param, " ", "%20");
        param = MiscUtils.replaceAll(param, "\"", "%22");
        try
        {
            System.out.println(LocalServer + LocalService + param);
            connection = (HttpConnection)Connector.open(LocalServer + LocalService + param);
            connection.setRequestProperty("Connection", "close");
        }
        catch(SecurityException e)
        {
            try
            {
                if(connection != null)
                    connection.close();
            }
            catch(Exception exception) { }
            // A SecurityException here means the platform refused network access, so the user gets
            // a permission message rather than a generic connection error.
            throw new Exception("You must allow network connection to be able to download the data. Please restart application and try again");
        }
        catch(Exception e)
        {
            try
            {
                if(connection != null)
                    connection.close();
            }
            catch(Exception exception1) { }
            throw new Exception("Unable to connect, please try again");
        }
        try
        {
            connection.setRequestMethod("GET");
        }
        catch(Exception e)
        {
            throw new Exception("Unable to connect, please try again");
        }
        int rc;
        try
        {
            rc = connection.getResponseCode();
        }
        catch(IOException e)
        {
            throw new Exception("Unable to connect, please try again");
        }
        try
        {
            if(rc != HttpConnection.HTTP_OK)
            {
                throw new Exception("Connection failed :  " + rc);
            }
            is = connection.openInputStream();
            stringBuffer = new StringBuffer();
            int ch;
            do
            {
                // Each byte read becomes one char, so a multi-byte character arrives as several
                // chars.
                if((ch = is.read()) == -1)
                    break;
                stringBuffer.append((char)ch);
            } while(true);
            loaded = true;
            s = stringBuffer.toString();
            return s;
        }
        catch(IOException e)
        {
            throw new IOException("Unable to retrieve information");
        }
        catch(Exception e)
        {
            throw new Exception(e.getMessage());
        }
        finally
        {
            try
            {
                if(connection != null)
                    connection.close();
                if(is != null)
                    is.close();
            }
            catch(IOException ioexception2) { }
            loaded = true;
        }
    }
     
    /**
     * Decodes one record written by encodePreference: a length-prefixed modified UTF-8 string.
     */
    private static String readPreference(int recordId, RecordStore rs) throws RecordStoreException, IOException, Exception
    {
        byte b[] = rs.getRecord(recordId);
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));
        String pref = dis.readUTF();
        System.out.println("return: pref" + pref);
        return pref;
    }

    /**
     * Opens FoodDB, creating it empty if absent, and appends one string per record. Records are
     * fetched by ids 1 to getNumRecords. This relies on saveToStore building the store from
     * scratch, so the ids are contiguous from 1.
     */
    private void loadFromStore() throws Exception
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("FoodDB", true);
            System.out.println(rs.getNumRecords());
            for(int i = 0; i < rs.getNumRecords(); i++)
            {
                String pref = readPreference(i + 1, rs);
                System.out.println(i + "Food pref" + pref);
                preferences.addElement(pref);
            }

        }
        catch(RecordStoreNotFoundException recordStoreNotFoundException) { }
        catch(IOException e)
        {
            throw new IOException("Error load food preference");
        }
        catch(RecordStoreException e)
        {
            throw new RecordStoreException("Error food preference RMS");
        }
        finally
        {
            try
            {
                rs.closeRecordStore();
            }
            catch(RecordStoreException e)
            {
                throw new RecordStoreException("Error close RMS");
            }
        }
    }

    /**
     * writeUTF prefixes a two-byte length, so a preference such as Thai is stored as six bytes.
     */
    private static byte[] encodePreference(String sendPreference) throws Exception
    {
        DataOutputStream dos = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        dos = new DataOutputStream(baos);
        dos.writeUTF(sendPreference);
        return baos.toByteArray();
    }

    /**
     * Deletes and recreates FoodDB so record ids restart at 1 and follow the list order, the
     * layout loadFromStore expects. A missing store on delete is ignored. Each element is cast to
     * String before encoding.
     */
    public final void saveToStore() throws Exception
    {
        RecordStore rs = null;
        byte b[];
        try
        {
            RecordStore.deleteRecordStore("FoodDB");
        }
        catch(RecordStoreNotFoundException recordstorenotfoundexception) { }
        catch(RecordStoreException e)
        {
            throw new RecordStoreException("Error save RMS");
        }
        try
        {
            rs = RecordStore.openRecordStore("FoodDB", true);
            System.out.println(" food pref size " + preferences.size());
            for(int i = 0; i < preferences.size(); i++)
            {
                String sendPreference = (String)preferences.elementAt(i);
                b = encodePreference(sendPreference);
                rs.addRecord(b, 0, b.length);
            }

            System.out.println("rsSave " + rs.getNumRecords());
            
        }
        catch(IOException e)
        {
            throw new IOException("Error save RMS");
        }
        catch(RecordStoreException e)
        {
            throw new RecordStoreException("Error save RMS");
        }
        finally
        {
            try
            {
                rs.closeRecordStore();
            }
            catch(RecordStoreException e)
            {
                throw new RecordStoreException("Error close RMS");
            }
        }
    }

    /**
     * Shared list that the constructor, both setup paths and clearPreferences modify, and that
     * saveToStore persists.
     */
    public Vector preferences;
    /**
     * Source for setupFoodWizard when setup is true; its elements are copied, and it is left as it
     * is.
     */
    public Vector defaultPreferences = new Vector();
    /**
     * Error attribute of the last parsed result tag when it was not 0; otherwise null.
     */
    public String errorMessage = null;
    private boolean loaded = false;
    public HttpConnection connection = null;
}
