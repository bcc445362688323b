package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * Fetches and parses weather forecast data from a weather web service that
 * returns XML reports.
 */
public final class WeatherFetcher
{
	/**
	 * One connection field serves every request; each loader overwrites it, so disconnect closes
	 * only the most recently opened connection.
	 */
	private HttpConnection connection = null;
	public String query;
	public String label;
	public String searchType;
	public AppModel forecastData;
	public double scaleX;
	public double scaleY;
	/**
	 * Called on every chunk of every download without a null check, so it must be set before fetch
	 * or fetchWeatherMap; the constructor leaves it null.
	 */
	public ProgressListener listener;

	public WeatherFetcher() throws Exception
	{
		reset();
		listener = null;
	}

	private void reset() throws Exception
	{
		forecastData = new AppModel();
		query = "";
		label = "";
		scaleX = 0;
		scaleY = 0;
		searchType = "";
	}


	/**
	 * Sets the query and search type parameters.
	 * 
	 * @param st
	 *            The type of search to perform, can be ID, NAME or ZIPCODE.
	 * @param q
	 *            The city ID or name or zipcode to query about.
	 * @throws Exception
	 *             If the model cannot be reset.
	 */
	public final void setQuery(String st, String q) throws Exception
	{
		// Replaces the model with a new AppModel, so data from an earlier query is dropped.
		reset();
		query = q;
		searchType = st;
	}

