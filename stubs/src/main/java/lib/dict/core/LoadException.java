/* Stand-in for the maker's dictionary engine: a dictionary part's header is missing or malformed. */
package lib.dict.core;

public class LoadException extends Exception {
    public LoadException(String message) {
        super(message);
    }
}
