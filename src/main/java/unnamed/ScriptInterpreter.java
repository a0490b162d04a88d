/*
 * Runs a widget's script line by line. statement() parses each line once into an ExprNode tree,
 * cached by the line's text. load() registers functions and runs the declarations found outside
 * any block. run() executes the other lines, using match() and close() to find where each if,
 * while and function block branches and ends. The variables, functions and statement tables
 * outlive each call, while each function call gets its own locals table. Lines added to the shared
 * source are loaded by loadNew() before evaluate(from, to) runs them, so a line may call a
 * function defined further down.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The interpreter of a widget's script.
 *
 * <p>
 * The source is held one statement a line in the TextLines shared with the ScriptRunner. Each line
 * is scanned by a ScriptLexer into a tree of ExprNodes (type: a token code of the lexer; child: the
 * first operand, argument or declared name; next: the following one), kept by line text.
 * </p>
 * <p>
 * A name the script does not hold, and a dotted name whose first part is not a script object, is
 * read and written through the runner (getVar/setVar); a call that is not a script function goes
 * to the runner's callFunction, and new X() to its createObject. An error stops the script that
 * runs with a ScriptException that tells the line, which is also kept in the pending errors.
 * </p>
 */
public class ScriptInterpreter {

    /* token codes of ScriptLexer that it names by number only */
    private static final int CALL = 9600;
    private static final int INDEX = 9650;
    private static final int ERROR = 9200;
    private static final int COMMENT_START = 10010;
    private static final int COMMENT_END = 10020;
    private static final int PLUS = 10500;
    private static final int MINUS = 10600;
    private static final int MULTIPLY = 10700;
    private static final int DIVIDE = 10800;
    private static final int MODULO = 10850;
    private static final int AND = 10900;
    private static final int OR = 11000;
    private static final int EQUAL = 11100;
    private static final int NOT_EQUAL = 11200;
    private static final int GREATER = 11300;
    private static final int LESS = 11500;
    private static final int GREATER_EQUAL = 11600;
    private static final int LESS_EQUAL = 11700;
    private static final int NOT = 11800;
    private static final int ASSIGN = 11900;

    /**
     * Binary operators from the loosest to the tightest binding.
     */
    private static final int[][] LEVELS = {
        {OR}, {AND}, {EQUAL, NOT_EQUAL}, {GREATER, LESS, GREATER_EQUAL, LESS_EQUAL},
        {PLUS, MINUS}, {MULTIPLY, DIVIDE, MODULO}
    };

    /**
     * Stands for null in the tables of variables, and for a return without a value.
     */
    private static final Object NULL = new Object();
    /**
     * Comparisons and logic operators yield these Integers, so truth() reads them as 1 and 0 and
     * arithmetic can use them directly.
     */
    private static final Integer TRUE = new Integer(1);
    private static final Integer FALSE = new Integer(0);

    /**
     * Resolves every name, call and new that the script itself does not hold.
     */
    private ScriptRunner runner;
    /**
     * The widget's script; evaluate(from, to) moves its cursor forward.
     */
    private TextLines sourceLines;
    /**
     * The source lines before this one have their functions and initializers loaded.
     */
    private int loaded = 0;
    /**
     * Globals by name. NULL marks a declared variable holding null, so held() can tell it from a
     * name the script never declared; a Hashtable cannot hold null.
     */
    private Hashtable variables = new Hashtable();
    /**
     * Script functions by name; a later definition of the same name replaces the earlier one.
     */
    private Hashtable functions = new Hashtable();
    /**
     * Parsed statements by line text.
     */
    private Hashtable statements = new Hashtable();

    /**
     * A script function: its lines from the function line to the endfunction line.
     */
    private static final class Function {
        TextLines lines;
        /**
         * start and end are the indexes of the function and endfunction lines; params chains the
         * parameter names through next.
         */
        int start;
        int end;
        ExprNode params;

        Function(TextLines lines, int start, int end, ExprNode params) {
            this.lines = lines;
            this.start = start;
            this.end = end;
            this.params = params;
        }
    }

    public ScriptInterpreter(ScriptRunner runner) {
        this.runner = runner;
    }

    /**
     * Resetting loaded makes the next loadNew() read the new source from its first line.
     */
    public void setSourceLines(TextLines sourceLines) {
        this.sourceLines = sourceLines;
        loaded = 0;
    }

    /**
     * Loads the functions and runs the declarations outside any block of all the lines.
     */
    public void execute() throws ScriptException {
        // With loaded back at 0, every top-level declaration runs again, so globals return to
        // their initial values, and every function is registered anew.
        loaded = 0;
        loadNew();
    }

