/**
 * Runs one deferred operation on its own thread: the constructor stores an action code and a
 * target, and run picks the call by the target's type and then by the code. Task, PageWindow,
 * TaskManager and MainCanvas each have their own code table, and an unmatched type or code does
 * nothing.
 */
final class ActionThread extends Thread {
    private Object target = null;
    private int action = 0;

    public ActionThread(int actionCode, Object obj) {
        action = actionCode;
        target = obj;
    }

    public final void run() {
        if (target instanceof Task) {
            Task item = (Task)target;
            switch (action) {
                case 0:
                    item.fetch();
                    return;
                case 1:
                    item.abort();
                    break;
            }
            return;
        }

        if (target instanceof PageWindow) {
            PageWindow win = (PageWindow)target;
            switch (action) {
                case 0:
                    win.load();
                    return;
                case 1:
                    win.back();
                    return;
                case 2:
                    win.relayout();
                    break;
            }
            return;
        }

        // The TaskManager branch and MainCanvas codes 0 and 1 call static methods, so for them the
        // target only selects the branch.
        if (target instanceof TaskManager) {
            switch (action) {
                case 0:
                    TaskManager.runWorker();
                    return;
                case 1:
                    TaskManager.cancelAll();
                    break;
            }
            return;
        }

        if (target instanceof MainCanvas) {
            MainCanvas ctrl = (MainCanvas)target;
            switch (action) {
                case 0:
                    MainCanvas.openStartPage();
                    return;
                case 1:
                    MainCanvas.exit();
                    return;
                case 2:
                    ctrl.startup();
                    break;
            }
        }
    }
}
