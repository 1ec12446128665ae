import javax.microedition.lcdui.Image;

public final class ChoiceGroup extends Container implements ActionListener {
	
	// command IDs used to indicate various user actions for Individual items.
	public static final MenuCommand MARK_COMMAND;
	public static final MenuCommand UNMARK_COMMAND;
	
	// Fields	
	private int selectedIndex;
	private boolean exclusive;
	private int choiceType;
	// The flag is initialize using constructor parameter.
	private boolean implicit;
	private MenuCommand selectCommand;
	private ActionListener listener;
	
	// Set by a pointer drag; the following pointer release may then select the focused item.
	private boolean pendingSelect;
	
	static {		
		MARK_COMMAND = new MenuCommand("Mark", 0x8, 9);
		UNMARK_COMMAND = new MenuCommand("Unmark", 0x8, 10);
	}
	
	// Private Constructors
	private ChoiceGroup(String label, int choiceType, String[] labels, AttributeSet attributes) {
		this(null, choiceType, createItems(labels, null, choiceType, attributes), attributes, false);
	}
	
	// Public Constructors
	public ChoiceGroup(int choiceType) {
		this(null, choiceType, new String[0], null);
	}
	
	public ChoiceGroup(AttributeSet attributes) {
		this(null, 1, new String[0], attributes);
	}

	public ChoiceGroup(String label, CheckboxItem[] items, AttributeSet attributes) {
		this(label, 1, items, attributes, false);
	}
	
	public ChoiceGroup(String label, int choiceType, CheckboxItem[] items, AttributeSet attributes, boolean implicit) {
		super(label, false, attributes, -1);

		if (choiceType != 1 && choiceType != 4) {
			if (choiceType == 2) {
				this.exclusive = true;
			} else if (choiceType == 3 && implicit) {
				this.implicit = true;
				this.needsLayout = true;
			} else {
				throw new RuntimeException();
			}
		}
        
        this.choiceType = choiceType;
        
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
		return (CheckboxItem) this.items.get(index);
	}
	
	public final int append(String label, AttributeSet attributes) {
		return this.append(new CheckboxItem(label, null, this.choiceType, attributes), attributes);
	}

	public final int append(CheckboxItem item) {
		return this.append(item, null);
	}

	public final int append(CheckboxItem item, AttributeSet attributes) {
		this.addItem(item);
				
		if (attributes != null) {
			item.applyProperties(attributes);
		}
				
		int index = this.items.size - 1;
		
		if (this.choiceType == 1 && item.checked) {
			if (this.selectedIndex != -1) {
				((CheckboxItem) this.getItemAt(this.selectedIndex)).setChecked(false);
			}
			this.selectedIndex = index;
		}
		
		if (this.exclusive) {
			item.setChecked(item.checked);
			item.setListener(this);
		}
		
		return index;
	}
	
	public final void removeItem(int index) {
		this.removeItemAt(index);
		
		if (this.selectedIndex == index) {
			this.selectedIndex = -1;
		} else if (index < this.selectedIndex) {
			--this.selectedIndex;
		}		
	}

	public final void reset() {
		this.clearState();
	}
	
	public final void clearState() {
		this.selectedIndex = -1;
		super.clearState();
	}
	
	public final boolean isItemSelected(int index) {
		return ((CheckboxItem) this.items.get(index)).checked;
	}
	
	public final int getSelectedIndex() {
		return !this.exclusive && this.items.size != 0 ?
			(this.implicit && this.focusIndex != -1  ?
				this.focusIndex :
				this.selectedIndex) :
			-1;
	}

