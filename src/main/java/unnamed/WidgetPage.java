/*
 * Loads a widget page from XML, builds its element tree, draws it, and can write the layout back
 * out as XML. The constructor attaches the page to the app, as root if there is none yet and
 * otherwise as a child of the root, and then requests its source through CachedResource. handle
 * receives the loaded data and passes it to parseXmlInto, or to Localizer for languages.xml files.
 * Inside a <widgets> section, parseXmlInto reuses existing pages by id from canvas.widgetList and
 * keeps each page's x, y and visibility in canvas.settings under "#<id>." keys, which
 * loadAttributes reads back on a later load. toXml writes the root's children in the same
 * <widgets>/<widget> form that parseXmlInto reads.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

import javax.microedition.lcdui.Graphics;

/**
 * WidgetPage is a container for a widget loaded from XML.
 * 
 * The root page contains all widgets loaded through <widget> tags.
 */
public class WidgetPage extends Container implements Callback {
    /**
     * While greater than zero, draw paints the spinner animation centered over the page.
     */
    public int loadingSpinner = 0;
    /**
     * Built in the constructor for this page. parseXmlInto feeds it the text of <script> tags,
     * startPage runs its entry point, and the event methods call named script functions through
     * it.
     */
    public WidgetScript eventDispatcher;
    /**
     * The owning app. Its root, widgetList, settings and styles are read and changed while
     * parsing, drawing and saving.
     */
    public App canvas;

    /**
     * Keeps track of the current loading path
     */
    public String basePath = "";
    public String caption = "";

    /**
     * Set by the first ViewWidget met while parsing, or by the "view" attribute. When no widget is
     * selected yet, fireSelected shows or hides this view.
     */
    public ViewWidget view = null;  // view is the 'default' view widget.

    /**
     * Set when the mode attribute contains "absolute". draw then ignores the offsets it is given
     * and places the page at its own posX/posY on the screen.
     */
    public boolean absolute = false; 
    public boolean isStatic = false;   // set by mode="static"
    
    // Widget id, set through the 'id' attribute.
    public int widgetId; 
    /**
     * Reset to 0 when the root page is built. Each later page takes a pre-decremented value as its
     * provisional id, so the first gets -1 and the next -2, until an explicit id attribute
     * replaces it.
     */
    public static int idCounter = 0;
    
    /**
     * A one-shot flag. The "forceDownload" attribute sets it, and the next "src" attribute reads
     * it and then clears it.
     */
    private boolean forceDownload = false;
    
    /**
     * Shared by all pages. parseXmlInto creates it lazily when it is still null.
     */
    public static Hashtable cache = null;

    
    /**
     * path may be null, as when parseXmlInto creates a page for a <widget> tag; no load starts
     * then, and the page's src attribute triggers the load later.
     */
    public WidgetPage(String path, App canvas) {
        super();

        this.canvas = canvas;
        eventDispatcher = new WidgetScript(this); // document-level event dispatcher
        
        // As int values these equal -1, which draw treats as no fill and no border. A new page
        // therefore paints no frame until color attributes set one.
        color = 0xffffffff;
        bgColor = 0xffffffff;

        // A null root means this is the first page, and it becomes the root; every later page is
        // appended to the root's children.
        if (canvas.root != null) {
            // Basic widget 
            canvas.root.children.addElement(this);
            // With idCounter at 0, the first child page gets id -1, then -2, and so on.
            applyAttribute("id", Integer.toString(--idCounter));
        } else {
            // Root element
            idCounter = 0;
            // Ids of pages created after the root restart from -1.
            canvas.addWidget(this);
        }
        
        // The load is requested last, after canvas, eventDispatcher and the id are set, because
        // handle uses them once data arrives.
        loadSource(path);
    }
    
    public void loadSource(String path) {
        if (path != null) {
            // Everything up to and including the last slash, so "w/clock/main.xml" gives
            // "w/clock/". A path with no slash gives "/".
            int idx = path.lastIndexOf('/');
            basePath = (idx != -1) ? path.substring(0, idx + 1) : "/";

                CachedResource r = null;
                
                // A root.xml path is read from file under the key "ROOTXML"; any other path goes
                // through the resource cache.
                if (path != null && path.endsWith("root.xml")) {
                    r = CachedResource.loadFromFile(path, null, "ROOTXML",
                            false, false);
                } else {
                    r = CachedResource.loadCached(path);
                }
                // The page registers as listener, and its handle method receives the resource.
                r.addListener(this);
        }
    }    

