/*
 * Holds one loaded page and everything needed to show it, move through it and leave it. Navigation
 * goes from navigate or loadPage through tryLocalAnchor, which switches between cards already held
 * in pageEntries. Any other address goes to startConnection, which builds a PageLoader2 or reuses
 * the running one. stopPage and saveToCache store the view position and the cards in Profiler, and
 * applyState rebuilds the page from that data. Searching and copying text work on a sorted list of
 * TextItem2 pieces together with the anchor and cursor fields of DocumentView. layoutItems reflows
 * blocks once their images are known. The session-id pool, search mode and the shared commands are
 * static, so every page sees the same values.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.io.HttpsConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * One page model per screen. It also receives value, action and screen callbacks, and it owns the
 * request state, card set, variables, cookies and layout pen for its page.
 */
public final class Context extends LineBuffer implements ValueCallback, ActionListener, ScreenListener {
	/**
	 * handleCommand(MenuCommand) tests commands by identity, so the focused item's command must be
	 * this instance for its link to be followed.
	 */
	public static final MenuCommand goCommand = new MenuCommand("Go", 4, 2);
	/**
	 * Not final, and compared by reference in handleCommand(MenuCommand); whatever object it holds
	 * is the one treated as a form submit.
	 */
	public static MenuCommand submitCommand = new MenuCommand("Submitted", 8, 2);
	/**
	 * Set lazily by the first constructor from AppUtil.defaultUserAgent. setUserAgent replaces it
	 * and passes the value on to AppUtil.
	 */
	private static String userAgent = null;
	public ObjectList anchorList;
	private TransferTask requestHandler;
	/**
	 * Read and written only under the sessionIds monitor, through getSessionId and setSessionId.
	 */
	private static String sessionId = null;
	private String cacheKey = null;
	public String documentUrl;
	public IntHashMap pageContent;
	/**
	 * Cycles through 1..8 and gives the local ids "-1".."-8" while no server ids are known.
	 */
	private static int idCounter = 0;
	/**
	 * Maps each server session id to Boolean.TRUE while a page holds it and to FALSE once
	 * released, so allocateId can hand it out again.
	 */
	private static Hashtable sessionIds = new Hashtable();
	/**
	 * Set to 9 each time a command passes through handleCommand(MenuCommand).
	 */
	public static byte lastAction = 9;
	public static byte stateMarker = 0x63;

	/**
	 * Number of TextItemBox items; applyState recounts it, and setLinkCount lets the loader set
	 * it.
	 */
	private short linkCount = 0;
	public int pendingState = 0;
	public Resource resource = null;
	private Font font = Font.getDefaultFont();
	public PageLoader2 pageLoader;
	/**
	 * Item index and character offset where the last search match began; the next search starts
	 * one character after them.
	 */
	private int searchIndex = 0;
	private int searchOffset = 0;
	/**
	 * Static, so the query and the mode are shared by every page.
	 */
	public static String searchQuery = "";
	public static boolean searchMode = false;
	/**
	 * The same instance serves as "Next" in search mode and "OK" in replicate mode; each enter
	 * method relabels it before adding it.
	 */
	private static MenuCommand okCommand = new MenuCommand("OK", 4, 2);
	private static MenuCommand cancelCommand = new MenuCommand("Cancel", 3, 2);
	/**
	 * Added only in replicate mode, as a text prompt among the commands.
	 */
	private static MenuCommand replicateHint = new MenuCommand("Press OK to select a starting point, move the cursor to select the area, press OK to complete the replication", 4, -1);
	/**
	 * Sorted TextItem2 cache built by getSearchableItems; every reset sets it to null so the next
	 * search rebuilds it.
	 */
	private ObjectList searchResults;
	public boolean autoNext = false;
	public boolean subContext = false;
	/**
	 * Best "next page" link found by checkNextLabel; nextPriority below keeps a stronger match
	 * from being replaced by a weaker one.
	 */
	public LabelFactory nextLabel = null;
	/**
	 * Set only for a sub context; saveToCache then stores under the parent's key.
	 */
	public Context parentContext;
	public boolean ready;
	private int nextPriority = 1;

	/**
	 * Both come from setBaseUrl and must be set before resolveRelative joins a relative path or a
	 * root path.
	 */
	private String basePath;
	private String rootUrl;
	/**
	 * Fragment taken from the last link that had '#'; startConnection passes it with dynamic
	 * requests and then clears it, and tryLocalAnchor prefers it to the link's own fragment.
	 */
	public String pendingFragment;
	/**
	 * Cards of the current deck by key, filled by addPageEntry or applyState.
	 */
	public Hashtable pageEntries = new Hashtable();

	/**
	 * Key of the card on screen; refresh compares it with savedEntry, and saveToCache names the
	 * PropertySet after savedEntry.
	 */
	public String currentEntry;
	public String savedEntry;

	/**
	 * Card on screen; layoutItems, startTimerTask and saveToCache read its items and commands.
	 */
	private LayoutBox currentBox;
	/**
	 * Values for $(name) and $name references, expanded by expandVariables.
	 */
	private Hashtable variables = new Hashtable();
	private Hashtable cache = new Hashtable();

	/**
	 * Command type whose card command startTimerTask runs; reset to 10 by each connection unless
	 * set just before it.
	 */
	private byte commandType = 10;
	/**
	 * Set by setCommandType so the next startConnection keeps that type; startConnection clears it
	 * again.
	 */
	private boolean modeSet = false;
	/**
	 * One-shot command run by runPendingTask; timerCommand is what onValueChanged runs until
	 * cancelTimer clears it.
	 */
	private Command2 pendingCommand = null;
	private Command2 timerCommand = null;
	private Timer timer;

	public byte mode;
	/**
	 * CookieParser entries kept in order of arrival; addCookie replaces equal entries.
	 */
	private Vector cookies = new Vector();

	/**
	 * Pen of layoutImage: x restarts at 3, the right margin is 6, and paraIndex is the line number
	 * written into extraY.
	 */
	private int penX, penY, paraHeight, paraIndex;
	/**
	 * Net number of lines added by the image layouts so far; layoutItems adds it to the line
	 * numbers of later blocks.
	 */
	private int shiftY = 0;

	/**
	 * At most one child page; it is closed before a new one replaces it.
	 */
	public Context childContext;

	/**
	 * Used only by openInNewWindow for child pages.
	 */
	private Context() {
		this(null);
	}

	public Context(AttributeSet s) {
		super(s);
		anchorList = new ObjectList();

		if (userAgent == null) {
			userAgent = AppUtil.defaultUserAgent();
		}

		// Each page gets an id from the shared pool when it is built.
		cacheKey = allocateId();
		// The page takes the focus in its screen, so the keys move its cursor and open its links.
		state = 1;
	}

	/**
	 * Returns a local negative id when no server ids are known. Otherwise it claims the first free
	 * server id, or returns "-1" when all are taken.
	 */
	private static String allocateId() {

		synchronized (Context.sessionIds) {
			if (Context.sessionIds.size() <= 0) {
				// no server ids yet: cycle through local ids -1 .. -8
				Context.idCounter = (Context.idCounter < 8) ? Context.idCounter + 1 : 1;
				return "" + -Context.idCounter;
			}

			// Hashtable order decides which free id is taken; the chosen id is marked TRUE at once
			// so two pages never share it.
			for (Enumeration e = Context.sessionIds.keys(); e.hasMoreElements();) {
				String k = (String) e.nextElement();
				if (!((Boolean) Context.sessionIds.get(k)).booleanValue()) {
					Context.sessionIds.put(k, Boolean.TRUE);
					return k;
				}
			}
			return "-1";
		}

	}

	/**
	 * Null, empty and ids containing '-' are ignored, so the local negative ids never enter the
	 * pool.
	 */
	public static void reserveId(String sid) {
		if (sid != null && sid.length() > 0 && sid.indexOf("-") < 0) {
			Context.sessionIds.put(sid, Boolean.TRUE);
		}
	}

	/**
	 * Marks the id free; allocateId may hand it to the next page.
	 */
	public static void releaseId(String sid) {
		if (sid != null && sid.length() > 0 && sid.indexOf("-") < 0) {
			Context.sessionIds.put(sid, Boolean.FALSE);
		}
	}

	public static String getSessionId() {
		synchronized (Context.sessionIds) {
			return Context.sessionId;
		}
	}

	public static void setSessionId(String id) {
		synchronized (Context.sessionIds) {
			Context.sessionId = id;
		}
	}

	public final String getCacheKey() {
		return cacheKey;
	}

	public final void setCacheKey(String c) {
		cacheKey = c;
	}

	public static String getUserAgent() {
		return Context.userAgent;
	}

	public static void setUserAgent(String ua) {
		Context.userAgent = ua;
		AppUtil.setUserAgent(ua);
	}

	/**
	 * Cancels the current page loader and forgets it.
	 */
	public final void resetLoader() {
		setPageLoader(null);
	}

	/**
	 * A different loader replaces the old one only after the old one is cancelled and its page is
	 * cleared. Passing the same loader does nothing.
	 */
	private void setPageLoader(PageLoader2 l) {
		synchronized (lock) {
			if (pageLoader != l) {
				if (pageLoader != null) {
					pageLoader.cancel();
					pageLoader.page = null;
				}
				pageLoader = l;
			}
		}
	}

	/**
	 * Drops every trace of the loaded page: items, anchors, headers, link table, search cache,
	 * next label and cards. It then advances the content generation and resets the view; full is
	 * passed to DocumentView.resetView.
	 */
	public final void resetState(boolean full) {

		ready = false;
		linkCount = 0;

		clearPageState();
		clear();
		clearAnchors();

		anchorList.clear();
		headers.clear();

		if (pageContent != null) {
			pageContent.clear();
			pageContent = null;
		}

		// Stale loaders can be told apart by getSequence. Example: 126 becomes 127, which is then
		// set to 0.
		contextId++;
		if (contextId >= 0x7f) {
			contextId = 0;
		}

		if (view != null) {
			((DocumentView) view).resetView(full);
		}

		searchResults = null;
		nextLabel = null;
		nextPriority = 1;

		currentBox = null;
		currentEntry = null;
		savedEntry = null;
		pageEntries.clear();
		// Runs after the large lists are emptied so their memory can be reclaimed.
		System.gc();

	}

	/**
	 * Reloads the page with method 1 and referer "@&". It uses pageUrl when known, else
	 * currentUrl, and does nothing until AppUtil reports ready.
	 */
	public final void refresh() {
		Profiler.getInstance();
		Profiler.register(this);

		if (!AppUtil.isReady()) {
			return;
		}

		if (Context.searchMode) {
			exitSearch();
		}

		if (pageUrl != null) {

			// In dynamic mode a card that differs from the saved one is requested again by putting
			// its key in pendingFragment.
			if (isDynamicMode() && currentEntry != null && !currentEntry.equals(savedEntry)) {
				pendingFragment = currentEntry;
			}

			startConnection(pageUrl, "@&", null, -1, 1);
			return;
		}

		startConnection(currentUrl, "@&", null, -1, 1);
	}

	/**
	 * Method 2 is a normal link request; the item index is passed as the loader priority.
	 */
	private void openLink(String url, int priority) {
		startConnection(url, null, null, priority, 2);
	}

