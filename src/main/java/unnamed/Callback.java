/*
 * Single-method hook through which a CachedResource is handed to caller code.
 */
package unnamed;

public interface Callback {
    void handle(CachedResource cr);
}
