package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** The SMS form of the menu and a script's smsSend in the running program, sent through the sms:// stand-in. */
public class SmsTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    static SmsForm open(String number, String text) throws Exception {
        Emulator.command(Emulator.midlet.sendItem);
        SmsForm f = (SmsForm) Emulator.current();
        // typing starts with a key on the form: it must have the focus of a form shown once
        Emulator.key('1');
        f.numberField.setString(number);
        f.messageField.setString(text);
        return f;
    }

    /** Dismisses the alert shown over the form: the form comes back. */
    static void back(final SmsForm f) throws Exception {
        Emulator.command(Alert.DISMISS_COMMAND);
        assertSame(f, Emulator.current());
    }

    static String[] next(final int n) throws Exception {
        Emulator.waitFor(() -> Connection.sent.size() > n, 5000);
        return Connection.sent.get(n);
    }

    @Test
    public void formSendsTheTypedTextToTheTypedNumberAndReturns() throws Exception {
        int n = Connection.sent.size();
        Emulator.command(open(" 5551234 ", "See you at 8").sendCommand);
        assertSame(Emulator.app, Emulator.current());
        assertArrayEquals(new String[] {"5551234", "See you at 8 " + Localizer.getLine(68)}, next(n));
    }

    @Test
    public void mistakesShowTheirAlertAndBackSendsNothing() throws Exception {
        int n = Connection.sent.size();
        SmsForm f = open("", "text");
        Emulator.command(f.sendCommand);
        assertEquals(Localizer.getLine(87), ((Alert) Emulator.current()).getString());
        back(f);
        // not logged in: no user name to send instead of an empty text
        f.numberField.setString("5551234");
        f.messageField.setString("  ");
        Emulator.command(f.sendCommand);
        assertEquals(Localizer.getLine(88), ((Alert) Emulator.current()).getString());
        back(f);
        f.messageField.setString("never sent");
        Emulator.command(f.backCommand);
        assertSame(Emulator.app, Emulator.current());
        Thread.sleep(300);
        assertEquals(n, Connection.sent.size());
    }

    @Test
    public void emptyTextSendsTheDefault() throws Exception {
        int n = Connection.sent.size();
        final SmsForm f = new SmsForm(Display.getDisplay(Emulator.midlet), "", 0, "the default");
        Emulator.waitFor(() -> Emulator.current() == f, 5000);
        f.numberField.setString("5557");
        Emulator.command(f.sendCommand);
        assertArrayEquals(new String[] {"5557", "the default " + Localizer.getLine(68)}, next(n));
    }

    @Test
    public void scriptSmsSendDeliversItsMessage() throws Exception {
        int n = Connection.sent.size();
        Emulator.app.removeWidget(Emulator.addWidgets("<widget id=\"91\" src=\"srv/sms.xml\"/>"));
        assertArrayEquals(new String[] {"5550000", "hello from a widget"}, next(n));
    }
}
