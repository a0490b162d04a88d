package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * The language chosen in Options, in a program of its own (it changes every line of the program).
 */
public class OptionsLanguageTest {

    @Test
    public void frenchChosenInOptionsLoadsItsLinesAndIsKept() throws Exception {
        Emulator.start();
        assertEquals("en", Localizer.language);
        // English texts are kept to show that the same line numbers later give different text.
        String englishLine = Localizer.getLine(72);
        String englishLabel = Localizer.getLine(46) + ":";

        Emulator.command(Emulator.midlet.optionsItem);
        Form f = Emulator.midlet.optionsForm;
        assertEquals(englishLabel, f.get(1).getLabel());
        ChoiceGroup language = (ChoiceGroup) f.get(6);
        // Index 0 is English and index 1 is French.
        assertEquals(0, language.getSelectedIndex());
        language.setSelectedIndex(1, true);
        Emulator.command(Emulator.midlet.saveCommand);

        assertEquals("fr", Localizer.language);
        Alert said = (Alert) Emulator.current();
        assertEquals(Localizer.getLine(72), said.getString());
        assertFalse(englishLine.equals(said.getString()));
        // The record holds just the bytes of the language code.
        assertEquals("fr", new String(AppUtil.loadRecord("LanguageUsed")));
        Emulator.command(Alert.DISMISS_COMMAND);
        assertSame(Emulator.app, Emulator.current());

        // the next form is built with the French lines and shows French chosen
        Emulator.command(Emulator.midlet.optionsItem);
        f = Emulator.midlet.optionsForm;
        assertEquals(Localizer.getLine(46) + ":", f.get(1).getLabel());
        assertFalse(englishLabel.equals(f.get(1).getLabel()));
        assertEquals(1, ((ChoiceGroup) f.get(6)).getSelectedIndex());
        Emulator.command(Emulator.midlet.cancelCommand);
        // Cancel leaves the saved language as it was.
        assertEquals("fr", Localizer.language);
    }
}
