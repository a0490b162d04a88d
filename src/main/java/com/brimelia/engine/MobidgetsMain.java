/*
 * Starts the application as a MIDP MIDlet, builds its localized menu on the main App canvas, and
 * routes every command from that canvas, its alerts and its two settings forms. On the first
 * launch startApp shows a splash screen, and on later resumes it shows the main canvas. buildUi
 * creates the menu items, creates the canvas from /root.xml, starts the cache worker and the
 * widget script, and registers this object as the command listener. commandAction dispatches by
 * comparing the command and its source screen with the fields set up in buildUi, so those fields
 * must exist before any command arrives. destroyApp saves the settings and stops the cache worker
 * before ending the MIDlet.
 */
package com.brimelia.engine;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

import unnamed.App;
import unnamed.AppUtil;
import unnamed.CachedResource;
import unnamed.SoftKeyMenu;
import unnamed.Container;
import unnamed.Localizer;
import unnamed.MenuItem;
import unnamed.SmsForm;
import unnamed.SplashCanvas;
import unnamed.WidgetScriptStarter;

public class MobidgetsMain extends MIDlet implements CommandListener {
    
    /**
     * Static, so it survives a pause and resume: only the first startApp call creates the Display
     * and the splash screen, and later calls just bring mainCanvas back.
     */
    private static boolean firstLaunch = true;
    public Display display;
     
    public App mainCanvas;
    public Form optionsForm = null, loginForm = null;
    /**
     * Never assigned in this class; commandAction answers any command from this screen by
     * returning to mainCanvas.
     */
    public Displayable backScreen;
    
    /**
     * Holds the delete confirmation alert while it is open, so commandAction can tell its replies
     * apart by source screen; it is reset to null once answered.
     */
    public Alert alert = null;
    
    public MenuItem widgetHeader = null;
    public MenuItem widgetSeparator = null;
    public MenuItem accountHeader = null;
    public MenuItem accountSeparator = null;
    public MenuItem sendItem = null;
    public MenuItem item7 = null;
    public MenuItem refreshItem = null;
    public MenuItem aboutItem = null;
    public MenuItem widgetItem = null;
    public MenuItem settingsItem = null;
    public MenuItem optionsItem = null;
    public MenuItem loginItem = null;
    public MenuItem clearItem = null;
    public MenuItem item0 = null;
    public MenuItem itemStar = null;
    public MenuItem deleteItem = null;
    public MenuItem moveItem = null; 
    public MenuItem exitItem = null; 
    public MenuItem saveCommand = null; 
    public MenuItem cancelCommand = null;
    public Command prevCommand = null;
    public Command nextCommand = null; 
    /**
     * Filled with localized labels in buildUi and shown in the refresh frequency popup;
     * intervalValues is matched to it by index, so choice 3 maps to 240.
     */
    public String[] intervalLabels = new String[5];
    public int[] intervalValues = {30, 60, 120, 240, 480};
    
    /**
     * Only prepares the display helper and releases the startup image; the menu and canvas are
     * built later by buildUi, which startApp does not call itself.
     */
    public MobidgetsMain() {
        AppUtil.initDisplay(this);
        CachedResource.releaseImage(App.startupUrl);
    }
    
