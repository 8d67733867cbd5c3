package unnamed;

/**
 * Told by the text view when the focused word is chosen or when the focus moves.
 */
public interface TextListener {

    /** The focused word was chosen; link is its link or null. */
    void onText(String link);

    /** The focus moved; visible tells whether the focused word is on screen. */
    void onStateChanged(boolean visible, String link);
}
