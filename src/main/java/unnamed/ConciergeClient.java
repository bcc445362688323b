/*
 * Runs searches and map downloads against a directory web service over HTTP GET. Each search
 * method builds a query string and passes it to fetchText, which escapes it, downloads the body
 * and reports progress. The XML reply then goes to parseResults or parseDistanceResults, and the
 * resulting list is stored in lastResult. Map methods call downloadBytesAsString, which returns
 * the body as Base64; loadImage decodes that back into an Image. Both download helpers store the
 * connection they open in the shared connection field, which close() also uses.
 */
package unnamed;

import java.io.ByteArrayInputStream;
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

public final class ConciergeClient
{
    /**
     * Read only by getRasterMapUrl, which throws when this is non-null after a download.
     */
    private String lastError=null;    
    /**
     * Holds the connection most recently opened by fetchText or downloadBytesAsString. Each of
     * those closes it in its finally block, and close() closes it again.
     */
    private HttpConnection connection = null;
    /**
     * Starts as an empty list and is replaced by each search call that completes. searchNearby
     * sets it to null when mapSystem is not 0.
     */
    public  RecordList lastResult = new RecordList() ;
     
    /**
     * When non-null, it is called after every chunk that either download helper reads, with
     * percent, chunks read so far and expected chunk count.
     */
    public ProgressListener progressListener=null;

    public ConciergeClient() throws Exception
    {
    }

