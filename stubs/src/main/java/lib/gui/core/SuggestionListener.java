// Stand-in for the maker's UI toolkit: told about each character typed through a SuggestionBar.
package lib.gui.core;

public interface SuggestionListener {
    void onCharTyped(char c);
}
