/*
 * Keeps the download task lists for a MIDP app: it loads saved tasks from record store "d", lets
 * screens add, restart, suspend, resume and remove tasks, and posts refresh entries to a queue
 * served by an event dispatch thread. startManager must run first; it decodes each record into a
 * RequestRecord, puts finished ones (status 5) in completedTasks and the rest in activeTasks,
 * sorts both and starts the dispatcher and scheduler threads. The two lists are changed under
 * queueLock, and wakeLock is notified after tasks are added or restarted and on stop. Slow work
 * runs on a new thread through the shared instance's run, with the action and argument fields
 * choosing the branch. Status codes read here are 1 waiting, 2 downloading, 3 suspended, 5
 * downloaded and negative values for failures.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * One shared instance serves as the dialog command listener and as the Runnable for background
 * threads; callers set its task, action and argument fields just before starting a thread on it.
 */
public final class DownloadManager2 implements CommandListener2, Runnable {
   /**
    * Static menu commands shared by the download screens; commandAction here reacts only to
    * confirmCommand and cancelCommand.
    */
   static MenuCommand suspendedCommand = new MenuCommand("Suspended", 8, 1);
   static MenuCommand continueCommand = new MenuCommand("Continue", 8, 1);
   static MenuCommand detailsCommand = new MenuCommand("Details", 8, 4);
   static MenuCommand removeTaskCommand = new MenuCommand("Remove task", 8, 2);
   static MenuCommand okCommand = new MenuCommand("OK", 8, 1);
   static MenuCommand removeAllCommand = new MenuCommand("Remove All", 8, 5);
   static MenuCommand settingsOkCommand = new MenuCommand("OK", 8, 1);
   static MenuCommand downloadSettingsCommand = new MenuCommand("Download Settings", 8, 3);
   static MenuCommand closeCommand;
   static MenuCommand minimizeCommand;
   static MenuCommand cancelCommand;
   static MenuCommand confirmCommand;
   static MenuCommand pauseResumeCommand;
   /**
    * Notified after addTask, after a restart in run and in stopManager, where the scheduler's
    * running flag is cleared before the notify.
    */
   static final Object wakeLock;
   static Dispatcher scheduler;
   /**
    * Guards activeTasks and completedTasks for every change and scan made in this class.
    */
   static final Object queueLock;
   /**
    * Tasks whose status is not 5; startManager orders them with downloading first, then waiting,
    * then the rest.
    */
   public static final ObjectList activeTasks;
   /**
    * Tasks with status 5; a restart moves a task from here back to activeTasks.
    */
   public static final ObjectList completedTasks;
   private static VisibilityAware currentScreen;
   private static boolean started;
   private static GameCanvas screenManager;
   private static DownloadManager2 instance;
   private static final ObjectList listeners;
   private static Hashtable imageCache;
   /**
    * Task that the pending re-download dialog or the next run call works on.
    */
   private RequestRecord task;
   /**
    * Selects the branch in run: 1 restart task, 2 open URL, 3 remove one task, 4 batch removal, 5
    * send statistics then open URL, 6 send statistics for a record; run sets it back to 0.
    */
   int action;
   Object argument;
   /**
    * Holds Object[]{Byte} entries for list refreshes and Object[]{Byte, task} entries for one
    * task; guarded by its own monitor, not by queueLock.
    */
   static ObjectList actionQueue;
   private static EventDispatchThread dispatcher;
   static int maxRetries;
   /**
    * Error code read by getErrorText: 1 storage full, 2 storage exception, 3 IO exception, 4
    * security exception, 0 none; it is also read right after RecordManager calls to word their
    * failure messages.
    */
   public static int lastError;

   static {
      new MenuCommand("Advanced", 8, 1);
      new MenuCommand("Back", 2, 1);
      closeCommand = new MenuCommand("Close", 2, 1);
      minimizeCommand = new MenuCommand("Minimize", 4, 1);
      cancelCommand = new MenuCommand("Cancel", 3, 1);
      confirmCommand = new MenuCommand("OK", 4, 1);
      pauseResumeCommand = new MenuCommand("Pause / Resume", 8, 1);
      wakeLock = new Object();
      queueLock = new Object();
      activeTasks = new ObjectList();
      completedTasks = new ObjectList();
      currentScreen = null;
      started = false;
      screenManager = GameCanvas.getInstance();
      // Created after screenManager, so showScreen can use the canvas as soon as any static method
      // runs.
      instance = new DownloadManager2();
      listeners = new ObjectList();
      imageCache = new Hashtable();
      actionQueue = new ObjectList();
      dispatcher = null;
      maxRetries = 3;
      lastError = 0;
   }

   public DownloadManager2() {
      this.task = null;
      this.action = 0;
      this.argument = null;
   }

