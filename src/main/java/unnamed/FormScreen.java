/*
 * Shows the FormField children of a TextBoxElement as an LCDUI form and keeps the form in step
 * with them. The constructor marks the source visible, takes a visibility snapshot, builds the
 * items once with value loading, and then listens for item changes. Each item change goes to every
 * field. When any field's visible flag no longer matches the snapshot, the form is cleared and
 * rebuilt. Button and link items send their command back to the field whose name equals the
 * command label. dispose must come last, because it nulls the source.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;

public class FormScreen extends Form implements ItemCommandListener, ItemStateListener
{
	private TextBoxElement source = null;

	private String defaultTitle = null;
	private boolean[] visibility = null;

	public boolean firstLayout = true;

	public FormScreen(TextBoxElement source)
	{
		// The real title is set in buildItems, from the title attribute or the element name.
		super("");

		this.source = source;
		defaultTitle = source.name;
		if (defaultTitle == null)
		{
			defaultTitle = "";
		}

		this.source.visible = true;
		this.firstLayout = true;
		// Sized by all children, so it has room for every FormField; it is indexed in FormField
		// order only.
		visibility = new boolean[source.children.size()];

		buildItems(true);

		setItemStateListener(this);
	}

	public void dispose()
	{
		deleteAll();

		for (Enumeration elements = source.children.elements(); elements.hasMoreElements();)
		{
			Element element = (Element) elements.nextElement();

			if (element instanceof FormField)
			{
				FormField formField = (FormField) element;

				// Detaches each field from this form's item and shown value.
				formField.item = null;
				formField.visibleValue = null;
			}
		}

		visibility = null;

		source.visible = false;
		// After this, any call that walks source's children fails with a null reference.
		source = null;
	}

	public String getDefaultTitle()
	{
		return defaultTitle;
	}

	/**
	 * With firstBuild true, field values are loaded and firstLayout is cleared once a visible field is
	 * appended; rebuilds pass false so values are not reloaded.
	 */
	private void buildItems(boolean firstBuild)
	{
		Object title = source.getAttr("title");
		setTitle(Localizer.translate(title == null ? defaultTitle : (String) title));

		int cnt = 0;
		for (Enumeration elements = source.children.elements(); elements.hasMoreElements();)
		{
			Element element = (Element) elements.nextElement();

			if (element instanceof FormField)
			{
				FormField field = (FormField) element;

				// The snapshot is taken before the hidden and stat skips, so its index stays
				// aligned with the counter in itemStateChanged.
				visibility[cnt++] = field.visible;

				if (firstBuild)
					field.loadValue();

				if (field.isType("hidden"))
					continue;
				if (field.isType("stat"))
					continue;

				if (field.visible)
				{
					if (field.isType("button") || field.isType("link"))
					{
						StringItem item = (StringItem) field.getItem();
						item.setText(item.getText() + "\n");
						// The command label is the field name, which commandAction matches to find
						// the field again.
						item.setDefaultCommand(new Command(field.name, Command.ITEM, 1));
						item.setItemCommandListener(this);

						append(item);
					}
					else
					{
						append(field.getItem());
					}

					if (firstBuild)
						firstLayout = false;

					Object help = field.getAttr("help");
					if (help != null)
					{
						// Help text is appended as its own item right after its field, under a
						// Localizer line as label.
						append(new StringItem(Localizer.getLine(61), Localizer.translate((String) help)));
					}
				}
			}
		}
	}

	public void refreshItems()
	{
		for (Enumeration elements = source.children.elements(); elements.hasMoreElements();)
		{
			Element element = (Element) elements.nextElement();

			if (element instanceof FormField)
			{
				FormField field = (FormField) element;

				field.refreshItem();
			}
		}
	}

	public void itemStateChanged(Item item)
	{
		int cnt = 0;
		boolean visibilityChanged = false;

		for (Enumeration elements = source.children.elements(); elements.hasMoreElements();)
		{
			Element element = (Element) elements.nextElement();

			if (element instanceof FormField)
			{
				FormField field = (FormField) element;
				field.onItemChanged(item);

				// Compares each field with the visibility snapshot from the last build; any
				// difference triggers a full rebuild.
				if (element.visible != visibility[cnt])
				{
					visibilityChanged = true;
				}

				cnt++;
			}
		}

		if (visibilityChanged)
		{
			deleteAll();
			// Passing false rebuilds the items without reloading field values.
			buildItems(false);
		}
	}

	public void commandAction(Command c, Item item)
	{
		for (Enumeration elements = source.children.elements(); elements.hasMoreElements();)
		{
			Element element = (Element) elements.nextElement();
			// The first field whose name equals the label gets the click; the item argument is not
			// consulted.
			if (element instanceof FormField && c.getLabel().equals(element.name))
			{
				((FormField) element).handleClick(((FormField) element));
				break;
			}
		}
	}
}
