package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import app.net.content.ContentHandler;
import app.net.content.ContentRequest;
import lib.dict.core.TextAttributes;
import lib.gui.core.Font;

/**
 * HtmlTextParser processes the stream of tokens of a document. It produces Word objects
 * and buffers them for later layout and rendering.
 */
class HtmlTextParser implements ContentHandler, LinkListener {

	/**
	 * Receives the text of type 8 words.
	 */
	private TextBuffer textBuffer;
    private TextBuffer anchorBuffer;
    private boolean pendingNewLine;
    private boolean pendingBreak = false;
	
	/**
	 * Word objects are appended to the items buffer which is always rendered from the start.
	 */
	public Vector items = new Vector(); //	the master Vector
	private Vector pending = new Vector(); //	the set of Words being built
	private int memoryFloor;

	protected boolean forceBreak = false;
	
	private boolean inTag = false;
	protected Hashtable blockTags = new Hashtable();
	private Listener currentTag;

	/**
	 * The following characters are treated as "break" characters for the purpose of word boundaries.
	 */
	private static String breakChars = "—•→…♦≃›≈÷”“∼■▶„–◊'’";
	private static String spaceChars = "";
	private static String separator = "";
	
	private int tokenIndex;
	private boolean reloading = false;
	
	private boolean memoryError;
	private boolean inTable;
	private boolean inRow;
	
	HtmlTextParser() {
		textBuffer = new TextBuffer();
		textBuffer.setListener(this);
		anchorBuffer = new TextBuffer();
		anchorBuffer.setListener(new ParagraphSink(this));
		
		inTable = false;
		inRow = false;
	}

	public boolean parse(ContentRequest request, TextAttributes attrs, char[] chars, int eventType, int entryIndex) {
		
		try {
			if (0 == eventType) {
				memoryError = false;
				items.removeAllElements();
				pending.removeAllElements();
				blockTags.clear();

				memoryError = false;
				tokenIndex = 0;
				reloading = false;
 
				AppState.document = this;
				
				Word w = new Word();
				
				if ("".length() > 0) {
					w.text = ""; 
				} else {
					w.text = request.getTitle();
				}
				w.type = 3;
				w.color = 0xffffff;
				w.breakAfter = 2;
				// memoryFloor starts at the reserve and rises per emitted word in wrapText.
				memoryFloor = AppConfig.memoryReserve; 
				wrapText(w, memoryFloor);
				forceBreak = true;
				DocumentView.prepare(entryIndex);
				
				// For this locale the pipe is a separator: a word character that isPunctuation
				// never counts.
				if (Language.unpackCode(request.getLocale()).equals("gree")) {
					separator = "|";
				} else {
					separator = "";
				}
				
			} else if (3 == eventType) {
				//	a reload
				memoryError = false;
				items.removeAllElements();
				pending.removeAllElements();
				blockTags.clear();

				memoryError = false;
				memoryFloor = AppConfig.memoryReserve;
				tokenIndex = 0;
				reloading = true;

				AppState.document = this;
				DocumentView.prepare(entryIndex);
				
			} else if (2 == eventType) {
				DocumentView.setSkipCount(0);
				memoryError = false;
			}
			
			//	only token events are processed below
			if (1 != eventType) {
				return true;
			}
			
			// After a memory failure each later token returns false, which tries once more to add
			// the message.
			if (memoryError) {
				//	if the content failed for memory, attempt to output a message
				//	this can always fail if memory is very low
				try {
					Word message = new Word();
					if (DocumentView.getSkipCount() <= 0) {
						message.text = Strings.get("shdd.out_of_memory");
					} else {
						String[] vals = { Strings.get("shdd.more")};
						message.text = Strings.format(Strings.get("shdd.hasMoreBlocks"), vals);
					}
					message.type = 6;
					message.newLine = true;
					message.keepWhole = false;
					wrapText(message, 0);
				} catch (OutOfMemoryError e) {
					return false;
				}

				return false;
			}
			
			// Tokens already shown before an out-of-memory stop are counted off and ignored.
			if (tokenIndex < DocumentView.getSkipCount()) {
				//	skip the tokens that were already shown
				tokenIndex ++;
				return true;
			}

			String anchor = AppState.getAnchor();

			Word w = new Word(chars, attrs);
			
			// A type 2 word with both break values at 2 loses its trailing break.
			if (2 == w.type && 2 == w.align && 2 == w.breakAfter) {
				w.breakAfter = 0;
			}
			
			// Any word with a leading break is laid out as type 6.
			if (w.align != 0) {
				w.type = 6;
			}
			
			// While an anchor is set, only type 8 text is collected into anchorBuffer, and nothing
			// is laid out.
			if (null != anchor && 8 == w.type) {
				anchorBuffer.append(w.text);
			}
					
			if (null != anchor) {
				return true;
			}

			if (pendingBreak && !w.newLine) {
				w.newLine = true;
				pendingBreak = false;
			}
			
			// When reloading, types 0 and 1 are shown as type 6. At position 0, type 1 is also
			// shown as type 6.
			if (reloading && (0 == w.type || 1 == w.type)) {
				w.type = 6;
			} else if (0 == request.getPosition() && 1 == w.type) {
				w.type = 6;
			}
			
			if (forceBreak) {
				forceBreak = false;
				w.newLine = true;
			}

			//	a type 2 word directly after another type 2 word joins it
			if (2 == w.type && pending.size() > 0 && ((Word) pending.lastElement()).type == 2) {
				w.joined = true;
			}

			wrapText(w, memoryFloor);
		
			tokenIndex ++;
		} catch (OutOfMemoryError e) {
			//	in no event should we die here
			Font.releaseCache();
			// tokenIndex counts only tokens that were fully wrapped, so a later reload skips every
			// token before the one just before the failure.
			DocumentView.setSkipCount(tokenIndex - 1);
			memoryError = true;
		}
		return true;
	}

