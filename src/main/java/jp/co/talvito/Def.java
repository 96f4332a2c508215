/*
 * Holds only static final values and no methods, so it keeps no state and needs no call order:
 * other code reads the fields directly. The values cover byte headers and sizes for splitting
 * device replies, text headers for commands, register names and bit masks, byte offsets within a
 * version reply, timeout ranges, file locations, an ordered list of error-code regular
 * expressions, firmware image layout values for two models, and bank read limits.
 */
package jp.co.talvito;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 定数クラス。
 */
class Def {

    /**
     * UF_2200 has the same text as MODEL_NAME_UF2200 further down, so an equals comparison against
     * either constant gives the same result.
     */
    public static final String UF_2200 = "UF-2200";
    /**
     * Same length, seven characters, as UF_2200; the two strings differ only in their digits.
     */
    public static final String UF_3000 = "UF-3000";

    // RDCTコマンド受信前のデータイベントバッファ最大個数
    public static final int MAX_DATAEVENT_BUF_SIZE = 3000;

    //======================================================================================
    // 定数定義
    //======================================================================================

    //--------------------------------------------------------------------------------------
    // 定数定義 : TD&TDR
    //--------------------------------------------------------------------------------------
    // TDコマンド受信データ：レスポンスヘッダー部分のサイズ
    public static final int TD_RESPHEAD_SIZE = 2;

    // Multi EPC 用レスポンスヘッダー部分のサイズ
    public static final int MULTIEPC_RESPHEAD_SIZE = 3;

    // Multi EPC 利用フラグ
    public static final char MULTI_EPC_FLG = 0x80;

    // Multi EPC　フラグ情報サイズ
    public static final int MULTI_EPC_FLG_SIZE = 2;

    // Multi EPC　タグデータサイズ
    public static final int MULTI_EPC_LEN_SIZE = 1;

    // Multi EPC 詳細データ受信データ：レスポンスヘッダー部分(Multi EPC)
    public static final byte[] MULTIEPC_RESPHEAD = {(byte)'\u002C', (byte)'\u0064', (byte)'\u003A'};

    // TDコマンドエラー受信データ
    public static final byte[] TD_ERROR_RESPHEAD = {(byte)'\u0054', (byte)'\u0044', (byte)'\u002C', (byte)'\u0065', (byte)'\u003A'};

    //--------------------------------------------------------------------------------------
    // 定数定義 : BRコマンド
    //--------------------------------------------------------------------------------------

    public static final int BR_RESPHEAD_SIZE = 2;


    //--------------------------------------------------------------------------------------
    // 定数定義 :  BR受信(バーコードデータ受信に関して)
    //--------------------------------------------------------------------------------------

    // バーコード受信データ：データタイプ(ヘッダー)部分のサイズ
    public static final int BARCODE_RESPHEAD_SIZE = 3;

    // バーコード受信データ：バーコード種別部分のサイズ
    public static final int BARCODE_TYPE_SIZE = 1;

    // バーコード受信データ：バーコード長部分のサイズ
    public static final int BARCODE_LENGHT_SIZE = 2;

    // バーコード受信データ : データ区切り文字のサイズ
    public static final int BARCODE_SPLIT_SIZE = 1;

    // バーコード受信データ：データタイプ(ヘッダー)
    public static final byte[] BARCODE_RESPHEAD = new byte[] {(byte)'\u002C', (byte)'\u0064', (byte)'\u003A'};


    //--------------------------------------------------------------------------------------
    // 定数定義 : その他のERRコマンド受信データに関して
    //--------------------------------------------------------------------------------------
    // ERRコマンド受信データ：レスポンスヘッダー部分
    public static final byte[] CMD_ERR = new byte[] {(byte)'\u002C', (byte)'\u0065', (byte)'\u003A'};
    // ERRコマンド受信データ部分のサイズ
    public static final int CMD_ERR_SIZE = 3;
    // ERRコマンド受信データコード部分のサイズ
    public static final int CMD_ERR_CODE_SIZE = 2;

    //--------------------------------------------------------------------------------------
    // 定数定義 : Memory
    //--------------------------------------------------------------------------------------
    // Read/Write/BlockWriteのBlock単位
    public static final int RW_BLOCKSIZE = 2;

