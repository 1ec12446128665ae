import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class SettingsScreen extends BrowserMenu implements CommandListener2 {
   public static int fontSize = 0;
   private static int pictureQuality = 1;
   private static int browseMode = 1;
   private static int fullScreen = 0;
   public static int savedDownloadIndex = 0;
   public static String savedDownloadPath = "Please select the download path";
   public static int downloadIndex = 0;
   public static String downloadPath = "Please select the download path";
   public static int screenSwitch = 0;
   public static boolean autoSaveEnabled = true;
   public static boolean tipsShown = false;
   public static int retryCount = 0;
   public static boolean magnifierOpen = false;
   public static boolean keepAlive = true;
   private static String cipherKey = "$3y6zTU-gh";
   private static CipherKey cipher;
   public static byte[] keyPartA;
   public static byte[] keyPartB;
   public static boolean ready;
   private MenuCommand saveButton;
   private MenuCommand restoreButton;
   private MenuCommand backButton;
   ChoiceGroup currentChoice;
   int selectedIndex;
   private boolean suppressSave;
   private static boolean settingsChanged;
   private AttributeSet labelStyle;
   private AttributeSet choiceStyle;
   private ChoiceGroup fontSizeChoice;
   private CheckboxItem[] fontSizeItems;
   private ChoiceGroup pictureQualityChoice;
   private CheckboxItem[] pictureQualityItems;
   private ChoiceGroup browseModeChoice;
   private CheckboxItem[] browseModeItems;
   private ChoiceGroup magnifierChoice;
   private CheckboxItem[] magnifierItems;
   private ChoiceGroup fullScreenChoice;
   private CheckboxItem[] fullScreenItems;
   private ChoiceGroup downloadPathChoice;
   private CheckboxItem[] downloadPathItems;
   private ChoiceGroup searchEngineChoice;
   private CheckboxItem[] searchEngineItems;
   private ChoiceGroup clearPasswordChoice;
   private CheckboxItem[] clearPasswordItems;
   private ChoiceGroup screenSwitchChoice;
   private CheckboxItem[] screenSwitchItems;

   protected final boolean handleContentTap(int x, int y) {
      return AppUtil.inputLocked ? false : this.onSoftKey(0, 8);
   }

   protected final boolean onSoftKey(int keyCode, int action) {
      if (action == 8 && this.getFocusedItem() instanceof ChoiceGroup) {
         this.currentChoice = (ChoiceGroup)this.getFocusedItem();
         this.selectedIndex = this.currentChoice.getSelectedIndex();
         if (this.currentChoice.getChoiceType() == 1) {
            if (!this.currentChoice.getLabelText().equals("Clear Form Password") && this.currentChoice.getLabelText().equals("Download path")) {
               DownloadManager2.showPathPicker(downloadIndex, downloadPath, this);
            }
         } else if (this.currentChoice.getChoiceType() == 2) {
            if (this.selectedIndex == 1) {
               this.currentChoice.setItemSelected(0, true);
            } else {
               this.currentChoice.setItemSelected(1, true);
            }
         } else {
            ConfirmDialog dialog;
            ScreenNavigator.pushScreen(dialog = new ConfirmDialog(this));
            dialog.choices.setItemSelected(this.selectedIndex, true);
         }

         return this.currentChoice.getChoiceType() != 1 || super.onSoftKey(keyCode, action);
      }

      return super.onSoftKey(keyCode, action);
   }

   protected final boolean onMenuKey(int keyCode, int action) {
      return action != 2 && action != 5 ? super.onMenuKey(keyCode, action) : false;
   }

   public final void createOptionsMenu() {
      if (fontSize != this.fontSizeChoice.getSelectedIndex() || pictureQuality != this.pictureQualityChoice.getSelectedIndex() || browseMode != this.browseModeChoice.getSelectedIndex() || screenSwitch != this.screenSwitchChoice.getSelectedIndex()) {
         settingsChanged = true;
      }

      this.saveSettings();
   }

   public final void commandAction(MenuCommand command, VisibilityAware source) {
      boolean changed;
      if (command == this.backButton) {
         changed = fontSize != this.fontSizeChoice.getSelectedIndex() || pictureQuality != this.pictureQualityChoice.getSelectedIndex() || browseMode != this.browseModeChoice.getSelectedIndex() || screenSwitch != this.screenSwitchChoice.getSelectedIndex() || fullScreen != this.fullScreenChoice.getSelectedIndex() || this.searchEngineChoice.getSelectedIndex() != AppUtil.getSearchEngineIndex() || magnifierOpen != (this.magnifierChoice.getSelectedIndex() != 0) || downloadIndex != savedDownloadIndex || !downloadPath.equals(savedDownloadPath);
         if (changed) {
            AppUtil.backStack.push(this);
            AppUtil.showAlert("Tips", "Not save your changes, whether to save?", 8, true);
         } else {
            ScreenNavigator.popScreen();
         }
      }

      if (command == this.saveButton) {
         this.createOptionsMenu();
         notifySettingsChanged("Settings saved");
      }

      if (command == this.restoreButton) {
         AppUtil.backStack.push(this);
         AppUtil.showAlert("Tips", "Confirmed resumption of the default browser settings?", 7, true);
      }

   }

   public SettingsScreen() {
      super("System Settings");
      this.saveButton = new MenuCommand("Save Settings", 1, 8);
      this.restoreButton = new MenuCommand("Restore default settings", 1, 8);
      this.backButton = new MenuCommand("Back", 2, 8);
      this.selectedIndex = 0;
      this.suppressSave = false;
      this.labelStyle = AppUtil.styles[146];
      this.choiceStyle = AppUtil.styles[150];
      this.fontSizeItems = new CheckboxItem[3];
      this.pictureQualityItems = new CheckboxItem[4];
      this.browseModeItems = new CheckboxItem[2];
      this.magnifierItems = new CheckboxItem[2];
      this.fullScreenItems = new CheckboxItem[2];
      this.downloadPathItems = new CheckboxItem[1];
      this.searchEngineItems = new CheckboxItem[AppUtil.getSearchEngineList().size()];
      this.clearPasswordItems = new CheckboxItem[1];
      this.screenSwitchItems = new CheckboxItem[2];
   }

   public SettingsScreen(AttributeSet style) {
      super("System Settings", style, (byte)0);
      this.saveButton = new MenuCommand("Save Settings", 1, 8);
      this.restoreButton = new MenuCommand("Restore default settings", 1, 8);
      this.backButton = new MenuCommand("Back", 2, 8);
      this.selectedIndex = 0;
      this.suppressSave = false;
      this.labelStyle = AppUtil.styles[146];
      this.choiceStyle = AppUtil.styles[150];
      this.fontSizeItems = new CheckboxItem[3];
      this.pictureQualityItems = new CheckboxItem[4];
      this.browseModeItems = new CheckboxItem[2];
      this.magnifierItems = new CheckboxItem[2];
      this.fullScreenItems = new CheckboxItem[2];
      this.downloadPathItems = new CheckboxItem[1];
      this.searchEngineItems = new CheckboxItem[AppUtil.getSearchEngineList().size()];
      this.clearPasswordItems = new CheckboxItem[1];
      this.screenSwitchItems = new CheckboxItem[2];
      this.addCommand2(this.saveButton);
      this.addCommand2(this.restoreButton);
      this.addCommand2(this.backButton);
      this.setCommandListener(this);
      loadSettings();
      downloadIndex = savedDownloadIndex;
      downloadPath = savedDownloadPath;
      this.buildItems();
      this.mainItem.setTitle("Options");
   }

   public final void refreshLayout() {
      fontSize = 0;
      pictureQuality = 1;
      browseMode = 1;
      fullScreen = 0;
      magnifierOpen = false;
      savedDownloadIndex = 0;
      downloadIndex = 0;
      savedDownloadPath = "Please select the download path";
      downloadPath = "Please select the download path";
      AppUtil.searchEngine = "baidu";
      AppUtil.applySearchEngine("baidu");
      screenSwitch = 0;
      if (fontSize != this.fontSizeChoice.getSelectedIndex() || pictureQuality != this.pictureQualityChoice.getSelectedIndex() || browseMode != this.browseModeChoice.getSelectedIndex() || screenSwitch != this.screenSwitchChoice.getSelectedIndex()) {
         settingsChanged = true;
      }

      this.suppressSave = true;
      this.saveSettings();
   }

   public final void saveSettings() {
      RecordStore store = null;
      ByteArrayOutputStream buffer = null;
      DataOutputStream out = null;

      try {
         store = RecordStore.openRecordStore("r", true);
         buffer = new ByteArrayOutputStream();
         out = new DataOutputStream(buffer);
         if (!this.suppressSave) {
            fontSize = this.fontSizeChoice.getSelectedIndex();
            pictureQuality = this.pictureQualityChoice.getSelectedIndex();
            browseMode = this.browseModeChoice.getSelectedIndex();
            magnifierOpen = this.magnifierChoice.getSelectedIndex() == 1;
            fullScreen = this.fullScreenChoice.getSelectedIndex();
            AppUtil.setSearchEngineIndex(this.searchEngineChoice.getSelectedIndex());
            AppUtil.searchEngine = AppUtil.getSearchEngine();
            screenSwitch = this.screenSwitchChoice.getSelectedIndex();
         }

         out.writeInt(fontSize);
         out.writeInt(pictureQuality);
         out.writeInt(browseMode);
         out.writeInt(fullScreen);
         AppUtil.useWidthMode = browseMode != 1;
         AppUtil.fullScreen = fullScreen == 1;
         AppUtil.windowManager.setMode('\u0007');
         savedDownloadIndex = downloadIndex;
         out.writeInt(savedDownloadIndex);
         savedDownloadPath = downloadPath;
         out.writeUTF(savedDownloadPath);
         out.writeUTF(AppUtil.searchEngine);
         out.writeInt(screenSwitch);
         if (screenSwitch == 0) {
            GameCanvas.setRotation(0);
         } else {
            GameCanvas.setRotation(90);
         }

         out.writeBoolean(tipsShown);
         out.writeInt(retryCount);
         out.writeBoolean(magnifierOpen);
         byte[] bytes = buffer.toByteArray();
         if (store.getNumRecords() != 0) {
            store.setRecord(1, bytes, 0, bytes.length);
         } else {
            store.addRecord(bytes, 0, bytes.length);
         }
      } catch (Exception e) {
      } finally {
         AppUtil.closeQuietly(out);
         AppUtil.closeQuietly(buffer);
         AppUtil.closeQuietly(store);
         this.suppressSave = false;
      }

   }

   public static void loadSettings() {
      RecordStore store = null;
      ByteArrayInputStream input = null;
      DataInputStream in = null;

      try {
         store = RecordStore.openRecordStore("r", true);
         if (store.getNumRecords() == 0) {
            return;
         }

         byte[] record = store.getRecord(1);
         input = new ByteArrayInputStream(record);
         in = new DataInputStream(input);
         fontSize = in.readInt();
         pictureQuality = in.readInt();
         browseMode = in.readInt();
         AppUtil.useWidthMode = browseMode != 1;
         fullScreen = in.readInt();
         AppUtil.fullScreen = fullScreen == 1;
         savedDownloadIndex = in.readInt();
         savedDownloadPath = in.readUTF();
         AppUtil.searchEngine = in.readUTF();
         screenSwitch = in.readInt();
         if (screenSwitch == 0) {
            GameCanvas.setRotation(0);
         } else {
            GameCanvas.setRotation(90);
         }

         tipsShown = in.readBoolean();
         retryCount = in.readInt();
         magnifierOpen = in.readBoolean();
      } catch (Exception e) {
      } finally {
         AppUtil.closeQuietly(in);
         AppUtil.closeQuietly(input);
         AppUtil.closeQuietly(store);
      }

   }

   public final void refreshSearchEngines() {
      this.searchEngineItems = new CheckboxItem[AppUtil.getSearchEngineList().size()];
      this.searchEngineChoice.clear();

      for(int i = 0; i < this.searchEngineItems.length; ++i) {
         this.searchEngineItems[i] = new CheckboxItem(AppUtil.getSearchEngineName(i), null, 1, this.choiceStyle);
         this.searchEngineChoice.append(this.searchEngineItems[i]);
      }

   }

   private void buildItems() {
      this.fontSizeItems[0] = new CheckboxItem("Small", null, 1, this.choiceStyle);
      this.fontSizeItems[1] = new CheckboxItem("In", null, 1, this.choiceStyle);
      this.fontSizeItems[2] = new CheckboxItem("Large", null, 1, this.choiceStyle);
      this.fontSizeChoice = new ChoiceGroup("Font size", this.fontSizeItems, this.labelStyle);
      this.addEntry(this.fontSizeChoice);
      this.fontSizeChoice.setItemSelected(fontSize, true);
      this.pictureQualityItems[3] = new CheckboxItem("No", null, 1, this.choiceStyle);
      this.pictureQualityItems[2] = new CheckboxItem("Low", null, 1, this.choiceStyle);
      this.pictureQualityItems[1] = new CheckboxItem("In", null, 1, this.choiceStyle);
      this.pictureQualityItems[0] = new CheckboxItem("High", null, 1, this.choiceStyle);
      this.pictureQualityChoice = new ChoiceGroup("Picture quality", this.pictureQualityItems, this.labelStyle);
      this.addEntry(this.pictureQualityChoice);
      this.pictureQualityChoice.setItemSelected(pictureQuality, true);
      this.browseModeItems[0] = new CheckboxItem("Thumbnail", null, 1, this.choiceStyle);
      this.browseModeItems[1] = new CheckboxItem("Width adaptation", null, 1, this.choiceStyle);
      this.browseModeChoice = new ChoiceGroup("Browse mode", this.browseModeItems, this.labelStyle);
      this.addEntry(this.browseModeChoice);
      this.browseModeChoice.setItemSelected(browseMode, true);
      this.magnifierItems[0] = new CheckboxItem("Close", null, 1, this.choiceStyle);
      this.magnifierItems[1] = new CheckboxItem("Open", null, 1, this.choiceStyle);
      this.magnifierChoice = new ChoiceGroup("Magnifying glass mode", this.magnifierItems, this.labelStyle);
      this.addEntry(this.magnifierChoice);
      this.magnifierChoice.setItemSelected(magnifierOpen ? 1 : 0, true);
      this.fullScreenItems[0] = new CheckboxItem("Close", null, 1, this.choiceStyle);
      this.fullScreenItems[1] = new CheckboxItem("Open", null, 1, this.choiceStyle);
      this.fullScreenChoice = new ChoiceGroup("Full Screen", this.fullScreenItems, this.labelStyle);
      this.addEntry(this.fullScreenChoice);
      this.fullScreenChoice.setItemSelected(fullScreen, true);
      this.downloadPathItems[0] = new CheckboxItem(savedDownloadPath, null, 1, this.choiceStyle);
      this.downloadPathChoice = new ChoiceGroup("Download path", this.downloadPathItems, this.labelStyle);
      this.addEntry(this.downloadPathChoice);
      this.downloadPathChoice.setItemSelected(0, true);

      for(int i = 0; i < this.searchEngineItems.length; ++i) {
         this.searchEngineItems[i] = new CheckboxItem(AppUtil.getSearchEngineName(i), null, 1, this.choiceStyle);
      }

      this.searchEngineChoice = new ChoiceGroup("Search engine settings", this.searchEngineItems, this.labelStyle);
      this.addEntry(this.searchEngineChoice);
      if (this.searchEngineItems.length > 0) this.searchEngineChoice.setItemSelected(AppUtil.getSearchEngineIndex(), true);
      this.clearPasswordItems[0] = new CheckboxItem("Clear", null, 1, this.choiceStyle);
      this.clearPasswordChoice = new ChoiceGroup("Clear Form Password", this.clearPasswordItems, this.labelStyle);
      this.addEntry(this.clearPasswordChoice);
      this.screenSwitchItems[0] = new CheckboxItem("Vertical screen view", null, 1, this.choiceStyle);
      this.screenSwitchItems[1] = new CheckboxItem("Horizontal screen view", null, 1, this.choiceStyle);
      this.screenSwitchChoice = new ChoiceGroup("Screen switching", this.screenSwitchItems, this.labelStyle);
      if (AppUtil.isScreenSwitchAvailable()) {
         this.addEntry(this.screenSwitchChoice);
      }

      this.screenSwitchChoice.setItemSelected(screenSwitch, true);
   }

   public static int getFontSize() {
      return pictureQuality;
   }

   private static BrowserPage findHostScreen(ActionHost host) {
      Item focused = ((BaseScreen)host.getOwner()).getFocusedItem();
      if (focused == null && host instanceof WindowManager) {
         WindowManager util = (WindowManager)host;
         BaseScreen pending;
         if ((pending = util.getScreenAt(util.getCurrentIndex())) instanceof BrowserPage) {
            return (BrowserPage)pending;
         }
      }

      BaseScreen screen;
      return focused != null && focused instanceof Context && (screen = focused.getScreen()) instanceof BrowserPage ? (BrowserPage)screen : null;
   }

   public static void notifySettingsChanged(String message) {
      AppHost.loadScreen(message);
      ScreenNavigator.popScreen();
      ActionHost current = ScreenNavigator.getCurrent();
      BrowserPage page;
      if (settingsChanged) {
         settingsChanged = false;
         if ((page = findHostScreen(current)) != null) {
            page.startIdleTimer();
         }
      }

      if ((page = findHostScreen(current)) != null) {
         page.pauseCurrentPage();
      }

   }

   public final void setDownloadPath(int index, String path) {
      downloadIndex = index;
      downloadPath = path;
      this.downloadPathItems[0].setText(downloadPath);
   }

   public final void toggleScreenSwitch() {
      screenSwitch ^= 1;
      if (this.screenSwitchChoice == null) {
         this.buildItems();
      }

      this.screenSwitchChoice.setItemSelected(screenSwitch, true);
      this.saveSettings();
      this.saveSettings();
   }

   public final void toggleBrowseMode() {
      browseMode ^= 1;
      if (this.browseModeChoice == null) {
         this.buildItems();
      }

      this.browseModeChoice.setItemSelected(browseMode, true);
      this.saveSettings();
      AppHost.loadScreen("Browse mode is set to:" + (browseMode == 0 ? "Thumbnail" : "Width adaptation"));
      BrowserPage page;
      if ((page = findHostScreen(ScreenNavigator.getCurrent())) != null) {
         page.startIdleTimer();
      }

   }

   public final void resetFullScreen() {
      this.fullScreenChoice.setItemSelected(0, true);
   }

   public final void setTipsShown(boolean shown) {
      this.buildItems();
      if (shown) {
         if (retryCount < 3) {
            ++retryCount;
         }

         tipsShown = shown;
      } else {
         tipsShown = shown;
      }

      this.saveSettings();
   }

   static {
      try {
         cipher = new CipherKey(cipherKey);
         keyPartA = cipher.firstPart();
         keyPartB = cipher.secondPart();
      } catch (Exception e) {
      }

      ready = true;
      settingsChanged = false;
   }

   /**
    * The choice the menu's focus is on (onSoftKey opens it on Fire); the screen's own focusedItem
    * is the item whose commands the soft keys show, a choice's entry rather than the choice.
    */
   public Item getFocusedItem() {
      return this.menu.focusedItem;
   }
}
