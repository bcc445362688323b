/*
 * Serves a menu-driven guide from XML resources bundled under /Tourist, and downloads images over
 * HTTP. Category lists come from level1.txt. Entry identifiers and single entries come from a
 * per-category file, picked by comparing the type and category strings case-insensitively and then
 * scanned with a kXML pull parser for "info" start tags whose attributes match the request. The
 * public getters are thin wrappers over the private loaders, and any parsing failure reaches the
 * caller as a bare "Error Parsing" exception. The image download keeps its open connection in a
 * field so close() can abort it, and it reports progress through the listener field.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * Holds no state besides the listener and the current connection, so each downloadImage call
 * replaces the connection that close() acts on.
 */
public final class ContentLoader
{
    /**
     * Optional. When it is set, it is called synchronously from inside the read loop of
     * downloadImage after every chunk, so it runs on the downloading thread and delays the next
     * read.
     */
    public ProgressListener listener = null;
    /**
     * Reset at the start of every download and nulled only when opening fails, so after a finished
     * download it still points at the closed connection.
     */
    private HttpConnection httpConn = null;

    // collects the distinct categories of the given type, in document order
    private Vector loadCategories(String itemname) throws Exception
    {
        Vector vCategories = new Vector();
        // Holds the last category added, so only adjacent repeats are dropped. For example, tags
        // with categories A, A, B, A give the list A, B, A.
        String cat = "";
        
        try
        {
            KXmlParser parser = null;
            parser = new KXmlParser();
            InputStream istr = null;
            // Always reads the fixed level1.txt index, whatever itemname is, unlike the other
            // loaders, which pick a file per category.
            istr = getClass().getResourceAsStream("/Tourist/level1.txt");
            
            parser.setInput(istr,"UTF-8");
            String sReturnedValue="";
            while (parser.next() != XmlPullParser.END_DOCUMENT)
            {
                if (parser.getEventType() == XmlPullParser.START_TAG)
                {
                    if (parser.getName().equals("info"))
                    {
                        // getAttributeValue returns null for a missing attribute, so an info tag
                        // without "type" makes this comparison throw, and the catch below turns
                        // that into "Error Parsing".
                        sReturnedValue = parser.getAttributeValue("", "type");
                        if (sReturnedValue.equalsIgnoreCase(itemname))
                        {
                            // The comparison ignores case, so "Museums" followed by "museums"
                            // counts as one category, and only the first spelling is kept.
                            if (!cat.equalsIgnoreCase(parser.getAttributeValue("", "cat")))
                            {
                                vCategories.addElement(parser.getAttributeValue("", "cat"));
                                cat = parser.getAttributeValue("", "cat");
                            }
                        }
                    }
                }
            }
        }
        catch (IOException ex)
        {
            // The original exception and its message are discarded, so callers can only tell that
            // parsing failed, not why.
            throw new IOException("Error Parsing");
        }
        catch (Exception ex)
        {
            throw new Exception("Error Parsing");
        }

        return vCategories;
    }