    /**
     * Runs the lines from..to, except the functions and the declarations execute() has run; lines
     * added since are loaded first. Returns what a top-level return gives, else null.
     */
    public Object evaluate(int from, int to) throws ScriptException {
        loadNew();
        // top is true, so the top-level declarations that load() already ran are skipped here
        // rather than run twice.
        Object r = run(sourceLines, from, to, null, true);
        // runEntry resumes after the cursor
        if (to > sourceLines.getCursor()) {
            sourceLines.setCursor(to);
        }
        // A return without a value comes back as NULL and is given to the caller as null.
        return r == NULL ? null : r;
    }

    /**
     * Loads the functions and declarations of a piece of script, then runs its other lines.
     */
    public void execute(String source) throws ScriptException {
        // load() puts the functions and declarations of this piece into the shared tables, so they
        // stay after the call. run() then skips those declarations because top is true.
        TextLines t = lines(source);
        load(t, 0);
        run(t, 0, t.getCount() - 1, null, true);
    }

    /**
     * Runs the lines of a piece of script in their order.
     */
    public void evaluate(String source) throws ScriptException {
        TextLines t = lines(source);
        // top is false, so declarations run in line order into the globals, since locals is null.
        // Function blocks are jumped over and never registered.
        run(t, 0, t.getCount() - 1, null, false);
    }

    /**
     * Appends source to the script and runs it.
     */
    public void addSource(String source) throws ScriptException {
        // from is the index of the first appended line, so only the new text is run; loadNew()
        // loads it first.
        int from = sourceLines.getCount();
        sourceLines.addText(source);
        evaluate(from, sourceLines.getCount() - 1);
    }

    /**
     * Runs a script function. Returns its return value, or null.
     */
    public Object call(String name, Vector args) throws ScriptException {
        // Missing arguments become null parameters and extra ones are ignored (see invoke).
        Object f = functions.get(name);
        if (f == null) {
            throw new ScriptException("Unknown function: " + name);
        }
        return invoke((Function) f, args);
    }

    /**
     * The value of a script variable, else the script function of that name, else null.
     */
    public Object getObject(String name) {
        // A variable hides a function of the same name; a function comes back as the interpreter's
        // own Function object.
        Object v = variables.get(name);
        if (v == null) {
            v = functions.get(name);
        }
        return v == NULL ? null : v;
    }

    public void setValue(String name, Object value) throws ScriptException {
        // null is stored as NULL so the name counts as held by the script, not by the runner.
        variables.put(name, wrap(value));
    }

    private static TextLines lines(String source) {
        TextLines t = new TextLines();
        t.addText(source);
        return t;
    }

    private void loadNew() throws ScriptException {
        // loaded is moved before load() runs, so lines that throw during loading are not loaded
        // again by the next call.
        int from = loaded;
        loaded = sourceLines.getCount();
        load(sourceLines, from);
    }

    private void load(TextLines t, int from) throws ScriptException {
        // next() skips block comments. An if, while or function block is jumped over whole, so
        // only declarations outside any block run here, and a function nested in another block is
        // not registered.
        for (int i = from; i < t.getCount(); i = next(t, i)) {
            ExprNode s = statement(t, i);
            int k = kind(s);
            int at = i;
            try {
                // kind() lets a line that failed to parse still be skipped as the block its first
                // token opens.
                if (k == ScriptLexer.TK_FUNCTION || k == ScriptLexer.TK_IF || k == ScriptLexer.TK_WHILE) {
                    int end = close(t, i);
                    if (s.type == ScriptLexer.TK_FUNCTION) {
                        functions.put(s.value, new Function(t, i, end, s.child));
                    } else if (k == ScriptLexer.TK_FUNCTION) {
                        throw new ScriptException((String) s.value);
                    }
                    // i becomes the closing line; next() then moves past it.
                    i = end;
                } else if (isDeclaration(k)) {
                    if (s.type == ERROR) {
                        throw new ScriptException((String) s.value);
                    }
                    // locals is null, so the names go into the globals. Initializers are evaluated
                    // now and may already call the runner.
                    declare(s, null);
                }
            } catch (ScriptException e) {
                throw located(t, at, e);
            } catch (RuntimeException e) {
                // Runtime failures such as a bad cast or an index out of range become
                // ScriptExceptions that name the line.
                throw located(t, at, e);
            }
        }
    }

