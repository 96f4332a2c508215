/*
 * Static helpers for the RFID code: hex and byte-array conversion, pattern checks on strings and
 * bytes, a frequency-to-channel lookup, and a table of misreading-prevention settings that can be
 * searched by ID or by its PP1/PCWD70 pair. readConfigFile parses "key,value" lines of a UTF-8
 * file into a map the caller supplies. On every exit it records its status in RfidProperty through
 * resultCodeSetter before returning it. The KEY_ and INDEX_ constants tie the table's column order
 * to the map keys returned by getMisreadingPreventionSettingsTableValue.
 */
package jp.co.talvito;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ユーティリティ関係のクラス.
 */
class Util {

    /**
     * Internal Use.
     * PP1パラメータ
     */
    public final static String KEY_PP1 = "PP1";

    /**
     * Internal Use.
     * PCWD70パラメータ
     */
    public final static String KEY_PCWD70 = "PCWD70";

    /**
     * Internal Use.
     * 設定テーブルのID
     */
    public final static int INDEX_ID = 0;

    /**
     * Internal Use.
     * 設定テーブルのPP1
     */
    public final static int INDEX_PP1 = 1;

    /**
     * Internal Use.
     * 設定テーブルのPCWD70
     */
    public final static int INDEX_PCWD70 = 2;

    /**
     * Internal Use.
     * カンマ区切りのパターン
     */
    public final static String PATTERN_COMMA_SEPARATED = "\\A(.+)\\,(.+)\\z";

    /**
     * byte[]から16進数表記の文字列に変換する.
     */
    public static String asHex(byte buf[]) {
        // A null array yields an empty string rather than an exception.
        if (buf == null) {
            return "";
        }

        // Each byte becomes two hex digits, so this capacity is exact.
        StringBuffer strbuf = new StringBuffer(buf.length * 2);
        int i;

        for (i = 0; i < buf.length; i++) {
            // Masking turns the signed byte into 0 to 255, so (byte)-1 becomes 255 and prints as
            // "ff" rather than as a negative value.
            int bt = buf[i] & 0xff;
            // toHexString drops leading zeros, so values below 0x10 get one added: 10 gives "0a",
            // not "a". The output is lower case.
            if (bt < 0x10)
                strbuf.append("0");

            strbuf.append(Integer.toHexString(bt));
        }

        return strbuf.toString();
    }

    /**
     * 16進数文字列からbyte[]へ変換する.
     */
    public static byte[] asByteArray(String hexString) {
        // A null string gives an empty array.
        if (hexString == null) {
            return new byte[0];
        }

        int i = 0;
        // Integer division means an odd-length string loses its last digit: "abc" gives one byte,
        // 0xab.
        byte[] results = new byte[hexString.length() / 2];
        while (i < results.length) {
            // Each pair is parsed in base 16 and cast down, so "ff" becomes 255 and then (byte)-1.
            // A pair that is not hex makes parseInt throw NumberFormatException.
            results[i] = (byte) Integer.parseInt(hexString.substring(i * 2, (i + 1) * 2), 16);
            i++;
        }

        return results;
    }

    /**
     * 入力した文字列が16進数表記の文字列かどうか判定する.
     * 
     * @param str 文字列
     * @return true:16進数表記の文字列 false=16進数表記以外の文字列
     */
    public static boolean isHexString(String str) {
        // matches tests the whole string, and + needs at least one character, so an empty string
        // returns false. Both upper- and lower-case A to F are accepted.
        return (str != null && str.matches("^[0-9A-Fa-f]+$"));
    }

    /**
     * 入力した文字列が10進数表記の文字列かどうか判定する.
     * 
     * @param str 文字列
     * @return true:10進数表記の文字列 false=10進数表記以外の文字列
     */
    public static boolean isDigitString(String str) {
        // Only plain digits pass: an empty string, a sign as in "-1", or a decimal point returns
        // false.
        return (str != null && str.matches("^[0-9]+$"));
    }

