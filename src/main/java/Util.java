import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Timer;

import javax.microedition.rms.RecordStore;

/**
 * Start-up phases, the shared timer and network queue, and the config record (record 1 of the
 * record store "config": rotated mode, rotation, start page).
 */
final class Util {
    /**
     * Handset family, the index of the matching prefix in PLATFORMS; -1 for any other device,
     * MicroEmulator included. BrowserCanvas chooses key codes and key repeat by it.
     */
    static int platform = -1;
    private static final String[] PLATFORMS = {"Nokia", "SonyEricsson", "Samsung", "BlackBerry", "LG"};
    private static RecordStore config = null;
    static Timer timer = null;
    static TaskManager tasks = null;

    static void preInit() {
        String name = System.getProperty("microedition.platform");
        for (int i = 0; name != null && i < PLATFORMS.length; i++) {
            if (name.startsWith(PLATFORMS[i])) {
                platform = i;
                return;
            }
        }
    }

    static void init() throws Exception {
        config = RecordStore.openRecordStore("config", true);
    }

    static void postInit() {
        timer = new Timer();
        tasks = new TaskManager();
        // The network worker, and the watchdog that aborts a stalled task.
        new ActionThread(0, tasks).start();
        timer.schedule(new DelayedKeyTask(0, tasks), 1000L, 1000L);
    }

    /**
     * Returns the config record positioned after its first field, the rotated mode, which goes
     * into the canvas; null when nothing is stored yet.
     */
    static DataInputStream loadConfig(MainCanvas c) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(config.getRecord(1)));
            c.buffered = in.readBoolean();
            return in;
        } catch (Exception ex) {
            return null;
        }
    }

    static void applyConfig(WebClient m, DataInputStream in) {
        try {
            // Both fields are read before either is applied, so a broken record leaves the
            // defaults.
            int rotation = in.readInt();
            String start = in.readUTF();
            Settings.rotation = rotation;
            MainCanvas.startupSetting = start;
        } catch (Exception ex) {}
    }

    static void saveConfig(MainCanvas c) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(c.buffered);
            out.writeInt(Settings.rotation);
            out.writeUTF(MainCanvas.startupSetting);
            byte[] data = bytes.toByteArray();
            if (config.getNumRecords() == 0) {
                config.addRecord(data, 0, data.length);
            } else {
                config.setRecord(1, data, 0, data.length);
            }
        } catch (Exception ex) {}
    }

    static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