    // GEN2メモリマップのデータオフセット
    // CRCオフセットアドレス
    public static final char GEN2_CRCOFFSET = 0x00;
    // CRCのBlockサイズ
    public static final char GEN2_CRCBLOCKS = 0x01;
    // PCオフセットアドレス
    public static final char GEN2_PCOFFSET = 0x01;
    // PCのBlockサイズ(ReadEPC以外の場合)
    public static final char GEN2_PCBLOCKS = 0x01;
    // EPCオフセットアドレス
    public static final char GEN2_EPCOFFSET = 0x02;

    // Multi EPC Reply情報 EPC Reply Flag
    public static final char MULTI_EPC_REPORT = 0x80;
    // Multi EPC Reply情報 ANT Reply Flag
    public static final char MULTI_EPC_ANT = 0x40;
    // Multi EPC Reply情報 Rdct情報 Reply Flag
    public static final char MULTI_EPC_RDCT = 0x20;
    // Multi EPC Reply情報 Frequency情報 Reply Flag
    public static final char MULTI_EPC_FREQ = 0x10;
    // Multi EPC Reply情報 Phase情報 Reply Flag
    public static final char MULTI_EPC_PHASE = 0x08;
    // Multi EPC Reply情報 タグデータの読み取り時刻情報 Multi EPC読み取り時刻情報フラグ
    public static final char MULTI_EPC_READ_TIME = 0x04;

    //--------------------------------------------------------------------------------------
    // 定数定義 : MVコマンド、TVコマンド、TRコマンド以外に共通に使用する文字列
    //--------------------------------------------------------------------------------------
    // MVコマンド用送信・受信コマンド ヘッダー文字列
    public static final String HEAD_RECEIV_MV = "MV,";
    // CWコマンド用受信コマンド ヘッダー文字列
    public static final String HEAD_RECEIV_CW = "A";
    // WMコマンド用受信コマンド ヘッダー文字列
    public static final String HEAD_RECEIV_WM = "A";
    // TVコマンド用送信コマンド ヘッダー文字列
    public static final String HEAD_TV = "TV";
    // TRコマンド用送信コマンド ヘッダー文字列
    public static final String HEAD_TR = "TR";
    // マルチリードコマンド受信時のヘッダー文字列
    public static final String HEAD_RECEIV_MULTI_R = "R+";
    // マルチライトコマンド受信時のヘッダー文字列
    public static final String HEAD_RECEIV_MULTI_W = "W+";
    // KTコマンド用送信コマンド ヘッダー文字列
    public static final String HEAD_KT = "KT";
    // KTコマンド用受信コマンド ヘッダー文字列
    public static final String HEAD_RECEIV_KT = "A";
    // BTコマンド用送信コマンド ヘッダー文字列
    public static final String HEAD_BT = "BT";
    // IOコマンド用送信コマンド ヘッダー文字列
    public static final String HEAD_IO = "IO";
    // SMコマンド用送信コマンド ヘッダー文字列
    public static final String HEAD_SM = "SM";
    // SMコマンド用受信コマンド ヘッダー文字列
    public static final String HEAD_RECEIV_SM = "A";
    // RMコマンドで受信するレスポンスヘッダ
    public static final String HEAD_RECEIV_RM = "RM";
    // Evコマンドで受信するレスポンスヘッダ
    public static final String HEAD_RECEIV_EV = "EV";
    // Brコマンドで受信するレスポンスヘッダ
    public static final String HEAD_RECEIV_BR = "BR";
    // Brコマンド受信データ（正常）のヘッダ
    public static final String HEAD_RECEIV_BR_DATA = ",d:";
    // Brコマンド受信データ（異常）のヘッダ
    public static final String HEAD_RECEIV_BR_ERR_DATA = ",e:";
    // T＋コマンド用送信・受信コマンド ヘッダー文字列
    public static final String HEAD_TPLUS = "T+";
    // T-コマンド用送信・受信コマンド ヘッダー文字列
    public static final String HEAD_TMINUS = "T-";

    //--------------------------------------------------------------------------------------
    // 定数定義 : TV受信データ
    //--------------------------------------------------------------------------------------
    // TVコマンド受信データ：レスポンスヘッダー部分のサイズ
    public static final int TPLUS_RESPHEAD_SIZE = 2;