	/**
	 * Invoked when an end tag is found.
	 * 
	 */
	public final void endTag(String element) {
		// An end tag for label leaves the label state open, so it is cleared by the next block
		// through appendBlock. Any other end tag closes the current tag.
		if (!element.equalsIgnoreCase("label")) {
			inTag = false;
			currentTag = null;
			if (element.equalsIgnoreCase("table")) {
				inTable = false;
				forceBreak = true;
			}
		}
	}

	/**
	 * Invoked when a start tag is found.
	 * 
	 */
	public final void startTag(String element, Hashtable attributes) {
		// Every start tag opens tag state, even unknown elements, which then leave currentTag as
		// it was.
		inTag = true;
		String url = (String) attributes.get("link");
		String label = (String) attributes.get("label");
		String directive = (String) attributes.get("dir");
		
		if (element.equalsIgnoreCase("link")) {
			//	create object and store link & directive.
			Record linkTag = new Record();
			linkTag.name = url;
			linkTag.value = label;
			linkTag.label = directive;
			currentTag = linkTag;
		} else if (element.equalsIgnoreCase("label")) {
			currentTag = new PlaceholderHandler();
		} else if (element.equalsIgnoreCase("table")) { // Table
			currentTag = new Stub();
			inTable = true;
		} else if (element.equalsIgnoreCase("cell")) {
			// Outside a new row a cell adds a space copied from the last word. The first cell
			// after a row tag starts a new line with empty text.
			if (!inRow && pending.size() > 0) {
				//	a cell within a row is separated by a space
				Word cell = new Word((Word) pending.lastElement());
				cell.text = " ";
				wrapText(cell, memoryFloor);
			} else if (inRow && pending.size() > 0) {
				//	the first cell of a row starts on a new line
				Word cell = new Word((Word) pending.lastElement());
				cell.text = "";
				cell.newLine = true;
				cell.joined = false;
				wrapText(cell, memoryFloor);
			}
			inRow = false;
		} else if (element.equalsIgnoreCase("row")) {
			inRow = true;
		}
	}

	/**
	 * Adds a block to the pending list and records the tag it belongs to.
	 * @param newBlock the block to add
	 */
	private void appendBlock(Word newBlock) {
		// Each block inside a tag is mapped to that tag. A label tag is attached to the first block
		// only and then closed.
		if (inTag && currentTag != null) {
			blockTags.put(newBlock, currentTag);
			if (currentTag instanceof PlaceholderHandler) {
				inTag = false;
				currentTag = null;			
			}
		}
		
		pending.addElement(newBlock);
	}

