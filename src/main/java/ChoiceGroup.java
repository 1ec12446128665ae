/*
 * Keeps a list of CheckboxItem choices in a Container and tracks which ones are checked, in one of
 * two modes fixed by the constructor. With the exclusive flag each item keeps its own checked
 * state; otherwise one selectedIndex is kept, and choosing another item unchecks the one before
 * it. Key presses, pointer drags and releases, and menu commands all lead into setItemSelected or
 * a direct toggle of the focused item, and the group is then laid out again and repainted while
 * attached. A selection made before the group is attached is kept in needsLayout and pendingIndex
 * until onShow. Commands other than select, mark and unmark go to an optional listener.
 */
import javax.microedition.lcdui.Image;

public final class ChoiceGroup extends Container implements ActionListener {
	
	// command IDs used to indicate various user actions for Individual items.
	public static final MenuCommand MARK_COMMAND;
	/**
	 * Both commands are built once in the static block below, and dispatchCommand compares against
	 * these exact instances by reference.
	 */
	public static final MenuCommand UNMARK_COMMAND;
	
	// Fields	
	private int selectedIndex;
	/**
	 * Set only for choice type 2; when true, items carry independent checked states and
	 * getSelectedIndex reports -1.
	 */
	private boolean exclusive;
	/**
	 * Fixed by the constructor, and also passed to each CheckboxItem that append(String, ...) and
	 * createItems build.
	 */
	private int choiceType;
	// The flag is initialize using constructor parameter.
	private boolean implicit;
	/**
	 * Accepted by dispatchCommand as a select, and preferred when an implicit selection dispatches
	 * a command; setCommand overwrites it with the command it is given.
	 */
	private MenuCommand selectCommand;
	/**
	 * Receives the commands that dispatchCommand does not handle itself, unless it is this group.
	 */
	private ActionListener listener;
	
	// Set by a pointer drag; the following pointer release may then select the focused item.
	private boolean pendingSelect;
	
	static {		
		MARK_COMMAND = new MenuCommand("Mark", 0x8, 9);
		UNMARK_COMMAND = new MenuCommand("Unmark", 0x8, 10);
	}
	
	// Private Constructors
	private ChoiceGroup(String label, int choiceType, String[] labels, AttributeSet attributes) {
		// The group is built with a null label and implicit false, so only choice types 1, 2 and 4
		// get past the constructor's check.
		this(null, choiceType, createItems(labels, null, choiceType, attributes), attributes, false);
	}
	
	// Public Constructors
	public ChoiceGroup(int choiceType) {
		// Starts with no items; choice type 3 throws here because implicit is false.
		this(null, choiceType, new String[0], null);
	}
	
	public ChoiceGroup(AttributeSet attributes) {
		// Uses choice type 1 with no items.
		this(null, 1, new String[0], attributes);
	}

	public ChoiceGroup(String label, CheckboxItem[] items, AttributeSet attributes) {
		this(label, 1, items, attributes, false);
	}
	
	public ChoiceGroup(String label, int choiceType, CheckboxItem[] items, AttributeSet attributes, boolean implicit) {
		super(label, false, attributes, -1);

		// Types 1 and 4 set no flag, and type 2 sets exclusive. Type 3 is accepted only together
		// with implicit, and it then also asks for a focus move on the first onShow. Any other
		// value throws.
		if (choiceType != 1 && choiceType != 4) {
			if (choiceType == 2) {
				this.exclusive = true;
			} else if (choiceType == 3 && implicit) {
				this.implicit = true;
				// pendingIndex is still -1, so onShow falls back to selectedIndex.
				this.needsLayout = true;
			} else {
				throw new RuntimeException();
			}
		}
        
        this.choiceType = choiceType;
        
        // Items are appended one at a time so that each one goes through the selection bookkeeping
        // in append.
        if (items != null) {
        	CheckboxItem[] i = items;
        	for (int l = 0; l < i.length; l++) {
        		CheckboxItem item = i[l];
        		this.append(item, null);
        	}
        }
	}
	