    /**
     * Issues a GET, buffers the whole body in memory and decodes it with Image.createImage. It
     * throws exceptions with user-facing messages for connection and HTTP failures, and returns
     * null when the bytes cannot be decoded.
     */
    public final Image downloadImage(String imgLoc) throws Exception
    {
        Image returnedImage = null;
        InputStream istr = null;
        httpConn = null;
        // Order matters. " & " must be encoded before single spaces, or the spaces would become
        // %20 and leave a raw ampersand. For example, "A & B" becomes "A%20%26%20B". Only spaces,
        // " & " and double quotes are escaped; every other character passes through as-is.
        imgLoc = MiscUtils.replaceAll(imgLoc, " & ", "%20%26%20");
        imgLoc = MiscUtils.replaceAll(imgLoc, " ", "%20");
        imgLoc = MiscUtils.replaceAll(imgLoc, "\"", "%22");
        /*
         * Download the image
         */
        try
        {
            System.out.println(imgLoc);
            httpConn = (HttpConnection) Connector.open(imgLoc);
            // Asks the server not to keep the connection alive after this single request.
            httpConn.setRequestProperty("Connection", "close");
        }
        catch(SecurityException se)
        {
            // A SecurityException from Connector.open is what MIDP raises when network access is
            // refused, which is why the message asks the user to allow it and restart.
            try
            {
                if(httpConn != null)
                {
                    httpConn.close();
                    httpConn = null;
                }
            }
            catch (Exception e)
            {
            }
            throw new Exception("You must allow network connection to be able to download the data. Please restart application and try again");
        }
        catch (Exception e)
        {
            try
            {
                if(httpConn != null)
                {
                    httpConn.close();
                    httpConn = null;
                }
            }
            catch (Exception ce)
            {
            }
            throw new Exception("Unable to connect");
        }
        try
        {
            httpConn.setRequestMethod(HttpConnection.GET);
        }
        catch (Exception e)
        {
            throw new Exception("Unable to connect");
        }
        int response;
        try
        {
            // On an HttpConnection, asking for the response code is what sends the request and
            // waits for the status line, so network errors usually surface here.
            response = httpConn.getResponseCode();
        }
        catch (IOException e)
        {
            throw new Exception("Unable to connect");
        }
        /*
         * Get the data
         */
        byte[] buffer = null;
        try
        {
            if (response == HttpConnection.HTTP_OK)
            {
                // Response OK.
                // Get the Response body as a byte array
                istr = httpConn.openInputStream();
                int count = 0;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte data[] = null;
                // getLength returns -1 when the server sends no Content-Length. In that case the
                // buffer is 128 bytes, maxchunks is -1/128 = 0, and percent stays 0 throughout.
                int length = (int) httpConn.getLength();
                int readSoFar = 0;
                int currentchunk = 0;
                int maxchunks = 0;
                // read in chunks of a hundredth of the content, or 128 bytes if the length is unknown or short
                data = new byte[length < 100 ? 128 : length / 100];
                // Worked example: length 50000 gives a 500-byte buffer and maxchunks 100. After
                // 12500 bytes, currentchunk is 25 and percent is 25.
                maxchunks = length / data.length;
                while ((count = istr.read(data)) > 0)
                {
                    // add the just read chunk to the array
                    baos.write(data, 0, count);
                    readSoFar = readSoFar + count;
                    // Counts whole buffer-sized chunks from the byte total rather than counting
                    // read calls, because read may return fewer bytes than data.length.
                    currentchunk = readSoFar / data.length;
                    int percent = length <= 0 ? 0 : (readSoFar * 100) / length;
                    if (listener != null)
                    {
                        listener.onProgress(percent, currentchunk, maxchunks);
                    }
                } //end of while
                buffer = baos.toByteArray();
            }
            else
            {
                // This is caught by the generic handler below, which rethrows it with the same
                // text, so a caller sees, for example, "Connection failed :  404".
                throw new Exception("Connection failed :  " + response);
            }
        }
        catch (IOException e)
        {
            // Could not get input stream from URL.
            throw new IOException("Unable to retrieve information");
        }
        catch (Exception e)
        {
            // Rewraps every non-IO failure as a plain Exception and keeps only the message, so the
            // original exception type and stack trace are lost.
            throw new Exception(e.getMessage());
        }
        finally
        {
            // Runs on success and on failure alike, so the connection and the stream are closed
            // before decoding begins or an error leaves the method.
            try
            {
                if (httpConn != null)
                {
                    httpConn.close();
                }
                if (istr != null)
                {
                    istr.close();
                }
            }
            catch (IOException ex)
            {
            }
        }
        /*
         * Convert the array of bytes into an image
         */
        try
        {
            // Undecodable bytes make createImage throw. The trace is printed and null is returned,
            // so callers must check the result for null.
            returnedImage = Image.createImage(buffer, 0, buffer.length);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return returnedImage;
    }

    /**
     * Does nothing, but declares Exception, so every caller has to handle a checked exception that
     * is never thrown here.
     */
    public ContentLoader() throws Exception
    {
    }

    /**
     * Opens the file that holds the requested type and category, then returns the infloc attribute
     * of each matching info tag, in document order and with duplicates kept. No match gives an
     * empty Vector.
     */
    private Vector loadInfoLocations(String type, String cat) throws Exception
    {
        Vector vResults = new Vector();

        try
        {
        KXmlParser parser = null;
        parser = new KXmlParser();
        InputStream istr = null;
        
        // For "What To See" the category chooses the file. For "What To Do" and "Getting Around"
        // the category is ignored. For any other type only the category decides. Several
        // categories share one file, which is why the scan below still filters on cat. If no
        // branch matches, istr stays null.
        if (type.equalsIgnoreCase("What To See"))
        {
            if (cat.equalsIgnoreCase("Animal Kingdom"))
            {
                istr = getClass().getResourceAsStream("/Tourist/animal.txt");
            }
            else if (cat.equalsIgnoreCase("Ethnic Quarters"))
            {
                istr = getClass().getResourceAsStream("/Tourist/ethnic.txt");
            }
            else if (cat.equalsIgnoreCase("Isles of Singapore"))
            {
                istr = getClass().getResourceAsStream("/Tourist/isles.txt");
            }
            else if (cat.equalsIgnoreCase("Landmarks and Memorials"))
            {
                istr = getClass().getResourceAsStream("/Tourist/landmark.txt");
            }
            else if (cat.equalsIgnoreCase("Museums"))
            {
                istr = getClass().getResourceAsStream("/Tourist/museums.txt");
            }
            else if (cat.equalsIgnoreCase("Parks, Gardens And Nature Reserves"))
            {
                istr = getClass().getResourceAsStream("/Tourist/parks.txt");
            }
            else if (cat.equalsIgnoreCase("Places of Worship"))
            {
                istr = getClass().getResourceAsStream("/Tourist/worship.txt");
            }
            else if (cat.equalsIgnoreCase("Sculptures and Public Art"))
            {
               istr = getClass().getResourceAsStream("/Tourist/sculptures_river_suburban.txt");
            }
            else if (cat.equalsIgnoreCase("Singapore River"))
            {
                istr = getClass().getResourceAsStream("/Tourist/sculptures_river_suburban.txt");
            }
            else if (cat.equalsIgnoreCase("Suburban Living"))
            {
                istr = getClass().getResourceAsStream("/Tourist/sculptures_river_suburban.txt");
            }
            else if (cat.equalsIgnoreCase("Themed And Other Attractions"))
            {
                istr = getClass().getResourceAsStream("/Tourist/attractions.txt");
            }
            else if (cat.equalsIgnoreCase("World War II Sites"))
            {
                istr = getClass().getResourceAsStream("/Tourist/war.txt");
            }
        }
        else if (type.equalsIgnoreCase("What To Do"))
        {
            istr = getClass().getResourceAsStream("/Tourist/todo.txt");
        }
        else if (type.equalsIgnoreCase("Getting Around"))
        {
            istr = getClass().getResourceAsStream("/Tourist/around.txt");
        }
        else if (cat.equalsIgnoreCase("General Information"))
        {
            istr = getClass().getResourceAsStream("/Tourist/general_emergency.txt");
        }
        else if (cat.equalsIgnoreCase("Emergency Numbers"))
        {
            istr = getClass().getResourceAsStream("/Tourist/general_emergency.txt");
        }
        else if (cat.equalsIgnoreCase("Transportation"))
        {
            istr = getClass().getResourceAsStream("/Tourist/transport_visitor.txt");
        }
        else if (cat.equalsIgnoreCase("Singapore Tourist Pass"))
        {
            istr = getClass().getResourceAsStream("/Tourist/transport_visitor.txt");
        }
        else if (cat.equalsIgnoreCase("Contact Singapore Visitor Centres"))
        {
            istr = getClass().getResourceAsStream("/Tourist/transport_visitor.txt");
        }
        else if (cat.equalsIgnoreCase("Tourist Guides"))
        {
            istr = getClass().getResourceAsStream("/Tourist/transport_visitor.txt");
        }
        else if (cat.equalsIgnoreCase("Foreign Missions in Singapore"))
        {
            istr = getClass().getResourceAsStream("/Tourist/mission.txt");
        }
            


        // Passes the encoding to the parser directly, whereas loadInfo wraps the stream in an
        // InputStreamReader first.
        parser.setInput(istr, "UTF-8");

        String sReturnedValue = "";
        String sResultantType = "";
        String sResultantCat = "";
        while (parser.next() != XmlPullParser.END_DOCUMENT)
        {
            if (parser.getEventType() == XmlPullParser.START_TAG)
            {
                if (parser.getName().equals("info"))
                {
                    sResultantType = parser.getAttributeValue("", "type");
                    sResultantCat = parser.getAttributeValue("", "cat");
                    // The category is compared only after the type matches, so a tag missing "cat"
                    // throws only when its type is the one requested.
                    if (sResultantType.equalsIgnoreCase(type))
                        {
                        if(sResultantCat.equalsIgnoreCase(cat))
                         vResults.addElement(parser.getAttributeValue("", "infloc"));
                        }
                }
            }
        }
        }
        catch (IOException ex)
        {
            throw new IOException("Error Parsing");
        }
        catch (Exception ex)
        {
            throw new Exception("Error Parsing");
        }
        return vResults;
    
    }

    /**
     * Reads from the parser's current position to the end of the document and calls populate on
     * the same Attraction once per info tag, so what the result holds after several tags depends
     * on populate. The seventh argument carries the phoneno attribute and the eighth the call
     * attribute. Any exception prints its trace and makes the method return null.
     */
    public static Attraction parseInfo(KXmlParser parser)
    {
        Attraction result = null;
        try
        {
            result = new Attraction();
            while (parser.next() != XmlPullParser.END_DOCUMENT)
            {
                if (parser.getEventType() == XmlPullParser.START_TAG)
                {
                    String tagName = parser.getName().trim();
                    if (tagName.compareTo("info") == 0)
                    {
                        String type = parser.getAttributeValue("", "type");
                        String cat = parser.getAttributeValue("", "cat");
                        String des = parser.getAttributeValue("", "desc");
                        String address = parser.getAttributeValue("", "address");
                        String open = parser.getAttributeValue("", "open");
                        String gett = parser.getAttributeValue("", "gettingthere");
                        String call = parser.getAttributeValue("", "phoneno");
                        String log = parser.getAttributeValue("", "call");
                        result.populate(type, cat, des, address, open, gett, call, log);
                    }//end if
                }//end if
            }//end of while
          
        }//end try
        catch (Exception ex)
        {
            ex.printStackTrace();
            result = null;
        }
        return result;
    }

    private Attraction loadInfo(String type, String cat, String infloc) throws Exception
    {
        // Created before the search, so a request that matches no tag returns an empty Attraction
        // rather than null.
        Attraction result = new Attraction();
         InputStream istr = null;
        try
        {
           
        KXmlParser parser = null;
        parser = new KXmlParser();
        if (type.equalsIgnoreCase("What To See"))
        {
            if (cat.equalsIgnoreCase("Animal Kingdom"))
            {
                istr = getClass().getResourceAsStream("/Tourist/animal.txt");
            }
            else if (cat.equalsIgnoreCase("Ethnic Quarters"))
            {
                istr = getClass().getResourceAsStream("/Tourist/ethnic.txt");
            }
            else if (cat.equalsIgnoreCase("Isles of Singapore"))
            {
                istr = getClass().getResourceAsStream("/Tourist/isles.txt");
            }
            else if (cat.equalsIgnoreCase("Landmarks and Memorials"))
            {
                istr = getClass().getResourceAsStream("/Tourist/landmark.txt");
            }
            else if (cat.equalsIgnoreCase("Museums"))
            {
                istr = getClass().getResourceAsStream("/Tourist/museums.txt");
            }
            else if (cat.equalsIgnoreCase("Parks, Gardens And Nature Reserves"))
            {
                istr = getClass().getResourceAsStream("/Tourist/parks.txt");
            }
            else if (cat.equalsIgnoreCase("Places of Worship"))
            {
                istr = getClass().getResourceAsStream("/Tourist/worship.txt");
            }
            else if (cat.equalsIgnoreCase("Sculptures and Public Art"))
            {
               istr = getClass().getResourceAsStream("/Tourist/sculptures_river_suburban.txt");
            }
            else if (cat.equalsIgnoreCase("Singapore River"))
            {
                istr = getClass().getResourceAsStream("/Tourist/sculptures_river_suburban.txt");
            }
            else if (cat.equalsIgnoreCase("Suburban Living"))
            {
                istr = getClass().getResourceAsStream("/Tourist/sculptures_river_suburban.txt");
            }
            else if (cat.equalsIgnoreCase("Themed And Other Attractions"))
            {
                istr = getClass().getResourceAsStream("/Tourist/attractions.txt");
            }
            else if (cat.equalsIgnoreCase("World War II Sites"))
            {
                istr = getClass().getResourceAsStream("/Tourist/war.txt");
            }
        }
        else if (type.equalsIgnoreCase("What To Do"))
        {
            istr = getClass().getResourceAsStream("/Tourist/todo.txt");
        }
        else if (type.equalsIgnoreCase("Getting Around"))
        {
            istr = getClass().getResourceAsStream("/Tourist/around.txt");
        }
        else if (cat.equalsIgnoreCase("General Information"))
        {
            istr = getClass().getResourceAsStream("/Tourist/general_emergency.txt");
        }
        else if (cat.equalsIgnoreCase("Emergency Numbers"))
        {
            istr = getClass().getResourceAsStream("/Tourist/general_emergency.txt");
        }
        else if (cat.equalsIgnoreCase("Transportation"))
        {
            istr = getClass().getResourceAsStream("/Tourist/transport_visitor.txt");
        }
        else if (cat.equalsIgnoreCase("Singapore Tourist Pass"))
        {
            istr = getClass().getResourceAsStream("/Tourist/transport_visitor.txt");
        }
        else if (cat.equalsIgnoreCase("Contact Singapore Visitor Centres"))
        {
            istr = getClass().getResourceAsStream("/Tourist/transport_visitor.txt");
        }
        else if (cat.equalsIgnoreCase("Tourist Guides"))
        {
            istr = getClass().getResourceAsStream("/Tourist/transport_visitor.txt");
        }
        else if (cat.equalsIgnoreCase("Foreign Missions in Singapore"))
        {
            istr = getClass().getResourceAsStream("/Tourist/mission.txt");
        }

        // A null istr, left by an unmatched type and category, makes this constructor throw, which
        // the catch below reports as "Error Parsing".
        InputStreamReader inputStreamReader = new InputStreamReader(istr, "UTF-8");
        parser.setInput(inputStreamReader);

        String sResultantType = "";
        String  sResultantCat = "";
        String sResultantInfloc = "";
    
         while (parser.next() != XmlPullParser.END_DOCUMENT)
        {
            if (parser.getEventType() == XmlPullParser.START_TAG)
            {
                if (parser.getName().equals("info"))
                {

                    sResultantType = parser.getAttributeValue("", "type");
                    sResultantCat = parser.getAttributeValue("", "cat");
                    sResultantInfloc = parser.getAttributeValue("", "infloc");
                    // All three keys are compared without regard to case. The first matching tag
                    // wins, and the rest of the document is not read.
                    if ((sResultantType.equalsIgnoreCase(type)) && (sResultantCat.equalsIgnoreCase(cat))
                        && (sResultantInfloc.equalsIgnoreCase(infloc)))
                    {
                    // This is the seven-argument populate. Its third argument is infloc and its
                    // fourth is desc, and no address attribute is read here, unlike in parseInfo.
                    result.populate(parser.getAttributeValue("", "type"), parser.getAttributeValue("", "cat"), parser.getAttributeValue("", "infloc"), parser.getAttributeValue("", "desc"), 
                                        parser.getAttributeValue("", "open"), parser.getAttributeValue("", "gettingthere"), parser.getAttributeValue("", "phoneno"));
                    return result;
                    }
                }
            }
        }
        }
        catch (IOException ex)
        {
             throw new IOException("Error Parsing");  
        }
        catch (Exception ex)
        {
             throw new Exception("Error Parsing");  
        }
        return result;
    }
     
    // closes the image download in progress, which then fails
    public final void close()
    {
        try
        {
            if (httpConn != null)
            {
                httpConn.close();
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Returns a fixed list that is rebuilt on every call. "What to see" and "What to do" differ
     * only in case from the type names the loaders test, and those tests ignore case.
     */
    public static Vector getMainMenu() throws Exception
    {
         
        System.out.println("get main list");
        Vector vMenu = new Vector();
        
        vMenu.addElement("Special promos (Attractions)");
        vMenu.addElement("What to see");
        vMenu.addElement("What to do");
        vMenu.addElement("Travelers' essentials");
           System.out.println("retunr");
        return vMenu;
    }

    public final Vector getCategories(String itemname) throws Exception
    {
       
        Vector vCat = null;
        // Each call parses level1.txt again; nothing is cached between calls.
        vCat = loadCategories(itemname);
        return vCat;
    }

    public final Vector getInfoLocations(String type, String cat) throws Exception
    {
    
         Vector vAtmLocations= null;
         // Delegates directly, so the same "Error Parsing" exceptions propagate, and an unknown
         // type or category surfaces as one of them.
         vAtmLocations = loadInfoLocations(type, cat);
       return vAtmLocations;
    }

    public final Attraction getInfo(String aType, String aCat, String aInfloc) throws Exception
    {
        Attraction aAtm = null;
        // Never returns null: an unmatched lookup yields the empty Attraction that loadInfo
        // created up front.
        aAtm = loadInfo(aType, aCat, aInfloc);
        return aAtm;
    }

}
