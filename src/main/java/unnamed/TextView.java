/*
 * Lays out and displays a scrollable page of styled words from an HtmlTextParser document, with
 * keyboard focus moving between words of type 0 or 1. setDocument and setBounds run layoutLines
 * (measure, split over-wide words, add italic overhang, break into Line records, compute each
 * word's y) and then centerLines. The resulting lines vector and the words' left and baseline
 * fields are what paint, the focus movers and lineOfWord read. focusIndex, firstLine and
 * scrollOffset together define the caret and the view; the word and page methods change them and
 * set repaintPending, and notifyCaret reports the focused word's link to the listener. Layout,
 * paint, focus and scroll entry points synchronize on the view, while the listener has its own
 * lock.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lib.gui.core.Component;
import lib.gui.core.Font;
import lib.gui.core.GraphicsContext;
import lib.gui.core.KeyHandler;
import lib.gui.core.RootCanvas;
import lib.gui.core.ScrollBar;

final class TextView extends Component {
    /**
     * Receives caret state and link activation; after construction it is read and written only
     * while holding lock.
     */
    private TextListener listener;
    private KeyHandler keyHandler;
    /**
     * Guards listener apart from the view's own monitor, so notifyCaret can run after setDocument
     * has released the view.
     */
    private final Object lock = new Object();
    private int backColor;
    private int highlightColor;
    private int titleBandColor;
    /**
     * Source of the word items; null means nothing is shown and paint returns false.
     */
    private HtmlTextParser document;
    /**
     * Index into lines of the line at the top of the view.
     */
    private int firstLine;
    /**
     * Index into document.items of the focused word, the first word of its group.
     */
    private int focusIndex;
    /**
     * Set whenever the view scrolls or a document is laid out; paint redraws the off-screen buffer
     * only while it is set.
     */
    private boolean repaintPending;
    /**
     * Content y shown at the top of the view; it is set only to 0 or to a line's top.
     */
    private int scrollOffset;
    private Image buffer;
    private GraphicsContext bufferGraphicsContext;
    private ScrollBar scrollBar;
    /**
     * Width of the strip on the right reserved for the scroll bar.
     */
    private int margin;
    /**
     * True when the laid-out content is taller than viewHeight; paint then updates the scroll bar.
     */
    private boolean scrollable;
    /**
     * True when setDocument found a focusable word; it gates the focus rectangle, FIRE and the
     * visible flag sent to the listener.
     */
    private boolean selectionVisible;
    /**
     * Line records built by layoutLines, top to bottom; spacer lines are merged into the line
     * stored before them.
     */
    private Vector lines;
    private int contentHeight;
    
    /**
     * textWidth is the width available to words and viewHeight the height of the view, both
     * derived from the bounds.
     */
    private int textWidth, viewHeight;
    /**
     * Horizontal inset added to every word's left when drawing.
     */
    private int padding;
    private int baseOffset;
    
    public TextView(RootCanvas eventSource, KeyHandler keyHandler, int left, int top, int width, int height, TextListener listener, Image image) {
        // Starts with zero size, so until setBounds runs textWidth is negative (minus margin minus
        // twice padding) and viewHeight is 0.
        super(null, 0, 0, 0, 0);
        backColor = DisplayManager.BACKGROUND_COLOR;
        highlightColor = 255;
        titleBandColor = 255;
        padding = 2;
        this.listener = listener;
        this.margin = 10;
        this.lines = new Vector();
        this.scrollOffset = 0;
        this.baseOffset = 0;
        this.buffer = null;
        this.viewHeight = 0;
        this.scrollBar = new ScrollBar(this, 0 - this.margin, 0, this.margin, -1, 10, 0, 0, 1);
        this.textWidth = 0 - this.margin - 2 * this.padding;
    }
    
    /**
     * Paints the background, then only lines that intersect the view: the loop ends at the first
     * line whose top is at or below the view's bottom, and lines ending above scrollOffset are
     * skipped. With scrollOffset 100 and viewHeight 200, a line at top 290 is drawn and one at 300
     * ends the loop.
     */
    private void paintLines(final GraphicsContext painter) {
        painter.setColor(this.backColor);
        painter.fillRect(0, 0, this.width, this.height);
        int index = this.firstLine;
        final int size = this.lines.size();
        while (index < size) {
            final Line line = (Line)this.lines.elementAt(index);
            if (line.top - this.scrollOffset >= this.viewHeight) {
                break;
            }
            if (line.top + line.descent + line.ascent >= this.scrollOffset) {
                final Word first = (Word)this.document.items.elementAt(line.firstWord);
                // Lines starting with a word of kind 3 or 7 get a full-width band in titleBandColor,
                // narrowed to textWidth when the scroll bar is shown.
                if (first.type == 3 || first.type == 7) {
                    painter.setColor(this.titleBandColor);
                    painter.fillRect(0, line.top - this.scrollOffset, this.scrollable ? this.textWidth : this.width, line.descent + line.ascent);
                }
                for (int i = line.firstWord; i <= line.lastWord; ++i) {
                    final Word word = (Word)this.document.items.elementAt(i);
                    painter.setColor(word.color);
                    painter.setFont(word.font);
                    painter.drawString(word.text, word.left + this.padding, word.baseline - this.scrollOffset);
                    if (word.underline) {
                        // A raised or lowered word followed by an underlined word takes its
                        // underline from the next word's baseline and width, so both share one
                        // underline; otherwise the underline runs one pixel below the line's
                        // ascent.
                        if (word.align != 0 && i < this.document.items.size() - 1) {
                            final Word next = (Word)this.document.items.elementAt(i + 1);
                            if (next.underline) {
                                painter.drawLine(word.left + this.padding, next.baseline - this.scrollOffset + line.ascent + 1, word.left + this.padding + next.width, next.baseline - this.scrollOffset + line.ascent + 1);
                                continue;
                            }
                        }
                        painter.drawLine(word.left + this.padding, line.top - this.scrollOffset + line.ascent + 1, word.left + this.padding + word.width, line.top - this.scrollOffset + line.ascent + 1);
                    }
                }
            }
            ++index;
        }
    }
    
    /**
     * Without a buffer the lines are painted directly on each call; with one they are repainted
     * into it only when repaintPending, then the image is drawn with anchor 20, TOP|LEFT. Returns
     * true only when the content scrolls, after syncing the scroll bar with scrollOffset.
     */
    public final synchronized boolean paint() {
        if (this.document == null) {
            return false;
        }
        if (this.bufferGraphicsContext != null) {
            if (this.repaintPending) {
                this.paintLines(this.bufferGraphicsContext);
                this.repaintPending = false;
            }
            this.canvas.drawImage(this.buffer, 0, 0, 20);
        }
        else {
            this.paintLines(this.canvas);
        }
        // The dotted rectangle spans the focused word and the following words of the same type on
        // its line: a 30-pixel word followed by same-type words of 20 and 10 gives w 60 and a
        // rectangle 62 wide.
        if (this.selectionVisible) {
            final Word focused = (Word)this.document.items.elementAt(this.focusIndex);
            final byte kind = focused.type;
            final int x = focused.left + this.padding;
            final int y = focused.baseline - this.scrollOffset;
            int w = focused.width;
            final int h = focused.font.getHeight();
            final int lineOfWord = this.lineOfWord(this.focusIndex);
            final Line line = (Line)this.lines.elementAt(lineOfWord);
            for (int i = this.focusIndex + 1; i <= line.lastWord; ++i) {
                final Word next = (Word)this.document.items.elementAt(i);
                if (kind != next.type) {
                    break;
                }
                w += next.width;
            }
            this.canvas.setColor(this.highlightColor);
            this.canvas.setStrokeStyle(Graphics.DOTTED);
            this.canvas.drawRect(x - 1, y, w + 2, h + 1);
            this.canvas.setStrokeStyle(Graphics.SOLID);
        }
        if (!this.scrollable) {
            return false;
        }
        this.scrollBar.setValue(this.scrollOffset);
        return true;
    }
    
    /**
     * A line is a spacer when every word in it has type 5 or 7, the types that add no height; an
     * empty range also counts.
     */
    private boolean isSpacerLine(final Line line) {
        int i = line.firstWord;
        while (i <= line.lastWord) {
            final Word word = (Word)this.document.items.elementAt(i);
            if (word.type != 5 && word.type != 7) {
                return false;
            }
            ++i;
        }
        return true;
    }
    
    /**
     * Merges a spacer line into the last stored line by moving that line's end; with no stored
     * line yet, the spacer's words stay outside every line.
     */
    private void extendLastLine(final Line line) {
        if (this.lines.size() > 0) {
            ((Line)this.lines.elementAt(this.lines.size() - 1)).lastWord = line.lastWord;
        }
    }
    
    // Measures the words, splits the ones wider than the view and breaks the text into lines.
    private void layoutLines() {
        for (int count = this.document.items.size(), i = 0; i < count; ++i) {
            final Word word = (Word)this.document.items.elementAt(i);
            // Fonts are resolved once and cached on the word. sizeKind 0, 1 and 2 pick the normal,
            // large or small size setting, and any other value leaves size 0. Words with align
            // other than 0 or 3 get half size, so a normal size of 16 becomes 8.
            if (word.font == null) {
                int size = 0;
                if (word.sizeKind == 0) {
                    size += SlovoEd.normalFontSize;
                }
                else if (word.sizeKind == 1) {
                    size += SlovoEd.largeFontSize;
                }
                else if (word.sizeKind == 2) {
                    size += SlovoEd.smallFontSize;
                }
                if (word.align != 0 && word.align != 3) {
                    size >>= 1;
                }
                word.font = Font.get(size, word.bold, word.italic, word.type == 2);
            }
            // Width is measured even for cached fonts, since a split in an earlier layout can have
            // shortened the text.
            word.width = (short)word.font.stringWidth(word.text);
        }
        // Pass 2: a word of more than one character wider than textWidth loses characters from its
        // end until it fits or one character remains, and the cut-off tail becomes a new word
        // right after it. The loop reaches that new word next, so a tail still too wide is split
        // again.
        for (int j = 0; j < this.document.items.size(); ++j) {
            Word word = (Word)this.document.items.elementAt(j);
            if (word.text.length() != 1) {
                if (word.width > this.textWidth) {
                    final Word splitWord = new Word(word);
                    splitWord.font = word.font;
                    while (word.text.length() != 1) {
                        final short shortened = (short)word.font.widthWithoutLastChar(word.text, word.width);
                        word.text = word.text.substring(0, word.text.length() - 1);
                        word.width = shortened;
                        if (shortened <= this.textWidth) {
                            break;
                        }
                    }
                    splitWord.text = splitWord.text.substring(word.text.length());
                    splitWord.width = (short)splitWord.font.stringWidth(splitWord.text);
                    this.document.items.insertElementAt(splitWord, j + 1);
                }
            }
        }
        // Pass 3: between two adjacent non-empty italic words of the same type, the first word's
        // width grows by the overhang of its last character, so the next word starts after the
        // slanted glyph.
        for (int k = 0; k < this.document.items.size() - 1; ++k) {
            Word word = (Word)this.document.items.elementAt(k);
            Word next = null;
            if (k + 1 < this.document.items.size()) {
                next = (Word)this.document.items.elementAt(k + 1);
            }
            if (word.font.isItalic() && next != null && next.font.isItalic() && word.type == next.type && word.text.length() > 0 && next.text.length() > 0) {
                word.width += word.font.getOverhang(word.text.charAt(word.text.length() - 1));
            }
        }
        // Pass 4: places words left to right. A new line starts at the first word, at any word
        // already marked newLine, or when a word would reach textWidth.
        Line line = null;
        boolean newLine = true;
        int index = 0;
        this.lines.removeAllElements();
        while (index < this.document.items.size()) {
            final Word word = (Word)this.document.items.elementAt(index);
            // newLine marks a word that begins a line. Once set it is never cleared, so later
            // layouts, for example after a resize, keep these breaks.
            if (newLine || word.newLine) {
                word.newLine = true;
                word.left = 0;
                newLine = false;
                if (line != null) {
                    line.lastWord = index - 1;
                    if (!this.isSpacerLine(line)) {
                        this.lines.addElement(line);
                    }
                    else {
                        this.extendLastLine(line);
                    }
                }
                line = new Line();
                line.firstWord = index;
                line.descent = 0;
                line.ascent = 0;
                line.top = 0;
                if (this.lines.size() > 0) {
                    final Line previousLine = (Line)this.lines.elementAt(this.lines.size() - 1);
                    line.top = previousLine.top + previousLine.descent + previousLine.ascent;
                }
            }
            short ascent = (short)word.font.getAscent();
            short descent = (short)word.font.getDescent();
            // Raised and lowered words size the line from the previous word's font. A previous
            // font of height 16 and descent 4 gives a midpoint term of 4; an align 1 or 3 word of
            // height 8 then gets ascent 4 and descent 4, and an align 2 word gets ascent 12 and
            // descent -4.
            if (word.align != 0) {
                Font font;
                if (index > 0) {
                    font = ((Word)this.document.items.elementAt(index - 1)).font;
                }
                else {
                    font = Font.get(SlovoEd.normalFontSize, false, false, false);
                }
                if (word.align != 2) {
                    descent = (short)(word.font.getHeight() - (font.getHeight() / 2 - font.getDescent()));
                    ascent = (short)(font.getHeight() / 2 - font.getDescent());
                }
                else {
                    ascent = (short)(font.getHeight() / 2 - font.getDescent() + word.font.getHeight());
                    descent = (short)(font.getDescent() - font.getHeight() / 2);
                }
            }
            if (!word.newLine) {
                final Word previous = (Word)this.document.items.elementAt(index - 1);
                word.left = (short)(previous.left + previous.width);
                // The test uses >=, so a word ending exactly at textWidth also moves to a new
                // line.
                if (word.left + word.width >= this.textWidth) {
                    // A breakable word that does not fit starts the next line itself: index is not
                    // advanced, so the next iteration treats it as a line start.
                    if (!word.joined) {
                        newLine = true;
                        continue;
                    }
                    // Move back to the last word of the line that may start a new line.
                    final int start = index;
                    int found = 0;
                    // For a joined word, walks back to the latest breakable word after the line's
                    // first word and restarts the line there. If none is found the line is broken
                    // at the current word.
                    while (index - line.firstWord > 1) {
                        --index;
                        if (!((Word)this.document.items.elementAt(index)).joined) {
                            found = 1;
                            break;
                        }
                    }
                    if (found != 0) {
                        newLine = true;
                        continue;
                    }
                    index = start;
                    newLine = true;
                    continue;
                }
            }
            // Words of type 5 and 7 do not count toward the line's ascent or descent.
            if (word.type != 5 && word.type != 7) {
                if (ascent > line.ascent) {
                    line.ascent = ascent;
                }
                if (descent > line.descent) {
                    line.descent = descent;
                }
            }
            ++index;
        }
        // An empty document leaves lines empty and returns before contentHeight and scrollable are
        // recomputed.
        if (index == 0) {
            return;
        }
        if (line != null) {
            line.lastWord = index - 1;
            if (!this.isSpacerLine(line)) {
                this.lines.addElement(line);
            }
            else {
                this.extendLastLine(line);
            }
        }
        // Final pass: each word's baseline field gets the y of its top edge in content
        // coordinates, chosen so a plain word's baseline sits at line.top + line.ascent. With line
        // top 40, line ascent 14 and font ascent 10 the value is 44; paint and the focus rectangle
        // draw from this y.
        this.contentHeight = 0;
        for (int lineIndex = 0; lineIndex < this.lines.size(); ++lineIndex) {
            final Line current = (Line)this.lines.elementAt(lineIndex);
            this.contentHeight += current.ascent + current.descent;
            for (int i = current.firstWord; i <= current.lastWord; ++i) {
                final Word word = (Word)this.document.items.elementAt(i);
                int offset = 0;
                if (word.align == 0) {
                    offset = word.font.getAscent();
                }
                else {
                    Font prevFont = null;
                    byte prevAlign = 0;
                    if (i > 0) {
                        prevFont = ((Word)this.document.items.elementAt(i - 1)).font;
                        prevAlign = ((Word)this.document.items.elementAt(i - 1)).align;
                    }
                    else {
                        prevFont = Font.get(SlovoEd.normalFontSize, false, false, false);
                    }
                    // align 3 is placed from the previous font's ascent, descent and quarter
                    // height, and shifted 3 pixels right.
                    if (word.align == 3) {
                        offset = prevFont.getAscent() - prevFont.getDescent() + prevFont.getHeight() / 4;
                        word.left += 3;
                    }
                    else if (word.align == 2) {
                        if (prevAlign == 2) {
                            for (int k = i - 1; k >= 0; --k) {
                                final Word other = (Word)this.document.items.elementAt(k);
                                if (other.align != prevAlign) {
                                    offset = other.font.getHeight() / 2 - other.font.getDescent() + word.font.getHeight();
                                    break;
                                }
                            }
                            if (offset == 0) {
                                offset = prevFont.getHeight() / 2 - prevFont.getDescent() + word.font.getHeight();
                            }
                        }
                        else {
                            offset = prevFont.getHeight() / 2 - prevFont.getDescent() + word.font.getHeight();
                        }
                    }
                    else if (prevAlign == 3) {
                        for (int k = i - 1; k >= 0; --k) {
                            final Word other = (Word)this.document.items.elementAt(k);
                            if (other.align != prevAlign) {
                                offset = other.font.getHeight() / 2 - other.font.getDescent() + word.font.getHeight();
                                break;
                            }
                        }
                        if (offset == 0) {
                            offset = prevFont.getHeight() / 2 - prevFont.getDescent() + word.font.getHeight();
                        }
                    }
                    else {
                        offset = prevFont.getHeight() / 2 - prevFont.getDescent();
                    }
                }
                word.baseline = current.top + current.ascent - offset;
            }
        }
        // When everything fits, the scroll bar is left as it was and paint reports no scrolling.
        if (this.contentHeight <= this.viewHeight) {
            this.scrollable = false;
            return;
        }
        this.scrollBar.setMinimum(0);
        this.scrollBar.setMaximum(this.contentHeight);
        this.scrollBar.setVisibleAmount(this.viewHeight);
        this.scrollable = true;
    }
    
    /**
     * Replaces the shown document and resets focus and scroll to the top. The parser is prepared
     * before layout because layoutLines reads its items. A null document clears the lines and
     * returns before notifyCaret, which reads the document.
     */
    public final void setDocument(final HtmlTextParser document) {
        synchronized (this) {
            this.document = document;
            if (document == null) {
                this.lines.removeAllElements();
                return;
            }
            document.flush();
            document.removeJoiners();
            document.markSpacing();
            document.reset();
            this.focusIndex = 0;
            this.firstLine = 0;
            this.layoutLines();
            this.centerLines();
            this.scrollOffset = 0;
            this.repaintPending = true;
            // selectionVisible records whether nextWord found a focusable word; if so, pageUpAll
            // then moves focus and view back upward from where nextWord left them.
            if ((this.selectionVisible = this.nextWord())) {
                while (this.pageUpAll()) {
                }
            }
        }
        // Called outside the view's monitor; it takes only lock.
        this.notifyCaret();
    }
    
    /**
     * Shifts every word of a line whose first word is centered by half the unused width: textWidth
     * 200 and words totalling 120 move right by 40. Layout resets left first, so repeated layouts
     * never add the shift twice.
     */
    private void centerLines() {
        int i = 0;
        while (i < this.lines.size()) {
            final Line line = (Line)this.lines.elementAt(i);
            if (((Word)this.document.items.elementAt(line.firstWord)).centered) {
                int width = ((Word)this.document.items.elementAt(line.firstWord)).width;
                for (int j = line.firstWord + 1; j <= line.lastWord; ++j) {
                    width += ((Word)this.document.items.elementAt(j)).width;
                }
                final int shift = (this.textWidth - width) / 2;
                for (int j = line.firstWord; j <= line.lastWord; ++j) {
                    final Word word = (Word)this.document.items.elementAt(j);
                    word.left += shift;
                }
            }
            ++i;
        }
    }
    
    /**
     * Moves focus past the rest of the current group (same type, no line start), then forward to
     * the next word of type 0 or 1; on failure focus is restored and false returned. If the new
     * focus line's bottom lies below the view or above its top, that line becomes the top line and
     * ensureVisible fills any gap below.
     */
    private synchronized boolean nextWord() {
        final int savedFocus = this.focusIndex;
        final int size = this.document.items.size();
        Word word = (Word)this.document.items.elementAt(this.focusIndex);
        final byte kind = word.type;
        ++this.focusIndex;
        while (this.focusIndex < size) {
            word = (Word)this.document.items.elementAt(this.focusIndex);
            if (word.newLine || kind != word.type) {
                break;
            }
            ++this.focusIndex;
        }
        if (this.focusIndex >= size) {
            this.focusIndex = savedFocus;
            return false;
        }
        while (this.focusIndex < size - 1 && word.type != 0 && word.type != 1) {
            ++this.focusIndex;
            word = (Word)this.document.items.elementAt(this.focusIndex);
        }
        if (word.type != 0 && word.type != 1) {
            this.focusIndex = savedFocus;
            return false;
        }
        final Line line = (Line)this.lines.elementAt(this.lineOfWord(this.focusIndex));
        if (line.top - this.scrollOffset + line.descent + line.ascent >= this.viewHeight || line.top - this.scrollOffset + line.descent + line.ascent < 0) {
            this.setTopLine(this.lineOfWord(this.focusIndex));
            this.ensureVisible();
        }
        return true;
    }
    
    /**
     * Sums the line heights from firstLine to the end; when they fill less than the component
     * height, scrollToLine puts the last line at the bottom so no empty space is left under the
     * text.
     */
    private synchronized void ensureVisible() {
        int total = 0;
        int i = this.firstLine;
        while (i < this.lines.size()) {
            final Line line = (Line)this.lines.elementAt(i);
            total += line.ascent + line.descent;
            ++i;
        }
        if (total < this.height - 1) {
            this.scrollToLine(this.lines.size() - 1);
        }
    }
    
    /**
     * Steps back to the nearest earlier word of type 0 or 1, then back to the start of its group,
     * absorbing earlier words of the same type until the current word starts a line. Focus is
     * restored when nothing is found. A focus line whose top lies outside the view is scrolled to
     * the bottom.
     */
    private synchronized boolean previousWord() {
        if (this.focusIndex == 0) {
            return false;
        }
        final int savedFocus = this.focusIndex;
        --this.focusIndex;
        Word word = (Word)this.document.items.elementAt(this.focusIndex);
        while (this.focusIndex > 0 && word.type != 0 && word.type != 1) {
            --this.focusIndex;
            word = (Word)this.document.items.elementAt(this.focusIndex);
        }
        if (word.type != 0 && word.type != 1) {
            this.focusIndex = savedFocus;
            return false;
        }
        final byte kind = word.type;
        for (int i = this.focusIndex - 1; i > 0; --i) {
            final Word previous = (Word)this.document.items.elementAt(i);
            if (word.newLine) {
                break;
            }
            if (previous.type != kind) {
                break;
            }
            --this.focusIndex;
            word = previous;
        }
        final Line line = (Line)this.lines.elementAt(this.lineOfWord(this.focusIndex));
        if (line.top - this.scrollOffset < 0 || line.top - this.scrollOffset > this.viewHeight) {
            this.scrollToLine(this.lineOfWord(this.focusIndex));
        }
        return true;
    }
    
    private synchronized boolean pageDown() {
        final int lastVisibleLine = this.lastVisibleLine();
        final int lineOfWord = this.lineOfWord(this.focusIndex);
        if (lineOfWord < this.lines.size() - 1) {
            final Line line = (Line)this.lines.elementAt(lineOfWord);
            final int savedFocus = this.focusIndex;
            this.focusIndex = line.lastWord;
            if (this.nextWord()) {
                if (this.firstLine > lastVisibleLine + 1) {
                    this.setTopLine(lastVisibleLine + 1);
                }
                final int newFocusLine = this.lineOfWord(this.focusIndex);
                if (newFocusLine > this.lastVisibleLine()) {
                    this.focusIndex = savedFocus;
                }
                return true;
            }
            this.focusIndex = savedFocus;
        }
        if (lastVisibleLine < this.lines.size() - 1) {
            this.setTopLine(lastVisibleLine + 1);
            this.ensureVisible();
            return true;
        }
        return false;
    }
    
    /**
     * Mirror of pageDown: previousWord runs from the focus line's first word, then focus moves to
     * the earliest type 0 or 1 word on the new focus line. A jump of more than a page is cut back
     * by putting the line above the old top at the bottom, and a focus line still above the view
     * keeps the old focus.
     */
    private synchronized boolean pageUp() {
        final int startLine = this.firstLine;
        final int lineOfWord = this.lineOfWord(this.focusIndex);
        if (lineOfWord > 0) {
            final Line line = (Line)this.lines.elementAt(lineOfWord);
            final int savedFocus = this.focusIndex;
            this.focusIndex = line.firstWord;
            if (this.previousWord()) {
                final int newFocusLine = this.lineOfWord(this.focusIndex);
                final Line focusLine = (Line)this.lines.elementAt(newFocusLine);
                for (int i = this.focusIndex; i >= focusLine.firstWord; --i) {
                    final Word word = (Word)this.document.items.elementAt(i);
                    if (word.type == 0 || word.type == 1) {
                        this.focusIndex = i;
                    }
                }
                if (this.lastVisibleLine() < startLine - 1) {
                    this.scrollToLine(startLine - 1);
                }
                if (newFocusLine < this.firstLine) {
                    this.focusIndex = savedFocus;
                }
                return true;
            }
            this.focusIndex = savedFocus;
        }
        if (startLine > 0) {
            this.scrollToLine(startLine - 1);
            return true;
        }
        return false;
    }
    
    /**
     * Repeats pageDown until the top line reaches the line that was last visible at the start,
     * about one screen, or until nothing moves.
     */
    private synchronized boolean pageDownAll() {
        final int lastVisibleLine = this.lastVisibleLine();
        boolean moved = false;
        while (this.pageDown()) {
            moved = true;
            if (this.firstLine >= lastVisibleLine) {
                break;
            }
        }
        return moved;
    }
    
    /**
     * Repeats pageUp until the last visible line is at or above the line that was at the top at
     * the start.
     */
    private synchronized boolean pageUpAll() {
        final int startLine = this.firstLine;
        boolean moved = false;
        while (this.pageUp()) {
            moved = true;
            if (this.lastVisibleLine() <= startLine) {
                break;
            }
        }
        return moved;
    }
    
    /**
     * visible is true only when a selection exists and the focus line lies between firstLine and
     * the last visible line; the focused word's link is sent either way.
     */
    private void notifyCaret() {
        synchronized (this.lock) {
            if (this.listener != null) {
                final Word word = (Word)this.document.items.elementAt(this.focusIndex);
                final int lineOfWord = this.lineOfWord(this.focusIndex);
                boolean visible = false;
                if (this.selectionVisible) {
                    visible = (lineOfWord >= this.firstLine && lineOfWord <= this.lastVisibleLine());
                }
                this.listener.onStateChanged(visible, word.link);
            }
        }
    }
    
    /**
     * Game actions RIGHT, LEFT, DOWN and UP move the focus by word or by page; FIRE opens the
     * visible focused word's link. Key codes 57 and 51 move a screen at a time. Returns false when
     * the key was used, true to let the caller handle it.
     */
    public final boolean onKeyPressed(final int keyCode, final int gameAction) {
        switch (gameAction) {
            case Canvas.RIGHT: {
                if (this.nextWord()) {
                    this.repaint();
                    this.notifyCaret();
                    return false;
                }
                break;
            }
            case Canvas.LEFT: {
                if (this.previousWord()) {
                    this.repaint();
                    this.notifyCaret();
                    return false;
                }
                break;
            }
            case Canvas.DOWN: {
                if (this.pageDown()) {
                    this.repaint();
                    this.notifyCaret();
                    return false;
                }
                break;
            }
            case Canvas.UP: {
                if (this.pageUp()) {
                    this.repaint();
                    this.notifyCaret();
                    return false;
                }
                break;
            }
            // FIRE is consumed whether or not a link was reported, and only a focused word inside
            // the view reaches onText.
            case Canvas.FIRE: {
                if (this.selectionVisible) {
                    synchronized (this.lock) {
                        if (this.listener != null) {
                            final int lineOfWord = this.lineOfWord(this.focusIndex);
                            if (this.firstLine <= lineOfWord && lineOfWord <= this.lastVisibleLine()) {
                                final Word word = (Word)this.document.items.elementAt(this.focusIndex);
                                this.listener.onText(word.link);
                            }
                        }
                    }
                }
                return false;
            }
        }
        // Reached when the game action was not one of those handled above or its move failed.
        switch (keyCode) {
            case 57: {
                if (this.pageDownAll()) {
                    this.repaint();
                    this.notifyCaret();
                    return false;
                }
                break;
            }
            case 51: {
                if (this.pageUpAll()) {
                    this.repaint();
                    this.notifyCaret();
                    return false;
                }
                break;
            }
        }
        return true;
    }
    
    /**
     * Auto-repeat acts as a sequence of presses.
     */
    public final boolean onKeyRepeated(final int keyCode, final int gameAction) {
        return this.onKeyPressed(keyCode, gameAction);
    }
    
    /**
     * Linear search over lines; returns -1 for a word in no line, such as spacer words before the
     * first stored line.
     */
    private int lineOfWord(final int wordIndex) {
        for (int i = 0; i < this.lines.size(); ++i) {
            final Line line = (Line)this.lines.elementAt(i);
            if (line.firstWord <= wordIndex && line.lastWord >= wordIndex) {
                return i;
            }
        }
        return -1;
    }
    
    // Scrolls so that the given line is at the bottom of the view.
    private synchronized void scrollToLine(int index) {
        Line line = (Line)this.lines.elementAt(index);
        int total;
        for (total = line.ascent + line.descent; total < this.viewHeight && index > 0; --index, line = (Line)this.lines.elementAt(index), total += line.ascent + line.descent) {}
        if (total > this.viewHeight) {
            ++index;
            line = (Line)this.lines.elementAt(index);
        }
        this.firstLine = index;
        this.scrollOffset = line.top;
        this.repaintPending = true;
    }
    
    /**
     * Puts the given line at the top without checking that content fills the space below; callers
     * use ensureVisible for that.
     */
    private synchronized void setTopLine(final int firstLine) {
        final Line line = (Line)this.lines.elementAt(firstLine);
        this.firstLine = firstLine;
        this.scrollOffset = line.top;
        this.repaintPending = true;
    }
    
    /**
     * Last line from firstLine whose bottom edge is within viewHeight; returns firstLine even when
     * that line does not fit.
     */
    private synchronized int lastVisibleLine() {
        int last = this.firstLine;
        for (int i = last; i < this.lines.size(); ++i) {
            final Line line = (Line)this.lines.elementAt(i);
            if (line.top - this.scrollOffset + line.descent + line.ascent > this.viewHeight) {
                break;
            }
            last = i;
        }
        return last;
    }
    
    public final int getFocusIndex() {
        return this.focusIndex;
    }
    
    public final ScrollBar getScrollBar() {
        return this.scrollBar;
    }
    
    public final void setHighlightColor(final int highlightColor) {
        this.highlightColor = highlightColor;
    }
    
    public final void setTitleBandColor(final int titleBandColor) {
        this.titleBandColor = titleBandColor;
    }
    
    /**
     * Joins the focused word with the following words of the same type up to the next line start,
     * the same group the focus rectangle covers.
     */
    public final synchronized String getCaretText() {
        final byte kind = ((Word)this.document.items.elementAt(this.focusIndex)).type;
        String text = ((Word)this.document.items.elementAt(this.focusIndex)).text;
        for (int i = this.focusIndex + 1; i < this.document.items.size(); ++i) {
            final Word word = (Word)this.document.items.elementAt(i);
            if (kind != word.type) {
                break;
            }
            if (word.newLine) {
                break;
            }
            text = new StringBuffer().append(text).append(word.text).toString();
        }
        return text;
    }
    
    public final void setKeyHandler(final KeyHandler keyHandler) {
        this.keyHandler = keyHandler;
    }
    
    /**
     * Taken under lock so a listener change never interleaves with notifyCaret or FIRE.
     */
    public final void setListener(final TextListener listener) {
        synchronized (this.lock) {
            this.listener = listener;
        }
    }
    
    /**
     * A new size changes textWidth and viewHeight, so the lines are laid out again. nextWord then
     * previousWord brings the view back to the focused word; on the last focusable word nextWord
     * fails and the focus stays.
     */
    public final synchronized void setBounds(final int x, final int y, final int w, final int h) {
        super.setBounds(x, y, w, h);
        // The scroll bar sits in the right-hand margin strip. Width 240 with margin 10 and padding
        // 2 leaves textWidth 226.
        this.scrollBar.setBounds(w - this.margin, 0, this.margin, h - 1);
        this.textWidth = w - this.margin - 2 * this.padding;
        this.viewHeight = h;
        // Without a document only the sizes are stored, and the next setDocument lays out with
        // them.
        if (this.document != null) {
            this.layoutLines();
            this.centerLines();
            if (this.nextWord()) {
                this.previousWord();
            }
        }
    }
    
    /**
     * Re-applies the current bounds so the scroll bar and textWidth follow the new margin and any
     * document is laid out again.
     */
    public final void setMargin(final int margin) {
        this.margin = margin;
        this.setBounds(this.posX, this.posY, this.width, this.height);
    }
    
    /**
     * Sum of line heights from the last layout that reached the height pass.
     */
    public final int getContentHeight() {
        return this.contentHeight;
    }
}