    /**
     * Walks the XML with pull events and keeps one running variable per field. Every field is read
     * by calling next() once more and taking that event's text. Tags are lowercased first, so
     * matching ignores case. A phone tag ends a record, and distance is passed as 0. Fields other
     * than desc are not reset, so a record missing a tag inherits the previous record's value.
     * Return code 3 gives null, 0 gives the list with pageIndex set, and any other code throws.
     */
    private static RecordList parseResults(String val) throws Exception
    {
        int returnCode=0;
        int pageIndex=0;
        String name="";
        String address="";
        String street ="" ;
        String phone=null;
        String desc="";
        String extId="";
        int    cordx =0;
        int    cordy =0;
        RecordList recordList = new RecordList()  ;       
        
        KXmlParser parser;
        
        try
        {
            parser = new KXmlParser();
            byte[] input = val.getBytes(); 

            ByteArrayInputStream bis = new ByteArrayInputStream( input ); 

            InputStreamReader reader = new InputStreamReader(bis, "UTF-8");

            parser.setInput(reader);
            String text=null;

            while (parser.next() != XmlPullParser.END_DOCUMENT) 
            {
                if (parser.getEventType() == XmlPullParser.START_TAG) 
                {
                    String tag = parser.getName().toLowerCase();

                    if (tag.equals("totalrecord")) 
                    { 
                        parser.next(); 
                        // The totalrecord value is only kept here and is copied into
                        // recordList.pageIndex after parsing, and only when the return code is 0.
                        pageIndex = Integer.parseInt( parser.getText() );
                    }
                    else if (tag.equals("cordx")) 
                    { 
                        parser.next(); 
                        cordx = Integer.parseInt(parser.getText());
                    }                   
                    else if (tag.equals("cordy")) 
                    { 
                        parser.next(); 
                         cordy = Integer.parseInt(parser.getText());
                    }
                    else if (tag.equals("name")) 
                    { 
                        parser.next(); 
                        name = parser.getText(); 

                    }
                    else if (tag.equals("address")) 
                    { 
                        parser.next(); 
                        address = parser.getText(); 
                    }
                    else if (tag.equals("info")) 
                    { 
                        parser.next(); 
                        extId = parser.getText(); 
                    }                    
                    else if (tag.equals("desc")) 
                    { 
                        parser.next(); 
                        // Several desc tags before one phone tag are joined, e.g. "Cafe" then
                        // "Bar" becomes "Cafe, Bar".
                        if( desc.equals("") == true )
                        {
                            desc = parser.getText(); 
                        } 
                        else
                        {
                            desc+=", "+parser.getText(); 
                        } 
                    }
                    else if (tag.equals("phone")) 
                    { 
                        parser.next(); 
                        phone = parser.getText(); 
                        
                        // Phone must come after the other fields of its record, because the record
                        // is built from whatever values have been read so far. street is never
                        // assigned in this method, so it stays empty.
                        EventRecord event = new EventRecord();
                        event.update(name,street,address,phone,desc,cordx,cordy,0,extId);
                        recordList.add(event);
                        // Only desc is cleared so the next record's descriptions do not append to
                        // this one's.
                        desc="";
                    }
                    else if (tag.equals("returncode"))  
                    { 
                        parser.next();    
                        returnCode = Integer.parseInt(parser.getText());
                    }     
                } 
            }
        }
        catch (IOException ioe)
        {	
            // Every read or number-parse failure is reduced to this fixed message. Callers see
            // neither the original exception nor its message.
            throw new IOException("Unable to retrieve information");
        }
        catch (Exception e)
        {
            throw new Exception("Unable to retrieve information");
        }      

        // Callers turn this null into an empty list, so code 3 behaves like "no results".
        if ( returnCode == 3 )
        { 
            return null;
        }

        // returnCode stays 0 when the reply has no returncode tag, so such a reply is treated as
        // success.
        if ( returnCode == 0 )
        { 
            recordList.pageIndex=pageIndex;
        }
        else
        { 
            throw new Exception("Unable to retrieve information code:"+returnCode); 
        }   

        return recordList;
    }
    /**
     * Same event walk and return-code handling as parseResults. The difference is that a distance
     * tag is read into dist and passed as the record's eighth field. Like the other fields, dist
     * carries over to later records that lack it.
     */
    private static RecordList parseDistanceResults(String val) throws Exception
    {
        int returnCode=0;
        int pageIndex=0;
        String name="";
        String address="";
        String street ="" ;
        String phone=null;
        String desc="";
        String extId="";
        int    cordx=0;
        int    cordy=0;
        int  dist=0;
        RecordList recordList = new RecordList()  ;
       
              
        try
        {
            KXmlParser parser;
            parser = new KXmlParser();
            byte[] input = val.getBytes(); 
            
            ByteArrayInputStream bis = new ByteArrayInputStream( input ); 
            
            InputStreamReader reader = new InputStreamReader(bis, "UTF-8");
            
            parser.setInput(reader);
            String text=null;

            while (parser.next() != XmlPullParser.END_DOCUMENT) 
            {
                if (parser.getEventType() == XmlPullParser.START_TAG) 
                {
                    String tag = parser.getName().toLowerCase();
                    
                    if (tag.equals("totalrecord")) 
                    { 
                        parser.next(); 
                        pageIndex = Integer.parseInt( parser.getText() );
                    }
                    else if (tag.equals("cordx")) 
                    { 
                        parser.next(); 
                        cordx = Integer.parseInt(parser.getText());
                    }                   
                    else if (tag.equals("cordy")) 
                    { 
                        parser.next(); 
                         cordy = Integer.parseInt(parser.getText());
                    }
                    else if (tag.equals("info")) 
                    { 
                        parser.next(); 
                        extId = parser.getText(); 
                    }
                    else if (tag.equals("name")) 
                    { 
                        parser.next(); 
                        name = parser.getText(); 
                    }
                    else if (tag.equals("address")) 
                    { 
                        parser.next(); 
                        address = parser.getText(); 
                    }
                    else if (tag.equals("desc")) 
                    { 
                        parser.next(); 
                        if( desc.equals("") == true )
                        {
                            desc = parser.getText(); 
                        } 
                        else
                        {
                            desc+=", "+parser.getText(); 
                        } 
                    }
                    else if (tag.toLowerCase().equals("distance")) 
                    { 
                        parser.next(); 
                        dist =  Integer.parseInt(parser.getText()); 
                    }
                    else if (tag.equals("phone")) 
                    { 
                        parser.next(); 
                        phone = parser.getText(); 
                        
                        EventRecord event = new EventRecord();
                        // dist carries over too, so a record without a distance tag gets the
                        // previous record's distance, or 0 for the first record.
                        event.update(name,street,address,phone,desc,cordx,cordy,dist,extId);
                        recordList.add(event);
                        desc="";
                    }
                    else if (tag.equals("returncode"))  
                    { 
                        parser.next();    
                        returnCode = Integer.parseInt(parser.getText());
                    }     
                } 
            }
        } 
        catch (IOException ioe)
        {	
            throw new IOException("Unable to retrieve information");
        }
        catch (Exception e)
        {
            throw new Exception("Unable to retrieve information");
        }      

        if ( returnCode == 3 )
        { 
            return null;
        }

        if ( returnCode == 0 )
        { 
            recordList.pageIndex=pageIndex;
        }
        else
        { 
            throw new Exception("Unable to retrieve information code:"+returnCode); 
        }   

        return recordList;
    }
    
