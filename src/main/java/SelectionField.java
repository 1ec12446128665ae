/*
 * Shows a choice popup (group) behind a text item and mirrors its selection in the item text and
 * host variables. On the menu key, handleCommand snapshots the checked flags and search text,
 * remembers the current screen and shows the popup. commandAction then detects changes against
 * that snapshot on OK or restores it on cancel, returns to the remembered screen and publishes the
 * chosen options. drawSelf resyncs the selection from the localized access key before drawing.
 */
import java.io.DataOutputStream;

/**
 * Text item that opens a choice popup for single or multiple selection.
 * The popup is opened by the menu key.
 */
public final class SelectionField extends TextItem implements CommandListener2 {

    /**
     * Popup list; choiceType 2 allows several checked options, other types keep a single selected
     * index.
     */
    public final ChoiceForm2 group;
    private int selectedIndex;
    /**
     * Checked flags captured when the popup opens, compared on OK, restored on cancel, then
     * cleared to null.
     */
    private boolean[] selected;
    /**
     * Search field text at open time, put back as the filter on cancel.
     */
    private String savedText;
    /**
     * Color saved when style 1 is applied; -1 means none, so other styles then keep the current
     * color.
     */
    private int savedColor;
    private String defaultLabel;
    private String separator = ", ";
    /**
     * Screen that was current when the popup opened; commandAction returns to it.
     */
    private VisibilityAware pendingSource;

    public SelectionField(String id, String defaultText, int choiceType, AttributeSet attrs) {
        super(null, defaultText, 3, attrs);
        this.savedColor = -1;
        this.selectedIndex = 0;
        this.group = new ChoiceForm2(null, choiceType);
        // For choice type 3 OK becomes the select command, otherwise a menu command; cancel is
        // always added and this item listens to both.
        if (choiceType == 3) {
            this.group.setSelectCommand(AppUtil.okCommand);
        } else {
            this.group.addCommand2(AppUtil.okCommand);
        }
        this.group.addCommand2(AppUtil.cancelCommand);
        this.group.setCommandListener(this);
        this.defaultLabel = defaultText;
    }

    public final void setStyle(byte style) {
        // Does nothing when the style is unchanged; style 1 replaces the border only if one
        // exists, while any other style always sets one.
        if (this.theme != style) {
            this.theme = style;
            if (style == 1) {
                this.savedColor = this.color;
                this.background = new GradientStripes(2237738, 2237738);
                if (this.border != null) {
                    this.border = new RoundedBorder(4343629, 1, 6, 6);
                }
                this.color = 4606799;
            } else {
                this.background = new BorderShape(16777215, 12829635);
                this.border = new RoundedBorder(6450045, 1, 6, 6);
                if (this.savedColor != -1) {
                    this.color = this.savedColor;
                }
            }
        }
    }

    public final int indexOfItem(String label, AttributeSet attrs) {
        return this.group.append3(label, null, attrs);
    }

    public final void selectItem(int index) {
        this.group.setSelectedIndex(index, true);
        updateLabel();
    }

    /**
     * Only the menu key opens the selection popup.
     */
    public final boolean handleCommand(int keyCode, int gameAction) {
        // Other keys, or the menu key with no canvas instance, go to TextItem handling.
        if (!BaseScreen.isMenuKeyCode(keyCode, gameAction) || GameCanvas.getInstance() == null) {
            return super.handleCommand(keyCode, gameAction);
        }
        GameCanvas canvas = GameCanvas.getInstance();
        if (this.group.choiceType == 3) {
            int idx = this.group.getSelectedIndex();
            if (idx != -1) {
                CheckboxItem current = this.group.getItem(idx);
                this.group.setCurrentItem(current, true);
            }
        }
        // The popup's select command becomes this item's command, replacing the OK set in the
        // constructor.
        this.group.setSelectCommand(getCommand());
        // The snapshot is sized to the current option count; commandAction treats a different
        // count as a change.
        this.selected = new boolean[this.group.items.size];
        this.group.getSelectedFlags(this.selected);
        this.savedText = this.group.searchField.getText();
        this.pendingSource = GameCanvas.getCurrentScreen();
        canvas.setScreen(this.group);
        return true;
    }

