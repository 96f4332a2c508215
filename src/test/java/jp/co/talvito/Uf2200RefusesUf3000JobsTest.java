/*
 * Checks that a claimed UF-2200 refuses jobs meant for another model: the extended tag read start
 * and stop return 106, and the USB charging, antenna polarization and thermal control getters and
 * setters return 156, each straight from the call.
 */
package jp.co.talvito;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Uf2200RefusesUf3000JobsTest {
    private final Uf2200 uf = new Uf2200();

    @After
    public void tearDown() {
        uf.close();
    }

    @Test
    public void uf3000OnlyJobsAreRefused() {
        TecRfidSuite suite = uf.claim().suite;
        // The callbacks are empty because a refused call is judged only by its return value.
        assertEquals(106, suite.startReadTagsEx(1, null, null, 0, 0, -1, null, tags -> { }, (rc, ext) -> { }));
        assertEquals(106, suite.stopReadTagsEx((rc, ext) -> { }));
        assertEquals(156, suite.getUSBCharging((v, rc, ext) -> { }));
        assertEquals(156, suite.setUSBCharging(1, (rc, ext) -> { }));
        assertEquals(156, suite.getAntennaPolarization((v, rc, ext) -> { }));
        assertEquals(156, suite.setAntennaPolarization(1, (rc, ext) -> { }));
        assertEquals(156, suite.getThermalControl((v, rc, ext) -> { }));
        assertEquals(156, suite.setThermalControl(1, (rc, ext) -> { }));
    }
}