    //--------------------------------------------------------------------------------------
    // 定数定義 : TR受信データ
    //--------------------------------------------------------------------------------------
    // TRコマンド受信データ：レスポンスヘッダー部分
    public static final int EPC_RESPHEAD_SIZE = 3;
    /**
     * Three bytes, matching EPC_RESPHEAD_SIZE. The contents are identical to MULTIEPC_RESPHEAD and
     * BARCODE_RESPHEAD, so a prefix check against these bytes alone cannot tell those reply kinds
     * apart.
     */
    public static final byte[] EPC_RESPHEAD = new byte[] {(byte)'\u002C', (byte)'\u0064', (byte)'\u003A'};

    //--------------------------------------------------------------------------------------
    // 定数定義 : TR受信データ:ブロックデータ部分の読出しデータ
    //--------------------------------------------------------------------------------------
    // ブロックデータ:レスポンスヘッダー部分のサイズ
    public static final int BLOCKDATA_RESPHEAD_SIZE = 3;
    /**
     * Also three bytes, matching BLOCKDATA_RESPHEAD_SIZE. It differs from EPC_RESPHEAD only in the
     * middle byte, so a full three-byte comparison separates block-data replies from EPC replies.
     */
    public static final byte[] BLOCKDATA_RESPHEAD = new byte[] {(byte)'\u002C', (byte)'\u0062', (byte)'\u003A'};


    //--------------------------------------------------------------------------------------
    // 定数定義 : Register
    //--------------------------------------------------------------------------------------
    // Register アドレス

    // 偶数第1出力ポート
    public static final String REGIST_PI1 = "PI1";
    // RF出力電力値
    public static final String REGIST_PWR = "PWR";
    // ゲインコントロールワード
    public static final String REGIST_GCW = "GCW";
    // スイッチWORD0
    public static final String REGIST_SW0 = "SW0";
    // 周波数コントロールワード
    public static final String REGIST_FRC = "FRC";
    // S11割付設定
    public static final String REGIST_S11 = "S11";
    // T11割付設定
    public static final String REGIST_T11 = "T11";
    // マスタースレーブ設定
    public static final String REGIST_MSS = "MSS";
    // 第1出力ポート情報(Word)
    public static final String REGIST_PP1 = "PP1";
    // コントロールワード
    public static final String REGISTER_PCW = "PCW";
    // 周波数コントロールワード
    public static final String REGISTER_FRC = "FRC";

    // UF-2200ﾊﾞｰｼﾞｮﾝ情報格納位置
    public static final int MODEL_NAME_LOCATION = 16;
    /**
     * With MODEL_NAME_LOCATION at 16 and this length of 20, the model name spans bytes 16 through
     * 35, which ends right where REGION_LOCATION (36) begins. The 20 also equals
     * UF2200_CompareModelNameSize (0x14).
     */
    public static final int MODEL_NAME_LENGTH = 20;
    /**
     * It is also the first seven characters of MODEL_NAME_UF2200HXB, so a prefix test such as
     * startsWith with this value matches both model names, while equals tells them apart.
     */
    public static final String MODEL_NAME_UF2200 = "UF-2200";
    /**
     * Eleven characters, which fits inside the 20-byte model name field; an equals check against
     * the raw 20-byte slice would also see the bytes after the name.
     */
    public static final String MODEL_NAME_UF2200HXB = "UF-2200-HxB";
    // 国名とFirmWareバージョン格納位置
    public static final int REGION_LOCATION = 36;
    /**
     * The region spans bytes 36 to 38, so 39 is the first byte after it; each REGION_* value below
     * is three characters long, matching this length.
     */
    public static final int REGION_LENGHT = 3;
    /**
     * Starts at 41, not 39, so bytes 39 and 40 between the region and the version fall outside
     * both fields.
     */
    public static final int FIRMWARE_VERSION_LOCATION = 41;
    /**
     * The version spans bytes 41 to 44, and each FIRMWARE_VERSION_* value is four characters, so
     * text taken from these bytes can be compared to them directly. A reply needs at least 45
     * bytes for this slice to fit.
     */
    public static final int FIRMWARE_VERSION_LENGTH = 4;

