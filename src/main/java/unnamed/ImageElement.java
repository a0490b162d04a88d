package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An image element.
 */
public class ImageElement extends Element implements Callback {

    /**
     * The original image. The real size of the element might be different from
     * this image, so may need to be scaled in order to fit it into the element.
     *
     * <p>
     * This member can be null if no image has been specified, or if the
     * specified image is not valid.
     * </p>
     *
     * @see #mode
     */
    public Image image = null;

    /**
     * The newly loaded image while a transition to it is in progress.
     */
    public Image transitionImage = null;

    /**
     * The scaled image. This is used when the element size is not same as the
     * image size and the image is small enough to be buffered.
     */
    public Image scaledImage = null;

    /**
     * The thread which is scaling the image.
     */
    private Thread loadThread = null;

    public static final int MODE_NORMAL = 0;
    public static final int MODE_RESIZE = 1;
    public static final int MODE_REPEAT = 2;

    /**
     * The mode. The current allowed modes are {@link #MODE_NORMAL},
     * {@link #MODE_RESIZE} or {@link #MODE_REPEAT}.
     */
    public int mode = MODE_NORMAL; //0 - Normal (default),  1 - Resize, 2 - Repeat

    public static final int TRANSITION_NONE = 0;
    public static final int TRANSITION_LEFT = 1;
    public static final int TRANSITION_RIGHT = 2;

    /**
     * Transition mode.
     */
    public int transition = TRANSITION_NONE; //0 - No animation (default),    1 - Slide ->, 2 - Slide <-

    /**
     * Timer for the transition animation.
     */
    public Timer timer = null;

    public int align = Graphics.LEFT | Graphics.TOP;

    /**
     * Transition offset.
     * This is the current offset at which the last loaded image should be shown
     * when transitioning between the previous and last image. When it reaches
     * 0 the transition ends.
     * Note that this variable is only used for slide-transition modes.
     */
    public int transitionOffset = 0;

    /**
     * Reload flag.
     * If true, the "src" attribute of this element is loaded again even when
     * it has not changed. Default is false.
     */
    public boolean reload = false;

    /**
     * Initializes the element.
     */
    public ImageElement() {
        // -1 means "use the image's own size". draw() falls back to the image dimensions, and
        // handle() replaces -1 with the loaded image's size.
        width = -1;
        height = -1;
    }

    /**
     * Draws the image.
     *
     * @see Element#draw(Graphics, int, int)
     */
    public void draw(Graphics g, int orgX, int orgY) {
        super.draw(g, orgX, orgY);
        int cY = orgY;

        if (image != null) {
            int drawW = (width == -1) ? image.getWidth() : width;
            int drawH = (height == -1) ? image.getHeight() : height;

            // The image is drawn unscaled when the sizes already match or the mode is not resize.
            // Tiles are cut to the image size so drawRegion never reads past the source image.
            if ((drawW == image.getWidth() && drawH == image.getHeight()) || mode != MODE_RESIZE) {
                //Limit the tile to the image size.
                if (drawW > image.getWidth()) {
                    drawW = image.getWidth();
                }
                if (drawH > image.getHeight()) {
                    drawH = image.getHeight();
                }

                // The do-while always draws one tile. With width or height -1 the repeat test
                // fails at once. Example: width 100 and a 30-pixel image give tiles at x 0, 30, 60
                // and 90, and the last one passes the element edge.
                do {
                    int cX = orgX;
                    do {
                        g.drawRegion(image, 0, 0, drawW, drawH, Sprite.TRANS_NONE, cX + posX, cY + posY, align);
                        cX += drawW;
                        //Stop at the width of the element.
                    } while (mode == MODE_REPEAT && cX - orgX < width);
                    cY += drawH;
                    //Stop at the height of the element.
                } while (mode == MODE_REPEAT && cY - orgY < height);
            } else if (scaledImage != null && scaledImage.getWidth() == drawW && scaledImage.getHeight() == drawH) {
                //Use the scaled image once the scaling thread has finished.
                if (loadThread == null) {
                    // The buffer is only shown after the thread has cleared loadThread, so a
                    // partly drawn buffer is never shown.
                    g.drawImage(scaledImage, orgX + posX, orgY + posY, align);
                }
            } else if (drawW * drawH > 2500) {
                //Large images are not buffered; the slow scaled renderer draws
                //the image directly to its destination.
                AppUtil.drawScaledImage(g, orgX + posX, orgY + posY, image, drawW, drawH);
            } else if (loadThread == null) {
                //We do not have a scaled image, so create it in the background.
                loadThread = new Thread(new Runnable() {

                    private final ImageElement owner;

                    {
                        owner = ImageElement.this;
                    }

                    public void run() {
                        try {
                            Thread.sleep(50);
                            // The size is read again from the fields when the thread runs. If it
                            // changed since the draw, the buffer will not match drawW/drawH and
                            // draw() schedules a new scale.
                            int w = (owner.width == -1) ? owner.image.getWidth() : owner.width;
                            int h = (owner.height == -1) ? owner.image.getHeight() : owner.height;
                            owner.scaledImage = Image.createImage(w, h);
                            AppUtil.drawScaledImage(owner.scaledImage.getGraphics(), 0, 0, owner.image, w, h);
                        } catch (Exception e) {
                        } finally {
                            // Cleared in finally so a failed scale still lets the next draw start
                            // another thread.
                            owner.loadThread = null;
                        }
                        // Repaints even when scaling failed, so the element is redrawn either way.
                        owner.context.repaintArea();
                    }
                });
                loadThread.setPriority(Thread.MIN_PRIORITY);
                loadThread.start();
            }

        }

        if (transitionImage != null) {
            int offX = 0;
            int w = transitionImage.getWidth();

            if (transition == TRANSITION_LEFT) {
                // transitionOffset runs from 100 down to 0 as a percentage of the new image width.
                // For example, w 200 at offset 50 gives offX 100. Other transition values draw at
                // offset 0.
                offX = transitionOffset * w / 100;
            }

            int oldClipW = g.getClipWidth();

            g.setClip(g.getClipX(), g.getClipY(), w + posX + orgX, g.getClipHeight());
            g.drawImage(transitionImage, offX + posX + orgX, orgY + posY, Graphics.LEFT | Graphics.TOP);
            // Only the clip width is restored; the clip x, y and height were left unchanged above.
            g.setClip(g.getClipX(), g.getClipY(), oldClipW, g.getClipHeight());
        }
    }