	// Static Methods
	protected static CheckboxItem[] createItems(String[] labels, Image[] images, int choiceType, AttributeSet attributes) {
		// A non-null images array must be the same length as labels; a null images array gives
		// every item a null image.
		if (images != null && images.length != labels.length) {
			throw new RuntimeException();
		} else {
			CheckboxItem[] items = new CheckboxItem[labels.length];
			
			for (int i = 0; i < labels.length; i++) {
				Image img = null;
				if (images != null) {
					img = images[i];
				}				
				items[i] = new CheckboxItem(labels[i], img, choiceType, attributes);
			}			
			return items;
		}
	}
	
	// Public Methods
	public final CheckboxItem getItem(int index) {
		// ObjectList.get throws IndexOutOfBoundsException for an index outside 0..size-1.
		return (CheckboxItem) this.items.get(index);
	}
	
	public final int append(String label, AttributeSet attributes) {
		// The same attributes are applied again by append after the item has been added.
		return this.append(new CheckboxItem(label, null, this.choiceType, attributes), attributes);
	}

	public final int append(CheckboxItem item) {
		return this.append(item, null);
	}

	public final int append(CheckboxItem item, AttributeSet attributes) {
		this.add(item);
				
		if (attributes != null) {
			item.applyStyle(attributes);
		}
				
		// The item was added first, so its index is the new size minus one.
		int index = this.items.size - 1;
		
		// For type 1, a checked item becomes the single selection and the earlier one is
		// unchecked. For example, appending a checked third item while selectedIndex is 0 unchecks
		// item 0 and sets selectedIndex to 2.
		if (this.choiceType == 1 && item.checked) {
			if (this.selectedIndex != -1 && this.selectedIndex != index) {
				((CheckboxItem) this.getItem(this.selectedIndex)).setChecked(false);
			}
			this.selectedIndex = index;
		}
		
		// In exclusive mode the item sets its own state again, and this group is registered as its
		// handler.
		if (this.exclusive) {
			item.setChecked(item.checked);
			item.setHandler(this);
		}
		
		return index;
	}
	
	public final void removeItem(int index) {
		this.remove(index);
		
		// Keeps selectedIndex on the same item after remove has shifted the list. Removing index 1
		// while 3 is selected leaves selectedIndex at 2; removing the selected index clears it to
		// -1.
		if (this.selectedIndex == index) {
			this.selectedIndex = -1;
		} else if (index < this.selectedIndex) {
			--this.selectedIndex;
		}		
	}

	public final void reset() {
		this.clear();
	}
	
	public final void clear() {
		// selectedIndex is reset before the container empties its items, so no old index carries
		// over to the next append.
		this.selectedIndex = -1;
		super.clear();
	}
	
	public final boolean isItemSelected(int index) {
		return ((CheckboxItem) this.items.get(index)).checked;
	}
	
	public final int getSelectedIndex() {
		// Returns -1 for exclusive groups and for empty ones. For an implicit group the
		// container's selectedIndex wins when it is set; otherwise the group's own selectedIndex
		// is returned.
		return !this.exclusive && this.items.size != 0 ?
			(this.implicit && super.selectedIndex != -1  ?
				super.selectedIndex :
				this.selectedIndex) :
			-1;
	}

	/**
	 * Sets one flag per item index and returns how many flags are true. An item counts when it is
	 * checked, when it is the container's selectedIndex in an implicit group, or when it is
	 * selectedIndex in a non-exclusive group. An array shorter than the item count throws.
	 */
	public final int getSelectedItems(boolean[] selected) {
		if (selected.length >= this.items.size) {
			int count = 0;
			// toArray copies exactly size references into a new array of that length.
			CheckboxItem[] items = (CheckboxItem[]) this.items.toArray(new CheckboxItem[this.items.size]);			
			for (int i = 0; i < items.length; i++) {
				if (items[i].checked ||
						(this.implicit && i == super.selectedIndex) ||
						(!this.exclusive && i == this.selectedIndex)) {
					selected[i] = true;
					++count;
				} else {
					selected[i] = false;
				}
			}			
			return count;
		} else {
			throw new RuntimeException();
		}
	}
	