	/**
	 * Fetches the latest weather data. Throws an exception if it fails.
	 * 
	 * @throws Exception
	 *             If the data cannot be fetched.
	 */
	public final void fetch() throws Exception
	{
		// Fetch the weather data from the server.
		try
		{
			// Search types are matched case-sensitively. Only NAME requests the expanded forecast
			// as well; any unrecognised type fetches nothing and throws nothing.
			if (searchType.equals("ID"))
			{
				requestForecastById("detailed_forecast", query);
			}
			else
			{
				if (searchType.equals("NAME"))
				{
					// The detailed load runs first; if it throws, the expanded load is not
					// attempted.
					requestForecastByName("detailed_forecast", query);
					requestForecastByName("expanded_forecast", query);
				}
				else
				{
					if (searchType.equals("ZIPCODE"))
					{
						requestForecastByZip("detailed_forecast", query);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Rethrowing keeps only the message; the original exception type and stack trace are
			// lost.
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Fetch a weather forecast by city code.
	 * 
	 * @param infoType
	 *            The forecast type to ask for. Can be "expanded_forecast" or
	 *            "detailed_forecast".
	 * @param cityCode
	 *            The city code.
	 * @throws Exception
	 *             If an I/O error occurs.
	 */
	private void requestForecastById(String infoType, String cityCode) throws Exception
	{
		// The city code is appended unencoded; only the name search URL-encodes its value.
		String url = "http://weather-api.example/api/weather/getWeatherInfo.php?account=ACCOUNT_ID&product="
				+ infoType + "&city=" + cityCode;
		try
		{
			// Pick the loader that matches the requested forecast type.
			if (infoType.equals("detailed_forecast"))
			{
				loadDetailedForecast(url);
			}
			else
			{
				if (infoType.equals("expanded_forecast"))
				{
					loadExpandedForecast(url);
				}
			}
		}
		catch (Exception e)
		{
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Fetch a weather forecast by city name.
	 * 
	 * @param infoType
	 *            The forecast type to ask for. Can be "expanded_forecast" or
	 *            "detailed_forecast".
	 * @param cityName
	 *            The city name to search for.
	 * @throws Exception
	 *             If an I/O error occurs.
	 */
	private void requestForecastByName(String infoType, String cityName) throws Exception
	{
		String url = "http://weather-api.example/api/weather/getWeatherInfo.php?account=ACCOUNT_ID&product="
				+ infoType + "&city=" + MiscUtils.urlEncode(cityName);
		try
		{
			// Pick the loader that matches the requested forecast type.
			if (infoType.equals("detailed_forecast"))
			{
				loadDetailedForecast(url);
			}
			else
			{
				if (infoType.equals("expanded_forecast"))
				{
					loadExpandedForecast(url);
				}
			}
		}
		catch (Exception e)
		{
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Fetch a weather forecast by US zipcode.
	 * 
	 * @param infoType
	 *            The forecast type to ask for. Can be "expanded_forecast" or
	 *            "detailed_forecast".
	 * @param zip
	 *            The zipcode to search for.
	 * @throws Exception
	 *             If an I/O error occurs.
	 */
	private void requestForecastByZip(String infoType, String zip) throws Exception
	{
		String url = "http://weather-api.example/api/weather/getWeatherInfo.php?account=ACCOUNT_ID&product="
				+ infoType + "&city=" + zip;
		try
		{
			// Pick the loader that matches the requested forecast type.
			if (infoType.equals("detailed_forecast"))
			{
				loadDetailedForecast(url);
			}
			else
			{
				if (infoType.equals("expanded_forecast"))
				{
					loadExpandedForecast(url);
				}
			}
		}
		catch (Exception e)
		{
			throw new Exception(e.getMessage());
		}
	}

	public final void disconnect()
	{
		try
		{
			if (connection != null)
			{
				connection.close();
			}
		}
		catch (Exception err)
		{
		}
	}

	/**
	 * Fetches a detailed forecast and fills the model's detailed forecasts.
	 * 
	 * @param url
	 *            The detailed forecast URL.
	 * @throws Exception
	 *             If the connection or the download fails.
	 */
	private void loadDetailedForecast(String url) throws Exception
	{
		InputStream inStream = null;
		KXmlParser parser = null;

		int dayCount = 0;

		// Fetch the URL selected.
		try
		{
			System.out.println(url);
			connection = (HttpConnection) Connector.open(url);
			// Asks the server to close the connection after this response.
			connection.setRequestProperty("Connection", "close");
		}
		catch (SecurityException e)
		{
			try
			{
				if (connection != null)
				{
					connection.close();
				}
			}
			catch (Exception be)
			{
			}
			throw new Exception(
					"You must allow network connection to be able to download the data. Please restart application and try again");
		}
		catch (Exception e)
		{
			try
			{
				if (connection != null)
				{
					connection.close();
				}
			}
			catch (Exception be)
			{
			}
			throw new Exception("Unable to connect");
		}
		try
		{
			connection.setRequestMethod("GET");
		}
		catch (Exception ef)
		{
			throw new Exception("Unable to connect");
		}

		int rc;

		try
		{
			rc = connection.getResponseCode();
		}
		catch (IOException e1)
		{
			throw new Exception("Unable to connect");
		}

		if (rc == HttpConnection.HTTP_OK)
		{

			try
			{
				inStream = connection.openInputStream();
				// Read the XML response into a byte array.
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				int dataRead = 0;
				int amountRead = 0;
				int contentLength = (int) connection.getLength();
				int count = 0;
				int percentRead = 1;
				int chunkId = 1;
				int chunkSize;
				if (contentLength <= 0)
				{
					chunkSize = 128;
				}
				else
				{
					// Ten progress steps per known length: 20000 bytes gives chunkSize 2000, and
					// the floor of 1 keeps lengths under 10 from dividing by zero below. An
					// unknown length uses 128.
					chunkSize = Math.max(contentLength / 10, 1);
				}
				// The read buffer is capped at 4096 bytes, so large responses take several reads
				// per progress step.
				byte[] data = new byte[Math.min(chunkSize, 4096)];
				while ((dataRead = inStream.read(data)) > 0)
				{
					output.write(data, 0, dataRead);
					amountRead += dataRead;
					if (contentLength != 0)
					{
						// 2500 of 5000 bytes gives 50. With an unknown length of -1 the value is
						// negative.
						percentRead = (amountRead * 100) / contentLength;
					}
					chunkId = amountRead / chunkSize;
					// An unknown length gives -1 / 128 = 0 total chunks.
					int totalChunks = contentLength / chunkSize;
					listener.onProgress(percentRead, chunkId, totalChunks);
				}

				data = output.toByteArray();
				// Assign the byte array to an input stream.
				ByteArrayInputStream bais = new ByteArrayInputStream(data, 0, data.length);
				InputStreamReader reader = new InputStreamReader(bais, "UTF-8");
				// Parse the XML response.
				parser = new KXmlParser();
				parser.setInput(reader);
			}
			catch (Exception e)
			{
				// Any failure during download or parser setup closes the connection and reports a
				// generic connection error.
				connection.close();
				throw new Exception("Unable to connect");
			}

			try
			{
				// An XmlPullParserException from malformed XML is not caught here; it leaves the
				// method after the finally block, and detailedCount is not updated.
				while (parser.next() != XmlPullParser.END_DOCUMENT)
				{
					if (parser.getEventType() == XmlPullParser.START_TAG)
					{
						// The report element carries the local time; each
						// forecast element fills the next detailed forecast.
						String name = parser.getName();
						if (name.equals("report"))
						{
							// Stores the server's local time together with the device time at
							// which it was parsed.
							forecastData.report.setValues(parser.getAttributeValue("", "localtime"), currentTimestamp());
							continue;
						}
						else if (name.equals("forecast"))
						{
							// Forecast elements fill slots 0, 1, 2... in document order. Each
							// numeric attribute must be present: an absent one yields null and the
							// parse helper throws, which is not an IOException and so is not
							// caught below.
							forecastData.getDetailed(dayCount).populate(parser.getAttributeValue("", "day_segment"),
							parseIntOrMissing(parser.getAttributeValue("", "day_of_week")),
							parser.getAttributeValue("", "weekday"),
							parser.getAttributeValue("", "iso8601"), parser.getAttributeValue("", "sky"),
							parser.getAttributeValue("", "precip"),
							parser.getAttributeValue("", "air"),
							parser.getAttributeValue("", "description"),
							parseDoubleOrMissing(parser.getAttributeValue("", "temperature")),
							parseDoubleOrMissing(parser.getAttributeValue("", "wind_speed")),
							parser.getAttributeValue("", "beaufort_desc"),
							parser.getAttributeValue("", "wind_long"),
							parseIntOrMissing(parser.getAttributeValue("", "humidity")),
							parseDoubleOrMissing(parser.getAttributeValue("", "visibility")),
							parseDoubleOrMissing(parser.getAttributeValue("", "rainfall")),
							parseIntOrMissing(parser.getAttributeValue("", "precip_prob")),
							parseIntOrMissing(parser.getAttributeValue("", "icon")));
							dayCount++;
						}
						else
						{
							// Unknown node - ignore it.
						}
					}
				}

			}
			catch (IOException err)
			{
				// Keep the detailed forecasts parsed before the read error.
			}
			finally
			{
				try
				{
					if (connection != null)
					{
						connection.close();
					}
					// The connection is closed before the stream; an IOException from either is
					// swallowed.
					if (inStream != null)
					{
						inStream.close();
					}
				}
				catch (IOException e)
				{
				}
			}


			// Assign the length of the forecast model to the
			// dayCount value that was calculated during the
			// parsing process.
			if (dayCount <= 0)
			{
				forecastData.detailedCount = 0; // No data to show. Note: the
				// model is of length 0
			}
			else
			{
				forecastData.detailedCount = dayCount;
			}
		}
		else
		{
			// A non-200 status closes the connection without an exception, leaving detailedCount
			// and the detailed forecasts as they were.
			connection.close();
		}
	}

	// "*" marks a missing value, which is mapped to -100.
	private static int parseIntOrMissing(String source) throws Exception
	{
		if (source.equals("*"))
		{
			// Callers must treat -100 as missing; a real value of -100 cannot be told apart from
			// it.
			return -100;
		}
		else
		{
			// Unlike the double parser, the text is not trimmed, so surrounding spaces raise
			// NumberFormatException.
			return Integer.parseInt(source);
		}
	}

	// "*" marks a missing value, which is mapped to -100.
	private static double parseDoubleOrMissing(String source) throws Exception
	{
		if (source.equals("*"))
		{
			return -100;
		}
		else
		{
			return (Double.valueOf(source.trim())).doubleValue();
		}
	}

	/**
	 * Fetches the expanded forecast and fills the model's expanded forecasts.
	 * 
	 * @param url
	 *            The expanded forecast URL.
	 * @throws Exception
	 *             If the connection or the download fails.
	 */
	private void loadExpandedForecast(String url) throws Exception
	{
		InputStream inStream = null;
		KXmlParser parser = null;

		int dayCount = 0;

		// Fetch the URL selected.
		try
		{
			System.out.println(url);
			connection = (HttpConnection) Connector.open(url);
			connection.setRequestProperty("Connection", "close");
		}
		catch (Exception e)
		{
			try
			{
				if (connection != null)
				{
					connection.close();
				}
			}
			catch (Exception be)
			{
			}
			// Unlike the detailed loader, a denied network permission also ends here with the
			// generic message.
			throw new Exception("Unable to connect");
		}
		try
		{
			connection.setRequestMethod("GET");
		}
		catch (Exception ef)
		{
			throw new Exception("Unable to connect");
		}

		int rc;

		try
		{
			rc = connection.getResponseCode();
		}
		catch (IOException e1)
		{
			throw new Exception("Unable to connect");
		}

		if (rc == HttpConnection.HTTP_OK)
		{

			try
			{
				inStream = connection.openInputStream();
				// Read the XML response into a byte array.
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				int dataRead = 0;
				int amountRead = 0;
				int contentLength = (int) connection.getLength();
				int count = 0;
				int percentRead = 1;
				int chunkId = 1;
				int chunkSize;
				if (contentLength <= 0)
				{
					chunkSize = 128;
				}
				else
				{
					chunkSize = Math.max(contentLength / 10, 1);
				}
				byte[] data = new byte[Math.min(chunkSize, 4096)];
				while ((dataRead = inStream.read(data)) > 0)
				{
					output.write(data, 0, dataRead);
					amountRead += dataRead;
					if (contentLength != 0)
					{
						percentRead = (amountRead * 100) / contentLength;
					}
					chunkId = amountRead / chunkSize;
					int totalChunks = contentLength / chunkSize;
					listener.onProgress(percentRead, chunkId, totalChunks);
				}

				data = output.toByteArray();
				// Assign the byte array to an input stream.
				ByteArrayInputStream bais = new ByteArrayInputStream(data, 0, data.length);
				InputStreamReader reader = new InputStreamReader(bais, "UTF-8");
				// Parse the XML response.
				parser = new KXmlParser();
				parser.setInput(reader);
			}
			catch (Exception e)
			{
				connection.close();
				throw new Exception("Unable to connect");
			}

			try
			{
				while (parser.next() != XmlPullParser.END_DOCUMENT)
				{
					if (parser.getEventType() == XmlPullParser.START_TAG)
					{
						// The report element carries the local time; each
						// forecast element fills the next expanded forecast.
						String name = parser.getName();
						if (name.equals("report"))
						{
							forecastData.report.setValues(parser.getAttributeValue("", "localtime"), currentTimestamp());
							continue;
						}
						else if (name.equals("forecast"))
						{
							// Takes expanded slot dayCount; slots follow document order.
							Notice forecast = forecastData.getExpanded(dayCount);

							int daySequence = 0;
							int dayOfWeek = 0;
							String weekday = "";
							String daylight = "";
							String date = "";
							String iso8601Date = "";
							double highTemperature = 0;
							double lowTemperature = 0;
							String skyCondition = "";
							String precipCondition = "";
							String airCondition = "";
							String summary = "";
							int maxUvIndex = 0;
							double maxWindSpeed = 0;
							String maxWindLong = "";
							int humidity = 0;
							double rainfall = 0;
							int pop = 0;
							int icon = 0;
							String beaufort = "";

							// The defaults above are all overwritten here; the same
							// missing-attribute rule as for detailed forecasts applies.
							daySequence = parseIntOrMissing(parser.getAttributeValue("", "day_sequence"));
							dayOfWeek = parseIntOrMissing(parser.getAttributeValue("", "day_of_week"));
							weekday = parser.getAttributeValue("", "weekday");
							daylight = parser.getAttributeValue("", "daylight");
							date = parser.getAttributeValue("", "date");
							iso8601Date = parser.getAttributeValue("", "iso8601");
							highTemperature = parseDoubleOrMissing(parser.getAttributeValue("", "high_temp"));
							lowTemperature = parseDoubleOrMissing(parser.getAttributeValue("", "low_temp"));
							skyCondition = parser.getAttributeValue("", "sky");
							precipCondition = parser.getAttributeValue("", "precip");
							airCondition = parser.getAttributeValue("", "air");
							summary = parser.getAttributeValue("", "description");
							maxUvIndex = parseIntOrMissing(parser.getAttributeValue("", "uv_index"));
							// The UV description is read but not used.
							parser.getAttributeValue("", "uv");
							maxWindSpeed = parseDoubleOrMissing(parser.getAttributeValue("", "wind_speed"));
							maxWindLong = parser.getAttributeValue("", "wind_long");
							humidity = parseIntOrMissing(parser.getAttributeValue("", "humidity"));
							rainfall = parseDoubleOrMissing(parser.getAttributeValue("", "rainfall"));
							pop = parseIntOrMissing(parser.getAttributeValue("", "precip_prob"));
							icon = parseIntOrMissing(parser.getAttributeValue("", "icon"));
							beaufort = parser.getAttributeValue("", "beaufort_desc");

							forecast.setAll(daySequence, dayOfWeek, weekday, daylight, date, iso8601Date, highTemperature, lowTemperature, skyCondition, precipCondition, airCondition, summary, maxUvIndex, maxWindSpeed, maxWindLong, humidity, rainfall, pop, icon, beaufort);
							dayCount++;
						}
						else
						{
							// Unknown node - ignore it.
						}
					}
				}

			}
			catch (IOException err)
			{
				// Keep the expanded forecasts parsed before the read error.
			}
			finally
			{
				try
				{
					if (connection != null)
					{
						connection.close();
					}
					if (inStream != null)
					{
						inStream.close();
					}
				}
				catch (IOException e)
				{
				}
			}


			// Assign the number of expanded forecasts to the
			// dayCount value that was calculated during the
			// parsing process.
			if (dayCount <= 0)
			{
				forecastData.expandedCount = 0; // No data to show.
			}
			else
			{
				forecastData.expandedCount = dayCount;
			}
		}
		else
		{
			// As with the detailed forecast, a non-200 status only closes the connection;
			// expandedCount is left unchanged.
			connection.close();
		}
	}

	/**
	 * Formats the device's current date and time.
	 * 
	 * @return The time as "year/month/day , HH:MM".
	 * @throws Exception
	 *             Never thrown here.
	 */
	private static String currentTimestamp() throws Exception
	{
		Calendar cal = Calendar.getInstance();
		int yearCalendar = cal.get(Calendar.YEAR);
		// Calendar months are zero-based, hence the +1. Month and day stay unpadded while hours
		// and minutes get a leading zero: 9 hours 7 minutes gives 09:07.
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int hours = cal.get(Calendar.HOUR_OF_DAY);
		int minutes = cal.get(Calendar.MINUTE);
		String hoursString = hours < 10 ? "0" + hours : hours + "";
		String minutesString = minutes < 10 ? "0" + minutes : minutes + "";
		String currentTime = yearCalendar + "/" + month + "/" + day + " , " + hoursString + ":" + minutesString;
		return currentTime;
	}

	/**
	 * Fetches a weather map image.
	 * 
	 * @param imageType
	 *            The map product to download.
	 * @param region
	 *            The area the map should cover.
	 * @return The requested image.
	 * @throws Exception
	 *             If the image cannot be fetched.
	 */
	public final Image fetchWeatherMap(String imageType, String region) throws Exception
	{
		try
		{
			// Product and region go into the query string unencoded.
			String parameters = "account=ACCOUNT_ID&product=" + imageType + "&region=" + region;
			String url = "http://weather-api.example/api/weather/getWeatherMap.php?" + parameters;
			return downloadImage(url);
		}
		catch (Exception e)
		{
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Downloads the image from the specified URL.
	 * 
	 * @param url
	 *            The image to fetch.
	 * @return The image.
	 * @throws Exception
	 *             If the download fails or the data is not an image.
	 */
	private Image downloadImage(String url) throws Exception
	{
		System.out.println(url);


		int rc;
		// Fetch the URL selected
		try
		{
			// A SecurityException from opening is reported as a plain connection failure here,
			// unlike in loadDetailedForecast.
			connection = (HttpConnection) Connector.open(url);
		}
		catch (Exception e)
		{
			throw new Exception("Unable to connect");
		}
		// Send the URL selected to the server
		try
		{
			connection.setRequestMethod("GET");
		}
		catch (Exception ef)
		{
			throw new Exception("Unable to connectr");
		}

		// Read the response code.
		try
		{
			rc = connection.getResponseCode();
		}
		catch (IOException e1)
		{
			throw new Exception("Unable to connect");
		}
		byte[] imageData;
		InputStream inStream = null;
		try
		{
			// Unlike the forecast loaders, a non-200 status is an error here; the finally block
			// still closes the connection.
			if (rc != HttpConnection.HTTP_OK)
			{
				throw new Exception("Unable to connect");
			}
			else
			{

				inStream = connection.openInputStream();
				// Read the response into a byte array.
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				int dataRead = 0;
				int amountRead = 0;
				int contentLength = (int) connection.getLength();
				int count = 0;
				int percentRead = 1;
				int chunkId = 1;
				int chunkSize;
				if (contentLength <= 0)
				{
					chunkSize = 128;
				}
				else
				{
					chunkSize = Math.max(contentLength / 10, 1);
				}
				byte[] data = new byte[Math.min(chunkSize, 4096)];
				while ((dataRead = inStream.read(data)) > 0)
				{
					output.write(data, 0, dataRead);
					amountRead += dataRead;
					if (contentLength != 0)
					{
						percentRead = (amountRead * 100) / contentLength;
					}
					chunkId = amountRead / chunkSize;
					int totalChunks = contentLength / chunkSize;
					listener.onProgress(percentRead, chunkId, totalChunks);
				}

				imageData = output.toByteArray();
			}
		}
		catch (IOException e)
		{
			throw new Exception("Unable to connect");
		}
		finally
		{
			try
			{
				connection.close();
				if (inStream != null)
				{
					inStream.close();
				}
			}
			catch (IOException e)
			{
			}
		}
		try
		{
			// Data that is not a decodable image surfaces as a retrieval error rather than a
			// connection error.
			return Image.createImage(imageData, 0, imageData.length);
		}
		catch (Exception anyError)
		{
			throw new Exception("Unable to retrieve information");
		}
	}
}
