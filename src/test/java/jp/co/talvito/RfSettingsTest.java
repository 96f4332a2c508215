/*
 * Checks the RF settings of a claimed, enabled reader: power, the Gen2 Q value, session and flag,
 * tag read mode, misreading prevention, frequency and the per-channel RSSI and carrier-sense
 * levels. Each setting is written through result(), which needs a 0 return and then waits for the
 * callback's "resultCode/extended", and read back through get(), which joins the callback's code
 * and value into one string. Calls refused before reaching the reader return their code directly,
 * and the tests pass a null callback there.
 */
package jp.co.talvito;

import static jp.co.talvito.Uf2200.get;
import static jp.co.talvito.Uf2200.result;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RfSettingsTest {
    private final Uf2200 uf = new Uf2200().claim();
    private final TecRfidSuite suite = uf.suite;

    @After
    public void tearDown() {
        uf.close();
    }

    @Test
    public void powerIsSetAndReadBackAndOutOfRangeIsRefused() {
        assertEquals("0/0", result(cb -> suite.setPower(25, cb)));
        assertEquals("0 25", get(f -> suite.getPower((v, rc, ext) -> f.complete(rc + " " + v))));
        // 25 is accepted, while 32 is refused with 153 straight from the call, without any
        // callback.
        assertEquals(153, suite.setPower(32, null));
    }

    @Test
    public void gen2SettingsShareOneRegisterWithoutClobbering() {
        // Q value 7, session 2 and FlagB each read back after all three are written, so setting
        // one keeps the others; FlagB reads back as 2.
        assertEquals("0/0", result(cb -> suite.setQValue(7, cb)));
        assertEquals("0/0", result(cb -> suite.setSessionID(2, cb)));
        assertEquals("0/0", result(cb -> suite.setFlagAB(TecRfidSuite.FlagB, cb)));
        assertEquals("0 7", get(f -> suite.getQValue((v, rc, ext) -> f.complete(rc + " " + v))));
        assertEquals("0 2", get(f -> suite.getSessionID((v, rc, ext) -> f.complete(rc + " " + v))));
        assertEquals("0 2", get(f -> suite.getFlagAB((v, rc, ext) -> f.complete(rc + " " + v))));
    }

    @Test
    public void tagReadModeNeedsTheModelCheck() {
        // Before enableModelCheckProperty the call is refused at once with 106, and the extended
        // code 4 is kept for getResultCodeExtended.
        assertEquals(106, suite.setTagReadMode(2, 3, null));
        assertEquals(4, suite.getResultCodeExtended());
        assertEquals("0/0", result(suite::enableModelCheckProperty));
        assertEquals("0/0", result(cb -> suite.setTagReadMode(2, 3, cb)));
        assertEquals("0 2 3", get(f -> suite.getTagReadMode((s, m, rc, ext) -> f.complete(rc + " " + s + " " + m))));
        // A refused PP1 write ends the set with 301/49 through the callback.
        uf.reader.refusedWrite = "PP1";
        assertEquals("301/49", result(cb -> suite.setTagReadMode(1, 2, cb)));
        // A refused PCW write fails that call alone; the next call reports its own result.
        uf.reader.refusedWrite = "PCW";
        assertEquals("301/49", result(cb -> suite.setTagReadMode(1, 2, cb)));
        uf.reader.refusedWrite = null;
        // With no write refused the same call succeeds, so neither earlier failure carries over.
        assertEquals("0/0", result(cb -> suite.setTagReadMode(1, 2, cb)));
    }

    @Test
    public void misreadingPreventionIsSetAndReadBack() {
        // Misreading prevention is refused with 156 until the model check has run.
        assertEquals(156, suite.setMisreadingPreventionSettings(13, null));
        assertEquals("0/0", result(suite::enableModelCheckProperty));
        assertEquals("0/0", result(cb -> suite.setMisreadingPreventionSettings(13, cb)));
        assertEquals("0 13", get(f -> suite.getMisreadingPreventionSettings((v, rc, ext) -> f.complete(rc + " " + v))));
        // An id refused while the call before it is still at the reader leaves that call alone.
        CompletableFuture<String> set = new CompletableFuture<>();
        assertEquals(0, suite.setMisreadingPreventionSettings(14, (rc, ext) -> set.complete(rc + "/" + ext)));
        // -1 is refused with 153 at once while the call for 14 is still pending, and that pending
        // call still ends 0/0 with 14 stored.
        assertEquals(153, suite.setMisreadingPreventionSettings(-1, null));
        assertEquals("0/0", Uf2200.await(set));
        assertEquals("0 14", get(f -> suite.getMisreadingPreventionSettings((v, rc, ext) -> f.complete(rc + " " + v))));
    }

    @Test
    public void frequencyIsOneChannelOrAnAutoList() {
        assertEquals("0/0", result(cb -> suite.setFrequency(5, null, cb)));
        // A single channel reads back with a null list.
        assertEquals("0 5 null", get(f -> suite.getFrequency((ch, list, rc, ext) -> f.complete(rc + " " + ch + " " + list))));
        ArrayList<Integer> list = new ArrayList<>(Arrays.asList(1, 3, 14, 2, 7, 18));
        // In auto mode getFrequency reports channel 1001 and the list exactly as given, order
        // kept: 1, 3, 14, 2, 7, 18.
        assertEquals("0/0", result(cb -> suite.setFrequency(TecRfidSuite.FrequencyChannelTypeAuto, list, cb)));
        assertEquals("0 1001 " + list, get(f -> suite.getFrequency((ch, l, rc, ext) -> f.complete(rc + " " + ch + " " + l))));
    }

    @Test
    public void rssiAndCarrierSenseReportTheReadersLevels() {
        // Index i of the reader's arrays maps to the channel keys in order, index 0 to Ch05, 1 to
        // Ch11 and 12 to Ch32, so Ch32 reads 0x40 + 12 = 0x4C and its carrier sense 0x300 + 12 =
        // 0x30C.
        for (int i = 0; i < 13; i++) {
            uf.reader.channelRssi[i] = 0x40 + i;
            uf.reader.carrierSense[i] = 0x300 + i;
        }
        HashMap<String, Integer> rssi = get(f -> suite.getRssi((m, rc, ext) -> f.complete(m)));
        assertEquals(13, rssi.size());
        assertEquals(0x40, (int) rssi.get(TecRfidSuite.RssiPackKeyCh05));
        assertEquals(0x4C, (int) rssi.get(TecRfidSuite.RssiPackKeyCh32));
        HashMap<String, Integer> cs = get(f -> suite.getCarrierSenseLevel((m, rc, ext) -> f.complete(m)));
        assertEquals(0x301, (int) cs.get(TecRfidSuite.RssiPackKeyCh11));
        assertEquals(0x30C, (int) cs.get(TecRfidSuite.RssiPackKeyCh32));
    }
}
