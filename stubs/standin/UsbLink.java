/*
 * Stand-in transport: attaches a StandInReader to USB under Robolectric. The reader is plugged in
 * as a device (VID 0x08A6, PID 0x0064) with one interface holding a bulk IN and a bulk OUT
 * endpoint, with permission granted. Robolectric's own UsbDeviceConnection shadow ignores the
 * direction of a bulk transfer, so the Connection shadow here hands OUT transfers to the link and
 * answers IN transfers with the reader's replies. One long-lived thread feeds the reader and
 * queues every reply; a drop request unplugs the reader, which then stays off the bus. Test
 * classes using it need @Config(shadows = UsbLink.Connection.class).
 */
package standin;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

public class UsbLink {
    private static final int PACKET = 64;

    private static volatile UsbLink current;

    private final StandInReader reader;
    private final UsbDevice device;
    /** What happens on the bus, in order: bytes written by the host, interfaces released. */
    private final BlockingQueue<Runnable> events = new LinkedBlockingQueue<>();
    private final ByteArrayOutputStream toHost = new ByteArrayOutputStream();
    private final Thread thread;
    private volatile boolean running = true;
    private volatile boolean plugged = true;
    private volatile boolean claimed = false;

    private UsbLink(StandInReader reader) {
        this.reader = reader;
        UsbEndpoint in = endpoint(UsbConstants.USB_DIR_IN | 1);
        UsbEndpoint out = endpoint(2);
        UsbInterface intf = mock(UsbInterface.class);
        when(intf.getEndpointCount()).thenReturn(2);
        when(intf.getEndpoint(0)).thenReturn(in);
        when(intf.getEndpoint(1)).thenReturn(out);
        device = mock(UsbDevice.class);
        when(device.getDeviceName()).thenReturn("/dev/bus/usb/001/002");
        when(device.getVendorId()).thenReturn(0x08A6);
        when(device.getProductId()).thenReturn(0x0064);
        when(device.getInterfaceCount()).thenReturn(1);
        when(device.getInterface(0)).thenReturn(intf);
        thread = new Thread(this::run, "UsbLink");
        thread.setDaemon(true);
    }

    private static UsbEndpoint endpoint(int address) {
        UsbEndpoint e = mock(UsbEndpoint.class);
        when(e.getAddress()).thenReturn(address);
        when(e.getDirection()).thenReturn(address & UsbConstants.USB_DIR_IN);
        when(e.getType()).thenReturn(UsbConstants.USB_ENDPOINT_XFER_BULK);
        when(e.getMaxPacketSize()).thenReturn(PACKET);
        return e;
    }

    /** Plugs the reader in, permission granted, and serves it until close. */
    public static UsbLink attach(StandInReader reader) {
        UsbLink link = new UsbLink(reader);
        current = link;
        shadowOf(usbManager()).addOrUpdateUsbDevice(link.device, true);
        link.thread.start();
        return link;
    }

    public void close() {
        running = false;
        current = null;
        reader.shutdown();
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    private void run() {
        while (running) {
            try {
                Runnable event = events.poll(2, TimeUnit.MILLISECONDS);
                if (event != null) {
                    event.run();
                }
                if (plugged && reader.takeDropRequest()) {
                    unplug();
                }
                byte[] out = reader.takeOutput(0);
                if (out != null && claimed) {
                    synchronized (toHost) {
                        toHost.write(out, 0, out.length);
                        toHost.notifyAll();
                    }
                }
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The reader is switched off: it leaves the bus and every transfer fails. */
    private void unplug() {
        plugged = false;
        claimed = false;
        down();
        shadowOf(usbManager()).removeUsbDevice(device);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    private void down() {
        synchronized (toHost) {
            toHost.reset();
        }
        reader.onLinkDown();
    }

    private int transfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) throws InterruptedException {
        if (!plugged || !claimed) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            byte[] bytes = Arrays.copyOfRange(buffer, offset, offset + length);
            events.add(() -> reader.onHostBytes(bytes));
            return length;
        }
        synchronized (toHost) {
            long end = System.currentTimeMillis() + (timeout > 0 ? timeout : Long.MAX_VALUE / 2);
            while (toHost.size() == 0 && plugged && System.currentTimeMillis() < end) {
                toHost.wait(Math.max(1, end - System.currentTimeMillis()));
            }
            byte[] all = toHost.toByteArray();
            if (all.length == 0) {
                return -1;
            }
            int n = Math.min(length, all.length);
            System.arraycopy(all, 0, buffer, offset, n);
            toHost.reset();
            toHost.write(all, n, all.length - n);
            return n;
        }
    }

    /** A connection to the plugged-in reader: bulk transfers go to and come from the link. */
    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        @Implementation
        @Override
        protected boolean claimInterface(UsbInterface intf, boolean force) {
            UsbLink link = current;
            if (link == null || !link.plugged) {
                return false;
            }
            link.claimed = true;
            return super.claimInterface(intf, force);
        }

        @Implementation
        @Override
        protected boolean releaseInterface(UsbInterface intf) {
            UsbLink link = current;
            if (link != null && link.claimed) {
                link.claimed = false;
                link.events.add(link::down);
            }
            return super.releaseInterface(intf);
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            UsbLink link = current;
            try {
                return link == null ? -1 : link.transfer(endpoint, buffer, offset, length, timeout);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return -1;
            }
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }
    }
}
