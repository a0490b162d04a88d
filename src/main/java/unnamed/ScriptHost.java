/*
 * Keeps script-visible values in a Hashtable under string keys and records the interpreter it was
 * attached to. invoke accepts any method name and returns the host itself.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ScriptHost implements ScriptBridge {
    public Hashtable properties = new Hashtable();
    public ScriptInterpreter owner = null;
    
    public String toString() {
        StringBuffer tmp = new StringBuffer();
        Enumeration e = properties.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            tmp.append("  "+"Keys:"+key+" Val:"+properties.get(key));
        }
        return tmp.toString();
    }
    public Object getValue(String key) {
        return properties.get(key);
    }
    
    /**
     * Hashtable rejects null keys and values with a NullPointerException.
     */
    public void setValue(String key, Object value) {
        properties.put(key, value);
    }
    /**
     * Never throws despite the declaration; every call only prints its name and arguments.
     */
    public Object invoke(String method, Vector params) throws ScriptException {
        // by default the call is only logged and the host itself is returned
        System.out.print("Calling :"+method+" on:"+params);
        return this;
    }
    public void attach(ScriptInterpreter owner) {
        this.owner = owner;
    }

}
