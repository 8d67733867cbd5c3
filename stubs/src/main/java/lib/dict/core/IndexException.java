/* Stand-in for the maker's dictionary engine: the word index is empty or not open. */
package lib.dict.core;

public class IndexException extends Exception {
    public IndexException(String message) {
        super(message);
    }
}
