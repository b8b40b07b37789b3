/*
 * Wraps one Android GATT connection and is also its framework callback. Public calls such as
 * connect, read, write, registerForNotification and requestRSSI do not touch the radio; they queue
 * operation objects with OperationManager, and perform is where each operation's GATT call is
 * issued. The completion callbacks for connection, discovery, reads, writes, descriptor writes and
 * RSSI call OperationManager.operationComplete, then forward results to the device callback or
 * post EventBus events. Connection state lives in mBluetoothGatt, isConnected, mUserDisconnect,
 * connectionRetries and didDisconnect, which caller threads, framework callbacks and delayed
 * main-thread tasks all share. Unexpected drops are retried once after 250 ms; user disconnects
 * end in teardown, either from the callback or from a 2 s fallback.
 */
package com.welnemex.therma.controllers;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welnemex.therma.AdvertisingPacket;
import com.welnemex.therma.events.SignalStrengthReadEvent;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.therma.events.bluetooth.InternalConnectionStateChangedEvent;
import com.welnemex.therma.util.BleConnectionCompat;
import com.welnemex.therma.util.BlueRadUtil;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;

/**
 * Extends the framework BluetoothGattCallback so the object passed to connectGatt receives every
 * event for its connection; device-specific handling goes to mCallback, a different type with the
 * same simple name, hence the fully qualified references.
 */
public class BlueGeckoController extends BluetoothGattCallback {

    /**-------------------------------------------------------------**/
    /**---------------         Device Types        -----------------**/
    /**-------------------------------------------------------------**/
    public interface Devices {
        /**
         * Device type codes as returned by the callback's getDeviceType; has compares mDeviceType
         * against THERMA_3_LITE.
         */
        int COLOR_MUSE = 0x00;
        int THERMA_2   = 0x01;
        int SPECTRO    = 0x02;
        int COLOR_MUSE_PRO = 0x03;
        int SPECTRO_PRINT  = 0x04;
        int THERMA_3 = 0x10;
        int THERMA_3_LITE = 0x11;
    }

    /**
     * Null before the first connect and again after teardown; most public methods return early
     * when it is null, while perform dereferences it for every branch except ConnectionOperation.
     */
    @Nullable
    private BluetoothGatt mBluetoothGatt;

    /**
     * Set by disconnect and cleared in teardown; while true, onConnectionStateChange neither calls
     * gatt.disconnect nor schedules a reconnect.
     */
    private boolean mUserDisconnect = false;
    /**
     * Counts unexpected disconnects since the last successful service discovery, which resets it
     * to 0.
     */
    private int connectionRetries = 0;

    private final com.welnemex.therma.controllers.callbacks.BluetoothGattCallback mCallback;

    /**
     * Bound to the main looper, so the connection timeout, the disconnect fallback and the
     * reconnect all run on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Captured from the callback at construction and used by has, whereas getDeviceType asks the
     * callback again on each call.
     */
    private final Integer mDeviceType;

    // status of the last characteristic read; also the monitor waitForTransmission waits on
    private final AtomicInteger mStatusCode = new AtomicInteger();
    
    /**
     * Changed only through setConnected; true from STATE_CONNECTED until teardown.
     */
    private boolean isConnected;

    /**
     * Starts at -100 unless an advertised RSSI is passed in, and is overwritten only by a
     * successful onReadRemoteRssi.
     */
    private int rssiStrength;

    /**
     * Stays null when the one-argument constructor is used.
     */
    AdvertisingPacket advertisingData;

    BlueGeckoController(com.welnemex.therma.controllers.callbacks.BluetoothGattCallback callback) {
        mDeviceType = callback.getDeviceType();
        rssiStrength = -100;
        mCallback = callback;
    }

    BlueGeckoController(com.welnemex.therma.controllers.callbacks.BluetoothGattCallback callback, AdvertisingPacket data, int rssi) {
        this(callback);
        rssiStrength = rssi;
        advertisingData = data;
    }

    public AdvertisingPacket getAdvertisingData() {
        return advertisingData;
    }

    /**
     * Only queues a ConnectionOperation; mBluetoothGatt is created or reconnected later in
     * perform, so it can still be null right after this returns.
     */
    public void connect(@NonNull Context context, BluetoothDevice device) {
        OperationManager.request(new ConnectionOperation(device, context));
    }

    /**
     * No-op without a gatt; on API 26 and up the queued change is completed by
     * onConnectionUpdated, below that by a 2 s timer in perform.
     */
    public void requestConnectionPriority(int priority) {
        if(mBluetoothGatt == null) {
            return;
        }

        OperationManager.request(
                new ConnectionPriorityChangeOperation(mBluetoothGatt.getDevice(), priority)
        );
    }

