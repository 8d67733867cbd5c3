/* Stand-in for the maker's dictionary engine: a headword or article could not be read. */
package lib.dict.core;

public class ReadException extends DictionaryException {
    public ReadException(int code) {
        super(code);
    }
}