	/**
	 * In exclusive mode the item just takes the given state. Otherwise a deselect is ignored, and
	 * a select unchecks the previous selectedIndex, checks index and moves focus to it. The focus
	 * moves at once when the group is attached, or through onShow when it is active but not
	 * attached yet.
	 */
	public final void setItemSelected(int index, boolean selected) {
		if (this.exclusive) {
			((CheckboxItem) this.items.get(index)).setChecked(selected);
		} else {
			if (!selected) {
				// Returning here also skips the repaint at the end of the method.
				return;
			}

	        if (this.selectedIndex != -1) {
	        	((CheckboxItem) this.items.get(this.selectedIndex)).setChecked(false);
	        }
	        
	        // With index -1 the previous item is only unchecked, and selectedIndex keeps its old
	        // value.
	        if (index != -1) {
	        	this.selectedIndex = index;

				CheckboxItem checkboxItem = (CheckboxItem) this.items.get(index);
				checkboxItem.setChecked(true);
	        	
		        if (this.active) {
		        	if (this.attached) {
		        		this.focusItem(index, checkboxItem, 0, true);
		        	} else {
		        		// Kept for onShow, which focuses pendingIndex and then clears both fields.
		        		this.needsLayout = true;
		        		this.pendingIndex = index;
		        	}
		        }
	        }
	    }

	    // Runs in both modes, even when the selection did not change.
	    if (this.attached) {
	    	this.invalidateLayout();
	    	this.requestRepaint();
	    }
	}
	
	public final void setSelectedFlags(boolean[] selected) {
        // Null or empty arrays are ignored; any other array must cover every item, or the method
        // throws.
        if (selected == null || selected.length == 0) {
        	return;
        } else if (selected.length >= this.items.size) {          
        	int selectedIndex;
            
            // Non-exclusive groups select only the first true flag, or index 0 when there is none.
            // For example, {false, true, true} selects 1 and {false, false} selects 0.
            if (!this.exclusive) {
                selectedIndex = 0;
                for (int i = 0; i < selected.length; i++) {
                    if (selected[i]) {
                        selectedIndex = i;
                        break;
                    }
                }
                // The array may be longer than the list, so a first true flag beyond the item
                // count falls back to 0.
                if (selectedIndex >= this.items.size) {
                	selectedIndex = 0;
                }
                this.setItemSelected(selectedIndex, true);
            } else {
            	// Exclusive groups copy each flag onto its item, and flags past the item count are
            	// ignored.
            	CheckboxItem[] items = (CheckboxItem[]) this.items.toArray(new CheckboxItem[this.items.size]);
                
                for (int i = 0; i < items.length; i++) {
                	CheckboxItem checkboxItem = items[i];
                    checkboxItem.setChecked(selected[i]);
                }
            }
        } else {
        	throw new RuntimeException();
        }
        
        if (this.attached) {
        	this.invalidateLayout();
            this.requestRepaint();
        }
    }
		
	public final boolean handlePress(int keyCode, int state) {
		// An empty group hands the key straight to the container; otherwise the container still
		// sees the key first.
		if (this.items.size == 0) {
			return super.handlePress(keyCode, state);
		} else {
			boolean menuCode = BaseScreen.isMenuKeyCode(keyCode, state);
            boolean parentResult=super.handlePress(keyCode, state);
			if (!parentResult) {
				// Toggle the focused item when the key was not consumed otherwise.
				CheckboxItem focusedItem = (CheckboxItem) this.focusedItem;
	            if (menuCode && focusedItem != null) {
	                focusedItem.toggle();
	                return true;
	            }
			}
			return parentResult;
		}
	}
	
	protected static void applySelection(CheckboxItem item, boolean checked) {
		item.setChecked(checked);
	}
	