    /**
     * Runs the lines from..to. Returns null, or the value of a return (NULL for none).
     */
    private Object run(TextLines t, int from, int to, Hashtable locals, boolean top) throws ScriptException {
        // A non-null result stops the loop and goes up through every enclosing block to the
        // function or caller.
        for (int i = from; i <= to; i = next(t, i)) {
            ExprNode s = statement(t, i);
            int at = i;
            try {
                if (s.type == ERROR) {
                    throw new ScriptException((String) s.value);
                } else if (s.type == ScriptLexer.TK_IF) {
                    // last is the endif line. j then steps from branch line to branch line: if,
                    // each else if, and else.
                    int last = close(t, i);
                    for (int j = i; j < last; j = match(t, j)) {
                        ExprNode b = statement(t, j);
                        at = j;
                        if (b.type == ERROR) {
                            throw new ScriptException((String) b.value);
                        }
                        // The first branch whose condition holds runs, or the else. For if and
                        // else if the condition is child and the statement after then is
                        // child.next; for else the inline statement is child.
                        if (b.type == ScriptLexer.TK_ELSE || truth(eval(b.child, locals))) {
                            ExprNode inline = b.type == ScriptLexer.TK_ELSE ? b.child : b.child.next;
                            // An inline statement runs first. If it does not return, the branch's
                            // body lines up to the next else, else if or endif run as well.
                            Object r = inline == null ? null : exec(inline, locals, false);
                            if (r == null) {
                                r = run(t, j + 1, match(t, j) - 1, locals, false);
                            }
                            if (r != null) {
                                return r;
                            }
                            break;
                        }
                    }
                    // The whole block has been handled; next() continues after endif.
                    i = last;
                } else if (s.type == ScriptLexer.TK_WHILE) {
                    int last = close(t, i);
                    // The condition is evaluated again before each pass. The body runs with top
                    // false, so a declaration inside it resets its variable on every pass.
                    while (truth(eval(s.child, locals))) {
                        Object r = run(t, i + 1, last - 1, locals, false);
                        if (r != null) {
                            return r;
                        }
                    }
                    i = last;
                } else if (s.type == ScriptLexer.TK_FUNCTION) {
                    // Function bodies are not run in place; load() has registered them.
                    i = close(t, i);
                } else if (s.type == ScriptLexer.TK_ELSE || s.type == ScriptLexer.TK_ELSEIF
                        || s.type == ScriptLexer.TK_ENDIF || s.type == ScriptLexer.TK_ENDWHILE
                        || s.type == ScriptLexer.TK_ENDFUNCTION) {
                    // A closing or else line met here has no open block at this level.
                    throw new ScriptException("Unexpected " + t.getLine(i).trim());
                } else if (s.type != ScriptLexer.TK_EOF) {
                    Object r = exec(s, locals, top);
                    if (r != null) {
                        return r;
                    }
                }
            } catch (ScriptException e) {
                throw located(t, at, e);
            } catch (RuntimeException e) {
                throw located(t, at, e);
            }
        }
        return null;
    }

    /**
     * Runs a return, declaration, assignment or expression. Returns null, or the value of a return.
     */
    private Object exec(ExprNode s, Hashtable locals, boolean top) throws ScriptException {
        if (s.type == ScriptLexer.TK_RETURN) {
            // A return without a value, or with a null value, gives NULL, so callers can tell a
            // return from running off the end, which gives null.
            return s.child == null ? NULL : wrap(eval(s.child, locals));
        } else if (isDeclaration(s.type)) {
            // top-level declarations were run when the script was loaded
            if (!top) {
                declare(s, locals);
            }
        } else if (s.type == ASSIGN) {
            // The value is evaluated before the target's index.
            assign(s.child, eval(s.child.next, locals), locals);
        } else {
            eval(s, locals);
        }
        return null;
    }

    private Object invoke(Function f, Vector args) throws ScriptException {
        // Each call gets fresh locals. With params a, b and one argument, a takes the argument and
        // b is NULL.
        Hashtable locals = new Hashtable();
        int i = 0;
        for (ExprNode p = f.params; p != null; p = p.next) {
            locals.put(p.value, wrap(args != null && i < args.size() ? args.elementAt(i) : null));
            i++;
        }
        // Only the body between the function and endfunction lines runs.
        Object r = run(f.lines, f.start + 1, f.end - 1, locals, false);
        return r == NULL ? null : r;
    }

    /**
     * With no initializer, int gives 0, string gives "" and var gives null. For example, "int a, b
     * = 2" gives a = 0 and b = 2.
     */
    private void declare(ExprNode s, Hashtable locals) throws ScriptException {
        for (ExprNode d = s.child; d != null; d = d.next) {
            Object v = null;
            if (d.child != null) {
                v = eval(d.child, locals);
            } else if (s.type == ScriptLexer.TK_INT) {
                v = FALSE;
            } else if (s.type == ScriptLexer.TK_STRING) {
                v = "";
            }
            (locals != null ? locals : variables).put(d.value, wrap(v));
        }
    }

    private ScriptException located(TextLines t, int i, Exception e) {
        String m = e instanceof ScriptException ? e.getMessage() : e.toString();
        // A message that already starts with "Line " passes through unchanged, so an error in a
        // nested call or block keeps the innermost line.
        if (e instanceof ScriptException && m != null && m.startsWith("Line ")) {
            return (ScriptException) e;
        }
        ScriptException x = new ScriptException("Line " + (i + 1) + ": " + m + " in '" + t.getLine(i).trim() + "'");
        AppUtil.logError(x.getMessage() + "\n");
        return x;
    }

    /* -- blocks -- */