    /**
     * Stops the transition timer and releases the image.
     */
    public void init() {

        if (timer != null) {
            try {
                timer.cancel();
                timer = null;
            } catch (Exception e) {
            }
        }

        // Releases the cached image of the current src and unregisters this element from all
        // resources before the base reset.
        CachedResource.releaseImage(resolveUrl((String) getAttr("src")));
        CachedResource.removeListenerFromAll(this);

        super.init();
    }

    /**
     * Verifies and applies an attribute.
     *
     * <p>
     * "src": downloads the image.<BR/>
     * When the image finishes downloading and is valid the element is required
     * to be redrawn.
     * </p>
     *
     * @see Element#applyAttribute(String, Object)
     */
    public boolean applyAttribute(String attr, Object val) {
        if (attr.equals("src")) {
            //If the image is different from the previous image, then we release the old
            //image and load the new image.
            String oldurl = (String) getAttr("src");
            if (oldurl != null) {
                // Same src with reload off returns false without calling super. Otherwise the old
                // image is released before the new one loads.
                if (oldurl.equals(val) && !reload) {
                    return false;
                }
                CachedResource.releaseImage(resolveUrl(oldurl));
            }
        }

        boolean ret = super.applyAttribute(attr, val);

        if (attr.equals("src")) {
            if (val == null) {
                //Clear the image. Ensure repaint is called before resetting image.
                if (image != null) {
                    repaintArea();
                }
                image = null;
            } else {
                String url = (String) val;

                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = context.basePath + val;
                }

                CachedResource cr = CachedResource.load(url, reload);

                //Report to the context that this element is waiting for a file.
                if (cr.addListener(this)) {
                    context.loadingSpinner++;
                }
            }

            // "src" always reports true, whatever super returned.
            ret = true;
        } else if (attr.equals("reload")) {
            reload = toBoolean(val);
            return ret;

        } else if (attr.equals("transition")) {
            if (val.equals("left")) {
                transition = TRANSITION_LEFT;
            }

            if (val.equals("right")) {
                transition = TRANSITION_RIGHT;
            }

            return ret;

        } else if (attr.equals("align")) {

            align = parseAlign((String) val);
            return ret;

        } else if (attr.equals("mode")) {
            //Reset mode value.
            mode = MODE_NORMAL;

            if (val.equals("resize")) {
                mode = MODE_RESIZE;
            } else if (val.equals("repeat")) {
                mode = MODE_REPEAT;
            }

            return ret;

        } else {
            return ret;
        }
        return ret;
    }

    /**
     * Callback for the image.
     *
     * @see Callback
     */
    public void handle(CachedResource cr) {

        context.loadingSpinner--;

        try {
            cr.removeListener(this);
            transitionImage = cr.acquireImage();

            //No image could be acquired; try to decode the raw data directly.
            if (transitionImage == null && cr.data != null) {

                AppUtil.logMessage("Error in ImageElem image creation of " + cr.url + ", trying to recover. ");

                if (cr.data.length > 0) {
                    transitionImage = Image.createImage(cr.data, 0, cr.data.length);
                }
            }

            // Drops the buffer so draw() rebuilds it for the new image.
            scaledImage = null;

            // If no effect is going to be transitioned then the
            // transition image is the image and it needs to be null'd
            if (transition == TRANSITION_NONE) {
                image = transitionImage;
                transitionImage = null;
                context.repaintArea();
            } else {

                try {
                    if (timer != null) {
                        timer.cancel();
                        // a cancelled timer cannot schedule again
                        timer = null;
                    }
                } catch (Exception e) {
                }
                if (timer == null) {
                    timer = new Timer();
                }

                // Starts after 10 s, then takes 4 off every 100 ms. After 25 ticks (2.5 s) it
                // reaches 0 and the new image replaces the old.
                transitionOffset = 100;
                timer.schedule(new TimerTask() {

                    private final ImageElement owner;

                    {
                        owner = ImageElement.this;
                    }

                    public void run() {
                        owner.transitionOffset -= 4; // diff of positions distance/time

                        if (owner.transitionOffset <= 0) {
                            owner.image = owner.transitionImage;
                            owner.transitionImage = null;
                            owner.timer.cancel();
                            owner.timer = null;
                        }
                        owner.context.repaintArea();
                    }
                }, 10000, 100);
            }

            // During a slide transition, image is still the previous image here.
            if (width == -1) {
                width = image.getWidth();
            }

            if (height == -1) {
                height = image.getHeight();
            }
        } catch (Exception e) {

            AppUtil.logMessage("Exception in ImageElem.fileLoaded (...) while loading image " + cr.url + " : " + e);
        } catch (Throwable e) {

            AppUtil.logMessage("Throwable in ImageElem.fileLoaded (...) while loading image " + cr.url + " : " + e);
        }

    }

    public static Thread setLoadThread(ImageElement element, Thread thread) {
        element.loadThread = thread;
        return thread;
    }
}
