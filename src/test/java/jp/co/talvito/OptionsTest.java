package jp.co.talvito;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Opened by name only, as an older app does: no context, so no LogLevel option. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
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
        assertEquals(401, suite.setOptions(set));
        assertEquals(502, suite.getResultCodeExtended());
        assertEquals(8000, (int) options().get(TecRfidSuite.OptionPackKeyTimeout));
    }
}