	/**
	 * A link to a card of the current deck switches cards locally; only other links go to the
	 * network.
	 */
	public final void navigate(String url) {
		if (tryLocalAnchor(url)) {
			return;
		}

		openUrl(url);
	}

	/**
	 * Skips the card check, except that openUrl still tries it for addresses under a local prefix.
	 */
	public final void navigateDirect(String arg0) {
		openUrl(arg0);
	}

	/**
	 * An address whose part after "://" begins with a local prefix is loaded with method 3 and
	 * started at once by releaseLoader. Prefixes are tried from last to first, and the first hit
	 * wins. Every other address uses method 2.
	 */
	private void openUrl(String url) {

		if (AppUtil.localPrefixes.size > 0 && url != null) {

			String rest = url;

			int i = url.indexOf("://");
			if (i != -1) {
				rest = url.substring(i + 3);
			}

			for (i = AppUtil.localPrefixes.size - 1; i >= 0; i--) {
				if (rest.startsWith((String) AppUtil.localPrefixes.get(i))) {
					final String cur = url;
					final Context context = this;
					if (!tryLocalAnchor(cur)) {
						context.startConnection(cur, null, null, -1, 3);
						releaseLoader(context.activeLoader);
					}
					return;
				}
			}

		}

		startConnection(url, null, null, -1, 2);
	}

	/**
	 * Method codes: 1 refresh, 2 link, 3 or 4 for loadPage and local addresses, and 4 whenever
	 * data is posted. Methods 3 and 4 are prepared here but not started; their caller starts them
	 * with releaseLoader after its own setup, such as setReferer.
	 */
	private void startConnection(final String url, final String referer, final byte[] data, final int priority, int method) {

		if (SettingsScreen.autoSaveEnabled && childContext != null) {
			AppUtil.closeContext(childContext);
		}

		PageLoader2 loader = null;
		// the length check never fails, only a null url is skipped
		if (url == null || url.trim().length() < 0) {
			return;
		}
		final Context context = this;
		// $(name) references are replaced before the address is stored in currentUrl.
		String cur = expandVariables(url);
		currentUrl = cur;

		// A sub context never starts a TransferTask; only a page whose screen is the current one,
		// or the active tab of the window manager, does.
		if (!subContext) {
			PageLoader2 found = null;
			ActionHost screen = ScreenNavigator.getCurrent();
			if (screen instanceof WindowManager) {
				WindowManager app = (WindowManager) screen;
				if (app.activeScreen instanceof BrowserPage2) {
					BrowserPage2 p = (BrowserPage2) app.activeScreen;
					// Index of the current tab, handed to the task in a holder.
					ObjectHolder c = new ObjectHolder(new Integer(app.getCurrentIndex()));
					if (context.getScreen() instanceof Navigable) {
						found = new TransferTask((Navigable) context.getScreen(), context, p, c).start();
					}
				} else if (app.activeScreen == context.getScreen() && context.getScreen() instanceof Navigable) {
					found = new TransferTask((Navigable) context.getScreen(), context, null, null).start();
				}
			} else if (screen == context.getScreen() && context.getScreen() instanceof Navigable) {
				found = new TransferTask((Navigable) context.getScreen(), context, null, null).start();
			}
			loader = found;
		}
		if (context.requestHandler != null) {
			context.requestHandler.setStatus("Connection");
		}

		// A loader that is still running is reused. The flags are set before cancel so it waits to
		// be reconfigured below and is later woken through its notification object rather than
		// replaced.
		if (loader == null && activeLoader != null && activeLoader.isRunning()) {
			loader = activeLoader;
			loader.waiting = true;
			loader.restartRequested = true;
			loader.cancel();
		}

		// Without a setCommandType call just before this connection, the type falls back to 10;
		// modeSet then applies only once.
		if (!modeSet) {
			setCommandType((byte) 10);
		}
		modeSet = false;

		// Refreshes in dynamic mode also take this path, so the fragment of the card to show
		// travels with the request.
		if (method == 3 || method == 4 || (method == 1 && isDynamicMode())) {

			// Posting data always turns the request into method 4.
			if (data != null) {
				method = 4;
			}
			if (loader != null && loader.isRunning()) {
				loader.initializeRequest(context, cur, pendingFragment, method, data, null);
				activeLoader = loader;
			} else {
				activeLoader = new PageLoader2(context, cur, pendingFragment, method, data);
			}

			pendingFragment = null;
		} else if (loader != null && loader.isRunning()) {
			loader.configure(context, cur, referer, data, priority);
			activeLoader = loader;
		} else {
			activeLoader = new PageLoader2(context, cur, referer, data, priority);
		}

		if (method == 1) {
			activeLoader.abort();
		}

		// Cancels any other loader the page still held before this one becomes current.
		setPageLoader(activeLoader);

		// Methods 3 and 4 return here unstarted.
		if (method != 3 && method != 4) {

			// A reused loader is woken by clearing waiting and notifying; a new one is started.
			if (loader != null && loader.isRunning()) {
				loader.waiting = false;
				synchronized (loader.notification) {
					loader.notification.notifyAll();
				}
			} else {
				activeLoader.start();
			}
		}
	}

	/**
	 * Copies the view position, zoom and selection into the ComponentData that Profiler holds for
	 * this page. The result is stored under toString() plus pageUrl so applyState can restore it.
	 * In dynamic mode the cards are saved to the cache first. Errors are swallowed so leaving a
	 * page never fails.
	 */
	public final void stopPage() {
		final Context context = this;
		try {
			if (context.isDynamicMode()) {
				// A dynamic page with no items is only unregistered from Profiler.
				if (super.getCount() <= 0) {
					Profiler.getInstance();
					Profiler.unregister(context);
					return;
				}
				context.saveToCache();
			}
			if (super.getCount() <= 0) {
				return;
			}

			if (context.view == null) {
				return;
			}

			DocumentView dv = (DocumentView) context.view;
			if (dv != null) {

				byte viewMode = dv.getViewMode();
				int scale = dv.getOffscreen().scale;
				short cursorX = dv.selector.posX;
				int cursorY = dv.selector.posY;
				short scrollX = dv.getScrollX();
				int scrollY = dv.getScrollY();
				int logicalX = dv.getOffscreen().getLogicalX();
				int logicalY = dv.getOffscreen().getLogicalY();
				short selectX = dv.selector.viewRect.width;
				int selectY = dv.selector.viewRect.height;
				short viewBottom = dv.getBottomInset();
				// In view mode 1 at scale 9999 the selector rectangle's top-left is stored instead
				// of the selector position.
				if (viewMode == 1 && scale == 9999) {
					cursorX = ((DocumentView) context.view).selector.viewRect.left;
					cursorY = ((DocumentView) context.view).selector.viewRect.top;
				}

				boolean dynamicMode = context.isDynamicMode();

				Object data = null;
				// Dynamic pages are looked up by address plus card key, others by address alone.
				if (dynamicMode) {
					String key = AppUtil.buildKey(pageUrl, context.currentEntry);
					Profiler.getInstance();
					data = Profiler.lookup(key, context);
				} else {
					Profiler.getInstance();
					data = Profiler.lookup(pageUrl, context);
				}

				if (data != null && data instanceof ComponentData) {
					ComponentData pl = (ComponentData) data;

					pl.mode = viewMode;
					pl.scale = scale;
					pl.cursorX = cursorX;
					pl.cursorY = cursorY;
					pl.scrollX = scrollX;
					pl.scrollY = scrollY;
					pl.logicalX = logicalX;
					pl.logicalY = logicalY;
					pl.selectX = selectX;
					pl.selectY = selectY;
					pl.viewBottom = viewBottom;
					// Dynamic pages store the PropertySet holding every card; others store the
					// single ComponentData.
					Object entry = dynamicMode ? (Object) pl.propertySet : pl;

					Profiler.getInstance().put(context.toString() + pageUrl, entry);
				}
			}

		} catch (Exception e) {
		}
	}

	public final void onAfterLoad() {
	}

	/**
	 * When Profiler.isKnown is false and a left command exists, the left command is shown and the
	 * right one removed. Otherwise the left command is removed and the right one, if any, is
	 * added.
	 */
	public final void handleLink(final String link) {
		if (link == null) {
			return;
		}
		final Context context = this;
		Profiler.getInstance();
		if ((!Profiler.isKnown(context, link)) && context.leftCommand != null && context.getScreen() != null) {

			context.getScreen().addCommand2(context.leftCommand);
			if (context.rightCommand != null && context.getScreen().findCommandItem(context.rightCommand) != null) {

				context.getScreen().removeCommand2(context.rightCommand);
			}
		} else {

			context.getScreen().removeCommand2(context.leftCommand);
			if (context.rightCommand != null) {
				context.getScreen().addCommand2(context.rightCommand);
			}

		}
	}

	/**
	 * The loader's base address goes back to the document before the base class prepares the load.
	 */
	protected final void onBeforeLoad() {
		currentUrl = documentUrl;
		super.onBeforeLoad();
	}

	protected final void notify(final String text) {
	}

	public final void repaintPage() {
		if (view != null && view instanceof DocumentView) {
			((DocumentView) view).updateScrollbar();
		}
	}

	public final void invalidateRegion(final Rect region) {
		if (view != null && view instanceof DocumentView) {
			((DocumentView) view).invalidateRegion(region);
		}
	}

	public final void updateView() {
		if (view != null && view instanceof DocumentView) {
			((DocumentView) view).invalidateAll();
		}
	}

	/**
	 * Every item gets the page style; the arguments are ignored.
	 */
	public final AttributeSet resolveAttributes(AttributeSet attributes, int index) {
		return style;
	}

	/**
	 * With more than one menu item, the menu scrolls to the top and attribute 145 is removed from
	 * the current item's style before it is applied again. The page loader is then dropped.
	 */
	public final void onResume() {

		if (getScreen().menu.getItemCount() > 1) {
			getScreen().menu.scrollTo(0);
			AttributeSet as = getCurrentItem();
			as.remove(145);
			applyStyle(as);
			getScreen().requestRepaint2();
		}
		synchronized (lock) {
			setPageLoader(null);
		}
	}

	public final void onPause() {
		BaseScreen.requestRepaint();
	}

	/**
	 * Image data is released, but the Resource entries stay in anchorList until a caller clears
	 * the list.
	 */
	public final void clearAnchors() {

		if (anchorList != null) {
			for (int i = anchorList.size - 1; i >= 0; i--) {
				final Resource r = (Resource) anchorList.get(i);
				r.data = null;
			}
		}
	}

	/**
	 * Keys go to the document view when there is one, else to the base class.
	 */
	public final boolean keyPressed(final int keyCode, final int keyType) {
		return view != null && view instanceof DocumentView ? ((DocumentView) view).keyPressed(keyCode, keyType) : super.keyPressed(keyCode, keyType);
	}

