/*
 * Puts a suggestion list under a text field, or above it in "choice" mode, and fills it from a
 * stored array of URLs that match what the user has typed. setUrls builds one CheckboxItem per URL
 * into items and the list container. refreshSuggestions and the menu-key branch of handlePress
 * refill the list with matching rows, or with domain suffixes when the text ends in a dot. Two
 * flags drive everything: expanded means the list is shown, and active means key and pointer input
 * goes to the list rather than the field. Picking a row writes its text into the field, collapses
 * the list and returns input to the field. setMode must set mode before layout, setUrls or input
 * handling run, since they all call mode.equals.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Typing, caret and text storage are left to TextInput; in layoutContent, update, paint and
 * releaseFocus this class calls the superclass first and then handles the list.
 */
public final class UrlSuggestPanel extends TextInput {
	
	/**
	 * Set to true in the constructor and final, so refreshSuggestions clears the list before each
	 * refill and releaseFocus skips copying the first suggestion into the field.
	 */
	private final boolean replaceOnRefresh;
	private final Container list;

	/**
	 * The array last passed to setUrls; while it is null, the menu-key branch of handlePress
	 * passes the key to TextInput instead of opening the list.
	 */
	private String[] sourceUrls = null;
	private boolean defaultVisible = true;
	/**
	 * True while the list receives input; only setActive writes it, and it also swaps the field
	 * style and the screen's commands.
	 */
	public boolean active;
	/**
	 * Assigned only near the end of setExpanded, after that method's checks may have forced it to
	 * false.
	 */
	public boolean expanded;

	// 奇偶行选项的风格
	private AttributeSet normalStyle = AppUtil.styles[170];
	/**
	 * applyItemStyles gives odd rows (1, 3, ...) this style and even rows normalStyle.
	 */
	private AttributeSet highlightStyle = AppUtil.styles[172];
	
	// a flag indicates whether the suggest list has been already updated
	public boolean updated = false;
	/**
	 * The same array as sourceUrls once setUrls has run; refreshSuggestions does nothing further
	 * while it is null.
	 */
	private String[] urls;

	/**
	 * Rows currently offered; update and paint skip the list while it is zero or less, and it is
	 * reset to 0 whenever a row is picked or focus leaves.
	 */
	private int itemCount;
	/**
	 * Rows built by setUrls, where index i is the row for urls[i], so filtering adds the same Item
	 * objects again instead of creating new ones.
	 */
	private Item[] items;

	/**
	 * The style returned by super.requestFocus, applied by setActive(true); previousCommands is
	 * the style the field had at that moment and is restored by setActive(false).
	 */
	private AttributeSet wrappedCommands;
	private AttributeSet previousCommands;

	private String savedText;
	/**
	 * How far setExpanded scrolled the parent container to make room for the list; collapsing
	 * scrolls back by this amount and resets it to 0.
	 */
	private int pendingShift;
	/**
	 * Created on the first applyStyle and drawn across the screen below its content by
	 * paintContent, in non-choice mode only.
	 */
	private ItemPainter selectionPainter;
	
	/**
	 * the mode of UrlSuggestPanel: "choice" shows a drop-down choice list, otherwise a normal suggest list
	 */
	private String mode;
	
	public boolean titleMode = false;
	
	/**
	 * The fade runs from a key press on the active list until 2000 ms pass since lastTouchTime or
	 * fadeCounter falls below 0; fadeCounter is the current alpha and drops by 10 on each update
	 * call.
	 */
	private boolean fadeActive = false;
	/**
	 * Starting alpha of the fade; only a value in 0..254 uses fadeBuffer, otherwise paintFadeBar
	 * fills a plain rectangle. From 150, fifteen update calls bring the counter to 0 and the
	 * sixteenth ends the fade.
	 */
	private int fadeLevel = 150;
	private int fadeCounter;
	private long lastTouchTime;
	private int fadeColor;
	/**
	 * ARGB pixels of the fade bar, four per bar row because the bar is 4 pixels wide.
	 */
	private int[] fadeBuffer;

	private String[] domainSuffixes = {"com", "cn", "com.cn", "org", "net", "cc"};
	/**
	 * Added to the font height to give one row's height in layoutContent, getListHeight and
	 * paintFadeBar.
	 */
	private int rowGap = 3;
	// viewHeight is modified when layouting
	private int viewHeight = 0;
	
	/**
	 * Shared by every panel; setUrls attaches it to each row in choice mode.
	 */
	public static MenuCommand selectCommand = new MenuCommand("Select", 4, -1);

	// 记录点击遍历拖划时是否应该忽略选择近拖划起始位置的选项的标志
	private boolean suppressSelect;
	// indicate whether the input panel is enabled
	public boolean enabled = true;

	/**
	 * Filled once by handlePress, which then sets pixelRowReady so the probe image is not drawn
	 * again.
	 */
	private int[] pixelRow;
	private boolean fadeEnabled = true;

	private boolean pixelRowReady = false;

	/**
	 * The value chosen in choice mode; getSelectedIndex looks it up in sourceUrls.
	 */
	private String currentText = "";

	public final Container getList() {
		return list;
	}

	/**
	 * The list starts with this panel as its parent until setMode("choice") detaches it. Only the
	 * first character of separator is used, and a null or empty separator leaves separatorChar as
	 * the superclass set it.
	 */
	public UrlSuggestPanel(String title, String text, int maxSize,
			int constraints, String separator, AttributeSet style) {
		super(title, text, maxSize, constraints, style);
		replaceOnRefresh = true;

		lastTouchTime = 1;
		list = new Container(false);
		list.autoScroll = true;
		list.parent = this;
		if (separator != null && separator.length() > 0) {
			separatorChar = separator.charAt(0);
		}
	}