    // OEMのFW情報
    // バージョン情報：JP1
    public static final String REGION_HMR_JP1 = "JP1";
    // バージョン情報：JP2
    public static final String REGION_HRB_JP2 = "JP2";
    // バージョン情報：JP3
    public static final String REGION_HLB_JP3 = "JP3";
    // バージョン情報：JP4
    public static final String REGION_HMB_JP4 = "JP4";
    // バージョン情報：JP5
    public static final String REGION_HRB_JP5 = "JP5";
    // バージョン情報：JP6
    public static final String REGION_HLB_JP6 = "JP6";

    // A用の周波数コントロール
    public static final String FIRMWARE_VERSION_A = "#00A";
    // B用の周波数コントロール
    public static final String FIRMWARE_VERSION_B = "#00B";
    // C用の周波数コントロール
    public static final String FIRMWARE_VERSION_C = "#00C";
    // D用の周波数コントロール
    public static final String FIRMWARE_VERSION_D = "#00D";
    // E用の周波数コントロール
    public static final String FIRMWARE_VERSION_E = "#00E";
    // H用の周波数コントロール
    public static final String FIRMWARE_VERSION_H = "#00H";

    // ビットフラグ
    public static final int REGISTER_D0 = 0x01;
    /**
     * Each REGISTER_Dn value is 1 shifted left by n: D0 = 1, D1 = 0x02, D17 = 0x20000, D20 =
     * 0x100000, D22 = 0x400000. AND-ing a register value with one of them is nonzero exactly when
     * bit n is set.
     */
    public static final int REGISTER_D1 = 0x02;
    public static final int REGISTER_D20 = 0x100000;
    public static final int REGISTER_D22 = 0x400000;
    /**
     * Unlike the single-bit flags around it, this mask has five bits set: 16, 18, 19, 21 and 24
     * (0x10000 + 0x40000 + 0x80000 + 0x200000 + 0x1000000 = 0x12D0000). AND with it is nonzero if
     * any one of those bits is set, and it equals the mask only when all five are set. It shares
     * no bit with D17, D20 or D22.
     */
    public static final int REGISTER_PHASE_BIT = 0x12D0000;
    /**
     * Bit 17 lies between bits 16 and 18 of REGISTER_PHASE_BIT but is not part of that mask.
     */
    public static final int REGISTER_D17 = 0x20000;

    /**
     * TOTAL is three times NUM, so 12 entries grouped 4 at a time make exactly 3 groups with no
     * remainder. If TOTAL stopped being a multiple of NUM, the last group would be short.
     */
    public static final int FREQUENCY_CMD_CH_NUM   = 4;
    public static final int FREQUENCY_CMD_CH_TOTAL = 12;

    //--------------------------------------------------------------------------------------
    // 定数定義 : その他
    //--------------------------------------------------------------------------------------
    public static final int BT_MAC_ADRESS_LEN  = 12;        /* Bluetoothアドレス文字列のサイズ */
    /**
     * The communication timeout range is 6000 ms (6 s) to 600000 ms (600 × 1000 = 10 min). The
     * default COMMUNI_TIMEOUT of 8000 ms (8 s) lies inside this range, near the lower bound.
     */
    public static final int COMMUNI_MAX_TIMEOUT = (600000); /* 通信タイムアウトの最大時間[ms](10min) */
    public static final int COMMUNI_MIN_TIMEOUT = (6000);   /* 通信タイムアウトの最小時間[ms](6s) */
    public static final int COMMUNI_TIMEOUT     = (8000);   /* 通信タイムアウトの既定時間[ms] */
    /**
     * The connection wait range is 12000 to 60000 ms, and its minimum is twice the communication
     * minimum. The default of 36000 ms is the midpoint: (12000 + 60000) / 2 = 36000.
     */
    public static final int CONNECT_MIN_TIMEOUT = (12000);  /* 接続完了待ちタイムアウトの最小時間[ms](12s) */
    public static final int CONNECT_MAX_TIMEOUT = (60000);  /* 接続完了待ちタイムアウトの最大時間[ms](60s) */
    public static final int CONNECT_TIMEOUT     = (36000);  /* 接続完了待ちタイムアウトの既定時間[ms](36s)  */
    /**
     * Inclusive bounds 0 and 15 give sixteen values, the full range of an unsigned 4-bit field.
     */
    public static final int Q_MIN = 0;
    public static final int Q_MAX = 15;
    /**
     * Same text as FW_FILE_PATH. It ends with a slash, so joining it to
     * DEVICETYPE_SETTING_FILENAME by plain concatenation yields a path with exactly one separator
     * between directory and file name.
     */
    public static final String DEVICETYPE_SETTING_PATH = "/TEC/SDK/";
    public static final String DEVICETYPE_SETTING_FILENAME = "deviceType.txt";
    /**
     * A plain key string with no separator; any case-sensitive lookup such as String.equals needs
     * this exact case.
     */
    public static final String KEY_DEVICETYPE = "DeviceType";
    /* エラーコードの優先順に並ぶエラーコード正規表現パターン */
    public static final String[] ERRPRIORITY_PATTERN = new String[]{
            "2.",
            "4[^1]|15",
            "5.",
            "32",
            "3C",
            "39",
            "37",
            "3[^1]",
            "31",
            "1.|41",
    };
    /**
     * As chars these are 13 and 10, and a cast to byte keeps the same values, so either form can
     * be compared against raw reply bytes.
     */
    public static final char CR = '\r';//コマンド終端文字
    public static final char LF = '\n';//コマンド終端文字

