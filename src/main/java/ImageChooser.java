/*
 * Shows a horizontal strip of image labels as a tab-like chooser with one selected label. Each
 * label's style is swapped to mark it as selected, focused or plain, and style kind 0 gives the
 * first label its own style set. Key presses move the selection only when wrapping is on. A
 * pointer press records a target label, and the matching release either hands that index to the
 * owning screen or selects it directly. layoutContent places the labels side by side and keeps the
 * selected one in view through scrollOffset, and drawSelf paints them from that offset,
 * re-resolving every style when the global theme number changes.
 */
import javax.microedition.lcdui.Image;

public final class ImageChooser extends Item {
	public final ObjectList items;
	private AttributeSet normalStyle;
	private AttributeSet currentStyle;
	private AttributeSet focusStyle;
	private AttributeSet activeStyle;
	public int selectedIndex;
	private boolean wasPointerPressed;
	private int scrollOffset;
	private int arrowSize = 10;
	private int arrowGap = 2;
	private int highlightColor = 16777215;
	public boolean wrapAround;
	private int lastIndex;
	private boolean showArrows;
	private byte styleKind = 0;
	private AttributeSet firstItemStyle;
	private AttributeSet firstItemFocusStyle;
	private AttributeSet firstItemActiveStyle;
	private int styleVersion = 0;

	public ImageChooser(String[] labels, Image[] images, byte style, AttributeSet attrs) {
		super(null, 0, 3, attrs);
		// Only the null array is replaced by an empty one of matching length; the loop below then
		// indexes labels with the images array's length.
		if (images == null) {
			images = new Image[labels.length];
		} else if (labels == null) {
			labels = new String[images.length];
		}

		this.styleKind = style;
		if (style == 0) {
			this.normalStyle = AppUtil.styles[100];
			this.focusStyle = AppUtil.styles[108];
			this.firstItemStyle = AppUtil.styles[111];
			this.firstItemFocusStyle = AppUtil.styles[103];
		} else if (style == 1) {
			this.normalStyle = AppUtil.styles[99];
			this.focusStyle = AppUtil.styles[107];
		}

		this.currentStyle = this.normalStyle;
		this.items = new ObjectList(labels.length);

		for(int i = 0; i < images.length; ++i) {
			String label = labels[i];
			Image img = images[i];
			ImageLabel item;
			// Unselected labels use focusStyle, or firstItemStyle for the first label of kind 0.
			// The selected label is switched to the active style right after the loop.
			if (style == 0 && i == 0) {
				item = new ImageLabel(null, img, 0, label, this.firstItemStyle, (byte) 0);
			} else {
				item = new ImageLabel(null, img, 0, label, this.focusStyle, (byte) 0);
			}

			item.parent = this;
			this.items.add(item);
		}

		this.activeStyle = this.normalStyle;
		if (style == 0) {
			// Index 0 starts selected, because selectedIndex defaults to 0, so its style is set to
			// match.
			this.firstItemActiveStyle = this.firstItemFocusStyle;
			((ImageLabel)this.items.get(0)).style = this.firstItemActiveStyle;
		} else {
			((ImageLabel)this.items.get(0)).style = this.activeStyle;
		}

	}

	public final void setSelectedIndex(int index) {
		// The previously selected label is put back to its unselected style before the new one is
		// marked. Passing -1 only does this step and leaves the selection unchanged.
		if (this.styleKind == 0 && this.selectedIndex == 0) {
			((ImageLabel)this.items.get(this.selectedIndex)).setStyle(this.firstItemStyle);
		} else {
			((ImageLabel)this.items.get(this.selectedIndex)).setStyle(this.focusStyle);
		}

		if (index != -1) {
			this.selectedIndex = index;
			if (this.styleKind == 0 && index == 0) {
				((ImageLabel)this.items.get(index)).setStyle(this.firstItemFocusStyle);
			} else {
				((ImageLabel)this.items.get(index)).setStyle(this.activeStyle);
			}

			// This marks the layout as not valid, so the next layout pass recomputes the scroll
			// offset for the new selection.
			this.setActive(false);
			this.lastIndex = index;
		}
	}

