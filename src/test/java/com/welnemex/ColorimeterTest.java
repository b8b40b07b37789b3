/*
 * Drives the Colorimeter module through the Host harness, which takes module calls as name and
 * JSON argument strings. It records every line the module writes back: resolve, reject and
 * callback answer a call, while event lines carry a name and data. setUp installs the simulated
 * instruments. tearDown disconnects every device the shared Bluetooth service still holds, so the
 * next test starts unlinked. Helpers wait for a named event, read strings from JSON, and rebuild
 * connection-state changes as previous>current pairs, so tests can compare whole sequences.
 */
package com.welnemex;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.companion.CompanionDeviceManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.welnemex.example.Host;
import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.host.ble.Instruments;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Colorimeter module over the simulated instruments: the Bluetooth and location prompts,
 * discovery, the three ways to connect, and what a connected instrument answers and reports.
 */
@RunWith(RobolectricTestRunner.class)
public class ColorimeterTest {
    /**
     * Address of instrument 0; the serial the tests expect, 00A050000010, is the same hex digits
     * without colons.
     */
    private static final String MUSE = "00:A0:50:00:00:10";
    private Host host;

    @Before
    public void setUp() {
        // The handler given to Host ignores each line; the tests inspect host.lines instead.
        host = new Host(line -> { });
        Instruments.install();
    }

    @After
    public void tearDown() {
        // the SDK stays started from one test to the next, so no link may outlive its test
        if (VariableColorModule.variable != null) {
            // Every device the service reports as connected is dropped, whichever test connected
            // it.
            BluetoothLeService service = VariableColorModule.variable.getConnectionManager().getBluetoothLEService();
            for (BluetoothDevice device : service.getConnectedDevices()) {
                service.disconnectDevice(device);
            }
            // Idling lets the disconnect callbacks run before the next test begins.
            host.idle(100);
        }
    }

    private void start() {
        // Starting the module must answer with a resolve line; connection and discovery tests call
        // this first.
        assertNotNull(host.start().get("resolve"));
    }

    /** The first event of that name whose data has the key with the value (any when key is null). */
    private JsonObject event(String name, String key, String value) {
        // Waits up to 20 s. A missing key or JSON null in data makes str return null, so
        // value.equals fails the match instead of throwing.
        return host.await(line -> name.equals(str(line, "event"))
                && (key == null || value.equals(str(line.getAsJsonObject("data"), key))), 20000);
    }

    private static String str(JsonObject object, String key) {
        // Returns null for a null object, an absent key or a JSON null, so callers can compare
        // with equals without their own checks.
        return object != null && object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : null;
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (JsonObject line : host.lines) {
            if ("connectionDidChangeState".equals(str(line, "event"))) {
                JsonObject data = line.getAsJsonObject("data");
                // Example: a change from state 1 to state 3 is recorded as "1>3". The list keeps
                // every such event of the whole test in arrival order.
                states.add(data.get("previous_state").getAsInt() + ">" + data.get("current_state").getAsInt());
            }
        }
        return states;
    }

    private JsonObject connectMuse() {
        start();
        return host.connect(MUSE);
    }

    @Test
    public void enableBluetoothAnswersByTheActivityResult() {
        Instruments.setAdapterEnabled(false);
        // With the adapter off, the call gives no answer within 300 ms. The answer comes only once
        // the activity result for request code 1000 is fed in below.
        assertNull(host.call("Colorimeter.enableBluetooth", "[]", 300));
        host.context.onActivityResult(host.activity, 1000, Activity.RESULT_OK, null);
        assertEquals("enabled", host.lines.get(host.lines.size() - 1).get("resolve").getAsString());

        assertNull(host.call("Colorimeter.enableBluetooth", "[]", 300));
        host.context.onActivityResult(host.activity, 1000, Activity.RESULT_CANCELED, null);
        // A cancelled prompt rejects with code 8001 instead of resolving.
        assertEquals("8001", host.lines.get(host.lines.size() - 1).getAsJsonObject("reject").get("code").getAsString());
    }

    @Test
    public void requestLocationOnAnswersWhenTheSettingsScreenGivesFocusBack() {
        LocationManager manager = (LocationManager) host.application.getSystemService(android.content.Context.LOCATION_SERVICE);
        // GPS is off and network is on. The call still waits, and resolves true only after focus
        // is lost and regained, which is how a return from the settings screen appears.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertNull(host.call("Colorimeter.requestLocationON", "[]", 300));
        host.context.onWindowFocusChange(false);
        host.context.onWindowFocusChange(true);
        assertEquals(true, host.lines.get(host.lines.size() - 1).get("resolve").getAsBoolean());
    }

