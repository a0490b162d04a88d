package unnamed;

import javax.microedition.lcdui.TextBox;

public class TextBoxElement extends Container {

    private FormField textBoxHelper = null;

    /**
     * Default true; false when the element edits its value in a TextBox.
     */
    public boolean isPlain = true;

    /**
     * Init with textbox properties.
     */
    public TextBoxElement(boolean isPlain) {
        this.isPlain = isPlain;
        // The element starts hidden.
        super.visible = false;
        if (this.isPlain == false) {
            this.textBoxHelper = new FormField();
        }
    }

    /**
     * Verifies and applies an attribute.
     */
    public boolean applyAttribute(String attr, Object val) {

        //Now we need to enable textbox for this element.
        if ("type".equals(attr) && val.equals("textbox")) {
            isPlain = false;
            textBoxHelper = new FormField();
            return true;
        }
        return super.applyAttribute(attr, val);
    }

    /**
     * Get a textbox instance.
     * 
     * @return textbox instance
     */
    public TextBox createTextBox() {

        String title = Localizer.translate((String) super.getAttr("title"));
        String value = Localizer.translate((String) super.getAttr("value"));
        Object maxSize = super.getAttr("maxsize");

        this.textBoxHelper.name = super.name;
        this.textBoxHelper.context = super.context;
        // A missing title falls back to the element name and a missing maxsize to "512".
        return this.textBoxHelper.createTextBox(
                title == null ? super.name : title,
                value == null ? "" : value,
                maxSize == null ? "512" : (String) maxSize);
    }

    /**
     * Commit change to the incumbent value attribute.
     */
    public void commitValue() {

        // Only valid for textbox elements; textBoxHelper is null for plain ones.
        this.textBoxHelper.syncFromTextBox();
        applyAttribute("value", this.textBoxHelper.textBox.getString());
    }
}
