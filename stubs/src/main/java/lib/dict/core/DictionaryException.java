/* Stand-in for the maker's dictionary engine: error with a numeric code (515 source not opened, 516 no such record, 517 bad data, 518 no such entry). */
package lib.dict.core;

public class DictionaryException extends Exception {
    private final int code;

    public DictionaryException(int code) {
        super("dictionary error " + code);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
