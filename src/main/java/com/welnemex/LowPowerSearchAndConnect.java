package com.welnemex;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.welnemex.bluetooth.ColorInstrument;
import com.welnemex.bluetooth.ConnectionManager;
import com.welnemex.bluetooth.DeviceConnectionListener;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The low_power_scan path of discoverPeripherals: searches for one Bluetooth address in discovery
 * windows and connects to it once a window finds it, reporting through the module's onStateChange
 * (1 to 2 when the search starts, 2 to 2 with the number of devices each window found) and
 * onDeviceReady. A failed window or connection starts a new search, so the task runs until the
 * device is ready or it is cancelled.
 */
final class LowPowerSearchAndConnect {

    /**
     * Both the length of a discovery window and the delay before a retry.
     */
    private static final long SEARCH_WINDOW_MILLIS = TimeUnit.SECONDS.toMillis(4);

    private final ColorInstrumentModule module;
    private final String bluetoothAddress;
    /**
     * Retries are posted here, so cancel can remove them all at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ScanCallback scanCallback;
    private boolean connecting;
    /**
     * Never reset: a cancelled task stays stopped, and a new search needs a new task.
     */
    private boolean canceled;

    private LowPowerSearchAndConnect(ColorInstrumentModule module, String bluetoothAddress) {
        this.module = module;
        this.bluetoothAddress = bluetoothAddress;
    }

    static LowPowerSearchAndConnect start(ColorInstrumentModule module, String bluetoothAddress) {
        LowPowerSearchAndConnect task = new LowPowerSearchAndConnect(module, bluetoothAddress);
        // Reported before the first window starts.
        module.onStateChange(1, 2, null);
        task.search();
        return task;
    }

    String getBluetoothAddress() {
        return bluetoothAddress;
    }

    /**
     * Stops the running discovery window, or the connection attempt once the device was found.
     */
    void cancel() {
        canceled = true;
        // Drops any retry still pending, so no new window starts after cancel.
        handler.removeCallbacksAndMessages(null);
        ConnectionManager connectionManager = getConnectionManager();
        // Without the SDK there is neither a scan nor a connection to stop.
        if (connectionManager == null) {
            return;
        }
        if (scanCallback != null && connectionManager.getBluetoothLEService() != null) {
            connectionManager.getBluetoothLEService().stopLeScan(scanCallback);
        }
        scanCallback = null;
        // connecting stays true until a connection fails, so a cancel after the device is ready
        // still calls multiConnectStop.
        if (connecting) {
            connectionManager.multiConnectStop();
        }
    }

    private static ConnectionManager getConnectionManager() {
        Variable sdk = VariableColorModule.variable;
        return sdk == null ? null : sdk.getConnectionManager();
    }

    private void search() {
        if (canceled) {
            return;
        }
        ConnectionManager connectionManager = getConnectionManager();
        // The Bluetooth service binds asynchronously; until it is there, try again a window later.
        if (connectionManager == null || connectionManager.getBluetoothLEService() == null) {
            handler.postDelayed(this::search, SEARCH_WINDOW_MILLIS);
            return;
        }
        // Kept so cancel can stop this window's scan.
        scanCallback = connectionManager.discoverBluetoothDevices(
                devices -> onDiscoveryComplete(connectionManager, devices),
                error -> {
                    Log.w(ColorInstrumentModule.SDK_TAG, "low power search for " + bluetoothAddress + " failed, searching again", error);
                    scanCallback = null;
                    handler.postDelayed(this::search, SEARCH_WINDOW_MILLIS);
                },
                SEARCH_WINDOW_MILLIS);
    }

    private void onDiscoveryComplete(ConnectionManager connectionManager, List<BluetoothDevice> devices) {
        // The window is over, so cancel has no scan left to stop.
        scanCallback = null;
        if (canceled) {
            return;
        }
        // Reported after every window, including those that miss the device.
        module.onStateChange(2, 2, devices.size());
        for (BluetoothDevice device : devices) {
            // Compared exactly, so the address must be written as getAddress gives it.
            if (device.getAddress().equals(bluetoothAddress)) {
                connect(connectionManager, device);
                return;
            }
        }
        // A miss starts the next window at once; only failures wait a window first.
        search();
    }

    private void connect(ConnectionManager connectionManager, BluetoothDevice device) {
        connecting = true;
        connectionManager.connect(device, new DeviceConnectionListener() {
            @Override
            public void onStateChange(int previousStateCode, int currentStateCode, Object extra) {
                if (!canceled) {
                    module.onStateChange(previousStateCode, currentStateCode, extra);
                }
            }

            @Override
            public void onDeviceReady(ColorInstrument instrument) {
                if (!canceled) {
                    module.onDeviceReady(instrument, null);
                }
            }
        }, error -> {
            connecting = false;
            if (canceled) {
                return;
            }
            Log.w(ColorInstrumentModule.SDK_TAG, "low power connect to " + bluetoothAddress + " failed, searching again", error);
            // Reports the same 1 to 2 change as at start, then searches again at once.
            module.onStateChange(1, 2, null);
            search();
        });
    }
}
