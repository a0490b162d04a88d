/*
 * Draws one frame of a horizontal strip image through a clip window and steps frames on a timer.
 * "nbAnim" sets the frame count, "numAnim" the current frame and "timer" the period in
 * milliseconds. init cancels any timer before the inherited reset.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

public class AnimationElement extends ImageElement
{
  // === fields ===
  public int frameCount;
  public int timerPeriod;
  public int currentFrame = 0;
	public Timer frameTimer=null;
  // === methods ===
  public void draw(Graphics g, int x, int y)
  {
    if (image != null)
    {
      // The timer increments currentFrame without bound, so it is wrapped here on every draw.
      currentFrame = currentFrame % frameCount;
      // Frames are equal slices of the strip: a 300-pixel strip with nbAnim 5 gives 60-pixel
      // frames. A width of -1 shows the whole frame; any other width shows the narrower of width
      // and frame.
      int wAnim = image.getWidth() / frameCount;
      int w = wAnim;
      if (width != -1)
        w = (width < wAnim)?width:wAnim;
      int xModif=0,yModif=0;

      if ((align & Graphics.BOTTOM) != 0)
        yModif -= image.getHeight();
      if ((align & Graphics.RIGHT) != 0)
        xModif -= wAnim;
      else if ((align & Graphics.HCENTER) != 0)
        xModif -= wAnim >> 1;
      g.setClip(x + posX + xModif, y+posY+yModif, w, image.getHeight());
      // The strip is shifted left by whole frames so the wanted one sits in the clip: frame 2 of
      // 60-pixel frames starts 120 pixels to the left.
      g.drawImage(image,x + posX - (wAnim * currentFrame) + xModif, y+posY+yModif, Graphics.TOP | Graphics.LEFT);
      // Restores the full-canvas clip so later drawing is not confined to this frame.
      g.setClip(0, 0, context.canvas.width, context.canvas.height);
    }
  }

  public boolean applyAttribute(String name,Object val)
  {
    if (name.equals("nbAnim"))
      frameCount = toInt(val);
    else if (name.equals("numAnim"))
      currentFrame = toInt(val);
    else if (name.equals("timer"))
    {
      timerPeriod = toInt(val);
			if (timerPeriod == 0 && frameTimer != null)
			{
				try
				{
					frameTimer.cancel();
				}
				catch (Exception e)
				{
				}
			}
			if (frameTimer == null)
				frameTimer = (timerPeriod > 0) ? new Timer() : null;
			else
			{
				try
				{
					frameTimer.cancel();
				}
				catch (Exception e)
				{
				}
				// a cancelled timer cannot schedule again
				frameTimer = (timerPeriod > 0) ? new Timer() : null;
			}
			// A period of 0 or less leaves no timer, which stops the animation. Ticks only advance
			// while the element is visible.
			if (timerPeriod > 0)
				frameTimer.schedule(new TimerTask()
				{
     		private final AnimationElement owner = AnimationElement.this;
     		public void run()
					{
						if (owner.visible)
						{
     					owner.currentFrame++;
	     				owner.repaintScreen();
						}
					}
      },timerPeriod, timerPeriod);
			}
    return super.applyAttribute(name, val);
  }

  public void init()
  {
    if (frameTimer != null) frameTimer.cancel();
    frameTimer = null;
    super.init();
  }
}