    /**
     * 文字列の先頭が一致するか.
     * <p>
     *
     * @param source 文字列A
     * @param start  開始位置
     * @param cmp    比較対象の文字列
     * @return true:一致する false:一致しない
     */
    public static boolean startsWith(byte[] source, int start, byte[] cmp) {
        // Null on either side counts as no match.
        if ((source == null) || (cmp == null)) {
            return false;
        }

        // Makes sure cmp fits in what is left of source after start, which keeps the loop's
        // indexes in range. With a source of length 5 and start 3, only 2 bytes remain, so a
        // 3-byte cmp returns false. An empty cmp matches whenever start is at most source.length.
        if ((cmp.length) > (source.length - start)) {
            return false;
        }

        for (int index = 0; index < cmp.length; index++) {
            if (source[start + index] != cmp[index]) {
                return false;
            }
        }

        return true;
    }

    /**
     * 結果コードの格納
     * 
     * @param result 結果コード
     * @param resultEx 詳細
     * @return 第一引数の結果コード
     */
    public static int resultCodeSetter(int result, int resultEx) {
        // Both codes are stored in RfidProperty before result is handed back. Callers can
        // therefore write return resultCodeSetter(...) and still leave the status recorded, as
        // readConfigFile does on every exit.
        RfidProperty.setResultCode(result);

        RfidProperty.setResultCodeExtended(resultEx);

        return result;
    }

    /**
     * 周波数番号をチャンネル番号に変換する.
     * <p>
     *
     * @param frequency 周波数番号(1-19)
     * @return チャンネル番号 (対応しない周波数番号のとき0)
     */
    public static int changeChannelNumber(int frequency) {
        // Numbers 1 to 3 map six apart, to 5, 11 and 17. From 4 to 19 the channel is frequency +
        // 19, so 4 gives 23 and 19 gives 38. Anything else, including 0 and negatives, gives 0.
        switch (frequency) {
        case 1:
            return 5;
        case 2:
            return 11;
        case 3:
            return 17;
        case 4:
            return 23;
        case 5:
            return 24;
        case 6:
            return 25;
        case 7:
            return 26;
        case 8:
            return 27;
        case 9:
            return 28;
        case 10:
            return 29;
        case 11:
            return 30;
        case 12:
            return 31;
        case 13:
            return 32;
        case 14:
            return 33;
        case 15:
            return 34;
        case 16:
            return 35;
        case 17:
            return 36;
        case 18:
            return 37;
        case 19:
            return 38;
        default:
            return 0;
        }
    }

