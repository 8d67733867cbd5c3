package unnamed;

import lib.dict.engine.Dictionary;
import lib.dict.engine.DictionaryException;
import lib.ui.events.Event;
import lib.ui.events.ScreenActions;
import lib.ui.widgets.BaseScreen;
import lib.ui.widgets.SoftKeyBar;
import lib.ui.widgets.Widget;

/**
 * Screen that shows the editor with its soft-key commands.
 **/
public final class GameView extends BaseScreen implements ScreenActions, EditorCallback {
    /**
     * Editor callbacks are forwarded to the controller's editor, and events from the soft-key bar
     * go to the controller.
     */
    private AppController app;
    private SoftKeyBar renderer;

    public final boolean isAvailable(int row, int col) {
        return app.editor.isAvailable(row, col);
    }

    public final boolean isOccupied(int row, int col) {
        return app.editor.isOccupied(row, col);
    }

    public final boolean isBlocked(int row, int col) {
        return app.editor.isBlocked(row, col);
    }

    public GameView(AppController acontroller) {
        super(AppController.getMain());
        setActive(false);
        app = acontroller;
        renderer = new SoftKeyBar(this, 36);
        renderer.setListener(app);
        Navigator.register(renderer);
    }

    public final void bindItem(Event obj) {
        ViewBinder.activate((ViewBinder) obj, renderer);
    }

    /**
     * Sets up the editor and the soft-key commands of this screen.
     **/
    public final void enterScreen() {
        // The old callback and listener are cleared before reparenting, so the editor does not
        // report to a previous owner while it is moved.
        app.editor.setCallback((EditorCallback) null);
        app.editor.setListener((EditorListener) null);
        app.editor.setParent((Widget) this);

        // The editor fills the screen above the soft-key bar.
        app.editor.setBounds(0, 0, getWidth(), getHeight() - renderer.getBarHeight());
        app.editor.setCallback((EditorCallback) this);

        app.editor.setDocument(AppState.document);
        ViewBinder command = (ViewBinder) app.getCommand(20);
        ViewBinder.attach(command, renderer);
        // Command 20 is always added but only made active, with raised priority, when history
        // entries exist.
        if (AppState.getHistoryCount() > 0) {
            ViewBinder.activate(command, renderer);
            command.view.priority = 50;
        }

        ViewBinder.attach((ViewBinder) app.getCommand(49), renderer);
        ViewBinder.attach((ViewBinder) app.getCommand(48), renderer);
        renderer.rebuild();

        setActive(true);
        repaint();
    }

    public final boolean handleEvent(Event actionEvent) {
        // The value is cleared up front, so only the record-handler path below leaves one set.
        AppState.setValue(null);

        int returnValue;
        if ((returnValue = actionEvent.getId()) == 3) {
            AppState.setState(0);

            TextBlock textBlock = ((TextBlock) AppState.document.blocks.elementAt(app.editor.getSelectedIndex()));
            Listener handler;
            if ((handler = (Listener) AppState.document.handlers.get(textBlock)) != null &&
                    !(handler instanceof PlaceholderHandler)) {
                if (!(handler instanceof Record)) return false;
                Record record;
                if ((record = (Record) handler).name == null) return false;

                int numericLabel = 0;
                if (record.label != null) {
                    try {
                        // A label that is not a number counts as 0. Labels 1 and 3 swap the
                        // language direction; 2 and 3 search the dictionary by index instead of by
                        // word.
                        numericLabel = Integer.parseInt(record.label);
                    } catch (NumberFormatException exception) {
                    }
                }
                boolean alternative;
                if ((alternative = numericLabel == 1 || numericLabel == 3) == true) {
                    AppState.setPosition(AppState.getPosition().reversed());
                }
                AppState.setWord(record.name);

                if (numericLabel == 0 || numericLabel == 1) {
                    AppState.setSearchMode(0);
                } else if (numericLabel == 2 || numericLabel == 3) {
                    Dictionary alternativePage = app.getDictionaries().getCurrent();
                    int source = alternativePage.getInfo().getSourceLanguage();
                    int target = alternativePage.getInfo().getTargetLanguage();
                    Position pos = new Position(source, target);
                    // The current dictionary is reversed when its direction differs from the
                    // current position, so the index belongs to the same direction as the word.
                    if (!AppState.getPosition().equals(pos)) {
                        alternativePage = (Dictionary) alternativePage.getReverse();
                    }
                    int physposition;
                    // A word not found in the dictionary cancels the whole action, and the screen
                    // stays active.
                    if ((physposition = findIndex(record.name, alternativePage)) == -1) {
                        return false;
                    }
                    AppState.setIndex(physposition);
                    AppState.setSearchMode(2);
                }
                AppState.setValue(record.value);
            } else {
                // Style 1 blocks are read in the opposite language direction.
                if (textBlock.style == 1) {
                    AppState.setPosition(AppState.getPosition().reversed());
                }
                AppState.setWord(app.editor.getSelectedText());
                AppState.setSearchMode(0);
            }
            AppController.getMain().back();
        } else if (actionEvent.getId() == 20) {
            AppController.getMain().back();
        } else if (actionEvent.getId() == 39) {
            AppState.setState(0);
        } else if (returnValue == 48 || returnValue == 49) {
            History current;
            if ((current = AppState.history).size() > 0) {
                HistoryEntry entry = null;
                if (returnValue == 48) {
                    entry = current.previous();
                } else if (returnValue == 49) {
                    entry = current.next();
                }
                if (entry != null) {
                    AppState.setWord(entry.getWord());
                    AppState.setSearchMode(0);
                    Dictionary dictionary = entry.getDictionary();
                    int source = dictionary.getInfo().getSourceLanguage();
                    int target = dictionary.getInfo().getTargetLanguage();
                    AppState.setPosition(new Position(source, target));
                    AppController.getMain().back();
                }
            }
        }
        // Every handled event, including unknown ids, deactivates the screen and unhooks the
        // editor before returning true.
        setFocusedItem(null);
        setActive(false);
        app.editor.setCallback((EditorCallback) null);
        app.editor.setListener((EditorListener) null);
        repaint();
        return true;
    }

    public final void setScreenMode(String prompt) {
        app.showScreen(3);
    }

    public final void showPanel(boolean prompt, String menu) {
        ViewBinder command = (ViewBinder) app.getCommand(3);
        ViewBinder.attach(command, renderer);
        if (prompt) {
            ViewBinder.activate(command, renderer);
        }
        renderer.refresh();
    }

    /**
     * Returns the index of the dictionary entry that matches the word, or -1.
     */
    private static int findIndex(String word, Dictionary dictionary) {
        if (word == null || word.length() == 0) return -1;

        int count = dictionary.getWordCount();
        // The extra slot keeps the 0 terminator that compare appears to expect; dictionary words
        // are cut to the search word's length before the terminator is placed.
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
            int len = Math.min(dict.length(), charsDict.length - 1);
            dict.getChars(0, len, charsDict, 0);
            charsDict[len] = 0;

            if (dictionary.compare(chars, charsDict) == 0)
                return i;
        }
        return -1;
    }
}
