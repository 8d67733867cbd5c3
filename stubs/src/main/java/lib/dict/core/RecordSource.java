/* Stand-in for the maker's dictionary engine: where the engine reads its records from. Records are addressed by the
 * part's 4-character code and a record number. */
package lib.dict.core;

public interface RecordSource {
    /** Opens the index named prefix+name. Never throws: a failure shows later as code 515. */
    void open(String prefix, String name);

    /** Reads record number type of part code into buf; buf null only checks that it exists. */
    void readRecord(RecordBuffer buf, String code, int type) throws DictionaryException;

    void close();
}
