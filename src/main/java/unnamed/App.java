/*
 * Runs the widget desktop on a canvas. It loads the layout into a root WidgetPage, keeps one
 * widget focused, and sends keys and taps to focus moves, widget moves, or the select mode inside
 * a widget. Resource loads report through begin and end, which count active loads for the spinner
 * and, once nothing is pending, place widgets that have no stored y below the others. Account
 * data, the refresh interval, sound, traffic counters and the per-widget "#id." values live in the
 * SettingsStore opened by the constructor, and layout changes go back to the ROOTXML record. One
 * Timer runs a 150 ms spinner/repaint task and the periodic reload, and restart plus finishWidgets
 * rebuild the desktop and restore focus.
 */
package unnamed;

import com.brimelia.engine.MobidgetsMain;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

/**
 * The widget desktop: the root WidgetPage built from the layout (the "ROOTXML" record when one is
 * stored, else root.xml), the focus moving from widget to widget, the open view of the selected
 * widget and the soft key menu. Every resource load is reported here (NetworkListener) to drive the
 * activity icon and the spinners.
 *
 * Screen types: 1 the desktop, 2 moving the selected widget (any command drops it). Mode 3 is the
 * select mode: the keys move the focus inside the selected widget (or its open view).
 */
public class App extends Canvas implements NetworkListener {
    /**
     * Static so that toGameAction and other static helpers can reach the MIDlet; the constructor
     * sets it.
     */
    public static MobidgetsMain midlet = null;
    /**
     * The constructor replaces this with its argument, and restart always builds the new root from
     * it.
     */
    public static String startupUrl = "/root.xml";
    public static String serverUrl = "http://www.vendor.example";
    public static Image arrowsImage = null;
    public static Image spinnerImage = null;
    /**
     * The timer advances this modulo spinnerFrames, and paint turns it into a 12 pixel offset in
     * the strip, so frame 3 is read from x 36.
     */
    public static int spinnerFrame = 0;
    public static Image menuTitle = null;
    /**
     * Scroll hint bits. paint clears it and sets 1|4 when the desktop is scrolled down from its
     * top and 2|8 when widgets reach below the menu bar. drawScrollIndicators reads bits 1 and 2,
     * and drawKeyHint reads 0x10 and 0x20.
     */
    public static int keyState = 0;
    /**
     * Kept at 1 or more by setActivityIcon, so the timer's modulo never divides by zero.
     */
    private static int spinnerFrames = 1;

    public SettingsStore settings = null;
    public boolean resetCache = false;
    public boolean fullScreen = true;
    public boolean soundEnabled = true;
    public boolean exiting = false;
    /**
     * busy and needsRepaint are one-shot requests: the 150 ms timer repaints once and clears them.
     */
    public boolean busy = false;
    public boolean needsRepaint = false;
    public boolean paletteMode = true;
    public boolean selectionActive = false;
    /**
     * Stays at -1 until the first finishWidgets, which sets it to 1 and starts the device report.
     * After that, each end() adds one.
     */
    public int loadState = -1;
    /**
     * 1 is the desktop and 2 is moving the focused widget. setScreenType keeps displayMode in
     * step: 2 while moving, 4 in select mode, else 1.
     */
    public int screenType = 1;
    /**
     * Set by showDisplayable: 0 when this canvas is made current, 1 for any other screen.
     */
    public int screenMode = 0;
    public int displayMode = 1;
    public int mode = 0;
    /**
     * Minutes between automatic reloads. 0 or less schedules none.
     */
    public int refreshInterval = 60;
    public int width, height, canvasWidth;

    /**
     * -1 means no account. synchronize does nothing for it, and a failed login writes -1 back.
     */
    public int userId = -1;
    public String userName = "";
    public String password = "";

    /**
     * Null from the moment restart drops the old root until the new page reaches addWidget. That
     * is why most methods here test it first.
     */
    public WidgetPage root = null;
    /**
     * selectedElement is the focused widget. selectedWidget is a view of it that has been opened,
     * and while it is visible paint draws that view instead of the desktop.
     */
    public Element selectedElement = null;
    public Element focusedContainer = null;
    public ViewWidget selectedWidget = null;
    public Vector styles = new Vector();
    /**
     * Widgets still waiting for a y from end(). nextY leaves them out, so they are not stacked
     * under each other's old positions.
     */
    public Vector pendingWidgets = new Vector();
    /**
     * Pages that restart kept from the old layout. finishWidgets disposes whatever is still in it
     * when the new layout's widget list ends.
     */
    public Vector widgetList = new Vector();

    public MainCanvas mainCanvas;
    public CommandMenu commandMenu;
    public MenuItem selectCommand, editCommand, leftCommand, rightCommand;

    private SoftKeyMenu menu;
    /**
     * Both the spinner task and the refresh task run on this Timer's thread. shutdown cancels it,
     * which ends both.
     */
    private Timer timer = new Timer();
    private TimerTask refreshTask = null;
    private int activeLoads = 0;
    private int typed = 0; // the last digits typed, for the 99x debug codes
    private int focusId = 0; // the widget focused again once the layout is rebuilt
    private String message = null; // waits for the desktop to show