    @Test
    public void discoveryWithTheAdapterOffReportsBluetoothDisabled() {
        Instruments.setAdapterEnabled(false);
        host.call("Colorimeter.discoverPeripherals", "[{\"devices\": [\"muse\"], \"override_companion_device_api\": false}]", 1000);
        // The adapter-off failure comes as a didError event with code 9005, not as a reject of the
        // call.
        assertEquals("9005", event("didError", null, null).getAsJsonObject("data").get("code").getAsString());
    }

    @Test
    public void discoveryReportsOnlyTheAskedTypesStrongestFirstAndOneScanAtATime() {
        start();
        String options = "[{\"devices\": [\"muse\", \"spectro\", \"spectro_print\"], \"override_companion_device_api\": false}]";
        host.call("Colorimeter.discoverPeripherals", options, 1000);
        JsonObject found = host.await(line -> "didDiscoverPeripheral".equals(str(line, "event"))
                && line.getAsJsonObject("data").getAsJsonArray("devices").size() == 3, 5000);
        List<String> models = new ArrayList<>();
        for (com.google.gson.JsonElement device : found.getAsJsonObject("data").getAsJsonArray("devices")) {
            models.add(str(device.getAsJsonObject(), "deviceModel"));
        }
        // The order follows signal strength, not the order the types were asked in.
        assertEquals("[spectro, muse, spectro_print]", models.toString());

        // A second discovery while the first still runs must emit didError 8996.
        host.call("Colorimeter.discoverPeripherals", options, 1000);
        assertNotNull(event("didError", "code", "8996"));
        host.call("Colorimeter.stopDiscovery", "[]", 1000);
        host.call("Colorimeter.discoverPeripherals", options, 1000);
        // After stopDiscovery a third start is accepted, so exactly one didError line exists in
        // the whole test.
        assertEquals(1, host.lines.stream().filter(line -> "didError".equals(str(line, "event"))).count());
    }

    @Test
    public void discoveryWithoutTheCompanionOptionScans() {
        start();
        // Without override_companion_device_api the module scans instead of opening the picker.
        host.call("Colorimeter.discoverPeripherals", "[{\"devices\": [\"muse\"]}]", 1000);
        assertNotNull(event("didDiscoverPeripheral", null, null));
    }

    @Test
    public void connectToReportsEachStateThenTheDeviceInfo() {
        JsonObject data = connectMuse().getAsJsonObject("data");
        // A direct connect reports 1>3, 3>4, 4>5 and 5>6, with no state 2 in between; the data of
        // the returned event carries the device info.
        assertEquals("[1>3, 3>4, 4>5, 5>6]", states().toString());
        assertEquals(MUSE, str(data, "peripheral_id"));
        assertEquals("00A050000010", str(data, "serial"));
        assertEquals("1.07", str(data, "firmware_version"));
        assertEquals(true, data.get("is_charging").getAsBoolean());
        assertEquals(3.75, data.get("battery_voltage").getAsDouble(), 1e-9);
    }

    @Test
    public void haltConnectEndsTheConnectScanSoDiscoveryCanStart() {
        start();
        // No instrument has this address, so the connect scan keeps running with no answer
        // expected. Until haltConnect, that scan makes discovery fail with 8996.
        host.call("Colorimeter.connectTo", "[\"00:A0:50:00:00:99\", false]", 100);
        String options = "[{\"devices\": [\"muse\"], \"override_companion_device_api\": false}]";
        host.call("Colorimeter.discoverPeripherals", options, 1000);
        assertNotNull(event("didError", "code", "8996"));

        host.call("Colorimeter.haltConnect", "[]", 1000);
        host.call("Colorimeter.discoverPeripherals", options, 1000);
        assertNotNull(event("didDiscoverPeripheral", null, null));
    }

    @Test
    public void aConnectedInstrumentAnswersUntilItIsDisconnected() {
        assertNotNull(connectMuse());
        // isConnected answers through callback with a one-element array.
        assertEquals("[true]", host.call("Colorimeter.isConnected", "[]", 5000).get("callback").toString());
        assertEquals("00A050000010", str(host.call("Colorimeter.getDeviceInfo", "[]", 5000).getAsJsonObject("resolve"), "serial"));
        host.call("Colorimeter.setKeepAlive", "[false]", 1000);

        assertNotNull(host.call("Colorimeter.disconnect", "[]", 10000).get("resolve"));
        assertEquals("[false]", host.call("Colorimeter.isConnected", "[]", 5000).get("callback").toString());
        // Once disconnected, getDeviceInfo rejects with 9900 instead of answering stale info.
        assertEquals("9900", host.call("Colorimeter.getDeviceInfo", "[]", 5000).getAsJsonObject("reject").get("code").getAsString());
        // the disconnect answers the promise in place of the event
        assertNull(host.await(line -> "didPeripheralDisconnect".equals(str(line, "event")), 0));
    }

