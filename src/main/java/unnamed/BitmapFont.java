package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A lightweight bitmap font.
 * 
 * <h2>Font Format</h2>
 * 
 * The first two bytes hold the length of the PNG data.<br/>
 * The following bytes are the PNG data, a sprite sheet with one row of glyphs
 * for each line of metrics, every row being lineheight pixels high.<br/>
 * After that is a UTF-8 text with CR+LF or LF line ends.<br/>
 * The first line of the text is the lineheight (two digits).<br/>
 * The second line is the letterspacing (one digit).<br/>
 * The third line is the baseline (two digits).<br/>
 * Finally the metrics: each glyph is its character followed by its width as
 * two digits. Each line of metrics describes one row of the sprite sheet.
 */
 public class BitmapFont implements Callback {

    private final static Hashtable fontCache = new Hashtable();

    private int[] pixels = null;
    private int sheetWidth = 0;
    private int sheetHeight = 0;
    private int lineHeight = 0;
    private int baseline = 0;
    private int letterSpacing = 0;
    /**
     * Widths of the glyphs.
     * <p>
     * First index is row, second column.
     * The 0,0 glyph is used as a fall-back for missing characters.
     */
    private byte[][] glyphWidths = null;
    /**
     * Start offsets of the glyphs on their row of the spritesheet.
     */
    private short[][] glyphOffsets = null;
    /**
     * The characters of each row of the spritesheet.
     */
    private String[] charRows = null;
    /**
     * Stores the amounts of characters on each row.
     */
    private byte[] rowLengths = null;
    private boolean loaded = false;

    /**
     * Load the font data to this object.
     * 
     * @param data The font data
     */
    private void loadFromBytes(byte[] data) {
        // The PNG length is a big-endian 16-bit value, so at most 65535 bytes. For example, bytes
        // 0x01 0x2C give 300.
        int pngLength = ((data[0] & 0xFF) << 8 | (data[1] & 0xFF));
        decodeSheet(data, 2, pngLength);
        // A sheet that cannot be decoded leaves the font unloaded.
        if (pixels == null) {
            return;
        }
        //Clear the pixels that are not fully opaque
        clearNonOpaque(pixels);
        // The metrics text starts right after the PNG, at 2 + length.
        parseMetrics(data, 2 + pngLength);
        System.gc();


        // Both swallow their exceptions: parseMetrics clears glyphOffsets when it fails.
        loaded = glyphOffsets != null;
    } 

    //Loads the font when its resource has been fetched.
    public void handle(CachedResource cr) {
        // Only the first successful data delivery loads the font; later calls are ignored.
        if (loaded == false) {
            if (cr.data != null && cr.data.length > 0) {
                loadFromBytes(cr.data);
            }

        }
    }

    private BitmapFont() {
        loaded = false;
    }

    /**
     * Check if the font is loaded.
     * 
     * @return True if the font data is loaded, false otherwise
     */
    public boolean isLoaded() {
        return loaded;
    } 

    /**
     * Get the height of a row of characters, or line.
     * @return Line height, or <i>leading</i> in TeX terms
     */
    public int getLineHeight() {
        return lineHeight;
    } 

    /**
     * Get the baseline.
     * In other words the amount of pixels from the top of the line to where the bottom of
     * letters like "E" would reach.
     * @return The baseline
     */
    public int getBaseline() {
        return baseline;
    } 

    /**
     * Get a character's width.
     * 
     * @param c The character
     * @return The width of that character, or falls back to the width of the first glyph
     */
    public int getCharWidth(char c) {
        if (loaded == false) {
            return 0;
        }
        int col = 0;
        for (int i = 0; i < charRows.length; i++) {
            // Rows are searched top down and the last match within a row wins, so a character
            // listed twice uses its later glyph.
            col = charRows[i].lastIndexOf(c);
            if (col != -1) {
                return glyphWidths[i][col];
            }
        }
        //Fall back to the first character that we defined when it is missing from the set
        return glyphWidths[0][0];
    } 

    /**
     * Determine the width of the given string using this font.
     * 
     * @param s The string
     * @return The width of the string in pixels, as if drawn with
     * {@link #drawString(javax.microedition.lcdui.Graphics, java.lang.String, int, int, int) }
     * with the anchor given as 0
     */
    public int getStringWidth(String s) {
        return measureSubstring(s, 0, s.length());
    } 

    /**
     * Determine the width of the given substring using this font.
     * 
     * @param s The string
     * @param off The starting offset of the substring
     * @param len The length of the substring
     * @return The width of the substring
     */
    public int measureSubstring(String s, int off, int len) {

        int retVal = 0;

        for (int i = 0; i < len; i++) {
            // Spacing is added after every character, including the last. For example, widths 5
            // and 6 with spacing 1 give 13.
            retVal += getCharWidth(s.charAt(i + off)) + letterSpacing;
        }

        return retVal;
    } 

    /**
     * Draw a character using the given graphics, at the given coordinates.
     * 
     * @param g The graphics object to draw the character on (the colour of this determines
     * the colour of the drawn character)
     * @param c The character to draw
     * @param x The x-coordinate
     * @param y The y-coordinate
     */
    public void drawChar(Graphics g, char c, int x, int y) {

        if (loaded == false) {
            return;
        }
        int col = -1;
        int ch = 0;
        byte charwidth = -1;
        for (int i = 0; i < charRows.length; i++) {
            col = charRows[i].lastIndexOf(c);
            if (col != -1) {
                charwidth = glyphWidths[i][col];
                ch = i;
                break;
            }
        }
        if (col < 0) {
            col = 0;
            charwidth = glyphWidths[0][0];
        }
        // Each glyph row is lineHeight pixel rows tall. Example: lineHeight 12, sheetWidth 200,
        // row 1, offset 30 gives 1*12*200 + 30 = 2430.
        int pos = ch * lineHeight * sheetWidth + glyphOffsets[ch][col];
        int numOpaque = 0;

        //Draw each run of opaque pixels as a one pixel high rectangle.
        for (int i = 0; i < lineHeight; i++) {
            for (int j = 0; j < charwidth; j++) {
                // Only fully opaque pixels are non-zero after clearNonOpaque. The colour comes
                // from g, not from the sheet.
                if (pixels[pos] != 0) {
                    numOpaque++;
                } else {
                    // Flushes the run that ended before column j; numOpaque may be 0 here.
                    g.fillRect(x + j - numOpaque, y + i, numOpaque, 1);
                    numOpaque = 0;
                }
                pos++;
            }
            // Flushes a run that reaches the right edge of the glyph.
            g.fillRect(x + charwidth - numOpaque, y + i, numOpaque, 1);
            numOpaque = 0;
            // Jumps to the same column on the next pixel row of the sheet.
            pos += sheetWidth - charwidth;
        }
    } 

    /**
     * Draw a string using the given graphics object at the given location.
     * 
     * @param g graphics object to draw on
     * @param _s string to draw
     * @param x x coordinate of the anchor point
     * @param y y coordinate of the anchor point
     * @param anchor text anchor
     */
    public void drawString(Graphics g, String _s, int x, int y, int anchor) {

        // Null or empty strings draw nothing.
        if (_s != null && !"".equals(_s)) {
            drawStringAligned(g, _s, 0, _s.length(), x, y, anchor);
        }
    } 

    /**
     * Draw a (partial) string using the given graphics object at the given location.
     * 
     * @param g graphics object to draw on
     * @param _s string to draw
     * @param offs the starting offset of the substring
     * @param len the length of the substring
     * @param x x coordinate of the anchor point
     * @param y y coordinate of the anchor point
     * @param anchor text anchor
     */
    public void drawStringAligned(Graphics g, String _s, int offs, int len, int x, int y, int anchor) {

        if (_s == null || "".equals(_s)) {
            return;
        }
        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
            y -= lineHeight;
        }

        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            x -= measureSubstring(_s, offs, len);
        }

        if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
            // HCENTER shifts left by half the width, rounded down.
            x -= measureSubstring(_s, offs, len) >> 1;
        }

        char c;

        for (int p = 0; p < len; p++) {

            c = _s.charAt(p + offs);
            drawChar(g, c, x, y);
            x += getCharWidth(c) + letterSpacing;
        }
    } 


    /**
     * Decode the spritesheet PNG and store its pixels.
     * 
     * @param data The font data
     * @param offset The start of the PNG data
     * @param length The length of the PNG data
     */
    private void decodeSheet(byte[] data, int offset, int length) {

        Image spriteSheet = null;

        try {
            spriteSheet = Image.createImage(data, offset, length);
        } catch (Exception e) {
        }
        ;
        if (spriteSheet != null) {
            sheetWidth = spriteSheet.getWidth();
            sheetHeight = spriteSheet.getHeight();
            // pixels stays null when the PNG cannot be decoded.
            pixels = new int[sheetWidth * sheetHeight];
            spriteSheet.getRGB(pixels, 0, sheetWidth, 0, 0, sheetWidth, sheetHeight);
        }
    } 

    /**
     * Load the metrics of the font.
     * 
     * @param data The font data
     * @param offset The start of the metrics text
     */
    private void parseMetrics(byte[] data, int offset) {

        InputStreamReader isr = null;

        try {
            isr = new InputStreamReader(new ByteArrayInputStream(data, offset, data.length - offset), "UTF-8");
            StringBuffer sb = new StringBuffer();
            //skip past the CR and/or LF at the end of a line.
            int i = 0, glyphWidth = 0;
            // Exactly two characters are read, so a one-digit line height must be written as, for
            // example, "08".
            sb.append((char) isr.read()); //lineheight
            sb.append((char) isr.read());
            lineHeight = Integer.parseInt(sb.toString());
            i = isr.read(); //newline
            // Accepts CR+LF or a bare LF as the line end.
            if ((char) i == '\r'){
                i = (char) isr.read();
            }
            sb.setLength(0);
            sb.append((char) isr.read()); //letterspacing
            letterSpacing = Integer.parseInt(sb.toString());
            i = isr.read(); //newline
            if ((char) i == '\r'){
                i = (char) isr.read();
            }
            sb.setLength(0);
            sb.append((char) isr.read()); //baseline
            sb.append((char) isr.read());
            baseline = Integer.parseInt(sb.toString());
            i = isr.read(); //newline
            if ((char) i == '\r'){
                i = (char) isr.read();
            }
            sb.setLength(0);


            char c = 0;
            i = 0;
            glyphWidth = 0;
            StringBuffer sbChars = new StringBuffer();
            Vector rows = new Vector();
            Vector widths = new Vector();


            //Read row per row. Each glyph is its character followed by its
            //width as two digits.
            while ((i = isr.read()) != -1) {

                c = (char) i;
                if (c == '\r'){
                    c = (char) isr.read();
                }
                if (c == '\n') {
                    // A row is stored only when its line end is read, so the text must end with a
                    // line end for the last row to count.
                    rows.addElement(new String(sbChars));
                    sbChars.setLength(0);


                    i = isr.read();
                    if (i == -1)//if there aren't further characters, stop
                    {
                        break;
                    }
                    c = (char) i;
                }
                sbChars.append(c);

                // Each width is two digits; for example "A07" is glyph A, 7 pixels wide.
                sb.append((char) isr.read());
                sb.append((char) isr.read());
                widths.addElement(new Integer(Integer.parseInt(sb.toString())));
                sb.setLength(0);
            }


            //set the rows
            charRows = new String[rows.size()];
            rows.copyInto(charRows);

            //set the length of the rows
            rowLengths = new byte[charRows.length];
            for (i = 0; i < rowLengths.length; i++) {
                // Row lengths are kept as bytes, so a row holds at most 127 glyphs.
                rowLengths[i] = (byte) charRows[i].length();
            }

            //Turn widths Vector into arrays
            glyphWidths = new byte[rows.size()][];
            glyphOffsets = new short[rows.size()][];
            i = 0;
            for (c = 0; c < rowLengths.length; c++) {
                glyphWidths[c] = new byte[rowLengths[c]];
                glyphOffsets[c] = new short[rowLengths[c]];
                short glyphOffset = 0;
                for (short s = 0; s < rowLengths[c]; s++) {
                    // Widths are used in file order across all rows. Offsets are running sums:
                    // widths 5, 7, 6 give offsets 0, 5, 12.
                    glyphWidth = ((Integer) widths.elementAt(i)).intValue();
                    glyphWidths[c][s] = (byte) glyphWidth;
                    glyphOffsets[c][s] = glyphOffset;
                    glyphOffset += glyphWidth;
                    i++;
                }
            }

        } catch (Exception ex) {
            glyphOffsets = null;
        } finally {
            try {
                isr.close();
            } catch (Exception ex) {
            }
        }
    } 

    /**
     * Clear all pixels that aren't opaque/visible
     * 
     * @param pixels
     */
    private static final void clearNonOpaque(int[] pixels) {

        for (int i = 0; i < pixels.length; i++) {
            // Any alpha below 255 becomes fully transparent.
            if (((pixels[i] >> 24) & 0xFF) != 0xFF) {
                pixels[i] = 0x00000000;
            }
        }
    } 


    /**
     * Get the <code>BitmapFont</code> for the given resource path.
     * If none is cached for the path yet, an empty font is created and cached;
     * it is loaded once its resource is handed to {@link #handle(CachedResource)}.
     * 
     * @param src The resource path as a String
     * @return The font
     */
    public static final BitmapFont getFont(String src) {
        // The cache is keyed by src and never evicted. A new font stays empty until handle()
        // receives its data.
        BitmapFont f = (BitmapFont) fontCache.get(src);
        if (f == null) {
            f = new BitmapFont();
            fontCache.put(src, f);
        }
        return f;
    } 
}
