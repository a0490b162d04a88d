/*
 * Lets a script interpreter read and write named values and invoke named functions.
 */
package unnamed;

import java.util.Vector;

public interface ScriptBridge 
{
	public void setValue(String name, Object value);
	public Object getValue(String name);
	public Object invoke(String name, Vector args) throws ScriptException;
	public void attach(ScriptInterpreter st);
}
