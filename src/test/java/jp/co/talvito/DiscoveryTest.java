/*
 * Tests reader discovery over Bluetooth using Robolectric's adapter and broadcast shadows.
 * getBluetoothList gives only the bonded device. During discovery, ACTION_FOUND broadcasts for
 * devices that are not bonded reach onFindDevice, and ACTION_DISCOVERY_FINISHED reaches
 * onDiscoveryFinished. After stopBluetoothDiscovery, a later finished broadcast no longer reaches
 * the callback.
 */
package jp.co.talvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import jp.co.talvito.callback.BluetoothDiscoveryEvent;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    /**
     * getInstance gives a shared suite, so tearDown closes it for the next test.
     */
    private final TecRfidSuite suite = TecRfidSuite.getInstance();
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        suite.close();
    }

    @Test
    public void findsBondedAndDiscoveredReaders() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice bonded = adapter.getRemoteDevice("00:11:22:AA:BB:01");
        BluetoothDevice found = adapter.getRemoteDevice("00:11:22:AA:BB:02");
        shadowOf(adapter).setBondedDevices(Collections.singleton(bonded));
        shadowOf(bonded).setBondState(BluetoothDevice.BOND_BONDED);
        assertEquals(0, suite.open("UF-2200", app));

        ArrayList<String> list = new ArrayList<>();
        // Only the bonded reader is listed.
        assertEquals(0, suite.getBluetoothList(list));
        assertEquals(List.of("00:11:22:AA:BB:01"), list);

        List<String> events = new ArrayList<>();
        assertEquals(0, suite.startBluetoothDiscovery(app, new BluetoothDiscoveryEvent() {
            @Override
            public void onFindDevice(BluetoothDevice dev) {
                events.add(dev.getAddress());
            }

            @Override
            public void onDiscoveryFinished() {
                events.add("finished");
            }
        }));
        // Both devices are announced, but only the one that is not bonded reaches onFindDevice.
        for (BluetoothDevice dev : List.of(bonded, found)) {
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, dev));
        }
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // Broadcasts reach registered receivers only when the main looper runs, so idle() must
        // come before the events are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("00:11:22:AA:BB:02", "finished"), events);

        assertEquals(0, suite.stopBluetoothDiscovery());
        assertFalse(adapter.isDiscovering());
        // This finished broadcast arrives after the stop and adds no event; the count stays at 2.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, events.size());
    }
}