	protected final void layoutContent(int w, int h, int x) {
		super.layoutContent(w, h, x);

		// 每个选项的高度 + 间隔
		int rowHeight = normalStyle.getFont().getHeight() + rowGap;

		// Choice mode allows half the space above the field (getVisibleHeight returns
		// getAbsoluteY), rounded down to whole rows: with font 14 and gap 3 a row is 17, and a
		// field at y 200 gives 200 / 2 / 17 = 5 rows, so viewHeight is 85.
		if (mode.equals("choice")) {
			int maxShownCount = getVisibleHeight() / 2 / rowHeight;
			viewHeight = rowHeight * maxShownCount;
		} else {
			// Otherwise the space runs from the field's bottom to the soft keys, again rounded
			// down to whole rows.
			int maxShownCount = (getScreen().getDisplayHeight() - getAbsoluteY() - height - getScreen().softKeyHeight)
					/ rowHeight;
			viewHeight = rowHeight * maxShownCount;
			// It is cut to the list's frame, though (UrlSearchScreen caps the list's height): the
			// rows scroll within the frame.
			viewHeight = Math.min(viewHeight, list.computeHeight(w, h, x));
		}

		list.setViewportHeight(viewHeight);

		AttributeSet listStyle = list.getStyle();
		if (mode.equals("choice")) {
			int cutNum = list.getItemCount();

			// A short list is not padded: with 3 rows of 17 and viewHeight 85, shownHeight is 51.
			int shownHeight = (viewHeight > rowHeight * cutNum ? rowHeight * cutNum : viewHeight);

			// Choice mode stores minus the field height and the shown rows, plus marginBottom,
			// under key 336 of the list's style; with height 20, 51 shown and margin 2 that is
			// -69. Non-choice mode stores 0.
			listStyle.put(336, new SizeSpec(-height
					- shownHeight + marginBottom, false));
		} else {
			listStyle.put(336, new SizeSpec(0, false));
		}
		list.applyStyle(listStyle);
		list.layout(w, h, x);
	}

	/**
	 * A null array empties the rows and collapses the panel but keeps the previous urls and
	 * sourceUrls. Any other array rebuilds every row, so rows built earlier are dropped.
	 */
	public final void setUrls(String[] urls) {
		list.clear();
		// 还没有初始化
		if (urls == null) {
			items = new Item[0];
			// 不选择
			setExpanded(false);
			return;
		}
		
		this.urls = urls;

		items = new Item[urls.length];
		Item item;
		String s;
		for (int i = 0; i < urls.length; i++) {
			s = urls[i];
			if (s.startsWith("http://")) {
				s = s.substring(7);
			}
			item = new CheckboxItem(s, null, 3, normalStyle);
			items[i] = item;
			if (mode.equals("choice")) {
				item.setCommand(selectCommand, true);
			}
			list.add(item);
		}
		applyItemStyles();
		sourceUrls = urls;
	}

	/**
	 * Losing focus empties and collapses the list and clears updated, so the next plain key typed
	 * after focus returns refreshes the suggestions again.
	 */
	public final void releaseFocus(AttributeSet state) {
		super.releaseFocus(state);
		if (!replaceOnRefresh && itemCount > 0 && list.getItemCount() > 0) {
			Item item = list.getItem(0);
			if (item instanceof TextItem) {
				setInputText(((TextItem) item).getText());
			} else {
				setInputText(item.toString());
			}
		}

		itemCount = 0;

		// -1 sets every bit of dirtyFlags.
		BaseScreen.dirtyFlags = -1;
		list.clear();
		setExpanded(false);
		updated = false;
	}

	/**
	 * Only a shown, active, enabled list with rows is updated or fades.
	 */
	public final void update(long time, Bounds rect) {
		super.update(time, rect);
		if (hidden || itemCount <= 0 || !enabled || !expanded
				|| !active) {
			return;
		}

		list.update(time, rect);

		if (fadeActive) {
			// time is compared with lastTouchTime, which handlePress takes from
			// System.currentTimeMillis; once 2000 ms have passed the fade stops without a further
			// alpha step.
			long timeLeft = 2000 - time + lastTouchTime;
			if (timeLeft <= 0) {
				fadeActive = false;
			} else {
				if (!fadeEnabled) {
					return;
				}
				fadeCounter -= 10;
				if (fadeCounter < 0) {
					fadeCounter = 0;
					fadeActive = false;
				} else {
					// The alpha goes in the top byte and fadeColor's RGB in the rest; a counter of
					// 100 gives a top byte of 0x64.
					int fc = ((fadeCounter) << 24) & 0xFF000000;
					fc |= (fadeColor) & 0xFFFFFF;
					if (fadeBuffer != null) {
						for (int i = 0; i < fadeBuffer.length; i++) {
							fadeBuffer[i] = fc;
						}
					}
				}
			}
			// Repaint is requested on every tick while the fade runs, including the tick that ends
			// it, but not when fadeEnabled is false.
			BaseScreen.requestRepaint();
		}
	}

	public final AttributeSet requestFocus(AttributeSet targetStyle, int direction) {
		wrappedCommands = super.requestFocus(targetStyle, direction);
		previousCommands = style;

		return wrappedCommands;
	}

