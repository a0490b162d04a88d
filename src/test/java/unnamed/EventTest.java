/*
 * Tests the script interpreter in two settings: a widget page parsed in the running emulator,
 * whose script runs once at load and whose handlers are called through its event dispatcher, and
 * bare scripts on Host, a ScriptRunner whose host names come from a Hashtable. Each run helper
 * adds a source to a runner and then runs its entry. So run(String) always starts from a fresh
 * Host, while tests that pass one Host keep its functions and its table across calls. args builds
 * the Vector argument lists that the runners take.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/**
 * The script interpreter: a widget's script through its page in the running program, then the
 * language on a runner whose host names are a table.
 */
public class EventTest {

    /** Host names in a table; calls it does not know fail as in ScriptRunner. */
    static class Host extends ScriptRunner {
        /**
         * Reads look up a plain name, but indexed writes go in under a "name[index]" key, so what
         * a script writes to hostList[5] is not what it reads back from hostList[5].
         */
        final Hashtable<String, Object> vars = new Hashtable<String, Object>();

        public Object getVar(String name, Object index) throws ScriptException {
            Object v = vars.get(name);
            if (v == null) {
                // A name missing from the table is left to ScriptRunner's own lookup.
                return super.getVar(name, index);
            }
            // With an index, the stored value must be a Vector and the index an Integer, or the
            // casts throw; for example, hostList holding [a, b] with index 1 gives "b".
            return index == null ? v : ((Vector) v).elementAt((Integer) index);
        }

        public void setVar(String name, Object index, Object value) {
            // The Vector itself is never touched here: setVar("hostList", 5, 1) stores 1 under the
            // key "hostList[5]".
            vars.put(name + (index == null ? "" : "[" + index + "]"), value);
        }

        public Object createObject(String className, Vector args) {
            // Only the class name "Thing" yields an object, a new ScriptHost; every other name
            // gives null.
            return className.equals("Thing") ? new ScriptHost() : null;
        }
    }

    static Object run(Host h, String script) throws ScriptException {
        // The source must be added before runEntry, which returns the value of the script's
        // top-level return.
        h.addSource(script);
        return h.runEntry();
    }

    static Object run(String script) throws ScriptException {
        return run(new Host(), script);
    }

    static Vector args(Object... a) {
        Vector v = new Vector();
        for (Object o : a) {
            v.addElement(o);
        }
        return v;
    }

    @Test
    public void widgetScriptRunsAtStartAndInItsHandlers() throws Exception {
        Emulator.start();
        // Waits up to 30000 ms for the startup scripts' flag to drop, so they are done before this
        // page is built.
        Emulator.waitFor(() -> !WidgetScriptStarter.running, 30000);
        AppUtil.enableDebug();
        WidgetPage w = new WidgetPage(null, Emulator.app);
        // At parse the script sets n to 0, defines two handlers and writes out.data from
        // sys.battery, which the emulator reports as 100.
        w.parseXmlInto("t", new ByteArrayInputStream(("<widget><text name=\"out\" width=\"200\" data=\"-\"/>"
            + "<form name=\"ask\"><input name=\"op\" type=\"list\" elems=\"sq,fact\" "
            + "elemsLabel=\"Square,Factorial\" value=\"sq\"/></form><script>\n"
            + "var n = 0\nfunction onKeyPressed(key, num)\n n = n + 1\n out.data = key + num + n\n"
            + " if num == 5 then\n  return \"true\"\n endif\n return \"false\"\nendfunction\n"
            + "function onRefresh()\n nothing(n)\nendfunction\nout.data = \"up \" + sys.battery\n"
            + "</script></widget>").getBytes("UTF-8")), false);
        Element out = w.findChild("out");
        assertEquals("up 100", out.getAttr("data"));

        // The first call makes n 1, and num "5" compares equal to the number 5, so the handler
        // returns "true".
        assertEquals("true", w.eventDispatcher.callScript("onKeyPressed", args("fire", "5")));
        // The second call makes n 2 and writes "left" + "" + 2, giving "left2".
        assertEquals("false", w.eventDispatcher.callScript("onKeyPressed", args("left", "")));
        assertEquals("left2", out.getAttr("data"));
        // a timer's onTimer
        w.eventDispatcher.interpreter.execute("out.data = n * 10");
        assertEquals("20", out.getAttr("data"));
        // a list field's label by its option name; a name with no option comes back as given
        w.eventDispatcher.interpreter.execute(
            "out.data = getListLabel(\"ask.op\", \"fact\") + \"/\" + getListLabel(\"ask.op\", \"zz\")");
        assertEquals("Factorial/zz", out.getAttr("data"));

        // an error ends its handler alone and is kept in the pending errors
        w.fireRefresh();
        assertTrue(AppUtil.pendingErrors.toString(),
            AppUtil.pendingErrors.toString().indexOf("Unrecognized External callFunction: nothing") > 0);
        assertEquals("true", w.eventDispatcher.callScript("onKeyPressed", args("fire", "5")));
        // A handler the script does not define gives null.
        assertNull(w.eventDispatcher.callScript("onSelected", args("true")));
    }

