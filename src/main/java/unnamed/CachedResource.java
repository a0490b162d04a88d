package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class CachedResource {
    public static int instanceCount = 0;
    public static String baseUrl = "http://widgets.vendor.example/mob/";
    /**
     * Running totals of traffic: bytesSent adds each POST body plus its url length, and
     * bytesReceived adds every header field and body byte read from a batch response.
     */
    public static int bytesSent = 0;
    public static int bytesReceived = 0;

    // --- State machine ---
    static final int S_IDLE = 0;
    /**
     * There is no state 2. S_NEW and S_RELOAD mark entries waiting for a load, and processQueue
     * acts only on those two and on S_EMPTY.
     */
    static final int S_NEW = 1;
    /**
     * Content is in memory, either freshly loaded or restored from a previous copy after a failed
     * reload.
     */
    static final int S_LOADED = 3;
    /**
     * Set by finishLoad when a load left neither data nor image, and by downloadBatch for an entry
     * whose status is not 200.
     */
    static final int S_ERROR = 4;
    /**
     * The body lives only in the record store under recordId; loadEntry turns this back into S_NEW
     * so the body is read again.
     */
    static final int S_STORED = 5;
    /**
     * processQueue disposes an entry in this state the next time it meets the entry's url in the
     * queue.
     */
    static final int S_EMPTY = 6;
    /**
     * Set when reading an entry's part of a batch response throws.
     */
    static final int S_FAILED = 7;
    /**
     * Forces a network load: processQueue skips the stored copy and the classpath and puts the
     * entry straight into the batch.
     */
    static final int S_RELOAD = 8;

    /**
     * Read and written by caller threads and the worker without a lock.
     */
    public int state = S_IDLE;

    // --- Core fields ---
    public String url = "";
    public String key = "";
    /**
     * Raw body. For image entries it is cleared once finishLoad decodes it. A load that ends with
     * nothing leaves an empty array here.
     */
    public byte[] data = null;

    // Temporary holder for previous state during reload
    private CachedResource previous = null;
    /**
     * Per-entry callbacks; notifyListeners calls them in the order they were added.
     */
    public Vector listeners = new Vector();

    /**
     * Non-null post data forces a reload, is sent along with the url in the batch, and keeps the
     * response out of the record store.
     */
    private String postData = null;
    /**
     * Id shared by the url record in CACHE_MAP and the body record in CACHE, or -1 when the entry
     * has no record.
     */
    public int recordId = -1;
    public Object tag = null;
    /**
     * When set, the body is read and written through AppUtil records under this path instead of
     * the cache stores.
     */
    private String filePath = null;
    /**
     * When set, the stored copy is skipped, the response is not saved, and the entry is disposed
     * right after its listeners run.
     */
    private boolean discardAfterLoad = false;
    /**
     * Status that the batch response reported for this entry; it stays 200 for loads served
     * locally.
     */
    public int responseCode = 200;
    /**
     * Incremented by each loadEntry call and reset to 0 by unload.
     */
    public int useCount = 0;
    private String group = null;
    private String category = null;

    // --- Global static registry ---
    public static Hashtable cacheMap = new Hashtable();
    /**
     * Urls ordered from most recently requested to least; freeCache evicts from the end.
     */
    private static final Vector recordKeys = new Vector();
    /**
     * Urls of entries waiting for the worker, each at most once.
     */
    private static final Vector loadQueue = new Vector();
    /**
     * Loop condition of the worker thread, cleared by stopWorker.
     */
    private static boolean workerRunning = false;
    /**
     * lock guards parking and waking of the worker; waiting is true only while a thread sits in
     * lock.wait().
     */
    private static Object lock = new Object();
    private static boolean waiting = false;
    public static Thread worker = null;

    // --- Image handling ---
    public int imageRefCount = 0;
    /**
     * Chosen by the latest loadEntry call: true makes finishLoad decode the body into an Image and
     * drop the bytes.
     */
    private boolean isImage = false;
    /**
     * Decoded image, shared by every caller of acquireImage and counted in imageRefCount.
     */
    private Image image = null;

    /**
     * Global callbacks that see every finished load, after the entry's own listeners.
     */
    private static final Vector callbacks = new Vector();

    /**
     * Runs each global callback in turn, and notifyListeners calls it once per finished load.
     */
    private static final Callback broadcaster = new Callback() {
        public void handle(CachedResource res) {
            Enumeration globalCallbacks = getCallbacks().elements();
            while (globalCallbacks.hasMoreElements()) {
                ((Callback) globalCallbacks.nextElement()).handle(res);
            }
        }
    };

    // ---Record storage---
    private static RecordStore cacheMapStore = null;
    private static RecordStore cacheStore = null;
    /**
     * Consecutive-error counter: handleRmsError wipes both stores when it reaches 3.
     */
    private static int rmsFailures = 0;

    /**
     * Start of every batch request body; the url and post fields are appended after it.
     */
    public static String requestPrefix = "";
    /**
     * Incremented when a batch read fails for this entry, and reset to 0 when that sets S_FAILED.
     */
    private int failCount = 0;
    /**
     * Entries collected by processQueue for one network request, at most 8; downloadBatch empties
     * it when done.
     */
    private static final Vector batch = new Vector();
    /**
     * Told when each load starts and ends, through begin() and end().
     */
    private static NetworkListener networkListener = null;

    /**
     * Registers itself in cacheMap under the space-encoded url, so later requests for the same url
     * get this same instance.
     */
    private CachedResource(String path) {
        this.state = S_NEW;
        this.url = AppUtil.encodeSpaces(path);
        this.key = this.url;
        cacheMap.put(this.url, this);
    }

    /**
     * Holder for the content of an entry during a reload; it has an empty url and is never put in
     * cacheMap.
     */
    private CachedResource(byte[] data, Image image, int refs) {
        this.state = S_IDLE;
        this.url = "";
        this.data = data;
        this.image = image;
        this.imageRefCount = refs;
    }

    /**
     * Only one thread parks, guarded by the waiting flag, and only while the load queue is empty
     * under the lock. An interrupt is followed by a 500 ms sleep before returning.
     */
    private static void awaitSignal() {
        // The flag is checked before taking the lock, so a second caller returns at once instead
        // of parking too.
        if (!waiting) {
            synchronized (lock) {
                if (getLoadQueue().size() > 0) {
                    return;
                }
                try {
                    waiting = true;
                    lock.wait();
                    waiting = false;
                } catch (InterruptedException e) {
                    waiting = false;
                    try {
                        // After an interrupt, the half-second pause keeps the worker loop from
                        // spinning straight back into runQueue.
                        Thread.sleep(500);
                    } catch (Exception sleepError) {
                        Thread.yield();
                    }
                }
            }
        }
    }

    private static void signal() {
        // Notifies only when a waiter has set the flag. A signal sent while the worker is not
        // parked is not remembered; the worker checks the queue under the same lock before it
        // parks, so a load queued before that check is seen there.
        synchronized (lock) {
            if (waiting) {
                waiting = false;
                lock.notify();
            }
        }
    }

    /**
     * Starts the single worker thread that drains loadQueue; each call creates and starts a new
     * thread.
     */
    public static void startWorker() {
        // Stored entries are registered first, so loads for urls already in the record store find
        // S_STORED entries instead of creating new ones.
        initRms();
        workerRunning = true;
        worker = new Thread(new Runnable() {
            public void run() {
                // Any exception inside a pass is swallowed, so one failing load cannot end the
                // loop.
                while (isRunning()) {
                    try {
                        if (getLoadQueue().size() > 0) {
                            runQueue();
                        } else {
                            // While WidgetScriptStarter.running is set, the worker polls every 100
                            // ms and never parks.
                            if (WidgetScriptStarter.running) {
                                Thread.sleep(100);
                            } else {
                                // Otherwise it polls up to 20 times at 100 ms, two seconds in all,
                                // before parking until signal() wakes it.
                                int attempt = 0;
                                while ((attempt < 20) && (getLoadQueue()
                                    .size() <= 0)) {
                                    Thread.sleep(100);
                                    attempt++;
                                }
                                if (getLoadQueue().size() <= 0) {
                                    waitIdle();
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        });
        // Runs at top priority, so queued loads are served ahead of other work.
        worker.setPriority(Thread.MAX_PRIORITY);
        worker.start();
    }

    /**
     * Only clears the flag. The worker leaves its loop after the current pass, and a parked worker
     * first needs a signal from a later load before it sees the flag.
     */
    public static void stopWorker() {
        workerRunning = false;
    }

    /**
     * Counts a reference only when an image exists. Each counted call should be matched by one
     * releaseImage for the same url.
     */
    public final Image acquireImage() {
        if (image != null) {
            imageRefCount = (imageRefCount + 1);
        }
        return image;
    }

    /**
     * The count is floored at 0. At zero the decoded image is dropped, and the state becomes
     * S_STORED if a record can restore it, else S_EMPTY; an entry with a load pending keeps its
     * state, so that load still runs and finishes it.
     */
    public static final void releaseImage(String url) {
        if (url == null) {
            return;
        }
        CachedResource res = (CachedResource) cacheMap.get(url);
        if (res != null) {
            res.imageRefCount = (res.imageRefCount - 1);
            if (res.imageRefCount <= 0) {
                res.imageRefCount = 0;
                res.image = null;
                if ((res.state == S_NEW) || (res.state == S_RELOAD)) {
                } else if (res.recordId != -1) {
                    res.state = S_STORED;
                } else {
                    res.state = S_EMPTY;
                }
            }
        }
    }

    /**
     * Requests an image entry. highPriority is passed as force, so true reloads the image even
     * when it is already in memory.
     */
    public static final CachedResource load(String path, boolean highPriority) {
        return loadEntry(path, null, null, null, null, false, highPriority, true);
    }

    /**
     * Returns true only when the callback was not registered yet. If content is already present,
     * the callback runs at once, even when it was registered before.
     */
    public boolean addListener(Callback callback) {
        if (callback == null) {
            return false;
        }
        boolean isNew = false;
        if (!listeners.contains(callback)) {
            listeners.addElement(callback);
            isNew = true;
        }
        // Content counts as present when an image entry has a decoded image, or a non-image entry
        // has any data. Error entries hold an empty array, so non-image listeners fire at once for
        // them too.
        if (((!isImage) || (image == null)) && ((isImage) || (data == null))) {
        } else {
            callback.handle(this);
        }
        return isNew;
    }

    public void removeListener(Callback callback) {
        if (listeners.contains(callback)) {
            listeners.removeElement(callback);
        }
    }

    public void clearListeners() {
        listeners.removeAllElements();
    }

    /**
     * Walks every registered entry, so a callback shared across many entries can be removed in one
     * call.
     */
    public static void removeListenerFromAll(Callback callback) {
        CachedResource res = null;
        Enumeration entries = cacheMap.elements();
        while (entries.hasMoreElements()) {
            res = (CachedResource) entries.nextElement();
            res.removeListener(callback);
        }
    }

    /**
     * Duplicates are not filtered, so a callback added twice runs twice for every load.
     */
    public static final void addGlobalListener(Callback callback) {
        callbacks.addElement(callback);
    }

    public static final void setNetworkListener(NetworkListener listener) {
        networkListener = listener;
    }

    /**
     * Rebuilds the registry from CACHE_MAP. Each record's bytes are the UTF-8 url, and its id also
     * addresses the body in CACHE.
     */
    public static final void initRms() {
        RecordEnumeration enumeration = null;
        try {
            if (cacheMapStore == null) {
                cacheMapStore = RecordStore.openRecordStore("CACHE_MAP", true);
            }
            // A null filter and comparator enumerate every record in no set order.
            enumeration = cacheMapStore.enumerateRecords(null, null, true);
        } catch (Exception e) {
            AppUtil.logMessage(new StringBuffer()
                .append("Error in initRMS(...), could not open").append(e)
                .toString());
            handleRmsError();
        }
        if (enumeration != null) {
            String url = null;
            int id = 0;
            while (enumeration.hasNextElement()) {
                try {
                    id = enumeration.nextRecordId();
                    byte[] urlBytes = cacheMapStore.getRecord(id);
                    url = new String(urlBytes, "UTF-8");
                    // Only the first record seen for a url is kept, and later duplicates are
                    // deleted from both stores.
                    if (getByUrl(url) == null) {
                        CachedResource res = new CachedResource(url);
                        // Restored urls are appended, so they sit behind every url requested since
                        // startup and are the first to be evicted.
                        recordKeys.addElement(url);
                        res.recordId = id;
                        res.state = S_STORED;
                    } else {
                        deleteCacheEntry(id);
                    }
                } catch (Exception e) {
                    AppUtil.logMessage(new StringBuffer()
                        .append("Error in initRMS(...), could not read id ")
                        .append(id).toString());
                    // A record that cannot be read is deleted instead of being retried at every
                    // startup.
                    deleteCacheEntry(id);
                }
            }
            enumeration.destroy();
        }
    }

    /**
     * Removes the record with this id from both stores. If the first deletion throws, the second
     * is not tried, and the error counts toward handleRmsError.
     */
    private static final void deleteCacheEntry(int id) {
        if (ensureOpenRecords()) {
            try {
                cacheMapStore.deleteRecord(id);
                cacheStore.deleteRecord(id);
            } catch (Exception e) {
                AppUtil.logMessage(new StringBuffer()
                    .append("Error in deleteCacheEntry(...) ").append(e)
                    .toString());
                handleRmsError();
            }
        }
    }

    /**
     * True only when the store keeps 5000 bytes of headroom beyond size and its total stays under
     * 0x80000 bytes. For example, size 10000 needs more than 15000 bytes available. It is false on
     * any error.
     */
    private static final boolean isSpaceAvailable(int size) {
        boolean fits = false;
        try {
            if (cacheStore == null) {
                cacheStore = RecordStore.openRecordStore("CACHE", true);
            }
            fits = (((size + 5000) < cacheStore.getSizeAvailable()) && ((cacheStore
                .getSize() + size) < 0x80000));
        } catch (Exception e) {
            AppUtil.logMessage(new StringBuffer()
                .append("Error in isSpaceAvailable(...) could not open ")
                .append(e).toString());
            handleRmsError();
        }
        return fits;
    }

    /**
     * Writes the url and the body as a new record pair and returns the shared id, or -1 if no
     * record could be made.
     */
    private static final int addCacheEntry(String path, byte[] data) {
        int newId = -1;
        byte[] urlBytes = null;
        try {
            // Falls back to the platform encoding when UTF-8 is not supported.
            urlBytes = path.getBytes("UTF-8");
        } catch (Exception e) {
            urlBytes = path.getBytes();
        }
        if (!isSpaceAvailable(data.length)) {
            int used = 0;
            try {
                used = cacheStore.getSize();
            } catch (Exception e) {
            }
            // Frees the body size plus the larger of 30 KB and a quarter of the store. With 200000
            // bytes used and a 10000-byte body, it frees 10000 + 50000 = 60000 bytes; with 80000
            // used, it frees 10000 + 30720.
            freeCache(data.length + Math.max(30720, used / 4));
        }
        // freeCache closes CACHE, so the stores are reopened here.
        if (!ensureOpenRecords()) {
            return -1;
        }
        try {
            newId = cacheMapStore.addRecord(urlBytes, 0, urlBytes.length);
            // Both stores must hand out the same id for a record, since one id addresses the url
            // in CACHE_MAP and the body in CACHE. A mismatch wipes both stores, and the entry is
            // left without a record.
            if (cacheStore.addRecord(data, 0, data.length) != newId) {
                AppUtil.logMessage(
                    "Error in addCacheEntry(...), ids are corrupted.");
                removeCache();
                newId = -1;
            }
        } catch (Exception e) {
            AppUtil.logMessage(new StringBuffer()
                .append("Error in addCacheEntry(...) while adding record ")
                .append(e).toString());
            // A url record added before the body write failed is deleted, so no url is left
            // pointing at a missing body.
            if (newId != -1) {
                deleteCacheEntry(newId);
                newId = -1;
            }
        }
        return newId;
    }

    /**
     * Overwrites the body of an existing record; on failure, both records of that id are deleted.
     */
    private static final void setCacheEntry(int recId, byte[] data) {
        try {
            if (cacheStore == null) {
                cacheStore = RecordStore.openRecordStore("CACHE", true);
            }
            cacheStore.setRecord(recId, data, 0, data.length);
        } catch (Exception e) {
            AppUtil.logMessage(new StringBuffer()
                .append("Error in setCacheEntry(...) ").append(e).toString());
            deleteCacheEntry(recId);
        }
    }

    /**
     * Returns the body, or null after deleting the record pair and counting an RMS error;
     * tryLoadStored then clears recordId.
     */
    private static final byte[] getCacheEntry(int recId) {
        try {
            if (cacheStore == null) {
                cacheStore = RecordStore.openRecordStore("CACHE", true);
            }
        } catch (Exception e) {
            AppUtil.logMessage(new StringBuffer()
                .append("Error in getCacheEntry(...), could not open ")
                .append(e).toString());
        }
        byte[] result = null;
        try {
            result = cacheStore.getRecord(recId);
        } catch (Exception e) {
            AppUtil.logMessage(new StringBuffer()
                .append("Error in getCacheEntry(...), could not read ")
                .append(e).toString());
            deleteCacheEntry(recId);
            handleRmsError();
        }
        return result;
    }

    /**
     * Each field is nulled even if closing throws, so the next access reopens the store.
     */
    private static final void closeRecordStores() {
        if (cacheMapStore != null) {
            try {
                cacheMapStore.closeRecordStore();
            } catch (Exception e) {
                AppUtil.logMessage(
                    new StringBuffer().append(
                        "Error in closeRecordStores(...) while closing cacheMap ")
                        .append(e).toString());
            }
            cacheMapStore = null;
        }
        if (cacheStore != null) {
            try {
                cacheStore.closeRecordStore();
            } catch (Exception e) {
                AppUtil.logMessage(new StringBuffer().append(
                    "Error in closeRecordStores(...) while closing cache ")
                    .append(e).toString());
            }
            cacheStore = null;
        }
    }

    /**
     * Opens whichever store is not open yet. True means both handles are usable; false has already
     * counted an RMS error.
     */
    private static final boolean ensureOpenRecords() {
        try {
            if (cacheMapStore == null) {
                cacheMapStore = RecordStore.openRecordStore("CACHE_MAP", true);
            }
            if (cacheStore == null) {
                cacheStore = RecordStore.openRecordStore("CACHE", true);
            }
            return true;
        } catch (Exception e) {
            AppUtil.logMessage(new StringBuffer()
                .append("Error in ensureOpenRecords(...) ").append(e)
                .toString());
            handleRmsError();
            return false;
        }
    }

    /**
     * Deletes both stores entirely and detaches every entry from its record.
     */
    private static final void removeCache() {
        CachedResource res = null;
        Enumeration entries = null;
        // A MIDP record store must be closed before deleteRecordStore can remove it, and the
        // nulled handles make later calls create empty stores.
        closeRecordStores();
        try {
            RecordStore.deleteRecordStore("CACHE_MAP");
        } catch (Exception e) {
            AppUtil.logMessage(new StringBuffer().append(
                "Error in removeCache(...) with cacheMap, could not delete")
                .append(e).toString());
        }
        try {
            RecordStore.deleteRecordStore("CACHE");
        } catch (Exception e) {
            AppUtil.logMessage(new StringBuffer()
                .append("Error in removeCache(...) with cache, could not delete")
                .append(e).toString());
        }
        entries = cacheMap.elements();
        while (entries.hasMoreElements()) {
            res = (CachedResource) entries.nextElement();
            // Every record id is now meaningless, so all entries lose theirs.
            res.recordId = -1;
            // S_STORED entries had content only in the deleted stores, so nothing else can restore
            // them.
            if (res.state == S_STORED) {
                dispose(res);
            }
        }
    }

    /**
     * Evicts stored bodies, least recently requested first, until at least targetBytes are counted
     * as freed or none are left.
     */
    private static final void freeCache(int targetBytes) {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        try {
            String[] keys = new String[recordKeys.size()];
            recordKeys.copyInto(keys);
            int freedBytes = 0;
            try {
                if (cacheStore == null) {
                    cacheStore = RecordStore.openRecordStore("CACHE", true);
                }
            } catch (Exception e) {
            }
            CachedResource res = null;
            // Evict the least recently requested entries first
            int i = keys.length - 1;
            while (i >= 0) {
                res = (CachedResource) cacheMap.get(keys[i]);
                // Only entries that still own a record count, and their sizes are read before the
                // record is deleted.
                if ((res != null) && (res.recordId != -1)) {
                    try {
                        freedBytes = (freedBytes + cacheStore
                            .getRecordSize(res.recordId));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The entry stays in cacheMap and recordKeys with recordId -1, and any content
                    // in memory is kept.
                    res.evictFromStore();
                    if (freedBytes >= targetBytes) {
                        break;
                    }
                }
                i--;
            }
            // Closing CACHE after the deletions makes the next access reopen it.
            if (cacheStore != null) {
                try {
                    cacheStore.closeRecordStore();
                } catch (Exception e) {
                    AppUtil.logMessage(
                        new StringBuffer().append(
                            "Error in freeCache(...) while closing cache ")
                            .append(e).toString());
                    handleRmsError();
                }
                cacheStore = null;
            }
            res = null;
            System.gc();
        } finally {
            // Always drops back to normal priority, whatever the thread had before.
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
        }
    }

    /**
     * Counts storage errors across calls; the third one wipes both stores and starts the count
     * again.
     */
    private static final void handleRmsError() {
        rmsFailures = (rmsFailures + 1);
        AppUtil.logMessage(new StringBuffer()
            .append("New RMS fatal error, count=").append(rmsFailures)
            .toString());
        if (rmsFailures >= 3) {
            removeCache();
            rmsFailures = 0;
        }
    }

    // Evict this instance from record storage (does not remove from cacheMap)
    public void evictFromStore() {
        if (recordId != -1) {
            deleteCacheEntry(recordId);
        }
        // Cleared even when no record existed, so the entry can no longer restore from the store.
        recordId = -1;
    }

    /**
     * Exact lookup: unlike loadEntry, it does not encode spaces or drop a leading slash.
     */
    public static CachedResource getByUrl(String url) {
        return (CachedResource) cacheMap.get(url);
    }

    /**
     * The post data forces a network reload, and the response is not saved.
     */
    public static CachedResource loadPost(String url, String postData) {
        return loadFromFile(url, postData, null, false, false);
    }

    public static CachedResource loadCached(String url) {
        return loadFromFile(url, null, null, false, false);
    }

    /**
     * customFilePath keeps the body in an AppUtil record, discardOnLoad disposes the entry after
     * its listeners run, and force requests a reload.
     */
    public static CachedResource loadFromFile(String url, String postData,
        String customFilePath, boolean discardOnLoad, boolean force) {
        return loadEntry(url, postData, null, null, customFilePath,
            discardOnLoad, force, false);
    }

    /**
     * Finds or creates the entry for url, applies this call's settings, queues a load when needed
     * and returns at once. Content arrives later through listeners.
     */
    public static CachedResource loadEntry(String url, String postData,
        String group, String category, String customFilePath,
        boolean discardOnLoad, boolean force, boolean storeAsImage) {
        // While WidgetScriptStarter.waiting is set, force is ignored; post data still triggers a
        // reload.
        if (WidgetScriptStarter.waiting) {
            force = false;
        }
        // After the space encoding, a leading slash is dropped, so "/a.png" and "a.png" share one
        // entry.
        String normalizedUrl = AppUtil.encodeSpaces(url);
        if (normalizedUrl.startsWith("/")) {
            normalizedUrl = normalizedUrl.substring(1);
        }
        CachedResource res = null;
        res = (CachedResource) cacheMap.get(normalizedUrl);
        if (res == null) {
            res = new CachedResource(normalizedUrl);
        }
        // recordKeys is kept most recently requested first. freeCache walks it from the end.
        recordKeys.removeElement(res.url);
        recordKeys.insertElementAt(res.url, 0);
        // These settings are replaced on every call, so the latest request decides how the next
        // load is handled.
        res.isImage = storeAsImage;
        res.group = group;
        res.category = category;
        res.filePath = customFilePath;
        res.discardAfterLoad = discardOnLoad;
        res.postData = postData;
        res.useCount = (res.useCount + 1);
        // A body only in the store is loaded again, and tryLoadStored reads it back from its
        // record.
        if (res.state == S_STORED) {
            res.state = S_NEW;
        }
        // Missing content means a load is needed whatever the earlier state was: data for plain
        // entries, a decoded image for image entries.
        if (((res.data == null) && (!res.isImage)) || ((res.isImage)
            && (res.image == null))) {
            res.state = S_NEW;
        }
        if ((force) || (postData != null)) {
            res.state = S_RELOAD;
        }
        if ((res.state == S_NEW) || (res.state == S_RELOAD)) {
            // Current content moves into a holder so that finishLoad can restore it if the reload
            // fails. This happens only when no holder exists yet, so a second request during a
            // pending reload keeps the first copy.
            if ((res.previous == null)
                && ((res.data != null) || (res.image != null))) {
                res.previous = new CachedResource(res.data, res.image,
                    res.imageRefCount);
                res.data = null;
                res.image = null;
                res.imageRefCount = 0;
            }
            // A url already waiting is not queued twice, though its settings were still updated
            // above.
            if (!loadQueue.contains(res.url)) {
                loadQueue.addElement(res.url);
            }
        }
        // Wakes the worker if it is parked; it also runs when nothing was queued.
        signal();
        return res;
    }

    /**
     * Decodes the body as UTF-8, falling back to the platform charset; null when there is no data.
     */
    public String getString() {
        String result = null;
        if (data != null) {
            try {
                result = new String(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                result = new String(data);
            } catch (Exception e) {
                result = new String(data);
            }
        }
        return result;
    }

    /**
     * Serves the body from local storage. A custom file path takes precedence, and an empty or
     * missing file counts as a miss.
     */
    public boolean tryLoadStored() {
        if (filePath != null) {
            data = AppUtil.loadRecord(filePath);
            if ((data == null) || (data.length <= 0)) {
                return false;
            }
            state = S_LOADED;
            return true;
        }
        // The cache record is used only when no data is in memory and the entry is not being
        // reloaded.
        if ((recordId != -1) && (data == null) && (state != S_RELOAD)) {
            data = getCacheEntry(recordId);
            if (data != null) {
                state = S_LOADED;
                return true;
            }
            // An unreadable record is dropped, so the entry goes to the network instead of
            // retrying the store.
            recordId = -1;
        }
        return false;
    }

    /**
     * Writes the current data under fileName and switches the entry to that file for later save
     * and tryLoadStored calls.
     */
    public void saveToFile(String fileName) {
        filePath = fileName;
        AppUtil.saveRecord(filePath, data);
    }

    /**
     * With a file path, only a non-empty body is written. Otherwise the existing cache record is
     * overwritten or a new one is added.
     */
    public void save() {
        if (filePath != null) {
            if ((data != null) && (data.length > 0)) {
                AppUtil.saveRecord(filePath, data);
            }
            return;
        }
        if (recordId != -1) {
            setCacheEntry(recordId, data);
        } else {
            // addCacheEntry may return -1, which leaves the entry without a record.
            recordId = addCacheEntry(url, data);
        }
    }

    /**
     * Opens a connection with timeouts enabled. Non-null post data makes it a POST with that UTF-8
     * body; otherwise it is a GET.
     */
    public static final HttpConnection openHttpConnection(String url,
        String postData) throws IOException, SecurityException,
        ConnectionNotFoundException {
        HttpConnection conn = null;
        try {
            conn = (HttpConnection) Connector.open(url,
                Connector.READ_WRITE, true);
            if (postData != null) {
                conn.setRequestMethod(HttpConnection.POST);
                conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded; charset=UTF8");
                DataOutputStream o = conn.openDataOutputStream();
                byte[] bytes = postData.getBytes("UTF-8");
                // Counts the body bytes plus the url's character count as sent traffic.
                bytesSent += bytes.length + url.length();
                for (int i = 0; i < bytes.length; i++) {
                    o.writeByte(bytes[i]);
                }
                o.close();
            } else {
                conn.setRequestMethod(HttpConnection.GET);
                conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded; charset=UTF8");
            }
        } catch (SecurityException e) {
            // A permission refusal shows a blocking alert, closes the connection and is rethrown
            // to the caller.
            AppUtil.showTimedAlert(Localizer.getLine(75),
                Localizer.getLine(76), AlertType.ALARM, Alert.FOREVER);
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Throwable closeError) {
            }
            throw e;
        }
        return conn;
    }

    /**
     * Returns true when the entry was served from local storage or a classpath resource, with
     * listeners already notified. False sends it to the network batch.
     */
    private boolean loadFromResource() {
        String resourcePath;
        // networkListener must have been set before this runs, since begin() is called on it
        // directly.
        networkListener.begin();
        try {
            // Post requests and discard-after-load entries skip the stored copy; reading the
            // stored copy happens inside this condition.
            if ((postData != null)
                || (discardAfterLoad)
                || (!tryLoadStored())) {
                InputStream inputStream = null;
                resourcePath = url;
                try {
                    if (url.startsWith("http://")) {
                        resourcePath = resourcePath.substring(6);
                    }
                    if (url.startsWith("https://")) {
                        resourcePath = resourcePath.substring(7);
                    }
                    if (!resourcePath.startsWith("/")) {
                        resourcePath = new StringBuffer()
                            .append("/").append(resourcePath).toString();
                    }
                    // getResourceAsStream returns null for a missing resource. The resulting
                    // exception lands in the catch below, which reports success only if data was
                    // already set. The stream is read to its end, whatever available() says.
                    inputStream = getClass()
                        .getResourceAsStream(resourcePath);
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] chunk = new byte[4096];
                    int n;
                    while ((n = inputStream.read(chunk)) > 0) {
                        buffer.write(chunk, 0, n);
                    }
                    inputStream.close();
                    data = buffer.toByteArray();
                    state = S_LOADED;
                    finishLoad(true);
                    return true;
                } catch (Exception e) {
                    return data != null;
                }
            }
            // The stored copy was found, so tryLoadStored has already set S_LOADED and only the
            // notification is left.
            finishLoad(true);
            return true;
        } finally {
            networkListener.end();
        }
    }

    private String resolveUrl() {
        String resolved = url;
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            if (url.startsWith("/")) {
                // Drops the leading slash from the entry's own url field, not just from the local
                // copy.
                url = url.substring(1);
            }
            resolved = new StringBuffer()
                .append(CachedResource.baseUrl).append(url).toString();
        }
        if (resolved.startsWith("http://")) {
            resolved = resolved.substring("http://".length());
        }
        return resolved;
    }

    /**
     * Sends every batched entry in one POST request and hands each its part of the response. Every
     * entry ends with one finishLoad call unless the reply ends its list early.
     */
    private static final void downloadBatch() {
        networkListener.begin();
        boolean failed = false;
        CachedResource current = null;
        DataInputStream in = null;
        int i = 0;
        Enumeration entries = null;
        HttpConnection conn = null;
        try {
            StringBuffer sb = new StringBuffer();
            // The body reads requestPrefix, then "&url0=...&post0=...&url1=...", one numbered pair
            // per entry, with the post field only when there is post data.
            sb.append(requestPrefix);
            entries = batch.elements();
            CachedResource res;
            while (entries.hasMoreElements()) {
                res = (CachedResource) entries.nextElement();
                sb.append("&url").append(i).append("=")
                    .append(AppUtil.urlEncode(res.resolveUrl()));
                if (res.postData != null) {
                    sb.append("&post").append(i).append("=")
                        .append(AppUtil.urlEncode(res.postData));
                }
                if (AppUtil.debugEnabled) {
                    AppUtil
                        .logRequest(new StringBuffer()
                        .append(AppUtil.urlEncode(res.resolveUrl()))
                        .append((res.postData != null)
                            ? new StringBuffer()
                            .append("\npost=").append(AppUtil
                                .urlEncode(res.postData)).toString()
                            : "")
                        .toString());
                }
                i++;
            }
            // Until the read loop makes its own enumeration, a failure finishes the whole batch.
            entries = null;
            // The whole query goes out as a POST body, so a batch with no post data still uses
            // POST.
            conn = openHttpConnection(
                "http://www.vendor.example/http/proxy.php",
                new String(sb));
            // A non-200 reply for the whole request fails every entry in the finally block.
            if (conn.getResponseCode() != 200) {
                failed = true;
                return;
            }
            in = conn.openDataInputStream();
            entries = batch.elements();
            short status = 0;
            // i now holds each entry's announced body length.
            i = -1;
            // Each entry: status (short, -1 ends the list), length (int), body bytes
            while (entries.hasMoreElements()) {
                current = (CachedResource) entries.nextElement();
                try {
                    status = in.readShort();
                    bytesReceived += 2;
                    if (status == -1) {
                        break;
                    } else {
                        // A non-200 entry still has its body read below, so the stream stays
                        // aligned for the next entry.
                        current.responseCode = status;
                        if (status != 200) {
                            current.state = S_ERROR;
                            if (AppUtil.debugEnabled) {
                                AppUtil.logRequest(
                                    new StringBuffer()
                                    .append("Failed ")
                                    .append(status)
                                    .append(" ")
                                    .append(current.resolveUrl())
                                    .toString());
                            }
                        }
                        i = in.readInt();
                        bytesReceived += 4;
                        // This IOException is caught by the per-entry handler below. That handler
                        // marks the entry S_FAILED and stops reading the response, and the finally
                        // block fails this entry and the ones after it.
                        if (i < 0) {
                            throw new IOException(new StringBuffer()
                                .append("Invalid entry length ").append(i)
                                .toString());
                        }
                        // Grow the body as bytes actually arrive instead of
                        // allocating the announced length up front
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream(
                            Math.min(i, 8192));
                        // Buffers are capped at 8192 and 4096 bytes, so a huge announced length
                        // does not allocate up front. A zero length gives an empty chunk and skips
                        // the loop.
                        byte[] chunk = new byte[Math.min(i, 4096)];
                        int len = 0;
                        try {
                            int n;
                            // Reads until the announced length or the end of stream. For a length
                            // of 10000, the reads are 4096, 4096 and 1808 bytes.
                            while ((len < i) && ((n = in.read(chunk, 0,
                                Math.min(chunk.length, i - len))) > 0)) {
                                buffer.write(chunk, 0, n);
                                len += n;
                            }
                        } catch (Exception readEx) {
                            AppUtil.logMessage(
                                new StringBuffer()
                                .append(
                                    "Failed to read inputStream for ")
                                .append(current.url).append(" ")
                                .append(readEx).toString());
                        }
                        bytesReceived += len;
                        byte[] b = buffer.toByteArray();
                        buffer = null;
                        chunk = null;
                        // A short body or an error status finishes the entry as failed with an
                        // empty array; finishLoad may still restore a previous copy.
                        if ((len != i) || (status != 200)) {
                            current.data = new byte[0];
                            current.finishLoad(false);
                        } else {
                            current.data = b;
                            current.state = S_LOADED;
                            // Post responses and discard-after-load entries are never written to
                            // the record store.
                            if ((current.postData == null)
                                && (!current.discardAfterLoad)) {
                                current.save();
                            }
                            current.finishLoad(true);
                        }
                    }
                } catch (Exception e) {
                    AppUtil.logMessage(
                        new StringBuffer()
                        .append(
                            "Exception in downloadGroupedRequests, file=")
                        .append(current.url).append(", ")
                        .append(e).toString());
                    current.failCount = (current.failCount + 1);
                    if (current.failCount > 0) {
                        AppUtil
                            .logMessage(
                            new StringBuffer()
                            .append(
                                "Failed to load ")
                            .append(current.url)
                            .toString());
                        // With the count just incremented, this branch is taken on every failure.
                        current.state = S_FAILED;
                        current.failCount = 0;
                    }
                    failed = true;
                    break;
                }
                // Finished: a later failure leaves this entry as it is.
                current = null;
            }
            // After the loop, one more short is read from the stream.
            in.readShort();
            bytesReceived += 2;
            System.gc();
        } catch (ConnectionNotFoundException e) {
            AppUtil.logMessage(new StringBuffer()
                .append(
                    "ConnectionNotFoundException in downloadGroupedRequests ")
                .append(e).toString());
            AppUtil.showTimedAlert(Localizer.getLine(75),
                Localizer.getLine(78), AlertType.ALARM, Alert.FOREVER);
            failed = true;
        } catch (IOException e) {
            AppUtil.logMessage(new StringBuffer()
                .append("IOException in downloadGroupedRequests ").append(e)
                .toString());
            AppUtil.showTimedAlert(Localizer.getLine(75),
                Localizer.getLine(78), AlertType.ALARM, Alert.FOREVER);
            failed = true;
        } catch (Exception e) {
            AppUtil.logMessage(new StringBuffer()
                .append(
                    "Exception in downloadGroupedRequests, while opening connection ")
                .append(e).toString());
            failed = true;
        } finally {
            networkListener.end();
            // entries picks up where the read loop stopped, so every entry not yet finished
            // gets exactly one failed callback. If the request never got as far as the read loop,
            // it starts from the beginning.
            if (failed) {
                if (current != null) {
                    current.finishLoad(false);
                }
                if (entries == null) {
                    entries = batch.elements();
                }
                while (entries.hasMoreElements()) {
                    ((CachedResource) entries.nextElement())
                        .finishLoad(false);
                }
            }
            // Emptied in every case, so the next processQueue pass builds a fresh batch.
            batch.removeAllElements();
            try {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception e) {
                } finally {
                    if (conn != null) {
                        conn.close();
                    }
                }
                current = null;
                in = null;
            } catch (Exception e) {
            } finally {
                current = null;
                in = null;
            }
            System.gc();
        }
    }

    /**
     * Works on a snapshot of the queue, so removals during the walk do not skip keys. Stops
     * collecting at 8 batched entries and then sends them.
     */
    private static final void processQueue() {
        CachedResource res = null;
        String[] keys = new String[loadQueue.size()];
        loadQueue.copyInto(keys);
        int i = 0;
        while (i < keys.length) {
            res = (CachedResource) cacheMap.get(keys[i]);
            // Only pending entries are loaded. A local hit is finished inside loadFromResource,
            // and a miss joins the batch.
            if ((res.state == S_NEW) || (res.state == S_RELOAD)) {
                try {
                    if (res.state == S_RELOAD
                        || !res.loadFromResource()) {
                        if (res.url == null) {
                            res.state = S_EMPTY;
                        } else {
                            batch.addElement(res);
                        }
                    }
                    // The key leaves the queue once the entry is served or batched. An
                    // OutOfMemoryError or another exception before this leaves it queued for a
                    // later pass.
                    loadQueue.removeElement(keys[i]);
                } catch (OutOfMemoryError e) {
                    System.gc();
                } catch (Exception e) {
                }
            } else if (res.state == S_EMPTY) {
                // dispose removes the key from the queue along with the entry.
                dispose(res);
            } else {
                // Any other state is a finished load, e.g. one asked for again while its batch was
                // downloading; its key leaves the queue.
                loadQueue.removeElement(keys[i]);
            }
            // At 8 entries the rest of the queue waits for the next pass.
            if (batch.size() >= 8) {
                break;
            }
            i++;
        }
        if (batch.size() > 0) {
            downloadBatch();
        }
    }

    /**
     * Finishes every load, local or network. It decodes images, resolves a pending reload, marks
     * empty results as errors, then notifies listeners.
     */
    private void finishLoad(boolean success) {
        if (success && isImage && (data != null)) {
            try {
                // The bytes are dropped only after a successful decode; if decoding throws, the
                // data stays and no image is set.
                image = Image.createImage(data, 0, data.length);
                data = null;
            } catch (Exception e) {
                AppUtil.logMessage(new StringBuffer()
                    .append("Exception  while loading image ").append(url)
                    .append(" : ").append(e).toString());
            } catch (Throwable e) {
                AppUtil.logMessage(new StringBuffer()
                    .append("Throwable while loading image ").append(url)
                    .append(" : ").append(e).toString());
            }
        }
        // A successful reload discards the old copy, while a failed one puts the old content and
        // reference count back. Either way the entry ends S_LOADED.
        if (previous != null) {
            if (success) {
                state = S_LOADED;
            } else {
                data = previous.data;
                image = previous.image;
                imageRefCount = previous.imageRefCount;
                state = S_LOADED;
            }
            previous = null;
        }
        // Nothing loaded and nothing restored: the entry becomes S_ERROR with an empty array, so
        // later addListener calls fire at once.
        if ((data == null) && (image == null)) {
            state = S_ERROR;
            data = new byte[0];
        }
        notifyListeners();
    }

    /**
     * Calls a copy of the listener list, so callbacks may add or remove listeners while it runs;
     * the global broadcaster runs after all of them.
     */
    public void notifyListeners() {
        Object[] listenerArray = new Object[listeners.size()];
        listeners.copyInto(listenerArray);
        int i = 0;
        while (i < listenerArray.length) {
            ((Callback) listenerArray[i]).handle(this);
            i++;
        }
        broadcaster.handle(this);
        listenerArray = null;
        System.gc();
        // A discard-after-load entry is cleared and removed from the registry once everyone has
        // seen it.
        if (discardAfterLoad) {
            clearListeners();
            dispose(this);
        }
    }

    /**
     * Starts over with an empty registry and queues, then deletes both record stores.
     */
    public static final void reset() {
        cacheMap = new Hashtable();
        recordKeys.removeAllElements();
        loadQueue.removeAllElements();
        removeCache();
    }

    public static void unloadByUrl(String url) {
        CachedResource res = getByUrl(url);
        if (res != null) {
            dispose(res);
        }
    }

    /**
     * Drops the content in memory. An entry with a record stays registered as S_STORED so the next
     * loadEntry reads it back; any other entry is disposed.
     */
    public void unload() {
        clearListeners();
        loadQueue.removeElement(url);
        image = null;
        data = null;
        useCount = 0;
        imageRefCount = 0;
        postData = null;
        if (recordId != -1) {
            state = S_STORED;
        } else {
            dispose(this);
        }
    }

    /**
     * Removes the entry from cacheMap, the queue, the recency list and the record store. Code
     * still holding the object sees it as S_IDLE with no content.
     */
    public static final void dispose(CachedResource res) {
        if (res == null) {
            return;
        }
        cacheMap.remove(res.url);
        res.state = S_IDLE;
        loadQueue.removeElement(res.url);
        recordKeys.removeElement(res.url);
        res.evictFromStore();
        res.image = null;
        res.data = null;
        res = null;
        System.gc();
    }

    /**
     * Urls still waiting, including ones kept after a failed pass.
     */
    public static int getPendingCount() {
        return loadQueue.size();
    }

    /**
     * Maps each byte straight to a char with no charset decoding, unlike getString; data must be
     * non-null.
     */
    public String bytesAsString() {
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while (i < data.length) {
            sb.append((char) data[i]);
            i++;
        }
        return new String(sb);
    }

    public static boolean isRunning() {
        return workerRunning;
    }

    /**
     * Returns the live queue, not a copy.
     */
    public static Vector getLoadQueue() {
        return loadQueue;
    }

    /**
     * Runs one pass over the queue on the calling thread.
     */
    public static void runQueue() {
        processQueue();
    }

    /**
     * Parks the calling thread until signal() unless a load is already queued or another thread is
     * parked.
     */
    public static void waitIdle() {
        awaitSignal();
    }

    /**
     * Returns the live list of global callbacks that the broadcaster walks.
     */
    public static Vector getCallbacks() {
        return callbacks;
    }
}
