/*
 * Keeps string settings in a table and persists them as a single record in a record store named
 * "Store_" plus the store name. create makes one shared instance and loads the record at once;
 * later create calls return that instance, whatever arguments they pass. Reads fall back to the
 * MIDlet's application properties and cache what they find. Typed getters parse the strings and
 * return the default when a value is absent or unparsable. put and remove only mark the table
 * dirty; save writes the whole table back when it is dirty or forced.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class SettingsStore
{
	private static SettingsStore instance = null;
	private boolean dirty = false;
	private MIDlet midlet = null;
	private Hashtable props = new Hashtable();
	
	public String storeName;

	public static synchronized SettingsStore create(MIDlet midlet, String storeName) throws IOException, RecordStoreException
	{
		if (instance == null)
		{
			instance = new SettingsStore(midlet, storeName);
		}

		return instance;
	}

	public static SettingsStore getInstance()
	{
		return instance;
	}

	private SettingsStore(MIDlet midlet, String storeName) throws IOException, RecordStoreException
	{
		this.midlet = midlet;
		this.storeName = storeName;
		load();
	}

	// Looks up a stored value, falling back to the MIDlet's application properties
	private synchronized String getProperty(String s)
	{
		String value = (String) props.get(s);

		if (value == null && midlet != null)
		{
			value = midlet.getAppProperty(s);

			// Cached without setting dirty, yet written out by the next save that does run.
			if (value != null)
				props.put(s, value);
		}

		return value;
	}

	public boolean getBoolean(String s, boolean def)
	{
		String value = getProperty(s);

		if (value != null)
		{
			// Only "true" or "1" count as true; any other stored text, such as "yes", gives false
			// rather than def.
			return (value.equals("true") || value.equals("1"));
		}

		return def;
	}

	public int getInt(String s, int def)
	{
		String value = getProperty(s);

		if (value != null)
		{
			try
			{
				// Text such as "12a" throws, and the method falls through to def.
				return Integer.parseInt(value);
			}
			catch (NumberFormatException ex)
			{
			}
		}

		return def;
	}

	public String getString(String s, String def)
	{
		String value = getProperty(s);
		return (value != null ? value : def);
	}

	public synchronized void reset()
	{
		try
		{
			// Deleting the store and reloading recreates it with an empty record, so settings fall
			// back to application properties or defaults. Failures are ignored.
			RecordStore.deleteRecordStore("Store_" + storeName);
			load();
		}
		catch (Exception e)
		{
		}
	}

	private synchronized void load() throws IOException, RecordStoreException
	{
		RecordStore recordStore = null;
		ByteArrayInputStream byteArrayInputStream = null;
		DataInputStream dataInputStream = null;

		dirty = false;

		props.clear();

		try
		{
			recordStore = RecordStore.openRecordStore("Store_" + storeName, true);

			if (recordStore.getNumRecords() == 0)
			{
				// Creates record 1 with no data, so that save can later overwrite it with
				// setRecord(1, ...).
				recordStore.addRecord(new byte[1], 0, 0);
			}
			else
			{
				byte[] data = recordStore.getRecord(1);

				if (data != null)
				{
					byteArrayInputStream = new ByteArrayInputStream(data);
					dataInputStream = new DataInputStream(byteArrayInputStream);

					// record layout: entry count, then key/value pairs
					for (int len = dataInputStream.readInt(); len-- > 0;)
					{
						String key = dataInputStream.readUTF();
						String value = dataInputStream.readUTF();

						props.put(key, value);
					}
				}
			}
		}
		finally
		{
			if (dataInputStream != null)
			{
				try
				{
					dataInputStream.close();
				}
				catch (Exception e)
				{
				}
			}

			if (recordStore != null)
			{
				try
				{
					recordStore.closeRecordStore();
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	public synchronized void save(boolean force)
	{
		if (!dirty && !force)
		{
			return;
		}

		RecordStore recordStore = null;
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

		try
		{
			// Same layout that load reads: an int entry count, then a UTF key and a UTF value for
			// each entry.
			dataOutputStream.writeInt(props.size());

			Enumeration keys = props.keys();

			while (keys.hasMoreElements())
			{
				String key = (String) keys.nextElement();

				String value = props.get(key).toString();

				dataOutputStream.writeUTF(key);
				dataOutputStream.writeUTF(value);
			}

			byte[] data = byteArrayOutputStream.toByteArray();

			// Opened without create, so if the store is missing the exception is swallowed and
			// dirty stays true.
			recordStore = RecordStore.openRecordStore("Store_" + storeName, false);
			recordStore.setRecord(1, data, 0, data.length);

			dirty = false;
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				dataOutputStream.close();
			}
			catch (Exception e)
			{
			}

			if (recordStore != null)
			{
				try
				{
					recordStore.closeRecordStore();
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	public void putBoolean(String key, boolean value)
	{
		put(key, value ? "true" : "false");
	}

	public void putInt(String key, int value)
	{
		put(key, Integer.toString(value));
	}

	public synchronized void remove(String key)
	{
		if (key == null)
			return;

		if (props.remove(key) != null)
		{
			dirty = true;
		}
	}

	public synchronized boolean put(String key, String value)
	{
		if (key == null)
			return false;

		String current = (String) props.get(key);

		// Putting an equal value again returns false and leaves dirty as it was; a null value
		// makes Hashtable.put throw.
		if (current == null || !current.equals(value))
		{
			props.put(key, value);
			dirty = true;
			return true;
		}

		return false;
	}

	public Hashtable getAll()
	{
		// Returns the table itself, so direct changes to it bypass the dirty flag.
		return props;
	}
}
