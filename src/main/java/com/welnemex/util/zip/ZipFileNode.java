package com.welnemex.util.zip;

import android.text.TextUtils;
import android.util.Log;

import com.welnemex.util.ProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** A single decompression rule for entries of a zip file. */
public class ZipFileNode {
  private final boolean appendZipEntryFileName;
  private final String partialFileName;
  private final File extractedFileLocation;

  /**
   * One rule with an empty partial name, so every entry is extracted under the given directory
   * using its own entry name.
   */
  public static final List<ZipFileNode> all(File extractedLocation) {
    return new ArrayList<ZipFileNode>() {
      {
        add(new ZipFileNode("", extractedLocation));
      }
    };
  }

  /**
   * Rules are tried in list order and the first match wins. A single empty-named rule is also the
   * fallback when nothing matches.
   */
  public static ZipFileNode find(List<ZipFileNode> list, ZipEntry entry) {
    Optional<ZipFileNode> result =
            list.stream().filter((node) -> ZipFileNode.matchesEntry(entry, node)).findFirst();
    if (result.isPresent()) return result.get();
    else if (list.size() == 1 && TextUtils.isEmpty(list.get(0).partialFileName))
      return list.get(0);
    else return null;
  }

  private static boolean matchesEntry(ZipEntry entry, ZipFileNode node) {
    // An empty partial name matches every entry, because every string contains "".
    return entry.getName().contains(node.partialFileName);
  }

  /**
   * @param partialFileName The partial name of the file that is being decompressed
   * @param extractedFileLocation Where to decompress to
   */
  public ZipFileNode(String partialFileName, File extractedFileLocation) {
    this.partialFileName = partialFileName;
    this.extractedFileLocation = extractedFileLocation;
    // Only catch-all rules keep the entry's own name. A named rule writes straight to
    // extractedFileLocation, which is treated as the output file itself.
    appendZipEntryFileName = TextUtils.isEmpty(partialFileName);
  }

  /**
   * @return Get the final directory for where the file will be decompressed to
   */
  private File getCompleteFilePath(ZipEntry entry) throws IOException {
    if (!appendZipEntryFileName) return extractedFileLocation;

    // include zip file name on complete path
    File target = new File(extractedFileLocation, entry.getName());
    // reject entries that would land outside of the extraction directory
    String root = extractedFileLocation.getCanonicalPath() + File.separator;
    if (!target.getCanonicalPath().startsWith(root)) {
      throw new IOException("zip entry outside of target directory");
    }
    // an entry inside a subfolder needs its folders made first
    target.getParentFile().mkdirs();
    return target;
  }

  /** @param progressListener Report on decompression progress */
  void decompressFile(ZipFile file, ZipEntry entry, ProgressListener progressListener) {
    // Sums the sizes of every entry in the archive, so each entry reports its share of the whole.
    // The deltas from all entries then add up to about 100.
    Enumeration<? extends ZipEntry> entries = file.entries();
    int totalLength = 0;
    while (entries.hasMoreElements()) totalLength += entries.nextElement().getSize();

    int previousProgress = 0;
    // decompress file
    try (InputStream reader = file.getInputStream(entry);
        FileOutputStream writer = new FileOutputStream(getCompleteFilePath(entry))) {
      byte[] data = new byte[8096];
      long decompressedLength = 0;
      int byteRead;
      // Progress is sent as a delta from this entry's last report, which the caller adds to a
      // shared counter.
      while ((byteRead = reader.read(data)) > 0) {
        writer.write(data, 0, byteRead);
        decompressedLength += byteRead;

        // update progress listener
        if (progressListener != null) {
          int newProgress = (int) Math.round(decompressedLength * 1.0 / totalLength * 100);
          if (newProgress != previousProgress) {
            progressListener.onProgress(newProgress - previousProgress);
            previousProgress = newProgress;
          }
        }
      }
    } catch (IOException e) {
      // Thrown on unchecked, as this runs in a Runnable; decompressArchive turns it into its
      // decompression error, so download() fails rather than leaving the entry out.
      Log.e("Variable-SDK", "decompression error", e);
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Deferred so the caller can collect all the work first and then run it in parallel.
   */
  Runnable decompressFileAsync(ZipFile file, ZipEntry entry, ProgressListener progressListener) {
    return () -> decompressFile(file, entry, progressListener);
  }
}
