/*
 * Shows a titled message by borrowing the application's shared text view. show rebinds that view
 * to this screen, fills a private TextContent with the message as a single word, and sizes the
 * view to fill the space between the title label and the menu bar. A command hides the screen and
 * detaches the document. Key events all go to the text view.
 */
package unnamed;

import lib.gui.core.Label;
import lib.gui.core.MenuBar;
import lib.gui.core.Screen;
import lib.gui.event.Action;
import lib.gui.event.ActionHandler;

/**
 * Error and message screen: a title, the text in the shared text view, and OK.
 */
final class MessageScreen extends Screen implements ActionHandler {

    private final AppController app;
    private final MenuBar bar;
    private final Label title;
    private final TextContent text = new TextContent();

    MessageScreen(AppController app) {
        super(AppController.getCanvas());
        setVisible(false);
        this.app = app;
        bar = new MenuBar(this, 36);
        bar.setListener(app);
        bar.setMode((byte) -2);
        DisplayManager.style(bar);
        title = new Label(this, 0, 0, width, 10, "");
        DisplayManager.styleTitle(title);
    }

    /**
     * The view is first emptied and stripped of the previous screen's key handler and listener, so
     * events from it stop reaching that screen before it is reparented here.
     */
    final void show(String titleText, String message) {
        title.setText(titleText);
        text.clear();
        // A null message is shown as empty text rather than stored as null in the word.
        text.addMessage(message == null ? "" : message, (byte) 0, false, false, 0,
                false, false, false, false, null, true);
        app.textView.setDocument(null);
        app.textView.setKeyHandler(null);
        app.textView.setListener(null);
        app.textView.setParent(this);
        // Example: a 320-pixel-high screen with a 40-pixel bar and a title 10 high at y 0 gives a
        // view from y 10 that is 270 high.
        app.textView.setBounds(0, title.getY() + title.getHeight(), getWidth(),
                getHeight() - bar.getBarHeight() - title.getY() - title.getHeight());
        app.textView.setDocument(text);
        bar.activate();
        setVisible(true);
        repaint();
    }

    public final void onSelect(Action action) {
        ViewBinder.show((ViewBinder) action, bar);
    }

    /**
     * Any command closes the screen, and dropping the document leaves the shared view free for the
     * next screen to bind.
     */
    public final boolean onCommand(Action action) {
        setVisible(false);
        app.textView.setDocument(null);
        return true;
    }

    public final boolean onKeyPressed(int keyCode, int gameAction) {
        return app.textView.onKeyPressed(keyCode, gameAction);
    }

    public final boolean onKeyRepeated(int keyCode, int gameAction) {
        return app.textView.onKeyRepeated(keyCode, gameAction);
    }

    public final boolean onKeyReleased(int keyCode, int gameAction) {
        return app.textView.onKeyReleased(keyCode, gameAction);
    }
}
