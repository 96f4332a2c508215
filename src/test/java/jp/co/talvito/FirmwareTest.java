/*
 * Tests the firmware-file checks and the update job against a Motorola S-record image that
 * writeFirmware builds in TEC/SDK. The image's version string, 52 ASCII bytes at 0x100, is what
 * getFWFileVersion reads back. A bad checksum, a non-hex digit or a trailing blank line makes
 * getFWFileVersion give 153. A full update must change the reader's MV reply, reconnect once,
 * report progress twice, and restore the earlier power setting from a backup written under
 * TEC/LowLevelConfigration. Images for another model are refused with 153, with extended code 3 or
 * 0.
 */
package jp.co.talvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import jp.co.talvito.callback.FWUpdateResultCallbackHandler;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {
    private static final String NEW_VERSION = "UF2200HW01   UF-2200             JP1  #00G2025/06/30";
    private final Uf2200 uf = new Uf2200();

    @After
    public void tearDown() {
        uf.close();
    }

    /** A Motorola S-record image of 0x140 bytes with the version at 0x100, CRLF line ends. */
    private static String writeFirmware(String name, String version) throws Exception {
        // Byte i holds the low byte of i, so each record's data varies.
        byte[] image = new byte[0x140];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) i;
        }
        // Copies exactly 52 bytes, so the version string must have at least that many characters.
        System.arraycopy(version.getBytes(StandardCharsets.US_ASCII), 0, image, 0x100, 52);
        StringBuilder sb = new StringBuilder(record("S0", 0, new byte[]{'h', 'd', 'r'}));
        // 0x140 bytes in 32-byte S1 records make 10 records, for addresses 0x000 through 0x120.
        for (int addr = 0; addr < image.length; addr += 32) {
            sb.append(record("S1", addr, java.util.Arrays.copyOfRange(image, addr, addr + 32)));
        }
        // The S9 record has a count of 3, address 0 and no data. Its checksum is ~3 & 0xFF = 0xFC,
        // which gives the line "S9030000FC" that fileVersionComesFromTheImage corrupts.
        sb.append(record("S9", 0, new byte[0]));
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "TEC/SDK");
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), sb.toString().getBytes(StandardCharsets.US_ASCII));
        return name;
    }

    private static String record(String type, int addr, byte[] data) {
        // The count covers the data, the two address bytes and the checksum byte itself.
        int count = data.length + 3;
        // The checksum sums the count, both address bytes and every data byte, then keeps the low
        // byte of its ones' complement.
        int sum = count + (addr >> 8) + (addr & 0xFF);
        StringBuilder sb = new StringBuilder(String.format("%s%02X%04X", type, count, addr));
        for (byte b : data) {
            sb.append(String.format("%02X", b & 0xFF));
            sum += b & 0xFF;
        }
        return sb.append(String.format("%02X\r\n", ~sum & 0xFF)).toString();
    }

    private String update(String file, List<Long> progress) {
        CompletableFuture<String> done = new CompletableFuture<>();
        FWUpdateResultCallbackHandler result = (version, rc, ext) -> done.complete(rc + "/" + ext + " " + version);
        // progress::add collects each progress value the update reports.
        assertEquals(0, uf.suite.updateFW(file, result, progress::add));
        try {
            return done.get(90, java.util.concurrent.TimeUnit.SECONDS);   // download mode alone waits 8 s
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void fileVersionComesFromTheImage() throws Exception {
        assertEquals(0, uf.suite.open("UF-2200", RuntimeEnvironment.getApplication()));
        ArrayList<String> version = new ArrayList<>();
        assertEquals(0, uf.suite.getFWFileVersion(writeFirmware("fw.mot", NEW_VERSION), version));
        assertEquals(List.of(NEW_VERSION), version);
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "TEC/SDK/fw.mot");
        // Changing the S9 checksum from FC to FD makes the file invalid.
        Files.write(file.toPath(), Files.readString(file.toPath()).replace("S9030000FC", "S9030000FD").getBytes());
        assertEquals(153, uf.suite.getFWFileVersion("fw.mot", version));
    }

    @Test
    public void updateWritesTheImageAndRestoresSettings() throws Exception {
        uf.claim();
        // Power is set to 30 before the update, so that the update must restore it.
        assertEquals("0/0", Uf2200.result(cb -> uf.suite.setPower(30, cb)));
        List<Long> progress = new ArrayList<>();
        assertEquals("0/0 " + NEW_VERSION, update(writeFirmware("fw.mot", NEW_VERSION), progress));
        // Afterwards the MV reply carries the image's version, after a "000" prefix.
        assertEquals("000" + NEW_VERSION, uf.reader.mvBody());
        // Two connections: the original one and the one after the update.
        assertEquals(2, uf.link.connections());
        assertEquals(30, (int) uf.reader.registers.get("PWR"));
        assertEquals(2, progress.size());
        File backups = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "TEC/LowLevelConfigration");
        // 30 is 0x1E, stored as eight hex digits.
        assertTrue(Files.readString(backups.listFiles()[0].toPath()).contains("PWR=0000001E"));
    }

    @Test
    public void updateRefusesAnotherModel() throws Exception {
        uf.claim();
        // An image naming UF-2200-HxB gives 153 with extended code 3.
        assertEquals("153/3 ", update(writeFirmware("fw.mot", NEW_VERSION.replace("UF-2200  ", "UF-2200-HxB")), new ArrayList<>()));
        uf.reader.model = "UF-3000-HxQ";   // a reader that is not the opened UF-2200
        // An image and a reader that are both UF-3000-HxQ, while UF-2200 is the model opened, give
        // 153 with extended code 0.
        assertEquals("153/0 ", update(writeFirmware("fw.mot", NEW_VERSION.replace("UF-2200    ", "UF-3000-HxQ")), new ArrayList<>()));
    }

    @Test
    public void malformedFileIsRefused() throws Exception {
        uf.claim();
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "TEC/SDK/fw.mot");
        writeFirmware("fw.mot", NEW_VERSION);
        String good = Files.readString(file.toPath());
        // "G" is not a hex digit; the update refuses this file with 153 and extended code 1.
        Files.write(file.toPath(), good.replace("S1230000", "S12300G0").getBytes());   // not hex
        assertEquals(153, uf.suite.getFWFileVersion("fw.mot", new ArrayList<>()));
        assertEquals("153/1 ", update("fw.mot", new ArrayList<>()));
        // The same good file with a blank line added at the end is refused too.
        Files.write(file.toPath(), (good + "\r\n").getBytes());   // a blank last line
        assertEquals(153, uf.suite.getFWFileVersion("fw.mot", new ArrayList<>()));
    }
}