    public void buildUi() {

        // The language is set before any getLine call below, so every label built here uses the
        // language then in effect.
        Localizer.setLanguage(null);

        // On RIM the menu is flat: the key is written into the label, and header and separator
        // items are added. Other platforms get submenus and real shortcuts instead. widgetItem is
        // only created off RIM and the header and separator items only on RIM, so the unused ones
        // stay null.
        if (!AppUtil.isRimPlatform()) {
            item7 = new MenuItem(Localizer.getLine(22), Command.ITEM, 2);
            item0 = new MenuItem(Localizer.getLine(44), Command.ITEM, 2);
            itemStar = new MenuItem(Localizer.getLine(23), Command.ITEM, 2);
            widgetItem = new MenuItem("Widget", Command.ITEM, 2);
        } else {
            widgetHeader = new MenuItem("--- Widget ---", Command.ITEM, 2);
            widgetSeparator = new MenuItem("--------------", Command.ITEM, 2);
            accountHeader = new MenuItem("--- Account ---", Command.ITEM, 2);
            accountSeparator = new MenuItem("--------------", Command.ITEM, 2);

            item7 = new MenuItem(Localizer.getLine(22) + " (7)", Command.ITEM, 2);
            item0 = new MenuItem(Localizer.getLine(44) + " (0)", Command.ITEM, 2);
            itemStar = new MenuItem(Localizer.getLine(23) + " (*)", Command.ITEM, 2);
        }
        sendItem = new MenuItem(Localizer.getLine(10) + "...", Command.ITEM, 2);
        refreshItem = new MenuItem(Localizer.getLine(11), Command.ITEM, 2); 
        aboutItem = new MenuItem(Localizer.getLine(12), Command.ITEM, 2);
        settingsItem = new MenuItem(Localizer.getLine(9), Command.ITEM, 2);
        // optionsItem shares its label with item0, so commandAction tells them apart by object
        // identity, not by text.
        optionsItem = new MenuItem(Localizer.getLine(44), Command.ITEM, 2);
        loginItem = new MenuItem(Localizer.getLine(14), Command.ITEM, 2);
        clearItem = new MenuItem(Localizer.getLine(15), Command.ITEM, 2); 
        deleteItem = new MenuItem(Localizer.getLine(16), Command.ITEM, 2); 
        moveItem = new MenuItem(Localizer.getLine(17), Command.ITEM, 2); 
        exitItem = new MenuItem(Localizer.getLine(18), Command.SCREEN, 2); 
        saveCommand = new MenuItem(Localizer.getLine(0), Command.OK, 1); 
        cancelCommand = new MenuItem(Localizer.getLine(1), Command.CANCEL, 1); 
        prevCommand = new Command(Localizer.getLine(19), Command.ITEM, 2); 
        nextCommand = new Command(Localizer.getLine(20), Command.ITEM, 2);

        intervalLabels[0] = Localizer.getLine(25);
        intervalLabels[1] = Localizer.getLine(26);
        intervalLabels[2] = Localizer.getLine(27);
        intervalLabels[3] = Localizer.getLine(28);
        intervalLabels[4] = Localizer.getLine(29);

        // The cache worker is started before the App is created from /root.xml, and destroyApp
        // stops it again.
        CachedResource.startWorker();
        mainCanvas = new App(this, "/root.xml");
        
        // Reset cache
        if (mainCanvas.resetCache) {
            // The record store is only dropped when the canvas's resetCache flag is set, and the
            // flag is read only after the App constructor has run.
            try {
                RecordStore.deleteRecordStore("CacheRMSWidget");
            } catch (Exception e) {
                // Cache already deleted or can't be deleted
            }
        }
        
        // Start widget script
        WidgetScriptStarter.launch(mainCanvas);
        
        // Map commands
        mainCanvas.setCommandListener(this);
        // These three items go straight onto the canvas on every platform; where the remaining
        // items go depends on the branches below.
        mainCanvas.addItem(sendItem);
        mainCanvas.addItem(refreshItem);
        mainCanvas.addItem(exitItem);
        
        if (!AppUtil.isRimPlatform()) {
            mainCanvas.addItem(widgetItem);
            // Off RIM, widgetItem owns a SoftKeyMenu holding the per-widget actions, so they
            // appear as one submenu rather than as separate canvas items.
            SoftKeyMenu commandMenu = new SoftKeyMenu(mainCanvas, mainCanvas.menuTitle);
            // cancelLabel is static, so it is shared by every SoftKeyMenu.
            SoftKeyMenu.cancelLabel = Localizer.getLine(1);
            widgetItem.setOwner(commandMenu);
            commandMenu.addCommand(item0);
            commandMenu.addCommand(itemStar);
            commandMenu.addCommand(item7);
            commandMenu.addCommand(deleteItem);
            commandMenu.addCommand(moveItem); 
        } else {
            // On RIM the same actions are added directly to the canvas, between widgetSeparator
            // and widgetHeader.
            mainCanvas.addItem(widgetSeparator);
            mainCanvas.addItem(deleteItem);
            mainCanvas.addItem(moveItem); 
            mainCanvas.addItem(item7);
            mainCanvas.addItem(itemStar);
            mainCanvas.addItem(item0);
            mainCanvas.addItem(widgetHeader);
        }
        
        if (!AppUtil.isRimPlatform()) {
            // A second SoftKeyMenu, owned by settingsItem, groups the account and option actions;
            // it sets the shared cancel label again to the same value.
            SoftKeyMenu commandMenu = new SoftKeyMenu(mainCanvas, mainCanvas.menuTitle);
            SoftKeyMenu.cancelLabel = Localizer.getLine(1);
            settingsItem.setOwner(commandMenu);
            mainCanvas.addItem(settingsItem);
            commandMenu.addCommand(optionsItem);
            commandMenu.addCommand(loginItem);
            commandMenu.addCommand(clearItem); 
        } else { 
            mainCanvas.addItem(clearItem); 
            mainCanvas.addItem(loginItem);
            mainCanvas.addItem(optionsItem); 
            mainCanvas.addItem(accountHeader);
        }
        
        // Shortcut keys are only set off RIM, where the labels do not already show the key.
        if (!AppUtil.isRimPlatform()) {
            item7.setShortcut('7');
            item0.setShortcut('0');
            itemStar.setShortcut('*');
        }

        mainCanvas.addItem(aboutItem); 
        // This item has type EXIT, which commandAction routes to exit() and so to destroyApp.
        // exitItem has type SCREEN and calls mainCanvas.exitApp() instead.
        mainCanvas.addItem(new MenuItem(Localizer.getLine(3), Command.EXIT, 2));
        
        // Load global resources
        try {
            // A missing image throws IOException, which is ignored, so startup goes on; if
            // /arrows.png fails, the activity icon is not loaded either.
            App.arrowsImage = Image.createImage("/arrows.png");
            App.setActivityIcon(Image.createImage("/activity.png"), 6);
        } catch (IOException e) {}
    }
    
