/*
 * Runs the application's startup as a numbered sequence of load steps behind a splash screen, and
 * handles the MIDlet lifecycle. Each load call does one step's work and returns the step to run
 * next, writing status text to the static splash screen. finish hands the display to the window
 * manager once started. shutdown and destroyApp both end the MIDlet, destroyApp after saving the
 * total flow count.
 */
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet implements Loader {

    public static MainMidlet instance;
    private static boolean paused = false;
    private static SplashScreen statusScreen;

   public final int load(int step) {
      int next = step + 1;
      // Network not ready and resources absent: show a message and continue to step 2; otherwise
      // skip to the key check at step 6.
      if (step == 1) {
         // 网络未就绪检测
         if (!AppUtil.isNetworkAvailable() && !AppUtil.isResourcesLoaded()) {
            statusScreen.message = "Detection network ...EN by Kestrel88";
         } else {
            next = 6;
         }
      } else if (step == 2) {
         if (AppUtil.isInstallNeeded()) {
            next = 6;
         } else {
            // Returning the same step repeats step 2 until installation is needed.
            return step;
         }
      } else if (step == 4) {
         // Step 4 becomes 2 (5 minus 3), looping back to the install check; steps with no branch,
         // such as 3 and 5, simply advance by one.
         next -= 3;
      } else if (step == 6) {
         // 校验安装密钥是否匹配
         int slot = AppUtil.openSlot("p");
         // A mismatch between the computed key and record 15 of slot "p" moves on to step 7 for
         // preparation; a match skips to 20. The slot is closed in both cases.
         if (!AppUtil.computeInstallKey().equals(AppUtil.readKey(slot, 15))) {
            statusScreen.message = "Installation, please wait ...EN by Kestrel88";
         } else {
            next = 20;
         }
         AppUtil.closeSlot(slot);
      } else if (step == 7) {
         // 准备系统资源
         AppUtil.prepareResources();
      } else if (step == 8) {
         int slot = AppUtil.openSlot("p");
         boolean valid = AppUtil.isKeyValid(slot, 15);
         AppUtil.closeSlot(slot);
         next = valid ? 20 : 10;
      } else if (step == 10) {
         statusScreen.message = "Unable to download resources, will now exit.";
      } else if (10 < step && step < 19) {
         try {
            Thread.sleep(500L);
         } catch (InterruptedException e) {
            throw rethrowUnchecked(e);
         }
      } else if (step == 19) {
         shutdown();
         next = 99;
      } else if (step == 20) {
         statusScreen.message = "Start ...EN by Kestrel88";
      } else if (step == 21) {
         AppUtil.applySearchEngine(AppUtil.searchEngine);
      } else if (step == 22) {
         DownloadManager2.startManager();
      } else if (step == 23) {
         AppUtil.startSession();
      } else if (step == 24) {
         AppUtil.prepareResources();
      } else if (step == 26) {
         AppUtil.refreshScreens();
      } else if (step == 28) {
         // 初始化首页并加载配置
         AppUtil.windowManager = new WindowManager(AppUtil.styles[117]);
         AppUtil.windowManager.initView();
         SettingsScreen.loadSettings();
      } else if (step == 30) {
         FlowMenu.setFlowBase(AppUtil.getFlowOwner());
      } else if (step == 32) {
         // If not already started, the menu screen is shown and 99 is returned; otherwise the
         // sequence advances to 33.
         if (!AppUtil.started) {
            ScreenNavigator.setCurrent(AppUtil.getMenuScreen());
            next = 99;
         }
      } else if (step == 95) {
         new FontUploader().upload();
      }
      return next;
   }

   public final void finish() {
      statusScreen = null;
      if (AppUtil.started) {
         ScreenNavigator.setCurrent(AppUtil.windowManager);
      }
   }

   public MainMidlet() {
      instance = this;
      GameCanvas.getOrCreate(this);
      AppUtil.init();
      SettingsScreen.loadSettings();
      statusScreen = new SplashScreen(this);
      statusScreen.message = "Start ...EN by Kestrel88";
   }

   protected void startApp() {
      try {
         // A resume after pauseApp reattaches the canvas to the current screen's owner; a first
         // start shows the splash screen.
         if (paused) {
            paused = false;
            ScreenNavigator.getCurrent().isVisible();
            GameCanvas.getOrCreate(this).setScreen(ScreenNavigator.getCurrent().getOwner());
         } else {
            ScreenNavigator.setCurrent(statusScreen);
         }
      } catch (Throwable e) {
      }
   }

   protected void pauseApp() {
      try {
         paused = true;
         ScreenNavigator.getCurrent().isBusy();
      } catch (Throwable e) {
      }
   }

   protected void destroyApp(boolean force) {
      // The flow total is saved before notifyDestroyed ends the MIDlet.
      long flow = FlowMenu.totalFlow();
      AppUtil.saveFlow(flow);
      notifyDestroyed();
   }

   public final void shutdown() {
      BrowsingHistory.getInstance();
      if (BrowsingHistory.isStoreOpen()) {
         BrowsingHistory.getInstance();
         BrowsingHistory.closeStore(BrowsingHistory.getInstance().getStore());
      }

      if (UrlHistory.storeOpen) {
         UrlHistory.getInstance();
         UrlHistory.closeStore();
      }

      DownloadManager2.stopManager();
      notifyDestroyed();
   }

   // Lets a checked exception pass through a method that does not declare it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      // Because T is erased, the cast is not checked at run time and the checked exception
      // propagates unchanged; the RuntimeException return type only lets callers write throw.
      throw (T) thrown;
   }
}
