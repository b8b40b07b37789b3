/*
 * Exercises BluetoothLeService directly, without the Colorimeter module. setUp installs the
 * simulated instruments, starts the service, registers the test on the default EventBus, and
 * starts a scan whose results go to newBluetoothDevice, so every advertising instrument is known
 * before a test runs. Tests then connect, queue reads and writes, and wait through await, which
 * polls the recorded events while advancing the main looper. forget clears the record so a later
 * wait cannot match an earlier event. The last test builds event objects from raw bytes to check
 * decoding on its own.
 */
package com.welnemex;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import com.welnemex.host.ble.Instruments;
import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.controllers.callbacks.CalibrationSenseValueEvent;
import com.welnemex.therma.events.BluetoothErrorCodeEvent;
import com.welnemex.therma.events.ConnectionConfirmEvent;
import com.welnemex.therma.events.bluetooth.BatteryChargingIndicatorReadEvent;
import com.welnemex.therma.events.bluetooth.BatteryVoltageReadEvent;
import com.welnemex.therma.events.bluetooth.ButtonPressedEvent;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.therma.events.bluetooth.FirmwareReadEvent;
import com.welnemex.therma.events.bluetooth.SpectroScanCountEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The link layer under the Colorimeter jobs: BluetoothLeService finds the simulated instruments by
 * their advertised service, runs its operation queue over their Gatt links, and decodes what they
 * send into the events the instruments subscribe to.
 */
@RunWith(RobolectricTestRunner.class)
public class InstrumentLinkTest {
    /**
     * Every event posted on the default bus. It is locked both when filled and when read, since
     * posting and waiting need not share a thread.
     */
    private final List<Object> events = new ArrayList<>();
    private BluetoothLeService service;

    @Subscribe
    public void onEvent(Object event) {
        synchronized (events) {
            events.add(event);
        }
    }