    @Test
    public void buttonPressAndDroppedLinkBecomeEvents() {
        assertNotNull(connectMuse());
        // Instruments.get(0) is the instrument at MUSE, so the event carries its serial.
        Instruments.get(0).pressButton();
        assertNotNull(event("didPressButton", "serial", "00A050000010"));
        // A remote termination while connected must surface as didPeripheralDisconnect for that
        // address.
        Instruments.get(0).drop(Instruments.STATUS_REMOTE_TERMINATED);
        assertNotNull(event("didPeripheralDisconnect", "peripheral_id", MUSE));
    }

    @Test
    public void lowPowerScanSearchesThenConnectsToTheGivenAddress() {
        start();
        host.call("Colorimeter.discoverPeripherals", "[{\"low_power_scan\": {\"peripheral_id\": \"" + MUSE + "\"}}]", 1000);
        // the search window ends after 4 s of the main looper's clock
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNotNull(event("didPeripheralConnect", "peripheral_id", MUSE));
        // The search shows as 1>2 then 2>2 before the usual connect sequence, and one state event
        // must carry discoveredCount 4.
        assertEquals("[1>2, 2>2, 1>3, 3>4, 4>5, 5>6]", states().toString());
        assertNotNull(event("connectionDidChangeState", "discoveredCount", "4"));
    }

    @Test
    public void aLowPowerScanForAnotherAddressReplacesTheRunningOne() {
        start();
        host.call("Colorimeter.discoverPeripherals", "[{\"low_power_scan\": {\"peripheral_id\": \"00:A0:50:00:00:99\"}}]", 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // A new low-power scan for another address is issued while the first one's window is still
        // counted.
        host.call("Colorimeter.discoverPeripherals", "[{\"low_power_scan\": {\"peripheral_id\": \"" + MUSE + "\"}}]", 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNotNull(event("didPeripheralConnect", "peripheral_id", MUSE));

        // the first search ended: no window reports after the connection
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        List<String> states = states();
        // Each search contributes one 1>2, 2>2 pair; a third pair after the 12 s idle would mean
        // the replaced search still reported.
        assertEquals("[1>2, 2>2, 1>2, 2>2, 1>3, 3>4, 4>5, 5>6]", states.toString());
    }

    @Test
    public void companionDeviceSelectionConnectsAndACancelIsReported() {
        start();
        // Declaring the companion feature lets the module take the system picker route that
        // override_companion_device_api asks for.
        shadowOf(host.application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_COMPANION_DEVICE_SETUP, true);
        String options = "[{\"devices\": [\"muse\"], \"override_companion_device_api\": true}]";

        // the system picker shows a scan and the user picks the ColorMuse
        Activity picker = openPicker(options);
        ShadowActivity.IntentSenderRequest request = shadowOf(picker).getLastIntentSenderRequest();
        // The result carries instrument 0's scan result under EXTRA_DEVICE, as the system picker
        // would return the chosen device.
        shadowOf(picker).callOnActivityResult(request.requestCode, Activity.RESULT_OK,
                new Intent().putExtra(CompanionDeviceManager.EXTRA_DEVICE, Instruments.get(0).scanResult()));
        assertNotNull(event("didPeripheralConnect", "peripheral_id", MUSE));

        picker = openPicker(options);
        shadowOf(picker).callOnActivityResult(shadowOf(picker).getLastIntentSenderRequest().requestCode, Activity.RESULT_CANCELED, null);
        // A cancelled picker reports didError 9016 with a nested data object whose did_user_cancel
        // is true.
        JsonObject error = event("didError", "code", "9016").getAsJsonObject("data");
        assertEquals(true, error.getAsJsonObject("data").get("did_user_cancel").getAsBoolean());
    }

    /** Runs discoverPeripherals and the picker activity it starts, up to the picker's prompt. */
    private Activity openPicker(String options) {
        host.call("Colorimeter.discoverPeripherals", options, 1000);
        // The picker activity is the next one the host activity started, and host.companionPicker
        // runs it up to its prompt.
        return host.companionPicker(shadowOf(host.activity).getNextStartedActivity());
    }
}
