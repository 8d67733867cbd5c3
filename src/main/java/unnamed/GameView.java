/*
 * Hosts the controller's text view as a full screen above a menu bar, forwards key events to it,
 * and turns menu commands into changes of the global AppState before returning to the previous
 * canvas screen. enterScreen must run before the screen is used. It reparents and sizes the text
 * view, registers this screen as its listener, loads the current document and chooses which
 * commands are visible. On every path that returns true, onCommand undoes that wiring and hides
 * the screen. The two paths that return false leave the screen visible and wired.
 */
package unnamed;

import lib.dict.core.Dictionary;
import lib.dict.core.DictionaryException;
import lib.gui.core.MenuBar;
import lib.gui.core.Screen;
import lib.gui.event.Action;
import lib.gui.event.ActionHandler;

/**
 * Screen that shows the editor with its soft-key commands.
 **/
public final class GameView extends Screen implements ActionHandler, TextListener {
    /**
     * Controller that owns the text view used by every key and command handler here, and that
     * supplies menu commands by numeric id.
     */
    private AppController app;
    /**
     * Menu bar drawn below the text view; enterScreen subtracts its bar height from the text
     * view's height.
     */
    private MenuBar menuBar;

    /**
     * Each key method passes the event to the text view unchanged and returns its result, so the
     * text view decides whether a key is consumed.
     */
    public final boolean onKeyPressed(int keyCode, int gameAction) {
        return app.textView.onKeyPressed(keyCode, gameAction);
    }

    public final boolean onKeyRepeated(int keyCode, int gameAction) {
        return app.textView.onKeyRepeated(keyCode, gameAction);
    }

    public final boolean onKeyReleased(int keyCode, int gameAction) {
        return app.textView.onKeyReleased(keyCode, gameAction);
    }

    public GameView(AppController controller) {
        super(AppController.getCanvas());
        // The screen starts hidden on the controller's canvas and becomes visible only in
        // enterScreen.
        setVisible(false);
        app = controller;
        menuBar = new MenuBar(this, 36);
        // Menu events go to the controller, not to this screen, and the bar gets the shared
        // display styling.
        menuBar.setListener(app);
        DisplayManager.style(menuBar);
    }

    public final void onSelect(Action action) {
        // Every selected action is cast to ViewBinder, so any other Action type would fail the
        // cast.
        ViewBinder.show((ViewBinder) action, menuBar);
    }

    /**
     * Sets up the editor and the soft-key commands of this screen.
     **/
    public final void enterScreen() {
        // The listener and key handler are cleared first, so callbacks raised during reparenting
        // and resizing reach no listener. This screen registers only after the bounds are set.
        app.textView.setListener(null);
        app.textView.setKeyHandler(null);
        app.textView.setParent(this);

        // Example: on a 240 by 320 screen with a 30 pixel bar, the text view gets 240 by 290 from
        // the top-left corner.
        app.textView.setBounds(0, 0, getWidth(), getHeight() - menuBar.getBarHeight());
        app.textView.setListener(this);

        app.textView.setDocument(AppState.document);
        ViewBinder command = app.getCommand(20);
        // Command 20 is hidden first and shown again, with priority 50, only while history holds
        // entries; with an empty history it stays hidden.
        ViewBinder.hide(command, menuBar);
        if (AppState.getHistoryCount() > 0) {
            ViewBinder.show(command, menuBar);
            command.priority = 50;
        }

        // The commands with ids 49 and 48, which onCommand treats as history forward and back, are
        // hidden each time the screen is entered.
        ViewBinder.hide(app.getCommand(49), menuBar);
        ViewBinder.hide(app.getCommand(48), menuBar);
        menuBar.activate();

        setVisible(true);
        repaint();
    }

