// Stand-in for the maker's UI toolkit: data source and callbacks of a WordList.
package lib.gui.core;

public interface WordListModel {
    String getWordAt(int index);

    void showWord(int index);

    void openSelected();
}