	public final AttributeSet requestFocus(AttributeSet attrs, int flags) {
		// The active style becomes currentStyle, which the constructor sets to the normal style
		// and nothing here changes after that.
		this.activeStyle = this.currentStyle;
		((ImageLabel)this.items.get(this.selectedIndex)).setStyle(this.currentStyle);
		return super.requestFocus(attrs, flags);
	}

	public final void releaseFocus(AttributeSet style) {
		this.activeStyle = this.normalStyle;
		((ImageLabel)this.items.get(this.selectedIndex)).setStyle(this.normalStyle);
		super.releaseFocus(style);
	}

	/**
	 * Places each label at the running sum of the widths before it, and keeps the tallest measured
	 * value as the layout height. It then moves scrollOffset so that the selected label fits
	 * between 0 and maxHeight.
	 */
	protected final void layoutContent(int maxWidth, int maxHeight, int flags) {
		int width = 0;
		int index = 0;
		int start;
		int selectedHeight;
		if (!this.wrapAround && this.selectedIndex != 0 && this.selectedIndex != this.items.size - 1) {
			start = 0;
		} else {
			start = 0;
		}

		selectedHeight = 0;

		for(int i = 0; i < this.items.size; ++i) {
			ImageLabel item = (ImageLabel)this.items.get(i);
			int itemHeight = item.measure(maxWidth, maxHeight, flags);
			if (itemHeight > width) {
				width = itemHeight;
			}

			if (i == this.selectedIndex) {
				index = start;
				selectedHeight = item.width;
			}

			item.x = start;
			start += item.width;
		}

		this.layoutHeight = width;
		this.layoutWidth = start;
		// Example: labels 40 wide with label 3 selected give index 120 and selectedHeight 40. With
		// maxHeight 100 and offset 0, 120 + 40 > 100, so scrollOffset becomes 100 - 40 - 120 =
		// -60. Selecting label 0 always resets the offset to 0.
		if (this.selectedIndex == 0) {
			this.scrollOffset = 0;
		} else if (this.scrollOffset + index < 0) {
			this.scrollOffset = 0 - index;
		} else if (this.scrollOffset + index + selectedHeight > maxHeight) {
			if (this.wrapAround) {
				this.scrollOffset = maxHeight - selectedHeight - index;
			} else {
				this.scrollOffset = maxHeight - selectedHeight - index;
			}
		}

	}

