/*
 * Turns digit and '#' key presses into browser shortcuts. All state is held in static fields
 * behind a lazily created singleton, and its constructor builds the key table. handleKey checks
 * each press against the current screen and either returns a negative navigation code or turns
 * shortcut mode on; a lone '#' shows a two-box overlay drawn by paintOverlay and starts a hide
 * timer. dispatchKey maps the key (plus 3500 after '#') to a function slot through indexOfKey and
 * runs the matching command, scroll or jump, calling reset() before it acts. handleKeyRelease
 * repeats the navigation codes on release, and showHelp opens a screen listing the '#'
 * combinations.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

public final class ShortcutKeyHandler {
   /**
    * Created on the first getInstance() call; dispatchKey calls getInstance() so the key table
    * exists before lookups.
    */
   private static ShortcutKeyHandler instance = null;
   /**
    * hideTask and timer are replaced by every scheduleHide call; cancelTimers cancels the current
    * pair, and reset() reaches it only while shortcut mode is on.
    */
   private static TimerTask hideTask;
   /**
    * handleKey ignores any key that arrives less than 1500 ms after this millisecond timestamp.
    */
   public static long lastKeyTime;
   /**
    * Text of the help screen, chosen once at class load.
    */
   private static String helpText;
   /**
    * Last code produced by offsetKey in dispatchKey; set to -1 at class load.
    */
   private static int mappedKey;
   private static Timer timer;
   private static WindowManager screenManager;
   /**
    * Start screen, fetched on each dispatch; window-level commands are sent with it as their
    * source.
    */
   private static BrowserPage2 screenState;
   /**
    * Key of the current '#' combination; paintOverlay shows it in the second box only while
    * keyPending is true.
    */
   private static int pendingKey;
   private static boolean keyPending;
   /**
    * True after '#' or showHelp. While it is set, offsetKey adds 3500 so the next key selects a
    * combination slot; reset() clears it.
    */
   private static boolean numberMode;
   /**
    * Shortcut mode. dispatchKey does nothing until this is true, and reset() does nothing while it
    * is false.
    */
   private static boolean shortcutActive;
   /**
    * Default key codes, one per function slot, named by labels[i]. Codes 48–57, 42 and 35 are the
    * characters 0–9, '*' and '#', and codes from 3535 up are '#' combinations.
    */
   private static int[] keyCodeValues;
   public static String[] labels;
   /**
    * Set by handleKey when the browser page's DocumentView is in view mode 0. Together with
    * hasSubmenu, it turns the slot 3 and slot 5 keys into page scrolls instead of navigation
    * codes.
    */
   private static boolean numberPressed;
   private static boolean hasSubmenu;
   /**
    * BrowserPage that the current dispatch acts on; dispatchKey sets it and clears it to null
    * before returning.
    */
   private static Object currentForm;
   private static boolean debugMode;
   /**
    * When this is true along with shortcutActive, keys act as direct navigation and paintOverlay
    * draws nothing. A lone '#' leaves it false, so the overlay shows.
    */
   private static boolean overlaySuppressed;
   /**
    * Active table searched by indexOfKey: a copy of the defaults, replaced by loadKeys when a
    * saved table exists.
    */
   private static int[] keyCodeTable;

   private ShortcutKeyHandler() {
      keyCodeTable = new int[(keyCodeValues = new int[]{49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 42, 35, 3549, 3550, 3551, 3552, 3553, 3554, 3555, 3556, 3557, 3548, 3535}).length];
      System.arraycopy(keyCodeValues, 0, keyCodeTable, 0, keyCodeValues.length);
      // loadKeys runs after both arrays exist, because it sizes its rows from keyCodeValues and
      // keeps the copied defaults when nothing is saved.
      loadKeys();
      // labels[i] names slot i of the key table; for example, slot 12 (default code 3549, '#' then
      // '1') is "Top".
      labels = new String[]{"Refresh", "On the line", "Window Switch", "The previous screen", "OK", "Next screen", "Retreat", "Next line", "Shortcut menu", "Start Page", "Drawer", "Shortcut key combinations", "Top", "Website", "Bookmarks", "History", "Bookmark", "Open a new window", "Stealth browsing", "Switch horizontal and vertical screen", "Footer", "Forward", "Browse mode switching"};
   }

   public static ShortcutKeyHandler getInstance() {
      if (instance == null) {
         instance = new ShortcutKeyHandler();
      }

      return instance;
   }

   /**
    * Cancelling the task stops a pending run, and cancelling the Timer ends its thread. The
    * references stay set, so a second call only repeats the cancels.
    */
   private static void cancelTimers() {
      if (hideTask != null) {
         hideTask.cancel();
      }

      if (timer != null) {
         timer.cancel();
      }

   }

   /**
    * Each call makes a new Timer and a ScheduledTask for this handler, run once after delay
    * milliseconds, and overwrites the references to any earlier pair. dispatchKey calls
    * cancelTimers before its 2000 ms wait.
    */
   private void scheduleHide(long delay) {
      timer = new Timer();
      hideTask = new ScheduledTask(this);
      timer.schedule(hideTask, delay);
   }

   /**
    * Returns 0 to let the press pass on, -999 for the slot 4 key while the overlay is showing, or
    * -1, -2, -3, -4 or -5 for the keys in slots 1, 7, 3, 5 and 4 while shortcut mode is on without
    * the overlay. Other presses only change shortcut state; for example, a lone '#' turns the
    * overlay on.
    */
   public final int handleKey(int keyCode) {
      if (!AppUtil.shortcutsEnabled) {
         return 0;
      } else if (AppUtil.busy) {
         return 0;
      } else if (keyCode == 42) {
         return 0;
      } else if (keyCode != 35 && !isNumberKey(keyCode)) {
         return 0;
      } else {
         VisibilityAware screen = GameCanvas.getCurrentScreen();
         // This check comes before the screen filters, so the slot 4 key is caught on any screen
         // while the overlay is showing.
         if (shortcutActive && !overlaySuppressed && indexOfKey(keyCode) == 4) {
            return -999;
         }

         // Only BaseScreen screens go further, and choice forms, confirm dialogs and list screens
         // are excluded.
         if (!(screen instanceof BaseScreen)) {
            return 0;
         }

         if (screen instanceof ChoiceForm) {
            return 0;
         }

         if (screen instanceof ConfirmDialog) {
            return 0;
         }

         if (screen instanceof ListScreen2) {
            return 0;
         }

         if (System.currentTimeMillis() - lastKeyTime < 1500L) {
            return 0;
         }

         // Screens whose toString() ends with this text are skipped as well.
         if (screen.toString().endsWith("BookmarkOperateForm")) {
            return 0;
         }

         BaseScreen page;
         boolean hasDialog = (page = (BaseScreen)screen).hasDialog();
         boolean editing = false;
         // With a WindowManager, the checks apply to its active screen. For a BrowserPage content,
         // the isStreamPage() result replaces the text-input result, so a focused TextInput there
         // does not count as editing.
         if (page instanceof WindowManager) {
            BaseScreen content;
            hasDialog = (content = ((WindowManager)page).activeScreen).hasDialog();
            Item focused;
            if ((focused = content.getFocusedItem()) != null && focused instanceof TextInput) {
               editing = true;
            }

            if (content instanceof BrowserPage) {
               editing = ((BrowserPage)content).isStreamPage();
            }
         } else {
            Item focused;
            if ((focused = page.getFocusedItem()) != null && focused instanceof TextInput) {
               editing = true;
            }
         }

         // Shortcuts work only with no dialog, no editing and no modal open. numberPressed is
         // recomputed for every such press.
         if (!hasDialog && !editing && !AppUtil.modalOpen) {
            BrowserPage browserPage = null;
            numberPressed = false;
            if (page instanceof WindowManager) {
               BaseScreen content;
               if ((content = ((WindowManager)page).activeScreen) instanceof BrowserPage) {
                  browserPage = (BrowserPage)content;
               }
            } else if (page instanceof BrowserPage) {
               browserPage = (BrowserPage)page;
            }

            boolean inputPage = false;
            if (browserPage != null) {
               if (browserPage.state2 != 0) {
                  return 0;
               }

               // An OptionsScreen as the browser page's current page counts as a restricted input
               // page below.
               if (browserPage.getCurrentPage() != null) {
                  if (browserPage.getCurrentPage().getClass().equals(OptionsScreen.class)) {
                     inputPage = true;
                  }

                  FlowContainer view;
                  if ((view = browserPage.getCurrentPage().view) != null && view instanceof DocumentView) {
                     // View mode 0 sets numberPressed, while cursor mode turns shortcuts off for
                     // this press.
                     if (((DocumentView)view).getViewMode() == 0) {
                        numberPressed = true;
                     }

                     if (DocumentView.cursorMode) {
                        return 0;
                     }
                  }
               }

               // hasSubmenu is refreshed only when a browser page is found; otherwise the value
               // from an earlier press stays.
               hasSubmenu = browserPage.hasSubmenu();
            }

            boolean bookmarkScreen = false;
            if (page instanceof BookmarkScreen) {
               bookmarkScreen = true;
            }

            // Settings, options, browser menu, bookmark and input screens accept only single keys
            // in slots 1, 4 and 7, plus slots 3 and 5 unless numberPressed and hasSubmenu are both
            // set. A '#' or a press while the mode is already on passes through.
            if (screen instanceof SettingsScreen || screen.getClass().equals(OptionsScreen.class) || screen.getClass().equals(BrowserMenu.class) || inputPage || bookmarkScreen) {
               if (keyCode == 35 || shortcutActive) {
                  return 0;
               }

               switch(indexOfKey(keyCode)) {
               case 1:
               case 4:
               case 7:
                  break;
               case 3:
               case 5:
                  if (numberPressed && hasSubmenu) {
                     return 0;
                  }
                  break;
               default:
                  return 0;
               }

               // An accepted key turns the mode on without the overlay, so the switch at the end
               // returns its navigation code.
               shortcutActive = true;
               overlaySuppressed = true;
            }

            // Any other digit turns direct navigation on without showing the overlay.
            if (keyCode != 35 && !shortcutActive) {
               shortcutActive = true;
               overlaySuppressed = true;
            }

            // Only a lone '#' reaches here with the mode off. It shows the overlay
            // (overlaySuppressed stays false), sets dirty flag 64 and starts a 1000 ms hide timer.
            if (!shortcutActive) {
               this.scheduleHide(1000L);
               shortcutActive = true;
               BaseScreen.dirtyFlags |= 64;
               BaseScreen.requestRepaint();
            }

            // Slots 3 and 5 return 0 when numberPressed and hasSubmenu are both set; in that case
            // dispatchKey and handleKeyRelease scroll the page instead.
            if (overlaySuppressed) {
               switch(indexOfKey(keyCode)) {
               case 1:
                  return -1;
               case 3:
                  if (numberPressed && hasSubmenu) {
                     break;
                  }

                  return -3;
               case 4:
                  return -5;
               case 5:
                  if (numberPressed && hasSubmenu) {
                     break;
                  }

                  return -4;
               case 7:
                  return -2;
               default:
                  break;
               }
            }

            return 0;
         }

         return 0;
      }
   }

   /**
    * While the overlay is suppressed, this gives the same navigation codes as handleKey, except
    * that slot 4 returns 0. In the scrolling case it pages the DocumentView of currentForm
    * (argument 0 for slot 3, 1 for slot 5) and returns 0, but only while currentForm holds a
    * BrowserPage whose current page is a Context.
    */
   public static int handleKeyRelease(int keyCode) {
      if (overlaySuppressed) {
         int index;
         switch(index = indexOfKey(keyCode)) {
         case 1:
            return -1;
         case 3:
         case 5:
            if (numberPressed && hasSubmenu) {
               Component component;
               if (currentForm != null && (component = ((BrowserPage)currentForm).getCurrentPage()) != null && component instanceof Context) {
                  DocumentView view = (DocumentView)((Context)component).view;
                  if (index == 3) {
                     view.scrollPage((byte)0);
                     break;
                  }

                  view.scrollPage((byte)1);
               }

               break;
            }

            if (index == 5) {
               return -4;
            }

            return -3;
         case 7:
            return -2;
         default:
            return 0;
         }
      }

      return 0;
   }

   /**
    * Returns 1 when a shortcut ran, a navigation code (-1 to -5) for navigation slots, or 0 when
    * nothing ran. After '#', the next digit or '#' is offset by 3500; for example, '#' then '3'
    * gives 3551, slot 14, which opens the bookmark manager.
    */
   public final int dispatchKey(int keyCode) {
      // With shortcuts disabled, code -5 or '5' (53) reports 1 and nothing else happens.
      if (!AppUtil.shortcutsEnabled && (keyCode == -5 || keyCode == 53)) {
         return 1;
      } else if (!shortcutActive) {
         return 0;
      } else {
         int mapped;
         if (!isNumberKey(keyCode)) {
            mapped = -1;
         } else if (keyCode == -7 && shortcutActive) {
            reset();
            mapped = -1;
         } else if (keyCode != 35) {
            // In number mode the code is offset and kept as pendingKey so the overlay can show it;
            // a plain digit maps to itself.
            if (numberMode) {
               keyPending = true;
               mappedKey = offsetKey(keyCode);
               pendingKey = keyCode;
               mapped = mappedKey;
            } else {
               mapped = offsetKey(keyCode);
               mappedKey = mapped;
            }
         } else if (numberMode) {
            keyPending = true;
            mappedKey = offsetKey(keyCode);
            pendingKey = keyCode;
            mapped = mappedKey;
         } else {
            // '#' starts a two-key combination; wait for the second key
            numberMode = true;
            cancelTimers();
            this.scheduleHide(2000L);
            pendingKey = keyCode;
            mapped = -1;
         }

         if (mapped < 0) {
            return 0;
         } else {
            VisibilityAware screen;
            BaseScreen page;
            // During a transition, the target page is the window manager's active screen rather
            // than the transition view.
            if ((screen = GameCanvas.getCurrentScreen()) instanceof TransitionView) {
               page = AppUtil.windowManager.activeScreen;
            } else {
               page = (BaseScreen)screen;
            }

            // The repaint is flushed before reset() clears the mode, and a second repaint is
            // requested afterwards for the cleared state.
            BaseScreen.requestRepaint();
            BaseScreen.flushRepaints();
            // Ensures the singleton, and with it keyCodeTable, exists before indexOfKey reads the
            // table.
            getInstance();
            reset();
            BaseScreen.requestRepaint();
            screenManager = AppUtil.windowManager;
            screenState = AppUtil.startScreen;
            BaseScreen content = null;
            if (page instanceof WindowManager) {
               content = ((WindowManager)page).activeScreen;
            }

            // The slot decides the action; with a saved table, the same slot may sit on a
            // different key.
            int index = indexOfKey(mapped);
            currentForm = null;
            if (content != null && content instanceof BrowserPage) {
               currentForm = content;
            } else if (page instanceof BrowserPage) {
               currentForm = page;
            }

            int result;
            switch(index) {
            case 0:
               // Page commands go to the BrowserPage (the WindowManager's content or the page
               // itself) as source; window-level commands use screenManager with the start screen.
               if (content != null && content instanceof BrowserPage) {
                  ((BrowserPage)content).commandAction(BrowserMenu.refreshCommand, content);
               } else if (page instanceof BrowserPage) {
                  ((BrowserPage)page).commandAction(BrowserMenu.refreshCommand, page);
               }

               result = 1;
               break;
            case 1:
               result = -1;
               break;
            case 2:
               screenManager.commandAction(BrowserPage2.windowSwitchCommand, screenState);
               result = 1;
               break;
            case 3:
            case 5:
               // This is the scrolling case. When SettingsScreen.screenSwitch is non-zero the
               // directions swap; for example, slot 5 becomes direction 3, scrolls with 0 and
               // returns -3. Without a Context page that has a view, the result is 1.
               if (numberPressed && hasSubmenu) {
                  if (currentForm != null) {
                     int direction;
                     if (SettingsScreen.screenSwitch == 0) {
                        direction = index;
                     } else {
                        direction = index == 5 ? 3 : 5;
                     }

                     Component component;
                     Context context;
                     if ((component = ((BrowserPage)currentForm).getCurrentPage()) != null && component != null && component instanceof Context && (context = (Context)component).view != null) {
                        DocumentView view = (DocumentView)context.view;
                        if (direction == 3) {
                           view.scrollPage((byte)0);
                        } else {
                           view.scrollPage((byte)1);
                        }

                        if (direction == 5) {
                           result = -4;
                           break;
                        }

                        if (direction == 3) {
                           result = -3;
                           break;
                        }
                     }
                  }

                  result = 1;
                  break;
               }

               // Otherwise slot 5 gives -4 and slot 3 gives -3, the same codes as handleKey.
               result = index == 5 ? -4 : -3;
               break;
            case 4:
               result = -5;
               break;
            case 6:
               if (content != null && content instanceof BrowserPage) {
                  screenManager.commandAction(BrowserMenu.retreatCommand, content);
               } else if (page instanceof BrowserPage) {
                  screenManager.commandAction(BrowserMenu.retreatCommand, page);
               }

               result = 1;
               break;
            case 7:
               result = -2;
               break;
            case 8:
               // on a page; the help screen's digit runs as a '#' combination
               if (currentForm != null) {
                  // shortcutActive is set again because reset() cleared it above, so a digit
                  // pressed on the help screen is dispatched.
                  shortcutActive = true;
                  showHelp(this);
               }
               result = 1;
               break;
            case 9:
               if (content != null && content instanceof BrowserPage) {
                  screenManager.commandAction(BrowserMenu.homeCommand, content);
               } else if (page instanceof BrowserPage) {
                  screenManager.commandAction(BrowserMenu.homeCommand, page);
               } else {
                  screenManager.commandAction(BrowserPage2.homeCommand, screenState);
               }

               result = 1;
               break;
            case 12: {
               // jump to the top of the document
               Component component;
               Context context;
               DocumentView view;
               // This needs a buffer image. The view scroll, the offscreen graphics and the
               // selector all move to y 0, then the scrollbar and context are refreshed.
               if (currentForm != null && (component = ((BrowserPage)currentForm).getCurrentPage()) != null && component instanceof Context && (view = (DocumentView)(context = (Context)component).view).getBufferImage() != null) {
                  ScaledGraphics offscreen = view.getOffscreen();
                  view.setScrollPosition(view.getScrollX(), 0);
                  offscreen.translateTo(offscreen.getLogicalX(), 0, true);
                  // At a scale above 1 the selector moves to the left edge of its view rectangle;
                  // otherwise it keeps its x.
                  view.selector.setPosition(offscreen.scale > 1 ? view.selector.viewRect.left : view.selector.posX, 0);
                  view.selector.setDirection((byte)0);
                  view.updateScrollbar();
                  context.updateView();
                  BaseScreen.requestRepaint();
               }

               result = 1;
               break;
            }
            case 13:
               if (content != null && content instanceof BrowserPage) {
                  screenManager.commandAction(BrowserMenu.websiteCommand, content);
               } else if (page instanceof BrowserPage) {
                  screenManager.commandAction(BrowserMenu.websiteCommand, page);
               } else {
                  screenManager.commandAction(BrowserPage2.websiteCommand, screenState);
               }

               result = 1;
               break;
            case 14:
               screenManager.commandAction(BrowserPage2.bookmarkManagerCommand, screenState);
               result = 1;
               break;
            case 15:
               screenManager.commandAction(BrowserPage2.historyCommand, screenState);
               result = 1;
               break;
            case 16:
               if (content != null && content instanceof BrowserPage) {
                  screenManager.commandAction(BrowserMenu.bookmarkEntryCommand, content);
               } else if (page instanceof BrowserPage) {
                  screenManager.commandAction(BrowserMenu.bookmarkEntryCommand, page);
               }

               result = 1;
               break;
            case 17:
               screenManager.commandAction(BrowserPage2.newWindowCommand, screenState);
               result = 1;
               break;
            case 18:
               screenManager.commandAction(BrowserPage2.stealthViewCommand, screenState);
               result = 1;
               break;
            case 19:
               if (content != null && content instanceof BrowserPage) {
                  screenManager.commandAction(BrowserMenu.switchScreenCommand, content);
               } else if (page instanceof BrowserPage) {
                  screenManager.commandAction(BrowserMenu.switchScreenCommand, page);
               } else {
                  screenManager.commandAction(BrowserPage2.switchScreenCommand, screenState);
               }

               result = 1;
               break;
            case 20: {
               // jump to the bottom of the document
               BrowserPage form;
               Component component;
               if (currentForm != null && (component = (form = (BrowserPage)currentForm).getCurrentPage()) != null && component instanceof Context) {
                  Context context;
                  DocumentView view;
                  ScaledGraphics offscreen = (view = (DocumentView)(context = (Context)form.getCurrentPage()).view).getOffscreen();
                  if (view.getBufferImage() != null) {
                     int bottom = 0;
                     // bottom is the content height minus the view height in document units, or 0
                     // when the content is shorter. For example, content 1200 with a view of 300
                     // gives bottom 900 and an offscreen shift of -900.
                     if (view.getContentHeight() > view.toDocument(view.getViewHeight())) {
                        bottom = view.getContentHeight() - view.toDocument(view.getViewHeight());
                     }

                     view.setScrollPosition(view.getScrollX(), bottom);
                     offscreen.translateTo(offscreen.getLogicalX(), -bottom, true);
                     // The selector lands near the end: content height minus its rectangle height
                     // minus 1 when scaled, otherwise content height minus 5 (1195 for 1200).
                     view.selector.setPosition(offscreen.scale > 1 ? view.selector.viewRect.left : view.selector.posX, offscreen.scale > 1 ? view.getContentHeight() - view.selector.viewRect.height - 1 : view.getContentHeight() - 5);
                     view.selector.setDirection((byte)0);
                     view.updateScrollbar();
                     context.updateView();
                     BaseScreen.requestRepaint();
                  }
               }

               result = 1;
               break;
            }
            case 21:
               if (content != null && content instanceof BrowserPage) {
                  screenManager.commandAction(BrowserMenu.forwardCommand, content);
               } else if (page instanceof BrowserPage) {
                  screenManager.commandAction(BrowserMenu.forwardCommand, page);
               }

               result = 1;
               break;
            // Browse mode is toggled through a new SettingsScreen instance.
            case 22:
               (new SettingsScreen()).toggleBrowseMode();
               result = 1;
               break;
            case 57:
               // Flips debugMode, loads the screen named "wt" plus the state tag, then requests
               // garbage collection.
               debugMode = !debugMode;
               AppHost.loadScreen("wt" + AppUtil.getStateTag());
               System.gc();
               Runtime.getRuntime().totalMemory();
               Runtime.getRuntime().freeMemory();
               result = 1;
               break;
            default:
               result = 1;
            }

            // Cleared so that currentForm refers to a page only during a dispatch.
            currentForm = null;
            return result;
         }
      }
   }

   /**
    * Linear search of the active table. When a code appears twice the first slot wins, and -1
    * means the key has no function.
    */
   private static int indexOfKey(int keyCode) {
      for(int index = 0; index < keyCodeTable.length; ++index) {
         if (keyCodeTable[index] == keyCode) {
            return index;
         }
      }

      return -1;
   }

   /**
    * Accepts digits 0–9 (48–57) and '#' (35); '*' is not included.
    */
   private static boolean isNumberKey(int keyCode) {
      return keyCode >= 48 && keyCode <= 57 || keyCode == 35;
   }

   // after '#', keys are shifted into the combination range of the key table
   private static int offsetKey(int keyCode) {
      // For example, '1' (49) in number mode becomes 3549, which is slot 12 in the default table.
      return !numberMode ? keyCode : keyCode + 3500;
   }

   /**
    * Does nothing while the mode is off; otherwise it clears every mode flag and cancels the
    * timers. pendingKey and mappedKey keep their values.
    */
   public static void reset() {
      if (shortcutActive) {
         shortcutActive = false;
         numberMode = false;
         keyPending = false;
         overlaySuppressed = false;
         cancelTimers();
      }
   }

   /**
    * Draws nothing and returns false unless the overlay is showing. Two font-height squares sit
    * left of the screen centre with their bottom at getBottomHeight() minus 4; the first shows '#'
    * and the second the pending key. For example, width 240 and font height 16 put the boxes at x
    * 104 and x 125.
    */
   public static boolean paintOverlay(BaseScreen screen, Graphics g) {
      if (!shortcutActive || overlaySuppressed) {
         return false;
      } else {
         g.setColor(16777215);
         String keyLabel;
         if (keyPending) {
            int key;
            // A digit code is shown as its digit (53 as "5"); without a pending key, the second
            // box is empty.
            keyLabel = (key = pendingKey) == 35 ? "#" : (key == 42 ? "*" : key - 48 + "");
         } else {
            keyLabel = "";
         }

         int centerX = BaseScreen.getScreenWidth() / 2;
         int bottom = screen.getBottomHeight() - 2;
         int size = g.getFont().getHeight();
         int x = centerX - size;
         int y = bottom - size - 2;
         g.setColor(0);
         g.fillRect(x + 1, y, size - 1, size);
         if (AppUtil.theme == 0) {
            g.setColor(16777215);
         } else {
            g.setColor(358082);
         }

         g.drawRoundRect(x, y, size, size, 4, 4);
         // Anchor 17 is HCENTER | TOP, which centres the text across the top of the box.
         g.drawString("#", x + size / 2, y, 17);
         int secondX = x + size + 5;
         g.setColor(0);
         g.fillRect(secondX + 1, y, size - 1, size);
         if (AppUtil.theme == 0) {
            g.setColor(16777215);
         } else {
            g.setColor(358082);
         }

         g.drawRoundRect(secondX, y, size, size, 4, 4);
         g.drawString(keyLabel, secondX + size / 2, y, 17);
         return true;
      }
   }

   public static boolean isActive() {
      return shortcutActive;
   }

   /**
    * True only while the '#' overlay is showing.
    */
   public static boolean isOverlayVisible() {
      return shortcutActive && !overlaySuppressed;
   }

   static boolean isDigitKey(int keyCode) {
      return isNumberKey(keyCode);
   }

   /**
    * Builds the shortcut help list. numberMode is set first, so the next digit is read as a '#'
    * combination. The Back command and the navigator that was current are passed to a
    * ConfirmAction listener, and the screen is not shown while a TransitionView is current.
    */
   static void showHelp(ShortcutKeyHandler handler) {
      numberMode = true;
      ActionHost navigator = ScreenNavigator.getCurrent();
      ListScreen2 helpScreen;
      (helpScreen = new ScreenKeyHandler(handler, AppUtil.styles[194], navigator)).hideTitle();
      MenuCommand backCommand = new MenuCommand("Back", 2, 1);
      helpScreen.clearCommands();
      helpScreen.addCommand2(backCommand);
      AnimatedImageItem helpItem = new AnimatedImageItem(helpText, null, AppUtil.styles[199]);
      TextItem titleItem = new TextItem(null, "Shortcuts", 0, AppUtil.styles[230]);
      helpScreen.getMenuBar().add(titleItem);
      helpScreen.getMenuBar().add(helpItem);
      helpScreen.setCommandListener(new ConfirmAction(backCommand, navigator));
      if (!(GameCanvas.getCurrentScreen() instanceof TransitionView)) {
         ScreenNavigator.setCurrent(helpScreen);
      }

   }

   static {
      // Without screen switching, the help text leaves out the '# 8' entry.
      if (AppUtil.isScreenSwitchAvailable()) {
         helpText = "# 1 | page # 2 | Web site # 3 | bookmark # 4 | History # 5 | bookmark # 6 | open a new window # 7 | Stealth View # 8 | horizontal and vertical screen switching # 9 | Page Last # 0 | Forward # # | View Mode Switching";
      } else {
         helpText = "# 1 | page # 2 | Web site # 3 | bookmark # 4 | History # 5 | bookmark # 6 | open a new window # 7 | Stealth View # 9 | Page Last # 0 | Forward # # | Browse mode switching";
      }

      mappedKey = -1;
      keyPending = false;
      numberMode = false;
      shortcutActive = false;
      new IntHashMap();
      overlaySuppressed = false;
   }

   /**
    * Puts the table saved by the shortcut-key editor (SpeedDialScreen.loadFromStore reads it) in
    * force: row i holds the modifier code (35 for '#', -1 for none) and the key code of function
    * i (labels[i]); a '#' combination is kept as the key plus 3500, the code dispatchKey looks up
    * after '#'. Without a saved table the defaults stay.
    */
   static void loadKeys() {
      int[][] codes = new int[keyCodeValues.length][2];
      // Only a true return replaces the active table, so a failed or absent load keeps the table
      // already in force.
      if (SpeedDialScreen.loadFromStore(new String[codes.length][2], codes)) {
         int[] table = new int[codes.length];
         for (int i = 0; i < table.length; ++i) {
            // For example, row {35, 49} becomes 3549, and row {-1, 50} stays 50.
            table[i] = codes[i][0] == 35 ? codes[i][1] + 3500 : codes[i][1];
         }

         keyCodeTable = table;
      }
   }
}
