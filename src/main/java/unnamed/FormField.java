/*
 * Binds a script-visible form field to an LCDUI Item or a TextBox, keeping the shown text in
 * visibleValue apart from the stored "value" attribute. getItem builds the Item lazily from the
 * "type" attribute. Choice types read the "label,name" strings that rebuildOptions puts in
 * options, so rebuildOptions must run first. Edits come back through onItemChanged and
 * syncFromTextBox. Attribute changes arrive through applyAttribute, which updates the widget,
 * calls the script's onChanged or onPropertyChanged handlers, and saves "value" to settings when
 * enabled.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class FormField extends Element
{
   // === fields ===
   public boolean saveEnabled = false;
   public boolean statType = false;

   /**
    * Text currently shown or edited; it can differ from the "value" attribute until refreshItem or
    * syncFromTextBox applies it.
    */
   public String visibleValue = null;
   public Item item = null;
   public TextBox textBox = null;
   public Vector options = null;

   // === constructor ===
   public FormField()
   {
      visible = true;
   }

   // === methods ===
   public void init()
   {
      // Dropping item makes the next getItem build a fresh one; textBox is kept and reused by
      // createTextBox.
      item = null;
      visibleValue = null;
      if (options != null)
      {
         options.removeAllElements();
         options = null;
      }
   }

   public void handleClick(FormField formField)
   {
      // The handler comes from the field passed in, not from this one; script errors are ignored.
      String handler = (String)formField.getAttr("onClick");
      if (handler != null)
      {
         try
         {
            context.eventDispatcher.interpreter.addSource(handler);
         }
         catch (ScriptException e)
         {
         }
      }
   }

   public Object getAttr(String name)
   {
      if ("visibleValue".equals(name))
         return visibleValue;
      return super.getAttr(name);
   }

   public boolean applyAttribute(String name, Object val)
   {
      // A repeated value stops here and fires no handler; a null val passes this check.
      if (val != null && val.equals(getAttr(name)))
         return false;

      // These two attributes stop here, before the field's own handling; the stat type is still
      // stored, since isType reads it.
      if ("save".equals(name) && val.equals("no"))
      {
         saveEnabled = false;
         return true;
      }
      else if ("type".equals(name) && val.equals("stat"))
      {
         statType = true;
         super.applyAttribute(name, val);
         return true;
      }
      else
         super.applyAttribute(name, val);

      // Disabled fields still store the attribute through the parent, but return false without
      // touching the widget.
      if (enabled)
      {
         if ("visibleValue".equals(name))
         {
            String v = (String)val;
            if ((v == null) || v.equals(visibleValue))
               return false;

            visibleValue = v;

            // Only one target is updated: the Item if it has been built, otherwise the TextBox.
            if (item != null)
            {
               if (item instanceof ChoiceGroup)
               {
                  setChoiceSelection((ChoiceGroup)item, visibleValue);
               }
               else if (item instanceof TextField)
               {
                  ((TextField)item).setString(visibleValue);
               }
               else if (item instanceof StringItem)
               {
                  ((StringItem)item).setText(visibleValue);
               }
            }
            else if (textBox != null)
            {
               textBox.setString(visibleValue);
            }

            Vector params = new Vector();
            params.addElement(this.name);
            params.addElement(visibleValue);

            context.eventDispatcher.callScript("onChanged", params);
            return true;
         }
         else if (name.equals("value"))
         {
            try
            {
               // onPropertyChanged fires only once visibleValue has been set, for instance by
               // loadValue or by an edit.
               if (visibleValue != null)
               {
                  // call onPropertyChanged(propertyName, val);

                  Vector params = new Vector();
                  // The property name keeps the dot: "w.color" gives ".color". A name without a
                  // dot is sent whole.
                  int i = this.name.lastIndexOf('.');
                  params.addElement(i != -1 ? this.name.substring(i) : this.name);
                  params.addElement(val);

                  context.eventDispatcher.callScript("onPropertyChanged", params);
               }

               if (saveEnabled && !statType)
               {
                  // The key is "#", the widget id, a dot and the field name, for example
                  // "#w1.color".
                  context.canvas.settings.put("#" + context.widgetId + "." + this.name, (String)val);
                  context.canvas.settings.save(false);
               }
               return true;
            }
            catch (Exception e)
            {
               // Any exception in this branch, from the handler call or the settings store, makes
               // this return false.
               return false;
            }
         }
         else if (name.equals("elems") || name.equals("elemsLabel"))
         {
            // Only options is rebuilt; an Item that was already built keeps its choices until init
            // and getItem recreate it.
            rebuildOptions();
            return true;
         }
      }

      return false;
   }

   public boolean isType(String val)
   {
      String type = (String)getAttr("type");
      // An empty or missing type on either side matches nothing, so an untyped field counts as no
      // list, text or other type.
      if (type == null || "".equals(type) ||
          val == null || "".equals(val))
         return false;
      return val.equals(type);
   }

   public String labelOf(String opt)
   {
      int i = opt.indexOf(",");
      // Splits at the first comma: "Red,r" gives "Red", and a string without a comma gives an
      // empty label.
      return (i == -1) ? "" : opt.substring(0, i);
   }

   /**
    * Maps a displayed label to its option name. For "Red,r" and "Red" it returns "r"; the first
    * entry whose label is the text wins, and null means no match.
    */
   public String getOptionText(String label)
   {
      String optionName = null;

      for (int i = 0; i < options.size(); i++)
      {
         String opt = (String)options.elementAt(i);
         // Matching on the label plus a comma keeps "Re" from matching "Red,r".
         if (opt.startsWith(label + ","))
         {
            optionName = opt.substring(opt.indexOf(",") + 1, opt.length());
            break;
         }
      }

      return optionName;
   }

   public String readChoiceValue(ChoiceGroup choiceGroup)
   {
      String type = (String)getAttr("type");
      if ("list".equals(type) || "radio".equals(type))
      {
         // List and radio are single-select, so only the selected entry's option name is returned.
         return getOptionText(choiceGroup.getString(choiceGroup.getSelectedIndex()));
      }
      else
      {
         String value = "";

         boolean []flags = new boolean[choiceGroup.size()];
         choiceGroup.getSelectedFlags(flags);

         // Checkbox and all other types join the names of every checked entry: with "Red,r" and
         // "Blue,b" checked, the result is "r,b".
         for (int i = 0; i < flags.length; i++)
         {
            if (flags[i])
            {
               String text = getOptionText(choiceGroup.getString(i));
               if (value.equals(""))
               {
                  value = text;
               }
               else
               {
                  value += ("," + text);
               }
            }
         }
         return value;  
      }
   }

   public void setChoiceSelection(ChoiceGroup choiceGroup, String val)
   {
      boolean []flags = new boolean[choiceGroup.size()];
      for (int i = 0; i < flags.length; i++)
      {
         flags[i] = false;
      }

      // Each comma-separated name checks every entry whose option name equals it. Unknown names
      // are skipped, and entries that are not named end unchecked.
      Vector values = AppUtil.splitString(val, ",");

      Enumeration e = values.elements();

      while (e.hasMoreElements())
      {
         String text = (String)e.nextElement();
         for (int i = 0; i < flags.length; i++)
         {
            if (text.equals(getOptionText(choiceGroup.getString(i))))
            {
               flags[i] = true;
            }
         }
      }

      choiceGroup.setSelectedFlags(flags);
   }

   public void onItemChanged(Item source)
   {
      if (source == null)
         return;

      // Events from any other Item are ignored.
      if (source == item)
      {
         String newVal = "";
         if (source instanceof ChoiceGroup)
         {
            newVal = readChoiceValue((ChoiceGroup)source);
         }
         else if (source instanceof TextField)
         {
            // Text fields are trimmed here; syncFromTextBox keeps TextBox text as it was typed.
            newVal = ((TextField)source).getString().trim();
         }
         else if (source instanceof StringItem)
         {
            newVal = ((StringItem)source).getText();
         }

         // Only onChanged fires here; the "value" attribute stays as it was until refreshItem
         // applies it.
         if (!newVal.equals(visibleValue))
         {
            visibleValue = newVal;

            Vector params = new Vector();
            params.addElement(name);
            params.addElement(visibleValue);

            context.eventDispatcher.callScript("onChanged", params);
         }
      }
   }

   public Item getItem()
   {
      if (item == null)
         item = createItem();

      return item;
   }

   public TextBox createTextBox(String title, String defVal, String maxSize)
   {
      int max = 512;
      try
      {
         // An unparsable or null maxSize keeps the 512 default, since NumberFormatException is an
         // IllegalArgumentException.
         max = Integer.parseInt(maxSize);
      }
      catch (IllegalArgumentException e)
      {
      }

      // The TextBox's capacity is fixed on the first call; later calls use max only to cut the
      // default text.
      if (textBox == null)
      {
         textBox = new TextBox("", "", max, TextField.ANY);
      }

      textBox.setTitle(Localizer.translate(title));

      String text = Localizer.translate(defVal);
      if (text.length() > max)
         text = text.substring(0, max);
      textBox.setString(text);

      // Stores "value" through the parent, so no script handler runs and nothing is saved.
      super.applyAttribute("value", text);
      visibleValue = text;

      return textBox;
   }

   public void syncFromTextBox()
   {
      if (textBox != null)
      {
         String newVal = textBox.getString();
         if (!newVal.equals(visibleValue))
         {
            visibleValue = newVal;

            // This also notifies the script through "onPropertyChanged"
            applyAttribute("value", visibleValue);
         }
      }
   }

   public void loadValue()
   {
      String value = (String)getAttr("value");
      visibleValue = (value == null) ? "" : value;
   }

   public void rebuildOptions()
   {
      if ((isType("list") || isType("radio") || isType("checkbox")))
      {
         // first read the 'elems' :

         Object optionStr = getAttr("elems");
         // Vector containing the names ...
         Vector optionVect = AppUtil.splitString((optionStr == null) ? "" : (String)optionStr, ",");

         // Read the 'elemsLabel' :

         optionStr = getAttr("elemsLabel");
         Vector labelVect = null;

         // Do we have 'elemsLabel' ? If yes, get its values, else use the optionVect
         // as we have the same data in it.

         if (optionStr != null)
         {
            labelVect = AppUtil.splitString((String)optionStr, ",");
         }
         else
         {
            // Without elemsLabel, the option names double as labels.
            labelVect = optionVect;
         }

         // we create a new options vector of the format 'label,name'
         // and store it in our field

         int i = 0;
         String opt, lbl;
         options = new Vector();

         Enumeration e = optionVect.elements();
         while (e.hasMoreElements())
         {
            // The current option
            opt = (String)e.nextElement();
            // If we have i lower than the size of the label vector, use the real label, else use
            // the option name as label

            lbl = (i < labelVect.size()) ? (String)labelVect.elementAt(i) : opt;
            // Example: elems "r,g" with elemsLabel "Red" gives "Red,r" and "g,g", with each label
            // passed through Localizer.translate first. Labels beyond the number of names are
            // ignored.
            options.addElement(Localizer.translate(lbl) + "," + opt);
            i++;
         }
      }
   }

   private Item createItem()
   {
      String lbl = (String)getAttr("label");
      // The label falls back to the field name before translation.
      if (lbl == null)
         lbl = name;

      String label = Localizer.translate(lbl);

      // Types are tried in this order; a missing or unknown type gets a 256-character text field.
      if (isType("password"))
      {
         return new TextField(label, visibleValue, 128, TextField.PASSWORD);
      }
      else if (isType("phoneNumber"))
      {
         return new TextField(label, visibleValue, 15, TextField.PHONENUMBER);
      }
      else if (isType("button"))
      {
         return new StringItem(label, visibleValue, StringItem.BUTTON);
      }
      else if (isType("link"))
      {
         return new StringItem(label, visibleValue, StringItem.HYPERLINK);
      }
      else if (isType("text"))
      {
         Object param = getAttr("param");
         if (param != null && "int".equals(param))
            return new TextField(label, visibleValue, 128, TextField.DECIMAL);
         else
            return new TextField(label, visibleValue, 256, TextField.ANY);
      }
      else if (isType("stat"))
      {
         return new StringItem(label, visibleValue);
      }
      else if (isType("info"))
      {
         return new StringItem(label, visibleValue);
      }
      else if (isType("list") || isType("radio") || isType("checkbox"))
      {
         // Needs options from rebuildOptions. The ChoiceGroup shows the labels, while selection
         // works on option names.
         String []opts = new String[options.size()];
         int i = 0;
         String opt;

         Enumeration e = options.elements();
         while (e.hasMoreElements())
         {
            opt = (String)e.nextElement();
            opts[i++] = labelOf(opt);
         }
         int type = 0;
         if (isType("list"))
            type = Choice.POPUP;
         else if (isType("checkbox"))
            type = Choice.MULTIPLE;
         else
            type = Choice.EXCLUSIVE;

            ChoiceGroup cg = new ChoiceGroup(label,
                                             type,
                                             opts,
                                             null);
            setChoiceSelection(cg, visibleValue);
         return cg;
      }
      else
      {
         return new TextField(label, visibleValue, 256, TextField.ANY);
      }
   }

   public void refreshItem()
   {
      // For editable types, this re-reads the widget, which may fire onChanged, then applies the
      // shown text as "value". An unchanged value is dropped by the first check in applyAttribute.
      if (!isType("info") && !isType("stat") && !isType("hidden"))
      {
         onItemChanged(item);
         applyAttribute("value", visibleValue);
      }
   }
}
