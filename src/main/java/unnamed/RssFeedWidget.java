/*
 * Shows an RSS or Atom feed as a widget. The feed is fetched either directly or, when the user is
 * logged in and the proxy is enabled, through a proxy that is sent the user's credentials and each
 * item's seen state. Responses are pull-parsed into FeedItem objects and merged with the copy kept
 * in a per-feed RecordStore. The merged items are saved again, and the widget renders HTML for
 * either the topic list or a single item. A static registry of all widgets gives each feed its
 * index, which is used in link codes and for moving between feeds. Typically
 * applyAttribute("feed") loads the stored copy or starts fetchFeed; the fetch callback parses or
 * falls back to storage and then calls notifyFeedLoaded.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RssFeedWidget extends HtmlView implements ElementListener
{
    /**
     * These localized error texts are evaluated once, when the class is initialized, and are later
     * stored in errorMessage.
     */
    public static final String ERROR_NOT_FOUND = Localizer.getLine(49);
    public static final String ERROR_SERVER_UNAVAILABLE = Localizer.getLine(50);
    public static final String ERROR_FORBIDDEN = Localizer.getLine(51);
    public static final String ERROR_GENERIC = Localizer.getLine(52);
    public static final String ERROR_PARSE = Localizer.getLine(53);
    public static final String ERROR_TIMEOUT = Localizer.getLine(54);
    public static final String ERROR_NETWORK = Localizer.getLine(55);
    public static final String ERROR_INVALID_URL = Localizer.getLine(56);
    public static final String ERROR_NO_DATA = Localizer.getLine(57);

    /**
     * Every constructed widget is appended here. A widget's position in this shared vector is its
     * feed index in link codes such as "2#5" and in previous/next feed navigation.
     */
    private static Vector feedRegistry = new Vector();

    /**
     * Refreshed in fetchFeed from the canvas user id. Together with useProxy it selects both the
     * request form and the parse format ("patch format").
     */
    public boolean isLoggedIn = false;
    public boolean useProxy = true;

    /**
     * Caps how many items parseFeed keeps; items after this count are dropped.
     */
    public int maxTopics = 20;
    public String feedUrl = "";
    public String errorMessage = null;
    public String imageUrl = "";
    /**
     * Channel image set by handle. When it is null, showItem falls back to the inherited icon.
     */
    public Image image = null;
    /**
     * True while a single item is shown; the right soft key then returns to the list instead of
     * closing.
     */
    public boolean showingItem = false;
    public boolean navLeftRight = true;

    /**
     * Kept so that refresh can redraw the same item.
     */
    public int currentIndex = 0;
    public int titleFontSize = Font.SIZE_SMALL;
    public int titleAlignment = 0;
    public int unreadFontColor = 0xffffff;
    public int unreadBgColor = 0xff7700;
    public int topicFontColor = 0x000000;
    public int topicVisitedColor = 0x888888;
    public int descFontColor = 0x000000;
    public int descBgColor = 0xffffff;
    public int descBgGradient = 0xffffff;

    /**
     * Items in document order. A vector position equals the item's index and the number in its
     * link code. Descriptions are nulled after saving and read back from the store when needed.
     */
    public Vector items = new Vector();

    public RssFeedWidget()
    {
        // Starts hidden; applyAttribute("visible") later binds it to the canvas.
        visible = false;
        feedRegistry.addElement(this);
    }

    public void init()
    {
        // Removing this widget shifts the registry index of every later feed down by one. The
        // store deleted is the one named from the current feedUrl.
        feedRegistry.removeElement(this);
        deleteStore();
        super.init();
    }

    public static void close()
    {
        // Replaces the registry with a new empty vector. Widgets created afterwards are numbered
        // from 0, and earlier widgets are no longer found by findFeedByUrl or by index.
        feedRegistry = new Vector();
    }

    private RssFeedWidget findFeedByUrl(String url)
    {
        // The caller passes an already URL-encoded url, because each feedUrl is encoded before the
        // comparison. The first match is returned, or null when none matches.
        for (Enumeration e = feedRegistry.elements(); e.hasMoreElements();)
        {
            RssFeedWidget feed = (RssFeedWidget) e.nextElement();
            if (AppUtil.urlEncode(feed.feedUrl).equals(url)) return feed;
        }
        return null;
    }

    private String buildChannelJson()
    {
        // Builds the channel fragment without outer braces; fetchFeed wraps it. For feed "u" with
        // items A (seen) and B the result is
        // "channel":[{"id":"u","last_seen_id":"A","item":[{"id":"A","status":"seen"},{"id":"B"}]}]
        // (with URL-encoded values). With no items it ends right after the id.
        String b = "\"channel\":[{\"id\":\"" + AppUtil.urlEncode(this.feedUrl) + "\"";
        if (this.items.size() > 0)
        {
            // last_seen_id is always the link of the first item currently held.
            b += ",\"last_seen_id\":\"" + AppUtil.urlEncode(((FeedItem) this.items.elementAt(0)).link) + "\"," + "\"item\":[";
            int i = 0;
            for (Enumeration e = this.items.elements(); e.hasMoreElements(); ++i)
            {
                FeedItem item = (FeedItem) e.nextElement();
                // Adds a comma before every element except the first, so the array stays valid.
                if (i > 0) b += ",";
                b += "{\"id\":\"" + AppUtil.urlEncode(item.link) + "\"";
                if (item.seen == 1)
                    b += ",\"status\":\"seen\"";
                b += "}";
            }
            b += "]";
        }
        b += "}]";
        return b;
    }

    public static final String recordStoreName(String id)
    {
        // Record store names have a 32-character limit, and the code keeps them at 31 or fewer. A
        // longer name keeps its first 23 characters and appends the hex hash of the raw id, which
        // is at most 8 digits (a negative hash prints as 8 unsigned digits), so 23 + 8 = 31.
        String name = "Feed_" + AppUtil.urlEncode(id);
        if (name.length() > 31) name = name.substring(0, 23) + Integer.toHexString(id.hashCode()); // feeds of one site apart
        return name;
    }

    private void deleteStore()
    {
        try
        {
            // A missing store raises a RecordStoreException subclass, which is ignored here, so
            // deleting a feed that was never saved does nothing.
            RecordStore.deleteRecordStore(recordStoreName(this.feedUrl));
        }
        catch (RecordStoreException e)
        {
        }
    }

    // closes a store left open by a failed read or write
    private static void closeStore(RecordStore rs)
    {
        try
        {
            if (rs != null) rs.closeRecordStore();
        }
        catch (RecordStoreException e)
        {
        }
    }

    public void fetchFeed()
    {
        // When there is no context or canvas, the previous isLoggedIn value is kept.
        if (context != null && context.canvas != null) isLoggedIn = context.canvas.userId >= 0;
        errorMessage = null;
        String destUrl = feedUrl;
        String postData = null;
        // In proxy mode the user and widget ids go in the query string, and the form body carries
        // name, password, language and the feed state. Only the channel fragment is URL-encoded;
        // the wrapping {"rss":{ ... }} is appended raw.
        if (useProxy && isLoggedIn)
        {
            StringBuffer sbProxyUrl = new StringBuffer();
            sbProxyUrl.append("http://widgets.example/rss/proxy.php");
            sbProxyUrl.append("?userId=");
            sbProxyUrl.append(context.canvas.userId);

            sbProxyUrl.append("&widgetId=");
            sbProxyUrl.append(context.widgetId);

            destUrl = new String(sbProxyUrl);

            StringBuffer sbPostData = new StringBuffer();
            sbPostData.append("name=");
            sbPostData.append(AppUtil.urlEncode(context.canvas.userName));
            sbPostData.append("&password=");
            sbPostData.append(AppUtil.urlEncode(context.canvas.password));
            sbPostData.append("&lang=");
            sbPostData.append(Localizer.language);
            sbPostData.append("&feeds=");
            sbPostData.append("{\"rss\":{");
            sbPostData.append(AppUtil.urlEncode(buildChannelJson()));
            sbPostData.append("}}");

            postData = new String(sbPostData);
        }
        // The request is asynchronous; its outcome arrives in the listener below.
        final CachedResource res =
            CachedResource.loadFromFile(destUrl, postData, null, true, true);
        // Incremented before the listener is registered and decremented in every branch of the
        // callback, so each fetch leaves the spinner count balanced.
        context.loadingSpinner++;
        res.addListener(new Callback()
        {
            public void handle(CachedResource res)
            {
                context.loadingSpinner--;
                // state 3: the resource was loaded
                if (res.state == 3)
                {
                    // An empty successful body is reported as not found, without falling back to
                    // the stored copy.
                    if (res.data != null && res.data.length > 0)
                    {
                        ByteArrayInputStream is = new ByteArrayInputStream(res.data);
                        // Parse errors do not reach this callback; parseFeed records them in the
                        // errorMessage of the feed it updated.
                        RssFeedWidget.parseFeedOf(RssFeedWidget.this, is);
                        try
                        {
                            if (is != null)
                            {
                                is.close();
                            }
                        }
                        catch (Exception e)
                        {
                        }
                    }
                    else
                    {
                        errorMessage = ERROR_NOT_FOUND;
                    }
                }
                else
                {
                    // fall back to the stored copy; report an error only if there is none
                    if (!RssFeedWidget.loadItemsOf(RssFeedWidget.this))
                    {
                        // 404 maps to not found, 502 and 503 to server unavailable, 403 to
                        // forbidden, and every other code to the generic error.
                        switch (res.responseCode)
                        {
                            case 404:
                                errorMessage = ERROR_NOT_FOUND;
                                break;
                            case 502:
                            case 503:
                                errorMessage = ERROR_SERVER_UNAVAILABLE;
                                break;
                            case 403:
                                errorMessage = ERROR_FORBIDDEN;
                                break;
                            default:
                                errorMessage = ERROR_GENERIC;
                        }
                    }
                }
                // Runs after success, failure and fallback alike, so the script event fires for
                // every fetch.
                RssFeedWidget.this.notifyFeedLoaded();
            }
        });
    }

    public static String decodeEntities(String in)
    {
        // A null input makes getBytes throw. The catch then sets s to null, and the next check
        // returns a single space.
        String s = null;
        try
        {
            // Re-reads the string's bytes in the platform default encoding as UTF-8, before any
            // other replacement.
            s = new String(in.getBytes(), "UTF-8");
        }
        catch (Exception e)
        {
            s = in;
        }
        if (s == null) return " ";
        s = s.replace('\u2019', '\'');
        int i = 0;
        int to = 0;
        StringBuffer decodeSb = new StringBuffer();
        int insz = s.length();
        // An empty input returns an empty string.
        if (insz == 0) return "";
        // to marks the first character not yet copied, and i becomes insz when no "&#" is left,
        // which ends the loop.
        while (i < insz)
        {
            i = s.indexOf("&#", to);
            if (i == -1)
            {
                i = insz;
                decodeSb.append(s.substring(to, s.length()));
            }
            else
            {
                decodeSb.append(s.substring(to, i));
                // The semicolon search is not limited to the reference, so "&#12 x;" takes "12 x"
                // as the number; parsing fails and the '&' is kept.
                int semi = s.indexOf(";", i);
                // "&#" that starts no number up to a semicolon stays as it is
                char unicodeCh = '&';
                // On failure to stays at the '&'. After to++ the scan resumes at '#', so "&#zz;"
                // is copied unchanged.
                to = i;
                if (semi != -1)
                {
                    try
                    {
                        String unicodeStr = s.substring(i + 2, semi);
                        boolean hex = unicodeStr.startsWith("x") || unicodeStr.startsWith("X");
                        // "&#65;" and "&#x41;" both give 65. The text after "&#" is parsed in base
                        // 10, or in base 16 after a leading x or X.
                        int unicodeInt = Integer.parseInt(hex ? unicodeStr.substring(1) : unicodeStr, hex ? 16 : 10);
                        // Values below 255 become that character and all others become a space;
                        // 8217 is then mapped to an apostrophe. Example "a&#65;b": "a" is copied,
                        // 'A' is appended, to moves past the semicolon, and "b" is copied, giving
                        // "aAb".
                        unicodeCh = unicodeInt < 255 ? (char) unicodeInt : ' ';
                        if (unicodeInt == 8217) unicodeCh = '\'';
                        to = semi;
                    }
                    catch (NumberFormatException e)
                    {
                    }
                }
                decodeSb.append(unicodeCh);
                to++;
            }
        }
        s = decodeSb.toString();
        // &quot; is the only named entity converted; any other named entity stays in the text.
        s = TextUtil.replace(s, "&quot;", "\"");
        return s;
    }

    private void parseFeed(InputStream is)
    {
        // Names the feed the parsed data goes to. It stays null in proxy mode until a channel link
        // names a registered feed.
        RssFeedWidget updatedFeed = null;
        String error = null;
        Vector newItems = new Vector();
        int eventType;
        // 0: outside a channel, 1: in a channel, 2: in an item, 3: in the channel image
        int state = 0;
        FeedItem item = null;
        String tag = "";
        try
        {
            KXmlParser parser = new KXmlParser();
            parser.setInput(new InputStreamReader(is));
            do
            {
                // Each case that needs element text calls next() itself to step onto the text
                // event before reading it.
                eventType = parser.next();
                switch (eventType)
                {
                    case XmlPullParser.START_TAG:
                        tag = parser.getName();
                        if (tag.equals("channel") || tag.equals("feed"))
                        {
                            state = 1;
                            // a feed read directly is this one; through the proxy its link names it
                            updatedFeed = (isLoggedIn && useProxy) ? null : this;
                        }
                        else if (tag.equals("item") || tag.equals("entry"))
                        {
                            state = 2;
                            item = new FeedItem();
                            // Items start unread. Only the proxy's status attribute can mark them
                            // seen during parsing.
                            item.seen = 0;
                            if (isLoggedIn && useProxy)
                            {
                                String status = parser.getAttributeValue(null, "status");
                                if (status != null && status.equals("seen"))
                                {
                                    item.seen = 1;
                                }
                            }
                        }
                        else if (tag.equals("error"))
                        {
                            // The error text is kept, so finally stores it on the feed instead of
                            // replacing its items.
                            parser.next();
                            if (updatedFeed == null) updatedFeed = this;
                            error = parser.getText();
                            AppUtil.logMessage("RSS error: " + error);
                        }
                        else if (tag.equals("title"))
                        {
                            // A channel title is dropped while updatedFeed is still null. Titles
                            // inside the image block (state 3) are ignored.
                            parser.next();
                            if (state == 1)
                            {
                                if (updatedFeed != null)
                                {
                                    updatedFeed.title = decodeEntities(parser.getText());
                                }
                            }
                            else if (state == 2)
                            {
                                if (item != null)
                                {
                                    item.title = decodeEntities(parser.getText());
                                }
                            }
                        }
                        else if (tag.equals("link"))
                        {
                            // Attributes exist only on the start-tag event, so href must be read
                            // before next() moves on.
                            String href = parser.getAttributeValue(null, "href"); // Atom
                            parser.next();
                            if (state == 1)
                            {
                                if (updatedFeed == null)
                                {
                                    // through the proxy one response may carry several feeds
                                    if (isLoggedIn && useProxy)
                                    {
                                        String text = parser.getText();
                                        if (text == null)
                                        {
                                            updatedFeed = this;
                                        }
                                        else
                                        {
                                            // Both sides are URL-encoded for the comparison. An
                                            // unknown link falls through to this widget on the
                                            // following line.
                                            updatedFeed = findFeedByUrl(AppUtil.urlEncode(text));
                                        }
                                    }
                                    if (updatedFeed == null) updatedFeed = this;
                                }
                            }
                            else if (state == 2)
                            {
                                if (item != null)
                                {
                                    // An Atom href attribute takes priority over the element text
                                    // of an RSS link.
                                    item.link = (href != null ? href : parser.getText());
                                }
                            }
                        }
                        else if (tag.equals("link_md5"))
                        {
                            parser.next();
                            if (state == 2)
                            {
                                if (item != null)
                                {
                                    // Used only in patch format, where it is compared with each
                                    // stored item's URL-encoded link.
                                    item.linkMd5 = parser.getText();
                                }
                            }
                        }
                        else if (tag.equals("image"))
                        {
                            if (state == 1)
                            {
                                // State 3 keeps the image's own title and link from overwriting
                                // channel data until </image> returns to state 1.
                                state = 3;
                                updatedFeed.imageUrl = parser.getAttributeValue(null, "url");
                                if (updatedFeed.imageUrl == null) updatedFeed.imageUrl = "";
                            }
                        }
                        else if (tag.equals("url"))
                        {
                            parser.next();
                        }
                        else if (tag.equals("pubDate") || tag.equals("published") || tag.equals("dc:date"))
                        {
                            parser.next();
                            if (state == 2 && item != null)
                            {
                                // Dates are kept as raw text, without entity decoding.
                                item.pubDate = parser.getText();
                            }
                        }
                        else if (tag.equals("description") || tag.equals("content"))
                        {
                            parser.next();
                            if (state == 2 && item != null)
                            {
                                item.description = decodeEntities(parser.getText());
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (parser.getName().equals("image"))
                        {
                            state = 1;
                        }
                        else if (parser.getName().equals("channel") || parser.getName().equals("feed"))
                        {
                            state = 0;
                        }
                        else if (parser.getName().equals("item") || parser.getName().equals("entry"))
                        {
                            if (state == 2)
                            {
                                // Items beyond maxTopics are parsed but discarded, and each kept
                                // item records its position in index.
                                if (newItems.size() < maxTopics)
                                {
                                    item.index = newItems.size();
                                    newItems.addElement(item);
                                }
                            }
                        }
                        break;
                }
            }
            while (eventType != XmlPullParser.END_DOCUMENT);
        }
        catch (XmlPullParserException e)
        {
            // Malformed XML gives the localized parse error, while any other exception stores its
            // own toString text.
            error = ERROR_PARSE;
            AppUtil.logMessage("XmlPullParserException in RSS: " + e);
        }
        catch (Exception e)
        {
            error = e.toString();
            AppUtil.logMessage("Exception in RSS: " + e);
        }
        finally
        {
            // The finally block runs after exceptions too: on error the feed keeps its old items
            // and only its errorMessage changes.
            if (updatedFeed == null) updatedFeed = this;
            if (error == null)
            {
                updatedFeed.loadImage();
                FeedItem oldItem;

                boolean isPatchFormat = (isLoggedIn && useProxy);

                // carry state and missing descriptions over from the previously stored items
                for (Enumeration e = newItems.elements(); e.hasMoreElements();)
                {
                    item = (FeedItem) e.nextElement();
                    boolean needsDescription = (item.description == null || "".equals(item.description));
                    // In patch format only items without a description search the old items. In
                    // direct format every item does, so that stored seen flags carry over.
                    if (!needsDescription && isPatchFormat) continue;
                    if (updatedFeed.items == null) continue;
                    for (Enumeration oldItems = updatedFeed.items.elements(); oldItems.hasMoreElements();)
                    {
                        oldItem = (FeedItem) oldItems.nextElement();
                        if (isPatchFormat ? AppUtil.urlEncode(oldItem.link).equals(item.linkMd5)
                                         : oldItem.link.equals(item.link))
                        {
                            int parsedSeen = item.seen;
                            // The stored bytes are applied over the parsed item. The seen flag
                            // then takes the larger of the two values, so a seen mark from either
                            // the server or the device survives (parsed 0 and stored 1 gives 1).
                            byte[] data = oldItem.loadBytes(updatedFeed.feedUrl);
                            if (data != null)
                            {
                                item.fromBytes(data);
                                item.seen = Math.max(parsedSeen, item.seen);
                            }
                            if (needsDescription)
                                item.description = oldItem.loadDescription(updatedFeed.feedUrl);
                            // Only the first matching old item is used.
                            break;
                        }
                    }
                }
                // The new list replaces the old one completely. Old items missing from the
                // response are lost, and their records go too, because saveItems deletes the store
                // first.
                updatedFeed.items = newItems;
                // Must run before the loop below clears descriptions, since saveItems writes each
                // description as its own record.
                updatedFeed.saveItems();
                if (updatedFeed.items != null)
                {
                    for (Enumeration e = updatedFeed.items.elements(); e.hasMoreElements();)
                    {
                        item = (FeedItem) e.nextElement();
                        // Descriptions are freed from memory; showItem reads them back with
                        // loadDescription.
                        item.description = null;
                    }
                }
                System.gc();
            }
            else
            {
                updatedFeed.errorMessage = error;
            }
        }
    }

    public int countUnread()
    {
        // Returns -1 when there are no items at all; getAttr shows that value as "?".
        int count = -1;
        if (items != null)
        {
            count = 0;
            for (Enumeration e = items.elements(); e.hasMoreElements();)
            {
                FeedItem item = (FeedItem) e.nextElement();
                if (item.seen == 0) count++;
            }
        }
        return count;
    }

    private void loadImage()
    {
        if (imageUrl != null && imageUrl.length() > 0)
        {
            // Loads asynchronously with this widget as listener, so the result arrives in handle.
            CachedResource res = CachedResource.load(imageUrl, false);
            res.addListener(this);
        }
    }

    // Record 1 holds title, feed URL and image URL; each item then takes two records: its data and its description.
    private void saveItems()
    {
        // Deleting the store first makes record ids restart at 1. Item k (from 0) then takes ids
        // 2k+2 for data and 2k+3 for its description: item 0 uses 2 and 3, and item 1 uses 4 and
        // 5.
        deleteStore();
        RecordStore rs = null;
        String id = recordStoreName(feedUrl);
        try
        {
            rs = RecordStore.openRecordStore(id, true);
            if (rs != null)
            {
                StringBuffer feedInfo = new StringBuffer();
                feedInfo.append(super.title);
                // The three fields are joined with the record separator character, which loadItems
                // splits on.
                feedInfo.append('\u001e');
                feedInfo.append(feedUrl);
                feedInfo.append('\u001e');
                feedInfo.append(imageUrl);
                byte[] info = feedInfo.toString().getBytes();
                rs.addRecord(info, 0, info.length);
                for (Enumeration e = items.elements(); e.hasMoreElements();)
                {
                    FeedItem feedItem = (FeedItem) e.nextElement();
                    byte[] data = feedItem.toBytes();
                    rs.addRecord(data, 0, data.length);
                    data = feedItem.description.getBytes();
                    rs.addRecord(data, 0, data.length);
                }
                rs.closeRecordStore();
            }
        }
        catch (RecordStoreException e)
        {
            // A store that failed part-way stays with whatever records were already added.
            closeStore(rs);
        }
    }

    private boolean loadItems()
    {
        RecordStore rs = null;
        try
        {
            // Without the create flag, a missing store throws, and the catch turns that into
            // false, which makes applyAttribute fetch instead.
            rs = RecordStore.openRecordStore(recordStoreName(feedUrl), false);
            if (rs == null)
            {
                return false;
            }
            byte[] data = rs.getRecord(1);
            String feedInfo = new String(data);
            Vector feedInfoArray = AppUtil.splitString(feedInfo, "\u001e");
            super.title = (String) feedInfoArray.elementAt(0);
            feedUrl = (String) feedInfoArray.elementAt(1);
            imageUrl = (String) feedInfoArray.elementAt(2);
            if (imageUrl == null) imageUrl = "";
            items = new Vector();
            // Reads only the even data records and skips the descriptions. With 5 records, i takes
            // 2 and 4, giving two items.
            for (int i = 2, n = rs.getNumRecords(); i <= n; i += 2)
            {
                data = rs.getRecord(i);
                FeedItem feedItem = new FeedItem();
                // The index is set before fromBytes fills in the rest of the item.
                feedItem.index = items.size();
                items.addElement(feedItem);
                feedItem.fromBytes(data);
            }
            rs.closeRecordStore();
        }
        catch (RecordStoreException e)
        {
            closeStore(rs);
            return false;
        }
        return true;
    }

    public void showItem(boolean showItem, int index, boolean pushHistory)
    {
        // A hidden widget does nothing, so currentIndex and showingItem keep their values.
        if (visible)
        {
            FeedItem currentItem = null;
            currentIndex = index;
            String html;
            String backUrl = "";
            showingItem = showItem;
            context.canvas.mainCanvas.softKeysEnabled = showItem;
            context.canvas.mainCanvas.icon = (image != null ? image : super.icon);
            context.canvas.mainCanvas.title = super.title;
            context.canvas.mainCanvas.rightLabel = "" + countUnread();
            context.canvas.mainCanvas.titleColor = super.titleFontColor;
            context.canvas.mainCanvas.fontSize = titleFontSize;
            context.canvas.mainCanvas.topColor = super.titleBgColor;
            context.canvas.mainCanvas.bottomColor = super.titleBgGradient;
            context.canvas.mainCanvas.titleAlign = titleAlignment;
            context.canvas.mainCanvas.rightLabelBgColor = unreadBgColor;
            context.canvas.mainCanvas.rightLabelColor = unreadFontColor;
            context.canvas.mainCanvas.prevLink = null;
            context.canvas.mainCanvas.nextLink = null;
            context.canvas.mainCanvas.layout(Config.ITEM_LAYOUT);
            // Gives -1 for a widget no longer in the registry.
            int feedIndex = feedRegistry.indexOf(this);
            // links are "<feed index>#<item index>" or "<feed index>#R<other feed index>"
            String baseCode = "" + feedIndex + "#";
            if (showItem)
            {
                if (navLeftRight)
                {
                    // Previous and next links point to neighbouring items, with none before the
                    // first or after the last.
                    if (index > 0) context.canvas.mainCanvas.prevLink = baseCode + (index - 1);
                    if (index < items.size() - 1)
                        context.canvas.mainCanvas.nextLink = baseCode + (index + 1);
                }
                currentItem = (FeedItem) items.elementAt(index);
                html =
                    ("<html><body text=#" + Integer.toHexString(descFontColor) + " bgcolor=#"
                     + Integer.toHexString(descBgColor) + " bggradient=#"
                     + Integer.toHexString(descBgGradient) + ">");
                html += ("<title>" + super.title + "</title><ul>\n");
                html += ("<b><h1><nw>" + currentItem.title + "</nw></h1></b>");
                html += ("<font color=gray>" + currentItem.pubDate + "</font><hr size=1>");
                // Read from the store each time, because parseFeed cleared the in-memory copy.
                html += (currentItem.loadDescription(feedUrl));
                html += ("</body></html>");
            }
            else
            {
                if (navLeftRight)
                {
                    // In list view the arrows instead lead to neighbouring feeds, using the R form
                    // of the link code.
                    if (feedIndex > 0)
                        context.canvas.mainCanvas.prevLink = baseCode + "R"
                                + (feedIndex - 1);
                    if (feedIndex < feedRegistry.size() - 1)
                        context.canvas.mainCanvas.nextLink = baseCode + "R"
                                + (feedIndex + 1);
                }
                html =
                    ("<html><body link=#" + Integer.toHexString(topicFontColor) + " bgcolor=#"
                     + Integer.toHexString(super.bgColor) + " bggradient=#"
                     + Integer.toHexString(super.bgGradient) + ">");
                html += ("<title>" + super.title + "</title><ul>\n");
                // When an error is set it replaces the whole list.
                if (errorMessage != null)
                {
                    html += ("<b><h1><nw>" + errorMessage + "</nw></h1></b>");
                }
                else
                {
                    int i = 0;
                    for (Enumeration e = items.elements(); e.hasMoreElements(); ++i)
                    {
                        FeedItem item = (FeedItem) e.nextElement();
                        // Each link uses the same "<feed>#<item>" code that onAction parses.
                        html += ("<li><a href=" + feedIndex + "#" + i + ">");
                        if (item.seen == 1)
                        {
                            html +=
                                ("<font color=#" + Integer.toHexString(topicVisitedColor) + ">");
                        }
                        html += (item.title);
                        if (item.seen == 1)
                        {
                            html += ("</font>");
                        }
                        html += ("</a></li><br>");
                    }
                }
                html += ("</body></html>");
            }

            context.canvas.commandMenu.setContent(null, html, pushHistory);
            context.canvas.needsRepaint = true;
            context.canvas.mainCanvas.focusedElement = this;
            context.canvas.mainCanvas.repaint();
            context.canvas.showDisplayable(context.canvas.mainCanvas);

            // Writes the shown item back to its record so the seen flag set by onAction persists
            // across restarts.
            if (showItem)
            {
                RecordStore rs = null;
                try
                {
                    rs = RecordStore.openRecordStore(recordStoreName(feedUrl), false);
                    if (rs != null)
                    {
                        byte[] data = currentItem.toBytes();
                        rs.setRecord(currentItem.recordId(), data, 0, data.length);
                    }
                    rs.closeRecordStore();
                }
                catch (RecordStoreException e)
                {
                    closeStore(rs);
                }
            }
        }
    }

    private void closeView(boolean restart)
    {
        // Removes both soft-key commands before clearing them, so none remain on the main canvas.
        visible = false;
        context.canvas.mainCanvas.removeMenuCommand(context.canvas.leftCommand);
        context.canvas.mainCanvas.removeMenuCommand(context.canvas.rightCommand);
        context.canvas.leftCommand = null;
        context.canvas.rightCommand = null;
        context.canvas.commandMenu.clear();
        context.canvas.mainCanvas.release();
        System.gc();
        context.canvas.mainCanvas.focusedElement = null;
        context.canvas.setBusy(false);
        // With restart false the display is left as it is, for another feed to take over.
        if (restart)
        {
            context.canvas.showDisplayable(context.canvas);
            context.canvas.screenMode = 0;
            context.canvas.refreshScreen();
        }
    }

    public void refresh()
    {
        // Redraws the current view without adding a history entry.
        showItem(showingItem, currentIndex, false);
    }

    public Object getAttr(String name)
    {
        if (name.equals("firstTopic"))
        {
            // A set error message replaces the first topic. With no items, a localized line
            // followed by "..." is shown.
            if (errorMessage != null) return errorMessage;
            if (items != null && items.size() > 0)
                return new String(((FeedItem) items.elementAt(0)).title);
            else return Localizer.getLine(7) + "...";
        }
        else if (name.equals("unread"))
        {
            int count = countUnread();
            // Gives "?" when there are no items or when an error is set.
            if (count != -1 && errorMessage == null)
                return "" + count;
            else
                return "?";
        }
        else if (name.equals("title"))
        {
            if (errorMessage != null) return errorMessage;
            else return new String(super.title);
        }
        else
        {
            // Any other name is looked up in the inherited attribute map.
            return super.attributes.get(name);
        }
    }

    public boolean applyAttribute(String name, Object value)
    {
        String sValue = value.toString();
        if (name.equals("refresh"))
        {
            // A refresh starts a new fetch, and the attribute is still passed to the superclass
            // below.
            fetchFeed();
        }
        else if (value != null)
        {
            if (name.equals("feed"))
            {
                feedUrl = WidgetScript.urlDecode(sValue);
                // A stored copy is shown at once, with its image loaded and the script notified,
                // and no network request is made. Only when nothing is stored is the feed fetched.
                if (!loadItems())
                    fetchFeed();
                else
                {
                    loadImage();
                    notifyFeedLoaded();
                }
            }
            else if (name.equals("maxTopics"))
            {
                maxTopics = Integer.parseInt(sValue);
            }
            else if (name.equals("titleFontSize"))
            {
                titleFontSize = Font.SIZE_SMALL + Integer.parseInt(sValue);
            }
            else if (name.equals("titleFontColor"))
            {
                super.titleFontColor = AppUtil.parseHexColor(sValue);
            }
            else if (name.equals("titleFontAlignement"))
            {
                titleAlignment = Integer.parseInt(sValue);
            }
            else if (name.equals("useProxy"))
            {
                useProxy = super.toBoolean(value);
            }
            else if (name.equals("unreadFontColor"))
            {
                unreadFontColor = AppUtil.parseHexColor(sValue);
            }
            else if (name.equals("unreadBgColor"))
            {
                unreadBgColor = AppUtil.parseHexColor(sValue);
            }
            else if (name.equals("topicColor"))
            {
                topicFontColor = AppUtil.parseHexColor(sValue);
            }
            else if (name.equals("topicVisitedColor"))
            {
                topicVisitedColor = AppUtil.parseHexColor(sValue);
            }
            else if (name.equals("descriptionFontColor"))
            {
                descFontColor = AppUtil.parseHexColor(sValue);
            }
            else if (name.equals("descriptionBgColor"))
            {
                descBgColor = AppUtil.parseHexColor(sValue);
                // Setting the background also resets the gradient to the same colour, so a
                // descriptionBgGradient applied later is needed for a real gradient.
                descBgGradient = AppUtil.parseHexColor(sValue);
            }
            else if (name.equals("descriptionBgGradient"))
            {
                descBgGradient = AppUtil.parseHexColor(sValue);
            }
            else if (name.equals("navLeftRight"))
            {
                navLeftRight = super.toBoolean(value);
            }
        }
        // Every attribute, handled above or not, is also applied by the superclass.
        super.applyAttribute(name, value);
        if (MainCanvas.needsLayout)
        {
            // Becoming visible during layout takes over the main canvas. It installs this widget
            // as listener, replaces both soft-key commands, and shows the topic list.
            if (name.equals("visible") && visible)
            {
                context.canvas.mainCanvas.setCommandListener(this);
                context.canvas.mainCanvas.setListener(this);
                CommandMenu.bind(this);
                context.canvas.mainCanvas.removeMenuCommand(context.canvas.leftCommand);
                context.canvas.mainCanvas.removeMenuCommand(context.canvas.rightCommand);
                context.canvas.leftCommand = null;
                context.canvas.rightCommand = null;
                context.canvas.leftCommand =
                    new MenuItem(Localizer.getLine(5), Command.OK, 2);
                context.canvas.rightCommand =
                    new MenuItem(Localizer.getLine(2), Command.CANCEL, 1);
                context.canvas.mainCanvas.addMenuCommand(context.canvas.rightCommand);
                context.canvas.mainCanvas.addMenuCommand(context.canvas.leftCommand);
                showItem(false, 0, true);
            }
        }
        return true;
    }

    public void notifyFeedLoaded()
    {
        Vector params = new Vector();
        // The script receives the image URL, or an empty string when there is none.
        params.addElement(imageUrl == null ? "" : imageUrl);
        context.eventDispatcher.callScript("onRssFeedLoaded", params);
        if (context.visible)
        {
            context.repaintArea();
        }
    }

    public void handle(CachedResource res)
    {
        Image newImg = null;
        try
        {
            // The reference count is decremented after acquiring the image, and the listener is
            // removed, so each load is handled once.
            newImg = res.acquireImage();
            res.imageRefCount--;
            res.removeListener(this);
            // Only the channel image URL selects the feed image. Any other finished load is taken
            // as the widget icon.
            if (res.url.equals(imageUrl))
            {
                image = newImg;
                // A failed channel image clears imageUrl, so callers see an empty URL rather than
                // one that cannot be loaded.
                if (image == null) imageUrl = "";
                notifyFeedLoaded();
            }
            else
            {
                super.icon = newImg;
            }

            if (visible)
            {
                context.canvas.mainCanvas.icon =
                    (res.url.equals(imageUrl) ? image : super.icon);
            }
        }
        catch (Exception e)
        {
            AppUtil.logMessage("Exception in RssElem.fileLoaded (...) while loading image "
                               + res.url + " : " + e);
        }
        catch (Throwable e)
        {
            AppUtil.logMessage("Throwable in RssElem.fileLoaded (...) while loading image "
                               + res.url + " : " + e);
        }
    }

    public void commandAction(Command c, Displayable d)
    {
        // The left key runs the selected menu action only when the selection index is within the
        // action list.
        if (c == context.canvas.leftCommand && CommandMenu.selectedIndex < CommandMenu.actions.size())
        {
            onAction((Action) CommandMenu.actions
                   .elementAt(CommandMenu.selectedIndex));
        }
        else if (c == context.canvas.rightCommand)
        {
            if (showingItem)
            {
                // The left command was removed when the item opened (onAction), so it is restored
                // before returning to the list.
                context.canvas.mainCanvas.addMenuCommand(context.canvas.leftCommand);
                showItem(false, 0, true);
            }
            else
            {
                notifyFeedLoaded();
                closeView(true);
            }
        }
    }

    public void onAction(Action action)
    {
        // Types 5, 2, 3 and 4 are handled directly. Any other type carries a link code in data.
        if (action.type == 5)
        {
            AppUtil.openPlatformRequest((String) action.data);
        }
        else if (action.type == 2)
        {
            context.canvas.openPage("prefs");
        }
        else if (action.type == 3)
        {
            context.fireRefresh();
            refresh();
        }
        else if (action.type == 4)
        {
            closeView(true);
        }
        else
        {
            String url = (String) action.data;
            if (url != null)
            {
                // "2#5" names item 5 of feed 2. "2#R3" takes the feed at index 3 instead, whose
                // list is then shown.
                Vector vurl = AppUtil.splitString(url, "#");
                RssFeedWidget feed =
                    (RssFeedWidget) feedRegistry.elementAt(Integer.parseInt((String) vurl
                                    .elementAt(0)));
                String index = (String) vurl.elementAt(1);
                if (index.charAt(0) != 'R')
                {
                    ((FeedItem) feed.items.elementAt(Integer.parseInt(index))).seen = 1;
                    context.canvas.mainCanvas.removeMenuCommand(context.canvas.leftCommand);
                    feed.showItem(true, Integer.parseInt(index), true);
                }
                else
                {
                    notifyFeedLoaded();
                    closeView(false);
                    RssFeedWidget otherFeed =
                        (RssFeedWidget) feedRegistry.elementAt(Integer.parseInt(index.substring(1)));
                    if (otherFeed != null)
                    {
                        otherFeed.visible = true;
                        // Making the other feed visible rebinds the canvas to it before its list
                        // is drawn.
                        otherFeed.applyAttribute("visible", "true");
                        otherFeed.showItem(false, 0, true);
                    }
                }
            }
        }
    }
    
    /**
     * Lets the fetch callback call the private loadItems on a given widget.
     */
    public static boolean loadItemsOf(RssFeedWidget rssFeedWidget) {
		return rssFeedWidget.loadItems();
	}
    
    /**
     * Lets the fetch callback call the private parseFeed on a given widget.
     */
    public static void parseFeedOf(RssFeedWidget rssFeedWidget, InputStream is) {
    	rssFeedWidget.parseFeed(is);
		
	}
}
