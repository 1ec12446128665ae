/*
 * Implements a soft-key command bar for a screen: up to three commands sit directly on the left,
 * right and center keys, and the rest go into a pop-up list kept in priority order.
 * addCommandWithSource routes each command to a slot or the list, and removeCommand moves commands
 * back into freed slots, so commandMap, commandList and menuList stay in step (the last two index
 * for index). setOpen shows or hides the list; on opening it recomputes many screen-specific
 * enabled flags, restyles entries and sizes the list to its widest label. Keys are handled in two
 * phases: handlePress only marks items pressed, and handleCommand dispatches the command or opens
 * the list; pointer events follow the same split. layoutContent places the three bar items, and
 * drawSelf paints the open list above the bar at negative y.
 */
import javax.microedition.lcdui.Image;

public class BoundsInfo extends Item
{


	/**
	 * Releases a still-pressed left item first, then signals "staropen", or "staropenp" when the
	 * left key reads "Back".
	 */
	public final void openMenu() {
		if (this.leftItem != null && ((Item)this.leftItem).pressed) {
			((Item)this.leftItem).release();
		}
		if (this.leftItem != null && !this.leftItem.getText().equals("Back")) {
			EventBus.dispatch("staropen", ((Item)this.leftItem), null);
		}
		else {
			EventBus.dispatch("staropenp", ((Item)this.leftItem), null);
		}
	}

	/**
	 * Clears the global menuVisible flag and releases a pressed left item before signalling
	 * "starclose".
	 */
	public final void closeMenu() {
		AppUtil.menuVisible = false;
		if (this.leftItem != null && ((Item)this.leftItem).pressed) {
			((Item)this.leftItem).release();
		}

		if (this.leftItem != null && this.leftItem.getText().equals("Back")) {
		}
		EventBus.dispatch("starclose", ((Item)this.leftItem), null);
	}

	/**
	 * Label for the left key while the list is closed and holds entries.
	 */
	private String title = "Menu";
	/**
	 * Commands in the pop-up list, ordered by ascending priority number; index i matches entry i
	 * of menuList.
	 */
	ObjectList2 commandList;
	/**
	 * Pop-up list of NestedMenuItem entries, laid out above the bar at negative y.
	 */
	public final Container menuList;
	/**
	 * True while the pop-up list is showing; only setOpen changes it.
	 */
	public boolean open;

	/**
	 * Command on the left key; it is set only when it is the sole command outside the right and
	 * center slots.
	 */
	private MenuCommand leftCommand;
	/**
	 * Fixed bar items; their labels change as commands move in and out of the slots, but the items
	 * themselves are never replaced.
	 */
	protected final NestedMenuItem leftItem;
	private MenuCommand rightCommand;
	protected final NestedMenuItem rightItem;
	protected MenuCommand centerCommand;
	protected final NestedMenuItem centerItem;

	/**
	 * Paint offset of the list in scrolled mode; setScroll clamps the x so the list fits the
	 * screen width.
	 */
	private int scrollX = 0;
	private int scrollY = 0;
	/**
	 * Set when the list was opened by a key of type 8, which anchors it at scrollX and scrollY
	 * instead of directly above the bar.
	 */
	boolean scrolled = false;

	/**
	 * Content height recorded by layoutContent while open; drawSelf uses it as the top of its
	 * clip.
	 */
	private int savedY;
	/**
	 * Set whenever the bar consumes a soft-key event; each call to handlePress first clears it.
	 */
	protected boolean pressed2;

	/**
	 * True while the open list is still sliding in; set on every tick by update.
	 */
	public boolean pending;

	/**
	 * Keeps the bar visible while the list is closed, since setOpen shows the bar for open or
	 * highlight.
	 */
	private boolean highlight = true;
	/**
	 * Created in applyStyle when offscreen painting is supported; paints over the content area
	 * while the list is open.
	 */
	private ItemPainter painter;
	/**
	 * Maps each command added through addCommandWithSource to its own entry, including commands
	 * that ended in a slot.
	 */
	private ObjectHashMap commandMap;

	/**
	 * Has type 4 and priority -1, the pair that routes a command to the center slot;
	 * setDefaultCommand adds it when a center command is replaced.
	 */
	private static MenuCommand backCommand = new MenuCommand("", 4, -1);


	/**
	 * Builds the list container and the three bar items; all three items start with one shared
	 * placeholder command of type 8 and priority 10000, whose empty label is replaced once real
	 * commands are assigned.
	 */
	public BoundsInfo(BaseScreen screen, AttributeSet style) {
		super(style);
		this.screen = screen;
		this.commandList = new ObjectList2((byte) 0);
		this.commandMap = new ObjectHashMap((byte) 0);
		AttributeSet listStyle = AppUtil.styles[65];
		this.menuList = new Container(true, listStyle);
		this.menuList.parent = this;
		this.menuList.screen = screen;
		if (this.menuList.style != null) {
			this.menuList.applyStyle(this.menuList.style);
		}
		int n2 = 1024;
		Container container;
		container = (Container)this.menuList;
		container.styleFlags |= n2;
		MenuCommand placeholder = new MenuCommand("", 8, 10000);
		AttributeSet rightStyle = AppUtil.styles[61];
		this.rightItem = new NestedMenuItem(placeholder, this, rightStyle);
		this.rightItem.initLayout();
		AttributeSet leftStyle = AppUtil.styles[59];
		this.leftItem = new NestedMenuItem(placeholder, this, leftStyle);
		// On ListScreen2 screens the left item drops attribute 335 from its style before its first
		// layout.
		if (screen instanceof ListScreen2) {
			this.leftItem.style.remove(335);
		}
		this.leftItem.initLayout();
		AttributeSet centerStyle = AppUtil.styles[63];
		this.centerItem = new NestedMenuItem(placeholder, this, centerStyle);
		this.centerItem.initLayout();
		// Forces the list to lay out before its first use.
		this.menuList.layoutValid = false;
	}

	/**
	 * Uses style 75, the same style setOpen gives enabled entries when theme 0 is active.
	 */
	public final void addCommand(MenuCommand command) {
		AttributeSet idx = AppUtil.styles[75];
		this.addCommandWithSource(command, idx);
	}

	/**
	 * Routes a command: type 4 with priority -1 to the center, types 2, 3 and 7 to the right,
	 * everything else to the left key or the list. When a slot is taken by a command with a larger
	 * priority number, the newcomer takes the slot and the displaced command is routed further
	 * with its own entry.
	 */
	public final void addCommandWithSource(MenuCommand command, AttributeSet style) {
		int priority;
		NestedMenuItem entry;
		// Adding a command that already sits in a slot or in the list does nothing.
		if (command == this.leftCommand || command == this.rightCommand || command == this.centerCommand || this.commandList.contains(command)) {
			return;
		}
		// The entry is created and mapped before routing, so slot commands also have a map entry;
		// removeCommand and layoutContent look them up later.
		entry = new NestedMenuItem(command, this, style);
		this.commandMap.put(command, entry);
		int type = command.getCommandType();
		priority = command.getPriority();
		// Center candidate: it takes an empty center slot and stops, or swaps with a center
		// holding a larger priority number.
		if (type == 4 && command.getPriority() == -1) {
			if (this.centerCommand == null) {
				this.centerCommand = command;
				this.centerItem.setIcon((Image)null);
				this.centerItem.setLabel(command.getLabel());
				if (this.layoutValid) {
					this.setLayoutValid(false);
					this.requestRepaint();
				}
				this.invalidateLayout();
				this.requestRepaint();
				return;
			}
			if (this.centerCommand.getPriority() > priority) {
				MenuCommand displaced = this.centerCommand;
				this.centerCommand = command;
				this.centerItem.setLabel(command.getLabel());
				command = displaced;
				entry = (NestedMenuItem)this.commandMap.get(command);
				priority = displaced.getPriority();
			}
		}

		// Not a right-key type. If the left key holds a command, that command is appended to the
		// list and the newcomer is inserted by priority, so the left key then shows the title.
		// With an empty left key and an empty list, the newcomer takes the left key; otherwise it
		// joins the list. Example: adding A then B (both type 1) ends with A and B in the list.
		if (type != 2 && type != 3 && type != 7) {
			if (this.leftCommand != null) {
				NestedMenuItem leftEntry = (NestedMenuItem)this.commandMap.get(this.leftCommand);
				this.commandList.add(this.leftCommand);
				this.menuList.add(leftEntry);
				this.leftCommand = null;
			}
			else if (this.commandList.size == 0) {
				this.leftCommand = command;
				this.leftItem.setLabel(command.getLabel());
				if (this.layoutValid) {
					this.setLayoutValid(false);
					this.requestRepaint();
				}
				return;
			}
			this.insertMenuItem(entry);
			if (this.layoutValid) {
				this.setLayoutValid(false);
				this.requestRepaint();
			}
			return;
		}
		// A right-key type claims an empty right slot outright.
		if (this.rightCommand == null) {
			this.rightCommand = command;
			this.rightItem.setIcon((Image)null);
			this.rightItem.setLabel(command.getLabel());
			if (this.layoutValid) {
				this.setLayoutValid(false);
				this.requestRepaint();
			}
			return;
		}
		// Same swap rule as the center: the lower priority number keeps the right key.
		if (this.rightCommand.getPriority() > priority) {
			MenuCommand previousCommand = this.rightCommand;
			this.rightCommand = command;
			this.rightItem.setLabel(command.getLabel());
			command = previousCommand;
			entry = (NestedMenuItem)this.commandMap.get(command);
			priority = previousCommand.getPriority();
		}

		// A right-key command that did not win the slot follows the same left-key/list routing as
		// other types.
		if (this.leftCommand != null) {
			NestedMenuItem leftEntry = (NestedMenuItem)this.commandMap.get(this.leftCommand);
			this.commandList.add(this.leftCommand);
			this.menuList.add(leftEntry);
			this.leftCommand = null;
		} else if (this.commandList.size == 0) {
			this.leftCommand = command;
			this.leftItem.setLabel(command.getLabel());
			if (this.layoutValid) {
				this.setLayoutValid(false);
				this.requestRepaint();
			}
			return;
		}
		this.insertMenuItem(entry);
		if (this.layoutValid) {
			this.setLayoutValid(false);
			this.requestRepaint();
		}
	}

