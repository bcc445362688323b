/*
 * Queries a remote yellow-pages search service over HTTP and turns its XML reply into a Vector of
 * CompanyDetails, each carrying its Branch records. A caller sets listener and then calls search,
 * which builds the query string and passes the URL to fetchResults. fetchResults downloads the
 * whole body into memory while reporting progress, then walks it with a pull parser, collecting
 * field text until each closing details or branchInfo tag. results and recordCount are read back
 * after search returns, and disconnect closes the same connection field that fetchResults opens.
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

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

public final class YellowPagesClient {
  
  /**
   * Holds the CompanyDetails from the last completed fetch; it is replaced by a new Vector rather
   * than cleared, so a failed search leaves the previous results in place.
   */
  public Vector results;
  /**
   * Set from the noOfRec element; a reply without that element leaves the value from an earlier
   * search.
   */
  public int recordCount = 0;
  /**
   * Shared by fetchResults and disconnect so the open request can be closed outside the fetch.
   */
  private HttpConnection connection = null;
  
  private String baseUrl = "http://search.example";
  /*
   account
   query
   loc
   c
   i
   */
  private String query;

  /**
   * Must be set before search: onProgress is called on every chunk read without a null check, and
   * a null listener makes the read fail with "Unable to retrieve information".
   */
  public ProgressListener listener;

  public YellowPagesClient() throws Exception {
    results = new Vector();
  }

  /*
   Builds the search request (spaces in query and location are encoded as %20)
   and loads the matching companies into results.
   */
  public final void search(String query_, String location, String page, String country, String type) throws Exception {
    String query = "";
    int i = 0;
    // reserved characters are percent-encoded, spaces as %20
    query_ = MiscUtils.urlEncode(query_.trim());
    location = MiscUtils.urlEncode(location.trim());
    // Only the exact string "Company name" adds type=name; any other value, including a different
    // letter case, sends the search without a type parameter.
    if (type.compareTo("Company name") == 0) {
      query = "account=YOUR_ACCOUNT_ID&query=" + query_ 
          + "&loc=" + location 
          + "&c=" + country 
          + "&i=" + page
          + "&type=name";
    }
    else {
      query = "account=YOUR_ACCOUNT_ID&query=" + query_ 
          + "&loc=" + location 
          + "&c=" + country 
          + "&i=" + page;
    }
    
    this.query = query;
    // The URL is baseUrl plus the fixed script path plus this string, e.g. query "pizza" and page
    // "1" give ...searchYP.php?account=YOUR_ACCOUNT_ID&query=pizza&loc=...&c=...&i=1.
    String url = baseUrl + "/api/yellowpages/searchYP.php?" + this.query;
    
    try {
      fetchResults(url);
    }
    catch (Exception ex) {
      // Rethrows only the message, so callers see a plain Exception carrying one of the fixed
      // texts from fetchResults.
      throw new Exception(ex.getMessage());
    }
  }
  
  private void fetchResults(String url) throws Exception {
    Vector vec = new Vector();
    InputStream inputStream = null;
    
    String coName = "";
    String address = "";
    String longLat = "";
    String latitude = "";
    String telNo = "";
    String faxNo = "";
    String website = "";
    String email = "";
    String paymentType = "";
    String category = "";
    String productServices = "";
    String brand = "";
    String operatingHours = "";
    // Branch objects finished by closing branchInfo tags wait here until the enclosing details tag
    // closes, then move into that CompanyDetails.
    Vector branchInfoVec = new Vector();
    String branchName = "";
    String branchDesc = "";
    String branchAddr = "";
    String branchTelNo = "";
    String branchFax = "";
    
    vec.removeAllElements();
    
    // country and page are not encoded in search, so any spaces in them are turned into %20 here.
    String urlAddr = MiscUtils.replaceAll(url, " ", "%20");
    
    try {
      System.out.println(urlAddr);
      // Each failure step below closes the connection before throwing; the SecurityException case
      // gets its own message because the platform raises it when network access is refused.
      connection = (HttpConnection) Connector.open(urlAddr);
      connection.setRequestProperty("Connection", "close");
    } catch (SecurityException e){
      try {
        if (connection != null) {
          connection.close();      
        }    
      } catch (Exception ex){}
      throw new Exception ("You must allow network connection to be able to download the data. Please restart application and try again");
    } catch (Exception e) {
      try {
        if (connection != null) {
          connection.close();      
        }    
      } catch (Exception ex){}
      throw new Exception ("Unable to connect");
    }
    
    try {
      connection.setRequestMethod(HttpConnection.GET);
    } catch (Exception e){
      try { connection.close(); } catch (Exception ex){}
      throw new Exception ("Unable to connect");
    }
    
    int response = 0;
    try {
      response = connection.getResponseCode();
    } catch (IOException ex){
      try { connection.close(); } catch (Exception e){}
      throw new Exception ("Unable to connect");
    }
    
    try {
      // Any status other than HTTP_OK skips reading and parsing, so results ends up an empty
      // Vector with no exception thrown.
      if (response == HttpConnection.HTTP_OK) {
        inputStream = connection.openInputStream();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        int index = 0;
        // getLength gives -1 when the server sends no length, and size then falls back to 128
        // bytes per read.
        int lengthOfFile = (int) connection.getLength();
        int downloadProgress = 0;
        
        int size;
        // Example: a 5000-byte body gives 500-byte reads; after 1500 bytes the listener gets 30
        // percent, chunk 3 of 10.
        if (lengthOfFile > 0) size = lengthOfFile/10;
        else size = 128;

        byte[] tmp=null;
          tmp=new byte[size];
          int i=0;
          while ((i=inputStream.read(tmp))>0)
          {
          baos.write(tmp,0,i);
                  index += i;
                  downloadProgress = (index*100)/lengthOfFile;
                  listener.onProgress(downloadProgress, (index/size), (lengthOfFile/size));
          }
          // The whole body is buffered first, so the parser reads from memory after the network
          // stream is drained.
          byte[] data = baos.toByteArray();

        ByteArrayInputStream bais = new ByteArrayInputStream (data, 0, data.length);
        InputStreamReader isr = new InputStreamReader(bais, "UTF-8");
        
        KXmlParser parser = new KXmlParser();
        parser.setInput(isr);
        
        // Field values accumulate in the local strings as start tags are met and nothing is stored
        // until a closing details or branchInfo tag, so fields may come in any order inside a
        // record.
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
          if (parser.getEventType() == XmlPullParser.START_TAG) {
            if (parser.getName().equals("coName")) {
              // next moves to the text event inside the element, so getText returns its content.
              parser.next();
              coName = parser.getText();
              // A value wrapped in double quotes loses its first and last characters, so a quoted
              // Acme becomes Acme.
              if (coName.startsWith("\"")) coName = coName.substring(1, coName.length()-1);
            }
            else if (parser.getName().equals("address")) {
              parser.next();
              address = parser.getText();
              if (address.startsWith("\"")) address = address.substring(1, address.length()-1);
            }
            else if (parser.getName().equals("longLat")) {
              parser.next();
              String temp = parser.getText();
              if (temp != null) {
                // The text is split at its first comma: "3.15,101.71" gives latitude 3.15, while
                // longLat keeps the part after the comma, 101.71, and is stored as the longitude.
                longLat = temp.substring(temp.indexOf(",", 0) + 1, temp.length());
                temp = temp.substring(0, temp.indexOf(",", 0));
              }
              else {
                // With no text, both coordinates become null rather than empty strings.
                temp = null;
                longLat = null;
              }
              latitude = temp;
            }
            else if (parser.getName().equals("telNo")) {
              parser.next();
              telNo = parser.getText();
            }
            else if (parser.getName().equals("faxNo")) {
              parser.next();
              faxNo = parser.getText();
            }
            else if (parser.getName().equals("website")) {
              parser.next();
              website = parser.getText();
            }
            else if (parser.getName().equals("email")) {
              parser.next();
              email = parser.getText();
            }
            else if (parser.getName().equals("paymentType")) {
              parser.next();
              paymentType = parser.getText();
            }
            else if (parser.getName().equals("category")) {
              parser.next();
              category = parser.getText();
            }
            else if (parser.getName().equals("productServices")) {
              parser.next();
              productServices = parser.getText();
            }
            else if (parser.getName().equals("brand")) {
              parser.next();
              brand = parser.getText();
            }
            else if (parser.getName().equals("operatingHours")) {
              parser.next();
              operatingHours = parser.getText();
            }
            else if (parser.getName().equals("branchName")) {
              parser.next();
              branchName = parser.getText();
            }
            else if (parser.getName().equals("branchDesc")) {
              parser.next();
              branchDesc = parser.getText();
            }
            else if (parser.getName().equals("branchAddr")) {
              parser.next();
              branchAddr = parser.getText();
            }
            else if (parser.getName().equals("branchTelNo")) {
              parser.next();
              branchTelNo = parser.getText();
            }
            else if (parser.getName().equals("branchFax")) {
              parser.next();
              branchFax = parser.getText();
            }
            else if (parser.getName().equals("noOfRec")) {
              parser.next();
              String aStr = parser.getText();
              recordCount = Integer.parseInt(aStr);
              
              // A zero count stops parsing at once, leaving results empty.
              if (recordCount == 0) break;
            }
          }
          else if (parser.getEventType() == XmlPullParser.END_TAG) {
            // Builds the record from the accumulated strings, then resets them to empty so the
            // next details element starts fresh; branch strings are reset only when a branch is
            // stored.
            if (parser.getName().equals("details")) {
              // Details
              CompanyDetails details = new CompanyDetails();

              details.name = coName;
              details.address = address;
              details.longitude = longLat;
              details.latitude = latitude;
              details.phone = telNo;
              details.fax = faxNo;
              details.website = website;
              details.email = email;
              details.paymentType = paymentType;
              details.category = category;
              details.productServices = productServices;
              details.brands = brand;
              details.operatingHours = operatingHours;
              
              // Add branch info to details
              for (int j = 0; j < branchInfoVec.size(); j++) {
                details.addBranch((Branch)branchInfoVec.elementAt(j));
              }
              // Cleared so the next company does not inherit these branches.
              branchInfoVec.removeAllElements();
              
              vec.addElement(details);
              
              // Clear the details-holding variables
              coName = "";
              address = "";
              longLat = "";
              latitude = "";
              telNo = "";
              faxNo = "";
              website = "";
              email = "";
              paymentType = "";
              category = "";
              productServices = "";
              brand = "";
              operatingHours = "";
            }
            else if (parser.getName().equals("branchInfo")) {
              boolean branchInfoSet = false;
              // A branch is kept only if its name, address or description is non-empty; phone and
              // fax alone do not create one. The non-short-circuit | evaluates all three tests,
              // and each test guards its own null.
              if ((branchName != null && !branchName.equals("")) 
                  | (branchAddr != null && !branchAddr.equals(""))
                  | (branchDesc != null && !branchDesc.equals("")))
                branchInfoSet = true;
              
              if (branchInfoSet == true) {
                Branch branchInfo = new Branch();

                branchInfo.name = branchName;
                branchInfo.description = branchDesc;
                branchInfo.details = branchAddr;
                branchInfo.phone = branchTelNo;
                branchInfo.fax = branchFax;

                branchName = "";
                branchDesc = "";
                branchAddr = "";
                branchTelNo = "";
                branchFax = "";

                branchInfoVec.addElement(branchInfo);
              }
            }
          }
        }
      }
    }
    catch (Exception ex) {
      // Every reading or parsing error, including a malformed number in noOfRec, is reported with
      // this single message.
      throw new Exception("Unable to retrieve information");
    }
    finally {
      // Runs on success and failure alike; errors while closing are ignored.
      try {
        if (connection != null) {
          connection.close(); 
        }
        if (inputStream != null) {
          inputStream.close();
        }            
      } catch (IOException ex) {}
    }
    
    // Reached only when no exception was thrown, so results changes only on a completed fetch.
    this.results = vec;
  }

  /**
   * Closes the connection that search opened and swallows any closing error; the finally block in
   * fetchResults may close it again.
   */
  public final void disconnect() {
    try {
      if(connection != null) {
        connection.close();
      }
    }
    catch(Exception e) {
      // Non-Propagating
    }
  }
}
