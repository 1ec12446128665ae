/**
 * Menu entry that can carry its own submenu; "cycled" marks that it has children and draws an
 * arrow and opens a nested container.
 */
public final class NestedMenuItem extends AnimatedImageItem {
	public final MenuCommand entry;
	Container subMenu;
	public boolean cycled;
	private int cycleWidth = 5;
	private int cycleY;
	private int cycleHeight = 5;
	boolean expanded;

	public NestedMenuItem(MenuCommand entry, Item owner, AttributeSet attrs) {
		super(null, entry.getLabel(), null, attrs == null ? null : attrs);
		focusMode = 3;
		this.entry = entry;
		this.parent = owner;
	}

	/**
	 * The first child creates the submenu and is appended; later children are inserted before the
	 * first entry of higher priority, so equal priorities keep insertion order.
	 */
	public final void addMenuItem(NestedMenuItem e) {
		boolean added = false;
		if(subMenu == null) {
			// Nesting depth: number of menu items among the ancestors.
			int l = 0;
			// Walks every ancestor up to the root, so a top-level entry gets depth 0.
			for(Item b = parent;; b = b.parent) {
				if(b == null) {
					break;
				}

				if(b instanceof NestedMenuItem) {
					++l;
				}

				if(b.parent == null) {
					break;
				}
			}

			// Depth 0 takes a fixed style; deeper levels fall back to the parent's style below.
			if(l == 0) {
				subMenu = new Container(true, AppUtil.styles[68]);
			} else if(l == 1) {
				subMenu = new Container(true);
			} else if(l == 2) {
				subMenu = new Container(true);
			}

			// Only reached for depth 3 or more, where no container was built above.
			if(subMenu == null) {
				subMenu = new Container(true, parent.style);
			} else if(subMenu.style == null) {
				subMenu.style = parent.style;
			}

			// Set before the child is added so layout and paint reserve room for the arrow.
			cycled = true;
			subMenu.parent = this;
		} else {
			int i = e.entry.getPriority();

			for(int j = 0; j < subMenu.getCount(); ++j) {
				if(((NestedMenuItem)subMenu.getItem(j)).entry.getPriority() > i) {
					subMenu.insert(j, e);
					added = true;
					break;
				}
			}
		}

		if(!added) {
			subMenu.add(e);
		}

	}

	/**
	 * Matches by identity, not equals, and removes only the first match.
	 */
	public final boolean removeEntry(MenuCommand entry) {
		if(subMenu == null) {
			return false;
		} else {
			for(int i = 0; i < subMenu.getCount(); ++i) {
				if(((NestedMenuItem)subMenu.getItem(i)).entry == entry) {
					subMenu.removeAt(i);
					return true;
				}
			}

			return false;
		}
	}

	/**
	 * The origin is shifted back before the base layout and y restored after, so the arrow space
	 * is taken from the item's own offsets.
	 */
	protected final void layout(int x, int y, int availWidth) {
		if(this.cycled) {
			x -= this.cycleWidth + this.padding;
			y -= this.cycleWidth + this.padding;
		}

		super.layout(x, y, availWidth);
		if(this.cycled) {
			this.y += this.cycleWidth + this.padding;
			// A row shorter than the arrow grows to fit it; otherwise the arrow is centred
			// vertically.
			if(this.cycleHeight > this.height) {
				this.height = this.cycleHeight;
			} else {
				this.cycleY = (this.height - this.cycleHeight) / 2;
			}
		}

	}

	public final void paint(int x, int y, int left, int right, ScaledGraphics g) {
		super.paint(x, y, left, right, g);
		if(this.cycled) {
			int arrowX = right - this.cycleWidth;
			int arrowY = y + this.cycleY;
			// Arrow is a 3-wide, 6-high triangle pointing right at the item's right edge.
			g.fillTriangle(arrowX, arrowY, arrowX + 3, arrowY + 3, arrowX, arrowY + 6);
			if(this.expanded) {
				int originalY = y;
				int clipX = g.getClipX();
				int clipWidth = g.getClipWidth();
				int clipY = g.getClipY() - 1;
				int clipHeight = g.getClipHeight();
				// Submenu width is capped at two thirds of the clip, e.g. 240 wide gives 160.
				int maxWidth = (clipWidth << 1) / 3;
				int rowHeight = this.rowHeight;
				int width = this.subMenu.measureHeight(maxWidth, maxWidth, rowHeight);
				int height = this.subMenu.contentHeight;
				int menuX;
				int rightX;
				// Open to the right if it fits, else align to the clip edge, else open to the left.
				if((rightX = right + this.padding) + width < clipX + clipWidth) {
					menuX = rightX;
				} else if(clipX + clipWidth - width > left + 10) {
					menuX = clipX + clipWidth - (width + 1);
				} else {
					menuX = Math.max(left - width, clipX);
				}

				// Shifts the submenu up so its bottom meets the clip bottom, but never above the
				// clip top.
				if(y + height > clipY + clipHeight && (y -= y + height - (clipY + clipHeight)) < clipY) {
					y = clipY;
				}

				this.subMenu.originX = menuX;
				// Offsets are stored relative to the row so pointer events can be translated into
				// submenu space.
				this.subMenu.originY = y - originalY;
				this.subMenu.setHeight(clipHeight);
				this.subMenu.paintAt(menuX, y, menuX, menuX + width, g);
			}
		}
	}

