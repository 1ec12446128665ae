/*
 * Lays out the items of a choice group as one horizontal row between two arrow areas, scrolling so
 * that the focused item stays visible. Arrow images and an equal-width slot mode come from style
 * attributes, and drawn triangles stand in when no image is loaded. layoutItems works out the icon
 * width, the content bounds and the item positions, which paintChildren, childAt and the pointer
 * handlers then read. Keys and pointer presses step the selection to a neighbour, wrapping at the
 * ends. For choice type 2, a press on an arrow area scrolls the row instead of changing the
 * selection.
 */
import javax.microedition.lcdui.Image;

/** A horizontally scrolling row of choice items with arrow icons at both ends. */
public final class ScrollableRow extends FlowContainer {
	private Image leftIcon;
	private int leftIconY;
	private Image rightIcon;
	private int rightIconY;
	private boolean uniformSlots;
	private int iconWidth = 10;
	private int selectedIndex;
	private int contentStart;
	private int contentEnd;
	private int viewportEnd;
	private int pendingIndex = -1;
	private int scrollBase;

	public ScrollableRow() {
		this.autoScroll = false;
		this.reverseKeys = false;
	}

	protected final void layoutItems(Item owner, int viewportWidth, int avail, int spacing) {
		Container cc = (Container)owner;
		ChoiceGroup group = (ChoiceGroup)cc;
		int focusedIndex = cc.selectedIndex;
		int i = focusedIndex;
		// For choice type 2, the container's focused index is kept. For other types, the group's
		// selected index is used, with 0 when nothing is selected.
		boolean bl = group.getChoiceType() == 2;
		if (!bl) {
			i = group.getSelectedIndex();
			if (i == -1) {
				i = 0;
			}
		}

		int n = 0;
		int n2 = 0;
		if (this.leftIcon != null) {
			n2 = this.leftIcon.getWidth();
			n = this.leftIcon.getHeight();
		}

		// The right icon's height is only looked at when the right icon is also the wider one.
		if (this.rightIcon != null && this.rightIcon.getWidth() > n2) {
			n2 = this.rightIcon.getWidth();
			if (this.rightIcon.getHeight() > n) {
				n = this.rightIcon.getHeight();
			}
		}

		// With both icons present, iconWidth is set exactly to the wider one. Otherwise it only
		// grows past its current value, which starts at 10.
		if (this.rightIcon != null && this.leftIcon != null) {
			this.iconWidth = n2;
		} else if (n2 > this.iconWidth) {
			this.iconWidth = n2;
		}

		// Addition binds tighter than the shift, so this is twice (iconWidth + itemGap). Example:
		// 10 and 2 give 24 pixels reserved for the two arrow areas.
		int padding = this.iconWidth + this.itemGap << 1;
		this.contentStart = this.iconWidth;
		this.contentEnd = avail - this.iconWidth;
		this.viewportEnd = avail;
		this.scrollBase = this.contentStart;
		int myAvail = avail - padding;
		int orig = myAvail;
		int total = 0;
		Item[] items = cc.getItems();
		int newAvail;
		if (this.uniformSlots) {
			myAvail = (myAvail - (items.length - 1) * this.itemGap) / items.length;
			// Slot edges are kept in 8-bit fixed point so rounding does not build up. Example:
			// orig 100 with 3 items gives 8533, and the ends fall at 33, 66 and 100.
			newAvail = (orig << 8) / items.length;
		} else {
			newAvail = 0;
		}

		for(int j = 0; j < items.length; ++j) {
			Item item = items[j];
			CheckboxItem ci = (CheckboxItem)item;
			// Icons are turned off on each item before it is measured, so the row's items lay out
			// without them.
			ci.hasIcons = false;
			int h = item.computeHeight(myAvail, myAvail, spacing);
			int w = item.width;
			if (h > n) {
				n = h;
			}

			item.x = total + this.scrollBase;
			item.y = 0;
			int prev = total;
			total += w + this.itemGap;
			if (this.uniformSlots) {
				total = newAvail * (j + 1) >> 8;
			}

			// When the focused item starts left of the visible area or ends past it, the offset is
			// moved so that it sits at the left edge or the right edge.
			if (j == focusedIndex) {
				if (prev + this.scrollOffset < 0) {
					int delta = -prev;
					this.setScrollOffset(delta, false);
				} else if (total + this.scrollOffset > orig) {
					int delta = orig - total;
					this.setScrollOffset(delta, false);
				}
			}
		}

		int alignment;
		for(int j = 0; j < items.length; ++j) {
			Item item = items[j];
			if (n > item.height) {
				alignment = item.getFlags();
				// Items shorter than the row are centred when both flag bits 16 and 32 are set,
				// and bottom-aligned when only bit 32 is set.
				if ((alignment & 48) == 48) {
					int d = n - item.height;
					item.y += d / 2;
				} else if ((alignment & 32) == 32) {
					int d = n - item.height;
					item.y += d;
				}
			}
		}

		// The row is never narrower than the available width, even when the items are narrower.
		if (total < orig) {
			total = orig;
		}

		this.width = total + padding;
		this.height = n;
		if (items.length > 0) {
			this.scrollDirection = 3;
		} else {
			this.scrollDirection = 0;
		}

		// The first focused item is only set when none exists, so a later layout does not take
		// focus away from an item the user moved to.
		if (i < items.length && i != -1) {
			if (this.focusedItem == null) {
				this.focusedItem = items[i];
				this.focusIndex = i;
			}

			this.selectedIndex = i;
		}

		if (this.leftIcon != null) {
			this.leftIconY = (this.height - this.leftIcon.getHeight()) / 2;
		}

		if (this.rightIcon != null) {
			this.rightIconY = (this.height - this.rightIcon.getHeight()) / 2;
		}

	}

