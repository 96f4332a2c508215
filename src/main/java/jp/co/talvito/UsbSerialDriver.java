/*
 * Wraps one UsbDevice as a raw channel. open() opens a UsbDeviceConnection, scans every interface
 * and endpoint, keeps one bulk and one interrupt interface with their IN and OUT endpoints, and
 * claims those interfaces. write() and read() pick an endpoint by USB_INTERFACE_BLK or
 * USB_INTERFACE_INT and move data with bulkTransfer, while setControlCommand() sends CDC class
 * requests over the control pipe. These calls need a prior open(); close() releases the interfaces
 * and nulls every handle.
 */
package jp.co.talvito;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.util.Arrays;

/**
 *  USB Serial Class
 */
public class UsbSerialDriver {
    private UsbManager mUsbManager = null;

    private UsbDevice mDevice = null;
    private UsbDeviceConnection mConnection = null;
    /**
     * Each stays null when the device has no endpoint of that kind; write and read then fail for
     * that type.
     */
    private UsbInterface mInterfaceIntr = null;
    private UsbEndpoint mEndpointIntrIn = null;
    private UsbEndpoint mEndpointIntrOut = null;
    private UsbInterface mInterfaceBlk = null;
    private UsbEndpoint mEndpointBlkIn = null;
    private UsbEndpoint mEndpointBlkOut = null;

    /* USB Control commands  */
    public static final int USB_INTERFACE_CNT = 1;
    /**
     * Selectors for write() and read(); only BLK and INT are handled there, so USB_INTERFACE_CNT
     * takes the null-endpoint failure path.
     */
    public static final int USB_INTERFACE_BLK = 2;
    public static final int USB_INTERFACE_INT = 3;
    public static final int USB_RECIP_INTERFACE = 0x01;      /* Recipient Interface */
    /**
     * 0x20 | 0x01 = 0x21: direction bit clear (host to device), class request, interface
     * recipient.
     */
    public static final int USB_RT_ACM = UsbConstants.USB_TYPE_CLASS | USB_RECIP_INTERFACE;
    public static final int SET_LINE_CODING = 0x20;         /* Baud rate, parity, data length settings */
    public static final int SET_CONTROL_LINE_STATE = 0x22;  /* Flow control - DSR / DTR settings */

    /* CDC Control command value */
    public static final int CDC_CONTROL_LINE_ON = 3;
    /**
     * 3 sets bits 0 and 1 of the SET_CONTROL_LINE_STATE value, which CDC defines as DTR and RTS; 0
     * clears both.
     */
    public static final int CDC_CONTROL_LINE_OFF = 0;

    /**
     * Constructor
     *
     */
    public UsbSerialDriver(UsbManager usbManager, UsbDevice usbDevice) {
        mUsbManager = usbManager;
        mDevice = usbDevice;
    }

