/*
 * Runs one connection attempt against the bound BLE service and advances it through EventBus
 * events. start() reports the 1→3 state change, asks the service to connect and subscribes. State
 * 6 leads to a one-byte write, and the matching confirm event builds the peripheral on the owning
 * ConnectionManager. Either a drop or that confirm ends the attempt through cancel().
 */
package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.welnemex.error.OnErrorListener;
import com.welnemex.error.ServiceDiscoveryException;
import com.welnemex.therma.events.ConnectionConfirmEvent;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.util.CancelableTask;
import com.welnemex.util.VariableUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One connection attempt for one device: it connects, waits for state 6, writes a single byte,
 * then on the confirm event creates the peripheral and stops listening. Public, as EventBus calls
 * its subscriber methods by reflection.
 */
public final class DirectConnectIMPL implements CancelableTask {

    /**
     * Set only by cancel(); the state handler drops events once it is true, and isRunning()
     * reports its inverse.
     */
    private boolean isCanceled;
    /**
     * Becomes true only after the confirm handler has built the peripheral, so its closing
     * cancel() leaves the link open.
     */
    private boolean didComplete = false;

    private final DeviceConnectionListener deviceConnectionListener;
    private final ConnectionManager connectionManager;
    private final BluetoothDevice bluetoothDevice;
    private final OnErrorListener errorCallback;

    DirectConnectIMPL(DeviceConnectionListener deviceConnectionListener, OnErrorListener errorCallback, ConnectionManager connectionManager, BluetoothDevice bluetoothDevice) {
        this.deviceConnectionListener = deviceConnectionListener;
        this.errorCallback = errorCallback;
        this.connectionManager = connectionManager;
        this.bluetoothDevice = bluetoothDevice;
    }

    /**
     * The returned task is stored by ConnectionManager.connect as connectionAttempt, and while
     * that field is non-null the manager skips building a peripheral from state 6 itself.
     */
    CancelableTask start() {
        deviceConnectionListener.onStateChange(1, 3, null);
        this.connectionManager.mService.connectDevice(bluetoothDevice);
        EventBus.getDefault().register(this);
        return this;
    }

    @Override
    public boolean isRunning() {
        return !isCanceled;
    }

    @Override
    public void cancel() {
        if (!didComplete) { // keep the device connected once the handshake has completed
            connectionManager.mService.disconnectDevice(bluetoothDevice);
        }
        isCanceled = true;
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final ConnectionStateChangedEvent event) {

        // Every live attempt receives every broadcast event, so events for other devices must be
        // filtered out here.
        if (!bluetoothDevice.equals(event.getBluetoothDevice()))
            return;

        // Local guard clause
        if (isCanceled)
            return;

        switch (event.getConnectionState()) {

            case -1: {
            } // !!! go to next case !!!
            case 0: {

                Log.wtf("Variable-SDK", "state " + event.getConnectionState() + " reason: " + event.getGattStatus() + " addr: " + event.getBluetoothDevice().getAddress());

                // The connection dropped before the handshake finished, so report it as a failure.
                cancel();
                // In ConnectionManager.connect this callback is a wrapper that also disconnects
                // the device before forwarding the error to the caller.
                errorCallback.onError(
                        new ServiceDiscoveryException(event.getBluetoothDevice())
                );

                break;
            }
            case 6: {
                deviceConnectionListener.onStateChange(3, 4, null);
                // Writes the single byte 1; the handshake continues when a ConnectionConfirmEvent
                // arrives for this device.
                connectionManager.mService.writeCharacteristic(
                        bluetoothDevice,
                        "3a796671-b41b-4b54-a929-00f880c8833b",
                        new byte[] { 1 }
                );
                break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final ConnectionConfirmEvent event) {

        if (!event.getBluetoothDevice().equals(bluetoothDevice)) {
            return;
        }

        deviceConnectionListener.onStateChange(4, 5, null);

        // Storing the peripheral on the manager lets getConnectedPeripheral return it; init reuses
        // this attempt's listener and error callback.
        connectionManager.mPeripheral = AbstractColorInstrument.create(bluetoothDevice, connectionManager.mService, event.getVariableDeviceType());
        ((AbstractColorInstrument) connectionManager.mPeripheral).init(VariableUtil.getSerial(bluetoothDevice), deviceConnectionListener, errorCallback);

        connectionManager.mService.readCharacteristic(event.getBluetoothDevice(), "4aecb80d-0f0a-45d4-a2da-4796f114b8d3");
        connectionManager.mService.readCharacteristic(event.getBluetoothDevice(), "591eddc9-0ebe-4512-af25-b83ce44d24de");
        connectionManager.mService.requestSignalStrength(event.getBluetoothDevice());
        // Must be set before cancel(), otherwise cancel() would disconnect the device that was
        // just set up.
        didComplete = true;
        cancel();
    }

}
