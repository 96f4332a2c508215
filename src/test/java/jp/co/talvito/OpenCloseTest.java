/*
 * Tests open and close on the shared suite: an unknown model gives 109, a second open gives 106,
 * and a close with nothing open gives 101. getState is 2 after a successful open and 1 after
 * close.
 */
package jp.co.talvito;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OpenCloseTest {
    @Test
    public void openAndClose() {
        TecRfidSuite suite = TecRfidSuite.getInstance();
        assertEquals(109, suite.open("UF-9999", RuntimeEnvironment.getApplication()));
        assertEquals(0, suite.open("UF-2200", RuntimeEnvironment.getApplication()));
        assertEquals(2, suite.getState());
        assertEquals(106, suite.open("UF-2200", RuntimeEnvironment.getApplication()));
        assertEquals(0, suite.close());
        assertEquals(1, suite.getState());
        assertEquals(101, suite.close());
    }
}
