/*
 * Holds an ordered list of child Elements and treats their positions as relative to its own, so
 * drawing, hit testing and attribute lookup all offset by posX/posY and walk the children Vector.
 * Drawing goes in index order while hit testing goes from the last child back, so later children
 * sit on top. Key presses are first offered to the script handler "onKeyPressed"; unless it
 * answers "true", arrow keys move focusIndex through nextFocus and FIRE fires the focused child.
 * Dotted keys such as "child.attr" route attribute reads and writes to the named child, and invoke
 * exposes DOM-like child management to scripts.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class Container extends Element {
    /**
     * Index order is the draw order; hitTest scans from the end, so the last child wins where
     * children overlap.
     */
    public Vector children = new Vector();
    /**
     * Cleared for good the first time a script call throws, after which key presses skip the
     * script step.
     */
    public boolean scripting = true;
    public Container parentGroup = null;
    /**
     * Set through the "sel" attribute; when false, hitTest returns null for this container and
     * everything inside it.
     */
    public boolean subtreeSelectable = true;
    /**
     * Index into children of the focused child; draw marks exactly that child as selected on every
     * frame.
     */
    public int focusIndex = 0;

    /**
     * Steps from c by offset, wrapping at both ends, and returns the first selectable child; with
     * row true, a child on the same posY as the start is skipped, so up/down move between rows.
     * Requires at least one child, since elementAt(c) is read before the loop. A c of -1 is
     * treated as 0.
     */
    public int nextFocus(int c, int offset, boolean row) {
        int tries = children.size();
        if (c == -1 ) {
            c = 0;
        }
        Element current = (Element) children.elementAt(c);
        while (true) {
            // Wrap example: with 4 children, c=3 and offset 1 gives 4, which wraps to 0; c=0 and
            // offset -1 wraps to 3.
            c += offset;
            if (c < 0) {
               c = children.size() -1;
            }
            if (c >= children.size()) {
                c = 0;
            }
            tries--;
            Element el = (Element) children.elementAt(c);
            if (el.selectable && (!row || el.posY!=current.posY)) {
                 el.selected = true;
                 current.selected = false;
                 return c;
            }
            // tries starts at the child count, so the search stops after that many steps; with 3
            // children, none selectable, c=0 and offset 1, it visits 1, 2, 0 and returns 0, the
            // starting index.
            if ( tries <= 0) {
                return c;
            }
        }
    }

    public void handleKey(int keyCode)  {
        int gameKey =  AppUtil.mapKey(keyCode);
        Object res = null;

        if (scripting) {
            try {
                // The script always gets two strings: a direction name for the game action and a
                // digit for number keys, each "" when the key doesn't match.
                Vector args = new Vector();
                switch (gameKey) {
                case Canvas.LEFT: args.addElement("left"); break;                    
                case Canvas.RIGHT: args.addElement("right"); break;
                case Canvas.UP: args.addElement("up"); break;
                case Canvas.DOWN: args.addElement("down"); break;
                case Canvas.FIRE: args.addElement("fire"); break;
                default: args.addElement("");
                }
                switch (keyCode) {
                case Canvas.KEY_NUM1: args.addElement("1"); break;
                case Canvas.KEY_NUM2: args.addElement("2"); break;
                case Canvas.KEY_NUM3: args.addElement("3"); break;
                case Canvas.KEY_NUM4: args.addElement("4"); break;
                case Canvas.KEY_NUM5: args.addElement("5"); break;
                case Canvas.KEY_NUM6: args.addElement("6"); break;
                case Canvas.KEY_NUM7: args.addElement("7"); break;
                case Canvas.KEY_NUM8: args.addElement("8"); break;
                case Canvas.KEY_NUM9: args.addElement("9"); break;
                default: args.addElement("");
                }
                res = context.eventDispatcher.callScript("onKeyPressed", args);
            } catch (Exception e) {
                // Any failure in the script call disables scripting for this container, not just
                // for this key.
                scripting = false;
            }
        }

        // res stays null when scripting is off or failed, so built-in focus navigation then runs;
        // only the exact string "true" consumes the key.
        if (!"true".equals(res)) {
            // focus navigation only in canvas mode 3
            if (context.canvas.mode == 3) {
                switch (gameKey) {
                case Canvas.LEFT: focusIndex = nextFocus(focusIndex,-1,false); break;
                case Canvas.RIGHT: focusIndex = nextFocus(focusIndex,1,false); break;
                case Canvas.UP: focusIndex = nextFocus(focusIndex,-1,true); break;
                case Canvas.DOWN: focusIndex = nextFocus(focusIndex,1,true); break;
                // Assumes focusIndex is a valid child index; FIRE acts on that child whatever its
                // selectable flag.
                case Canvas.FIRE: ((Element)(this.children.elementAt(focusIndex))).fireSelected(true); break;
                }
            }
        }
        
        // After the root has handled the key itself, it forwards it to every child, each of which
        // must be a WidgetPage or the cast fails.
        if (this == context.canvas.root) {
            // Globaly dispatch of the keyevent
            Enumeration e = children.elements();
            while (e.hasMoreElements()) {
                ((WidgetPage)e.nextElement()).handleKey(keyCode);
            }
        }

    }

    /**
     * Tests e's children against the point converted into e's coordinates, topmost first, then
     * falls back to this container's own Element hit test with the original point. Visibility is
     * checked on this container, not on e.
     */
    public Element findChildAt(Container e, int x, int y)  {
        if (!visible) {
            return null;
        }
        x = x - e.posX;
        y = y - e.posY;
        
        for (int i=e.children.size()-1;i>=0;i--) {
            Element g = ((Element)e.children.elementAt(i)).hitTest(x,y);
            if (g != null) {
                return g;
            }
        }
        return super.hitTest(x+e.posX,y+e.posY);
    }

    /**
     * x and y are in the parent's coordinates; children receive them minus this position, e.g. a
     * container at posX 10 tests its children at x=5 for a point at x=15.
     */
    public Element hitTest(int x, int y) {
        if (!visible || !subtreeSelectable) {
            return null;
        }
        // check children, with the point made relative to this container
        for (int i=children.size()-1;i>=0;i--) {
            Element e = ((Element)children.elementAt(i)).hitTest(x-posX, y-posY);
            if (e != null) {
                return e;
            }
        }

        // If we are the top level we will return null as we have checked all children already
        if (context.canvas != null && this == context.canvas.root) {
            return null;
        }

        // check self
        return super.hitTest(x,y);
    }

    /**
     * Compares the inclusive span posX..posX+width-1 with x1..x2 and returns true whenever they
     * share a column; e.g. posX 10 and width 5 give 10..14, which overlaps 12..20. An invisible
     * container never overlaps.
     */
    public boolean overlapsX(int x1, int x2) {
        if (!visible) {
            return false;
        }
        int tx1 = posX;
        int tx2 = posX+width-1;
        if (tx1 <= x2  && tx2 >= x1 ) {
            if (tx1 >= x1  && tx2 <= x2) {
                return true;
            }
            if ((x1 >= tx1 && x1 <= tx2)||(x2 >= tx1 && x2 <= tx2)) { 
                return true;
            }
        }
        return false;
    }

    /**
     * Same inclusive-range test as overlapsX, on posY..posY+height-1.
     */
    public boolean overlapsY(int y1, int y2) {
        if (!visible) {
            return false;
        }
        int ty1 = posY;
        int ty2 = posY+height-1;
        if (ty1 <= y2 && ty2 >= y1) {
            if (ty1 >= y1 && ty2 <= y2) { 
                return true;
            }
            if ((y1 >= ty1 && y1 <= ty2)||(y2 >= ty1 && y2 <= ty2)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The shift halves the size, rounding down: posX 10 with width 5 gives 12.
     */
    public int getCenter(boolean horizontal) {
        return horizontal ? posX +(width>>1):
            posY+(height>>1);
    }

    /**
     * Last column covered, inclusive: posX 10 with width 5 gives 14.
     */
    public int getRight() {
        return posX+width-1;
    }

    public int getBottom() {
        return posY+height-1;
    }

    /**
     * Children are initialized before the list is emptied, so after init the container has no
     * children left; Element's own init runs last.
     */
    public void init() {
        Enumeration e = children.elements();
        while (e.hasMoreElements()) {
            Element child = (Element)e.nextElement();
            child.init();
        }
        children.removeAllElements();
        super.init();
    }
    
    /**
     * "visible" and "sel" expect String values, and anything other than "true" means false; both
     * still pass on to Element. A dotted key splits at the first dot, so "list.item.visible" sends
     * "item.visible" to child "list", and deeper paths recurse through nested containers. An
     * unknown child name returns false without consulting Element.
     */
    public boolean applyAttribute(String key, Object value) {

        if (key.equals("visible")) {
            visible = ((String)value).equals("true");
        }else  if (key.equals("sel")) {
            subtreeSelectable = ((String)value).equals("true");
        } else {
            int dot = key.indexOf('.');
            if (dot != -1) {
                String childName = key.substring(0,dot);
                String attribute = key.substring(dot+1);
                Element childNode = findChild(childName);
                if (childNode != null) {
                    return childNode.applyAttribute(attribute,value);
                }
                return false;
            }
        }
        return super.applyAttribute(key,value);
    }


    /**
     * Children are drawn at ox+posX, oy+posY, so their positions are relative to this container.
     */
    public void draw(Graphics g, int ox, int oy) {

       // Draw self
        super.draw(g,ox,oy);

        int index=0;
        // Draw childs
        Enumeration e = children.elements();

        while (e.hasMoreElements()) {
            try {
            Element current = (Element)e.nextElement();
            // Selection is reset from focusIndex on every draw, and index counts invisible
            // children too, so it stays aligned with the children Vector.
            current.selected = index == focusIndex;
                index++;
            if (current.visible) {
                current.draw(g,ox+posX,oy+posY);
            }
            } catch (Exception exe) {
            }
        }

    }

    /**
     * Dotted keys route to a named child as in applyAttribute. For a plain key that Element has no
     * value for, the child with that name is returned instead.
     */
    public Object getAttr(String key) {
        int dot = key.indexOf('.');

        if (dot != -1) {
            String childName = key.substring(0,dot);
            String attribute = key.substring(dot+1);
            Element childNode = findChild(childName);
            if (childNode != null) {
                return childNode.getAttr(attribute);
            }

            return null;
        }
        Object value = super.getAttr(key);

        // simplification on way to get data from documents
        if (value == null) {
            value = findChild(key);
        }
        return value;
    }
    
    /**
     * Returns the first child whose name equals key; unnamed children are skipped and a null key
     * gives null.
     */
    public Element findChild(String key) {
        if (key == null) {
            return null;
        }
        Enumeration enumeration = children.elements();
        while (enumeration.hasMoreElements()) {
            Element child = (Element)enumeration.nextElement();
            if (child.name != null && key.equals(child.name)) {
                return child;
            }
        }
        return null;
    }

    public String toString() {
        // getAttr("data") must yield a String or null here; each child is then appended on its own
        // line after "--".
        String result = super.toString()+" data:"+(String)getAttr("data");
        Enumeration e = children.elements();
        while (e.hasMoreElements()) {
            Element child = (Element)e.nextElement();
            result+="\n"+"--"+child.toString();
        }
        return result;
    }


    /**
     * Recurses only into nested containers; other children are left alone.
     */
    public void refresh() {
        Enumeration e = children.elements();
        while (e.hasMoreElements()) {
            Element el = (Element)e.nextElement();
            
            if (el instanceof Container) {
                ((Container)el).refresh();
            }
        }

    }

    /**
     * Script entry point: createElement builds an unattached widget; appendChild adds at the end
     * and returns null; insertBefore places the new node at the reference node's index, or at 0
     * when that node isn't a child; removeChild clears the node's document and returns it, or null
     * if it wasn't a child; getChilds returns the live Vector. Other names go to Element.
     */
    public Object invoke(String method, Vector params) {
        Object o = null;
        if (method.equals("getChildByName")) { 
            o = findChild((String)params.elementAt(0));
        } else if (method.equals("createElement")) {
            Element node = context.createWidget((String)params.elementAt(0));
            node.context = context;
            o = node;
        } else if (method.equals("appendChild")) {
            Element node = (Element)params.elementAt(0);
            children.addElement(node);
            node.document = this;
            node.context = context;
        } else if (method.equals("insertBefore")) {
            Element newNode = (Element)params.elementAt(0);
            Element refNode = (Element)params.elementAt(1);
            int idx = children.indexOf(refNode);

            if (idx == -1) {
                idx = 0;
            }
            // The new node takes the reference node's slot, pushing the reference node and
            // everything after it one place on.
            children.insertElementAt(params.elementAt(0), idx);
            newNode.document = this;
            newNode.context = context;
            o = newNode;
        } else if (method.equals("removeChild")) {
            if (children.removeElement((params.elementAt(0)))) {
                o = params.elementAt(0);
                ((Element)o).document = null;
            } else {
                o = null;
            }
        } else if (method.equals("getChilds")) {
            o = children;
        } else {
            return super.invoke(method,params);
        }
        
        return o;
    }
}
