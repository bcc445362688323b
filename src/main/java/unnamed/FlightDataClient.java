/*
 * Looks up flight status history, the airports for a city and flight schedules between two
 * airports on one flight-information HTTP server, and turns each XML reply into application
 * objects. Every request follows the same path: encode spaces as %20, open a connection, send GET
 * and check for HTTP 200. It then reads the body, in most cases fully buffered while reporting
 * progress to an optional listener, and walks it with a kXML pull parser. One connection field is
 * overwritten by every request, and status loading nests one aircraft lookup per record inside its
 * own parse. Status records land in a history vector that the sorting method reorders later,
 * schedule results land in the public flights vector, and failures surface as plain Exceptions
 * with short user-facing messages.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

// Fetches flight status, airport and flight schedule data from the flight info server
public final class FlightDataClient{
	/**
	 * Reassigned by every request method and closed in each method's finally block; disconnect
	 * closes whatever it last held.
	 */
	private HttpConnection connection;
	/**
	 * Filled by loadHistory, which clears it only when a 200 reply arrives, and read and reordered
	 * in place by getSortedHistory.
	 */
	private Vector history = new Vector();
	
	/**
	 * Result of searchFlights; the same Vector object is cleared and refilled on each search, so a
	 * caller still holding it sees the next search's results.
	 */
	public Vector flights = new Vector();
	
	/**
	 * Optional; when set, each of the three buffered downloads calls it after every read with a
	 * percent value, the chunk count read so far and the expected chunk count.
	 */
	public ProgressListener listener = null;
	
	// Function to get sorted history object list
	public final Vector getSortedHistory() throws Exception
	{
		// Any failure while comparing, such as a null offset or a date that is too short or not
		// numeric, is replaced by one generic message. An empty history falls through to the final
		// return and comes back empty.
		try
		{
			if(history.size() == 1)
			{
				return history;
			}
			else if(history.size() == 2)
			{
				Vector sorted = new Vector();
				FlightStatus flight1, flight2;
				
				flight1 = (FlightStatus)history.elementAt(0);
				flight2 = (FlightStatus)history.elementAt(1);
				
				// Two records are treated as legs of one trip and are in order when the first
				// leg's arrival offset equals the second leg's departure offset. For example,
				// arriving at "1" and departing at "1" keeps the order, while "1" against "-5"
				// reverses it. Offsets are compared as strings.
				boolean wrongOrder = flight1.arrivalTimeZoneOffset.equals(flight2.departureTimeZoneOffset)?false:true;
				if(wrongOrder)
				{
					// Builds a new reversed Vector instead of changing history, so in this case
					// history itself keeps the server's order.
					for(int i = history.size() - 1; i>=0; i--)
					{
						sorted.addElement((FlightStatus)history.elementAt(i));
					}
					return sorted;
				}
				return history;
			}
			else if(history.size()>2)
			{
				int majorHours, minorHours;
				FlightStatus flight1, flight2;
				// Selection-style sort in place: for each position i, any later record that
				// departs earlier is swapped into i. Both records are reloaded on each inner pass,
				// so later comparisons use the new occupant of i.
				for(int i=0; i<history.size(); i++)
				{
					for(int j=i+1; j<history.size(); j++)
					{
						flight1 = (FlightStatus)history.elementAt(i);
						flight2 = (FlightStatus)history.elementAt(j);
						
						// Characters 11 and 12 are read as the hour of a timestamp shaped
						// yyyy-MM-ddTHH..., and subtracting the zone offset puts every record on a
						// common hour scale. For example, hour 14 at offset -5 gives 19 and hour
						// 09 at offset 2 gives 7, so the second record sorts first. Minutes and
						// the day are not compared.
						majorHours = Integer.parseInt(flight1.departureDate.substring(11, 13)) - Integer.parseInt(flight1.departureTimeZoneOffset);
						minorHours = Integer.parseInt(flight2.departureDate.substring(11, 13)) - Integer.parseInt(flight2.departureTimeZoneOffset);
							
						if(majorHours > minorHours)
						{
							// we found an inverse pair
							history.setElementAt(flight1, j);
							history.setElementAt(flight2, i);
						}
					}
				}
				
				return history;
			}
		}
		catch(Exception ex)
		{
			throw new Exception("Unable to retrieve information");
		}
		
		return history;
	}
		
	// Function to ask the server to return the status of a flight
	public final void fetchFlightStatus(String airline, String flight, String endDate, String startDate) throws Exception
	{
		String url="";
		
		try
		{
			url += "/api/flightinfo/getFlightStatus.php?";
			url +="account="+ "YOUR_ACCOUNT_ID";
			url += "&airline="+airline;
			url += "&flight="+flight;
			// Only the text before the first "T" of each date is sent. A date without "T" makes
			// substring throw, and that error's message is what the caller receives.
			url += "&startdate="+startDate.substring(0, startDate.indexOf("T"));	// get startdate
			url += "&enddate="+endDate.substring(0, endDate.indexOf("T"));	// get enddate
			
			loadHistory("http://flightinfo-server.example" + url);
		}
		catch(Exception ex)
		{
			// Rethrows as a plain Exception with the same message, so callers see the loader's
			// messages such as "Unable to connect" unchanged.
			throw new Exception(ex.getMessage());
		}

	}
	
	// Downloads the flight status history from the given URL and parses it
	private void loadHistory(String url) throws Exception
	{
		InputStream is = null;
			
		try {
			// A SecurityException means the platform refused network permission; every other open
			// failure becomes "Unable to connect". Because a failed open assigns nothing, the
			// cleanup close in these handlers acts on whatever connection an earlier request left
			// in the field.
			connection = (HttpConnection) Connector.open(MiscUtils.replaceAll(url, " ", "%20"));
		}
		catch(SecurityException ex)
		{
			try
			{
				if(connection!=null)
				{
					connection.close();
				}
			}
			catch(Exception ex2)
			{}

			throw new Exception("You must allow network connection to be able to download the data. Please restart application and try again");
		}
		catch(Exception ex)
		{
			try
			{
				if(connection!=null)
				{
					connection.close();
				}
			}
			catch(Exception ex2)
			{}

			throw new Exception("Unable to connect");
		}

		
		try
		{
			// prepare for a GET request
			connection.setRequestMethod("GET");
		}
		catch(Exception ex)
		{
			throw new Exception("Unable to connect");
		}
		
		int c;
		try
		{
			// check for confirmation of response
			c = connection.getResponseCode();
		}
		catch(IOException e)
		{
			throw new Exception("Unable to connect");
		}
		
		try
		{
			// Any status other than 200 skips parsing, so history keeps its previous records and
			// the method returns without an error.
			if (c == HttpConnection.HTTP_OK) 
			{		
				// get the streams for reading	
				is = connection.openInputStream();
				
				
				int rc = 0, cdn = 0;
				// getLength returns -1 when the server sends no length, and the read buffer is
				// then 128 bytes. Otherwise the buffer is a tenth of the body, so the download
				// arrives in about ten reads.
				rc = (int) connection.getLength(); // Get response body length
		    ByteArrayOutputStream bo = new ByteArrayOutputStream();

		    int soFar = 0;
		    int percent = 0;
		    int xbuf = (rc <= 0 ? 128
		        : rc / 10);
		    byte mybuffer[] = new byte[xbuf];
		    while ((cdn = is.read(mybuffer)) > 0) 
		    {
		      bo.write(mybuffer, 0, cdn); // write data into output stream
		      soFar += cdn;
		      // For a 1000-byte body where every read fills the 100-byte buffer, the first read
		      // reports percent 0 and chunk 1 of 10, and the last reports 90 and chunk 10 of 10,
		      // because 10 is subtracted.
		      percent = ((soFar * 100) / rc) - 10;
		      int chunkNo = soFar / xbuf;
		      int chunks = rc / xbuf;
		      
		      if (listener != null) {
		        listener.onProgress(percent, chunkNo, chunks);
		      }
		    }

		    byte b[] = bo.toByteArray();
		    // the answer is read: close it before the aircraft lookups below reuse the connection field
		    connection.close();
		    ByteArrayInputStream byin;
		    byin = new ByteArrayInputStream(b, 0, b.length);
		    InputStreamReader isr = new InputStreamReader(byin, "UTF-8");
				
				KXmlParser xp = new KXmlParser();
				xp.setInput(isr);
				
				// Reset history vector
				history.removeAllElements();
				
				// create a new FlightStatus item
				FlightStatus flightStatus = new FlightStatus();
				
				// Each record arrives as a FlightHistory element followed by Airline, Origin and
				// Destination elements. Fields accumulate in flightStatus, and the record is
				// appended only when Destination is reached. After that flightStatus is null until
				// the next FlightHistory creates a fresh one; the object made before the loop
				// serves the first record.
				while(xp.next() != XmlPullParser.END_DOCUMENT)
				{
					if(xp.getEventType() == XmlPullParser.START_TAG)
					{
						if (xp.getName().equals("FlightHistory"))
						{
							if(flightStatus == null)
							{
								flightStatus = new FlightStatus();
							}
							
							flightStatus.departureTimeZoneOffset = xp.getAttributeValue("", "DepartureAirportTimeZoneOffset");
							flightStatus.arrivalTimeZoneOffset = xp.getAttributeValue("", "ArrivalAirportTimeZoneOffset");
							
							flightStatus.scheduledArrivalDate = xp.getAttributeValue("", "ScheduledGateArrivalDate");
							
							// Arrival date prefers the actual gate time, then the estimated one,
							// then the plain ArrivalDate, and the label records which one was
							// used. If none is present, neither field is assigned.
							String tempString = xp.getAttributeValue("", "ActualGateArrivalDate");
							if(tempString!=null)
							{
								flightStatus.arrivalDate = tempString;
								flightStatus.arrivalDateLabel = "Actual arrival date:";
							}
							else
							{
									tempString = xp.getAttributeValue("", "EstimatedGateArrivalDate");
									if(tempString!=null)
									{
										flightStatus.arrivalDate = tempString;
										flightStatus.arrivalDateLabel = "Estimated arrival date:";
									}
									else
									{
										tempString = xp.getAttributeValue("", "ArrivalDate");
										if(tempString!=null)
										{
											flightStatus.arrivalDate = tempString;
											flightStatus.arrivalDateLabel = "Arrival date:";
										}
									}
							}
							
							flightStatus.arrivalGate = xp.getAttributeValue("", "ArrivalGate");
							flightStatus.arrivalTerminal = xp.getAttributeValue("", "ArrivalTerminal");
							
							flightStatus.scheduledDepartureDate = xp.getAttributeValue("", "ScheduledGateDepartureDate");
							
							// Same precedence as for arrival: actual, then estimated, then plain
							// DepartureDate.
							tempString = xp.getAttributeValue("", "ActualGateDepartureDate");
							if(tempString!=null)
							{
								flightStatus.departureDate = tempString;
								flightStatus.departureDateLabel = "Actual departure date:";
							}
							else
							{
									tempString = xp.getAttributeValue("", "EstimatedGateDepartureDate");
									if(tempString!=null)
									{
										flightStatus.departureDate = tempString;
										flightStatus.departureDateLabel = "Estimated departure date:";
									}
									else
									{
										tempString = xp.getAttributeValue("", "DepartureDate");
										if(tempString!=null)
										{
											flightStatus.departureDate = tempString;
											flightStatus.departureDateLabel = "Departure date:";
										}
									}
							}
							flightStatus.departureGate = xp.getAttributeValue("", "DepartureGate");
							flightStatus.departureTerminal = xp.getAttributeValue("", "DepartureTerminal");
							
							flightStatus.flightNumber = xp.getAttributeValue("", "FlightNumber");
							flightStatus.status = xp.getAttributeValue("", "Status");
							
							// Each record triggers a second HTTP request that blocks parsing until
							// it completes, and any error from that lookup aborts the whole status
							// load.
							flightStatus.aircraftType = lookupAircraftType(xp.getAttributeValue("", "ScheduledAircraftType"));
							
							tempString = xp.getAttributeValue("", "ActualBlockTime");
							// An empty ActualBlockTime counts as absent, so the scheduled block
							// time is used instead.
							if(tempString == null || tempString.equals("") )
							{
								flightStatus.setBlockTime(xp.getAttributeValue("", "ScheduledBlockTime"));
							}
							else
							{
								flightStatus.setBlockTime(tempString);
							}
						}
						else if (xp.getName().equals("Airline"))
						{
							xp.getAttributeValue("", "AirlineCode");
							flightStatus.airlineName = xp.getAttributeValue("", "Name");
						} 
						else if (xp.getName().equals("Origin"))
						{
							flightStatus.originCode = xp.getAttributeValue("", "AirportCode");
							flightStatus.originName = xp.getAttributeValue("", "Name");
						}
						else if (xp.getName().equals("Destination"))
						{
							flightStatus.destinationCode = xp.getAttributeValue("", "AirportCode");
							flightStatus.destinationName = xp.getAttributeValue("", "Name");
							
							// Destination closes the record, so a record without a Destination
							// element is never added to history.
							history.addElement(flightStatus);
							
							// reset flightStatus
							flightStatus = null;
						}
						else if(xp.getName().equals("Message"))
						{
							xp.next();
							String msg = xp.getText();
								
							// A Message element carries a server error text, and one known message
							// is swapped for a shorter one. Throwing ends parsing and leaves
							// history holding whatever records were already added.
							if(msg.equalsIgnoreCase("Invalid Airline code in SpecificationFlight"))
								msg = "Invalid airline code";
							
							throw new Exception(msg);
						}
						else if(xp.getName().equals("FlightHistoryCodeshare"))
						{
							// Skipping the codeshare subtree keeps any Airline, Origin or
							// Destination tags nested inside it from being read into the current
							// record.
							xp.skipSubTree();
						}
					}
				}
			}
		} 
		catch(IOException e) 
		{
			// Only I/O errors are replaced by this message; parser errors and the Message
			// exception reach the caller unchanged.
			throw new IOException("Unable to retrieve information");
		}
		finally
		{
			try
			{
				// By this point the field may hold the connection of the last aircraft lookup
				// rather than this request's connection, which was already closed after buffering.
				if (connection != null)
				{
					connection.close();
				}
	
				if (is != null)
				{
					is.close();
				}
			}
			catch(IOException e)
			{
				throw new IOException("Unable to retrieve information");
			}
		}
	}
	
	/**
	 * Returns the text of the last result element in the reply, or an empty string when the status
	 * is not 200 or no result element appears. Unlike the other requests, it parses straight from
	 * the network stream and reports no progress.
	 */
	private String lookupAircraftType(String code) throws Exception
	{
		String params = "account="+ "YOUR_ACCOUNT_ID";
		params += "&code="+code;
		
		String url = "http://flightinfo-server.example"+"/api/flightinfo/getAircraftInfo.php?"+params;
		
		InputStream is = null;
			
		try {
			connection = (HttpConnection) Connector.open(MiscUtils.replaceAll(url, " ", "%20"));
		}
		catch(SecurityException ex)
		{
			try
			{
				if(connection!=null)
				{
					connection.close();
				}
			}
			catch(Exception ex2)
			{}

			throw new Exception("You must allow network connection to be able to download the data. Please restart application and try again");
		}
		catch(Exception ex)
		{
			String test = ex.getMessage();			
			ex.printStackTrace();
			
			try
			{
				if(connection!=null)
				{
					connection.close();
				}
			}
			catch(Exception ex2)
			{}

			throw new Exception("Unable to connect");
		}

		
		try
		{
			// prepare for a GET request
			connection.setRequestMethod("GET");
		}
		catch(Exception ex)
		{
			throw new Exception("Unable to connect");
		}
		
		int c;
		try
		{
			// check for confirmation of response
			c = connection.getResponseCode();
		}
		catch(IOException e)
		{
			throw new Exception("Unable to connect");
		}
		
		try
		{
			if (c == HttpConnection.HTTP_OK) 
			{		
				// get the streams for reading	
				is = connection.openInputStream();
				InputStreamReader isr = new InputStreamReader(is, "UTF-8");
				
				KXmlParser xp = new KXmlParser();
				xp.setInput(isr);
				
				String result = "";
				
				while(xp.next() != XmlPullParser.END_DOCUMENT)
				{
					if(xp.getEventType() == XmlPullParser.START_TAG)
					{
						if (xp.getName().equals("result"))
						{
							// next() moves onto the element's content, so getText returns the text
							// inside result.
							xp.next();
							result = xp.getText();
						}
					}
				}
				return result.toString();
			}
		} 
		catch(IOException e) 
		{
			throw new IOException("Unable to retrieve information");
		}
		finally
		{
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
			}
			catch(IOException e)
			{
				throw new IOException("Unable to retrieve information");
			}
		}

		return "";
	}
	
	// method for finding the airports corresponding to the input city
	public final Vector findAirports(String city) throws Exception
	{
		// Each Airport element becomes one "CODE-Name" string, the form that searchFlights later
		// splits at the first hyphen to recover the code. The city goes into the query as given,
		// with only spaces encoded.
		InputStream is = null;
		Vector airports = new Vector();
		
		String params = "account="+ "YOUR_ACCOUNT_ID";
		params += "&city="+city;
		
		String url = "http://flightinfo-server.example"+"/api/flightinfo/getAirports.php?"+params;
		// replace any spaces with %20
		url = MiscUtils.replaceAll(url, " ", "%20");
			
		try {
			connection = (HttpConnection) Connector.open(url);
		}
		catch(SecurityException ex)
		{
			try
			{
				if(connection!=null)
				{
					connection.close();
				}
			}
			catch(Exception ex2)
			{}

			throw new Exception("You must allow network connection to be able to download the data. Please restart application and try again");
		}
		catch(Exception ex)
		{
			String test = ex.getMessage();			
			ex.printStackTrace();
			
			try
			{
				if(connection!=null)
				{
					connection.close();
				}
			}
			catch(Exception ex2)
			{}

			throw new Exception("Unable to connect");
		}

		
		try
		{
			// prepare for a GET request
			connection.setRequestMethod("GET");
		}
		catch(Exception ex)
		{
			throw new Exception("Unable to connect");
		}
		
		int c;
		try
		{
			// check for confirmation of response
			c = connection.getResponseCode();
		}
		catch(IOException e)
		{
			throw new Exception("Unable to connect");
		}
		
		try
		{
			// A non-200 status leaves the list empty and ends in the city-name error below, the
			// same as a reply with no airports.
			if (c == HttpConnection.HTTP_OK) 
			{		
				// get the streams for reading	
				is = connection.openInputStream();
				
				
				int rc = 0, cdn = 0;
				rc = (int) connection.getLength(); // Get response body length
		    ByteArrayOutputStream bo = new ByteArrayOutputStream();

		    int soFar = 0;
		    int percent = 0;
		    int xbuf = (rc <= 0 ? 128
		        : rc / 10);
		    byte mybuffer[] = new byte[xbuf];
		    while ((cdn = is.read(mybuffer)) > 0) 
		    {
		      bo.write(mybuffer, 0, cdn); // write data into output stream
		      soFar += cdn;
		      percent = ((soFar * 100) / rc) - 10;
		      int chunkNo = soFar / xbuf;
		      int chunks = rc / xbuf;
		      
		      if (listener != null) {
		        listener.onProgress(percent, chunkNo, chunks);
		      }
		    }

		    byte b[] = bo.toByteArray();
		    ByteArrayInputStream byin;
		    byin = new ByteArrayInputStream(b, 0, b.length);
		    InputStreamReader isr = new InputStreamReader(byin, "UTF-8");
				
				KXmlParser xp = new KXmlParser();
				xp.setInput(isr);
				
				while(xp.next() != XmlPullParser.END_DOCUMENT)
				{
					if(xp.getEventType() == XmlPullParser.START_TAG)
					{
						if (xp.getName().equals("Airport"))
						{
							String code = xp.getAttributeValue("", "AirportCode");
							String name = xp.getAttributeValue("", "Name");

							airports.addElement(code+"-"+name);
						}
					}
				}
			}
		} 
		catch(IOException e) 
		{
			throw new IOException("Unable to retrieve information");
		}
		finally
		{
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
			}
			catch(IOException e)
			{
				throw new IOException("Unable to retrieve information");
			}
		}
		
		// An empty result is reported as an error, so a returned vector holds at least one
		// airport.
		if(airports.size() == 0)
			throw new Exception("Please input correct city name");
			
		return airports;
	}

	// Function to search the flights between two airports
	public final Vector searchFlights(String origin, String destination, String startDate, String endDate, String prefTime) throws Exception
	{
		InputStream is = null;
	
		// These per-segment values accumulate across start tags. When a FlightSegment end tag
		// arrives they become one FlightLeg and are then reset.
		String flightNumber = "";
		String departureDate = "";
		String departureAirportCode = "";
		String arrivalDate = "";
		String arrivalAirportCode = "";
		String airlineCode = "";
		String stopDetails = "";
		int hasStop = 0;
		
		
		// create a new flight itemlist object
		ItemList flightItem = new ItemList();

		// Reset flights vector
		flights.removeAllElements();
		String url="";
		
		url += "/api/flightinfo/getFlights.php?";
		url +="account="+ "YOUR_ACCOUNT_ID";
		// Origin and destination must have the "CODE-Name" form produced by findAirports, since
		// only the text before the first hyphen is sent. A value without a hyphen makes substring
		// throw before any request is made.
		url += "&origin="+origin.substring(0, origin.indexOf("-"));
		url += "&destination="+destination.substring(0, destination.indexOf("-"));
		url += "&startdate="+startDate;
		url += "&enddate="+endDate;
		url += "&preftime="+prefTime;
		
		String reqUrl = MiscUtils.replaceAll("http://flightinfo-server.example" + url, " ", "%20");
			
		// Prepare connection to server
		try {
			System.out.println("url " + reqUrl  );
			connection = (HttpConnection) Connector.open(reqUrl);
		}
		catch(IllegalArgumentException ex)
		{
			try
			{
				if(connection!=null)
				{
					connection.close();
				}
			}
			catch(Exception ex2)
			{}

			// Each open-failure type gets its own marker letter plus the request URL in the
			// message shown to the caller.
			throw new Exception(ex.getMessage() + " Unable to connect A " + reqUrl);
		}
		catch(ConnectionNotFoundException ex)
		{
			try
			{
				if(connection!=null)
				{
					connection.close();
				}
			}
			catch(Exception ex2)
			{}

			throw new Exception(ex.getMessage() + " Unable to connect B " + reqUrl);
		}
		catch(IOException ex)
		{
			try
			{
				if(connection!=null)
				{
					connection.close();
				}
			}
			catch(Exception ex2)
			{}

			throw new Exception(ex.getMessage() + " Unable to connect C " + reqUrl);
		}
		catch(SecurityException ex)
		{
			try
			{
				if(connection!=null)
				{
					connection.close();
				}
			}
			catch(Exception ex2)
			{}

			throw new Exception("You must allow network connection to be able to download the data. Please restart application and try again");
		}

		
		try
		{
			// prepare for a GET request
			connection.setRequestMethod("GET");
		}
		catch(Exception ex)
		{
			throw new Exception("Unable to connect B" + reqUrl);
		}
		
		int c;
		try
		{
			// check for confirmation of response
			c = connection.getResponseCode();
		}
		catch(IOException e)
		{
			throw new Exception("Unable to connect C" + reqUrl);
		}
		
		try
		{
			if (c == HttpConnection.HTTP_OK) 
			{		
				// get the streams for reading	
				is = connection.openInputStream();
				
				
				int rc = 0, cdn = 0;
				rc = (int) connection.getLength(); // Get response body length
		    ByteArrayOutputStream bo = new ByteArrayOutputStream();

		    int soFar = 0;
		    int percent = 0;
		    int xbuf = (rc <= 0 ? 128
		        : rc / 10);
		    byte mybuffer[] = new byte[xbuf];
		    while ((cdn = is.read(mybuffer)) > 0) 
		    {
		      bo.write(mybuffer, 0, cdn); // write data into output stream
		      soFar += cdn;
		      percent = ((soFar * 100) / rc) - 10;
		      int chunkNo = soFar / xbuf;
		      int chunks = rc / xbuf;
		      
		      if (listener != null) {
		        listener.onProgress(percent, chunkNo, chunks);
		      }
		    }

		    byte b[] = bo.toByteArray();
		    ByteArrayInputStream byin;
		    byin = new ByteArrayInputStream(b, 0, b.length);
		    InputStreamReader isr = new InputStreamReader(byin, "UTF-8");
				
				KXmlParser xp = new KXmlParser();
				xp.setInput(isr);
				
				while(xp.next() != XmlPullParser.END_DOCUMENT)
				{
					if(xp.getEventType() == XmlPullParser.START_TAG)
					{
						if (xp.getName().equals("FlightSegment"))
						{
							flightNumber = xp.getAttributeValue("", "FlightNumber");
							xp.getAttributeValue("", "EquipmentType");
						}
						else if (xp.getName().equals("Departure"))
						{
							// Date is an attribute of Departure itself, while nextTag moves to its
							// first child element, whose AirportCode attribute is read. Arrival
							// and Stop follow the same pattern.
							departureDate = xp.getAttributeValue("", "Date");
							xp.nextTag();
							departureAirportCode = xp.getAttributeValue("", "AirportCode");
						} 
						else if (xp.getName().equals("Arrival"))
						{
							arrivalDate = xp.getAttributeValue("", "Date");
							xp.nextTag();
							arrivalAirportCode = xp.getAttributeValue("", "AirportCode");
						} 
						else if (xp.getName().equals("Airline")) 
						{
							airlineCode = xp.getAttributeValue("", "AirlineCode");
						}
						else if (xp.getName().equals("Stop"))
						{
							// When a segment has several Stop elements, only the last one's
							// details are kept, because stopDetails is overwritten each time.
							hasStop=1;
							String endTime = xp.getAttributeValue("", "DepartureDate");
							String startTime = xp.getAttributeValue("", "ArrivalDate");
							xp.nextTag();
							String location = xp.getAttributeValue("", "AirportCode");
							
							stopDetails = "Arrival on "+startTime+" at "+location+" and departure on "+endTime; 
						}
					}
					else if(xp.getEventType() == XmlPullParser.END_TAG)
					{
						if (xp.getName().equals("Flight"))
						{
							// The cursor encodes the flight's shape: 1 for a single leg with no
							// stop, 2 for a single leg with a stop, 3 for more than one leg. For
							// example, a Flight with two FlightSegments gets 3, and a Flight with
							// no legs leaves cursor unassigned.
							if(flightItem.items.size() == 1)
								if(((FlightLeg) flightItem.items.elementAt(0)).hasStop == 1)
									flightItem.cursor = 2;
								else
									flightItem.cursor = 1;
							else if (flightItem.items.size() > 1)
								flightItem.cursor = 3;

							// add itemlist flightitem to flights
							flights.addElement(flightItem);
							
							// create a new flight itemlist object
							flightItem = new ItemList();
						}
						else if (xp.getName().equals("FlightSegment"))
						{
							FlightLeg flightLeg=null;
							
							// Copies the accumulated values; hasStop is 1 only if a Stop element
							// appeared since the previous segment ended.
							flightLeg = new FlightLeg();
							flightLeg.airlineCode = airlineCode;
							flightLeg.arrivalAirportCode = arrivalAirportCode;
							flightLeg.arrivalDate = arrivalDate;
							flightLeg.departureAirportCode = departureAirportCode;
							flightLeg.departureDate = departureDate;
							flightLeg.flightNumber = flightNumber;
							flightLeg.hasStop = hasStop;
							flightLeg.stopDetails = stopDetails;
							
							flightItem.addItem(flightLeg);
							
							// reset values
							flightNumber = "";
							// Resetting here keeps one segment's values from leaking into the next
							// segment when that segment lacks some elements.
							departureDate = "";
							departureAirportCode = "";
							arrivalDate = "";
							arrivalAirportCode = "";
							airlineCode = "";
							stopDetails = "";
							hasStop = 0;
						}
					}
				}
			}
		} 
		catch(IOException e) 
		{
			throw new IOException("Unable to retrieve information");
		}
		finally
		{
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
			}
			catch(IOException e)
			{
				throw new IOException("Unable to retrieve information");
			}
		}

		// Both an empty reply and a non-200 status end here, so a successful return holds at least
		// one flight.
		if(flights.size()==0)
			throw new Exception("Flight information not available");
	
		return flights;
	}
	
	// close the connection
	public final void disconnect()
	{
		// Closes whichever connection the shared field last held, does nothing when the field is
		// null, and ignores any error from closing.
		try
		{
			if(connection != null)
			{
				connection.close();
			}
		}
		catch(Exception ex)
		{
		}
	}
}
