/*
 * Editable form field that takes text from phone keypads (multitap cycling through key tables),
 * from full keyboards (direct characters) and from a full-screen editor, and draws its own caret
 * and input-mode indicator. Key presses enter through handlePress, which routes to
 * clearOrBackspace, handleCharKey or caret movement; key releases enter through handleCommand,
 * which cycles the input mode. A multitap character is written into the text at the caret and held
 * in pendingChar; insertPendingChar later commits it by advancing the caret, whether triggered by
 * another key, a mode change, focus loss or updateCursorBlink after a second. Edits build a new
 * string and pass it to setText, which formats, masks, clamps the caret, updates commands and
 * notifies the host. layoutContent then maps caretPos onto wrappedLines as lineIndex, caretInLine
 * and textOffsetX, which drawing and caret movement read.
 */
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;

/**
 * Text input item embedded in forms.
 */
public class TextInput extends TextItem implements ActionListener, CommandListener2 {
    /**
     * Static, so one instance and one enabled flag are shared by every field; updateEmptyCommand
     * toggles enabled instead of adding or removing the command.
     */
    private static MenuCommand emptyCommand = new MenuCommand("Empty", 8, 5);
    /**
     * Added or removed per field by updateCommands depending on caret position and pending
     * character; onCommand answers it with a single backspace.
     */
    public static final MenuCommand deleteCommand = new MenuCommand("Delete", 8, 3);
    /**
     * When this command reaches onCommand it is first passed to the listener, then capsLockOn is
     * flipped for all fields.
     */
    private static MenuCommand switchKeyboardCommand = new MenuCommand("Switch keyboard", 8, 8);
    /**
     * Offered by updatePasteCommand only while the clipboard screen holds entries and the field is
     * editable.
     */
    private static MenuCommand pasteCommand = new MenuCommand("Paste", 8, 2);
    public MenuCommand newWindowCommand;
    public MenuCommand okCommand;

    /**
     * Length limit: the constructor truncates initial content to it, and the insert paths refuse
     * to grow the text past it.
     */
    private int maxSize;
    /**
     * The low 16 bits hold a constraint value (1, 2, 3, 4, 5 and 20 select behaviour in
     * setConstraints and setText); higher bits are options: 65536 masks the text, 131072 makes it
     * read-only, 1048576 starts with a capital, and 4194304 stops a period from capitalizing and
     * opens the editor in lowercase.
     */
    private int flags;
    /**
     * Sentinel meaning "no pending character"; every check compares pendingChar with this field,
     * never with a literal.
     */
    protected char emptyChar = '|';
    /**
     * The multitap character currently shown at the caret; it is already part of the text but the
     * caret has not moved past it yet.
     */
    protected char pendingChar = '|';
    /**
     * Flipped every 500 ms by updateCursorBlink; drawSelf draws the caret only while this is true,
     * and applyStyle pins it true when predictive is off.
     */
    protected boolean cursorHidden;
    private long lastBlinkTime;
    private String label;
    /**
     * Real contents of a secret field; the inherited text then holds one '*' per character, so
     * edit code reads secretText when isSecret is set.
     */
    private String secretText;
    private boolean isSecret;
    private ActionListener listener;
    /**
     * 0 lower case (shown as "Abc" while capitalizeNext is set), 1 capitalize one letter, 2 all
     * capitals, 3 digits, 4 system editor; handlePress opens the editor for values above 4 as
     * well.
     */
    private int inputMode;

    /**
     * Shared by all fields and built lazily on the first symbol command; onCommand re-points its
     * listener to the field that opened it.
     */
    private static ListScreen symbolList;
    /**
     * Indexed by the list selection in commandAction; multi-character entries such as ":)" are
     * inserted whole through insertText.
     */
    private static String[] symbolNames = {"&", "@", "/", "\\", "<", ">", "(", ")", "{", "}", "[", "]", ".", "+", "-", "*", ":", "_", "\"", "#", "$", "%", ":)", ":(", ";)", ":x", ":D", ":P"};
    private static int symbolModeIndex = 4;
    private static MenuCommand symbolCommand = new MenuCommand("Symbol", 1, symbolModeIndex);

    /**
     * True from a key press until its release; it blocks the one-second multitap commit and,
     * together with repeatCount, drives word deletion while the delete key is held.
     */
    private boolean keyHeld;
    /**
     * The key whose release cycles the input mode; handlePress skips character handling for it so
     * the press itself inserts nothing.
     */
    private static int modeKeyCode = AppUtil.getModeKeyCode();
    /**
     * Uppercases the next letter; set after a space in capitalizing modes or after a period,
     * cleared after any other character.
     */
    private boolean capitalizeNext;

    /**
     * Copy of the wrapped lines with their separating space, tab or newline appended back, so the
     * line lengths add up to positions in the whole text.
     */
    private String[] wrappedLines;
    private String currentLine;
    /**
     * Caret index in the whole text; caretInLine is the index within currentLine and lineIndex
     * picks the entry of wrappedLines.
     */
    private int caretPos;
    private int caretInLine;
    private int lineIndex;
    /**
     * Width used to position the caret when the text is centered or end-aligned: the whole current
     * line's width, or the text up to the caret when the caret ends the line.
     */
    private int centerOffset;
    /**
     * Pixel distance of the caret from the start of its line; lineOffsetY is the top of that line,
     * lineIndex * lineHeight.
     */
    private int textOffsetX;
    private int lineOffsetY;
    /**
     * Width of the last multitap character; sizes the block caret and advances textOffsetX when
     * insertPendingChar commits.
     */
    private int lastCharWidth;
    /**
     * Multitap state: the digit key last pressed, when it was pressed (for the one-second commit)
     * and which of its characters is showing.
     */
    private int lastKeyCode;
    private long lastKeyTime;
    private int keyCycleIndex;

    // Key tables
    private static String punctuationChars = ".,!?:/()@_-+1'\";";
    private static String keyAbc2 = "abc2";
    private static String keyDef3 = "def3";
    private static String keyGhi4 = "ghi4";
    private static String keyJkl5 = "jkl5";
    private static String keyMno6 = "mno6";
    private static String keyPqrs7 = "pqrs7";
    private static String keyTuv8 = "tuv8";
    private static String keyWxyz9 = "wxyz9";
    /**
     * Key 0 gives a space, then 0.
     */
    private static String keyZero = " 0";
    /**
     * Characters cycled by the '*' key (code 42) in text modes.
     */
    private static String keyStar = ".,!?:/@_-+1'\";";
    /**
     * Characters for the '#' key (code 35); null makes handleCharKey ignore the key, and the
     * constructor sets a single space for one key layout value.
     */
    private static String keyHash = null;

    /**
     * Indexed by keyCode - 48, so the digit characters '0' to '9' (codes 48 to 57) select entries
     * 0 to 9; repeated presses step keyCycleIndex through the entry.
     */
    private static String[] keyTable = {
        keyZero,        // 0
        punctuationChars, // 1
        keyAbc2,        // 2
        keyDef3,        // 3
        keyGhi4,        // 4
        keyJkl5,        // 5
        keyMno6,        // 6
        keyPqrs7,       // 7
        keyTuv8,        // 8
        keyWxyz9        // 9
    };

    /**
     * Table for constraint 1: keys 0 and 1 give the symbols an address may hold, followed by their
     * digit.
     */
    private static final String[] keyTableSymbols = {
        ".-_@!#$%&'*+/=?^`{|}~0",
        ".-_@!#$%&'*+/=?^`{|}~1",
        "abc2",
        "def3",
        "ghi4",
        "jkl5",
        "mno6",
        "pqrs7",
        "tuv8",
        "wxyz9"
    };

    /**
     * Either keyTable or keyTableSymbols, chosen by setConstraints.
     */
    private String[] activeKeyTable;

