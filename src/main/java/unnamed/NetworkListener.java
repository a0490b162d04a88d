package unnamed;

/**
 * Told when a network or resource load starts and ends (CachedResource wraps every load in
 * begin/end), so the activity indicator can follow the loads in progress.
 */
public interface NetworkListener {
    void begin();

    void end();
}