	// 按键时被调用
	public final boolean handlePress(int keyCode, int type) {
		
		// Each key on the active list restarts the fade at fadeLevel and refills fadeBuffer; any
		// exception during this setup is caught so the key is still handled below.
		if (enabled && expanded && active) {
			try{
				lastTouchTime = System.currentTimeMillis();
				fadeActive = true;
			
				if (fadeLevel < 255 && fadeLevel >= 0) {
					fadeCounter = fadeLevel;
					int fc = ((fadeLevel) << 24) & 0xFF000000;
					
					if (!pixelRowReady){
						
						// fadeColor is read back from a 0x333333 line drawn into a 1x4 image, so
						// it holds the colour as the device stores it.
						Image tempImage = Image.createImage(1, 4);
						Graphics g = tempImage.getGraphics();
						g.setColor(0x333333);
						g.drawLine(0, 0, 0, 3);
						
						pixelRow = new int[4];
						tempImage.getRGB(pixelRow, 0, 1, 0, 0, 1, 4);
						fadeColor = pixelRow[0];
						
						
						pixelRowReady = true;
					}
					fc |= (fadeColor) & 0xFFFFFF;
					// Bar height is viewHeight squared over the content height, using the first
					// row's height for every row: 85 * 85 / 170 gives 42 rows, so the buffer needs
					// 168 ints. When the content fits, byteH stays 0.
					int h = 0;
					int byteH = 0;
					Item item = list.getItems()[0];
					int contentHeight = list.getItemCount() * item.height;
					if (contentHeight > viewHeight) {
						h = viewHeight * viewHeight / contentHeight;
						byteH = h;
					}

					// The buffer only grows; a shorter bar reuses the larger array.
					if (fadeBuffer == null || fadeBuffer.length / 4  < byteH) {
						fadeBuffer = new int[byteH << 2];
					}
					
					for (int i = 0; i < fadeBuffer.length; i++) {
						fadeBuffer[i] = fc;
					}
					
				}
			}catch (Exception e) {
			}
		}

		// Under an input lock, and in choice mode while the list is active, keys whose type is not
		// 1, 6 or 8 are consumed without effect.
		boolean rv = false;

		// 没有处理选择列表
		if (AppUtil.inputLocked || (mode.equals("choice") && active
				&& (!(type == 1)
				&& !(type == 6) && !(type == 8)))) {
			return true;
		}

		// Decided before the list sees the key, because the branches below treat menu keys
		// differently in and out of the list.
		boolean isMenuKey = BaseScreen.isMenuKeyCode(keyCode, type);
		// the situation of keyPressed in list
		if (active
				&& (type == 1
						|| type == 6
						|| type == 8)) {
			
			// 标记此时弹出窗口重要场景
			getHostScreen().setPopupShown(true);
			// The list gets the key first; if it takes it, for example by moving focus, the
			// options menu is rebuilt on BrowserPage2 and nothing else happens.
			if (list.handlePress(keyCode, type)) {
				if (getScreen() instanceof BrowserPage2) {
					((BrowserPage2) getScreen()).createOptionsMenu();
				}
				BaseScreen.requestRepaint();
				return true;
			}

			// In choice mode, types 1 and 6 that the list did not take stop here, so only type 8
			// reaches the code below.
			if ((type == 1
					|| type == 6)
					&& mode.equals("choice")) {
				return true;
			}

			if (isMenuKey) {
				// 获取焦点的项，有些输入框为null
				Item selectedItem = list.focusedItem;
				// The focused row is cast to CheckboxItem before the null check below.
				if (mode.equals("choice")) {
					currentText = ((CheckboxItem) selectedItem)
							.getText();
				}
				// 有些输入框为null
				if (selectedItem == null && list.getItemCount() > 0) {
					list.setSelectedIndex(0);
					selectedItem = list.getItem(0);
				}

				// 激活选中项
				selectedItem.press();

				// In title mode the field gets the row's "title" attribute, the bare text, rather
				// than its "Search for" label.
				if (titleMode) {
					setInputText((String) ((CheckboxItem) list.focusedItem)
							.getAttribute("title"));
				} else {
					String curText = getInputText();
					// 当最后一个字符为“.”则在点之后拼接获得选择结果
					if (curText.endsWith(".") && !curText.equals("www.") && !curText.equals("wap.") && curText.length() > 1) {
						setText(curText + ((CheckboxItem) list.focusedItem).getText());
					} else {
						setInputText(((CheckboxItem) list.focusedItem).getText());
					}

				}
				
				// The caret moves to the end and the final text is passed to writeText.
				String curText = getText();
				if (curText != null) {
					setCaretPos(curText.length());
					writeText(curText);
				}
				
				// After a pick the rows are forgotten and the list is collapsed and deactivated,
				// so the next key goes to the field.
				pendingChar = '|';
				itemCount = 0;

				BaseScreen.dirtyFlags = -1;
				setExpanded(false);
				setActive(false, 0);
				
				// 标记此时选中列表，弹出窗口被触发
				BaseScreen screen = getHostScreen();
				// remember the search mode of a browser screen
				if(screen instanceof BrowserPage2){
					// On a browser page the page's current search mode is kept in AppUtil before
					// the popup flag is cleared.
					AppUtil.lastSearchMode = ((BrowserPage2)screen).searchMode;
					screen.setPopupShown(false);
				}
				getHostScreen().setPopupShown(false);
			} else {
				// A non-menu key the list did not take hands input back to the field while the
				// list stays shown.
				setActive(false, 0);
			}

			invalidateLayout();
			BaseScreen.requestRepaint();
			return true;
			
		} else {
			// This holds for any type-6 key other than '8', whatever itemCount is. If the list is
			// shown, a pending character is inserted first and the list is activated at row 0;
			// otherwise the key is reported as not handled.
			if (type == 6 && keyCode != '8' && itemCount > 0
					|| type == 6 && keyCode != '8') {
				if (expanded) {
					if (pendingChar != emptyChar) {
						insertPendingChar();
					}
					setActive(true, 0);
					
					invalidateLayout();
					BaseScreen.requestRepaint();
					
					rv = true;
				} else {
					invalidateLayout();
					BaseScreen.requestRepaint();
					
					rv = false;
				}
			}
			// the situation of keyPressed outside suggest List
			else if (isMenuKey) {
				// Menu key while the list is shown but inactive: rows are dropped here, and the
				// matching release in handleCommand toggles expanded, which collapses it.
				if (expanded) {
					press();

					itemCount = 0;
					BaseScreen.dirtyFlags = -1;
					
					invalidateLayout();
					BaseScreen.requestRepaint();
					
					rv = true;
				} else {
					
					// 参照列表为空，则调用text input的handleKeyPress方法
					if(sourceUrls == null){
						// With no URLs set the panel behaves as a plain TextInput.
						invalidateLayout();
						BaseScreen.requestRepaint();
						
						return super.handlePress(keyCode, type);
					}
					
					// Menu key while collapsed: the list is filled here, and the release in
					// handleCommand then toggles expanded to show it.
					press();
					list.clear();

					String curText = getInputText();
					if (curText == null) {
						curText = "";
					}

					// Empty text, or choice mode, lists every URL.
					if (curText == null || curText.length() <= 0 || mode.equals("choice")) {
						for (int i = 0; i < sourceUrls.length; i++) {
							Item item = items[i];
							if (item == null) {
								item = new CheckboxItem(sourceUrls[i], null, 3, normalStyle);
							}
							list.add(item);
						}
					} else {
						curText = curText.toLowerCase();
						
						//当输入的最后一个字符为“.”，则弹出域后缀
						if(curText.endsWith(".") && !curText.equals("www.") && !curText.equals("wap.") && !titleMode && curText.length() > 1){
							// A text ending in a dot lists the domain suffixes instead, built as
							// new rows on each call.
							list.clear();
							for (int i = 0; i < domainSuffixes.length; i++) {
								String s = (domainSuffixes[i]).trim();
								Item item = new CheckboxItem(s, null, 3,
										normalStyle);
								list.add(item);
							}
						}else{
							String s;
							for (int i = 0; i < urls.length; i++) {
								s = (urls[i]).trim();
								if (s.startsWith("http://")) {
									s = s.substring(7);
								}
								if (matchesPrefix(curText, s)) {
									Item item = items[i];
									list.add(item);
								}
							}
						}
					}

					applyItemStyles();

					// 尽管弹出了列表但是没有选项
					if (itemCount != list.getItemCount()) {
						BaseScreen.dirtyFlags = -1;
					}

					// Any change in the row count first sets every dirtyFlags bit.
					itemCount = list.getItemCount();
					
					invalidateLayout();
					BaseScreen.requestRepaint();

					rv = true;
				}
				
			} else {
				// Other keys edit the text. refreshSuggestions sets updated, so this path
				// refreshes at most once until releaseFocus clears it; a '#' key does not trigger
				// it.
				rv = super.handlePress(keyCode, type);
				
				if (!updated && !(keyCode == '#')) {
					refreshSuggestions();
				}
				
				invalidateLayout();
				BaseScreen.requestRepaint();
			}
		}
		
		return rv;
	}

