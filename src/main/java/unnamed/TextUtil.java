package unnamed;

/**
 * Text utilities.
 */
public class TextUtil {
    /**
     * Position of the last delimiter reached by {@link #nthToken} when called
     * with <code>high</code> set.
     */
    public static int lastIndex = -1;

    public static int stackCapacity = 16;

    /**
     * Stack of ints.
     */
    public static int[] intStack = new int[stackCapacity];
    public static int stackTop = -1;

    public static int stringStackCapacity = 16;
    /**
     * Stack of Strings.
     */
    public static String[] stringStack = new String[stringStackCapacity];
    public static int sentinel = -1;

    /**
     * Parses integer, returns 0 if the parsing failed.
     *
     * @param s the intString to parse
     * @return the int if parsing succeeded, else 0
     */
    public static int parseIntOrZero(final String s) {
        int result = 0;
        try {
            // Null, blank or out-of-range input gives 0, the same as "0".
            result = Integer.parseInt(s);
        } catch (final Exception e) {
            // ok
        }
        return result;
    }

    /**
     * Returns the nth token, with 1 being first, or null if n tokens aren't
     * found.
     *
     * @param s     the string to split
     * @param n     the n in nth token, one-based
     * @param delim the delimiter
     * @param high  if true, assumes token numbers are ascending and resumes
     *              from the position stored by the previous call
     * @return the nth token, else null
     */
    public static String nthToken(final String s, final int n, final char delim,
                                  final boolean high) {

        int i = -1;
        int tc = 1;

        if (high && n > 1) {
            i = lastIndex;
            // A resumed search counts from the stored delimiter as token n-1, so the following
            // call is expected to ask for the next token.
            tc = n - 1;
        }

        while (true) {
            if (high) {
                lastIndex = i;
            }
            // lastIndex ends at the delimiter just before the returned token, or -1 for the first
            // token. For "a,b,c", n=2 leaves 1, and a following high call with n=3 starts there as
            // token 2 and returns "c".
            final int next = s.indexOf(delim, i + 1);
            if (n == tc) {
                if (next != -1) {
                    return s.substring(i + 1, next);
                }
                // The last token runs to the end, so a trailing delimiter yields "".
                return s.substring(i + 1, s.length());
            }

            if (next == -1) {
                return null;
            }

            // tc only grows, so n below 1 never matches and ends in null once the delimiters run
            // out.
            tc++;
            i = next;
        }
    }

    /**
     * Replaces ALL occurrences of <code>on</code> in <code>s</code> with
     * <code>rw</code>. If <code>ignoreCase</code> is true, then the case of
     * <code>on</code> is ignored when looking for occurrences.
     *
     * @param s          the string to search
     * @param on         the text to replace
     * @param rw         the replacement text
     * @param ignoreCase whether to ignore case when matching
     * @return the resulting string, or <code>s</code> if any argument is null or
     *         <code>on</code> is empty
     */
    public static String replace(String s, final String on,
                                 final String rw, final boolean ignoreCase) {

        // argument sanity check
        if (s == null || on == null || rw == null || on.length() == 0) {
            return s;
        }

        int i = -1;
        String t = "";

        if (ignoreCase) {
            // ignore the case of on
            final String oon = on.toLowerCase();

            // Each pass searches only what follows the previous replacement, so text inserted from
            // rw is never matched again.
            while ((i = s.toLowerCase().indexOf(oon)) != -1) {
                final String bp = s.substring(0, i);
                final String ap = s.substring(i + oon.length());
                t += bp + rw;
                s = ap;
            }

            // tack on the last bit
            t += s;
        } else {
            // don't ignore case
            while ((i = s.indexOf(on)) != -1) {
                final String bp = s.substring(0, i);
                final String ap = s.substring(i + on.length());
                t += bp + rw;
                s = ap;
            }

            // tack on the last bit
            t += s;
        }

        return t;
    }

    /**
     * Replaces ALL occurrences of <code>on</code> in <code>s</code> with
     * <code>rw</code>.
     *
     * @param s  the string to search
     * @param on the text to replace
     * @param rw the replacement text
     * @return the resulting string
     * @see #replace(String, String, String, boolean)
     */
    public static String replace(final String s, final String on, final String rw) {
        return replace(s, on, rw, false);
    }

    /**
     * Parses a color string. First checks for certain enumerated keywords, e.g.
     * <code>"red"</code>, <code>"green"</code>, then for <code>#</code> or
     * <code>0x</code> plus hex chars, and finally, if all else fails, then
     * assumes white.
     *
     * @param s the color string
     * @return the RGB value
     */
    public static int parseColor(final String s) {
        if (s == null) {
            return 0xffffff;
        }

        // Check for "standard" colors, e.g. "red", "green", etc.
        String t = s.toLowerCase();
        if (t.equals("black")) {
            return 0x0;
        }
        if (t.equals("blue")) {
            return 0x0000ff;
        }
        if (t.equals("cyan")) {
            return 0x00ffff;
        }
        if (t.equals("gray")) {
            return 0x808080;
        }
        if (t.equals("green")) {
            return 0x00ff00;
        }
        if (t.equals("magenta")) {
            return 0xff00ff;
        }
        if (t.equals("red")) {
            return 0xff0000;
        }
        if (t.equals("white")) {
            return 0xffffff;
        }
        if (t.equals("yellow")) {
            return 0xffff00;
        }

        // check to see if any of the other pre-fixes are being used, e.g. "#af",
        // "0x1f"
        if (t.startsWith("#") && t.length() > 1) {
            t = t.substring(1);
        }
        // Both prefixes are checked, so "#0x1f" also parses to 0x1f. A bare "#" or "0x" is kept
        // and fails parsing, giving white.
        if (t.startsWith("0x") && t.length() > 2) {
            t = t.substring(2);
        }

        // if after removing the pre-fixes it's still not a good hex value this
        // turns out white
        try {
            // The result is not limited to 24 bits, so "-1" returns -1.
            return Integer.parseInt(t, 16);
        } catch (final Exception e) {
            // if it goes really bad -- you get white
            return 0xffffff;
        }
    }

    /**
     * Resets.
     */
    public static void clearStack() {
        // Old values stay in the array and are overwritten by later pushes.
        stackTop = -1;
    }

    /**
     * Pushes an int; ignored when the stack is full.
     */
    public static void push(int item) {
        if ((stackTop + 1) < stackCapacity) {
            stackTop += 1;

            intStack[stackTop] = item;
        }
    }

    /**
     * Returns the top int; the bottom element is never removed.
     */
    public static int pop() {
        // With an empty stack stackTop is -1, so this index throws. The bottom item is read but
        // never removed, so popping past it returns it again.
        int item = intStack[stackTop];

        if (stackTop > 0) {
            stackTop -= 1;
        }

        return item;
    }
}