    /**
     * The line after line i; a block comment that line i opens is skipped up to its end.
     */
    private static int next(TextLines t, int i) {
        String line = t.getLine(i);
        int c = line.indexOf("/*");
        if (c >= 0 && line.indexOf("*/", c + 2) < 0) {
            do {
                i++;
            } while (i < t.getCount() && t.getLine(i).indexOf("*/") < 0);
        }
        return i + 1;
    }

    /**
     * The first line after line i, outside nested blocks, that ends a block or is an else; -1 if
     * none.
     */
    private int match(TextLines t, int i) {
        // depth counts blocks opened after line i. Example: if (0), while (1), endwhile (2), else
        // (3): the while raises depth to 1, the endwhile lowers it to 0, and the else at depth 0
        // gives 3.
        int depth = 0;
        for (int j = next(t, i); j < t.getCount(); j = next(t, j)) {
            int k = kind(statement(t, j));
            if (k == ScriptLexer.TK_IF || k == ScriptLexer.TK_WHILE || k == ScriptLexer.TK_FUNCTION) {
                depth++;
            } else if (k == ScriptLexer.TK_ENDIF || k == ScriptLexer.TK_ENDWHILE || k == ScriptLexer.TK_ENDFUNCTION) {
                if (depth == 0) {
                    return j;
                }
                depth--;
            } else if ((k == ScriptLexer.TK_ELSE || k == ScriptLexer.TK_ELSEIF) && depth == 0) {
                return j;
            }
        }
        return -1;
    }

    /**
     * The line that closes the if, while or function block of line i.
     */
    private int close(TextLines t, int i) throws ScriptException {
        int k = kind(statement(t, i));
        // end is only the name used in the error message.
        String end = k == ScriptLexer.TK_WHILE ? "endwhile" : k == ScriptLexer.TK_FUNCTION ? "endfunction" : "endif";
        int want = k == ScriptLexer.TK_WHILE ? ScriptLexer.TK_ENDWHILE
                : k == ScriptLexer.TK_FUNCTION ? ScriptLexer.TK_ENDFUNCTION : ScriptLexer.TK_ENDIF;
        // An if may pass through else if lines, then at most one else, before endif. A while or
        // function must meet its own end first. Example: if (0), else if (2), else (4), endif (6)
        // gives 6.
        for (int j = match(t, i); j >= 0; j = match(t, j)) {
            int e = kind(statement(t, j));
            if (e == want) {
                return j;
            }
            // Anything other than the expected end breaks the chain, for example an endwhile
            // closing an if, or a second else.
            if (want != ScriptLexer.TK_ENDIF || k == ScriptLexer.TK_ELSE
                    || (e != ScriptLexer.TK_ELSE && e != ScriptLexer.TK_ELSEIF)) {
                break;
            }
            k = e;
        }
        throw new ScriptException("Missing " + end);
    }

    private static int kind(ExprNode s) {
        // A line that failed to parse is an ERROR node whose child carries its first token, so
        // block matching still sees its kind.
        return s.type == ERROR ? s.child.type : s.type;
    }

    private static boolean isDeclaration(int k) {
        return k == ScriptLexer.TK_VAR || k == ScriptLexer.TK_INT || k == ScriptLexer.TK_STRING;
    }

    /* -- parsing -- */

    private ExprNode statement(TextLines t, int i) {
        String line = t.getLine(i);
        // The cache is keyed by text, so identical lines share one tree, and a line that failed
        // keeps its error node without being parsed again.
        ExprNode s = (ExprNode) statements.get(line);
        if (s == null) {
            ScriptLexer lx = new ScriptLexer(line);
            // The first token is peeked and pushed back so parseLine starts at the line's
            // beginning, while first keeps the kind for an error node.
            int first = lx.nextToken();
            lx.pushBack();
            String error;
            try {
                s = parseLine(lx);
                error = null;
            } catch (ScriptException e) {
                error = e.getMessage();
            } catch (RuntimeException e) {
                error = e.toString();
            }
            if (error != null) {
                // kept as an error of the kind of its first token, so blocks still match
                s = node(ERROR, error, node(first, null, null, null), null);
            }
            statements.put(line, s);
        }
        return s;
    }

    private static ExprNode node(int type, Object value, ExprNode child, ExprNode second) {
        ExprNode n = new ExprNode();
        n.type = type;
        n.value = value;
        n.child = child;
        if (child != null) {
            child.parent = n;
        }
        if (second != null) {
            second.parent = n;
            // second becomes child.next, which overwrites any next child already had. Binary
            // operators keep their two operands this way.
            child.next = second;
        }
        return n;
    }

    private static boolean isEnd(int t) {
        // A comment token ends a statement just as the end of the line does.
        return t == ScriptLexer.TK_EOF || t == COMMENT_START || t == COMMENT_END;
    }

    private static boolean isName(int t) {
        // A token of any of these three kinds is accepted where a name is expected.
        return t == ScriptLexer.TK_IDENT || t == CALL || t == INDEX;
    }

