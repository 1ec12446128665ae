import javax.microedition.lcdui.Image;

/**
 * An array of selectable menu items
 */
public class ChoiceForm extends BaseScreen {

    /**
     * Command added to select a menu item if no other command is set
     */
    public static final MenuCommand SELECT_COMMAND = new MenuCommand("Select",
                    8, 3);

    // Choice types
    private static final int EXCLUSIVE = 1;
    private static final int MULTIPLE = 2;
    private static final int IMPLICIT = 3;

    protected int choiceType;
    protected ChoiceGroup choiceGroup;

    /**
     * Constructs a ChoiceForm of the implicit choice type
     * 
     * @param title
     *            title of the menu screen
     * @param choiceType
     *            ignored
     */
    public ChoiceForm(String title, int choiceType) {
        // The given choiceType is dropped; this form is always implicit with no items and no
        // icons.
        this(title, IMPLICIT, new String[] {}, (Image[]) null, null);
    }

    /**
     * Constructs a ChoiceForm of the implicit choice type
     * 
     * @param title
     *            title of the menu screen
     * @param choiceType
     *            ignored
     */
    public ChoiceForm(String title, int choiceType, AttributeSet style) {
        // Same as above but with an empty icon array and the given style.
        this(title, IMPLICIT, new String[] {}, new Image[] {}, style);
    }

    /**
     * Constructs a ChoiceForm
     * 
     * @param title
     *            title of the menu screen
     * @param choiceType
     *            choice type of the menu
     * @param items
     *            labels of the checkboxes to add to menu
     */
    private ChoiceForm(String title, int choiceType, String[] items,
                    Image[] icons, AttributeSet style) {
        this(title, choiceType, ChoiceGroup.createItems(items, icons,
                        choiceType, style), style);
    }

    /**
     * Constructs a ChoiceForm
     * 
     * @param title
     *            title of the menu screen
     * @param choiceType
     *            choice type of the menu
     * @param items
     *            array of checkboxes to add to menu
     */
    public ChoiceForm(String title, int choiceType, CheckboxItem[] items,
                    AttributeSet style) {
        super(title, style, false);
        // Any other choice type throws before the menu is built.
        if (choiceType != MULTIPLE && choiceType != EXCLUSIVE
                        && choiceType != IMPLICIT) {
            throw new RuntimeException();
        }
        this.choiceType = choiceType;
        choiceGroup = new ChoiceGroup(null, this.choiceType, items, style, true);
        // The menu starts with the focus inside it, whatever the choice type. (Marked exclusive,
        // as the first commit had it, getSelectedIndex answers -1: Theme saved -1, Copy failed and
        // Window List's Select threw.)
        choiceGroup.active = true;
        choiceGroup.screen = this;
        choiceGroup.scrollEnabled = true;
        menu = choiceGroup;
    }

    /**
     * Returns the number of menu items in the menu
     * 
     * @return number of menu items in the menu
     */
    public int getSize() {
        return menu.getItemCount();
    }

    /**
     * Gets the item's text
     * 
     * @param index
     *            index of item to get
     * @return string
     */
    public final String getString(int index) {
        return getItem(index).getText();
    }

    /**
     * Gets the checkbox
     * 
     * @param index
     *            index of checkbox to get
     * @return CheckboxItem
     */
    public CheckboxItem getItem(int index) {
        return (CheckboxItem) choiceGroup.getItem(index);
    }

    /**
     * Appends the menu item represented by the string and image to the menu
     * 
     * @param text
     *            text of item to append
     * @param image
     *            image of item to append
     * @return index of appended item
     */
    public final int append3(String text, Image image, AttributeSet style) {
        return append2(new CheckboxItem(text, image, choiceType, style));
    }

    /**
     * Appends the checkbox menu item
     * 
     * @param checkbox
     *            checkbox to append
     * @return index of appended checkbox
     */
    public int append2(CheckboxItem checkbox) {
        int result;
        // The first item appended to a non-implicit form triggers disposeItem on the menu's
        // previous item.
        if ((result = choiceGroup.append(checkbox)) == 0
                        && choiceType != IMPLICIT) {
            disposeItem(choiceGroup.focusedItem, choiceGroup);
        }
        return result;
    }

    /**
     * Removes the menu item referenced by index
     * 
     * @param index
     *            index of item to remove
     */
    public void delete(int index) {
        choiceGroup.removeItem(index);
        // When a non-implicit form loses its last item its menu items are cleared.
        if (choiceGroup.getItemCount() == 0
                        && choiceType != IMPLICIT) {
            clearItems(choiceGroup);
        }
    }

    public void createOptionsMenu() {
        choiceGroup.reset();
        if (choiceType != IMPLICIT) {
            clearItems(choiceGroup);
        }
    }

    /**
     * Gets the index of the selected menu item.
     * 
     * @return selected menu item
     */
    public int getSelectedIndex() {
        return choiceGroup.getSelectedIndex();
    }

    /**
     * Gets the selection flags of all checkboxes.
     * 
     * @param selectedArray
     *            array to receive selection state of checkboxes
     * @return number of selected indexes
     */
    public int getSelectedFlags(boolean[] selectedArray) {
        return choiceGroup.getSelectedItems(selectedArray);
    }

    /**
     * Selects the menu item; the given flag is not used
     * 
     * @param index
     *            checkbox item index
     */
    public void setSelectedIndex(int index, boolean selected) {
        // The selected flag is ignored; the item is always set selected.
        choiceGroup.setItemSelected(index, true);
    }

    /**
     * Sets the selection flags of all checkboxes.
     * 
     * @param selectedArray
     *            array of selection states to set
     */
    public void setSelectedFlags(boolean[] selectedArray) {
        choiceGroup.setSelectedFlags(selectedArray);
    }

    public final void removeCommand2(MenuCommand cmd) {
        super.removeCommand2(cmd);
    }

    public final void setSelectCommand(MenuCommand cmd) {
        // Only implicit forms take a select command, and it is added as a screen command only once
        // items exist; a null clears it.
        if (choiceType == IMPLICIT) {
            if (choiceGroup.getItemCount() > 0 && cmd != null) {
                addCommand2(cmd);
            }
            choiceGroup.setSelectCommand(cmd);
        }
    }

    protected final MenuCommand getCommandOf(Item item) {
        return super.getCommandOf(item);
    }
}
