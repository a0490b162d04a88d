package unnamed;

/**
 * Layouts handed to MainCanvas.layout(int): the one for pages of html widgets and the one for
 * the pages of the RSS reader.
 */
public class Config
{
    public static int defaultLayout = 0;
    public static final int ITEM_LAYOUT = 0;
}
