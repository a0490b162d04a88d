/*
 * Holds the current language and two string tables: numbered engine lines read from a per-language
 * CSV resource, and named labels read from an XML resource. setLanguage picks the language from a
 * saved choice, the device locale or an explicit argument, saves it and reloads the engine lines.
 * loadLabels fills the label table in whichever language is current when it runs. Labels are not
 * cleared when the language changes. getLine and getLabel fall back to "" or to the key itself.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Localizer
{
    public static String language="en"; // 2 letter language ID
    
    private static Vector engineLines = new Vector(); // Engine_XX.csv lines, localized
    private static Hashtable labels = new Hashtable(); // game labels and messages
    public static Vector languages = new Vector(); // language IDs
    public static Vector languageNames = new Vector(); // language name labels

    /**
     * A null argument picks a default: a saved choice wins, then the device locale if it is en or
     * fr; otherwise the current value stays. Returns false if the requested language is already
     * current or its Engine resource is missing. The choice is saved before the resource is tried.
     */
    public static boolean setLanguage(String language)
    {
	try
	{
	    if (language == null) // default language
	    {
		byte[] languageSaved = AppUtil.loadRecord("LanguageUsed");
		if (languageSaved != null)
		{
		    Localizer.language = new String(languageSaved);
		}
		else
		{
		    // try to determine user's native language
		    String loc = System.getProperty("microedition.locale");
		    if (loc != null)
		    {
			loc = loc.substring(0, 2).toLowerCase();
			if (loc.equals("en") || loc.equals("fr"))
			{
			    Localizer.language = loc;
			}
		    }
		}
	    }
	    else
	    {
		if (language.equals(Localizer.language))
		{
		    return false;
		}
		else
		{
		    Localizer.language = language;
		}
	    }
	    AppUtil.saveRecord("LanguageUsed",Localizer.language.getBytes());
	    // load game engine lines
	    return loadEngineLines(Class.forName("unnamed.Localizer").getResourceAsStream("/Engine_"+Localizer.language.toUpperCase()+".csv")); 
	}
	catch (ClassNotFoundException e) {}
	return false;
    }
    
    /**
     * Reads the stream one byte at a time, taking each byte as one char. Each time a newline
     * arrives it stores the line, trimmed and with one quote stripped from each end. Text after
     * the last newline is not stored.
     */
    private static boolean loadEngineLines(InputStream is)
    {
	try{	
	    if (is == null) return false;
	    int nextChar=0;
	    StringBuffer sb = new StringBuffer();
	    engineLines.removeAllElements();

	    while ((nextChar = is.read()) != -1)
    	    {
        	if (nextChar == '\n')
        	{
        	    String line = sb.toString().trim();
        	    if (line.startsWith("\"")) line=line.substring(1);
        	    if (line.endsWith("\"")) line=line.substring(0,line.length()-1);
        	    engineLines.addElement(line);
        	    sb.delete(0, sb.length());
        	}
        	// The newline itself is appended to begin the next line, and trim removes it when that
        	// line is stored.
        	sb.append((char)nextChar);
    	    }
    	    // The language lists are rebuilt on every load, so their display names come from
    	    // entries 73 and 74 of the newly loaded lines.
    	    languages.removeAllElements(); // EN & FR are hard coded
    	    languageNames.removeAllElements();
    	    languages.addElement("en");
    	    languages.addElement("fr");
    	    languageNames.addElement(Localizer.getLine(73));
    	    languageNames.addElement(Localizer.getLine(74));
    	    
	}
	catch (IOException e){
    	    return false;	
	}
	return true;
    }
    
    /**
     * Parses XML where a language element's text lists column language IDs and each label
     * element's text is one row. Only the column matching the current language is kept. Any
     * exception stops parsing silently, and labels already stored remain.
     */
    public static void loadLabels(InputStream is)
    {
	try
	{
	    if (is == null) return;
	    KXmlParser parser = new KXmlParser();
	    parser.setInput(new InputStreamReader(is));
	    
	    int eventType = parser.next();
	    
	    String labelName = null;
	    String labelText = null;
	    boolean inLabel = false;
	    boolean inLanguages = false;
	    Vector columnLanguages;
	    int languageColumn = 0;

	    while (eventType != XmlPullParser.END_DOCUMENT)
	    {
		switch (eventType)
		{
		    case XmlPullParser.TEXT:
		    if (inLanguages)
		    {
			columnLanguages = AppUtil.splitString(parser.getText(), ",");
			languageColumn = 0;
			// If the current language is absent, languageColumn ends equal to the header count, so
			// a CSV row needs an extra column to yield text.
			while ((languageColumn < columnLanguages.size()) &&
			    !columnLanguages.elementAt(languageColumn).equals(Localizer.language))
			{
			    languageColumn++;
			}
		    }
		    else if (inLabel)
		    {
			String label = parser.getText();
			int quotePos = label.indexOf("\"", 0);
			if (quotePos != -1)
			{
			    // Quoted form, for example "Hello","Bonjour": the closing quote at 6 gives the
			    // name Hello, and quotePos becomes 8. The quote found there makes the text run
			    // from 9 to the last char, giving Bonjour. This form ignores languageColumn.
			    if (label.startsWith("\"")) // the label name is in quotes
			    {
				// get the name in quotes
				quotePos = label.indexOf("\"", 1);
				labelName = label.substring(1, quotePos);
				quotePos += 2;
			    }
			    else
			    {
				// Unquoted name, for example Key,"Text": the quote is at 4, so the name is chars 0
				// to 2, Key.
				labelName = label.substring(0, quotePos - 1);
			    }
			    if (label.charAt(quotePos) == '"') // the text is in quotes
			    {
				labelText = label.substring(quotePos + 1, label.length() - 1);
			    }
			    else
			    {
				labelText = label.substring(quotePos);
			    }
			}
			else
			{
			    Vector columns = AppUtil.splitString(label, ",");
			    labelName = null;
			    labelText = null;
			    if (columns.size() > languageColumn)
			    {
				labelName = (String)columns.elementAt(0);
				labelText = (String)columns.elementAt(languageColumn);
			    }
			}
		    }
		    break;
		    case XmlPullParser.START_TAG:
		    String tag = parser.getName();
		    inLanguages = tag.equals("language");
		    inLabel = tag.equals("label");
		    break;
		    // Any end tag closes the current language or label element; a label is stored only if
		    // both its name and its text were found.
		    case XmlPullParser.END_TAG:
		    if (inLanguages) inLanguages = false;
		    if (inLabel)
		    {
			if ((labelName != null) && (labelText != null))
			{
			    Localizer.labels.put(labelName, labelText);
			}
			labelName = null;
			labelText = null;
			inLabel = false;
		    }
		    break;
		}
		eventType = parser.next();
	    }
	}
	catch (XmlPullParserException e)
	{
	}
	catch (Exception e)
	{
	}
    }
    
    public static String getLine(int lineNumber)
    {
	if (lineNumber >= engineLines.size())
	    return "";
	else
    	    return (String)engineLines.elementAt(lineNumber);
    }
    
    /**
     * Same as getLabel.
     */
    public static String translate(String key){
	return getLabel(key);
    }
    
    /**
     * Returns the key itself when the key is null or unknown. A found text is re-encoded with the
     * platform default charset and decoded as UTF-8.
     */
    public static String getLabel(String msg)
    {
	try
	{    
	    if (msg == null) return msg;
	    Object labelText = labels.get(msg);
	    if (labelText == null) return msg;

	    return new String(((String)labelText).getBytes(),"UTF-8");
	}
	catch (NullPointerException e)
	{
	    return msg;
	}
	catch (UnsupportedEncodingException err)
	{
	    return msg;
	}
    }
}