	public final int getSelectedItems(boolean[] selected) {
		if (selected.length >= this.items.size) {
			int count = 0;
			CheckboxItem[] items = (CheckboxItem[]) this.items.toArray(new CheckboxItem[this.items.size]);			
			for (int i = 0; i < items.length; i++) {
				if (items[i].checked ||
						(this.implicit && i == this.focusIndex) ||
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
	
	public final void setItemSelected(int index, boolean selected) {
		if (this.exclusive) {
			((CheckboxItem) this.items.get(index)).setChecked(selected);
		} else {
			if (!selected) {
				return;
			}

	        if (this.selectedIndex != -1) {
	        	((CheckboxItem) this.items.get(this.selectedIndex)).setChecked(false);
	        }
	        
	        if (index != -1) {
	        	this.selectedIndex = index;

				CheckboxItem checkboxItem = (CheckboxItem) this.items.get(index);
				checkboxItem.setChecked(true);
	        	
		        if (this.active) {
		        	if (this.isAttached()) {
		        		this.revealItem(index, checkboxItem, 0, true);
		        	} else {
		        		this.needsLayout = true;
		        		this.pendingIndex = index;
		        	}
		        }
	        }
	    }

	    if (this.isAttached()) {
	    	this.invalidate(false);
	    	this.requestRepaint();
	    }
	}
	
	public final void setSelectedFlags(boolean[] selected) {
        if (selected == null || selected.length == 0) {
        	return;
        } else if (selected.length >= this.items.size) {          
        	int selectedIndex;
            
            if (!this.exclusive) {
                selectedIndex = 0;
                for (int i = 0; i < selected.length; i++) {
                    if (selected[i]) {
                        selectedIndex = i;
                        break;
                    }
                }
                if (selectedIndex > this.items.size) {
                	selectedIndex = 0;
                }
                this.setItemSelected(selectedIndex, true);
            } else {
            	CheckboxItem[] items = (CheckboxItem[]) this.items.toArray(new CheckboxItem[this.items.size]);
                
                for (int i = 0; i < items.length; i++) {
                	CheckboxItem checkboxItem = items[i];
                    checkboxItem.setChecked(selected[i]);
                }
            }
        } else {
        	throw new RuntimeException();
        }
        
        if (this.isAttached()) {
        	this.invalidate(false);
            this.requestRepaint();
        }
    }
		
	protected final boolean handleKeyPress(int keyCode, int state) {
		if (this.items.size == 0) {
			return super.handleKeyPress(keyCode, state);
		} else {
			boolean menuCode = BaseScreen.isMenuKeyCode(keyCode, state);
            boolean parentResult=super.handleKeyPress(keyCode, state);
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
	
	protected final boolean handlePointerPressed(int x, int y) {
		if (!BaseScreen.isMenuKeyCode(x, y)) {
			return super.handlePointerPressed(x, y);
		} else {
			CheckboxItem focusedItem = (CheckboxItem) this.focusedItem;
			boolean consumed = false;
			
			if (focusedItem != null) {
				if (this.exclusive) {
	                focusedItem.setChecked(!focusedItem.checked);
	                consumed = true;
	            } else if (this.selectedIndex != this.focusIndex) {
	                this.setItemSelected(this.focusIndex, true);
	                consumed = true;
	            }
				if (this.choiceType != 3) {
                    notifyChanged();
                }
				
	            if (focusedItem.selectFired) {
	            	focusedItem.fireSelect();
	            	if (this.implicit) {
	            		BaseScreen screen = this.getScreen();
	            		if (screen != null) {
	            			MenuCommand select = this.selectCommand;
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
	
	public final boolean handlePointerDragged(int x, int y) {
		int focusIndex = this.focusIndex;
		
		boolean consumed = super.handlePointerDragged(x, y);
		
		y -= this.offsetY;
		x -= this.offsetX;
		
		// Skip the selection when nothing was hit, or when the focus moved and the host does not track it.
		if (!(!consumed && !this.hitTest(x, y, this.focusedItem)
				|| focusIndex != this.focusIndex && this.host != null && !this.host.tracksFocus)) {
			this.pendingSelect = true;
			consumed |= this.handleKeyPress(0, 8);
		}		
		return consumed;
	}
	
	public final boolean handlePointerReleased(int x, int y) {
		if (this.dragging && Math.abs(this.getPointerY() - this.pressY) > 20) {
			// Do NOT select a focused item, after pointer dragged.
		} else if (this.pendingSelect) {
			this.pendingSelect = false;
			boolean consumed = false;
			
	        if (!(consumed = this.handleTouchOverlay(y))) {
	        	if (this.host != null) { 
	            	consumed = this.host.handleHostTap(x, y - this.hostOffsetY);
	            }

	            // If the host did not take the tap, select the focused item under the pointer.
	            if (!consumed && this.hitTest(x - this.offsetX, y - this.offsetY, this.focusedItem)) {
	            	consumed = this.handlePointerPressed(0, 8);
	            }
	        }
	        
			if (consumed) {
				return true;
			}
		}	
		return super.handlePointerReleased(x, y);
	}
	
	protected final void setSelectCommand(MenuCommand command) {
		this.selectCommand = command;
	}
	
	public final void setCommand(MenuCommand command) {
		if (this.choiceType == 2) {
			this.addCommand(MARK_COMMAND);			
    	} else {
	        this.addCommand(ChoiceForm.SELECT_COMMAND);
	        if (this.selectCommand != null) {
    			this.addCommand(this.selectCommand);
    		}
    	}
		this.selectCommand = this.command = command;
		this.actionListener = this;
	}
	
	public final void setStyle(AttributeSet attributes, boolean apply) {
		super.setStyle(attributes, apply);

		if (this.choiceType != 2 &&
				this.choiceType == 1 &&
				this.host == null) {
			this.setCommand(ChoiceForm.SELECT_COMMAND);
		}
		this.actionListener = this;
		this.applyStyle(attributes, true);		
	}
	
	public final void onCommand(MenuCommand command, Item item) {
        if (item == this || this.items.contains(item)) {
        	this.handleCommand(command);
        }
    }
	
	protected final boolean handleCommand(MenuCommand command) {
		if (command == ChoiceForm.SELECT_COMMAND || command == ChoiceGroup.MARK_COMMAND || command == this.selectCommand) {
			if (this.focusIndex == -1) {
				return super.handleCommand(command);
			} else {
				this.setItemSelected(this.focusIndex, true);
				if (this.choiceType != 3) {
                    notifyChanged();
                }
				return !this.implicit;
			}
		} else if (command == ChoiceGroup.UNMARK_COMMAND) {
			if (this.focusIndex != -1) {
				this.setItemSelected(this.focusIndex, false);
				if (this.choiceType != 3) {
                    notifyChanged();
                }
				return true;
			} else {
				return super.handleCommand(command);
			}
		} else {
			if (this.listener != null && this.listener != this) {
				this.listener.onCommand(command, this);
				return true;
			} else {
				return super.handleCommand(command);
			}
		}
	}
	
	public final void setListener(ActionListener listener) {
		this.listener = listener;
	}

	public final void setItems(ObjectList items) {
		this.selectedIndex = -1;
		super.setItems(items);
	}
	
	public final int getChoiceType() {
        return this.choiceType;
    }
	
}