    /**
     * Reads the stored settings first and then sets the screen mode, so the width and height taken
     * afterwards match it. The menu exists before addItem uses it, and the network listener is
     * registered before the root page is made, so the first loads pass through begin and end.
     */
    public App(MobidgetsMain m, String rootXmlPath) {
        midlet = m;
        startupUrl = rootXmlPath;
        try {
            settings = SettingsStore.create(m, "settings");
        } catch (Exception e) {
            // Without its settings store the canvas cannot be built at all.
            throw new RuntimeException("Can not open the settings " + e);
        }
        userId = settings.getInt("userId", -1);
        userName = settings.getString("userName", "");
        password = settings.getString("password", "");
        refreshInterval = settings.getInt("refreshInterval", 60);
        soundEnabled = settings.getBoolean("sound", true);
        fullScreen = settings.getBoolean("fullScreen", true);
        // also read from the application properties (.jad) when never stored
        resetCache = settings.getBoolean("resetCache", false);
        // The traffic counters carry on from the values saved by an earlier run.
        CachedResource.bytesSent = settings.getInt("bytesSent", 0);
        CachedResource.bytesReceived = settings.getInt("bytesReceived", 0);

        setFullScreenMode(fullScreen);
        // Read after setFullScreenMode, because full screen changes the canvas size.
        width = canvasWidth = getWidth();
        height = getHeight();

        try {
            // If the image is missing, menuTitle stays null and the menu is built without a title.
            menuTitle = Image.createImage("/menutitle.png");
        } catch (IOException e) {
        }
        menu = new SoftKeyMenu(this, menuTitle);
        menu.setCommandListener(m);
        selectCommand = new MenuItem(Localizer.getLine(5), Command.ITEM, 1);
        // Made here but only added to the commands while the select mode is on; see setSelectMode.
        editCommand = new MenuItem(Localizer.getLine(21), Command.ITEM, 2);
        addItem(selectCommand);

        CachedResource.setNetworkListener(this);
        mainCanvas = MainCanvas.getInstance();
        commandMenu = new CommandMenu();
        // The page passes itself to addWidget, and because root is still null there it becomes the
        // root.
        new WidgetPage(rootXmlPath, this); // becomes root through addWidget

        // Spinner frames while loads run, and a repaint after script activity.
        timer.schedule(new TimerTask() {
            public void run() {
                // Spins while any load is active or while any top-level page reports
                // loadingSpinner above zero.
                boolean spin = activeLoads > 0;
                try {
                    // Works on a local copy, since restart can set root to null from another
                    // thread at any time.
                    WidgetPage r = root;
                    for (int i = 0; r != null && i < r.children.size(); i++) {
                        spin |= ((WidgetPage) r.children.elementAt(i)).loadingSpinner > 0;
                    }
                } catch (Exception e) {
                }
                if (spin) {
                    // With 4 frames the sequence is 0,1,2,3,0, and the frame only advances while
                    // something is loading.
                    spinnerFrame = (spinnerFrame + 1) % spinnerFrames;
                }
                if (spin || busy || needsRepaint) {
                    // The flags are cleared before repaint, so a request that arrives during the
                    // paint is served on the next tick.
                    busy = false;
                    needsRepaint = false;
                    repaint();
                }
            }
        }, 150, 150);
        // Schedules the periodic reload on the same timer, using the stored interval.
        setRefreshInterval(refreshInterval);
    }

    // === start, layout ===

    public static void setActivityIcon(Image image, int frames) {
        spinnerImage = image;
        // A frame count of zero or less is treated as a single frame. The frame is reset so the
        // old index cannot point past a shorter strip.
        spinnerFrames = frames > 0 ? frames : 1;
        spinnerFrame = 0;
    }

    /**
     * The first page made is the root; a page added later (a script's createWidget) is focused
     * and kept in the stored layout.
     */
    public void addWidget(WidgetPage w) {
        // The first page becomes the root: it is its own context and document and takes the full
        // canvas size.
        if (root == null) {
            root = w;
            w.context = w;
            w.document = w;
            w.width = width;
            w.height = height;
            return;
        }
        // The contains check keeps a page that is added twice from appearing twice in the list.
        if (!root.children.contains(w)) {
            root.children.addElement(w);
        }
        w.context = w;
        // Any later page shares the root as its document but is its own context. It is then
        // focused and written into the stored layout at once.
        w.document = root;
        setFocus(w);
        saveLayout();
    }

    public void removeFromRoot(WidgetPage w) {
        // Assumes root is set. Removing the page's listeners stops finished loads from calling
        // back into a detached page. The layout is not saved here; removeWidget does that.
        root.children.removeElement(w);
        CachedResource.removeListenerFromAll(w);
        if (selectedElement == w) {
            setFocus(null);
        }
        w.init();
    }

    /**
     * End of the layout's widgets list: pages of the previous layout it no longer names are
     * dropped.
     */
    public void finishWidgets() {
        // Pages left over from the old layout are disposed. The focused one has its view closed
        // and loses focus first, so no reference to it stays behind.
        for (int i = 0; i < widgetList.size(); i++) {
            WidgetPage w = (WidgetPage) widgetList.elementAt(i);
            if (w != null) {
                if (w == selectedElement) {
                    closeView();
                    setFocus(null);
                }
                CachedResource.removeListenerFromAll(w);
                w.init();
            }
        }
        widgetList.removeAllElements();
        for (Enumeration e = root.children.elements(); e.hasMoreElements();) {
            // the root's parse made itself the context; each page is its own
            WidgetPage w = (WidgetPage) e.nextElement();
            w.context = w;
        }
        // Only the first layout since launch sends the device report, with the vendor, name and
        // version properties and the user id as a string.
        if (loadState < 0) {
            loadState = 1;
            new DeviceReportClient(midlet.getAppProperty("MIDlet-Vendor"), midlet.getAppProperty("MIDlet-Name"),
                    midlet.getAppProperty("MIDlet-Version"), "" + userId, midlet, this, fullScreen).start();
        }
        // Restores the focus saved by restart. If no widget has that id, moveFocus(RIGHT) starts
        // from no focus and picks the first focusable widget in the list.
        focusWidget(focusId);
        if (selectedElement == null) {
            moveFocus(Canvas.RIGHT);
        }
        repaint();
    }

