/*
 * Shows a choice list with a search field whose text filters the visible entries. items holds
 * every entry, and onItem rebuilds the menu from it whenever the field's text has changed, keeping
 * entries whose text starts with the filter, ignoring case. Key events that are not menu keys go
 * to the field first and fall back to the normal list handling. onLayout takes the field's height
 * out of the view. Selection and lookup methods work on the full items list and map to positions
 * in the filtered menu where needed.
 */
import javax.microedition.lcdui.Graphics;

public final class ChoiceForm2 extends ChoiceForm implements ItemCallback {
    /**
     * 0 puts the search field above the menu; any other value, such as the default 1, puts it
     * below.
     */
    private int layoutMode = 1;
    TextInput searchField = new TextInput(null, "", 30, 0);
    public final ObjectList items;
    /**
     * Filter text the menu was last built for; setting it to null forces the next onItem to
     * rebuild.
     */
    private String lastFilter;
    /**
     * Height reserved for the search field by the last onLayout.
     */
    private int fieldHeight;

    public ChoiceForm2(String title, int type) {
        this(title, type, null, null);
    }

    private ChoiceForm2(String title, int type, CheckboxItem[] elements,
                        AttributeSet attributes) {
        super(title, type, null, null);

        searchField.screen = this;

        setNavigator(this);

        items = new ObjectList();
    }

    /**
     * If the search field consumes the key, its height is measured again against the view height
     * plus its current share. A changed height triggers a full relayout. Unconsumed keys go to
     * super.
     */
    protected final boolean onMenuKey(int i, int j) {
        boolean done = false;

        if (!isMenuKeyCode(i, j)) {
            done = searchField.handleKeyPress(i, j);

            if (done) {
                int oldFieldHeight = fieldHeight;
                int newFieldHeight =
                        searchField.layoutHeight(this.viewWidth,
                                                 viewWidth,
                                                 viewHeight + fieldHeight);

                if (newFieldHeight != oldFieldHeight) {
                    layoutContent(0, 0, width, layoutHeight);
                }
            }
        }

        if (!done)
            done = super.onMenuKey(i, j);

        return done;
    }

    protected final boolean onSoftKey(int i, int j) {
        boolean done = false;

        if (!isMenuKeyCode(i, j))
            done = searchField.handleKeyRelease(i, j);

        if (!done)
            done = super.onSoftKey(i, j);

        return done;
    }

    /**
     * Digit keys follow the same order: the search field first, then super.
     */
    protected final boolean canAcceptKey(int i, int j) {
        boolean done = false;

        if (!isMenuKeyCode(i, j))
            done = searchField.handleDigitKey(i, j);

        if (!done)
            done = super.canAcceptKey(i, j);

        return done;
    }

    public final void update(long deltaTime, Bounds bounds) {
        super.update(deltaTime, bounds);
        searchField.update(deltaTime, bounds);
    }

    /**
     * The list goes to the search field unless the search field is the selected item, in which
     * case it goes to the menu; super handles it either way.
     */
    protected final void setItems(ObjectList list, Item selected) {
        if (selected != searchField)
            this.searchField.replaceItems(list);
        else
            menu.setItems(list);

        super.setItems(list, selected);
    }

    /**
     * Measures the field against half the view height, shrinks the view by the field height and
     * sizes the menu to the rest. With layoutMode 0 the field takes the top and the view starts
     * below it; otherwise the field sits under the menu.
     */
    protected final void onLayout() {
        fieldHeight = searchField.layoutHeight(
                viewWidth,
                viewWidth,
                viewHeight / 2);

        viewHeight -= fieldHeight;

        menu.setHeight(viewHeight);

        if (layoutMode == 0) {
            searchField.y = viewY;
            viewY += fieldHeight;
        } else {
            searchField.y = viewY + viewHeight;
        }
    }

    /**
     * On first showing, the caret moves to the end of any preset text; onItem then applies the
     * filter before super shows the screen.
     */
    public final void onShow() {
        if (!searchField.layoutValid) {
            searchField.setIndicatorVisible(true);
            searchField.setCaretAt(searchField.getTextLength(), 0);
        }

        onItem(searchField);
        super.onShow();
    }

    public final Item findDefaultItem() {
        return searchField;
    }

    protected final void paintMenu(Graphics gc) {
        ScaledGraphics sgc = new ScaledGraphics(gc);
        searchField.paint(viewX, searchField.y, viewX,
                          viewX + viewWidth, sgc);
        super.paintMenu(gc);
    }