    /**
     * Set for constraints 2, 3, 5 and 20; it disables multitap letters and the symbol command, and
     * stops the mode key from cycling.
     */
    private boolean isNumeric;
    /**
     * Set for constraints 5 and 20: '#' or '*' then inserts one decimal point.
     */
    private boolean allowDecimal;
    /**
     * Set for constraint 1: isAllowedChar filters characters and a period does not capitalize.
     */
    private boolean symbolsOnly;
    /**
     * Set for constraint 4: a period does not capitalize the next letter.
     */
    private boolean nonLatinMode;
    /**
     * Font height plus borderLeft, the vertical step between wrapped lines for the caret and focus
     * rectangle.
     */
    private int lineHeight;
    private TextItem modeIndicator;
    /**
     * Serializes key handling in handlePress with the timed commit and delete repeat in
     * updateCursorBlink.
     */
    private Object lockObject = new Object();
    /**
     * Counted up by handleInput while the backspace key code (-8, see handlePress) is held with
     * the caret past 0, reset on release; every third count deletes a word, and from 9 on the text
     * is cleared.
     */
    private long repeatCount;
    /**
     * Separates the addresses of a list in symbol mode; isAllowedChar checks only the address
     * holding the caret.
     */
    protected char separatorChar = ';';
    /**
     * Created on first openEditor and reused; setText and setConstraints keep it in step with the
     * field.
     */
    private SimpleTextBox editor;
    /**
     * Cleared by hideContent; handlePress then refuses game action 8 for this field.
     */
    protected boolean visible = true;
    /**
     * From style property 80; when false the caret never blinks and each commit refreshes at once.
     */
    protected boolean predictive = true;
    private boolean readOnly;
    private boolean indicatorVisible = true;
    /**
     * Hint text drawn in place of the value while the field is empty; setDefaultText and
     * setFieldStyle change it.
     */
    private SimpleTextItem textContent;
    /**
     * Static, so shared by all fields: while true, printable key codes are inserted directly
     * instead of through multitap; the constructor resets it from the key map, which affects every
     * field.
     */
    private static boolean capsLockOn = false;
    /**
     * Set by handlePress so the matching release in handleCommand reports the key as handled.
     */
    private boolean keyConsumed;
    /**
     * Digits after the point for constraint 20.
     */
    private int decimalPlaces = 2;
    /**
     * Screen to return to when the editor or symbol list closes.
     */
    private VisibilityAware previousDisplay;

    public final SimpleTextItem getContent() {
        return textContent;
    }

    public TextInput(String label, String content, int maxSize, int flags) {
        this(label, content, maxSize, flags, null);
    }

    /**
     * Constraints are applied before the hint item exists and setText runs last, so the initial
     * content gets masking, fixed-point formatting and caret placement.
     */
    public TextInput(String label, String content, int maxSize, int flags, AttributeSet props) {
        super(label, null, 3, props);
        // For this key layout value, a space moves to '#' and key 0 is given "0" alone.
        if(AppUtil.getKeyLayout() == 35) {
            keyZero = "0";
            keyHash = " ";
        }
        this.flags = flags;
        this.maxSize = maxSize;

        if(label != null) {
            this.label = label;
        } else {
            this.label = "Input";
        }

        // Masking must be on before setText below, or the initial content would be stored
        // unmasked.
        if((flags & 65536) == 65536) {
            isSecret = true;
        }
        setConstraints(flags);

        textContent = new SimpleTextItem(null, null);
        textContent.setDisplayText("");

        if(AppUtil.getKeyMap() != null) {
            capsLockOn = true;
        } else {
            capsLockOn = false;
        }

        // Truncation happens before setText, which itself never enforces maxSize.
        if(content != null && content.length() > maxSize) {
            content = content.substring(0, maxSize);
        }
        setText(content);
    }

    /**
     * Returns the real value, secretText for secret fields, and "" instead of null.
     */
    public final String getText() {
        if(isSecret) {
            if(secretText == null) {
                return "";
            }
            return secretText;
        }

        if(text == null) {
            return "";
        }
        return text;
    }

    /**
     * Writes the item index and then the trimmed real text, never the star mask; exceptions from
     * the stream are swallowed.
     */
    public final void writeState(DataOutputStream dos) {
		try{
			dos.writeInt(itemIndex);
			String scratch = null;
			if( (scratch=getText()) == null) {
				scratch="";
			}
			dos.writeUTF(scratch.trim() );
		} catch(Exception ignore) { }
	}

    /**
     * Text changes all build a string and pass it here: it formats fixed-point values, mirrors the
     * editor, masks secrets, clamps the caret, refreshes commands and notifies the host.
     */
    public final void setText(String text) {
        if(attached) {
            dirty = true;
        }

        if(text != null && text.length() > 0) {
            // Constraint 20 formats the digits as a fixed-point amount
            if((flags & 65535) == 20) {
                int oldLength = text.length();
                String result = text;
                int decimalPlaces = this.decimalPlaces;
                StringBuffer sb = new StringBuffer(result.length() + 3);
                int length = result.length();
                int digits = 0;
                while(--length >= 0) {
                    char ch;
                    if((ch = result.charAt(length)) >= 48 && ch <= 57) {
                        sb.insert(0, ch);
                        digits++;
                        if(digits == decimalPlaces) {
                            sb.insert(0, '.');
                        }
                    }
                }
                int decimalPlaces2 = decimalPlaces + 1;
                // Leading zeros are stripped while more than decimalPlaces + 1 digits remain, so
                // one zero always stays before the point.
                while(digits > decimalPlaces2 && sb.charAt(0) == '0') {
                    sb.deleteCharAt(0);
                    digits--;
                }
                // Padding adds zeros and the point until there are decimalPlaces + 1 digits; with
                // 2 places, "5" becomes "05", ".05", then "0.05".
                while(digits < decimalPlaces2) {
                    sb.insert(0, '0');
                    digits++;
                    if(digits == decimalPlaces2 - 1) {
                        sb.insert(0, '.');
                    }
                }

                text = sb.toString();
                // Formatting can lengthen the text ("5" to "0.05" adds 3), so the caret shifts by
                // the same amount to stay behind the typed digit.
                if(text.length() > oldLength) {
                    setCaretPos(caretPos + (text.length() - oldLength));
                }
            }
        }

        if(editor != null) {
            editor.setString(text);
        }

        // secretText keeps the real value and text becomes that many stars; a null value stays
        // null in both.
        if(isSecret) {
            secretText = text;
            if(text != null) {
                int length = text.length();
                StringBuffer stars = new StringBuffer(length);
                for(int i = 0; i < length; i++) {
                    stars.append('*');
                }
                text = stars.toString();
            }
        }

        // With no text, all caret and offset state returns to the start.
        if(text == null) {
            caretPos = 0;
            lineIndex = 0;
            caretInLine = 0;
            textOffsetX = 0;
            lineOffsetY = 0;
        } else if((caretPos == 0 && (this.text == null || this.text.length() == 0)) || caretPos > text.length() || (this.text != null && text != null && text.length() > this.text.length() + 1)) {
            caretPos = text.length();
        }

        if(attached) {
            updateCommands(text);
        }

        setDisplayText(text);
        // Emptying the field in mode 1 re-arms the capital for the next letter.
        if((text == null || text.length() == 0) && inputMode == 1) {
            capitalizeNext = true;
        }

        // The host receives the real text, never the star mask.
        if(attached) {
            notifyHost(accessKey, getText());
        }
    }

    /**
     * Delete is added while there is text and either the caret is past 0 or a multitap character
     * is pending, and removed when there is no text or the caret is at 0 with nothing pending.
     */
    protected final void updateCommands(String text) {
        if(!readOnly) {
            if(text != null && (caretPos != 0 || pendingChar != emptyChar)) {
                if(this.text == null || this.text.length() == 0 || caretPos > 0) {
                    addCommand(deleteCommand);
                }
            } else {
                removeCommand(deleteCommand);
            }
        }
        updateEmptyCommand(text);
    }

    /**
     * Only enables or disables the shared empty command; read-only fields leave it untouched.
     */
    protected final void updateEmptyCommand(String text) {
        if(!readOnly) {
            if(text == null || text.length() == 0) {
                emptyCommand.enabled = false;
                return;
            } else if(text != null && text.length() >= 0) {
                emptyCommand.enabled = true;
            }
        }
    }

    private void updatePasteCommand() {
        if((ClipboardScreen.getInstance().getSize() == 0) || readOnly) {
            removeCommand(pasteCommand);
        } else {
            addCommand(pasteCommand);
        }
    }

    /**
     * Call after the clipboard or caret changes outside a key press, so delete, empty and paste
     * match the current state.
     */
    public final void refreshCommandBar() {
        updateCommands(text);
        updatePasteCommand();
    }