	/**
	 * Order matters. The view hears the release first. The menu key then serves search, selection
	 * and checkboxes, then text fields, the item's own handler and the item's command, and only
	 * then the base class.
	 */
	public final boolean handleCommand(final int key, final int repeat) {

		// Moving on a page: only here does the view hear a release, which stops a held arrow's cursor.
		if (view instanceof DocumentView) {
			((DocumentView) view).keyReleased(repeat);
		}

		if (BaseScreen.isMenuKeyCode(key, repeat)) {

			// Key 0 while searching leaves search mode; any other menu key in search mode looks
			// for the next match.
			if (key == 0 && Context.searchMode) {
				exitSearch();

			} else {

				DocumentView dv = (DocumentView) view;

				if (Context.searchMode) {
					searchText(Context.searchQuery);
					return true;
				} else if (DocumentView.cursorMode) {
					// second press ends the selection and copies it
					if (dv.anchorLocked) {

						exitSearchMode();
						ClipboardScreen.getInstance().copyText(getMatchText());
					}

					// The first press locks the anchor, and the second copies the text and unlocks
					// it.
					dv.anchorLocked = !dv.anchorLocked;
					return true;
				}
			}

			if (currentItem != null && currentItem instanceof CheckboxItem) {

				CheckboxItem cb = (CheckboxItem) currentItem;
				// type 2 is a checkbox, type 1 a radio button
				if (cb.type == 2) {
					cb.setChecked(!cb.checked);
					return true;
				} else if (cb.type == 1) {

					if (!cb.checked) {
						// A radio group is the upper 16 bits of itemIndex. Example: 0x00030002 and
						// 0x00030005 are both group 0x0003, so checking one unchecks the other.
						// Pressing a radio that is already checked changes nothing here.
						int n = cb.itemIndex & 0xffff0000;
						ObjectList items = getElements();

						for (int i = 0; i < items.size; i++) {
							final Item2 item = (Item2) items.get(i);
							if (item.component != null && item.component instanceof CheckboxItem) {
								CheckboxItem ckb = (CheckboxItem) item.component;

								if (ckb.type == 1 && (ckb.itemIndex & 0xffff0000) == n) {
									ckb.setChecked(false);
								}
							}
						}

						cb.setChecked(true);
						updateView();
						return true;
					}
				}
			}

		}
		// Page forms: Fire on a text field opens its editor, as a tap on it does.
		if (currentItem instanceof TextInput && BaseScreen.isMenuKeyCode(key, repeat) && !DocumentView.cursorMode) {
			((TextInput) currentItem).open();
			return true;
		}
		// Page select lists: Fire opens the list (SelectionField.handleCommand).
		if (currentItem != null && currentItem.handleCommand(key, repeat)) {
			return true;
		}
		// Links and form buttons: Fire runs the focused item's command (Go, submit).
		if (currentItem != null && BaseScreen.isMenuKeyCode(key, repeat) && currentItem.getCommand() != null && !DocumentView.cursorMode) {
			return handleCommand(currentItem.getCommand());
		}
		return super.handleCommand(key, repeat);
	}

	/**
	 * Writes the number of saved items followed by each item's own state, in page order. Only
	 * active items and text inputs are saved. The count is written even when it is zero, and write
	 * errors are ignored.
	 */
	public final void writeState(DataOutputStream out) {
		ObjectList items = getElements();
		final Context context = this;
		int size = 0;
		byte[] data = null;

		BaseScreen s = context.getScreen();
		boolean isMenu = s != null && s instanceof MenuScreen;

		if (items.size > 0) {
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);

			for (int i = 0; i < items.size; i++) {

				final Item2 item2 = (Item2) items.get(i);
				final Item item = item2.component;

				if (item != null && (item.active || item instanceof TextInput)) {

					// On a menu screen each text input's text is also handed to
					// MenuScreen.loadClass.
					if (isMenu) {
						if (item instanceof TextInput) {
							((MenuScreen) s).loadClass(((TextInput) item).getText());
						}
					}

					size++;
					item.writeState(dos);
				}

			}

			if (size > 0) {
				data = bos.toByteArray();
			}

			try {
				dos.close();
			} catch (Exception e) {
			}

		}