    //--------------------------------------------------------------------------------------
    // 定数定義 : UF-3000 HCMD
    //--------------------------------------------------------------------------------------
    /*      FWファイル配置場所     */
    public static final String FW_FILE_PATH = "/TEC/SDK/";

    /*      レジスタ設定バックアップ先ディレクトリパス     */
    public static final String FW_SETTING_BACKUP_PATH = "/TEC/LowLevelConfigration/";

    /*      レジスタバックアップリスト     */
    public static final ArrayList<String> FW_SETTINGS_BACKUP_REGISTER_LIST
            = new ArrayList<>(Arrays.asList(
            "GCW", "RTO", "SCW", "PCW",
            "PSW", "MSS", "MS1", "MS2",
            "MS3", "MS4", "MS5", "MS6",
            "MS7", "MS8", "FRC", "FR1",
            "FR2", "FR3", "PWR", "TC1",
            "TC2", "TC3", "TC4", "CST",
            "LED", "PID", "P2P", "PP1",
            "PI1", "PI2", "PI3", "PI4",
            "PI5", "PI6", "PI7", "PI8",
            "S11", "S21", "S31", "S41",
            "S51", "S61", "S71", "S81",
            "T11", "T21", "T31", "T41",
            "T51", "T61", "T71", "T81",
            "P20", "P21", "P22", "P23",
            "P24", "P25", "P26", "P27",
            "P28", "P29", "P2A", "P2B",
            "P2C", "P2D", "P2E", "P2F",
            "P2G", "HOP", "BT1", "LN1",
            "LN2", "LN3", "PN1", "PN2",
            "PN3", "PN4", "E01", "E02",
            "E03", "E04", "E05", "E06",
            "E07", "E08", "E09", "E10",
            "E11", "E12", "E13", "E14",
            "E15", "E16", "E17", "E18",
            "E19", "E20", "E21", "E22",
            "E23", "BS1", "BS2", "BS3",
            "SR1", "SR2", "SR3"));

    /*     レジスタ設定バックアップファイル名正規表現     */
    public static final String BACKUP_FILENAME_PATTERN = "\\ALowLevelConfigration_\\d{14}\\.dat";

    //--------------------------------------------------------------------------------------
    // 定数定義 : UF-2200 HCMD
    //--------------------------------------------------------------------------------------
    // セクタの切替え等に使用するSendデータのサイズ(byte)
    public static final int SEND_SIZE = 256;

    // FW-ver読み込みに使用するサイズ(byte)
    public static final int UF2200_FWVER_SIZE = 52;

    // FW-verが格納されているアドレス
    public static final int UF2200_FWVER_ADDR = 0x100;

