/*
 * Tracks one USB device, picked by vendor and product ID, from permission through open, I/O and
 * detach, and hands the actual transfers to UsbSerialDriver. Construction runs init(), which
 * registers a broadcast receiver and then either marks permission as granted or asks UsbManager
 * for it. The receiver updates mDevice and the permission flag on permission, attach and detach
 * broadcasts, and reports these to the ConnectionListener. open() needs that flag and builds a
 * fresh driver, and write(), read() and close() go through that driver. A successful write with a
 * timeout arms a one-shot Timer that reports onTimeout to the listener unless it is replaced or
 * cancelled first.
 */
package jp.co.talvito;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/***
 * USB connection management class
 */
class UsbConnection {
    /**
     * Custom action for the permission result; the same string goes into the PendingIntent given
     * to requestPermission and into the receiver's filter, so both uses must stay equal.
     */
    private static final String ACTION_USB_PERMISSION = "jp.co.talvito.tecrfidsuite.USB_PERMISSION";
    private volatile Context mContext = null; /* Context */
    private volatile UsbManager mUsbManager = null; /* USB manager */
    private volatile UsbDevice mDevice = null; /* Device object */
    /**
     * Set true only by a successful open(); cleared by close() and by every detach broadcast.
     */
    private volatile boolean mIsConnected; /* Connection status */
    /**
     * Gates open(); set by init() or by a permission broadcast, cleared on denial and on detach of
     * the matching device.
     */
    private volatile boolean mUsbPermissionGranted; /* USB permission */
    private int mVendorId;  /* Vendor ID of USB device */
    private int mProductId; /* Product ID of USB device */
    private volatile UsbSerialDriver mUsbSerialDriver = null; /* USB Serial operation */
    private ConnectionListener listener = null;
    private boolean isRegistered = false;

    /**
     * Starts at 0 and changes only through setState(), which compares it with the new value so the
     * listener hears only real changes.
     */
    private int mState;
    public static final int STATE_USB_CONNECTED = 3;
    public static final int STATE_USB_DISCONNECTED = 4;

    /**
     * Static, so every instance shares one lock over its timer fields.
     */
    static final Object mTimerLock = new Object();
    /**
     * Written by the TimeOutTask constructor and read when that task fires, so it describes the
     * most recently armed timeout.
     */
    private boolean isCheckSumErrorTimeOut = false;
    private TimeOutTask timeoutTask = null;
    private Timer timeoutTimer = null;
    private boolean isFWTimeout = false;

    private static UsbConnection instance = null;

    /**
     * class TimeOutTask
     */
    private class TimeOutTask extends TimerTask {

        /**
         * Stores its flags in the enclosing UsbConnection rather than in the task, so arming a new
         * task overwrites what a pending one would report.
         */
        private TimeOutTask(boolean isCheckSumError, boolean isFW) {
            isCheckSumErrorTimeOut = isCheckSumError;
            isFWTimeout = isFW;
        }

        /**
         * Runs once on the Timer thread after the delay; synchronized locks only the task itself,
         * and the listener is read at fire time, so a listener swapped in by getInstance in
         * between receives the callback.
         */
        @Override
        public synchronized void run() {
            Log.debug("Timed out");

            if(listener != null){
                listener.onTimeout(isCheckSumErrorTimeOut, isFWTimeout);
            }
        }
    }

    /**
     * Returns one shared instance: the first call builds it with the given context and IDs, and
     * later calls ignore context, vendorId and productId and only replace the listener. If the
     * constructor throws, the error is logged, instance stays null and null is returned, so the
     * next call tries again.
     */
    public static synchronized UsbConnection getInstance(Context context, int vendorId, int productId, ConnectionListener listener){
        if (instance == null) {
            try{
                instance = new UsbConnection(context, vendorId, productId, listener);
            }catch (Exception e){
                e.printStackTrace();
                Log.error("Failed to create  UsbConnection");
            }
        } else {
            instance.setListener(listener);
        }

        return instance;
    }