    private static ScriptException unexpected(ScriptLexer lx) {
        int t = lx.tokenType;
        if (isEnd(t)) {
            return new ScriptException("Unexpected end of statement");
        }
        // Shows the token text if it has one, else a single-character token such as ')' as that
        // character, else its code.
        return new ScriptException("Unexpected " + (lx.tokenValue != null ? lx.tokenValue
                : t < ScriptLexer.TK_IDENT ? String.valueOf((char) t) : "token " + t));
    }

    private static void expect(ScriptLexer lx, int t) throws ScriptException {
        if (lx.nextToken() != t) {
            throw unexpected(lx);
        }
    }

    private static void expectEnd(ScriptLexer lx) throws ScriptException {
        if (!isEnd(lx.nextToken())) {
            throw unexpected(lx);
        }
    }

    /**
     * if/else if (child: condition, then a statement after "then"), else (child: a statement on
     * its line), while (child: condition), function (value: name, child: parameters), the ends of
     * blocks, an empty line, or a simple statement.
     */
    private ExprNode parseLine(ScriptLexer lx) throws ScriptException {
        int t = lx.nextToken();
        if (isEnd(t)) {
            return node(ScriptLexer.TK_EOF, null, null, null);
        } else if (t == ScriptLexer.TK_IF || t == ScriptLexer.TK_ELSEIF || t == ScriptLexer.TK_WHILE) {
            ExprNode c = parseExpr(lx, 0);
            int u = lx.nextToken();
            // After then, any further tokens form an inline simple statement, which becomes the
            // condition's next sibling. while takes no then, and "if x then" with nothing after is
            // the same as "if x".
            if (t != ScriptLexer.TK_WHILE && u == ScriptLexer.TK_THEN) {
                u = lx.nextToken();
                if (!isEnd(u)) {
                    lx.pushBack();
                    return node(t, null, c, parseSimple(lx));
                }
            }
            if (!isEnd(u)) {
                throw unexpected(lx);
            }
            return node(t, null, c, null);
        } else if (t == ScriptLexer.TK_ELSE) {
            // A bare else has no child; "else y = 1" keeps its statement as child.
            if (isEnd(lx.nextToken())) {
                return node(t, null, null, null);
            }
            lx.pushBack();
            return node(t, null, parseSimple(lx), null);
        } else if (t == ScriptLexer.TK_ENDIF || t == ScriptLexer.TK_ENDWHILE || t == ScriptLexer.TK_ENDFUNCTION) {
            expectEnd(lx);
            return node(t, null, null, null);
        } else if (t == ScriptLexer.TK_FUNCTION) {
            // Parameters are names separated by commas, and the list must close with ')' before
            // the end of the line.
            if (!isName(lx.nextToken())) {
                throw unexpected(lx);
            }
            Object name = lx.tokenValue;
            expect(lx, '(');
            ExprNode first = null;
            ExprNode last = null;
            int u = lx.nextToken();
            while (u != ')') {
                if (!isName(u)) {
                    throw unexpected(lx);
                }
                ExprNode p = node(ScriptLexer.TK_IDENT, lx.tokenValue, null, null);
                if (first == null) {
                    first = p;
                } else {
                    last.next = p;
                }
                last = p;
                u = lx.nextToken();
                if (u == ',') {
                    u = lx.nextToken();
                } else if (u != ')') {
                    throw unexpected(lx);
                }
            }
            expectEnd(lx);
            return node(t, name, first, null);
        }
        lx.pushBack();
        return parseSimple(lx);
    }

    /**
     * return (child: value), var/int/string (child: the declared names, each with its initial
     * value as child), an assignment (child: target, then value) or an expression.
     */
    private ExprNode parseSimple(ScriptLexer lx) throws ScriptException {
        int t = lx.nextToken();
        if (t == ScriptLexer.TK_RETURN) {
            if (isEnd(lx.nextToken())) {
                return node(t, null, null, null);
            }
            lx.pushBack();
            ExprNode e = parseExpr(lx, 0);
            expectEnd(lx);
            return node(t, null, e, null);
        } else if (isDeclaration(t)) {
            ExprNode first = null;
            ExprNode last = null;
            int u;
            do {
                if (!isName(lx.nextToken())) {
                    throw unexpected(lx);
                }
                ExprNode d = node(ScriptLexer.TK_IDENT, lx.tokenValue, null, null);
                u = lx.nextToken();
                // Each declared name may take "= expression"; commas separate the names.
                if (u == ASSIGN) {
                    d.child = parseExpr(lx, 0);
                    u = lx.nextToken();
                }
                if (first == null) {
                    first = d;
                } else {
                    last.next = d;
                }
                last = d;
            } while (u == ',');
            if (!isEnd(u)) {
                throw unexpected(lx);
            }
            return node(t, null, first, null);
        }
        lx.pushBack();
        ExprNode e = parseExpr(lx, 0);
        // Only a plain, dotted or indexed name can be assigned. The whole left side is first
        // parsed as an expression, then checked.
        if (lx.nextToken() == ASSIGN) {
            if (e.type != ScriptLexer.TK_IDENT && e.type != INDEX) {
                throw new ScriptException("Cannot assign to this");
            }
            ExprNode v = parseExpr(lx, 0);
            expectEnd(lx);
            return node(ASSIGN, null, e, v);
        }
        // A token that is not '=' is pushed back and must end the statement.
        lx.pushBack();
        expectEnd(lx);
        return e;
    }

