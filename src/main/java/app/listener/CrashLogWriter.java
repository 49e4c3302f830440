/*
 * Writes one crash report string to a new file in the given directory, named by the current time
 * in milliseconds plus .txt. CrashHandler calls run directly, so the write happens on the crashing
 * thread.
 */
package app.listener;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CrashLogWriter implements Runnable{
    public final String content;
    public final File dir;

    public CrashLogWriter(CrashHandler crashHandler, String content, File dir) {
        this.content = content;
        this.dir = dir;
    }

    @Override
    public void run(){
        FileOutputStream out = null;
        try {
            // The text is copied through a 1024-byte buffer. For example, a 3000-byte report takes
            // reads of 1024, 1024 and 952 before read returns -1.
            ByteArrayInputStream in = new ByteArrayInputStream(content.getBytes());
            out = new FileOutputStream(new File(dir, System.currentTimeMillis() + ".txt"));
            byte data[] = new byte[1024];
            int len;
            while ((len = in.read(data)) != -1){
                out.write(data, 0, len);
            }
            out.flush();
        }
        catch (FileNotFoundException e){
            e.printStackTrace();
        }
        catch (IOException e){
            e.printStackTrace();
        } finally {
            if (out != null){
                try{
                    // Failures here and above are only printed; nothing is rethrown to the crash
                    // handler.
                    out.close();
                }
                catch (IOException e){
                    e.printStackTrace();
                }
            }
        }
    }
}