    /**
     * Below the lowest widget placed, for a new one.
     */
    public int nextY() {
        // Returns 4 pixels below the bottom of the lowest visible, non-background, placed widget.
        // For widgets at y 0 with height 40 and at y 44 with height 30 the result is max(44, 78) =
        // 78. An empty desktop gives 0.
        int y = 0;
        for (int i = 0; root != null && i < root.children.size(); i++) {
            WidgetPage w = (WidgetPage) root.children.elementAt(i);
            if (w.visible && !w.isBackground() && !pendingWidgets.contains(w) && w.posY + w.height + 4 > y) {
                y = w.posY + w.height + 4;
            }
        }
        return y;
    }

    /**
     * Builds the desktop again from the layout. clearCache drops every cached resource,
     * clearLayout the stored layout (the ROOTXML record and the "#id." values), refetch fetches
     * the widgets again; otherwise keepState reuses the pages the new layout names by id.
     */
    public synchronized void restart(boolean clearCache, boolean clearLayout, boolean refetch, boolean keepState) {
        // synchronized because the refresh timer and the load callbacks of synchronize can both
        // call it. It does nothing after shutdown or while a previous rebuild is still waiting for
        // its root.
        if (exiting || root == null) {
            return;
        }
        // Leaving the move screen first stores the position of a widget that is being moved,
        // before the pages are rebuilt.
        setScreenType(1);
        int id = selectedElement instanceof WidgetPage ? ((WidgetPage) selectedElement).widgetId : 0;
        // Pages are reused only for a plain rebuild. Any of the clearing or refetch flags disposes
        // every old page and drops the focus.
        boolean keep = keepState && !refetch && !clearCache && !clearLayout;
        if (!keep) {
            closeView();
            setFocus(null);
        }
        Vector old = root.children;
        // With root null, the next page to reach addWidget becomes the new root.
        root = null;
        if (clearLayout) {
            try {
                RecordStore.deleteRecordStore("ROOTXML");
            } catch (Exception e) {
            }
            // Drops every key starting with "#", which removes all per-widget values together with
            // the layout record.
            removeVars("#");
        }
        if (clearCache) {
            CachedResource.reset();
        }
        widgetList = new Vector();
        for (int i = 0; i < old.size(); i++) {
            WidgetPage w = (WidgetPage) old.elementAt(i);
            String src = (String) w.getAttr("src");
            if (refetch && src != null) {
                // Unloads the widget source under the same key without its leading slash, so the
                // rebuilt page has to load it again.
                CachedResource.unloadByUrl(src.startsWith("/") ? src.substring(1) : src);
            }
            if (keep) {
                widgetList.addElement(w);
            } else {
                CachedResource.removeListenerFromAll(w);
                w.init();
            }
        }
        // Saved so finishWidgets can focus the same widget again once the new layout has named its
        // pages.
        focusId = id;
        // The startup layout is unloaded on every restart, so the new root parses it afresh.
        CachedResource.unloadByUrl(startupUrl.startsWith("/") ? startupUrl.substring(1) : startupUrl);
        new WidgetPage(startupUrl, this);
        repaint();
    }

    /**
     * Writes the desktop's layout to the ROOTXML record the next start reads.
     */
    private void saveLayout() {
        try {
            // Serialises the whole root and keeps the text from its first '<' onward. Text with no
            // '<' makes substring throw, which the catch below logs.
            String s = root.toXml(new StringBuffer()).toString();
            AppUtil.saveRecord("ROOTXML", s.substring(s.indexOf('<')).getBytes("UTF-8"));
            // Also saves the settings, where the widgets' stored "#id." values live.
            settings.save(false);
        } catch (Exception e) {
            AppUtil.logMessage("Exception in saveLayout " + e);
        }
    }

    // === NetworkListener ===

    public void begin() {
        // Paired with end() for each resource load. paint shows the spinner while this count is
        // above zero.
        activeLoads++;
    }

    public void end() {
        // Kept from dropping below zero if end() arrives without a matching begin().
        if (activeLoads > 0) {
            activeLoads--;
        }
        if (loadState > 0) {
            loadState++;
        }
        // widgets the layout gives no y go below the others once the loads settle
        for (int i = 0; CachedResource.getPendingCount() == 0 && root != null && i < root.children.size(); i++) {
            WidgetPage w = (WidgetPage) root.children.elementAt(i);
            if (!w.isBackground() && settings.getString("#" + w.widgetId + ".y", null) == null) {
                pendingWidgets.addElement(w);
            }
        }
        // Drains the queue one widget at a time, so each nextY sees the widgets placed before it.
        // With the lowest bottom at 78, new widgets of height 30 and 20 get y 78 and then 78+30+4
        // = 112.
        while (pendingWidgets.size() > 0) {
            WidgetPage w = (WidgetPage) pendingWidgets.elementAt(0);
            pendingWidgets.removeElementAt(0);
            w.posY = nextY();
            w.storeState();
            settings.save(false);
        }
        repaint();
    }

    // === widgets ===

    public WidgetPage widgetAt(int widgetId) {
        // Linear search over the top-level pages. Returns null when no page has that id or when
        // there is no root.
        for (int i = 0; root != null && i < root.children.size(); i++) {
            WidgetPage w = (WidgetPage) root.children.elementAt(i);
            if (w.widgetId == widgetId) {
                return w;
            }
        }
        return null;
    }

    public WidgetPage findContainer(String name) {
        Element e = root == null ? null : root.findChild(name);
        // A child with that name that is not a WidgetPage counts as not found.
        return e instanceof WidgetPage ? (WidgetPage) e : null;
    }

    /**
     * A style by name (the "class" attribute), else a widget.
     */
    public Element findChild(String name) {
        // Styles are searched before the widgets, so a style with the same name hides a widget. A
        // null name skips the styles and goes straight to the root.
        for (int i = 0; i < styles.size(); i++) {
            Element e = (Element) styles.elementAt(i);
            if (name != null && name.equals(e.name)) {
                return e;
            }
        }
        return root == null ? null : root.findChild(name);
    }