	/**
	 * Removes a command from wherever it is, then refills the slots. A freed right key takes a
	 * type 2 or 3 left command, or else the list command with the lowest priority number among
	 * types 2, 3, 6 and 7. When a single list entry remains, it moves to the left key.
	 */
	public final void removeCommand(MenuCommand command) {
		int num;
		if (command == null) {
			return;
		}
		// The mapping goes first, so a command not found anywhere still leaves the map.
		this.commandMap.remove(command);
		
		// A center command is only cleared; nothing is promoted into the center.
		if (command == this.centerCommand) {
			this.centerCommand = null;
			this.centerItem.setLabel(null);
			if (this.layoutValid) {
				this.setLayoutValid(false);
				this.requestRepaint();
			}
			return;
		}
		if (command == this.leftCommand) {
			this.leftCommand = null;
			if (this.layoutValid) {
				this.setLayoutValid(false);
				this.requestRepaint();
			}
		}
		if (command == this.rightCommand) {
			this.rightCommand = null;
			if (this.leftCommand != null) {
				if (this.leftCommand.getCommandType() == 2 || this.leftCommand.getCommandType() == 3) {
					this.rightCommand = this.leftCommand;
					this.rightItem.setLabel(this.leftCommand.getLabel());
					this.leftCommand = null;
				}
				if (this.layoutValid) {
					this.setLayoutValid(false);
					this.requestRepaint();
				}
				return;
			}
			// The scan walks the backing array and stops at its first null slot rather than at
			// size.
			Object[] commands = this.commandList.elements;
			// Only candidates with priority below 1000 qualify. Example: Exit (type 7, priority 3)
			// beats Back (type 2, priority 8) and is moved from the list to the right key.
			int lowestPriority = 1000;
			int bestIdx = -1;
			int i2 = 0;
			while (i2 < commands.length) {
				MenuCommand candidate = (MenuCommand)commands[i2];
				if (candidate == null) break;
				int cmdType = candidate.getCommandType();
				if ((cmdType == 2 || cmdType == 3 || cmdType == 6 || cmdType == 7) && candidate.getPriority() < lowestPriority) {
					lowestPriority = candidate.getPriority();
					bestIdx = i2;
				}
				++i2;
			}
			num = bestIdx;
			if (bestIdx != -1) {
				// The selection is cleared before removing a selected entry so the list never
				// points past its end.
				if (num == this.menuList.selectedIndex) {
					this.menuList.setSelectedIndex(-1);
				}
				this.rightCommand = (MenuCommand)this.commandList.removeAt(num);
				this.menuList.remove(num);
				this.rightItem.setLabel(this.rightCommand.getLabel());
			}
		}
		// Identity search for the command itself in the list; it runs after any promotion has
		// shifted the indices.
		num = -1;
		ObjectList2 commandList = this.commandList;
		MenuCommand target = command;
		ObjectList2 objectList2 = commandList;
		if (target == null) {
			throw new RuntimeException();
		}
		int i3 = 0;
		while (i3 < objectList2.size) {
			if (objectList2.elements[i3] == target) {
				num = i3;
				break;
			}
			++i3;
		}
		final int n = num;
		if (num != -1) {
			if (n == this.menuList.selectedIndex) {
				this.menuList.setSelectedIndex(-1);
			}
			this.commandList.removeAt(n);
			this.menuList.remove(n);
		}
		// One entry left and its cycled flag clear: it leaves the list and becomes the left key,
		// so with A and B listed, removing B puts A on the left key in place of the title.
		if (this.commandList.size == 1 && !((NestedMenuItem)this.menuList.getItem(0)).cycled) {
			MenuCommand lastCommand = (MenuCommand)this.commandList.removeAt(0);
			this.menuList.setSelectedIndex(-1);
			this.menuList.remove(0);
			this.leftCommand = lastCommand;
			NestedMenuItem entry = this.leftItem;
			entry.setLabel(this.leftCommand.getLabel());
		}
		if (this.isLayoutValid()) {
			this.setLayoutValid(false);
			this.requestRepaint();
		}
	}

	/**
	 * The second argument serves as the bar's width. When open, the list is placed above the bar
	 * and the side keys read "Select" and "Cancel". When closed, an empty bar takes zero size;
	 * otherwise the right key copies its command's entry text and the left key shows the title if
	 * the list has entries.
	 */
	protected void layoutContent(int n, int itemY, int viewHeight) {
		if (this.open) {
			int y = this.screen.getContentHeight();
			int screenHeight = this.screen.layoutHeight;
			this.savedY = y;
			int i2 = this.menuList.computeHeight(n, n, viewHeight);
			// If the list would rise above the content top, its offset is cut by the overshoot.
			// Example: screen height 320, content height 40, list 300: 320 - 300 + 5 = 25, which
			// is below 40, so the offset becomes 300 - 15 = 285 and the list's y is -285.
			int i3 = screenHeight - i2 + 5;
			// In scrolled mode a list at least as tall as the screen gets a viewport 10 pixels
			// shorter.
			if (this.scrolled && screenHeight <= i2) {
				this.menuList.setViewportHeight(screenHeight - y - 10);
			} else {
				this.menuList.setViewportHeight(screenHeight - y);
			}
			if (i3 < y) {
				i2 -= y - i3;
			}
			this.menuList.y = -i2;
			this.menuList.x = 0;
			NestedMenuItem item = this.leftItem;
			((Item)item).layoutValid = false;
			item.setIcon((Image)null);
			this.leftItem.setLabel("Select");
			item = this.rightItem;
			((Item)item).layoutValid = false;
			item.setLabel("Cancel");
		} else {
			// With no commands in any slot or in the list, the bar has no size and nothing is
			// placed.
			if (this.leftCommand == null && this.rightCommand == null && this.centerCommand == null && this.commandList.size == 0) {
				this.layoutWidth = 0;
				this.layoutHeight = 0;
				return;
			}
			NestedMenuItem entry = this.rightItem;
			((Item)entry).layoutValid = false;
			if (this.rightCommand != null) {
				entry = (NestedMenuItem)this.commandMap.get(this.rightCommand);
				if (entry != null) {
					this.rightItem.setText(entry.getText());
				}
			} else {
				this.rightItem.setLabel(null);
			}
			this.rightItem.setIcon((Image)null);
			if (this.commandList.size > 0) {
				entry = this.leftItem;
				((Item)entry).layoutValid = false;
				entry.setIcon((Image)null);
				this.leftItem.setLabel(this.title);
			}
		}
		// Each key is measured at half the width; the bar is as tall as its tallest item, and the
		// center item is centered on the midpoint.
		int halfWidth = itemY >> 1;
		int maxHeight = Math.max(Math.max(this.leftItem.computeHeight(halfWidth, halfWidth, viewHeight), this.rightItem.computeHeight(halfWidth, halfWidth, viewHeight)), ((Item)this.centerItem).computeHeight(halfWidth, halfWidth, viewHeight));
		this.centerItem.x = halfWidth - ((Item)this.centerItem).width / 2;
		this.layoutHeight = maxHeight;
		// The right key starts at the midpoint and shifts if it is narrower than half. Example:
		// width 240, half 120, a centered item 60 wide sits at 120 + 30 = 150, and an end-aligned
		// one at 180.
		Item entry = this.rightItem;
		((Item)entry).x = halfWidth;
		int n2 = entry.width;
		if (n2 < halfWidth) {
			if (((Item)entry).centered) {
				((Item)entry).x = halfWidth + (halfWidth - n2) / 2;
			} else if (((Item)entry).alignEnd) {
				((Item)entry).x = halfWidth + (halfWidth - n2);
			}
		}
		// The left key uses the same rule within the left half, starting at 0.
		entry = this.leftItem;
		((Item)entry).x = 0;
		n2 = entry.width;
		if (n2 < halfWidth) {
			if (((Item)entry).centered) {
				((Item)entry).x = (halfWidth - n2) / 2;
			} else if (((Item)entry).alignEnd) {
				((Item)entry).x = halfWidth - n2;
			}
		}
		// Only the right key is aligned vertically here: centered, bottom, or top.
		if (((Item)this.rightItem).isVCenter()) {
			this.rightItem.y = this.layoutHeight - ((Item)this.rightItem).height >> 1;
		} else if (((Item)this.rightItem).isAlignedBottom()) {
			this.rightItem.y = this.layoutHeight - ((Item)this.rightItem).height;
		} else {
			this.rightItem.y = 0;
		}
		this.layoutWidth = itemY;
	}

