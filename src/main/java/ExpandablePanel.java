/*
 * An item that shows a content item with an optional state image from the owning ImageTabBar, and
 * a Container popup that is laid out and drawn below it only while expanded. Key, command and
 * pointer events go first to the popup when it is expanded and active. Otherwise they toggle
 * expansion or move focus between content and popup. The focus rectangle (focusX, focusY,
 * focusWidth, focusHeight) follows whichever of the two holds focus. Collapsing also collapses any
 * nested ExpandablePanel in the popup.
 */
import javax.microedition.lcdui.Image;

public final class ExpandablePanel extends Item {
	public final Container popup;
	public final Item content;
	public boolean expanded;

	/**
	 * Both content and popup take this panel as parent; indent fixes the popup's left offset at 10
	 * pixels.
	 */
	public ExpandablePanel(ImageTabBar tabBar, Item content, AttributeSet focusEvent) {
		super(null, 0, 3, null);
		this.owner = tabBar;
		this.indent = 10;
		this.content = content;
		this.content.parent = this;		
		popup = new Container(false, null);
		popup.parent = this;
	}

	private int indent;
	/**
	 * Style returned by content.requestFocus, kept so it can be released from or reapplied to the
	 * content when the popup takes or gives up focus.
	 */
	private AttributeSet pendingEvent;
	final ImageTabBar owner;

	public final void update(long timer, Bounds eventBounds) {
		super.update(timer, eventBounds);
		if (popup != null && popup.active) {
			popup.update(timer, eventBounds);
		}
	}

	/**
	 * Collapsed size is the content width plus the wider state image and borderRight (only when an
	 * image exists), by the content height. Example: content 50 wide, images 12 and 16 wide,
	 * borderRight 2 gives 68. Expanded width is the larger of that and popup.width + indent;
	 * height adds borderLeft and the popup height.
	 */
	protected final void layoutContent(int x, int y, int w) {
		content.layout(x, y, w);
		popup.x = indent;
		popup.y = ((Item)content).height;

		int minW = ((Item)content).width;

		int maxWidth = 0;
		int h;
		if (owner.selectedImage != null) {
			maxWidth = owner.selectedImage.getWidth();
		}
		if (owner.normalImage != null) {
			if (owner.normalImage.getWidth() > maxWidth) {
				maxWidth = owner.normalImage.getWidth();
			}
		}
		if (maxWidth != 0) {
			minW += maxWidth + borderRight;
		}
		if (!expanded) {
			layoutWidth = minW;
			layoutHeight = ((Item)content).height;
			return;
		}
		int popupX = y - indent; 
		popup.layout(popupX, popupX, w);
	
		h = Math.max(minW, popup.width + indent);
		layoutWidth = h;
		layoutHeight = ((Item)content).height + borderLeft + popup.height;
	}

	public final void drawSelf(int x, int y, int x2, int y2,
			ScaledGraphics g) {
		// The state image is centered on the content row: for content 20 high and an image 12 high
		// it is drawn (20 - 12) / 2 = 4 pixels below y.
		Image img = expanded ? owner.selectedImage : owner.normalImage;
		content.paint(x, y, x2, y2, g);
		if (img != null) {
			int offset = img.getHeight();
			int offset1 = (((Item)content).height - offset) / 2;
			g.drawScaledImage(img, x, y + offset1,
					javax.microedition.lcdui.Graphics.TOP
							| javax.microedition.lcdui.Graphics.LEFT);
		}

		if (expanded) {
			int xx = x2 + indent;
			int yy = y + ((Item)content).height + borderLeft;
			popup.paint(xx, yy, xx, y2, g);
		}
	}

	/**
	 * While expanded, an active popup gets the key first; if it declines, event types 1 and 2 pull
	 * focus back to the content. An inactive popup with items takes focus on event types 5 or 6. A
	 * menu key not handled otherwise counts only if the content is interactive or the popup has
	 * items. It resets the focus rectangle to the content row when expanded, or to zero height
	 * when collapsed with items.
	 */
	public final boolean handlePress(int keyCode, int eventType) {
		boolean handled = false;

		if (expanded) {
			if (popup.active) {
				if (handled = popup.handlePress(keyCode, eventType)) {
					updateBounds();
				} else if (eventType == 1 || eventType == 2) {
					resetSelection();
					handled = true;
				}
			} else {
				if ((eventType == 6 || eventType == 5)
						&& popup.getItemCount() != 0) {
					if (pendingEvent != null)
						content.releaseFocus(pendingEvent);
					popup.requestFocus(null, eventType);
					updateBounds();
					handled = true;
				} 
			}
		}
		if (!handled) {
			if (handled = BaseScreen.isMenuKeyCode(keyCode, eventType)) {
				handled = content.isInteractive() || popup.getItemCount() > 0; 
				if (expanded) {
					focusX = 0;
					focusY = 0;
					focusHeight = ((Item)content).height;
				} else {
					if (popup.getItemCount() > 0) {
						focusX = 0;
						focusY = 0;
						focusHeight = 0;
					}
				}
			}
		}
		return handled;
	}