    /**
     * Splices a string into the real text at position. The limit check compares currentLine, the
     * caret's wrapped line, with maxSize, and currentLine is only set once layout has run.
     */
    public final void insertText(String text, int position) {
        if(currentLine.length() >= maxSize) {
            return;
        }
        String source = isSecret ? (this.secretText == null ? "" : this.secretText) : (this.text == null ? "" : this.text);
        String left = source.substring(0, position);
        String right = source.substring(position);
        setText(left + text + right);
        if(!attached) {
            // A page's field is not attached: its value lives in the page variable (drawSelf
            // reads it back), which setText only updates while attached.
            notifyHost(accessKey, getText());
        }
        // Inserting at the caret moves the caret past the inserted text; inserting elsewhere
        // leaves it.
        if(position == caretPos) {
            caretPos += text.length();
        }
        invalidate();
    }

    public final int getMaxSize() {
        return maxSize;
    }

    public final int getCaretPos() {
        return caretPos;
    }

    public final void setCaretPos(int caretPos) {
        this.caretPos = caretPos;

        // Before layout only caretPos is stored; layoutContent derives the line and offsets from
        // it later.
        if(text == null || !layoutValid || wrappedLines == null) {
            return;
        }

        int foundLine = 0;
        int foundOffset = 0;
        int totalLength = 0;
        for(int idx = 0; idx < lines.length; idx++) {
            String line = wrappedLines[idx];
            totalLength += line.length();
            if(totalLength >= caretPos) {
                foundLine = idx;
                foundOffset = line.length() - (totalLength - caretPos);
                break;
            }
        }

        lineIndex = foundLine;
        caretInLine = foundOffset;

        String currentLine = lines[lineIndex];
        String substring;
        if(caretInLine < currentLine.length()) {
            substring = currentLine.substring(0, caretInLine);
        } else {
            substring = currentLine;
        }

        // Secret text is measured as stars, one per character, to match what is drawn.
        if(isSecret) {
            textOffsetX = measureWidth("*") * substring.length();
        } else {
            textOffsetX = measureWidth(substring);
        }

        // The focus rectangle follows the caret line so the container scrolls it into view.
        focusY = lineIndex * lineHeight;
        lineOffsetY = focusY;
        refresh();
    }

    /**
     * Replaces all constraint-derived state and rebuilds the field's command set from it; relayout
     * follows only while attached.
     */
    public final void setConstraints(int flags) {
        this.flags = flags;
        int constraint = flags & '\uffff';
        readOnly = (flags & 131072) == 131072;
        enabled = !readOnly;

        if(editor != null) {
            editor.setConstraints(flags);
        }

        activeKeyTable = keyTable;
        symbolsOnly = false;
        nonLatinMode = false;

        if((flags & 65536) == 65536) {
            isSecret = true;
        }

        // Numeric constraints start in digit mode (3); constraint 5 and 20 also allow a decimal
        // point.
        if(constraint == 2 || constraint == 3) {
            isNumeric = true;
            inputMode = 3;
        } else {
            isNumeric = false;
        }

        if(constraint == 5 || constraint == 20) {
            isNumeric = true;
            allowDecimal = true;
            inputMode = 3;
        } else {
            allowDecimal = false;
        }

        if(constraint == 1) {
            symbolsOnly = true;
            activeKeyTable = keyTableSymbols;
        }

        if(constraint == 4) {
            nonLatinMode = true;
        }

        // Bit 1048576 starts in mode 1 with the first letter capitalized.
        if((flags & 1048576) == 1048576) {
            inputMode = 1;
            capitalizeNext = true;
        }

        updateModeIndicator();
        // All four commands are removed and only those the constraints allow are added back, so a
        // switch to read-only leaves no editing commands.
        removeCommand(deleteCommand);
        removeCommand(emptyCommand);
        removeCommand(symbolCommand);
        removeCommand(pasteCommand);

        if(attached) {
            refreshCommands();
        }

        if(!readOnly) {
            addCommand(deleteCommand);
        }

        if(!readOnly) {
            addCommand(emptyCommand);
        }

        if(!isNumeric && !readOnly) {
            addCommand(symbolCommand);
        }

        if(!readOnly) {
            addCommand(pasteCommand);
        }

        // handlePress sends a menu key here through handler, so the field's commands reach
        // onCommand.
        handler = this;
        if(attached) {
            relayout();
        }
    }

    public final int getConstraints() {
        return flags;
    }

    /**
     * Shows the caret and restarts the 500 ms blink period, e.g. after an edit.
     */
    public final void restartBlink() {
        cursorHidden = false;
        lastBlinkTime = System.currentTimeMillis();
    }

    /**
     * Draws the mode indicator, the text, the hint when empty, and the caret. For a secret field
     * with a pending character, the masked text is painted in four clipped pieces around the caret
     * cell and the real character is drawn there in clear.
     */
    public void drawSelf(int x, int y, int left, int right, ScaledGraphics g) {
        String value;

        // A detached field takes its value from the page variable under accessKey, localized, on
        // every draw.
        if(!attached && (value = localize(accessKey)) != null) {
            setText(value);
        }

        int contentX = x + textContent.contentOffsetX;
        int baseY = y;
        int hintY = y + contentOffsetY + padding;
        // The text is centred vertically inside the item's height, offset against contentOffsetY
        // and padding.
        int textY = y - contentOffsetY - padding + (height - font.getHeight()) / 2;

        if(!readOnly && attached) {
            int lineWidth = right - left;
            int totalHeight = viewHeight;
            if(attached && modeIndicator != null && indicatorVisible) {
                int indicatorWidth = modeIndicator.computeWidth(lineWidth, lineWidth, totalHeight);
                // An end-aligned indicator sits above the field's right end: the clip is widened
                // upward by height, and if that spot lies above the screen's viewY the indicator
                // moves down to the text line.
                if(modeIndicator.alignEnd) {
                    int rightX = right - indicatorWidth;
                    g.setClip(g.getClipX(), g.getClipY() - height, g.getClipWidth(), g.getClipHeight() + height);
                    int indicatorY = baseY - modeIndicator.height;
                    if(null != getScreen() && indicatorY < getScreen().viewY) {
                        indicatorY = textY - height + 4;
                    }
                    modeIndicator.draw(rightX, indicatorY, rightX, right, g);
                    right = rightX;
                } else {
                    // A start-aligned indicator is drawn before the text, and the text and left
                    // bound shift right by its width.
                    modeIndicator.draw(contentX, textY, left, right, g);
                    contentX += indicatorWidth;
                    left += indicatorWidth;
                }
            }

            if(isSecret && !cursorHidden && !isNumeric && pendingChar != emptyChar) {
                int clipEndX = computeTextX(contentX, right, lineWidth);
                int charY = textY + lineOffsetY;
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipWidth = g.getClipWidth();
                int clipHeight = g.getClipHeight();

                // First piece: everything left of the caret cell.
                g.clipRect(contentX, textY, clipEndX - contentX, clipHeight);
                super.drawSelf(contentX, textY, left, right, g);
                g.setClip(clipX, clipY, clipWidth, clipHeight);

                // The cell is as wide as the wider of the pending character and a star, so neither
                // shows through.
                int charWidth = lastCharWidth;
                int starWidth = charWidth('*');
                if(starWidth > charWidth) {
                    charWidth = starWidth;
                }
                // Second piece: right of the cell, drawn only when the caret cell does not reach
                // the layout width.
                if(textOffsetX + charWidth < layoutWidth) {
                    g.clipRect(clipEndX + charWidth, textY, clipWidth, clipHeight);
                    super.drawSelf(contentX, textY, left, right, g);
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                }
                // Third piece: lines above the caret line, present only when the caret is not on
                // the first line.
                if(charY > textY) {
                    g.clipRect(clipX, clipY, clipWidth, charY - clipY);
                    super.drawSelf(contentX, textY, left, right, g);
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                }
                // Fourth piece: lines below the caret line, if the text extends past it.
                int textH = getFontHeight();
                if(lineOffsetY + textH < layoutHeight) {
                    g.clipRect(contentX, charY + textH, clipWidth, clipHeight);
                    super.drawSelf(contentX, textY, left, right, g);
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                }
                g.setColor2(color);
                g.drawChar(pendingChar, clipEndX, charY + textH);
            } else {
                // Plain path: the text, then the hint item at the hint position, which shows only
                // when the text is empty.
                super.drawSelf(contentX, textY, left, right, g);
                textContent.paint(contentX - textContent.contentOffsetX, hintY, left, right, g);
            }

            // With wrapping, scrollOffset from setLine (zero or negative) shifts the caret left to
            // keep it visible.
            if(wrap) {
                contentX += scrollOffset;
            }

            if(cursorHidden) {
                g.setColor2(color);
                int drawX = computeTextX(contentX, right, lineWidth);
                int drawY = textY + lineOffsetY;
                // No pending character: a thin vertical bar; otherwise a filled block the width of
                // that character with the character drawn on top of it.
                if(pendingChar == emptyChar) {
                    g.drawLine(drawX, drawY, drawX, drawY + getFontHeight() - 2);
                } else {
                    int cursorWidth = lastCharWidth;
                    if(isSecret) {
                        int starCursorWidth = charWidth('*');
                        if(starCursorWidth > cursorWidth) {
                            cursorWidth = starCursorWidth;
                        }
                    }
                    int cursorH = getFontHeight();
                    g.fillRect(drawX, drawY, cursorWidth, cursorH);
                    g.setColor2(AppUtil.toDisplayColor(g.graphics.getColor()));
                    g.drawChar(pendingChar, drawX, drawY + cursorH);
                }
            }
        } else if(text == null || text.length() == 0) {
            textContent.draw(contentX, textY, left, right, g);
        } else {
            super.drawSelf(contentX, textY, left, right, g);
        }
    }

