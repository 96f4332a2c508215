package jp.co.talvito;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * SDKのログ出力クラス.
 * Output (LogOutput option): 0 none, 1 the file TEC/Log/TecRfidSuite.log under the storage path,
 * 2 the console. Level (LogLevel option): 0 NONE, 1 ERROR, 2 INFO, 3 DEBUG. When the file grows
 * past the maximum size (LogFileSize option, in KB), it is moved to TecRfidSuite.log.old and a
 * new one is begun. Each line names the calling class and method.
 */
public class Log {
    private static final String TAG = "TecRfidSuite";
    private static final int LEVEL_ERROR = 1;
    private static final int LEVEL_INFO = 2;
    private static final int LEVEL_DEBUG = 3;

    private static volatile int logOutput = 0;
    private static volatile int maxFileSize = 10240;
    private static volatile int nowLevel = LEVEL_INFO;
    private static volatile String storagePath = null;

    private Log() {
    }

    public static void setLogOutPut(Integer output) {
        if (output != null) {
            logOutput = output;
        }
    }

    public static void setMaxFileSize(Integer size) {
        if (size != null) {
            maxFileSize = size;
        }
    }

    /**
     * Sets the level; null, which setOptions passes before any LogLevel exists, keeps the level.
     */
    public static void setNowLevel(Integer level) {
        if (level != null) {
            nowLevel = level;
        }
    }

    public static void setStoragePath(String path) {
        storagePath = path;
    }

    public static void debug(String msg) {
        out(LEVEL_DEBUG, "D", msg);
    }

    public static void info(String msg) {
        out(LEVEL_INFO, "I", msg);
    }

    public static void error(String msg) {
        out(LEVEL_ERROR, "E", msg);
    }

    private static void out(int level, String mark, String msg) {
        if (logOutput == 0 || nowLevel < level) {
            return;
        }
        // [0] getStackTrace, [1] out, [2] debug/info/error, [3] the caller
        StackTraceElement caller = Thread.currentThread().getStackTrace()[3];
        String text = caller.getClassName() + "." + caller.getMethodName() + ": " + msg;
        if (logOutput == 2) {
            if (level == LEVEL_ERROR) {
                android.util.Log.e(TAG, text);
            } else if (level == LEVEL_INFO) {
                android.util.Log.i(TAG, text);
            } else {
                android.util.Log.d(TAG, text);
            }
        } else if (logOutput == 1 && storagePath != null) {
            String time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US).format(new Date());
            writeFile(time + " " + mark + " [" + Thread.currentThread().getName() + "] " + text + "\n");
        }
    }

    private static synchronized void writeFile(String line) {
        File dir = new File(storagePath + "/TEC/Log");
        File file = new File(dir, "TecRfidSuite.log");
        dir.mkdirs();
        if (file.length() + line.length() > maxFileSize * 1024L) {
            File old = new File(dir, "TecRfidSuite.log.old");
            old.delete();
            file.renameTo(old);
        }
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(line);
        } catch (IOException e) {
            android.util.Log.e(TAG, "log file: " + e.getMessage());
        }
    }
}