    /**
     * 誤読防止時の設定テーブルを取得する.
     */
    public static int[][] getMisreadingPreventionSettingsTable() {
        /** 設定テーブル */
        int[][] settings = new int[][] {
                /* ID, PP1, PCWD70 */
                {0, 0, 0},
                {1, 2 * 65536 + 1024, 1},
                {2, 2 * 65536 + 1024, 2},
                {3, 2 * 65536 + 1024, 3},
                {4, 2 * 65536 + 1024, 5},
                {5, 2 * 65536 + 1024, 6},
                {6, 2 * 65536 + 1024, 7},
                {7, 2 * 65536 + 1024, 8},
                {8, 2 * 65536 + 1024, 9},
                {9, 2 * 65536 + 1024, 10},
                {10, 2 * 65536 + 1024, 11},
                {11, 2 * 65536 + 1024, 13},
                {12, 2 * 65536 + 1024, 14},
                {13, 1 * 65536 + 512, 1},
                {14, 1 * 65536 + 512, 5},
                {15, 1 * 65536 + 512, 6},
                {16, 1 * 65536 + 512, 7},
                {17, 1 * 65536 + 512, 8},
                {18, 1 * 65536 + 512, 9},
                {19, 1 * 65536 + 512, 13},
                {20, 1 * 65536 + 512, 14},
                {21, 1 * 65536 + 512 + 256, 1},
                {22, 1 * 65536 + 512 + 256, 2},
                {23, 1 * 65536 + 512 + 256, 3},
                {24, 1 * 65536 + 512 + 256, 5},
                {25, 1 * 65536 + 512 + 256, 6},
                {26, 1 * 65536 + 512 + 256, 7},
                {27, 1 * 65536 + 512 + 256, 8},
                {28, 1 * 65536 + 512 + 256, 9},
                {29, 1 * 65536 + 512 + 256, 10},
                {30, 1 * 65536 + 512 + 256, 11},
                {31, 1 * 65536 + 512 + 256, 13},
                {32, 1 * 65536 + 512 + 256, 14},
                {33, 2 * 65536 + 512, 5},
                {34, 2 * 65536 + 512, 6},
                {35, 2 * 65536 + 512, 7},
                {36, 2 * 65536 + 512, 13},
                {37, 2 * 65536 + 512, 14},
                {38, 2 * 65536 + 768, 5},
                {39, 2 * 65536 + 768, 6},
                {40, 2 * 65536 + 768, 7},
                {41, 2 * 65536 + 768, 13},
                {42, 2 * 65536 + 768, 14},
                {43, 3 * 65536 + 512, 5},
                {44, 3 * 65536 + 512, 6},
                {45, 3 * 65536 + 512, 13},
                {46, 3 * 65536 + 512, 14},
                {47, 2 * 65536, 1},
                {48, 2 * 65536, 2},
                {49, 2 * 65536, 3},
                {50, 2 * 65536, 4},
                {51, 2 * 65536, 5},
                {52, 2 * 65536, 6},
                {53, 2 * 65536, 7},
                {54, 2 * 65536, 8},
                {55, 2 * 65536, 9},
                {56, 2 * 65536, 10},
                {57, 2 * 65536, 11},
                {58, 2 * 65536, 12},
                {59, 2 * 65536, 13},
                {60, 2 * 65536, 14},
                {61, 3 * 65536 + 512 + 256, 5},
                {62, 3 * 65536 + 512 + 256, 6},
                {63, 3 * 65536 + 512 + 256, 13},
                {64, 3 * 65536 + 512 + 256, 14},
                {65, 2 * 65536 + 1024, 15},
                {66, 2 * 65536 + 1024, 16},
                {67, 2 * 65536 + 1024, 17},
                {68, 2 * 65536 + 1024, 18},
                {69, 2 * 65536 + 1024, 19},
                {70, 2 * 65536 + 1024, 21},
                {71, 2 * 65536 + 1024, 22},
                {72, 2 * 65536 + 1024, 23},
                {73, 2 * 65536 + 1024, 24},
                {74, 2 * 65536 + 1024, 25},
                {75, 2 * 65536 + 1024, 26},
                {76, 2 * 65536 + 1024, 27},
                {77, 2 * 65536 + 1024, 29},
                {78, 2 * 65536 + 1024, 30},
                {79, 2 * 65536 + 1024, 31},
                {80, 1 * 65536 + 512, 15},
                {81, 1 * 65536 + 512, 16},
                {82, 1 * 65536 + 512, 17},
                {83, 1 * 65536 + 512, 21},
                {84, 1 * 65536 + 512, 22},
                {85, 1 * 65536 + 512, 23},
                {86, 1 * 65536 + 512, 24},
                {87, 1 * 65536 + 512, 25},
                {88, 1 * 65536 + 512, 26},
                {89, 1 * 65536 + 512, 29},
                {90, 1 * 65536 + 512, 30},
                {91, 1 * 65536 + 512, 31},
                {92, 1 * 65536 + 512 + 256, 15},
                {93, 1 * 65536 + 512 + 256, 16},
                {94, 1 * 65536 + 512 + 256, 17},
                {95, 1 * 65536 + 512 + 256, 18},
                {96, 1 * 65536 + 512 + 256, 19},
                {97, 1 * 65536 + 512 + 256, 21},
                {98, 1 * 65536 + 512 + 256, 22},
                {99, 1 * 65536 + 512 + 256, 23},
                {100, 1 * 65536 + 512 + 256, 24},
                {101, 1 * 65536 + 512 + 256, 25},
                {102, 1 * 65536 + 512 + 256, 26},
                {103, 1 * 65536 + 512 + 256, 27},
                {104, 1 * 65536 + 512 + 256, 29},
                {105, 1 * 65536 + 512 + 256, 30},
                {106, 1 * 65536 + 512 + 256, 31},
                {107, 2 * 65536 + 512, 15},
                {108, 2 * 65536 + 512, 21},
                {109, 2 * 65536 + 512, 22},
                {110, 2 * 65536 + 512, 23},
                {111, 2 * 65536 + 512, 29},
                {112, 2 * 65536 + 512, 30},
                {113, 2 * 65536 + 512, 31},
                {114, 2 * 65536 + 768, 21},
                {115, 2 * 65536 + 768, 22},
                {116, 2 * 65536 + 768, 29},
                {117, 2 * 65536 + 768, 30},
                {118, 3 * 65536 + 512, 21},
                {119, 3 * 65536 + 512, 22},
                {120, 3 * 65536 + 512, 29},
                {121, 3 * 65536 + 512, 30},
                {122, 2 * 65536, 15},
                {123, 2 * 65536, 16},
                {124, 2 * 65536, 17},
                {125, 2 * 65536, 18},
                {126, 2 * 65536, 19},
                {127, 2 * 65536, 20},
                {128, 2 * 65536, 21},
                {129, 2 * 65536, 22},
                {130, 2 * 65536, 23},
                {131, 2 * 65536, 24},
                {132, 2 * 65536, 25},
                {133, 2 * 65536, 26},
                {134, 2 * 65536, 27},
                {135, 2 * 65536, 28},
                {136, 2 * 65536, 29},
                {137, 2 * 65536, 30},
                {138, 2 * 65536, 31},
                {139, 3 * 65536 + 512 + 256, 21},
                {140, 3 * 65536 + 512 + 256, 22},
                {141, 3 * 65536 + 512 + 256, 29},
                {142, 3 * 65536 + 512 + 256, 30},
        };

        // The array literal is built again on every call, so a caller that edits the returned
        // table does not change later lookups. Each row's ID equals its row index, 0 to 142. Every
        // PP1 value is a multiple of 65536 plus 0, 512, 768 or 1024.
        return settings;
    }

