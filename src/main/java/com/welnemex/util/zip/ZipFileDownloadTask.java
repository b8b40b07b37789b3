package com.welnemex.util.zip;

import android.content.Context;

import com.welnemex.util.CancelableTask;
import com.welnemex.util.ProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.annotation.Nullable;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Task responsible for downloading a specific zip file that needs to be decompressed after
 * download.
 */
public class ZipFileDownloadTask implements CancelableTask {
  /**
   * Set by cancel() and checked once per buffer in the download loop, so cancelling stops the copy
   * at the next chunk.
   */
  private volatile boolean isCanceled = false;
  /** Set when download() returns or throws. */
  private volatile boolean isFinished = false;
  private final Context context;
  private final Call<ResponseBody> call;
  private final @Nullable ProgressListener listener;
  private final List<ZipFileNode> nodes;
  /**
   * Share of the overall 0..100 progress given to the download phase. The remaining share (0.6667)
   * goes to decompression.
   */
  private static float DOWNLOAD_TASK_WEIGHT = 0.33f;

  public ZipFileDownloadTask(
          Context context,
          Call<ResponseBody> call,
          List<ZipFileNode> nodes,
          @Nullable ProgressListener listener) {
    this.context = context;
    this.call = call;
    this.nodes = nodes;
    this.listener = listener;
  }

  /**
   * Download the zip file and decompress it
   *
   * @throws IOException Could be thrown by Java classes
   */
  public void download() throws IOException {
    try {
      // Stays null when execute() throws, which is how the catch tells a network failure apart
      // from an HTTP error status.
      Response<ResponseBody> response = null;

      try {
        response = call.execute();
        if (!response.isSuccessful()) throw new IOException("download failed");
      } catch (IOException e) {
        if (response == null) throw ZipFileException.NETWORK_ERROR;
        if (!response.isSuccessful()) throw ZipFileException.MISSING_CONTENT;
      }
      // Closing the body here releases the connection even if writing or decompressing fails.
      try (ResponseBody body = response.body()) {
        if (body == null) throw new IOException("download failed");
        File zipFile = writeResponseBodyToDisk(context, body);
        // A cancelled download stops here: its partial archive is removed, not decompressed.
        if (isCanceled) zipFile.delete();
        else decompressArchive(zipFile, nodes);
      }
    } finally {
      isFinished = true;
    }
  }

  /**
   * Writes the content of the zip file to the disk, returning a handler to the file once the
   * download is finished
   *
   * @param context The current application context
   * @param body The response body of the call
   * @return A handler to the downloaded file
   * @throws IOException Thrown if anything doesn't go to plan
   */
  private File writeResponseBodyToDisk(Context context, ResponseBody body) throws IOException {
    // Each download gets a random file name, so concurrent tasks never write to the same archive.
    File folder = context.getFilesDir();

    // Write the full inputstream to a file
    File file = new File(folder, UUID.randomUUID() + ".zip");

    try (InputStream in = body.byteStream();
        OutputStream out = new FileOutputStream(file)) {
      byte data[] = new byte[8096];
      long contentLength = body.contentLength();
      long total = 0;
      long previousProgress = -1;
      int count;
      while ((count = in.read(data)) != -1) {
        // On cancel the loop stops, and download() drops the bytes written so far.
        if (isCanceled) break;
        out.write(data, 0, count);

        // An unknown length (-1) gives no download progress.
        if (listener != null && contentLength > 0) {
          total += count;
          // Scaled to the download share, for example 500 of 1000 bytes gives 50, then round(50 *
          // 0.33) = 17. The listener only fires when this whole number changes.
          int progress = (int) Math.round(total * 1.0 / contentLength * 100);
          progress = Math.round(progress * DOWNLOAD_TASK_WEIGHT);
          if (progress != previousProgress) {
            // Called on this thread, as the decompression progress is, so the two phases reach
            // the listener in order. The value is an absolute percentage, not a delta.
            listener.onProgress(progress);
            previousProgress = progress;
          }
        }
      }

      out.flush();
      return file;
    } catch (IOException e) {
      throw ZipFileException.DOWNLOAD_ERROR;
    }
  }

  /**
   * Decompress the zip file into various directories according to the provided decompresser list
   *
   * @param archive Path to the zip file
   * @param nodes List containing all the decompression rules
   * @throws IOException Could be thrown by Java classes
   */
  private void decompressArchive(File archive, List<ZipFileNode> nodes) throws IOException {
    List<Runnable> decompressers = new ArrayList<>();
    try (ZipFile file = new ZipFile(archive)) {
      ProgressListener progressListener = null;
      if (this.listener != null) {
        // Counts in hundredths of a percent to limit rounding loss. It starts at 3300, the end of
        // the download phase.
        AtomicInteger currentProgress =
                new AtomicInteger(Math.round(DOWNLOAD_TASK_WEIGHT * 10_000));
        progressListener =
                (progressDelta) -> {
                  // Sum and report under one lock, so that values from the concurrent
                  // decompressers are reported in the order they were summed.
                  synchronized (currentProgress) {
                    // add the decompresion percentage
                    int downloadProgress = currentProgress.addAndGet(Math.round(progressDelta * 100 * 0.6667f));
                    // Like the download phase, this is called on the working (here decompressing)
                    // thread, not through ThreadMarshaller.
                    this.listener.onProgress(downloadProgress / 100);
                  }
                };
      }

      Enumeration<? extends ZipEntry> entries = file.entries();
      while (entries.hasMoreElements()) {
        ZipEntry entry = entries.nextElement();
        ZipFileNode node = ZipFileNode.find(nodes, entry);
        // Folder entries are skipped: the folders are made for the files inside them.
        if (node == null || entry.isDirectory()) continue;
        decompressers.add(node.decompressFileAsync(file, entry, progressListener));
      }
      // Entries are extracted concurrently, so the listener above can run on several threads at
      // once; its lock keeps the running sum and its reports in order.
      decompressers.parallelStream().forEach(Runnable::run);
    } catch (IOException | UncheckedIOException e) {
      throw ZipFileException.DECOMPRESSION_ERROR;
    } finally {
      // The temporary archive is removed whether extraction succeeds or fails.
      archive.delete();
    }
  }

  @Override
  public boolean isRunning() {
    return !isCanceled && !isFinished;
  }

  @Override
  public void cancel() {
    isCanceled = true;
  }
}