    public void requestRSSI() {
        if(mBluetoothGatt == null) {
            return;
        }

        OperationManager.request(new ReadSignalStrengthOperation(mBluetoothGatt.getDevice()));
    }

    /**
     * Ignores devices other than the current gatt's. It marks the disconnect as user-initiated,
     * calls gatt.disconnect, and arms a 2 s fallback that runs teardown itself if
     * onConnectionStateChange has not set didDisconnect by then.
     */
    @SuppressLint("MissingPermission")
    void disconnect(@NonNull BluetoothDevice device) {
        // a connection attempt still pending (a gatt, not yet connected) is ended as well
        if(!isConnected && mBluetoothGatt == null) {
            return;
        }

        if(mBluetoothGatt == null) {
            return;
        }

        if(!device.equals(mBluetoothGatt.getDevice())) {
            return;
        }

        Log.d("com.welnemex.therma", "disconnected isConnected: " + isConnected + " addr: " + mBluetoothGatt.getDevice().getAddress());
        mUserDisconnect = true;
        // Pushes the counter past the retry limit of 2, so later unexpected drops do not retry
        // either until a discovery succeeds and resets it.
        connectionRetries = 4;
        // Reset here so the fallback below can tell whether a disconnect callback arrived after
        // this call.
        didDisconnect = false;

        // If the stack never reports STATE_DISCONNECTED, this still closes the gatt and posts the
        // disconnected event with status 0.
        mMainHandler.postDelayed(() -> {
            if(!didDisconnect && mBluetoothGatt != null) {
                teardown(device, 0);
            }
        }, TimeUnit.SECONDS.toMillis(2));

        mBluetoothGatt.disconnect();
    }

    /**
     * Set true by onConnectionStateChange on STATE_DISCONNECTED, reset by disconnect, and read by
     * the fallback timer.
     */
    private boolean didDisconnect;

    /**
     * Requires a non-null mBluetoothGatt because close dereferences it. Closing and nulling the
     * gatt makes the next ConnectionOperation build a fresh one through connectGatt; the event
     * carries the stack's status, or 0 from the fallback.
     */
    private void teardown(BluetoothDevice device, int status) {
        setConnected(false);

        mBluetoothGatt.close();

        mBluetoothGatt = null;
        // Cleared so that a drop on a later connection counts as unexpected again.
        mUserDisconnect = false;

        EventBus.getDefault().post(new ConnectionStateChangedEvent(
                device,
                BluetoothProfile.STATE_DISCONNECTED,
                status,
                this
        ));

    }

    public int getRssiStrength() {
        return rssiStrength;
    }

    public void setRssiStrength(int rssiStrength) {
        this.rssiStrength = rssiStrength;
    }

    /**
     * On an actual change of state, it removes pending handler messages keyed by the device's
     * hashCode and drains the query semaphore, then releases it, leaving one permit whatever the
     * old connection held. Setting the same state twice only stores it.
     */
    private void setConnected(boolean connected) {
        if(connected != isConnected) {
            OperationManager.mHandler.removeMessages(mBluetoothGatt.getDevice().hashCode());
            OperationManager.getQuerySemaphore().drainPermits();
            if(OperationManager.getQuerySemaphore().availablePermits() == 0) {
                OperationManager.getQuerySemaphore().release();
            }
        }

        isConnected = connected;
    }

    public boolean isConnected() { return isConnected; }

    public int getDeviceType() {
        return mCallback.getDeviceType();
    }

    /**
     * Get the service uuid for this controller
     *
     * @return this controllers UUID
     */
    @NonNull
    private UUID getServiceUUID() {
        // UUID.fromString throws IllegalArgumentException if the callback returns a string that is
        // not a valid UUID.
        return UUID.fromString(mCallback.getServiceUUID());
    }

    /**
     * Queues enabling notifications or indications for a characteristic of this controller's service.
     *
     * @param uuid      characteristic uuid
     * @param indicate  whether to use indications
     * @return          false if there is no gatt connection
     */
    public boolean registerForNotification(@NonNull final String uuid, boolean indicate) {
        // A true result only means the request was queued; whether the descriptor write succeeded
        // arrives later in onDescriptorWrite.
        if(mBluetoothGatt == null) {
            return false;
        }

        OperationManager.request(new EnablesNotificationsOperation(mBluetoothGatt.getDevice(), uuid, indicate));
        return true;
    }

