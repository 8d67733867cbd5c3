package unnamed;

/**
 * One laid-out line of a text view: the range of word indices it holds and its vertical metrics.
 */
final class Line {
    /**
     * Package-private fields, so only classes in this package set them.
     */
    int firstWord;
    int lastWord;
    int top;
    int ascent;
    int descent;
}
