/*
 * Checks the suite's report settings on a reader holding one tag: the AGC supplement that puts an
 * RSSI into each read, the extended-EPC switches read back and carried in TagEX data, how firmware
 * "#00E" handles them, and the duplicate-check and double-read settings. readOne() runs an ID read
 * and asserts exactly one tag, while extendedEpc() packs getReportExtendedEPC's answer as the
 * result code, a space and the three switches. Tests claim the device themselves so one can change
 * the firmware first.
 */
package jp.co.talvito;

import static jp.co.talvito.Uf2200.get;
import static jp.co.talvito.Uf2200.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import jp.co.talvito.model.TagEX;
import jp.co.talvito.model.TagPack;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class ReportSettingsTest {
    private final Uf2200 uf = new Uf2200();
    private final TecRfidSuite suite = uf.suite;
    /**
     * The tag's rssi, antenna and phase fields are set per test and show up in a read once the
     * matching report setting is on.
     */
    private final StandInReader.Tag tag = uf.reader.addTag("E28011700000020F1A2B3C4D", "", "");

    @After
    public void tearDown() {
        uf.close();
    }

    private TagPack readOne() {
        HashMap<String, TagPack> tags = get(f -> suite.readTags(TecRfidSuite.RFID_RT_ID, null, null, null, 0, 0, 10000,
                (rc, ext, list) -> f.complete(list)));
        assertEquals(1, tags.size());
        return tags.values().iterator().next();
    }

    private String extendedEpc() {
        return get(f -> suite.getReportExtendedEPC((p, r, a, rc, ext) -> f.complete(rc + " " + p + r + a)));
    }

    @Test
    public void reportSupplimentAddsTheRssiToARead() {
        uf.claim();
        tag.rssi = 0x47;
        // Without a supplement the read's RSSI is 0 even though the tag has 0x47; the AGC
        // supplement brings it in and ReportSuppleTypeNone takes it out again.
        assertEquals(0, readOne().getTagRSSI());
        assertEquals("0/0", result(cb -> suite.setReportSuppliment(TecRfidSuite.ReportSuppleTypeAgc, cb)));
        assertEquals(0x47, readOne().getTagRSSI());
        // With a null callback only the returned 0 is checked; the read that follows already sees
        // the change.
        assertEquals(0, suite.setReportSuppliment(TecRfidSuite.ReportSuppleTypeNone, null));
        assertEquals(0, readOne().getTagRSSI());
    }

    @Test
    public void extendedEpcIsReadBackAndCarriedInTheTagsExtendedData() {
        uf.claim();
        tag.rssi = 0x48;
        tag.antenna = 2;
        tag.phase = 0x21;
        // Before any extended-EPC switch is set a read carries no TagEX list at all.
        assertNull(readOne().getTagEXData());
        assertEquals("0/0", result(cb -> suite.setReportExtendedEPC(1, 1, 1, cb)));
        assertEquals("0 111", extendedEpc());
        // The switches read back in the order set, so (1, 1, 1) gives "111", and the TagEX holds
        // RSSI 0x48 = 72, antenna 2 and phase 0x21 = 33.
        TagEX ex = readOne().getTagEXData().get(0);
        assertEquals("72 2 33", ex.getTagRSSI() + " " + ex.getTagAntenna() + " " + ex.getTagPhase());
        assertEquals("0/0", result(cb -> suite.setReportExtendedEPC(0, 0, 1, cb)));
        // With only the third switch on, RSSI and phase come back 0 while antenna 2 is still
        // reported.
        assertEquals("0 001", extendedEpc());
        ex = readOne().getTagEXData().get(0);
        assertEquals("0 2 0", ex.getTagRSSI() + " " + ex.getTagAntenna() + " " + ex.getTagPhase());
    }

    @Test
    public void oldFirmwareRefusesPhaseAndKeepsTheRssiSwitchInSw0() {
        // On firmware "#00E" the first switch is refused through the callback with 156, while the
        // second alone is taken and lands in the reader's SW0 memory as 2.
        uf.reader.firmware = "#00E";
        uf.claim();
        assertEquals("156/0", result(cb -> suite.setReportExtendedEPC(1, 0, 0, cb)));
        assertEquals("0/0", result(cb -> suite.setReportExtendedEPC(0, 1, 0, cb)));
        assertEquals(2L, (long) uf.reader.memory.get("SW0"));
        assertEquals("0 010", extendedEpc());
        // Clearing SW0 directly on the reader turns the read-back into "000", so
        // getReportExtendedEPC takes the switches from SW0 rather than from a value the suite
        // kept.
        uf.reader.memory.put("SW0", 0L);
        assertEquals("0 000", extendedEpc());
        uf.reader.refusedWrite = "SW0";
        // When the reader refuses the SW0 write the call ends 301/49 and the read-back stays
        // "000".
        assertEquals("301/49", result(cb -> suite.setReportExtendedEPC(0, 1, 0, cb)));
        assertEquals("0 000", extendedEpc());
    }

    @Test
    public void duplicateCheckAndDoubleReadAreSetAndReadBack() {
        uf.claim();
        assertEquals("0/0", result(cb -> suite.setAntennaDuplicateCheck(1, cb)));
        assertEquals("0 1", get(f -> suite.getAntennaDuplicateCheck((v, rc, ext) -> f.complete(rc + " " + v))));
        assertEquals("0/0", result(cb -> suite.setDoubleReadMode(TecRfidSuite.DoubleReadModeEnable, cb)));
        assertEquals("0 1", get(f -> suite.getDoubleReadMode((v, rc, ext) -> f.complete(rc + " " + v))));
        // Setting double read leaves the duplicate check set before it at 1, so the two settings
        // do not overwrite each other.
        assertEquals("0 1", get(f -> suite.getAntennaDuplicateCheck((v, rc, ext) -> f.complete(rc + " " + v))));
    }

    @Test
    public void doubleReadAndDuplicateCheckStartedBackToBackBothStand() {
        uf.claim();
        CompletableFuture<String> doubleRead = new CompletableFuture<>();
        // The double-read call is still unanswered when the duplicate-check call starts; each must
        // end 0/0 and both values must read back as 1.
        assertEquals(0, suite.setDoubleReadMode(TecRfidSuite.DoubleReadModeEnable, (rc, ext) -> doubleRead.complete(rc + "/" + ext)));
        assertEquals("0/0", result(cb -> suite.setAntennaDuplicateCheck(1, cb)));
        assertEquals("0/0", Uf2200.await(doubleRead));
        assertEquals("0 1", get(f -> suite.getDoubleReadMode((v, rc, ext) -> f.complete(rc + " " + v))));
        assertEquals("0 1", get(f -> suite.getAntennaDuplicateCheck((v, rc, ext) -> f.complete(rc + " " + v))));
    }
}