	protected final void applyAttributes(AttributeSet attrs) {
		super.applyAttributes(attrs);
		// Key 135 names the left icon and key 134 the right icon. A load failure keeps any icon
		// loaded earlier. Key 404 with value 1 turns on equal-width slots.
		String str = attrs.getString(135);
		if (str != null) {
			try {
				this.leftIcon = AppUtil.loadImage(str, true);
			} catch (Exception e) {
			}
		}

		str = attrs.getString(134);
		if (str != null) {
			try {
				this.rightIcon = AppUtil.loadImage(str, true);
			} catch (Exception e) {
			}
		}

		Integer value = attrs.getInteger(404);
		if (value != null) {
			this.uniformSlots = value.intValue() == 1;
		}

	}

	protected final void paintChildren(Container owner, Item[] items, int x, int y, int contentX, int contentEnd, int clipX, int clipY, int clipW, int clipH, ScaledGraphics g) {
		int clipLeft = x + (this.iconWidth + this.itemGap);
		contentX += this.iconWidth + this.itemGap;
		contentEnd -= this.iconWidth + this.itemGap;
		// The interior is clipped only when the row is wider than the space between the arrows.
		// The clip is restored before the arrows are drawn, so they are not cut off.
		boolean needsClip = this.width > contentEnd - contentX;
		if (needsClip) {
			g.clipRect(clipLeft, clipY, contentEnd - clipLeft, clipH);
		}

		super.paintChildren(owner, items, x + this.scrollOffset, y, contentX, contentEnd, clipX, clipY, clipW, clipH, g);
		if (needsClip) {
			g.setClip(clipX, clipY, clipW, clipH);
		}

		g.setColor2(0);
		Image arrow;
		int offset;
		// Arrows appear only where a neighbour exists in that direction. The right arrow is placed
		// at the contentEnd found by the last layout.
		if (this.selectedIndex > 0) {
			offset = x;
			arrow = this.leftIcon;
			int iconY = this.leftIconY;
			if (arrow != null) {
				g.drawScaledImage(arrow, offset, y + iconY, 20);
			} else {
				g.fillTriangle(offset, y + this.height / 2, offset + this.iconWidth, y, offset + this.iconWidth, y + this.height);
			}
		}

		if (this.selectedIndex < this.owner.getItemCount() - 1) {
			offset = x + this.contentEnd;
			arrow = this.rightIcon;
			if (arrow != null) {
				g.drawScaledImage(arrow, offset, y + this.rightIconY, 20);
			} else {
				g.fillTriangle(offset + this.iconWidth, y + this.height / 2, offset, y, offset, y + this.height);
			}
		}

	}

	protected final Item findNeighbor(int dispatchEvent, int direction) {
		ChoiceGroup cg = (ChoiceGroup)this.owner;
		Item[] items = this.owner.getItems();
		CheckboxItem focused = (CheckboxItem)this.focusedItem;
		int idx = this.selectedIndex;
		// With no focused item yet, the starting index is taken from the group: its selected
		// index, or for choice type 2 the container's focused index with 0 as fallback.
		if (focused == null) {
			idx = cg.getSelectedIndex();
			boolean multi = cg.getChoiceType() == 2;
			if (multi) {
				idx = this.owner.selectedIndex;
				if (idx == -1) {
					idx = 0;
				}
			}

			this.selectedIndex = idx;
			focused = (CheckboxItem)items[idx];
			this.focusedItem = focused;
		}

		CheckboxItem result = null;
		// Direction 2 steps left and 5 steps right. The old item is unchecked and the new one is
		// selected in the group. At either end, or for any other direction, null is returned and
		// the index stays the same.
		if (direction == 2 && this.selectedIndex > 0) {
			focused.setChecked(false);
			idx--;
			result = (CheckboxItem)items[idx];
			cg.setItemSelected(idx, true);
			cg.setSelectedIndex(idx);
			if (this.getViewport() instanceof BrowserMenu) {
				cg.invalidateLayout();
			}
		} else if (direction == 5 && idx < items.length - 1) {
			focused.setChecked(false);
			++idx;
			result = (CheckboxItem)items[idx];
			cg.setItemSelected(idx, true);
			cg.setSelectedIndex(idx);
			if (this.getViewport() instanceof BrowserMenu) {
				cg.invalidateLayout();
			}
		}

		this.selectedIndex = idx;
		return result;
	}