    /**
     * Each level first parses the tighter level, then folds its operators to the left. "1 - 2 - 3"
     * becomes (1 - 2) - 3, giving -4, and "a || b && c" becomes a || (b && c).
     */
    private ExprNode parseExpr(ScriptLexer lx, int level) throws ScriptException {
        if (level == LEVELS.length) {
            return parseUnary(lx);
        }
        ExprNode left = parseExpr(lx, level + 1);
        while (true) {
            int t = lx.nextToken();
            int[] ops = LEVELS[level];
            boolean found = false;
            for (int i = 0; i < ops.length; i++) {
                if (ops[i] == t) {
                    found = true;
                }
            }
            if (!found) {
                lx.pushBack();
                return left;
            }
            left = node(t, null, left, parseExpr(lx, level + 1));
        }
    }

    /**
     * ! and unary minus (one child), constants (TYPE_VALUE), ( ), new X(args) (value: class name,
     * child: arguments), names: variable (TK_IDENT), a[i] (INDEX, child: index), f(args) (CALL,
     * child: arguments), obj.m(args) (TK_PROPCALL, value: method, child: the object, then the
     * arguments). A name keeps its dots.
     */
    private ExprNode parseUnary(ScriptLexer lx) throws ScriptException {
        int t = lx.nextToken();
        Object v = lx.tokenValue;
        // Unary operators bind tighter than every binary one, so "-2 * 3" is (-2) * 3 and "!a ==
        // b" is (!a) == b.
        if (t == NOT || t == MINUS) {
            return node(t, null, parseUnary(lx), null);
        } else if (t == ScriptLexer.TK_NUMBER || t == ScriptLexer.TK_FLOAT || t == ScriptLexer.TK_STRINGCONSTANT) {
            return node(ExprNode.TYPE_VALUE, v, null, null);
        } else if (t == '(') {
            ExprNode e = parseExpr(lx, 0);
            expect(lx, ')');
            return e;
        } else if (t == ScriptLexer.TK_NEW) {
            // new reads the following name. A call form supplies the arguments, "new a.B(x)" gives
            // the class name "a.B", and a bare "new X" has no arguments.
            ExprNode n = parseUnary(lx);
            if (n.type == ScriptLexer.TK_IDENT || n.type == CALL) {
                return node(ScriptLexer.TK_NEW, n.value, n.child, null);
            } else if (n.type == ScriptLexer.TK_PROPCALL) {
                return node(ScriptLexer.TK_NEW, n.child.value + "." + n.value, n.child.next, null);
            }
            throw new ScriptException("Bad new");
        } else if (isName(t)) {
            String name = (String) v;
            String member = null;
            // The lexer's TK_PROPCALL token separates the parts. The last member is kept apart in
            // case a call follows: "a.b.c(1)" calls c on the name "a.b", "a.b.c" is the name
            // "a.b.c", and "a.b[2]" indexes "a.b".
            while ((t = lx.nextToken()) == ScriptLexer.TK_PROPCALL) {
                if (!isName(lx.nextToken())) {
                    throw unexpected(lx);
                }
                if (member != null) {
                    name = name + "." + member;
                }
                member = (String) lx.tokenValue;
            }
            if (t == '(') {
                ExprNode args = parseArgs(lx);
                if (member == null) {
                    return node(CALL, name, args, null);
                }
                return node(ScriptLexer.TK_PROPCALL, member, node(ScriptLexer.TK_IDENT, name, null, null), args);
            }
            if (member != null) {
                name = name + "." + member;
            }
            if (t == '[') {
                ExprNode index = parseExpr(lx, 0);
                expect(lx, ']');
                return node(INDEX, name, index, null);
            }
            lx.pushBack();
            return node(ScriptLexer.TK_IDENT, name, null, null);
        }
        throw unexpected(lx);
    }

    /**
     * The arguments after "(" up to ")", chained by next.
     */
    private ExprNode parseArgs(ScriptLexer lx) throws ScriptException {
        // An empty list gives null, so the call node has no child.
        if (lx.nextToken() == ')') {
            return null;
        }
        lx.pushBack();
        ExprNode first = null;
        ExprNode last = null;
        while (true) {
            ExprNode a = parseExpr(lx, 0);
            if (first == null) {
                first = a;
            } else {
                last.next = a;
            }
            last = a;
            int t = lx.nextToken();
            if (t == ')') {
                return first;
            } else if (t != ',') {
                throw unexpected(lx);
            }
        }
    }

