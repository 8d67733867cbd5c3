/*
 * A screen showing an info title, a focusable About item, an InfoField describing the current
 * dictionary, and a WordList of that dictionary's words. updateView chooses the forward or
 * reversed dictionary from the saved direction, fits the info field to its text, lays the list out
 * below it and puts focus on About. The list pulls each row through getWordAt, which repeats the
 * same dictionary choice and caches cleaned words per dictionary id in two slots. Keys move focus
 * between About and the list, and applyFocusStyle recolours both. Command 21 opens a screen
 * depending on focus, and a dictionary error schedules run to leave for another screen.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

import lib.dict.core.Dictionary;
import lib.dict.core.DictionaryException;
import lib.gui.core.Component;
import lib.gui.core.Font;
import lib.gui.core.KeyHandler;
import lib.gui.core.Label;
import lib.gui.core.MenuBar;
import lib.gui.core.Screen;
import lib.gui.core.WordList;
import lib.gui.core.WordListModel;
import lib.gui.event.Action;
import lib.gui.event.ActionHandler;

public final class TranslateScreen
        extends Screen
        implements WordListModel, ActionHandler, KeyHandler, Runnable {

    private AppController controller;
    private MenuBar menuBar;
    /**
     * Holds either aboutItem or pageView; key handling, commands and styling all branch on it.
     */
    private Component focused;
    private WordList pageView;
    /**
     * Slot i belongs to the dictionary whose id is in cachedKeys[i], and its array is sized to
     * that dictionary's word count when the slot is claimed.
     */
    private String[][] cachedStrings = new String[2][];
    /**
     * A key of 0 marks a free slot. Only two dictionaries get a cache; any further one is read
     * from the dictionary on every getWordAt call.
     */
    private int[] cachedKeys = new int[2];
    private AboutItem aboutItem;
    private InfoField infoField;

    /**
     * While About has focus, only FIRE and DOWN are handled here. UP on list row 0 moves focus
     * up to About. Every other key goes to the list.
     */
    public final boolean onKeyPressed(int keyCode, int gameAction) {
        if (focused == aboutItem) {
            if (gameAction == Canvas.FIRE) {
                controller.showScreen(16);
                return true;
            }

            if (gameAction == Canvas.DOWN) {
                focused = pageView;
                // Entering the list always selects the first row.
                pageView.setSelection(0);
                applyFocusStyle();
                return true;
            }
        } else if (gameAction == Canvas.UP && pageView.getSelectedIndex() == 0) {
            focused = aboutItem;
            applyFocusStyle();
            return true;
        }

        return pageView.onKeyPressed(keyCode, gameAction);
    }

    public final boolean onKeyReleased(int keyCode, int gameAction) {
        return pageView.onKeyReleased(keyCode, gameAction);
    }

    public final boolean onKeyRepeated(int keyCode, int gameAction) {
        return pageView.onKeyRepeated(keyCode, gameAction);
    }

    public TranslateScreen(AppController controller) {
        super(AppController.getCanvas());
        // Stays hidden until updateView fills in the content.
        setVisible(false);

        this.controller = controller;

        menuBar = new MenuBar(this, 36);
        menuBar.setListener(controller);
        menuBar.setMode((byte) -2);
        DisplayManager.style(menuBar);

        Font font = Font.get(SlovoEd.bodyFontSize, false, false, false);

        Label infoLabel = new Label(this, 0, 0, getWidth(), 10, Strings.get("shdd.info"));
        Component infoWidget = infoLabel;
        DisplayManager.styleTitle(infoLabel);

        // Integer division: a 240-pixel-wide screen gives a margin of 7.
        int margin = SlovoEd.screenWidth / 34;

        aboutItem = new AboutItem(this, margin, infoWidget.getY() + infoWidget.getHeight() + 10, getWidth() - margin * 2, 10, Strings.get("shdd.about"));
        AboutItem aboutRef = aboutItem;
        // aboutLabel and aboutRef are the same object as aboutItem, so later calls here override
        // earlier ones: the font ends up non-bold and the border colour -1, and applyFocusStyle
        // resets the colours again.
        Label aboutLabel = aboutRef;
        DisplayManager.style(aboutItem);
        aboutLabel.setTextColor(0xffffff);
        aboutLabel.setFont(Font.get(SlovoEd.bodyFontSize, true, false, false));
        aboutLabel.setBackgroundColor(DisplayManager.ACCENT_COLOR);
        aboutLabel.setBorderColor(DisplayManager.SEPARATOR_COLOR);
        aboutRef.setFont(Font.get(SlovoEd.bodyFontSize, false, false, false));
        aboutRef.setPadding(SlovoEd.screenWidth / 34);
        aboutRef.setWrapping(false);
        aboutRef.setBorderColor(-1);
        aboutRef.setCornerRadius(SlovoEd.screenWidth / 30);

        // The height of 10 is only an initial value; updateView resizes the field to its measured
        // text height.
        infoField = new InfoField(this, margin + 10, aboutItem.getY() + aboutItem.getHeight() + 15, getWidth() - margin * 2, 10, "");
        DisplayManager.style(infoField);

        // Initial list height; updateView recomputes both the list's position and its height from
        // the info field.
        int pageHeight = getHeight() - menuBar.getBarHeight() - infoWidget.getY() - infoWidget.getHeight();

        pageView = new WordList(this, 0, infoField.getY() + infoField.getTextHeight(), getWidth(), pageHeight, this, 0, 0);
        pageView.setModel(this);
        DisplayManager.style(pageView);
        // Row gap is 20% of the body font height: a 15-pixel font gives 3 after truncation.
        pageView.setLineSpacing((int) (font.getHeight() * 0.2));
        pageView.setSeparatorColor(DisplayManager.SEPARATOR_COLOR);
    }

    public final void onSelect(Action event) {
        // The event is cast to ViewBinder, so any other Action type here throws
        // ClassCastException.
        ViewBinder.show((ViewBinder) event, menuBar);
    }

    /**
     * The reverse dictionary is used when the saved language pair differs from this header's
     * direction. getWordAt repeats the same choice, so both see the same word list.
     */
    public final void updateView() {
        Dictionary dictionary = controller.getMidlet().getDictionary();

        int sourceId = dictionary.getHeader().getSourceLanguage();
        int targetId = dictionary.getHeader().getTargetLanguage();
        LangPair pair = new LangPair(sourceId, targetId);

        // The header's language ids are compared with the saved direction through LangPair.equals,
        // side by side.
        if (!AppState.getDirection().equals(pair)) {
            dictionary = dictionary.getReverse();
        }

        String text = "";
        if (text.length() > 0) {
            infoField.setText(text);
        } else {
            infoField.setText(StringFormatter.describe(dictionary.getHeader()));
        }

        // Only the height changes, to fit the text just set.
        infoField.setBounds(infoField.getX(), infoField.getY(), infoField.getWidth(), infoField.getTextHeight());

        // The list starts 5 pixels under the info text and fills the rest above the menu bar:
        // height 320, bar 40, field y 60 and text height 48 give 320 - 40 - 113 = 167.
        int listHeight = getHeight() - menuBar.getBarHeight() - (infoField.getY() + infoField.getTextHeight() + 5);

        // An empty dictionary gives the range 0 to -1.
        pageView.setRange(0, dictionary.getWordCount() - 1);
        pageView.setBounds(0, infoField.getY() + infoField.getTextHeight() + 5, getWidth(), listHeight);
        pageView.setSelection(0);
        menuBar.refresh();
        // Every refresh puts focus back on About, and applyFocusStyle then dims the list.
        focused = aboutItem;

        applyFocusStyle();
        setVisible(true);
        invalidate();
    }

    public final boolean onCommand(Action event) {
        // Hidden before the id is checked, whatever the command.
        setVisible(false);

        int commandId = event.getId();
        if (commandId == 21) {
            if (focused == aboutItem) {
                controller.showScreen(16);
                return false;
            }

            // The selected row and search mode are saved in AppState before switching screens.
            AppState.setSelectedIndex(pageView.getSelectedIndex());
            AppState.setSearchMode(2);
            AppController.getCanvas().refresh();
            controller.showScreen(17);
            return false;
        }

        // Any other id returns true.
        return true;
    }

    public final String getWordAt(int line) {
        Dictionary dictionary = controller.getMidlet().getDictionary();

        int sourceId = dictionary.getHeader().getSourceLanguage();
        int targetId = dictionary.getHeader().getTargetLanguage();
        LangPair pair = new LangPair(sourceId, targetId);

        if (!AppState.getDirection().equals(pair)) {
            dictionary = dictionary.getReverse();
        }

        String result = "";

        try {
            int key = dictionary.getHeader().getId();
            String[] row = null;

            // find this dictionary's cache slot, or claim a free one
            for (int i = 0; i < cachedKeys.length; i++) {
                if (cachedKeys[i] == 0) {
                    cachedKeys[i] = key;
                    cachedStrings[i] = new String[dictionary.getWordCount()];
                    row = cachedStrings[i];
                    break;
                }

                if (cachedKeys[i] == key) {
                    row = cachedStrings[i];
                    break;
                }
            }

            // Lines at or beyond the cached array's length, or dictionaries without a slot, skip
            // the cache and return the raw word without cleaning.
            if (row != null && row.length > line) {
                if (row[line] == null) {
                    String text = dictionary.getWord(line);

                    // Drops a leading byte order mark, U+FEFF.
                    if (text.startsWith(String.valueOf('\ufeff'))) {
                        text = text.substring(1);
                    }

                    if (text.length() > 0) {
                        // Only one suffix is removed: "word/0" becomes "word" and "word/" becomes
                        // "word".
                        if (text.endsWith("/0")) {
                            text = text.substring(0, text.length() - 2);
                        } else if (text.endsWith("/")) {
                            text = text.substring(0, text.length() - 1);
                        }
                    }

                    row[line] = text;
                }

                return row[line];
            }

            return dictionary.getWord(line);
        } catch (OutOfMemoryError oom) {
            // After running out of memory, the font cache is released, a collection is requested
            // and the thread waits a second; the row entry stays null, so the next call retries,
            // and this call returns "".
            Font.releaseCache();
            Runtime.getRuntime().gc();

            try {
                Thread.sleep(1000L);
            } catch (InterruptedException ex) {
            }
        } catch (DictionaryException ex) {
            ex.printStackTrace();
            // run is queued on the canvas and switches to screen 15; this call returns "".
            AppController.getCanvas().runLater(this);
        }

        return result;
    }

    public final void showWord(int index) {
    }

    public final void openSelected() {
        // The target screen is looked up through the controller from id 21, not passed directly.
        controller.showScreen(controller.resolveScreen(21));
    }

    public final void run() {
        controller.showScreen(15);
    }

    public final boolean isEnabled(int index) {
        return true;
    }

    private void applyFocusStyle() {
        // With About focused it takes the accent colours and the list is dimmed; otherwise the
        // list is undimmed and About goes back to background colours with a separator border.
        if (focused == aboutItem) {
            aboutItem.setBackgroundColor(DisplayManager.ACCENT_COLOR);
            aboutItem.setTextColor(0xffffff);
            aboutItem.setBorderColor(-1);
            pageView.setDimmed(true);
        } else {
            pageView.setDimmed(false);
            aboutItem.setBackgroundColor(DisplayManager.BACKGROUND_COLOR);
            aboutItem.setTextColor(0);
            aboutItem.setBorderColor(DisplayManager.SEPARATOR_COLOR);
        }

        invalidate();
    }
}
