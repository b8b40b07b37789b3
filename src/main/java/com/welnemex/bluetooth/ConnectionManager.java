package com.welnemex.bluetooth;

import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.companion.AssociationRequest;
import android.companion.BluetoothLeDeviceFilter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.welnemex.error.BluetoothDiscoveryException;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.util.CancelableTask;
import com.welnemex.util.VariableUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Bound service that owns the single current ColorInstrument and at most one pending direct
 * connection attempt; it binds BluetoothLeService itself and listens on the default EventBus.
 */
public class ConnectionManager extends Service {

    public static final String EXTRA_API_KEY = "com.welnemex.intent.extras.api_key";

    private final IBinder mBinder = new LocalBinder();
    BluetoothLeService mService;
    ColorInstrument mPeripheral;

    private CancelableTask connectionAttempt;
    private Pair<DeviceConnectionListener, OnErrorListener> companionDeviceListeners;

    public class LocalBinder extends Binder {

        public ConnectionManager getService() {
            return ConnectionManager.this;
        }

        public BluetoothLeService getBluetoothLeService() {
            return mService;
        }

    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            mService =  ((BluetoothLeService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        EventBus.getDefault().register(this);
        // Binding is asynchronous, so mService stays null until onServiceConnected runs; callers
        // that reach mService before that fail.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Every bind must carry the key; it is copied into a static field, so the last bind wins
        // for all callers.
        if (!intent.hasExtra(EXTRA_API_KEY))
            throw new RuntimeException("Service must be bound with the EXTRA_API_KEY in the calling intent");
        ChromaMinerService.Session.API_KEY = intent.getStringExtra(EXTRA_API_KEY);
        return mBinder;
    }

    @Override // Service
    public void onDestroy() {
        super.onDestroy();
        unbindService(mServiceConnection);
        EventBus.getDefault().unregister(this);
    }

    /**
     * Get a handle on this package's BluetoothLeService. It is bound when this service is created.
     * A null return value for this method means the binding has not completed yet.
     *
     * @return The bound BluetoothLeService, or null. If you need to store a handle on this object,
     *         preform null checks!!!
     */
    public BluetoothLeService getBluetoothLEService() {
        return mService;
    }

    /*** ~~~~~ Handle Connection to a Device ~~~~~
     */

    /**
     * Get a handle on the currently connected peripheral if it is still connected, otherwise - remove
     * reference and return null.
     *
     * @return The currently connected ColorInstrument, should still be connected or it will return null
     */
    public ColorInstrument getConnectedPeripheral() {
        // A stale peripheral is dropped here, so later calls return null without checking the
        // connection again.
        if (mPeripheral != null && (!mPeripheral.isConnected())) {
            mPeripheral = null;
            return null;
        }
        return mPeripheral;
    }

    /**
     * The Companion Device API is a system provided Bluetooth discovery + device selection manager.
     * To use it, first check to see if your device supports it on the current operating system.
     * @return true if the device supports Companion Device API
     */
    public boolean doesSupportCompanionDeviceAPI() {
        return BluetoothLeService.useCompanionDeviceAPI(ConnectionManager.this);
    }

    public void connect(BluetoothDevice device, DeviceConnectionListener listener, OnErrorListener errorCallback)
    {
        // Only one attempt may run; cancelling the previous one disconnects its device unless its
        // handshake already completed.
        if (connectionAttempt != null) {
                connectionAttempt.cancel();
        }

        // On failure the device is disconnected first, then the caller's error listener is told.
        connectionAttempt = new DirectConnectIMPL(listener, e -> {
            mService.disconnectDevice(device);
            errorCallback.onError(e);
        }, this, device).start();
    }

    /**
     * Clearing the field lets onEvent build peripherals from handshake events again.
     */
    public void multiConnectStop() {
        if (connectionAttempt != null) {
            connectionAttempt.cancel();
            connectionAttempt = null;
        }
    }

    public ScanCallback discoverBluetoothDevices(OnDiscoveryListener listener, OnErrorListener errorCallback) {
        // Default scan window is 4 seconds, that is 4000 ms.
        return discoverBluetoothDevices(listener, errorCallback, TimeUnit.SECONDS.toMillis(4));
    }

    public void useCompanionDeviceAPI(Activity activity, List<ScanFilter> filters, DeviceConnectionListener listener, OnErrorListener errorCallback) {
        // Store reference to listeners, so when the scan is complete, the service can dispatch to them
        companionDeviceListeners = new Pair<>(listener, errorCallback);

        AssociationRequest.Builder builder = new AssociationRequest.Builder().setSingleDevice(false);

        for (ScanFilter filter : filters) {
            // add the filter
            builder.addDeviceFilter(
                    new BluetoothLeDeviceFilter.Builder()
                            .setScanFilter(filter)
                            .build()
            );
        }

        Intent intent = new Intent(this, CompanionDeviceViewlessActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(CompanionDeviceViewlessActivity.EXTRA_ASSOCIATION_REQUEST, builder.build());
        activity.startActivity(intent);
    }


    /**
     * Called when the system picker fails; listeners are used once and then cleared.
     */
    void onDeviceSelectionError(VariableException error) {
        if (companionDeviceListeners == null) {
            Log.d("Variable-SDK", "onDeviceSelectionError invoked, but no listeners to dispatch to");
            return;
        }

        companionDeviceListeners.second.onError(error);
        companionDeviceListeners = null;
    }

    void onDeviceSelection(BluetoothDevice device) {
        if (companionDeviceListeners == null) {
            Log.d("Variable-SDK", "onDeviceSelection invoked, but their are no listeners");
            return;
        }

        connect(device,
                companionDeviceListeners.first,
                companionDeviceListeners.second
        );
        // Cleared after connect so a repeated selection callback is only logged.
        companionDeviceListeners = null;
    }

    public ScanCallback discoverBluetoothDevices(OnDiscoveryListener listener, OnErrorListener errorCallback, long durationMillis) {

        // Filled from binder callbacks and handed to the listener only after the delay, so callers
        // see one complete, deduplicated list.
        final List<BluetoothDevice> devices = new ArrayList<>();

        final Handler handler = new Handler(Looper.getMainLooper());

        final ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                if (mService.newBluetoothDevice(result)) {
                    if (!devices.contains(result.getDevice())) {
                        devices.add(result.getDevice());
                    }
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                // Dropping the pending completion means a failed scan reports only the error,
                // never onDiscoveryComplete.
                handler.removeCallbacksAndMessages(null);
                errorCallback.onError(
                        new BluetoothDiscoveryException(errorCode)
                );
            }
        };

        // A null filter scans for all devices; mService.newBluetoothDevice decides which results
        // are kept.
        mService.startLeScan(null, callback);

        // The scan is stopped only by this timer; the returned callback lets a caller stop it
        // sooner with the same object.
        handler.postDelayed(() -> {
            Log.d("Variable-SDK", "scan finished");
            mService.stopLeScan(callback);
            mService.sortBySignalStrength(devices);
            listener.onDiscoveryComplete(devices);
        }, durationMillis);

        return callback;
    }


    /*** Events from lower bluetooth layer
     * */

    @Subscribe
    public void onEvent(final ConnectionStateChangedEvent event) {
        // if multiconnecting, don't handle this event, direct connect implementation will
        // and automatically create a ColorInstrument when the device is finished with identity
        // verification handshake.
        if (connectionAttempt != null)
            return;

        // 6: handshake finished
        if (event.getConnectionState() != 6)
            return;

        // Runs only when no connection attempt is pending and the state is 6, so a reconnect
        // outside connect still yields a peripheral.
        mPeripheral = AbstractColorInstrument.create(event.getBluetoothDevice(), mService, event.getDeviceType());
        ((AbstractColorInstrument) mPeripheral).init(
                VariableUtil.getSerial(event.getBluetoothDevice()),
                new DeviceConnectionListener() {
                    @Override
                    public void onStateChange(int previousStateCode, int currentStateCode, Object extra) {
                    }

                    @Override
                    public void onDeviceReady(ColorInstrument instrument) {
                    }
                },
                error -> {
                    // Init failure discards the auto-created peripheral and is only logged, since
                    // no caller is waiting.
                    mPeripheral = null;
                    Log.w("Variable-SDK", "failed to auto connect: ", error);
                }
        );
    }
}
