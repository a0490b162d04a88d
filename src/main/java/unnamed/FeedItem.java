package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * One topic of an RSS feed. In the feed's record store (RssFeedWidget.saveItems) record 1 holds
 * the feed info, then item number index takes record recordId() for its data (toBytes) and the
 * record after it for its description.
 */
public class FeedItem
{
    public String link = null;
    public String title = null;
    public String linkMd5 = null;
    public String pubDate = null;
    public String description = "";
    public int seen = 0;
    public int index = 0;

    public int recordId()
    {
        return 2 + index * 2;
    }

    /**
     * Everything but the description and the index; null strings are written as "".
     */
    public byte[] toBytes()
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            out.writeUTF(link == null ? "" : link);
            out.writeUTF(title == null ? "" : title);
            out.writeUTF(linkMd5 == null ? "" : linkMd5);
            out.writeUTF(pubDate == null ? "" : pubDate);
            out.writeInt(seen);
            out.close();
        }
        catch (IOException e)
        {
        }
        return bytes.toByteArray();
    }

    public void fromBytes(byte[] data)
    {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try
        {
            link = in.readUTF();
            title = in.readUTF();
            linkMd5 = in.readUTF();
            pubDate = in.readUTF();
            seen = in.readInt();
            in.close();
        }
        catch (IOException e)
        {
            AppUtil.logMessage("Bad RSS item record: " + e);
        }
    }

    /**
     * This item's stored data in the feed's record store, or null when there is none.
     */
    public byte[] loadBytes(String feedUrl)
    {
        return loadRecord(feedUrl, recordId());
    }

    public String loadDescription(String feedUrl)
    {
        byte[] data = loadRecord(feedUrl, recordId() + 1);
        return data == null ? "" : new String(data);
    }

    private static byte[] loadRecord(String feedUrl, int id)
    {
        byte[] data = null;
        try
        {
            RecordStore rs = RecordStore.openRecordStore(RssFeedWidget.recordStoreName(feedUrl), false);
            try
            {
                data = rs.getRecord(id);
            }
            finally
            {
                rs.closeRecordStore();
            }
        }
        catch (RecordStoreException e)
        {
        }
        return data;
    }
}
