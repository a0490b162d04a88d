package unnamed;

import javax.microedition.lcdui.Graphics;

public class AdPlaceholder extends ImageElement
{
   // === methods ===
   public void draw(Graphics g, int x, int y)
   {
      // If there's an ad image, we draw it
      if (image != null)
         super.draw(g, x, y);
      else
      {
         // If we don't have an ad image, we draw the black rect with the 
         // two diag lines.
         g.setColor(0x0);
         // Without an image, the placeholder fills the element's width and height black, with red
         // diagonals and "Ads" centred 3 px below the top.
         g.fillRect(x + posX, y + posY, width, height);
         g.setColor(0xFF0000);
         g.drawLine(x + posX, y + posY, x + posX + width, y + posY + height);
         g.drawLine(x + posX + width, y + posY, x + posX, y + posY + height);
         g.drawString("Ads", x + posX + width / 2, y + posY + 3, g.TOP | g.HCENTER);
      }
   }
}
