/*
 * Splits text into lines at newlines or semicolons, stores them in a Vector, and keeps a cursor
 * clamped to the stored range.
 */
package unnamed;

import java.util.Vector;

public final class TextLines {
    public Vector lines = new Vector(20);
    private int cursor = 0;

    /**
     * Whitespace-only lines are kept as "" so blank lines keep their place.
     */
    public final void addLine(String line) {
        if( !line.trim().equals("") ) {
            lines.addElement(line);
        } else {
            lines.addElement("");
        }
    }	
	
    /**
     * Cuts at whichever of ';' and '\n' comes first. For "a;\nb" it cuts "a" at the ';', skips the
     * '\n' directly after it, and adds "b" as the last line. Whitespace-only input, or a blank
     * trailing remainder, adds nothing.
     */
    public final void addText(String text) {

        if( !text.trim().equals("") ) {

            int nextCR = text.indexOf('\n');
            int nextSM = text.indexOf(';');
            int idx = ((nextSM<nextCR || nextCR == -1) && nextSM != -1) ? nextSM : nextCR;

            while( idx >= 0 ) {
                addLine(text.substring(0, idx));
                if( nextCR == nextSM+1 && nextSM != -1) {
                    idx++;
                }
                text = text.substring(idx+1, text.length());
                nextCR = text.indexOf('\n');
                nextSM = text.indexOf(';');
                idx = ((nextSM<nextCR || nextCR == -1) && nextSM != -1) ? nextSM : nextCR;
            }

            if( !text.trim().equals("") ) {
                addLine(text);
            }
        }
    }

    /**
     * Clamps to 0..size-1; on an empty list size-1 is -1, which becomes 0.
     */
    public final void setCursor(int i) {
        if( i >= lines.size() ) {
            i = lines.size()-1;
        }
        if( i < 0 ) {
            i = 0;
        }
        cursor = i;	
    }

    public final int getCursor() {
        return cursor;
    }

    public final int getCount() {
        return lines.size();
    }
 
    /**
     * No bounds check, so at least one line must exist.
     */
    public final String getCurrentLine() {
        return (String) lines.elementAt(cursor);
    }

    /**
     * Out-of-range indexes give "" instead of throwing.
     */
    public final String getLine(int i) {
        if( (i >= 0) && (i < lines.size()) ) {
            return (String) lines.elementAt(i);
        }
        return "";
    }
}
