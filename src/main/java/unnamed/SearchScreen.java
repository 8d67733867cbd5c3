/*
 * Search screen where the user types a headword and the word list jumps to the nearest dictionary
 * entry. The constructor builds the logo, direction label, text field, suggestion bar, toolbar and
 * word list once; refreshView must run each time the screen is shown, because it syncs the
 * dictionary direction with AppState, picks which toolbar commands appear and sets the final
 * layout. Typing, a native text box or a dictionary change all lead to updateSuggestions, which
 * moves the list selection. onCommand writes the query back to AppState and hides the screen, and
 * a failed word read is routed through run to an error screen.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import lib.dict.core.Dictionary;
import lib.dict.core.DictionaryException;
import lib.dict.core.IndexException;
import lib.dict.core.ReadException;
import lib.dict.core.TextUtil;
import lib.gui.core.Font;
import lib.gui.core.ImageView;
import lib.gui.core.Label;
import lib.gui.core.MenuBar;
import lib.gui.core.Registration;
import lib.gui.core.Screen;
import lib.gui.core.SuggestionBar;
import lib.gui.core.SuggestionListener;
import lib.gui.core.TextField;
import lib.gui.core.TextFieldListener;
import lib.gui.core.WordList;
import lib.gui.core.WordListModel;
import lib.gui.event.Action;
import lib.gui.event.ActionHandler;

/**
 * The screen serves as its own word list model, text field listener, suggestion listener and
 * native text box listener, so the widgets call back into the methods below.
 */