    public boolean removeWidget(WidgetPage w) {
        // Refuses a null widget, one not marked removable, or one that is not a top-level page.
        if (w == null || !w.removable || root == null || !root.children.contains(w)) {
            return false;
        }
        if (w == selectedElement) {
            closeView();
            // setScreenType(1) stores a widget that is still being moved before it is removed.
            setScreenType(1);
        }
        removeFromRoot(w);
        // The trailing dot keeps "#1." from also matching the values of widget 12.
        removeVars("#" + w.widgetId + ".");
        saveLayout();
        return true;
    }

    /**
     * Drops the stored values whose key starts with prefix (a widget's "#id." values).
     */
    private void removeVars(String prefix) {
        // Collects the keys first and removes them afterwards, so the settings table is not
        // changed while its keys are being enumerated.
        Vector keys = new Vector();
        for (Enumeration e = settings.getAll().keys(); e.hasMoreElements();) {
            String k = (String) e.nextElement();
            if (k.startsWith(prefix)) {
                keys.addElement(k);
            }
        }
        for (int i = 0; i < keys.size(); i++) {
            settings.remove((String) keys.elementAt(i));
        }
        settings.save(false);
    }

    public void refreshView() {
        // When the focused widget is gone from the desktop, focus moves to the first focusable
        // widget.
        if (selectedElement == null || root == null || !root.children.contains(selectedElement)) {
            setFocus(null);
            moveFocus(Canvas.RIGHT);
        }
        repaint();
    }

    // === focus ===

    public void focusWidget(int widgetId) {
        WidgetPage w = widgetAt(widgetId);
        if (w != null) {
            setFocus(w);
        }
    }

    private boolean focusable(Element e) {
        // Only visible, selectable, non-background pages can take focus, from keys or from taps.
        return e instanceof WidgetPage && e.visible && ((WidgetPage) e).subtreeSelectable && !((WidgetPage) e).isBackground();
    }

    /**
     * The focused widget is highlighted, belongs to the root group and is scrolled into view.
     */
    private void setFocus(Element e) {
        if (selectedElement != null) {
            selectedElement.selected = false;
        }
        selectedElement = e;
        focusedContainer = e;
        if (e != null && root != null) {
            e.selected = true;
            ((Container) e).parentGroup = root;
            root.focusIndex = root.children.indexOf(e);
            // Scrolls the desktop so the widget sits fully between the top and the menu bar, with
            // a 4 pixel margin. With height 320 and a 40 pixel bar, h is 280. A widget at y 300
            // with height 40 gives root.posY = 280-4-300-40 = -64, so the widget then shows from y
            // 236 to 276.
            int h = height - menu.barHeight;
            if (e.posY + root.posY < 0) {
                root.posY = 4 - e.posY;
            } else if (e.posY + e.height + root.posY > h) {
                root.posY = h - 4 - e.posY - e.height;
            }
            // The desktop never scrolls past its top edge.
            if (root.posY > 0) {
                root.posY = 0;
            }
        }
        repaint();
    }

    /**
     * UP and DOWN go to the nearest widget above or below, the others to the previous or next
     * widget of the list.
     */
    private void moveFocus(int action) {
        if (root == null || root.children.size() == 0) {
            return;
        }
        Element cur = selectedElement, best = null;
        int n = root.children.size();
        // Up and down pick, among the widgets strictly above or below, the one with the lowest
        // score: 4 times the vertical distance plus the horizontal distance. From (0,100) going
        // down, a widget at (100,120) scores 180 and beats one at (0,150), which scores 200. If
        // none qualifies, the focus stays where it is.
        if (cur != null && (action == Canvas.UP || action == Canvas.DOWN)) {
            int bestD = Integer.MAX_VALUE;
            for (int i = 0; i < n; i++) {
                Element c = (Element) root.children.elementAt(i);
                int dy = action == Canvas.DOWN ? c.posY - cur.posY : cur.posY - c.posY;
                int d = dy * 4 + Math.abs(c.posX - cur.posX);
                if (c != cur && focusable(c) && dy > 0 && d < bestD) {
                    bestD = d;
                    best = c;
                }
            }
        } else {
            int dir = (action == Canvas.LEFT || action == Canvas.UP) ? -1 : 1;
            // Starting at -1 or n makes the first step land on the first or last widget. A focused
            // widget missing from the list gives -1, so the search starts from the front.
            int i = cur == null ? (dir > 0 ? -1 : n) : root.children.indexOf(cur);
            for (int k = 1; k <= n && best == null; k++) {
                // The double modulo wraps negative indexes: with n = 5, index 0 and dir -1 give 4.
                // Step n lands back on the current widget, so it is checked last.
                Element c = (Element) root.children.elementAt(((i + k * dir) % n + n) % n);
                if (focusable(c)) {
                    best = c;
                }
            }
        }
        if (best != null) {
            setFocus(best);
        }
    }

    /**
     * Clears the focus. A focused widget taken out of its group (the delete confirmation sets its
     * parentGroup to null) leaves the desktop.
     */
    public void clearFocus() {
        Element e = selectedElement;
        closeView();
        setFocus(null);
        // removeWidget still checks that the page is removable and on the desktop, so only such a
        // page is removed.
        if (e instanceof WidgetPage && ((WidgetPage) e).parentGroup == null && removeWidget((WidgetPage) e)) {
            refreshView();
        }
    }

    public void goBack() {
        closeView();
        moveFocus(Canvas.LEFT);
    }

    public void goForward() {
        closeView();
        moveFocus(Canvas.RIGHT);
    }

    /**
     * FIRE: opens the focused widget (its view shows, or its onSelected runs), or closes its open
     * view.
     */
    private void select() {
        // FIRE toggles: with a view open it closes the view, otherwise it opens the focused
        // widget.
        if (selectedWidget != null) {
            closeView();
        } else if (selectedElement != null) {
            selectedElement.fireSelected(true);
            selectedElement.selected = true;
        }
    }

