package unnamed;

/**
 * Progress of one book being stored into record stores: the index store name, the byte offset
 * reached in the file, whether every record is in, and the data store now being filled.
 */
public final class RecordDownload {
    String name;
    /**
     * Counted in bytes of the file, not in records.
     */
    long downloaded;
    boolean complete;
    int storeIndex;
}
