/*
 * Plain mutable record for a UI action: a rectangle, a type code, an int parameter, a data object
 * and an item list. HtmlView.onAction chooses its behavior from type and reads data.
 */
package unnamed;

import java.util.Vector;

public class Action
{
   // == fields ===
   public int x = 0;
   public int y = 0;
   public int width = 0;
   public int height = 0;
   public int param = 0;
   public int type = 0;
   public Object data = null;
   public Vector items = null;

   // === methods ===
   public void setPosition(int xx, int yy)
   {
      x = xx;
      y = yy;
   }

   public void setSize(int w, int h)
   {
      width = w;
      height = h;
   }

   public void setAll(int t, Object d,int p)
   {
      type = t;
      data = d;
      param = p;
   }

   public void setType(int t)
   {
      type = t;
   }

   public void clear()
   {
      data = null;
      items = null;
   }
}
