/*
 * An invisible element that calls its context's onTimer at a fixed rate once an "interval"
 * attribute is applied; a new positive interval replaces the running timer, and a non-positive one
 * stops it.
 */
package unnamed;

import java.util.TimerTask;

/**
 * Timer Class Can execute an action at regular intervals.
 */
public class IntervalTimer extends Element
{
	public java.util.Timer timer = null;
	public TimerTask timerTask = null;

	public IntervalTimer()
	{
		visible = false;
	}

	public boolean applyAttribute(String name, Object value)
	{
		if (name.equals("interval"))
		{
			try {
				// The value counts tenths of a second, so 5 becomes 500 ms.
				int interval = Element.toInteger(value).intValue() * 100;

				if (interval > 0)
				{
					// The old timer is cancelled first so that only one schedule fires ticks.
					if (timer != null)
					{
						timer.cancel();
						timer = null;
					}

					if (timerTask != null)
					{
						timerTask.cancel();
						timerTask = null;
					}

					timer = new java.util.Timer();

					timerTask = new TimerTask()
					{
						public void run()
						{
							onTick();
						}
					};

					timer.scheduleAtFixedRate(timerTask, interval, interval);
				}
				else
				{
					stopTimer();
				}
			} catch (Exception e) { }
		}

		// Every attribute, "interval" included, is still passed on to Element.
		return super.applyAttribute(name, value);
	}

	public void stopTimer()
	{
		try {
			if (timer != null) timer.cancel();
			timer = null;
		}
		catch (Exception e) { }
	}

	public void onTick()
	{
		context.onTimer(this);
	}

	public void init()
	{
		if (timer != null) timer.cancel();
		super.init();
	}
}
