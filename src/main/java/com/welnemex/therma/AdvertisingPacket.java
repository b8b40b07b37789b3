package com.welnemex.therma;

import android.bluetooth.le.ScanRecord;
import android.os.ParcelUuid;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What a peripheral advertised when a detector recognised it: its local name, the service UUIDs
 * it listed and the raw advertising bytes. Kept on the device's BlueGeckoController.
 */
public class AdvertisingPacket {

    @Nullable
    private final String deviceName;
    @NonNull
    private final List<ParcelUuid> serviceUuids;
    @Nullable
    private final byte[] bytes;

    public AdvertisingPacket(@NonNull ScanRecord scanRecord) {
        this.deviceName = scanRecord.getDeviceName();
        this.serviceUuids = scanRecord.getServiceUuids() == null
                ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(scanRecord.getServiceUuids()));
        this.bytes = scanRecord.getBytes();
    }

    @Nullable
    public String getDeviceName() {
        return deviceName;
    }

    @NonNull
    public List<ParcelUuid> getServiceUuids() {
        return serviceUuids;
    }

    @Nullable
    public byte[] getBytes() {
        return bytes;
    }
}