    /**
     * Initialization
     *
     * return TRUE is succeed  FALSE is failed
     */
    public synchronized boolean open() {
        boolean ret = false;

        UsbInterface ui;
        UsbEndpoint endpoint;

        Log.debug("open start.");

        Log.debug("mDevice:"+mDevice);

        /* Open usb device */
        mConnection = mUsbManager.openDevice(mDevice);
        // openDevice returns null when the device is gone or the app lacks permission for it.
        if (mConnection == null) {
            /* Failed to open */
            Log.error("Failed to open USB device");
            return false;
        } else {
            Log.debug("Succeeded in open");
        }

        Log.debug("### device info:" + mDevice.toString());

        // Search the interface
        for (int i = 0; i < mDevice.getInterfaceCount(); i++) {
            // Every endpoint of every interface is visited, and a later match of the same type and
            // direction overwrites an earlier one. For example, with two bulk IN endpoints the
            // last one is kept, and mInterfaceBlk is the interface of the last bulk endpoint seen.
            ui = mDevice.getInterface(i);

            // Search An endpoint
            for (int j = 0; j < ui.getEndpointCount(); j++) {
                endpoint = ui.getEndpoint(j);
                // Control and isochronous endpoints are skipped.
                switch (endpoint.getType()) {
                    case UsbConstants.USB_ENDPOINT_XFER_BULK:
                        mInterfaceBlk = ui;

                        if (endpoint.getDirection() ==
                                UsbConstants.USB_DIR_IN) {
                            mEndpointBlkIn = endpoint;
                        } else {
                            mEndpointBlkOut = endpoint;
                        }
                        break;

                    case UsbConstants.USB_ENDPOINT_XFER_INT:
                        mInterfaceIntr = ui;

                        if (endpoint.getDirection() ==
                                UsbConstants.USB_DIR_IN) {
                            mEndpointIntrIn = endpoint;
                        } else {
                            mEndpointIntrOut = endpoint;
                        }
                        break;

                    default:
                        break;
                }
            }
        }

        Log.debug("### mEndpointIntrIn:"+mEndpointIntrIn);
        Log.debug("### mEndpointIntrOut:"+mEndpointIntrOut);
        Log.debug("### mEndpointBlkIn:"+mEndpointBlkIn);
        Log.debug("### mEndpointBlkOut:"+mEndpointBlkOut);

        // Set the Interface
        if (mInterfaceIntr != null) {
            // force is false, so the claim does not detach a kernel driver bound to the interface.
            // If either claim fails, the connection is closed and open() returns false.
            ret = mConnection.claimInterface(mInterfaceIntr, false);
            if (!ret) {
                Log.error("An error occurred in claimInterface(Intr)");
                mConnection.close();
                mConnection = null;
                return false;
            }
        }
        if (mInterfaceBlk != null) {
            ret = mConnection.claimInterface(mInterfaceBlk, false);
            if (!ret) {
                Log.error("An error occurred in claimInterface(Blk)");
                mConnection.close();
                mConnection = null;
                return false;
            }
        }

        // Also returns true when no matching interface was found; the missing endpoints show up
        // later as failures in write() or read().
        return true;
    }

    /**
     * Release the endpoint
     *
     * return true is normal finish, false is abnormal finish
     */
    public synchronized boolean close() {
        // ret is used only to log release failures; once a connection exists, the method returns
        // true.
        boolean ret = true;

        Log.debug("Start");

        if (mConnection == null) {
            Log.error("mConnection is null");
            return false;
        }
        // Close interface
        if (mInterfaceIntr != null) {
            ret = mConnection.releaseInterface(mInterfaceIntr);
            if (!ret) {
                Log.error("An error occurred in releaseInterface(Intr)");
            }
        }

        if (mInterfaceBlk != null) {
            ret = mConnection.releaseInterface(mInterfaceBlk);
            if (!ret) {
                Log.error("An error occurred in releaseInterface(Blk)");
            }
        }

        // Initialize
        mConnection.close();
        // Nulling every handle returns the object to its pre-open state, so a later open() rescans
        // the device.
        mConnection = null;
        mInterfaceIntr = null;
        mInterfaceBlk = null;
        mEndpointIntrOut = null;
        mEndpointIntrIn = null;
        mEndpointBlkOut = null;
        mEndpointBlkIn = null;
        return true;
    }

    /**
     * Writing
     *
     * return -1: Failed
     */
    public synchronized int write(byte[] buf, int timeout, int endpointType) {
        Log.debug("write:" + dump(buf));

        if (mConnection == null) {  // Not Open
            Log.error("mConnection is null");
            return -1;
        }

        // A negative timeout becomes 0, which bulkTransfer treats as waiting without limit.
        if (timeout < 0) {
            timeout = 0;
            Log.debug("timeout is infinite(" + timeout + ")");

        }

        // Endpoint selection
        UsbEndpoint endpoint = null;
        switch (endpointType) {
            case UsbSerialDriver.USB_INTERFACE_BLK:
                endpoint = mEndpointBlkOut;
                break;
            case UsbSerialDriver.USB_INTERFACE_INT:
                endpoint = mEndpointIntrOut;
                break;
        }

        // Covers both an unknown endpointType and a type whose endpoint the device lacks.
        if (endpoint == null) {
            Log.error("endpoint is null");
            return -1;
        }

        // Writing
        // The result is the byte count sent, or a negative value on failure; the whole buffer goes
        // in one call.
        return mConnection.bulkTransfer(endpoint, buf, buf.length, timeout);
    }


