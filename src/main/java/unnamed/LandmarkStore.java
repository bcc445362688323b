/*
 * Keeps landmarks as ItemDetails in a Vector and saves or loads them through one MIDP record
 * store, one record per landmark. The field-by-field addLandmark rewrites the category list so
 * that its first comma-separated entry is a normalized default category. Every lookup, listing and
 * removal by category reads only that first entry. Title lookups ignore case and stop at the first
 * match. saveToRecordStore replaces the whole store and loadFromRecordStore reads records back by
 * ID, so the byte layouts of serialize and readLandmark must stay in step.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class LandmarkStore
{
	/**
	 * Publicly writable list whose insertion order is the order used for saving, loading and
	 * search results.
	 */
	public Vector landmarks;
	private static final String rmsName = "LandmarkDB";

    public LandmarkStore() throws Exception
    {
        initLandmarks();
    }

    private void initLandmarks() throws Exception
    {
        landmarks = new Vector();
    }

    public final void addLandmark(String title, String description, String address, String phone, String categories, int x, int y) throws Exception
    {
		String vMyCat = "";
		String vDefCatPrefix = "";
		int addText = 0;

		int start = 0;
		String defaultCat = "";

		if (categories == null) categories = "";
		String categoriesTrimmed = categories.trim();

		// Tests each entry before a comma, trimmed and ignoring case, and stops early once one
		// equals Wine & Dine; start moves past each comma. For "Shopping, Wine & Dine" the loop
		// checks "Shopping", sets start to 9 and ends because no comma follows.
		while (categoriesTrimmed.indexOf(",",start) > 0 && addText == 0) {

			defaultCat = categoriesTrimmed.substring(start,categoriesTrimmed.indexOf(",",start)).trim();

			if (defaultCat.equalsIgnoreCase("Wine & Dine")) {
				addText = 1;
			}

			start = categoriesTrimmed.indexOf(",",start)+1;
		}

		// The text after the last comma, or the whole string when there is no comma, gets the same
		// test; in the example it yields "Wine & Dine".
		if (addText == 0) {
			defaultCat = categoriesTrimmed.substring(start,categoriesTrimmed.length()).trim();

			if (defaultCat.equalsIgnoreCase("Wine & Dine")) {
				addText = 1;
			}
		}

		// With no Wine & Dine entry, the default is the first entry of the untrimmed string, so
		// Wine & Dine takes precedence over whatever entry comes first.
		if (addText == 0) {
			if (categories.indexOf(",",0) > 0) {
				defaultCat = categories.substring(0,categories.indexOf(",",0));
			}
			else {
				defaultCat = categories;
			}
		}

		// Maps the default to its stored prefix: Building and Road become plural, and Food &
		// Beverage is folded into Wine & Dine. The match ignores case, but the prefix always uses
		// the spelling written here.
		if (defaultCat.equalsIgnoreCase("Hotels"))
			vDefCatPrefix = "Hotels"+", ";
		else if (defaultCat.equalsIgnoreCase("Address"))
			vDefCatPrefix = "Address"+", ";
		else if (defaultCat.equalsIgnoreCase("Building"))
			vDefCatPrefix = "Buildings"+", ";
		else if (defaultCat.equalsIgnoreCase("Road"))
			vDefCatPrefix = "Roads"+", ";
		else if (defaultCat.equalsIgnoreCase("Bank & ATM"))
			vDefCatPrefix = "Bank & ATM"+", ";
		else if (defaultCat.equalsIgnoreCase("Community Council"))
			vDefCatPrefix = "Community Council"+", ";
		else if (defaultCat.equalsIgnoreCase("Education"))
			vDefCatPrefix = "Education"+", ";
		else if (defaultCat.equalsIgnoreCase("Entertainment"))
			vDefCatPrefix = "Entertainment"+", ";
		else if (defaultCat.equalsIgnoreCase("Food & Beverage") || defaultCat.equalsIgnoreCase("Wine & Dine"))
			vDefCatPrefix = "Wine & Dine"+", ";
		else if (defaultCat.equalsIgnoreCase("General Services"))
			vDefCatPrefix = "General Services"+", ";
		else if (defaultCat.equalsIgnoreCase("Government"))
			vDefCatPrefix = "Government"+", ";
		else if (defaultCat.equalsIgnoreCase("Hotel & Resorts"))
			vDefCatPrefix = "Hotel & Resorts"+", ";
		else if (defaultCat.equalsIgnoreCase("Medical"))
			vDefCatPrefix = "Medical"+", ";
		else if (defaultCat.equalsIgnoreCase("Petrol"))
			vDefCatPrefix = "Petrol"+", ";
		else if (defaultCat.equalsIgnoreCase("Places of Worship"))
			vDefCatPrefix = "Places of Worship"+", ";
		else if (defaultCat.equalsIgnoreCase("Police & Fire Rescue"))
			vDefCatPrefix = "Police & Fire Rescue"+", ";
		else if (defaultCat.equalsIgnoreCase("Recreation"))
			vDefCatPrefix = "Recreation"+", ";
		else if (defaultCat.equalsIgnoreCase("Residential"))
			vDefCatPrefix = "Residential"+", ";
		else if (defaultCat.equalsIgnoreCase("Shopping"))
			vDefCatPrefix = "Shopping"+", ";
		else if (defaultCat.equalsIgnoreCase("Tourist Information"))
			vDefCatPrefix = "Tourist Information"+", ";
		else if (defaultCat.equalsIgnoreCase("Transport"))
			vDefCatPrefix = "Transport"+", ";
		else if (defaultCat.equalsIgnoreCase("Yellow Pages"))
			vDefCatPrefix = "Yellow Pages"+", ";

		// Unknown categories leave the stored category list empty
		if (vDefCatPrefix.length() > 0)
			vMyCat = vDefCatPrefix + categories;
		System.out.println("add landmark: "+vMyCat);

		// The prefix goes in front of the full original list, so the example is stored as "Wine &
		// Dine, Shopping, Wine & Dine" and a lone "Building" as "Buildings, Building".
		ItemDetails details = new ItemDetails(title, description, address, phone, vMyCat, x, y);

        landmarks.addElement(details);
    }

    /**
     * Adds the object as given, without the category rewriting.
     */
    public final void addLandmark(ItemDetails landmarkDetail)
    {
        landmarks.addElement(landmarkDetail);
    }

	/**
	 * Removes only the first landmark whose title matches ignoring case; setting i past the size
	 * ends the loop so that no shifted element is examined.
	 */
	public final void removeLandmark(String title) throws Exception
	{
		for (int i=0; i<landmarks.size(); i++)
		{
			ItemDetails landmark = (ItemDetails)landmarks.elementAt(i);

			boolean matches = landmark.title.equalsIgnoreCase(title);

			if (matches)
			{
				landmarks.removeElementAt(i);
				i = landmarks.size()+1;
			}
		}
	}

	/**
	 * Returns the first title match ignoring case, or null when nothing matches or the list is
	 * empty.
	 */
	public final ItemDetails findLandmark(String title) throws Exception
	{
		ItemDetails thisLandmarkDetails = null;
		for (int i=0; i<landmarks.size(); i++)
		{
			ItemDetails landmark = (ItemDetails)landmarks.elementAt(i);
			boolean matches = landmark.title.equalsIgnoreCase(title);

			if (matches)
			{
				return landmark;
			}
		}
		return thisLandmarkDetails;
	}

	/**
	 * The default category is the text before the first comma, untrimmed and compared ignoring
	 * case. Titles come back in list order, and the Vector is empty when nothing matches.
	 */
	public final Vector findNamesByCategory(String category) throws Exception
	{
        Vector matchedLandmarks = new Vector();

		for (int i=0; i<landmarks.size(); i++)
		{
			ItemDetails landmark = (ItemDetails)landmarks.elementAt(i);
			String defaultCat = "";
			if (landmark.categories.indexOf(",",0) > 0)
			{
				defaultCat = landmark.categories.substring(0,landmark.categories.indexOf(",",0));
			}
			else
			{
				defaultCat = landmark.categories;
			}

			boolean matches = defaultCat.equalsIgnoreCase(category);

			if (matches)
			{
				matchedLandmarks.addElement(landmark.title);
			}
		}

		return matchedLandmarks;
    }

	/**
	 * Gives the same result as findNamesByCategory by the same steps.
	 */
	public final Vector collectNamesByCategory(String category) throws Exception
	{
        Vector matchedLandmarks = new Vector();

		for (int i=0; i<landmarks.size(); i++)
		{
			ItemDetails landmark = (ItemDetails)landmarks.elementAt(i);
			String defaultCat = "";
			if (landmark.categories.indexOf(",",0) > 0)
			{
				defaultCat = landmark.categories.substring(0,landmark.categories.indexOf(",",0));
			}
			else
			{
				defaultCat = landmark.categories;
			}

			boolean matches = defaultCat.equalsIgnoreCase(category);

			if (matches)
			{
				matchedLandmarks.addElement(landmark.title);
			}
		}

		return matchedLandmarks;
    }

	/**
	 * Returns true as soon as one landmark's default category matches, and false for an empty
	 * list.
	 */
	public final boolean hasCategory(String category) throws Exception
	{
		for (int i=0; i<landmarks.size(); i++)
		{
			ItemDetails landmark = (ItemDetails)landmarks.elementAt(i);
			String defaultCat = "";
			if (landmark.categories.indexOf(",",0) > 0)
			{
				defaultCat = landmark.categories.substring(0,landmark.categories.indexOf(",",0));
			}
			else
			{
				defaultCat = landmark.categories;
			}

			boolean matches = defaultCat.equalsIgnoreCase(category);

			if (matches)
			{
				return true;
			}
		}

		return false;
    }

	/**
	 * Returns each distinct default category once. Because the duplicate check ignores case, the
	 * spelling of the first occurrence is the one kept.
	 */
	public final Vector listCategories() throws Exception
	{
        Vector allCats = new Vector();

		for (int i=0; i<landmarks.size(); i++)
		{
			ItemDetails landmark = (ItemDetails)landmarks.elementAt(i);
			String defaultCat = "";
				try {
				if (landmark.categories.indexOf(",",0) > 0)
				{
					defaultCat = landmark.categories.substring(0,landmark.categories.indexOf(",",0));
				}
				else
				{
					defaultCat = landmark.categories;
				}
			}
			catch (Exception e) { e.printStackTrace(); }
			// If reading the categories throws, for instance on null, the trace is printed and the
			// empty string is listed as that landmark's category.
			boolean addCategory = true;

			for (int j=0; j<allCats.size(); j++)
			{
				String category = (String)allCats.elementAt(j);
				boolean matches = category.equalsIgnoreCase(defaultCat);

				if (matches)
				{
					addCategory = false;
					j = allCats.size()+1;
				}
			}

			if (addCategory) allCats.addElement(defaultCat);
		}

		return allCats;
	}

	/**
	 * Unlike the other category checks, this one trims the default before comparing.
	 */
	public final void removeKeyLandmarks() throws Exception
	{
		for (int i=0; i<landmarks.size(); i++)
		{
			ItemDetails landmark = (ItemDetails)landmarks.elementAt(i);

			String defaultCat = "";
			if (landmark.categories.indexOf(",",0) > 0)
			{
				defaultCat = landmark.categories.substring(0,landmark.categories.indexOf(",",0));
			}
			else
			{
				defaultCat = landmark.categories;
			}

			boolean matches = defaultCat.trim().equalsIgnoreCase("Key Landmarks");

			if (matches)
			{
				landmarks.removeElementAt(i);
				// Stepping back makes sure the element that slid into slot i is also checked.
				i--;
			}
		}
	}

	/**
	 * Writes five UTF strings, two ints and a final UTF string in the fixed order that
	 * readLandmark reads back. The first five text fields turn null into empty strings. writeUTF
	 * throws an IOException for a string over 65535 encoded bytes.
	 */
	private static byte[] serialize(ItemDetails landmarkDet) throws Exception
	{
        ByteArrayOutputStream mainoutputstream = new ByteArrayOutputStream();
        DataOutputStream outputstream = new DataOutputStream(mainoutputstream);

		String title_copy = (landmarkDet.title==null) ? "" : landmarkDet.title;
		String description_copy = (landmarkDet.description==null) ? "" : landmarkDet.description;
		String address_copy = (landmarkDet.address==null) ? "" : landmarkDet.address;
		String phone_copy = (landmarkDet.phone==null) ? "" : landmarkDet.phone;
		String categories_copy = (landmarkDet.categories==null) ? "" : landmarkDet.categories;

		outputstream.writeUTF(title_copy);
        outputstream.writeUTF(description_copy);
        outputstream.writeUTF(address_copy);
        outputstream.writeUTF(phone_copy);
        outputstream.writeUTF(categories_copy);
        outputstream.writeInt(landmarkDet.x);
        outputstream.writeInt(landmarkDet.y);
		outputstream.writeUTF(landmarkDet.imageData);

        byte bytearray[] = mainoutputstream.toByteArray();

        return bytearray;
	}

	public final void saveToRecordStore() throws Exception
	{
        RecordStore mainrecordstore = null;
		// serialize first: a landmark that can't be written leaves the stored ones
		Vector records = new Vector();
		try {
			for(int i=0; i<landmarks.size(); i++)
				records.addElement(serialize((ItemDetails)landmarks.elementAt(i)));
		}
		catch(IOException ioexception) {throw new IOException("Error RMS");}
		// Deleting the old store makes the saved set replace it rather than add to it; a store
		// that does not exist yet is not an error.
		try {
			RecordStore.deleteRecordStore(rmsName);
		} catch(RecordStoreNotFoundException ex) {
			// nothing to delete yet
		} catch(RecordStoreException ex) {
			throw new RecordStoreException("Error RMS");
		}

        try
        {
            // A freshly created store numbers records from 1 in the order they are added, which
            // loadFromRecordStore relies on.
            mainrecordstore = RecordStore.openRecordStore(rmsName, true);

            for(int i=0; i<records.size(); i++)
            {
				byte record[] = (byte[])records.elementAt(i);

				mainrecordstore.addRecord(record, 0, record.length);
            }
        }
		catch(RecordStoreException recordstoreexception) {throw new RecordStoreException("Error RMS");}
        finally
        {
            try{mainrecordstore.closeRecordStore();}catch(RecordStoreException recordstoreexception){throw new RecordStoreException("Error RMS");}
        }
	}

	/**
	 * i is a record ID starting at 1. The reads must match serialize field for field, or every
	 * later field is misread.
	 */
	private static ItemDetails readLandmark(int i, RecordStore mainrecordstore) throws RecordStoreException, IOException, Exception
	{
		byte record[] = mainrecordstore.getRecord(i);
		DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(record));

        ItemDetails landmark = new ItemDetails();
        landmark.title = datainputstream.readUTF();
        landmark.description = datainputstream.readUTF();
        landmark.address = datainputstream.readUTF();
        landmark.phone = datainputstream.readUTF();
        landmark.categories = datainputstream.readUTF();
        landmark.x = datainputstream.readInt();
        landmark.y = datainputstream.readInt();
		landmark.imageData = datainputstream.readUTF();

		return landmark;
	}

	/**
	 * Appends to the current list without clearing it, so calling it twice duplicates every
	 * landmark. Opening with create set means a first run finds zero records instead of failing.
	 */
	public final void loadFromRecordStore() throws Exception
	{
        RecordStore mainrecordstore = null;
		ItemDetails landmark = new ItemDetails();
        try
        {
            mainrecordstore = RecordStore.openRecordStore(rmsName, true);

            // Reads IDs 1 through the record count, which assumes the contiguous IDs that
            // saveToRecordStore writes.
            for(int i=0; i<mainrecordstore.getNumRecords(); i++)
            {
        		landmark = readLandmark(i+1,mainrecordstore);
        		landmarks.addElement(landmark);
    		}
        }
		catch(IOException ioexception) {throw new IOException("Error RMS");}
		catch(RecordStoreException recordstoreexception) {throw new RecordStoreException("Error RMS");}
        finally
        {
            // A close failure is rethrown with the same generic message as a read failure.
            try{mainrecordstore.closeRecordStore();}catch(RecordStoreException recordstoreexception){throw new RecordStoreException("Error RMS");}
        }
	}


}
