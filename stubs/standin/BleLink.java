/*
 * Stand-in transport: attaches a StandInReader to Bluetooth LE under Robolectric. The reader
 * advertises under its name, and each GATT connection to it offers the data service: fc10
 * (server version and configuration, read), fc11 (client configuration, write), fc12 (replies,
 * notify), fc13 (indicate) and fc14 (commands, write). One long-lived thread answers the GATT
 * requests that a peripheral answers later, hands the bytes written to fc14 to the reader and
 * notifies every reply on fc12; a drop request disconnects the central. The reader bonds when
 * asked, and the bond is announced as the system does. Test classes using it need
 * @Config(shadows = {BleLink.Gatt.class, BleLink.Scanner.class}).
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public class BleLink {
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Version 1.0.4; replies by notification, commands by write request; security level 1. */
    private static final byte[] SERVER_CONFIG = {1, 0, 4, 0x01, 0, 0, 1, 0};
    /** The security level the reader announces in its server configuration. */
    public volatile int securityLevel = 1;
    /** Whether the service offers the indication characteristic fc13. */
    public volatile boolean indication = true;
    /** Notifications on fc12 can be enabled only once the reader is bonded. */
    public volatile boolean notificationNeedsBond = false;
    /** Connection attempts are refused with GATT_FAILURE. */
    public volatile boolean refuseConnections = false;
    /** The status a dropped link reports, as a lost link reports its reason. */
    public volatile int dropStatus = BluetoothGatt.GATT_SUCCESS;
    /** Notifications carry at most this many bytes (the default ATT MTU less 3), whatever MTU is agreed. */
    private static final int CHUNK = 20;

    private static volatile BleLink current;

    private final StandInReader reader;
    private final String address;
    private final BluetoothDevice device;
    private int bondState = BluetoothDevice.BOND_NONE;
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final Thread thread;
    private volatile boolean running = true;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notify;
    private volatile BluetoothGattCharacteristic write;

    private BleLink(StandInReader reader, String address) {
        this.reader = reader;
        this.address = address;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        thread = new Thread(this::run, "BleLink");
        thread.setDaemon(true);
    }

    /** The reader at this address advertises under this name and is served until close. */
    public static BleLink attach(StandInReader reader, String address, String name) {
        BleLink link = new BleLink(reader, address);
        current = link;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = link.device;
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_NONE);
        shadowOf(device).setCreatedBond(true);
        // Any central's connect goes to the link attached now, also through a device object that
        // the library kept from an earlier attach.
        shadowOf(device).setGattConnectionInterceptor(g -> {
            BleLink now = current;
            if (now != null) {
                now.tasks.add(() -> now.connected(g));
            }
        });
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        shadowOf(scanner).addScanResult(new ScanResult(device, null, -40, 0L));
        link.thread.start();
        return link;
    }

    public void close() {
        running = false;
        current = null;
        reader.shutdown();
    }

    /** A central connected: the service is offered and the connection reported. */
    private void connected(BluetoothGatt g) {
        if (refuseConnections) {
            pause(50);
            shadowOf(g).getGattCallback().onConnectionStateChange(g, BluetoothGatt.GATT_FAILURE,
                    BluetoothProfile.STATE_DISCONNECTED);
            return;
        }
        if (gatt != null) {
            reader.onLinkDown();
        }
        BluetoothGattService service = new BluetoothGattService(uuid(0xfc00),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic config = characteristic(service, 0xfc10,
                BluetoothGattCharacteristic.PROPERTY_READ);
        byte[] serverConfig = SERVER_CONFIG.clone();
        serverConfig[6] = (byte) securityLevel;
        config.setValue(serverConfig);
        characteristic(service, 0xfc11, BluetoothGattCharacteristic.PROPERTY_WRITE);
        notify = characteristic(service, 0xfc12, BluetoothGattCharacteristic.PROPERTY_NOTIFY
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        if (indication) {
            characteristic(service, 0xfc13, BluetoothGattCharacteristic.PROPERTY_INDICATE);
        }
        write = characteristic(service, 0xfc14, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        gatt = g;
        shadowOf(g).addDiscoverableService(service);
        shadowOf(g).notifyConnection(address);
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, int id, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(id), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(c);
        return c;
    }

    private static UUID uuid(int id) {
        return UUID.fromString(String.format("0000%04x-b8a4-4078-874c-14efbd4b510a", id));
    }

    private void run() {
        while (running) {
            try {
                Runnable task = tasks.poll(2, TimeUnit.MILLISECONDS);
                if (task != null) {
                    task.run();
                }
                if (device.getBondState() != bondState) {
                    bondState = device.getBondState();
                    RuntimeEnvironment.getApplication().sendBroadcast(
                            new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                                    .putExtra(BluetoothDevice.EXTRA_BOND_STATE, bondState));
                }
                if (gatt == null) {
                    continue;
                }
                ShadowBluetoothGatt g = shadowOf(gatt);
                if (!g.isConnected() || g.isClosed()) {
                    gatt = null;
                    reader.onLinkDown();
                } else if (reader.takeDropRequest()) {
                    if (dropStatus == BluetoothGatt.GATT_SUCCESS) {
                        g.notifyDisconnection(address);
                    } else {
                        g.getGattCallback().onConnectionStateChange(gatt, dropStatus, BluetoothProfile.STATE_DISCONNECTED);
                    }
                } else {
                    byte[] out = reader.takeOutput(0);
                    if (out != null && notifying()) {
                        for (int i = 0; i < out.length; i += CHUNK) {
                            byte[] chunk = Arrays.copyOfRange(out, i, Math.min(out.length, i + CHUNK));
                            g.getGattCallback().onCharacteristicChanged(gatt, notify, chunk);
                        }
                    }
                }
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Replies are notified only while the central has notifications on fc12 enabled. */
    private boolean notifying() {
        return Arrays.equals(notify.getDescriptor(CCCD).getValue(),
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    /**
     * The central's BluetoothGatt as the link's peripheral answers it: an MTU request is answered
     * later, as a peripheral does, and what the central writes to fc14 goes to the reader.
     */
    @Implements(BluetoothGatt.class)
    public static class Gatt extends ShadowBluetoothGatt {
        @RealObject
        private BluetoothGatt real;

        @Implementation
        @Override
        protected boolean requestMtu(int mtu) {
            BleLink link = current;
            if (link == null || getGattCallback() == null) {
                return false;
            }
            link.tasks.add(() -> {
                pause(50);
                getGattCallback().onMtuChanged(real, mtu, BluetoothGatt.GATT_SUCCESS);
            });
            return true;
        }

        /** Enabling notification on fc12 is refused while the reader wants a bond it lacks. */
        @Implementation
        @Override
        protected int writeDescriptor(BluetoothGattDescriptor d, byte[] value) {
            BleLink link = current;
            if (link != null && d.getCharacteristic() == link.notify && link.notificationNeedsBond
                    && link.device.getBondState() != BluetoothDevice.BOND_BONDED) {
                link.tasks.add(() -> getGattCallback().onDescriptorWrite(real, d,
                        BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION));
                return BluetoothStatusCodes.SUCCESS;
            }
            return super.writeDescriptor(d, value);
        }

        @Implementation
        @Override
        protected int writeCharacteristic(BluetoothGattCharacteristic c, byte[] value, int writeType) {
            BleLink link = current;
            if (link != null && c == link.write) {
                byte[] bytes = value.clone();
                link.tasks.add(() -> link.reader.onHostBytes(bytes));
            }
            return super.writeCharacteristic(c, value, writeType);
        }
    }

    /** The LE scanner: an empty filter list matches every advertiser, as on a device. */
    @Implements(BluetoothLeScanner.class)
    public static class Scanner extends ShadowBluetoothLeScanner {
        @Implementation
        @Override
        protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
            super.startScan(filters == null || filters.isEmpty() ? null : filters, settings, callback);
        }
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
