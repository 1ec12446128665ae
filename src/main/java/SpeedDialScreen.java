import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Edits 23 keypad shortcuts, each a modifier key plus a shortcut key. A row is a Container holding
 * the modifier item, a "+" label, the shortcut item and a row label, so a row selectedIndex of 0
 * means the modifier is focused and 2 means the shortcut. loadFromStore and refreshLayout read and
 * write entryNames and entryCodes as record 1 of record store "k", with createOptionsMenu's
 * defaults as the fallback. onMenuKey edits the focused row and uses the clipboard arrays to undo
 * an unfinished entry or to swap values with a row that already had the new pair.
 */
public final class SpeedDialScreen extends BrowserMenu implements CommandListener2
{

	private ActionHost callback;

    private MenuCommand saveCommand = new MenuCommand("Save", 4, 1);
    private MenuCommand restoreCommand = new MenuCommand("Restore Default", 4, 2);
    private MenuCommand backCommand6 = new MenuCommand("Back", 3, 1);

    private Container[] rows;
    private AnimatedImageItem[][] rowItems;
    
    private String[][] entryNames; // modifier / shortcut name
    private int[][] entryCodes; // modifier / shortcut code

    /**
     * Row being edited; each handler sets it from getMenuItemCount() before using it as a row
     * index.
     */
    private int selectedIndex = 0;
    
    private String[] clipboardNames; // clipboard initialised for two keys (modifier + shortcut)
    private int[] clipboardCodes;

    public SpeedDialScreen(String title, AttributeSet attributes)
    {

        super(title, attributes, (byte) 0);
        
        rows = new Container[23];
        rowItems = new AnimatedImageItem[23][2];
        clipboardNames = new String[2];
        clipboardCodes = new int[2];

        addCommand2(backCommand6);
        addCommand2(saveCommand);
        addCommand2(restoreCommand);
        setCommandListener(this);

        removeLastEntry();

        for (int i = 0; i < 23; i++) {

	        rows[i] = new Container(true, AppUtil.styles[201]);
	
	        rowItems[i][0] = new AnimatedImageItem(null, null, AppUtil.styles[203]);
	        TextItem plusLabel = new TextItem(null, "+", AppUtil.styles[208]);
	        rowItems[i][1] = new AnimatedImageItem(null, null, AppUtil.styles[203]);
	        TextItem indexLabel = null;
	
	        // Rows 10 and 11 get label style 206 and the others 205; key navigation jumps over
	        // these two rows.
	        if (i == 10 || i == 11) {
	        	ShortcutKeyHandler.getInstance();
	        	indexLabel = new TextItem(null, ShortcutKeyHandler.labels[i], AppUtil.styles[206]);
	        } else{
	        	ShortcutKeyHandler.getInstance();
	        	indexLabel = new TextItem(null, ShortcutKeyHandler.labels[i], AppUtil.styles[205]);
	        }
	
	        rows[i].add(rowItems[i][0]);
	        rows[i].add(plusLabel);
	        rows[i].add(rowItems[i][1]);
	        rows[i].add(indexLabel);
	
	        addEntry(rows[i]);
        }

        entryNames = new String[23][2];
        entryCodes = new int[23][2];

        // Fills the arrays just created; if nothing stored can be read, the defaults replace both
        // arrays.
        boolean loaded = loadFromStore(entryNames, entryCodes);

        if (!loaded) createOptionsMenu();

        refreshItems();
    }

    public final void commandAction(MenuCommand command, VisibilityAware visibility)
    {
        // Back drops unsaved edits by reloading the stored configuration, or the defaults, before
        // returning to callback.
        if (command == backCommand6) {
            if (!loadFromStore(entryNames, entryCodes)) createOptionsMenu();
            refreshItems();
            ScreenNavigator.setCurrent(callback);
            return;
        }

        // Save acts only when the command comes from this screen.
        if (command == saveCommand && this == visibility) {

            selectedIndex = getMenuItemCount();

            // Focus on the shortcut part means a '#' modifier was typed without a shortcut. The
            // row's old modifier is put back from the clipboard and focus returns to the modifier
            // before saving.
            if (rows[selectedIndex].selectedIndex == 2) {
                entryCodes[selectedIndex][0] = clipboardCodes[0];
                entryNames[selectedIndex][0] = clipboardNames[0];
                rowItems[selectedIndex][0].setText(entryNames[selectedIndex][0]);
                rows[selectedIndex].setSelectedIndex(0);
            }

            refreshLayout();

            AppHost.loadScreen("Successfully saved");

            ScreenNavigator.setCurrent(callback);

        } else if (command == restoreCommand) {
        	
            // Restore Default also writes the defaults to the store at once.
            createOptionsMenu();
            refreshItems();
            refreshLayout();
        }
    }