	protected final boolean handleKeyPress(int keyCode, int gameAction) {
		boolean dispatched = BaseScreen.isMenuKeyCode(keyCode, gameAction);
		if(this.expanded) {
			// Left action closes the submenu unless it came from the '4' key.
			if(gameAction == 2 && keyCode != '4') {
				this.activate();
			} else {
				this.subMenu.dirty = true;
				if(this.subMenu.layoutManager != null) {
					((FlowContainer)this.subMenu.layoutManager).cyclic = true;
				}

				// The mapping lists source keys before a CR and their replacements after it.
				String mapping;
				if((mapping = AppUtil.getKeyMapping()) != null && mapping.length() > 0) {
					int separator = mapping.indexOf(13);

					for(int j = 0; j < separator; ++j) {
						if(keyCode == mapping.charAt(j)) {
							keyCode = mapping.charAt(j + separator + 1);
							gameAction = 0;
							break;
						}
					}
				}

				if(!this.subMenu.handleKeyPress(keyCode, gameAction)) {
					int index;
					// Keys '1' to '9' pick entries 0 to 8; a disabled entry swallows the key
					// without action.
					if(keyCode >= 49 && keyCode <= 57 && (index = keyCode - 49) < this.subMenu.getCount()) {
						NestedMenuItem item;
						if(!(item = (NestedMenuItem)this.subMenu.getItem(index)).entry.enabled) {
							return true;
						}

						if(!item.autoScroll) {
							this.subMenu.setFocusIndex(index);
						}

						return item.activate();
					}

					// Any other unhandled key closes the submenu.
					this.activate();
				}
			}

			return true;
		} else if(this.cycled && this.focusMode != 0) {
			// Right action (not from '6') or a menu key opens the submenu.
			if(dispatched || gameAction == 5 && keyCode != '6') {
				return this.activate();
			} else {
				return super.handleKeyPress(keyCode, gameAction);
			}
		} else {
			return dispatched && this.focusMode != 0?this.activate():super.handleKeyPress(keyCode, gameAction);
		}
	}

	protected final boolean handleTap(int keyCode, int gameAction) {
		if(!this.navigable && !this.expanded) {
			return super.handleTap(keyCode, gameAction);
		} else if(this.expanded) {
			// The mapping lists source keys before a CR and their replacements after it.
			String mapping;
			if((mapping = AppUtil.getKeyMapping()) != null && mapping.length() > 0) {
				int separator = mapping.indexOf(13);

				for(int j = 0; j < separator; ++j) {
					if(keyCode == mapping.charAt(j)) {
						keyCode = mapping.charAt(j + separator + 1);
						gameAction = 0;
						break;
					}
				}
			}

			if(!this.subMenu.handleTap(keyCode, gameAction)) {
				NestedMenuItem item;
				int index;
				// A digit beyond the entry count or on a disabled entry is left unhandled.
				if(keyCode >= 49 && keyCode <= 57) {
					if((index = keyCode - 49) < this.subMenu.getCount() && (item = (NestedMenuItem)this.subMenu.getItem(index)).focusMode != 0) {
						item.handleTap(0, 8);
						item.onShow();
						return true;
					} else {
						return false;
					}
				} else if(gameAction == 1 || gameAction == 6) {
					return false;
				} else {
					if(gameAction == 2) {
						this.setOpened(false);
					}

					this.onShow();
					return true;
				}
			} else {
				return true;
			}
		} else {
			boolean menuKey;
			if(this.cycled && this.focusMode != 0) {
				if(!(menuKey = BaseScreen.isMenuKeyCode(keyCode, gameAction)) && (gameAction != 5 || keyCode == '6')) {
					return super.handleTap(keyCode, gameAction);
				} else {
					this.onShow();
					this.setOpened(true);
					return true;
				}
			} else if((menuKey = BaseScreen.isMenuKeyCode(keyCode, gameAction)) && this.focusMode != 0) {
				if(this.entry.enabled) {
					this.onShow();
					this.getScreen().dispatchCommand(this.entry);
				}

				return true;
			} else {
				return super.handleTap(keyCode, gameAction);
			}
		}
	}

	public final boolean handlePointerPress(int x, int y) {
		boolean handled = false;
		if(this.expanded) {
			// While open, every press is consumed, even outside the submenu.
			this.subMenu.handlePointerPress(x - this.subMenu.originX, y - this.subMenu.originY);
			handled = true;
		}

		if(!handled && !super.handlePointerPress(x, y)) {
			return false;
		} else {
			return true;
		}
	}

	public final boolean handlePointerDrag(int x, int y) {
		boolean handled = false;
		if(this.expanded) {
			int localX = x - this.subMenu.originX;
			int localY = y - this.subMenu.originY;
			// Dragging off the submenu, or a drag it refuses, closes it.
			if(!(handled = this.subMenu.handlePointerDrag(localX, localY)) || !this.subMenu.containsPoint(localX, localY)) {
				this.setOpened(false);
				handled = true;
			}
		}

		if(!handled && !super.handlePointerDrag(x, y)) {
			return false;
		} else {
			return true;
		}
	}

