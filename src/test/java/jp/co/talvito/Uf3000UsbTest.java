package jp.co.talvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import jp.co.talvito.model.TagPack;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import standin.UsbLink;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbLink.Connection.class)
public class Uf3000UsbTest {
    private static final String EPC = "E28011606000020D6B5C1A21";
    private final Uf3000 uf = new Uf3000();
    private final TecRfidSuite suite = uf.suite;

    @After
    public void tearDown() {
        uf.close();
    }

    @Test
    public void claimOverUsbConnectsAndReleases() {
        uf.openUsb().claim("USB");
        assertEquals(TecRfidSuite.CommunicationMode.COMMUNICATION_MODE_USB.getInt(), suite.getCommunicationMode());
        assertEquals(0, suite.releaseDevice());
        assertFalse(suite.isClaimed());
        assertFalse(suite.isDeviceEnabled());
    }

    @Test
    public void multipleFiltersAreWrittenInOneBatchOnNewFirmware() {
        uf.openUsb().claim("USB");
        // Cleared after the claim, so only the commands sent for the filter are counted.
        uf.reader.received.clear();
        assertEquals("0/0", Uf2200.result(cb -> suite.selectMultipleTagEnable(1, "0123456789", 32, 40, 2, cb)));
        // getFilterInfo reads filter 1 back as "rc filter offset size condition".
        assertEquals("0 0123456789 32 40 2", Uf2200.get(f -> suite.getFilterInfo(1, (filter, offset, size, condition, rc, ext) ->
                f.complete(rc + " " + filter + " " + offset + " " + size + " " + condition))));
        assertTrue(uf.reader.received.stream().anyMatch(c -> c.startsWith("R+")));
        // Exactly one write command in total: the whole filter goes out in one write, not one per
        // register.
        assertEquals(1, uf.reader.received.stream().filter(c -> c.startsWith("W+") || c.startsWith("CW")).count());
    }

    @Test
    public void readTagsOverUsbReturnsTheTagsInTheField() {
        uf.reader.addTag(EPC, "", "");
        uf.openUsb().claim("USB");
        // readTags gives its keys in lower case, so the EPC is lower-cased for the comparison.
        assertEquals(Set.of(EPC.toLowerCase()), uf.readTags());
    }

    @Test
    public void readerDrivenReadDeliversTagsUntilStopped() {
        uf.reader.addTag(EPC, "", "");
        uf.openUsb().claim("USB");
        CompletableFuture<HashMap<String, TagPack>> event = new CompletableFuture<>();
        // Data events are turned on before the reader-driven read starts.
        assertEquals(0, suite.setDataEventEnabled(true));
        // The error callback fails the future, so an error surfaces at once as the await's
        // AssertionError instead of a 20-second timeout.
        assertEquals(0, suite.startReadTagsEx(1, null, null, 0, 0, -1, null, event::complete,
                (rc, ext) -> event.completeExceptionally(new AssertionError(rc + "/" + ext))));
        // Here the event's map is keyed by the EPC as added, in upper case, unlike readTags; its
        // TagPack carries PC "3000".
        assertEquals("3000", Uf2200.await(event).get(EPC).getTagPC());
        CompletableFuture<Integer> stop = new CompletableFuture<>();
        // Stop answers through its own callback; once it reports 0, continuous read mode is off.
        assertEquals(0, suite.stopReadTagsEx((rc, ext) -> stop.complete(rc)));
        assertEquals(0, (int) Uf2200.await(stop));
        assertFalse(suite.isContinuousReadModeEx());
    }

    @Test
    public void rssiExReportsNineteenChannels() {
        // Index 18 is the last of the 19 channels and is expected back under the key "RssiCh38".
        uf.reader.channelRssi[18] = 0x41;
        uf.openUsb().claim("USB");
        CompletableFuture<HashMap<String, Integer>> rssi = new CompletableFuture<>();
        // A nonzero rc completes the future with null, so the size check fails instead of waiting
        // out the timeout.
        assertEquals(0, suite.getRssiEx((levels, rc, ext) -> rssi.complete(rc == 0 ? levels : null)));
        HashMap<String, Integer> levels = Uf2200.await(rssi);
        assertEquals(19, levels.size());
        assertEquals(0x41, (int) levels.get("RssiCh38"));
    }

    @Test
    public void usbChargingIsSetAndReadBack() {
        uf.openUsb().claim("USB");
        CompletableFuture<Integer> set = new CompletableFuture<>();
        assertEquals(0, suite.setUSBCharging(1, (rc, ext) -> set.complete(rc)));
        assertEquals(0, (int) Uf2200.await(set));
        CompletableFuture<String> get = new CompletableFuture<>();
        assertEquals(0, suite.getUSBCharging((v, rc, ext) -> get.complete(rc + " " + v)));
        assertEquals("0 1", Uf2200.await(get));
    }

    @Test
    public void antennaPolarizationIsSetAndReadBack() {
        uf.openUsb().claim("USB");
        CompletableFuture<Integer> set = new CompletableFuture<>();
        assertEquals(0, suite.setAntennaPolarization(2, (rc, ext) -> set.complete(rc)));
        assertEquals(0, (int) Uf2200.await(set));
        CompletableFuture<String> get = new CompletableFuture<>();
        assertEquals(0, suite.getAntennaPolarization((v, rc, ext) -> get.complete(rc + " " + v)));
        assertEquals("0 2", Uf2200.await(get));
    }

    @Test
    public void thermalControlIsSetAndReadBack() {
        uf.reader.memory.put("SW0", 0x22L);
        uf.openUsb().claim("USB");
        CompletableFuture<Integer> set = new CompletableFuture<>();
        assertEquals(0, suite.setThermalControl(1, (rc, ext) -> set.complete(rc)));
        assertEquals(0, (int) Uf2200.await(set));
        CompletableFuture<String> get = new CompletableFuture<>();
        assertEquals(0, suite.getThermalControl((v, rc, ext) -> get.complete(rc + " " + v)));
        assertEquals("0 1", Uf2200.await(get));
    }

    @Test
    public void thermalControlOffKeepsBit31ThroughTheNextSw0Setter() {
        uf.openUsb().claim("USB");
        assertEquals("0/0", Uf2200.result(cb -> suite.setThermalControl(TecRfidSuite.ThermalControlOFF, cb)));
        assertEquals("0/0", Uf2200.result(cb -> suite.setWaveStrengthStage(TecRfidSuite.WaveStrengthStage256, cb)));
        // Both setters write SW0. Bit 31 (0x80000000), left set by thermal control off, survives
        // the wave-strength write, and the remaining bits read 0x20.
        assertEquals(0x80000020L, (long) uf.reader.memory.get("SW0"));
    }

    @Test
    public void readerDrivenReadWithAFilterDeliversOnlyTheMatchingTag() {
        String matching = "3034257BF400B0C100000451";
        uf.reader.addTag(matching, "", "");
        uf.reader.addTag(EPC, "", "");
        uf.openUsb().claim("USB");
        CompletableFuture<HashMap<String, TagPack>> event = new CompletableFuture<>();
        assertEquals(0, suite.setDataEventEnabled(true));
        // Filter "3034" with mask "FFFF" at offset 0: only the tag whose EPC begins with 3034
        // matches, and the E280 tag is left out.
        assertEquals(0, suite.startReadTagsEx(1, "3034", "FFFF", 0, 0, -1, null, event::complete,
                (rc, ext) -> event.completeExceptionally(new AssertionError(rc + "/" + ext))));
        assertEquals(Set.of(matching), Uf2200.await(event).keySet());
    }
}