	/**
	 * Release counterpart of handlePress, with the same lock check and the same split between keys
	 * for the list and keys for the field.
	 */
	public final boolean handleCommand(int keyCode, int type) {
		boolean rv = false;
		// 没有处理选择列表
		if (AppUtil.inputLocked || (mode.equals("choice") && active
				&& (!(type == 1)
				&& !(type == 6) && !(type == 8)))) {
			return true;
		}
		boolean isMenuKey = BaseScreen.isMenuKeyCode(keyCode, type);

		// the situation of keyReleased in suggest List
		if (active
				&& (type == 1
						|| type == 6
						|| type == 8)) {
			if (isMenuKey) {
				release();
				
				if (getScreen() instanceof BrowserPage2) {
					((BrowserPage2) getScreen()).createOptionsMenu();
				}

				invalidateLayout();
				BaseScreen.requestRepaint();

				rv = true;
			} else {
				// When the list reports a focus position (-9999 means none), the panel's focus
				// point moves to it, converted from list coordinates by adding the list's x and y.
				if (list.handleCommand(keyCode, type)
						&& list.focusX != -9999) {
					focusX = list.x + list.focusX;
					focusY = list.y + list.focusY;
				}

				if (getScreen() instanceof BrowserPage2) {
					((BrowserPage2) getScreen()).createOptionsMenu();
				}

				invalidateLayout();
				BaseScreen.requestRepaint();

				rv = true;
			}
			// the situation of keyReleased outside suggest List
		} else {
			// Menu release outside the list toggles expanded, which completes the open or close
			// begun in handlePress.
			if (isMenuKey) {
				release();
				
				setExpanded(!expanded);
				if (getScreen() instanceof BrowserPage2) {
					((BrowserPage2) getScreen()).createOptionsMenu();
				}

				invalidateLayout();
				BaseScreen.requestRepaint();
				
				rv = true;
			} else {
				if (getScreen() instanceof BrowserPage2) {
					((BrowserPage2) getScreen()).createOptionsMenu();
				}

				invalidateLayout();
				BaseScreen.requestRepaint();
				
				rv = super.handleCommand(keyCode, type);
			}
		}
		
		return rv;
	}

	/**
	 * In choice mode the pointer event is always reported as handled; otherwise the field gets it
	 * first and the list only if the field declines.
	 */
	public final boolean pointerPressed(int x, int y) {
		if (mode.equals("choice")) {
			if (active) {
				if (expanded) {
					// The list is drawn above the field, so y is moved down by the list's height
					// to reach list coordinates.
					x -= this.x;
					int listHeight = getListHeight();
					y += listHeight;
					
					list.pointerPressed(x, y);
				}
			} else {
				// While collapsed, a tap outside the field's height is ignored; otherwise every
				// URL is listed, ready to be shown on release.
				if (!expanded && (y < 0 || y > height)) {
					return false;
				}
				press();
				
				list.clear();

				for (int i = 0; i < sourceUrls.length; i++) {
					Item item = items[i];
					if (item == null) {
						item = new CheckboxItem(sourceUrls[i], null, 3, normalStyle);
					}
					list.add(item);
				}

				applyItemStyles();

				itemCount = list.getItemCount();
			}

			invalidateLayout();
			BaseScreen.requestRepaint();
		}

		boolean rv = mode.equals("choice")
				|| super.pointerPressed(x, y);

		// In non-choice mode y is made relative to the list's top, and a hit on a row activates
		// the list at that row.
		if (!rv && expanded) {
			rv = list.pointerPressed(x - this.x, y
					- (list.y + (height - 10) + marginTop));
			if (rv && !active) {
				setActive(true, list.selectedIndex);
			}
		}

		return rv;
	}

