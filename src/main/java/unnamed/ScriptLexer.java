/*
 * Turns a script held as a char array into tokens, one per nextToken call. scanToken always holds
 * one character of lookahead in current, with position already past it, and each branch leaves
 * current on the first character after the token it read. Each call sets tokenType (a token code
 * or a plain character code) and tokenValue (a String, Integer or Float, or null for operators).
 * pushBack makes the next nextToken return the same tokenType again without scanning. setSource
 * must run before the first nextToken, since the no-argument constructor leaves source null.
 */
package unnamed;

/**
 * A scanner for the script language.
 *
 * <p>
 * Token types are either character codes or the token codes listed below.
 */
public class ScriptLexer {

    /* -- keywords -- */
    public static final int TK_IF = 9700;
    public static final int TK_THEN = 9875;
    /**
     * The token is an endif statement.
     */
    public static final int TK_ENDIF = 9800;
    public static final int TK_ELSE = 9850;
    /**
     * The token is an else if statement.
     */
    public static final int TK_ELSEIF = 9851;
    public static final int TK_WHILE = 10100;
    public static final int TK_ENDWHILE = 10200;
    public static final int TK_FUNCTION = 9900;
    public static final int TK_ENDFUNCTION = 10000;
    public static final int TK_RETURN = 10450;
    public static final int TK_INT = 10300;
    public static final int TK_STRING = 10400;
    public static final int TK_VAR = 10025;
    public static final int TK_NEW = 11910;
    public static final int TK_NUMBER = 9100;
    public static final int TK_IDENT = 9000;
    public static final int TK_FLOAT = 9150;
    public static final int TK_EOF = 9300;
    public static final int TK_STRINGCONSTANT = 9500;
    public static final int TK_PROPCALL = 11920;
    /**
     * Set by pushBack and cleared by the next nextToken; only one token can be replayed, and
     * tokenValue is left as the last scan set it.
     */
    private boolean pushedBack;
    /**
     * Only ASCII letters can start an identifier, so a leading underscore or digit never does.
     */
    private static String letterChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static String identChars = letterChars + "1234567890_";
    /**
     * The type of the token. This can be a character code or one
     * of the token codes.
     */
    public int tokenType;
    /**
     * The value of the token.
     */
    public Object tokenValue;
    /**
     * Shared by every string, identifier and number token, so each must fit in 1024 characters.
     */
    private char[] tokenBuffer;
    private char[] source;
    /**
     * The lookahead character; 0 means none has been read since setSource, and EOF (-1) means the
     * source is used up.
     */
    private int current = 0;
    private static int EOF = -1;
    /**
     * Index of the next unread char, one past current once scanning has begun.
     */
    private int position = 0;
    private int braceDepth = 0;
    private int lineNumber = 0;

    public ScriptLexer() {
        tokenBuffer = new char[1024];
    }

    public ScriptLexer(String src) {
        tokenBuffer = new char[1024];
        setSource(src);
    }

    /**
     * Returns the current token.
     */
    public java.lang.String toString() {
        // For example an identifier foo gives "foo:9000".
        return tokenValue + ":" + tokenType;
    }

    /**
     * Initializes this scanner for the given input source.
     */
    public void setSource(String src) {
        // pushedBack is not cleared here, so a pending push-back still replays on the new source.
        source = src.toCharArray();
        position = 0;
        current = 0;
    }

    private int readChar() {
        if (position < source.length) {
            // A char widens to a non-negative int, so it can never equal EOF (-1).
            return source[position++];
        }
        return EOF;
    }

    private int peekChar(int distance) {
        // Since position is already one past current, distance 1 gives the character right after
        // current and distance 0 gives current itself. For "a>=b" with current at '>', position is
        // 2 and peekChar(1) returns '='.
        int p = position + distance - 1;

        if (p >= source.length) {
            return EOF;
        }

        return source[p];
    }

    /**
     * Get the next token from the input source set with setSource().
     * @return The type of the next token
     */
    public int nextToken() {
        if (!pushedBack) {
            return scanToken();
        }
        pushedBack = false;
        return tokenType;
    }

    public void pushBack() {
        pushedBack = true;
    }