    /**
     * Reverses the Base64 encoding done at the end of downloadBytesAsString. Image.createImage
     * throws if the bytes are not an image format the device supports.
     */
    private static Image loadImage(String b64data)throws Exception
    {
        byte[] data = Base64Codec.decode(b64data);
        Image img= Image.createImage( data,0,data.length);   
        return img; 

    }
       
    /**
     * Builds a query in which space-separated words are joined with AND and categories form an OR
     * group in parentheses. Example: keyword "pizza hot" with categories {food, bar} gives pizza
     * AND hot AND (cat:"FOOD" OR cat:"BAR"). page and maxPage become startRow and maxRow.
     */
    public final RecordList searchByKeyword( String keyword, Integer page, Integer maxPage,Vector categoryV ) throws Exception
    {
        int index=0;
        int i=0;
        RecordList recordList = null;
        // Records how far the method got. The catch block prefixes the failure message with it,
        // e.g. "5 Unable to retrieve information" when the download fails.
        int step=0;
        try
        {
            
            String extra="";
            if (keyword != null)
            {
                keyword = keyword.trim();
                // join the space separated words with AND
                while ( keyword.indexOf(" ",index) > 0 )
                {
                    int nextSpace = keyword.indexOf(" ",index);
                    extra = (extra.equals("")== true)?keyword.substring(index,nextSpace).trim():extra+" AND "+keyword.substring(index,nextSpace).trim();
                    index = nextSpace+1;
                }
            }
            step=1;
            // With no spaces, extra is still empty, so the whole keyword (or "" for null) is used.
            // Otherwise the last word after the final space is appended. For "pizza hot", index is
            // 6 and "hot" is added.
            extra = (extra.equals("")== true)?(keyword == null ? "" : keyword):extra+" AND "+keyword.substring(index,keyword.length()).trim();
            extra = extra.trim();
            step=2;            
            if(categoryV != null)
            {
                for ( i=0; i<categoryV.size(); i++)
                {
                    // The first category opens the parenthesis. It is prefixed with AND only when
                    // a keyword part already exists.
                    if ( i== 0 )
                    {
                        String cat = (String)categoryV.elementAt( i );
                        extra = (extra.equals("")== true)?extra + "(cat:\""+cat.toUpperCase()+"\"":extra + " AND (cat:\""+ cat.toUpperCase() +"\"";
                    }
                    else
                    {
                        String cat = (String)categoryV.elementAt( i );
                        extra += " OR cat:\"" + cat.toUpperCase() + "\"";
                                
                    }
                }
                step=3;
                // Closes the group only if a category opened it; an empty vector adds nothing.
                if(categoryV.size() !=0)
                    extra += ")";
            }
           
            // With neither keyword nor categories this throws. The catch block adds the step, e.g.
            // "2 Please enter..." when categoryV is null, or "3 Please enter..." when it is an
            // empty vector.
            if(extra.equals("") == true)
                throw new Exception("Please enter a keyword or select a category");
            step=4;
            // The query is left unescaped here. fetchText replaces spaces, quotes, parentheses and
            // colons before sending.
            String val="account=YOUR_ACCOUNT_ID&query="+extra+"&startRow="+page+"&maxRow="+maxPage;
            step=5;
            String ret = fetchText( "http://directory-service.example", "/api/directory/searchByKeyword.php?",val);
            step=6;
            recordList = parseResults(ret);
            step=7;
            // parseResults returns null only for return code 3. This makes the method always
            // return a list or throw.
            if ( recordList == null )
            {
                step=8;
                recordList = new RecordList();
                recordList.clear();
            }
            step=9;
            this.lastResult = recordList;
        }
        catch (Exception exception)
        {
            throw new Exception(step+" "+exception.getMessage());
        }
        
        return recordList;
    }

    
    /**
     * A request is sent only when mapSystem is 0. For any other value, both lastResult and the
     * return value are null. query goes into the URL as given, and fetchText escapes it.
     */
    public final RecordList searchNearby(Integer x, Integer y, Integer radius, String query,Integer startRow, Integer maxRow,byte mapSystem) throws Exception
    {
        RecordList recordList = null;
        String val="";
        try
        {
            // x,y
            if(mapSystem== 0)
            {
                val="account=YOUR_ACCOUNT_ID&type=xy&x="+x+"&y="+y+"&radius="+radius+"&query="+query+"&startRow="+startRow+"&maxRow="+maxRow;
                String ret = fetchText( "http://directory-service.example", "/api/directory/searchByLocation.php?",val);
                recordList = parseDistanceResults(ret);

                // Return code 3 is mapped to an empty list, as in searchByKeyword.
                if ( recordList == null )
                {
                    recordList = new RecordList();
                    recordList.clear();
                }

            }
            this.lastResult = recordList;
        }  
        catch (Exception exception)
        {
            // Only the message is kept, so an IOException from the helpers reaches the caller as a
            // plain Exception.
            throw new Exception(exception.getMessage());
        }

        return recordList;
    }

