/*
 * Tests the SDK options: setting and reading back values, refusing a whole set when any value is
 * out of range, and writing the log file to TEC/Log at the chosen level.
 */
package jp.co.talvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SDK options. The first two open by name only, as an older app does: no context, so no LogLevel option. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
    /**
     * A shared instance, so tearDown must close it; otherwise the next test's open would give 106.
     */
    private final TecRfidSuite suite = TecRfidSuite.getInstance();

    @After
    public void tearDown() {
        suite.close();
    }

    private HashMap<String, Integer> options() {
        HashMap<String, Integer> options = new HashMap<>();
        assertEquals(0, suite.getOptions(options));
        return options;
    }

    @Test
    public void optionsAreSetAndReadBack() {
        assertEquals(0, suite.open("UF-2200"));
        // The timeout option defaults to 8000.
        assertEquals(8000, (int) options().get(TecRfidSuite.OptionPackKeyTimeout));
        HashMap<String, Integer> set = new HashMap<>();
        set.put(TecRfidSuite.OptionPackKeyTimeout, 12000);
        set.put(TecRfidSuite.OptionPackKeyMultiFilterEnsure, 96);
        assertEquals(0, suite.setOptions(set));
        assertEquals(12000, (int) options().get(TecRfidSuite.OptionPackKeyTimeout));
        assertEquals(96, (int) options().get(TecRfidSuite.OptionPackKeyMultiFilterEnsure));
    }

    @Test
    public void aValueOutOfRangeStoresNothing() {
        assertEquals(0, suite.open("UF-2200"));
        HashMap<String, Integer> set = new HashMap<>();
        set.put(TecRfidSuite.OptionPackKeyTimeout, 12000);
        set.put(TecRfidSuite.OptionPackKeyMultiFilterEnsure, 100);
        // 100 is out of range for MultiFilterEnsure (96 is accepted), so the call gives 401 with
        // extended code 502.
        assertEquals(401, suite.setOptions(set));
        assertEquals(502, suite.getResultCodeExtended());
        // The timeout in the same map was not stored either.
        assertEquals(8000, (int) options().get(TecRfidSuite.OptionPackKeyTimeout));
    }

    @Test
    public void logOutputGoesToTheLogFileAtItsLevel() throws Exception {
        assertEquals(0, suite.open("UF-2200", RuntimeEnvironment.getApplication()));
        HashMap<String, Integer> set = new HashMap<>();
        set.put(TecRfidSuite.OptionPackKeyLogOutput, 1);
        assertEquals(0, suite.setOptions(set));
        // getOptions is called while the level is still INFO, so its end line is logged.
        options();
        set.put(TecRfidSuite.OptionPackKeyLogLevel, TecRfidSuite.LOG_LEVEL_ERROR);
        assertEquals(0, suite.setOptions(set));
        options();
        // Enabling a device that was never claimed gives 103 and logs an error line.
        assertEquals(103, suite.setDeviceEnabled(true));
        File log = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "TEC/Log/TecRfidSuite.log");
        String text = Files.readString(log.toPath());
        // info lines only while the level was INFO; the error of setDeviceEnabled after it
        assertEquals(1, text.split("I \\[[^]]*] jp.co.talvito.TecRfidSuite.getOptions: End", -1).length - 1);
        assertTrue(text.contains(" E [") && text.contains("] jp.co.talvito.RfidProperty.setDeviceEnabled: "));
    }
}
