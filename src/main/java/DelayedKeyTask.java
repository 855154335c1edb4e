/*
 * Timer task that runs one deferred callback chosen by target type and action code: code 0 calls
 * onTimer on a TaskManager, or on a canvas cast to MainCanvas, and code 1 on a canvas replays the
 * last key through fireLastKey. Any Throwable is swallowed, so the timer thread keeps running.
 */
import java.util.TimerTask;

final class DelayedKeyTask extends TimerTask {
    private Object target = null;
    private byte action = 0;

    public DelayedKeyTask(int actionCode, Object obj) {
        action = (byte)actionCode;
        target = obj;
    }

    public final void run() {
        try {
            if (target instanceof TaskManager) {
                TaskManager manager = (TaskManager)target;
                switch (action) {
                    case 0:
                        manager.onTimer();
                        break;
                }
                return;
            }

            if (target instanceof BrowserCanvas) {
                switch (action) {
                    case 0:
                        ((MainCanvas)target).onTimer();
                        return;
                    case 1:
                        ((BrowserCanvas)target).fireLastKey();
                        break;
                }
            }
        } catch (Throwable t) {}
    }

}