	/**
	 * Same row count as choice layout, capped by the rows present: 5 rows allowed but 3 present
	 * gives 3 * 17 = 51.
	 */
	private int getListHeight() {
		// 每个选项的高度 + 间隔
		int rowHeight = normalStyle.getFont().getHeight() + rowGap;
		int maxShownCount = getVisibleHeight() / 2 / rowHeight;
		int cutNum = list.getItemCount() > maxShownCount ? maxShownCount : list.getItemCount();
		return rowHeight * cutNum;
	}

	public final boolean pointerDragged(int x, int y) {
		int ly;
		int lx = x - this.x;

		// While a choice list is collapsed, drags are consumed with no effect; while it is shown,
		// suppressSelect stops the next release from picking a row.
		if (mode.equals("choice")) { // choice的处理
			if (!expanded) {
				return true;
			}
			// 防止触发选择弹出列表
			suppressSelect = true;
			ly = y + getListHeight();
		} else { // 非choice的处理
			ly = y - (list.y + (height - 10) + marginTop);
		}

		// The list gets the drag first and the field only when the list declines.
		boolean rv = list.pointerDragged(lx, ly);

		if (!rv) {
			rv = super.pointerDragged(x, y);
		}

		return rv;
	}

	public final boolean pointerReleased(int x, int y) {
		boolean rv = false;
		int ly;

		// A release that ends a drag only clears the flag.
		if (mode.equals("choice")) { // choice的处理
			if (suppressSelect) {
				// 遍历拖划时已经处理了,忽略
				suppressSelect = false;
				return true;
			}

			if (active && expanded) { // 当前下拉选择列表已经展开,响应点击选项
				// 获取焦点的项，有些输入框为null
				Item selectedItem = list.focusedItem;
				currentText = (selectedItem != null ? ((CheckboxItem)selectedItem).getText() : currentText);
				// 有些输入框为null
				if (selectedItem == null && list.getItemCount() > 0) {
					list.setSelectedIndex(0);
					selectedItem = list.getItem(0);
				}
			
				// 激活选中项
				selectedItem.press();
				
				String curText = getInputText();
			
				// 当最后一个字符为“.”则在点之后拼接获得选择结果
				if (curText != null && curText.lastIndexOf('.') != -1 && curText.lastIndexOf('.') == curText.length() - 1) {
					setText(curText + ((CheckboxItem)selectedItem).getText());
				} else if (titleMode) {
					setText((String) selectedItem
							.getProperty("title"));
				} else {
					setText(((CheckboxItem)selectedItem).getText());
				}

				curText = getText();
				if (curText != null) {
					setCaretPos(curText.length());
					writeText(curText);
				}
				
				pendingChar = '|';
				itemCount = 0;
				setExpanded(false);
				setActive(false, 0);

				rv = true;
			} else { // 响应非input区本身的点击
				release();
				
				setExpanded(!expanded);
				if (getScreen() instanceof BrowserPage2) {
					((BrowserPage2) getScreen()).createOptionsMenu();
				}

				invalidateLayout();
				BaseScreen.requestRepaint();

				rv = true;
			}
		}

		// 不是choice mode的话进一步的操作
		if (!mode.equals("choice")) {
			// Outside choice mode the field handles the release first.
			rv = super.pointerReleased(x, y);
		}
		
		// If the list does not take the release but has a focused row, the list is activated on it
		// and a type-8 press and release with key code 0 are sent.
		if (!rv && expanded) {
			ly = y - (list.y + (height - 10) + marginTop);
			rv = list.pointerReleased(x - this.x, ly);

			if (!rv && list.focusedItem != null) {
				setActive(true, list.selectedIndex);

				// confirm the focused suggestion with a key press and release
				handleKeyPress(0, 8);
				handleKeyRelease(0, 8);

				rv = true;
			}
		}
		
		return rv;
	}

	/**
	 * The flag is ignored; closing only deactivates the list.
	 */
	public final void close(boolean flag) {
		setActive(false, 0);
	}

	/**
	 * index is clamped to the rows: 7 with 5 rows becomes 4, and -2 becomes 0.
	 */
	private void setActive(boolean active, int index) {
		if (index >= list.getItemCount()) {
			index = list.getItemCount() - 1;
		} else if (index < 0) {
			index = 0;
		}

		// Activating removes the host screen's items for this panel, detaches its commands (the
		// host must be a BrowserMenu), selects the row, applies wrappedCommands and gives the row
		// its focus style.
		if (active) {
			if (getHostScreen() != null) {
				getHostScreen().clearItems(this);
				((BrowserMenu) getHostScreen())
						.detachCommands();
			}

			list.setSelectedIndex(index);

			setStyle(wrappedCommands);

			Item item = list.getItem(index);
			if (item != null) {
				item.applyStyle(item.focusStyle);
			}
		} else {
			// Only choice mode reattaches the screen commands here.
			if (mode.equals("choice")) {
				((BrowserMenu) getHostScreen()).attachCommands();
			}
			// -9999 marks that there is no list focus point; handleCommand uses the same value.
			focusX = -9999;
			setStyle(previousCommands);

			setIndicatorVisible(defaultVisible);
			cursorHidden = true;

			// The list scrolls back to the top, and dismissList runs only on a real change from
			// active to inactive.
			list.scrollTo(0, false);
			if (this.active) {
				dismissList();
			}
		}

		// Bit 0x40 of dirtyFlags is set only when the active state actually changes.
		if (this.active != active) {
			BaseScreen.dirtyFlags |= 0x40;
		}

		this.active = active;
	}