	public final void drawSelf(int x, int y, int availWidth, int availHeight, ScaledGraphics g) {
		// re-resolve the styles when the global style set has changed
		if(this.styleVersion != AppUtil.theme) {
			boolean hasFocus = false;
			// Before swapping styles, the code records whether the selected label's current style
			// is the 701 entry of the matching style. That result is held in hasFocus so focus can
			// be given back to the label after the swap.
			AttributeSet curStyle = ((ImageLabel)this.items.get(this.selectedIndex)).getStyle();
			AttributeSet checkStyle;
			if(this.styleKind == 0 && this.selectedIndex == 0) {
				checkStyle = (AttributeSet)this.firstItemFocusStyle.getObject(701);
			} else {
				checkStyle = (AttributeSet)this.normalStyle.getObject(701);
			}

			if(curStyle == checkStyle) {
				hasFocus = true;
			}

			this.styleVersion = AppUtil.theme;
			// Theme 0 uses style entries 99 to 111. Any other theme uses 101 to 112, with the same
			// roles in each set.
			if(this.styleVersion == 0) {
				if(this.styleKind == 0) {
					this.normalStyle = AppUtil.styles[100];
					this.focusStyle = AppUtil.styles[108];
					this.activeStyle = AppUtil.styles[100];
					this.firstItemStyle = AppUtil.styles[111];
					this.firstItemFocusStyle = AppUtil.styles[103];
					this.firstItemActiveStyle = AppUtil.styles[103];
				} else {
					this.normalStyle = AppUtil.styles[99];
					this.focusStyle = AppUtil.styles[107];
					this.activeStyle = AppUtil.styles[99];
				}
			} else if(this.styleKind == 0) {
				this.normalStyle = AppUtil.styles[102];
				this.focusStyle = AppUtil.styles[110];
				this.activeStyle = AppUtil.styles[102];
				this.firstItemStyle = AppUtil.styles[112];
				this.firstItemFocusStyle = AppUtil.styles[104];
				this.firstItemActiveStyle = AppUtil.styles[104];
			} else {
				this.normalStyle = AppUtil.styles[101];
				this.focusStyle = AppUtil.styles[109];
				this.activeStyle = AppUtil.styles[101];
			}

			for(int i = 0; i < this.items.size; i++) {
				ImageLabel label = (ImageLabel)this.items.get(i);
				if(this.styleKind == 0 && i == 0) {
					if(i == this.selectedIndex) {
						label.setStyle(this.firstItemFocusStyle);
						if(hasFocus) {
							label.focus();
						}
					} else {
						label.setStyle(this.firstItemStyle);
					}
				} else if(i == this.selectedIndex) {
					label.setStyle(this.normalStyle);
					if(hasFocus) {
						label.focus();
					}
				} else {
					label.setStyle(this.focusStyle);
				}
			}
		}

		g.setColor2(this.highlightColor);
		int maxH = this.layoutHeight;
		// The arrow triangles are centred vertically against the tallest label. Example: a layout
		// height of 30 with arrowSize 10 moves y down by 10.
		y += (maxH - this.arrowSize) / 2;
		int arrowX = x;
		if (this.showArrows) {
			int i;
			// The left arrow is drawn when there is a previous label or wrapping is on. Only when
			// wrapping is on are the labels shifted right past it.
			if (this.wrapAround || this.selectedIndex > 0) {
				i = x + this.arrowGap;
				g.fillTriangle(i, y + (this.arrowSize >> 1) - 1, i + this.arrowSize, y, i + this.arrowSize, y + this.arrowSize);
				i += this.arrowSize + this.arrowGap;
				if (this.wrapAround) {
					arrowX = i;
				}
			}

			if (this.wrapAround || this.selectedIndex < this.items.size - 1) {
				// The right arrow's x position is taken from availHeight, and availHeight is then
				// narrowed to end before the arrow. The narrowed value is what each label receives
				// when painted.
				i = availHeight - (this.arrowSize + this.arrowGap);
				int h = this.arrowSize / 2;
				g.fillTriangle(i, y, i, y + this.arrowSize, i + this.arrowSize, y + h - 1);
				availHeight = i - this.arrowGap;
			}
		}

		int height = y - (maxH - this.arrowSize) / 2;
		g.getClipX();
		g.getClipY();
		g.getClipWidth();
		g.getClipHeight();
		int offset = arrowX + this.scrollOffset;

		for(int i = 0; i < this.items.size; ++i) {
			ImageLabel item = (ImageLabel)this.items.get(i);
			// The top is restored from the arrow-centred y, and each label is bottom-aligned to
			// the tallest one.
			int itemY = height + (maxH - item.height);
			item.paint(offset, itemY, availWidth, availHeight, g);
			offset += item.width;
		}
	}

	public final void applyStyle(AttributeSet attrs) {
		super.applyStyle(attrs);
		// Style key 158 turns wrapping on or off, and key 700 turns the arrows on or off. An
		// absent key leaves the current value unchanged.
		Boolean value = attrs.getBoolean(158);
		if (value != null) {
			this.wrapAround = value.booleanValue();
		}

		value = attrs.getBoolean(700);
		if (value != null) {
			this.showArrows = value.booleanValue();
		}

	}

