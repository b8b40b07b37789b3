package com.welnemex.therma.controllers.callbacks;

import android.bluetooth.le.ScanRecord;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welnemex.therma.AdvertisingPacket;

/**
 * Holds the contract for telling which device type a scanned peripheral is. BluetoothLeService
 * asks its registered detectors in order and builds the device's controller with the Gatt
 * callback registered for the first type returned.
 */
public class DeviceFactory {

    /**
     * Order matters: a record two detectors recognise takes the type of the one registered first.
     * Returning null passes the record on to the next detector.
     */
    public interface Detector {

        /**
         * @param scanRecord the advertising record of a scanned peripheral
         * @return the device type (see BlueGeckoController.Devices), or null when this detector
         * does not recognise the record
         */
        @Nullable
        Integer getDeviceType(@NonNull ScanRecord scanRecord);

        /**
         * @param scanRecord the advertising record of a recognised peripheral
         * @return what the peripheral advertised, kept on its controller
         */
        AdvertisingPacket getAdvertisingPacket(@NonNull ScanRecord scanRecord);
    }
}
