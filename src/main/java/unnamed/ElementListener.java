package unnamed;

/**
 * A generic listener for elements.
 */
public interface ElementListener {
    
    /**
     * Action listener.
     */
    public void onLoad(Action action);
    
    /**
     * Refresh listener.
     */
    public void refresh();
}
