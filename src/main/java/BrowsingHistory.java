import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class BrowsingHistory implements ItemActionListener, ActionListener, MessageListener {

	// Built-in frequent sites (timestamp, title, URL, start-point flag, record id, visit count)
	private static String[] defaultCommunity = {"0", "139 community", "http://shequ.10086.cn", "true", "0", "30"};
	private static String[] defaultBaiduBar = {"0", "Baidu Post Bar", "http://wapp.baidu.com/", "true", "0", "29"};
	private static String[] defaultStartingPoint = {"0", "Starting point", "http://wap.qidian.com/", "true", "0", "28"};
	/**
	 * Created once by getInstance, which also opens the store.
	 */
	private static BrowsingHistory instance;
	// All history entries, sorted by time, oldest first
	private Vector entries = new Vector(200);
	/**
	 * Static, so recordVisit and moveExistingVisit update the same list whichever target list
	 * fillHistoryList was given.
	 */
	public static ImageTabBar historyList = new ImageTabBar("History", AppUtil.styles[128]);
	public Item recentGroup;
	public Item earlierGroup;
	private Hashtable siteIcons;
	private static Image defaultIcon;
	private static MenuCommand goCommand = new MenuCommand("Go", 4, 2);
	// Frequently visited sites, sorted by visit count
	private Vector frequentSites = new Vector(10);
	public Container frequentList = new Container(false, AppUtil.styles[95]);
	private RecordStore store;
	// Tracks whether the RecordStore is currently open
	private static boolean storeOpen = false;

	// Returns the open history RecordStore
	public final RecordStore getStore() {
		return store;
	}

	// Returns true if the history RecordStore is currently open
	public static boolean isStoreOpen() {
		return storeOpen;
	}

	// Construct a new BrowsingHistory
	private BrowsingHistory() {
		Calendar start = Calendar.getInstance();
		start.setTime(new Date(System.currentTimeMillis()));
		historyList.wrapAround = true;
		// Lazily load the default site icon image
		if (defaultIcon == null) {
			defaultIcon = AppUtil.loadImage("i");
		}
	}

	// Get the singleton BrowsingHistory instance, opening the store on first access
	public static BrowsingHistory getInstance() {
		if (instance == null) {
			instance = new BrowsingHistory();
			instance.openStore();
		}
		return instance;
	}

	// Open (or create) the "h" RecordStore for storing history entries
	private void openStore() {
		// Reopening closes any previous handle first, so only one open handle is held at a time.
		if (store != null) {
			// Close the old store first before reopening
			AppUtil.closeQuietly(store);
		}
		try {
			store = RecordStore.openRecordStore("h", true);
			storeOpen = true;
		} catch (Exception ex) {
			return;
		}
	}

	// Close the given RecordStore and mark it as closed
	public static void closeStore(RecordStore rs) {
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception ex) {
			}
		}
		// Set even when rs is null or closing fails, so the next operation always reopens.
		storeOpen = false;
	}

	// Load all history records from the RecordStore into the entries vector
	public final void loadHistory() {
		// Both lists are rebuilt from scratch, so calling this twice does not duplicate entries.
		entries.removeAllElements();
		frequentSites.removeAllElements();
		// Start with the three built-in sites
		Vector bookmarks = new Vector();
		bookmarks.addElement(defaultStartingPoint);
		bookmarks.addElement(defaultBaiduBar);
		bookmarks.addElement(defaultCommunity);
		try {
			if (!storeOpen) {
				openStore();
			}
			// Records come back in no defined order, so the list is sorted afterwards.
			RecordEnumeration re = store.enumerateRecords(null, null, false);
			while (re.hasNextElement()) {
				int recordId = re.nextRecordId();
				byte[] data = store.getRecord(recordId);
				// Deserialize: timestamp(long), title(UTF), url(UTF), isStartPoint(bool), visit count(int), hasExtra(bool)
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bais);
				long timestamp = dis.readLong();
				String title = String.valueOf(dis.readUTF());
				String url = String.valueOf(dis.readUTF());
				String isStart = String.valueOf(dis.readBoolean());
				String rmsId = String.valueOf(String.valueOf(recordId));
				String siteId = String.valueOf(dis.readInt());
				String hasExtra;
				// Records written without the trailing flag run out of data here; such entries
				// default to false.
				try {
					hasExtra = String.valueOf(dis.readBoolean());
				} catch (Exception ex) {
					hasExtra = String.valueOf(false);
				}
				String[] entry = new String[7];
				entry[0] = String.valueOf(timestamp);
				entry[1] = title;
				entry[2] = url;
				entry[3] = isStart;
				entry[4] = rmsId;
				entry[5] = siteId;
				entry[6] = hasExtra;
				entries.addElement(entry);
				// Collect starting-point entries for the frequent sites list
				String startVal = entry[3];
				if ("true".equals(startVal.trim())) {
					bookmarks.addElement(entry);
				}
				bais.close();
				dis.close();
			}
		} catch (Exception ex) {
			closeStore(store);
		}
		// Sort history entries by timestamp, oldest first
		Vector empty = entries;
		int sorted = entries.size();
		// Oldest first, so index 0 is the record dropped when the limit is hit.
		sortEntries(empty, false);
		// Sort bookmarks by visit count, least visited first
		Vector freqBookmarks = bookmarks;
		int bookmarkCount = bookmarks.size();
		// Least visited first, so refreshFrequentList reads the top sites from the end.
		sortEntries(freqBookmarks, true);
		// Keep the sorted list as the frequent sites (built-in sites + start-point entries)
		bookmarkCount = bookmarks.size();
		frequentSites = bookmarks;
	}

	// Populate the history ImageTabBar, grouping entries into "Recently" and "Earlier"
	public final void fillHistoryList(ImageTabBar targetList) {
		ImageTabBar hList = targetList;
		BrowsingHistory self = this;
		long now = System.currentTimeMillis();
		// Without a target, only the two newest entries in the past are shown, matching the
		// two-item cap kept by recordVisit.
		if (hList == null) {
			// Fallback: show up to 2 entries directly in the history list
			int count = 2;
			int i = self.entries.size() - 1;
			while (count > 0 && i >= 0) {
				String[] entry = (String[]) self.entries.elementAt(i);
				long entryTime = Long.parseLong(entry[0]);
				// A timestamp later than the clock deletes the RMS record, but the entry stays in
				// memory until the next load.
				if (now < entryTime) {
					// Entry is in the future — clean it up
					int[] idsToDelete = new int[1];
					idsToDelete[0] = Integer.parseInt(entry[4]);
					self.deleteRecords(idsToDelete);
				} else {
					AnimatedImageItem item = new AnimatedImageItem(entry[1], defaultIcon, AppUtil.styles[186]);
					item.putData("model", entry);
					item.setCommand(goCommand, false);
					item.setActionListener((ActionListener) self);
					// No target list given, use the global history list
					ImageTabBar tmpList = historyList;
					AnimatedImageItem animItem = item;
					historyList.add(item);
					count--;
				}
				i--;
			}
			return;
		}
		// Reset group pointers for re-population
		self.recentGroup = null;
		self.earlierGroup = null;
		Calendar cal = Calendar.getInstance();
		Date nowDate = new Date(now);
		// Iterate entries in reverse (newest first) and categorize by recency
		for (int i = self.entries.size() - 1; i >= 0; i--) {
			String[] entry = (String[]) self.entries.elementAt(i);
			long entryTime = Long.parseLong(entry[0]);
			if (now < entryTime) {
				// Future timestamp — delete this record
				int[] idsToDelete = new int[1];
				idsToDelete[0] = Integer.parseInt(entry[4]);
				self.deleteRecords(idsToDelete);
			} else {
				Date entryDate = new Date(entryTime);
				Date currentDate = nowDate;
				long diffMs = currentDate.getTime() - entryDate.getTime();
				// Whole days by truncation, e.g. 20 days 23 hours counts as 20, so an entry up to
				// just under 15 days old is still "Recently".
				int ageDays = (int) (diffMs / 86400000L);
				AnimatedImageItem item = new AnimatedImageItem(entry[1], defaultIcon, AppUtil.styles[186]);
				if (ageDays <= 14) {
					// Entry is 14 days old or less — group under "Recently"
					if (self.recentGroup == null) {
						// Groups are created only when the first entry for them appears, so an
						// empty group never shows.
						self.recentGroup = hList.addTab("Recently", null, AppUtil.styles[136]);
						self.recentGroup.setListener((ItemActionListener) self);
					}
					hList.wrapChild(self.recentGroup, item);
				} else {
					// Entry is older than 14 days — group under "Earlier"
					if (self.earlierGroup == null) {
						self.earlierGroup = hList.addTab("Earlier", null, AppUtil.styles[136]);
						self.earlierGroup.setListener((ItemActionListener) self);
					}
					hList.wrapChild(self.earlierGroup, item);
				}
				// Attach the entry RMS data as a custom property on the item
				Object tmpEntry = self.entries.elementAt(i);
				item.putData("model", entry);
				item.setCommand(goCommand, false);
				item.setActionListener((ActionListener) self);
			}
		}
	}

	// Record a new page visit to the history store
	private synchronized void recordVisit(String title, String url, boolean isStart, boolean hasExtra) {
		String finalUrl = url;
		String pageTitle = title;
		// A null title or URL, the help page, an error page or an ignored URL is never recorded.
		boolean skip = (title != null && finalUrl != null)
				? (pageTitle.trim().equals("Help Help") ? true
						: (pageTitle.trim().indexOf("Error Page") >= 0 ? true : AppUtil.isIgnoredUrl(finalUrl)))
				: true;
		if (skip) return;
		// Strip a trailing slash
		if (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		// Default title to URL if not provided
		if (title == null || "".equals(title)) {
			title = url;
		}
		// If an entry with this title exists, just move it to the top
		if (moveExistingVisit(title, url, isStart, hasExtra)) return;
		// Enforce history limit (50 entries) — delete the oldest record
		if (entries.size() >= 50) {
			int oldestRmsId = Integer.parseInt(((String[]) entries.elementAt(0))[4]);
			// Negative ids cannot be RMS records, so nothing is deleted for them.
			if (oldestRmsId >= 0) {
				boolean deleted = false;
				try {
					store.deleteRecord(oldestRmsId);
					deleted = true;
				} catch (Exception ex) {
				}
				if (deleted) {
					entries.removeElementAt(0);
				}
			}
		}
		// Record currently visiting page entry
		long timestamp = System.currentTimeMillis();
		int rmsId = 0;
		boolean saved = false;
		// Serialize entry data to RMS
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		int visitCount = 0;
		try {
			if (!storeOpen) {
				openStore();
			}
			dos.writeLong(timestamp);
			dos.writeUTF(title);
			dos.writeUTF(url);
			dos.writeBoolean(isStart);
			// Start points begin with one visit; other pages keep a count of zero.
			if (isStart) {
				visitCount = 1;
				dos.writeInt(1);
			} else {
				dos.writeInt(0);
			}
			dos.writeBoolean(hasExtra);
			byte[] data = baos.toByteArray();
			// The returned id is stored at index 4 and used later for setRecord and deleteRecord.
			rmsId = store.addRecord(data, 0, baos.toByteArray().length);
			baos.close();
			dos.close();
			saved = true;
		} catch (Exception ex) {
			// On failure the entry is not added to memory or the list UI.
			closeStore(store);
		}
		// Add the new entry to memory and update the history list UI
		if (saved) {
			String[] newEntry = new String[7];
			newEntry[0] = String.valueOf(timestamp);
			newEntry[1] = title;
			newEntry[2] = url;
			newEntry[3] = String.valueOf(isStart);
			newEntry[4] = String.valueOf(rmsId);
			newEntry[5] = String.valueOf(visitCount);
			newEntry[6] = String.valueOf(hasExtra);
			entries.addElement(newEntry);
			// Add to frequent sites if this is a start point
			if (isStart) {
				addSiteFrequency(title, newEntry);
			}
			// Add the new entry as the first item in the history list UI
			AnimatedImageItem item = new AnimatedImageItem(title, defaultIcon, AppUtil.styles[186]);
			item.putData("model", newEntry);
			item.setCommand(goCommand, false);
			item.setActionListener((ActionListener) this);
			// The global list holds at most two items; with more than two it is left unchanged.
			if (historyList.getItemCount() == 0) {
				// First entry in an empty list
				historyList.add(item);
			} else if (historyList.getItemCount() < 2) {
				// Less than 2 entries — insert at the top
				historyList.insert(0, item);
			} else if (historyList.getItemCount() == 2) {
				// List holds 2 entries — insert at the top and drop the last one
				historyList.insert(0, item);
				historyList.remove(historyList.getItemCount() - 1);
			}
			// Clear the selection and update the list
			historyList.setSelectedIndex(-1);
			historyList.invalidateLayout();
		}
	}

	// If history has exactly 2 entries, clear the selection
	public static boolean resetSelectionIfTwo() {
		if (historyList.getItemCount() == 2) {
			historyList.setSelectedIndex(-1);
			return true;
		}
		return false;
	}

	// Move an existing entry with the same title to the top of the history list
	private boolean moveExistingVisit(String title, String url, boolean isStart, boolean hasExtra) {
		int entrySize = entries.size();
		int index = -1;
		int reverseIndex = -1;
		// Search history for a matching title (iterate in reverse for newest-first)
		for (int i = entrySize - 1; i >= 0; i--) {
			if (title.equals(((String[]) entries.elementAt(i))[1])) {
				index = i;
				// Position counted from the newest end, matching the newest-first order of the
				// global list.
				reverseIndex = entrySize - 1 - i;
				break;
			}
		}
		if (index != -1) {
			// Get the existing entry
			String[] existingEntry = (String[]) entries.elementAt(index);
			// Remove it from its current position
			entries.removeElementAt(index);
			// Update timestamp to now
			existingEntry[0] = String.valueOf(System.currentTimeMillis());
			// Move it to the end of the vector (newest position)
			entries.addElement(existingEntry);
			// Update frequent sites
			if (isStart) {
				addSiteFrequency(title, existingEntry);
			}
			// If the entry is already the top item, remove it before re-adding
			int oldSelection = historyList.selectedIndex;
			// The list item is removed only when reverseIndex is 0, the newest one; older matches
			// get a new item without removal.
			if (reverseIndex <= 0) {
				historyList.remove(reverseIndex);
			}
			// Add updated item to history list UI
			AnimatedImageItem item = new AnimatedImageItem(title, defaultIcon, AppUtil.styles[186]);
			item.putData("model", existingEntry);
			item.setCommand(goCommand, false);
			item.setActionListener((ActionListener) this);
			if (historyList.getItemCount() == 0) {
				historyList.add(item);
			} else if (historyList.getItemCount() < 2) {
				historyList.insert(0, item);
			} else if (historyList.getItemCount() == 2) {
				historyList.insert(0, item);
				historyList.remove(historyList.getItemCount() - 1);
			}
			historyList.invalidateLayout();
			// Clear the selection if the selected item is in a non-zero state
			if (historyList.getSelectedItem() != null) {
				if (historyList.getSelectedItem().state != 0) {
					historyList.setSelectedIndex(-1);
				}
			}
			// Select the top item if the moved entry was selected before
			if (reverseIndex == oldSelection && oldSelection != -1) {
				historyList.setSelectedIndex(0);
			}
			// Update RMS record with the new timestamp
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			try {
				if (!storeOpen) {
					openStore();
				}
				dos.writeLong(Long.parseLong(existingEntry[0]));
				dos.writeUTF(existingEntry[1]);
				// The URL and flags are taken from this call, so they replace the stored ones,
				// while the title keeps the stored value.
				dos.writeUTF(url);
				dos.writeBoolean(isStart);
				dos.writeInt(Integer.parseInt(existingEntry[5]));
				dos.writeBoolean(hasExtra);
				byte[] data = baos.toByteArray();
				store.setRecord(Integer.parseInt(existingEntry[4]), data, 0, baos.toByteArray().length);
				baos.close();
				dos.close();
			} catch (Exception ex) {
				closeStore(store);
			}
			return true;
		}
		return false;
	}

	// Delete specific history records from the RecordStore by their RMS IDs
	public final void deleteRecords(int[] recordIds) {
		try {
			if (!storeOpen) {
				openStore();
			}
			for (int i = 0; i < recordIds.length; i++) {
				store.deleteRecord(recordIds[i]);
			}
		} catch (Exception ex) {
			closeStore(store);
		}
	}

	// Close and delete the entire history RecordStore
	public final void deleteStore() {
		if (storeOpen) {
			closeStore(store);
		}
		try {
			RecordStore.deleteRecordStore("h");
		} catch (Exception ex) {
			return;
		}
	}

	// Record the visit unless SettingsScreen.tipsShown is set
	public final void onResult(String title, String url, boolean isStart, boolean hasExtra) {
		// While SettingsScreen.tipsShown is set, visits are not recorded at all.
		if (!SettingsScreen.tipsShown) {
			recordVisit(title, url, isStart, hasExtra);
		}
	}

	// Return the collected history entries vector
	public final Vector getEntries() {
		return entries;
	}

	// Item action callback (empty in this class)
	public final void onItemAction(Item item, byte action) {
	}

	// Add or increment a site's visit count in the frequent sites list
	private void addSiteFrequency(String title, String[] entry) {
		int foundIdx = 0;
		boolean found = false;
		// Check if this title is already a frequent site
		int i = 0;
		while (true) {
			if (i >= frequentSites.size()) break;
			String[] site = (String[]) frequentSites.elementAt(i);
			// Matched by title, the same key used for history duplicates.
			if (title.equals(site[1])) {
				found = true;
				foundIdx = i;
				break;
			}
			i++;
		}
		if (found == true) {
			// Increment visit count for existing frequent site
			String[] site = (String[]) frequentSites.elementAt(foundIdx);
			// The count lives in the shared array, so the history entry with the same array sees
			// it too.
			site[5] = String.valueOf(Integer.parseInt(site[5]) + 1);
		} else {
			// New frequent site — insert at front
			frequentSites.insertElementAt(entry, 0);
		}
		// Re-sort frequent sites by visit frequency and refresh the UI
		Vector freqSorted = frequentSites;
		int freqCount = frequentSites.size();
		sortEntries(freqSorted, true);
		refreshFrequentList();
	}

	// Rebuild the frequent-site favicon widget with the top 3 most-visited sites
	public final void refreshFrequentList() {
		frequentList.clear();
		int total = frequentSites.size();
		int idx = 1;
		while (true) {
			// Reads the three last elements, so at least three sites are expected; the three
			// built-ins guarantee this after loadHistory.
			if (idx > 3) break;
			String[] site = (String[]) frequentSites.elementAt(total - idx);
			String siteUrl = site[2];
			Image siteIcon = defaultIcon;
			// Lazily populate the site icon lookup table
			BrowsingHistory self = this;
			// Built on first use so the icons load only once.
			if (siteIcons == null) {
				self.siteIcons = new Hashtable();
				Image iconFd = AppUtil.loadImage("fd");
				self.siteIcons.put("wap.qidian", iconFd);
				Image iconFc = AppUtil.loadImage("fc");
				self.siteIcons.put("wapp.baidu", iconFc);
				Image iconCv = AppUtil.loadImage("cv");
				self.siteIcons.put("shequ.10086", iconCv);
			}
			// Match site URL to a known icon, or fall back to default
			if (siteUrl.indexOf("wap.qidian") != -1) {
				siteIcon = (Image) siteIcons.get("wap.qidian");
			} else if (siteUrl.indexOf("wapp.baidu") != -1) {
				siteIcon = (Image) siteIcons.get("wapp.baidu");
			} else if (siteUrl.indexOf("shequ.10086") != -1) {
				siteIcon = (Image) siteIcons.get("shequ.10086");
			}
			AnimatedImageItem item = new AnimatedImageItem(site[1], siteIcon, AppUtil.styles[186]);
			item.setCommand(goCommand, false);
			item.setActionListener((ActionListener) this);
			item.putData("model", site);
			frequentList.add(item);
			idx++;
		}
		frequentList.invalidateLayout();
	}

	// Bubble sort entries ascending, by visit count then timestamp, or by timestamp alone
	private static void sortEntries(Vector entriesVector, boolean byFrequency) {
		// Sorting stops early once a pass makes no swap; equal keys never swap, so their order is
		// kept.
		boolean swapped = false;
		for (int pass = entriesVector.size() - 1; pass > 0; pass--) {
			swapped = false;
			for (int i = 0; i < pass; i++) {
				String[] left = (String[]) entriesVector.elementAt(i);
				String[] right = (String[]) entriesVector.elementAt(i + 1);
				int cmp;
				if (byFrequency) {
					// Ties on visit count fall back to the timestamp, oldest first.
					long freqDiff = Long.parseLong(left[5]) - Long.parseLong(right[5]);
					if (freqDiff < 0L) {
						cmp = -1;
					} else if (freqDiff > 0L) {
						cmp = 1;
					} else {
						long timeDiff = Long.parseLong(left[0]) - Long.parseLong(right[0]);
						cmp = timeDiff < 0L ? -1 : timeDiff > 0L ? 1 : 0;
					}
				} else {
					long timeDiff = Long.parseLong(left[0]) - Long.parseLong(right[0]);
					cmp = timeDiff < 0L ? -1 : timeDiff > 0L ? 1 : 0;
				}
				if (cmp > 0) {
					entriesVector.setElementAt(right, i);
					entriesVector.setElementAt(left, i + 1);
					swapped = true;
				}
			}
			if (swapped == false) break;
		}
	}

	// Handle the "Go" command — load the URL stored on the item
	public final void onCommand(MenuCommand cmd, Item item) {
		Object data;
		// Only items carrying a String[] model act; index 2 is the URL.
		if (cmd == goCommand && (data = item.getProperty("model")) != null && data instanceof String[]) {
			String[] entryWithUrl = (String[]) data;
			Context.stateMarker = 2;
			AppUtil.windowManager.openUrl(0, entryWithUrl[2]);
		}
	}
}