    private int scanToken() {
        int i = 0;

        // Fetches the first character only on the first scan after setSource; later scans reuse
        // the lookahead left by the previous one.
        if (current == 0) {
            current = readChar();
        }

        tokenValue = null;

        // Only space, tab, LF and CR are skipped.
        while (current == ' '
                || current == '\t'
                || current == '\n'
                || current == '\r') {
            current = readChar();
        }


        if (current == EOF) {
            tokenType = TK_EOF;
        } else if (current == ';') {
            // A semicolon ends a statement as the end of the source does; the scan goes on after it.
            tokenType = TK_EOF; //linebreak
            current = readChar();
        } else if (current == '/' && peekChar(1) == '/') {
            while (current != EOF) {
                current = readChar();
            }
            scanToken();
            scanToken();    //double recursion, to find what follows the comment
        } else if (current == '/' && peekChar(1) == '*') {
            // Block comment markers come back as tokens of their own; the text between them is
            // still scanned as ordinary tokens.
            tokenType = 10010; //comment start
            current = readChar();
            current = readChar();
        } else if (current == '*' && peekChar(1) == '/') {
            tokenType = 10020; //comment end
            current = readChar();
            current = readChar();
        } else if (current == '"' || current == '\'') {
            // Holds the opening quote, so a string only ends at the same kind of quote and the
            // other kind can appear inside it.
            int start = current;
            current = readChar(); //Strips the " character.


            while (current != EOF) {

                if (current == '\\') {
                    switch (peekChar(1)) {
                        case '"':
                            tokenBuffer[i++] = '"';
                            // Consumes the escaped character; the readChar at the end of the loop
                            // then moves past it.
                            readChar();
                            break;
                        case 'r':
                            tokenBuffer[i++] = '\r';
                            readChar();
                            break;
                        case 'n':
                            tokenBuffer[i++] = '\n';
                            readChar();
                            break;
                        case 't':
                            tokenBuffer[i++] = '\t';
                            readChar();
                            break;
                        case '\\':
                            tokenBuffer[i++] = '\\';
                            readChar();
                            break;
                    } // ommit char otherwise
                } else if (current == start) {
                    break;
                } else {
                    tokenBuffer[i++] = (char) current;
                }

                current = readChar();
            }

            // If EOF comes before a closing quote, the token holds whatever was collected.
            tokenValue = new String(tokenBuffer, 0, i);
            // Steps past the closing quote.
            current = readChar();
            tokenType = TK_STRINGCONSTANT;
        } else if (letterChars.indexOf(current) >= 0) {
            while (identChars.indexOf(current) >= 0) {
                tokenBuffer[i++] = (char) current;
                current = readChar();
            }
            tokenValue = new String(tokenBuffer, 0, i);
            //See if its a keyword. If yes, give this token the keyword.
            if (tokenValue.equals("if")) {
                tokenType = TK_IF;
            } else if (tokenValue.equals("then")) {
                tokenType = TK_THEN;
            } else if (tokenValue.equals("endif")) {
                tokenType = TK_ENDIF;
            } else if (tokenValue.equals("else")) {
                tokenType = TK_ELSE;
                // Since current already holds the character after "else", peekChar(0) tests it and
                // 1 and 2 test the next two, so "else if" becomes one token whose value is "else
                // if".
                if (peekChar(0) == ' '
                        && peekChar(1) == 'i'
                        && peekChar(2) == 'f') {
                    tokenType = TK_ELSEIF;
                    //Consume the " if" characters into the token.
                    tokenBuffer[i++] = (char) current;
                    current = readChar();
                    tokenBuffer[i++] = (char) current;
                    current = readChar();
                    tokenBuffer[i++] = (char) current;
                    current = readChar();

                    tokenValue = new String(tokenBuffer, 0, i);
                }
            } else if (tokenValue.equals("while")) {
                tokenType = TK_WHILE;
            } else if (tokenValue.equals("endwhile")) {
                tokenType = TK_ENDWHILE;
            } else if (tokenValue.equals("function")) {
                tokenType = TK_FUNCTION;
            } else if (tokenValue.equals("endfunction")) {
                tokenType = TK_ENDFUNCTION;
            } else if (tokenValue.equals("return")) {
                tokenType = TK_RETURN;
            } else if (tokenValue.equals("int")) {
                tokenType = TK_INT;
            } else if (tokenValue.equals("string")) {
                tokenType = TK_STRING;
            } else if (tokenValue.equals("var")) {
                tokenType = TK_VAR;
            } else if (tokenValue.equals("false")) {
                // Booleans are returned as numbers, false as 0 and true as 1.
                tokenType = TK_NUMBER;
                tokenValue = new Integer(0);
            } else if (tokenValue.equals("true")) {
                tokenType = TK_NUMBER;
                tokenValue = new Integer(1);
            } else if (tokenValue.equals("new")) {
                tokenType = TK_NEW;
            } else if (current == '(') {
                tokenType = 9600; //function call
            } else if (current == '[') {
                tokenType = 9650; //array
            } else {
                tokenType = TK_IDENT;
            }
            //If its not a keyword, give it the value TK_IDENT
        } else if (current >= '0' && current <= '9') {
            //Loop to put together a value of digits into a number value.
            java.lang.String str;
            // Dots are taken into number literals, so "3.5" becomes one TK_FLOAT, while a dot
            // after a name goes to the TK_PROPCALL branch.
            while ((current >= '0' && current <= '9')
                    || current == '.') {
                tokenBuffer[i++] = (char) current;
                current = readChar();
            }

            str = new java.lang.String(tokenBuffer, 0, i);
            if (str.indexOf('.') == -1) {
                tokenType = TK_NUMBER;
                // Digits past the int range make parseInt throw NumberFormatException.
                tokenValue = new Integer(Integer.parseInt(str));
            } else {
                tokenType = TK_FLOAT;
                tokenValue = Float.valueOf(str);
            }
        } else {

            if(current == '+'){
                tokenType = 10500; //plus
            } else if(current == '-'){
                tokenType = 10600; //minus
            } else if (current == '*') {
                tokenType = 10700; //multiply
            } else if (current == '/') {
                tokenType = 10800; //divide
            } else if (current == '%') {
                tokenType = 10850; //modulo
            } else if (current == '>') {
                if (peekChar(1) == '=') {
                    // Only position is advanced here; current still holds '>', and the readChar at
                    // the end of this branch moves current past the '='. For ">=x" the next scan
                    // starts at 'x'.
                    readChar(); //move to the =
                    tokenType = 11600; //greater or equal
                } else {
                    tokenType = 11300; //greater
                }
            } else if (current == '<') {
                if (peekChar(1) == '=') {
                    readChar(); //move to the =
                    tokenType = 11700; //less or equal
                } else {
                    tokenType = 11500; //less
                }
            } else if (current == '=') {
                if (peekChar(1) == '=') {
                    readChar(); //move to the second =
                    tokenType = 11100;    //CompEq
                } else {
                    tokenType = 11900;      //Assign, Definition
                }
            } else if (current == '!') {
                if (peekChar(1) == '=') {
                    readChar(); //move to the =
                    tokenType = 11200; //not equal
                } else {
                    tokenType = 11800; //not
                }
            } else if (current == '|' && peekChar(1) == '|') {
                readChar(); //move to the second |
                tokenType = 11000; //or
            } else if (current == '&' && peekChar(1) == '&') {
                readChar(); //move to the second &
                tokenType = 10900; //and
            } else if (current == '.') {
                tokenType = TK_PROPCALL;
            } else if (current == '}') {
                tokenType = 10125; //end of block
            } else {
                switch (current) {
                    case '{':
                        // Counts opening braces; the '}' case below is never reached, because '}'
                        // is taken by the branch above.
                        braceDepth++;
                        break;
                    case '}':
                        braceDepth--;
                        break;
                }

                //9200: unknown token
                if (tokenType == 9200) {
                    return tokenType;
                }

                if (current == 0xFFFF) {
                    tokenType = 9200;
                } else {
                    // Any other character becomes its own code, for example '(' gives 40 and '{'
                    // gives 123.
                    tokenType = current;
                }
            }
            // Every operator branch ends here, moving current to the character after the token.
            current = readChar();
        }

        return tokenType;
    }
}
