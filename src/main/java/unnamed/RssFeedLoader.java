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

/**
 * A loader of RSS feeds. Downloads an RSS feed and exposes the content via the
 * "titles" and "descriptions" vectors.
 */
public final class RssFeedLoader
{
	/**
	 * loadFeed appends to these vectors and never clears them; only the constructor creates them.
	 */
	public Vector titles; // Vector of strings
	public Vector descriptions; // Vector of strings

	private HttpConnection connection = null;
	public ProgressListener listener;

	public RssFeedLoader() throws Exception
	{
		try
		{
			initLists();
			listener = null;
		}
		catch (Exception e)
		{
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Downloads an RSS feed from the specified URL.
	 * 
	 * @param url
	 *            The URL to download from.
	 * @throws Exception
	 *             If the connection or the download fails.
	 */
	public final void loadFeed(String url) throws Exception
	{
		// Initialize the input stream, to be copied to a byte array.
		InputStream inStream = null;

		String currentTitle = "";
		KXmlParser parser = null;
		InputStreamReader reader = null;
		boolean headerReached = false;

		// Fetch the URL selected.
		try
		{
			System.out.println(url);
			connection = (HttpConnection) Connector.open(url);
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
			throw new Exception("Unable to connect1");
		}
		try
		{
			connection.setRequestMethod("GET");
		}
		catch (Exception ef)
		{
			ef.printStackTrace();
			throw new Exception("Unable to connect2");
		}

		int rc;
		try
		{
			rc = connection.getResponseCode();
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
			throw new Exception("Unable to connect3");
		}

		try
		{
			// Any other status ends the call without an exception and leaves the vectors
			// unchanged.
			if (rc == HttpConnection.HTTP_OK)
			{
				// Read the RSS into a byte array.
				try
				{
					inStream = connection.openInputStream();
					System.out.println("Read");
					// Read the data into a buffered output stream.
					ByteArrayOutputStream outStream = new ByteArrayOutputStream();
					// read operation
					int chunkSize;
					int dataRead = 0;
					int amountRead = 0;
					int contentLength = (int) connection.getLength();
					int count = 0;
					int percentRead = 1;
					int chunkId = 1;
					if (contentLength <= 0)
					{
						chunkSize = 128;
					}
					else
					{
						// Ten progress steps per known length: 5000 bytes gives chunkSize 500. The
						// floor of 1 covers lengths under 10, where the division yields 0 and
						// would divide by zero below.
						chunkSize = Math.max(contentLength / 10, 1);
					}
					// The buffer never exceeds 4096 bytes: a 100000-byte feed has chunkSize 10000
					// but reads at most 4096 per call.
					byte[] data = new byte[Math.min(chunkSize, 4096)];
					while ((dataRead = inStream.read(data)) > 0)
					{
						outStream.write(data, 0, dataRead);
						amountRead += dataRead;
						if (contentLength != 0)
						{
							// Reports 10 points below the true share: 2500 of 5000 bytes gives 40.
							// With an unknown length of -1 the result is negative.
							percentRead = (amountRead * 100) / contentLength - 10;
						}
						chunkId = amountRead / chunkSize;
						// With 5000 bytes this is 10; with an unknown length (-1 over 128) it is
						// 0.
						int totalChunks = contentLength / chunkSize;
						if (listener != null)
						{
							listener.onProgress(percentRead, chunkId, totalChunks);
						}
					}

					data = outStream.toByteArray();
					// Assign the RSS file to an input stream.
					ByteArrayInputStream bais = new ByteArrayInputStream(data, 0, data.length);
					System.out.println("Done");
					// Bytes are decoded as UTF-8 here, whatever encoding the feed itself declares.
					reader = new InputStreamReader(bais, "UTF-8");


					// Parse the RSS feed.
					parser = new KXmlParser();
					parser.setInput(reader);
					System.out.println("Start RSS read..");
					// Loop through the parsed tokens (1 ends the document),
					// separating the titles and descriptions.
					while (parser.next() != XmlPullParser.END_DOCUMENT)
					{
						// Only start tags (event 2) are examined.
						if (parser.getEventType() == XmlPullParser.START_TAG)
						{
							String name = parser.getName();
							System.out.println("name" + name);
							// A "title" element holds the title of the
							// following description.
							if (name.equals("title"))
							{
								// Assumes the element's text is the very next event after the
								// start tag.
								parser.next();
								currentTitle = parser.getText();
							}

							// The first description belongs to the channel
							// itself and is skipped; later ones are stored with
							// the last title.
							if (name.equals("description"))
							{
								if (headerReached)
								{
									parser.next();
									String currentDescription = parser.getText();
									// Titles and descriptions are appended in pairs, so the same
									// index in both vectors belongs to one item.
									titles.addElement(currentTitle);
									descriptions.addElement(currentDescription);
								}
								headerReached = true;
							}
						}
					}
				}
				catch (IOException ioe)
				{
					throw new IOException("Unable to retrieve information");
				}
			}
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
				throw new IOException("Unable to retrieve information");
			}
		}
	}

	private void initLists() throws Exception
	{
		try
		{
			titles = new Vector();
			descriptions = new Vector();
		}
		catch (Exception e)
		{
			throw new Exception(e.getMessage());
		}
	}

	public final void close()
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
}