    /**
     * This method is here to indicate
     * if the characteristic uuid you're trying to
     * interact with is available on this particular controller.
     *
     * @param uuid  characteristic uuid to look up in this controller's service
     * @return      returns if this controller has this characteristic; true when there is no gatt connection
     */
    public boolean has(@NonNull final String uuid) {
        if(mBluetoothGatt == null) {
            return true;
        }

        // THERMA_3_LITE is reported as lacking this one characteristic, even if its service lists
        // it.
        if(mDeviceType == BlueGeckoController.Devices.THERMA_3_LITE
            && uuid.equals("dffa1ad2-4c57-4bb7-b015-c3a388d98cc7"))
        {
            return false;
        }

        final UUID serviceUUID = getServiceUUID();
        final UUID characteristicUUID = UUID.fromString(uuid);

        // Throws NullPointerException with this message when the service is absent, for example
        // before discovery has run, instead of returning false.
        return Objects.requireNonNull(mBluetoothGatt.getService(serviceUUID), "gatt service is missing").getCharacteristic(characteristicUUID) != null;
    }

    public void read(@NonNull final String uuid) {
        if(mBluetoothGatt == null) {
            return;
        }

        OperationManager.request(new ReadOperation(mBluetoothGatt.getDevice(), uuid));
    }

    public void write(@NonNull final String uuid, @NonNull final byte[] bytes, int ignoredOffset, int ignoredLength) {
        if(mBluetoothGatt == null) {
            return;
        }

        // The outcome arrives in onCharacteristicWrite, which forwards it to the device callback.
        OperationManager.request(new WriteOperation(mBluetoothGatt.getDevice(), uuid, bytes));
    }

    @Nullable
    @Deprecated
    public byte[] get(@NonNull final String uuid) {
        // Same as get(uuid, 3000).
        read(uuid);

        return waitForTransmission(getServiceUUID(), uuid, 3 * 1000);
    }

    @Nullable
    public byte[] get(@NonNull final String uuid, int timeout) {
        read(uuid);
        return waitForTransmission(getServiceUUID(), uuid, timeout);
    }

    public void sendConnectionConfirm() {
        // Writes the single byte 0x01 to a fixed characteristic of this controller's service.
        write("3a796671-b41b-4b54-a929-00f880c8833b",
                new byte[]{0x01}, 0, 1);
    }

