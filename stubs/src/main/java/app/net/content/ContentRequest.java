/* Stand-in for the maker's dictionary engine: describes the article being delivered to a ContentHandler. */
package app.net.content;

public interface ContentRequest {
    /** Packed code of the article's target language. */
    int getLocale();

    /** 1 when the article's direction has a reverse direction, else 0. */
    int getPosition();

    /** The headword (display form). */
    String getTitle();
}