    /* -- evaluation -- */

    private Object eval(ExprNode n, Hashtable locals) throws ScriptException {
        int t = n.type;
        if (t == ExprNode.TYPE_VALUE) {
            return n.value;
        } else if (t == ScriptLexer.TK_IDENT) {
            return get((String) n.value, locals);
        } else if (t == INDEX) {
            String name = (String) n.value;
            // The index is computed first. toInt accepts "2" or 2.7 alike, and both give 2.
            Integer index = new Integer(toInt(eval(n.child, locals)));
            // An undotted name the script does not hold is an indexed variable of the runner.
            if (name.indexOf('.') < 0 && held(name, locals) == null) {
                return runner.getVar(name, index);
            }
            // Otherwise the value must be a Vector. An index out of range throws a runtime
            // exception, which run() reports with the line.
            return array(name, get(name, locals)).elementAt(index.intValue());
        } else if (t == CALL) {
            Vector args = args(n.child, locals);
            // A script function hides a runner function of the same name.
            Object f = functions.get(n.value);
            if (f != null) {
                return invoke((Function) f, args);
            }
            return runner.callFunction((String) n.value, args);
        } else if (t == ScriptLexer.TK_PROPCALL) {
            // The object is looked up through get(), so it can also come from the runner's
            // variables.
            Object target = eval(n.child, locals);
            if (!(target instanceof ScriptBridge)) {
                throw new ScriptException(n.child.value + " is not an object");
            }
            return ((ScriptBridge) target).invoke((String) n.value, args(n.child.next, locals));
        } else if (t == ScriptLexer.TK_NEW) {
            Object o = runner.createObject((String) n.value, args(n.child, locals));
            if (o == null) {
                throw new ScriptException("Can not create object of type:" + n.value);
            }
            if (o instanceof ScriptBridge) {
                ((ScriptBridge) o).attach(this);
            }
            return o;
        } else if (t == OR) {
            // The right operand is evaluated only when the left does not decide the result.
            return truth(eval(n.child, locals)) || truth(eval(n.child.next, locals)) ? TRUE : FALSE;
        } else if (t == AND) {
            return truth(eval(n.child, locals)) && truth(eval(n.child.next, locals)) ? TRUE : FALSE;
        } else if (t == NOT) {
            return truth(eval(n.child, locals)) ? FALSE : TRUE;
        } else if (t == MINUS && n.child.next == null) {
            Object x = number(eval(n.child, locals));
            if (x instanceof Float) {
                return new Float(-((Float) x).floatValue());
            }
            return new Integer(-((Integer) x).intValue());
        }
        // The remaining binary operators evaluate the left operand, then the right.
        return binary(t, eval(n.child, locals), eval(n.child.next, locals));
    }

    private Vector args(ExprNode first, Hashtable locals) throws ScriptException {
        Vector v = new Vector();
        for (ExprNode a = first; a != null; a = a.next) {
            v.addElement(eval(a, locals));
        }
        return v;
    }

    /**
     * The value a table of the script holds for a name (NULL for null), or null.
     */
    private Object held(String name, Hashtable locals) {
        // Locals hide globals of the same name, and NULL counts as held.
        Object v = locals != null ? locals.get(name) : null;
        return v != null ? v : variables.get(name);
    }

    private Object get(String name, Hashtable locals) throws ScriptException {
        int dot = name.indexOf('.');
        // For "a.b" only "a" is looked up. A held ScriptBridge is asked for the rest, so "obj.x.y"
        // asks obj for "x.y". Any other case goes to the runner with the full name.
        Object v = held(dot < 0 ? name : name.substring(0, dot), locals);
        if (v != null && dot < 0) {
            return v == NULL ? null : v;
        } else if (v instanceof ScriptBridge) {
            return ((ScriptBridge) v).getValue(name.substring(dot + 1));
        }
        return runner.getVar(name, null);
    }

    private void assign(ExprNode target, Object value, Hashtable locals) throws ScriptException {
        String name = (String) target.value;
        int dot = name.indexOf('.');
        if (target.type == INDEX) {
            int index = toInt(eval(target.child, locals));
            // An undotted name the script does not hold is set as an indexed variable of the
            // runner.
            if (dot < 0 && held(name, locals) == null) {
                runner.setVar(name, new Integer(index), value);
                return;
            }
            Vector a = array(name, get(name, locals));
            // The Vector grows as needed. A Vector of 2 elements assigned at index 4 becomes 5
            // long, with elements 2 and 3 null.
            if (a.size() <= index) {
                a.setSize(index + 1);
            }
            a.setElementAt(value, index);
        } else if (dot >= 0 && held(name.substring(0, dot), locals) instanceof ScriptBridge) {
            ((ScriptBridge) held(name.substring(0, dot), locals)).setValue(name.substring(dot + 1), value);
        } else if (dot < 0 && locals != null && locals.get(name) != null) {
            // A local hides a global of the same name.
            locals.put(name, wrap(value));
        } else if (dot < 0 && variables.get(name) != null) {
            variables.put(name, wrap(value));
        } else {
            // Assigning never creates a script variable. An undeclared name, or a dotted one whose
            // head is not a held ScriptBridge, is given to the runner.
            runner.setVar(name, null, value);
        }
    }