    public void setListener(ConnectionListener listener){
        this.listener = listener;
    }

    /**
     * Builds an instance outside getInstance; like every construction it registers its own
     * receiver and may start a permission request.
     */
    public UsbConnection(Context context, int vendorId, int productId){
        mContext = context;
        mVendorId = vendorId;
        mProductId = productId;
        init();
    }

    public UsbConnection(Context context, int vendorId, int productId, ConnectionListener listener){
        mContext = context;
        mVendorId = vendorId;
        mProductId = productId;
        this.listener = listener;
        init();
    }

    /**
     * Returns the first device in UsbManager's list whose vendor and product IDs both match, or
     * null; with two identical devices, either may come first in the HashMap's iteration.
     */
    private UsbDevice getConnectedUsbDevice() {
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        while (deviceIterator.hasNext()) {
            /* Find an equipment with a matching Vender ID and Product ID */
            UsbDevice tDev = deviceIterator.next();
            if (tDev.getVendorId() == mVendorId && tDev.getProductId() == mProductId){
                return tDev;
            }
        }
        return null;
    }

    /**
     * Event reception listener
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        // Dispatches on three actions: permission result, attach and detach. On API 34 and later
        // the device is looked up by scanning the device list instead of reading EXTRA_DEVICE,
        // matching the immutable PendingIntent used there; API 33 uses the typed
        // getParcelableExtra and older versions use the untyped overload.
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device;
            String action = intent.getAction();

            Log.debug("onReceive action:" + action);

            if (ACTION_USB_PERMISSION.equals(action)) {
                // Locks the anonymous receiver object, not the enclosing UsbConnection, so it
                // orders permission broadcasts only among themselves.
                synchronized (this) {
                    /* Obtained permission to monitor */
                    if (Build.VERSION.SDK_INT >= 34) {
                        device = getConnectedUsbDevice();
                    } else if (Build.VERSION.SDK_INT == 33) {
                        device = intent.getParcelableExtra(
                                UsbManager.EXTRA_DEVICE,
                                UsbDevice.class);
                    } else {
                        device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    }