    /**
     * A ScriptException from the entry script is swallowed, so the page stays displayed even if
     * its script fails.
     */
    public void startPage() {
        try {
            eventDispatcher.runEntry();
        } catch (ScriptException e) {
        }
    }
    
    /**
     * The page deregisters first so it is not notified again by this resource. It then routes the
     * data by the resource key's suffix.
     */
    public void handle(CachedResource res) {
        try {
            res.removeListener(this);
            ByteArrayInputStream is = new ByteArrayInputStream(res.data);
            // languages.xml files, requested by applyAttribute for each src, go to Localizer
            // instead of the widget parser.
            if (res.key.endsWith("languages.xml")) {
                Localizer.loadLabels(is);
            } else {
                // keepState false means <widget> tags only create or reuse child pages inside a
                // <widgets> section.
                parseXmlInto(res.url, is, false);
            }
        } catch (Exception ex) {
            // Any parse or load error is only logged, with the URL and page name. The page keeps
            // whatever had been built before the error.
            AppUtil.logMessage("Exception " + ex + " in fileLoaded.\nContexte:" + res.url + " " + name);
        }
    }

    /**
     * Replaces any existing table with an empty one.
     */
    public static void initCache() {
        cache = new Hashtable();
    }

    /** 
     * Apply widget attributes stored in script variables.
     */
    private void loadAttributes() {
        // For widgetId 3 the prefix is "#3.", which matches "#3.x" and "#3.visible". The test is
        // indexOf, so the prefix may occur anywhere in a key.
        String prefix = "#" + widgetId + ".";

        Enumeration e = canvas.settings.getAll().keys();
        String key;

        while (e.hasMoreElements()) {
            key = (String) e.nextElement();
            if (key.indexOf(prefix) != -1) {
                String val = canvas.settings.getString(key, null);
                // The attribute name is the text after the key's last dot, so "#3.x" applies
                // attribute "x" with the stored string value.
                applyAttribute(key.substring(key.lastIndexOf('.') + 1), val);
            }
        }
    }
    