    /**
     * For type 2 the item gets the choice group as handler and its current state applied.
     * Resetting the filter and rerunning onItem when shown lets a matching new item appear at
     * once. Returns the new item's index in items.
     */
    public final int append2(CheckboxItem item) {
        if (choiceType == 2) {
            ChoiceGroup.applySelection(item, item.checked);
            item.setHandler((ActionListener) choiceGroup);
        }

        items.add((Object) item);
        lastFilter = null;

        if (isShown()) {
            onItem(searchField);
        }

        return items.size - 1;
    }

    public final void delete(int i) {
        items.remove(i);
        lastFilter = null;

        if (isShown()) {
            onItem(searchField);
        }
    }

    public final void createOptionsMenu() {
        items.clear();
        lastFilter = null;

        if (isShown()) {
            onItem(searchField);
        }
    }

    public final CheckboxItem getItem(int i) {
        return (CheckboxItem) items.get(i);
    }

    /**
     * Fills flags from the first flags.length items and returns how many are checked; for example,
     * checked, unchecked, checked gives 2.
     */
    public final int getSelectedFlags(boolean[] flags) {
        int count = 0;
        int i = 0;

        while (i < flags.length) {
            boolean isChecked = ((CheckboxItem) items.get(i)).checked;
            flags[i] = isChecked;

            if (isChecked) {
                count++;
            }

            i++;
        }

        return count;
    }

    /**
     * For type 3 on screen, returns the focused item's index in the full list; otherwise the first
     * checked item, or -1.
     */
    public final int getSelectedIndex() {
        if (choiceType == 3 && isShown()) {
            Item tmp = menu.focusedItem;

            if (tmp != null) {
                return items.indexOf(tmp);
            }
        }

        Object[] arr = items.elements;

        // The backing array can be longer than the list, so the scan stops at the first empty
        // slot.
        for (int i = 0; i < arr.length; i++) {
            Object obj;

            if ((obj = arr[i]) == null) {
                break;
            }

            CheckboxItem item = (CheckboxItem) obj;

            if (item.checked) {
                return i;
            }
        }

        return -1;
    }

    public final void setSelectedFlags(boolean[] flags) {
        for (int i = 0; i < flags.length; i++) {
            boolean shouldSelect = flags[i];
            CheckboxItem item;

            (item = (CheckboxItem) items.get(i)).setChecked(shouldSelect);

            // Type 2 items also swap their mark and unmark commands to match the new state.
            if (choiceType == 2) {
                if (shouldSelect) {
                    item.addCommand2(ChoiceGroup.MARK_COMMAND);
                    item.setCommand(ChoiceGroup.UNMARK_COMMAND, true);
                } else {
                    item.addCommand2(ChoiceGroup.UNMARK_COMMAND);
                    item.setCommand(ChoiceGroup.MARK_COMMAND, true);
                }
            }
        }

        if (isShown()) {
            onItem(searchField);
        }
    }

    /**
     * Type 2 checks item i without unchecking others. Other types uncheck the current selection
     * first, so only i stays checked.
     */
    public final void setSelectedIndex(int i, boolean flag) {
        if (choiceType == 2) {
            CheckboxItem item;

            (item = (CheckboxItem) items.get(i)).setChecked(true);
            item.addCommand2(ChoiceGroup.MARK_COMMAND);
            item.setCommand(ChoiceGroup.UNMARK_COMMAND, true);
        } else {
            int j;

            if ((j = getSelectedIndex()) != -1) {
                ((CheckboxItem) items.get(j)).setChecked(false);
            }

            ((CheckboxItem) items.get(i)).setChecked(true);
        }

        if (isShown()) {
            if (choiceType == 3) {
                showItemIndex(i);
            }

            onItem(searchField);
        }
    }

    public final void showItemAt(int i) {
        Item item = null;

        if (i != -1) {
            item = (Item) items.get(i);
        }

        showItem(i, item, true);
    }

    /**
     * Items not in items go to super; list entries and null go through showItem.
     */
    public final void setCurrentItem(Item item, boolean scroll) {
        int i = -1;

        if (item != null && (i = items.indexOf(item)) == -1) {
            super.setCurrentItem(item, scroll);
        } else {
            showItem(i, item, scroll);
        }
    }

