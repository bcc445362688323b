/*
 * Works out the user's hotel and fills one ItemDetails with its contact data, coordinates and map
 * image URL; it also lists places near given coordinates. setupHotelWizard drives the work.
 * httpGet fetches XML replies, parseHotelName and parseHotelDetails read them, and
 * queryHotelLocation asks the ConciergeClient for a raster map URL of the hotel's position. The
 * setupDone flag is shared by all of these: httpGet rewrites it, the setup path tests and sets it,
 * and saveToStore persists it in WizardDB. A later run whose flag loads as true skips setup
 * entirely.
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

public final class HotelWizard
{
    /**
     * Starts with an empty hotel and setupDone false, then lets the value stored in WizardDB
     * override the flag. Any load failure becomes one generic exception.
     */
    public HotelWizard() throws Exception
    {
        hotel = new ItemDetails();
        setupDone = false;
        try
        {
            loadFromStore();
            return;
        }
        catch(Exception e)
        {
            throw new Exception("Error load wizard setting");
        }
    }

    /**
     * Returns true at once, doing nothing, when setupDone is already set. With setup true, the
     * hotel is looked up by hotelname. With setup false, the user's HOTEL preference is fetched
     * first; if it names a hotel, that hotel is looked up the same way. A successful lookup ends
     * with queryHotelLocation sizing the map to mapWidth by mapHeight. The flag is written to
     * WizardDB before returning, and any failure leaves it false in memory.
     */
    public final boolean setupHotelWizard(String username, String hotelname, int mapWidth, int mapHeight, boolean setup) throws Exception
    {
        String response = null;
        if(!setupDone)
        {
            errorMessage = null;
            String tempHotelName = null;
            try
            {
                if(setup)
                {
                    try
                    {
                        String server = "http://travelservice.example";
                        String HotelDetailsWebservice = "/api/registration/getHotelDetails.php?";
                        String postFields = "account=CLIENT_ACCOUNT_ID&name=" + MiscUtils.urlEncode(hotelname);
                        // httpGet sets setupDone to true in its finally block, and that is what
                        // lets the setupDone check below pass once a reply has been read.
                        response = httpGet(server, HotelDetailsWebservice, postFields);
                        try
                        {
                            parseHotelDetails(response);
                        }
                        catch(Exception e)
                        {
                            setupDone = false;
                            throw new Exception(e.getMessage());
                        }
                        if(setupDone)
                        {
                            if(errorMessage != null)
                                throw new Exception(MiscUtils.getErrorMessage(errorMessage, 1));
                            setupDone = true;
                            queryHotelLocation(mapWidth, mapHeight);
                        } else
                        {
                            throw new Exception("Connection failed @ Hotel Wizard setup");
                        }
                    } 
                    catch(Exception e){
                        // Every failure in this branch, including a server error or a map lookup
                        // failure, surfaces as Unable to connect, and the original message is
                        // dropped.
                        throw new Exception("Unable to connect");
                    }
                } else
                {
                    setupDone = false;
                    String server = "http://travelservice.example";
                    String DefaultHotelNameWebservice = "/api/registration/getUserPreference.php?";
                    String postFields = "account=CLIENT_ACCOUNT_ID&" + "username=" + MiscUtils.urlEncode(username) + "&" + "preference=" + "HOTEL";
                    response = httpGet(server, DefaultHotelNameWebservice, postFields);
                    try
                    {
                        tempHotelName = parseHotelName(response);
                        setupDone = true;
                    }
                    catch(Exception e)
                    {
                        setupDone = false;
                        throw new Exception(e.getMessage());
                    }
                    // Here errorMessage holds the raw error attribute set by parseHotelName: code
                    // 1 gets its own message, all other codes a generic one.
                    if(setupDone && errorMessage != null)
                    {
                        if(errorMessage.compareTo("1") == 0)
                            throw new Exception("Invalid username. This username does not exist");
                        else
                            throw new Exception("Error in processing wizard");
                    }
                    // A missing or empty hotel name means the user has no hotel on record;
                    // setupDone stays false and that false is what gets saved.
                    if(tempHotelName != null && tempHotelName.length() > 0)
                    {
                        setupDone = false;
                        String webserver = "http://travelservice.example";
                        String webservice = "/api/registration/getHotelDetails.php?";
                        String postField = "account=CLIENT_ACCOUNT_ID&" + "name=" + MiscUtils.urlEncode(tempHotelName);
                        String res = httpGet(webserver, webservice, postField);
                        try
                        {
                            parseHotelDetails(res);
                        }
                        catch(Exception e)
                        {
                            setupDone = false;
                            throw new Exception(e.getMessage());
                        }
                        if(setupDone)
                        {
                            // By this point a code from parseHotelName would already have thrown,
                            // so errorMessage can only have been set by parseHotelDetails.
                            if(errorMessage != null)
                                throw new Exception(MiscUtils.getErrorMessage(errorMessage, 1));
                            setupDone = true;
                            queryHotelLocation(mapWidth, mapHeight);
                        } else
                        {
                            throw new Exception("Connection failed @ Hotel Wizard setup");
                        }
                    } else
                    {
                        setupDone = false;
                    }
                }
                // Reached only after a completed lookup or an empty hotel name, so the stored flag
                // is true or false accordingly.
                saveToStore();
            }
            catch(Exception e)
            {
                // a failed setup is not done: the next call tries again
                setupDone = false;
                throw new Exception(e.getMessage());
            }
        }
        return setupDone;
    }

    /**
     * Accepts only result as a top-level start tag. With error 0 it expects the next event to be a
     * hotel start tag and returns the text inside it. Otherwise the error code goes to
     * errorMessage and an empty string is returned. A hotel of other, in any case, is saved as
     * setupDone true before throwing. The caller then resets the flag in memory, but the next
     * construction loads true and skips setup.
     */
    private String parseHotelName(String xml) throws Exception
    {
        String s = "";
        String str = xml;
        byte buf[] = str.getBytes();
        ByteArrayInputStream bais = new ByteArrayInputStream(buf);
        KXmlParser parser;
        String tagtext;
        InputStreamReader isr = new InputStreamReader(bais, "UTF-8");
        parser = new KXmlParser();
        parser.setInput(isr);
        for(tagtext = null; (parser.next() != XmlPullParser.END_DOCUMENT);)
            if(parser.getEventType() == XmlPullParser.START_TAG)
            {
                tagtext = parser.getName().trim();
                if(tagtext.compareTo("result") == 0)
                {
                    tagtext = parser.getAttributeValue("", "error");
                    if(tagtext.compareTo("0") == 0)
                    {
                        parser.next();
                        tagtext = parser.getName();
                        if(tagtext.compareTo("hotel") == 0)
                        {
                            parser.next();
                            s = parser.getText();
                        }
                    } else
                    {
                        errorMessage = tagtext;
                    }
                } else
                {
                    throw new Exception("Invalid XML file");
                }
            }

        if(s.toLowerCase().compareTo("other") == 0)
        {
            setupDone = true;

            saveToStore();

            throw new Exception("Your hotel is not supported");
        } else
        {
            return s;
        }
    }

    /**
     * Reads the message element inside a successful result. Its contact, address, description and
     * name attributes overwrite the matching hotel fields, and categories is set to My Hotel. With
     * a non-zero error, the text of the message element becomes errorMessage instead. setupDone is
     * not touched here.
     */
    private void parseHotelDetails(String xml) throws Exception
    {
        String message = "";
        String str = xml;
        byte buf1[] = str.getBytes();
        ByteArrayInputStream bais1 = new ByteArrayInputStream(buf1);
        KXmlParser parser;
        String tagtext;
        InputStreamReader isr1 = new InputStreamReader(bais1, "UTF-8");
        parser = new KXmlParser();
        parser.setInput(isr1);
        tagtext = null;
        do
        {
            if(parser.next() == XmlPullParser.END_DOCUMENT)
                break;
            if(parser.getEventType() == XmlPullParser.START_TAG)
            {
                tagtext = parser.getName().trim();
                if(tagtext.compareTo("result") == 0)
                {
                    tagtext = parser.getAttributeValue("", "error");
                    if(tagtext.compareTo("0") == 0)
                    {
                        parser.next();
                        message = parser.getName().trim();
                        if(message.compareTo("message") == 0)
                        {
                            if(hotel == null)
                                hotel = new ItemDetails();
                            hotel.phone = parser.getAttributeValue("", "contact");
                            hotel.address = parser.getAttributeValue("", "address");
                            hotel.categories = "My Hotel";
                            hotel.description = parser.getAttributeValue("", "description");
                            hotel.title = parser.getAttributeValue("", "name");
                            try
                            {
                                // A missing or non-numeric x is only printed, and hotel.x keeps
                                // its previous value; y below behaves the same way.
                                hotel.x = Integer.parseInt(parser.getAttributeValue("", "x"));
                            }
                            catch(Exception except)
                            {
                                except.printStackTrace();
                            }
                            try
                            {
                                hotel.y = Integer.parseInt(parser.getAttributeValue("", "y"));
                            }
                            catch(Exception except)
                            {
                                except.printStackTrace();
                            }
                            parser.next();
                        }
                    } else
                    {
                        parser.next();
                        message = parser.getName().trim();
                        if(message.compareTo("message") == 0)
                        {
                            parser.next();
                            // This stores the element's text, whereas parseHotelName stores the
                            // error code itself.
                            errorMessage = parser.getText();
                        }
                    }
                } else
                {
                    throw new Exception("Invalid XML file" + tagtext);
                }
            }
        } while(true);
    }

    /**
     * Must run after parseHotelDetails, since the map is centred on hotel.x and hotel.y. What is
     * stored in hotel.imageData is the URL string returned by hotelSearch.
     */
    private void queryHotelLocation(int mapWidth, int mapHeight) throws Exception
    {
        Integer x = null;
        Integer y = null;
        Integer scale = null;
        Integer dimx = null;
        Integer dimy = null;
        Integer imageFormat = null;
        String imageURL = null;
        try
        {
            x = new Integer(hotel.x);
            y = new Integer(hotel.y);
            scale = new Integer(1);
            dimx = new Integer(mapWidth);
            dimy = new Integer(mapHeight);
            imageFormat = new Integer(2);
        }
        catch(Exception e)
        {
            throw new Exception("Unable to retrieve information");
        }
        try
        {
            imageURL = hotelSearch.getRasterMapUrl(x, y, scale, dimx, dimy, imageFormat);
            hotel.imageData = imageURL;
        }
        catch(Exception e)
        {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Decodes one record written by encodeFlag.
     */
    private static boolean readFlag(int recordId, RecordStore rs) throws RecordStoreException, IOException, Exception
    {
        byte b[] = rs.getRecord(recordId);
        DataInputStream dis;
        boolean readFlag;
        dis = new DataInputStream(new ByteArrayInputStream(b));
        readFlag = dis.readBoolean();
        return readFlag;
    }

    /**
     * Reads every record of WizardDB into setupDone, so the last one wins; saveToStore writes
     * exactly one. A newly created empty store leaves the flag as the constructor set it.
     */
    private void loadFromStore() throws Exception
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("WizardDB", true);
            for(int i = 0; i < rs.getNumRecords(); i++)
                setupDone = readFlag(i + 1, rs);

        }
        catch(RecordStoreNotFoundException recordStoreNotFoundException) { }
        catch(IOException e)
        {
            throw new IOException("Error load RMS");
        }
        catch(RecordStoreException e)
        {
            throw new RecordStoreException("Error load RMS");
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
     * writeBoolean stores the flag as one byte, 1 for true and 0 for false.
     */
    private static byte[] encodeFlag(boolean flag) throws Exception
    {
        DataOutputStream dos = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        dos = new DataOutputStream(baos);
        dos.writeBoolean(flag);
        return baos.toByteArray();
    }

    /**
     * Deletes and recreates WizardDB so it holds a single record with the current setupDone.
     * parseHotelName also calls this to persist an unsupported hotel.
     */
    public final void saveToStore() throws Exception
    {
        RecordStore rs = null;
        byte b[] = null;
        try
        {
            RecordStore.deleteRecordStore("WizardDB");
        }
        catch(RecordStoreNotFoundException recordstorenotfoundexception) { }
        catch(RecordStoreException e)
        {
            throw new RecordStoreException("Error delete RMS");
        }
        try
        {            
            rs = RecordStore.openRecordStore("WizardDB", true);
            b = encodeFlag(setupDone);
            rs.addRecord(b, 0, b.length);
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
     * For each category string, asks hotelSearch for places within radius 1000 of x and y, passing
     * 0 and 20 as start and end page. Keeps at most the first three records of each reply as
     * ItemDetails, tagged Nearby plus the record's category. Results follow category order: two
     * categories returning 10 and 2 records give 3 + 2 = 5 items. A null reply for a category adds
     * nothing.
     */
    public final Vector getNearbyPlaces(int x, int y, Vector category) throws Exception
    {
        Vector itemDetails = new Vector();
        RecordList rlist = null;
        Integer startPage = new Integer(0);
        Integer endPage = new Integer(20);
        Integer imageX = new Integer(x);
        Integer imageY = new Integer(y);
        Integer radius = new Integer(1000);
        try
        {
            for(int i = 0; i < category.size(); i++)
            {
                String categoryRecord = (String)category.elementAt(i);
                rlist = hotelSearch.searchCategoryNearby(imageX, imageY, radius, startPage, endPage, categoryRecord);
                if(rlist != null)
                {
                    Vector v = rlist.records;
                    for(int j = 0; j < v.size(); j++)
                    {
                        // only the first three results of each category are kept
                        if(j < 3)
                        {
                            EventRecord eventRecord = (EventRecord)v.elementAt(j);
                            String temp = "Nearby, " + eventRecord.category;
                            ItemDetails event = new ItemDetails(eventRecord.name, eventRecord.street, eventRecord.address, eventRecord.phone, temp, eventRecord.x, eventRecord.y);
                            itemDetails.addElement(event);
                        } else
                        {
                            // Pushing j past v.size() ends the inner loop once three records have
                            // been taken.
                            j = v.size();
                            j += 5;
                        }
                    }

                }
            }

            return itemDetails;
        }
        catch(Exception e)
        {
            // Any failure, including a cast failure on a category or result element, is rethrown
            // as a plain Exception with the same message.
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Both closes share one try, so an exception from the HTTP connection's close skips
     * hotelSearch.close. All exceptions are swallowed.
     */
    public final void closeConnection()
    {
        try
        {
            if(connection != null)
                connection.close();
            if(hotelSearch != null)
                hotelSearch.close();
        }
        catch(Exception exception) { }
    }

    /**
     * Clears setupDone first and sets it true in the finally block once the status has been read.
     * So after the body is read, or a non-200 status throws, the flag is true; setupHotelWizard
     * relies on this for its checks. Only spaces are escaped in the query, and the connection is
     * closed when setting the method or reading the status fails.
     */
    private String httpGet(String LocalServer, String LocalService, String param) throws Exception
    {
        InputStream is;
        String s;
        setupDone = false;
        is = null;
        StringBuffer stringBuffer = null;
        param = MiscUtils.replaceAll(param, " ", "%20");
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
            try { connection.close(); } catch(Exception ex) { }
            throw new Exception("Unable to connect, please try again");
        }
        int rc;
        try
        {
            rc = connection.getResponseCode();
        }
        catch(IOException e)
        {
            try { connection.close(); } catch(Exception ex) { }
            throw new Exception("Unable to connect, please try again");
        }
        try{
            if(rc != HttpConnection.HTTP_OK)
            {
                throw new Exception("Connection failed :  " + rc);
            }
            is = connection.openInputStream();
            stringBuffer = new StringBuffer();
            int ch;
            do
            {
                if((ch = is.read()) == -1)
                    break;
                // Each byte becomes one char, so multi-byte UTF-8 characters arrive as several
                // chars.
                stringBuffer.append((char)ch);
            } while(true);
            setupDone = true;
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
            setupDone = true;
        }
    }

    /**
     * Persisted in WizardDB; true makes setupHotelWizard return immediately without any network
     * call.
     */
    public boolean setupDone;
    /**
     * Serves the map URL request and nearby searches; closed by closeConnection.
     */
    private ConciergeClient hotelSearch = new ConciergeClient();
    /**
     * Filled by parseHotelDetails and queryHotelLocation; parseHotelDetails replaces it only when
     * it is null.
     */
    public ItemDetails hotel;
    private HttpConnection connection = null;
    /**
     * An error code from parseHotelName or message text from parseHotelDetails; cleared at the
     * start of each setup run.
     */
    public String errorMessage = null;
}