	// 展开或收起建议列表，expand表示是否展开
	public final void setExpanded(boolean expand) {
		// Expansion is refused unless SettingsScreen.keepAlive or titleMode is set, and, below,
		// when the list has no rows.
		if (!(SettingsScreen.keepAlive || titleMode)) {
			expand = false;
		}

		// Row selection is cleared on every call, both when expanding and when collapsing.
		list.setSelectedIndex(-1);
		// 要展开列表的话,在适应宽度布局时要控制控件的位置
		if (expand) {
			applyItemStyles();
			if (list.getItemCount() == 0) {
				expand = false;
			} else {
				if (parent instanceof Container) {
					Container parentList = (Container) parent;

					// 可能需要滚动父列表以使建议列表不越过底边显示
					if (parentList.getViewportHeight() > 0 && !mode.equals("choice")) {
						// crossed is how far the list would reach below the parent's viewport:
						// viewport 300, y 200, offset 0 and estimated height 180 give 180 - 100 =
						// 80, so the parent scrolls to -80 and pendingShift is 80.
						int childWidth = width;
						int listHeight = list.computeHeight(childWidth, childWidth, remainingHeight);

						int estimatedHeight = marginTop + height + paddingTop + listHeight;

						int offset = parentList.getScrollOffset();
						int crossed = estimatedHeight
								- (parentList.getViewportHeight() - (y + offset));

						if (crossed > 0) {
							pendingShift = Math.min(y + offset, crossed);
							parentList.scrollTo(offset - pendingShift, true);

							// The list's own viewport is then limited to the parent viewport minus
							// the field's height.
							int cy = Math.max(height, marginTop
									+ height + paddingTop);
							list.setViewportHeight(parentList
									.getViewportHeight()
									- cy);
						} else {
							pendingShift = 0;
						}
					}
				}
			}
		} else {
			// Collapsing deactivates the list, drops its rows and undoes any parent scroll made
			// when it opened.
			if (active) {
				setActive(false, 0);
			}

			list.clear();

			if (pendingShift != 0 && parent instanceof Container) {
				Container parentList = (Container) parent;
				parentList.scrollTo(parentList.getScrollOffset() + pendingShift, true);
				pendingShift = 0;
			}
		}

		expanded = expand;
		
		// A choice list that opens with rows starts active on its first row.
		if (mode.equals("choice") && expand
				&& list.getItemCount() > 0) {
			setActive(true, 0);
		}
	}

	public final void paint(int x, int y, int vw, int vh, ScaledGraphics g) {
		super.paint(x, y, vw, vh, g);
		try{if (hidden || !expanded || itemCount <= 0) {
			return;
		}
		
		// The list starts just below the field's content; in choice mode its clip instead spans
		// viewHeight pixels ending 5 above y.
		int listOffset = height - paddingBottom - marginBottom - paddingTop;
		int listStart = y + listOffset;

		// 保存到栈
		int tempClipX = g.getClipX();
		int tempClipY = g.getClipY();
		int tempClipH = g.getClipHeight();
		int tempClipW = g.getClipWidth();

		int lh = viewHeight;

		if (mode.equals("choice")) {
			g.setClip(x - 5, listStart - listOffset - lh - 5, vh,
					lh);
		} else {
			g.setClip(x - 5, listStart, vh, lh);
		}
		
		// The list is painted under the clip set above, and the clip saved earlier is restored
		// afterwards.
		list.paint(x, listStart, vw, vh, g);

		// The fade bar is drawn only while the list is enabled, shown and active.
		if (enabled && expanded && active) {
			if(mode.equals("choice")){
				paintFadeBar(x,  listStart - listOffset - lh - 5, g);
			}else{
				paintFadeBar(x,  listStart,  g);
			}
		}

		// 恢复原来clip
		g.setClip(tempClipX, tempClipY, tempClipW,
				tempClipH);
		}catch(Exception e){
		}
	}

	/**
	 * Draws the bar at the list's right edge, 4 pixels wide, only while fadeActive.
	 */
	private void paintFadeBar(int x, int y, ScaledGraphics g) {
		// 绘制fade条
		if (fadeActive) {
			int i = normalStyle.getFont().getHeight()
					+ rowGap;
			int h = list.getItemCount() * i;
			boolean sbflag = (h > viewHeight);

			int x0, y0, w, h0;

			// When rows overflow, the bar is placed and sized like a scroll thumb: viewHeight 85,
			// content 170 and scrollOffset -34 give y0 = y + 17 and h0 = 42.
			if (sbflag) {
				y0 = y + (viewHeight * -list.scrollOffset / h);
				h0 = viewHeight * viewHeight / h;
			} else {
				y0 = y;
				h0 = viewHeight;
			}

			x0 = x + ((Container) (list)).viewWidth - 1;
			w = 4;
			
			if(fadeLevel < 255 && fadeLevel >= 0){
				if (sbflag && fadeBuffer != null && fadeBuffer.length > 0) {
					// (h0 - 1 << 2) is (h0 - 1) * 4 because shift binds looser than minus; with h0
					// 42 and a 168-int buffer, 164 / 168 + 1 gives 1 draw.
					int byteH = (h0 - 1 << 2) / fadeBuffer.length + 1;

					for (int j = 0; j < byteH; j++) {
						g.drawRGBPixels(fadeBuffer, 0, 4, x0 - w, y0 + j * (fadeBuffer.length / 4), w, h0, true);
					}
					
				}
			}else{
				// Without a usable fadeLevel, a solid 0x333333 bar is filled, and only when the
				// rows overflow.
				g.setColor2(0x333333);
				if (sbflag) {
					g.fillRect(x0 - w + 1 - 1, y0, w, h0);
				}
			}
		}
	}