    /**
     * Any characteristic read wakes this wait, whichever uuid it was for, and a timeout of 0 waits
     * until notified. Null is returned only on interruption or when BlueRadUtil.getValue gives
     * null.
     */
    @Nullable
    private byte[] waitForTransmission(@NonNull final UUID serviceUUID, @NonNull final String characteristicUUID, int timeout) {
        synchronized (mStatusCode) {
            try {
                mStatusCode.wait(timeout);

                return BlueRadUtil.getValue(mBluetoothGatt, serviceUUID, UUID.fromString(characteristicUUID));
            } catch (@NonNull final InterruptedException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Issues the GATT call for one operation and returns whether it was started; the reply arrives
     * in the callback named beside each branch, which completes the operation.
     * DisconnectionOperation and unrecognised types return false without any call.
     */
    @SuppressLint("MissingPermission")
    boolean perform(Operation operation) {

        if(operation instanceof DiscoveryOperation) {
            return mBluetoothGatt.discoverServices(); // Reply in onServicesDiscovered
        }
        else if(operation instanceof ReadOperation) {
            return BlueRadUtil.read(mBluetoothGatt, getServiceUUID(), ((ReadOperation)operation).getCharacteristicUUID()); // Reply in onCharacteristicRead
        }
        else if(operation instanceof WriteOperation) {
           WriteOperation write  = (WriteOperation) operation;
           return BlueRadUtil.writeData(mBluetoothGatt, getServiceUUID(), write.getCharacteristicUUID(), write.getBytes()); // Reply in onCharacteristicWrite
        }
        else if(operation instanceof EnablesNotificationsOperation) {
            return BlueRadUtil.setCharacteristicIndication(mBluetoothGatt,
                    getServiceUUID(), ((EnablesNotificationsOperation) operation).getCharacteristicUUID(), ((EnablesNotificationsOperation) operation).isIndicate()); // Reply in onDescriptorWrite
        }
        else if(operation instanceof ReadSignalStrengthOperation) {
            return mBluetoothGatt.readRemoteRssi(); // Reply in onReadRemoteRssi
        }
        else if(operation instanceof ConnectionPriorityChangeOperation) {
            int priority = ((ConnectionPriorityChangeOperation) operation).getConnectionPriority();
            boolean success = mBluetoothGatt.requestConnectionPriority(priority);

            // below API 26 the operation is completed after a fixed delay
            // instead of in onConnectionUpdated
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                mMainHandler.postDelayed(() -> {
                    // Completes only if this operation is still current, so a late timer cannot
                    // complete one queued after it.
                    if(operation.equals(OperationManager.getCurrentOperation())) {
                        OperationManager.operationComplete();
                    }
                }, TimeUnit.SECONDS.toMillis(2));
            }

            return success;
        }
        else if(operation instanceof ConnectionOperation) {
            Log.d("com.welnemex.therma", "[connect] gatt: " + mBluetoothGatt + " isConnected: " + isConnected);

            if(isConnected) {
                Log.w("com.welnemex.therma", "ignore connect already connection in progress");
                return false;
            }

            // A missing gatt is built with autoConnect false, while an existing gatt is
            // reconnected in place.
            if(mBluetoothGatt == null) {
                mBluetoothGatt = new BleConnectionCompat(((ConnectionOperation) operation).getAppContext()).connectGatt(
                        operation.getBluetoothDevice(), false, this);
            }
            else {
                mBluetoothGatt.connect();
            }

            // Gives the attempt 2500 ms; the ConnectionOperation stays current until
            // onConnectionStateChange reports STATE_CONNECTED or this timer completes it.
            mMainHandler.postDelayed(() -> {

                if(isConnected) {
                    return;
                }

                // still not connected after the timeout: release the operation and disconnect
                if(operation.equals(OperationManager.getCurrentOperation())) {
                    OperationManager.operationComplete();
                }

                if(mBluetoothGatt != null) {
                    Log.d("com.welnemex.therma", "connection timeout elapsed addr: " + mBluetoothGatt.getDevice().getAddress());
                    disconnect(mBluetoothGatt.getDevice());
                }

            }, 2500);

            return true;

        }
        else if(operation instanceof DisconnectionOperation) {
            // nothing is performed for a disconnection operation
        }

        return false;
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        super.onReadRemoteRssi(gatt, rssi, status);

        // Completed before the status check, so a failed read still frees the queue; only a
        // successful reading updates rssiStrength and is posted.
        OperationManager.operationComplete();
        Log.w("com.welnemex.therma", "[onReadRemoteRssi] status: " + status + " addr: " + gatt.getDevice().getAddress());

        if(status != BluetoothGatt.GATT_SUCCESS) {
            return;
        }

        rssiStrength = rssi;

        EventBus.getDefault().post(new SignalStrengthReadEvent(gatt.getDevice(), rssi));
    }

    @Override
    public void onConnectionUpdated(BluetoothGatt gatt, int interval, int latency, int timeout, int status) {
        Log.d("com.welnemex.therma", "[onConnectionUpdated] interval: " + interval + " latency: " + latency + " timeout: " + timeout + " status: " + status);

        // completes a pending priority change regardless of the status
        if(OperationManager.mCurrentOp instanceof ConnectionPriorityChangeOperation) {
            // Any other current operation is left untouched, so an update that arrives while a
            // read or write is pending does not complete it.
            OperationManager.operationComplete();
        }

    }

    /**
     * Should the device get disconnected either by way of standard flow or some ble error
     * ensure intermediate connections are removed and then callback connection state
     *
     * @param gatt      gatt connection
     * @param status    closure state
     * @param newState  connection state, connected or disconnected
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Log.d("com.welnemex.therma", "[onConnectionStateChange] status: " + status + "   new_state: " + newState + " addr: " + gatt.getDevice().getAddress());
        // Posted for every state change before any handling, whereas ConnectionStateChangedEvent
        // is posted here only for connected, and through teardown for disconnected.
        EventBus.getDefault().post(new InternalConnectionStateChangedEvent(gatt.getDevice(), newState, status, this));

        if(status == 133) {
            // Status 133 triggers a refresh of the gatt's cached services before the new state is
            // handled.
            BlueRadUtil.refreshDeviceCache(gatt);
        }

        if(newState == BluetoothProfile.STATE_CONNECTED) {
            /* discover the services */
            OperationManager.operationComplete();

            // Completes the ConnectionOperation, marks the link live, announces it, then queues
            // service discovery.
            setConnected(true);

            EventBus.getDefault().post(new ConnectionStateChangedEvent(
                    gatt.getDevice(), newState, status, this));

            OperationManager.request(new DiscoveryOperation(gatt.getDevice()));
        }
        else if(newState == BluetoothProfile.STATE_DISCONNECTED)   {

            boolean shouldTryToReconnect = false;

            // i disconnected, don't try to reconnect
            if(!mUserDisconnect) {
                // Pre-increment: the first unexpected drop makes it 1, and 1 < 2 retries; the next
                // makes it 2 and stops. Status 19 never retries.
                if(++connectionRetries < 2 && status != 19) {
                    shouldTryToReconnect = true;
                }
            }

            if(!mUserDisconnect) {
                // For an unexpected drop, gatt.disconnect runs before teardown closes the gatt.
                gatt.disconnect();
            }

            // Lets the fallback timer from disconnect see that teardown already ran.
            didDisconnect = true;

            teardown(gatt.getDevice(), status);

            if(shouldTryToReconnect && OperationManager.mService.isBluetoothEnabled()) {
                // Reconnects through connect after 250 ms, using OperationManager.mService as the
                // context, and only while Bluetooth is enabled.
                mMainHandler.postDelayed(() -> connect(OperationManager.mService, gatt.getDevice()), 250);
            }
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);

        // Completed first so later queued operations can run whatever the outcome.
        OperationManager.operationComplete();

        // A failed discovery posts a ConnectionStateChangedEvent with state -1 but leaves the link
        // up.
        if(status != BluetoothGatt.GATT_SUCCESS) {
            Log.wtf("com.welnemex.therma", "invalid use of bluetooth-framework");
            EventBus.getDefault().post(new ConnectionStateChangedEvent(
                    gatt.getDevice(),
                    -1,
                    status,
                    this));
            return;
        }

        if(gatt.getService(getServiceUUID()) == null) {
            // The device lacks this controller's service: a user-style disconnect is started and
            // the same -1 event is posted.
            disconnect(gatt.getDevice());

            EventBus.getDefault().post(new ConnectionStateChangedEvent(
                    gatt.getDevice(),
                    -1,
                    status,
                    this));

            Log.d("com.welnemex.therma", String.format("bluetooth device (%s) services were detected, but missing the expected service-uuid %s", gatt.getDevice().getAddress(), getServiceUUID()));
            return;
        }

        // Only a fully successful discovery restores the retry budget.
        connectionRetries = 0;

        try {
            // Exceptions from the device callback are logged so they do not escape this framework
            // callback.
            mCallback.onServicesDiscovered(gatt, status);
        }
        catch(Exception e) {
            Log.e("com.welnemex.therma", "error in callback onServicesDiscovered", e);
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        super.onMtuChanged(gatt, mtu, status);

        Log.d("com.welnemex.therma", String.format("mtu changed: " + mtu + " status: " + status));

        try {
            // MTU changes complete no queued operation; they are only forwarded.
            mCallback.onMtuChanged(gatt, mtu, status);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        try {
            super.onCharacteristicRead(gatt, characteristic, status);

            synchronized (mStatusCode) {
                // Stores the status and wakes one thread in waitForTransmission before the device
                // callback runs.
                mStatusCode.set(status);
                mStatusCode.notify();
            }

            mCallback.onCharacteristicRead(gatt, characteristic, status);
        }
        catch(Exception e) {
            Log.e("com.welnemex.therma", "error in onCharacteristicRead", e);
        }
        finally {
            // Runs in finally so the queue advances even when the callback throws.
            OperationManager.operationComplete();
        }
    }
    
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);

        // Completed before the callback, which has no try, so an exception there cannot stall the
        // queue.
        OperationManager.operationComplete();

        mCallback.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        try {
            super.onCharacteristicWrite(gatt, characteristic, status);

            mCallback.onCharacteristicWrite(gatt, characteristic, status);

            if(status == BluetoothGatt.GATT_WRITE_NOT_PERMITTED) {
                // A write-not-permitted status refreshes the gatt's cached services after the
                // callback has seen it.
                BlueRadUtil.refreshDeviceCache(gatt);
            }
        }
        catch(Exception e) {
            Log.e("com.welnemex.therma", "error in onCharacteristicWrite", e);
        }
        finally {
            OperationManager.operationComplete();
        }
    }
    
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        try {
            // Notifications and indications are only forwarded; they complete no queued operation.
            mCallback.onCharacteristicChanged(gatt, characteristic);
        }
        catch(Exception e) {
            Log.e("com.welnemex.therma", "error in onCharacteristicChanged", e);
        }
    }

    @Nullable
    BluetoothDevice getDevice() {
        // Null before the first connect and after teardown.
        return mBluetoothGatt == null ? null : mBluetoothGatt.getDevice();
    }
}