    /**
     * The else branch needs display and mainCanvas already set, which requires that the first
     * launch has run and that buildUi has built the canvas.
     */
    public void startApp() throws MIDletStateChangeException {
        if (firstLaunch) { 
            display = Display.getDisplay(this); 
            display.setCurrent(new SplashCanvas(display, this));
            firstLaunch = false; 
        } else {
            display.setCurrent(mainCanvas);
        }
    }    

    public void pauseApp() { }

    /**
     * Exceptions from destroyApp are swallowed, so the caller gets no sign if saving or stopping
     * fails.
     */
    public void exit() { 
        try { 
            this.destroyApp(true); 
        } catch(Exception e) {}
    }
    
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // The settings are written and the worker stopped before notifyDestroyed, because the
        // MIDlet is ending once that call is made.
        mainCanvas.settings.save(false);
        CachedResource.stopWorker(); 
        notifyDestroyed();
    }

    /**
     * Dispatch runs in two chains. The first handles the previous and next commands and replies to
     * the delete alert. A separate second chain then handles the source forms and the menu
     * commands, so an alert reply still passes through the second chain.
     */
    public void commandAction(Command c, Displayable d) { 
        // Any label containing a hyphen is ignored, which catches the header and separator items;
        // this return also skips reapplying the full-screen mode at the end.
        if (c.getLabel().indexOf("-") != -1) {
            return; // separator
        }
        // Screen type 2 is switched back to 1 before any command is handled, whatever the command
        // is.
        if (mainCanvas.screenType == 2) {
            mainCanvas.setScreenType(1);
        }
        if (c == prevCommand) {
            mainCanvas.goBack();
        } else if (c == nextCommand) {
            mainCanvas.goForward();
        } else if (d == alert) {
            display.setCurrent(mainCanvas);
            // On an OK reply the focused container's parentGroup link is cleared,
            // mainCanvas.focusedContainer is set to null and focus is cleared; any other reply
            // type only returns to the canvas.
            if (c.getCommandType() == Command.OK) {
                if (mainCanvas.focusedContainer != null) {
                    ((Container)mainCanvas.focusedContainer).parentGroup = null;
                    mainCanvas.focusedContainer = null;
                }
                mainCanvas.clearFocus();
            }
            alert = null;
        }
        if (d == backScreen) {
            display.setCurrent(mainCanvas);
        } else if (d == optionsForm) {
            boolean goBack = true;
            if (c == saveCommand) {
                // These indices follow the append order in the optionsItem branch: 0 text, 1 user
                // name, 2 password, 3 spacer, 4 frequency, 5 spacer, 6 language, 7 spacer, 8
                // sound, 9 spacer, 10 widget refresh, 11 text. Reordering the appends breaks these
                // reads.
                ChoiceGroup languageGroup = (ChoiceGroup) optionsForm.get(6);
                // When setLanguage reports a change, goBack becomes false, so the final switch to
                // mainCanvas is skipped after the alert is shown; the other settings are still
                // applied.
                if (Localizer.setLanguage((String) Localizer.languages.elementAt(languageGroup.getSelectedIndex()))) {
                    goBack = false;
                    AppUtil.showAlert(Localizer.getLine(72), mainCanvas);
                }
                // The chosen index picks the matching interval; for example, the third entry gives
                // intervalValues[2] = 120.
                mainCanvas.setRefreshInterval(intervalValues[((ChoiceGroup) optionsForm.get(4)).getSelectedIndex()]);
                // Index 0 of each on/off popup means on, matching the order in which the labels
                // were filled.
                mainCanvas.setSoundEnabled(((ChoiceGroup) optionsForm.get(8)).getSelectedIndex() == 0);
                mainCanvas.settings.putBoolean("refreshWidgets", ((ChoiceGroup) optionsForm.get(10)).getSelectedIndex() == 0);
                String uname = ((TextField) optionsForm.get(1)).getString();
                String pass = ((TextField) optionsForm.get(2)).getString();
                // The credentials are only used when both fields are non-empty, and the result of
                // login is passed to reload as its first flag.
                if (uname != null && !uname.equals("") && pass != null && !pass.equals("")) {
                    mainCanvas.reload(mainCanvas.login(uname, pass), false);
                }
                mainCanvas.settings.save(false);
            }
            // Save and cancel both empty and drop the form, so the next optionsItem command builds
            // it again from current values.
            optionsForm.deleteAll();
            optionsForm = null;
            if (goBack) {
                display.setCurrent(mainCanvas);
            }
        } else if (d == loginForm) {
            if (c == saveCommand) {
                String uname = ((TextField) loginForm.get(0)).getString();
                String pass = ((TextField) loginForm.get(1)).getString();
                // The credentials are stored on the canvas and the canvas reloaded only when both
                // fields are non-empty; either way the form is discarded.
                if (!"".equals(uname) && !"".equals(pass)) {
                    mainCanvas.userName = uname;
                    mainCanvas.password = pass;
                    mainCanvas.reload(false, true);
                }
            }
            loginForm.deleteAll();
            loginForm = null;
            display.setCurrent(mainCanvas);
        } else if (c.getCommandType() == Command.EXIT) {
            exit();
        } else if (c == mainCanvas.selectCommand) {
            mainCanvas.setSelectMode(true);
        } else if (c == mainCanvas.editCommand) {
            mainCanvas.editSelected();
        } else if (c == item0) {
            mainCanvas.openPage("prefs");
        } else if (c == itemStar) {
            // Star, 7, delete and move all need a selected element; without one, an alert is shown
            // instead.
            if (mainCanvas.selectedElement != null) {
                mainCanvas.starSelected();
            } else {
                AppUtil.showAlert(Localizer.getLine(31), mainCanvas);
            }
        } else if (c == item7) {
            if (mainCanvas.selectedElement != null) {
                mainCanvas.item7Selected();
            } else {
                AppUtil.showAlert(Localizer.getLine(31), mainCanvas);
            }
        } else if (c == deleteItem) {
            if (mainCanvas.selectedElement != null) {
                // Elements marked not removable only get a message. Removable ones get a
                // confirmation alert whose replies come back here through the alert branch above.
                if (!mainCanvas.selectedElement.removable) {
                    mainCanvas.showMessage(Localizer.getLine(32));
                } else {
                    alert = AppUtil.showCommandAlert(Localizer.getLine(33) + " : " + mainCanvas.selectedElement.name + " ?", mainCanvas);
                    alert.setCommandListener(this);
                }
            } else {
                AppUtil.showAlert(Localizer.getLine(31), mainCanvas);
            }
        } else if (c == moveItem) { 
            if (mainCanvas.selectedElement != null) {
                mainCanvas.moveSelected();
            } else {
                AppUtil.showAlert(Localizer.getLine(31), mainCanvas);
            }
        } else if (c == aboutItem) { 
            String appVersion = getAppProperty("MIDlet-Version");
            
            // The byte counters are converted to tenths of a kilobyte: multiplying by 10 and
            // shifting right by 10 divides by 1024, so 2560 bytes gives 25, shown as 2,5.
            int received = CachedResource.bytesReceived*10 >> 10;
            int sent = CachedResource.bytesSent*10 >> 10;
            int total = received + sent;
            String statsInfo = "", statsHelp = "";

            statsInfo = Localizer.getLine(34) + ":\n" + Localizer.getLine(35) + " : " + (received/10) + "," + (received%10) + "\n" +
                Localizer.getLine(36) + " : " + (sent/10) + "," + (sent%10) + "\n" +
                Localizer.getLine(37) + " : " + (total/10) + "," + (total%10) + "\n\n";

            statsHelp = Localizer.getLine(38) + " :\n" +
                "*: " + Localizer.getLine(39) + "\n" +
                "0: " + Localizer.getLine(40) + "\n" +
                "7: " + Localizer.getLine(41) + "\n" +
                "1: " + Localizer.getLine(42) + "\n" +
                "3: " + Localizer.getLine(43) + "\n";

            // The version comes from the MIDlet-Version application property and is followed by
            // the traffic figures and the key help.
            AppUtil.showAlert("Gadgetdeck version v" + appVersion + " \n http://www.gadgetdeck.example\n\n" + statsInfo + "\n\n" + statsHelp, mainCanvas);
        } else if (c == sendItem) {
            new SmsForm(display, "", 0, mainCanvas.userName);
        } else if (c == exitItem) {
            mainCanvas.exitApp();
        } else if (c == refreshItem) {
            mainCanvas.reload(false, false);
        } else if (c == clearItem) {
            mainCanvas.clearAll();
        } else if (c == optionsItem) {
            if (optionsForm == null) {
                optionsForm = new Form(Localizer.getLine(44));
                optionsForm.append(Localizer.getLine(45));
                optionsForm.append(new TextField(Localizer.getLine(46)+":", 
                        mainCanvas.userName == "" ? "@" : mainCanvas.userName, 32, TextField.ANY));
                optionsForm.append(new TextField(Localizer.getLine(47)+":", 
                        "", 32, TextField.ANY | TextField.PASSWORD));
                optionsForm.append(new Spacer(mainCanvas.canvasWidth, 10));
                ChoiceGroup frequencyGroup = new ChoiceGroup(Localizer.getLine(48)+":", ChoiceGroup.POPUP, intervalLabels, null);
                int defaultIndex;
                // find the entry matching the current refresh interval
                for (defaultIndex = 0; defaultIndex < intervalValues.length && intervalValues[defaultIndex] != mainCanvas.refreshInterval; defaultIndex++) {}
                frequencyGroup.setSelectedIndex(defaultIndex, true);
                optionsForm.append(frequencyGroup);
                optionsForm.append(new Spacer(mainCanvas.canvasWidth, 10));
                // Language codes and display names are read from two parallel vectors by the same
                // index. The current language's index becomes the default choice, falling back to
                // 0.
                String[] languageLabels = new String[Localizer.languages.size()];
                int defaultLanguage = 0;
                for (int i = 0; i < Localizer.languages.size(); i++) {
                    languageLabels[i] = (String) Localizer.languageNames.elementAt(i);
                    if (Localizer.languages.elementAt(i).equals(Localizer.language)) {
                        defaultLanguage = i;
                    }
                }
                ChoiceGroup languageGroup = new ChoiceGroup(Localizer.getLine(71)+":", ChoiceGroup.POPUP, languageLabels, null);
                languageGroup.setSelectedIndex(defaultLanguage, true);
                optionsForm.append(languageGroup);
                optionsForm.append(new Spacer(mainCanvas.canvasWidth, 10));
                String[] onOffLabels = new String[2];
                onOffLabels[0] = Localizer.getLine(80);
                onOffLabels[1] = Localizer.getLine(81);
                ChoiceGroup soundGroup = new ChoiceGroup(Localizer.getLine(79)+":", ChoiceGroup.POPUP, onOffLabels, null);
                // Sound and widget refresh preselect index 0 for on and 1 for off, mirroring how
                // the save branch reads them.
                soundGroup.setSelectedIndex(mainCanvas.soundEnabled ? 0 : 1, true);
                optionsForm.append(soundGroup);
                optionsForm.append(new Spacer(mainCanvas.canvasWidth, 10));
                ChoiceGroup refreshGroup = new ChoiceGroup(Localizer.getLine(84)+":", ChoiceGroup.POPUP, onOffLabels, null);
                refreshGroup.setSelectedIndex(mainCanvas.settings.getBoolean("refreshWidgets", false) ? 0 : 1, true);
                optionsForm.append(refreshGroup);
                optionsForm.append(Localizer.getLine(85));
                optionsForm.addCommand(saveCommand);
                optionsForm.addCommand(cancelCommand);
                optionsForm.addCommand(prevCommand);
                optionsForm.addCommand(nextCommand);
                optionsForm.setCommandListener(this);
            }
            ((TextField) optionsForm.get(1)).setString(mainCanvas.userName == "" ? "@" : mainCanvas.userName);
            ((TextField) optionsForm.get(2)).setString("");
            display.setCurrent(optionsForm);
        } else if (c == loginItem) {
            if (loginForm == null) {
                loginForm = new Form(Localizer.getLine(14));
                loginForm.append(new TextField(Localizer.getLine(46)+":", "", 32, TextField.ANY));
                loginForm.append(new TextField(Localizer.getLine(47)+":", "", 32, TextField.ANY | TextField.PASSWORD));
                loginForm.addCommand(saveCommand);
                loginForm.addCommand(cancelCommand);
                loginForm.setCommandListener(this);
            }
            ((TextField) loginForm.get(0)).setString("@");
            ((TextField) loginForm.get(1)).setString("");
            display.setCurrent(loginForm);
        }
        // Every command that passes the hyphen check ends here, reapplying the canvas's fullScreen
        // flag.
        mainCanvas.setFullScreenMode(mainCanvas.fullScreen);        
    }
}