	public final boolean handlePress(int scanCode, int gameAction) {
		int newIndex = this.selectedIndex;
		// Without wrapping, the selection never changes here, and every key goes to the
		// superclass. Game action 5 moves to the next label and 2 to the previous one, wrapping at
		// both ends.
		if (this.wrapAround) {
			if (gameAction == 5) {
				newIndex = this.selectedIndex + 1;
				if (newIndex >= this.items.size) {
					newIndex = 0;
				}
			} else if (gameAction == 2) {
				newIndex = this.selectedIndex - 1;
				if (newIndex < 0) {
					newIndex = this.items.size - 1;
				}
			}
		}

		if (newIndex != this.selectedIndex) {
			this.setSelectedIndex(newIndex);
			this.requestRelayout();
			return true;
		} else {
			return super.handlePress(scanCode, gameAction);
		}
	}

	public final boolean pointerPressed(int x, int y) {
		this.wasPointerPressed = false;
		if (!this.containsPoint(x, y)) {
			return false;
		} else {
			int newIndex = this.selectedIndex;
			// With the defaults, 10 + 2 * 2 = 14 pixels at each end act as arrow zones. A press
			// there steps the selection, and a press anywhere else picks the label under the
			// point.
			int totalArrowWidth = this.arrowSize + 2 * this.arrowGap;
			if ((this.selectedIndex > 0 || this.wrapAround) && x <= totalArrowWidth) {
				newIndex = this.selectedIndex - 1;
				if (newIndex < 0) {
					newIndex = this.items.size - 1;
				}
			} else if ((this.selectedIndex < this.items.size - 1 || this.wrapAround) && x >= this.width - totalArrowWidth) {
				newIndex = (this.selectedIndex + 1) % this.items.size;
			} else {
				for(int i = 0; i < this.items.size; ++i) {
					ImageLabel item = (ImageLabel)this.items.get(i);
					// Hit testing adds the scroll offset to each label's x, plus the arrow zone
					// when arrows and wrapping shift the strip right, so it matches where drawSelf
					// painted the label.
					int itemX = item.x + this.scrollOffset + (this.showArrows && this.wrapAround ? totalArrowWidth : 0);
					if (itemX <= x && x <= itemX + item.width) {
						newIndex = i;
						break;
					}
				}
			}

			// Only the pressed look and the target index are recorded here. The selection itself
			// changes on release, and a press on the label that is already selected is not
			// consumed.
			if (newIndex != this.selectedIndex) {
				((ImageLabel)this.items.get(newIndex)).press();
				this.lastIndex = newIndex;
				this.wasPointerPressed = true;
			}

			return this.wasPointerPressed;
		}
	}

	public final boolean pointerReleased(int x, int y) {
		// A release counts only if it follows a press that picked a new label. A release outside
		// the chooser cancels that press without selecting anything.
		if (this.wasPointerPressed) {
			this.wasPointerPressed = false;
			if (!this.containsPoint(x, y)) {
				return false;
			} else {
				((ImageLabel)this.items.get(this.lastIndex)).release();
				// Tabbed screens switch their own page for the index and get no setSelectedIndex
				// call from here. Any other screen selects the label directly.
				if (this.getScreen() instanceof BrowserPage2) {
					BrowserPage2 page = (BrowserPage2)this.getScreen();
					page.commandState = -1;
					page.switchToTab(this.lastIndex);
				} else if (this.getScreen() instanceof TabbedPages) {
					((TabbedPages)this.getScreen()).setCurrentIndex(this.lastIndex);
				} else {
					this.setSelectedIndex(this.lastIndex);
					this.requestRelayout();
				}

				return true;
			}
		} else {
			return false;
		}
	}

	public final Item getItem(int index) {
		return (Item)this.items.get(index);
	}

	// Names other files use for members of the chooser.

	public final void setSelected(int index) {
		this.setSelectedIndex(index);
	}

	public final void setText(AttributeSet style) {
		this.applyStyle(style);
	}

	/**
	 * The screen size changed: the tabs are laid out again for the new width.
	 */
	public final void scrollTo(int width, int height) {
		this.invalidateLayout();
	}

	private void setActive(boolean valid) {
		this.setLayoutValid(valid);
	}

	private void requestRelayout() {
		this.invalidateLayout();
	}

	private boolean containsPoint(int x, int y) {
		return this.containsLocal(x, y);
	}
}
