package jp.co.talvito;

import static jp.co.talvito.Uf2200.get;
import static jp.co.talvito.Uf2200.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Select filters on a UF-2200, written register by register. */
@RunWith(RobolectricTestRunner.class)
public class SelectFilterTest {
    private final Uf2200 uf = new Uf2200().claim();
    private final TecRfidSuite suite = uf.suite;

    @After
    public void tearDown() {
        uf.close();
    }

    /** "rc filter offset size condition"; a filter that is off reads as "0  0 0 0". */
    private String info(int indexer) {
        return get(f -> suite.getFilterInfo(indexer, (filter, offset, size, condition, rc, ext) ->
                f.complete(rc + " " + filter + " " + offset + " " + size + " " + condition)));
    }

    @Test
    public void singleFilterIsEnabledAndDisabled() {
        assertEquals("0  0 0 0", info(0));
        assertEquals("0/0", result(cb -> suite.selectTagEnable("E280", 32, 16, cb)));
        assertEquals("0 E280 32 16 0", info(0));
        assertEquals("0/0", result(suite::selectTagDisable));
        assertEquals("0  0 0 0", info(0));
    }

    @Test
    public void multipleFiltersAreKeptApartAndDisabledOneByOneOrAll() {
        assertEquals("0/0", result(cb -> suite.selectMultipleTagEnable(0, "3000", 16, 12, 0, cb)));
        assertEquals("0/0", result(cb -> suite.selectMultipleTagEnable(1, "0123456789", 32, 40, 2, cb)));
        assertEquals("0/0", result(cb -> suite.selectMultipleTagEnable(2, "AB", 0, 8, 0, cb)));
        assertEquals("0 3000 16 12 0", info(0));
        assertEquals("0 0123456789 32 40 2", info(1));
        assertEquals("0 AB 0 8 0", info(2));
        assertEquals("0/0", result(cb -> suite.selectMultipleTagDisable(1, cb)));
        assertEquals("0  0 0 0", info(1));
        assertEquals("0 AB 0 8 0", info(2));
        assertEquals("0/0", result(suite::selectMultipleTagAllDisable));
        assertEquals("0  0 0 0", info(0));
        assertEquals("0  0 0 0", info(2));
        assertEquals(153, suite.selectMultipleTagEnable(1, "01", 0, 9, 0, null));
    }

    @Test
    public void aFilterSetElsewhereAtAnUnalignedOffsetIsReadBack() {
        // Filter 1 as another tool leaves it: no T offset, so the data sits at bit 36 (P21 bit 4).
        synchronized (uf.reader) {
            uf.reader.registers.put("PI1", 0x40000000);
            uf.reader.registers.put("S11", (36 << 8) | 28);
            uf.reader.registers.put("P21", 0x01234567);
        }
        assertEquals("0 12345670 36 28 0", info(0));
        // Spanning a second register whose top bit is set, the read must leave the link working.
        synchronized (uf.reader) {
            uf.reader.registers.put("S11", (36 << 8) | 60);
            uf.reader.registers.put("P22", 0x89ABCDEF);
        }
        assertTrue(info(0).endsWith(" 36 60 0"));
        // An aligned filter read next is not shifted.
        assertEquals("0/0", result(cb -> suite.selectMultipleTagEnable(1, "0123456789", 32, 40, 2, cb)));
        assertEquals("0 0123456789 32 40 2", info(1));
    }
}
