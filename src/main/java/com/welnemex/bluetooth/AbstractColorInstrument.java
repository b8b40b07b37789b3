/*
 * Models one connected Bluetooth color instrument: a factory picks the concrete subclass by device
 * type, and the constructor starts a keep-alive loop and subscribes the instance to the default
 * EventBus. Requests for battery voltage or charging state only issue a characteristic read and
 * store a listener. The matching EventBus event later delivers the reply to that listener and
 * clears it. Every handler first checks that the event came from this instance's device, and a
 * disconnect event unsubscribes the instance. Batch and model come from the locally stored module
 * record for this device's serial.
 */
package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.welnemex.RealmManager;
import com.welnemex.error.OnErrorListener;
import com.welnemex.therma.controllers.BlueGeckoController;
import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.events.bluetooth.BatteryChargingIndicatorReadEvent;
import com.welnemex.therma.events.bluetooth.BatteryVoltageReadEvent;
import com.welnemex.therma.events.bluetooth.ButtonPressedEvent;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.therma.events.bluetooth.FirmwareReadEvent;
import com.welnemex.util.VariableUtil;

import io.realm.Realm;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class AbstractColorInstrument implements ColorInstrument, BatchableInstrument {

    /**
     * Shared with subclasses so they can issue their own reads and writes through the same
     * service.
     */
    protected final BluetoothLeService mService;
    private final BluetoothDevice bluetoothDevice;
    private OnButtonPressListener mOnButtonPressedListener;
    private OnDisconnectListener mOnDisconnectListener;
    private KeepAliveHandler mKeepAliveHandler;
    private OnBatteryLevelCaptureListener mOnBatteryListener;
    private OnChargingIndicationListener mOnChargingIndicatorListener;
    private FirmwareReadEvent mFirmwareEvent;

    /**
     * Runs before any subclass init, so the keep-alive message is already queued and events can
     * arrive as soon as construction finishes.
     */
    AbstractColorInstrument(BluetoothDevice bluetoothDevice, BluetoothLeService service) {
        this.bluetoothDevice = bluetoothDevice;
        this.mService = service;
        setKeepAlive(true);
        EventBus.getDefault().register(this);
    }

    /**
     * Maps a device-type constant to its concrete instrument; any other value throws
     * IllegalArgumentException rather than returning null.
     */
    public static AbstractColorInstrument create(BluetoothDevice device, BluetoothLeService service, int deviceType) {
        switch (deviceType) {
            case BlueGeckoController.Devices.COLOR_MUSE:
                return new TristimulusColorInstrument(device, service);
            case BlueGeckoController.Devices.SPECTRO:
                return new SpectroColorInstrument(device, service);
            case BlueGeckoController.Devices.COLOR_MUSE_PRO:
                return new ColorMuseProColorInstrument(device, service);
            case BlueGeckoController.Devices.SPECTRO_PRINT:
                return new SpectroPrintColorInstrument(device, service);
        }
        throw new IllegalArgumentException("invalid variable device type");
    }

    abstract ColorInstrument init(String serial, DeviceConnectionListener deviceConnectionListener, OnErrorListener onErrorListener);

    @Override
    public void disconnect() {
        mService.disconnectDevice(getPeripheral());
    }

    @Override
    public boolean isConnected() {
        return mService.isDeviceConnected(bluetoothDevice);
    }

    @Override
    public abstract void requestColorScan(OnColorCaptureListener onColorCaptureListener, OnErrorListener onErrorListener);

    @Override
    public abstract void requestCalibration(OnColorCaptureListener onColorCaptureListener, OnErrorListener onErrorListener);

    @Override
    public ScanCount getScanCounts() {
        // No scan counts at this level, so callers must handle null.
        return null;
    }

    @Override
    public void requestBattery(OnBatteryLevelCaptureListener listener) {
        // Only one pending battery listener is kept: a second request before the reply replaces
        // the first listener, and only the second gets the answer.
        mOnBatteryListener = listener;
        // battery voltage characteristic
        mService.readCharacteristic(bluetoothDevice, "4aecb80d-0f0a-45d4-a2da-4796f114b8d3");
    }

    @Override
    public void requestChargingIndication(OnChargingIndicationListener listener) {
        mOnChargingIndicatorListener = listener;
        // battery charging indicator characteristic
        mService.readCharacteristic(bluetoothDevice, "9e60ce27-9f77-40f8-a916-2c0b5f606a68");
    }

    @Override
    public String getBatch() {
        // try-with-resources closes the Realm after getBatch has been read from the live record,
        // so the string is already extracted. A missing record for this serial throws
        // NullPointerException.
        try (Realm realm = Realm.getInstance(RealmManager.newDeviceConfiguration())) {
            return Objects.requireNonNull(realm.where(ChromaModuleInfo.class)
                    .equalTo("serialNumber", getSerial())
                    .findFirst())
                    .getBatch();
        }
    }

    @Override
    public String getModel() {
        try (Realm realm = Realm.getInstance(RealmManager.newDeviceConfiguration())) {
            return Objects.requireNonNull(
                    realm.where(ChromaModuleInfo.class)
                            .equalTo("serialNumber", getSerial())
                            .findFirst(), "getModel is null")
                    .getModel();
        }
    }

    @Override
    public BluetoothDevice getPeripheral() {
        // Fails fast with NullPointerException if the instrument was built without a device.
        return Objects.requireNonNull(bluetoothDevice);
    }

    protected abstract int calculateBatteryPercent(double voltage);

    @Override
    public void setButtonPressListener(OnButtonPressListener listener) {
        mOnButtonPressedListener = listener;
    }

    @Override
    public void setDisconnectListener(OnDisconnectListener listener) {
        mOnDisconnectListener = listener;
    }

    /**
     * Enabling is idempotent while a handler exists. Disabling removes every queued message with
     * what 1, which stops the self-reposting loop. Dropping the reference lets a later enable
     * start a fresh loop.
     */
    @Override
    public void setKeepAlive(boolean keepAlive) {
        if (keepAlive) {
            if (mKeepAliveHandler != null) {
                return;
            }
            mKeepAliveHandler = new KeepAliveHandler(Looper.getMainLooper());
            // arg1 holds the repeat interval of 90000 ms, which handleMessage reuses for each
            // re-post. obj carries the service so the static handler needs no reference to this
            // instance.
            Message message = Message.obtain(mKeepAliveHandler, 1, (int) TimeUnit.SECONDS.toMillis(90), -1, mService);
            message.setData(new Bundle());
            // The device travels in the message's Bundle under EXTRA_DEVICE, where handleMessage
            // reads it back.
            message.getData().putParcelable(BluetoothDevice.EXTRA_DEVICE, bluetoothDevice);
            mKeepAliveHandler.sendMessageDelayed(message, message.arg1);
        } else if (mKeepAliveHandler != null) {
            mKeepAliveHandler.removeMessages(1);
            mKeepAliveHandler = null;
        }
    }

    @Override
    public String getSerial() {
        return VariableUtil.getSerial(bluetoothDevice);
    }

    @Override
    public String getFirmwareText(Context context) {
        // Shows the placeholder until a FirmwareReadEvent for this device has been stored.
        return mFirmwareEvent == null ? "XX.XX" : mFirmwareEvent.getFirmwareText(context);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final ConnectionStateChangedEvent event) {
        // Every subscribed instrument sees every device's events, so each handler ignores events
        // whose address differs from this device's.
        if (!event.getBluetoothDevice().getAddress().equals(bluetoothDevice.getAddress())) {
            return;
        }

        final int connectionState = event.getConnectionState();
        if (connectionState == BluetoothProfile.STATE_DISCONNECTED) {
            if (mOnDisconnectListener != null) {
                mOnDisconnectListener.onDisconnect(bluetoothDevice);
            }

            // After this the instance gets no more events, including button presses and battery
            // replies. It is not re-registered on reconnect.
            EventBus.getDefault().unregister(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final BatteryVoltageReadEvent event) {
        if (!event.getDevice().getAddress().equals(bluetoothDevice.getAddress())) {
            return;
        }

        // Null when nothing was requested, or when a reply already consumed the listener.
        // Unrequested voltage events are then dropped.
        if (mOnBatteryListener != null) {
            double voltage = event.getVoltage();
            // The subclass converts the raw voltage to a percent. The listener gets both values.
            mOnBatteryListener.onBatteryLevel(this, calculateBatteryPercent(voltage), voltage);
            mOnBatteryListener = null;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final ButtonPressedEvent event) {
        // Compares device objects with equals rather than comparing address strings as the other
        // handlers do.
        if (!event.getBluetoothDevice().equals(bluetoothDevice)) {
            Log.d("Variable-SDK", "ignoring button press from different colorimeter");
            return;
        }

        if (mOnButtonPressedListener != null) {
            mOnButtonPressedListener.onButtonPress(this);
        }
    }

    /**
     * No thread mode is given, so EventBus uses its default and runs this on the posting thread,
     * not necessarily the main thread.
     */
    @Subscribe
    public void onEvent(final FirmwareReadEvent event) {
        if (!event.getBluetoothDevice().getAddress().equals(bluetoothDevice.getAddress())) {
            return;
        }
        mFirmwareEvent = event;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BatteryChargingIndicatorReadEvent event) {
        if (!event.getBluetoothDevice().getAddress().equals(bluetoothDevice.getAddress())) {
            return;
        }

        if (mOnChargingIndicatorListener != null) {
            mOnChargingIndicatorListener.onChargeIndication(this, event.isChargingComplete(), event.isCharging());
            // Cleared after one delivery, so each request yields at most one callback.
            mOnChargingIndicatorListener = null;
        }
    }

    /**
     * While the device stays connected, periodically sends a connection confirmation
     * and an RSSI request to the peripheral to keep the bluetooth connection alive.
     */
    private static class KeepAliveHandler extends Handler {
        public KeepAliveHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Reads the device from the Bundle set in setKeepAlive; a message without it ends the
            // loop.
            BluetoothDevice device = msg.getData().getParcelable(BluetoothDevice.EXTRA_DEVICE);
            if (device == null) {
                Log.e("Variable-SDK", "ignoring keep alive. no bluetooth device");
                return;
            }
            BluetoothLeService service = (BluetoothLeService) msg.obj;
            // If the device is no longer connected nothing is re-posted, so the loop stops for
            // good for this handler.
            if (service.isDeviceConnected(device)) {
                BlueGeckoController controller = service.getBleDevice(device);
                if (controller != null) {
                    controller.sendConnectionConfirm();
                    controller.requestRSSI();
                }
                // Message.obtain(msg) copies the fields, data and target, because the message
                // being handled is recycled after handleMessage returns. Posting it again after
                // arg1 ms repeats the cycle.
                sendMessageDelayed(Message.obtain(msg), msg.arg1);
            }
        }
    }
}
