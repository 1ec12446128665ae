/*
 * Builds page items from markup. The host sends registered tags to handleTag and text runs to
 * appendText, and both add text, image or spacer items to the attached page. attach must run
 * first, since it sets the page, the style stack and the base style that the other methods read.
 * Each style entry carries a color (offset), a size (length) and style bits (capacity), and
 * currentStyle falls back to the base style when the stack is empty. A break from br is taken by
 * the next item as flag 256, and an open a tag turns text items into links carrying the Go command
 * and the href.
 */
import java.util.Hashtable;
import java.util.Stack;

public final class CommandSet extends ScreenOwner {
	private OptionsScreen page;
	private boolean inLink;
	private String linkTarget;
	private Stack styleStack;
	private Slot baseStyle;
	/**
	 * Set by a br start tag; the next item created takes flag 256 and clears it.
	 */
	private boolean pendingBreak;

	/**
	 * Most recent item added, so that a later br can mark it with flag 512.
	 */
	private Item lastItem;
	private boolean underlineLinks = false;

	public static final MenuCommand goCommand = new MenuCommand("Go", 4, 2);

	public CommandSet(boolean flag) {
		underlineLinks = false;
	}

	public final boolean handleTag(String tagName, boolean isStart, ObjectHashMap atts) {
		String tag = tagName.toLowerCase();
		if ("a".equals(tag)) {
			if (isStart) {
				inLink = true;
				// The target stays null when the a tag has no href.
				linkTarget = (String) atts.get("href");
			} else {
				inLink = false;
			}
			return false;
		}

		if ("font".equals(tag)) {
			if (isStart) {
				Slot cur = currentStyle();
				Slot nw = new Slot();
				nw.key = "font";
				nw.offset = cur.offset;
				nw.length = cur.length;
				nw.capacity = cur.capacity;

				String color = (String) atts.get("color");
				if (color != null && color.length() > 0) {
					try {
						// Drops the first character and reads the rest as hex, so "#ff0000" gives
						// 16711680; a malformed value keeps the inherited color.
						nw.offset = Integer.parseInt(color.substring(1), 16);
					} catch (Exception ignored) {
					}
				}

				String sz = (String) atts.get("size");
				if (sz != null && sz.length() > 0) {
					String szLower = sz.toLowerCase();
					// The size names map to 8, 0 and 16; any other size keeps the inherited value.
					if ("small".equals(szLower)) {
						nw.length = 8;
					} else if ("medium".equals(szLower)) {
						nw.length = 0;
					} else if ("large".equals(szLower)) {
						nw.length = 16;
					}
				}
				styleStack.push(nw);
			} else {
				// Removes the nearest open font entry through the key-matching path.
				popStyle("font");
			}
			return false;
		}

		if ("span".equals(tag)) {
			return false;
		}

		if ("b".equals(tag)) {
			if (isStart) {
				pushStyle("b");
			} else {
				popStyle("b");
			}
			return false;
		}

		if ("img".equals(tag)) {
			if (isStart) {
				String target = (String) atts.get("src");
				if (target == null) {
					// An img without src adds nothing and reports true.
					return true;
				}

				String resolved = combineUrl(page, target);

				SizeSpec width = parseLength((String) atts.get("width"));
				SizeSpec height = parseLength((String) atts.get("height"));
				AttributeSet style = null;

				ImageLabel item;
				// With neither width nor height, a plain label is used; otherwise a sized item
				// gets both specs, either of which may be null.
				if (width == null && height == null) {
					item = new ImageLabel("");
				} else {
					style = new AttributeSet((byte) 0);
					style.put(58, width);
					style.put(144, height);
					item = new SizedItem(width, height, "");
				}
				if (style != null) {
					item.applyStyle(style);
				}
				if (pendingBreak) {
					item.setFlags(item.getFlags() | 256);
					pendingBreak = false;
				}
				// The page's image map is created on first use and links each image item to its
				// resolved source.
				if (page.imageUrls == null) {
					page.imageUrls = new Hashtable();
				}
				page.imageUrls.put(item, resolved);
				this.page.add(item);
				lastItem = item;
			} else {
				return false;
			}
			return true;
		}

		if ("br".equals(tag)) {
			if (isStart) {
				pendingBreak = true;
				if (lastItem != null) {
					// If the last item's state is nonzero, an empty text item is added and takes
					// flag 512 in its place.
					if (((Item) lastItem).state != 0) {
						AttributeSet style = AppUtil.styles[139];
						Item br = new TextItem(null, "", style);
						this.page.add(br);
						lastItem = br;
					}
					lastItem.setFlags(lastItem.getFlags() | 512);
				}
			}
			return false;
		}

		if ("nbsp".equals(tag)) {
			if (isStart) {
				int flags = 0;
				if (pendingBreak) {
					flags = 256;
					pendingBreak = false;
				}

				AttributeSet style = AppUtil.styles[139];
				// Adds a single-space text item colored and sized from the current style.
				TextItem text = new TextItem(null, " ", 0, style);
				text.setFlags(flags);

				Slot cur = currentStyle();
				text.setColor3(cur.offset);
				AttributeSet ts = AppUtil.makeStyle(32, cur.capacity, cur.length);
				text.applyStyle(ts);
				this.page.add(text);
				lastItem = text;
			}
			return false;
		}

		return false;
	}