    /** 
     * Return true if the src or name is background.
     */
    public boolean isBackground() {
        // Matching is case-insensitive and checks the page name first, then its src attribute.
        if (name != null && name.toLowerCase().indexOf("background") != -1) {
            return true;
        }
        
        String src = (String)getAttr("src");
        if (src != null && src.toLowerCase().indexOf("background") != -1) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Maps a tag name to a new element. "anim" and "animator" both give an AnimationElement. Any
     * other tag is looked up as a plugin class of that name; the method returns null if the class
     * is missing or cannot be instantiated, after printing a stack trace in the latter cases.
     */
    public Element createWidget(String tag) {
        Element e = null;
        
        if (tag.equals("image") || tag.equals("img")) {
            e = new ImageElement();
        } else if (tag.equals("elem")) {
            e = new Element();
        } else if (tag.equals("anim")) {
            e = new AnimationElement();
        } else if (tag.equals("text")) {
            e = new TextItem();
        } else if (tag.equals("poly")) {
            e = new RotatedPolygon();
        } else if (tag.equals("html")) {
            e =  new HtmlView();
        } else if (tag.equals("rssReader")) {
            e = new RssFeedWidget();
        } else if (tag.equals("adElem")) {
            e = new AdPlaceholder();
        } else if (tag.equals("view")) {
            e = new ViewWidget();
        } else if (tag.equals("style")) {
            // Styles are kept in the app's style list, not added as children
            e = new Element();
            // The style element still receives its attributes in parseXmlInto. It goes into
            // canvas.styles only, and is never placed under a parent container.
            canvas.styles.addElement(e);
        } else if (tag.equals("form")) {
            e = new TextBoxElement(true);
        } else if (tag.equals("prefs")) {
            e = new TextBoxElement(true);
            // parseXmlInto overwrites this with the default name "<page>_prefs" and then resets it
            // to "prefs". findChild("prefs") and the saveEnabled check for fields both depend on
            // that exact name.
            e.name = "prefs";
        } else if (tag.equals("textbox")) {
            e = new TextBoxElement(false);
        } else if (tag.equals("pref") || tag.equals("input")) {
            e = new FormField();
        } else if (tag.equals("timer")) {
            e = new IntervalTimer();
        } else if (tag.equals("animator")) {
            e = new AnimationElement();
        } else {
            try {
                // A class that is not an Element throws ClassCastException here. That exception is
                // not caught in this method and ends the caller's parse in its catch block.
                e = (Element) Class.forName("com.brimelia.plugins." + tag).newInstance(); 
            } catch (IllegalAccessException iee) {
                iee.printStackTrace();
            } catch (InstantiationException ie) {
                ie.printStackTrace();
            } catch (ClassNotFoundException cfe) { }
        }
        return e;
    }

        
    /**
     * n names the page if it has no name and labels log messages. keepState true starts in
     * widget-list mode, as if inside <widgets>. The method returns the last page created or reused
     * by a <widget> tag, or null if there was none.
     */
    public Element parseXmlInto(String n, InputStream is, boolean keepState) {
        Element loaded = null;
        // Tracks nesting. Each Container created becomes the parent of the tags that follow it,
        // and closing view, form, prefs or textbox tags move it back to this page's document.
        Container parentContainer = this;
        boolean loadingWidgets = keepState;
        boolean loadingScript = false;
        boolean loadingElement = false;
        String src;

        // Clears pending widgets left from an earlier parse before this one starts.
        canvas.pendingWidgets.removeAllElements();
        
        // An existing name is kept; only an unnamed page takes n.
        if (name == null) {
            name = n;
        }
        
        if (is == null) {
            AppUtil.logMessage("Can not open " + n);
            return null;
        }

        if (cache == null) {
            initCache();
        }

        // A pull-parser loop. Handled tags end with continue, and the loop exits only through
        // END_DOCUMENT or an exception.
        KXmlParser parser = new KXmlParser();
        try {
            parser.setInput(is, null);

            while (true) {

                switch (parser.next()) {

                case XmlPullParser.START_TAG:
                    String tag = parser.getName();

                    // Text events between <script> and </script> are passed to the dispatcher as
                    // source.
                    if (tag.equals("script")) {
                        loadingScript = true;
                        continue;
                    }
                    
                    Element e = null;
                    
                    // Inside <widgets>, a <widget> tag makes or reuses a child page. Outside it,
                    // the tag stands for this page itself, so its attributes configure this page.
                    if (tag.equals("widget")) {
                        loadingElement = true;

                        if (loadingWidgets) {
                            Element nextWidget = null;
                            String id = parser.getAttributeValue(null, "id");
                            boolean forcedDownload = "true".equals(parser.getAttributeValue(null, "forceDownload"));
                            String newSrc = parser.getAttributeValue(null, "src");
                            // Reuse needs both an id on the tag and an existing widget list from
                            // an earlier layout.
                            boolean mustReuse = (id != null && canvas.widgetList != null);
                            
                            if (mustReuse) {
                                int widgetIdInt = Element.toInt(id);
                                int len = canvas.widgetList.size();
                                for (int i = 0; i < len; i++) {
                                    // Entries already claimed earlier in this parse are null, and
                                    // the e != null test skips them.
                                    e = (WidgetPage) canvas.widgetList.elementAt(i);

                                    if (e != null && widgetIdInt == ((WidgetPage) e).widgetId) { 
                                        // e is reused - was part of the current layout                                            
                                        boolean hasDiff = false;

                                        String oldSrc = (String)e.getAttr("src");
                                        if (oldSrc != null) {                                                    
                                            // A changed src forces a rebuild. A page with no old
                                            // src counts as unchanged.
                                            if (!oldSrc.equals(newSrc)) {
                                                hasDiff = true;
                                            }
                                        }
                                        
                                        // On a forced download or changed src, the old page is
                                        // reset with init() and dropped, so a new WidgetPage is
                                        // built below under the same id.
                                        if (forcedDownload == true || hasDiff == true) {
                                            e.init();
                                            e = null;                                                    
                                        } else {
                                            nextWidget = e;
                                            // A reused page is marked needsRefresh and keeps its
                                            // content. Only x and y from the tag override its
                                            // position, and both are saved to settings before the
                                            // page is re-added to the root.
                                            nextWidget.applyAttribute("needsRefresh", "true");
                                            String v;
                                            
                                            v = parser.getAttributeValue(null, "x");
                                            if (v != null) {
                                                nextWidget.posX = Element.toInt(v);
                                            }
                                            v = parser.getAttributeValue(null, "y");
                                            if (v != null) {
                                                nextWidget.posY = Element.toInt(v);
                                            }
                                            ((WidgetPage) e).storeState();
                                            // Add back to the root
                                            canvas.root.children.addElement(e);
                                        }
                                        
                                        // Remove from the list, so will'nt be clean
                                        canvas.widgetList.setElementAt(null, i);
                                        // Only the first entry with a matching id is handled; the
                                        // nulled slot keeps it from being claimed twice.
                                        break;
                                    }
                                }
                               
                            }
                                                        
                            if (nextWidget == null) {                             
                                // The constructor appends the page to the root with a provisional
                                // negative id, which the tag's explicit id then replaces.
                                nextWidget = new WidgetPage(null, canvas);
                                
                                if (id != null) {
                                    nextWidget.applyAttribute("id", id);
                                }
                            }
                            e = nextWidget;
                            loaded = nextWidget;
                            
                            String ref = parser.getAttributeValue(null, "name");
                            nextWidget.applyAttribute("name", ref);
                            
                            // A background page is renamed "background" and taken out of the
                            // root's child list. Every other background page is removed from the
                            // root, and this one is put at index 0, ahead of all other children.
                            // It is removed before the scan so the scan cannot remove it too.
                            if ( (newSrc != null && newSrc.toLowerCase().indexOf("background") != -1) 
                                    || ((WidgetPage)nextWidget).isBackground()) {
                                ((WidgetPage)nextWidget).name = "background";
                                canvas.root.children.removeElement(nextWidget);
                                
                                Enumeration ee = canvas.root.children.elements();
                                while(ee.hasMoreElements()) {
                                    WidgetPage wp = (WidgetPage)ee.nextElement();
                                    if (wp.isBackground()) {
                                        canvas.removeFromRoot(wp);
                                    }
                                }
                                canvas.root.children.insertElementAt(nextWidget, 0);
                            }
                      } else {
                            // Attributes of this <widget> tag then apply to this page.
                            e = this;
                      }
                    } else if (tag.equals("widgets")) {
                        // Sizes the page to the canvas and switches to widget-list mode until
                        // </widgets>.
                        e = this;
                        loadingWidgets = true;
                        width = canvas.width;
                        height = canvas.height;
                    } else if (loadingElement) {
                        // Element tags are built only inside a <widget>. Outside one, unknown tags
                        // leave e null and are ignored.
                        e = createWidget(tag);
                    }
                    
                    if (e != null) {
                        // Only the first ViewWidget becomes the default view; later ones are
                        // ordinary children.
                        if (e instanceof ViewWidget && view == null) {
                            // Initialize the view widget.
                            view = ((ViewWidget) e);
                        }

                        // Pages already sit in the root's children through their constructor, and
                        // styles sit in canvas.styles. Any other element goes under the current
                        // parent with a default name: page "clock" and tag "text" give
                        // "clock_text", which a later name attribute can replace.
                        if (e instanceof WidgetPage || tag.equals("style")) {
                            // Not added to the parent container
                        } else {
                            parentContainer.children.addElement(e);
                            e.name = name + "_" + tag;  // default name
                            if (e instanceof FormField) {
                                ((FormField)e).saveEnabled = parentContainer.name.equals("prefs");
                            }
                        }
                        
                        // document is the element's parent container. context is the page that
                        // owns it, and FormField handling below reads its attributes through
                        // context.
                        e.document = parentContainer;
                        e.context = this;

                        // A WidgetPage from a <widget> tag is a Container too, so it becomes the
                        // parent of the tags that follow it.
                        if (e instanceof Container) {
                            parentContainer = (Container) e;
                        }

                        src = null;
                        
                        // Stored values are applied before the tag's own attributes. Any tag
                        // attribute that has a stored value is then skipped below, so the stored
                        // value wins.
                        if (e instanceof WidgetPage) {
                            // Apply attributes stored in script variables
                            ((WidgetPage)e).loadAttributes();
                        }
                        
                        // Both flags are reset for each attribute. Either one being set means the
                        // tag's value is ignored.
                        boolean prefsSrc = false, varsSrc = false;
                        
                        for (int ai = 0; ai < parser.getAttributeCount(); ai++) {
                            String attrName = parser.getAttributeName(ai);
                            String attrValue = parser.getAttributeValue(ai);

                            prefsSrc = false;
                            varsSrc = false;
                            
                            // For a page, a tag attribute named after a saveEnabled field in its
                            // prefs form is written into that field instead. An attribute whose
                            // "#<id>.<name>" key exists in settings is skipped.
                            if (e instanceof WidgetPage) {
                                String prefix = "#" + ((WidgetPage)e).widgetId + ".";
                                String varName = prefix + attrName;
                                // On a first load the prefs form usually does not exist yet, since
                                // the page's own XML loads later. It can be found for a reused
                                // page.
                                TextBoxElement eform = (TextBoxElement) ((WidgetPage)e).findChild("prefs");
                                if (eform != null) {
                                    FormField fe;
                                    Enumeration ee = eform.children.elements();
                                    while(ee.hasMoreElements()) {
                                        fe = (FormField) ee.nextElement();
                                        if (fe.saveEnabled) {
                                            if (fe.name.equals(attrName)) {
                                                fe.applyAttribute("value", attrValue);
                                                prefsSrc = true;
                                                break;
                                            }
                                        } 
                                    }
                                } 
                                if (canvas.settings.getString(varName, null) != null) {
                                    varsSrc = true;
                                }
                            } else if (e instanceof FormField ) {
                                    // toXml writes each saved field as an attribute named after
                                    // the field on the <widget> tag. Here a saveEnabled field
                                    // takes its value from the page attribute of that name, and
                                    // that attribute is then set to null.
                                    if ("value".equals(attrName) && ((FormField)e).saveEnabled) {
                                        String v = (String) context.getAttr(e.name);
                                        if (v != null) {
                                            e.applyAttribute("value", v);
                                            context.applyAttribute(e.name, null);
                                            prefsSrc = true;
                                        }
                                    }
                            }

                            if (varsSrc || prefsSrc) {
                                // value comes from the prefs form or script variables
                            } else {
                                // src is held back and applied after all other attributes, so
                                // flags such as forceDownload are in place whatever their order on
                                // the tag.
                                if (attrName.equals("src")) {
                                    // Load after the other attributes
                                    if (e instanceof WidgetPage) {
                                        String oldSrc = (String)e.getAttr("src");
                                        // A page whose src is unchanged is not loaded again.
                                        if (oldSrc == null || !oldSrc.equals(attrValue)) {
                                            src = attrValue; 

                                            if (e.name == null || "".equals(e.name)) {
                                                int idx = src.lastIndexOf('/');
                                                if (idx == -1) {
                                                    e.name = src;
                                                    
                                                } else {
                                                    if (src.startsWith("http://")) {
                                                        e.name = src.substring(idx);
                                                        e.name = e.name.substring(0,
                                                                e.name.length() - 4); // minus .xml
                                                        
                                                    } else {
                                                        e.name = src.substring(0, idx);
                                                    }
                                                }                                      
                                            }
                                            
                                        }
                                    } else {
                                        src = attrValue;
                                    }
                                } else {
                                    e.applyAttribute(attrName, attrValue);

                                    // Within a widget list, x and y given on the tag are also
                                    // saved to settings under the page's id.
                                    if (loadingWidgets
                                            && e instanceof WidgetPage) {
                                        if ("x".equals(attrName)) {
                                            ((WidgetPage) e).storeX();
                                        } else if ("y".equals(attrName)) {
                                            ((WidgetPage) e).storeY();
                                        }
                                    }
                                }
                            }
                        }
                        
                        if (e instanceof TextBoxElement) {
                            // Turns the default name "<page>_prefs" back into "prefs", before any
                            // fields inside the form are parsed and test their parent's name.
                            if (e.name.endsWith("prefs")) {
                                e.name = "prefs";
                            }
                        } else if (e instanceof FormField) {
                            ((FormField) e).rebuildOptions();
                        }
                        // Applied last; for a page this starts the load of its XML.
                        if (src != null) {
                            e.applyAttribute("src", src);
                        }
                        
                        e.enabled = true;
                    }
                    // Every start tag ends here, whether or not it produced an element.
                    continue;

                case XmlPullParser.END_TAG:
                    tag = parser.getName();
                    // Ends the collection of script text.
                    if (tag.equals("script")) {
                        loadingScript = false;
                        continue;
                    }
                    // These closing tags end the nested container, so later tags attach to the
                    // page's document.
                    if (tag.equals("view") || tag.equals("form") 
                            || tag.equals("prefs") || tag.equals("textbox")) {
                        // Go back up to the page's container
                        parentContainer = document;
                        continue;
                    }
                    if (tag.equals("widget")) {
                        loadingElement = false;
                        continue;
                    }
                    // Leaves widget-list mode and lets the app finish the widgets created or
                    // reused in this section.
                    if (tag.equals("widgets")) {
                        loadingWidgets = false;
                        
                        canvas.finishWidgets();
                        
                        continue;
                    }

                    // This break only leaves the switch; other end tags are ignored and the loop
                    // reads on.
                    break;
                case XmlPullParser.END_DOCUMENT:
                    // The page's entry script runs once the document has been read, unless
                    // WidgetScriptStarter.running is set.
                    if (!WidgetScriptStarter.running) {
                        startPage();
                    }
                    // The document is complete, so the last page loaded by a <widget> tag, or
                    // null, is returned.
                    return loaded;
                    
                case XmlPullParser.TEXT:
                    // Text outside <script> is ignored.
                    if (loadingScript) {
                        eventDispatcher.addSource(parser.getText());                        
                    }
                    
                }
            }
        } catch (Exception ex) {
            // On any error the pages built so far stay in place, and the last one loaded is
            // returned.
            AppUtil.logMessage("Exception in initWidgetXML for " + n + " : " + ex);
            return loaded;
        }
    }

    /**
     * Runs only while the parent container is visible. A timer with an onTimer attribute runs that
     * script in the owning page's interpreter; otherwise onTimerFired is called with no arguments.
     * The page is repainted afterwards, and any exception is swallowed.
     */
    public void onTimer(IntervalTimer ti) {
        try {
            if (document.visible) {
                Vector v = new Vector();
    
                String script = (String) ti.getAttr("onTimer");
                if (script != null) {
                    context.eventDispatcher.interpreter.execute(script);
                } else {
                    eventDispatcher.callScript("onTimerFired", v);
                }
                repaintArea();
            }
        } catch(Exception ex) {
            
        }     
    }

    /**
     * For the root, writes "root=" and a <widgets> element holding every child page. For any other
     * page, writes one self-closing <widget> tag. Pages named null or "sys" are left out.
     */
    public StringBuffer toXml(StringBuffer sb) {
        if (this == canvas.root) {
            // special case - re-serialize
            sb.append("root=<widgets");
            sb.append(">\n");
            
            Enumeration ee = children.elements();
            while (ee.hasMoreElements()) {
                // Every child of the root is cast to WidgetPage.
                WidgetPage wc = (WidgetPage) ee.nextElement();
                wc.toXml(sb);
            }
            sb.append("</widgets>\n");
        } else {
            if (name != null && !name.equals("sys")) {
                
                String src = (String)getAttr("src");
                
                // The closing quote of the name is written by whichever append comes next. A page
                // might produce <widget name="clock" src="w/clock.xml" x="10" y="20" id="3" />.
                sb.append("<widget name=\"" + escapeAttr(name));
                
                if (src != null && !"".equals(src)) {
                    sb.append("\" src=\"");
                    sb.append(escapeAttr(src));
                }
                sb.append("\" x=\"");
                sb.append(posX);
                sb.append("\"");
                
                sb.append(" y=\"");
                sb.append(posY);
                sb.append("\"");
                
                Object id = getAttr("id");
                if (id != null) {
                    // The id is written as the int from Element.toInt, whatever type it was stored
                    // as.
                    int iid = Element.toInt(id);
                    sb.append(" id=\"");
                    sb.append(iid);
                    sb.append("\"");
                }
                
                Object version = getAttr("version");
                if (version != null) {
                    sb.append(" version=\"");
                    sb.append(version);
                    sb.append("\"");
                }
                
                if(context == null){ context = this; }
                // saved preference fields as attributes
                TextBoxElement prefs = (TextBoxElement) findChild("prefs");
                if (prefs != null) {
                    Enumeration ee = prefs.children.elements();
                    while (ee.hasMoreElements()) {
                        FormField fe = (FormField) ee.nextElement();
                        // Each saveEnabled field without statType becomes an attribute named after
                        // the field, which parseXmlInto feeds back into the field on the next
                        // load.
                        if (fe.saveEnabled && !fe.statType) {
                            sb.append(" " + fe.name + "=\"" + escapeAttr(fe.getAttr("value")) + "\"");
                        }
                    }
                }
                sb.append(" />\n");
            }
        }
        
        return sb;
        
    }
    
    /**
     * A value as it may stand between the double quotes of an attribute: &, < and " as entities,
     * which the parser turns back.
     */
    private static String escapeAttr(Object value) {
        // & is replaced first so the entities added for < and " are not escaped a second time:
        // a<"b becomes a&lt;&quot;b.
        String s = AppUtil.replaceAll(String.valueOf(value), "&", "&amp;");
        s = AppUtil.replaceAll(s, "<", "&lt;");
        return AppUtil.replaceAll(s, "\"", "&quot;");
    }

    /**
     * Writes the key "#<id>.x", which loadAttributes turns back into an x attribute.
     */
    public void storeX() {
            canvas.settings.put("#" + widgetId + ".x", Integer.toString(posX));
    }
    
    public void storeY() {
            canvas.settings.put("#" + widgetId + ".y", Integer.toString(posY));            
    }

    /**
     * Saves x, y and visibility ("true" or "false") under the page's id, so the next load in a
     * widget list restores them.
     */
    public void storeState() {
            canvas.settings.put("#" + widgetId + ".x", Integer.toString(posX));
            canvas.settings.put("#" + widgetId + ".y", Integer.toString(posY));            
            canvas.settings.put("#" + widgetId + ".visible", "" + visible);
    }
    
    
    /**
     * Handles the page-specific attributes first. Every attribute, these included, is then passed
     * on to Container.
     */
    public boolean applyAttribute(String atName, Object atValue) {
        if (atName.equals("mode")) {
            // absolute, static
            Enumeration ee = AppUtil.splitString((String) atValue, ",").elements();
            while(ee.hasMoreElements()) {
                String s = (String)ee.nextElement();
                if (s.equals("static")) {
                        isStatic = true;
                } else if (s.equals("absolute")) {
                    absolute = true;
                }
            }
        } else if (atName.equals("id")) {
              widgetId = Element.toInt(atValue);
        } else if (atName.equals("src")) {
           String s  = (String) atValue;
         
           // Uses the same basePath rule as loadSource.
           int idx = s.lastIndexOf('/');
           basePath = (idx != -1) ? s.substring(0, idx + 1) : "/";
           
           if (name == null) {
               name = s;
           }
           
           String key = null;
           // With forceDownload set, a relative source such as "/w/a.xml" becomes baseUrl +
           // "w/a.xml". The resource key keeps the relative "w/a.xml".
           if (forceDownload && !s.startsWith("http://") && !s.startsWith("https://")) {
               // Resolve relative sources against the download base URL
               if (s.startsWith("/")) {
                   s = s.substring(1);
               }
               key = s;
               
               s = CachedResource.baseUrl + s; 
           } 
           // Cleared here so the flag affects only this one src.
           forceDownload = false;
           
           // Load the languages file for this directory.
           
           if (!s.equals("root.xml")) {
               // The languages file comes from the source's directory: "w/clock/main.xml" requests
               // "w/clock/languages.xml", and a source with no slash requests "/languages.xml".
               // handle sends it to Localizer by its key suffix.
               int slash = s.lastIndexOf('/');
               String dir = (slash != -1) ? s.substring(0, slash) : "";

               CachedResource.loadCached(dir + "/languages.xml").addListener(this);
           } 
           
           // The page listens on its own source too, and handle parses it into this page.
           CachedResource cr = CachedResource.loadCached(s);
           if (key != null) {
               cr.key = key;
           }
           
           cr.addListener(this);
        } else if (atName.equals("forceDownload")) {
            forceDownload = toBoolean(atValue);         
        } else if (atName.equals("view")) {
            // A failed lookup or a child that is not a ViewWidget is ignored, and the previous
            // view is kept.
            try {
                view = (ViewWidget) findChild((String)atValue);
            } catch (Exception ex) {
                
            }
        }
        
        return super.applyAttribute(atName, atValue);
    }
    
    
    /**
     * Draw embedded widgets.
     */
    public void draw(Graphics g, int ox, int oy) {
        // A hidden page draws nothing, children and spinner included.
        if (!visible) {
            return;
        }
        
        if (absolute) {
            ox = 0;
            oy = 0;
        }
        
        // The selection frame needs paletteMode and displayMode 1, 2, 4 or 5. In other modes both
        // colours stay -1 and the check below draws nothing. The border rect reaches 4px outside
        // the page and the fill 2px, which leaves a 2px ring.
        if (selected) {
            int selectBorderRGB = 0xffffffff; // none
            int selectFillColor = 0xffffffff; // none
            
            if (canvas.displayMode == 2) {
                selectBorderRGB = 0xa00000;    // reddish
                selectFillColor = 0xe0e0e0; // gray like menu section
            } else if (canvas.displayMode == 1) {
                selectBorderRGB = 0x000080;
                selectFillColor = 0xe0e0e0;
            } else if (canvas.displayMode == 5) {
                selectBorderRGB = 0x000080;
                selectFillColor = 0xe0e0e0;
            } else if (canvas.displayMode == 4) {
                selectBorderRGB = 0x000080;
                selectFillColor = 0xe0e0e0;
            }
            
            if (canvas.paletteMode) {
                if (selectBorderRGB != -1 && selectFillColor != -1) {
                    g.setColor(selectBorderRGB); 
                    g.fillRoundRect(ox + posX - 4,
                            oy + posY - 4, width + 8,
                            height + 8,                                                    
                            10, 10); // radius

                    g.setColor(selectFillColor); 
                    g.fillRoundRect(ox + posX - 2,
                            oy + posY - 2, width + 4,
                            height + 4,
                            10, 10); // radius
                }            
            }
        }
        
        // A "type" of "round" switches the fill and border to rounded corners.
        String s = (String) getAttr("type");
        boolean fill = (s != null && s.equals("round"));
        
        // -1 means no background fill.
        if (bgColor != -1) {            
            g.setColor(bgColor);
            if (!fill) {
                g.fillRect(ox + posX, oy + posY, width, height);    
            } else {
                g.fillRoundRect(ox + posX, oy + posY, width, height, 
                        10, 10);                
            }
        }
         
        if (color != -1) {
            g.setColor(color);
            if (!fill) {
                g.drawRect(ox + posX, oy + posY, width, height);    
            } else {
                AppUtil.drawRoundedRect(g, ox + posX, oy + posY, width, height, 
                        10, 10, 1);                
            }
        }
          
        // Children are drawn relative to the page's own origin. ViewWidget children are skipped
        // here, since a ViewWidget centers itself on the screen in its own draw. An exception from
        // one child is swallowed, so the rest are still drawn.
        Enumeration elements = children.elements();
        
        while (elements.hasMoreElements()) {
            try {
                Element fe = (Element) elements.nextElement();
                if (fe.visible && !(fe instanceof ViewWidget)) {
                    fe.draw(g, ox + posX, oy + posY);
                }
            } catch (Exception e) {
            }
        }
        
        // The spinner image holds 12x12 frames side by side, and spinnerFrame picks the x offset.
        // On a page 100 wide the frame starts 44 pixels in.
        if (loadingSpinner > 0) {
            // Loading spinner, centered on the widget
            AppUtil.drawImageRegion(g, 
                    App.spinnerImage, App.spinnerFrame * 12, 0, 
                    12, 12, 
                    ox + posX + ((width - 12)>> 1),
                    oy + posY + ((height - 12)>> 1),
                    Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Sets only the flag; unlike fireSelected it runs no scripts and does no repaint.
     */
    public void setFocused(boolean f) {
      selected = f;
    }
    
    /**
     * Calls the page script's onRefresh with no arguments.
     */
    public void fireRefresh() {
        eventDispatcher.callScript("onRefresh", new Vector());
    }
    
    /**
     * Called when the widget is selected or deselected.
     */
    @Override
    public void fireSelected(boolean sel) {
        // With no selected widget and no view, the page only calls onSelected("true" or "false").
        // Otherwise the selected widget, defaulting to this page's view, is shown or hidden,
        // onStateChange receives its name and visibility, and its onselected attribute runs as
        // script. Every path ends in a repaint.
        selected = sel;
        canvas.selectionActive = false;
        
        if (canvas.selectedWidget == null && view == null) {
            Vector params = new Vector();
            params.addElement((sel ? "true" : "false")); 
            eventDispatcher.callScript("onSelected", params);
        } else {
            // Show or hide the selected view
            if (canvas.selectedWidget == null) {
                canvas.selectedWidget = view;
            }
            
            context.canvas.selectionActive = true;            
            canvas.selectedWidget.visible = sel;
            
            // A newly shown view still at focus index 0 has its focus moved on with nextFocus.
            if (sel && canvas.selectedWidget.focusIndex == 0) {
                canvas.selectedWidget.focusIndex = canvas.selectedWidget.nextFocus(0, 1, true);
            }
            
            Vector params = new Vector();
            params.addElement(canvas.selectedWidget.name);
            params.addElement(canvas.selectedWidget.visible + ""); 
            
            eventDispatcher.callScript("onStateChange", params);
            
            String onSelected = (String)canvas.selectedWidget.getAttr("onselected");
            if (onSelected != null) {
                try {
                    eventDispatcher.interpreter.execute(onSelected);
                } catch (ScriptException e) {
                }
            }
        }
        canvas.repaint();
    }
    
    /**
     * After the base reset, the app focuses the widget with this page's id.
     */
    public void init() {
        super.init();
        canvas.focusWidget(this.widgetId);
    }

}
