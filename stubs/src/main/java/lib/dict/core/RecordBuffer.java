/* Stand-in for the maker's dictionary engine: holder of one record's bytes (data[0..length) are valid). */
package lib.dict.core;

public class RecordBuffer {
    public byte[] data;
    public int length;
}