    @Before
    public void setUp() {
        Instruments.install();
        service = Robolectric.setupService(BluetoothLeService.class);
        // Registered before the scan starts, so events the scan raises are recorded too.
        EventBus.getDefault().register(this);
        // scan: every instrument in range reaches the detectors
        service.startLeScan(null, new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                service.newBluetoothDevice(result);
            }
        });
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Waits for a matching event, running the main looper with its clock following real time
     * (the controllers' retries and timeouts are delayed posts to it).
     */
    @SuppressWarnings("unchecked")
    private <T> T await(Class<T> type, Predicate<T> test, long millis) {
        // Polls until the deadline: check the recorded events, advance the looper 5 ms, then sleep
        // 5 ms. It returns null on timeout, which lets tests assert that something did not happen.
        long end = System.currentTimeMillis() + millis;
        do {
            synchronized (events) {
                for (Object event : events) {
                    if (type.isInstance(event) && test.test((T) event)) {
                        return (T) event;
                    }
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            try {
                // Sleeping as well lets work on other threads post events before the next check.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
        return null;
    }

    private <T> T await(Class<T> type, Predicate<T> test) {
        // Five seconds is the default wait for events that are expected to arrive.
        return await(type, test, 5000);
    }

    private ConnectionStateChangedEvent state(BluetoothDevice device, int state) {
        // Matches on both device and state number, so a state reached by another instrument does
        // not satisfy the wait.
        return await(ConnectionStateChangedEvent.class, e -> e.getBluetoothDevice().equals(device) && e.getConnectionState() == state);
    }

    private void forget() {
        synchronized (events) {
            events.clear();
        }
    }

    @Test
    public void connectingRunsTheHandshakeAndDecodesEachTypesValues() {
        BluetoothDevice muse = Instruments.get(0).device();
        BluetoothDevice spectro = Instruments.get(2).device();
        // Each instrument's device type is taken from its advertising during the setUp scan; here
        // the type equals the instrument's index.
        assertEquals(0, service.getBleDevice(muse).getDeviceType());
        assertEquals(2, service.getBleDevice(spectro).getDeviceType());
        assertEquals(3, service.getBleDevice(Instruments.get(3).device()).getDeviceType());
        assertEquals(4, service.getBleDevice(Instruments.get(4).device()).getDeviceType());

        service.connectDevice(muse);
        assertNotNull(state(muse, 6));
        // Writing 1 to CONNECTION_CONFIRM must come back as a ConnectionConfirmEvent reporting
        // device type 0 for the ColorMuse.
        service.writeCharacteristic(muse, Instruments.CONNECTION_CONFIRM, new byte[]{1});
        assertEquals(0, await(ConnectionConfirmEvent.class, e -> e.getBluetoothDevice().equals(muse)).getVariableDeviceType());
        // Three reads are queued back to back; each must still produce its own event, so the queue
        // has to run them in turn.
        service.readCharacteristic(muse, Instruments.BATTERY);
        service.readCharacteristic(muse, Instruments.STATUS_CHARGING);
        service.readCharacteristic(muse, Instruments.FIRMWARE_VERSION);
        assertEquals(3.75, await(BatteryVoltageReadEvent.class, e -> e.getDevice().equals(muse)).getVoltage(), 1e-9);
        assertTrue(await(BatteryChargingIndicatorReadEvent.class, e -> e.getBluetoothDevice().equals(muse)).isCharging());
        assertEquals("1.07", await(FirmwareReadEvent.class, e -> e.getBluetoothDevice().equals(muse)).getFirmwareText(null));

        // A second instrument connects while the first stays linked, and the service must hold
        // both at once.
        service.connectDevice(spectro);
        assertNotNull(state(spectro, 6));
        service.readCharacteristic(spectro, Instruments.BATTERY);
        assertEquals(3.94, await(BatteryVoltageReadEvent.class, e -> e.getDevice().equals(spectro)).getVoltage(), 1e-9);
        assertTrue(service.isDeviceConnected(muse) && service.isDeviceConnected(spectro));

        Instruments.get(2).pressButton();
        assertNotNull(await(ButtonPressedEvent.class, e -> e.getBluetoothDevice().equals(spectro)));

        Instruments.get(2).drop(Instruments.STATUS_REMOTE_TERMINATED);
        // A remote drop must report the device at state 0 and clear its connected flag.
        assertNotNull(state(spectro, 0));
        assertFalse(service.isDeviceConnected(spectro));
    }

    @Test
    public void aStepTheInstrumentCannotTakeDoesNotHoldUpTheQueue() {
        BluetoothDevice muse = Instruments.get(0).device();
        service.connectDevice(muse);
        assertNotNull(state(muse, 6));
        // a ColorMuse has no scan-count characteristic: the read fails at once and the next runs
        service.readCharacteristic(muse, Instruments.SPECTRO_SCAN_COUNTS);
        // If the failed read held up the queue, this battery read would produce no event within
        // the 5 s wait.
        service.readCharacteristic(muse, Instruments.BATTERY);
        assertNotNull(await(BatteryVoltageReadEvent.class, e -> e.getDevice().equals(muse)));
    }

    @Test
    public void aLostLinkIsRetriedOnceWhileTheAdapterIsOn() {
        BluetoothDevice print = Instruments.get(4).device();
        service.connectDevice(print);
        assertNotNull(state(print, 6));

        // Clearing first stops the earlier state 0 and 6 events from satisfying the waits after
        // the drop.
        forget();
        Instruments.get(4).drop(Instruments.STATUS_LINK_LOST);
        assertNotNull(state(print, 0));
        // After a lost link the service reconnects on its own, so state 6 comes back without a new
        // connectDevice.
        assertNotNull("reconnected", state(print, 6));

        forget();
        // Switching the adapter off drops the link. The 1000 ms wait for state 2 must time out,
        // since no retry starts while the adapter is off.
        Instruments.setAdapterEnabled(false);
        assertNotNull(state(print, 0));
        assertNull("no retry with the adapter off", await(ConnectionStateChangedEvent.class,
                e -> e.getBluetoothDevice().equals(print) && e.getConnectionState() == 2, 1000));
        assertFalse(service.isDeviceConnected(print));
    }

    @Test
    public void anAdvertiserWithoutAKnownServiceIsNotTaken() {
        // flags, then the 16-bit battery service UUID 0x180F
        byte[] advertising = {2, 0x01, 0x06, 3, 0x03, 0x0F, 0x18};
        BluetoothDevice other = Instruments.adapter().getRemoteDevice("00:11:22:33:44:55");
        // newBluetoothDevice returns false and records nothing for an advertiser without a known
        // service.
        assertFalse(service.newBluetoothDevice(new ScanResult(other, ScanRecord.parseFromBytes(advertising), -40, 0)));
        assertNull(service.getBleDevice(other));
    }

    @Test
    public void countsAndSenseValuesAreUnsignedBigEndianAndAnErrorCodeOneIsAFailedScan() {
        byte[] stored = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0, 0, 0x11, (byte) 0x94, 0x3F, 0x4C};
        SpectroScanCountEvent counts = new SpectroScanCountEvent(null, stored);
        // Four 0xFF bytes read as an unsigned value give 4294967295, where a signed read would
        // give -1.
        assertEquals(4294967295L, counts.getLifetimeScanCount());
        assertEquals(4500L, counts.getLastCalibratedScanCount());

        // as SpectroColorInstrument.writeCalibrationSenseValues writes 0.2, 0.7 and 1.2
        float[] sense = new CalibrationSenseValueEvent(null, new byte[]{0, 0, (byte) 0x80, 0, (byte) 0xFF, (byte) 0xFF}).getSenseValues();
        // The tolerance 1/65535 is one step of a 16-bit unsigned value.
        assertArrayEquals(new float[]{0.2f, 0.7f, 1.2f}, sense, 1f / 65535);

        // Error code 1 counts as a scan error and code 2 does not.
        assertTrue(new BluetoothErrorCodeEvent(null, new byte[]{1}).isScanError());
        assertFalse(new BluetoothErrorCodeEvent(null, new byte[]{2}).isScanError());
    }
}
