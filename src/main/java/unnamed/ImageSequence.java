/*
 * Cycles through a list of frame images and, from a shared background thread, copies the current
 * frame into the draw operation at the same position. Sequences in DisplayList.animations advance
 * about every 200 ms. A sequence advances only if its x and y equal the coordinates of a kind-2
 * DrawOp. The static running flag stops startThread from launching another thread while one is
 * looping.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class ImageSequence
{
   // === fields ===
   public int x;
   public int y;
   public Vector frames = new Vector(1);
   public int frameIndex = 0;

   private static boolean running = false;

   // === methods ===
   public void setPosition(int xx, int yy)
   {
      x = xx;
      y = yy;
   }

   public void addFrame(Image sheet)
   {
      frames.addElement(sheet);
   }

   public int getFrameCount()
   {
      return frames.size();
   }

   public Image getCurrentFrame()
   {
      // With no frames this returns null, which the thread then stores as the DrawOp's image.
      if (getFrameCount() == 0)
         return null;
      return (Image)frames.elementAt(frameIndex);
   }

   /**
	    Moves to the next frame. If the last frame is reached,
	    the method continues from the beginning.
	 */      
   public void nextFrame()
   {
      // With three frames, the index runs 0, 1, 2, 0.
      if ((frameIndex + 1) < getFrameCount())
         frameIndex++;
      else
         frameIndex = 0;
   }

   // === thread ===
   public final static synchronized void startThread()
   {
      // Because the method is synchronized and checks the flag, calls made while the thread loops
      // return at once.
      if (!running)
      {
         running = true;

         Thread thread = new Thread(new Runnable()
            {
               public void run()
               {
                  // The thread lives only while animations is non-empty, advancing every 200 ms.
                  while (DisplayList.animations.size() > 0)
                  {
                     try
                     {
                        // Sleeping comes first, so the first frame change lands about 200 ms after
                        // the start.
                        Thread.sleep(200);
                     }
                     catch (Exception e)
                     {
                        Thread.yield();
                     }

                     Enumeration e = DisplayList.animations.elements();
                     while (e.hasMoreElements())
                     {
                        ImageSequence imageSequence = (ImageSequence)e.nextElement();
                        int curX = imageSequence.x;
                        int curY = imageSequence.y;

                        Enumeration ops = DisplayList.drawItems.elements();
                        while (ops.hasMoreElements())
                        {
                           DrawOp drawItem = (DrawOp)ops.nextElement();
                           // Only the first DrawOp of kind 2 at exactly these coordinates is
                           // updated; a sequence with no match does not advance.
                           if (drawItem.kind == 2 &&
                               drawItem.x == curX && drawItem.y == curY)
                           {
                              imageSequence.nextFrame();
                              drawItem.image = imageSequence.getCurrentFrame();
                              break;
                           }
                        }
                     }
                     Canvas canvas = MainCanvas.getInstance();
                     // serviceRepaints waits for the paint to finish before the next sleep.
                     canvas.repaint();
                     canvas.serviceRepaints();
                  }
                  // We don't have anymore ImageSequence in animations, we can stop
                  setRunning(false);
                  // An item added after the loop's last check saw running still set.
                  if (DisplayList.animations.size() > 0)
                     startThread();
               }
            });
         thread.start();
      }
   }

   public static boolean setRunning(boolean run)
   {
      // This method is not synchronized; it sets the flag that startThread checks and returns the
      // value it set.
      running = run;
      return run;
   }
}
