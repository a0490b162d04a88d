// Stand-in for the RSS proxy http://widgets.example/rss/proxy.php (part of StubServer): reads the
// feeds RssFeedWidget.buildChannelJson sends ({"rss":{"channel":[{"id":"<feed url>","item":[{"id":
// "<link>","status":"seen"},..]},..]}}, ids escaped as AppUtil.urlEncode does), fetches each feed
// (RSS or Atom) and answers one document in the form RssFeedWidget.parseFeed reads:
//   <rss><channel><link>feed url</link><title>..</title>[<image url=".."/>]
//     <item [status="seen"]><title/><link/><link_md5/><pubDate/><description/></item>..</channel>..</rss>
// link_md5 is the link escaped as AppUtil.urlEncode does (what parseFeed compares it with); an item
// is marked seen when the client sent its link with status "seen"; empty elements are left out.
// A feed that cannot be had gives <channel><link>feed url</link><error>reason</error></channel>.
package stubs;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class RssProxy {
    private final StubServer server;

    RssProxy(StubServer server) {
        this.server = server;
    }

    @SuppressWarnings("unchecked")
    StubServer.Reply answer(String feeds) {
        List<Object> channels;
        try {
            Object rss = ((Map<?, ?>) parseJson(feeds, new int[1])).get("rss");
            Object ch = ((Map<?, ?>) rss).get("channel");
            channels = ch instanceof List ? (List<Object>) ch : Collections.singletonList(ch);
        } catch (RuntimeException e) {
            return new StubServer.Reply(400, "bad feeds parameter: " + e);
        }
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss>\n");
        for (Object o : channels) {
            Map<?, ?> ch = (Map<?, ?>) o;
            String feedUrl = StubServer.decode((String) ch.get("id"));
            Set<String> seen = new HashSet<String>();
            if (ch.get("item") instanceof List) {
                for (Object it : (List<?>) ch.get("item")) {
                    Map<?, ?> item = (Map<?, ?>) it;
                    if ("seen".equals(item.get("status"))) {
                        seen.add(StubServer.decode((String) item.get("id")));
                    }
                }
            }
            out.append("<channel>\n<link>").append(esc(feedUrl)).append("</link>\n");
            try {
                channel(feedUrl, seen, out);
            } catch (Exception e) {
                out.append("<error>").append(esc(e.getMessage() == null ? e.toString() : e.getMessage())).append("</error>\n");
            }
            out.append("</channel>\n");
        }
        out.append("</rss>\n");
        return new StubServer.Reply(200, out.toString().getBytes(StandardCharsets.UTF_8), "text/xml; charset=UTF-8");
    }

    /** Fetches one feed and appends its title, image and items. */
    private void channel(String feedUrl, Set<String> seen, StringBuilder out) throws Exception {
        if (!feedUrl.startsWith("http://") && !feedUrl.startsWith("https://")) {
            feedUrl = "http://" + feedUrl;
        }
        StubServer.Reply r = server.serve("GET", feedUrl, new byte[0], Collections.<String, String>emptyMap());
        if (r.status != 200) {
            throw new Exception("HTTP " + r.status);
        }
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document d = f.newDocumentBuilder().parse(new ByteArrayInputStream(r.body));
        Element root = d.getDocumentElement();
        boolean atom = root.getTagName().equals("feed");
        Element ch = atom ? root : first(root, "channel");
        if (ch == null) {
            throw new Exception("not a feed");
        }
        element(out, "title", text(ch, "title"));
        Element image = first(ch, atom ? "logo" : "image");
        String imageUrl = image == null ? "" : atom ? image.getTextContent().trim() : text(image, "url");
        if (imageUrl.length() > 0) {
            out.append("<image url=\"").append(esc(imageUrl)).append("\"/>\n");
        }
        NodeList items = d.getElementsByTagName(atom ? "entry" : "item");
        for (int i = 0; i < items.getLength(); i++) {
            Element it = (Element) items.item(i);
            String link = atom ? atomLink(it) : text(it, "link");
            out.append(seen.contains(link) ? "<item status=\"seen\">\n" : "<item>\n");
            element(out, "title", text(it, "title"));
            element(out, "link", link);
            element(out, "link_md5", clientUrlEncode(link));
            element(out, "pubDate", text(it, "pubDate", "dc:date", "published", "updated"));
            element(out, "description", text(it, "description", "summary", "content"));
            out.append("</item>\n");
        }
    }

    /** Writes <name>text</name>; an empty text is left out, as parseFeed reads no empty element. */
    private static void element(StringBuilder out, String name, String text) {
        if (text.length() > 0) {
            out.append('<').append(name).append('>').append(esc(text)).append("</").append(name).append(">\n");
        }
    }

    private static String atomLink(Element entry) {
        String any = "";
        for (Node n = entry.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals("link")) {
                String rel = ((Element) n).getAttribute("rel");
                if (rel.length() == 0 || rel.equals("alternate")) {
                    return ((Element) n).getAttribute("href");
                }
                any = any.length() > 0 ? any : ((Element) n).getAttribute("href");
            }
        }
        return any;
    }

    /** The first direct child element with one of these names. */
    private static Element first(Element parent, String... names) {
        for (String name : names) {
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && ((Element) n).getTagName().equals(name)) {
                    return (Element) n;
                }
            }
        }
        return null;
    }

    private static String text(Element parent, String... names) {
        Element e = first(parent, names);
        return e == null ? "" : e.getTextContent().trim();
    }

    /** AppUtil.urlEncode of the client: only : space & ? @ ( ) % escaped, as lowercase %xx. */
    static String clientUrlEncode(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (":&?@()% ".indexOf(c) >= 0) {
                b.append('%').append(Integer.toHexString(c));
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A small JSON reader: objects (Map), arrays (List), strings; other literals as their text. */
    static Object parseJson(String s, int[] pos) {
        skip(s, pos);
        char c = s.charAt(pos[0]);
        if (c == '{' || c == '[') {
            boolean obj = c == '{';
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            List<Object> list = new ArrayList<Object>();
            pos[0]++;
            skip(s, pos);
            while (s.charAt(pos[0]) != (obj ? '}' : ']')) {
                if (obj) {
                    String key = (String) parseJson(s, pos);
                    skip(s, pos);
                    expect(s, pos, ':');
                    map.put(key, parseJson(s, pos));
                } else {
                    list.add(parseJson(s, pos));
                }
                skip(s, pos);
                if (s.charAt(pos[0]) == ',') {
                    pos[0]++;
                    skip(s, pos);
                }
            }
            pos[0]++;
            return obj ? map : list;
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            for (pos[0]++; (c = s.charAt(pos[0]++)) != '"';) {
                if (c == '\\') {
                    c = s.charAt(pos[0]++);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(s.substring(pos[0], pos[0] + 4), 16);
                        pos[0] += 4;
                    } else if ("nrtbf".indexOf(c) >= 0) {
                        c = "\n\r\t\b\f".charAt("nrtbf".indexOf(c));
                    }
                }
                b.append(c);
            }
            return b.toString();
        }
        int start = pos[0];
        while (pos[0] < s.length() && ",}] \t\r\n".indexOf(s.charAt(pos[0])) < 0) {
            pos[0]++;
        }
        return s.substring(start, pos[0]);
    }

    private static void skip(String s, int[] pos) {
        while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0]))) {
            pos[0]++;
        }
    }

    private static void expect(String s, int[] pos, char c) {
        if (s.charAt(pos[0]++) != c) {
            throw new IllegalArgumentException("expected " + c + " at " + (pos[0] - 1));
        }
    }
}
