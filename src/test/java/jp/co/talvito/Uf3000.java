package jp.co.talvito;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import jp.co.talvito.model.TagPack;
import org.robolectric.RuntimeEnvironment;
import standin.BleLink;
import standin.StandInReader;
import standin.UsbLink;

/** Test helper: a UF-3000 stand-in served over BLE or USB, opened and claimed. */
final class Uf3000 {
    static final String MAC = "00:11:22:AA:BB:CC";

    final StandInReader reader = StandInReader.uf3000();
    final TecRfidSuite suite = TecRfidSuite.getInstance();
    final CompletableFuture<Integer> lastEvent = new CompletableFuture<>();
    final Application app = RuntimeEnvironment.getApplication();
    BleLink ble;
    UsbLink usb;

    /** The stand-in advertises over BLE; the app has the Bluetooth permissions and opens "UF-3000". */
    Uf3000 openBle() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        ble = BleLink.attach(reader, MAC, "UF-3000");
        assertEquals(0, suite.open("UF-3000", app));
        return this;
    }

    /** The stand-in is plugged in over USB and "UF-3000" opened. */
    Uf3000 openUsb() {
        usb = UsbLink.attach(reader);
        assertEquals(0, suite.open("UF-3000", app));
        return this;
    }

    /** Claims over the given connection, waits for the connect event and enables the device. */
    Uf3000 claim(String connection) {
        assertEquals(0, suite.claimDevice(connection, lastEvent::complete));
        assertEquals(1, (int) Uf2200.await(lastEvent));
        assertEquals(0, suite.setDeviceEnabled(true));
        return this;
    }

    /** readTags (cmd 1, whole EPC) with the stand-in's tags in the field: the keys it returns. */
    Set<String> readTags() {
        CompletableFuture<HashMap<String, TagPack>> read = new CompletableFuture<>();
        assertEquals(0, suite.readTags(1, null, null, null, 0, 0, 10000, (rc, ext, tags) -> {
            if (rc == 0) {
                read.complete(tags);
            } else {
                read.completeExceptionally(new AssertionError(rc + "/" + ext));
            }
        }));
        return new TreeSet<>(Uf2200.await(read).keySet());
    }

    void close() {
        suite.releaseDevice();
        suite.close();
        if (ble != null) {
            ble.close();
        }
        if (usb != null) {
            usb.close();
        }
    }
}