    /**
     * Receive message
     */
    public synchronized byte[] read(int endpointType) throws Exception {
        int timeout;
        byte[] buf;
        int size;

        if (mConnection == null) {  // Not Open
            throw new IOException("mConnection is null");
        }

        UsbEndpoint endpoint = null;
        switch (endpointType) {
            case UsbSerialDriver.USB_INTERFACE_BLK:
                endpoint = mEndpointBlkIn;
                break;
            case UsbSerialDriver.USB_INTERFACE_INT:
                endpoint = mEndpointIntrIn;
                break;
        }

        if (endpoint == null) {
            Log.error("endpoint is null");
            throw new IOException("USB endpoint is invalid");
        }

        // Use a fixed 50 ms when the endpoint reports no polling interval
        timeout = endpoint.getInterval();
        if (timeout == 0) timeout = 50;

        Log.debug("before bulkTransfer timeout="+timeout);
        Log.debug("######## bulkTransfer endpoint.getMaxPacketSize()=" + endpoint.getMaxPacketSize());
        // One call reads at most one max-size packet, so with a 64-byte endpoint, 100 pending
        // bytes take two calls. A read that gets 10 bytes returns a 10-byte copy; a timeout or
        // error (size 0 or negative) returns an empty array, never null, so callers cannot tell
        // these cases apart.
        buf = new byte[endpoint.getMaxPacketSize()];
        size = mConnection.bulkTransfer(endpoint, buf, buf.length, timeout);

        if (size > 0) {
            // copy
            byte[] outBuf = Arrays.copyOfRange(buf, 0, size);
            Log.debug("recv data(len=" + outBuf.length + "):" + dump(outBuf));
            return outBuf;
        } else {
            byte[] zeroBuf = new byte[0];
            Log.debug("recv data(len=" + zeroBuf.length + ")");
            return zeroBuf;
        }
    }

    /**
     * Hex text for logs: {0x0a, (byte) 0xff} gives "0a ff " with a trailing space. The 0xff mask
     * keeps negative bytes in the range 0–255, and null gives an empty string.
     */
    public static String dump(byte[] buf) {
        StringBuilder sb = new StringBuilder();
        if (buf == null) return "";

        for (byte b : buf) {
            sb.append(String.format("%02x ", b & 0xff));
        }

        return sb.toString();
    }


    /**
     * Device control
     *
     * return true: Success  false: Error
     */
    public synchronized boolean setControlCommand(int request, int value, byte[] data) {
        Log.debug("setControlCommand");

        // Check connect
        if (mConnection == null) {
            Log.error("mConnection is null.");
            return false;
        }

        // Null data means a request without a data stage, such as SET_CONTROL_LINE_STATE;
        // SET_LINE_CODING carries its 7-byte structure here.
        int dataLen = 0;
        if (data != null) {
            dataLen = data.length;
        }

        // Control command send (CDC class request to the interface)
        int ret = mConnection.controlTransfer(
                USB_RT_ACM, request, value, 0, data, dataLen, 1000);
        Log.debug("controlTransfer response value="+ret);
        // Index 0 sends each request to interface 0 with a 1000 ms timeout. controlTransfer
        // returns the data-stage length, so 0 from a request with no data counts as success, and
        // only a negative value fails.
        if (ret < 0) {
            // Error
            Log.error("An error occurred in controlTransfer. request = " + request);
            return false;
        }

        // Success
        return true;
    }
}