	public final void appendText(String text) {
		int flags = 0;
		int linkFlag = 0;
		if (inLink) {
			linkFlag = 1;
		}

		if (pendingBreak) {
			flags = 256;
			pendingBreak = false;
		}

		AttributeSet style = AppUtil.styles[139];
		TextItem item = new TextItem(null, text, linkFlag, style.copy());
		item.setFlags(flags);

		Slot cur = currentStyle();
		AttributeSet fontStyle = AppUtil.makeStyle(32, cur.capacity, cur.length);
		item.getCurrentItem().font = fontStyle.getFont();

		// A pushed style writes its style bits, size and color under keys -14, -15 and -17 and
		// reapplies the set. The font is cleared so that it is rebuilt from those values.
		if (cur != baseStyle) {
			int underline = cur.capacity;
			if (underlineLinks && inLink) {
				underline = 4;
			}
			item.getCurrentItem().put(-14, new Integer(underline));
			item.getCurrentItem().put(-15, new Integer(cur.length));
			item.getCurrentItem().put(-17, new HexValue(cur.offset, (byte) 0));
			item.getCurrentItem().font = null;
			item.applyStyle(item.getCurrentItem());
		} else if (inLink && underlineLinks) {
			item.applyStyle(AppUtil.makeStyle(32, 4, cur.length));
			item.getCurrentItem().font = item.getFont();
		} else if (underlineLinks) {
			item.applyStyle(item.getCurrentItem().copy());
			item.applyStyle(AppUtil.makeStyle(32, 0, cur.length));
			item.getCurrentItem().font = item.getFont();
		}

		// Link text copies the nested set under key 1 and carries keys -14 and -15 into it. It
		// then gets the Go command, a listener holding the target and an href property.
		if (inLink) {
			AttributeSet ls = (AttributeSet) item.getCurrentItem().getObject(1);
			ls = ls.copy();
			ls.put(-14, item.getCurrentItem().getInteger(-14));
			ls.put(-15, item.getCurrentItem().getInteger(-15));
			ls.font = null;
			item.getCurrentItem().put(1, ls);
			item.applyStyle(item.getCurrentItem());

			String dest = linkTarget;
			item.setCommand(goCommand, false);
			item.setHandler(new MemoryReliefListener(this, dest));
			item.setProperty("href", linkTarget);
		}

		this.page.add(item);
		lastItem = item;
	}

