/*
 * Shows a help page inside the controller's shared text view, under a title label and above a menu
 * bar. showHelp builds the title and text content on first use and may swap the dictionary for its
 * reverse. It then fills the help template with localized menu names and rebinds the text view's
 * document, key handler, bounds and listener to this screen. Key events on the screen go straight
 * to that text view, and any menu command hides the screen and detaches the document.
 */
package unnamed;

import lib.gui.core.Label;
import lib.gui.core.MenuBar;
import lib.gui.core.Screen;
import lib.gui.event.Action;
import lib.gui.event.ActionHandler;
import lib.dict.core.Dictionary;

// Help screen: shows the help text with the menu item names filled in.

public final class HelpScreen extends Screen implements ActionHandler, TextListener {
    
    /**
     * Controller whose shared textView this screen borrows; it also receives the menu bar's
     * events.
     */
    private AppController owner;
    private MenuBar menuBar;
    private Label titleLabel;
    private TextContent helpText;
    /**
     * Starts as the application's dictionary; showHelp may replace it with its reverse, and the
     * replacement stays for later calls.
     */
    private Dictionary dictionary;
    
    /**
     * Forwards to the shared text view, which returns false when it used the key; the result is
     * passed back unchanged.
     */
    public final boolean onKeyPressed(int keyCode, int gameAction) {
        return this.owner.textView.onKeyPressed(keyCode, gameAction);
    }
    
    public final boolean onKeyRepeated(int keyCode, int gameAction) {
        return this.owner.textView.onKeyRepeated(keyCode, gameAction);
    }
    
    public final boolean onKeyReleased(int keyCode, int gameAction) {
        return this.owner.textView.onKeyReleased(keyCode, gameAction);
    }
    
    /**
     * The screen starts hidden and only showHelp makes it visible. Menu bar events go to the
     * controller, not to this screen.
     */
    public HelpScreen(AppController app) {
        super(AppController.getCanvas());
        setVisible(false);
        this.owner = app;
        this.dictionary = app.getMidlet().getDictionary();
        this.menuBar = new MenuBar(this, 36);
        this.menuBar.setListener(app);
        this.menuBar.setMode((byte) -2);
        DisplayManager.style(this.menuBar);
    }
    
    /**
     * Only ViewBinder actions are handled; any other selection is ignored.
     */
    public final void onSelect(Action command) {
        if (command instanceof ViewBinder) {
            ViewBinder.show((ViewBinder) command, this.menuBar);
        }
    }
    
    public final void showHelp() {
        String infoName;
        // The label and text content are built once and reused by later calls, which is why
        // helpText is cleared below before new text is added.
        if (null == this.titleLabel) {
            this.titleLabel = new Label(
                    this, 0, 0, this.width, 10, Strings.get("shdd.help"));
            DisplayManager.styleTitle(this.titleLabel);
            this.helpText = new TextContent();
        }
        int sourceId = this.dictionary.getHeader().getSourceLanguage();
        int targetId = this.dictionary.getHeader().getTargetLanguage();
        LangPair pair = new LangPair(sourceId, targetId);
        // When the current dictionary's direction differs from the saved one, its alternate, if
        // it has one, is used instead.
        if (!AppState.getDirection().equals(pair) && this.dictionary.getReverse() != null) {
            this.dictionary = this.dictionary.getReverse();
        }
        if (this.dictionary.getInfoCount() > 0) {
            infoName = Strings.get("shdd.info");
        } else {
            infoName = Strings.get("shdd.about");
        }
        String directionText = Strings.get("shdd.help.change.direction");
        directionText = Strings.format(directionText,
                new String[]{Strings.get("shdd.directions")});
        // The placeholder still receives a value, an empty string, so the other eight names keep
        // their positions in the template.
        if (!SlovoEd.canSwitchDirection() && this.dictionary.getReverse() == null) {
            directionText = "";
        }
        this.helpText.clear();
        this.helpText.addMessage(
                Strings.format(Strings.get("shdd.help1.text"),
                new String[]{
            Strings.get("shdd.translate"),
            directionText,
            Strings.get("shdd.history"),
            Strings.get("shdd.settings"),
            Strings.get("shdd.registration"),
            Strings.get("IDS_MENU_CHECK_UPDATES"),
            infoName,
            Strings.get("shdd.help"),
            Strings.get("shdd.exit")
        }),
                (byte) 0, false, false, 0, false, false, false, false,
                null, true);
        // Detaching first means setBounds below does not lay out whatever document the view held
        // before, since it only lays out when a document is set.
        this.owner.textView.setDocument(null);
        this.owner.textView.setKeyHandler(this);
        // The view fills the space between the title's bottom edge and the menu bar: screen height
        // 320, bar height 30 and a title at 0 with height 10 give top 10 and height 280.
        this.owner.textView.setBounds(
                0,
                this.titleLabel.getY() + this.titleLabel.getHeight(),
                this.getWidth(),
                this.getHeight() - this.menuBar.getBarHeight() - this.titleLabel.getY() - this.titleLabel.getHeight());
        this.owner.textView.setListener(this);
        // Set after the bounds so the layout uses this screen's width and height.
        this.owner.textView.setDocument(this.helpText);
        this.menuBar.activate();
        this.setVisible(true);
        this.repaint();
    }
    
    /**
     * Any menu command closes the help page and detaches the document so the shared view no longer
     * holds the help text; true is returned.
     */
    public final boolean onCommand(Action command) {
        setVisible(false);
        this.owner.textView.setDocument(null);
        return true;
    }
    
    /**
     * Link activation and caret changes in the help text are ignored.
     */
    public final void onText(String link) {
    }
    
    public final void onStateChanged(boolean visible, String link) {
    }
}