    private void closeView() {
        // Leaves the select mode while selectedWidget is still set, so the view's focusIndex is
        // the one reset, not the widget's.
        if (mode == 3) {
            setSelectMode(false);
        }
        if (selectedWidget != null) {
            if (selectedElement instanceof WidgetPage) {
                selectedElement.fireSelected(false);
                // The widget is told it is deselected but keeps its highlight, because it still
                // holds the focus.
                selectedElement.selected = true;
            }
            selectedWidget.visible = false;
            selectedWidget = null;
        }
        selectionActive = false;
    }

    /**
     * The container the select mode works in: the open view, else the selected widget.
     */
    private Container target() {
        // Only safe when selectedElement is a Container. setSelectMode checks that before entering
        // the mode.
        return selectedWidget != null ? selectedWidget : (Container) selectedElement;
    }

    public void setSelectMode(boolean on) {
        if (on && mode != 3) {
            if (!(selectedElement instanceof Container)) {
                AppUtil.showAlert(Localizer.getLine(31), this);
                return;
            }
            Container t = target();
            // A container with no children cannot enter the select mode, and that happens without
            // any message.
            if (t.children.size() == 0) {
                return;
            }
            // An index left out of range starts from the first child. A child that cannot be
            // selected moves the index forward to the next one that can.
            if (t.focusIndex >= t.children.size()) {
                t.focusIndex = 0;
            }
            if (!((Element) t.children.elementAt(t.focusIndex)).selectable) {
                t.focusIndex = t.nextFocus(t.focusIndex, 1, false);
            }
            mode = 3;
            displayMode = 4;
            // On the RIM platform the edit command is a native command; elsewhere it goes into the
            // soft key menu.
            if (AppUtil.isRimPlatform()) {
                addCommand(editCommand);
            } else {
                menu.addCommand(editCommand);
            }
        } else if (!on && mode == 3) {
            mode = 0;
            displayMode = 1;
            // On leaving, the focus inside the container goes back to its first child.
            target().focusIndex = 0;
            if (AppUtil.isRimPlatform()) {
                removeCommand(editCommand);
            } else {
                menu.removeCommand(editCommand);
            }
        }
        repaint();
    }