	/**
	 * Splits a word into words, spaces, punctuation and line breaks and appends them to the pending vector.
	 * 
	 */
	private void wrapText(Word newWord, int minFreeMemory) {
		// Type 8 text goes only to textBuffer and never into the pending list. Its new-line flag
		// is carried to the next token through forceBreak.
		if (8 == newWord.type) {
			if (newWord.newLine) {
				forceBreak = true;
			}
			textBuffer.append(newWord.text);
			return;
		}
		
		// Inside an open tag that set no currentTag, text outside a table is dropped.
		if (inTag && !inTable && currentTag == null) {
			//	Ignore anything that is within a label that is outside a table
			return;
		}

		//	pending line breaks will be indicated by setting the new line flag on the next word out
		if (newWord.newLine) {
			// pendingNewLine marks that the next emitted piece starts a line. Each emitted piece
			// takes it and clears it.
			pendingNewLine = true;
		}

		int from = 0, runLength;
		// keepWhole words are stored without splitting, and they do not consume pendingNewLine.
		if (newWord.keepWhole) {
			appendBlock(newWord);
			return;
		}

		while (from < newWord.text.length()) {
			
			Word outputWord = null;
			int length = newWord.text.length();
			boolean isNS = newWord.type == 2;

			runLength = wordLength(newWord.text, isNS, from);
			if (runLength == length) {
				//	the whole text is a single word
				newWord.newLine = pendingNewLine;
				pendingNewLine = false;
				if (from > 0) {
					newWord.text = newWord.text.substring(from, from + runLength);
				}
				appendBlock(newWord);
				return;
			}
		
			if (runLength <= 0) {
				runLength = spaceLength(newWord.text, from);
				if (runLength == length) {
					//	the whole text is whitespace
					if (newWord.type != 2) {
						// Text that is only whitespace becomes type 7 if it was type 3, otherwise
						// type 5. Type 2 keeps its type.
						newWord.type = newWord.type == 3 ? (byte) 7 : (byte) 5;
					}
					newWord.newLine = pendingNewLine;
					pendingNewLine = false;
					if (from > 0) {
						newWord.text = newWord.text.substring(from, from + runLength);
					}
					appendBlock(newWord);
					return;
				}
				if (runLength > 0) {
					//	emit a run of spaces
					outputWord = new Word(newWord);
					if (newWord.type == 2) {
						outputWord.type = 2;
					} else if (!pendingNewLine) {
						outputWord.type = newWord.type == 3 ? (byte) 7 : (byte) 5;
					} else {
						// Spaces that start a new line become type 6 (type 7 for type 3) and carry
						// the new-line flag.
						outputWord.newLine = true;
						outputWord.type = newWord.type == 3 ? (byte) 7 : (byte) 6;
					}
					outputWord.text = newWord.text.substring(from, from + runLength);
					from += runLength;
				} else {
					runLength = punctuationLength(newWord.text, isNS, from);
					if (runLength == length) {
						//	the whole text is punctuation
						if (newWord.type != 2) {
							// Text that is only punctuation keeps type 3, otherwise it becomes
							// type 6.
							newWord.type = newWord.type == 3 ? (byte) 3 : (byte) 6;
						}
						newWord.newLine = pendingNewLine;
						pendingNewLine = false;
						if (from > 0) {
							newWord.text = newWord.text.substring(from, from + runLength);
						}
						appendBlock(newWord);
						return;
					}
					if (runLength > 0) {
						//	emit a run of punctuation
						outputWord = new Word(newWord);
						if (newWord.type == 2) {
							outputWord.type = 2;
						} else {
							outputWord.type = newWord.type == 3 ? (byte) 3 : (byte) 6;
						}
						outputWord.text = newWord.text.substring(from, from + runLength);
						from += runLength;
					} else {
						runLength = newlineLength(newWord.text, from);
						if (runLength > 0) {
							from += runLength;
							// a carriage return and line feed pair is one new line
							int lines = runLength;
							for (int k = from - runLength; k < from - 1; k ++) {
								if (newWord.text.charAt(k) == '\r' && newWord.text.charAt(k + 1) == '\n') {
									lines --;
								}
							}
							
							//	more than one new line adds blank lines to the buffer
							if (lines > 1) {
								Word spacerLine = new Word();
								spacerLine.newLine = true;
								spacerLine.text = "";
								spacerLine.type = 6;
								for (int s = 0; s < lines - 1; s ++) {
									pending.addElement(spacerLine);
								}
							} else if (pendingNewLine) {
								Word spacerLine = new Word();
								spacerLine.newLine = true;
								spacerLine.text = "";
								spacerLine.type = 6;
								pending.addElement(spacerLine);
							}
							//	the next word starts on a new line
							pendingNewLine = true;
							continue;
						}
					}
				}
			} else {
				//	normal case - a word at the beginning of the rest of the text
				outputWord = new Word(newWord);
				outputWord.text = newWord.text.substring(from, from + runLength);
				from += runLength;
			}
			outputWord.newLine = pendingNewLine;
			pendingNewLine = false;
			appendBlock(outputWord);
			//	be extra careful about running low when waiting on long text to render
			if (Runtime.getRuntime().freeMemory() < minFreeMemory) {
				Runtime.getRuntime().gc();
				try { Thread.sleep(1000); } catch (InterruptedException e) {}
				if (Runtime.getRuntime().freeMemory() < minFreeMemory) {
					throw new OutOfMemoryError();
				} else {
					// The floor rises by 24 for each emitted word. From a reserve of 4000, ten
					// words raise it to 4240, so long texts demand more headroom as they grow.
					memoryFloor += 24;	//	typical size of a newWord
				}
			} else {
				memoryFloor += 24;	//	typical size of a newWord
			}
		}
	}