   public static void startManager() {
      // Runs its body once; the started flag makes later calls return at once.
      if (!started) {
         AppUtil.closeQuietly(RecordManager.store);

         try {
            // The second argument creates store "d" when it does not exist yet.
            RecordManager.store = RecordStore.openRecordStore("d", true);
         } catch (Exception e) {
         }

         lastError = 0;
         RecordEnumeration re = null;
         DataInputStream dis = null;

         try {
            re = RecordManager.store.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
               int id = re.nextRecordId();
               byte[] data = RecordManager.store.getRecord(id);
               ByteArrayInputStream bais = new ByteArrayInputStream(data);
               dis = new DataInputStream(bais);
               // Record fields are read in a fixed order (url, title, description, detail, sentAt,
               // sent, receivedBytes, status, elapsed, payload), so whatever writes these records
               // must use the same order and types.
               RequestRecord task = new RequestRecord();
               task.url = dis.readUTF();
               task.title = dis.readUTF();
               task.description = dis.readUTF();
               task.detail = dis.readUTF();
               task.sentAt = dis.readLong();
               task.sent = dis.readBoolean();
               task.receivedBytes = dis.readLong();
               task.status = dis.readInt();
               task.elapsed = dis.readLong();
               task.payload = dis.readUTF();
               // The record id is kept in slot so the task stays tied to the record it came from.
               task.slot = id;
               if (task.status == 5) {
                  completedTasks.add(task);
               } else {
                  // Tasks that were running or waiting are restored as suspended
                  if (task.status == 1 || task.status == 2) {
                     // A task saved while waiting or downloading has no worker after a start-up,
                     // so it comes back as suspended and has to be resumed.
                     task.status = 3;
                  }

                  activeTasks.add(task);
               }

               // Each record gets its own stream; closing and clearing dis here keeps the finally
               // block from closing it a second time.
               dis.close();
               dis = null;
            }
         } catch (RecordStoreException e) {
            lastError = 2;
            e.getMessage();
         } catch (IOException e) {
            lastError = 3;
            e.getMessage();
         } finally {
            AppUtil.closeQuietly(dis);
            AppUtil.closeQuietly(re);
         }

         // The record enumeration has no comparator, so the list order is only fixed here.
         sortTasks(activeTasks);
         sortTasks(completedTasks);
         // stopDispatcher already clears the field; a still-running old thread is told to stop
         // before the new one starts.
         if (dispatcher != null) {
            stopDispatcher();
            dispatcher = null;
         }

         dispatcher = new EventDispatchThread();
         // Priority 1 is Thread.MIN_PRIORITY, so the dispatcher yields to the download and UI
         // threads.
         dispatcher.setPriority(1);
         dispatcher.start();
         scheduler = new Dispatcher();
         scheduler.start();
         started = true;
      }
   }

   // Bubble sort: downloading tasks first, then waiting ones, then the rest
   private static boolean sortTasks(ObjectList list) {
      // Works from the end of the list back to i and swaps only when the left task ranks lower, so
      // tasks of equal rank keep their order. Example statuses [3,1,2]: pass 0 swaps at j=2 to
      // give [3,2,1], then at j=1 to give [2,3,1]; pass 1 swaps at j=2 to give [2,1,3]. Returns
      // true if any pass swapped; lists of 0 or 1 items and null return false.
      if (list != null) {
         int size = list.size;
         if (size > 1) {
            boolean changed = false;

            for(int i = 0; i < size - 1; ++i) {
               boolean swapped = false;

               for(int j = size - 1; j > i; --j) {
                  RequestRecord a = (RequestRecord)list.get(j - 1);
                  RequestRecord b = (RequestRecord)list.get(j);
                  int order;
                  if (a != b) {
                     if (a.status == 2 && b.status != 2) {
                        order = -1;
                     } else if (a.status != 2 && b.status == 2) {
                        order = 1;
                     } else if (a.status == 1 && b.status != 1) {
                        order = -1;
                     } else if (a.status != 1 && b.status == 1) {
                        order = 1;
                     } else {
                        order = 0;
                     }
                  } else {
                     order = 0;
                  }

                  if (order > 0) {
                     list.set(j - 1, b);
                     list.set(j, a);
                     swapped = true;
                  }
               }

               // A pass with no swap means the list is ordered, so the remaining passes are
               // skipped.
               if (!swapped) {
                  break;
               }

               changed = true;
            }

            return changed;
         }
      }

      return false;
   }

   public static void stopManager() {
      if (started) {
         // The flag is cleared before the notify so the woken scheduler sees that it must stop.
         scheduler.running = false;
         synchronized(wakeLock) {
            wakeLock.notifyAll();
         }

         stopDispatcher();
         // Icons are loaded again through loadIcon on the next getStatusIcon call.
         imageCache.clear();
         synchronized(queueLock) {
            int size = activeTasks.size;

            for(int i = 0; i < size; ++i) {
               RequestRecord task = (RequestRecord)activeTasks.get(i);
               // Waiting and downloading tasks are marked suspended and their workers cancelled;
               // tasks in other states are left as they are.
               if (task.status == 2 || task.status == 1) {
                  task.setStatus(3);
                  if (task.worker != null) {
                     task.worker.cancel();
                  }
               }
            }
         }

         // started is not cleared here, so a later startManager call returns without reopening the
         // store.
         AppUtil.closeQuietly(RecordManager.store);
      }
   }

   public static void setDisplay(VisibilityAware screen) {
      currentScreen = screen;
   }

   static String getStatusText(int state) {
      if (state == 3) {
         return "Has been suspended";
      } else if (state == 1) {
         return "Wait";
      } else if (state == -1) {
         return "Disk anomaly";
      } else if (state == -2) {
         return "Network Anomaly";
      } else if (state == -3) {
         return "File is too large";
      } else if (state == 2) {
         return "Download";
      } else {
         return state == 5 ? "Downloaded" : "UNKNOWN";
      }
   }

   /**
    * States 2, 3, 1 and 5 each have their own icon and every negative failure state shares one;
    * any other state, such as 0, gets null.
    */
   static Image getStatusIcon(int state) {
      if (state == 2) {
         return loadIcon("ea");
      } else if (state == 3) {
         return loadIcon("ed");
      } else if (state == 1) {
         return loadIcon("ee");
      } else if (state == 5) {
         return loadIcon("ec");
      } else {
         return state < 0 ? loadIcon("eb") : null;
      }
   }

   private static Image loadIcon(String name) {
      // Cache access is serialized on the table, so two threads asking for the same icon load it
      // only once.
      synchronized(imageCache) {
         Object result;
         if (imageCache.containsKey(name)) {
            result = (Image)imageCache.get(name);
            return (Image)result;
         } else {
            result = AppUtil.loadImage(name);
            imageCache.put(name, result);
            return (Image)result;
         }
      }
   }

   public static void addDownload(String url, String hint, long timestamp) {
      // A null URL is ignored before any lock is taken or any dialog is built.
      if (url == null) {
         return;
      }

      // A URL already in either list is not added again; the task is stored on the shared instance
      // and the confirm dialog makes commandAction restart it.
      synchronized(queueLock) {
         int size = activeTasks.size;

         for(int i = 0; i < size; ++i) {
            RequestRecord task = (RequestRecord)activeTasks.get(i);
            if (url.equals(task.url)) {
               instance.task = task;
               showDialog("The task is in the download list, whether to re-download?", new MenuCommand[]{confirmCommand, cancelCommand}, instance);
               return;
            }
         }

         size = completedTasks.size;

         for(int i = 0; i < size; ++i) {
            RequestRecord task = (RequestRecord)completedTasks.get(i);
            if (url.equals(task.url)) {
               instance.task = task;
               showDialog("The task is in the download list, whether to re-download?", new MenuCommand[]{confirmCommand, cancelCommand}, instance);
               return;
            }
         }
      }

      DownloadDialog dialog = new DownloadDialog(AppUtil.styles[231]);
      dialog.returnScreen = ScreenNavigator.getCurrent().getOwner();
      String suffixString = hint;
      String originalUrl = url;
      DownloadDialog dialogOption = dialog;
      // The save directory starts from the index saved in the settings screen.
      dialog.selectedDirectory = SettingsScreen.savedDownloadIndex;
      String urlValue;
      if (originalUrl == null) {
         urlValue = "";
      } else {
         urlValue = originalUrl;
      }

      dialogOption.directoryItem = (TextItem) new TextItem((String)null, "Confirm the download?", 0, AppUtil.styles[230]);
      dialogOption.urlField = (TextInput) new TextInput((String)null, urlValue, 1024, 131072, AppUtil.styles[239]);
      dialogOption.urlField.setSymbolMode();
      new TextItem((String)null, "Website", AppUtil.styles[232]);
      dialogOption.sizeItem = (TextItem) new TextItem((String)null, "File Name", AppUtil.styles[232]);
      String name = "";
      if (urlValue.length() > 0) {
         // File name is the part after the last '/' and before any '?'
         int start = urlValue.lastIndexOf(47) + 1;
         int end = urlValue.lastIndexOf(63);
         if (start > 0 && start < urlValue.length()) {
            if (end == -1) {
               name = urlValue.substring(start);
            } else if (end > start) {
               name = urlValue.substring(start, end);
            }
         }

         if (name == null) {
            String ts = String.valueOf(System.currentTimeMillis());
            name = "temp" + ts.substring(ts.length() - 5);
         }

         // Cut to 50 characters, the same limit as fileNameField below.
         if (name.length() > 50) {
            name = name.substring(0, 50);
         }

         // suffixList is the hint with the sanitized name and a comma appended; with no hint it
         // becomes the name between commas, so "f.zip" gives ",f.zip,".
         dialogOption.suffixList = null;
         if (suffixString != null) {
            dialogOption.suffixList = suffixString;
         }

         String cleaned = AppUtil.sanitizeName(name);
         if (cleaned != null && cleaned.length() > 0) {
            if (dialogOption.suffixList != null) {
               dialogOption.suffixList = dialogOption.suffixList + cleaned + ",";
            } else {
               dialogOption.suffixList = "," + cleaned + ",";
            }
         }
      }

      // The field shows the unsanitized name, cut to 50 characters, that was derived above.
      dialogOption.fileNameField = (TextInput) new TextInput((String)null, name, 50, 0, AppUtil.styles[239]);
      dialogOption.fileNameField.setSymbolMode();
      dialogOption.pathItem = (TextItem) new TextItem((String)null, "Save directory", AppUtil.styles[232]);
      // A saved path of "/" counts as no path chosen and shows the prompt text, which
      // showPathPicker recognizes.
      if (!"/".equals(SettingsScreen.savedDownloadPath)) {
         dialogOption.directoryLabel = (TextItem) new TextItem((String)null, SettingsScreen.savedDownloadPath, 2, AppUtil.styles[239]);
      } else {
         dialogOption.directoryLabel = (TextItem) new TextItem((String)null, "Please select the download path", 2, AppUtil.styles[239]);
      }

      // Selecting the directory label sends the dialog's own selectCommand to the dialog itself.
      dialogOption.directoryLabel.setSelectCommand(dialogOption.selectCommand, false);
      dialogOption.directoryLabel.setActionListener(dialogOption);
      Container bar = dialogOption.getMenuBar();
      bar.add(dialogOption.directoryItem);
      bar.add(dialogOption.sizeItem);
      bar.add(dialogOption.fileNameField);
      bar.add(dialogOption.pathItem);
      bar.add(dialogOption.directoryLabel);
      // Index 4 is directoryLabel, the fifth item added, so focus starts on the save path.
      bar.setSelectedIndex(4);
      dialog.timestamp = timestamp;
      showScreen(dialog);
   }

   static boolean addTask(RequestRecord task) {
      // The record is saved first; only when that works does the task join activeTasks, wake the
      // scheduler and queue a refresh of the active list (id 1).
      if (!RecordManager.insertRecord(task)) {
         showError(lastError, "Add task");
         return false;
      } else {
         synchronized(queueLock) {
            activeTasks.add(task);
         }

         synchronized(wakeLock) {
            wakeLock.notifyAll();
         }

         queueAction((byte) 1);
         return true;
      }
   }

   /**
    * Only waiting or downloading tasks are suspended; for other states nothing is changed or
    * queued.
    */
   static void suspendTask(RequestRecord task) {
      int status = task.status;
      if (status == 2 || status == 1) {
         task.setStatus(3);
         queueTaskAction((byte) 1, task);
      }

   }

   /**
    * Suspended or failed tasks return to waiting; tasks already waiting or downloading are left
    * alone, while any other state queues the task entry unchanged.
    */
   static void resumeTask(RequestRecord task) {
      int status = task.status;
      if (status == 2 || status == 1) {
         return;
      }

      if (status == 3 || status < 0) {
         task.setStatus(1);
      }

      queueTaskAction((byte) 1, task);
   }

   /**
    * Flips a waiting or downloading task to suspended and a suspended or failed task to waiting,
    * then queues a refresh entry for that task.
    */
   static void toggleTask(RequestRecord task) {
      int status = task.status;
      if (status != 2 && status != 1) {
         if (status == 2 || status == 1) {
            return;
         }

         if (status == 3 || status < 0) {
            task.setStatus(1);
         }
      } else {
         task.setStatus(3);
      }

      queueTaskAction((byte) 1, task);
   }

   /**
    * Removes one task on a new thread through run action 3; the flag decides whether the task's
    * file on disk is deleted too, and the thread is returned so the caller can wait on it.
    */
   static Thread startRemoveTask(RequestRecord task, boolean confirmFirst, VisibilityAware currentScreen) {
      instance.task = task;
      instance.action = 3;
      instance.argument = new Object[]{new Boolean(confirmFirst), currentScreen};
      Thread thread = new Thread(instance);
      thread.start();
      return thread;
   }

   private static boolean deleteFile(String path) {
      lastError = 0;
      FileConnection fc = null;

      try {
         fc = (FileConnection)Connector.open("file://" + path);
         if (fc.exists()) {
            fc.delete();
         }

         return true;
      } catch (SecurityException e) {
         lastError = 4;
         e.getMessage();
      } catch (Exception e) {
         lastError = 3;
         e.getMessage();
      } finally {
         AppUtil.closeQuietly(fc);
      }

      return false;
   }

   /**
    * Runs applyBatchAction on a new thread through run action 4; the shared task field is not
    * changed.
    */
   static void queueBatchAction(byte actionId, ObjectList list, boolean stopFirst, VisibilityAware currentScreen) {
      instance.action = 4;
      instance.argument = new Object[]{new Byte(actionId), list, new Boolean(stopFirst), currentScreen};
      Thread thread = new Thread(instance);
      thread.start();
   }

   private static void applyBatchAction(byte actionId, ObjectList list, boolean stopFirst) {
      // All records are deleted from the store first; if that fails nothing else happens. Action
      // id 2 treats the list as finished tasks and removes them from completedTasks; any other id
      // treats them as active, suspends them and removes them from activeTasks.
      if (list != null && list.size != 0) {
         RequestRecord[] tasks = (RequestRecord[])list.toArray(new RequestRecord[list.size]);
         if (RecordManager.deleteRecords(tasks)) {
            if (actionId == 2) {
               synchronized(queueLock) {
                  for(int i = 0; i < tasks.length; ++i) {
                     completedTasks.removeElement(tasks[i]);
                  }
               }

               queueAction((byte) 2);
            } else {
               for(int i = 0; i < tasks.length; ++i) {
                  tasks[i].setStatus(3);
                  synchronized(queueLock) {
                     activeTasks.removeElement(tasks[i]);
                  }
               }

               queueAction((byte) 1);
            }

            boolean allSuccess = true;
            // When set, finished tasks lose their file at description + title, while active tasks
            // have their worker cancelled and lose the partial file with ".tmp" appended.
            if (stopFirst) {
               for(int i = 0; i < tasks.length; ++i) {
                  boolean ok;
                  if (actionId == 2) {
                     ok = deleteFile(tasks[i].description + tasks[i].title);
                     allSuccess &= ok;
                  } else {
                     if (tasks[i].worker != null && tasks[i].worker.isAlive()) {
                        tasks[i].worker.cancel();
                     }

                     ok = deleteFile(tasks[i].description + tasks[i].title + ".tmp");
                     allSuccess &= ok;
                  }
               }
            }

            // One tip covers every failed file delete, worded from lastError as the deleteFile
            // calls left it.
            if (!allSuccess) {
               String errText = getErrorText(lastError);
               showTip("As" + errText + "Reason, some files not deleted successfully, but the task has been successfully deleted!");
            }
         }

      }
   }

   static void showTip(String message) {
      AppUtil.showAlert("Tips", message, 1, false);
   }

   static void showDialog(String message, MenuCommand[] choices, CommandListener2 callback) {
      showDialogWithItems(message, (Item[])null, choices, callback);
   }

   /**
    * Builds a list screen with a "Tips" heading, the message with icon "ez", any extra items and
    * the given commands, and hands chosen commands to the callback.
    */
   static void showDialogWithItems(String message, Item[] extraItems, MenuCommand[] choices, CommandListener2 callback) {
      ListScreen2 dialog = new ListScreen2((String)null, AppUtil.styles[194], (byte) 0);
      dialog.hideTitle();
      dialog.refreshLayout();
      AnimatedImageItem tipImage = new AnimatedImageItem(message, null, AppUtil.styles[199]);
      tipImage.setPadding(0);
      tipImage.loadImage("ez");
      TextItem tip = new TextItem((String)null, "Tips", 0, AppUtil.styles[230]);
      dialog.getMenuBar().add(tip);
      dialog.getMenuBar().add(tipImage);
      if (extraItems != null && extraItems.length > 0) {
         for(int i = 0; i < extraItems.length; ++i) {
            dialog.getMenuBar().add(extraItems[i]);
         }
      }

      if (choices != null && choices.length > 0) {
         for(int i = 0; i < choices.length; ++i) {
            dialog.addCommand2(choices[i]);
         }
      }

      dialog.setCommandListener(callback);
      showScreen(dialog);
   }

   public static void addListener(EventHandler handler) {
      // A handler is added once; adding it again does nothing.
      synchronized(listeners) {
         if (!listeners.contains(handler)) {
            listeners.add(handler);
         }

      }
   }

   public static void removeListener(EventHandler handler) {
      synchronized(listeners) {
         listeners.removeElement(handler);
      }
   }

   /**
    * Any Throwable is swallowed; when that happens, action and argument keep their values instead
    * of being reset.
    */
   public final void run() {
      try {
         DownloadManager2 manager = this;
         if (manager.action == 1) {
            // Restart a task from scratch
            RequestRecord task = this.task;
            // Restarting a finished task deletes its saved file, resets progress to waiting and
            // saves the record; only then does it move from completedTasks to activeTasks and
            // queue refreshes of both lists (ids 1 and 2). If the save fails, status 5 and the old
            // counters are put back.
            if (task != null) {
               long oldElapsed = task.elapsed;
               long oldReceived = task.receivedBytes;
               int oldStatus = task.status;
               if (task.status == 5) {
                  if (deleteTaskFile(task)) {
                     task.elapsed = 0L;
                     task.receivedBytes = 0L;
                     task.notice = "";
                     task.note = "";
                     task.status = 1;
                     if (RecordManager.updateRecord(task)) {
                        synchronized(queueLock) {
                           completedTasks.removeElement(task);
                           activeTasks.add(task);
                        }

                        synchronized(wakeLock) {
                           wakeLock.notifyAll();
                        }

                        queueAction((byte) 1);
                        queueAction((byte) 2);
                     } else {
                        task.status = 5;
                        task.receivedBytes = oldReceived;
                        task.elapsed = oldElapsed;
                        showError(lastError, "Start mission");
                     }
                  }
               } else {
                  // An unfinished task is suspended and its worker cancelled before the file at
                  // description + title is deleted and its progress cleared.
                  task.setStatus(3);
                  if (task.worker != null && task.worker.isAlive()) {
                     task.worker.cancel();
                  }

                  if (deleteTaskFile(task)) {
                     task.elapsed = 0L;
                     task.receivedBytes = 0L;
                     task.notice = "";
                     task.note = "";
                     task.status = 1;
                     if (RecordManager.updateRecord(task)) {
                        queueTaskAction((byte) 1, task);
                     } else {
                        // On a failed save a task that was downloading stays waiting; other tasks
                        // get their old status back, and only elapsed is restored.
                        if (oldStatus != 2) {
                           task.status = oldStatus;
                        }

                        task.elapsed = oldElapsed;
                        showError(lastError, "Start mission");
                     }

                     synchronized(wakeLock) {
                        wakeLock.notifyAll();
                     }
                  }
               }
            }
         } else if (manager.action == 2) {
            openUrl((String)this.argument);
         } else if (manager.action == 3) {
            Object[] arg = (Object[])this.argument;
            // The given screen is shown first, then the record is deleted from the store and from
            // the list that matches its status.
            showScreen((VisibilityAware)arg[1]);
            RequestRecord record = this.task;
            boolean needPause = (Boolean)arg[0];
            if (record != null) {
               if (RecordManager.deleteRecord(record)) {
                  if (record.status == 5) {
                     synchronized(queueLock) {
                        completedTasks.removeElement(record);
                     }

                     queueAction((byte) 2);
                  } else {
                     record.setStatus(3);
                     synchronized(queueLock) {
                        activeTasks.removeElement(record);
                     }

                     queueAction((byte) 1);
                  }

                  boolean ok = true;
                  // The flag passed to startRemoveTask decides whether the file is deleted: the
                  // final file for a finished task, or the ".tmp" file after cancelling the
                  // worker.
                  if (needPause) {
                     if (record.status == 5) {
                        ok = deleteFile(record.description + record.title);
                     } else {
                        if (record.worker != null && record.worker.isAlive()) {
                           record.worker.cancel();
                        }

                        ok = deleteFile(record.description + record.title + ".tmp");
                     }
                  }

                  if (!ok) {
                     String errText = getErrorText(lastError);
                     showTip("As" + errText + "Reasons, failed to delete the file successfully, but the task has been successfully deleted!");
                  }
               } else {
                  showError(lastError, "Remove task");
               }
            }
         } else if (manager.action == 4) {
            Object[] args = (Object[])this.argument;
            showScreen((VisibilityAware)args[3]);
            applyBatchAction(((Byte)args[0]).byteValue(), (ObjectList)args[1], ((Boolean)args[2]).booleanValue());
         } else if (manager.action == 5) {
            // The name is taken from the URL as in addDownload; statistics go out with an empty
            // path and 0 before the URL is opened.
            String url = (String)this.argument;
            String name = "";
            int start = url.lastIndexOf(47) + 1;
            int end = url.lastIndexOf(63);
            if (start > 0 && start < url.length()) {
               if (end == -1) {
                  name = url.substring(start);
               } else if (end > start) {
                  name = url.substring(start, end);
               }
            }

            sendStatistics(url, name, "", 0L);
            openUrl((String)this.argument);
         } else if (manager.action == 6) {
            RequestRecord record = (RequestRecord)this.argument;
            // The record's sentAt is what sendStatistics writes as its DNLOAD_SIZE value.
            sendStatistics(record.url, record.title, record.description, record.sentAt);
         }

         manager.action = 0;
         manager.argument = null;
      } catch (Throwable e) {
      }
   }

   private static void openUrl(String target) {
      try {
         // Hands the URL to the MIDlet's platformRequest; any failure is ignored.
         MainMidlet.instance.platformRequest(target);
      } catch (Exception e) {
      }

   }

   private static boolean deleteTaskFile(RequestRecord task) {
      FileConnection fc = null;

      try {
         // Mode 3 is Connector.READ_WRITE; the call returns true when the file was deleted or did
         // not exist.
         fc = (FileConnection)Connector.open("file://" + task.description + task.title, 3);
         if (AppUtil.fileExists(fc)) {
            fc.delete();
         }

         return true;
      } catch (IOException e) {
         String msg2 = e.getMessage();
         showTip("Exception occurs, the operation failed to complete:" + msg2 + "");
         return false;
      } catch (SecurityException e) {
         // For a .jad or .jar file refused with "access denied", the task is given the first free
         // name with a "(n)" counter from 1 and its record is updated, so the restart writes to
         // the new name instead.
         String msg = AppUtil.safeMessage(e.getMessage()).toLowerCase();
         // Files such as .jad/.jar may be protected; fall back to a new file name
         if (isAppFile(task.title) && msg.indexOf("access denied") != -1) {
            String newName = uniqueFileName(task.description, task.title, 1);
            if (newName != null) {
               task.title = newName;
               RecordManager.updateRecord(task);
               return true;
            } else {
               showTip("Download the file or files need to access the network, the request window pops up, please choose to allow as much as possible");
               return false;
            }
         } else {
            showTip("Download the file or files need to access the network, the request window pops up, please choose to allow as much as possible");
            return false;
         }
      } finally {
         AppUtil.closeQuietly(fc);
      }

   }

   /**
    * Screens that are BaseScreens go through ScreenNavigator and all others through the canvas;
    * the lock keeps concurrent calls from interleaving.
    */
   static synchronized void showScreen(VisibilityAware screen) {
      if (screen instanceof BaseScreen) {
         ScreenNavigator.setCurrent((ActionHost)screen);
      } else {
         screenManager.setScreen(screen);
      }

   }

   // Appends a "(n)" counter to the base name until no file of that name exists
   private static String uniqueFileName(String dir, String fileName, int start) {
      String nameWithoutExt = null;
      String ext = null;
      int dotPos = fileName.lastIndexOf(46);
      int counter = start;
      if (dotPos == -1) {
         nameWithoutExt = fileName;
         ext = "";
      } else {
         nameWithoutExt = fileName.substring(0, dotPos);
         int p;
         // An existing "(n)" before the extension sets the next counter. Example "song(2).mp3":
         // dotPos 7, p 4, "2" is parsed, the base becomes "song" and the first candidate is
         // "song(3).mp3"; "a().mp3" fails p < dotPos - 2 and is kept as it is.
         if (nameWithoutExt.endsWith(")") && (p = nameWithoutExt.lastIndexOf(40)) >= 0 && p < dotPos - 2) {
            try {
               counter = Integer.parseInt(nameWithoutExt.substring(p + 1, dotPos - 1)) + 1;
            } catch (Exception e) {
            }

            nameWithoutExt = nameWithoutExt.substring(0, p);
         }

         ext = fileName.substring(dotPos);
      }

      String prefix = "file://" + dir;

      while(true) {
         String candidate = nameWithoutExt;
         // A counter of 0 tries the bare name first; a name without a dot gets no extension.
         if (counter > 0) {
            candidate = nameWithoutExt + "(" + counter + ")";
         }

         candidate = candidate + ext;
         FileConnection fc = null;

         try {
            fc = (FileConnection)Connector.open(prefix + candidate, 3);
            if (!AppUtil.fileExists(fc)) {
               return candidate;
            }

            ++counter;
         } catch (SecurityException e) {
            String msg = AppUtil.safeMessage(e.getMessage()).toLowerCase();
            // An "access denied" refusal for a .jad/.jar name counts as a taken name and the next
            // counter is tried; any other security or IO error gives null.
            if (!isAppFile(fileName) || msg.indexOf("access denied") == -1) {
               return null;
            }

            ++counter;
         } catch (IOException e) {
            return null;
         } finally {
            AppUtil.closeQuietly(fc);
         }
      }
   }

   static boolean isAppFile(String name) {
      // The suffix check is case-sensitive, so ".JAR" does not match.
      return name != null && (name.endsWith(".jad") || name.endsWith(".jar"));
   }

   public final void commandAction(MenuCommand command, VisibilityAware owner) {
      // Confirm starts the restart (action 1) on a new thread, returns to the saved screen, then
      // opens a details screen for the task with that screen as its loader.
      if (command == confirmCommand) {
         if (this.task != null) {
            RequestRecord task = this.task;
            instance.action = 1;
            instance.task = task;
            Thread thread = new Thread(instance);
            thread.start();
         }

         showScreen(currentScreen);
         DetailsScreen details = new DetailsScreen(this.task, AppUtil.styles[231]);
         details.loader = currentScreen;
         details.recreateKeyHandler();
         showScreen(details);
      } else if (command == cancelCommand) {
         // Cancel clears the pending task and returns to the screen set by setDisplay.
         this.task = null;
         showScreen(currentScreen);
      }

   }

   public static void resetError() {
      lastError = 0;
   }

   /**
    * Only stores action 5 and the URL; nothing runs until the shared instance's run is next
    * executed.
    */
   public static void queueDownload(Object url) {
      instance.action = 5;
      instance.argument = url;
   }

   public static DownloadManager2 getInstance() {
      return instance;
   }

   public static boolean hasActiveDownload() {
      // Returns true as soon as one active task is downloading (status 2).
      synchronized(queueLock) {
         int size = activeTasks.size;

         for(int i = 0; i < size; ++i) {
            if (((RequestRecord)activeTasks.get(i)).status == 2) {
               return true;
            }
         }

         return false;
      }
   }

   // Replaces a pending entry for the same action, else appends it and wakes the dispatcher
   static void queueAction(byte actionId) {
      // An entry with the same id replaces the pending one in its place, so at most one entry per
      // id waits; notify is sent only when this add made the queue non-empty, and a replacement
      // sends none.
      synchronized(actionQueue) {
         int size = actionQueue.size;

         for(int i = 0; i < size; ++i) {
            Object[] entry = (Object[])actionQueue.get(i);
            if (entry.length == 1 && actionId == ((Byte)entry[0]).byteValue()) {
               actionQueue.set(i, new Object[]{new Byte(actionId)});
               return;
            }
         }

         actionQueue.add(new Object[]{new Byte(actionId)});
         if (actionQueue.size == 1) {
            actionQueue.notify();
         }

      }
   }

   static void queueTaskAction(byte actionId, RequestRecord task) {
      // Same coalescing as queueAction, but entries match on both action id and task identity, so
      // different tasks queue separately.
      synchronized(actionQueue) {
         int size = actionQueue.size;

         for(int i = 0; i < size; ++i) {
            Object[] entry = (Object[])actionQueue.get(i);
            if (entry.length == 2 && actionId == ((Byte)entry[0]).byteValue() && task == entry[1]) {
               actionQueue.set(i, new Object[]{new Byte(actionId), task});
               return;
            }
         }

         actionQueue.add(new Object[]{new Byte(actionId), task});
         if (actionQueue.size == 1) {
            actionQueue.notify();
         }

      }
   }

   /**
    * Clears the thread's running flag and wakes it on actionQueue; the reference is dropped
    * without waiting for the thread to end.
    */
   private static void stopDispatcher() {
      if (dispatcher != null) {
         dispatcher.running = false;
         synchronized(actionQueue) {
            actionQueue.notify();
         }

         dispatcher = null;
      }
   }

   /**
    * Reads the JSR-75 system directory properties; any other type gives null, and a device without
    * the property also gives null.
    */
   static String getSystemDir(String type) {
      if ("Pictures".equals(type)) {
         return System.getProperty("fileconn.dir.photos");
      } else if ("Video".equals(type)) {
         return System.getProperty("fileconn.dir.videos");
      } else {
         return "Music".equals(type) ? System.getProperty("fileconn.dir.music") : null;
      }
   }

   public static void showPathPicker(int depth, String currentPath, BaseScreen parent) {
      DirectoryBrowser browser = new DirectoryBrowser(AppUtil.styles[196]);
      browser.currentScreen = parent;
      // The prompt text from addDownload, or depth 0, starts browsing at root "/".
      if (!"Please select the download path".equals(currentPath) && depth != 0) {
         browser.currentPath = currentPath;
      } else {
         browser.currentPath = "/";
      }

      // Integer.MAX_VALUE keeps the given path but resets depth to 0; for example depth MAX_VALUE
      // with "/E:/x/" opens "/E:/x/" at depth 0.
      if (depth == Integer.MAX_VALUE) {
         browser.depth = 0;
      } else {
         browser.depth = depth;
      }

      browser.pendingNavigate = false;
      browser.laidOut = false;
      browser.createOptionsMenu();
   }

   /**
    * Code 0 and unknown codes map to an empty string.
    */
   private static String getErrorText(int errorCode) {
      if (errorCode == 1) {
         return "Storage space is full";
      } else if (errorCode == 2) {
         return "Storage Exception";
      } else if (errorCode == 3) {
         return "IO Exception";
      } else {
         return errorCode == 4 ? "Security exception (unauthorized access)" : "";
      }
   }

   private static void showError(int code, String operation) {
      // Example: code 3 with "Remove task" shows "IO Exception,Remove taskFailure!".
      showTip(getErrorText(code) + "," + "" + operation + "Failure" + "!");
   }

   private static void sendStatistics(String url, String fileName, String filePath, long date) {
      // Posts a download report to the configured server path "m" with uid, option and app_version
      // as query parameters.
      UrlBuilder builder = new UrlBuilder(AppConfig.serverUrl + "m", (byte) 0);
      builder.addParam("uid", AppUtil.getUserId());
      builder.addParam("option", "file_download");
      builder.addParam("app_version", AppUtil.getAppVersion());
      HttpConnection httpConnection = null;
      DataOutputStream outputStream = null;

      try {
         httpConnection = AppUtil.openConnection(builder.toString());
         httpConnection.setRequestMethod("POST");
         StringBuffer payload = new StringBuffer();
         // The body is one "KEY:value" line per field, each ended with CRLF, and is encoded with
         // the platform default charset by getBytes.
         payload.append("DATE:").append(AppUtil.currentDate()).append("\r\n");
         payload.append("URL:").append(url).append("\r\n");
         payload.append("DOCUMENT_NAME:").append(fileName).append("\r\n");
         payload.append("DNLOAD_LOCATION:").append(filePath).append("\r\n");
         payload.append("DNLOAD_SIZE:").append(date).append("\r\n");
         outputStream = httpConnection.openDataOutputStream();
         outputStream.write(payload.toString().getBytes());
         // Reading the response code makes the request complete; the code itself is ignored, as
         // are all exceptions.
         httpConnection.getResponseCode();
      } catch (Exception e) {
      } finally {
         // The stream is closed before the connection that owns it.
         AppUtil.closeQuietly(outputStream);
         AppUtil.closeQuietly(httpConnection);
      }

   }

   /**
    * Returns the live listener list; code that iterates it should hold its monitor, as addListener
    * and removeListener do.
    */
   static ObjectList getListeners() {
      return listeners;
   }
}