	/**
	 * Codes that are not menu codes go to the container. For a menu code with a focused item, an
	 * exclusive group flips that item, and other groups select the container's selectedIndex
	 * unless it already equals selectedIndex; the return value reports only that change. A pressed
	 * item then fires its select. Implicit groups also send the screen selectCommand,
	 * defaultCommand or ChoiceForm.SELECT_COMMAND, preferred in that order.
	 */
	public final boolean handleCommand(int x, int y) {
		if (!BaseScreen.isMenuKeyCode(x, y)) {
			return super.handleCommand(x, y);
		} else {
			CheckboxItem focusedItem = (CheckboxItem) this.focusedItem;
			boolean consumed = false;
			
			if (focusedItem != null) {
				if (this.exclusive) {
	                focusedItem.setChecked(!focusedItem.checked);
	                consumed = true;
	            } else if (this.selectedIndex != super.selectedIndex) {
	                this.setItemSelected(super.selectedIndex, true);
	                consumed = true;
	            }
				// Type 3 skips this screen refresh, here and in dispatchCommand alike.
				if (this.choiceType != 3) {
                    refreshScreen();
                }
				
	            if (focusedItem.pressed) {
	            	focusedItem.fireSelect();
	            	if (this.implicit) {
	            		BaseScreen screen = this.getScreen();
	            		if (screen != null) {
	            			MenuCommand select = this.selectCommand != null ? this.selectCommand : this.defaultCommand;
	            			if (select == null) {
	            				select = ChoiceForm.SELECT_COMMAND;
	            			}
	            			screen.dispatchCommand(select);
	            		}
	            	}
	            }
			}			
	        return consumed;
		}
	}
	
	public final boolean pointerDragged(int x, int y) {
		// Captured before the container handles the drag, so that a change of focus can be seen
		// afterwards.
		int focusIndex = super.selectedIndex;
		
		boolean consumed = super.pointerDragged(x, y);
		
		// Turns the point into content-relative coordinates, the same conversion pointerReleased
		// does before calling containsRelative.
		y -= this.contentOffsetY + this.scrollOffset;
		x -= this.contentOffsetX;
		
		// Skip the selection when nothing was hit, or when the focus moved and the host does not track it.
		if (!(!consumed && !this.containsRelative(x, y, this.focusedItem)
				|| focusIndex != super.selectedIndex && this.screen != null && !this.popupMode)) {
			this.pendingSelect = true;
			// The press goes to the container first and may toggle the focused item; its result is
			// merged into the drag result.
			consumed |= this.handlePress(0, 8);
		}		
		return consumed;
	}
	
	public final boolean pointerReleased(int x, int y) {
		// A drag that moved the pointer more than 20 units vertically from the press cancels the
		// pending selection and falls through to the container.
		if (this.dragging && Math.abs(this.getPointerY() - this.pressY) > 20) {
			// Do NOT select a focused item, after pointer dragged.
			this.pendingSelect = false;
		} else if (this.pendingSelect) {
			this.pendingSelect = false;
			boolean consumed = false;
			
	        // The order matters: a tap outside the window scrolls first, then the screen's touch
	        // menu gets the absolute position, and only then is the focused item selected.
	        if (!(consumed = this.handleTouchOverlay(y))) {
	        	if (this.screen != null) { 
	            	consumed = this.screen.handleTouchMenu(x + this.getAbsoluteX(), y + this.getAbsoluteY());
	            }

	            // If the host did not take the tap, select the focused item under the pointer.
	            if (!consumed && this.containsRelative(x - this.contentOffsetX, y - this.contentOffsetY - this.scrollOffset, this.focusedItem)) {
	            	// Uses the same path as a menu-key command on the focused item.
	            	consumed = this.handleCommand(0, 8);
	            }
	        }
	        
			if (consumed) {
				return true;
			}
		}	
		return super.pointerReleased(x, y);
	}
	
	/**
	 * Unlike setCommand, this only stores the command; it adds no menu entries and leaves the
	 * default command as it is.
	 */
	protected final void setSelectCommand(MenuCommand command) {
		this.selectCommand = command;
	}
	
	public final void setCommand(MenuCommand command) {
		// Adds MARK_COMMAND for type 2. Otherwise it adds ChoiceForm.SELECT_COMMAND plus the
		// earlier selectCommand, if any. The new command then becomes both the select and the
		// default command.
		if (this.choiceType == 2) {
			this.addCommand(MARK_COMMAND);			
    	} else {
	        this.addCommand(ChoiceForm.SELECT_COMMAND);
	        if (this.selectCommand != null) {
    			this.addCommand(this.selectCommand);
    		}
    	}
		this.selectCommand = this.defaultCommand = command;
		this.handler = this;
	}
	
