/*
 * Holds a string value with enabled and visible flags, all set by the constructor.
 */
package unnamed;

public class TagAttribute
{
	public String value = "";
	public boolean enabled = false;
	public boolean visible = false;

	public TagAttribute(String value, boolean enabled, boolean visible)
	{
		this.value = value;
		this.enabled = enabled;
		this.visible = visible;
	}
}