    /**
     * Caret x for the current alignment. Centered, with lineWidth 100, centerOffset 40 and
     * textOffsetX 10: left + 30 + 10. End-aligned: right - centerOffset + textOffsetX. Otherwise
     * left + textOffsetX.
     */
    private int computeTextX(int left, int right, int lineWidth) {
        if(centered) {
            int leftWidth = lineWidth - centerOffset;
            return left + (leftWidth >> 1) + textOffsetX;
        }
        if(alignEnd) {
            return right - centerOffset + textOffsetX;
        }
        return left + textOffsetX;
    }

    /**
     * Layout the text input content within the given bounds.
     */
    protected void layoutContent(int anchor, int y, int width) {
        screen = getScreen();

        // Layout space given to the indicator is taken away from the text. On the start page (BrowserPage2), the y
        // position is shifted as well.
        if(modeIndicator != null && attached && indicatorVisible) {
            // The indicator is measured with the same arguments as the text and its result taken
            // off the text's width.
            int indicatorHeight = modeIndicator.computeWidth(anchor, y, width);
            anchor -= indicatorHeight;
            if(AppUtil.windowManager.activeScreen instanceof BrowserPage2) {
                y -= indicatorHeight - 5;
            }
        }
        // The hint item is measured with the same reduced width as the text, so both line up.
        super.layoutContent(anchor, y, width);
        textContent.measure(anchor, y, width);
        // The indicator's width is added back so the item's layout covers both, and the height
        // grows to fit it.
        if(modeIndicator != null && attached && indicatorVisible) {
            layoutWidth += modeIndicator.layoutWidth;
            if(layoutHeight < modeIndicator.height) {
                layoutHeight = modeIndicator.height;
            }
        }
        if(font == null) {
            font = Font.getDefaultFont();
        }
        // Minimum sizes from style win; without a minimum height the field is still at least one
        // font line tall.
        if(minWidth != null && layoutWidth < minWidth.resolve(anchor)) {
            layoutWidth = minWidth.resolve(anchor);
        }
        if(minHeight != null && layoutHeight < minHeight.resolve(y)) {
            layoutHeight = minHeight.resolve(y);
        } else if(layoutHeight < getFontHeight()) {
            layoutHeight = getFontHeight();
        }

        lineHeight = getFontHeight() + borderLeft;

        // Without wrapped lines or text, the caret state returns to the start and the scroll
        // offset is cleared.
        if(this.lines == null || text.length() == 0) {
            textOffsetX = 0;
            lineOffsetY = 0;
            caretPos = 0;
            caretInLine = 0;
            lineIndex = 0;
            currentLine = "";
            wrappedLines = null;
            if(wrap) {
                scrollOffset = 0;
            }
        } else {
            int lineCount = this.lines.length;
            int textLen = text.length();
            String[] result = wrappedLines;
            // The array is reused when the line count is unchanged, to avoid an allocation each
            // layout.
            if(result == null || result.length != lineCount) {
                result = new String[lineCount];
            }

            boolean caretFound = false;
            int targetPos = caretPos;
            int charCount = 0;

            for(int idx = 0; idx < lineCount; idx++) {
                String line = this.lines[idx];
                charCount += line.length();

                // Keep the whitespace that separated wrapped lines
                if(charCount < textLen) {
                    char nextChar = text.charAt(charCount);
                    if(nextChar == ' ' || nextChar == '\t' || nextChar == '\n') {
                        line = line + nextChar;
                        charCount++;
                    }
                }

                result[idx] = line;

                if(!caretFound && (charCount > targetPos || (charCount == targetPos && idx == lineCount - 1))) {
                    lineIndex = idx;
                    String l = line;
                    setLine(l, l.length() - (charCount - targetPos));
                    lineOffsetY = lineIndex * lineHeight;
                    caretFound = true;
                }
            }

            wrappedLines = result;

            if(!caretFound) {
                lineIndex = 0;
                String result_ = this.wrappedLines[lineIndex];
                int resultLen = result_.length();
                if(resultLen > 0 && result_.charAt(resultLen - 1) == '\n') {
                    result_ = result_.substring(0, resultLen - 1);
                }
                setLine(result_, resultLen);
                caretPos = caretInLine;
                lineOffsetY = 0;
                StringBuffer sb = new StringBuffer();
                lines[0] = sb.append(lines[0]).append(" ").toString();
            }
        }

        // The focus rectangle is the caret's line, which the scrollTo call below uses.
        focusX = 0;
        focusY = lineOffsetY;
        focusWidth = layoutWidth;
        focusHeight = lineHeight;
        screen = getScreen();

        // Only an attached item inside a Container asks its parent to scroll to it.
        if(!attached || !(parent instanceof Container)) {
            return;
        }
        int containerAnchor = 0;
        ((Container)parent).scrollTo(containerAnchor, this, true);
    }

    /**
     * Makes line current and measures the caret's pixel x in it. A caret at the end, or just
     * before a trailing newline, counts as a full line: for "ab\n" at column 2, "ab" is measured.
     */
    private void setLine(String line, int caretInLine) {
        this.currentLine = line;
        int length = line.length();
        // Columns past the end are clamped, which lets up and down moves keep the column on
        // shorter lines.
        if(caretInLine > length) {
            caretInLine = length;
        }
        this.caretInLine = caretInLine;

        boolean endsWithNewline = (length > 0 && line.charAt(length - 1) == '\n');
        boolean isFullLine = false;

        String substring;
        if(caretInLine != length && (!endsWithNewline || caretInLine != length - 1)) {
            substring = line.substring(0, caretInLine);
        } else {
            if(endsWithNewline) {
                substring = line.substring(0, length - 1);
            } else {
                substring = line;
            }
            isFullLine = true;
        }

        if(isSecret) {
            textOffsetX = measureWidth("*") * substring.length();
        } else {
            textOffsetX = measureWidth(substring);
        }

        // Centered or end-aligned text needs the line width to place the caret; for a full line
        // that equals the width up to the caret.
        if(centered || alignEnd) {
            if(isFullLine) {
                centerOffset = textOffsetX;
            } else {
                centerOffset = measureWidth(line);
            }
        }

        // When the caret passes the view width, or sits within one character of its right edge,
        // the line is shifted left. Example: viewWidth 100, textOffsetX 120, lastCharWidth 6 gives
        // scrollOffset 100 - 120 - 6 - 5 = -31.
        if(wrap) {
            if(textOffsetX > viewWidth || (viewWidth - textOffsetX < lastCharWidth && viewWidth - textOffsetX > 0 && !isFullLine)) {
                scrollOffset = (viewWidth - textOffsetX) - lastCharWidth - 5;
            } else {
                scrollOffset = 0;
            }
        }
    }

    /**
     * A false predictive property pins cursorHidden true, so the caret is always drawn and
     * updateCursorBlink never toggles it.
     */
    public void applyStyle(AttributeSet props) {
        super.applyStyle(props);
        if(font == null) {
            font = Font.getDefaultFont();
        }

        Boolean predictiveProp;
        if((predictiveProp = props.getBoolean(80)) != null) {
            predictive = predictiveProp;
            if(!predictive) {
                cursorHidden = true;
            }
        }
    }