	/**
	 * Wraps all items again into the pending list and swaps the two buffers.
	 */
	public final void flush() {
		if (items.size() > 0) {
			pending.removeAllElements();

			// The first rewrapped word starts a new line.
			pendingNewLine = true;

			int count = items.size();
			try {
				// Rewrapping needs only half the reserve: a reserve of 200000 gives a floor of
				// 100000 bytes.
				int minimumMemory = AppConfig.memoryReserve >> 1;
				if (Runtime.getRuntime().freeMemory() < minimumMemory) {
					Runtime.getRuntime().gc();
					//	give gc an advantage
					Thread.yield();
					try { Thread.sleep(50); } catch (InterruptedException e) {}
				}
			
				for (int i = 0; i < count; i ++) {
					wrapText((Word) items.elementAt(i), minimumMemory);
				}
			} catch (OutOfMemoryError e) {
				//	attempt to output a message into the buffer
				Font.releaseCache();
				Runtime.getRuntime().gc();
				try { Thread.sleep(1000); } catch (InterruptedException e2) {}
				try {
					Word word;
					word = new Word();
					word.text = Strings.get("shdd.out_of_memory");
					word.type = 6;
					word.newLine = true;
					word.keepWhole = false;
					wrapText(word, 0);
				} catch (OutOfMemoryError e2) {
				}
			}
		}

		//	swap buffers and clear the pending list
		Vector oldItems = items;
		items = pending;
		pending = oldItems;
		pending.removeAllElements();
	}

	void reset() {
	}

	/**
	 * Remove any joiners from the parsed output.
	 */
	final void removeJoiners() {
		//	WARNING: Vector lengths will be changing here!
		for (int i = 0; i < items.size(); i ++) {
			Word token = (Word) items.elementAt(i);

			// U+200D is the zero-width joiner.
			boolean isJoiner = token.text.length() == 1 && -1 != "\u200D".indexOf(token.text.charAt(0));
			if (isJoiner) {
				// A joiner that opens a line and is not joined is kept as empty text, so the line
				// start stays in place.
				if (token.newLine && !token.joined) {
					//	a joiner at the start of a line keeps its place as an empty word
					token.text = "";
				} else {
					items.removeElement(token);
					i --;
				}
			}
		}
	}
	
	final void markSpacing() {
		byte lastType = 6;
		for (int i = 0; i < items.size(); i ++) {
			Word token = (Word) items.elementAt(i);

			//	closing punctuation joins the previous word
			if (token.text.length() != 0 && -1 != " …?!,.]}):;»-%\u200D\u00A0\u201D".indexOf(token.text.charAt(0))) {
				token.joined = true;
			}

			//	the word after opening punctuation joins it
			if (token.text.length() != 0 && -1 != "([{«\u201C¡¿\u200D\u00A0".indexOf(token.text.charAt(0))) {
				if (i < items.size() - 1) {
					Word next = (Word) items.elementAt(i + 1);
					next.joined = true;
				}
			}

			//	consecutive words of the same type join
			if (i > 0 && (0 == token.type || 1 == token.type || reloading) && token.type == lastType) {
				token.joined = true;
			}

			// A break-before value other than 0 or 3 forces a join.
			if (0 != token.align && 3 != token.align) {
				token.joined = true;
			}

			lastType = token.type;
		}
	}