	public final boolean handlePointerRelease(int x, int y) {
		boolean handled = false;
		if(this.expanded) {
			handled = this.subMenu.handlePointerRelease(x - this.subMenu.originX, y - this.subMenu.originY);
		}

		if(!handled && !super.handlePointerRelease(x, y)) {
			return false;
		} else {
			return true;
		}
	}

	private void setOpened(boolean opened) {
		this.expanded = opened;
		if(opened) {
			AttributeSet menuStyle = AppUtil.styles[68];
			AttributeSet itemStyle;
			AttributeSet disabledStyle;
			// Item and disabled styles depend on the active style set.
			if(AppUtil.styleSet == 0) {
				itemStyle = AppUtil.styles[75];
				disabledStyle = AppUtil.styles[87];
			} else {
				itemStyle = AppUtil.styles[78];
				disabledStyle = AppUtil.styles[91];
			}

			Item[] items = this.subMenu.getItems();
			int maxWidth = 0;
			// Cleared first so focus goes only to the first enabled entry found below.
			this.subMenu.setFocusIndex(-1);

			for(int i = 0; i < items.length; ++i) {
				NestedMenuItem item;
				(item = (NestedMenuItem)items[i]).applyProperties(itemStyle);
				item.focusMode = 3;
				if(!item.entry.enabled) {
					item.applyProperties(disabledStyle);
					item.focusMode = 0;
				}

				int labelWidth;
				if((labelWidth = ((Item)item).getStyle().getFont().charsWidth(item.entry.getLabel().toCharArray(), 0, item.entry.getLabel().toCharArray().length)) > maxWidth) {
					maxWidth = labelWidth;
				}
			}

			// Submenu width is the widest label plus 40 pixels.
			menuStyle.put(58, new SizeSpec(maxWidth + 40, false));
			menuStyle.put(59, new SizeSpec(maxWidth + 40, false));
			this.subMenu.applyProperties(menuStyle);
		}

		// Opening marks a partial repaint; closing forces a full one.
		if(opened) {
			BaseScreen.dirtyFlags |= 64;
		} else {
			BaseScreen.dirtyFlags = -1;
		}

		if(opened) {
			this.subMenu.relayout();
			this.subMenu.setOrigin(this.getY(), 0);
			Item[] items = this.subMenu.getItems();

			for(int i = 0; i < items.length; ++i) {
				if(((NestedMenuItem)items[i]).focusMode == 3) {
					this.subMenu.setFocusIndex(i);
					return;
				}
			}
		} else {
			if(this.subMenu != null) {
				this.subMenu.hide();
				this.subMenu.setFocusIndex(-1);
				this.subMenu.scrollTo(0);
			}

		}
	}

	public final void applyProperties(AttributeSet b) {
		super.applyProperties(b);
		if(this.icon == null) {
			this.icon = AppUtil.createIcon(0, 0, 8);
		}

		// With a zero arrow width, the arrow takes the icon's height as a square size.
		if(this.cycleWidth == 0) {
			this.cycleWidth = this.icon.getHeight();
			this.cycleHeight = this.cycleWidth;
		}

	}

	public final void applyPropertiesWithReset(AttributeSet b, boolean relayout) {
		super.applyPropertiesWithReset(b, relayout);
	}

	public final void update(long time, Bounds bounds) {
		super.update(time, bounds);
		if(this.expanded && this.autoScroll) {
			FlowContainer layout;
			// Keeps repainting while the sliding animation is still running.
			if((layout = (FlowContainer)this.subMenu.layoutManager) != null && layout instanceof SlidingPanel && !((SlidingPanel)layout).finished) {
				BaseScreen.dirtyFlags |= 64;
			}

			this.subMenu.update(time, bounds);
		}

	}

	/**
	 * Closes an open submenu before the item itself hides.
	 */
	protected final void hide() {
		if(this.cycled) {
			this.subMenu.hide();
			if(this.expanded) {
				this.setOpened(false);
			}
		}

		super.hide();
	}

	public final void setProperty(String property, Object value) {
		super.setProperty(property, value);
		if(this.subMenu != null) {
			this.subMenu.setProperty(property, value);
		}

	}

	public final Item itemAt(int x, int y) {
		if(this.expanded) {
			Item item;
			if((item = this.subMenu.itemAt(x - this.subMenu.originX, y - this.subMenu.originY)) != null) {
				return item;
			}
		}

		return super.itemAt(x, y);
	}

	public final boolean containsPoint(int x, int y) {
		return this.expanded && this.subMenu.containsPoint(x - this.subMenu.originX, y - this.subMenu.originY)?true:super.containsPoint(x, y);
	}

	/**
	 * A state change always closes an open submenu first.
	 */
	protected final void applyState(AttributeSet b) {
		if(this.expanded) {
			this.setOpened(false);
		}

		super.applyState(b);
	}
}
