/**
 * A menu entry for a MenuCommand that can hold child entries in a submenu Container, drawn with a
 * right-pointing arrow and painted as a popup beside the entry when expanded. addMenuItem builds
 * the container on first use and keeps children ordered by priority. Key, command and pointer
 * handlers route input to the open submenu first, remap keys through AppUtil's key map and select
 * children by digits 1 to 9. setOpened restyles and resets the submenu on each open and close, and
 * sets BaseScreen.dirtyFlags.
 */
public final class NestedMenuItem extends AnimatedImageItem {
	public final MenuCommand entry;
	Container subMenu;
	public boolean cycled;
	private int cycleWidth = 5;
	private int cycleY;
	/**
	 * Size of the arrow box; layoutContent reserves cycleWidth plus the right border, and cycleY
	 * centres the arrow vertically.
	 */
	private int cycleHeight = 5;
	boolean expanded;

	public NestedMenuItem(MenuCommand entry, Item owner, AttributeSet attrs) {
		super(null, entry.getLabel(), null, attrs == null ? null : attrs);
		// State 3 marks a selectable entry and 0 a disabled one, as setOpened assigns them; the
		// handlers ignore presses while state is 0.
		state = 3;
		this.entry = entry;
		this.parent = owner;
	}

	public final void addMenuItem(NestedMenuItem e) {
		boolean added = false;
		// Only the first call creates the container; the new item is then appended, since added
		// stays false.
		if(subMenu == null) {
			// Nesting depth: number of menu items among the ancestors.
			int l = 0;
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

			if(l == 0) {
				subMenu = new Container(true, AppUtil.styles[68]);
			} else if(l == 1) {
				subMenu = new Container(true);
			} else if(l == 2) {
				subMenu = new Container(true);
			}

			// Depth 3 or more inherits the parent's style, and so do depths 1 and 2 when their
			// containers have no style.
			if(subMenu == null) {
				subMenu = new Container(true, parent.style);
			} else if(subMenu.style == null) {
				subMenu.style = parent.style;
			}

			cycled = true;
			subMenu.parent = this;
		} else {
			int i = e.entry.getPriority();

			// Inserts before the first child of higher priority, so children stay in ascending
			// priority order and equal priorities keep insertion order.
			for(int j = 0; j < subMenu.getItemCount(); ++j) {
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

	public final boolean removeEntry(MenuCommand entry) {
		if(subMenu == null) {
			return false;
		} else {
			for(int i = 0; i < subMenu.getItemCount(); ++i) {
				// Matches by identity and removes only the first match.
				if(((NestedMenuItem)subMenu.getItem(i)).entry == entry) {
					subMenu.remove(i);
					return true;
				}
			}

			return false;
		}
	}

	protected final void layoutContent(int x, int y, int availWidth) {
		if(this.cycled) {
			x -= this.cycleWidth + this.borderRight;
			y -= this.cycleWidth + this.borderRight;
		}

		super.layoutContent(x, y, availWidth);
		if(this.cycled) {
			// Widens the item by the space taken before layout. A layout height of 20 with a
			// 5-pixel arrow gives cycleY = (20 - 5) / 2 = 7; a taller arrow raises the height
			// instead.
			this.layoutWidth += this.cycleWidth + this.borderRight;
			if(this.cycleHeight > this.layoutHeight) {
				this.layoutHeight = this.cycleHeight;
			} else {
				this.cycleY = (this.layoutHeight - this.cycleHeight) / 2;
			}
		}

	}

	public final void drawSelf(int x, int y, int left, int right, ScaledGraphics g) {
		super.drawSelf(x, y, left, right, g);
		if(this.cycled) {
			int arrowX = right - this.cycleWidth;
			int arrowY = y + this.cycleY;
			g.fillTriangle(arrowX, arrowY, arrowX + 3, arrowY + 3, arrowX, arrowY + 6);
			if(this.expanded) {
				int originalY = y;
				int clipX = g.getClipX();
				int clipWidth = g.getClipWidth();
				int clipY = g.getClipY() - 1;
				int clipHeight = g.getClipHeight();
				// Submenu width is capped at two thirds of the clip, so a 240-pixel clip allows
				// 160.
				int maxWidth = (clipWidth << 1) / 3;
				int rowHeight = this.viewHeight;
				int width = this.subMenu.computeWidth(maxWidth, maxWidth, rowHeight);
				int height = this.subMenu.height;
				int menuX;
				int rightX;
				// Open to the right if it fits, else align to the clip edge, else open to the left.
				if((rightX = right + this.borderRight) + width < clipX + clipWidth) {
					menuX = rightX;
				} else if(clipX + clipWidth - width > left + 10) {
					menuX = clipX + clipWidth - (width + 1);
				} else {
					menuX = Math.max(left - width, clipX);
				}

				// A popup that would pass the clip bottom moves up by the overflow, but never
				// above the clip top.
				if(y + height > clipY + clipHeight && (y -= y + height - (clipY + clipHeight)) < clipY) {
					y = clipY;
				}

				this.subMenu.x = menuX;
				// Stored relative to this item's y; the pointer and hit-test methods subtract
				// subMenu.x and subMenu.y to get submenu coordinates.
				this.subMenu.y = y - originalY;
				this.subMenu.setHeight(clipHeight);
				this.subMenu.paint(menuX, y, menuX, menuX + width, g);
			}
		}
	}

	public final boolean handlePress(int keyCode, int gameAction) {
		boolean dispatched = BaseScreen.isMenuKeyCode(keyCode, gameAction);
		if(this.expanded) {
			// Game action 2 from any key except '4' presses this item instead of the submenu.
			if(gameAction == 2 && keyCode != '4') {
				this.press();
			} else {
				this.subMenu.layoutValid = false;
				if(this.subMenu.view != null) {
					((FlowContainer)this.subMenu.view).cyclic = true;
				}

				// The mapping lists source keys before a CR and their replacements after it.
				String mapping;
				if((mapping = AppUtil.getKeyMap()) != null && mapping.length() > 0) {
					int separator = mapping.indexOf(13);

					// With no CR, indexOf gives -1 and nothing is remapped. Otherwise the key at j
					// maps to the character at j + separator + 1, and gameAction is cleared so the
					// new key counts as a plain key.
					for(int j = 0; j < separator; ++j) {
						if(keyCode == mapping.charAt(j)) {
							keyCode = mapping.charAt(j + separator + 1);
							gameAction = 0;
							break;
						}
					}
				}

				if(!this.subMenu.keyPressed(keyCode, gameAction)) {
					int index;
					// Digits '1' to '9' (codes 49 to 57) pick children 0 to 8 directly, so '3'
					// selects index 2; a disabled child consumes the key without acting.
					if(keyCode >= 49 && keyCode <= 57 && (index = keyCode - 49) < this.subMenu.getItemCount()) {
						NestedMenuItem item;
						if(!(item = (NestedMenuItem)this.subMenu.getItem(index)).entry.enabled) {
							return true;
						}

						if(!item.focused) {
							this.subMenu.setSelectedIndex(index);
						}

						return item.press();
					}

					this.press();
				}
			}

			return true;
		} else if(this.cycled && this.state != 0) {
			if(dispatched || gameAction == 5 && keyCode != '6') {
				return this.press();
			} else {
				return super.handlePress(keyCode, gameAction);
			}
		} else {
			return dispatched && this.state != 0?this.press():super.handlePress(keyCode, gameAction);
		}
	}

	public final boolean handleCommand(int keyCode, int gameAction) {
		if(!this.pressed && !this.expanded) {
			return super.handleCommand(keyCode, gameAction);
		} else if(this.expanded) {
			// The mapping lists source keys before a CR and their replacements after it.
			String mapping;
			if((mapping = AppUtil.getKeyMap()) != null && mapping.length() > 0) {
				int separator = mapping.indexOf(13);

				for(int j = 0; j < separator; ++j) {
					if(keyCode == mapping.charAt(j)) {
						keyCode = mapping.charAt(j + separator + 1);
						gameAction = 0;
						break;
					}
				}
			}

			if(!this.subMenu.handleCommand(keyCode, gameAction)) {
				NestedMenuItem item;
				int index;
				if(keyCode >= 49 && keyCode <= 57) {
					// A digit naming a selectable child sends it a command with game action 8 and
					// releases it; an out-of-range or disabled digit is left unhandled.
					if((index = keyCode - 49) < this.subMenu.getItemCount() && (item = (NestedMenuItem)this.subMenu.getItem(index)).state != 0) {
						item.handleCommand(0, 8);
						item.release();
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

					this.release();
					return true;
				}
			} else {
				return true;
			}
		} else {
			boolean menuKey;
			if(this.cycled && this.state != 0) {
				// A menu key, or game action 5 from any key except '6', opens the submenu on
				// release.
				if(!(menuKey = BaseScreen.isMenuKeyCode(keyCode, gameAction)) && (gameAction != 5 || keyCode == '6')) {
					return super.handleCommand(keyCode, gameAction);
				} else {
					this.release();
					this.setOpened(true);
					return true;
				}
			} else if((menuKey = BaseScreen.isMenuKeyCode(keyCode, gameAction)) && this.state != 0) {
				// The key is consumed even when the entry is disabled; only an enabled entry
				// dispatches its command to the screen.
				if(this.entry.enabled) {
					this.release();
					this.getScreen().dispatchCommand(this.entry);
				}

				return true;
			} else {
				return super.handleCommand(keyCode, gameAction);
			}
		}
	}

	public final boolean pointerPressed(int x, int y) {
		boolean handled = false;
		if(this.expanded) {
			this.subMenu.pointerPressed(x - this.subMenu.x, y - this.subMenu.y);
			handled = true;
		}

		if(!handled && !super.pointerPressed(x, y)) {
			return false;
		} else {
			return true;
		}
	}

	public final boolean pointerDragged(int x, int y) {
		boolean handled = false;
		if(this.expanded) {
			int localX = x - this.subMenu.x;
			int localY = y - this.subMenu.y;
			// Dragging closes the submenu when the submenu does not handle the drag or the point
			// leaves it.
			if(!(handled = this.subMenu.pointerDragged(localX, localY)) || !this.subMenu.containsLocal(localX, localY)) {
				this.setOpened(false);
				handled = true;
			}
		}

		if(!handled && !super.pointerDragged(x, y)) {
			return false;
		} else {
			return true;
		}
	}

	public final boolean pointerReleased(int x, int y) {
		boolean handled = false;
		if(this.expanded) {
			handled = this.subMenu.pointerReleased(x - this.subMenu.x, y - this.subMenu.y);
		}

		if(!handled && !super.pointerReleased(x, y)) {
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
			if(AppUtil.theme == 0) {
				itemStyle = AppUtil.styles[75];
				disabledStyle = AppUtil.styles[87];
			} else {
				itemStyle = AppUtil.styles[78];
				disabledStyle = AppUtil.styles[91];
			}

			Item[] items = this.subMenu.getItems();
			int maxWidth = 0;
			this.subMenu.setSelectedIndex(-1);

			for(int i = 0; i < items.length; ++i) {
				NestedMenuItem item;
				(item = (NestedMenuItem)items[i]).applyProperties(itemStyle);
				item.state = 3;
				if(!item.entry.enabled) {
					item.applyProperties(disabledStyle);
					item.state = 0;
				}

				int labelWidth;
				if((labelWidth = ((Item)item).getStyle().getFont().charsWidth(item.entry.getLabel().toCharArray(), 0, item.entry.getLabel().toCharArray().length)) > maxWidth) {
					maxWidth = labelWidth;
				}
			}

			// Sets the menu style's size attributes 58 and 59 to the widest label plus 40 pixels;
			// this changes the shared AppUtil.styles[68] entry.
			menuStyle.put(58, new SizeSpec(maxWidth + 40, false));
			menuStyle.put(59, new SizeSpec(maxWidth + 40, false));
			this.subMenu.applyStyle(menuStyle);
		}

		if(opened) {
			BaseScreen.dirtyFlags |= 64;
		} else {
			// Opening adds bit 64 to the dirty flags, and closing sets every bit.
			BaseScreen.dirtyFlags = -1;
		}

		if(opened) {
			this.subMenu.onShow();
			this.subMenu.scrollTo(0, false);
			Item[] items = this.subMenu.getItems();

			// Selects the first selectable child; when all children are disabled, the selection
			// stays at the -1 set above.
			for(int i = 0; i < items.length; ++i) {
				if(((NestedMenuItem)items[i]).state == 3) {
					this.subMenu.setSelectedIndex(i);
					return;
				}
			}
		} else {
			if(this.subMenu != null) {
				this.subMenu.onHide();
				this.subMenu.setSelectedIndex(-1);
				this.subMenu.scrollTo(0);
			}

		}
	}

	public final void applyStyle(AttributeSet b) {
		super.applyStyle(b);
		if(this.font == null) {
			this.font = AppUtil.getFont(0, 0, 8);
		}

		// The arrow takes the font height for both dimensions only when its width is zero.
		if(this.cycleWidth == 0) {
			this.cycleWidth = this.font.getHeight();
			this.cycleHeight = this.cycleWidth;
		}

	}

	public final void applyAttributes(AttributeSet b, boolean relayout) {
		super.applyAttributes(b, relayout);
	}

	public final void update(long time, Bounds bounds) {
		super.update(time, bounds);
		if(this.expanded && this.focused) {
			FlowContainer layout;
			// Keeps bit 64 set while the submenu's sliding panel is still moving, so repainting
			// goes on until the panel settles.
			if((layout = (FlowContainer)this.subMenu.view) != null && layout instanceof SlidingPanel && !((SlidingPanel)layout).finished) {
				BaseScreen.dirtyFlags |= 64;
			}

			this.subMenu.update(time, bounds);
		}

	}

	protected final void onHide() {
		if(this.cycled) {
			this.subMenu.onHide();
			if(this.expanded) {
				this.setOpened(false);
			}
		}

		super.onHide();
	}

	public final void setProperty(String property, Object value) {
		super.setProperty(property, value);
		if(this.subMenu != null) {
			this.subMenu.setProperty(property, value);
		}

	}

	public final Item findChildAt(int x, int y) {
		if(this.expanded) {
			Item item;
			// The open submenu is hit-tested first, in its own coordinates.
			if((item = this.subMenu.findChildAt(x - this.subMenu.x, y - this.subMenu.y)) != null) {
				return item;
			}
		}

		return super.findChildAt(x, y);
	}

	public final boolean containsLocal(int x, int y) {
		return this.expanded && this.subMenu.containsLocal(x - this.subMenu.x, y - this.subMenu.y)?true:super.containsLocal(x, y);
	}

	public final void releaseFocus(AttributeSet b) {
		if(this.expanded) {
			this.setOpened(false);
		}

		super.releaseFocus(b);
	}

	public final void addChild(NestedMenuItem child) {
		this.addMenuItem(child);
	}
}
