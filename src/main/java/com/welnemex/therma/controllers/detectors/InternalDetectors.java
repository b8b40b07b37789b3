package com.welnemex.therma.controllers.detectors;

import android.bluetooth.le.ScanRecord;
import android.os.ParcelUuid;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welnemex.therma.AdvertisingPacket;
import com.welnemex.therma.controllers.BlueGeckoController;
import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.controllers.callbacks.DeviceFactory;

import java.util.List;

/**
 * The detectors BluetoothLeService registers: each tells the device type from the service UUIDs
 * a scan record advertises (the UUIDs of BluetoothLeService.GattServices).
 */
public final class InternalDetectors {

    /**
     * Holds only static members and nested detectors, so it is never instantiated.
     */
    private InternalDetectors() {
    }

    /**
     * @return whether the record lists the given service UUID among its advertised services
     */
    static boolean advertises(@NonNull ScanRecord scanRecord, @NonNull String serviceUUID) {
        // getServiceUuids returns null when the record lists no service UUIDs; that counts as not
        // advertised.
        List<ParcelUuid> uuids = scanRecord.getServiceUuids();
        // The match is on the exact UUID, and a malformed serviceUUID string throws
        // IllegalArgumentException.
        return uuids != null && uuids.contains(ParcelUuid.fromString(serviceUUID));
    }

    /**
     * Shared advertising packet for all internal detectors.
     */
    private abstract static class ServiceUuidDetector implements DeviceFactory.Detector {
        @Override
        public AdvertisingPacket getAdvertisingPacket(@NonNull ScanRecord scanRecord) {
            // A new, empty packet on every call; nothing from the record is kept.
            return new AdvertisingPacket();
        }
    }

    /**
     * ColorMuse: advertises the COLOR_MUSE service.
     */
    public static class ColorMuse extends ServiceUuidDetector {
        @Nullable
        @Override
        public Integer getDeviceType(@NonNull ScanRecord scanRecord) {
            return advertises(scanRecord, BluetoothLeService.GattServices.COLOR_MUSE)
                    ? BlueGeckoController.Devices.COLOR_MUSE : null;
        }
    }

    /**
     * Therma 2: advertises the THERMA service.
     */
    public static class Therma2 extends ServiceUuidDetector {
        @Nullable
        @Override
        public Integer getDeviceType(@NonNull ScanRecord scanRecord) {
            return advertises(scanRecord, BluetoothLeService.GattServices.THERMA)
                    ? BlueGeckoController.Devices.THERMA_2 : null;
        }
    }

    /**
     * Every other device type, each by its own service: Therma 3, ColorMuse Pro, Spectro and
     * Spectro Print (SPECTRO_2).
     */
    public static class General extends ServiceUuidDetector {
        @Nullable
        @Override
        public Integer getDeviceType(@NonNull ScanRecord scanRecord) {
            // The checks run in this order, so a record advertising several of these services gets
            // the first match: THERMA_3, then COLOR_MUSE_PRO, SPECTRO and SPECTRO_2.
            if (advertises(scanRecord, BluetoothLeService.GattServices.THERMA_3)) {
                return BlueGeckoController.Devices.THERMA_3;
            }
            if (advertises(scanRecord, BluetoothLeService.GattServices.COLOR_MUSE_PRO)) {
                return BlueGeckoController.Devices.COLOR_MUSE_PRO;
            }
            if (advertises(scanRecord, BluetoothLeService.GattServices.SPECTRO)) {
                return BlueGeckoController.Devices.SPECTRO;
            }
            if (advertises(scanRecord, BluetoothLeService.GattServices.SPECTRO_2)) {
                // The SPECTRO_2 service maps to the SPECTRO_PRINT device type; the names differ.
                return BlueGeckoController.Devices.SPECTRO_PRINT;
            }
            // Null lets the next registered detector try the record.
            return null;
        }
    }
}