	/**
	 * While open, the offscreen painter covers the content area below the content height. On
	 * BrowserPage2 it paints only when dirty bits 6291456 are set, and it clears exactly those
	 * bits so the overlay is not redrawn every frame.
	 */
	protected final void paintContent(int n, int n2, int n3, int n4, ScaledGraphics g) {
		int screenWidth;
		if (this.open && this.painter != null && AppUtil.hasOffscreenSupport()) {
			screenWidth = this.screen.width;
			int headHeight = this.screen.getContentHeight();
			if (this.screen instanceof BrowserPage2) {
				if (this.open && (BaseScreen.dirtyFlags & 6291456) != 0) {
					BaseScreen.dirtyFlags &= -6291457;
					this.painter.paint(0, headHeight, screenWidth, this.screen.viewHeight - headHeight, g);
				}
			} else {
				this.painter.paint(0, headHeight, screenWidth, this.screen.viewHeight - headHeight, g);
			}
		}
		super.paintContent(n, n2, n3, n4, g);
	}

	/**
	 * The local n marks the left key for painting and paintedAssessmentLink marks the right key.
	 * While open, both keys are painted and the list is drawn under a clip ending at the bar's
	 * top; the caller's clip is restored afterwards.
	 */
	public void drawSelf(int x, int y, int x1, int y2, ScaledGraphics g) {
		int n;
		int paintedAssessmentLink = n = 0;
		if (this.open) {
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();
			n = Math.max(this.y - this.savedY, this.screen.viewHeight - this.savedY);
			g.setClip(0, this.savedY, this.screen.width, n);
			// The list is clipped at the bar's top (this.y), not at the screen's view height: the
			// start page's view is only its tab list, and that clip cut its Options menu short.
			if (this.scrolled) {
				// Same clamp as setScroll, applied again in case the list width changed since
				// scrolling was set.
				if (this.scrollX > BaseScreen.getScreenWidth() - ((Container)this.menuList).layoutWidth) {
					this.scrollX = BaseScreen.getScreenWidth() - ((Container)this.menuList).layoutWidth - 4;
				}
				g.setClip(0, 0, this.screen.width, this.y);
				this.menuList.paint(this.scrollX, this.scrollY, this.scrollX, this.scrollX + ((Container)this.menuList).width, g);
			} else {
				g.setClip(0, 0, this.screen.width, this.y);
				this.menuList.paint(x + this.menuList.x, y + this.menuList.y, x + this.menuList.x, x + this.menuList.x + ((Container)this.menuList).width, g);
			}
			g.setClip(clipX, clipY, clipWidth, clipHeight);
			n = 1;
			paintedAssessmentLink = 1;
		} else {
			// The screen's bottom area is hidden only when a center command exists and the
			// shortcut overlay is not showing.
			if (this.centerCommand != null) {
				ShortcutKeyHandler.getInstance();
				if (!ShortcutKeyHandler.isOverlayVisible()) {
					BaseScreen.bottomVisible = false;
				} else {
					BaseScreen.bottomVisible = true;
				}
			} else {
				BaseScreen.bottomVisible = true;
			}
			// The left key is painted for a left command, for list entries, or when the home key
			// is to be shown; the right key only for a right command.
			if (this.leftCommand != null || this.menuList.getItemCount() > 0 || AppUtil.showHomeKey) {
				n = 1;
			}
			paintedAssessmentLink = 0;
			if (this.rightCommand != null) {
				paintedAssessmentLink = 1;
			}
		}
		if (n != 0) {
			x1 = x + this.leftItem.x;
			this.leftItem.paint(x1, y + this.leftItem.y, x1, x1 + ((Item)this.leftItem).width, g);
		}
		if (paintedAssessmentLink != 0) {
			NestedMenuItem entry = this.rightItem;
			
			// The right key receives "lighton" in theme 0 and "lightoff" otherwise, just before it
			// is painted.
			if(AppUtil.theme == 0) {
				EventBus.dispatch("lighton", (Item)entry, null);
			} else {
				EventBus.dispatch("lightoff", (Item)entry, null);
			}
			
			paintedAssessmentLink = x + entry.x;
			entry.paint(paintedAssessmentLink, y + entry.y, paintedAssessmentLink, paintedAssessmentLink + entry.width, g);
		}
	}


	/**
	 * On touch devices, a change of the flag marks dirty bits 0x143 so the bar is repainted.
	 */
	public final void setHighlight(boolean highlight) {
		if (AppUtil.touchEnabled && this.highlight != highlight) {
			BaseScreen.dirtyFlags |= 0x143;
		}
		this.highlight = highlight;
	}