	public final boolean onPointerPressed(int x, int y) {
		if (!this.owner.containsLocal(x, y)) {
			this.dragging = false;
			return super.onPointerPressed(x, y);
		} else {
			this.pendingIndex = -1;
			int idx = this.selectedIndex;
			int count = this.owner.getItemCount();
			boolean multi = ((ChoiceGroup)this.owner).getChoiceType() == 2;
			// x is in the row's own coordinates. The left arrow area runs from 0 to contentStart
			// and the right one from contentEnd to viewportEnd. Stepping wraps around. For choice
			// type 2, an arrow press only records a pending index of 0, so the release can scroll
			// the row instead.
			if (x >= 0 && x <= this.contentStart) {
				if (multi) {
					this.pendingIndex = 0;
					return true;
				}

				--idx;
				if (idx < 0) {
					idx = count - 1;
				}
			} else if (x < this.contentEnd || x > this.viewportEnd) {
				// In the middle area, the scroll offset is taken off before testing items against
				// their laid-out positions.
				int cx = x - this.scrollOffset;

				for(int i = 0; i < count; ++i) {
					Item item = this.owner.getItem(i);
					if (cx >= item.x && cx <= item.x + item.width) {
						idx = i;
						break;
					}
				}
			} else {
				if (multi) {
					this.pendingIndex = 0;
					return true;
				}

				++idx;
				if (idx >= count) {
					idx = 0;
				}
			}

			// For choice type 2, a press on the item that is already selected falls through to the
			// container's default handling. Any other press activates the target and waits for the
			// release.
			if (idx != this.selectedIndex || !multi) {
				this.pendingIndex = idx;
				this.owner.getItem(idx).activate();
				return true;
			} else {
				this.pendingIndex = -1;
				return super.onPointerPressed(x, y);
			}
		}
	}

	public final boolean onPointerReleased(int x, int y) {
		boolean multi;
		Item item;
		int idx = this.pendingIndex;
		if (idx == -1) {
			return super.onPointerReleased(x, y);
		} else if (!this.owner.containsLocal(x, y)) {
			this.pendingIndex = -1;
			return false;
		} else {
			multi = ((ChoiceGroup)this.owner).getChoiceType() == 2;
			// A release on an arrow area for choice type 2 scrolls by about half the viewport, or
			// to the next partly hidden item, clamped so the row's ends never move inside the
			// viewport. Example: viewport 100, width 300, offset -50 and no item found gives -100.
			if (x >= this.contentEnd && x <= this.viewportEnd) {
				if (multi) {
					if (this.targetOffset + this.width > this.viewportSize) {
						int off = this.targetOffset;
						item = this.childAt(this.viewportSize);
						int center;
						if (item != null) {
							center = this.scrollBase - item.x;
							if (off - center < this.viewportSize / 2) {
								center = off - this.viewportSize / 2;
							}
						} else {
							center = off - this.viewportSize / 2;
						}

						if (center + this.width < this.viewportSize) {
							center = this.viewportSize - this.width;
						}

						this.setScrollOffset(center, true);
					}

					return true;
				}
			} else if (x <= this.contentStart && x >= 0 && multi) {
				if (this.targetOffset < 0) {
					int off = this.targetOffset;
					item = this.childAt(0);
					int center;
					if (item != null) {
						center = this.scrollBase + this.viewportSize - item.width - item.x;
						if (center - off < this.viewportSize / 2) {
							center = off + this.viewportSize / 2;
						}
					} else {
						center = off + this.viewportSize / 2;
					}

					if (center > 0) {
						center = 0;
					}

					this.setScrollOffset(center, true);
				}

				return true;
			}

			this.pendingIndex = -1;
			ChoiceGroup cg = (ChoiceGroup)this.owner;
			// Single-selection groups uncheck the old item. Type 2 toggles the tapped item, while
			// other types set the group selection to the inverse of its checked state.
			if (!multi) {
				((CheckboxItem)this.focusedItem).setChecked(false);
			}

			CheckboxItem choice = (CheckboxItem)this.owner.getItem(idx);
			this.focusedItem = choice;
			choice.onShow();
			this.owner.focusItem(idx, choice, 0, true);
			if (multi) {
				choice.setChecked(!choice.checked);
			} else {
				cg.setItemSelected(idx, !choice.checked);
			}

			this.owner.invalidateLayout();
			return true;
		}
	}

	private Item childAt(int x) {
		// The viewport x is turned into content coordinates by undoing the scroll offset and
		// adding back the scroll base, which layoutItems sets to contentStart, before the hit
		// test.
		x -= this.scrollOffset - this.scrollBase;
		int count = this.owner.getItemCount();

		for(int i = 0; i < count; ++i) {
			Item item = this.owner.getItem(i);
			if (x >= item.x && x <= item.x + item.width) {
				return item;
			}
		}

		return null;
	}

	public final void enterFocus(AttributeSet hint, int direction) {
		super.enterFocus(hint, direction);
	}

	protected final void exitFocus(AttributeSet attrs) {
		super.exitFocus(attrs);
	}

	protected final boolean acceptsItem(Item item) {
		// Only choice groups can use this layout, because layoutItems and the pointer handlers
		// cast the owner to ChoiceGroup.
		return item instanceof ChoiceGroup;
	}
}
