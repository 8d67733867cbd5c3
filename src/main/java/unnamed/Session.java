package unnamed;

/**
 * The running application session; closing it stops the background work.
 */
final class Session {

    private static Session instance;

    private Session() {
    }

    /**
     * Synchronized, so threads that call this first at the same time still share one instance.
     */
    static synchronized Session getInstance() {
        if (instance == null) {
            instance = new Session();
        }
        return instance;
    }

    /** Cancels the dictionary loader and any running download. */
    void close() {
        DownloadControl.cancelAll();
    }
}