	/**
	 * Ignored while input is locked or a dialog is open, so the open state then stays as it was.
	 * Opening recomputes which commands are enabled, restyles and sizes the list, focuses its
	 * first enabled entry and resets its scroll; closing signals "menu-close" and hides the list.
	 */
	public final void setOpen(boolean open) {
		if (AppUtil.inputLocked || AppUtil.dialogOpen) {
			return;
		}
		// A catch drops any exception thrown in this block, so the steps taken before the throw
		// stay in effect.
		try {
			if (this.screen instanceof BrowserPage2 || this.screen instanceof BrowserPage || this.screen instanceof BrowserMenu) {
				// On browser screens the options stay visible while closed only if the upper area
				// has focus and keepFocus is off.
				if (!AppUtil.keepFocus && this.screen.isUpperFocused()) {
					this.screen.setOptionsVisible(!open);
				} else {
					this.screen.setOptionsVisible(false);
				}
			}
			boolean wasShown = !this.hidden;
			boolean shown;
			// The bar stays visible while closed if highlight is set; the screen is marked for
			// relayout only when visibility actually changes.
			this.setVisible(shown = open || this.highlight);
			
			if (wasShown != shown) {
				this.screen.laidOut = false;
			}
			if (open) {
				
				// Every entry is enabled first, so the rules below only need to switch commands
				// off or on for their own cases; DownloadManager screens keep their entries'
				// flags.
				if (this.menuList.getItemCount() > 0 && !(this.screen instanceof DownloadManager)) {
					Item[] items = this.menuList.getItems();
					int i2 = 0;
					while (i2 < items.length) {
						((NestedMenuItem) items[i2]).entry.enabled = true;
						++i2;
					}
				}
				
				// In scrolled mode with more than two entries, the bookmark-menu commands are
				// disabled, for BrowserMenu on every screen except BrowserPage.
				if (this.scrolled && this.menuList.getItemCount() > 2) {		
					if (this.screen instanceof BrowserPage2) {
						BrowserPage2.startPageCommand.enabled = false;
						BrowserPage2.bookmarkMenuCommand.enabled = false;
					}
					
					if (!(this.screen instanceof BrowserPage)) {
						BrowserMenu.bookmarkMenuCommand.enabled = false;
					}
				}
				
				// The following rules run only on BrowserMenu screens whose static exitCommand is
				// set.
				if (this.screen instanceof BrowserMenu && BrowserMenu.exitCommand != null) {
					
					// With one window, switching windows is disabled; with more, it is enabled
					// unless the navigator's current screen is a BrowserPage.
					if (AppUtil.windowManager.getItemCount() == 1 && (this.screen instanceof BrowserPage2 || this.screen instanceof BrowserPage)) {
						BrowserMenu.windowSwitchCommand.enabled = false;
						BrowserMenu.windowListCommand.enabled = false;
					}
					else if (AppUtil.windowManager.getItemCount() != 1 && (this.screen instanceof BrowserPage2 || this.screen instanceof BrowserPage)) {
						BrowserMenu.windowSwitchCommand.enabled = (ScreenNavigator.getCurrent() instanceof BrowserPage)	? false : true;
						BrowserMenu.windowListCommand.enabled = (ScreenNavigator.getCurrent() instanceof BrowserPage)	? false : true;
					}
					
					if (this.screen instanceof BrowserPage2) {

						BrowserPage2.closeCurrentCommand.enabled = AppUtil.windowManager.getItemCount() > 1;
						BrowserPage2.bookmarkCommand.enabled = false;
						BrowserPage2.bookmarkEntryCommand.enabled = false;
						BrowserPage2.openCommand.enabled = false;
						BrowserPage2.shareCommand.enabled = false;
						
						
						final UrlSuggestPanel urlField = ((BrowserPage2) this.screen).searchField;
						final UrlSuggestPanel urlField2 = ((BrowserPage2) this.screen).urlField;
						
						// An expanded search field gets its own text set again; the address field
						// gets this only when the search field is not expanded.
						if (urlField.expanded) {
							urlField.setText(urlField.getText());
						}
						else if (urlField2.expanded) {
							urlField2.setText(urlField2.getText());
						}
					}
					
					else if (this.screen instanceof BrowserPage) {
						
						// On a BrowserPage screen, window and download commands are enabled only
						// when the navigator's current screen is not a BrowserPage.
						boolean notOnPage = !(ScreenNavigator.getCurrent() instanceof BrowserPage);
						
						BrowserMenu.newWindowCommand.enabled = notOnPage;
						
						BrowserMenu.closeCurrentCommand.enabled = notOnPage;
						
						BrowserMenu.pageInfoCommand.enabled = true;
						
						BrowserMenu.homeCommand.enabled = true;
						
						BrowserMenu.bookmarkEntryCommand.enabled = true;
						
						BrowserMenu.downloadManagerCommand.enabled = notOnPage;
						
						if(((BrowserPage)this.screen).getOverlay() != null && ((BrowserPage)this.screen).getOverlay().isActive()) {
							BrowserMenu.findPageCommand.enabled = false;
						}
						
						else {
							BrowserMenu.findPageCommand.enabled = true;
						}
					}
					
					// Back, forward and refresh follow window-manager flags 3, 2 and 1; browser
					// and current-page follow AppUtil flags 1 and 2. These rules apply only on
					// BrowserPage2 and BrowserPage screens; on other screens the commands keep
					// their previous state.
					if (AppUtil.windowManager.hasFlag(3) && (this.screen instanceof BrowserPage2 || this.screen instanceof BrowserPage)) {
						BrowserMenu.backCommand.enabled = true;
					}
					else if (!AppUtil.windowManager.hasFlag(3) && (this.screen instanceof BrowserPage2 || this.screen instanceof BrowserPage)) {
						BrowserMenu.backCommand.enabled = false;
					}
					
					if (AppUtil.windowManager.hasFlag(2) && (this.screen instanceof BrowserPage2 || this.screen instanceof BrowserPage)) {
						BrowserMenu.forwardCommand.enabled = true;
					}
					else if (!AppUtil.windowManager.hasFlag(2) && (this.screen instanceof BrowserPage2 || this.screen instanceof BrowserPage)) {
						BrowserMenu.forwardCommand.enabled = false;
					}
					
					if (AppUtil.windowManager.hasFlag(1) && (this.screen instanceof BrowserPage2 || this.screen instanceof BrowserPage)) {
						BrowserMenu.refreshCommand.enabled = true;
					}
					else if (!AppUtil.windowManager.hasFlag(1) && (this.screen instanceof BrowserPage2 || this.screen instanceof BrowserPage)) {
						BrowserMenu.refreshCommand.enabled = false;
					}
					if (AppUtil.isFlagSet(1) && (this.screen instanceof BrowserPage2 || this.screen instanceof BrowserPage)) {
						BrowserMenu.browserCommand.enabled = true;
					}
					else if (!AppUtil.isFlagSet(1) && (this.screen instanceof BrowserPage2 || this.screen instanceof BrowserPage)) {
						BrowserMenu.browserCommand.enabled = false;
					}
					if (AppUtil.isFlagSet(2) && (this.screen instanceof BrowserPage2 || this.screen instanceof BrowserPage)) {
						BrowserMenu.currentPageCommand.enabled = true;
					}
					else if (!AppUtil.isFlagSet(2) && (this.screen instanceof BrowserPage2 || this.screen instanceof BrowserPage)) {
						BrowserMenu.currentPageCommand.enabled = false;
					}
					// In bookmark mode, opening needs an openable item, and delete, edit and
					// upload need at least one bookmark.
					if (this.screen instanceof BookmarkScreen && ((BookmarkScreen)this.screen).mode == BookmarkScreen.BOOKMARKS) {
						boolean canOpen = BookmarkScreen.canOpenItem();
						((BookmarkScreen) this.screen).openPageCommand.enabled = canOpen;
						((BookmarkScreen) this.screen).openPageInNewWindowCommand.enabled = canOpen;
						((BookmarkScreen) this.screen).gotoDirectoryCommand.enabled = BookmarkScreen.hasUncheckedItems();
						((BookmarkScreen) this.screen).mobileCommand.enabled = BookmarkScreen.hasMultipleSources();
						((BookmarkScreen) this.screen).deleteBookmarkCommand.enabled = BookmarkScreen.hasAnyBookmarks();
						((BookmarkScreen) this.screen).editCommand.enabled = BookmarkScreen.hasAnyBookmarks();
						((BookmarkScreen) this.screen).uploadCommand.enabled = BookmarkScreen.hasAnyBookmarks();
					}
					// In history mode, the open and bookmark actions follow canDeleteSelection,
					// and delete and clear-all need any items.
					if (this.screen instanceof BookmarkScreen && ((BookmarkScreen) this.screen).mode == BookmarkScreen.HISTORY) {
						((BookmarkScreen) this.screen).openCommand2.enabled = ((BookmarkScreen) this.screen).canDeleteSelection();
						((BookmarkScreen) this.screen).openNewWindowCommand.enabled = ((BookmarkScreen) this.screen).canDeleteSelection();
						((BookmarkScreen) this.screen).bookmarkCommand2.enabled = ((BookmarkScreen) this.screen).canDeleteSelection();
						((BookmarkScreen) this.screen).deleteCommand.enabled = ((BookmarkScreen) this.screen).hasItems();
						((BookmarkScreen) this.screen).clearAllCommand.enabled = ((BookmarkScreen) this.screen).hasItems();
					}
					
					if (this.screen instanceof BrowserPage2 || this.screen instanceof BrowserPage) {
						
						// Close-all needs more than one window and a WindowManager as current
						// screen; copy needs a BrowserPage without an active overlay and with
						// content focus.
						BrowserMenu.closeAllCommand.enabled = (AppUtil.windowManager.getItemCount() > 1 && ScreenNavigator.getCurrent() instanceof WindowManager) ? true : false;
						
						BrowserMenu.clipboardCommand.enabled = (ClipboardScreen.getInstance().getSize() != 0) ? true : false;
						
						BrowserMenu.copyCommand.enabled = (this.screen instanceof BrowserPage && (((BrowserPage)this.screen).getOverlay() == null || !((BrowserPage)this.screen).getOverlay().isActive())) ? true : false;
						
						// In scrolled mode the tab command for the current window is disabled, so
						// the active tab cannot be chosen again.
						if (this.scrolled) {
							((MenuCommand)BrowserMenu.tabCommands.elementAt(AppUtil.windowManager.getCurrentIndex())).enabled = false;
						}
						
						if (!this.screen.isContentFocused()) {
							
							BrowserMenu.copyCommand.enabled = false;
						}
					}
					if (this.screen instanceof DownloadManager && this.scrolled && this.screen.isMenuFocused()) {
						((MenuCommand)BrowserMenu.tabCommands.elementAt(AppUtil.windowManager.getCurrentIndex())).enabled = false;
					}
					if (this.screen instanceof BrowserPage) {
						final BrowserPage browserPage = (BrowserPage)this.screen;
						if (browserPage.menu.getItemCount() > 0 && browserPage.menu.getItem(0) instanceof Context) {
							final Context context;
							// A document zoomed beyond level 1 disables copy and share.
							if ((context = (Context)browserPage.menu.getItem(0)).view instanceof DocumentView && ((DocumentView)context.view).getZoomLevel() > 1) {
								BrowserPage.copyCommand.enabled = false;
								BrowserPage.sharePageCommand.enabled = false;
							}
						}
						
						final String title;
						// Two fixed page titles disable share, current-page and bookmark-entry.
						if ((title = browserPage.getTitle()) != null && (title.equals("Cool phone") || title.equals("Internet Station"))) {
							BrowserPage.sharePageCommand.enabled = false;
							BrowserPage.currentPageCommand.enabled = false;
							BrowserPage.bookmarkEntryCommand.enabled = false;
						}
					}
				}
				
				final Item focusedItem;
				// A focused text input gets its own text set again; otherwise browser screens
				// relabel the stealth command according to SettingsScreen.tipsShown.
				if ((focusedItem = this.screen.focusedItem) != null && focusedItem instanceof TextInput) {
					((TextInput)focusedItem).setText(((TextInput)focusedItem).getText());
				} else if (this.screen instanceof BrowserPage2 || this.screen instanceof BrowserPage) {
					ScaledGraphics.setLabel(this.screen, BrowserMenu.stealthViewCommand, SettingsScreen.tipsShown ? "Cancel stealth # 7": "Stealth View # 7");
					
				}
				
				AttributeSet property;
				AttributeSet property2;
				
				// Enabled and disabled entry styles: 75 and 87 in theme 0, 78 and 91 otherwise.
				if(AppUtil.theme == 0) {
				 property = AppUtil.styles[75];
				 property2 = AppUtil.styles[87];
				} else {
					property = AppUtil.styles[78];
					property2 = AppUtil.styles[91];
				}
				
				
				
				AttributeSet menuProps;
				// Scrolled mode sizes the list with style 67, the normal mode with style 65.
				if (this.scrolled) {
					menuProps = AppUtil.styles[67];
				} else {
					menuProps = AppUtil.styles[65];
				}
				
				// widest label decides the menu width
				int maxLabelWidth = 0;
				NestedMenuItem entry;
				final Item[] array = this.menuList.getItems();
				// The selection is cleared here and set again on the first enabled entry when the
				// list opens.
				this.menuList.setSelectedIndex(-1);
				int i3 = 0;
				while (i3 < array.length) {
					(entry = (NestedMenuItem)array[i3]).applyStyle(property);
					// State 3 marks an enabled entry and state 0 a disabled one; the digit keys
					// and the opening focus both rely on this.
					entry.state = 3;
					if (!entry.entry.enabled) {
						entry.applyStyle(property2);
						entry.state = 0;
					}
					int labelWidth;
					if ((labelWidth = ((Item)entry).getCurrentItem().getFont().charsWidth(entry.entry.getLabel().toCharArray(), 0, entry.entry.getLabel().toCharArray().length)) > maxLabelWidth) {
						maxLabelWidth = labelWidth;
					}
					++i3;
				}
				// Both width attributes become the widest label plus 50, written into the shared
				// style object, so a widest label of 130 pixels gives 180. Example: a 130-pixel
				// label yields a 180-pixel menu.
				menuProps.put(58, new SizeSpec(maxLabelWidth + 50, false));
				menuProps.put(59, new SizeSpec(maxLabelWidth + 50, false));
				this.menuList.applyStyle(menuProps);
			}

			if (open) {
				// Opening adds dirty bits 2097216, bit 64 among them; closing marks every bit
				// dirty so the whole screen is repainted.
				BaseScreen.dirtyFlags |= 2097216;
			} else {
				BaseScreen.dirtyFlags = -1;
			}

			// In both transitions open differs from this.open, so layoutValid ends false and the
			// bar is laid out again.
			if (!open && this.open) {
				EventBus.dispatch("menu-close", this.screen, null);
				this.menuList.onHide();

				this.layoutValid = open == this.open;
				this.open = open;
			} else if (open && !this.open) 	{
				
				// An empty list is never opened; the open flag then stays false.
				if (this.menuList.getItemCount() != 0) {
					EventBus.dispatch("menu-open", this.screen, null);
					this.layoutValid = open == this.open;
					this.open = open;
					NestedMenuItem entry;
					final Item[] array2 = this.menuList.getItems();

					
					// Focus goes to the first entry in state 3; if none is enabled, nothing is
					// selected.
					int i = 0;
					while (i < array2.length) {
						entry = (NestedMenuItem)array2[i];
						final int state = entry.state;
						
						if (state == 3) {
							this.menuList.setSelectedIndex(i);
							break;
						}
						++i;
					}
					
					
					this.menuList.onShow();
					// Scroll offsets are reset so each opening starts at the top of the list.
					this.menuList.scrollOffset = 0;
					this.menuList.pendingScroll = 0;
				}
			}
		}
			catch (Exception e) {
			}
	}