    public final void applyAttributes(AttributeSet props, boolean isInitialPass) {
        super.applyAttributes(props, isInitialPass);
    }

    /**
     * In symbol mode, only accepts characters that may appear at the caret
     * of an address in the separator-delimited list.
     */
    private boolean isAllowedChar(char ch, int caretPos, String text) {
        // Outside symbol mode every character is accepted.
        if(!symbolsOnly) {
            return true;
        }
        char lower = Character.toLowerCase(ch);

        boolean numericOrAlpha;
        // Digits and ASCII letters are always accepted; only other characters go through the
        // address checks.
        if(!(numericOrAlpha = ch >= '0' && ch <= '9' || lower >= 'a' && lower <= 'z')) {
            boolean beforeAt = true;
            String text2 = text;
            int atIdx = -1;
            int atPos = this.caretPos;

            if(text2 != null) {
                int sepIdx;
                // Narrows the text to the address under the caret: earlier separated parts are
                // dropped, the caret shifted by their length, and the text cut at the next
                // separator. For "a@b;cd" with caret 6 this leaves "cd" with caret 2.
                while((sepIdx = text2.indexOf(separatorChar)) != -1) {
                    if(sepIdx >= atPos) {
                        text2 = text2.substring(0, sepIdx);
                        break;
                    }
                    text2 = text2.substring(sepIdx + 1);
                    atPos -= sepIdx + 1;
                }

                // The caret is before '@' when the address has no '@' or its '@' lies at or after
                // the caret.
                beforeAt = !((atIdx = text2.indexOf('@')) != -1 && atIdx < atPos);
            }

            // Before '@' the address symbol set is allowed, but neither '.' nor '@' may open the
            // address, and '@' is refused while another '@' exists unless it sits exactly at the
            // caret.
            if(beforeAt) {
                boolean leadingDot = !(text2 != null && atPos != 0);
                numericOrAlpha = ".-_@!#$%&'*+/=?^`{|}~".indexOf(ch) != -1 && (ch != '.' || !leadingDot)
                        && (atIdx == -1 || ch != '@' || atIdx == atPos) && (ch != '@' || !leadingDot);
            } else {
                // After '@' only '.', '_' and '-' are allowed besides letters and digits.
                numericOrAlpha = ("._-").indexOf(ch) != -1;
            }
        }

        return numericOrAlpha;
    }

    /**
     * Commits the pending character: it is already in the text, so only the caret and its x offset
     * move past it. A refused character stays pending.
     */
    protected final void insertPendingChar() {
        String text = isSecret ? this.secretText : this.text;
        char ch = pendingChar;
        if(!isAllowedChar(ch, caretPos, text)) {
            return;
        }
        notifyHost(accessKey, getText());
        pendingChar = emptyChar;
        caretPos++;
        caretInLine++;
        if(isSecret) {
            textOffsetX += measureWidth("*");
        } else {
            textOffsetX += lastCharWidth;
        }

        boolean oldCapitalize = capitalizeNext;
        // A space capitalizes next in mode 1 or when a capital was already armed; a period does so
        // unless in symbol or non-Latin mode or flag bit 4194304 is set.
        if(((inputMode == 1 || capitalizeNext) && ch == ' ') || (ch == '.' && !symbolsOnly && !nonLatinMode && (flags & 4194304) != 4194304)) {
            capitalizeNext = true;
        } else {
            capitalizeNext = false;
        }

        boolean capitalizeChanged = capitalizeNext != oldCapitalize;

        // Mode 1 capitalizes a single character and then falls back to mode 0.
        if(inputMode == 1) {
            inputMode = 0;
        }

        // The indicator switches between "abc" and "Abc" only when the capital flag changed.
        if(capitalizeChanged) {
            updateModeIndicator();
        }
        invalidate();
        if(!predictive) {
            refresh();
        }
    }

    /**
     * Writes c at the caret: insertMode inserts and otherwise overwrites, as a repeated multitap
     * press does. advanceCaretAfter commits at once; without it c stays pending. Overwriting "abc"
     * at caret 1 with 'x' gives "axc"; at the end of "ab" it appends, giving "abx".
     */
    private void insertChar(char c, boolean insertMode, boolean advanceCaretAfter) {
        // Only inserting grows the text, so only inserting checks maxSize.
        if(insertMode && text != null && text.length() >= maxSize) {
            return;
        }
        String newText;
        String currentText = getText();
        int caretPos = this.caretPos;

        if(!isAllowedChar(c, caretPos, currentText)) {
            return;
        }

        if(currentText == null || currentText.length() == 0) {
            newText = "" + c;
        } else if(insertMode) {
            StringBuffer sb = new StringBuffer(currentText.length() + 1);
            sb.append(currentText.substring(0, caretPos)).append(c);
            if(caretPos < currentText.length()) {
                sb.append(currentText.substring(caretPos));
            }
            newText = sb.toString();
        } else {
            StringBuffer sb = new StringBuffer(currentText.length());
            sb.append(currentText.substring(0, caretPos)).append(c);
            if(caretPos < currentText.length() - 1) {
                sb.append(currentText.substring(this.caretPos + 1));
            }
            newText = sb.toString();
        }

        // The caret is moved before setText so its clamp sees the new position.
        if(advanceCaretAfter) {
            this.caretPos++;
            caretInLine++;
            if(((inputMode == 1 || capitalizeNext) && c == ' ') || (c == '.' && !symbolsOnly && !nonLatinMode)) {
                capitalizeNext = true;
            } else {
                capitalizeNext = false;
            }

            if(inputMode == 1) {
                inputMode = 0;
            }
            pendingChar = emptyChar;
        }

        setText(newText);
        // For a pending first character, setText has moved the caret past it because the field was
        // empty; it is set back to 0 so the character stays under the caret.
        if(!advanceCaretAfter) {
            if(newText.length() != 1) {
                invalidate();
                return;
            }
            this.caretPos = 0;
        }
        invalidate();
    }

    /**
     * Chooses the label for inputMode and capitalizeNext; the indicator item is created lazily
     * with the field as its parent.
     */
    private void updateModeIndicator() {
        if(!readOnly && indicatorVisible) {
            String symbolName;
            switch(inputMode) {
                case 0:
                    if(capitalizeNext) {
                        symbolName = "Abc";
                    } else {
                        symbolName = "abc";
                    }
                    break;
                case 1:
                    symbolName = "Abc";
                    break;
                case 2:
                    symbolName = "ABC";
                    break;
                case 4:
                    symbolName = "System";
                    break;
                default:
                    symbolName = "123";
                    break;
            }

            if(modeIndicator == null) {
                modeIndicator = new TextItem(null, symbolName, AppUtil.styles[51]);
                modeIndicator.screen = getScreen();
                modeIndicator.parent = this;
                refresh();
            } else {
                // On the start page the indicator text is shared through BaseScreen.indicatorText. When the label
                // gets narrower, indicatorWidth is reset so the width is measured again.
                if(!(getCommandListener() instanceof BrowserPage2) || BaseScreen.indicatorText.equals(symbolName)) {
                    modeIndicator.setDisplayText(symbolName);
                    return;
                }
                Font f = modeIndicator.getFont();
                if(f.stringWidth(symbolName) < f.stringWidth(BaseScreen.indicatorText)) {
                    BaseScreen.indicatorWidth = -1;
                    refresh();
                }
                BaseScreen.indicatorText = symbolName;
                modeIndicator.setDisplayText(symbolName);
            }
        }
    }

    public void update(long currentTime, Bounds ctx) {
        super.update(currentTime, ctx);
        // The caret blink and the multitap timeout (a pending character committed after a second).
        if(updateCursorBlink()) {
            ctx.include(getAbsoluteX(), getAbsoluteY(), width, height);
        }
    }