	/**
	 * Checks if character <code>c</code> is an embedded character of the
	 * string <code>chars</code>. 
	 * @param c a character
	 * @param chars a string
	 * @return true if char matched, false otherwise.
	 */
	private boolean matches(char c, String chars) {
		if (chars.indexOf(c) != -1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Tells whether a character belongs to a word.
	 */
	private boolean isWordChar(char c, boolean isNS) {
		if (matches(c, spaceChars) || matches(c, separator)) {
			return true;
		}
		switch (c) {
			case '\t':
			case ' ':
			case '\n':
			case '\r':
				return false;
			default:
				break;
		}
		if (c == '\'') {
			return true;
		}
		// Digits fall within '!'..'@', so they are not word characters and are split off as
		// punctuation.
		if ((c >= '!' && c <= '@') || (c >= '[' && c <= '`')) {
			return false;
		}
		if (c == '\u00b7') {
			return true;
		}
		// Latin-1 symbols and the block and arrow ranges end a word, except the middle dot, which
		// is let through above.
		if ((c >= '{' && c <= '\u00bf') || (c >= '\u2580' && c <= '\u27ff')) {
			return false;
		}
		if (isNS) {
			// For type 2 text, only these characters break a word, instead of breakChars.
			return "!?;~<.".indexOf(c) == -1;
		}
		return !matches(c, breakChars);
	}

	/**
	 * Tells whether a character is punctuation.
	 */
	private boolean isPunctuation(char c, boolean isNS) {
		// The locale separator and the apostrophe are never punctuation, so they do not start a
		// punctuation run.
		if (matches(c, spaceChars) || matches(c, separator) || c == '\'') {
			return false;
		}
		if (c >= '!' && c <= '@') {
			return true;
		}
		if (c >= '[' && c <= '`') {
			return true;
		}
		if (c == '\u00b7') {
			return false;
		}
		if (c >= '{' && c <= '\u00bf') {
			return true;
		}
		if (c >= '\u2580' && c <= '\u27ff') {
			return true;
		}
		if (isNS) {
			return "!?;~<.".indexOf(c) != -1;
		}
		return matches(c, breakChars);
	}

	/**
	 * @return the number of word characters in str starting at index.
	 */
	private int wordLength(String str, boolean isNS, int index) {
		int i = 0;
		int length = str.length();
		for (; index + i < length; i ++) {
			if (!isWordChar(str.charAt(index + i), isNS)) {
				break;
			}
		}
		return i;
	}

	/**
	 * @return the number of spaces and tabs in str starting at index.
	 */
	private int spaceLength(String str, int index) {
		int i = 0;
		int length = str.length();
		for (; index + i < length; i ++) {
			char c = str.charAt(index + i);
			if (c != '\t' && c != ' ') {
				break;
			}
		}
		return i;
	}

	/**
	 * @return the number of punctuation characters in str starting at index.
	 */
	private int punctuationLength(String str, boolean isNS, int index) {
		int i = 0;
		int length = str.length();
		for (; index + i < length; i ++) {
			if (!isPunctuation(str.charAt(index + i), isNS)) {
				break;
			}
		}
		return i;
	}

	/**
	 * @return the number of line feeds and carriage returns in str starting at index.
	 */
	private int newlineLength(String str, int index) {
		int i = 0;
		int length = str.length();
		for (; index + i < length; i ++) {
			char c = str.charAt(index + i);
			if (c != '\n' && c != '\r') {
				break;
			}
		}
		return i;
	}

	public final void processEvent(int type, int[] data) {
		DocumentView.post(type, data);
		DocumentView.repaint();
	}

	public final boolean handleEvent(int eventType, int[] data) {
		return DocumentView.dispatch(eventType, data);
	}

	/**
	 * Makes the next word start on a new line.
	 */
	static boolean requestBreak(HtmlTextParser parser, boolean flag) {
		parser.pendingBreak = true;
		return true;
	}
}