    // テキストセクタの最大サイズ(byte)
    public static final int UF2200_TEXT_MAXSIZE = 0x65000;
    // 書き込み終了フラグ格納領域サイズ
    public static final int UF2200_WRTENDFLG_SIZE = 2;
    // チェックサムフラグ格納領域サイズ
    public static final int UF2200_CSUMDATA_SIZE = 2;
    // テキストセクタ格納領域サイズ
    public static final int UF2200_SIZEINFO_SIZE = 4;
    // テキストセクタ情報の最終アドレス
    public static final int UF2200_SIZEINFO_ADDR = 0x134;
    // 書き込み終了の格納先アドレス
    public static final int UF2200_WRTENDFLG_ADDR = 0x138;
    // 書き込み終了の格納先フラグ1
    public static final int UF2200_WRTENDFLG_DATA1 = 0x5A;
    // 書き込み終了の格納先フラグ2
    public static final int UF2200_WRTENDFLG_DATA2 = 0xA5;
    // Hex情報のFWVersion格納領域先頭位置
    public static final int UF2200_FWVersionNameOffset = 0x03;
    // Hex情報のHardwareName格納領域MAXサイズ
    public static final int UF2200_HardwareNameSize = 0x0D;
    // Hex情報のModelName格納領域MAXサイズ
    public static final int UF2200_ModelNameSize = 0x14;
    // Hex情報のRegionName格納領域MAXサイズ
    public static final int UF2200_RegionNameSize = 0x04;
    // Hex情報のFWVersion格納領域MAXサイズ
    public static final int UF2200_FWVersionSize = 0x05;
    // Hex情報のFWVersionDate格納領域MAXサイズ
    public static final int UF2200_FWVersionDateSize = 0x0A;
    // ModelName比較領域のサイズ
    public static final int UF2200_CompareModelNameSize = 0x14;

    //--------------------------------------------------------------------------------------
    // 定数定義 : UF-3000 HCMD
    //--------------------------------------------------------------------------------------
    // FW-ver読み込みに使用するサイズ(byte)
    public static final int UF3000_FWVER_SIZE = 52;

    // FW-verが格納されているアドレス
    public static final int UF3000_FWVER_ADDR = 0x100;

    // テキストセクタの最大サイズ(byte)
    public static final int UF3000_TEXT_MAXSIZE = 0xE0000;
    // 書き込み終了フラグ格納領域サイズ
    public static final int UF3000_WRTENDFLG_SIZE = 2;
    // チェックサムフラグ格納領域サイズ
    public static final int UF3000_CSUMDATA_SIZE = 2;
    // テキストセクタ格納領域サイズ
    public static final int UF3000_SIZEINFO_SIZE = 4;
    // テキストセクタ情報の最終アドレス
    public static final int UF3000_SIZEINFO_ADDR = 0x134;
    // 書き込み終了の格納先アドレス
    public static final int UF3000_WRTENDFLG_ADDR = 0x138;
    // 書き込み終了の格納先フラグ1
    public static final int UF3000_WRTENDFLG_DATA1 = 0x5A;
    // 書き込み終了の格納先フラグ2
    public static final int UF3000_WRTENDFLG_DATA2 = 0xA5;
    // Hex情報のFWVersion格納領域先頭位置
    public static final int UF3000_FWVersionNameOffset = 0x03;
    // Hex情報のHardwareName格納領域MAXサイズ
    public static final int UF3000_HardwareNameSize = 0x0D;
    // Hex情報のModelName格納領域MAXサイズ
    public static final int UF3000_ModelNameSize = 0x14;
    // Hex情報のRegionName格納領域MAXサイズ
    public static final int UF3000_RegionNameSize = 0x04;
    // Hex情報のFWVersion格納領域MAXサイズ
    public static final int UF3000_FWVersionSize = 0x05;
    // Hex情報のFWVersionDate格納領域MAXサイズ
    public static final int UF3000_FWVersionDateSize = 0x0A;
    // ModelName比較領域のサイズ
    public static final int UF3000_CompareModelNameSize = 0x09;

    // BankのOffset最小値
    public static final int ReadBank_offset_Min = 0;
    // BankのOffset最大値
    public static final int ReadBank_offset_Max = 0x1FFFE;
    // Bankの読み込み最小値
    public static final int ReadBank_length_Min = 2;
    // Bankの読み込み最大値
    public static final int ReadBank_length_Max = 510;
    // 読み込みデータ種別：ID
    public static final int ReadKind_ID = 0;
    // 読み込みデータ種別：EPC
    public static final int ReadKind_EPC = 1;
    // 読み込みデータ種別：TID
    public static final int ReadKind_TID = 2;
    // 読み込みデータ種別：USER
    public static final int ReadKind_USER = 3;
    // 読み込みデータ種別：予約
    public static final int ReadKind_RESERVED = 4;

}
