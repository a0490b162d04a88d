package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A view: a container drawn centered on the screen, or full screen
 * with mode="full".
 */
public class ViewWidget extends Container {
    public boolean fullScreen = false;
    
    public ViewWidget() {
        super();
        // Hidden until selected through its page.
        visible = false;
    }

    public int centerX() {
        // For example, screen width 240 and width 200 give posX 20.
        posX =  (context.canvas.width - width) >> 1;
        return posX;
    }

    public int centerY() {
        posY =  (context.canvas.height - height) >> 1;
        return posY;
    }
    
    public void draw(Graphics graphics,int x,int y){
        if (!fullScreen) {
            // Draw background, to make sure the panel is covered
            context.canvas.draw(graphics);
        }

        centerX();
        centerY();
        super.draw(graphics, 0, 0);      
     }

     public boolean applyAttribute(String atName, Object atValue) {
         // Uses context, so context must be set before attributes are applied.
         if (atName.equals("mode") && atValue.equals("full")) {
             fullScreen  = true;
             width = context.canvas.width;
             height = context.canvas.height;
         }
        return super.applyAttribute(atName, atValue);
     }
}