    /**
     * Handles three timed jobs under lockObject: committing a multitap character a second after
     * the last key, deleting while backspace is held, and toggling the caret. Returns true only
     * when the caret phase flipped, so update repaints only then.
     */
    public final boolean updateCursorBlink() {
        if(!attached) {
            return false;
        }

        long currentTime = System.currentTimeMillis();

        synchronized(lockObject) {
            if(pendingChar != emptyChar) {
                // The character commits only once the key is up; holding the key keeps it pending.
                if(!keyHeld && currentTime - lastKeyTime >= 1000L) {
                    insertPendingChar();
                }
            } else if(keyHeld && repeatCount != 0L && repeatCount % 3L == 0L) {
                // Holding delete removes words, and after longer the whole text
                if(text != null && caretPos > 0) {
                    // After nine repeat counts the whole text is cleared.
                    if(repeatCount >= 9L) {
                        if(text != null && text.length() > 0) {
                            setText(null);
                            invalidate();
                        }
                    } else if(caretPos > 0) {
                        // Deletes back from the caret to the nearest space, or to the start.
                        // "hello world" with caret 11 scans from index 10 to the space at 5 and
                        // leaves "hello"; setText then clamps the caret, and the next repeat
                        // empties the field.
                        StringBuffer sb = new StringBuffer();
                        String text = getText();
                        int i;
                        for(i = caretPos - 1; text.charAt(i) != ' ' && i > 0; i--) {
                        }
                        sb.append(text.substring(0, i)).append(text.substring(caretPos));
                        setText(sb.toString());
                        invalidate();
                    }
                }
            }
        }

        if(predictive && !readOnly) {
            // The caret toggles at most every 500 ms, and only in editable fields with predictive
            // on.
            if(currentTime - lastBlinkTime > 500L) {
                lastBlinkTime = currentTime;
                cursorHidden = !cursorHidden;
                return true;
            }
        }
        return false;
    }

    /**
     * Key press entry point. Keys reach the field when the mode is 4 or less and the game action
     * is not 8; otherwise directions are accepted only from the digit keys 2, 8, 4 and 6, action 8
     * only while visible, and other keys only when they are not system keys. Modes above 4 and
     * most keys in mode 4 open the editor.
     */
    public boolean handlePress(int keyCode, int gameAction) {
        keyConsumed = false;
        if(inputMode <= 4 && gameAction != 8 || (gameAction != 1 || keyCode == 50) && (gameAction != 6 || keyCode == 56) && (gameAction != 2 || keyCode == 52) && (gameAction != 5 || keyCode == 54) && (gameAction == 8 && visible || !BaseScreen.isSystemKey(keyCode, gameAction)) && (gameAction != 8 || visible)) {
            keyHeld = true;
            if((inputMode > 4 && keyCode != modeKeyCode) || (inputMode == 4 && gameAction == 8)) {
                openEditor();
                return true;
            }

            // In mode 4 every key except the navigation actions, '#', '*' and the two listed
            // negative codes hands input to the editor.
            if(inputMode == 4 && gameAction != 1 && gameAction != 6 && gameAction != 2 && gameAction != 5 && gameAction != 8 && keyCode != 35 && keyCode != 42 && keyCode != -6 && keyCode != -7) {
                openEditor();
                return true;
            }

            synchronized(lockObject) {
                if(readOnly) {
                    return false;
                }

                boolean result = false;
                // Key code -8 is backspace.
                if(keyCode == -8) {
                    result = clearOrBackspace();
                }

                // The mode key is handled on release in handleCommand, so its press does not
                // insert text.
                if(!result && keyCode != modeKeyCode) {
                    result = handleCharKey(keyCode, gameAction);
                }

                // Navigation works only after layout. A pending character is committed first so
                // the caret movement starts from committed state.
                if(!result && (gameAction == 1 || gameAction == 6 || gameAction == 2 || gameAction == 5 || gameAction == 8)) {
                    if(wrappedLines != null) {
                        char pendingChar = this.pendingChar;
                        boolean hasPending = pendingChar != emptyChar;
                        if(hasPending) {
                            insertPendingChar();
                        }

                        if(BaseScreen.isMenuKeyCode(keyCode, gameAction) && getCommand() != null && handler != null) {
                            handler.onCommand(getCommand(), this);
                            result = true;
                        } else if(gameAction == 1 && keyCode != 50) {
                            if(lineIndex != 0) {
                                lineIndex--;
                                lineOffsetY -= lineHeight;
                                focusY = lineOffsetY;
                                String prevLine = wrappedLines[lineIndex];
                                int caretCol = caretInLine;
                                setLine(prevLine, caretInLine);
                                caretPos -= caretCol + (currentLine.length() - caretInLine);
                                focusX = 0;
                                focusY = lineIndex * lineHeight;
                                updateCommands(text);
                                result = true;
                            }
                        } else if(gameAction == 6 && keyCode != 56) {
                            // Down keeps the column, clamped by setLine. From "abc " column 1
                            // (caretPos 1) to "de": col = 3, the new column is 1, and caretPos = 1
                            // + 3 + 1 = 5.
                            if(lines != null && lineIndex < lines.length - 1) {
                                int currentLineLen = currentLine.length();
                                lineIndex++;
                                lineOffsetY += lineHeight;
                                focusY = lineOffsetY;
                                int col = currentLineLen - caretInLine;
                                setLine(wrappedLines[lineIndex], caretInLine);
                                caretPos += col + caretInLine;
                                focusY = lineIndex * lineHeight;
                                updateCommands(text);
                                result = true;
                            }
                        } else if(gameAction == 2 && keyCode != 52) {
                            if(caretInLine > 0) {
                                caretPos--;
                                caretInLine--;
                                setLine(currentLine, caretInLine);
                                updateCommands(text);
                                result = true;
                            } else if(lineIndex > 0) {
                                lineIndex--;
                                String prevLine = wrappedLines[lineIndex];
                                int len = prevLine.length();
                                boolean endsWithNewline = prevLine.charAt(len - 1) == '\n';
                                if(endsWithNewline) {
                                    caretPos--;
                                    len--;
                                }
                                setLine(prevLine, len);
                                lineOffsetY -= lineHeight;
                                focusY = lineOffsetY;
                                updateCommands(text);
                                result = true;
                            }
                        } else if(gameAction == 5 && keyCode != 54) {
                            // The commit above already moved the caret past the pending character,
                            // so right does nothing more.
                            if(hasPending) {
                                result = true;
                            } else {
                                // Right steps one character within the line; at the line end or on
                                // a newline it moves to the start of the next line, and stepping
                                // over a newline also advances caretPos.
                                boolean atNewlineCol = caretInLine < currentLine.length() && currentLine.charAt(caretInLine) == '\n';
                                if(caretInLine < currentLine.length() && !atNewlineCol) {
                                    caretInLine++;
                                    caretPos++;
                                    setLine(currentLine, caretInLine);
                                    updateCommands(text);
                                    result = true;
                                } else if(lineIndex < wrappedLines.length - 1) {
                                    lineIndex++;
                                    if(atNewlineCol) {
                                        caretPos++;
                                    }
                                    currentLine = wrappedLines[lineIndex];
                                    if(hasPending) {
                                        if(isSecret) {
                                            textOffsetX = measureWidth("*");
                                        } else {
                                            textOffsetX = measureWidth(String.valueOf(pendingChar));
                                        }
                                        caretInLine = 1;
                                    } else {
                                        setLine(currentLine, 0);
                                    }
                                    lineOffsetY += lineHeight;
                                    focusY = lineOffsetY;
                                    updateCommands(text);
                                    result = true;
                                } else if(hasPending) {
                                    if(isSecret) {
                                        textOffsetX += measureWidth("*");
                                    } else {
                                        textOffsetX += lastCharWidth;
                                    }
                                    caretInLine++;
                                    caretPos++;
                                    updateCommands(text);
                                    result = true;
                                }
                            }
                        }
                    }

                    // An unused menu key still dispatches the item's command.
                    if(!result && BaseScreen.isMenuKeyCode(keyCode, gameAction) && getCommand() != null) {
                        dispatchCommand(getCommand());
                        result = true;
                    }
                }

                keyConsumed = result;
                return result;
            }
        }
        return false;
    }

