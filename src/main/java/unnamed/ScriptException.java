package unnamed;

/**
 * A script that cannot go on: a name, call or object that neither the script nor its runner knows,
 * a statement that does not parse, a value of the wrong kind. Raised by the interpreter with the
 * line ("Line 3: ...").
 */
public class ScriptException extends Exception {

    public ScriptException(String message) {
        super(message);
    }
}
