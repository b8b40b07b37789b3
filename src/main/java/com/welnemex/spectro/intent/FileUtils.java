package com.welnemex.spectro.intent;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.welnemex.spectro.BuildConfig;

import java.io.File;

public class FileUtils {

  /**
   * Starts the camera with a new image file in the cache as its output and returns that file's
   * content Uri.
   */
  public static Uri openCameraIntent(Activity activity) {
    // The camera app writes into this folder, so it must exist first; an existing folder is left
    // as it is.
    File images = new File(activity.getCacheDir(), "images");
    images.mkdirs();
    File imageFile = new File(images, String.format("IMG_%s.jpg", System.currentTimeMillis()));
    // This authority must match the FileProvider's declared one and the check in getFile, or the
    // Uri cannot be built or resolved back.
    Uri imageUri = FileProvider.getUriForFile(activity,
        String.format("%s.files", BuildConfig.APPLICATION_ID), imageFile);
    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
    // Lets the camera app write the captured image through the Uri.
    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    activity.startActivityForResult(intent, IntentLauncherModule.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
    return imageUri;
  }

  /** The file behind a Uri this app's FileProvider gave out, or behind a file or media Uri. */
  public static File getFile(Context context, Uri uri) {
    if (uri != null && String.format("%s.files", BuildConfig.APPLICATION_ID).equals(uri.getAuthority())) {
      // FileProvider paths are <root name>/<path below that root>; see res/xml/file_paths.xml
      String root = uri.getPathSegments().get(0);
      // Example: path "/cache/images/IMG_1.jpg" with root "cache" (5 chars) skips 5 + 2 slashes,
      // leaving "images/IMG_1.jpg".
      String rest = uri.getPath().substring(root.length() + 2);
      // Any root other than "files" or "cache" maps to the external files directory.
      File base = "files".equals(root) ? context.getFilesDir()
          : "cache".equals(root) ? context.getCacheDir() : context.getExternalFilesDir(null);
      return new File(base, rest);
    }
    String path = getPath(context, uri);
    return path == null ? null : new File(path);
  }

  /** The file system path of a file or media Uri, or null when it cannot be resolved to a file. */
  public static String getPath(Context context, Uri uri) {
    if (uri == null) {
      return null;
    }
    if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
      return uri.getPath();
    }
    if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
      String[] projection = {MediaStore.MediaColumns.DATA};
      try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
        if (cursor != null && cursor.moveToFirst()) {
          // A provider without the DATA column throws here; the catch below turns that into null.
          return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
        }
      } catch (RuntimeException e) {
        return null;
      }
    }
    return null;
  }
}
