package welletro.simplesln.callbacks;

/**
 * Lets the overlay views switch what the launcher service shows.
 */
public interface ServiceListener {
    /**
     * Replaces the edge handle with the search overlay.
     */
    void showAppSearch();

    /**
     * Replaces the search overlay with the edge handle.
     */
    void showHomeLauncher();

    /**
     * Takes the shown view off the screen.
     */
    void dismiss();
}
