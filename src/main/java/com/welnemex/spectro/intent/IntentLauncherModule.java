/*
 * Bridges JavaScript calls to Android activities for taking a photo, sharing a file, starting a
 * caller-described intent and opening the package installer. Each call stores its Promise in the
 * shared promise field before launching. onActivityResult later routes the outcome by request
 * code, resolves that promise and clears the field. A newer call replaces a stored promise that
 * has not yet been settled. The photo flow also keeps the expected image location in
 * mImageLocation, for use when the capture result arrives.
 */
package com.welnemex.spectro.intent;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.welnemex.spectro.BuildConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class IntentLauncherModule extends ReactContextBaseJavaModule implements
    ActivityEventListener {

  /**
   * This is the request code that onActivityResult handles as a photo capture. It is public, so
   * code outside this class can use it.
   */
  public static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 111;
  private static final int REQUEST_CAMERA_ACCESS = 13;
  /**
   * share, startActivity and installUpdate all use this code, so their results all come back
   * through the same branch of onActivityResult.
   */
  private static final int REQUEST_CODE = 12;

  // Primary intent attributes
  private static final String ATTR_CATEGORY = "category";
  private static final String ATTR_DATA = "data";
  private static final String ATTR_CLASS_NAME = "className";
  private static final String ATTR_FLAGS = "flags";
  private static final String ATTR_PACKAGE_NAME = "packageName";
  private static final String ATTR_ACTION = "action";
  private static final String ATTR_TYPE = "type";

  // Values - are sometimes tag names in a nested object, sometimes attribute names
  private static final String TAG_EXTRA = "extra";

  /**
   * Holds the promise of the call now waiting for an activity result. It is set before launching,
   * and set to null once onActivityResult has settled it.
   */
  Promise promise;
  /**
   * Set from FileUtils.openCameraIntent and read back when the capture returns RESULT_OK.
   */
  Uri mImageLocation;

  public IntentLauncherModule(ReactApplicationContext context) {
    super(context);
    context.addActivityEventListener(this);
  }

  /**
   * Streams the source into the target in 4096-byte chunks, and try-with-resources closes both
   * streams. Returns false after any IOException, including a missing source.
   */
  public static boolean copyContents(File source, File target) {
    try (FileInputStream in = new FileInputStream(source)) {
      try (FileOutputStream out = new FileOutputStream(target)) {
        byte[] buf = new byte[4096];
        int len;
        while ((len = in.read(buf)) != -1) {
          out.write(buf, 0, len);
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  @ReactMethod
  public void askUserForPhotoSource(ReadableMap params, Promise promise) {
    if (getCurrentActivity() == null) {
      promise.reject(new Exception("activity is null"));
      return;
    }

    boolean hasCameraAccess =
        getCurrentActivity().checkPermission(Manifest.permission.CAMERA, Process.myPid(),
            Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    boolean isStorageWritable =
        getCurrentActivity().checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;

    // On API 23 (M) and above, a missing permission opens the system prompt and the call is
    // rejected at once, so the caller has to try again after access is granted. Below M, the
    // camera intent is opened whatever the checks returned.
    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (!hasCameraAccess
        || !isStorageWritable)) {
      ActivityCompat.requestPermissions(getCurrentActivity(),
          new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
          REQUEST_CAMERA_ACCESS);
      promise.reject(new Exception("camera or storage permission not granted"));
      return;
    }
    this.promise = promise;
    mImageLocation = FileUtils.openCameraIntent(getCurrentActivity());
  }

  @ReactMethod
  public void share(ReadableMap params, Promise promise) {
    // When the given path does not exist, the file with the same name in the cache directory is
    // used instead. For example, "/x/photo.jpg" becomes "<cacheDir>/photo.jpg".
    File sourceFile = new File(params.getString("file_path"));
    if (!sourceFile.exists()) {
      sourceFile = new File(getReactApplicationContext().getCacheDir(), sourceFile.getName());
    }
    Log.d("Variable-SDK", "source_file: " + sourceFile.getPath());

    String shareType = params.getString("share_type"); // e.g. images|inspections
    File cacheDir = new File(getReactApplicationContext().getCacheDir(), shareType);
    cacheDir.mkdirs();
    // The copy goes to cacheDir/shareType with a millisecond timestamp prefix, such as
    // "12345-photo.jpg", so that repeated shares of the same name get distinct files.
    File targetFile = new File(cacheDir, String.format("%s-%s", System.currentTimeMillis(),
        sourceFile.getName()));
    if (!copyContents(sourceFile, targetFile)) {
      promise.reject("0001", "file system error");
      return;
    }
    // The source is deleted only after a successful copy, so from here on the timestamped copy is
    // the only one.
    sourceFile.delete();
    // The authority is the application id plus ".files". FileProvider.getUriForFile needs a
    // provider registered under exactly this authority.
    String authority = String.format("%s.files", BuildConfig.APPLICATION_ID);
    Uri fileUri = FileProvider.getUriForFile(getReactApplicationContext(), authority, targetFile);
    Intent intent =
        ShareCompat.IntentBuilder.from(getCurrentActivity()).setStream(fileUri).getIntent()
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    if (params.hasKey("mime_type")) {
      intent.setType(params.getString("mime_type"));
    }
    Intent chooserIntent = Intent.createChooser(intent, params.getString("dialog_text"));
    this.promise = promise;
    // The chooser's result returns under REQUEST_CODE and settles the promise stored just above.
    getReactApplicationContext().startActivityForResult(chooserIntent, REQUEST_CODE, null);
  }

  @ReactMethod
  public void startActivity(ReadableMap params, Promise promise) {
    this.promise = promise;
    Intent primaryIntent = new Intent();

    // Primary intent
    if (params.hasKey(ATTR_CLASS_NAME)) {
      ComponentName componentName;
      if (params.hasKey(ATTR_PACKAGE_NAME)) {
        componentName = new ComponentName(params.getString(ATTR_PACKAGE_NAME),
            params.getString(ATTR_CLASS_NAME));
      } else {
        // Without a packageName, the class name is resolved within this app's own package.
        componentName = new ComponentName(getReactApplicationContext(),
            params.getString(ATTR_CLASS_NAME));
      }
      primaryIntent.setComponent(componentName);
    }
    if (params.hasKey(ATTR_ACTION)) {
      primaryIntent.setAction(params.getString(ATTR_ACTION));
    }
    if (params.hasKey(ATTR_DATA)) {
      primaryIntent.setData(Uri.parse(params.getString(ATTR_DATA)));
    }
    if (params.hasKey(ATTR_TYPE)) {
      // setType alone would clear the data set above
      primaryIntent.setDataAndType(primaryIntent.getData(), params.getString(ATTR_TYPE));
    }
    // The extra map becomes a Bundle. An EXTRA_STREAM given as a string is replaced with a parsed
    // Uri, because receivers read that key as a Parcelable.
    if (params.hasKey(TAG_EXTRA)) {
      Bundle bundleExtra = Arguments.toBundle(params.getMap(TAG_EXTRA));
      if (bundleExtra.containsKey(Intent.EXTRA_STREAM)) {
        String streamName = bundleExtra.getString(Intent.EXTRA_STREAM);
        bundleExtra.remove(Intent.EXTRA_STREAM);
        bundleExtra.putParcelable(Intent.EXTRA_STREAM, Uri.parse(streamName));
      }
      primaryIntent.putExtras(bundleExtra);
    }

    if (params.hasKey(ATTR_FLAGS)) {
      // flags is one int bitmask, ORed into the flags already on the intent.
      primaryIntent.addFlags(params.getInt(ATTR_FLAGS));
    }
    if (params.hasKey(ATTR_CATEGORY)) {
      primaryIntent.addCategory(params.getString(ATTR_CATEGORY));
    }

    this.getReactApplicationContext().startActivityForResult(primaryIntent, REQUEST_CODE, null);
  }

  @Override
  public String getName() {
    return "IntentLauncher";
  }

  @Override
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    // A cancelled capture resolves with uri "" instead of rejecting.
    if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
      if (resultCode == Activity.RESULT_CANCELED) {
        // User cancelled the image capture
        WritableMap result = Arguments.createMap();
        result.putString("uri", "");
        promise.resolve(result);
      } else if (resultCode == Activity.RESULT_OK) {
        File imageFile = FileUtils.getFile(activity, mImageLocation);
        // A placeholder file under 1000 bytes, together with a returned data Uri, is treated as
        // unused. For example, a 0-byte file plus a content Uri: the file is deleted and the image
        // path comes from FileUtils.getPath on that Uri.
        if (imageFile.length() < 1000 && data != null && data.getData() != null) {
          imageFile.delete();
          Uri targetUri = data.getData();
          String targetString = FileUtils.getPath(activity, targetUri);
          // When no path can be resolved, the call rejects, clears the promise and shows a dialog.
          // It then returns early, skipping the final reset, because the promise is already
          // cleared.
          if (targetString == null) {
            promise.reject("0001", "file system error");
            promise = null;
            new AlertDialog.Builder(activity).setTitle("File Error")
                .setMessage(
                    "We encountered an unknown error with your file system. Please try again later.")
                .show();
            return;
          }
          imageFile = new File(FileUtils.getPath(activity, targetUri));
        }
        WritableMap result = Arguments.createMap();
        result.putString("uri", Uri.fromFile(imageFile).toString());
        promise.resolve(result);
      }
    } else if (requestCode == REQUEST_CODE) {
      // When an intent comes back, the result holds resultCode, plus "data" and "extra" when they
      // are present. With no intent the map stays empty, so even resultCode is absent.
      WritableMap result = Arguments.createMap();
      if (data != null) {
        try {
          result.putInt("resultCode", resultCode);

          Uri uri = data.getData();
          if (uri != null) {
            result.putString("data", uri.toString());
          }

          Bundle extraBundle = data.getExtras();
          if (extraBundle != null) {
            result.putMap(TAG_EXTRA, Arguments.fromBundle(extraBundle));
          }
        } catch (BadParcelableException parcelableException) {
          // Extras that cannot be unparcelled are left out of the result
        } finally {
          // Resolving in finally means the call settles even after a BadParcelableException, with
          // whatever keys were set before it was thrown.
          promise.resolve(result);
        }
      } else {
        promise.resolve(result);
      }
    } else {
      // Results for other request codes leave the pending promise untouched.
      return;
    }
    // Clearing the field stops a later result from reaching a promise that is already settled.
    promise = null;
  }

  @ReactMethod
  public void installUpdate(ReadableMap params, Promise promise) {
    File sourceFile = new File(params.getString("file_path"));
    Intent installerIntent;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      String authority = String.format("%s.files", BuildConfig.APPLICATION_ID);
      Uri fileUri =
          FileProvider.getUriForFile(getReactApplicationContext(), authority, sourceFile);
      installerIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
      installerIntent.setData(fileUri);
      installerIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    } else {
      Uri fileUri = Uri.fromFile(sourceFile);
      installerIntent = new Intent(Intent.ACTION_VIEW);
      installerIntent.setDataAndType(fileUri, "application/vnd.android.package-archive");
      installerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    this.promise = promise;
    getReactApplicationContext().startActivityForResult(installerIntent, REQUEST_CODE, null);
  }

  /**
   * ActivityEventListener requires this method; new intents are ignored.
   */
  @Override
  public void onNewIntent(Intent intent) {
  }
}
