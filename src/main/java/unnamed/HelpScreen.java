package unnamed;

import lib.gui.core.KeyHandler;
import lib.gui.core.Label;
import lib.gui.core.MenuBar;
import lib.gui.core.Screen;
import lib.gui.event.Action;
import lib.gui.event.ActionHandler;
import lib.dict.core.Dictionary;

// Help screen: shows the help text with the menu item names filled in.

public final class HelpScreen extends Screen implements ActionHandler, TextListener {
    
    private AppController owner;
    private MenuBar form;
    private Label helpPanel;
    private TextContent helpText;
    private Dictionary settings;
    
    public final boolean onKeyPressed(int KeyCode, int shift) {
        return this.owner.textView.onKeyPressed(KeyCode, shift);
    }
    
    public final boolean onKeyRepeated(int KeyCode, int shift) {
        return this.owner.textView.onKeyRepeated(KeyCode, shift);
    }
    
    public final boolean onKeyReleased(int KeyCode, int shift) {
        return this.owner.textView.onKeyReleased(KeyCode, shift);
    }
    
    /**
     * Starts hidden; showHelp fills in the text and makes it visible. Keys go to the owner's
     * shared text view.
     */
    public HelpScreen(AppController app) {
        super(AppController.getCanvas());
        setVisible(false);
        this.owner = app;
        this.settings = app.getMidlet().getDictionary();
        this.form = new MenuBar(this, 36);
        this.form.setListener(app);
        this.form.setMode((byte) -2);
        DisplayManager.add(this.form);
    }
    
    public final void onSelect(Action command) {
        if (command instanceof ViewBinder) {
            ViewBinder.show((ViewBinder) command, this.form);
        }
    }
    
    public final void showHelp() {
        String temp;
        if (null == this.helpPanel) {
            this.helpPanel = new Label(
                    this, 0, 0, this.width, 10, Strings.get("shdd.help"));
            DisplayManager.addTitle(this.helpPanel);
            this.helpText = new TextContent();
        }
        int width = this.settings.getHeader().getSourceLanguage();
        int height = this.settings.getHeader().getTargetLanguage();
        LangPair dimensions = new LangPair(width, height);
        // When the current dictionary's size differs from the preferred size, its alternate, if
        // it has one, is used instead.
        if (!AppState.getPosition().equals(dimensions) && this.settings.getReverse() != null) {
            this.settings = (Dictionary) this.settings.getReverse();
        }
        if (this.settings.getLinkedCount() > 0) {
            temp = Strings.get("shdd.info");
        } else {
            temp = Strings.get("shdd.about");
        }
        Object temp2 = Strings.get("shdd.help.change.direction");
        temp2 = Strings.format((String) temp2,
                new String[]{Strings.get("shdd.directions")});
        // The sentence about changing direction is left out when the direction cannot be switched
        // and there is no alternate dictionary.
        if (!SlovoEd.canSwitchDirection() && this.settings.getReverse() == null) {
            temp2 = "";
        }
        this.helpText.clear();
        this.helpText.setMessage(
                Strings.format(Strings.get("shdd.help1.text"),
                new String[]{
            Strings.get("shdd.translate"),
            (String) temp2,
            Strings.get("shdd.history"),
            Strings.get("shdd.settings"),
            Strings.get("shdd.registration"),
            Strings.get("IDS_MENU_CHECK_UPDATES"),
            temp,
            Strings.get("shdd.help"),
            Strings.get("shdd.exit")
        }),
                (byte) 0, false, false, 0, false, false, false, false,
                null, true);
        // Clears the shared view first, so the layout done by setBounds does not run on the text
        // of the screen that used the view before.
        this.owner.textView.setDocument((HtmlTextParser) null);
        this.owner.textView.setKeyHandler((KeyHandler) this);
        // The text fills the space between the title and the form's command panel.
        this.owner.textView.setBounds(
                0,
                this.helpPanel.getY() + this.helpPanel.getHeight(),
                this.getWidth(),
                this.getHeight() - this.form.getBarHeight() - this.helpPanel.getY() - this.helpPanel.getHeight());
        this.owner.textView.setListener((TextListener) this);
        this.owner.textView.setDocument(this.helpText);
        this.form.activate();
        this.setVisible(true);
        this.repaint();
    }
    
    public final boolean onCommand(Action command) {
        setVisible(false);
        // Releases the shared view's document so its keys and focus do not act on hidden help
        // text.
        this.owner.textView.setDocument((HtmlTextParser) null);
        return true;
    }
    
    public final void onText(String s) {
    }
    
    public final void onStateChanged(boolean b, String s) {
    }
}