	protected final void paintContent(int x, int y, int w, int h, ScaledGraphics g) {
		
		// render the selection painter
		if (selectionPainter != null && !mode.equals("choice")) {
			// The painter covers the full width below the screen content; on BrowserPage2 it draws
			// only during key repeat when bit 0x800000 is set, and clearing the bit limits it to
			// once per setting.
			int menuWidth_ = getScreen().width;
			int startY = getScreen().getContentHeight();
			if (getHostScreen() instanceof BrowserPage2) {
				if (BaseScreen.keyRepeat && (BaseScreen.dirtyFlags & 0x800000) != 0) {
					BaseScreen.dirtyFlags &= ~0x800000;
					selectionPainter.draw(0, startY, menuWidth_, getScreen().layoutHeight
							- startY, g);
				}
			} else {
				selectionPainter.draw(0, startY, menuWidth_, getScreen().layoutHeight - startY, g);
			}
		}
		
		super.paintContent(x, y, w, h, g);

		if (mode.equals("choice")) {
			// 黑色
			g.setColor2(0x000000);
			// 绘制一个倒三角形
			g.drawLine(w - 15, y + h / 2, w - 10, y + h / 2);
			g.drawLine(w - 14, y + h / 2 + 1, w - 11, y + h / 2 + 1);
			g.drawLine(w - 13, y + h / 2 + 2, w - 12, y + h / 2 + 2);
		}
	}

	public final void refreshSuggestions() {
		// a flag indicates whether the suggest list has been already updated
		if (!updated) {
			// Setting updated stops the plain-key path in handlePress from calling this again
			// until releaseFocus.
			updated = true;
		}
		
		BaseScreen screen = getHostScreen();

		// A host screen with a screenListener gets refreshScreen instead, and no filtering is done
		// here.
		if (screen != null && screen.screenListener != null) {
			super.refreshScreen();
			return;
		}
		if (screen instanceof BrowserPage2) {
			((BrowserPage2) screen).createOptionsMenu();
		}

		if (urls == null) {
			return;
		}
		
		// A shown but inactive list with a hidden cursor loses its row selection.
		if (expanded && cursorHidden && !active) {
			list.setSelectedIndex(-1);
		}

		String curText = getInputText();
		if (curText == null) {
			curText = "";
		}

		if (curText != null) {

			// 文本输入框中实际是填写的实际内容全部小写
			curText = curText.toLowerCase();

			// 1:手动清空原有的数据，只显示本次查询到的符合要求的数据
			// 2:本次查询到的项添加到中，整理全部列表
			if (replaceOnRefresh) {
				// The list is cleared so that only this call's matches remain.
				list.clear();
			}

			int count = 0;
			String s;
			//当输入的最后一个字符为“.”，则弹出域后缀
			if(curText.endsWith(".") && !curText.equals("www.") && !curText.equals("wap.") && !titleMode && curText.length() > 1){
				// The same dot rule as handlePress lists the domain suffixes, except in title
				// mode.
				list.clear();
				for (int i = 0; i < domainSuffixes.length; i++) {
					s = (domainSuffixes[i]).trim();
					Item item = new CheckboxItem(s, null, 3, normalStyle);
					list.add(item);
					count++;
				}
			}else{
				for (int i = 0; i < urls.length; i++) {
					s = (urls[i]).trim();
					if (s.startsWith("http://"))
						s = s.substring(7);
					if (matchesPrefix(curText, s)) {
						count++;

						// In title mode each matching row is relabelled "Search for '" plus the
						// URL plus a double quote, and the bare URL is stored as its "title"
						// property for handlePress to read.
						Item item = items[i];
						if (item == null) {
							item = new CheckboxItem(null, null, 3, normalStyle);
							if (titleMode) {
								StringBuffer sb = new StringBuffer();
								sb.append("Search for '").append(s).append("\"");
	
								((CheckboxItem) item).setText(sb.toString());
								item.setProperty("title", s);
							}
						} else {
							if (titleMode) {
								StringBuffer sb = new StringBuffer();
								sb.append("Search for '").append(s).append("\"");
	
								((CheckboxItem) item).setText(sb.toString());
								item.setProperty("title", s);
							}
						}
						list.add(item);
					}
				}
			}

			applyItemStyles();

			// In choice mode itemCount is first set to 4, and the replaceOnRefresh branch below
			// then sets it to the match count.
			if (mode.equals("choice")) {
				itemCount = 4;
				BaseScreen.dirtyFlags = -1;
			}

			if (replaceOnRefresh) {
				if (itemCount != count) {
					BaseScreen.dirtyFlags = -1;
				}
				itemCount = count;
			} else {
				// If nothing matched, the text saved at the last match goes back into the field;
				// otherwise the earlier rows, which sit at the front of the list, are removed.
				if (count == 0) {
					setInputText(savedText);
				} else {
					savedText = getInputText();
					for (int i = itemCount; --i >= 0;) {
						list.remove(0);
					}
					if (itemCount != count) {
						BaseScreen.dirtyFlags = -1;
					}
					itemCount = count;
				}
			}
		}

		// Non-choice mode shows the list exactly when something matched, still subject to
		// setExpanded's own checks.
		if (!mode.equals("choice")) {
			setExpanded(itemCount > 0);
		}
	}