    @Test
    public void precedenceAndConcatenation() throws Exception {
        // 2 * 3 = 6 and 4 / 2 % 3 = 2 % 3 = 2, taken left to right, so the sum is 1 + 6 - 2 = 5.
        assertEquals(5, run("return 1 + 2 * 3 - 4 / 2 % 3"));
        // 2 + 3 > 4 is 1 and !(1 == 2) is 1, so && gives 1, and || 0 keeps 1.
        assertEquals(1, run("return 2 + 3 > 4 && !(1 == 2) || 0"));
        assertEquals(1, run("return 0 && 1 || 1 == 2 - 1"));
        assertEquals(-3, run("return -2 * 3 + 7 % 4"));
        // Once a string is on the left, each + concatenates: "a1" and then "a12"; from the other
        // side, 1 + 2 is added first, giving "3a".
        assertEquals("a12", run("return \"a\" + 1 + 2"));
        assertEquals("3a", run("return 1 + 2 + \"a\""));
        // A float operand makes the division a float one.
        assertEquals(3.5f, run("return 7 / 2.0"));
        assertEquals(1, run("return \"10\" > 9"));
    }

    @Test
    public void ifElseIfElseRunsOneBranch() throws Exception {
        Host h = new Host();
        // The third condition calls the unknown function fail, so it is evaluated only when x < 5.
        run(h, "function grade(x)\nif x >= 10 then\n return \"big\"\nelse if x >= 5 then\n if x == 7 then\n"
            + "  return \"seven\"\n endif\n return \"mid\"\nelse if fail() then\n return \"never\"\nelse\n"
            + " return \"low\"\nendif\nendfunction");
        assertEquals("big", h.invokeFunction("grade", args(12)));
        assertEquals("seven", h.invokeFunction("grade", args(7)));
        // The string "6" is compared as the number 6.
        assertEquals("mid", h.invokeFunction("grade", args("6")));
        // The first branch is taken, so fail() is never evaluated.
        assertEquals("a", run("var r = 0\nif 1 then\n r = \"a\"\nelse if fail() then\nelse\n r = \"c\"\nendif\nreturn r"));
        try {
            // 1 reaches the condition on the script's ninth line, and the error names that line.
            h.invokeFunction("grade", args(1));
            fail();
        } catch (ScriptException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Line 9: Unrecognized External callFunction: fail"));
        }
    }

    @Test
    public void whileAndFunctionReturn() throws Exception {
        // i runs 1, 2, 3 while s becomes "1" and then "12"; the return inside the loop ends the
        // whole script before "end".
        assertEquals("12", run("var i = 0\nvar s = \"\"\nwhile i < 4\n i = i + 1\n if i == 3 then\n  return s\n"
            + " endif\n s = s + i\nendwhile\nreturn \"end\""));
        assertEquals(120, run("function fact(n)\n if n <= 1 then\n  return 1\n endif\n return n * fact(n - 1)\n"
            + "endfunction\nreturn fact(5)"));
        // statements apart by ';' on one line
        assertEquals(3, run("var a = 1; var b = 2; return a + b"));
    }

    @Test
    public void arraysOfTheScriptAndOfTheHost() throws Exception {
        Host h = new Host();
        Vector list = args("a", "b");
        h.vars.put("hostList", list);
        // a names the host's own Vector, so a[3] = 4 grows it from 2 to 4 elements, and "b" + 4
        // gives "b4".
        assertEquals("b4", run(h, "var a = hostList\na[3] = 4\nreturn a[1] + a[3]"));
        assertEquals(4, list.size());
        // hostList is not a script variable here, so the write goes to setVar's composite key and
        // leaves the Vector at 4 elements.
        run(h, "hostList[5] = 1");
        assertEquals(1, h.vars.get("hostList[5]"));
        assertEquals("b", run(h, "return hostList[1]"));
    }

    @Test
    public void namesTheScriptDoesNotHoldGoToTheHost() throws Exception {
        Host h = new Host();
        h.vars.put("sys.bytesSent", 42);
        // mine and o are script variables; clock.data and other were never declared, so their
        // writes go to the host.
        run(h, "var mine = 1\nclock.data = \"t\" + sys.bytesSent\nother = mine + 1\nvar o = new Thing()\n"
            + "o.x = 3\nmine = o.x * 2");
        assertEquals("t42", h.vars.get("clock.data"));
        assertEquals(2, h.vars.get("other"));
        assertEquals(6, h.interpreter.getObject("mine"));
        ScriptHost o = (ScriptHost) h.interpreter.getObject("o");
        // An object made by new Thing() has the interpreter as its owner.
        assertSame(h.interpreter, o.owner);
        assertNull(h.interpreter.getObject("other"));
        try {
            // The blank line still counts, so b(a) is the third line.
            run(new Host(), "var a = 1\n\nb(a)");
            fail();
        } catch (ScriptException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Line 3: "));
        }
    }
}