    /**
     * Turns a key into text. Full-keyboard characters are inserted directly, digit mode accepts
     * digits and one decimal point, and text modes cycle through the key tables with the current
     * character pending at the caret.
     */
    private boolean handleCharKey(int keyCode, int gameAction) {
        int textLength = text == null ? 0 : text.length();
        char ch = (char)keyCode;
        try {
            String keyName;
            // A one-character key name replaces the raw code, so keyboards reporting named keys
            // still give their character.
            if((keyName = BaseScreen.getKeyName(keyCode)) != null && keyName.length() == 1) {
                ch = keyName.charAt(0);
            }
        } catch(IllegalArgumentException ignore) {}

        // The first printable key outside digits, '#' and '*' that is not a system key turns
        // direct typing on for all fields.
        if(!capsLockOn && keyCode >= 32 && (keyCode < 48 || keyCode > 57) && keyCode != 35 && keyCode != 42 && keyCode <= 126 && !BaseScreen.isSystemKey(keyCode, gameAction)) {
            capsLockOn = true;
        }

        // Direct insertion applies to letters always, and to other characters unless the key code
        // is one a direction game action uses and the character is not that direction's digit.
        if(keyCode >= 32 && capsLockOn && inputMode != 3 && !isNumeric && ((ch >= 'a' && ch <= 'z') || ((gameAction != 1 || ch == '2' || keyCode != BaseScreen.getKeyCode(1)) && (gameAction != 6 || ch == '8' || keyCode != BaseScreen.getKeyCode(6)) && (gameAction != 2 || ch == '4' || keyCode != BaseScreen.getKeyCode(2)) && (gameAction != 5 || ch == '6' || keyCode != BaseScreen.getKeyCode(5))))) {
            // A multitap character still pending is committed first, so this one follows it.
            if(pendingChar != emptyChar) {
                insertPendingChar();
            }
            char charToInsert = ch;
            if(capitalizeNext || inputMode == 2) {
                charToInsert = Character.toUpperCase(ch);
            }
            insertChar(charToInsert, true, true);
            return true;
        }

        // Codes mapped by the canvas replace the raw code, so digit mode also accepts keys that
        // map to digits.
        if(inputMode == 3 && !readOnly) {
            int mapped;
            if((mapped = GameCanvas.mapKeyChar(keyCode)) != -1) {
                keyCode = mapped;
            }

            if(keyCode >= 48 && keyCode <= 57) {
                if(textLength >= maxSize) {
                    return true;
                }
                insertChar((char)keyCode, true, true);
                return true;
            }

            // A '#' or '*' press adds a decimal point only when the text has none yet.
            if(allowDecimal && textLength < maxSize && (keyCode == 35 || keyCode == 42) && (text == null || text.indexOf('.') == -1)) {
                insertChar('.', true, true);
                return true;
            }
        }

        if(!isNumeric && !readOnly) {
            // A full field still allows another press of the same key, because that only cycles
            // the pending character without growing the text.
            if(textLength < maxSize || (textLength == maxSize && pendingChar != emptyChar && keyCode == lastKeyCode)) {
                if((keyCode >= 48 && keyCode <= 57) || keyCode == 35 || keyCode == 42) {
                    String keys;
                    if(keyCode == 35) {
                        keys = keyHash;
                    } else if(keyCode == 42) {
                        keys = keyStar;
                    } else {
                        keys = activeKeyTable[keyCode - 48];
                    }

                    // Keys without characters, such as '#' while keyHash is null, are left to
                    // other handlers.
                    if(keys == null || keys.length() == 0) {
                        return false;
                    }

                    lastKeyTime = System.currentTimeMillis();
                    boolean sameKey = true;
                    int numKeys = keys.length();

                    // Repeated presses of the same key cycle through its characters
                    if(keyCode == lastKeyCode && pendingChar != emptyChar) {
                        // Example with "abc2": presses show a, b, c, 2, then wrap back to a.
                        keyCycleIndex++;
                        if(keyCycleIndex >= numKeys) {
                            keyCycleIndex = 0;
                        }
                        sameKey = false;
                    } else {
                        // A different key first commits the pending character; if that made the
                        // text full, the new key inserts nothing.
                        if(pendingChar != emptyChar) {
                            insertPendingChar();
                            if(textLength + 1 > maxSize) {
                                return true;
                            }
                        }
                        keyCycleIndex = 0;
                        lastKeyCode = keyCode;
                    }

                    // sameKey is true on a fresh key (insert) and false on a repeat press
                    // (overwrite the pending character).
                    char resultChar = keys.charAt(keyCycleIndex);
                    if(inputMode == 2 || capitalizeNext) {
                        resultChar = Character.toUpperCase(resultChar);
                    }

                    lastCharWidth = charWidth(resultChar);
                    pendingChar = resultChar;

                    // A key with a single character has nothing to cycle, so it is committed
                    // straight away.
                    if(numKeys == 1) {
                        insertChar(resultChar, true, true);
                    } else {
                        insertChar(resultChar, sameKey, false);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Backspaces only when the field shows text; it reports false otherwise so the key can be
     * handled elsewhere.
     */
    private boolean clearOrBackspace() {
        if(readOnly) {
            return false;
        }

        String text;
        if((text = this.text) != null && text.length() > 0) {
            return backspace();
        }
        return false;
    }

    /**
     * In digit mode, a '0' pressed with the caret at 1 after a leading "0" replaces that zero with
     * "+", e.g. "0" becomes "+". In text modes a digit key puts the digit itself pending at the
     * caret, overwriting.
     */
    protected final boolean handleInput(int keyCode, int gameAction) {
        if(keyCode >= 48 && keyCode <= 57) {
            if(isNumeric || inputMode == 3) {
                if(keyCode == 48 && inputMode == 3 && caretPos == 1 && text.charAt(0) == '0') {
                    String str = getText();
                    if(str.length() > 0 && str.charAt(0) == '0') {
                        str = str.substring(1);
                    }
                    setText("+" + str);
                    return true;
                }
                return false;
            }

            int len = text == null ? 0 : text.length();

            if(!readOnly && len <= maxSize) {
                lastKeyTime = System.currentTimeMillis();
                char inserted = Integer.toString(keyCode - 48).charAt(0);
                lastCharWidth = charWidth(inserted);
                if(inserted != pendingChar) {
                    pendingChar = inserted;
                    insertChar(inserted, false, false);
                }
                return true;
            }
        }

        // Counts held-backspace repeats for updateCursorBlink.
        if(keyCode == -8 && caretPos > 0 && text != null) {
            repeatCount++;
        }
        return false;
    }

    /**
     * Key release entry point: ends the held-key state and cycles the input mode on the mode key.
     * The cycle is abc, Abc (mode 1), ABC, 123, System, abc; in mode 0 with a capital armed, the
     * first press only drops the capital.
     */
    public boolean handleCommand(int keyCode, int gameAction) {
        keyHeld = false;
        repeatCount = 0L;
        boolean isDelete = keyCode == -8;
        boolean result = false;
        if(keyCode == modeKeyCode && !isNumeric && !readOnly) {
            // A pending multitap character is committed before the mode changes: committed after
            // it, it would drop the new mode 1 straight back to 0.
            if(pendingChar != emptyChar) {
                insertPendingChar();
            }
            if(capitalizeNext && inputMode == 0) {
                capitalizeNext = false;
            } else {
                inputMode++;
            }

            if(inputMode > 4) {
                inputMode = 0;
            }

            updateModeIndicator();

            if(pendingChar != emptyChar) {
                insertPendingChar();
            }

            if(inputMode == 1) {
                capitalizeNext = true;
            } else {
                capitalizeNext = false;
            }
            result = true;
        } else if(keyConsumed || isDelete || super.handleCommand(keyCode, gameAction)) {
            return true;
        }

        if(result || isDelete) {
            return true;
        }
        return false;
    }

    public boolean pointerPressed(int keyCode, int gameAction) {
        return super.pointerPressed(keyCode, gameAction);
    }

    /**
     * A tap inside the field opens the editor, except for constraint 20 fixed-point fields.
     */
    public boolean pointerReleased(int x, int y) {
        boolean handled = containsLocal(x, y);
        if(handled && (flags & 65535) != 20) {
            release();
            openEditor();
            return true;
        }
        return super.pointerReleased(x, y);
    }

    /**
     * With a pending character it removes that character and keeps the caret; otherwise it removes
     * the character before the caret, e.g. "abc" with caret 2 becomes "ac" with caret 1. Works on
     * secretText for secret fields.
     */
    private synchronized boolean backspace() {
        String text = isSecret ? this.secretText : this.text;
        int caret = caretPos;

        if(pendingChar != emptyChar) {
            String newText = text.substring(0, caret) + text.substring(caret + 1);
            pendingChar = emptyChar;
            caretPos = caret;
            setText(newText);
            return true;
        }

        if(caret > 0) {
            int newPos = caret - 1;
            String newText = text.substring(0, newPos) + text.substring(caret);
            caretPos = newPos;
            setText(newText);
            invalidate();
            return true;
        }
        return false;
    }

    /**
     * The editor is built once with the real text, a back command, an ok command only for editable
     * fields, and this field as its callback; the current screen is remembered for the return.
     */
    public final void openEditor() {
        previousDisplay = GameCanvas.getCurrentScreen();
        if(editor == null) {
            String text = isSecret ? this.secretText : this.text;
            editor = new SimpleTextBox(label, text, maxSize, flags);
            editor.attachCommand(AppUtil.backCommand);
            if(!readOnly) {
                editor.attachCommand(AppUtil.okCommand);
            }
            editor.setCommandCallback(this);
            if((flags & 4194304) == 4194304) {
                editor.setInitialInputMode("MIDP_LOWERCASE_LATIN");
            }
        }

        if(AppUtil.returnScreen == null && screen == null) {
            screen = getScreen();
        }
        GameCanvas.getInstance().setScreen(editor);
    }

    public final void commandAction(MenuCommand command, VisibilityAware displayable) {
        // From the symbol list, any command other than ok inserts the selected entry at the caret;
        // ok only notifies the host. Either way the previous screen returns.
        if(displayable instanceof ListScreen) {
            if(command != AppUtil.okCommand) {
                int selectedIndex = symbolList.getSelectedIndex();
                insertText(symbolNames[selectedIndex], caretPos);
                AppUtil.returnScreen = screen;
                updateCommands(text);
            } else {
                notifyHost(accessKey, getText());
                AppUtil.returnScreen = screen;
            }

            invalidate();
            if(screen == AppUtil.startScreen) {
                AppUtil.startScreen.ready = true;
            }
            GameCanvas.getInstance().setScreen(previousDisplay);
        } else {
            // From the editor, okCommand (only offered when the field is not read-only) copies the
            // editor text into the field and puts the caret at the end. Back writes the field text
            // back into the editor.
            if(command != AppUtil.okCommand) {
                editor.setString(isSecret ? secretText : text);
            } else if(!readOnly) {
                String result = editor.getString();
                setText(result);
                int length = text == null ? 0 : text.length();
                setCaretPos(length);
                notifyHost(accessKey, getText());
            }

            invalidate();
            if(screen == AppUtil.startScreen) {
                AppUtil.startScreen.ready = true;
            }
            GameCanvas.getInstance().setScreen(previousDisplay);
        }
    }

    public final void setListener(ActionListener listener) {
        this.listener = listener;
    }

    /**
     * The symbol command commits any pending character and shows the shared list; delete
     * backspaces once, empty clears, paste hands this field to the clipboard screen. Other
     * commands go to the item listener or else to the screen's listener.
     */
    public final void onCommand(MenuCommand command, Item source) {
        if(command == symbolCommand) {
            previousDisplay = GameCanvas.getCurrentScreen();
            if(pendingChar != emptyChar) {
                insertPendingChar();
            }

            if(symbolList == null) {
                symbolList = new ListScreen(symbolCommand.getLabel(), 3, AppUtil.styles[0]);
                for(int i = 0; i < symbolNames.length; i++) {
                    symbolList.append3(symbolNames[i], null, AppUtil.styles[1]);
                }
                symbolList.addCommand2(AppUtil.okCommand);
            }

            // The list is shared, so its listener is set to the field opening it each time.
            symbolList.setCommandListener(this);
            // The start screen is marked not ready while the list is showing; commandAction sets
            // it ready again.
            if(screen == AppUtil.startScreen) {
                AppUtil.startScreen.ready = false;
            }
            GameCanvas.getInstance().setScreen(symbolList);
        } else {
            if(command == deleteCommand) {
                if(text != null && text.length() > 0) {
                    clearOrBackspace();
                    return;
                }
            } else if(command == emptyCommand) {
                setText("");
                invalidate();
            } else if(command == pasteCommand) {
                ClipboardScreen.getInstance().setEditor(this);
            } else if(listener != null) {
                listener.onCommand(command, source);
            } else {
                BaseScreen screen;
                CommandListener2 commandListener;
                if((screen = getCommandListener()) != null && (commandListener = screen.getCommandListener()) != null) {
                    commandListener.commandAction(command, screen);
                }
            }

            if(command == switchKeyboardCommand) {
                capsLockOn = !capsLockOn;
            }
        }
    }

    /**
     * Losing focus commits a pending character and reports the final value to the host.
     */
    public void releaseFocus(AttributeSet props) {
        super.releaseFocus(props);
        if(emptyChar != pendingChar) {
            insertPendingChar();
            invalidate();
        }
        notifyHost(accessKey, getText());
    }

    /**
     * Focus puts the caret at the end of the text and refreshes the indicator and the command set.
     */
    public AttributeSet requestFocus(AttributeSet props, int phase) {
        updateModeIndicator();
        setCaretPos(getText().length());
        AttributeSet result = super.requestFocus(props, phase);
        updateCommands(text);
        updatePasteCommand();
        return result;
    }

    /**
     * Mode 4 hands input to the system editor; a pending character is committed and the capital
     * dropped.
     */
    public final void setSymbolMode() {
        inputMode = 4;
        if(attached) {
            updateModeIndicator();
        }
        if(pendingChar != emptyChar) {
            insertPendingChar();
        }
        capitalizeNext = false;
    }

    public final int getInputMode() {
        return inputMode;
    }

    public final void setIndicatorVisible(boolean indicatorVisible) {
        this.indicatorVisible = indicatorVisible;
    }

    protected final void onShow() {
        updateCommands(text);
        super.onShow();
    }

    protected final void onHide() {
        if(pendingChar != emptyChar) {
            insertPendingChar();
        }
        super.onHide();
    }

    public final void setDefaultText(String content) {
        textContent.setDisplayText(content);
    }

    public final void setFieldStyle(AttributeSet props) {
        textContent.applyProperties(props);
    }

    /**
     * Height of the mode indicator, or 0 when it does not exist yet.
     */
    public final int getTopMargin() {
        if(modeIndicator != null) {
            if(modeIndicator.height > 0) {
                return modeIndicator.height;
            }
            return 0;
        }
        return 0;
    }

    public final void hideContent() {
        visible = false;
    }

    // Names other files use for members of the field.

    public final boolean handleKeyPress(int keyCode, int gameAction) {
        return handlePress(keyCode, gameAction);
    }

    /**
     * Release handling: this ends the held state begun by handleKeyPress, so both must be called
     * in pairs.
     */
    public final boolean handleKeyRelease(int keyCode, int gameAction) {
        return handleCommand(keyCode, gameAction);
    }

    public final boolean handleDigitKey(int keyCode, int gameAction) {
        return handleInput(keyCode, gameAction);
    }

    public final int layoutHeight(int pass, int availWidth, int availHeight) {
        return computeHeight(pass, availWidth, availHeight);
    }

    public final AttributeSet traverse(AttributeSet style, int direction) {
        return requestFocus(style, direction);
    }

    public final BaseScreen getCommandListener() {
        return getScreen();
    }

    public final void addItemListener(ItemActionListener listener) {
        setListener(listener);
    }

    public final String getValue() {
        return getText();
    }

    public final void setValue(String value) {
        setText(value);
    }

    public final int getTextLength() {
        String value = getText();
        return value == null ? 0 : value.length();
    }

    public final void setCaretAt(int position, int line) {
        setCaretPos(position);
    }

    public final void open() {
        openEditor();
    }

    /**
     * Switches the field to the device's own text input (mode 4, "System"): keys open the
     * full-screen editor, so any input method of the phone can be used.
     */
    public final void setKeyboard() {
        setSymbolMode();
    }

    /**
     * Search fields use the system editor mode.
     */
    public final void initSearchField() {
        setSymbolMode();
    }

    /**
     * The page moved the focus away from this field: a pending multitap character is committed
     * so it is not lost.
     */
    public final void onBlur() {
        if(pendingChar != emptyChar) {
            insertPendingChar();
            // The caret moved, so the layout is rebuilt to reposition it.
            invalidateLayout();
        }
    }

    /**
     * The screen routes the command list of its other focused item here; the field's own
     * commands (delete, paste, ...) are added so they stay offered.
     */
    public final void replaceItems(ObjectList commands) {
        collectCommands(commands);
    }
}
