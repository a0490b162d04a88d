package unnamed;

/**
 * A generic listener for elements.
 */
public interface ElementListener {
    
    /**
     * Action listener.
     */
    public void onAction(Action action);
    
    /**
     * Refresh listener.
     */
    public void refresh();
}