    /**
     * The map bytes come back Base64-encoded from downloadBytesAsString and are decoded into an
     * Image by loadImage. When mapSystem is not 0, no request is made and null is returned.
     */
    public final Image getRasterMapImage(Integer x, Integer y, Integer scale, Integer dimx, Integer dimy, Integer format,byte mapSystem) throws Exception
    {
        Image map = null;
        String val="";
        try
        {        
            // x,y
            if(mapSystem== 0)
            {
                // downloadBytesAsString escapes spaces, quotes and " & " in this whole URL before
                // opening it.
                val="account=YOUR_ACCOUNT_ID&type=xy&x="+x+"&y="+y+"&scale="+scale+"&dimx="+dimx+"&dimy="+dimy+"&format="+format;            
                String b64data = downloadBytesAsString (new StringBuffer().append("http://directory-service.example/api/maps/getRasterMap.php?").append(val).toString());
                map = loadImage(b64data); 
            }           
        }  
        catch (Exception exception)
        {
            throw new Exception(exception.getMessage());
        }

        return map;
    }

    /**
     * Sends latitude as x and longitude as y with type=latlong. Each Double is written in
     * Double.toString form. When mapSystem is not 0, no request is made and null is returned.
     */
    public final Image getLatLongMapImage(Double lat, Double longi, Integer scale, Integer dimx, Integer dimy, Integer format,byte mapSystem) throws Exception
    {
        Image map = null;
        String val="";
        try
        {
            // latitude,longitude               
            if(mapSystem== 0)
            {
                val="account=YOUR_ACCOUNT_ID&type=latlong&x="+lat+"&y="+longi+"&scale="+scale+"&dimx="+dimx+"&dimy="+dimy+"&format="+format;
                String b64data = downloadBytesAsString (new StringBuffer().append("http://directory-service.example/api/maps/getRasterMap.php?").append(val).toString());
                 map = loadImage(b64data); 
            }           
        }  
        catch (Exception exception)
        {
            throw new Exception(exception.getMessage());
        }

        return map;
    }
    /**
     * Returns the Base64 text of the downloaded map body, the same string that getRasterMapImage
     * passes to loadImage. No Image is built from it here.
     */
    public final String getRasterMapUrl(Integer x, Integer y, Integer scale, Integer dimx, Integer dimy, Integer format) throws Exception
    {
      
        String url=null;
        String val="";
        try
        {
            val="account=YOUR_ACCOUNT_ID&type=xy&x="+x+"&y="+y+"&scale="+scale+"&dimx="+dimx+"&dimy="+dimy+"&format="+format;            
            // Spaces become %20 before downloadBytesAsString runs, so that method's " & "
            // replacement no longer matches anything in val.
            val = MiscUtils.replaceAll(val, " ","%20");
            url = downloadBytesAsString (new StringBuffer().append("http://directory-service.example/api/maps/getRasterMap.php?").append(val).toString());
            
            if ( lastError != null )
            {
                throw new Exception("Error in request ");
            }

        } 
        catch (Exception exception)
        {
            throw new Exception(exception.getMessage());
        }

        return url;
    }

