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

    public final void addLandmark(String title, String subtitle, String category, String source, String language, int width, int height) throws Exception
    {
		String vMyCat = "";
		String vDefCatPrefix = "";
		int addText = 0;

		int pI1 = 0;
		String defaultCat = "";

		if (language == null) language = "";
		String langTrimmed = language.trim();

		while (langTrimmed.indexOf(",",pI1) > 0 && addText == 0) {

			defaultCat = langTrimmed.substring(pI1,langTrimmed.indexOf(",",pI1)).trim();

			if (defaultCat.equalsIgnoreCase("Wine & Dine")) {
				addText = 1;
			}

			pI1 = langTrimmed.indexOf(",",pI1)+1;
		}

		if (addText == 0) {
			defaultCat = langTrimmed.substring(pI1,langTrimmed.length()).trim();

			if (defaultCat.equalsIgnoreCase("Wine & Dine")) {
				addText = 1;
			}
		}

		if (addText == 0) {
			if (language.indexOf(",",0) > 0) {
				defaultCat = language.substring(0,language.indexOf(",",0));
			}
			else {
				defaultCat = language;
			}
		}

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
			vMyCat = vDefCatPrefix + language;
		System.out.println("add landmark: "+vMyCat);

		ItemDetails details = new ItemDetails(title, subtitle, category, source, vMyCat, width, height);

        landmarks.addElement(details);
    }

    public final void addLandmark(ItemDetails landmarkDetail)
    {
        landmarks.addElement(landmarkDetail);
    }

	public final void removeLandmark(String title) throws Exception
	{
		for (int mC=0; mC<landmarks.size(); mC++)
		{
			ItemDetails local_test_1 = (ItemDetails)landmarks.elementAt(mC);

			boolean test_1 = local_test_1.title.equalsIgnoreCase(title);

			if (test_1)
			{
				landmarks.removeElementAt(mC);
				mC = landmarks.size()+1;
			}
		}
	}

	public final ItemDetails findLandmark(String title) throws Exception
	{
		ItemDetails thisLandmarkDetails = null;
		for (int mC=0; mC<landmarks.size(); mC++)
		{
			ItemDetails local_test_1 = (ItemDetails)landmarks.elementAt(mC);
			boolean test_1 = local_test_1.title.equalsIgnoreCase(title);

			if (test_1)
			{
				return local_test_1;
			}
		}
		return thisLandmarkDetails;
	}

	public final Vector findNamesByCategory(String methodCategory) throws Exception
	{
        Vector matchedLandmarks = new Vector();

		for (int mC=0; mC<landmarks.size(); mC++)
		{
			ItemDetails local_test_1 = (ItemDetails)landmarks.elementAt(mC);
			String defaultCat = "";
			if (local_test_1.language.indexOf(",",0) > 0)
			{
				defaultCat = local_test_1.language.substring(0,local_test_1.language.indexOf(",",0));
			}
			else
			{
				defaultCat = local_test_1.language;
			}

			boolean test_1 = defaultCat.equalsIgnoreCase(methodCategory);

			if (test_1)
			{
				matchedLandmarks.addElement(local_test_1.title);
			}
		}

		return matchedLandmarks;
    }

	public final Vector collectNamesByCategory(String methodCategory) throws Exception
	{
        Vector matchedLandmarks = new Vector();

		for (int mC=0; mC<landmarks.size(); mC++)
		{
			ItemDetails local_test_1 = (ItemDetails)landmarks.elementAt(mC);
			String defaultCat = "";
			if (local_test_1.language.indexOf(",",0) > 0)
			{
				defaultCat = local_test_1.language.substring(0,local_test_1.language.indexOf(",",0));
			}
			else
			{
				defaultCat = local_test_1.language;
			}

			boolean test_1 = defaultCat.equalsIgnoreCase(methodCategory);

			if (test_1)
			{
				matchedLandmarks.addElement(local_test_1.title);
			}
		}

		return matchedLandmarks;
    }

	public final boolean hasCategory(String methodCategory) throws Exception
	{
		for (int mC=0; mC<landmarks.size(); mC++)
		{
			ItemDetails local_test_1 = (ItemDetails)landmarks.elementAt(mC);
			String defaultCat = "";
			if (local_test_1.language.indexOf(",",0) > 0)
			{
				defaultCat = local_test_1.language.substring(0,local_test_1.language.indexOf(",",0));
			}
			else
			{
				defaultCat = local_test_1.language;
			}

			boolean test_1 = defaultCat.equalsIgnoreCase(methodCategory);

			if (test_1)
			{
				return true;
			}
		}

		return false;
    }

	public final Vector listCategories() throws Exception
	{
        Vector allCats = new Vector();

		for (int mC=0; mC<landmarks.size(); mC++)
		{
			ItemDetails local_test_1 = (ItemDetails)landmarks.elementAt(mC);
			String defaultCat = "";
				try {
				if (local_test_1.language.indexOf(",",0) > 0)
				{
					defaultCat = local_test_1.language.substring(0,local_test_1.language.indexOf(",",0));
				}
				else
				{
					defaultCat = local_test_1.language;
				}
			}
			catch (Exception e) { e.printStackTrace(); }
			boolean addCategory = true;

			for (int acC=0; acC<allCats.size(); acC++)
			{
				String combL_test_1 = (String)allCats.elementAt(acC);
				boolean test_1 = combL_test_1.equalsIgnoreCase(defaultCat);

				if (test_1)
				{
					addCategory = false;
					acC = allCats.size()+1;
				}
			}

			if (addCategory) allCats.addElement(defaultCat);
		}

		return allCats;
	}

	public final void removeKeyLandmarks() throws Exception
	{
		for (int mC=0; mC<landmarks.size(); mC++)
		{
			ItemDetails local_test_1 = (ItemDetails)landmarks.elementAt(mC);

			String defaultCat = "";
			if (local_test_1.language.indexOf(",",0) > 0)
			{
				defaultCat = local_test_1.language.substring(0,local_test_1.language.indexOf(",",0));
			}
			else
			{
				defaultCat = local_test_1.language;
			}

			boolean test_1 = defaultCat.trim().equalsIgnoreCase("Key Landmarks");

			if (test_1)
			{
				landmarks.removeElementAt(mC);
				mC--;
			}
		}
	}

	private static byte[] serialize(ItemDetails landmarkDet) throws Exception
	{
        ByteArrayOutputStream mainoutputstream = new ByteArrayOutputStream();
        DataOutputStream outputstream = new DataOutputStream(mainoutputstream);

		String title_copy = (landmarkDet.title==null) ? "" : landmarkDet.title;
		String subtitle_copy = (landmarkDet.subtitle==null) ? "" : landmarkDet.subtitle;
		String category_copy = (landmarkDet.category==null) ? "" : landmarkDet.category;
		String source_copy = (landmarkDet.source==null) ? "" : landmarkDet.source;
		String language_copy = (landmarkDet.language==null) ? "" : landmarkDet.language;

		outputstream.writeUTF(title_copy);
        outputstream.writeUTF(subtitle_copy);
        outputstream.writeUTF(category_copy);
        outputstream.writeUTF(source_copy);
        outputstream.writeUTF(language_copy);
        outputstream.writeInt(landmarkDet.width);
        outputstream.writeInt(landmarkDet.height);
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
			for(int mC=0; mC<landmarks.size(); mC++)
				records.addElement(serialize((ItemDetails)landmarks.elementAt(mC)));
		}
		catch(IOException ioexception) {throw new IOException("Error RMS");}
		try {
			RecordStore.deleteRecordStore(rmsName);
		} catch(RecordStoreNotFoundException ex) {
			// nothing to delete yet
		} catch(RecordStoreException ex) {
			throw new RecordStoreException("Error RMS");
		}

        try
        {
            mainrecordstore = RecordStore.openRecordStore(rmsName, true);

            for(int mC=0; mC<records.size(); mC++)
            {
				byte abyte0[] = (byte[])records.elementAt(mC);

				mainrecordstore.addRecord(abyte0, 0, abyte0.length);
            }
        }
		catch(RecordStoreException recordstoreexception) {throw new RecordStoreException("Error RMS");}
        finally
        {
            try{mainrecordstore.closeRecordStore();}catch(RecordStoreException recordstoreexception){throw new RecordStoreException("Error RMS");}
        }
	}

	private static ItemDetails readLandmark(int i, RecordStore mainrecordstore) throws RecordStoreException, IOException, Exception
	{
		byte abyte0[] = mainrecordstore.getRecord(i);
		DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(abyte0));

        ItemDetails merchantdetail = new ItemDetails();
        merchantdetail.title = datainputstream.readUTF();
        merchantdetail.subtitle = datainputstream.readUTF();
        merchantdetail.category = datainputstream.readUTF();
        merchantdetail.source = datainputstream.readUTF();
        merchantdetail.language = datainputstream.readUTF();
        merchantdetail.width = datainputstream.readInt();
        merchantdetail.height = datainputstream.readInt();
		merchantdetail.imageData = datainputstream.readUTF();

		return merchantdetail;
	}

	public final void loadFromRecordStore() throws Exception
	{
        RecordStore mainrecordstore = null;
		ItemDetails merchantdetail = new ItemDetails();
        try
        {
            mainrecordstore = RecordStore.openRecordStore(rmsName, true);

            for(int i=0; i<mainrecordstore.getNumRecords(); i++)
            {
        		merchantdetail = readLandmark(i+1,mainrecordstore);
        		landmarks.addElement(merchantdetail);
    		}
        }
		catch(IOException ioexception) {throw new IOException("Error RMS");}
		catch(RecordStoreException recordstoreexception) {throw new RecordStoreException("Error RMS");}
        finally
        {
            try{mainrecordstore.closeRecordStore();}catch(RecordStoreException recordstoreexception){throw new RecordStoreException("Error RMS");}
        }
	}


}
