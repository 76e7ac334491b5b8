/*
 * Copies the bytes at a URL into a file of the given name in the shared Downloads folder, on a new
 * thread. When it ends, it posts a short toast on the main thread: the saved path on success, or
 * the URL on failure. When a JobGroup is passed, the thread is registered before it starts.
 * Interrupting it through the group then stops the copy between chunks and deletes the partial
 * file.
 */
package download;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import jobs.JobGroup;

/** Downloads a file into the public Downloads folder on a background thread. */
public class FileDownloader {
    public void download(final Context context, final String url, final String filename, JobGroup group) {
        // The worker and the toast use the application context rather than the passed one.
        final Context app = context.getApplicationContext();
        Thread job = new Thread(() -> {
            File target = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), filename);
            boolean ok = false;
            boolean opened = false;
            try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(target)) {
                // Set only once both streams are open, so the delete below runs only on a file
                // this job created or truncated.
                opened = true;
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    // Checked once per chunk of up to 8192 bytes, so an interrupt stops the copy
                    // at the next chunk boundary.
                    if (Thread.currentThread().isInterrupted()) break;
                    out.write(buf, 0, n);
                }
                // Stays false when an exception skips this line or the thread was interrupted
                // during the copy.
                ok = !Thread.currentThread().isInterrupted();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!ok && opened) target.delete();
            final String msg = ok ? target.getAbsolutePath() : url;
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> Toast.makeText(app, msg, Toast.LENGTH_SHORT).show());
        });
        // Registered before start so that resetState on the group can interrupt this thread from
        // its first chunk.
        if (group != null) group.add(job);
        job.start();
    }
}