                    // On API 34+ EXTRA_PERMISSION_GRANTED is not read and hasPermission alone
                    // decides; below 34, both hasPermission and the extra must be true.
                    if (device != null && mUsbManager.hasPermission(device)
                            && (Build.VERSION.SDK_INT >= 34 || intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))) {
                        Log.info("Permissions on USB devices are fine (VendorId:" + device.getVendorId() + ", ProductId:" + device.getProductId() + ")");
                        mDevice = device;
                        mUsbPermissionGranted = true;

                        if(listener != null){
                            // Only the success path notifies; on denial the flag is cleared and
                            // the listener hears nothing.
                            listener.onStateChanged(STATE_USB_CONNECTED);
                        }
                    } else {
                        /* Permission denied */
                        Log.error("No permission for USB device");
                        mUsbPermissionGranted = false;
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                /* USB plug-in detection */
                if (Build.VERSION.SDK_INT >= 34) {
                    device = getConnectedUsbDevice();
                } else if (Build.VERSION.SDK_INT == 33) {
                    device = intent.getParcelableExtra(
                            UsbManager.EXTRA_DEVICE,
                            UsbDevice.class);
                } else {
                    device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                }

                if(device != null){
                    Log.info("USB device connection detected (VendorId=" + device.getVendorId() + ", ProductId=" + device.getProductId() + ")");
                } else {
                    Log.info("USB device connection detected (VendorId=Unknown, ProductId=Unknown)");
                }

                // Only the configured device triggers a request; for example, a device with the
                // right vendor but another product ID is logged and ignored. The result arrives
                // later as ACTION_USB_PERMISSION at this same receiver.
                if (device != null && device.getVendorId() == mVendorId && device.getProductId() == mProductId) {
                    /* Vendor ID and Product ID match */
                    PendingIntent permissionIntent = null;

                    // Same flag choice as in init(): immutable from API 34, and mutable below,
                    // where the receiver reads the device and the grant result from extras the
                    // system adds to the intent.
                    if (Build.VERSION.SDK_INT >= 34) {
                        permissionIntent = PendingIntent.getBroadcast(
                                mContext,
                                0,
                                new Intent(ACTION_USB_PERMISSION),
                                PendingIntent.FLAG_IMMUTABLE
                        );
                    } else {
                        permissionIntent = PendingIntent.getBroadcast(
                                mContext,
                                0,
                                new Intent(ACTION_USB_PERMISSION),
                                PendingIntent.FLAG_MUTABLE
                        );
                    }

                    mUsbManager.requestPermission(device, permissionIntent);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                /* USB plug-out detection */
                mIsConnected = false;

                // mIsConnected was already cleared for every detach, even of an unrelated device,
                // before the match below is checked.
                if (Build.VERSION.SDK_INT >= 34) {
                    device = getConnectedUsbDevice();
                } else if (Build.VERSION.SDK_INT == 33) {
                    device = intent.getParcelableExtra(
                            UsbManager.EXTRA_DEVICE,
                            UsbDevice.class);
                } else {
                    device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                }

                // On API 34+ a detach counts as ours when no matching device is left in the device
                // list; below 34, the detached device from the extra must carry both IDs. Example:
                // on API 33, unplugging an unrelated keyboard is skipped; on API 34 it is also
                // skipped as long as our device is still listed.
                if ((Build.VERSION.SDK_INT >= 34 && device == null) || (Build.VERSION.SDK_INT < 34 && device != null && device.getVendorId() == mVendorId && device.getProductId() == mProductId)) {
                    if(Build.VERSION.SDK_INT >= 34 && device == null) {
                        Log.info("USB device disconnection detected");
                    } else {
                        Log.info("USB device disconnection detected (VendorId=" + device.getVendorId() + ", ProductId=" + device.getProductId() + ")");
                    }

                    mUsbPermissionGranted = false;
                    if(listener != null){
                        // The listener gets onConnectionLost and then STATE_USB_DISCONNECTED
                        // directly, without setState, so mState is left unchanged.
                        listener.onConnectionLost();
                        listener.onStateChanged(STATE_USB_DISCONNECTED);
                    }
                }
            }
        }
    };

    /**
     * Object initialization
     */
    private synchronized void init() {
        // Called from each constructor before the object is returned, so a device that is already
        // plugged in either has permission marked at once or has a request pending, whose result
        // comes back through mUsbReceiver.
        Log.info("init");
        /* Initialize permission */
        mUsbPermissionGranted = false;
        mIsConnected = false;

        /* USBManager acquisition */
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);

        /* USB event registration */
        if (Build.VERSION.SDK_INT >= 34) {
            // API 34+ needs an explicit export flag on context-registered receivers; NOT_EXPORTED
            // limits delivery to system broadcasts and this app's own.
            mContext.registerReceiver(mUsbReceiver, new IntentFilter(ACTION_USB_PERMISSION), Context.RECEIVER_NOT_EXPORTED);
            mContext.registerReceiver(mUsbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED), Context.RECEIVER_NOT_EXPORTED);
            mContext.registerReceiver(mUsbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED), Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mUsbReceiver, new IntentFilter(ACTION_USB_PERMISSION));
            mContext.registerReceiver(mUsbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
            mContext.registerReceiver(mUsbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
        }
        // Tells unregister() there is something to remove.
        isRegistered = true;

        /* Permission rights intent creation */
        PendingIntent permissionIntent = null;

        // Request code 0 with the same action, as the attach branch of the receiver also uses.
        if (Build.VERSION.SDK_INT >= 34) {
            permissionIntent = PendingIntent.getBroadcast(mContext,
                    0,
                    new Intent(ACTION_USB_PERMISSION),
                    PendingIntent.FLAG_IMMUTABLE
            );
        } else {
            permissionIntent = PendingIntent.getBroadcast(mContext,
                    0,
                    new Intent(ACTION_USB_PERMISSION),
                    PendingIntent.FLAG_MUTABLE
            );
        }

        /* Get connected device information from manager */
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        while (deviceIterator.hasNext()) {
            /* Find an equipment with a matching Vender ID and Product ID */
            UsbDevice tDev = deviceIterator.next();
            if (tDev.getVendorId() == mVendorId && tDev.getProductId() == mProductId) {
                mDevice = tDev;


                // When permission is already held, the flag is set directly and no broadcast
                // follows, so the listener is not told STATE_USB_CONNECTED on this path.
                if (mUsbManager.hasPermission(mDevice) == true) {
                    /* Get permission if applicable */
                    Log.info("Permissions on the USB device is ready");
                    mUsbPermissionGranted = true;

                } else {
                    /* If you do not have permission, request permission from the manager */
                    Log.info("Request permission for USB device");
                    mUsbManager.requestPermission(mDevice, permissionIntent);
                }
                // Stops at the first match; other devices with the same IDs are ignored.
                break;
            }
        }
    }

    /**
     * Open the USB device for communication
     *
     * return true:  Open success false: Open failed
     */
    public synchronized boolean open() {

        Log.debug("open start");
        // Permission must already be recorded, by init() or by the permission broadcast; without
        // it no device lookup happens.
        if (!mUsbPermissionGranted) {
            Log.error("No permission for USB device");
            return false;
        }

        Log.debug("mDevice:" + mDevice);
        // Falls back to scanning the device list when no device has been stored; if nothing
        // matches, open fails.
        if (mDevice == null) {
            /* Search for devices with UsbManager */
            Log.debug("Search for devices with UsbManager");
            HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
            while (deviceIterator.hasNext()) {
                UsbDevice device = deviceIterator.next();
                if (device.getVendorId() == mVendorId && device.getProductId() == mProductId) {
                    /* Get device information */
                    Log.info("USB device detected by UsbManager");
                    mDevice = device;
                    break;
                }
            }

            if (mDevice == null) {
                Log.error("USB device does not exist");
                return false;
            }
        }

        int vendorId = mDevice.getVendorId();
        int productId = mDevice.getProductId();

        // Rejects a stored device whose IDs differ from the configured pair.
        if (vendorId != mVendorId || productId != mProductId) {
           Log.error("Wrong VendorID or ProductID of USB device (VernderId:"+vendorId+",ProductId:"+productId);
            return false;
        }

        /* Create Usb Serial Driver */
        mUsbSerialDriver = new UsbSerialDriver(mUsbManager, mDevice);
        // Each call builds a new driver for mDevice; mIsConnected turns true only if that driver's
        // open() succeeds.
        boolean ret = mUsbSerialDriver.open();

        if (ret == true) {
            mIsConnected = true;
        }
        return ret;
    }

    /**
     * Data write (send) to USB device
     *
     * arg buf  : Data to send
     * arg timeout : Write timeout time
     *
     * return -1: Transmission error otherwise transmission processing was completed
     */
    public synchronized int write(byte[] buf, int timeout, int endpointType) {
        Log.debug("write");
        if (mUsbSerialDriver == null) {
            Log.error("UsbSerialDriver is not initialized");
            return -1;
        }

        // Returns the driver's byte count, or a negative value on failure; -1 here also means
        // open() never created a driver.
        int ret = mUsbSerialDriver.write(buf, timeout, endpointType);

        if (ret > 0) {
            /* Transmission successful */
            if(timeout != -1){
                // A timeout of -1 arms no timer, and the driver turns it into an unlimited
                // transfer wait. Any other value is also the timer delay in milliseconds:
                // write(buf, 3000, 2) returning 10 arms a 3000 ms timer that calls
                // onTimeout(false, true) unless a later successful write re-arms it or close()
                // cancels it. Failed writes leave the current timer as it is.
                startTimeoutTask(false, true, timeout, "Set timeout");
            }
        }

        return ret;
    }

    /**
     * Data read (reception) from USB device
     * @failed throw exception(IOException)
     */
    public synchronized byte[] read(int endpointType) throws Exception {

        // Unlike write(), a missing driver is reported by throwing. A read that times out returns
        // an empty array from the driver, not an exception.
        if (mUsbSerialDriver == null) {
            /* Not initialization */
            throw new IOException("USB device is not initialized");
        }

        try {
            return mUsbSerialDriver.read(endpointType);
        }catch (Exception e){
            throw e;
        }
    }

    /**
     * Close the USB Device
     *
     * @return true:  Closed successfully false: Closing failed
     *
     */
    public synchronized boolean close(){
        Log.debug("close");
        boolean ret = false;
        // Cleared before the null check, so isConnected() reports false even when there is no
        // driver to close.
        mIsConnected = false;


        if (mUsbSerialDriver == null) {
            Log.error("UsbSerialDriver is not initialized");
            return false;
        }

        ret = mUsbSerialDriver.close();
        // Stops any pending timeout so it cannot fire after the link is closed.
        timeoutTaskCancel();

        // Notifies the listener only if mState held something other than 0.
        setState(0);
        return ret;
    }

    /**
     * Unregister the BroadcastReceiver
     */
    public synchronized boolean unregister() {
        Log.debug("unregister");
        // When nothing is registered, returns true without touching the context, so a second call
        // also succeeds.
        if(!isRegistered){
            return true;
        }

        try{
            // One call removes the receiver from all three filters registered in init().
            mContext.unregisterReceiver(mUsbReceiver);
            isRegistered = false;
            Log.debug("BroadcastReceiver is unregister");
            return true;
        } catch ( Exception e){
            Log.error("An error occurred when unregistered BroadcastReceiver" + e.getLocalizedMessage() );
        }

        return false;
    }

    /**
     * Get USB connection status
     *
     * return Connection status
     */
    public synchronized boolean isConnected() {
        if (!mIsConnected) {
            /* Not connected */
            return false;
        }

        return true;
    }

    /**
     * Get permission for USB devices
     *
     * return Permission status
     */
    public synchronized boolean isUSBPermission() {
        return mUsbPermissionGranted;
    }

    /**
     * Update the connection state and notify the listener when it changes
     * @param state new state
     */
    private synchronized void setState(int state) {
        if (mState != state) {
            mState = state;
            if(listener != null){
                listener.onStateChanged(state);
            }
        }
    }

    /**
     * Replaces rather than stacks: any pending task and its Timer thread are cancelled first, then
     * a new Timer runs a single task after timeoutTime ms. The log text is written followed by the
     * delay.
     */
    private void startTimeoutTask(boolean isCheckSumError, boolean isFWTimeout, int timeoutTime, String log) {
        synchronized (mTimerLock) {
            if (timeoutTask != null) {
                timeoutTask.cancel();
                timeoutTask = null;
            }
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
                timeoutTimer = null;
            }
            Log.debug("Reset timeout");

            timeoutTimer = new Timer();
            timeoutTask = new TimeOutTask(isCheckSumError, isFWTimeout);
            timeoutTimer.schedule(timeoutTask, timeoutTime);
            Log.debug(log + timeoutTime);
        }
    }

    /**
     * Can be called when no timeout is armed; it then only logs.
     */
    public void timeoutTaskCancel(){
        synchronized (mTimerLock) {
            if (timeoutTask != null) {
                timeoutTask.cancel();
                timeoutTask = null;
            }
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
                timeoutTimer = null;
            }

            Log.debug("cancel timeout");
        }
    }
}