    /**
     * IDから誤読防止時に設定する各種パラメータ一覧を取得する.
     * 
     * @param id ID
     * @return IDに対応する各種パラメータ一覧 null=IDが見つからなかった場合
     */
    public static HashMap<String, Integer> getMisreadingPreventionSettingsTableValue(int id) {
        Log.debug("getMisreadingPreventionSettingsTableValue enter");

        // Stays null when no row has the requested ID, and that null is the not-found result
        // callers must check.
        HashMap<String, Integer> dic = null;
        int[][] array = getMisreadingPreventionSettingsTable();

        // A linear scan; the IDs in the table are distinct, so the first match is the only one.
        for (int i = 0; i < array.length; i++) {
            /** 設定テーブルのID */
            int nowId = array[i][INDEX_ID];

            if (nowId == id) {
                /** 各種パラメータ一覧 */
                dic = new HashMap<String, Integer>();

                // Each call returns a fresh map holding just the two keys, filled from the matched
                // row. ID 13 gives PP1 = 66048 (1 * 65536 + 512) and PCWD70 = 1.
                dic.put(KEY_PP1, array[i][INDEX_PP1]);
                dic.put(KEY_PCWD70, array[i][INDEX_PCWD70]);
                break;
            }
        }

        Log.debug("getMisreadingPreventionSettingsTableValue leave dic:" + dic);

        return dic;
    }

    /**
     * 誤読防止時の設定テーブルからIDを求める.
     * <p>
     *
     * @param pp1   PP1
     * @param pcwd70 PCWD70
     * @return IDを返す（IDが見つからないとき-1）
     */
    public static int getIdFromMisreadingPreventionSettingsTable(int pp1, int pcwd70) {
        // Stays -1 when no row matches both values. Row 0 matches pp1 = 0 and pcwd70 = 0 and gives
        // ID 0.
        int id = -1;

        // Rows are matched on both columns because one PP1 value repeats across many IDs. For
        // example, PP1 = 2 * 65536 + 1024 with PCWD70 = 5 finds ID 4.
        int[][] array = getMisreadingPreventionSettingsTable();

        // 設定テーブルを基にIDを求める
        for (int i = 0; i < array.length; i++) {
            /** 設定テーブルのPP1 */
            int nowPp1 = array[i][INDEX_PP1];

            /** 設定テーブルのPCWD70 */
            int nowPcwd70 = array[i][INDEX_PCWD70];

            // PP1とPCWD70の2つの値が一致するのが条件
            if (nowPp1 == pp1 && nowPcwd70 == pcwd70) {
                // このときのIDを求める
                id = array[i][INDEX_ID];
                // Stopping at the first match means that if a pair appeared twice, the lower row's
                // ID would win.
                break;
            }
        }

        return id;
    }