    /**
     *  Restores the default shortcut keys configuration.
     */
    private void createOptionsMenu()
    {
        String defaultName = "Empty";
        // Rows 0 to 11 have no modifier (code -1, shown as "Empty") and use 1 to 9, 0, * and #.
        // Rows 12 to 22 use # as modifier with 1 to 9, 0 and #. Codes are the characters' values,
        // e.g. 49 for "1". New arrays replace the old ones rather than being filled.
        entryNames = new String[][]{{defaultName, "1"}, {defaultName, "2"}, {defaultName, "3"}, {defaultName, "4"}, {defaultName, "5"}, {defaultName, "6"}, {defaultName, "7"}, {defaultName, "8"}, {defaultName, "9"}, {defaultName, "0"}, {defaultName, "*"}, {defaultName, "#"}, {"#", "1"}, {"#", "2"}, {"#", "3"}, {"#", "4"}, {"#", "5"}, {"#", "6"}, {"#", "7"}, {"#", "8"}, {"#", "9"}, {"#", "0"}, {"#", "#"}};
        entryCodes = new int[][]{{-1, 49}, {-1, 50}, {-1, 51}, {-1, 52}, {-1, 53}, {-1, 54}, {-1, 55}, {-1, 56}, {-1, 57}, {-1, 48}, {-1, 42}, {-1, 35}, {35, 49},
                {35, 50}, {35, 51}, {35, 52}, {35, 53}, {35, 54}, {35, 55}, {35, 56}, {35, 57}, {35, 48}, {35, 35}};
    }

    /**
     *  Updates stored dial shortcuts configuration.
     */
    private void refreshLayout()
    {
        RecordStore store = null;
        ByteArrayOutputStream bytes = null;
        DataOutputStream dataOutputStream = null;

        try {
        	
            store = RecordStore.openRecordStore("k", true);
            bytes = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(bytes);

            // Writes each row's modifier, then its shortcut, each as an int code followed by a UTF
            // name; loadFromStore reads in this same order.
            for (int i = 0; i < entryNames.length; i++) {
            	
                for (int j = 0; j < entryNames[i].length; j++) {

                    dataOutputStream.writeInt(entryCodes[i][j]);
                    dataOutputStream.writeUTF(entryNames[i][j]);
                }
            }

            byte[] record = bytes.toByteArray();

            // Record 1 is overwritten once any record exists; otherwise the data is added as a new
            // record.
            if (store.getNumRecords() != 0) {
            	
                store.setRecord(1, record, 0, record.length);
                
            } else {
            	
                store.addRecord(record, 0, record.length);
            }

            // Reloads the active shortcuts only after a successful write; any exception skips this
            // and is otherwise ignored.
            ShortcutKeyHandler.getInstance();
            ShortcutKeyHandler.loadKeys();
            
        } catch (Exception exception) {
        	
            return;
        } finally {
        	            	
            AppUtil.closeQuietly(dataOutputStream);
            AppUtil.closeQuietly(bytes);
            AppUtil.closeQuietly(store);
        }
    }

    /**
     *  Gets stored dial shortcuts configuration (if any).
     * 
     *  @return true if a stored dial shortcuts configuration was read
     *  
     */
    static boolean loadFromStore(String[][] entryNames, int[][] entryCodes)
    {
        RecordStore store = null;
        boolean recordStoreContainsRecords = false;
        ByteArrayInputStream byteInput = null;
        DataInputStream dataInput = null;
        boolean isLoaded = false;

        try {
            // Creating the store when missing gives an empty one, which reports no records and
            // leaves isLoaded false.
            store = RecordStore.openRecordStore("k", true);
            
            if (store.getNumRecords() != 0) recordStoreContainsRecords = true;

            if (recordStoreContainsRecords) {

                byte[] record = store.getRecord(1);
                byteInput = new ByteArrayInputStream(record);
                dataInput = new DataInputStream(byteInput);

                // Fills the caller's arrays in place, so their sizes decide how much is read. A
                // short or malformed record throws and returns false, possibly with the arrays
                // half filled.
                for (int i = 0; i < entryNames.length; i++) {

                    for (int j = 0; j < entryNames[i].length; j++) {

                        entryCodes[i][j] = dataInput.readInt();
                        entryNames[i][j] = dataInput.readUTF();
                    }
                }
                
                isLoaded = true;
            }
        } catch (Exception exception) {
        	
        	isLoaded = false;
            
        } finally {
        	
            AppUtil.closeQuietly(dataInput);
            AppUtil.closeQuietly(byteInput);
            AppUtil.closeQuietly(store);        	
        }
        
        return isLoaded;
    }

    public final void setCallback(ActionHost actionHost)
    {
        callback = actionHost;
    }

    private void refreshItems()
    {
        for (int i = 0; i < 23; i++) {
            rowItems[i][0].setText(entryNames[i][0]);
            rowItems[i][1].setText(entryNames[i][1]);
        }
    }

    /**
     * Gives every other row whose code pair equals the edited row's new pair the clipboard values,
     * which hold the edited row's pair from before the edit, so the two rows swap.
     */
    private void clearDuplicateCodes()
    {
    	
        for (int k1 = 0; k1 < entryCodes.length; k1++) {
        	
            if (entryCodes[k1][0] == entryCodes[selectedIndex][0] && entryCodes[k1][1] == entryCodes[selectedIndex][1] && k1 != selectedIndex) {
                entryCodes[k1][0] = clipboardCodes[0];
                entryCodes[k1][1] = clipboardCodes[1];
                entryNames[k1][0] = clipboardNames[0];
                entryNames[k1][1] = clipboardNames[1];
                rowItems[k1][0].setText(clipboardNames[0]);
                rowItems[k1][1].setText(clipboardNames[1]);
            }
        }
    }

