/**
 * Background loop that takes event arrays off DownloadManager2.actionQueue, holding the queue's
 * monitor and waiting while it is empty, then hands each to every registered EventHandler. A
 * one-element array carries only a type byte: listeners get the active task list for type 1 and
 * the completed list otherwise. A two-element array also carries a RequestRecord. Type 3 first
 * waits for that record's worker thread and is then delivered as type 1. Clearing running ends the
 * loop after the current pass.
 */
final class EventDispatchThread extends Thread {
    /**
     * The loop checks this once per pass, so a thread blocked in wait stops only after it is
     * woken.
     */
    boolean running = true;

    public final void run() {
        while (this.running) {
            try {
                Object[] eventData;
                
                // Wait for event
                synchronized (DownloadManager2.actionQueue) {
                    // The wait is an if, not a loop, so the size check below catches a wake-up
                    // with nothing queued and starts over.
                    if (DownloadManager2.actionQueue.size == 0) {
                        DownloadManager2.actionQueue.wait();
                    }
                    
                    if (DownloadManager2.actionQueue.size <= 0) {
                        continue;
                    }
                    
                    eventData = (Object[]) DownloadManager2.actionQueue.remove(0);
                }
                
                byte eventType = ((Byte) eventData[0]).byteValue();
                
                // Handle list-based events (eventData.length == 1)
                if (eventData.length == 1) {
                    ObjectList tasks = eventType == 1 ? DownloadManager2.activeTasks : DownloadManager2.completedTasks;
                    // The listener count is taken once per event, but the list is fetched again
                    // for each listener.
                    int listenerCount = DownloadManager2.getListeners().size;
                    
                    for (int i = 0; i < listenerCount; i++) {
                        ((EventHandler) DownloadManager2.getListeners().get(i)).handle(eventType, tasks);
                    }
                    continue;
                }
                
                // Handle task-based events
                RequestRecord task = (RequestRecord) eventData[1];
                
                if (eventType == 3) {
                    int timeout = 0;
                    
                    // Wait up to about 5 seconds for the task worker to finish
                    while (task.worker != null && task.worker.isAlive()) {
                        Thread.sleep(50L);
                        timeout++;
                        if (timeout > 100) {
                            break;
                        }
                    }
                    
                    eventType = 1;
                }
                
                // Dispatch to listeners
                int listenerCount = DownloadManager2.getListeners().size;
                for (int i = 0; i < listenerCount; i++) {
                    ((EventHandler) DownloadManager2.getListeners().get(i)).handle(eventType, task);
                }
            } catch (Exception e) {
                // Silently continue on error
            }
        }
    }
}