	public final void setStyle(AttributeSet attributes, boolean apply) {
		super.applyStyle(attributes);

		// The condition comes down to type 1 with no screen; such a group gets
		// ChoiceForm.SELECT_COMMAND installed through setCommand.
		if (this.choiceType != 2 &&
				this.choiceType == 1 &&
				this.screen == null) {
			this.setCommand(ChoiceForm.SELECT_COMMAND);
		}
		this.handler = this;
		this.applyAttributes(attributes, apply);		
	}
	
	public final void onCommand(MenuCommand command, Item item) {
        // Only commands from this group or from one of its items are acted on; all others are
        // dropped.
        if (item == this || this.items.contains(item)) {
        	this.dispatchCommand(command);
        }
    }
	
	public final boolean dispatchCommand(MenuCommand command) {
		// Select-like commands select the container's selectedIndex, then return false for
		// implicit groups and true otherwise; with nothing focused, the container handles them.
		if (command == ChoiceForm.SELECT_COMMAND || command == ChoiceGroup.MARK_COMMAND || command == this.selectCommand) {
			if (super.selectedIndex == -1) {
				return super.dispatchCommand(command);
			} else {
				this.setItemSelected(super.selectedIndex, true);
				if (this.choiceType != 3) {
                    refreshScreen();
                }
				return !this.implicit;
			}
		} else if (command == ChoiceGroup.UNMARK_COMMAND) {
			if (super.selectedIndex != -1) {
				// setItemSelected with false unchecks the item only in exclusive mode, yet this
				// branch still reports the command as handled.
				this.setItemSelected(super.selectedIndex, false);
				if (this.choiceType != 3) {
                    refreshScreen();
                }
				return true;
			} else {
				return super.dispatchCommand(command);
			}
		} else {
			// Other commands go to the listener when one other than this group is set, and then
			// count as handled.
			if (this.listener != null && this.listener != this) {
				this.listener.onCommand(command, this);
				return true;
			} else {
				return super.dispatchCommand(command);
			}
		}
	}
	
	public final void setListener(ActionListener listener) {
		this.listener = listener;
	}

	public final void setItems(ObjectList items) {
		// Clears selectedIndex before the container takes the new list, as clear does.
		this.selectedIndex = -1;
		super.setItems(items);
	}
	
	public final int getChoiceType() {
        return this.choiceType;
    }
	

	/**
	 * Set when the selection could not be shown yet because the group was not attached; the next
	 * time the group is shown it focuses pendingIndex, or its selected choice when that is -1.
	 */
	public boolean needsLayout;
	public int pendingIndex = -1;
	/** In a popup the focus follows the pointer, so a drag that moved it still selects. */
	public boolean popupMode;
	/** Whether taps above or below the visible window scroll the list by a window. */
	public boolean scrollEnabled;

	protected final void onShow() {
		super.onShow();
		// Uses the deferred focus request once: pendingIndex when it is set, otherwise
		// selectedIndex, and only when it lies within 0..size-1.
		if (this.needsLayout) {
			this.needsLayout = false;
			int index = this.pendingIndex;
			this.pendingIndex = -1;
			if (index == -1) {
				index = this.selectedIndex;
			}

			if (index >= 0 && index < this.items.size) {
				this.focusItem(index, (Item) this.items.get(index), 0, true);
			}
		}
	}

	/**
	 * A tap outside the visible window of a scrolling list scrolls it by one window towards the
	 * tap instead of selecting anything.
	 *
	 * @return whether the tap was used
	 */
	private boolean handleTouchOverlay(int y) {
		int window = this.getViewportHeight();
		if (!this.scrollEnabled || window <= 0) {
			return false;
		}

		// With a window of 200 at offset 400, a tap at y -10 scrolls to 600, and a tap at y 250
		// scrolls to 200.
		if (y < 0) {
			this.scrollTo(this.getScrollOffset() + window, true);
			return true;
		}

		if (y > window) {
			this.scrollTo(this.getScrollOffset() - window, true);
			return true;
		}

		return false;
	}
}