	/**
	 * Null or empty candidates never match.
	 */
	private static boolean matchesPrefix(String prefix, String string) {
		if (string == null || "".equals(string)) {
			return false;
		}

		String string1 = "";

		// "".endsWith(prefix) holds only for an empty prefix, so empty typed text matches every
		// candidate.
		if ("".endsWith(prefix)) {
			return true;
		}

		if (string.startsWith(prefix)) {
			return true;
		}

		if (string.startsWith("www.")
				|| string.startsWith("wap.")) {
			string1 = string.substring(4);
			if (string1.startsWith(prefix)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Key 80 sets defaultVisible, key 142 styles the list and key 143 replaces normalStyle on
	 * every row built by setUrls; visible rows are refocused and the stripes are applied again.
	 */
	public final void applyStyle(AttributeSet styles) {
		if (selectionPainter == null) {
			selectionPainter = new OffscreenBuffer(0x50000000);
		}
		
		super.applyStyle(styles);

		AttributeSet scrStyle;
		Boolean bvalue;

		if ((bvalue = styles.getBoolean(80)) != null) {
			defaultVisible = bvalue.booleanValue();
		}

		if ((scrStyle = (AttributeSet) styles.getObject(142)) != null) {
			list.applyStyle(scrStyle);
		}

		if ((scrStyle = (AttributeSet) styles.getObject(143)) != null) {
			normalStyle = scrStyle;
			Item item;
			if (items != null) {
				for (int i = 0; i < items.length; i++) {
					item = items[i];
					if (item != null) {
						// 改变相应的风格
						item.applyStyle(scrStyle);

						if (item.isVisible()) {
							// 可见时重新应用
							item.requestFocus(null, 0);
						}
					}
				}
				applyItemStyles();
			}
		}
	}

	/**
	 * With a single row nothing is applied, so that row keeps its current style.
	 */
	private void applyItemStyles() {
		if (list.getItemCount() > 1) {
			Item[] viewItems = list.getItems();
			for (int i = 0; i < viewItems.length; i++) {
				if ((i % 2) == 0) {
					viewItems[i].applyStyle(normalStyle);
				} else {
					viewItems[i].applyStyle(highlightStyle);
				}
			}
		}
	}
	
	/**
	 * In choice mode the list is tied to the screen instead of this panel.
	 */
	public final void setMode(String mode){
		this.mode = mode;
		if(this.mode.equals("choice")){
			list.screen = getScreen();
			list.parent = null;
		}
	}
	public final String getMode(){
		return this.mode;
	}
	
	// 使用第一个参考项
	public final void useFirstUrl(){
		// sourceUrls must hold at least one entry; the first becomes both the current choice and
		// the field text.
		String curText = sourceUrls[0];
		currentText = curText;
		setInputText(curText);
	}
	
	public final void setCurrentText(String text){
		this.currentText = text;
		setInputText(text);
	}
	
	public final String getCurrentText(){
		return this.currentText;
	}
	
	/**
	 * A size change only marks the layout for redoing.
	 */
	public final void setScreenSize(int w, int h) {
		super.setScreenSize(w, h);
		refreshItems();
	}

	// Names other files (and this one) use for members of the panel.

	private String getInputText() {
		return getText();
	}

	private void setInputText(String text) {
		setText(text);
	}

	private BaseScreen getHostScreen() {
		return getScreen();
	}

	/**
	 * Where the field starts on the screen; the space above it and the space below it bound the
	 * list.
	 */
	private int getVisibleHeight() {
		return getAbsoluteY();
	}

	/**
	 * The list has closed: the field's own commands go back to the screen.
	 */
	private void dismissList() {
		refreshCommands();
	}

	private void refreshItems() {
		invalidateLayout();
	}

	private void setStyle(AttributeSet style) {
		applyStyle(style);
	}

	/**
	 * Stores a chosen text as the field's value, as an edit in the field does.
	 */
	private void writeText(String text) {
		notifyHost(accessKey, text);
	}

	public final void setLabel(AttributeSet style) {
		applyStyle(style);
	}

	/**
	 * Follows the same rules as setExpanded, including the keepAlive or titleMode check.
	 */
	public final void setVisible2(boolean expand) {
		setExpanded(expand);
	}

	public final String getKeyword() {
		return getText();
	}

	public final void initLayout() {
		invalidateLayout();
	}

	public final void setItems(String[] urls) {
		setUrls(urls);
	}

	/**
	 * Offers the given history strings as suggestions.
	 */
	public final void setSuggestions(Vector entries) {
		// entries must hold only Strings, or copyInto throws ArrayStoreException.
		String[] urls = new String[entries.size()];
		entries.copyInto(urls);
		setUrls(urls);
	}

	public final void setItems(Vector entries) {
		setSuggestions(entries);
	}

	/**
	 * Shows the first choice in the field.
	 */
	public final void applyChoices() {
		useFirstUrl();
	}

	public final void selectItem(String text) {
		setCurrentText(text);
	}

	/**
	 * The position of the current choice among the choices given, or -1.
	 */
	public final int getSelectedIndex() {
		// Exact equals on the stored strings; the first equal entry wins.
		if (sourceUrls != null) {
			for (int i = 0; i < sourceUrls.length; i++) {
				if (sourceUrls[i].equals(currentText)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Commands on the field fall through to its screen's command listener (TextInput.onCommand),
	 * so the listener is set there.
	 */
	public final void setCommandListener(CommandListener2 listener) {
		// Does nothing when the panel has no screen yet.
		if (getScreen() != null) {
			getScreen().setCommandListener(listener);
		}
	}

	/**
	 * The field itself carries the icon (the search engine's) that callers set with setImage.
	 */
	public final UrlSuggestPanel getMenuBar() {
		return this;
	}

	public final UrlSuggestPanel getLabelItem() {
		return this;
	}

	/**
	 * Sets the icon shown on the field.
	 */
	public final void setImage(Image image) {
		setIconImage(image);
	}
}
