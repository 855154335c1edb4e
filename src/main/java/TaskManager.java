import java.util.Vector;

/**
 * The network queue: one worker thread runs the queued tasks in turn, and a watchdog aborts a task
 * that has been running too long.
 */
final class TaskManager {
    private static final Vector queue = new Vector();
    static Task running = null;

    static void add(Task task) {
        synchronized (queue) {
            queue.addElement(task);
            queue.notify();
        }
    }

    /** The worker loop. */
    static void runWorker() {
        while (true) {
            Task task;
            synchronized (queue) {
                while (queue.isEmpty()) {
                    try {
                        queue.wait();
                    } catch (InterruptedException ex) {
                        return;
                    }
                }
                task = (Task)queue.elementAt(0);
                queue.removeElementAt(0);
                running = task;
            }
            task.fetch();
            running = null;
        }
    }

    /** Cancel: empties the queue and aborts the running task. */
    static void cancelAll() {
        Task task;
        synchronized (queue) {
            queue.removeAllElements();
            task = running;
        }
        if (task != null) task.abort();
    }

    void onTimer() {
        Task task = running;
        if (task != null && System.currentTimeMillis() - task.started > 30000L) {
            new ActionThread(1, task).start();
        }
    }
}
