/*
 * Wraps one MIDP record store that holds a single UTF-encoded string. The constructor opens or
 * creates the store and ignores errors, so store stays null if that fails or if the no-argument
 * constructor is used. saveString and deleteIfEmpty both close the store; after that,
 * getRecordCount returns -1 and readString throws until a new instance opens it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class StringRecordStore
{
	private RecordStore store;

	public StringRecordStore() {}

	public StringRecordStore(String recordStoreName)
	{
		openStore(recordStoreName);
	}

	private void openStore(String recordStoreName)
	{
		try { store = RecordStore.openRecordStore(recordStoreName, true); }
		catch(Exception exception) { }
	}

	public final synchronized int getRecordCount()
	{
		// -1 signals any failure, including a null or closed store.
		int result = -1;
		try { result = store.getNumRecords(); }
		catch(Exception exception) { }
		return result;
	}

	public final void saveString(String string) throws Exception
	{
		try
		{
			// Encode first: a string that can't be written leaves the stored one
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(baos);

			dataOutputStream.writeUTF(string);

			byte[] byteArray = baos.toByteArray();

			// Delete and reopen the RecordStore. This overwrites the existing one
			if(store.getNumRecords() >= 0)
			{
				String recordStoreName = store.getName();
				store.closeRecordStore();
				RecordStore.deleteRecordStore(recordStoreName);
				store = RecordStore.openRecordStore(recordStoreName, true);
			}
			else
				store.closeRecordStore();

			store.addRecord(byteArray, 0, byteArray.length);
		}
		catch(RecordStoreNotFoundException ex)  { throw new Exception(ex.getMessage()); }
		catch(RecordStoreException ex)          { ex.printStackTrace(); throw new Exception(ex.getMessage()); }
        catch(Exception ex)  { ex.printStackTrace(); throw ex; }
        finally
		{
			try { store.closeRecordStore(); }
			catch(RecordStoreException ex) { throw new Exception(ex.getMessage()); }
		}
	}

	/**
	 * Deletes the store only when it has zero records, closes it in either case and ignores any
	 * error.
	 */
	public final void deleteIfEmpty()
	{
		try
		{
			if(store.getNumRecords() == 0)
			{
				String recordStoreName = store.getName();
				store.closeRecordStore();

				RecordStore.deleteRecordStore(recordStoreName);
			}
			else
				store.closeRecordStore();
		}
		catch(Exception ex) {}
	}

	/**
	 * recordNumber is a record ID starting at 1, and the store must still be open.
	 */
	public final String readString(int recordNumber) throws RecordStoreException, IOException, Exception
	{
		byte byteArray[] = store.getRecord(recordNumber);

		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteArray);
		DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);

		String string = dataInputStream.readUTF();

		return string;
	}

}
