/*
 * Serialises Bluetooth operations. request posts each Operation to a handler on one background
 * thread, and handleMessage takes the single semaphore permit before asking the device's
 * controller to perform the operation. The permit is released only by operationComplete, so the
 * next message blocks the handler thread until that call. setService must come first, because
 * handling resolves controllers through the service.
 */
package com.welnemex.therma.controllers;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.concurrent.Semaphore;

class OperationManager extends Handler {

    final static String TAG = "OperationManager";
    static BluetoothLeService mService;
    /**
     * Shared between the handler thread and any caller of operationComplete. It is null between
     * operations, which makes a repeated operationComplete a no-op.
     */
    static Operation mCurrentOp;

    final static OperationManager mHandler;

    static {
        HandlerThread handlerThread = new HandlerThread("Bluetooth Operation Manager");
        handlerThread.start();
        mHandler = new OperationManager(handlerThread.getLooper());
    }

    long millis;
    /**
     * A single permit means at most one operation is in flight at a time, across all devices.
     */
    private final Semaphore querySemaphore = new Semaphore(1);

    static void setService(BluetoothLeService service) {
        mService = service;
    }

    OperationManager(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        try {
            // Blocks the handler thread, so later messages wait in the queue in the order they
            // were posted.
            querySemaphore.acquire();
            mCurrentOp = (Operation) msg.obj;
            millis = System.currentTimeMillis();

            Log.d(TAG, "[op started] current op: " + mCurrentOp + " permits: " + querySemaphore.availablePermits());

            // When perform returns false, nothing will complete the operation later, so the permit
            // is released at once.
            if (!mService.requireBle(mCurrentOp.getBluetoothDevice()).perform(mCurrentOp)) {
                Log.wtf(TAG, "[op failed] " + mCurrentOp + "  addr: " + mCurrentOp.getBluetoothDevice().getAddress() + " permits: " + querySemaphore.availablePermits());
                operationComplete();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // an operation that failed to start holds the permit it took; nothing else frees it
            if (mCurrentOp == msg.obj) {
                operationComplete();
            }
        }
    }

    static void request(Operation op) {
        Log.d(TAG, "[op request] op: " + op + " permits: " + mHandler.querySemaphore.availablePermits());
        // The message's what field is the address hash; handleMessage ignores it and reads only
        // obj.
        Message.obtain(mHandler, op.getBluetoothDevice().getAddress().hashCode(), op).sendToTarget();
    }

    static Semaphore getQuerySemaphore() {
        return mHandler.querySemaphore;
    }

    static Operation getCurrentOperation() {
        return mCurrentOp;
    }

    /**
     * Releases only when an operation is current, so a call with nothing in flight cannot add a
     * second permit. The logged count is the value after release; for example, 0 available becomes
     * 1.
     */
    static void operationComplete() {
        if (mCurrentOp != null) {
            int permits = mHandler.querySemaphore.availablePermits() + 1;
            Log.d(TAG, "[op completed] " + " took: " + (System.currentTimeMillis() - mHandler.millis) + " ms " + mCurrentOp + " permits: " + permits);
            mCurrentOp = null;
            mHandler.querySemaphore.release();
        }
    }
}
