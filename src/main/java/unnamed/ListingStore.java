/*
 * Caches merchant listings in the device record store (RMS) and keeps them in step with a listing
 * server. loadMerchantsResource fills the per-category listing stores from a bundled XML file.
 * fetchListingUpdate downloads an XML change list and passes each merchant through applyAction,
 * which creates, updates or deletes records. Each category pairs a listing store with an index
 * store holding one record of two parallel id lists, mapping listing id to RMS record id. Write
 * paths change the shared listingIds and recordIds fields, then rebuild that record through
 * resetCategory. Queries scan the in-memory listings vector, which getCategories refills from a
 * store, and filteredListings, which getFilteredCategories rebuilds from it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

// Keeps the merchant listings in RMS: each category ("Wine & Dine", "Shopping")
// has a listing store and an index store mapping listing ids to record ids.
// The listing version and last update date live in a separate store.
// Updates and coupons are fetched from the listing server.
public final class ListingStore {

	/**
	 * Filled by parseListingRecord. getCategories clears it and refills it from one category's
	 * store, and most query methods scan it.
	 */
	private Vector listings;
	/**
	 * Holds the listings whose active field is "1". buildFilteredList only appends to it, so
	 * getFilteredCategories clears it first to avoid duplicate entries.
	 */
	private Vector filteredListings;
	/**
	 * Shared by every network method. Each one overwrites it, and closeConnection closes whichever
	 * connection was opened last.
	 */
	private HttpConnection connection = null;
	/**
	 * VERSION attribute of the bundled file's LISTING tag. The update URLs fall back to it when no
	 * version is stored yet, so it stays null until loadMerchantsResource has run.
	 */
	private String listingVersion;
	public final byte storeVersion = 2;
	private String baseUrl = "http://listings.example";
	/**
	 * Receives onProgress(percent, done, total) during the bundled load and the update download;
	 * null turns reporting off.
	 */
	public ProgressListener progressListener;
	public InputStream resourceStream;
	/**
	 * Listing store and index store of the category being loaded. Both are opened on each CAT tag
	 * and closed at its end tag or on failure.
	 */
	public RecordStore recordStore = null;
	public RecordStore indexStore = null;
	/**
	 * Parallel lists: listingIds.elementAt(i) is a merchant id and recordIds.elementAt(i) is the
	 * RMS record id of that merchant in the category's listing store. Every add must push to both,
	 * and rebuildRecordStores writes them out as the single index record.
	 */
	public Vector recordIds = null, listingIds = null;
	/**
	 * Reused by parseBookDate. Only year, month and day are set there, so the time of day stays at
	 * the moment this instance was created.
	 */
	public Calendar calendar = Calendar.getInstance();
	public Date date = null;
	/**
	 * 201 selects the "Wine & Dine" stores and 202 the other stores; resetStores(1) uses it to
	 * pick which index to rebuild.
	 */
	public int categoryCode;
	/**
	 * Merchants handled so far in the current bundled load, whether saved or skipped; it drives
	 * the progress percentage.
	 */
	public int processedCount = 0;
	/**
	 * True while the current category's index store held a record. resetCategory returns without
	 * rebuilding when it is set, so write paths clear it before calling resetCategory.
	 */
	public boolean indexLoaded = false;
	public PipeFields loadedIndex = null;


	/**
	 * Starts with empty listing vectors and no progress listener.
	 */
	public ListingStore() throws Exception {
		this.initCollections();
		this.progressListener = null;
	}

	private void initCollections() throws Exception {
		this.listings = new Vector();
		this.filteredListings = new Vector();
	}

	/**
	 * Reads the bundled merchants XML and writes each merchant whose id is not yet in its
	 * category's index into that category's listing store, then rebuilds the index. The LISTING
	 * tag must come before the CAT tags, because it supplies TOTAL for the progress math and
	 * records the version. Each CAT element opens its stores, loads the existing index and
	 * consumes events up to its own end tag.
	 */
	public final void loadMerchantsResource() throws Exception {

		MerchantListing l = null;
		KXmlParser parser;
		String cat = "";
		int total = 0;
		int index = 0;

		// Parsed as UTF-8 XML by KXmlParser despite the .txt name.
		resourceStream = this.getClass().getResourceAsStream("/FoodAndShop/merchants.txt");


		parser = new KXmlParser();
		parser.setInput(resourceStream, "UTF-8");

		this.processedCount = 0;
		try {
			do {
				index = parser.next();
				if (index != XmlPullParser.END_DOCUMENT) {
					if (parser.getEventType() == XmlPullParser.START_TAG) {
						System.out.println("Start ");
						if (parser.getName().toUpperCase().equals("LISTING")) {
							System.out.println(" listing");
							total = Integer.parseInt(parser.getAttributeValue("", "TOTAL"));
							this.listingVersion = parser.getAttributeValue("", "VERSION");
							System.out.println(" total " + total);
							String listingDate = parser.getAttributeValue("", "DATE");
							System.out.println(" Vdate "+ listingDate);
							// "-" means nothing is stored yet. Otherwise both versions are
							// compared as integers, so a non-numeric version ends the load with
							// NumberFormatException. For example, stored "3" and file "4" rewrites
							// the record as "4|" plus the DATE attribute, while file "3" leaves it
							// as it is.
							String storedVersion = this.getStoredListingInfo((byte) 0);
							System.out.println(" version "+ storedVersion);
							System.out.println("listing");
							
							if(storedVersion.equals("-"))
							{
								this.writeStringRecord(Constants.merchantXmlVersionKey, this.listingVersion + "|" + listingDate);
							}
							else
							{
								
							    if (Integer.parseInt(this.listingVersion) > Integer.parseInt(storedVersion))
								{
							    	this.writeStringRecord(Constants.merchantXmlVersionKey, this.listingVersion + "|" + listingDate);
								}
								else
								{
									// In a do-while, continue jumps to the loop condition, so
									// parsing carries on with the next event in both branches. An
									// older or equal file version does not stop merchant loading.
									continue;
								}
							}
							continue;
						} else if (parser.getName().toUpperCase().equals("CAT")) {
							cat = parser.getAttributeValue("", "NAME");
							if (cat.equals("Wine & Dine")) {
								// Any category name other than "Wine & Dine" goes to the shop
								// listing store.
								this.recordStore = RecordStore.openRecordStore(Constants.merchantFoodDbKey, true);
								this.categoryCode = 201;
							} else {
								this.recordStore = RecordStore.openRecordStore(Constants.merchantShopDbKey, true);
								this.categoryCode = 202;
							}

							if (cat.equals("Wine & Dine")) {
								this.indexStore = RecordStore.openRecordStore(Constants.foodDbLookupKey, true);
							} else if (cat.equals("Shopping")) {
								this.indexStore = RecordStore.openRecordStore(Constants.shopDbLookupKey, true);
							}
							// Each record read replaces listingIds and recordIds, so the last one
							// wins; a rebuilt index holds a single record. An empty index store
							// leaves both lists empty and indexLoaded false, so every merchant in
							// the category is saved.
							RecordEnumeration recordEnum = this.indexStore.enumerateRecords(null, null, true);
							this.listingIds = new Vector();
							this.recordIds = new Vector();
							this.indexLoaded = false;
							while (recordEnum.hasNextElement()) {
								byte[] data = recordEnum.nextRecord();
								DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
								this.loadedIndex = this.readIndex(data);
								this.listingIds = this.loadedIndex.primary;
								this.recordIds = this.loadedIndex.secondary;
								this.loadedIndex = null;
								this.indexLoaded = true;
							}
							try {
								// Closed right away, because resetCategory rewrites the index in
								// full at the end of the category.
								this.indexStore.closeRecordStore();
							} catch (RecordStoreException ex) {
							}
							// Consumes events until the closing CAT tag. next() is called once per
							// pass, so the START_TAG test below looks at the same event that was
							// just checked for END_TAG.
							while (true) {
								if ((parser.next() == XmlPullParser.END_TAG) && (parser.getName().toUpperCase().equals("CAT"))) {
									break;
								}
								if ((parser.getEventType() == XmlPullParser.START_TAG) && (parser.getName().toUpperCase().equals("MERCHANT"))) {
									long bookdate = this.parseBookDate(parser.getAttributeValue("", "BOOKDATE"));
									int fee = this.parseFee(parser.getAttributeValue("", "FEE"));
									String tmpId = parser.getAttributeValue("", "ID");

									// Merchants already in the index are counted but not written
									// again, so rerunning the load adds only ids that are new.
									boolean skipSave = false;
									if (this.indexLoaded) {
										skipSave = this.containsId(tmpId);
									}
									if (!skipSave)
									{

										l = new MerchantListing(
												parser.getAttributeValue("", "ID"),
												cat,
												parser.getAttributeValue("", "SUBCAT"),
												parser.getAttributeValue("", "LOC"), parser.getAttributeValue("", "NAME"),
												parser.getAttributeValue("", "DESC"), parser.getAttributeValue("", "ADD"),
												parser.getAttributeValue("", "PC"), parser.getAttributeValue("", "PHONENO"),
												parser.getAttributeValue("", "FAX"), parser.getAttributeValue("", "TYPE"),
												parser.getAttributeValue("", "URL"), parser.getAttributeValue("", "OP"),
												parser.getAttributeValue("", "LAT"), parser.getAttributeValue("", "LONG"),
												parser.getAttributeValue("", "EMAIL"), 1, fee,
												parser.getAttributeValue("", "TIER"), bookdate
										);
										// here, after getting a record
										// we write the record to the rms
										try {
											byte[] bb1 = serializeListing(l);
											// The id is read before addRecord, so it is the id the
											// new record receives. recordIds is pushed first, so
											// if addRecord throws, recordIds is one entry longer
											// than listingIds; rebuildRecordStores trims that
											// case.
											this.recordIds.addElement(new Integer(this.recordStore.getNextRecordID()));
											this.recordStore.addRecord(bb1, 0, bb1.length);
											// Listing ids are kept as Integer. A non-numeric ID
											// attribute throws NumberFormatException here, which
											// the generic handler reports as ER005.
											this.listingIds.addElement(new Integer(Integer.parseInt(l.id)));
											this.processedCount++;
										} catch (RecordStoreNotOpenException ex) {
											this.recordStore.closeRecordStore();
											throw new RecordStoreException("RMS Error ER001 - RecordStore not open");
										} catch (RecordStoreFullException ex) {
											// A full store deletes every listing, index and flag
											// store through resetStores(0) before ER002 is thrown.
											this.recordStore.closeRecordStore();
											this.indexStore.closeRecordStore();
											this.resetStores((byte) 0);
											throw new RecordStoreException("RMS Error ER002 - RecordStore is Full. Please delete some data and try again");
										} catch (RecordStoreException ex) {
											this.recordStore.closeRecordStore();
											throw new RecordStoreException("RMS Error ER003 - " + ex.getMessage());
										} catch (SecurityException ex) {
											this.recordStore.closeRecordStore();
											throw new RecordStoreException("RMS Error ER004 - Application does not have access to write to RMS");
										} catch (Exception ex) {
											this.recordStore.closeRecordStore();
											throw new Exception("RMS Error ER005 - " + ex.getMessage());
										}
									}
									else
									{
										this.processedCount++;
									}

									int x;
									if (this.progressListener != null) {
										// For example, 37 of 150 gives 3700/150 = 24, and the last
										// merchant reports exactly 100. TOTAL is the divisor, so
										// it must be nonzero once any merchant is seen.
										if (this.processedCount == total) {
											x = 100;
										} else {
											x = (100 * this.processedCount) / total;
										}

										this.progressListener.onProgress(x, this.processedCount, total);


									}
								}
							}
							try {
								// True only when the inner loop stopped at the CAT end tag.
								// indexLoaded is cleared before resetCategory so the rebuild is
								// not skipped, and the rebuild writes the lists grown above into a
								// fresh index store.
								if ((parser.getEventType() == XmlPullParser.END_TAG) && (parser.getName().toUpperCase().compareTo("CAT") == 0)) {
									try {
										this.recordStore.closeRecordStore();
									} catch (RecordStoreException e) {
									}
									this.recordStore = null;
									try {
										this.indexStore.closeRecordStore();
									} catch (RecordStoreException e) {
									}
									this.indexLoaded = false;
									this.resetCategory(cat);
								}

							} catch (Exception ex) {
								// Any failure while closing or rebuilding becomes the bare "Error
								// 02", without the RMS error code.
								throw new Exception("Error 02");
							}
						}
					}
				}
			}
			while (index != XmlPullParser.END_DOCUMENT);


		} catch (Exception ex) {
			// The outer handler keeps only the message text. The finally block then closes both
			// stores again and ignores close errors there.
			try {
				this.recordStore.closeRecordStore();
			} catch (RecordStoreException ex_) {
			}
			throw new Exception(ex.getMessage());
		} finally {
			try {
				this.recordStore.closeRecordStore();
			} catch (Exception ex) {
			}
			try {
				this.indexStore.closeRecordStore();
			} catch (Exception ex) {
			}
		}
		this.resourceStream = null;
	}

	/**
	 * Rebuilds the index store of category from listingIds and recordIds. Only "Wine & Dine" maps
	 * to the food stores; every other name means the shop stores.
	 */
	public final void resetCategory(String category) throws Exception {
		if (this.indexLoaded) {
			return;
		}
		String listingStoreName, indexStoreName;
		if (category.compareTo("Wine & Dine") == 0) {
			listingStoreName = Constants.merchantFoodDbKey;
			indexStoreName = Constants.foodDbLookupKey;
		} else {
			listingStoreName = Constants.merchantShopDbKey;
			indexStoreName = Constants.shopDbLookupKey;
		}
		this.rebuildRecordStores(listingStoreName, indexStoreName);
	}

	/**
	 * Deletes and recreates the index store, then writes the two id lists as its one record. The
	 * listing store must hold records and listingIds must be set, or ER007 is thrown. ER006 is
	 * thrown if the index store still has records after the delete; RMS refuses to delete a store
	 * that is still open.
	 */
	private void rebuildRecordStores(String listingStoreName, String indexStoreName) throws Exception {
		try {
			RecordStore.deleteRecordStore(indexStoreName);
		} catch (RecordStoreNotFoundException ex) {
		} catch (RecordStoreException ex) {
		} catch (Exception ex) {
		}


		RecordStore listingRecords = RecordStore.openRecordStore(listingStoreName, true);
		RecordStore indexRecords = RecordStore.openRecordStore(indexStoreName, true);
		byte[] barray = null;
		if (listingRecords.getNumRecords() > 0) {
			if (this.listingIds == null) {
				throw new Exception("RMS Error ER007 - Data size does not match");
			} else {
				if (indexRecords.getNumRecords() > 0) {
					throw new Exception("RMS Error ER006 - RMS not emptied");
				} else {
					// Drops one trailing record id so that both lists have the same length. Only a
					// single extra entry is handled.
					if (this.recordIds.size() > this.listingIds.size()) {
						this.recordIds.removeElementAt(this.recordIds.size() - 1);
					}

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(baos);
					PipeFields index = new PipeFields();
					index.primary = this.listingIds;
					index.secondary = this.recordIds;

					barray = serializeIndex(index);
					indexRecords.addRecord(barray, 0, barray.length);

					try {
						listingRecords.closeRecordStore();
					} catch (RecordStoreNotFoundException ex) {
					} catch (RecordStoreException ex) {
					} catch (Exception ex) {
					}
					try {
						indexRecords.closeRecordStore();
					} catch (RecordStoreNotFoundException ex) {
					} catch (RecordStoreException ex) {
					} catch (Exception ex) {
					}
				}
			}
		} else {
			throw new Exception("RMS Error ER007 - Data size does not match");
		}
	}

	/**
	 * Builds the update URL from the stored version, or from the bundled file's version when none
	 * is stored, then downloads and applies the change list.
	 */
	public final void fetchListingUpdate() throws Exception {
		String version = null, tmpUrl = null;
		version = this.getStoredListingInfo((byte) 0);// version
		if (version.equals("-"))
		{
			tmpUrl = new StringBuffer().append(this.baseUrl).append("/api/listings/getListingUpdate.php?")
					.append("account=").append("YOUR_ACCOUNT_ID").append("&version=").append(this.listingVersion)
			        .toString();
		}
		else
		{
			tmpUrl = new StringBuffer().append(this.baseUrl).append("/api/listings/getListingUpdate.php?")
					.append("account=").append("YOUR_ACCOUNT_ID").append("&version=").append(version)
			        .toString();
		}

		this.downloadListingUpdate(tmpUrl);
	}

	/**
	 * Downloads the whole change list into memory, then walks it. A LISTING tag records the new
	 * version, or aborts with "No update available" when the version equals the current one. CAT
	 * sets the category for the MERCHANT tags that follow, and each MERCHANT goes to applyAction.
	 * A response other than 200 returns without changing anything.
	 */
	private void downloadListingUpdate(String url) throws Exception {
		InputStream idata = null;
		int rc = 0;
		try {
			System.out.println(new StringBuffer().append("url: ").append(url).toString());

			this.connection = (HttpConnection) Connector.open(url);
			this.connection.setRequestProperty("Connection", "close");
		} catch (SecurityException ex) {
			try {
				if (this.connection != null) {
					this.connection.close();
				}
			} catch (Exception exx) {
			}
			throw new Exception("You must allow network connection to be able to download the data. Please restart application and try again");
		} catch (Exception ex) {
			try {
				if (this.connection != null) {
					this.connection.close();
				}
			} catch (Exception exx) {
			}
			throw new Exception("Unable to connect ");
		}
		try {
			this.connection.setRequestMethod("GET");
		} catch (Exception ex) {
			throw new Exception("Unable to connect ");
		}
		try {
			rc = this.connection.getResponseCode();
		} catch (IOException ex) {
			throw new Exception("Unable to connect C");
		}

		try {
			if (rc == HttpConnection.HTTP_OK) {
				idata = this.connection.openInputStream();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int count=0, totalRead = 0, pc = 0, currentMark=0,j=0, contentLength = (int)this.connection.getLength(), array_length;
				// Reads in chunks of a tenth of the declared length, or 128 bytes when the length
				// is not positive. For example, 5000 bytes gives a 500-byte buffer and about ten
				// reads.
				array_length = (contentLength<=0)?128:contentLength/10;
				
				byte[] buffer = null;
				buffer = new byte[array_length];

				while ((count = idata.read(buffer)) > 0)
				{
					baos.write(buffer, 0, count);
							
					totalRead += count;
					// For example, with contentLength 5000 and a 500-byte buffer, after 2500 bytes
					// pc is 50 - 10 = 40 and the mark is 5 of 10. A fully read body reports 90.
					pc = ((totalRead * 100)/contentLength)-10;
					currentMark = (totalRead / array_length);
					j = contentLength / array_length;
					if (this.progressListener != null)
	                 {
	                     this.progressListener.onProgress(pc, currentMark, j);
	                 }					
				}
			
				ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray(), 0, baos.size());
				
				KXmlParser parser = new KXmlParser();
				parser.setInput(bais, "UTF-8");

				String storedVersion = "", currentCategory = "";
				MerchantListing listing = null;

				while (true) {
					int b = parser.next();
					if (b == XmlPullParser.END_DOCUMENT) {
						break;
					}
					if (parser.getEventType() == XmlPullParser.START_TAG) {
						if (parser.getName().toUpperCase().equals("LISTING")) {
							String curListingVersion = parser.getAttributeValue("", "VERSION");
							String curListingDate = parser.getAttributeValue("", "DATE");
							storedVersion = this.getStoredListingInfo((byte) 0);
							// "-" means no version is stored, so the bundled file's version is
							// compared instead. The test is text equality, not a numeric order, so
							// any different version, older or newer, is accepted and written.
							if (storedVersion.equals("-")) {
								storedVersion = this.listingVersion;
							}
							if (!storedVersion.equals(curListingVersion)) {
								// write new listing version info
								this.writeStringRecord(Constants.merchantXmlVersionKey, curListingVersion + "|" + curListingDate);
							} else {
								// Thrown before any merchant is applied; the generic handler below
								// rethrows it with the same message.
								throw new Exception("No update available");
							}
						} else if (parser.getName().equals("CAT")) {
							currentCategory = parser.getAttributeValue("", "NAME");
						} else if (parser.getName().equals("MERCHANT")) {
							long bookDate = this.parseBookDate(parser.getAttributeValue("", "BOOKDATE"));
							int fee = this.parseFee(parser.getAttributeValue("", "FEE"));
							// An absent ACTION attribute yields null here, and the equals call
							// below throws.
							String actionText = parser.getAttributeValue("", "ACTION");
							int i = 1;
							if (actionText.equals("DELETE")) {
								// DELETE passes 0 in the argument after EMAIL, and every other
								// action passes 1.
								i = 0;
							}

							listing = new MerchantListing(parser.getAttributeValue("", "ID"), currentCategory, parser.getAttributeValue("", "SUBCAT"), parser.getAttributeValue("", "LOC"), parser.getAttributeValue("", "NAME"), parser.getAttributeValue("", "DESC"), parser.getAttributeValue("", "ADD"), parser.getAttributeValue("", "PC"), parser.getAttributeValue("", "PHONENO"), parser.getAttributeValue("", "FAX"), parser.getAttributeValue("", "TYPE"), parser.getAttributeValue("", "URL"), parser.getAttributeValue("", "OP"), parser.getAttributeValue("", "LAT"), parser.getAttributeValue("", "LONG"), parser.getAttributeValue("", "EMAIL"), i, fee, parser.getAttributeValue("", "TIER"), bookDate);

							//Apply the action
							this.applyAction(actionText, listing, currentCategory);
						}
					}
				}

			}
		} catch (IOException ex) {
			ex.printStackTrace();
			// The rethrown IOException replaces the original message with a generic one.
			throw new IOException("Unable to retrieve information");
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new Exception(ex.getMessage());
		} finally {
			try {
				if (this.connection != null) {
					this.connection.close();
				}
				if (idata != null) {
					idata.close();
				}
				// Also closes the bundled resource stream if it is still held.
				if (this.resourceStream != null) {
					this.resourceStream.close();
				}
			} catch (IOException ex) {
			}
		}
	}

	/**
	 * Clears listings, loads the group's listing store into it, and returns the distinct
	 * categories of that group sorted by MiscUtils.sortStrings. "Great SG Sale" is inserted at
	 * index 0 when any listing has it. For example, categories B, Great SG Sale, B yield the
	 * sorted [B] with Great SG Sale placed first.
	 */
	public final Vector getCategories(String group) throws Exception {
		MerchantListing listing = null;
		Vector categories = null;
		String srcText = "", categoryName = "";
		boolean exists = false, greatSaleExists = false;
		int i = 0, j = 0;
		try {
			this.listings.removeAllElements();
			this.loadListings(group);
			categories = new Vector();
			for (i = 0; i < this.listings.size(); i++) {
				exists = false;
				listing = (MerchantListing) this.listings.elementAt(i);
				srcText = listing.group;
				if (srcText.equals(group)) {
					categoryName = listing.category;
					// Kept out of the list during the scan, so it is not sorted with the rest and
					// can be inserted first afterwards.
					if (!categoryName.equals("Great SG Sale")) {
						for (j = 0; j < categories.size(); j++) {
							if (((String) categories.elementAt(j)).equals(categoryName)) {
								exists = true;
								break;
							}
						}
					} else {
						greatSaleExists = true;
						exists = true;
					}
					if (!exists) {
						categories.addElement(categoryName);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}

		categories = MiscUtils.sortStrings(categories);
		if (greatSaleExists) {
			categories.insertElementAt("Great SG Sale", 0);
		}

		return categories;
	}

	/**
	 * Appends the active listings without clearing first, so a second call duplicates entries;
	 * getFilteredCategories clears before calling.
	 */
	private void buildFilteredList() throws Exception {
		MerchantListing l = null;
		for (int a = 0; a < this.listings.size(); a++) {
			l = (MerchantListing) this.listings.elementAt(a);
			if (l.active.equals("1")) {
				this.filteredListings.addElement(l);
			}
		}
	}

	/**
	 * Counts listings of group g whose active field is "1", reading listings rather than
	 * filteredListings.
	 */
	public final int countActiveListings(String g) throws Exception {
		MerchantListing l2;
		int count = 0;
		for (int i = 0; i < this.listings.size(); i++) {
			l2 = (MerchantListing) this.listings.elementAt(i);
			if (l2.group.equals(g) && l2.active.equals("1")) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Counts entries of filteredListings in this category, whatever their group; the vector holds
	 * what getFilteredCategories last built. A failure on one element is printed and skipped.
	 */
	public final int countByCategory(String category) throws Exception {
		MerchantListing l = null;
		int count = 0;
		if (this.filteredListings == null) {
			this.buildFilteredList();
		}
		for (int i = 0; i < this.filteredListings.size(); i++) {
			try {
				l = (MerchantListing) this.filteredListings.elementAt(i);
				if (l.category.equals(category)) {
					count++;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return count;
	}

	/**
	 * Works like countByCategory but also requires an exact name match.
	 */
	public final int countByNameAndCategory(String name, String category) throws Exception {
		MerchantListing l = null;
		int count = 0;
		if (this.filteredListings == null) {
			this.buildFilteredList();
		}
		for (int i = 0; i < this.filteredListings.size(); i++) {
			try {
				l = (MerchantListing) this.filteredListings.elementAt(i);
				if ((l.name.equals(name)) && (l.category.equals(category))) {
					count++;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return count;
	}

	/**
	 * Works like getCategories but over active listings only. It reuses whatever listings already
	 * holds and does not reload from RMS.
	 */
	public final Vector getFilteredCategories(String groupName) throws Exception {
		this.filteredListings.removeAllElements();
		this.buildFilteredList();

		Vector categories = new Vector();
		boolean exists = false, greatSaleExists = false;
		int i = 0, j = 0;

		MerchantListing listing = null;
		String srcText = "", categoryName = "";
		for (i = 0; i < this.filteredListings.size(); i++) {
			exists = false;
			listing = (MerchantListing) this.filteredListings.elementAt(i);
			srcText = listing.group;
			if (srcText.equals(groupName)) {
				categoryName = listing.category;
				if (!categoryName.equals("Great SG Sale")) {
					for (j = 0; j < categories.size(); j++) {
						if (((String) categories.elementAt(j)).equals(categoryName)) {
							exists = true;
							break;
						}
					}
				} else {
					greatSaleExists = true;
					exists = true;
				}

				if (!exists) {
					categories.addElement(categoryName);
				}
			}
		}

		categories = MiscUtils.sortStrings(categories);
		if (greatSaleExists) {
			categories.insertElementAt("Great SG Sale", 0);
		}

		return categories;
	}

	/**
	 * m selects the source: 0 scans all listings, and any other value scans the active-only
	 * filteredListings. Returns each name once for the group and category, sorted by
	 * MiscUtils.sortStrings.
	 */
	public final Vector getDistinctNames(String group, String category, int m) throws Exception {
		Vector names = new Vector();
		Vector source = new Vector();
		MerchantListing listing = null;
		int i = 0, j = 0;
		boolean exists = false;
		String name = "";

		source = m == 0 ? this.listings : this.filteredListings;
		for (i = 0; i < source.size(); i++) {
			exists = false;
			listing = (MerchantListing) source.elementAt(i);
			if (listing.group.equals(group) && listing.category.equals(category)) {
				name = listing.name;
				for (j = 0; j < names.size(); j++) {
					if (((String) names.elementAt(j)).equals(name)) {
						exists = true;
						break;
					}
				}

				if (!exists) {
					names.addElement(name);
				}
			}
		}
		names = MiscUtils.sortStrings(names);
		return names;
	}

	/**
	 * Returns the same listing objects held in the source vector, so edits to them show up in
	 * later queries. m has the same meaning as in getDistinctNames.
	 */
	public final Vector getListingsFor(String group, String category, String name, int m) throws Exception {
		Vector listings = new Vector();
		Vector source = new Vector();
		MerchantListing listing = null;
		int i = 0;

		source = m == 0 ? this.listings : this.filteredListings;
		for (i = 0; i < source.size(); i++) {
			listing = (MerchantListing) source.elementAt(i);
			if ((listing.group.equals(group)) && (listing.category.equals(category)) && (listing.name.equals(name))) {
				listings.addElement((MerchantListing) listing);
			}
		}
		return listings;
	}

	/**
	 * Counts listings of group with a non-empty coupon by building the same list as
	 * getCouponListings. An exception stops the scan, and the count so far is returned.
	 */
	public final int countCouponListings(String group) throws Exception {
		Vector couponsListing = new Vector();
		MerchantListing l = null;
		String srcGroup = "";
		try {
			for (int i = 0; i < this.listings.size(); i++) {
				l = (MerchantListing) this.listings.elementAt(i);
				srcGroup = l.group;
				if ((srcGroup.equals(group)) && (l.coupon != null) && (!l.coupon.equals(""))) {
					couponsListing.addElement((MerchantListing) l);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return couponsListing.size();
	}

	/**
	 * Needs an exact match of group, category and name.
	 */
	public final int countMatchingListings(String name, String group, String category) throws Exception {
		int i = 0, count = 0;
		MerchantListing listing = null;
		for (i = 0; i < this.listings.size(); i++) {
			listing = (MerchantListing) this.listings.elementAt(i);
			if ((listing.group.equals(group)))
				if ((listing.category.equals(category)))
					if ((listing.name.equals(name)))
						count++;
		}

		return count;
	}

	/**
	 * Counts listings in category across every group; no name plays a part.
	 */
	public final int countByName(String category) throws Exception {
		int i = 0, count = 0;
		MerchantListing listing = null;
		for (i = 0; i < this.listings.size(); i++) {
			listing = (MerchantListing) this.listings.elementAt(i);
			if (listing.category.equals(category)) {
				count++;
			}
		}

		return count;
	}

	/**
	 * Null and empty coupons are excluded; the test runs on the coupon text as loaded.
	 */
	public final Vector getCouponListings(String group) throws Exception {
		Vector couponsListing = new Vector();
		MerchantListing l = null;
		String srcGroup = "";
		for (int i = 0; i < this.listings.size(); i++) {
			l = (MerchantListing) this.listings.elementAt(i);
			srcGroup = l.group;
			if ((srcGroup.equals(group)) && (l.coupon != null) && (!l.coupon.equals(""))) {
				couponsListing.addElement((MerchantListing) l);
			}
		}
		return couponsListing;
	}

	/**
	 * Returns the first listing that matches all four fields, or null. m chooses listings (0) or
	 * filteredListings.
	 */
	public final MerchantListing findListing(String group, String category, String name, String id, int m) throws Exception {
		Vector source = new Vector();
		MerchantListing listing;

		source = m == 0 ? this.listings : this.filteredListings;
		for (int i = 0; i < source.size(); i++) {
			listing = (MerchantListing) source.elementAt(i);
			if ((listing.group.equals(group)) && (listing.category.equals(category)) && (listing.name.equals(name)) && (listing.id.equals(id)))
				return (MerchantListing) listing;
		}
		return null;
	}

	/**
	 * Record layout: int status, eighteen UTF strings from id to tier, int fee, UTF active, long
	 * bookDate. parseListingRecord and readCouponField read fields back in exactly this order, so
	 * a change must be made in all three. Appending "" turns a null field into the text "null".
	 * Each string must fit writeUTF's 65535-byte encoded limit.
	 */
	private static byte[] serializeListing(MerchantListing l) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		dos.writeInt(l.status);
		dos.writeUTF(l.id + "");
		dos.writeUTF(l.group + "");
		dos.writeUTF(l.category + "");
		dos.writeUTF(l.name + "");
		dos.writeUTF(l.location + "");
		dos.writeUTF(l.description + "");
		dos.writeUTF(l.address + "");
		dos.writeUTF(l.postcode + "");
		dos.writeUTF(l.phone + "");
		dos.writeUTF(l.fax + "");
		dos.writeUTF(l.type + "");
		dos.writeUTF(l.url + "");
		dos.writeUTF(l.hours + "");
		dos.writeUTF(l.latitude + "");
		dos.writeUTF(l.longitude + "");
		dos.writeUTF(l.email + "");
		dos.writeUTF(l.coupon + "");
		dos.writeUTF(l.tier + "");
		dos.writeInt(l.fee);
		dos.writeUTF(l.active + "");
		dos.writeLong(l.bookDate);
		byte[] data = baos.toByteArray();
		return data;
	}

	/**
	 * Decodes one record and adds it to listings only when status is 1. A record whose id reads
	 * "-1" stops after the id and is skipped.
	 */
	private void parseListingRecord(byte[] data) throws Exception {

		MerchantListing l = null;
		DataInputStream bais = new DataInputStream(new ByteArrayInputStream(data));
		l = new MerchantListing();
		l.status = bais.readInt();
		l.id = bais.readUTF() + "";
		if (l.id.compareTo("-1") == 0) {
			return;
		}
		l.group = bais.readUTF() + "";
		l.category = bais.readUTF() + "";
		l.name = bais.readUTF() + "";
		l.location = bais.readUTF() + "";
		l.description = bais.readUTF() + "";
		l.address = bais.readUTF() + "";
		l.postcode = bais.readUTF() + "";
		l.setPhone(bais.readUTF() + "");
		l.fax = bais.readUTF() + "";
		l.type = bais.readUTF() + "";
		l.url = bais.readUTF() + "";
		l.hours = bais.readUTF() + "";
		l.latitude = bais.readUTF() + "";
		l.longitude = bais.readUTF() + "";
		l.email = bais.readUTF() + "";
		l.coupon = bais.readUTF() + "";
		l.tier = bais.readUTF() + "";
		l.fee = bais.readInt();
		l.active = bais.readUTF() + "";
		l.bookDate = bais.readLong();
		if (l.status == 1) {
			this.listings.addElement((MerchantListing) l);
		}
	}

	/**
	 * Appends every status-1 listing in the group's store to listings and returns that same
	 * vector. An empty store raises ER011, which the RecordStoreException handler wraps, so
	 * callers see "RMS Error ER012 -RMS Error ER011 ". RecordStoreNotFoundException and other
	 * non-RMS, non-IO errors are swallowed, and whatever was read is returned.
	 */
	private Vector loadListings(String group) throws Exception {
		RecordStore recordstore;
		byte[] b = null;
		RecordEnumeration re;
		recordstore = null;
		try {
			String storeName = "";
			if (group.equals("Wine & Dine")) {
				storeName = Constants.merchantFoodDbKey;
			} else {
				storeName = Constants.merchantShopDbKey;
			}

			recordstore = RecordStore.openRecordStore(storeName, true);
			if (recordstore.getNumRecords() > 0) {
				re = null;
				try {
					re = recordstore.enumerateRecords(null, null, false);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				while (re.hasNextElement()) {
					b = re.nextRecord();
					parseListingRecord(b);
				}
			} else {
				throw new RecordStoreException("RMS Error ER011 ");
			}
		} catch (RecordStoreNotFoundException ex) {
		} catch (IOException ex) {
			throw new IOException("RMS Error ER011 -" + ex.getMessage());
		} catch (RecordStoreException ex) {
			throw new RecordStoreException("RMS Error ER012 -" + ex.getMessage());
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				recordstore.closeRecordStore();
			} catch (RecordStoreException ex) {
			}
		}

		return this.listings;
	}

	/**
	 * The stored text has the form version|date. type 0 returns the part before the first "|", 1
	 * the part after it, and any other value a two-line summary with the date first. For example,
	 * "4|d" gives "4", "d", or "Last update: d" plus a newline and "Listing version:4".
	 */
	private static String readStoredField(int recordId, RecordStore store, byte type) throws RecordStoreException, IOException, Exception {
		byte[] b = store.getRecord(recordId);
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));
		String r = dis.readUTF();
		if (type == 0) {
			return r.substring(0, r.indexOf("|"));
		} else if (type == 1) {
			return r.substring(r.indexOf("|") + 1);
		} else {
			return new StringBuffer().append("Last update: ")
											.append(r.substring(r.indexOf("|") + 1))
											.append("\n")
											.append("Listing version:")
											.append(r.substring(0, r.indexOf("|")))
										.toString();
		}
	}

	/**
	 * Reads record 1 of the version store. writeStringRecord recreates that store on each write,
	 * and a new store numbers its first record 1. Returns "-" when the store is empty or not
	 * found.
	 */
	public final String getStoredListingInfo(byte n) throws Exception {
		RecordStore recordstore = null;
		try {
			recordstore = RecordStore.openRecordStore(Constants.merchantXmlVersionKey, true);
			System.out.println("   1 "+recordstore.getNumRecords());

			if(recordstore.getNumRecords()>0)
			{
				return readStoredField(1, recordstore, n);
			}
			else
			{
				return "-";
			}
		} catch (RecordStoreNotFoundException ex) {
		} catch (IOException ex) {
			throw new IOException("RMS Error ER017 -" + ex.getMessage());
		} catch (RecordStoreException ex) {
			throw new RecordStoreException("RMS Error ER018 -" + ex.getMessage());
		} finally {
			try {
				recordstore.closeRecordStore();
			} catch (RecordStoreException ex) {
			}
		}
		return "-";
	}

	/**
	 * Maps a listing's id to its RMS record id through the group's index. For example, listingIds
	 * [10, 42] and recordIds [3, 7] give 7 for id 42. Returns -1 when the id is absent or the
	 * index store is empty. A non-numeric id throws NumberFormatException out of this method.
	 */
	private int findRecordId(MerchantListing listing) throws Exception {
		RecordStore rs = null;
		byte[] barray = null;
		int recordId = -1, tmpId = -1;
		try {
			rs = RecordStore.openRecordStore(listing.group.equals("Wine & Dine") ? Constants.foodDbLookupKey : Constants.shopDbLookupKey, true);
			tmpId = Integer.parseInt(listing.id);
			RecordEnumeration indexes = rs.enumerateRecords(null, null, true);
			Vector listingIds = new Vector();
			Vector recordIds = new Vector();
			while (indexes.hasNextElement()) {
				barray = indexes.nextRecord();
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(barray));
				PipeFields index = this.readIndex(barray);
				listingIds = index.primary;
				recordIds = index.secondary;
				try {
					rs.closeRecordStore();
				} catch (RecordStoreException ex) {
				}
			}

			int id;

			// Compared as ints, so an id of "042" in the feed matches a stored 42.
			for (int i = 0; i < listingIds.size(); i++) {
				id = Integer.parseInt(listingIds.elementAt(i).toString());
				if (id == tmpId) {
					recordId = i;
					break;
				}
			}
			if (recordId > -1) {
				recordId = Integer.parseInt(recordIds.elementAt(recordId).toString());
			}
		} catch (RecordStoreNotFoundException ex) {
			throw new IOException("RMS Error ER020A -" + ex.getMessage());
		} catch (IOException ex) {
			throw new IOException("RMS Error ER020 -" + ex.getMessage());
		} catch (RecordStoreException ex) {
			throw new RecordStoreException("RMS Error ER021 -" + ex.getMessage());
		} finally {
			try {
				rs.closeRecordStore();
			} catch (RecordStoreException ex) {
			}
		}
		System.gc();
		return recordId;
	}

	/**
	 * Writes a listing to its group's listing store. When no record id is known, it adds a new
	 * record plus an index entry; otherwise it updates the existing record through updateListing
	 * with action UPDATE.
	 */
	private void storeListing(MerchantListing listing, int recordId) throws RecordStoreException, IOException, Exception {
		RecordStore r1 = null;
		RecordStore r2 = null;
		String indexStoreName = "";
		byte[] b = null;
		RecordEnumeration indexes;
		int recordId_ = -1;

		// 0 looks up an existing record; any other value always adds a new one
		if (recordId == 0) {
			recordId = this.findRecordId(listing);
		} else {
			recordId = -1;
		}
		if (recordId == -1) {
			try {
				if (listing.group.equals("Wine & Dine")) {
					r1 = RecordStore.openRecordStore(Constants.merchantFoodDbKey, true);
					indexStoreName = Constants.foodDbLookupKey;
				} else {
					r1 = RecordStore.openRecordStore(Constants.merchantShopDbKey, true);
					indexStoreName = Constants.shopDbLookupKey;
				}
				r2 = RecordStore.openRecordStore(indexStoreName, true);

				// get record id
				recordId_ = r1.getNextRecordID();
				// create record
				b = serializeListing(listing);
				// add record
				r1.addRecord(b, 0, b.length);
				try {
					r1.closeRecordStore();
				} catch (RecordStoreException e) {
				}


				// Reloads the latest index into the shared lists before appending, so the rebuild
				// by resetCategory keeps every earlier entry.
				indexes = r2.enumerateRecords(null, null, true);
				while (indexes.hasNextElement()) {
					byte[] bb = indexes.nextRecord();
					DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bb));
					PipeFields index = this.readIndex(bb);
					this.listingIds = index.primary;
					this.recordIds = index.secondary;
				}
				try {
					r2.closeRecordStore();
				} catch (RecordStoreException e) {
				}
				this.listingIds.addElement(new Integer(Integer.parseInt(listing.id)));
				this.recordIds.addElement(new Integer(recordId_));


				// Cleared so that resetCategory rewrites the index instead of returning early.
				this.indexLoaded = false;
				this.resetCategory(listing.group);

			} catch (IOException ex) {
				throw new IOException("RMS Error ER023 -" + ex.getMessage());
			} catch (RecordStoreFullException ex) {
				try {
					r1.closeRecordStore();
				} catch (RecordStoreException ex2) {
				}
				try {
					r2.closeRecordStore();
				} catch (RecordStoreException ex2) {
				}
				// resetStores(1) rebuilds the index of the category given by categoryCode, not
				// necessarily this listing's group.
				this.resetStores((byte) 1);
				throw new RecordStoreException("RMS Error ER031 -" + ex.getMessage());
			} catch (RecordStoreException ex) {
				throw new RecordStoreException("RMS Error ER024 -" + ex.getMessage());
			} catch (Exception ex) {
				throw new IOException("RMS Error ER025 -" + ex.getMessage());
			} finally {
				try {
					r1.closeRecordStore();
				} catch (RecordStoreException e) {
				}
				try {
					r2.closeRecordStore();
				} catch (RecordStoreException e) {
				}
			}
		} else {
			this.updateListing(listing, "UPDATE", recordId);
		}

	}

	/**
	 * Reads two UTF strings, the listing-id list and then the record-id list, and passes them to
	 * PipeFields, whose primary and secondary vectors callers use. serializeIndex writes them back
	 * in the same order.
	 */
	private static PipeFields readIndex(byte[] b) throws Exception {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));
		PipeFields index = new PipeFields();
		index.setPrimary(dis.readUTF());
		index.setSecondary(dis.readUTF());
		return index;
	}

	private static byte[] serializeIndex(PipeFields index) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		dos.writeUTF(index.getPrimary());
		dos.writeUTF(index.getSecondary());
		byte[] data = baos.toByteArray();
		return data;
	}

	/**
	 * Decodes the whole record only to return its coupon. Fields are sequential, and coupon is the
	 * seventeenth string, so this must follow serializeListing's order.
	 */
	private static String readCouponField(byte data[]) throws Exception {
		MerchantListing l = null;
		DataInputStream bais = new DataInputStream(new ByteArrayInputStream(data));
		l = new MerchantListing();
		l.status = bais.readInt();
		l.id = bais.readUTF() + "";
		l.group = bais.readUTF() + "";
		l.category = bais.readUTF() + "";
		l.name = bais.readUTF() + "";
		l.location = bais.readUTF() + "";
		l.description = bais.readUTF() + "";
		l.address = bais.readUTF() + "";
		l.postcode = bais.readUTF() + "";
		l.setPhone(bais.readUTF() + "");
		l.fax = bais.readUTF() + "";
		l.type = bais.readUTF() + "";
		l.url = bais.readUTF() + "";
		l.hours = bais.readUTF() + "";
		l.latitude = bais.readUTF() + "";
		l.longitude = bais.readUTF() + "";
		l.email = bais.readUTF() + "";
		l.coupon = bais.readUTF() + "";
		l.tier = bais.readUTF() + "";
		l.fee = bais.readInt();
		l.active = bais.readUTF() + "";
		l.bookDate = bais.readLong();
		return l.coupon;
	}

	/**
	 * Deletes the listing's record from its group's listing store when the index knows the id,
	 * then removes the matching pair from the index and rebuilds it. An unknown id leaves both
	 * stores unchanged.
	 */
	private void deleteListing(MerchantListing listing) throws Exception {
		RecordStore r1 = null;
		int recordId = this.findRecordId(listing);

		try {
			r1 = RecordStore.openRecordStore(listing.group.equals("Wine & Dine") ? Constants.merchantFoodDbKey : Constants.merchantShopDbKey, true);
			if (recordId > -1) {
				r1.deleteRecord(recordId);
			}
		} catch (RecordStoreFullException ex) {
			try {
				r1.closeRecordStore();
			} catch (RecordStoreException ex2) {
			}
			this.resetStores((byte) 1);
			throw new RecordStoreException("RMS Error ER031 -" + ex.getMessage());
		} catch (RecordStoreException ex) {
			throw new RecordStoreException("RMS Error ER028 -" + ex.getMessage());
		} catch (Exception ex) {
			throw new IOException("RMS Error ER029 -" + ex.getMessage());
		} finally {
			try {
				if (r1 != null) {
					r1.closeRecordStore();
				}
			} catch (RecordStoreException ex) {
				throw new RecordStoreException("RMS Error ER027 -" + ex.getMessage());
			}
		}
		if (recordId > -1) {
			// drop the listing from the index too, so a later update or create of its id adds it again
			RecordStore r2 = RecordStore.openRecordStore(listing.group.equals("Wine & Dine") ? Constants.foodDbLookupKey : Constants.shopDbLookupKey, true);
			PipeFields index = this.readIndex(r2.enumerateRecords(null, null, true).nextRecord());
			r2.closeRecordStore();
			// The position is found by record id, compared as text against the vector elements
			// read from the index. The same position is removed from both lists to keep them
			// paired.
			int position = index.secondary.indexOf(String.valueOf(recordId));
			index.primary.removeElementAt(position);
			index.secondary.removeElementAt(position);
			this.listingIds = index.primary;
			this.recordIds = index.secondary;
			this.indexLoaded = false;
			this.resetCategory(listing.group);
		}
	}

	/**
	 * Overwrites an existing listing record in place. id -1 means look it up through the index; if
	 * it is still -1, storeListing adds the listing as new. UPDATE keeps the coupon already
	 * stored, UPDATECOUPON clears it, and any other action stores the coupon the listing carries.
	 */
	public final void updateListing(MerchantListing listing, String action, int id) throws Exception {
		RecordStore r = null;

		if (id == -1) {
			id = this.findRecordId(listing);
		}

		if (id != -1) {
			try {
				r = RecordStore.openRecordStore(listing.group.equals("Wine & Dine") ? Constants.merchantFoodDbKey : Constants.merchantShopDbKey, true);
				if (action.equals("UPDATE")) {
					listing.coupon = readCouponField(r.getRecord(id));
				} else if (action.equals("UPDATECOUPON")) {
					listing.coupon = "";
				}

				// create record
				byte[] b = serializeListing(listing);
				byte[] data = null;
				try {
					data = r.getRecord(id);
				} catch (Exception ex) {
				}
				// The old record's first two fields are read but not kept; setRecord below
				// replaces the whole record.
				DataInputStream bais = new DataInputStream(new ByteArrayInputStream(data));
				bais.readInt();
				bais.readUTF();
				r.setRecord(id, b, 0, b.length);
			} catch (RecordStoreFullException ex) {
				try {
					r.closeRecordStore();
				} catch (RecordStoreException ex2) {
				}
				this.resetStores((byte) 1);
				throw new RecordStoreException("RMS Error ER031 -" + ex.getMessage());
			} catch (RecordStoreException ex) {
				throw new RecordStoreException("RMS Error ER031 -" + ex.getMessage());
			} catch (Exception ex) {
				throw new IOException("RMS Error ER032 -" + ex.getMessage());
			} finally {
				try {
					r.closeRecordStore();
				} catch (RecordStoreException ex) {
					throw new RecordStoreException("RMS Error ER033 -" + ex.getMessage());
				}
			}
		} else {
			storeListing(listing, -1);
		}

	}

	/**
	 * Routes one feed action. CREATE adds, or updates when the id is already indexed. UPDATE and
	 * UPDATECOUPON update, or add when the id is unknown. DELETE removes, and any other action is
	 * ignored.
	 */
	private void applyAction(String action, MerchantListing listing, String currentCategory) throws Exception {
		if (action.equals("CREATE")) {
			storeListing(listing, 0);
		} else if (action.equals("UPDATE")) {
			updateListing(listing, action, -1);
		} else if (action.equals("UPDATECOUPON")) {
			updateListing(listing, action, -1);
		} else if (action.equals("DELETE")) {
			deleteListing(listing);
		}
	}

	/**
	 * Closes the bundled stream and both working stores and nulls each field after closing, so
	 * repeated calls skip what is already closed. Close errors are ignored.
	 */
	public final void closeStores() {
		try {
			if (this.resourceStream != null) {
				this.resourceStream.close();
				this.resourceStream = null;
			}
		} catch (Exception ex) {
		}
		try {
			if (this.recordStore != null) {
				this.recordStore.closeRecordStore();
				this.recordStore = null;
			}
		} catch (Exception ex) {
		}
		try {
			if (this.indexStore != null) {
				this.indexStore.closeRecordStore();
				this.indexStore = null;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Closes the last connection opened by any network method; the field keeps its reference.
	 */
	public final void closeConnection() {
		try {
			if (this.connection != null) {
				this.connection.close();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Fetches the coupon for the listing id and category type and returns the raw response body,
	 * read one byte at a time. A non-200 status or read failure becomes "Unable to connect". The
	 * connection stays in the shared field for closeConnection.
	 */
	public final byte[] downloadCoupon(String id, String category) throws Exception {
		String url = "";
		byte[] barray = null;
		int rc = 0;
		InputStream idata = null;
		ByteArrayOutputStream baos = null;
		url = new StringBuffer().append(this.baseUrl).append("/api/coupons/getCoupon.php?")
								.append("account=").append("YOUR_ACCOUNT_ID").append("&id=").append(id)
								.append("&type=").append(category)
							.toString();

		try {
			this.connection = (HttpConnection) Connector.open(url);
		} catch (SecurityException ex) {
			try {
				if (this.connection != null) {
					this.connection.close();
				}
			} catch (Exception exx) {
			}
			throw new Exception("You must allow network connection to be able to download the data. Please restart application and try again");
		} catch (Exception ex) {
			throw new Exception("Unable to connect");
		}
		try {
			this.connection.setRequestMethod("GET");
		} catch (Exception ex) {
			throw new Exception("Unable to connectr");
		}
		try {
			rc = this.connection.getResponseCode();
		} catch (IOException ex) {
			throw new Exception("Unable to connect");
		}
		try {
			if (rc == HttpConnection.HTTP_OK) {
				idata = this.connection.openInputStream();
				baos = new ByteArrayOutputStream();
				int content = 0;
				while ((content = idata.read()) != -1) {
					baos.write(content);
				}
				barray = baos.toByteArray();
				return barray;
			} else {
				throw new Exception("Unable to connect");
			}
		} catch (IOException ex) {
			throw new Exception("Unable to connect");
		}
	}

	/**
	 * Tells the server the coupon was saved. Only the response code is awaited, the body is never
	 * read, and the connection is left for closeConnection.
	 */
	public final void markCouponSaved(String listingId) throws Exception {
		try {
			System.out.println(new StringBuffer().append(" url: ").append(this.baseUrl).append("/api/coupons/couponSaved.php?")
									.append("account=").append("YOUR_ACCOUNT_ID").append("&id=").append(listingId)
								.toString()
			);
			this.connection = (HttpConnection) Connector.open(new StringBuffer().append(this.baseUrl).append("/api/coupons/couponSaved.php?")
																		.append("account=").append("YOUR_ACCOUNT_ID").append("&id=").append(listingId)
																 .toString()
			);
		} catch (SecurityException ex) {
			try {
				if (this.connection != null) {
					this.connection.close();
				}
			} catch (Exception exx) {
			}
			throw new Exception("You must allow network connection to be able to download the data. Please restart application and try again");
		} catch (Exception ex) {
			throw new Exception("Unable to connect");
		}
		try {
			this.connection.setRequestMethod("GET");
		} catch (Exception ex) {
			throw new Exception("Unable to connectr");
		}
		try {
			this.connection.getResponseCode();
		} catch (IOException ex) {
			throw new Exception("Unable to connect");
		}
	}

	/**
	 * Asks the server how much update data exists past the current version. Returns the size
	 * divided by 1024 with one truncated decimal, or "0" when the size is 0 or the status is not
	 * 200.
	 */
	public final String checkForUpdate() throws Exception {

		InputStream idata = null;
		String version = this.getStoredListingInfo((byte) 0),
				url = null;

		if (version.equals("-"))
		{
			url = new StringBuffer()
						.append(this.baseUrl).append("/api/listings/checkUpdate.php?")
						.append("account=").append("YOUR_ACCOUNT_ID").append("&version=").append(this.listingVersion)
					.toString();

		}
		else
		{
			url = new StringBuffer()
						.append(this.baseUrl).append("/api/listings/checkUpdate.php?")
						.append("account=").append("YOUR_ACCOUNT_ID").append("&version=")
						.append(this.getStoredListingInfo((byte) 0))
			        .toString();
		}


		try {
			System.out.println(new StringBuffer().append("url: ").append(url).toString());
			this.connection = (HttpConnection) Connector.open(url);
			this.connection.setRequestProperty("Connection", "close");
		} catch (SecurityException ex) {
			try {
				if (this.connection != null) {
					this.connection.close();
				}
			} catch (Exception exx) {
			}
			throw new Exception("You must allow network connection to be able to download the data. Please restart application and try again");
		} catch (Exception ex) {
			try {
				if (this.connection != null) {
					this.connection.close();
				}
			} catch (Exception exx) {
			}
			throw new Exception("Unable to connect");
		}
		try {
			this.connection.setRequestMethod("GET");
		} catch (Exception ex) {
			throw new Exception("Unable to connect");
		}

		int rc = 0;
		try {
			rc = this.connection.getResponseCode();
		} catch (IOException ex) {
			throw new Exception("Unable to connect");
		}
		try {
			if (rc == HttpConnection.HTTP_OK) {
				idata = this.connection.openInputStream();
				InputStreamReader reader = new InputStreamReader(idata, "UTF-8");
				KXmlParser parser = new KXmlParser();
				parser.setInput(reader);
				// parse the xml content. Looking for the result size value
				int updates = ListingStore.parseResultSize(parser);
				if (updates == 0) {
					return Integer.toString(updates);
				} else {
					// For example, 2048 gives "2", 2560 gives remainder 512 and 5120/1024 = 5, so
					// "2.5", and 1100 gives remainder 76 and 760/1024 = 0, so "1.0".
					// remainder*10/1024 is at most 9, so the decimal is one digit.
					if ((updates % 1024) == 0) {
						return Integer.toString(updates / 1024);
					} else {
						String j = Integer.toString((updates % 1024) * 10 / 1024);
						return new StringBuffer().append(Integer.toString(updates / 1024))
												.append(".")
												.append(j.charAt(0))
											.toString();
					}
				}
			}
		} catch (IOException ex) {
			throw new IOException("Unable to retrieve information");
		} catch (Exception ex) {
			throw new Exception(ex.getMessage());
		} finally {
			try {
				if (this.connection != null) {
					this.connection.close();
				}
				if (idata != null) {
					idata.close();
				}
			} catch (IOException ex) {
			}
		}
		return "0";

	}

	/**
	 * Steps through events to a result tag, then expects returncode as the very next event and a
	 * size start tag three events later, whose text is returned. Each next() moves one event, so
	 * whitespace text between these tags shifts the positions; getName then returns null on a text
	 * event and the call fails. Returns 0 when the document ends first, and every failure is
	 * rethrown with only its message.
	 */
	private static int parseResultSize(KXmlParser parser) throws Exception {
		try {
			int event;
			String res = "";
			do {
				event = parser.next();
				if ((parser.getEventType() == XmlPullParser.START_TAG)) {
					res = parser.getName().trim().toLowerCase();
					if (res.compareTo("result") == 0) {
						parser.next();
						res = parser.getName().trim().toLowerCase();
						// After returncode, the three next() calls pass its text, its end tag and
						// then reach the size start tag.
						if (res.compareTo("returncode") == 0) {
							parser.next();
							parser.next();
							parser.next();
							res = parser.getName().trim().toLowerCase();
							if (res.compareTo("size") == 0) {
								parser.next();
								return Integer.parseInt(parser.getText());
							}

						}
					}
				}
			} while (event != XmlPullParser.END_DOCUMENT);

		} catch (NumberFormatException ex) {
			throw new Exception(ex.getMessage());
		} catch (XmlPullParserException ex) {
			throw new Exception(ex.getMessage());
		} catch (IOException ex) {
			throw new Exception(ex.getMessage());
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new Exception(ex.getMessage());
		}
		return 0;
	}

	private static boolean readBooleanRecord(int recordId, RecordStore store) throws RecordStoreException, IOException, Exception {
		byte[] b = store.getRecord(recordId);

		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));
		return dis.readBoolean();

	}

	/**
	 * Reads the boolean flag of "Wine & Dine" or "Shopping" from record 1 of that category's flag
	 * store; an empty store gives false. writeFlag recreates the store before adding, so the flag
	 * is record 1.
	 */
	public final boolean hasStoredFlag(String category) throws Exception {
		String srcrms = "";
		boolean hasRecords = false;
		RecordStore recordstore = null;

		try {
			if (category.compareTo("Wine & Dine") == 0) {
				srcrms = Constants.foodLoadDataKey;
				recordstore = RecordStore.openRecordStore(srcrms, true);
			} else if (category.compareTo("Shopping") == 0) {
				srcrms = Constants.shopLoadDataKey;
				recordstore = RecordStore.openRecordStore(srcrms, true);
			}
			byte b = 0;

			if (b < recordstore.getNumRecords()) {
				hasRecords = readBooleanRecord(1, recordstore);
			} else {
				return false;
			}
		} catch (RecordStoreNotFoundException ex) {
		} catch (IOException ex) {
			throw new IOException("RMS Error ER037 -" + ex.getMessage());
		} catch (RecordStoreException ex) {
			throw new RecordStoreException("RMS Error ER038 -" + ex.getMessage());
		} finally {
			try {
				recordstore.closeRecordStore();
			} catch (RecordStoreException ex) {
				throw new RecordStoreException("RMS Error ER039 -" + ex.getMessage());
			}
		}
		return hasRecords;
	}

	private static byte[] serializeBoolean(boolean b) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		dos.writeBoolean(b);
		return baos.toByteArray();
	}

	/**
	 * Replaces the flag of "Wine & Dine" or "Shopping" by deleting its store and adding one record
	 * to a fresh one. For any other category no store is opened, and the write fails.
	 */
	public final void writeFlag(boolean b, String category) throws Exception {
		RecordStore recordstore = null;
		String srcrms = "";

		try {
			if (category.compareTo("Wine & Dine") == 0) {
				RecordStore.deleteRecordStore(Constants.foodLoadDataKey);
			} else if (category.compareTo("Shopping") == 0) {
				RecordStore.deleteRecordStore(Constants.shopLoadDataKey);
			}
		} catch (RecordStoreNotFoundException ex) {
			// nothing to delete yet
		} catch (RecordStoreException ex) {
			throw new RecordStoreException("RMS Error ER040 -" + ex.getMessage());
		}


		try {
			if (category.compareTo("Wine & Dine") == 0) {
				srcrms = Constants.foodLoadDataKey;
				recordstore = RecordStore.openRecordStore(srcrms, true);
			} else if (category.compareTo("Shopping") == 0) {
				srcrms = Constants.shopLoadDataKey;
				recordstore = RecordStore.openRecordStore(srcrms, true);
			}
			// create record
			byte[] bb = serializeBoolean(b);
			// add record
			recordstore.addRecord(bb, 0, bb.length);
		} catch (IOException ex) {
			throw new IOException("RMS Error ER041 -" + ex.getMessage());
		} catch (RecordStoreException ex) {
			throw new RecordStoreException("RMS Error ER042 -" + ex.getMessage());
		} finally {
			try {
				recordstore.closeRecordStore();
			} catch (RecordStoreException ex) {
				throw new RecordStoreException("Error close RMS");
			}
		}
	}

	/**
	 * Turns a date attribute into epoch milliseconds. It reads digits at positions 0-3, 5-6 and
	 * 8-9, so the characters at 4 and 7 can be anything. Null or unparsable input gives
	 * Long.MAX_VALUE. Hour, minute and second come from the shared calendar's creation time, not
	 * midnight.
	 */
	private long parseBookDate(String date) {
		if (date == null) {
			return Long.MAX_VALUE;
		}

		try {
			int y = Integer.parseInt(date.substring(0, 4)),
					m = Integer.parseInt(date.substring(5, 7)),
					d = Integer.parseInt(date.substring(8, 10));

			// Calendar month field is 0 based and parseInt is 1 based...
			if (m > 0) {
				m--;
			}

			this.calendar.set(Calendar.YEAR, y);
			this.calendar.set(Calendar.MONTH, m);
			this.calendar.set(Calendar.DAY_OF_MONTH, d);

			this.date = this.calendar.getTime();

			return this.date.getTime();
		} catch (Exception ex) {
			return Long.MAX_VALUE;
		}
	}

	/**
	 * Linear text search in listingIds, so "042" does not match a stored 42, unlike findRecordId's
	 * integer compare.
	 */
	private boolean containsId(String id) throws Exception {
		String curId = null;

		for (int i = 0; i < this.listingIds.size(); i++) {
			curId = this.listingIds.elementAt(i).toString();
			if (curId.compareTo(id) == 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Null or empty gives 0, and one comma is removed, e.g. "1,250" becomes 1250. A second comma
	 * stays, e.g. "1,000,000" becomes "1000,000", and parseInt, outside the try, throws
	 * NumberFormatException to the caller.
	 */
	private static int parseFee(String fee) {

		try {
			if (fee == null || fee.compareTo("") == 0 || fee.length() == 0) {
				return 0;
			} else {
				if (fee.indexOf(",") > -1) {
					fee = fee.substring(0, fee.indexOf(",")) +
							fee.substring(fee.indexOf(",") + 1);
				}
			}
		} catch (Exception ex) {
			return 0;
		}
		return Integer.parseInt(fee);
	}

	/**
	 * op 0 deletes all six listing, index and flag stores, ignoring each failure. op 1 closes the
	 * open stores and rebuilds the current category's index from listingIds and recordIds,
	 * ignoring failures. Other values do nothing.
	 */
	private void resetStores(byte op) {
		if(op==0) // reset everything
		{
			try{RecordStore.deleteRecordStore(Constants.foodDbLookupKey);} catch(RecordStoreNotFoundException ex1){} catch(RecordStoreException ex2){} catch(Exception ex3){} 
			try{RecordStore.deleteRecordStore(Constants.shopDbLookupKey);} catch(RecordStoreNotFoundException ex1){} catch(RecordStoreException ex2){} catch(Exception ex3){}
			try{RecordStore.deleteRecordStore(Constants.merchantFoodDbKey);} catch(RecordStoreNotFoundException ex1){} catch(RecordStoreException ex2){} catch(Exception ex3){}
			try{RecordStore.deleteRecordStore(Constants.merchantShopDbKey);} catch(RecordStoreNotFoundException ex1){} catch(RecordStoreException ex2){} catch(Exception ex3){}
			try{RecordStore.deleteRecordStore(Constants.foodLoadDataKey);} catch(RecordStoreNotFoundException ex1){} catch(RecordStoreException ex2){} catch(Exception ex3){}
			try{RecordStore.deleteRecordStore(Constants.shopLoadDataKey);} catch(RecordStoreNotFoundException ex1){} catch(RecordStoreException ex2){} catch(Exception ex3){}
		}
		else if(op==1) // reset current category
		{
			// Closing first lets rebuildRecordStores delete the index store, which RMS refuses
			// while the store is open.
			this.closeStores();
			this.indexLoaded = false;
			try
			{
				// categoryCode is set in loadMerchantsResource. Any value other than 201,
				// including the initial 0, selects Shopping.
				if(this.categoryCode == 201)
				{
					this.resetCategory("Wine & Dine");
				}
				else
				{
					this.resetCategory("Shopping");
				}
			}
			catch(Exception ex)
			{
				
			}
			
		}
	}

	/**
	 * Single writeUTF value, read back by readStoredField.
	 */
	private static byte[] encodeString(String value) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		dos.writeUTF(value);
		return baos.toByteArray();
	}

	/**
	 * Stores field as the only record of store rmsstr by deleting the store first, so the fresh
	 * store numbers it 1, which getStoredListingInfo reads. A delete failure other than not-found
	 * raises ER008 without the cause.
	 */
	private void writeStringRecord(String rmsstr, String field) throws Exception {
		RecordStore recordstore = null;


		try
		{
			RecordStore.deleteRecordStore(rmsstr);
		}
		catch(RecordStoreNotFoundException ex)
		{

		}
		catch(RecordStoreException ex1)
		{
			throw new RecordStoreException("RMS Error ER008 -");
		}
		try {
			recordstore = RecordStore.openRecordStore(rmsstr, true);
	        // create record
	        byte[] bb = encodeString(field);
	        // add record
	        recordstore.addRecord(bb, 0, bb.length);
	    }
	    catch(IOException ex){
	        throw new IOException("RMS Error ER009 -"+ex.getMessage());
	    }
	    catch(RecordStoreException ex){
	        throw new RecordStoreException("RMS Error ER010 -");
	    }
	    finally {
	    	try{recordstore.closeRecordStore();} catch (RecordStoreException ex) {}
	    }
	}
}
