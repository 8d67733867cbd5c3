// Stand-in for the maker's UI toolkit: callbacks of a TextField (text changed, focus, native input box wanted).
package lib.gui.core;

public interface TextFieldListener {
    void onDictionaryChanged();

    void onFocus();

    void openSearchBox();
}