public final class SearchScreen
		extends Screen
		implements TextFieldListener, WordListModel, SuggestionListener, ActionHandler, Runnable, CommandListener {

	public final void onSelect(Action event) {
		ViewBinder.show((ViewBinder) event, toolbar);
	}

	/**
	 * Called before the screen is shown; it needs the dictionary opened by SlovoEd, since every
	 * step reads its header.
	 */
	public final void refreshView() {
		// On the first visit no direction is stored yet, so the open dictionary's source and
		// target languages become the stored direction.
		if (!AppState.hasDirection()) {
			LangPair direction = new LangPair(
					dictionary.getHeader().getSourceLanguage(),
					dictionary.getHeader().getTargetLanguage());
			AppState.setDirection(direction);
			AppState.setHasDirection(true);
		}
		LangPair openDirection = new LangPair(
				dictionary.getHeader().getSourceLanguage(),
				dictionary.getHeader().getTargetLanguage());
		// If the stored direction differs from the open dictionary, the reverse dictionary is used
		// when one exists; otherwise the stored direction is overwritten so both agree again.
		if (!AppState.getDirection().equals(openDirection)) {
			if (dictionary.getReverse() != null) {
				dictionary = dictionary.getReverse();
			} else {
				AppState.setDirection(openDirection);
			}
		}

		// The list covers every word index, 0 to count - 1; a dictionary with no words gives the
		// range 0 to -1.
		wordList.setRange(0, dictionary.getHeader().getWordCount() - 1);
		controller.getCommand(12);
		ViewBinder binder;
		binder = controller.getCommand(47);
		if (binder != null) {
			ViewBinder.hide(binder, toolbar);
		}
		binder = controller.getCommand(37);
		ViewBinder.hide(binder, toolbar);
		// Command 37 is hidden first and shown only while Pending.count() is above zero.
		if (Pending.count() > 0) {
			ViewBinder.show(binder, toolbar);
		}
		binder = controller.getCommand(38);
		ViewBinder translateCommand = controller.getCommand(3);
		translateCommand.priority = 49;
		ViewBinder aboutCommand = controller.getCommand(1);
		ViewBinder.hide(binder, toolbar);
		ViewBinder.hide(aboutCommand, toolbar);
		// Exactly one of command 38 and the about command is shown: 38 when the dictionary has
		// info entries, the about command when it has none.
		if (dictionary.getInfoCount() > 0) {
			ViewBinder.show(binder, toolbar);
		} else {
			ViewBinder.show(aboutCommand, toolbar);
		}
		binder = controller.getCommand(14);
		ViewBinder.hide(binder, toolbar);
		// Command 14 appears only when AppState is not restricted.
		if (!AppState.isRestricted()) {
			ViewBinder.show(binder, toolbar);
		}
		searchField.setText(AppState.getWord());
		searchField.setCursorVisible(true);
		// The field starts out of edit mode with the cursor shown and the input limit of
		// maxInputLength characters.
		searchField.setEditing(false);
		searchField.setMaxLength(maxInputLength);
		updateSuggestions();
		headerLabel.setText(AppState.getDirection().getDisplayName());
		// The label is made 10% wider than its text and aligned to the right edge: text 50 pixels
		// wide gives a 55-pixel label at x = width - 55.
		int labelWidth = headerLabel.getStyle().getFont().stringWidth(headerLabel.getText());
		labelWidth = (int) (labelWidth * 1.1D);
		headerLabel.setBounds(width - labelWidth, 0, labelWidth, headerLabel.getHeight());
		logo.setPosition((getWidth() - logo.getWidth()) / 2, 0);
		// The logo is centred, but if its right edge reaches the label it is moved left so it ends
		// just where the label starts.
		if (logo.getX() + logo.getWidth() >= headerLabel.getX()) {
			logo.setPosition(headerLabel.getX() - logo.getWidth(), logo.getY());
		}
		suggestionList.setAlphabet(AppState.getDirection().getSource().getCharMap());
		boolean showSuggestions = AppState.isSuggestionsEnabled();
		suggestionList.setHidden(!showSuggestions);
		// The word list fills the space between the text field and the toolbar: height 320, field
		// at y 40 and 28 tall, toolbar bar 30 gives 320 - 40 - 28 - 30 - 1 = 221, or 181 after a
		// 40-pixel suggestion bar, with the list placed at y 69.
		int listHeight = getHeight() - searchField.getY() - searchField.getHeight() - toolbar.getBarHeight() - 1;
		if (showSuggestions) {
			listHeight -= suggestionList.getPreferredHeight();
		}
		wordList.setBounds(0, searchField.getY() + searchField.getHeight() + 1, getWidth(), listHeight);
		AppController.getCanvas().refresh();
		relayout();
		this.setVisible(true);
		repaint();
	}

	/**
	 * Every command first ends editing and commits the typed text to AppState, so the query
	 * survives whichever screen comes next.
	 */
	public final boolean onCommand(Action event) {
		int code = event.getId();
		searchField.setEditing(false);
		searchField.setCursorVisible(false);
		AppState.setWord(queryBuffer.toString());
		AppState.commitQuery();
		// Command 3 also records the selected list index, sets search mode 1 and stores the
		// direction before the canvas applies the change; command 38 stores only the direction.
		if (code == 3) {
			AppState.setSelectedIndex(wordList.getSelectedIndex());
			AppState.setSearchMode(1);
			AppState.storeDirection(AppState.getDirection());
			AppController.getCanvas().applyChanges();
		} else if (code == 38) {
			AppState.storeDirection(AppState.getDirection());
		}
		// The screen always clears focus and hides itself and reports the command as handled.
		setFocus(null);
		this.setVisible(false);
		return true;
	}

	/**
	 * Finds the dictionary entry closest to the typed text and selects it in the word list.
	 */
	private void updateSuggestions() {
		// The array is one longer than the text, so its last char keeps Java's default value 0 and
		// ends the search key: "ca" becomes {'c', 'a', 0}.
		char match[] = new char[queryBuffer.length() + 1];
		queryBuffer.getChars(0, queryBuffer.length(), match, 0);
		try {
			int index = dictionary.findIndex(match);
			char entry[] = dictionary.getWordChars(index, 0);
			// The inner search runs only when the entry found shares the typed prefix; otherwise
			// that nearest entry is selected as is.
			if (dictionary.comparePrefix(entry, match) == 0) {
				// among the entries sharing the typed prefix, prefer an exact match
				int first = index;
				boolean found = false;
				// Walks forward through entries that share the prefix looking for an exact match:
				// for "ca" with entries "ca", "cab" it stops at once, and for entries "cab",
				// "cable" it runs past them and falls back to the first, "cab".
				while (true) {
					if (0 == TextUtil.compare(entry, match)) {
						found = true;
					} else {
						index++;
						if (index < dictionary.getHeader().getWordCount()) {
							entry = dictionary.getWordChars(index, 0);
							if (dictionary.comparePrefix(entry, match) == 0) {
								continue;
							}
						}
					}
					// Reached when an exact match is found or when the walk leaves the prefix or
					// the word range; only the first case keeps the advanced index.
					if (!found) {
						index = first;
					}
					break;
				}
			}
			// On a dictionary or index error the selection is left unchanged, but the list is
			// still repainted.
			wordList.setSelection(index);
		}
		catch (DictionaryException e) {
			e.printStackTrace();
		}
		catch (IndexException e) {
			e.printStackTrace();
		}
		wordList.repaint();
	}

	public final void onDictionaryChanged() {
		updateSuggestions();
	}

	public final void onCharTyped(char c) {
	}

	public final void onFocus() {
	}

	private AppController controller;
	private boolean toolbarWasOpen = false;
	private MenuBar toolbar;
	private ImageView logo;
	private TextField searchField;
	private Label headerLabel;
	private StringBuffer queryBuffer;
	private SuggestionBar suggestionList;
	private WordList wordList;
	private Dictionary dictionary;

	/**
	 * Builds all widgets in order, since each position depends on the ones placed before: logo,
	 * label, toolbar, text field, suggestion bar, word list.
	 */
	public SearchScreen(AppController ctrl) {
		super(AppController.getCanvas());
		setVisible(false);
		controller = ctrl;
		dictionary = ctrl.getMidlet().getDictionary();
		logo = new ImageView(this);

		try {
			// If the configured logo path fails to load, the bundled "/logo.png" is tried, and a
			// second failure is only printed.
			logo.loadImage(SlovoEd.logoPath);
		} catch (IOException e) {
			try {
				logo.loadImage("/logo.png");
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		// The logo box is 4 pixels taller than the image, which leaves a gap above the text field
		// placed under it.
		logo.setBounds((getWidth() - logo.getWidth()) / 2, 0, logo.getWidth(), logo.getHeight() + 4);

		headerLabel = new Label(this, 0, 0, 0, 0, "");
		Label label = headerLabel;
		label.setBorderColor(0xffffff);
		label.setBackgroundColor(0xffffff);
		label.setTextColor(0x000000);
		label.setFont(Font.get(SlovoEd.smallFontSize, true, false, false));
		// Before a direction is known the label is sized to fit the sample text "Www-Www" plus
		// 10%, and is as tall as the logo or the font, whichever is larger.
		int labelWidth = (int) (headerLabel.getStyle().getFont().stringWidth("Www-Www") * 1.1D);
		headerLabel.setBounds(
				width - labelWidth, 0, labelWidth,
				Math.max(logo.getHeight(), headerLabel.getStyle().getFont().getHeight()));

		// When the centred logo would overlap the label it moves to the left edge instead.
		if (logo.getX() + logo.getWidth() >= headerLabel.getX()) {
			logo.setPosition(0, logo.getY());
		}

		toolbar = new MenuBar(this, 0x24);
		toolbar.setListener(controller);
		toolbar.setMode((byte) -2);
		DisplayManager.style(toolbar);

		// The field starts below whichever is lower, the logo or the label.
		int searchFieldY = Math.max(logo.getY() + logo.getHeight(), headerLabel.getY() + headerLabel.getHeight());
		searchField = new TextField(this,
				3, searchFieldY, getWidth() - 6, 28, "");
		// The query is read through this buffer by onCommand, updateSuggestions and openSearchBox.
		queryBuffer = searchField.getBuffer();
		searchField.setCursorVisible(true);
		searchField.setListener(this);

		TextField field = searchField;
		field.setBordered(true);
		field.setLineSpacing(1.4D);
		field.setFont(Font.get(SlovoEd.hintFontSize, true, false, false));
		// Spacing scales with screen width: at 240 pixels the top margin and padding are 240 / 120
		// = 2 and the left margin 240 / 20 = 12.
		field.setMarginTop(SlovoEd.screenWidth / 120);
		field.setMarginLeft(SlovoEd.screenWidth / 20);
		field.setPadding(SlovoEd.screenWidth / 120);
		field.setBackgroundColor(0xffffff);
		field.setBorderColor(0xb5b5b5);
		field.setTextColor(0x000000);
		field.setCursorColor(0x95e0);
		field.setSelectionColor(0x95e0);
		field.setSelectionTextColor(0xffffff);
		field.setHintColor(0x000000);
		field.setHighlightTextColor(0xffffff);

		suggestionList = new SuggestionBar(
				this, 0, 0, getWidth(), 10);
		suggestionList.setMode((byte) -1);
		suggestionList.setTarget(searchField);
		suggestionList.setListener(this);
		SuggestionBar list = suggestionList;
		list.setWrap(true);
		list.setLineSpacing(1.4D);
		list.setFont(Font.get(SlovoEd.bodyFontSize, false, false, false));
		list.setMarginLeft(SlovoEd.screenWidth / 20);
		list.setMarginTop(SlovoEd.screenWidth / 60);
		list.setPaddingLeft(SlovoEd.screenWidth / 120);
		list.setPaddingRight(SlovoEd.screenWidth / 120);
		list.setBorderWidth(1);
		list.setSeparatorWidth(1);
		list.setItemSpacing(SlovoEd.screenWidth / 60);
		list.setRowSpacing(SlovoEd.screenWidth / 60);
		list.setBorderColor(0x95e0);
		list.setSeparatorColor(0x95e0);
		list.setSelectionColor(0x95e0);
		list.setBackgroundColor(0xb5b5b5);
		list.setItemColor(0xffffff);
		list.setTextColor(0x000000);
		list.setSelectionTextColor(0xffffff);
		list.setHighlightTextColor(0xffffff);
		// The suggestion bar sits at the bottom, just above the toolbar, at its preferred size.
		int suggestionListY = getHeight() - toolbar.getBarHeight() - suggestionList.getPreferredHeight();
		suggestionList.setBounds(suggestionList.getX(), suggestionListY, suggestionList.getPreferredWidth(), suggestionList.getPreferredHeight());
		// The word list gets real bounds only in refreshView.
		wordList = new WordList(this, 0, 0, 10, 10, this, 0, 0);
		wordList.setModel(this);
		DisplayManager.style(wordList);
	}

	/**
	 * Unless the application is registered or in trial, any key opens screen 40 and nothing else
	 * happens.
	 */
	public final boolean onKeyPressed(int key, int gameAction) {
		if (!Registration.isRegistered() && !Registration.isTrial()) {
			controller.showScreen(40);
			return true;
		}
		// the hidden key sequence opens the same screen
		if (triggerSequence[triggerIndex] == key) {
			// Each matching key advances through the sequence; after all five keys the index
			// resets and screen 40 opens, and any other key resets it to 0.
			triggerIndex++;
			if (triggerIndex == triggerSequence.length) {
				triggerIndex = 0;
				controller.showScreen(40);
				return true;
			}
		} else {
			triggerIndex = 0;
		}

		// Keys pass along the chain toolbar, suggestion bar, word list, and each widget is asked
		// only when the one before returned true.
		boolean passOn = toolbar.onKeyPressed(key, gameAction);
		if (passOn) {
			passOn = suggestionList.onKeyPressed(key, gameAction);
			if (passOn) {
				passOn = wordList.onKeyPressed(key, gameAction);
			}
		} else if (toolbar.isOpen() != toolbarWasOpen) {
			// When the toolbar has taken the key and its open state changed, the field cursor
			// follows it: opening always hides the cursor, closing shows it again only while the
			// screen is visible.
			toolbarWasOpen = toolbar.isOpen();
			if ((!toolbarWasOpen && isVisible()) || toolbarWasOpen) {
				searchField.setCursorVisible(!toolbarWasOpen);
			}
		}
		return passOn;
	}

	/**
	 * Key releases follow the same chain as key presses, without the registration check.
	 */
	public final boolean onKeyReleased(int key, int gameAction) {
		boolean passOn = toolbar.onKeyReleased(key, gameAction);
		if (passOn) {
			passOn = suggestionList.onKeyReleased(key, gameAction);
			if (passOn) {
				passOn = wordList.onKeyReleased(key, gameAction);
			}
		}
		return passOn;
	}

	public final boolean onKeyRepeated(int key, int gameAction) {
		boolean passOn = toolbar.onKeyRepeated(key, gameAction);
		if (passOn) {
			passOn = suggestionList.onKeyRepeated(key, gameAction);
			if (passOn) {
				passOn = wordList.onKeyRepeated(key, gameAction);
			}
		}
		return passOn;
	}

	/**
	 * On a read failure an error handler is scheduled on the canvas and an empty string is
	 * returned, so the list can still draw.
	 */
	public final String getWordAt(int index) {
		try {
			return dictionary.getWord(index, 0);
		} catch (ReadException e) {
			AppController.getCanvas().runLater(this);
			return "";
		}
	}

	/**
	 * Puts the word at the given index into the field, marked as selected.
	 */
	public final void showWord(int index) {
		searchField.setText(getWordAt(index));
		searchField.setSelected(true);
		searchField.repaint();
	}

	private int maxInputLength = 100;
	/**
	 * Five keys, matched one at a time by triggerIndex in onKeyPressed.
	 */
	private final char triggerSequence[] = new char[]{'*', '3', '0', '2', '#'};
	private int triggerIndex;

	public final void openSelected() {
		controller.showScreen(3);
	}

	/**
	 * Opens the platform's text input with the current query, limited to maxInputLength characters
	 * and with a single OK command.
	 */
	public final void openSearchBox() {
		try {
			TextBox inputBox = new TextBox(
					"", queryBuffer.toString(), maxInputLength, 0);
			inputBox.addCommand(new Command(Strings.get("shdd.ok"), Command.OK, 0));
			inputBox.setCommandListener(this);
			controller.getDisplay().setCurrent(inputBox);
		} catch (Exception e) {
		}
	}

	/**
	 * Handles the OK from the native text box: the text is lowercased, put into the field, matched
	 * in the word list, and the full-screen canvas is shown again.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		try {
			TextBox inputBox = (TextBox) displayable;
			String text = inputBox.getString();
			text = text.toLowerCase();
			searchField.setText(text);
			updateSuggestions();
			AppController.getCanvas().activate();
			AppController.getCanvas().setFullScreen(true);
			AppController.getCanvas().refresh();
		}
		catch (Exception e) {
		}
	}

	/**
	 * Runs on the canvas after getWordAt fails: the saved dictionary source is reset to 0 with an
	 * empty folder and saved, and screen 16 shows the error text.
	 */
	public final void run() {
		AppState.setPrcSource(0);
		AppState.setPrcFolder("");
		AppState.save();
		AppState.setErrorMessage(Strings.get("shdd.error.cant_init_downloaded_prc"));
		AppState.setErrorTitle(Strings.get("shdd.error"));
		controller.showScreen(16);
	}
}