    public final boolean onCommand(Action actionEvent) {
        // The anchor is cleared for every command and is set again only on the Record path below.
        AppState.setAnchor(null);

        int commandId;
        // Id 3 acts on the focused block. A block tagged with a Record uses the record's name,
        // while an untagged block or one tagged with a PlaceholderHandler uses the text at the
        // caret.
        if ((commandId = actionEvent.getId()) == 3) {
            AppState.setState(0);

            Word textBlock = ((Word) AppState.document.items.elementAt(app.textView.getFocusIndex()));
            Listener handler;
            if ((handler = (Listener) AppState.document.blockTags.get(textBlock)) != null &&
                    !(handler instanceof PlaceholderHandler)) {
                // A tag that is neither a placeholder nor a Record, or a Record with no name,
                // returns false before any teardown, so the screen stays shown while the state set
                // to 0 above is kept.
                if (!(handler instanceof Record)) return false;
                Record record;
                if ((record = (Record) handler).name == null) return false;

                // A missing or non-numeric label counts as 0. Labels 1 and 3 reverse the
                // direction, 0 and 1 pick search mode 0, and 2 and 3 require the name to be in the
                // dictionary. Example: with label 3 the direction is reversed and the word set; if
                // the name is not found, the direction is reversed back and the old word restored.
                // Other numbers set the word and anchor but leave the search mode unchanged.
                int numericLabel = 0;
                if (record.label != null) {
                    try {
                        numericLabel = Integer.parseInt(record.label);
                    } catch (NumberFormatException exception) {
                    }
                }
                // The previous word is kept so that a failed dictionary lookup can restore it.
                String word = AppState.getWord();
                boolean reversed;
                if ((reversed = numericLabel == 1 || numericLabel == 3) == true) {
                    AppState.setDirection(AppState.getDirection().reverse());
                }
                AppState.setWord(record.name);

                if (numericLabel == 0 || numericLabel == 1) {
                    AppState.setSearchMode(0);
                } else if (numericLabel == 2 || numericLabel == 3) {
                    Dictionary dictionary = app.getMidlet().getDictionary();
                    int source = dictionary.getHeader().getSourceLanguage();
                    int target = dictionary.getHeader().getTargetLanguage();
                    LangPair openDirection = new LangPair(source, target);
                    // The current dictionary is reversed when its direction differs from the
                    // saved one, so the index belongs to the same direction as the word.
                    if (!AppState.getDirection().equals(openDirection)) {
                        dictionary = dictionary.getReverse();
                    }
                    int index;
                    // A word not found in the dictionary cancels the whole action, and the screen
                    // stays active with its direction and word.
                    if ((index = findIndex(record.name, dictionary)) == -1) {
                        if (reversed) {
                            AppState.setDirection(AppState.getDirection().reverse());
                        }
                        AppState.setWord(word);
                        return false;
                    }
                    AppState.setSelectedIndex(index);
                    AppState.setSearchMode(2);
                }
                AppState.setAnchor(record.value);
            } else {
                // A block of type 1 reverses the direction before its caret text becomes the word;
                // other block types keep the direction.
                if (textBlock.type == 1) {
                    AppState.setDirection(AppState.getDirection().reverse());
                }
                AppState.setWord(app.textView.getCaretText());
                AppState.setSearchMode(0);
            }
            AppController.getCanvas().back();
        } else if (actionEvent.getId() == 20) {
            AppController.getCanvas().back();
        } else if (actionEvent.getId() == 39) {
            AppState.setState(0);
        } else if (commandId == 48 || commandId == 49) {
            History history;
            // An empty history changes nothing. Otherwise 48 steps back and 49 forward, and a null
            // entry leaves the state alone and skips navigation, though the teardown below still
            // runs.
            if ((history = AppState.history).size() > 0) {
                HistoryEntry entry = null;
                if (commandId == 48) {
                    entry = history.back();
                } else if (commandId == 49) {
                    entry = history.forward();
                }
                if (entry != null) {
                    AppState.setWord(entry.getName());
                    AppState.setSearchMode(0);
                    Dictionary dictionary = entry.getDictionary();
                    int source = dictionary.getHeader().getSourceLanguage();
                    int target = dictionary.getHeader().getTargetLanguage();
                    // The direction is rebuilt from the source and target languages of the entry's
                    // dictionary, so it matches that dictionary's orientation.
                    AppState.setDirection(new LangPair(source, target));
                    AppController.getCanvas().back();
                }
            }
        }
        // Every path reaching here, unknown ids included, hides the screen and detaches it from
        // the text view before reporting the command as handled.
        setFocus(null);
        setVisible(false);
        app.textView.setListener(null);
        app.textView.setKeyHandler(null);
        repaint();
        return true;
    }

    public final void onText(String link) {
        // Any text event switches to screen 3; the link argument is not used.
        app.showScreen(3);
    }

    public final void onStateChanged(boolean visible, String link) {
        // Command 3 is offered only while the text view reports visible, and the bar is refreshed
        // in both cases.
        ViewBinder command = app.getCommand(3);
        ViewBinder.hide(command, menuBar);
        if (visible) {
            ViewBinder.show(command, menuBar);
        }
        menuBar.refresh();
    }

    /**
     * Returns the index of the dictionary entry that matches the word, or -1.
     */
    private static int findIndex(String word, Dictionary dictionary) {
        // Scans every entry in order and returns the first match; a null or empty word, no match,
        // or a read failure gives -1.
        if (word == null || word.length() == 0) return -1;

        int count = dictionary.getWordCount();
        // Both buffers have one slot more than the word. The last slot of chars stays 0 from array
        // creation and ends the word for compare.
        char[] chars = new char[word.length() + 1];
        char[] charsDict = new char[word.length() + 1];

        word.getChars(0, word.length(), chars, 0);
        for (int i = 0; i < count; ++i) {
            String dict;
            try {
                dict = dictionary.getWord(i);
            } catch (DictionaryException e) {
                e.printStackTrace();
                return -1;
            }
            // Each entry is cut to the word's length and zero-terminated in the reused buffer.
            // Example: for the word cat, entry cats is stored as c, a, t, 0 and compared exactly
            // like cat, while entry ca becomes c, a, 0.
            int len = Math.min(dict.length(), charsDict.length - 1);
            dict.getChars(0, len, charsDict, 0);
            charsDict[len] = 0;

            if (dictionary.compare(chars, charsDict) == 0)
                return i;
        }
        return -1;
    }
}