		try {
			out.writeInt(size);
			if (data != null) {
				out.write(data);
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Rebuilds the page from cached ComponentData while holding this page's monitor. It clears the
	 * page as resetState does, sets the tab title and restores items, addresses, cards, soft keys
	 * and view position. Last it runs the pending and timed commands as after a load. Any other
	 * state object is ignored.
	 */
	public final void applyState(Object state) {

		final Context context = this;
		synchronized (context) {

			if (state instanceof ComponentData) {

				ComponentData data = (ComponentData) state;

				((DocumentView) context.view).setViewMode(data.mode);

				context.ready = false;
				context.clearPageState();
				context.clear();
				context.clearAnchors();

				context.anchorList.clear();
				context.headers.clear();

				if (context.pageContent != null) {
					context.pageContent.clear();
					context.pageContent = null;
				}
				context.contextId++;
				if (context.contextId >= 0x7f) {
					context.contextId = 0;
				}
				if (context.view != null) {
					((DocumentView) context.view).reloadView();
				}

				context.searchResults = null;
				context.nextLabel = null;
				context.nextPriority = 1;
				System.gc();

				if (context.view != null && context.view instanceof DocumentView) {
					((DocumentView) context.view).checkDarkTheme();
				}

				ObjectList items = new ObjectList();
				items.addAll(data.items);

				ObjectList vitems = new ObjectList();
				vitems.addAll(data.headers);

				WindowManager app = AppUtil.windowManager;
				BaseScreen ui = context.getScreen();
				if (app != null) {
					int n = app.getCurrentIndex();

					String value = data.name;
					String fullName = data.name;

					AttributeSet style = null;
					// The single tab of a non-browser screen uses style 124. Other tabs use style
					// 125 and a shortened title.
					if (app.getItemCount() == 1 && !(app.activeScreen instanceof BrowserPage2)) {
						style = AppUtil.styles[124];
					} else {
						style = AppUtil.styles[125];
						// shorten long tab titles when that actually saves room
						if (value.length() > 4) {
							String ts = value;
							value = value.substring(0, 4);
							value = value + "...";
							if (style.getFont().stringWidth(value) >= style.getFont().stringWidth(ts)) {
								value = ts;
							}
						}
					}
					// A tab item is set only when the window manager reports a current index of 0
					// or more.
					if (n >= 0) {
						AnimatedImageItem ai = new AnimatedImageItem(value, null, style);
						ai.label = fullName;
						app.setTabItem(n, ui, ai);
						ui.setFocusIndex(app.getCurrentIndex());
					}

					context.title = data.name;

					if (!ui.isMenuFocused()) {
						app = AppUtil.windowManager;
						if (app.getItemCount() > 1) {
							app.selectItem(app.getCurrentIndex());
						}
					}
				}

				// The link table is copied, so later changes to the page do not alter the cached
				// data.
				context.pageContent = data.content != null ? data.content.copy() : null;

				context.setItems(items);
				context.setHeaders(vitems);

				short size = 0;
				for (int i = items.size - 1; i >= 0; i--) {
					if (items.get(i) instanceof TextItemBox) {
						size++;
					}
				}

				context.linkCount = size;
				context.currentUrl = data.url;
				context.documentUrl = context.currentUrl;

				// Dynamic pages keep the deck address without the fragment, so "d/deck#c2" gives
				// pageUrl "d/deck".
				if (context.isDynamicMode()) {
					int index = 0;
					if ((index = context.currentUrl.lastIndexOf('#')) != -1 && index < context.currentUrl.length()) {
						context.pageUrl = context.currentUrl.substring(0, index);
					} else {
						context.pageUrl = context.currentUrl;
					}
				} else {
					context.pageUrl = data.url;
				}
				context.pageWidth = data.width;
				context.contentHeight = data.height;
				context.pendingFragment = null;

				// Every cached card becomes a LayoutBox again; the card whose key equals the saved
				// entry key becomes the current one.
				PropertySet propertySet = data.propertySet;
				if (propertySet != null) {
					context.pageContent = propertySet.source != null ? propertySet.source.copy() : null;
					context.pageEntries.clear();

					for (Enumeration e = propertySet.properties.elements(); e.hasMoreElements();) {
						ComponentData layout = (ComponentData) e.nextElement();
						String key = layout.entryKey;

						LayoutBox elem = new LayoutBox();
						elem.name = layout.name;
						elem.key = key;
						elem.setBorders(layout.headers, layout.items);
						elem.width = layout.width;
						elem.height = layout.height;
						elem.attributes = layout.attributes;
						context.pageEntries.put(key, elem);

						if (key != null && key.equals(data.entryKey)) {
							context.currentBox = elem;
							context.currentEntry = key;
						}

					}

				}

				Profiler.getInstance();
				if ((!Profiler.isKnown(context, data.url)) && context.leftCommand != null && context.getScreen() != null) {

					context.getScreen().addCommand2(context.leftCommand);
					if (context.rightCommand != null && context.getScreen().findCommandItem(context.rightCommand) != null) {
						context.getScreen().removeCommand2(context.rightCommand);
					}
				} else {

					context.getScreen().removeCommand2(context.leftCommand);
					context.getScreen().removeCommand2(context.leftCommand);

					if (context.rightCommand != null) {
						context.getScreen().addCommand2(context.rightCommand);
					}
				}

				DocumentView dv = (DocumentView) context.view;

				// When every saved coordinate is zero, the view keeps its default position.
				if (data.cursorX != 0 || data.cursorY != 0 || data.scrollX != 0 || data.scrollY != 0 || data.logicalX != 0 || data.logicalY != 0 || data.selectX != 0 || data.selectY != 0 || data.viewBottom != 0) {
					dv.getOffscreen().scale = data.scale;

					// In mode 1, scale 1 is applied with setZoom; any other scale first sets the
					// scale to 1 and then calls toggleZoom.
					if (data.mode == 1) {
						if (data.scale == 1) {
							dv.setZoom(1, true);
						} else {
							dv.getOffscreen().scale = 1;
							dv.toggleZoom();
						}
					}

					dv.selector.setPosition(data.cursorX, data.cursorY);
					dv.setScrollPosition(data.scrollX, data.scrollY);

					if (data.logicalX != 0 || data.logicalY != 0) {
						ScaledGraphics offscreen = dv.getOffscreen();
						offscreen.translateTo(data.logicalX, data.logicalY, false);
					}
					dv.selector.viewRect.setBounds(data.cursorX, data.cursorY, data.selectX, data.selectY);

					dv.setBottomInset(data.viewBottom);
					dv.selector.setDirection((byte) 0);
				}

				if (data.mode == 1 && data.scale != 1) {
					dv.updateScrollbar();
				}

				// The cached next label comes back only while autosave is enabled.
				if (SettingsScreen.autoSaveEnabled && data.nextLabel != null) {
					context.nextLabel = (LabelFactory) data.nextLabel;
				}

				context.runPendingTask();
				context.startTimerTask();
			}
		}

	}

	/**
	 * Cancels the timed command first. In cursor or search mode, OK is turned into key handling
	 * with code -5 and Cancel leaves the mode. Go follows the focused item's link, Submit posts
	 * its form, and any other command goes to the focused item. Only Go and Submit return true.
	 */
	public final boolean handleCommand(final MenuCommand command) {
		cancelTimer();

		final Context context = this;
		DocumentView dv = (DocumentView) context.view;

		if (DocumentView.cursorMode || Context.searchMode) {
			if (command == okCommand) {
				handleCommand(-5, 8);
			} else if (command == cancelCommand) {

				if (Context.searchMode) {
					exitSearch();
				} else {
					exitSearchMode();
					dv.anchorLocked = false;
				}
			}
		}

		if (command == goCommand) {
			lastAction = 9;

			Item item = context.currentItem;
			context.setCommandType((byte) 10);

			// runAnimation returning true means the item handled the press itself, so no link is
			// followed.
			if (!item.runAnimation()) {
				String url = getLinkUrl(item);
				String lurl = null;

				if (url != null && (lurl = url.toLowerCase()).startsWith("client://")) {

					int i;
					if ((i = lurl.indexOf("anchor:")) != -1) {

						try {
							String key = lurl.substring(i + "anchor:".length()).trim();
							int index = Integer.parseInt(key);

							final Context context1 = context;
							ObjectList items = context.getElements();
							Item2 target = null;

							for (i = 0; i < items.size; i++) {
								target = (Item2) items.get(i);
								if (target.index == index) {
									break;
								}

								target = null;
							}

							if (target != null) {
								final DocumentView dv1 = (DocumentView) context1.view;
								final ScaledGraphics offscreen = dv1.getOffscreen();

								// The target is placed 10 units below the top when possible, but
								// never past the end. Example: target.y 250, view 300, content 500
								// gives t 240, then 500 < 540, so t becomes 200.
								int t = target.y > 10 ? target.y - 10 : target.y;

								if (dv1.getContentHeight() < dv1.toDocument(dv1.getViewHeight()) + t) {
									t = dv1.getContentHeight() - dv1.toDocument(dv1.getViewHeight());
								}

								dv1.setScrollPosition(dv1.getScrollX(), t);
								offscreen.translateTo(offscreen.getLogicalX(), -t, true);

								final int lc = dv1.selector.posY;
								dv1.selector.setPosition(target.x, target.y);
								// Direction 0 when the cursor moved up to reach the target, 1
								// otherwise.
								dv1.selector.setDirection(lc > dv1.selector.posY ? (byte) 0 : (byte) 1);
								context1.updateView();
							}

							return true;
						} catch (Exception e) {
							return true;
						}

					}

					// "none:" links are consumed without any action.
					if (lurl.indexOf("none:") != -1) {
						return true;
					}
				}

				// With autosave and auto-next on, pressing the highlighted "next" label makes
				// Profiler load the next page instead of following the link.
				if (SettingsScreen.autoSaveEnabled && context.autoNext && item instanceof TextItem && ((TextItem) item).getText() != null && context.nextLabel != null && context.nextLabel.highlighted && ((TextItem) item).getText().equals(new String(context.nextLabel.text))) {
					Profiler.getInstance().loadNext(url, context);

				} else if (url != null) {
					if (context.view instanceof DocumentView) {
						final DocumentView dv1 = (DocumentView) context.view;
						// Every item in the view's focus list is marked and its area repainted
						// before the request starts.
						for (int i = 0; i < dv1.items.size; i++) {
							final Item2 item2 = (Item2) dv1.items.get(i);
							item2.focused = true;
							dv1.invalidateRegion(new Rect(item2.x, item2.y, item2.width, item2.height));
						}

					}

					// "click:" addresses go out as link requests; the item index is the priority.
					if (lurl.startsWith("click:")) {
						context.openLink(url, item.itemIndex);
					} else if (lurl.startsWith("client://refresh:") || lurl.startsWith("client://reload:")) {
						context.refresh();
					} else if (lurl.startsWith("client://coolnav:")) {
						AppUtil.windowManager.openApp("Internet Station");
					} else if (lurl.startsWith("client://externaldownload:") || lurl.startsWith("client://internaldownload:")) {
						// download links are not handled here
					} else if (lurl.startsWith("client://back:") || lurl.startsWith("client://returnindex:")) {
						// Goes back when Profiler has history. Otherwise a returnindex link on a
						// BrowserPage returns to that page's index.
						Profiler.getInstance();
						if (Profiler.hasHistory(context)) {
							Profiler.getInstance().goBack(context);
						} else if (lurl.startsWith("client://returnindex:") && context.getScreen() != null && context.getScreen() instanceof BrowserPage) {
							AppUtil.windowManager.returnTo((BrowserPage) context.getScreen());
						}
					} else {

						context.navigate(url);

					}
				}
			}
			return true;
		} else if (command == submitCommand) {
			lastAction = 9;
			submitForm();
			return true;
		}
		// Other commands are handed to the focused item, yet the method still returns false.
		if (context.currentItem != null) {
			// let the focused item handle any other command
			lastAction = 9;
			context.currentItem.dispatchCommand(command);
		}
		return false;
	}

	/**
	 * Posts the focused item's form as a "click:" request that carries the item index. It returns
	 * false only when nothing is focused.
	 */
	public final boolean submitForm() {
		final Context context = this;
		final Item item = context.currentItem;
		if (item != null) {
			context.setCommandType((byte) 10);
			if (item.runAnimation()) {
				return true;
			}

			openLink("click:", item.itemIndex);
			return true;
		}
		return false;
	}

	public final void setLinkCount(short linkCount) {
		this.linkCount = linkCount;
	}

	public final short getLinkCount() {
		return linkCount;
	}

	private String getLinkUrl(Item item) {
		final Context context = this;
		if (context.pageContent == null || item == null || item.itemIndex == -1) {
			return null;
		}
		String url = null;
		synchronized (context.lock) {
			url = (String) context.pageContent.get(item.itemIndex);
		}

		if (url != null && (!url.startsWith("http://")) && (!url.startsWith("https://"))) {
			String lurl = url.toLowerCase();
			if ((!lurl.startsWith("click:")) && (!lurl.startsWith("client:"))) {
				url = "http://" + url;
			}
		}
		return url;
	}

	public final String getSelectedLink() {
		return getLinkUrl(currentItem);
	}

	public final void onCommand(MenuCommand cmd, Item item) {
		handleCommand(cmd);
	}

	/**
	 * Text inputs refresh their own command bar and hide the options menu. Other items show it
	 * unless search or cursor mode is on. The previous item is then deselected and a text input is
	 * blurred before the new item takes focus.
	 */
	public final void setActiveItem(final Item item) {
		if (item != null && item instanceof TextInput) {
			((TextInput) item).refreshCommandBar();

			if (item.getScreen() != null) {
				item.getScreen().setOptionsVisible(false);
			}
		} else {

			if (getScreen() != null && view instanceof DocumentView) {
				if (!Context.searchMode && !DocumentView.cursorMode) {
					getScreen().setOptionsVisible(true);
				} else {
					getScreen().setOptionsVisible(false);

				}
			}
		}

		if (currentItem != null) {
			currentItem.selected = false;

			if (currentItem instanceof TextInput) {
				((TextInput) currentItem).onBlur();
			}
		}

		if (item != null) {
			item.selected = true;
		}
		currentItem = item;
		// Once an item is focused, the page caption uses style 48.
		captionText = AppUtil.styles[48];

		if (!Context.searchMode && !DocumentView.cursorMode) {
			updateSoftKeys(item);
		}

	}

	/**
	 * Case-insensitive search over the sorted text pieces, which lets a match span several pieces.
	 * It starts one character after the previous match and wraps around through all pieces. A
	 * match becomes the selection from anchor to cursor, is scrolled to the centre and takes
	 * focus. Without a match, "Not Found" is shown and search mode ends.
	 */
	public final void searchText(String s) {
		Context.searchQuery = s;
		int len = s.length();
		ObjectList ar = getSearchableItems();
		int size = ar.size;
		int n = searchIndex, pos = searchOffset;
		int ii = 0, jj = pos, bi = 0, bj = 0, i = 0, passes = 0;

		// A page without text ends the search at once.
		if (size == 0) {
			AppHost.loadScreen("Not Found");
			exitSearch();
			return;
		}

		// scan the text items cyclically, starting after the previous match
		do {

			int i1 = (n + ii) % size;
			TextItem2 match = (TextItem2) ar.get(i1);

			// jj is advanced before the test, so the previous match's first character is skipped.
			// Past the end of a piece, the scan moves to character 0 of the next piece in cyclic
			// order.
			if (++jj >= match.text.length) {
				jj = 0;
				ii++;
				i1 = (n + ii) % size;
				match = (TextItem2) ar.get(i1);
			}

			if (Character.toLowerCase(s.charAt(i)) == Character.toLowerCase(match.text[jj])) {

				// bi and bj remember where the current partial match began.
				if (i == 0) {
					bi = ii;
					bj = jj;
				}

				i++;
				if (i >= len) {
					if (view != null && view instanceof DocumentView) {

						DocumentView dv = (DocumentView) view;
						dv.scrollIntoView(match.x + (match.width - dv.getViewWidth()) / 2, match.y + (match.height - dv.getViewHeight()) / 2, dv.getViewWidth(), dv.getViewHeight());

						// The anchor is the first matched character and the cursor is one past the
						// last.
						dv.anchorItem = searchIndex = (n + bi) % size;
						dv.anchorChar = bj;
						searchOffset = bj;

						dv.cursorItem = i1;
						dv.cursorChar = jj + 1;

						dv.items.clear();
						dv.items.add(match);
						dv.focusedItem = match;

						setActiveItem(match.getComponent(this));
						dv.selector.setPosition((short) (match.x + match.width / 2), match.y + match.height / 2);
					}

					// Finding the same start position again means the text occurs only once.
					if (n == searchIndex && pos == searchOffset) {
						AppHost.loadScreen("Only one result found");
					}
					return;
				}
			} else {
				// After a partial match, scanning resumes one character after where that partial
				// match began, so overlapping matches are still found.
				if (i > 0) {
					ii = bi;
					jj = bj;
					i = 0;
				}
			}

		} while (ii < size || jj < pos || ++passes < len);

		AppHost.loadScreen("Not Found");
		exitSearch();
	}

	/**
	 * Search reuses cursor mode; OK is relabelled "Next" and Cancel ends the search.
	 */
	public final void enterSearchMode() {
		searchMode = true;
		updateSoftKeys(null);

		BrowserPage la = (BrowserPage) getScreen();
		la.enterSubPage();

		okCommand.label = "Next";

		la.addCommand2(okCommand);
		la.addCommand2(cancelCommand);
		getScreen().setOptionsVisible(false);

		DocumentView.cursorMode = true;

	}

	/**
	 * Leaves both search and cursor mode and shows the options menu again.
	 */
	private void exitSearch() {

		searchMode = false;
		updateSoftKeys(null);

		getScreen().setOptionsVisible(true);

		DocumentView.cursorMode = false;
	}

	/**
	 * Collects the TextItem2 items in page order and sorts them with ToStringComparator, using the
	 * first one as the comparator. The result is cached until a reset, and an empty page gives an
	 * empty cached list.
	 */
	public final ObjectList getSearchableItems() {

		if (searchResults == null) {

			ObjectList ar = new ObjectList(512);

			for (int i = 0; i < items.size; i++) {
				Object o = items.get(i);
				if (o instanceof TextItem2) {
					ar.add(o);
				}
			}

			searchResults = new ObjectList();
			if (ar.size > 0) {

				Object[] data = new Object[ar.size];
				System.arraycopy(ar.elements, 0, data, 0, ar.size);

				ToStringComparator.quickSort(data, data.length, (TextItem2) data[0]);

				searchResults.appendRange(data, 0, data.length);
			}

		}

		return searchResults;
	}

	/**
	 * Starts text selection for a copy. If the view has no selector yet, the start is retried
	 * later through queued events.
	 */
	public final void enterReplicateMode() {

		DocumentView dv = (DocumentView) view;

		if (dv.selector == null) {
			// Copy > Custom content runs under the copy form, which made the view drop its cursor.
			replicateLater(5);
			return;
		}

		DocumentView.cursorMode = true;
		updateSoftKeys(null);

		BrowserPage la = (BrowserPage) getScreen();
		la.enterSubPage();

		okCommand.label = "OK";
		la.addCommand2(okCommand);
		la.addCommand2(cancelCommand);

		la.addCommand2(replicateHint);
		dv.syncCursor();
		getScreen().setOptionsVisible(false);
	}

	/**
	 * Leaves cursor mode only and does not change searchMode.
	 */
	public final void exitSearchMode() {
		DocumentView.cursorMode = false;
		updateSoftKeys(null);

		getScreen().setOptionsVisible(true);
	}

	/**
	 * Joins the sorted text pieces that intersect the visible area, in sorted order.
	 */
	public final String getAllText() {
		DocumentView dv = (DocumentView) view;
		short x = dv.getScrollX();
		int y = dv.getScrollY();
		int w = dv.getViewWidth();
		int h = dv.getViewHeight();

		StringBuffer sb = new StringBuffer(1024);
		ObjectList ar = getSearchableItems();
		for (int i = 0; i < ar.size; i++) {
			TextItem2 ti = (TextItem2) ar.get(i);
			if (DocumentView.intersects(ti.x, ti.y, ti.width, ti.height, x, y, w, h)) {
				sb.append(ti.text);
			}
		}

		return sb.toString();
	}

	/**
	 * All text of the page, in the order of the sorted pieces.
	 */
	public final String getSelectedText() {
		return toString(getSearchableItems());
	}

	/**
	 * Returns the full text of the element under the first focused piece. The cursor is set on
	 * that piece, and the scan moves back and then forward over sorted pieces sharing its index.
	 * This relies on the pieces of one element being adjacent in the sorted list. Returns null
	 * when nothing is focused or the focus is not text.
	 */
	public final String getNextMatchText() {
		DocumentView dv = (DocumentView) view;
		ObjectList ar = dv.items;

		// Copy > Selected object/link run under the copy form, which emptied the view's focus list.
		if ((ar == null || ar.size == 0) && currentItem != null && currentItem.itemIndex != -1) {
			ObjectList all = getElements();
			for (int k = 0; k < all.size; k++) {
				if (((Item2) all.get(k)).index == currentItem.itemIndex) {
					ar = new ObjectList();
					ar.add(all.get(k));
					break;
				}
			}
		}

		if (ar == null || ar.size == 0) {
			return null;
		}

		Item2 i2 = ((Item2) ar.get(0));
		if (!(i2 instanceof TextItem2)) {
			return null;
		}

		dv.locateCursor(i2.x, i2.y);

		int n = i2.index;
		ObjectList all = getSearchableItems();
		int i = dv.cursorItem;

		// Moves back to the first piece of the element.
		while (i >= 0 && n == ((TextItem2) all.get(i)).index) {
			i--;
		}

		i++;

		ObjectList matches = new ObjectList();
		while (i < all.size && n == ((TextItem2) all.get(i)).index) {
			matches.add(all.get(i));
			i++;
		}

		return toString(matches);
	}

	private static String toString(ObjectList ar) {
		StringBuffer sb = new StringBuffer(1024);
		for (int i = 0; i < ar.size; i++) {
			sb.append(((TextItem2) ar.get(i)).text);
		}

		return sb.toString();
	}

	/**
	 * Text between the selection anchor and cursor, swapped into document order first. Example:
	 * anchor at piece 3, character 5 and cursor at piece 1, character 2 give characters 2.. of
	 * piece 1, all of piece 2 and characters 0..4 of piece 3.
	 */
	public final String getMatchText() {
		DocumentView dv = (DocumentView) view;
		ObjectList ar = getSearchableItems();

		StringBuffer sb = new StringBuffer(1024);

		int n1 = dv.anchorItem, m1 = dv.anchorChar;
		int n2 = dv.cursorItem, m2 = dv.cursorChar;

		if (n2 < n1 || (n2 == n1 && m2 < m1)) {
			n1 = dv.cursorItem;
			m1 = dv.cursorChar;
			n2 = dv.anchorItem;
			m2 = dv.anchorChar;
		}

		for (int i = n1; i <= n2; i++) {
			TextItem2 m = (TextItem2) ar.get(i);
			char[] text = m.text;
			int beg = (i == n1) ? m1 : 0;
			// The cursor position is exclusive, so the last piece stops before m2.
			int len = (i == n2) ? m2 : text.length;
			sb.append(text, beg, len - beg);
		}

		return sb.toString();
	}

	/**
	 * Resets a BrowserPage's soft keys. An item with several commands, or with commands but no
	 * default, gets a sub page that lists them; the back command is present only while
	 * refreshCommands runs.
	 */
	private void updateSoftKeys(Item i) {

		BaseScreen ui = getScreen();

		if (!(ui instanceof BrowserPage)) {
			return;
		}

		BrowserPage la = (BrowserPage) ui;

		synchronized (ui) {

			la.exitSubPage();
			la.setSuspended(false);

			if (i != null) {

				synchronized (i) {
					ObjectList cmds = null;

					if ((cmds = i.getCommands()) != null && cmds.size > 0 && (cmds.size > 1 || i.getCommand() == null)) {
						AppUtil.hasPending = true;
						la.setSuspended(true);
						la.enterSubPage();
						la.addCommand2(BrowserPage.backCommand2);
						i.refreshCommands();
						la.removeCommand2(BrowserPage.backCommand2);
					}
				}

			}

		}
	}

	/**
	 * Registers an image item with the resource for its index.
	 * 
	 * @param src
	 *            - the TextItemBox which represents the image
	 */
	public final void addImageItem(TextItemBox src) {
		// Index numbers shared by several boxes reuse one Resource, so an image loaded for one
		// index reaches all of them.
		Resource r = null;
		if ((r = findAnchor(src.index)) == null) {
			r = new Resource(src.index);
			anchorList.add(r);
		}

		// Records getCount() at this moment as the box's position; layoutItems later rewrites the
		// positions from the final item list.
		r.attributes.add(new Integer(getCount()));
		src.background = r;
	}

	/**
	 * Last match wins when scanning from the end; null when no resource has the index.
	 */
	public final Resource findAnchor(int index) {
		for (int i = anchorList.size - 1; i >= 0; i--) {
			Resource r = (Resource) anchorList.get(i);
			if (r.index == index) {
				return r;
			}
		}
		return null;
	}

	/**
	 * Clears everything resetState clears, plus variables, cache and cards, before the base class
	 * resets. Errors from cancelling the loader are ignored.
	 */
	public final void resetContext() {
		try {
			setPageLoader(null);
		} catch (Exception e) {
		}

		clearPageState();
		clear();
		clearAnchors();
		anchorList.clear();
		headers.clear();

		if (pageContent != null) {
			pageContent.clear();
			pageContent = null;
		}

		pageEntries.clear();
		currentBox = null;
		variables.clear();
		cache.clear();
		super.resetContext();
	}

	/**
	 * Gets the focused item of this set.
	 * 
	 * @return Item - the item
	 */
	public final Item getFocusedItem() {
		return currentItem;
	}

	/**
	 * Changes only the highlight of the next label and repaints its area; it does nothing when no
	 * label is set.
	 */
	public final void setAnchorSelected(boolean s) {
		if (nextLabel != null) {
			nextLabel.highlighted = s;
			((DocumentView) view).invalidateRegion(new Rect(nextLabel.x, nextLabel.y, nextLabel.width, nextLabel.height));
		}
	}

	public final void setRequestHandler(TransferTask h) {
		requestHandler = h;
	}

	public final TransferTask getConnectionHandler() {
		return requestHandler;
	}

	public final void setFont(Font font) {
		this.font = font;
	}

	public final Font getFont() {
		return this.font;
	}

	public final int getCount() {
		return super.getCount();
	}

	/**
	 * Only active with autosave and auto-next. "Next" gets priority 3, and the chapter labels get
	 * priority 2 unless a priority-3 label was already found.
	 */
	public final void checkNextLabel(LabelFactory label) {
		if (SettingsScreen.autoSaveEnabled && autoNext) {

			String text = new String(label.text).trim();
			if (text.equals("Next") || text.equals("Next")) {

				nextLabel = label;
				nextPriority = 3;
			} else if (text.equals("Next Chapter") || text.equals("The next chapter")) {
				if (nextPriority < 3) {
					nextLabel = label;
					nextPriority = 2;
				}
			} else if (text.length() == 3 && text.startsWith("Next") && nextPriority < 2) {
				nextLabel = label;
				nextPriority = 1;
			}
		}
	}

	/**
	 * A loader marked for restart is already running and is woken; any other loader is started.
	 * The loader must not be null.
	 */
	private static void releaseLoader(PageLoader2 e) {
		if (e.restartRequested) {
			e.waiting = false;
			synchronized (e.notification) {
				e.notification.notifyAll();
			}
		} else {
			e.start();
		}
	}

	/**
	 * Shows another card of the deck already loaded, without a request. This happens for "#key" or
	 * for the deck address with a fragment; the card key comes from pendingFragment when set.
	 * Returns false when the card is unknown or already shown.
	 */
	private boolean tryLocalAnchor(String l) {

		int index = l.indexOf('#');
		String s = l;

		if (index != -1) {
			s = l.substring(0, index);
		}

		if ((index == 0) || s.equals(pageUrl)) {
			String fragment = pendingFragment;
			if (fragment == null) {
				fragment = index == -1 ? l : l.substring(index + 1);
			}

			LayoutBox box = (LayoutBox) pageEntries.get(fragment);
			if (box != null && box != currentBox) {

				if (index == 0) {
					// A bare fragment becomes the full address, so history and soft keys see the
					// deck address.
					l = pageUrl + l;
				}

				// Saves the old card's view position before its items are replaced.
				stopPage();
				resetPage();

				ObjectList items = getElements();
				ObjectList style = getHeaders();

				items.clear();
				items.addAll(box.rightStyle);
				style.clear();
				style.addAll(box.headers);
				contentHeight = box.height;
				pageWidth = box.width;
				title = box.name;

				AppUtil.applyTitle(AppUtil.windowManager.tabIndexOf(getScreen()), getScreen(), box.name, getScreen().isMenuFocused());
				currentBox = box;
				currentEntry = fragment;
				handleLink(l);

				// Images already loaded for the new card are laid out before it is recorded.
				layoutItems();
				// a card shown by a link of its deck is no start point, as other links (Profiler.record)
				if (activeLoader != null) {
					activeLoader.previousState = 9;
				}
				Profiler.getInstance().record(this, l, title);

				Profiler.getInstance();
				// Marks the page in Profiler with state 1 after it is recorded in history.
				Profiler.mark(this, (byte) 1);

				// Resets the command type so the card's default command runs in startTimerTask.
				setCommandType((byte) 10);

				runPendingTask();
				startTimerTask();
				return true;
			}
		}

		return false;
	}

	/**
	 * Clears the shown items and the search cache but keeps anchors, cards and the link table, so
	 * a card switch can reuse them.
	 */
	public final void resetPage() {
		ready = false;
		clearPageState();
		clear();
		headers.clear();

		contextId++;
		if (contextId >= 0x7f) {
			contextId = 0;
		}

		if (view != null) {
			((DocumentView) view).reloadView();
		}

		searchResults = null;
		nextLabel = null;
		nextPriority = 1;
		System.gc();
	}

	public final void load(String url) {
		loadPage(url, null, true, false);
	}

	/**
	 * The current address, unless it is a "client" or "click" pseudo-address, in which case the
	 * last document address is used.
	 */
	private String getCurrentDocumentUrl() {
		String s = null;
		if (currentUrl != null) {
			s = currentUrl.toLowerCase();
		}
		if (s != null && !s.startsWith("client") && !s.startsWith("click")) {
			return currentUrl;
		}
		return documentUrl;
	}

	/**
	 * Loads a resolved address with method 3 when animated, else 4, and starts the loader. A
	 * pending load skips the card check and sends the previous document as referer. That address
	 * is read before startConnection overwrites currentUrl.
	 */
	public final void loadPage(final String url, final byte[] data, final boolean animate, final boolean pending) {

		if (!pending && tryLocalAnchor(url)) {
			return;
		}

		String from = getCurrentDocumentUrl();

		startConnection(resolveRelative(url, true), null, data, -1, animate ? 3 : 4);

		if (pending) {
			activeLoader.setReferer(from);
		}

		releaseLoader(activeLoader);

	}

	/**
	 * Replaces a stored cookie that equals the parsed one. A cookie whose expiry has passed is not
	 * stored, so it deletes the old one. Parse errors are ignored.
	 */
	public final void addCookie(String dataText, String server) {

		final Context context = this;
		try {
			CookieParser data = new CookieParser(server, dataText);
			int idx = context.cookies.indexOf(data);

			Date date = data.getExpires();
			if (idx >= 0) {
				context.cookies.removeElementAt(idx);
			}

			if (date == null || System.currentTimeMillis() < date.getTime()) {
				context.cookies.addElement(data);
			}

		} catch (Exception e) {
		}

	}

	/**
	 * Builds a Cookie header value from every cookie matching the host and path, each followed by
	 * "; ". Secure cookies go only over HttpsConnection. Returns "" when the connection reports no
	 * host; a null connection matches against an empty host. A null path is treated as "/".
	 */
	public final String buildCookieHeader(final HttpConnection conn, String resourcepath) {
		String str = "";
		String host = "";

		if (conn != null && (host = conn.getHost()) == null) {
			return "";
		}

		if (resourcepath == null) {
			resourcepath = "/";
		}

		final Context context = this;
		boolean isHttps = conn instanceof HttpsConnection;

		for (int i = 0; i < context.cookies.size(); i++) {
			CookieParser tmp = (CookieParser) context.cookies.elementAt(i);

			if (!tmp.matches(host, resourcepath)) {
				continue;
			}
			// secure cookies only go over https
			if (isHttps || !tmp.isSecure()) {
				str += tmp.toString() + "; ";
			}

		}

		return str;
	}

	/**
	 * Resolves a link and records any fragment in pendingFragment.
	 */
	public final String resolveUrl(String relative) {
		return resolveRelative(relative, true);
	}

	/**
	 * Resolves a link against this page. A bare fragment returns the current document without its
	 * fragment, and a "/" path with a fragment is joined to the site root. Otherwise "/" or "\" paths
	 * are joined to the root, "?" queries to pageUrl, and relative paths to basePath. Each leading
	 * "../" removes one path segment; for example basePath "h/a/b" with "../c" gives "h/a/c".
	 */
	public final String resolveRelative(final String l, final boolean allowFragment) {
		String absolute = AppUtil.unescapeXml(l.trim());

		int i = absolute.indexOf('#');
		String ss;

		if (i != -1) {
			if (allowFragment) {
				// The fragment is stored even when the rest of the link is absolute.
				pendingFragment = absolute.substring(i + 1);
			}

			// Without a document address, a link with a fragment is returned unresolved.
			if ((ss = getCurrentDocumentUrl()) == null) {
				return absolute;
			}

			if (absolute.startsWith("/")) {
				return rootUrl + absolute.substring(1);
			}

			if (i == 0) {
				int index = ss.indexOf('#');

				return index != -1 ? ss.substring(0, index) : ss;
			}
		}

		if (!absolute.startsWith("http://") && (!absolute.startsWith("https://"))) {

			if (absolute.startsWith("/") || absolute.startsWith("\\")) {
				absolute = absolute.substring(1);
				return rootUrl + absolute;
			}

			// A query alone is appended to pageUrl, so "?p=2" gives pageUrl + "?p=2".
			if (absolute.startsWith("?")) {
				return pageUrl + absolute;
			}

			// A trailing '/' on basePath is dropped before the join, so "h/a/" and "x" give
			// "h/a/x".
			ss = basePath;
			if (ss.endsWith("/")) {
				ss = ss.substring(0, ss.length() - 1);
			}

			// Each step removes three characters, the "../", and one segment of the base.
			while (absolute.startsWith("..") && absolute.length() > 2) {
				absolute = absolute.substring(3);
				for (i = ss.length() - 1; i >= 0; i--) {
					if (ss.charAt(i) == '/' || ss.charAt(i) == '\\') {
						break;
					}
				}
				ss = ss.substring(0, i);
			}

			absolute = ss + "/" + absolute;
		}
		return absolute;
	}

	/**
	 * rootUrl serves links starting with "/", and basePath, computed without the query, serves
	 * relative links.
	 */
	public final void setBaseUrl(String url) {
		rootUrl = AppUtil.rootOf(url);
		String path = null;

		int i;
		if ((i = url.indexOf('?')) != -1) {
			path = url.substring(0, i);
		} else {
			path = url;
		}

		basePath = AppUtil.pathOf(path);
	}

	public final void addRange(Item2 item) {
		super.addRange(item);
		if (!isDynamicMode()) {
			return;
		}
	}

	/**
	 * Stores the command that runPendingTask runs once.
	 */
	public final void setTimerTask(Command2 t) {
		pendingCommand = t;
	}

	/**
	 * The type is kept by the next startConnection only, because modeSet is cleared there.
	 */
	public final void setCommandType(byte i) {
		modeSet = true;
		commandType = i;
	}

	/**
	 * The command is cleared before it runs, so it may set a new one. Nothing runs while
	 * commandType is 2.
	 */
	public final void runPendingTask() {
		if (pendingCommand != null && commandType != 2) {
			Command2 t = pendingCommand;
			pendingCommand = null;
			t.execute();
		}
	}

	/**
	 * Runs the current card's command for commandType. It then replaces any running timer with one
	 * for the card's type-12 command; a negative delay leaves no timer.
	 */
	public final void startTimerTask() {
		if (currentBox == null || currentBox.attributes == null) {
			return;
		}

		Command2 t = findBoxCommand(commandType);
		if (t != null) {
			t.execute();
		}

		// command type 12 is the timed command of the current box
		if ((t = findBoxCommand((byte) 12)) != null) {

			cancelTimer();
			int delay = t.getDelay();

			if (delay >= 0) {
				timerCommand = t;
				timer = new Timer();
				timer.schedule(new MoveTask(this, 0), delay);
			}

		}
	}

	public final void cancelTimer() {
		timerCommand = null;

		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Empty or null names are ignored, and a null value is stored as "".
	 */
	public final void putVariable(String name, String value) {
		if (name == null || name.length() <= 0) {
			return;
		}

		variables.put(name, value == null ? "" : value);
	}

	/**
	 * Accepts "$(name)", "$name" ending at '&', or a plain name, and drops anything from ':' on.
	 * Example: "x=$(a:b)" looks up "a". Returns null for unknown names.
	 */
	public final String getVariable(String name) {
		String value = null;
		if (name != null) {
			name.length();
			int i = name.indexOf("$");

			if (i != -1) {
				int beg = name.indexOf("(", i + 1);
				if (beg != -1) {
					int end = name.indexOf(")", beg + 1);

					if (end != -1) {
						name = name.substring(beg + 1, end);
					} else {
						name = name.substring(beg + 1);
					}

				} else {
					int and = name.indexOf("&", i + 1);
					if (and != -1) {
						name = name.substring(i + 1, and);
					} else {
						name = name.substring(i + 1);
					}
				}
			}

			i = name.indexOf(":");
			if (i != -1) {
				name = name.substring(0, i);
			}

			value = (String) variables.get(name);
		}

		return value;
	}

	/**
	 * Replaces the first reference on each pass with its value, URL-encoded as UTF-8, or "" when
	 * unset. It repeats until no '$' is left. Examples with a = "7": "p?u=$(a)&x=1" gives
	 * "p?u=7&x=1", and "q=$a&x" gives "q=7&x".
	 */
	public final String expandVariables(String url) {
		StringBuffer var = new StringBuffer();
		int i = 0;

		while (i != -1) {
			var.delete(0, var.length());
			int j = url.indexOf("$(");
			int k = -1;
			if (j != -1) {
				i = j;
				var.append(url.substring(0, j));
				k = url.indexOf(")", j);
			} else {
				j = url.indexOf('$');
				i = j;

				if (j == -1) {
					break;
				}

				var.append(url.substring(0, j));

				k = url.indexOf("&", j);

				if (k != -1) {
					// k points just before '&', so the '&' and the rest of the address are kept.
					k--;
				}
			}

			String value = getVariable(url);
			value = value == null ? "" : AppUtil.encodeUrl(value, "utf-8");

			var.append(value);
			if (k != -1) {
				var.append(url.substring(k + 1));
			}

			url = var.toString();

		}

		return url;
	}

	public final void clearVariables() {
		variables.clear();
	}

	/**
	 * Commands are stored by their type as a string, and each is bound to this page as its engine.
	 */
	public final void putCommand(LayoutBox a, Command2 t) {
		if (a != null && t != null) {
			final Context context = this;
			t.engine = context;
			a.attributes.put(String.valueOf(t.type), t);
		}
	}

	/**
	 * The timed (type 12) command of a card, or null for no card.
	 */
	public static Command2 commandOf(LayoutBox element) {
		return element != null ? (Command2) element.attributes.get(String.valueOf(12)) : null;
	}

	private Command2 findBoxCommand(byte type) {
		Command2 t = null;
		if (currentBox != null) {
			t = (Command2) currentBox.attributes.get(String.valueOf(type));
		}
		return t;
	}

	/**
	 * While the loader carries form data, only the card named by it becomes current; otherwise the
	 * first card added does. A card with an existing key replaces the older one.
	 */
	public final void addPageEntry(LayoutBox box) {
		String ss = activeLoader.getFormData();

		if (ss != null) {
			if (ss.equals(box.key)) {
				setCurrentEntry(box);
			}
		} else if (pageEntries.isEmpty()) {
			setCurrentEntry(box);
		}

		pageEntries.put(box.key, box);
	}

	private void setCurrentEntry(LayoutBox box) {
		currentBox = box;
		currentEntry = box.key;
	}

	public final LayoutBox getCurrentEntry() {
		return currentBox;
	}

	public final void clearPageHashes() {
		pageEntries.clear();
	}

	/**
	 * The percent value is ignored; only the timed command runs.
	 */
	public final void onValueChanged(int percent) {
		if (timerCommand != null) {
			timerCommand.execute();
		}
	}

	/**
	 * Reflows the current card block by block, where a block is a run of items with the same
	 * extraX. Blocks with images that are loaded but not yet placed are laid out around them.
	 * Later blocks are then moved by the height and line count gained. Lines are aligned by the
	 * block's first item, and the result is written back to the items and the card. Does nothing
	 * without a current card.
	 */
	public final void layoutItems() {

		if (currentBox == null) {
			return;
		}

		final Context context = this;
		ObjectList all = new ObjectList(), cached;
		all.addAll(context.getElements());

		cached = new ObjectList();

		shiftY = 0;
		int size = all.size;
		int start = 0;
		int[] range = new int[2];
		int yd = 0;

		for (int i = 0; i < size; i += range[1] - range[0] + 1) {
			final Item2 i2 = (Item2) all.get(i);

			range[0] = 0;
			range[1] = 0;
			int[] index = findImageRange(all, i, i2.extraX, range);

			// Earlier image layouts moved this block down by yd and added shiftY lines.
			if (yd != 0) {

				for (int j = range[0]; j <= range[1]; j++) {
					final Item2 item = (Item2) all.get(j);
					item.y += yd;
					item.extraY += shiftY;
				}

			}

			if (index != null) {
				// Bottom of the block's last line before the images change it.
				int y = rowBottom(all, range[0], range[1]);

				if (index.length == 1) {
					layoutImage(all, cached, range, index[0]);
				} else {
					// several images in one block: lay them out one after another
					ObjectList in = new ObjectList(), out = new ObjectList();
					int[] r2 = new int[2];

					in.appendRange(all.elements, range[0], range[1] - range[0] + 1);

					// Each pass lays out the first image still unplaced, and layoutImage marks it
					// visible. The next search therefore skips it, and the loop ends once every
					// image is placed.
					for (int[] next = findImageRange(in, 0, i2.extraX, r2); next != null; next = findImageRange(in, 0, i2.extraX, r2)) {

						if (out.size > 0) {
							out.clear();
						}

						layoutImage(in, out, r2, next[0]);
						in.clear();
						in.addAll(out);
					}

					cached.addAll(out);
				}

				// yd grows by how far the block's last line moved down.
				yd += rowBottom(cached, start, cached.size - 1) - y;

			} else {

				cached.appendRange(all.elements, range[0], range[1] - range[0] + 1);
			}

			int last = cached.size - 1;
			int offset = start;
			int count;
			int ed;

			// extraFlags 8 aligns lines right, 1 centres them, and 4 leaves the block untouched.
			// Example with pageWidth 240, centring a 100-wide line whose first item sits at x 3:
			// dx is ((234 - 100) >> 1) - 3 = 64.
			if ((count = cached.size) != 0 && (ed = ((Item2) cached.get(offset)).extraFlags) != 4) {
				int index2;

				for (; offset < count && offset <= last; offset = index2) {
					final Item2 item = (Item2) cached.get(offset);
					Item2 other = item;
					int x = item.width;
					// A line is a run of neighbouring items with equal extraY; label builders add
					// no width.
					for (index2 = offset + 1; index2 < count && (other = (Item2) cached.get(index2)).extraY == item.extraY; index2++) {
						if (!(other instanceof LabelItemBuilder)) {
							x += other.width;
						}
					}

					int dx = 0;

					if (ed == 8) {
						other = (Item2) cached.get(index2 - 1);
						dx = pageWidth - 6 - other.x - other.width;
					} else if (ed == 1) {
						dx = ((pageWidth - 6 - x) >> 1) - item.x;
					}

					for (; offset < index2 && offset < count; offset++) {
						final Item2 moved = (Item2) cached.get(offset);
						moved.x += dx;
					}
				}
			}
			start = cached.size;
		}

		contentHeight += yd;

		clear();
		getHeaders().clear();

		for (int i2 = 0; i2 < cached.size; i2++) {
			addRange((Item2) cached.get(i2));
		}

		updateView();

		int count = super.getCount();
		int anchors = anchorList.size;
		// Each resource's recorded position is reset to the index of the box drawing it in the
		// rebuilt list; if several boxes share it, the last one wins.
		for (int i1 = 0; i1 < anchors; i1++) {
			final Resource rc = (Resource) anchorList.get(i1);
			for (int j = 0; j < count; j++) {
				Object item = items.get(j);
				if ((item instanceof TextItemBox) && ((TextItemBox) item).background == rc) {
					rc.attributes.clear();
					rc.attributes.add(new Integer(j));
				}
			}
		}

		// The card keeps the new layout, so a later card switch or cache save sees it.
		currentBox.setBorders(getHeaders(), getElements());
		currentBox.height = contentHeight;

	}

	/**
	 * Sets range to the block starting at start, running while extraX equals block. Returns the
	 * indices of image boxes whose image is loaded but not yet visible, or null when there are
	 * none.
	 */
	private static int[] findImageRange(ObjectList list, int start, int block, int[] range) {
		Vector found = new Vector();
		range[0] = start;
		int i = start;
		int size = list.size;
		Item2 item;
		for (; i < size && (item = (Item2) list.get(i)).extraX == block; i++) {
			if (item instanceof TextItemBox) {
				TextItemBox box = (TextItemBox) item;
				if (box.background.getImage() != null && !box.visible) {
					found.addElement(new Integer(i));
				}
			}
		}
		range[1] = i - 1;

		int n = found.size();
		if (n > 0) {
			int[] result = new int[n];
			for (int k = 0; k < n; k++) {
				result[k] = ((Integer) found.elementAt(k)).intValue();
			}
			return result;
		}
		return null;
	}

	/**
	 * Lays one image and the items around it on a pen that begins at x=3. Images wider than the
	 * page are scaled to pageWidth-9; for example, 300x200 on a 240-wide page becomes 231x154.
	 * A single fixed dimension keeps the aspect ratio.
	 */
	private void layoutImage(ObjectList cached, ObjectList result, int[] pair, int m) {
		final TextItemBox box = ((TextItemBox) cached.get(m));
		Image img = box.background.getImage();

		if (img == null) {
			return;
		}

		int w = img.getWidth();
		int h = img.getHeight();
		// Width left after the 3-pixel left and 6-pixel right margins.
		int mw = pageWidth - 3 - 6;

		// scale down images wider than the page
		if (w > pageWidth) {
			h = h * mw / w;
			w = mw;
			box.fixedWidth = true;
			box.minWidth = w;
			box.width = (short) mw;
			box.height = (short) h;
		}

		int lineHeight = font.getHeight();
		int size = result.size;

		// With one dimension fixed, the other follows the aspect ratio. Example: a 100x50 image
		// with minHeight 25 becomes 50x25.
		if (!box.fixedHeight && !box.fixedWidth) {

			box.width = (short) (w);
			box.height = (short) h;

		} else if (box.fixedHeight && !box.fixedWidth) {

			box.height = (short) (box.minHeight);
			box.fixedWidth = true;
			box.width = (short) (w * box.height / h);
		} else if (box.fixedWidth && !box.fixedHeight) {
			box.width = (short) (box.minWidth);
			box.fixedHeight = true;
			box.height = (short) (h * box.width / w);
		} else if (box.fixedHeight && box.fixedWidth) {

			box.width = (short) box.minWidth;
			box.height = (short) box.minHeight;
		}

		// Layout starts at the top of the block's first line, with the first item's line number.
		paraIndex = ((Item2) cached.get(pair[0])).extraY;
		int end = ((Item2) cached.get(pair[1])).extraY;
		paraHeight = lineHeight;
		penX = 3;
		penY = rowTop(cached, pair[0], pair[1]);

		int i;
		// items up to and including the image
		for (i = pair[0]; i <= m; i++) {
			Item2 i2 = (Item2) cached.get(i);

			if (i2 instanceof LabelItemBuilder) {
				LabelItemBuilder b = (LabelItemBuilder) i2;
				// A label builder takes the bounds of the box just before it when both belong to
				// the same element.
				Object last = result.get(result.size - 1);
				if (last instanceof TextItemBox) {
					TextItemBox b2 = (TextItemBox) last;

					if (b.index2 == b2.index) {
						b.width = b2.width;
						b.height = b2.height;
						b.x = b2.x;
						b.y = b2.y;
						b.extraY = b2.extraY;
					}

				}
			} else {
				newLineIfNeeded(i2.width);

				i2.x = (short) (penX);

				// Only items on the image's own line move to the pen's y; the others keep theirs.
				if (i2.extraY == box.extraY) {
					i2.y = penY;
				}

				i2.extraY = paraIndex;
				penX += i2.width;

				if (paraHeight < i2.height) {
					paraHeight = i2.height;
				}

			}

			result.add(i2);

		}

		// items after the image flow around it; text is re-wrapped
		final int block = box.extraX;
		for (; i <= pair[1]; i++) {

			Item2 i2 = (Item2) cached.get(i);

			if (i2 instanceof LabelFactory || i2 instanceof TextItem2) {

				boolean input = (i2 instanceof LabelFactory);

				int offset = i + 1;
				// Neighbouring pieces of one element are joined and wrapped again; i skips the
				// pieces joined here.
				final StringBuffer text = new StringBuffer(new String(((TextItem2) i2).text));
				Item2 i1;
				while (offset <= pair[1] && (i1 = (Item2) cached.get(offset)).index == i2.index) {
					text.append(new String(((TextItem2) i1).text));
					offset++;
					i++;
				}

				final Font sf = ((TextItem2) i2).font;
				// Starts a new line when not even one sample character fits in the space left.
				newLineIfNeeded(sf.charWidth('\u5b57'));
				// The first line gets the space left on the pen's line, and the following lines
				// get the full width.
				String[] ss = AppUtil.wrapText(text.toString(), sf, availableWidth(), pageWidth - 3 - 6);

				int n = ss.length;

				for (int i3 = 0; i3 < n; i3++) {
					if (i3 > 0) {
						newLine();
					}
					int size2 = sf.stringWidth(ss[i3]);
					final TextItem2 part = input ? new LabelFactory() : new TextItem2();
					part.text = ss[i3].toCharArray();
					part.index = i2.index;
					part.x = (short) (penX);

					part.y = penY;

					part.width = (short) size2;
					part.height = (short) (sf.getHeight());

					// Label pieces get color 238 and alignment 1, and plain text gets 0 and 0.
					part.setColor(input ? 238 : 0);
					part.alignment = (byte) (input ? 1 : 0);
					part.font = sf;

					part.setLayoutData(i2.layoutData);
					part.extraX = block;
					part.extraY = paraIndex;
					result.add(part);

					penX += size2;
					if (paraHeight < sf.getHeight()) {
						paraHeight = sf.getHeight();
					}

				}

			} else if (i2 instanceof LabelItemBuilder) {
				LabelItemBuilder b = (LabelItemBuilder) i2;
				Object last = result.get(result.size - 1);
				if (last instanceof TextItemBox) {
					TextItemBox b2 = (TextItemBox) last;

					if (b.index2 == b2.index) {
						b.width = b2.width;
						b.height = b2.height;
						b.x = b2.x;
						b.y = b2.y;
						b.extraY = b2.extraY;
					}

				}

				result.add(i2);
			} else {

				newLineIfNeeded(i2.width);
				i2.x = (short) (penX);
				i2.y = penY;
				i2.extraY = paraIndex;
				result.add(i2);

				penX += i2.width;

				if (paraHeight < i2.height) {
					paraHeight = i2.height;
				}
			}

		}

		// Lines added by this layout: the new last line number minus the old one.
		shiftY += paraIndex - end;

		int lineHeight2 = imageBottom(result, box, size);
		// An image shorter than the tallest item on its line is centred.
		if (img.getHeight() < lineHeight2) {
			box.lineSpacing = 1;
		}

		// vertically align the items on the image's line
		if (box.lineSpacing != 2) {

			int line = box.extraY;
			int top = -1;

			for (int k = size; k < result.size; k++) {

				final Item2 item = (Item2) result.get(k);

				if (item.extraY < line) {
					continue;
				}

				if (top == -1) {
					top = rowTop(result, k, result.size - 1);
				}

				if (item.extraY > line) {
					break;
				}

				int yDelta = lineHeight2 - item.height;

				if (box.lineSpacing == 1) {

					item.y = top + (yDelta >> 1);
				} else if (box.lineSpacing == 0) {

					if ((item == box && box.alignment == 2) || item instanceof LabelItemBuilder) {
						yDelta--;
					}

					item.y = top + yDelta;
				}
			}

		}

		// Marks the image as placed so findImageRange skips it.
		box.visible = true;

	}

	/**
	 * Moves the pen to the next line, leaving a 2-pixel gap below the tallest item of the line.
	 */
	private void newLine() {
		penX = 3;
		penY += paraHeight + 2;
		paraHeight = 0;
		paraIndex++;
	}

	private void newLineIfNeeded(int w) {
		if (availableWidth() < w) {
			newLine();
		}
	}

	/**
	 * Example: pageWidth 240 with penX 100 leaves 134.
	 */
	private int availableWidth() {
		return pageWidth - penX - 6;
	}

	/**
	 * Largest bottom edge among items sharing the line of the item at end, scanning back no
	 * further than start. An empty list gives 0.
	 */
	private static int rowBottom(ObjectList ar, int start, int end) {
		if (ar == null || ar.size == 0) {
			return 0;
		}

		Item2 i2 = (Item2) ar.get(end);
		int bottom = i2.y + i2.height;
		int len = i2.extraY;

		for (int i = end - 1; i >= 0 && i >= start; i--) {
			i2 = (Item2) ar.get(i);
			if (i2.extraY != len) {
				break;
			}
			int k = i2.y + i2.height;
			if (bottom < k) {
				bottom = k;
			}
		}

		return bottom;
	}

	/**
	 * Smallest y among items from start onward that share start's line. An empty list gives 0.
	 */
	private static int rowTop(ObjectList ar, int start, int end) {
		if (ar == null || ar.size == 0) {
			return 0;
		}
		Item2 i2 = (Item2) ar.get(start);
		int minY = i2.y;

		int len = i2.extraY;
		int size = ar.size;

		for (int i = start + 1; i <= end && i < size; i++) {
			i2 = (Item2) ar.get(i);

			if (i2.extraY != len) {
				break;
			}

			if (minY > i2.y) {
				minY = i2.y;
			}
		}

		return minY;
	}

	/**
	 * Tallest height, not bottom edge, among the image and the items from index on that share its
	 * line.
	 */
	private static int imageBottom(ObjectList items, TextItemBox image, int index) {
		short bottom = image.height;
		int len = image.extraY;
		int size = items.size;

		for (int i = index; i < size; i++) {
			final Item2 item = (Item2) items.get(i);
			int k = item.extraY;
			if (k < len) {
				continue;
			}
			if (k > len) {
				return bottom;
			} else if (bottom < item.height) {
				bottom = item.height;
			}
		}
		return bottom;
	}

	public final boolean isDynamicMode() {

		if (mode == 1) {
			return true;
		}

		return false;

	}

	public final void setMode(byte mode) {
		this.mode = mode;
	}

	/**
	 * Stores the deck's cards in Profiler under the page key, using the parent page for a sub
	 * context. An existing cached entry only gets the current card's items and the link table. It
	 * stores nothing while a cancelled loader is active, without pageUrl, or without a link table.
	 */
	public final void saveToCache() {

		// a cancelled loader means another page is loading
		if ((activeLoader instanceof PageLoader2 && activeLoader.isCancelled()) || pageUrl == null) {
			return;
		}

		String key = AppUtil.buildKey(pageUrl, currentEntry);

		Context context = this;
		if (parentContext != null) {
			context = parentContext;
		}

		Object data = null;

		Profiler.getInstance();
		if ((data = Profiler.lookup(key, context)) != null && data instanceof ComponentData) {
			ComponentData cd = (ComponentData) data;

			if (pageContent != null) {

				// This path needs currentBox set whenever pageContent is.
				cd.items.clear();
				cd.headers.clear();
				cd.items.addAll(currentBox.rightStyle);
				cd.headers.addAll(currentBox.headers);
				cd.propertySet.setSource(pageContent);
			}

			return;
		}

		PropertySet propertySet = new PropertySet();
		propertySet.name = savedEntry;

		Hashtable children = pageEntries;

		for (Enumeration e = children.keys(); e.hasMoreElements();) {
			LayoutBox box = (LayoutBox) children.get(e.nextElement());
			if (box == null) {
				continue;
			}

			ObjectList args = new ObjectList(), vars = new ObjectList();

			if (box.rightStyle != null) {
				args.addAll(box.rightStyle);
			}

			if (box.headers != null) {
				vars.addAll(box.headers);
			}

			String key1 = AppUtil.buildKey(pageUrl, box.key);
			// Each card carries the current next label, so applyState can restore it.
			ComponentData cd = new ComponentData(box.name, args, vars, null, key1, box.width, box.height, nextLabel);

			ObjectList resources = box.style;

			if (cd.resources == null) {
				cd.resources = new ObjectList();
			} else {
				cd.resources.clear();
			}

			cd.resources.addAll(resources);

			Hashtable attributes = box.attributes;

			if (cd.attributes == null) {
				cd.attributes = new Hashtable();
			} else {
				cd.attributes.clear();
			}

			for (Enumeration e2 = attributes.keys(); e2.hasMoreElements();) {
				Object k = e2.nextElement();
				cd.attributes.put(k, attributes.get(k));
			}

			cd.entryKey = box.key;
			cd.propertySet = propertySet;
			propertySet.properties.put(box.key, cd);
		}

		if (pageContent == null) {
			return;
		}
		propertySet.setSource(pageContent);

		// The same key that stopPage uses, so both update one entry.
		String ck = context.toString() + pageUrl;

		Profiler.getInstance().put(ck, propertySet);
	}

	/**
	 * Does nothing when the window manager refuses a new window. Otherwise it clears its state,
	 * selects its last item and opens the focused link there.
	 */
	public final void goHome() {
		if (!AppUtil.windowManager.canOpenWindow()) {
			return;
		}
		WindowManager app = AppUtil.windowManager;
		app.clearState();
		app.selectItem(app.getItemCount() - 1);
		app.openUrl(0, getSelectedLink());
		ScreenNavigator.setCurrent(AppUtil.windowManager);
	}

	/**
	 * The child shares this page's screen and handler. Being a sub context, it starts no
	 * TransferTask, and only one child exists at a time.
	 */
	public final void openInNewWindow(String url) {

		if (childContext != null) {
			AppUtil.closeContext(childContext);
		}
		Context newContext = new Context();
		newContext.subContext = true;
		newContext.parentContext = this;
		newContext.screen = this.getScreen();
		newContext.handler = this.handler;
		childContext = newContext;
		newContext.navigate(url);

	}

	/** The loader last started for this page; it may be recycled for the next request. */
	public PageLoader2 activeLoader;
	/** Generation of the page's content: it advances (0..126) each time the page is reset. */
	public int contextId = 0;
	/** The focused form item of the page. */
	public Item currentItem;
	/** The image resource the server's records filled last. */
	public Resource currentResource;
	/** Set when the view released its buffer for memory; it then paints unbuffered. */
	public boolean bufferReleased = false;
	/** The caption style of the page once a form item is selected. */
	public AttributeSet captionText;
	/** The length of the page as the server sent it. */
	public int contentLength;
	/** Whether the gateway delivered the page as WAP (WML) content. */
	public boolean isWap = false;
	/** The soft key commands the owner screen shows for a new (left) or known (right) address. */
	public MenuCommand leftCommand;
	public MenuCommand rightCommand;

	/** The generation of the page's content (contextId) a loader works for. */
	public final int getSequence() {
		return contextId;
	}

	/**
	 * Gives up the page's running loader so another page can set it up again: the page no longer
	 * holds or cancels it. Returns it, or null when none runs.
	 */
	public final PageLoader2 detachLoader() {
		synchronized (lock) {
			PageLoader2 l = activeLoader;
			if (l == null || !l.isRunning()) {
				return null;
			}
			// Clearing pageLoader here keeps a later setPageLoader from cancelling the loader
			// handed out.
			if (pageLoader == l) {
				pageLoader = null;
			}
			activeLoader = null;
			return l;
		}
	}

	/**
	 * The loading task of the page ended (done, failed or stopped): the page drops it and shows
	 * itself again.
	 */
	public final void onEvent(TransferTask task) {
		// Only the task this page holds is dropped; an older task ending late leaves the newer one
		// in place.
		if (requestHandler == task) {
			requestHandler = null;
		}
		repaintPage();
	}

	/**
	 * An item of this page asks to close it. Only a sub context (openInNewWindow) closes: it is
	 * stopped and reset, and its parent drops it. Returns whether the page was closed.
	 */
	public final boolean requestClose() {
		Context parent = parentContext;
		if (!subContext || parent == null) {
			return false;
		}
		AppUtil.closeContext(this);
		if (parent.childContext == this) {
			parent.childContext = null;
		}
		parent.repaintPage();
		return true;
	}

	/**
	 * Lays the page shown out again as layoutItems does for a card: pictures that arrived take
	 * their sizes and the lines are aligned. A page without cards (HTML, XHTML) is laid out as
	 * one card.
	 */
	public final void layoutPage() {
		synchronized (lock) {
			if (currentBox != null) {
				layoutItems();
				return;
			}
			// The temporary card gives layoutItems a width to work with. It is removed in finally,
			// so the page never keeps a card it did not have.
			currentBox = new LayoutBox();
			currentBox.width = pageWidth;
			try {
				layoutItems();
			} finally {
				currentBox = null;
			}
		}
	}

	/**
	 * Enters the selection mode of a copy once the page's view has its cursor again, trying at
	 * most tries more times after the events (repaints) queued meanwhile.
	 */
	private void replicateLater(final int tries) {
		// Runs after the events already queued, by which time the view may have restored its
		// selector.
		GameCanvas.invokeLater(new Runnable() {
			public void run() {
				if (((DocumentView) view).selector != null) {
					enterReplicateMode();
				} else if (tries > 0) {
					replicateLater(tries - 1);
				}
			}
		});
	}
}