    /**
     * A focused textbox element of the select mode is edited in its TextBox; OK stores the text.
     */
    public void editSelected() {
        if (selectedElement == null) {
            AppUtil.showAlert(Localizer.getLine(31), this);
            return;
        }
        Container t = target();
        Element e = t.focusIndex < t.children.size() ? (Element) t.children.elementAt(t.focusIndex) : null;
        // Only non-plain textbox elements can be edited. Any other child, or an index past the
        // end, does nothing.
        if (!(e instanceof TextBoxElement) || ((TextBoxElement) e).isPlain) {
            return;
        }
        final TextBoxElement tb = (TextBoxElement) e;
        TextBox box = tb.createTextBox();
        box.addCommand(midlet.saveCommand);
        box.addCommand(midlet.cancelCommand);
        box.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                // Save commits the text. Both Save and Cancel return to this canvas.
                if (c == midlet.saveCommand) {
                    tb.commitValue();
                }
                showDisplayable(App.this);
            }
        });
        showDisplayable(box);
    }

    // === commands ===

    public void addItem(MenuItem item) {
        if (AppUtil.isRimPlatform()) {
            addCommand(item);
        } else {
            menu.addCommand(item);
        }
    }

    /**
     * Leaving type 2 keeps the moved widget where it is.
     */
    public void setScreenType(int type) {
        // The moved widget's position is stored and the layout saved only when the move screen is
        // left.
        if (screenType == 2 && type != 2 && selectedElement instanceof WidgetPage) {
            ((WidgetPage) selectedElement).storeState();
            saveLayout();
        }
        screenType = type;
        displayMode = type == 2 ? 2 : (mode == 3 ? 4 : 1);
        repaint();
    }

    public void moveSelected() {
        if (selectedElement instanceof WidgetPage) {
            closeView();
            setScreenType(2);
        }
    }

    /**
     * Opens a page of the selected widget by name: its prefs form (a TextBoxElement) as a
     * FormScreen whose Save writes every field, a view, or any other element made visible.
     */
    public void openPage(String name) {
        // Needs a focused widget page and shows an alert otherwise.
        if (!(selectedElement instanceof WidgetPage)) {
            AppUtil.showAlert(Localizer.getLine(31), this);
            return;
        }
        Element e = ((WidgetPage) selectedElement).findChild(name);
        if (e instanceof TextBoxElement) {
            // Remembered so that Save or Cancel returns to the screen the form was opened from.
            final Displayable back = getDisplay().getCurrent(); // the desktop or a widget's page
            final FormScreen form = new FormScreen((TextBoxElement) e);
            form.addCommand(midlet.saveCommand);
            form.addCommand(midlet.cancelCommand);
            form.setCommandListener(new CommandListener() {
                public void commandAction(Command c, Displayable d) {
                    if (c == midlet.saveCommand) {
                        // Save writes every field back and then the layout, since the values
                        // belong to the stored layout. The form is disposed either way.
                        form.refreshItems();
                        saveLayout();
                    }
                    form.dispose();
                    showDisplayable(back);
                }
            });
            showDisplayable(form);
        } else if (e instanceof ViewWidget) {
            // Any open view is closed first. The named view then becomes selectedWidget, which
            // paint draws in place of the desktop.
            closeView();
            selectedWidget = (ViewWidget) e;
            selectedElement.fireSelected(true);
            selectedElement.selected = true;
        } else if (e != null) {
            e.applyAttribute("visible", "true");
        }
        repaint();
    }

    /**
     * Refreshes the selected widget (its onRefresh).
     */
    public void starSelected() {
        if (selectedElement instanceof WidgetPage) {
            ((WidgetPage) selectedElement).fireRefresh();
            repaint();
        }
    }

    /**
     * Shares the selected widget: a text message with its name, or its address when left empty.
     */
    public void item7Selected() {
        if (selectedElement instanceof WidgetPage) {
            String name = selectedElement.name == null ? "" : selectedElement.name;
            String src = (String) selectedElement.getAttr("src");
            if (src != null && !src.startsWith("http://")) {
                src = CachedResource.baseUrl + (src.startsWith("/") ? src.substring(1) : src);
            }
            // The name is cut to its first 30 characters, so a 45 character name loses its last
            // 15. A widget with no source sends its name as the message text.
            new SmsForm(getDisplay(), name.length() > 30 ? name.substring(0, 30) : name, 0, src == null ? name : src);
        }
    }

    /**
     * Shown over the desktop, at once or when the desktop is back on screen.
     */
    public void showMessage(String text) {
        // The sound plays at once even when the text has to wait for showNotify.
        if (soundEnabled) {
            AlertType.INFO.playSound(getDisplay());
        }
        if (isShown()) {
            AppUtil.showAlert(text, this);
        } else {
            message = text;
        }
    }

    public void showTips(String text) {
        // Shows the text as an information alert for 5 seconds.
        AppUtil.showTimedAlert(Localizer.getLine(61), text, AlertType.INFO, 5000);
    }

    public void showAbout() {
        midlet.commandAction(midlet.aboutItem, this);
    }

    public void resetCounter() {
        // Zeroes both counters in memory and in the store and saves at once.
        CachedResource.bytesSent = 0;
        CachedResource.bytesReceived = 0;
        settings.putInt("bytesSent", 0);
        settings.putInt("bytesReceived", 0);
        settings.save(false);
    }

    /**
     * The widgets reload by themselves every interval minutes (none for 0).
     */
    public void setRefreshInterval(int minutes) {
        refreshInterval = minutes;
        settings.putInt("refreshInterval", minutes);
        // The previous task is cancelled first, so at most one periodic reload exists.
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
        if (minutes > 0 && !exiting) {
            refreshTask = new TimerTask() {
                public void run() {
                    try {
                        // The exception is caught so that a failed reload cannot end the shared
                        // Timer thread.
                        reload(false, false);
                    } catch (Exception e) {
                        AppUtil.logMessage("Exception in the timed reload " + e);
                    }
                }
            };
            // Delay and period are the same. 15 minutes gives 900000 ms, and the long
            // multiplication cannot overflow for large minute values.
            timer.schedule(refreshTask, minutes * 60000L, minutes * 60000L);
        }
    }

    /**
     * The options form's sound choice.
     */
    public void setSoundEnabled(boolean on) {
        soundEnabled = on;
        settings.putBoolean("sound", on);
    }

    /**
     * Asks the account server; on success the account is kept (and stored), else userId is -1.
     */
    public boolean login(String user, String pass) {
        // Blank input returns false at once and leaves the stored account untouched.
        if (user == null || pass == null || user.length() == 0 || pass.length() == 0) {
            return false;
        }
        int id = -1;
        String error = Localizer.getLine(51);
        HttpConnection c = null;
        InputStream in = null;
        try {
            c = CachedResource.openHttpConnection(serverUrl + "/m/user/login",
                    "userName=" + AppUtil.urlEncode(user) + "&password=" + AppUtil.urlEncode(pass));
            if (c.getResponseCode() == 200) {
                in = c.openInputStream();
                StringBuffer sb = new StringBuffer();
                for (int ch = in.read(); ch != -1; ch = in.read()) {
                    sb.append((char) ch);
                }
                CachedResource.bytesReceived += sb.length();
                // The reply body must be the account id as a decimal integer, with surrounding
                // whitespace trimmed.
                id = Integer.parseInt(sb.toString().trim());
            }
        } catch (Exception e) {
            AppUtil.logMessage("Exception in login " + e);
            error = Localizer.getLine(78);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (c != null) {
                    c.close();
                }
            } catch (Exception e) {
            }
        }
        // The id is stored even when it is -1, so a failed login also clears the stored account.
        userId = id;
        settings.putInt("userId", id);
        if (id < 0) {
            showMessage(error);
            return false;
        }
        userName = user;
        password = pass;
        settings.put("userName", user);
        settings.put("password", pass);
        settings.save(false);
        return true;
    }

    /**
     * With login the stored userName/password are tried first; a logged in account gets its saved
     * layout, else the widgets are fetched again.
     */
    public void reload(boolean loggedIn, boolean login) {
        // With login set, the result of logging in with the stored credentials replaces loggedIn.
        if (login) {
            loggedIn = login(userName, password);
        }
        if (loggedIn) {
            // A logged in account loads its saved layout. Otherwise the widgets are fetched again,
            // keeping the pages the layout still names.
            synchronize(false, true);
        } else {
            restart(false, false, true, true);
        }
    }

    public void reload() {
        reload(false, false);
    }

    /**
     * Loads the account's saved layout into the ROOTXML record and rebuilds the desktop from it.
     */
    public void synchronize(final boolean refetch, final boolean notify) {
        if (userId < 0) {
            if (notify) {
                showMessage(Localizer.getLine(51));
            }
            return;
        }
        CachedResource.loadFromFile(serverUrl + "/m/user/loadSettings?userId=" + userId + "&userName="
                + AppUtil.urlEncode(userName) + "&password=" + AppUtil.urlEncode(password), null, null, true, true)
                .addListener(new Callback() {
                    public void handle(CachedResource res) {
                        // The listener removes itself first, so it handles only one completion.
                        res.removeListener(this);
                        if (res.responseCode == 200 && res.data != null && res.data.length > 0) {
                            // A non-empty 200 reply replaces the stored layout, and restart
                            // rebuilds from it. Other failures are silent, and a 403 shows the
                            // login message only when notify is set.
                            AppUtil.saveRecord("ROOTXML", res.data);
                            restart(false, false, refetch, true);
                        } else if (notify && res.responseCode == 403) {
                            showMessage(Localizer.getLine(51));
                        }
                    }
                });
    }

    /**
     * Cached data and the stored layout are dropped and the desktop starts again from root.xml.
     */
    public void clearAll() {
        // Clears the cache, clears the layout and refetches without keeping state, so every page
        // is disposed.
        restart(true, true, true, false);
    }

    public void exitApp() {
        shutdown(true);
    }

    /**
     * Stops the desktop's own work; with destroy the MIDlet ends too (settings saved, worker
     * stopped).
     */
    public void shutdown(boolean destroy) {
        // exiting stops any later restart and any new refresh task. Cancelling the timer ends the
        // spinner and reload tasks.
        exiting = true;
        timer.cancel();
        settings.save(false);
        if (destroy) {
            midlet.exit();
        }
    }

    // === display ===

    public Display getDisplay() {
        return Display.getDisplay(midlet);
    }

    public void showDisplayable(Displayable d) {
        // Tracks whether this canvas or some other screen is the one being shown.
        screenMode = d == this ? 0 : 1;
        getDisplay().setCurrent(d);
    }

    public void setBusy(boolean on) {
        busy = on;
        repaint();
    }

    public void refreshScreen() {
        setFullScreenMode(fullScreen);
        needsRepaint = false;
        repaint();
    }

    public void dumpSettings(StringBuffer sb) {
        for (Enumeration e = settings.getAll().keys(); e.hasMoreElements();) {
            String k = (String) e.nextElement();
            sb.append(k).append('=').append(settings.getString(k, "")).append('\n');
        }
    }

    public void dumpWidget(StringBuffer sb) {
        // Appends the focused element's text form, or the "nothing selected" line when there is
        // none.
        sb.append(selectedElement == null ? Localizer.getLine(31) : selectedElement.toString());
    }

    /**
     * The desktop alone; an open view draws it beneath itself.
     */
    public void draw(Graphics g) {
        g.setColor(0xFFFFFF);
        // Clears the whole canvas to white before the root draws its pages.
        g.fillRect(0, 0, width, height);
        if (root != null) {
            root.draw(g, 0, 0);
        }
    }

    protected void paint(Graphics g) {
        try {
            // An open, visible view replaces the desktop. The spinner, arrows and menu are still
            // drawn over it.
            if (selectedWidget != null && selectedWidget.visible) {
                selectedWidget.draw(g, 0, 0);
            } else {
                draw(g);
            }
            if (activeLoads > 0 && spinnerImage != null) {
                // The spinner is a 12 pixel frame drawn 14 pixels in from the right edge and 2
                // from the top.
                AppUtil.drawImageRegion(g, spinnerImage, spinnerFrame * 12, 0, 12, 12, width - 14, 2, Graphics.TOP | Graphics.LEFT);
            }
            int bottom = 0;
            for (int i = 0; root != null && i < root.children.size(); i++) {
                WidgetPage w = (WidgetPage) root.children.elementAt(i);
                if (w.visible && !w.isBackground() && w.posY + w.height > bottom) {
                    bottom = w.posY + w.height;
                }
            }
            keyState = 0;
            if (root != null && root.posY < 0) {
                keyState |= 1 | 4;
            }
            // With height 320, a 40 pixel bar, the lowest bottom at 400 and root.posY at -64, 336
            // > 280 sets the down bits; posY below zero also sets the up bits.
            if (root != null && bottom + root.posY > height - menu.barHeight) {
                keyState |= 2 | 8;
            }
            drawScrollIndicators(g, width, height);
            if (!AppUtil.isRimPlatform()) {
                menu.paint(g);
            }
            if (AppUtil.memoryVisible) {
                AppUtil.drawMemoryUsage(g);
            }
        } catch (Exception e) {
            AppUtil.logMessage("Exception in paint " + e);
        }
    }

    /**
     * Up (keyState 1) and down (2) arrows, frames 0 and 1 of arrowsImage.
     */
    public static void drawScrollIndicators(Graphics g, int w, int h) {
        if ((keyState & 1) != 0) {
            // The up arrow is centred 6 pixels from the top and the down arrow 28 pixels above the
            // bottom edge.
            drawArrow(g, 0, w >> 1, 6);
        }
        if ((keyState & 2) != 0) {
            drawArrow(g, 1, w >> 1, h - 28);
        }
    }

    /**
     * Previous (keyState 0x10) and next (0x20) arrows, frames 2 and 3, gap pixels either side of x.
     */
    public static void drawKeyHint(Graphics g, int x, int y, int gap) {
        if ((keyState & 0x10) != 0) {
            // Each arrow's centre is gap + 4 pixels to either side of x.
            drawArrow(g, 2, x - gap - 4, y);
        }
        if ((keyState & 0x20) != 0) {
            drawArrow(g, 3, x + gap + 4, y);
        }
    }

    /**
     * Frame n (0 up, 1 down, 2 left, 3 right) of the square frames of arrowsImage centered on
     * (x, y), or a triangle without the image.
     */
    private static void drawArrow(Graphics g, int n, int x, int y) {
        if (arrowsImage != null) {
            // Frames are squares as wide as the image is high. For a side of 10, frame 3 is read
            // from x 30 and drawn at (x-5, y-5).
            int s = arrowsImage.getHeight();
            g.drawRegion(arrowsImage, n * s, 0, s, s, 0, x - (s >> 1), y - (s >> 1), Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(0x404040);
            // Without the image, a 6 pixel tall triangle is drawn with its tip at y+d (x+d when
            // sideways): d = -3 for up and left, +3 for down and right.
            int d = n == 0 || n == 2 ? -3 : 3;
            if (n < 2) {
                g.fillTriangle(x - 4, y - d, x + 4, y - d, x, y + d);
            } else {
                g.fillTriangle(x - d, y - 4, x - d, y + 4, x + d, y);
            }
        }
    }

    protected void sizeChanged(int w, int h) {
        width = canvasWidth = w;
        height = h;
        if (root != null) {
            // The root is resized together with the canvas.
            root.width = w;
            root.height = h;
        }
        repaint();
    }

    protected void showNotify() {
        needsRepaint = false;
        if (message != null) {
            // once the desktop is the current screen
            getDisplay().callSerially(new Runnable() {
                public void run() {
                    AppUtil.showAlert(message, App.this);
                    message = null;
                }
            });
        }
        repaint();
    }

    // === keys and pointer ===

    public static int toGameAction(int keyCode) {
        try {
            return midlet.mainCanvas.getGameAction(keyCode);
        } catch (Exception e) {
            // Returns 0 when there is no canvas or the call fails.
            return 0;
        }
    }

    protected void keyPressed(int keyCode) {
        int action = AppUtil.mapKey(keyCode);
        try {
            // the right soft key (Select) ends the select mode
            if (mode == 3 && action == -2004318078 && !menu.menuOpen) {
                setSelectMode(false);
                return;
            }
            // Outside RIM the soft key menu gets the key first. While the menu is open it takes
            // every key.
            if (!AppUtil.isRimPlatform() && (menu.keyPressed(keyCode, action) || menu.menuOpen)) {
                repaint();
                return;
            }
            // These two soft key values go no further than the menu.
            if (action == -2004318079 || action == -2004318078) {
                return;
            }
            // 9 turns the debug console on, then 99x codes show its pages
            if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
                // Keeps the last three digits typed. Keys 9, 9, 2 give 9, 99 and then 992, which
                // runs debug page 2. While the console is off, a single 9 runs command 9 instead.
                typed = (typed * 10 + keyCode - Canvas.KEY_NUM0) % 1000;
                if ((!AppUtil.debugEnabled && keyCode == Canvas.KEY_NUM9) || typed >= 990) {
                    AppUtil.handleDebugCommand(AppUtil.debugEnabled ? typed - 990 : 9, this);
                    typed = 0;
                    return;
                }
            } else {
                typed = 0;
            }
            // While moving, arrows shift the widget by 4 pixels, and FIRE ends the move and stores
            // the position.
            if (screenType == 2) {
                Element e = selectedElement;
                if (action == Canvas.FIRE) {
                    setScreenType(1);
                } else if (e != null) {
                    e.posX += action == Canvas.LEFT ? -4 : action == Canvas.RIGHT ? 4 : 0;
                    e.posY += action == Canvas.UP ? -4 : action == Canvas.DOWN ? 4 : 0;
                    // The position is clamped at the left, right and top edges but not at the
                    // bottom. setFocus then scrolls the widget into view.
                    e.posX = Math.max(0, Math.min(e.posX, width - e.width));
                    e.posY = Math.max(0, e.posY);
                    setFocus(e);
                }
            } else if (mode == 3) {
                Container t = target();
                Element e = t.focusIndex < t.children.size() ? (Element) t.children.elementAt(t.focusIndex) : null;
                // In select mode, FIRE on an editable textbox opens its editor. Every other key
                // goes to the container.
                if (action == Canvas.FIRE && e instanceof TextBoxElement && !((TextBoxElement) e).isPlain) {
                    editSelected();
                } else {
                    t.handleKey(keyCode);
                }
            } else {
                if (root != null) {
                    root.handleKey(keyCode); // every widget's onKeyPressed
                }
                // The star, 0, 7, 1 and 3 keys act as shortcuts for the MIDlet's commands, after
                // the widgets have seen the key.
                Command c = keyCode == Canvas.KEY_STAR ? midlet.itemStar
                        : keyCode == Canvas.KEY_NUM0 ? midlet.item0
                        : keyCode == Canvas.KEY_NUM7 ? midlet.item7
                        : keyCode == Canvas.KEY_NUM1 ? midlet.prevCommand
                        : keyCode == Canvas.KEY_NUM3 ? midlet.nextCommand : null;
                if (c != null) {
                    midlet.commandAction(c, this);
                } else if (action == Canvas.FIRE) {
                    select();
                } else if (selectedWidget == null && (action == Canvas.UP || action == Canvas.DOWN
                        || action == Canvas.LEFT || action == Canvas.RIGHT)) {
                    moveFocus(action);
                }
            }
        } catch (Exception e) {
            AppUtil.logMessage("Exception in keyPressed " + e);
        }
        // Runs after every branch, including an early error, but not after the early returns
        // above.
        repaint();
    }

    protected void keyRepeated(int keyCode) {
        // Only the move screen repeats held keys, so the widget keeps moving.
        if (screenType == 2) {
            keyPressed(keyCode);
        }
    }

    /**
     * A tap focuses the widget under it, a second tap selects it; with a view open it closes it.
     */
    protected void pointerPressed(int x, int y) {
        if (!AppUtil.isRimPlatform() && menu.pointerPressed(x, y)) {
            repaint();
            return;
        }
        // With a view open, any tap outside the menu closes it, wherever it lands.
        if (selectedWidget != null) {
            closeView();
        } else {
            // Scans from the last page, so when widgets overlap the one latest in the list takes
            // the tap.
            for (int i = root == null ? -1 : root.children.size() - 1; i >= 0; i--) {
                Element w = (Element) root.children.elementAt(i);
                // The tap is moved into the widget's own coordinates by subtracting the root's
                // scroll offset and the widget's position.
                int wx = x - root.posX - w.posX, wy = y - root.posY - w.posY;
                if (focusable(w) && wx >= 0 && wy >= 0 && wx < w.width && wy < w.height) {
                    if (w == selectedElement) {
                        select();
                    } else {
                        setFocus(w);
                    }
                    break;
                }
            }
        }
        repaint();
    }
}