	public final MenuCommand getRightCommand() {

		return this.rightCommand;
	}

	public final boolean keyPressed(int code, int type) {
		return this.handlePress(code, type);
	}

	/**
	 * Press phase: only marks items pressed; handleCommand performs the actions on release. Locked
	 * input is consumed. While open, keys are ignored until the sliding panel finishes, and any
	 * key not handled returns true so it does not reach the screen.
	 */
	public boolean handlePress(int code, int type) {
		if (AppUtil.inputLocked) {
			return true;
		}
		this.pressed2 = false;
		if (this.open) {
			Object ca;
			if ((ca = this.menuList.view) != null && ca instanceof SlidingPanel && !((SlidingPanel)ca).finished) {
				return false;
			}
			// The left soft key presses the focused entry with type 8; the right one presses the
			// Cancel key and passes type 2 to the list.
			if (BaseScreen.isSoftKey(code, type)) {
				this.pressed2 = true;
				if ((ca = (NestedMenuItem)this.menuList.focusedItem) != null) {
					((NestedMenuItem)ca).handlePress(0, 8);
				}
				return true;
			}
			if (BaseScreen.isSoftKeyAlt(code, type)) {
				NestedMenuItem entry;
				if ((entry = (NestedMenuItem)this.rightItem) != null) {
					entry.press();
				}
				this.pressed2 = true;
				this.menuList.handlePress(0, 2);
				return true;
			}
			String input;
			if ((input = AppUtil.getKeyMap()) != null && input.length() > 0) {
				// source keys, a carriage return, then the keys they map to
				int separator = input.indexOf(13);
				// Example: a map "ab", carriage return, "xy" has its separator at 2, so a 'b' at
				// index 1 becomes the character at 1 + 2 + 1 = 4, 'y', with type 0.
				for (int index = 0; index < separator; ++index) {
					if (code == input.charAt(index)) {
						code = input.charAt(index + separator + 1);
						type = 0;
						break;
					}
				}
			}
			boolean pressed;
			if ((pressed = this.menuList.handlePress(code, type))) {
				this.setLayoutValid(false);
				// The open list is painted with the bar (bit 64); the start page repaints by parts.
				BaseScreen.dirtyFlags |= 64;
				return pressed;
			}
			NestedMenuItem entry;
			// Keys '1' to '9' pick entries 0 to 8 when the focused entry has no open submenu and
			// the target is not disabled; '3' selects index 2 and presses it.
			if (this.menuList.focusedItem != null && !((NestedMenuItem)this.menuList.focusedItem).expanded && code >= 49 && code <= 57 && (code -= '1') < this.menuList.getItemCount() && (int)(entry = (NestedMenuItem)this.menuList.getItem(code)).getState() != 0) {
				if (!entry.focused) {
					this.menuList.setSelectedIndex(code);
				}
				return entry.handlePress(0, 8);
			}
			return true;
		} else {
			// Closed: the menu key presses the center, the soft keys press the left and right
			// keys, and a menu key that is not a soft key presses the left item unless the type is
			// 8.
			if (BaseScreen.isMenuKeyCode(code, type) && this.centerCommand != null && (int)this.centerItem.getState() != 0) {
				this.centerItem.press();
				return true;
			}
			if (this.leftCommand != null && BaseScreen.isSoftKey(code, type) && (int)this.leftItem.getState() != 0) {
				this.pressed2 = true;
				this.leftItem.press();
				return true;
			}
			if (this.rightCommand != null && BaseScreen.isSoftKeyAlt(code, type) && (int)this.rightItem.getState() != 0) {
				this.pressed2 = true;
				this.rightItem.press();
				return true;
			}
			if (this.isMenuKey(code, type) && AppUtil.softKeysEnabled) {
				this.pressed2 = true;
				NestedMenuItem entry;
				if ((entry = (NestedMenuItem)this.leftItem) != null && type != 8) {
					entry.press();
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * A soft key always counts. The menu key also counts when the screen's menu area has focus and
	 * more than one window exists, or on a DownloadManager with a selected download.
	 */
	private boolean isMenuKey(int n, int n2) {
		boolean b = BaseScreen.isSoftKey(n, n2);
		if (BaseScreen.isMenuKeyCode(n, n2)) {
			final WindowManager appUtil = AppUtil.windowManager;
			b |= this.screen.isMenuFocused() && appUtil.getItemCount() > 1;
			if (this.screen instanceof DownloadManager) {
				b |= ((DownloadManager)this.screen).getSelectedDownload() != null;
			}
		}
		return b;
	}

	public final boolean keyReleased(int code, int type) {
		return this.handleCommand(code, type);
	}

	/**
	 * Release phase, matching handlePress. While open, the left soft key runs the focused entry
	 * and the right soft key closes the list unless the list consumed the key and kept the same
	 * selection. While closed, the slot command is dispatched to the screen, or the menu key opens
	 * the list.
	 */
	public boolean handleCommand(int code, int type) {
		if (AppUtil.inputLocked) 
		{
			return true;
		}
		if (this.open) 
		{
			if (BaseScreen.isSoftKey(code, type)) 
			{
				this.pressed2 = true;
				NestedMenuItem entry;
				if ((entry = (NestedMenuItem)this.menuList.focusedItem) == null) {
					return true;
				}
				return entry.handleCommand(0, 8);
			} else {
				if (BaseScreen.isSoftKeyAlt(code, type)) 
				{
					this.pressed2 = true;
					final int selected = this.menuList.selectedIndex;
					NestedMenuItem entry;
					// The right key is released on every path, so a press never stays latched.
					if (!this.menuList.handleCommand(0, 2) || selected != this.menuList.selectedIndex) {
						if ((entry = (NestedMenuItem)this.rightItem) != null) {
							entry.release();
						}
						this.setOpen(false);
					}
					if ((entry = (NestedMenuItem)this.rightItem) != null) {
						entry.release();
					}
					return true;
				}
				String input;
				if ((input = AppUtil.getKeyMap()) != null && input.length() > 0) {
					// source keys, a carriage return, then the keys they map to
					int separator = input.indexOf(13);
					for (int index = 0; index < separator; ++index) {
						if (code == input.charAt(index)) {
							code = input.charAt(index + separator + 1);
							type = 0;
							break;
						}
					}
				}
				NestedMenuItem entry;
				// '#' and '*' are not consumed while open, so the screen can handle them.
				if (code == '#' || code == '*') {
					return false;
				}
				boolean pressed;
				if ((pressed = this.menuList.handleCommand(code, type))) {
					this.setLayoutValid(false);
					BaseScreen.dirtyFlags |= 64;
					return pressed;
				}
				if (this.menuList.focusedItem != null && !((NestedMenuItem)this.menuList.focusedItem).expanded && code >= 49 && code <= 57 && (code -= '1') < this.menuList.getItemCount() && (int)(entry = (NestedMenuItem)this.menuList.getItem(code)).getState() != 0) {
					if (!entry.focused) {
						this.menuList.setSelectedIndex(code);
					}
					return entry.handleCommand(0, 8);
				}
				return true;
			}
		} 
		else 
		{
			if (BaseScreen.isMenuKeyCode(code, type) && this.centerCommand != null && this.centerItem.getState() != 0) {
				this.centerItem.release();
				this.screen.dispatchCommand(this.centerCommand);
				return true;
			}
			if (this.centerItem.isPressed()) {
				this.centerItem.release();
			}
			if (this.leftCommand != null && BaseScreen.isSoftKey(code, type) && (int)this.leftItem.getState() != 0) {
				this.pressed2 = true;
				this.leftItem.release();
				this.screen.dispatchCommand(this.leftCommand);
				return true;
			}
			if (this.rightCommand != null && BaseScreen.isSoftKeyAlt(code, type) && (int)this.rightItem.getState() != 0) {
				this.pressed2 = true;
				this.rightItem.release();
				this.screen.dispatchCommand(this.rightCommand);
				return true;
			}
			if (this.isMenuKey(code, type)) {
				this.pressed2 = true;
				NestedMenuItem entry;
				if ((entry = (NestedMenuItem)this.leftItem) != null) {
					entry.release();
				}
				// With an empty list the menu key opens nothing and falls through to the default
				// handling.
				if (this.commandList.size > 0) {
					// Type 8 opens the list in scrolled mode at the window manager's scroll offset
					// with y 15, or beside the selected download. Other types anchor it above the
					// bar at offset 0.
					if (type == 8) {
						this.screen.onHideHook();
						this.scrolled = true;
						final WindowManager appUtil = AppUtil.windowManager;
						if (this.screen instanceof DownloadManager) {
							final DownloadManager downloadManager = (DownloadManager)this.screen;
							// If the menu does not fit below the selected download, it is lifted
							// to sit 30 pixels above the bottom. For example, a view of 320 and a
							// menu of 200 give 90 when the progress is 150. The menu's height is that of the
							// entries onHideHook just set, not the list's view height.
							final int selectedProgress = (this.menuList.computeHeight(this.viewWidth, this.viewWidth, this.viewHeight) > this.screen.viewHeight - downloadManager.getSelectedProgress()) ? (this.screen.viewHeight - this.menuList.height - 30) : ((int)downloadManager.getSelectedProgress());
							if (downloadManager.getSelectedDownload() != null) {
								DownloadListItem selectedItem;
								// The scroll x is the selected row's absolute x, or 0 when there
								// is no row item.
								final int y3 = (selectedItem = downloadManager.getSelectedItem()) != null ? selectedItem.getAbsoluteX() : 0;
								this.setScroll(y3, selectedProgress);
							}
							else {
								this.setScroll(appUtil.getScrollOffset(),15);
							}
						} 
						else {
							this.setScroll(appUtil.getScrollOffset(),15);
						}
					} else {
						this.scrolled = false;
						this.screen.onShowHook();
						this.setScroll(0, 0);
					}
					this.setOpen(true);
					return true;
				}
			}
			return super.handleCommand(code, type);
		}
	}

	protected boolean handleInput(int key, int action) {
		return false;
	}

	/**
	 * Positive y means the point is on the bar itself, since the open list lies at negative y
	 * above it.
	 */
	protected boolean isPointerAboveMenu(int y) {
		if (y > 0) {
			return true;
		}
		return false;
	}

	/**
	 * On the bar, the center item is hit when x is strictly inside it and it is enabled; otherwise
	 * the half decides between right and left. Over an open list, coordinates are moved into list
	 * space.
	 */
	public boolean pointerPressed(int x, int y) {
		int item = this.layoutWidth / 2;
		if (this.isPointerAboveMenu(y)) {
			Item pressedItem;
			if (x > this.centerItem.x && x < this.centerItem.x + ((Item)this.centerItem).width && this.centerItem.getState() != 0) {
				pressedItem = (Item)this.centerItem;
			} else if (x > item) {
				pressedItem = (Item)this.rightItem;
			} else {
				pressedItem = (Item)this.leftItem;
			}
			if (pressedItem != null) {
				pressedItem.press();
			}
			return true;
		}
		if (this.open) {
			if (this.scrolled) {
				// In scrolled mode the net change is y + viewHeight - scrollY. Example: y -200,
				// viewHeight 320 and scrollY 15 give 105.
				y += this.screen.viewHeight + this.menuList.y - this.scrollY;
				x -= this.scrollX;
			}
			y -= this.menuList.y;
			x -= this.menuList.x;
			this.menuList.pointerPressed(x, y);
			return true;
		}
		return false;
	}

	/**
	 * A release on the bar acts only if the same item was pressed. While open, the left half runs
	 * the focused entry (press then command) and the right half closes the list. While closed, it
	 * dispatches the slot command, or the left half opens the list in normal mode.
	 */
	public boolean pointerReleased(int x, int y) {
		int item = this.layoutWidth / 2;
		if (this.isPointerAboveMenu(y)) {
			Item releasedItem;
			if (x > this.centerItem.x && x < this.centerItem.x + ((Item)this.centerItem).width && this.centerItem.getState() != 0) {
				releasedItem = (Item)this.centerItem;
			} else if (x > item) {
				releasedItem = (Item)this.rightItem;
			} else {
				releasedItem = (Item)this.leftItem;
			}
			boolean hitLeft = false;
			if (releasedItem != null) {
				if (!releasedItem.pressed) {
					return false;
				}
				releasedItem.release();
			}
			hitLeft = x < item;
			boolean hitRight = !hitLeft;
			if (this.open) {
				if (hitLeft) {
					final NestedMenuItem nestedMenuItem;
					if ((nestedMenuItem = (NestedMenuItem)this.menuList.focusedItem) == null) {
						return true;
					}
					nestedMenuItem.handlePress(0, 8);
					nestedMenuItem.handleCommand(0, 8);
				} else if (hitRight) {
					this.setOpen(false);
				}
			} else if (releasedItem != null && (int)releasedItem.getState() != 0) {
				if (releasedItem == this.leftItem && this.leftCommand != null) {
					this.screen.dispatchCommand(this.leftCommand);
				} else if (releasedItem == this.rightItem && this.rightCommand != null) {
					this.screen.dispatchCommand(this.rightCommand);
				} else if (releasedItem == this.centerItem && this.centerCommand != null) {
					this.screen.dispatchCommand(this.centerCommand);
				} else if (hitLeft && this.commandList.size > 0) {
					this.scrolled = false;
					this.screen.onShowHook();
					this.setScroll(0, 0);
					this.setOpen(true);
				}
			}
			return true;
		}
		if (this.open) {
			if (this.scrolled) {
				y += this.screen.viewHeight + this.menuList.y - this.scrollY;
				x -= this.scrollX;
			}
			y -= this.menuList.y;
			x -= this.menuList.x;
			// A release the list does not consume closes the menu.
			if (!this.menuList.pointerReleased(x, y)) {
				this.setOpen(false);
			}
			return true;
		}
		return false;
	}

	/**
	 * While open, drags go to the list in list coordinates. While closed, dragging above the bar
	 * releases the first pressed key, so the press is cancelled.
	 */
	public boolean pointerDragged(int x, int y) {
		if (this.open) {
			if (this.scrolled) {
				y += this.screen.viewHeight + this.menuList.y - this.scrollY;
				x -= this.scrollX;
			}
			y -= this.menuList.y;
			x -= this.menuList.x;
			this.menuList.pointerDragged(x, y);
			return true;
		}
		if (y < 0) {
			if (this.leftItem.pressed) {
				this.leftItem.release();
				return true;
			}
			if (this.rightItem.pressed) {
				this.rightItem.release();
				return true;
			}
			if (this.centerItem.pressed) {
				this.centerItem.release();
				return true;
			}
		}
		return super.pointerDragged(x, y);
	}

	/**
	 * The offscreen painter is created once, on the first style application when offscreen
	 * painting is supported.
	 */
	public void applyStyle(AttributeSet style) {
		if (this.painter == null && AppUtil.hasOffscreenSupport()) {
			this.painter = new OffscreenBuffer(1342177280);
		}
		super.applyStyle(style);
	}

	public void update(long dt, Bounds bounds) {
		super.update(dt, bounds);
		// Both pending flags are cleared on every tick and set again only while the list's sliding
		// panel is unfinished.
		AppUtil.pendingFlag = false;
		this.pending = false;
		if (this.open) {
			Object ca;
			if ((ca = this.menuList.view) != null && ca instanceof SlidingPanel && !(((SlidingPanel)ca).finished)) {
				AppUtil.pendingFlag = true;
				this.pending = true;
				int n = 64;
				BaseScreen.dirtyFlags |= n;
			}
			// While the list scrolls to its focused entry, it is painted again with the bar.
			if (this.menuList.scrollOffset != this.menuList.getScrollOffset()) {
				BaseScreen.dirtyFlags |= 64;
			}
			this.menuList.update(dt, bounds);
		}
		// The bar items update on every tick, whether or not the list is open.
		if (this.leftItem != null) {
			this.leftItem.update(dt, bounds);
		}
		if (this.rightItem != null) {
			this.rightItem.update(dt, bounds);
		}
		if (this.centerItem != null) {
			this.centerItem.update(dt, bounds);
		}
	}

	/**
	 * Makes the new command a child entry of the old command's entry. An old command on the left
	 * or right key is moved into the list first; the left command is then routed again, so it may
	 * take the freed right key. The old command must have a map entry, otherwise
	 * IllegalStateException.
	 */
	public final void replaceCommand(MenuCommand newCommand, MenuCommand oldCommand, AttributeSet style) {
		NestedMenuItem newEntry;
		NestedMenuItem oldEntry;
		oldEntry = (NestedMenuItem)this.commandMap.get(oldCommand);
		if (oldCommand == this.leftCommand) {
			this.insertMenuItem(oldEntry);
			this.leftCommand = null;
		} else {
			if (oldCommand == this.rightCommand) {
				this.insertMenuItem(oldEntry);
				this.rightCommand = null;
				if (this.leftCommand != null) {
					MenuCommand extraCmd = this.leftCommand;
					this.leftCommand = null;
					this.addCommand(extraCmd);
				}
			}
		}
		if (oldEntry == null) {
			throw new IllegalStateException();
		}
		this.commandMap.put(newCommand, newEntry = new NestedMenuItem(newCommand, oldEntry, style));
		oldEntry.addChild(newEntry);

		if (this.open) {
			this.setLayoutValid(false);
			this.requestRepaint();
		}
	}

	/**
	 * Both commands must have map entries or IllegalStateException is thrown; the new command's
	 * mapping is dropped and its entry is taken out of the old command's entry.
	 */
	public final void swapCommand(MenuCommand newCommand, MenuCommand oldCommand) {
		NestedMenuItem toRemove;
		if ((NestedMenuItem)this.commandMap.get(newCommand) == null) {
			throw new IllegalStateException();
		}
		if ((toRemove = (NestedMenuItem)this.commandMap.get(oldCommand)) == null) {
			throw new IllegalStateException();
		}
		this.commandMap.remove(newCommand);
		toRemove.removeEntry(newCommand);
		if (this.open) {
			this.setLayoutValid(false);
			this.requestRepaint();
		}
	}

	/**
	 * Inserts before the first command with a larger priority number, so equal priorities keep
	 * their insertion order. Example: priorities 1, 3, 5 plus a new 3 put it at index 2. A null
	 * entry or a command already listed is ignored.
	 */
	private void insertMenuItem(NestedMenuItem nestedMenuItem) 
	{
		if (nestedMenuItem == null) 
		{
			return;
		}
		final int priority;
		MenuCommand entry;
		priority = (entry = nestedMenuItem.entry).getPriority();
		
		if (this.commandList.size == 0) 
		{
			this.commandList.add(entry);
			this.menuList.add(nestedMenuItem);
			return;
		}
		
		boolean boolean1 = false;
		ObjectList2 list = this.commandList;

		// The loop walks a copy of the list so the insertion below can shift the live array.
		MenuCommand[] array = new MenuCommand[this.commandList.size];

		System.arraycopy(list.elements, 0, array, 0, list.size);

		MenuCommand[] copiedElements = (MenuCommand[]) array;

		// keep the list ordered by priority
		for (int i = 0; i < copiedElements.length; ++i) 
		{
			final MenuCommand menuCommand;
			if (entry == (menuCommand = copiedElements[i])) 
			{
				return;
			}
			if (menuCommand.getPriority() > priority)
			{
				final ObjectList2 objectList2 = this.commandList;
				final MenuCommand menuCommand2 = entry;
				final int n = i;
				if (menuCommand2 == null) {
					throw new RuntimeException();
				}
				if (n < 0 || n > objectList2.size) {
					throw new IndexOutOfBoundsException();
				}
				// Grows the backing array if full, then shifts elements right from the end down to
				// the insertion index.
				if (objectList2.size >= objectList2.elements.length) {
					objectList2.grow();
				}
				for (int j = objectList2.size; j > n; --j) {
					objectList2.elements[j] = objectList2.elements[j - 1];
				}
				objectList2.elements[n] = menuCommand2;
				++objectList2.size;
				this.menuList.insert(i, nestedMenuItem);
				boolean1 = true;
				break;
			}
		}
		if (!boolean1) {
			this.commandList.add(entry);
			this.menuList.add(nestedMenuItem);
		}
	}

	/**
	 * Commands are cleared before the base class releases its resources.
	 */
	public final void releaseResources() {
		this.clearCommands();
		super.releaseResources();
	}

	/**
	 * Empties every slot, the list and the map, and blanks the three keys. The backing slots are
	 * nulled so the null-terminated scan in removeCommand stops at the end. The closing call is
	 * subject to the same locks as any setOpen.
	 */
	public final void clearCommands() {
		this.leftCommand = null;
		this.rightCommand = null;
		this.centerCommand = null;
		final ObjectList2 list = this.commandList;
		int i = 0;
		while (i < list.size) {
			list.elements[i] = null;
			++i;
		}
		list.size = 0;
		this.commandMap.clear();
		this.menuList.clear();
		this.leftItem.setLabel(null);
		this.leftItem.setIcon((Image)null);
		this.rightItem.setLabel(null);
		this.rightItem.setIcon((Image)null);
		this.centerItem.setLabel(null);
		this.centerItem.setIcon((Image)null);
		this.setOpen(false);
		this.requestRepaint();
	}

	/**
	 * Keeps the list inside the screen. Example: screen width 240 and list width 100 turn an x of
	 * 180 into 136, while 130 stays 130.
	 */
	private void setScroll(final int scrollX, final int scrollY) {
		int scrollX2 = scrollX;
		if (scrollX > BaseScreen.getScreenWidth() - ((Container)this.menuList).layoutWidth) {
			scrollX2 = BaseScreen.getScreenWidth() - ((Container)this.menuList).layoutWidth - 4;
		}
		this.scrollX = scrollX2;
		this.scrollY = scrollY;
	}

	/**
	 * Slot commands return the shared bar item rather than their own map entry.
	 */
	public final NestedMenuItem getMenuItem(final MenuCommand menuCommand) {
		if (menuCommand == this.leftCommand) {
			return this.leftItem;
		}
		if (menuCommand == this.rightCommand) {
			return this.rightItem;
		}
		if (menuCommand == this.centerCommand) {
			return this.centerItem;
		}
		return (NestedMenuItem)this.commandMap.get(menuCommand);
	}

	/**
	 * Height of the whole bar, with the first argument used for both width parameters.
	 */
	public final int measureMenu(final int n, final int n2) {
		return this.computeHeight(n, n, n2);
	}

	/**
	 * While open, negative y searches the list; otherwise the left key, then the right key, are
	 * tried. The center item is not searched here.
	 */
	public final Item findChildAt(final int n, final int n2) {
		if (this.open && n2 < 0) {
			return this.menuList.findChildAt(n - this.menuList.x, n2 - this.menuList.y);
		}
		Item item;
		if (n2 >= 0) {
			if ((item = ((Item)this.leftItem).findChildAt(n - ((Item)this.leftItem).x, n2 - ((Item)this.leftItem).y)) != null) {
				return item;
			}
			if ((item = ((Item)this.rightItem).findChildAt(n - ((Item)this.rightItem).x, n2 - ((Item)this.rightItem).y)) != null) {
				return item;
			}
		}
		return super.findChildAt(n, n2);
	}

	/**
	 * Counts map entries, which include slot commands added through addCommand; a center set by
	 * setDefaultCommand has no entry.
	 */
	public final int getCommandCount() {
		return this.commandMap.size;
	}

	public final boolean hasCommand(final MenuCommand menuCommand) {
		return this.commandMap != null && this.commandMap.get(menuCommand) != null;
	}

	/**
	 * Only a type 4, priority -1 command different from the current center qualifies. It is first
	 * removed from wherever it is; an existing center is overwritten and backCommand is added
	 * through the normal routing.
	 */
	public final void setDefaultCommand(final MenuCommand centerCommand) {
		if (centerCommand.getPriority() == -1 && centerCommand.getCommandType() == 4 && centerCommand != this.centerCommand) {
			this.removeCommand(centerCommand);
			if (this.centerCommand != null) {
				this.addCommand(BoundsInfo.backCommand);
			}
			this.centerItem.setLabel((this.centerCommand = centerCommand).getLabel());
		}
	}

	/**
	 * The event goes to the bar, each of its three items and the list.
	 */
	public final void fireEvent(final String s, final Object o) {
		super.fireEvent(s, o);
		((Item)this.leftItem).fireEvent(s, o);
		((Item)this.rightItem).fireEvent(s, o);
		((Item)this.centerItem).fireEvent(s, o);
		this.menuList.fireEvent(s, o);
	}

	/**
	 * Works only while open. A direct list entry is selected at once; otherwise the search
	 * descends through focused entries while their cycled flag is set, selecting the item in the
	 * first submenu that holds it.
	 */
	public final void selectItem(final Item item) 
	{
		if (this.open) 
		{
			
			int indexOf;
			
			if ((indexOf = this.menuList.indexOf(item)) != -1) {
				this.menuList.setSelectedIndex(indexOf);
			} 
			else {
				NestedMenuItem entry;
				if ((entry = (NestedMenuItem)this.menuList.focusedItem) != null) {
					final Item item2 = item;
					NestedMenuItem entry2 = entry;
					// walk down the open submenus
					while (true) {
						if (!entry2.cycled) {
							break;
						}
						if ((indexOf = entry2.subMenu.indexOf(item2)) != -1) {
							entry2.subMenu.setSelectedIndex(indexOf);
							break;
						}
						if (entry2.subMenu.focusedItem == null) {
							break;
						}
						entry2 = (NestedMenuItem)entry2.subMenu.focusedItem;
					}
				}
			}
		}
	}

	/**
	 * Hiding closes an open list (subject to setOpen's locks) and passes onHide to each bar item.
	 */
	protected final void onHide() {
		super.onHide();
		if (this.open) {
			this.setOpen(false);
		}
		if (this.leftItem != null) {
			this.leftItem.onHide();
		}
		if (this.rightItem != null) {
			this.rightItem.onHide();
		}
		if (this.centerItem != null) {
			this.centerItem.onHide();
		}
	}

	protected final void onShow() {
		super.onShow();
		if (this.leftItem != null) {
			this.leftItem.onShow();
		}
		if (this.rightItem != null) {
			this.rightItem.onShow();
		}
		if (this.centerItem != null) {
			this.centerItem.onShow();
		}
	}

	/**
	 * The map's keys: all commands added through addCommand, slot commands included.
	 */
	public final Object[] getCommandsArray() {
		return this.commandMap.keys();
	}

	/**
	 * Takes effect at the next closed layout, and only while the list has entries.
	 */
	public final void setTitle(String title) {
		this.title = title;
	}

}
