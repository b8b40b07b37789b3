/*
 * Drives the IntentLauncher host module under Robolectric by sending JSON calls through a Host and
 * then reading back what the shadow activity was asked to start. Most calls leave their answer
 * pending. start() checks that nothing comes back at once, the test inspects the started intent,
 * and result() then feeds a made-up activity result into the module context and waits for the
 * answer line that names the same call. Files pass through a FileProvider, so the tests expect
 * content URIs under the provider's authority and map them back to files with FileUtils.getFile.
 */
package com.welnemex;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welnemex.example.Host;
import com.welnemex.spectro.intent.FileUtils;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import static com.welnemex.spectro.intent.IntentLauncherModule.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The IntentLauncher module: camera capture, sharing a file, starting an activity and installing
 * an update, each answered when the activity result comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class IntentLauncherTest {
    /**
     * Prefix of the content URIs the provider hands out here; the cache/ segment after it stands
     * for the app's cache folder, as the install test's cache/update.apk shows.
     */
    private static final String FILES = "content://com.welnemex.spectro.files/";
    private Host host;
    private ShadowActivity activity;

    @Before
    public void setUp() throws ReflectiveOperationException {
        // FileProvider keeps the roots it resolved for the process, while Robolectric gives each
        // test a data folder of its own.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is private and static, so it is opened by reflection and read with a null
        // receiver; it is cleared before the Host is built, so the provider resolves its roots
        // again against this test's folders.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // The Host gets a line sink that drops every line; answers are read through call and await
        // instead.
        host = new Host(line -> { });
        // Every assertion on started intents and permission requests goes through this shadow.
        activity = shadowOf(host.activity);
    }

    /** Calls without waiting for the answer, which only comes with the activity result. */
    private void start(String target, String params) {
        // The argument list holds one element, the parsed params object, which is the same
        // "[{...}]" form the string overload of call is given elsewhere.
        JsonArray args = new JsonArray();
        args.add(JsonParser.parseString(params));
        // A null answer within 200 ms means the module is still waiting for an activity result; an
        // early resolve or reject fails here.
        assertNull(host.call(target, args, 200));
    }

    private JsonObject result(String target, int requestCode, int resultCode, Intent data) {
        // Hands the result straight to the module context, just as the activity would, so no real
        // activity has to finish.
        host.context.onActivityResult(host.activity, requestCode, resultCode, data);
        // Waits up to a second for the line whose call field names this target; lines for other
        // calls are passed over.
        return host.await(line -> target.equals(line.get("call").getAsString()), 1000);
    }

    private void grantCamera() {
        // Both permissions are granted to the application ahead of the call; the permission test
        // leaves them out to take the refusal path.
        shadowOf(host.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void askUserForPhotoSourceResolvesTheFileTheCameraWrote() throws IOException {
        grantCamera();
        start("IntentLauncher.askUserForPhotoSource", "{}");
        // The capture is the first activity started for a result after the call.
        ShadowActivity.IntentForResult capture = activity.getNextStartedActivityForResult();
        assertEquals(CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE, capture.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is told to write into a new file under cache/images whose name starts with
        // IMG_; the URI itself is printed when the prefix check fails.
        assertTrue(output.toString(), output.toString().startsWith(FILES + "cache/images/IMG_"));

        // The content URI maps back to the file the module created, so the test can stand in for
        // the camera by writing 2048 zero bytes into it.
        File image = FileUtils.getFile(host.application, output);
        Files.write(image.toPath(), new byte[2048]);
        // A camera that wrote into EXTRA_OUTPUT returns no data, hence the null intent; the answer
        // resolves with the plain file URI, not the content URI given to the camera.
        JsonObject answer = result("IntentLauncher.askUserForPhotoSource", CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE, Activity.RESULT_OK, null);
        assertEquals(Uri.fromFile(image).toString(), answer.getAsJsonObject("resolve").get("uri").getAsString());
    }

    @Test
    public void askUserForPhotoSourceRequestsTheCameraPermissionAndRejectsWhenMissing() {
        // Without the grant the call answers within a second with reject instead of waiting for an
        // activity result.
        JsonObject answer = host.call("IntentLauncher.askUserForPhotoSource", "[{}]", 1000);
        assertTrue(answer.toString(), answer.has("reject"));
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        // The module asks with request code 13, and CAMERA must be among the permissions it asks
        // for.
        assertEquals(13, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.CAMERA));
        // Drains every activity started for a result and checks that none is a capture, so the
        // camera is never opened after a refusal.
        for (ShadowActivity.IntentForResult started; (started = activity.getNextStartedActivityForResult()) != null; ) {
            assertFalse(MediaStore.ACTION_IMAGE_CAPTURE.equals(started.intent.getAction()));
        }
    }

    @Test
    public void cancelledCaptureResolvesAnEmptyUri() {
        grantCamera();
        start("IntentLauncher.askUserForPhotoSource", "{}");
        // A cancelled capture still resolves, with an empty string as the uri.
        JsonObject answer = result("IntentLauncher.askUserForPhotoSource", CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertEquals("", answer.getAsJsonObject("resolve").get("uri").getAsString());
    }

    @Test
    public void captureWithoutImageTakesThePickedFileOrRejectsAnUnresolvableOne() throws IOException {
        grantCamera();
        // The file lies in filesDir, outside the camera's cache/images output, and is given 10
        // bytes so that it exists when the module looks at it.
        File picked = new File(host.application.getFilesDir(), "picked.jpg");
        Files.write(picked.toPath(), new byte[10]);
        start("IntentLauncher.askUserForPhotoSource", "{}");
        // The camera output file is never written here, so the answer comes from the data URI of
        // the result intent.
        JsonObject answer = result("IntentLauncher.askUserForPhotoSource", CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        assertEquals(Uri.fromFile(picked).toString(), answer.getAsJsonObject("resolve").get("uri").getAsString());

        // Both rounds answer under the same call name that result() matches on, so the first
        // round's lines are cleared before the second round starts.
        host.lines.clear();
        start("IntentLauncher.askUserForPhotoSource", "{}");
        // A content URI that FileUtils cannot map to a file here makes the call reject with code
        // 0001.
        answer = result("IntentLauncher.askUserForPhotoSource", CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media.example/images/7")));
        assertEquals("0001", answer.getAsJsonObject("reject").get("code").getAsString());
    }

    @Test
    public void shareCopiesTheFileIntoTheCacheAndOffersItAsAContentStream() throws IOException {
        File report = new File(host.application.getCacheDir(), "report.pdf");
        Files.write(report.toPath(), "inspection".getBytes(StandardCharsets.UTF_8));
        // share_type names the cache subfolder the copy goes into, as the stream URI check below
        // shows.
        start("IntentLauncher.share", "{\"file_path\":\"" + report.getPath() + "\",\"share_type\":\"inspections\","
                + "\"dialog_text\":\"Share report\",\"mime_type\":\"application/pdf\"}");

        ShadowActivity.IntentForResult chooser = activity.getNextStartedActivityForResult();
        // The chooser is started for a result with request code 12; the inner ACTION_SEND intent
        // travels in its EXTRA_INTENT.
        assertEquals(12, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(stream.toString(), stream.toString().startsWith(FILES + "cache/inspections/"));
        // The stream URI maps back to the copy, whose bytes must equal the original's.
        File copy = FileUtils.getFile(host.application, stream);
        assertArrayEquals("inspection".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(copy.toPath()));
        // The source file is gone once the share starts, which leaves only the copy in
        // cache/inspections.
        assertFalse(report.exists());

        // Request code 12 matches the chooser, and the answer carries the result code back.
        JsonObject answer = result("IntentLauncher.share", 12, Activity.RESULT_OK, new Intent());
        assertEquals(Activity.RESULT_OK, answer.getAsJsonObject("resolve").get("resultCode").getAsInt());
    }

    @Test
    public void shareKeepsTheFileAndRejectsWhenTheCopyFails() throws IOException {
        File report = new File(host.application.getCacheDir(), "report.pdf");
        Files.write(report.toPath(), "inspection".getBytes(StandardCharsets.UTF_8));
        // An empty plain file named inspections takes the place of the subfolder the copy needs,
        // so the copy fails.
        Files.write(new File(host.application.getCacheDir(), "inspections").toPath(), new byte[0]);
        // No mime_type is given here, and the failure answers at once instead of waiting for an
        // activity result.
        JsonObject answer = host.call("IntentLauncher.share", "[{\"file_path\":\"" + report.getPath()
                + "\",\"share_type\":\"inspections\",\"dialog_text\":\"Share report\"}]", 1000);
        assertEquals("0001", answer.getAsJsonObject("reject").get("code").getAsString());
        // On failure the source file is left where it was.
        assertTrue(report.exists());
    }

    @Test
    public void startActivityBuildsTheIntentAndResolvesItsResult() {
        // flags 268435456 is 0x10000000, the value of FLAG_ACTIVITY_NEW_TASK that the assertions
        // check; the extra map mixes a plain string with a URI string under the EXTRA_STREAM key.
        start("IntentLauncher.startActivity", "{\"action\":\"android.intent.action.VIEW\",\"data\":\"https://example.com/doc\","
                + "\"type\":\"text/html\",\"category\":\"android.intent.category.BROWSABLE\",\"flags\":268435456,"
                + "\"extra\":{\"title\":\"Doc\",\"android.intent.extra.STREAM\":\"file:///sdcard/doc.pdf\"}}");
        Intent intent = activity.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/doc", String.valueOf(intent.getData()));
        assertEquals("text/html", intent.getType());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        // Only the NEW_TASK bit is checked, so any other flags the module adds do not fail the
        // test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertEquals("Doc", intent.getStringExtra("title"));
        // The EXTRA_STREAM value arrives as a Uri parcelable, while title stays a String extra.
        assertEquals(Uri.parse("file:///sdcard/doc.pdf"), intent.getParcelableExtra(Intent.EXTRA_STREAM));

        Intent data = new Intent().setData(Uri.parse("https://example.com/done")).putExtra("status", "read");
        JsonObject answer = result("IntentLauncher.startActivity", 12, Activity.RESULT_OK, data).getAsJsonObject("resolve");
        // The resolve holds resultCode -1 (the value of RESULT_OK), the data URI as a string, and
        // the result extras as a JSON object.
        assertEquals(JsonParser.parseString("{\"resultCode\":-1,\"data\":\"https://example.com/done\",\"extra\":{\"status\":\"read\"}}"), answer);
    }

    @Test
    public void installUpdateStartsTheInstallerForTheFile() {
        // The apk is never written; only its path is passed.
        File apk = new File(host.application.getCacheDir(), "update.apk");
        start("IntentLauncher.installUpdate", "{\"file_path\":\"" + apk.getPath() + "\"}");
        Intent intent = activity.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, intent.getAction());
        // The installer receives the provider URI for the file under cache, not a file URI.
        assertEquals(FILES + "cache/update.apk", String.valueOf(intent.getData()));
        // The flags must equal the read grant exactly, with no other bit set.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags());
    }
}
