/*
 * Checks the suite's model-check decisions, the battery reports and the energy-saving and
 * wave-strength settings on a claimed reader. decisions() joins the scanner, tag-read-mode and
 * truncate availability flags into one string. enableModelCheckProperty is called again after each
 * change to the reader's firmware, model or region before the flags are checked.
 */
package jp.co.talvito;

import static jp.co.talvito.Uf2200.get;
import static jp.co.talvito.Uf2200.result;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatusTest {
    private final Uf2200 uf = new Uf2200().claim();
    private final TecRfidSuite suite = uf.suite;

    @After
    public void tearDown() {
        uf.close();
    }

    private String decisions() {
        return suite.getIsAvailableScanner() + " " + suite.getIsAvailableTagReadMode() + " " + suite.getIsAvailableTruncate();
    }

    @Test
    public void modelCheckDecidesFromModelRegionAndVersion() {
        // Before any model check all three flags are 0.
        assertEquals("0 0 0", decisions());
        uf.reader.firmware = "#00C";
        assertEquals("0/0", result(suite::enableModelCheckProperty));
        assertEquals("1 1 1", decisions());
        // Model "UF-2200-HxB" in region "JP4" turns all three flags to 2; firmware "#00B"
        // afterwards lowers only the truncate flag to 1.
        uf.reader.model = "UF-2200-HxB";
        uf.reader.region = "JP4";
        assertEquals("0/0", result(suite::enableModelCheckProperty));
        assertEquals("2 2 2", decisions());
        uf.reader.firmware = "#00B";
        assertEquals("0/0", result(suite::enableModelCheckProperty));
        assertEquals("2 2 1", decisions());
    }

    @Test
    public void batteryLevelAndExtendedData() {
        uf.reader.batteryLevel = 55;
        assertEquals("0 55", get(f -> suite.getBatteryLevel((v, rc, ext) -> f.complete(rc + " " + v))));
        // The extended battery data reports the same level 55 and 0 as its second value.
        assertEquals("0 55 0", get(f -> suite.getBatteryExtendedData((v, c, rc, ext) -> f.complete(rc + " " + v + " " + c))));
    }

    @Test
    public void energySavingWaveStageAndSave() {
        assertEquals("0/0", result(cb -> suite.setSavingEnergy(TecRfidSuite.ENG_SAV, cb)));
        assertEquals("0 1", get(f -> suite.getSavingEnergy((v, rc, ext) -> f.complete(rc + " " + v))));
        uf.reader.memory.put("SW0", 0x3L);
        // Stage 256 sets 0x20 in SW0 and keeps the 0x3 already there, giving 0x23.
        assertEquals("0/0", result(cb -> suite.setWaveStrengthStage(TecRfidSuite.WaveStrengthStage256, cb)));
        assertEquals(0x23L, (long) uf.reader.memory.get("SW0"));
        assertEquals("0/0", result(suite::saveMemory));
    }
}