    public final void commandAction(MenuCommand cmd, VisibilityAware source) {
        try {
            boolean changed = false;
            if (source == this.group) {
                if (cmd == AppUtil.okCommand || cmd == ChoiceForm.SELECT_COMMAND) {
                    ChoiceForm2 grp = this.group;
                    boolean[] saved = this.selected;
                    // Any differing flag marks a change, e.g. snapshot {true, false} against
                    // checked {false, true} stops at index 0; identical flags leave label and
                    // listeners untouched.
                    if (grp.items.size != saved.length) {
                        changed = true;
                    } else {
                        int i = 0;
                        while (true) {
                            if (i >= saved.length) {
                                changed = false;
                                break;
                            }
                            if (saved[i] != ((CheckboxItem) grp.items.get(i)).checked) {
                                changed = true;
                                break;
                            }
                            i++;
                        }
                    }
                    if (changed) {
                        // Single-choice popups mark the field active and store the popup's index
                        // for later publishing and writeState.
                        if (this.group.choiceType != 2) {
                            this.active = true;
                            this.group.setSelectedIndex(this.group.getSelectedIndex(), true);
                            this.selectedIndex = this.group.getSelectedIndex();
                        }
                        updateLabel();
                        notifyChanged();
                    }
                } else if (cmd == AppUtil.cancelCommand) {
                    // Cancel restores the filter and flags but leaves the label as it was.
                    this.group.setFilter(this.savedText);
                    this.group.setSelectedFlags(this.selected);
                }
                this.selected = null;
                this.savedText = null;
                // Returns to the screen saved at open time, else to this item's own screen if any.
                if (this.pendingSource != null) {
                    GameCanvas.getInstance().setScreen(this.pendingSource);
                } else {
                    BaseScreen owner = getOwnerScreen();
                    if (owner != null) {
                        GameCanvas.getInstance().setScreen(owner);
                    }
                }
            }
            if (this.active && isMarked()) {
                closeParentContext();
            }
            // Publishes descriptions under getAccessKey() and 1-based indices under getHint(),
            // joined by ';' without a trailing one, e.g. options 0 and 2 described A and C give
            // A;C and 1;3; nothing happens when none is checked.
            if (this.group.choiceType == 2) {
                ChoiceForm2 grp2 = this.group;
                boolean[] flags = new boolean[grp2.items.size];
                int count = this.group.getSelectedFlags(flags);
                if (count > 0) {
                    String labels = "";
                    String indices = "";
                    CheckboxItem[] items = new CheckboxItem[count];
                    int idx = 0;
                    for (int i = 0; i < flags.length; i++) {
                        if (flags[i]) {
                            items[idx] = getItem(i);
                            labels = labels.concat(items[idx].getDescription()).concat(";");
                            indices = indices.concat(String.valueOf(i + 1)).concat(";");
                            idx++;
                        }
                    }
                    if (this.host != null) {
                        this.host.putVariable(getAccessKey(), labels.substring(0, labels.length() - 1));
                        this.host.putVariable(getHint(), indices.substring(0, indices.length() - 1));
                    }
                    // Any command but cancel runs the first checked option's animation.
                    if (cmd != AppUtil.cancelCommand) {
                        items[0].runAnimation();
                    }
                }
            } else {
                // Publishes the option at the stored selectedIndex; getItem gives null when that
                // index is out of range.
                CheckboxItem item = getItem(this.selectedIndex);
                if (item != null && this.host != null) {
                    this.host.putVariable(getAccessKey(), item.getDescription());
                }
                if (cmd != AppUtil.cancelCommand && item != null) {
                    item.runAnimation();
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Multi-choice shows the checked options joined by separator; a null join, or a selected index
     * of -1, falls back to defaultLabel.
     */
    private void updateLabel() {
        if (this.group.choiceType == 2) {
            String text = this.group.joinSelected(this.separator);
            if (text == null) {
                setText(this.defaultLabel);
            } else {
                setText(text);
            }
        } else {
            int idx = this.group.getSelectedIndex();
            if (idx == -1) {
                setText(this.defaultLabel);
            } else {
                setText(this.group.getString(idx));
            }
        }
    }

    @Override
    public final void applyStyle(AttributeSet attrs) {
        super.applyStyle(attrs);
        // Attribute 245 styles the popup; attribute 244 is stored as the search field style and
        // applied at once only while the popup is shown.
        AttributeSet popupAttrs = (AttributeSet) attrs.getObject(245);
        if (popupAttrs != null) {
            this.group.setStyle(popupAttrs);
        }
        AttributeSet searchAttrs = (AttributeSet) attrs.getObject(244);
        if (searchAttrs != null) {
            ChoiceForm2 grp = this.group;
            grp.searchField.style = searchAttrs;
            if (grp.isShown()) {
                grp.searchField.applyAttributes(searchAttrs, false);
            }
        }
    }

    public final void writeState(DataOutputStream out) {
        // Writes only for an active single-choice field: itemIndex as an int, then selectedIndex
        // as a UTF string; write failures are dropped.
        if (this.active) {
            try {
                if (this.group.choiceType != 2) {
                    out.writeInt(this.itemIndex);
                    out.writeUTF(String.valueOf(this.selectedIndex));
                }
            } catch (Exception ignore) {
            }
        }
    }

    public final CheckboxItem getItem(int index) {
        if (index < 0 || index >= this.group.items.size) {
            return null;
        }
        return this.group.getItem(index);
    }

    public final void drawSelf(int x, int y, int w, int h, ScaledGraphics g) {
        // While the popup is hidden, a localized access key that differs from the selected
        // option's description, or text that no longer matches the option, selects the first
        // option with that description; with no match the selection stays.
        if (!this.group.shown) {
            String displayText = localize(this.accessKey);
            int idx = this.group.getSelectedIndex();
            int count = this.group.items.size;
            if (idx >= 0 && idx < count) {
                CheckboxItem item = this.group.getItem(idx);
                if (displayText != null && (!displayText.equals(item.getDescription())
                        || getText() == null || !getText().equals(item.getText()))) {
                    for (int i = 0; i < count; i++) {
                        if (displayText.equals(this.group.getItem(i).getDescription())) {
                            selectItem(i);
                            break;
                        }
                    }
                }
            }
        }
        super.drawSelf(x, y, w, h, g);
    }

    /**
     * The select's value attribute, kept as the item's description.
     */
    public final String getValue() {
        return this.getDescription();
    }

    public final void setValue(String value) {
        this.setDescription(value);
    }

    /**
     * The text shown while no option is selected.
     */
    public final String getDefaultLabel() {
        return this.defaultLabel;
    }

    /**
     * Makes the popup a multiple-choice list (a select that allows several options).
     */
    public final void setMultiSelect() {
        // Only the type changes; the commands set up in the constructor stay as they were.
        this.group.choiceType = 2;
    }

    private void notifyChanged() {
        this.refreshScreen();
    }

    private BaseScreen getOwnerScreen() {
        return this.getScreen();
    }
}
