/*
 * Shows a start-up screen that fades in, has the app build its UI, waits for data and then
 * switches to the main canvas. The constructor starts a low-priority thread running run. That
 * thread refreshes Bluetooth, steps a 15-frame fade, builds the UI, then polls the main canvas's
 * loadState every 100 ms until waiting ends. paint chooses fade, splash or status drawing from the
 * loading, waiting and bluetoothInit fields, which that thread sets. A key press ends the wait on
 * FIRE, or on any key after more than 40 idle ticks.
 */
package unnamed;

import com.brimelia.engine.MobidgetsMain;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends Canvas implements Runnable
{
	public MobidgetsMain app = null;

	public Display display;
	public App mainScreen;
	public Font font;

	public Image splash = null;
	public Image splashImage = null;

	private boolean loading = true;
	private int frame = 0;

	private boolean bluetoothInit = false;

	// status screen
	private boolean waiting = false;
	private int state = -1;
	private int lastState = -1;
	private int idleTicks = 0;

	public SplashCanvas(Display display, MobidgetsMain app)
	{
		this.app = app;

		super.setFullScreenMode(true);

		this.display = display;
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

		Thread thread = new Thread(this);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
		
		try
		{
			// The thread is already running here, so an early paint can find splashImage still
			// null and draw the placeholder square.
			splash = Image.createImage("/splash.png");
			splashImage = splash;
		}
		catch (IOException ex) {}
	}

	public void run()
	{
		AppUtil.refreshBluetooth(bluetoothInit);
		animateFadeIn();

		repaint();
		serviceRepaints();

		app.buildUi();
		mainScreen = app.mainCanvas;

		waitForData();
		CachedResource.worker.setPriority(Thread.NORM_PRIORITY);

		display.setCurrent(mainScreen);
	}

	public void keyPressed(int key)
	{
		if (idleTicks > 40 || getGameAction(key) == Canvas.FIRE)
		{
			waiting = false;
		}
	}

	public void paint(Graphics g)
	{
		if (bluetoothInit)
		{
			paintFade(g);

			g.setColor(0xFFFFFF);
			g.drawString("Init Bluetooth...", 0, 0, 0);
		}
		else if (loading)
		{
			paintFade(g);
		}
		else
		{
			paintSplash(g);
			
			if (waiting)
			{
				paintStatus(g);
			}
		}
	}

	private void paintSplash(Graphics g)
	{
		g.setColor(0x00000000);
		g.fillRect(0, 0, getWidth(), getHeight());

		if (splashImage != null)
		{
			g.drawImage(splashImage, getWidth() >> 1, getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
		}
		else
		{
			g.setColor(0xFFFFFF);

			g.drawRect((getWidth() - 50) >> 1, (getHeight() - 50) >> 1, 50, 50);

			g.setColor(0x000000);
		}
	}

	private void animateFadeIn()
	{
		loading = true;

		while (frame < 15)
		{
			repaint();
			try
			{
				Thread.sleep(100);
			}
			catch (Exception ex)
			{
				Thread.yield();
			}
			frame++;
		}

		loading = false;
	}

	private void paintFade(Graphics g)
	{
		// Brightness falls from 255 at frame 0 to 255 - 255*15/16 = 16 at frame 15; frame 8 gives
		// 255 - 127 = 128.
		int color = (255 - 255 * frame / 16);
		// The same level goes into the red, green and blue bytes, giving a gray fill.
		color = (color << 16) + (color << 8) + color;
		g.setColor(color);
		g.fillRect(0, 0, getWidth(), getHeight());
	}

	private void waitForData()
	{
		waiting = true;

		state = mainScreen.loadState;
		lastState = state;

		while (waiting)
		{
			state = mainScreen.loadState;
			if (state != lastState)
			{
				// idleTicks counts 100 ms ticks since loadState last changed.
				idleTicks = 0;
			}
			lastState = state;

			repaint();

			try
			{
				Thread.sleep(100);
			}
			catch (Exception ex)
			{
				Thread.yield();
			}

			// After about 4 s with no state change, at most one pending resource and a positive
			// state, the wait ends unless an Alert is showing.
			if (idleTicks > 40 && CachedResource.getPendingCount() <= 1 && state > 0)
			{
				if (!(display.getCurrent() instanceof Alert))
				{
					waiting = false;
				}
			}

			// After about 22 s with no state change, the wait ends regardless.
			if (idleTicks > 220)
			{
				waiting = false;
			}

			idleTicks++;
		}
	}

	private void paintStatus(Graphics g)
	{
		int c = 0;

		int y = (getHeight() >> 1) + 50;

		y += 20;

		// The status text is drawn only while splashImage is still the loaded splash.
		if (splashImage == splash)
		{
			g.setColor(0xFFFFFF);
			g.setFont(font);

			String text = (state < 0 ? Localizer.getLine(6) : Localizer.getLine(7));
			int tw = font.stringWidth(text);
			int x = (getWidth() - tw) >> 1;

			g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
			x += tw;

			// Draws 0 to 3 dots that cycle with idleTicks.
			for (c = 0; c < (idleTicks % 4); c++)
			{
				g.drawChar('.', x, y, Graphics.LEFT | Graphics.TOP);
				x += font.charWidth('.');
			}
		}
	}
}