    protected final boolean onMenuKey(int keyCode, int keyState)
    {
    	
        // States 2 and 5 are consumed without any effect.
        if (keyState == 2 || keyState == 5) return true;

        selectedIndex = getMenuItemCount();

        // Leaving the row with keyState 6 or 1 while the shortcut is focused undoes an unfinished
        // '#' modifier.
        if (rows[selectedIndex].selectedIndex == 2 && (keyState == 6 || keyState == 1)) {
        	
            entryCodes[selectedIndex][0] = clipboardCodes[0];
            entryNames[selectedIndex][0] = clipboardNames[0];
            rowItems[selectedIndex][0].setText(entryNames[selectedIndex][0]);
            rows[selectedIndex].setSelectedIndex(0);
        }

        // Wraps between the last and first rows, and jumps from row 9 to 12 and back; keyState 6
        // moves forward and 1 moves back.
        if (selectedIndex == 22 && keyState == 6) {
            showItemIndex(0);
            return true;
        }

        if (selectedIndex == 0 && keyState ==1) {
            showItemIndex(22);
            return true;
        }

        if (selectedIndex == 9 && keyState == 6)
        {
            showItemIndex(12);
            return true;
        }

        if (selectedIndex == 12 && keyState== 1)
        {
            showItemIndex(9);
            return true;
        }

        // Snapshots the row before any edit. The modifier is captured only while it is focused, so
        // after a '#' the clipboard keeps the modifier from before the '#'.
        clipboardNames[1] = entryNames[selectedIndex][1];
        clipboardCodes[1] = entryCodes[selectedIndex][1];

        if (rows[selectedIndex].selectedIndex == 0) {
        	
            clipboardCodes[0] = entryCodes[selectedIndex][0];
            clipboardNames[0] = entryNames[selectedIndex][0];
        }

        // Digit keys set the shortcut, named by its digit, e.g. 55 becomes "7". With the modifier
        // focused, the modifier is also cleared to none.
        if (keyCode >= 48 && keyCode <= 57) {

            if (rows[selectedIndex].selectedIndex == 0) {
            	
                entryCodes[selectedIndex][0] = -1;
                entryNames[selectedIndex][0] = "Empty";
                rowItems[selectedIndex][0].setText(entryNames[selectedIndex][0]);
                entryCodes[selectedIndex][1] = keyCode;
                entryNames[selectedIndex][1] = (new StringBuffer()).append(keyCode - 48).append("").toString();
                rowItems[selectedIndex][1].setText(entryNames[selectedIndex][1]);
                clearDuplicateCodes();
                rows[selectedIndex].setSelectedIndex(0);
                
            } else if (rows[selectedIndex].selectedIndex == 2) {
            	
                entryCodes[selectedIndex][1] = keyCode;
                entryNames[selectedIndex][1] = (new StringBuffer()).append(keyCode - 48).append("").toString();
                rowItems[selectedIndex][1].setText(entryNames[selectedIndex][1]);
                clearDuplicateCodes();
                rows[selectedIndex].setSelectedIndex(0);
            }
        }

        // '#' on the modifier sets it and moves focus to the shortcut to wait for the second key;
        // on the shortcut it completes the pair.
        if (keyCode == 35) {

            if (rows[selectedIndex].selectedIndex == 0) {
            	
                entryCodes[selectedIndex][0] = 35;
                entryNames[selectedIndex][0] = "#";
                rowItems[selectedIndex][0].setText(entryNames[selectedIndex][0]);
                rows[selectedIndex].setSelectedIndex(2);
                
            } else if (rows[selectedIndex].selectedIndex == 2) {
            	
                entryCodes[selectedIndex][1] = 35;
                entryNames[selectedIndex][1] = "#";
                rowItems[selectedIndex][1].setText(entryNames[selectedIndex][1]);
                clearDuplicateCodes();
                rows[selectedIndex].setSelectedIndex(0);
            }
        }

        return super.onMenuKey(keyCode, keyState);
    }

    /**
     * Applies the same row wrapping as onMenuKey before the base class decides whether to accept
     * the key.
     */
    protected final boolean canAcceptKey(int keyCode, int keyState)
    {

        selectedIndex = getMenuItemCount();
        
        if (selectedIndex == 22 && keyState == 6) {
            showItemIndex(0);
            return true;
        }
        
        if (selectedIndex == 0 && keyState == 1) {
            showItemIndex(22);
            return true;
        }
        
        if (selectedIndex == 9 && keyState == 6)
        {
            showItemIndex(12);
            return true;
        }
        
        if (selectedIndex == 12 && keyState == 1)
        {
            showItemIndex(9);
            return true;
        }
        else
        {
            return super.canAcceptKey(keyCode, keyState);
        }
    }
    
}
