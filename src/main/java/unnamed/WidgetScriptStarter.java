/*
 * Runs the start script of the root page and of each widget page once downloads settle, then
 * restarts the app. launch stores the app, registers the single instance as a global
 * CachedResource listener, so that handle copies the traffic counters into settings on each
 * callback, and starts the thread. run waits until no download is pending or a 30-second deadline
 * passes, runs the scripts under lock, waits the same way once more and then restarts the app
 * unless it is exiting.
 */
package unnamed;

import java.util.Enumeration;

public class WidgetScriptStarter extends Thread implements Callback {

    /**
     * Public, so other code clearing running or waiting ends the matching wait loop in run early;
     * runWidgetScripts also clears running.
     */
    public static boolean running = true;
    public static boolean waiting = true;
    private static App app = null;
    /**
     * Set at class initialization, so the first 30 seconds are counted from class loading rather
     * than from launch.
     */
    private static long deadline = System.currentTimeMillis()+30000;
    public static final Object lock = new Object();
    private static final WidgetScriptStarter instance = new WidgetScriptStarter();

    private WidgetScriptStarter() {
    }

    /**
     * The single instance can be started only once; a second launch call throws
     * IllegalThreadStateException from Thread.start.
     */
    public static final void launch(App app) {
        WidgetScriptStarter.app= app;
        CachedResource.addGlobalListener(instance);
        instance.start();
    }

    public void handle(CachedResource resource) {
	
	SettingsStore settings = SettingsStore.getInstance();

	if (settings != null) {
	    settings.putInt("bytesSent", CachedResource.bytesSent);
	    settings.putInt("bytesReceived", CachedResource.bytesReceived);
	}
        
        if (resource==null)
            return;
    }

    public void run() {
        try {Thread.sleep(5000);} catch(Exception e) {Thread.yield();}
        // wait until the deadline passes or no download is pending
        while (running) { // ready to run scripts
            if (System.currentTimeMillis()>deadline || CachedResource.getPendingCount()==0) {
                runWidgetScripts();
            } else {
                try {Thread.sleep(500);} catch(Exception e) {Thread.yield();}
            }
        }
        deadline = System.currentTimeMillis()+30000;
        try {Thread.sleep(1000);} catch(Exception e) {Thread.yield();}
        // wait until the deadline passes or no download is pending
        while (waiting) {
            if (System.currentTimeMillis()>deadline || CachedResource.getPendingCount()==0) {
                waiting = false;
            } else {
                try {Thread.sleep(500);} catch(Exception e) {Thread.yield();}
            }
        }
        if (!app.exiting) {
            try {Thread.sleep(1000);} catch(Exception e) {Thread.yield();}
            // The refreshWidgets setting, default false, is passed through to restart.
            app.restart(false,false,app.settings.getBoolean("refreshWidgets",false),true);
        }
    }

    private final void runWidgetScripts() {
        synchronized (lock) {
            
            // running is cleared after this block even when app is null, so the first loop in run
            // ends after one call either way.
            if (running && app!=null) {

                app.root.startPage();
                Enumeration e = app.root.children.elements();
                while (e.hasMoreElements()) {
                    Element element = (Element)e.nextElement();
                    if (element instanceof WidgetPage) {
                        // Exceptions and other throwables from one page are logged, so a failing
                        // page does not stop the others.
                        try {((WidgetPage)element).startPage();}catch(Exception exc){AppUtil.logMessage("Exception in startAllWidgetsScripts "+exc);}
                        catch(Throwable exc) {AppUtil.logMessage("Throwable in startAllWidgetsScripts "+exc);}
                    }
                }
            }
            running = false;
        }

    }
}
