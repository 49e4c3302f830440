package app.listener;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 代码崩溃处理
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    public String logDirectory;
    public Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * Logs go to <external storage>/Android/data/jy_ewm/crashLog; then the throwable goes on to
     * the handler that was the default before this one (the system's, which ends the process).
     */
    public CrashHandler() {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        logDirectory = String.valueOf(Environment.getExternalStorageDirectory())
                + File.separator + "Android" + File.separator + "data"
                + File.separator + "jy_ewm" + File.separator + "crashLog";
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter writer = null;
        String response;
        try {
            writer = new PrintWriter(stringWriter);
            throwable.printStackTrace(writer);
            response = stringWriter.toString();
        } catch (Exception e) {
            response = "";
        } finally {
            if (writer != null) {
                writer.close();
            }
        }

        if (!TextUtils.isEmpty(response)){
            File dir = new File(logDirectory);
            // If the directory cannot be created, the crash is not logged. The log is written
            // before the throwable is passed on, which may end the process.
            if (!dir.exists()){
                if (dir.mkdirs()){
                    new CrashLogWriter(this, response, dir).run();
                }
            }
            else {
                new CrashLogWriter(this, response, dir).run();
            }
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }
}
