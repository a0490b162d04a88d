/*
 * Tests Localizer's language choice, its table of numbered lines and its translation of widget
 * labels. Localizer keeps its state in static fields, so each test starts with a fresh in-memory
 * record store and sets language to "" before a load it needs. setLanguage returns true when it
 * loads a language and false when that language is already current.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Before;
import org.junit.Test;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;

public class LocalizerTest {

    @Before
    public void recordStores() {
        // RecordStore (the saved "LanguageUsed") needs MicroEmulator's record store manager; a
        // fresh one per test, so every test starts with nothing saved.
        new Common(null).setRecordStoreManager(new MemoryRecordStoreManager());
    }

    @Test
    public void localeChoiceAndSavedLanguage() {
        // First start: nothing saved, the device locale picks French.
        System.setProperty("microedition.locale", "fr-FR");
        // null means no explicit choice, so with nothing saved the locale "fr-FR" selects "fr".
        assertTrue(Localizer.setLanguage(null));
        assertEquals("fr", Localizer.language);
        String french = Localizer.getLine(18);

        // Choosing English in Options loads the English lines.
        assertTrue(Localizer.setLanguage("en"));
        assertFalse(french.equals(Localizer.getLine(18)));
        assertFalse(Localizer.setLanguage("en"));

        // Next start: the saved choice wins over the locale.
        Localizer.language = "fr";
        // The field is forced back to "fr", but the saved "en", written when English was chosen,
        // beats both it and the locale.
        assertTrue(Localizer.setLanguage(null));
        assertEquals("en", Localizer.language);
    }

    @Test
    public void everyLineIsThere() {
        String[] langs = {"en", "fr"};
        for (int l = 0; l < langs.length; l++) {
            Localizer.language = "";
            assertTrue(Localizer.setLanguage(langs[l]));
            for (int i = 0; i <= 88; i++) {
                assertTrue(langs[l] + " line " + i, Localizer.getLine(i).length() > 0);
            }
            assertEquals(langs[l] + " has no line past 88", "", Localizer.getLine(89));
            assertEquals(2, Localizer.languageNames.size());
        }
    }

    @Test
    public void widgetLabelsFollowLanguage() throws Exception {
        // The language row sets the column order id, en, fr; fields are split on commas, quotes
        // are stripped and entities such as &amp; are decoded.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<labels>\n"
            + " <language>id,en,fr</language>\n"
            + " <label>greeting,Hello,Bonjour</label>\n"
            + " <label>\"title\",\"News &amp; weather\"</label>\n"
            + "</labels>\n";
        Localizer.language = "";
        Localizer.setLanguage("fr");
        Localizer.loadLabels(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        assertEquals("Bonjour", Localizer.translate("greeting"));
        // "title" has no French column, yet in French it still gives its only text.
        assertEquals("News & weather", Localizer.translate("title"));
        // An unknown key comes back unchanged.
        assertEquals("unknown", Localizer.translate("unknown"));

        Localizer.setLanguage("en");
        // Labels are read for the language current at load time, so they are loaded again after
        // the switch.
        Localizer.loadLabels(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        assertEquals("Hello", Localizer.translate("greeting"));
    }
}
