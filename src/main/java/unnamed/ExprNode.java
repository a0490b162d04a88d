/*
 * Tree node with an int type code and a value, linked through parent, next and child references.
 */
package unnamed;

public class ExprNode
{
	public static int TYPE_NULL = 0;
	public static int TYPE_VALUE = 1;

	public int type;
	public Object value;
	public ExprNode parent;
	public ExprNode next;
	public ExprNode child;

	public String toString()
	{
		return "Type=" + type + " Value=" + value;
	}
}
