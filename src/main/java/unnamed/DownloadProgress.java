package unnamed;

/**
 * Progress of the books being written as files: the storage root and the bytes on disk.
 */
public final class DownloadProgress {
    String path;
    /**
     * Summed over both files, and it includes bytes already on disk.
     */
    long downloaded;
}