	/**
	 * A menu command the active popup does not consume toggles expansion. It then swaps the
	 * content image to disabledImage on collapse or hoverImage on expand, when those images exist.
	 */
	public final boolean handleCommand(int x, int y) {

		boolean handled = false;

		if (expanded) {
			if (popup.active) {
				if (handled = popup.handleCommand(x, y))
					updateBounds();
			}
		}

		if (!handled) {
			if (handled = BaseScreen.isMenuKeyCode(x, y)) {
				content.onShow();
				setExpanded(!expanded);

				if (!expanded
						&& content instanceof AnimatedImageItem && owner.disabledImage != null) {
					((AnimatedImageItem) content).setImage(owner.disabledImage);
				} else if (expanded
						&& content instanceof AnimatedImageItem && owner.hoverImage != null) {
					((AnimatedImageItem) content).setImage(owner.hoverImage);
				}
			}
		}

		return handled;
	}
	/**
	 * Unlike handleCommand, only the hover image is applied and the panel is never collapsed.
	 */
	public final void expand() {

		if (content instanceof AnimatedImageItem && owner.hoverImage != null) {
			((AnimatedImageItem) content).setImage(owner.hoverImage);
		}
		content.onShow();
		setExpanded(true);

		
	}

	/**
	 * A press inside the popup area activates the popup even if no child takes it. A press on the
	 * content row returns focus to the content; any other press clears the popup selection. The
	 * superclass sees the press only when nothing here handled it.
	 */
	public final boolean pointerPressed(int x, int y) {

		boolean handled = false;

		if (expanded) {
			// Popup coordinates are relative to its offset
			handled = popup.pointerPressed(x - popup.x,
					y - popup.y);

			if (!handled && popup.containsLocal(x - popup.x, y - popup.y)) {
				handled = true;
			}
			if (handled) {
				content.releaseFocus(pendingEvent);
				popup.active = true;
			} else if (content.containsLocal(x, y)) {
				resetSelection();
			} else {

				popup.releaseFocus((AttributeSet) null);
				popup.setSelectedIndex(-1);
			}
		}

		if (handled || super.pointerPressed(x, y)) {

			return true;
		} else {
			return false;
		}
	}

	/**
	 * While expanded, a release on the content row outside the popup area that the content does
	 * not consume collapses the panel and sets the disabled image. A release the popup consumes or
	 * that lands inside its area activates the popup and reapplies the pending style to the
	 * content.
	 */
	public final boolean pointerReleased(int x, int y) {

		boolean handled = false;

		if (expanded) {
			handled = popup.pointerReleased(x - popup.x, y - popup.y);

			if (!handled && !popup.containsLocal(x - popup.x, y - popup.y)) {
				if (content.containsLocal(x, y)) {
					handled = content.pointerReleased(x, y);
					if (popup.active) {
						resetSelection();
					}
					if (!handled) {
						setExpanded(false);

						if (!expanded
								&& content instanceof AnimatedImageItem && owner.disabledImage != null) {
							((AnimatedImageItem) content)
									.setImage(owner.disabledImage);
						} else if (expanded
								&& content instanceof AnimatedImageItem && owner.hoverImage != null) {
							((AnimatedImageItem) content)
									.setImage(owner.hoverImage);
						}
					}
					handled = true;
				}
			} else {
				if (!popup.active) {
					popup.active = true;
				}
				if (pendingEvent != null) {
					content.applyStyle(pendingEvent);
				}
				handled = true;
			}
		}

		if (handled || super.pointerReleased(x, y)) {

			return true;
		} else {
			return false;
		}
	}

