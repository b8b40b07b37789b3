package com.welnemex.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.companion.AssociationRequest;
import android.companion.CompanionDeviceManager;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import com.welnemex.Variable;
import com.welnemex.error.ZeroColorimetersDiscoveredException;

/**
 * An activity with no view of its own: it runs the Companion Device association request it is
 * started with, shows the system's device picker, hands the chosen device to
 * ConnectionManager.onDeviceSelection (a failure or a cancel to onDeviceSelectionError) and
 * finishes.
 */
public class CompanionDeviceViewlessActivity extends Activity {

    public static final String EXTRA_ASSOCIATION_REQUEST = "com.welnemex.intent.extras.association_request";

    private static final int SELECT_DEVICE_REQUEST = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity is already waiting for the picker's result.
        if (savedInstanceState != null) {
            return;
        }
        // The request must arrive in EXTRA_ASSOCIATION_REQUEST, because this activity builds none
        // of its own.
        AssociationRequest request = getIntent().getParcelableExtra(EXTRA_ASSOCIATION_REQUEST);
        CompanionDeviceManager deviceManager = getSystemService(CompanionDeviceManager.class);
        // Every outcome, from this callback or from the picker's result, ends in finish(), so the
        // activity lasts for one association attempt.
        deviceManager.associate(request, new CompanionDeviceManager.Callback() {
            @Override
            public void onDeviceFound(IntentSender chooserLauncher) {
                try {
                    startIntentSenderForResult(chooserLauncher, SELECT_DEVICE_REQUEST, null, 0, 0, 0);
                } catch (IntentSender.SendIntentException e) {
                    Log.w("Variable-SDK", "failed to show the companion device picker", e);
                    // A picker that cannot be shown counts as a failure, not as a user cancel.
                    finishWithError(false);
                }
            }

            @Override
            public void onFailure(CharSequence error) {
                Log.d("Variable-SDK", "companion device association failed: " + error);
                finishWithError(false);
            }
        }, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are not this activity's to handle.
        if (requestCode != SELECT_DEVICE_REQUEST) {
            return;
        }
        // The picker for Bluetooth LE filters answers with the ScanResult of the chosen device.
        Parcelable selection = (resultCode == RESULT_OK && data != null) ? data.getParcelableExtra(CompanionDeviceManager.EXTRA_DEVICE) : null;
        BluetoothDevice device = selection instanceof ScanResult ? ((ScanResult) selection).getDevice()
                : selection instanceof BluetoothDevice ? (BluetoothDevice) selection : null;
        if (device == null) {
            // Only a non-OK result counts as a user cancel. An OK result without a usable device
            // is reported as a failure.
            finishWithError(resultCode != RESULT_OK);
            return;
        }
        ConnectionManager connectionManager = Variable.instance().getConnectionManager();
        // the Bluetooth service only connects devices it has seen in a scan
        if (selection instanceof ScanResult) {
            // This must run before onDeviceSelection so that the service knows the device by the
            // time it is asked to connect it.
            connectionManager.getBluetoothLEService().newBluetoothDevice((ScanResult) selection);
        }
        connectionManager.onDeviceSelection(device);
        finish();
    }

    /**
     * Tells ConnectionManager that no device was chosen, then closes. userCancelled tells a cancel
     * apart from a failure.
     */
    private void finishWithError(boolean userCancelled) {
        Variable.instance().getConnectionManager().onDeviceSelectionError(new ZeroColorimetersDiscoveredException(userCancelled));
        finish();
    }
}
