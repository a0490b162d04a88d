package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsForm extends Form implements CommandListener, Runnable {
    public String message = null;
    public String number = null;
    public Display display;
    public Displayable previous;
    public TextField numberField;
    public TextField messageField;
    public int port;
    public String defaultMessage = null;
    public Command backCommand = new Command(Localizer.getLine(1), Command.CANCEL, 1);
    public Command sendCommand = new Command(Localizer.getLine(0), Command.OK, 1);

    public SmsForm(Display disp, String url, int port, String message) {
        super(Localizer.getLine(10));
        this.display = disp;
        this.port = port;
        this.defaultMessage = message;
        // Captured before setCurrent(this) below, so it holds the screen to return to.
        previous = display.getCurrent();		
        this.append(Localizer.getLine(64));
        // Number field allows 15 characters with the phone number constraint; the message field
        // starts with url and allows 30.
        numberField = new TextField(Localizer.getLine(65), null, 15, TextField.PHONENUMBER);
        messageField = new TextField(Localizer.getLine(66), url, 30, TextField.ANY);
        this.append(numberField);
        this.append(messageField);
        this.append("(" + Localizer.getLine(67) + ")");
        this.addCommand(backCommand);
        this.addCommand(sendCommand);
        this.setCommandListener(this);
        display.setCurrent(this);
    }

    private void sendSms(String to, String message, int port) {
        MessageConnection c = null;

        try {
            c = (MessageConnection) Connector.open("sms://" + to);
            TextMessage txtmsg = (TextMessage) c.newMessage(MessageConnection.TEXT_MESSAGE);
            txtmsg.setPayloadText(message + " " + Localizer.getLine(68));
            c.send(txtmsg);
            
        } catch(InterruptedIOException iioe) {
            AppUtil.showTimedAlert(Localizer.getLine(75), Localizer.getLine(78), AlertType.ALARM, Alert.FOREVER);
        } catch(IOException ioe) {
            AppUtil.showTimedAlert(Localizer.getLine(75), Localizer.getLine(78), AlertType.ALARM, Alert.FOREVER);
        } catch(Exception e) {
            AppUtil.showTimedAlert(Localizer.getLine(75), Localizer.getLine(78), AlertType.ALARM, Alert.FOREVER);
        } finally {
            // A failed send is shown in an alert, and the connection is still closed whenever it
            // was opened.
            try { if ( c != null ) c.close(); } catch (IOException ioe) {}
        }
    }

    public void commandAction(Command c, Displayable d) {
        if( c == sendCommand ) {
            number = numberField.getString().trim();
            // An empty number shows an alert and returns before setCurrent(previous), so the form
            // stays open.
            if( number.equals("") ) {
                AppUtil.showAlert(Localizer.getLine(87), this);
                return;
            }
            
            message = messageField.getString().trim();
            if( message.equals("") ) {
                // defaultMessage must be non-null here; when it is also empty the user is asked
                // for text instead.
                if( defaultMessage.equals("") ) {
                    AppUtil.showAlert(Localizer.getLine(88), this);
                    return;
                }
                message = defaultMessage;
            }

            // Sending runs on its own thread so the blocking connection stays off the event
            // thread.
            new Thread(this).start();
        }
        // Back and an accepted Send both return to the previous screen; the send carries on in the
        // background.
        display.setCurrent(previous);
    }

    public void run() {
        sendSms(number, message, port);
    }
}