	private void pushStyle(String key) {
		Slot cur = currentStyle();
		Slot entry = new Slot();
		entry.key = key;
		entry.offset = cur.offset;
		entry.length = cur.length;
		// Bit 1 is added to the inherited style bits; only the b tag pushes through here.
		entry.capacity = cur.capacity | 1;
		styleStack.push(entry);
	}

	private void popStyle(String key) {
		if (styleStack.isEmpty()) {
			return;
		}
		// Keys are compared by reference, which matches because push and pop use the same string
		// literals. If the top entry differs, the nearest matching entry below it is removed. With
		// no match, the stack is left unchanged.
		if (((Slot) styleStack.peek()).key == key) {
			styleStack.pop();
			return;
		}
		for (int i = styleStack.size() - 2; i >= 0; i--) {
			if (((Slot) styleStack.elementAt(i)).key == key) {
				styleStack.removeElementAt(i);
				return;
			}
		}
	}

	private Slot currentStyle() {
		return styleStack != null && styleStack.size() > 0 ? (Slot) styleStack.peek() : baseStyle;
	}

	// Resolves an image source against the URL of the given page.
	private static String combineUrl(Component host, String target) {
		// Targets containing a scheme separator are returned unchanged.
		if (target.indexOf("://") != -1) {
			return target;
		}
		if (target.startsWith("/")) {
			return "resource://".regionMatches(true, 0, host.pageUrl, 0, 11)
					? new StringBuffer().append(Component.getRootUrl(host.pageUrl)).append(target.substring(1)).toString()
					: new StringBuffer().append(Component.getRootUrl(host.pageUrl)).append(target).toString();
		}
		String base = host.pageUrl;
		if (base == null) {
			return target;
		}
		int end = base.indexOf('?');
		if (end == -1) {
			end = base.length() - 1;
		}
		int hostStart = base.indexOf("//");
		hostStart += 2;
		int lastSlash = base.lastIndexOf('/', end);
		String dir;
		if ("resource://".regionMatches(true, 0, base, 0, 11)) {
			dir = lastSlash != -1 && lastSlash > hostStart ? base.substring(0, lastSlash) : "resource://";
		} else {
			dir = lastSlash != -1 && lastSlash > hostStart ? base.substring(0, lastSlash) : base;
		}
		return dir.endsWith("/")
				? new StringBuffer().append(dir).append(target).toString()
				: new StringBuffer().append(dir).append("/").append(target).toString();
	}

	public final void attach(Component host) {
		page = (OptionsScreen) host;
		inLink = false;
		styleStack = new Stack();
		// The base style has color 0, size 8 and no style bits, and is used whenever the stack is
		// empty.
		baseStyle = new Slot();
		baseStyle.offset = 0;
		baseStyle.length = 8;
		baseStyle.capacity = 0;

		// icon and hr are registered too, but handleTag has no branch for them, so they return
		// false and add nothing.
		host.registerTag("a", this);
		host.registerTag("span", this);
		host.registerTag("img", this);
		host.registerTag("icon", this);
		host.registerTag("br", this);
		host.registerTag("hr", this);
		host.registerTag("nbsp", this);
		host.registerTag("font", this);
		host.registerTag("b", this);
	}

	private static SizeSpec parseLength(String raw) {
		if (raw == null) {
			return null;
		}

		String val = raw.trim();
		boolean isPercent = false;
		// A trailing % sets the percent flag, so "50%" gives 50 as a percentage and "120" gives
		// 120 without it; text that is not a number yields null.
		if (val.endsWith("%")) {
			isPercent = true;
			val = val.substring(0, val.length() - 1);
		}

		int num;
		try {
			num = Integer.parseInt(val);
		} catch (Exception e) {
			return null;
		}

		return new SizeSpec(num, isPercent);
	}

	public static void reset() {
		System.gc();
	}

	/**
	 * Opens a link of the page: the target is resolved against the page's address and loaded
	 * into the page.
	 */
	final void openLink(String target) {
		if (page != null) {
			page.load(combineUrl(page, target));
		}
	}
}