    /**
     * 指定 ファイルを読み込む.
     * <p>
     *
     * @param filePath ファイルパス
     * @param options  オプション
     * @return 結果
     */
    public static int readConfigFile(String filePath, HashMap<String, String> options) {
        Log.info("readConfigFile() enter");

        /** 結果 */
        int nRet = 0;

        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;

        // A null path or a null map is rejected with OPOS_E_ARG and extended code 0 before any
        // file is opened.
        if (filePath == null) {
            Log.error("filepath is null");

            Log.info("readConfigFile() leave");

            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
        }

        if (options == null) {
            Log.error("options is null");

            Log.info("readConfigFile() leave");

            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_ARG, 0);
        }

        File file = new File(filePath);

        // A missing file is reported as OPOS_E_READFILE here, so it never reaches the
        // FileNotFoundException handler below.
        if (!file.exists()) {
            Log.error("File is not exist：" + filePath);

            Log.info("readConfigFile() leave");

            return Util.resultCodeSetter(TecRfidSuite.OPOS_E_READFILE, 0);
        }

        try {
            fis = new FileInputStream(file);
            // The file is decoded as UTF-8 whatever the platform's default charset is.
            isr = new InputStreamReader(fis, "UTF-8");
            br = new BufferedReader(isr);

            String line;

            Log.info("filePath = " + filePath);

            Log.info("-----------------------" + filePath);

            // The loop runs while the reader reports input available. readLine strips the line
            // terminator, so the captured value never includes it.
            while (br.ready()) {
                // コンフィグファイルの読み込み
                line = br.readLine();

                Log.info(line);

                if (null != line) {
                    // カンマで区切る
                    Pattern pattern = Pattern.compile(PATTERN_COMMA_SEPARATED);

                    Matcher matcher = pattern.matcher(line);

                    // The first group is greedy, so a line splits at its last comma: "a,b,c" gives
                    // key "a,b" and value "c". Lines with no comma, or with nothing before or
                    // after it, are skipped. put replaces an earlier value for the same key and
                    // leaves the other entries already in options.
                    if (matcher.find() && matcher.groupCount() > 1) {
                        // カンマの前と後ろの要素を持っている
                        options.put(matcher.group(1), matcher.group(2));

                        continue;
                    }
                }
            }

            Log.info("-----------------------" + filePath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();

            Log.error(e.getMessage());

            // A read or decode failure sets OPOS_E_READFILE, and any lines already parsed stay in
            // options.
            nRet = TecRfidSuite.OPOS_E_READFILE;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();

            Log.error(e.getMessage());

            nRet = TecRfidSuite.OPOS_E_READFILE;
        } catch (IOException e) {
            e.printStackTrace();

            Log.error(e.getMessage());

            nRet = TecRfidSuite.OPOS_E_READFILE;
        } finally {
            // Closing br also closes isr and fis beneath it, so the later calls reach streams that
            // are already closed. An IOException here is only printed and does not change nRet.
            try {
                if (null != br) {
                    br.close();
                }

                if (null != isr) {
                    isr.close();
                }

                if (null != fis) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Log.info("getSdkOptions() leave ret:" + nRet);

        // nRet is 0 when no exception occurred, and it is recorded through resultCodeSetter like
        // the early returns.
        return Util.resultCodeSetter(nRet, 0);
    }

    /**
     * ダンプデータ文字列を作成.<br>
     *
     * @param data ダンプデータ
     * @param size データサイズ
     * @return ダンプデータ文字列(非公開)
     */
    public static String dump(byte[] data, int size) {
        // Null data or a size of zero or less gives an empty string.
        if (data == null || size <= 0) {
            return "";
        }

        StringBuilder stringData = new StringBuilder();
        int count = 0;
        if (data == null) {
            return "";
        }
        // Stops after size bytes or at the end of data, whichever comes first. Data {0x0A,
        // (byte)0xFF, 0x01} with size 2 gives "0aff", and with size 10 gives "0aff01".
        for (byte b : data) {
            // %02x on the masked value gives two lower-case digits per byte, the same form asHex
            // produces.
            stringData.append(String.format("%02x", b & 0xff));
            if (++count >= size) {
                break;
            }
        }

        return stringData.toString();
    }

    /**
     * スタックトレースを文字列で取得する.
     * <p>
     *
     * @param ex 例外
     * @return スタックトレースの文字列
     */
    public static String getStackTraceToString(Exception ex) {
        // The trace is printed into an in-memory StringWriter instead of standard error and
        // flushed before it is read, so the string holds the same text printStackTrace would
        // write.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        pw.flush();

        return sw.toString();
    }
}