	/**
	 * When expanded with items and entered with event type 1, the popup takes focus and its
	 * rectangle is mapped into panel coordinates. Otherwise the content takes focus and the
	 * rectangle covers the content row, widened by the content offsets.
	 */
	public final AttributeSet requestFocus(AttributeSet attr, int eventType) {
		active = true;
		if (expanded && eventType == 1 && popup.getItemCount() != 0 && popup.getItemCount() != 0) {
			popup.requestFocus((AttributeSet) null, eventType);

			focusX = popup.x + popup.contentOffsetX + popup.focusX;
			focusY = popup.y + popup.contentOffsetY + popup.focusY;
			focusWidth = popup.focusWidth;
			focusHeight = popup.focusHeight;
			return content.style;
		}

		pendingEvent = content.requestFocus(null, eventType);

		focusX = -contentOffsetX;
		focusY = -contentOffsetY;
		focusWidth = ((Item)content).width + contentOffsetX;
		focusHeight = ((Item)content).height + contentOffsetY;
		return pendingEvent;
	}

	public final void releaseFocus(AttributeSet attr) {
		active = false;
		if (expanded && popup.active) {
			popup.releaseFocus(attr);
		} else {
			content.releaseFocus(attr);
		}
	}

	/**
	 * Focus moves into the popup with event type 6 before the index is set, after the content
	 * drops its pending style.
	 */
	public final void selectIndex(int selectedIndex) {

		if (pendingEvent != null)
			content.releaseFocus(pendingEvent);
		popup.requestFocus(null, 6);
		popup.setSelectedIndex(selectedIndex);
	}

	/**
	 * The rectangle returns to the content row. An active popup loses focus and selection and the
	 * content regains focus with event type 1; an inactive popup only has a leftover selection
	 * cleared.
	 */
	public final void resetSelection() {
		focusX = -contentOffsetX;
		focusY = -contentOffsetY;
		focusWidth = ((Item)content).width + contentOffsetX;
		focusHeight = ((Item)content).height + contentOffsetY;
		if (popup.active) {

			popup.releaseFocus((AttributeSet) null);
			popup.setSelectedIndex(-1);
			content.requestFocus(null, 1);
		} else {
			if (popup.selectedIndex != -1) {
				popup.releaseFocus((AttributeSet) null);
				popup.setSelectedIndex(-1);
			}
		}
	}

	/**
	 * The collapse branch runs even when already collapsed: it clears focusX, collapses nested
	 * panels depth-first, hides the popup and resets selection. Layout is invalidated only when
	 * the state actually changes.
	 */
	private void setExpanded(boolean expand) {
		if (!expand) {
			// -9999 marks an unset focus rectangle
			focusX = -9999;
			
			Item[] items = popup.getItems();
			for (int i = 0; i < items.length; i++) {
				Item item = items[i];
				if (item instanceof ExpandablePanel) {
					((ExpandablePanel) item).setExpanded(false);
				}
			}
			popup.onHide();
			resetSelection();
		}
		if (expand != expanded) {
			expanded = expand;
			invalidateLayout();

			if (expand) {
				popup.onShow();
			}
		}

	}

	/**
	 * The popup is hidden here only while expanded, since collapsing already hides it.
	 */
	protected final void onHide() {
		super.onHide();
		content.onHide();
		if (expanded)
			popup.onHide();
	}

	protected final void onShow() {
		super.onShow();
		content.onShow();

		if (expanded)
			popup.onShow();

	}

	public final void setProperty(String name, Object value) {
		super.setProperty(name, value);
		if (popup != null)
			popup.setProperty(name, value);
	}

	public final void setScreenSize(int x, int y) {
		super.setScreenSize(x, y);
		if (popup != null)
			popup.setScreenSize(x, y);
	}

	/**
	 * Copies the popup's focus rectangle into panel coordinates, stretching it to the panel bottom
	 * when the last popup item is selected. When popup.focusX holds -9999, the whole popup area is
	 * used instead.
	 */
	private void updateBounds() {
		if (popup.focusX != -9999) {
			focusX = popup.x + popup.contentOffsetX + popup.focusX;
			focusY = popup.y + popup.contentOffsetY + popup.focusY;
			focusWidth = popup.focusWidth;
			focusHeight = popup.focusHeight;
			if (popup.selectedIndex == popup.getItemCount() - 1) {
				focusHeight = height - focusY;
			}
		} else {
			focusX = popup.x;
			focusY = popup.y;
			focusWidth = popup.width;
			focusHeight = popup.height;
		}

	}
}