    public final RecordList searchCategoryNearby(Integer x, Integer y, Integer radius, Integer startRow, Integer maxRow,String category) throws Exception
    {
    
        RecordList recordList = null;
        String val="";      
        
        try
        {          
            // The category is uppercased after "cat:". A null category throws
            // NullPointerException, which the catch block rethrows as a plain Exception with the
            // same message. fetchText later sends the colon as %3a.
            String q  = "cat:"+ category.toUpperCase();
            val="account=YOUR_ACCOUNT_ID&type=xy&x="+x+"&y="+y+"&radius="+radius+"&query="+q+"&startRow="+startRow+"&maxRow="+maxRow;
         
            String ret = fetchText( "http://directory-service.example", "/api/directory/searchByLocation.php?",val);
            recordList = parseDistanceResults(ret);
            
            // Return code 3 becomes an empty list, so this method returns a list or throws.
            if ( recordList == null )
            {
                recordList = new RecordList();
                recordList.clear();
            }
            this.lastResult = recordList;

        }  
        catch (Exception exception)
        {
            throw new Exception(exception.getMessage());
        }

        return recordList;
    }
    /**
     * Downloads the body of a GET request and returns it as Base64 text. The whole URL is escaped
     * first. " & " is replaced before single spaces; otherwise its spaces would become %20 and
     * leave a bare & acting as a parameter separator.
     */
    private String downloadBytesAsString(String file) throws Exception
    {
        InputStream is = null;
        byte [] b=null;
        String s64=null;
        
        file = MiscUtils.replaceAll(file," & ", "%20%26%20");
        file = MiscUtils.replaceAll(file," ", "%20");
        file = MiscUtils.replaceAll(file,"\"", "%22");

        try
        {
            // Connector.open throws SecurityException when the platform does not permit the
            // connection. That case gets its own message, separate from other connect failures.
            connection = (HttpConnection) Connector.open(file);
            // Asks the server to close the connection after the response.
            connection.setRequestProperty("Connection", "close");
        }
        catch ( SecurityException se)
        {
            try { if (null != connection) connection.close(); } catch(Exception ignore) { };
            throw new Exception("You must allow network connection to be able to download the data. Please restart application and try again");          
        }
        catch (Exception e)
        {
            try { if (null != connection) connection.close(); } catch(Exception ignore) { };
            throw new Exception("Unable to connect");
        }

        try
        {
            connection.setRequestMethod(HttpConnection.GET);
        }
        catch (Exception e)
        {
            try { connection.close(); } catch(Exception ignore) { };
            throw new Exception("Unable to connect");
        }

        int responseCode=0;
        try
        {
            // The request is sent here. A failure to send or to read the status closes the
            // connection and becomes "Unable to connect".
            responseCode = connection.getResponseCode();
        }
        catch (IOException e)
        {
            try { connection.close(); } catch(Exception ignore) { };
            throw new Exception("Unable to connect");
        }
       
        try
        {
            if (responseCode == HttpConnection.HTTP_OK) 
            {
                is = connection.openInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
        	
                int ch=0;
                int len=0;
                
                // getLength returns -1 when the server sends no length. A known length gives a
                // buffer of one tenth of it, so a 5000-byte body uses 500-byte reads. After 1500
                // bytes that reports percent 30, count 3 and num 10. With an unknown length, a
                // 128-byte buffer is used and percent and num stay 0.
                int total  = (int)connection.getLength();
                byte data[] = new byte[ total> 0 ?total/10 : 128];
                
                int length =0;
                int percent=0;
                int count = 0;
                int num = 0;
                
        	while ((len = is.read(data)) > 0) 
        	{
                    baos.write(data, 0, len);
                    ch += len;
                    percent= total > 0 ? (ch * 100) / total : 0;
                    count = ch/data.length;
                    num = total/data.length;

                    if (progressListener != null)
                        progressListener.onProgress(percent, count, num);
        	}
            
                b = baos.toByteArray();

            } 
            else
            {
                // A non-200 status is thrown here. The catch block below rethrows it with the same
                // message, and finally closes the connection.
                throw new Exception("Connection failed :  "+responseCode);
            }
        } 
        catch (IOException ioe)
        {	
            throw new IOException("Unable to retrieve information");
        }
        catch (Exception e)
        {
            throw new Exception(e.getMessage());
        }
        finally
        {
        	try
            {
                if (null != connection)
                {
                    connection.close();
                }
                
                if (null != is)
                {
                    is.close();
                }
        	}
            catch (IOException e)
            {
            }
        }
        // the data is decoded once only to report a broken image
        try
        {
            Image.createImage( b,0,b.length);   
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // b is non-null here, because every path that fails to set it throws above. The whole body
        // is encoded, whether or not it decoded as an image.
        s64 = Base64Codec.encode(b);
        
        return s64;
    }
    /**
     * Sends a GET to urlBase+path+val and returns the body as text. Only val is escaped, with " &
     * " handled before single spaces, and colons are escaped so "cat:" queries survive. The body
     * is read in about ten chunks when its length is known, with progressListener told after each
     * chunk.
     */
    private String fetchText(String urlBase, String path,String val) throws Exception
    {  
        InputStream is = null;
        val = MiscUtils.replaceAll(val," & ", "%20%26%20");
        val = MiscUtils.replaceAll(val," ", "%20");
        val = MiscUtils.replaceAll(val,"\"", "%22");
        val = MiscUtils.replaceAll(val,"(", "%28");
        val = MiscUtils.replaceAll(val,")", "%29");
        val = MiscUtils.replaceAll(val,":", "%3a");
        StringBuffer buffer = new StringBuffer();        
        try
        {
            // Prints the full URL after escaping to standard output for each request.
            System.out.println(""+urlBase+path+val);
            connection= (HttpConnection) Connector.open(new StringBuffer().append(urlBase).append(path).append(val).toString());
            connection.setRequestProperty("Connection", "close");
            connection.setRequestMethod(HttpConnection.GET);
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpConnection.HTTP_OK) 
            {
                is = connection.openInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
        			
        	int ch=0;
        	int len=0;
        	int total  = (int)connection.getLength();
        	byte data[] = new byte[ total> 0 ?total/10 : 128];
        	int length =0;
        	int percent=0;
        	int count = 0;
        	int num = 0;
            
        	while ((len = is.read(data)) > 0) 
        	{
                    baos.write(data, 0, len);
                    ch += len;
                    percent= total > 0 ? (ch * 100) / total : 0;
                    count = ch/data.length;
                    num = total/data.length;

                    if (progressListener != null)
                        progressListener.onProgress(percent, count, num);
        	}
                byte[] b = baos.toByteArray();
                ByteArrayInputStream bis = new ByteArrayInputStream( b,0,b.length); 
              
                // No charset is given, so the bytes are decoded with the platform default. The
                // parse methods later re-encode the text with getBytes and read it back as UTF-8.
                InputStreamReader reader = new InputStreamReader(bis);
                int c=0;
        	while ((c = reader.read()) != -1)
        	{
                    buffer.append ((char) c);                    
        	}
        	reader.close();          
			
            }
            else
            {
                throw new Exception("Connection failed :  "+responseCode);
            }
        }  
        catch (IOException ioe)
        {	
            throw new IOException("Unable to retrieve information");
        }
        catch ( SecurityException se)
        {
            // Closes any connection that was opened before the permission failure, then reports it
            // with the restart message.
            try { if (null != connection) connection.close(); } catch(Exception ignore) { };
            throw new Exception("You must allow network connection to be able to download the data. Please restart application and try again");          
        }
        catch (Exception e)
        {
            // Appends the full URL directly after the message with no separator, e.g. "Connection
            // failed :  404" followed by the URL.
            throw new Exception( e.getMessage()+urlBase+path+val);
        }
        finally
        {
        	try
            {
                if (null != connection)
                {
                    connection.close();
                }
                
                if (null != is)
                {
                    is.close();
                }
        	    }
            catch (IOException e)
            {
            }
        }
        
        return buffer.toString();
    }
    
    /**
     * Closes the connection that the field last held, even if a helper has already closed it. Any
     * exception from closing is ignored.
     */
    public final void close()
    {
         try
         {
             if ( this.connection != null)
             {    
                this.connection.close();
             }
            
            }
       catch ( Exception e )
       {
       }
    } 
}
