package unnamed;

/**
 * A machine which executes logical rules.
 * 
 * 
 * <p>
 * Machine provides basic functionality like sequential execution and
 * conditional branching.
 * </p>
 */
public class ScriptRunner {

    /**
     * The event interpreter for this interpreter.
     */
    public ScriptInterpreter interpreter;

    private TextLines sourceLines;

    /**
     * Initializes the interpreter.
     */
    public ScriptRunner() {

        interpreter = new ScriptInterpreter(this);
        sourceLines = new TextLines();
        // The runner and its interpreter share one TextLines, so sources added later are visible
        // to both.
        interpreter.setSourceLines(sourceLines);
    }

    /**
     * Adds a block of script to the interpreter.
     *
     * @param script The script to be appended as source
     */
    public void addSource(String script) {
        this.sourceLines.addText(script);
    }

    /**
     * Run the interpreter from the START of its lines.
     *
     * @throws ScriptException
     */
    public Object run() throws ScriptException {

        // Functions and initializers must be loaded before any line is evaluated.
        interpreter.execute(); // load functions and initializers into context
        return interpreter.evaluate(0, sourceLines.getCount() - 1); //whereafter, run all the other lines
    }

    /**
     * Run using the contextual position as the startpoint.
     */
    public Object runEntry() throws ScriptException {
        // Cursor 0 counts as not started and runs everything. Otherwise it resumes after the
        // cursor; for example, cursor 4 evaluates lines 5 to count-1.
        if (sourceLines.getCursor() == 0) {
            return run();
        }
        return interpreter.evaluate(sourceLines.getCursor() + 1, sourceLines.getCount() - 1);
    }

    /**
     * Get an extern variable from this machine. This implementation always throws.
     * 
     * @param name The name of the variable.
     * @param index The index if the variable is an array, or null if it is not.
     * @return The value of the extern variable.
     * @exception ScriptException 
     */
    public Object getVar(String name, Object index) throws ScriptException {

        // The base runner rejects every name; host variables, functions and objects come from
        // overriding these methods.
        throw new ScriptException("Unrecognized External getVar: " + name);
    }

    /**
     * Set an extern variable in this machine. This implementation always throws.
     * 
     * @param name The name of the variable.
     * @param index The index if the variable is an array, or null if it is not.
     * @param value The new value of the extern variable.
     * @exception ScriptException 
     */
    public void setVar(String name, Object index, Object value) throws ScriptException {

        throw new ScriptException("Unrecognized External setVar: " + name);
    }

    /**
     * Run an external function in this machine. This implementation always throws.
     * 
     * @param name The name of the function to be called.
     * @param argsVector The vector of arguments
     * @return The value returned by the function.
     */
    public Object callFunction(String name, java.util.Vector argsVector) throws ScriptException {
        throw new ScriptException("Unrecognized External callFunction: " + name);
    }

    /**
     * Create an external object in this machine. This implementation always throws.
     *
     * @param className The name of the object class.
     * @return The value returned by the object contruction.
     * @throws ScriptException
     */
    public Object createObject(String className, java.util.Vector argsVector) throws ScriptException {

        throw new ScriptException("Can not create object of type:" + className);
    }

    /**
     * Executes a function with a given name defined in the script.
     * 
     * @param name The name of the function
     * @param argsVector the arguments to pass
     * @return The return value of the function, or null
     * @throws ScriptException
     */
    public final Object invokeFunction(String name, java.util.Vector argsVector) throws ScriptException {
        return interpreter.call(name, argsVector);
    }
}