    private static Vector array(String name, Object v) throws ScriptException {
        if (!(v instanceof Vector)) {
            throw new ScriptException(name + " is not an array");
        }
        return (Vector) v;
    }

    private static Object wrap(Object v) {
        return v == null ? NULL : v;
    }

    /**
     * An Integer or Float for a number or a string that reads as one, else null.
     */
    private static Object toNumber(Object o) {
        if (o instanceof Integer || o instanceof Float) {
            return o;
        } else if (o instanceof String) {
            try {
                // Integer parsing comes first, so "3" stays an Integer while "3.5" becomes a Float
                // and "abc" gives null.
                return new Integer(Integer.parseInt((String) o));
            } catch (NumberFormatException e) {
            }
            try {
                return Float.valueOf((String) o);
            } catch (NumberFormatException e) {
            }
        }
        return null;
    }

    private static Object number(Object o) throws ScriptException {
        Object n = toNumber(o);
        if (n == null) {
            throw new ScriptException("Not a number: " + o);
        }
        return n;
    }

    private static int toInt(Object o) throws ScriptException {
        Object n = number(o);
        // The cast truncates toward zero: 2.9 gives 2 and -2.9 gives -2.
        return n instanceof Float ? (int) ((Float) n).floatValue() : ((Integer) n).intValue();
    }

    private static float toFloat(Object n) {
        return n instanceof Float ? ((Float) n).floatValue() : ((Integer) n).intValue();
    }

    /**
     * Numbers and strings other than "", "false" and those reading as 0 are true.
     */
    private static boolean truth(Object o) {
        Object n = toNumber(o);
        if (n != null) {
            // Numeric strings count by value, so "0" and "0.0" are false; null is false and "abc"
            // is true.
            return toFloat(n) != 0;
        }
        return o != null && o.toString().length() > 0 && !o.toString().equals("false");
    }

    /**
     * Compares as numbers when both read as numbers, else as strings.
     */
    private static int compare(Object a, Object b) {
        Object x = toNumber(a);
        Object y = toNumber(b);
        // Two Integers compare exactly; otherwise both compare as floats, so 2 equals "2.0", and
        // "10" is greater than "9".
        if (x != null && y != null) {
            if (x instanceof Integer && y instanceof Integer) {
                int i = ((Integer) x).intValue();
                int j = ((Integer) y).intValue();
                return i < j ? -1 : i > j ? 1 : 0;
            }
            float f = toFloat(x);
            float g = toFloat(y);
            return f < g ? -1 : f > g ? 1 : 0;
        }
        // If either side does not read as a number, both compare as text; null turns into "null"
        // here.
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static Object binary(int t, Object a, Object b) throws ScriptException {
        switch (t) {
            case EQUAL:
                return compare(a, b) == 0 ? TRUE : FALSE;
            case NOT_EQUAL:
                return compare(a, b) != 0 ? TRUE : FALSE;
            case GREATER:
                return compare(a, b) > 0 ? TRUE : FALSE;
            case LESS:
                return compare(a, b) < 0 ? TRUE : FALSE;
            case GREATER_EQUAL:
                return compare(a, b) >= 0 ? TRUE : FALSE;
            case LESS_EQUAL:
                return compare(a, b) <= 0 ? TRUE : FALSE;
        }
        // Any String operand makes + concatenate, even a numeric one: "1" + 2 gives "12", while
        // "3" * 2 gives 6.
        if (t == PLUS && (a instanceof String || b instanceof String)) {
            return String.valueOf(a) + String.valueOf(b);
        }
        Object x = number(a);
        Object y = number(b);
        // A Float on either side makes the result a Float: 1 + 2.5 gives 3.5.
        if (x instanceof Float || y instanceof Float) {
            float f = toFloat(x);
            float g = toFloat(y);
            switch (t) {
                case PLUS:
                    return new Float(f + g);
                case MINUS:
                    return new Float(f - g);
                case MULTIPLY:
                    return new Float(f * g);
                case DIVIDE:
                    return new Float(f / g);
                default:
                    return new Float(f % g);
            }
        }
        // Integer division truncates: 7 / 2 gives 3 and -7 / 2 gives -3. Dividing by an integer
        // zero throws an ArithmeticException, which run() reports with the line.
        int i = ((Integer) x).intValue();
        int j = ((Integer) y).intValue();
        switch (t) {
            case PLUS:
                return new Integer(i + j);
            case MINUS:
                return new Integer(i - j);
            case MULTIPLY:
                return new Integer(i * j);
            case DIVIDE:
                return new Integer(i / j);
            default:
                return new Integer(i % j);
        }
    }
}