    /**
     * While a dialog is shown, super handles it. Otherwise the item is looked up in the filtered
     * menu and selected at its menu position if visible; if not, super gets the original index.
     */
    public final void showItem(int i, Item item, boolean scroll) {
        if (hasDialog()) {
            super.showItem(i, item, scroll);
        } else {
            if (i != -1 && item == null) {
                item = (Item) items.get(i);
            }

            if (item != null && (i = menu.indexOf(item)) != -1) {
                menu.setSelectedIndex(i);
                return;
            }

            super.showItem(i, item, scroll);
            return;
        }
    }

    public final int getSize() {
        return items.size;
    }

    protected final boolean dispatchBackCommand(MenuCommand cmd) {
        if (searchField.dispatchCommand(cmd)) {
            return true;
        }

        return super.dispatchBackCommand(cmd);
    }

    /**
     * The field is measured and the list filtered only once the screen has a width and is shown;
     * otherwise only the text is stored.
     */
    public final void setFilter(String text) {
        searchField.setText(text);

        if (viewWidth != 0 && isShown()) {
            int oldFieldHeight = fieldHeight;
            int newFieldHeight =
                    searchField.layoutHeight(viewWidth,
                                             viewWidth,
                                             viewHeight + fieldHeight);

            if (newFieldHeight != oldFieldHeight) {
                layoutContent(0, 0, width, layoutHeight);
            }

            onItem(searchField);
        }
    }

    /**
     * Rebuilds the menu only when the field's text differs from lastFilter, so calls with
     * unchanged text do nothing. The focused item keeps focus if it survives the filter, else the
     * first match is focused. With an empty filter, the selected item is focused when nothing else
     * is.
     */
    public final void onItem(Item item) {
        if (item == searchField) {
            String filter;

            if ((filter = searchField.getText()) != lastFilter &&
                    (filter == null || !filter.equals(lastFilter))) {
                lastFilter = filter;

                Object[] arr = items.elements;
                ObjectList filtered = new ObjectList(arr.length);
                int j = -1;
                Item item1 = menu.focusedItem;
                boolean isChoiceGroup = choiceType == 1;

                if (filter.length() == 0) {
                    filtered.addAll(items);

                    if ((j = getSelectedIndex()) != -1 && item1 == null) {
                        item1 = (Item) items.get(j);
                    }
                } else {
                    // Prefix match ignoring case: the filter "ap" keeps "Apple" and "Apricot" but
                    // not "Grape".
                    String lowerFilter = filter.toLowerCase();

                    Object obj;
                    for (int i = 0; i < arr.length && (obj = arr[i]) != null;
                         i++) {
                        CheckboxItem item2 = (CheckboxItem) obj;

                        // Checked entries of an exclusive choice always stay visible
                        boolean shouldAdd =
                                isChoiceGroup && item2.checked ||
                                item2.getText().toLowerCase().startsWith(lowerFilter);

                        if (shouldAdd) {
                            filtered.add(obj);

                            // j follows the focused item's new index in the filtered list.
                            if (obj == item1) {
                                j = filtered.size - 1;
                            }
                        }
                    }
                }

                menu.setItems(filtered);

                if (j != -1) {
                    super.showItem(j, item1, false);
                } else if (filtered.size > 0) {
                    super.showItem(0, (Item) filtered.get(0), false);
                }

                // Type 1 also marks the selected entry at its position in the filtered menu.
                if (isChoiceGroup && getSelectedIndex() != -1) {
                    ChoiceGroup group = (ChoiceGroup) menu;

                    group.setItemSelected(filtered.indexOf(
                                                  items.get(getSelectedIndex())),
                                          true);
                }

                searchField.refreshView();
            }
        }
    }

    /**
     * Attribute 244 carries a separate style for the search field.
     */
    public final void setStyle(AttributeSet attributes) {
        super.setStyle(attributes);

        AttributeSet attrSet;

        if ((attrSet =
                (AttributeSet) attributes.getObject(244)) != null) {
            searchField.style = attrSet;
            this.searchField.traverse(attrSet, 0);
        }
    }

    /**
     * Joins the text of checked items with separator; for example, checked "A" and "C" with ", "
     * give "A, C". Returns null when nothing is checked.
     */
    public final String joinSelected(String separator) {
        Object[] arr = this.items.elements;
        StringBuffer sb = null;

        CheckboxItem item;
        for (int i = 0; i < arr.length && (item = (CheckboxItem) arr[i]) != null;
             i++) {
            if (item.checked) {
                if (sb == null) {
                    sb = new StringBuffer();
                } else {
                    sb.append(separator);
                }

                sb.append(item.text);
            }
        }

        if (sb == null) {
            return null;
        } else {
            return sb.toString();
        }
    }
}
