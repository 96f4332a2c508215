package jp.co.talvito;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.talvito.callback.AntennaDuplicateCheckCallback;
import jp.co.talvito.callback.AntennaPolarizationCallback;
import jp.co.talvito.callback.BatteryExtendedDataCallback;
import jp.co.talvito.callback.BatteryLevelCallback;
import jp.co.talvito.callback.BluetoothDiscoveryEvent;
import jp.co.talvito.callback.ConnectionEventHandler;
import jp.co.talvito.callback.DataEventHandler;
import jp.co.talvito.callback.DoubleReadModeCallback;
import jp.co.talvito.callback.EndCallback;
import jp.co.talvito.callback.ErrorEventHandler;
import jp.co.talvito.callback.ExtendedEPCCallback;
import jp.co.talvito.callback.FWUpdateEventHandler;
import jp.co.talvito.callback.FWUpdateResultCallbackHandler;
import jp.co.talvito.callback.FilterInfoCallback;
import jp.co.talvito.callback.FirmwareVerCallback;
import jp.co.talvito.callback.FlagABCallback;
import jp.co.talvito.callback.FrequencyCallback;
import jp.co.talvito.callback.MisreadingPreventionSettingsCallback;
import jp.co.talvito.callback.PowerCallback;
import jp.co.talvito.callback.QValueCallback;
import jp.co.talvito.callback.ReadBarcodeCallback;
import jp.co.talvito.callback.ResultCallback;
import jp.co.talvito.callback.ResultTagCallback;
import jp.co.talvito.callback.RssiCallback;
import jp.co.talvito.callback.SavingEnergyCallback;
import jp.co.talvito.callback.SessionIDCallback;
import jp.co.talvito.callback.TagReadModeCallback;
import jp.co.talvito.callback.ThermalControlCallback;
import jp.co.talvito.callback.TriggerEventHandler;
import jp.co.talvito.callback.TriggerSwModeCallback;
import jp.co.talvito.callback.USBChargingCallback;
import jp.co.talvito.model.TagPack;

/**
 * RFID SDK's main class
 * 
 * <br>
 */
public class TecRfidSuite {

    /** Define a OPOS return code. */
    public static final int OPOS_SUCCESS = 0;
    /** Define a OPOS_E_CLOSED. */
    public static final int OPOS_E_CLOSED = 101;
    /** Define a OPOS_E_CLAIMED. */
    public static final int OPOS_E_CLAIMED = 102;
    /** Define a OPOS_E_NOTCLAIMED. */
    public static final int OPOS_E_NOTCLAIMED = 103;
    /** Define a OPOS_E_NOSERVICE. */
    public static final int OPOS_E_NOSERVICE = 104;
    /** Define a OPOS_E_DISABLED. */
    public static final int OPOS_E_DISABLED = 105;
    /** Define a OPOS_E_ILLEGAL. */
    public static final int OPOS_E_ILLEGAL = 106;
    /** Define a OPOS_E_NOHARDWARE. */
    public static final int OPOS_E_NOHARDWARE = 107;
    /** Define a OPOS_E_OFFLINE. */
    public static final int OPOS_E_OFFLINE = 108;
    /** Define a OPOS_E_NOEXIST. */
    public static final int OPOS_E_NOEXIST = 109;
    /** Define a OPOS_E_EXISTS. */
    public static final int OPOS_E_EXISTS = 110;
    /** Define a OPOS_E_FAILURE. */
    public static final int OPOS_E_FAILURE = 111;
    /** Define a OPOS_E_TIMEOUT. */
    public static final int OPOS_E_TIMEOUT = 112;
    /** Define a OPOS_E_BUSY. */
    public static final int OPOS_E_BUSY = 113;
    /** Define a OPOS_E_EXTENDED. */
    public static final int OPOS_E_EXTENDED = 114;
    /** Define a OPOS_E_RUNNING. */
    public static final int OPOS_E_RUNNING = 151;
    /** Define a OPOS_E_NOTAG. */
    public static final int OPOS_E_NOTAG = 152;
    /** Define a OPOS_E_ARG. */
    public static final int OPOS_E_ARG = 153;
    /** Define a OPOS_E_NEGO. */
    public static final int OPOS_E_NEGO = 154;
    /** Define a OPOS_E_BREAK. */
    public static final int OPOS_E_BREAK = 155;
    /** Define a OPOS_E_UNAVAILABLE. */
    public static final int OPOS_E_UNAVAILABLE = 156;
    /** Define a OPOS_E_EXCEPTION. */
    public static final int OPOS_E_EXCEPTION = 201;
    /** Define a OPOS_E_RES. */
    public static final int OPOS_E_RES = 301;
    /** Define a OPOS_E_OPT. */
    public static final int OPOS_E_OPT = 401;
    /** Define a OPOS_E_READFILE. */
    public static final int OPOS_E_READFILE = 501;
    /** Define a OPOS_E_WRITEFILE. */
    public static final int OPOS_E_WRITEFILE = 502;

    /** Indefinite scanner status. */
    public static final int INDEFINITE_SCANNER_ERROR = 2;
    /** Non-available scanner status. */
    public static final int NON_AVAILABLE_SCANNER_ERROR = 3;
    /** Indefinite tag read mode status. */
    public static final int INDEFINITE_TAGREADMODE_ERROR = 4;
    /** Non-available tag read mode status. */
    public static final int NON_AVAILABLE_TAGREADMODE_ERROR = 5;
    /** Indefinite truncate status. */
    public static final int INDEFINITE_TRUNCATE_ERROR = 0;
    /** Non-available truncate status. */
    public static final int NON_AVAILABLE_TRUNCATE_ERROR = 1;

    /** Define a OPOS_S_CLOSED. */
    public static final int OPOS_S_CLOSED = 1;
    /** Define a OPOS_S_IDLE. */
    public static final int OPOS_S_IDLE = 2;
    /** Define a OPOS_S_BUSY. */
    public static final int OPOS_S_BUSY = 3;

    /** Define a OPOS_FOREVER. */
    public static final int OPOS_FOREVER = -1;

    /** Disable double read mode */
    public static final int DoubleReadModeDisable = 0;

    /** Enable double read mode */
    public static final int DoubleReadModeEnable = 1;

    /** Key to store BarcodeHex values in BarcodePack */
    public static final String BarcodePackKeyBarcodeHex = "BarcodeHex";

    /** Trigger mode type Realtime */
    public static final int TrigModeTypeRealtime = 1;
    /** Trigger mode type Hold */
    public static final int TrigModeTypeHold = 2;
    /** Trigger mode type None */
    public static final int TrigModeTypeNone = 3;

    /** Automatic Frequency channel */
    public static final int FrequencyChannelTypeAuto = 1001;

    /** Frequency low channel Ch05 */
    public static final int FrequencyLowChannelTypeCh05 = 1;
    /** Frequency low channel Ch11 */
    public static final int FrequencyLowChannelTypeCh11 = 2;
    /** Frequency low channel Ch17 */
    public static final int FrequencyLowChannelTypeCh17 = 3;
    /** Frequency low channel Ch23 */
    public static final int FrequencyLowChannelTypeCh23 = 4;
    /** Frequency low channel Ch24 */
    public static final int FrequencyLowChannelTypeCh24 = 5;
    /** Frequency low channel Ch25 */
    public static final int FrequencyLowChannelTypeCh25 = 6;
    /** Frequency low channel Ch26 */
    public static final int FrequencyLowChannelTypeCh26 = 7;
    /** Frequency low channel Ch27 */
    public static final int FrequencyLowChannelTypeCh27 = 8;
    /** Frequency low channel Ch28 */
    public static final int FrequencyLowChannelTypeCh28 = 9;
    /** Frequency low channel Ch29 */
    public static final int FrequencyLowChannelTypeCh29 = 10;
    /** Frequency low channel Ch30 */
    public static final int FrequencyLowChannelTypeCh30 = 11;
    /** Frequency low channel Ch31 */
    public static final int FrequencyLowChannelTypeCh31 = 12;
    /** Frequency low channel Ch32 */
    public static final int FrequencyLowChannelTypeCh32 = 13;
    /** Frequency low channel Ch33 */
    public static final int FrequencyLowChannelTypeCh33 = 14;
    /** Frequency low channel Ch34 */
    public static final int FrequencyLowChannelTypeCh34 = 15;
    /** Frequency low channel Ch35 */
    public static final int FrequencyLowChannelTypeCh35 = 16;
    /** Frequency low channel Ch36 */
    public static final int FrequencyLowChannelTypeCh36 = 17;
    /** Frequency low channel Ch37 */
    public static final int FrequencyLowChannelTypeCh37 = 18;
    /** Frequency low channel Ch38 */
    public static final int FrequencyLowChannelTypeCh38 = 19;

    /** Frequency high channel Ch05 */
    public static final int FrequencyHighChannelTypeCh05 = 1;
    /** Frequency high channel Ch11 */
    public static final int FrequencyHighChannelTypeCh11 = 2;
    /** Frequency high channel Ch17 */
    public static final int FrequencyHighChannelTypeCh17 = 3;
    /** Frequency high channel Ch23 */
    public static final int FrequencyHighChannelTypeCh23 = 4;
    /** Frequency high channel Ch24 */
    public static final int FrequencyHighChannelTypeCh24 = 5;
    /** Frequency high channel Ch25 */
    public static final int FrequencyHighChannelTypeCh25 = 6;
    /** Frequency license channel Ch05 */
    public static final int FrequencyLicenseChannelTypeCh05 = FrequencyHighChannelTypeCh05;
    /** Frequency license channel Ch11 */
    public static final int FrequencyLicenseChannelTypeCh11 = FrequencyHighChannelTypeCh11;
    /** Frequency license channel Ch17 */
    public static final int FrequencyLicenseChannelTypeCh17 = FrequencyHighChannelTypeCh17;
    /** Frequency license channel Ch23 */
    public static final int FrequencyLicenseChannelTypeCh23 = FrequencyHighChannelTypeCh23;

    // Power level values (low range)
    public static final int LowRangePower125mW = 19;
    /**
     * Power constants are level indices, not milliwatts. Across every table the same index means
     * the same output, for example 19 is 125mW, 10 is 13mW and 0 is 1mW. Each step is roughly
     * x1.3, as in 97mW to 125mW. This table stops at 19.
     */
    public static final int LowRangePower97mW = 18;
    public static final int LowRangePower75mW = 17;
    public static final int LowRangePower58mW = 16;
    public static final int LowRangePower45mW = 15;
    public static final int LowRangePower35mW = 14;
    public static final int LowRangePower27mW = 13;
    public static final int LowRangePower21mW = 12;
    public static final int LowRangePower16mW = 11;
    public static final int LowRangePower13mW = 10;
    public static final int LowRangePower9_8mW = 9;
    public static final int LowRangePower7_6mW = 8;
    public static final int LowRangePower5_9mW = 7;
    public static final int LowRangePower4_6mW = 6;
    public static final int LowRangePower3_6mW = 5;
    public static final int LowRangePower2_8mW = 4;
    public static final int LowRangePower2_1mW = 3;
    public static final int LowRangePower1_7mW = 2;
    public static final int LowRangePower1_3mW = 1;
    public static final int LowRangePower1mW = 0;

    // Power level values (high range)
    public static final int HighRangePower500mW = 26;
    /**
     * Same index-to-milliwatt pairs as the low range, extended to 26 at 500mW. Levels 20 to 26
     * exist only in the high, license, scan-high and UF3000 tables.
     */
    public static final int HighRangePower410mW = 25;
    public static final int HighRangePower336mW = 24;
    public static final int HighRangePower276mW = 23;
    public static final int HighRangePower226mW = 22;
    public static final int HighRangePower186mW = 21;
    public static final int HighRangePower152mW = 20;
    public static final int HighRangePower125mW = 19;
    public static final int HighRangePower97mW = 18;
    public static final int HighRangePower75mW = 17;
    public static final int HighRangePower58mW = 16;
    public static final int HighRangePower45mW = 15;
    public static final int HighRangePower35mW = 14;
    public static final int HighRangePower27mW = 13;
    public static final int HighRangePower21mW = 12;
    public static final int HighRangePower16mW = 11;
    public static final int HighRangePower13mW = 10;
    public static final int HighRangePower9_8mW = 9;
    public static final int HighRangePower7_6mW = 8;
    public static final int HighRangePower5_9mW = 7;
    public static final int HighRangePower4_6mW = 6;
    public static final int HighRangePower3_6mW = 5;
    public static final int HighRangePower2_8mW = 4;
    public static final int HighRangePower2_1mW = 3;
    public static final int HighRangePower1_7mW = 2;
    public static final int HighRangePower1_3mW = 1;
    public static final int HighRangePower1mW = 0;

    // Power level values (license range)
    public static final int LicenseRangePower500mW = 26;
    /**
     * Mirrors the high-range table value for value, 0 to 26.
     */
    public static final int LicenseRangePower410mW = 25;
    public static final int LicenseRangePower336mW = 24;
    public static final int LicenseRangePowerr276mW = 23;
    public static final int LicenseRangePower226mW = 22;
    public static final int LicenseRangePower186mW = 21;
    public static final int LicenseRangePower152mW = 20;
    public static final int LicenseRangePower125mW = 19;
    public static final int LicenseRangePower97mW = 18;
    public static final int LicenseRangePower75mW = 17;
    public static final int LicenseRangePower58mW = 16;
    public static final int LicenseRangePower45mW = 15;
    public static final int LicenseRangePower35mW = 14;
    public static final int LicenseRangePower27mW = 13;
    public static final int LicenseRangePower21mW = 12;
    public static final int LicenseRangePower16mW = 11;
    public static final int LicenseRangePower13mW = 10;
    public static final int LicenseRangePower9_8mW = 9;
    public static final int LicenseRangePower7_6mW = 8;
    public static final int LicenseRangePower5_9mW = 7;
    public static final int LicenseRangePower4_6mW = 6;
    public static final int LicenseRangePower3_6mW = 5;
    public static final int LicenseRangePower2_8mW = 4;
    public static final int LicenseRangePower2_1mW = 3;
    public static final int LicenseRangePower1_7mW = 2;
    public static final int LicenseRangePower1_3mW = 1;
    public static final int LicenseRangePower1mW = 0;

    // Power level values (scan, low range)
    public static final int ScanLowRangePower125mW = 19;
    /**
     * Mirrors the plain low-range table, 0 to 19.
     */
    public static final int ScanLowRangePower97mW = 18;
    public static final int ScanLowRangePower75mW = 17;
    public static final int ScanLowRangePower58mW = 16;
    public static final int ScanLowRangePower45mW = 15;
    public static final int ScanLowRangePower35mW = 14;
    public static final int ScanLowRangePower27mW = 13;
    public static final int ScanLowRangePower21mW = 12;
    public static final int ScanLowRangePower16mW = 11;
    public static final int ScanLowRangePower13mW = 10;
    public static final int ScanLowRangePower9_8mW = 9;
    public static final int ScanLowRangePower7_6mW = 8;
    public static final int ScanLowRangePower5_9mW = 7;
    public static final int ScanLowRangePower4_6mW = 6;
    public static final int ScanLowRangePower3_6mW = 5;
    public static final int ScanLowRangePower2_8mW = 4;
    public static final int ScanLowRangePower2_1mW = 3;
    public static final int ScanLowRangePower1_7mW = 2;
    public static final int ScanLowRangePower1_3mW = 1;
    public static final int ScanLowRangePower1mW = 0;

    // Power level values (scan, high range)
    public static final int ScanHighRangePower1000mW = 31;
    /**
     * Extends past 26. Levels 27 to 31 step linearly by 100mW, 600mW to 1000mW, instead of the
     * x1.3 steps below 500mW.
     */
    public static final int ScanHighRangePower900mW = 30;
    public static final int ScanHighRangePower800mW = 29;
    public static final int ScanHighRangePower700mW = 28;
    public static final int ScanHighRangePower600mW = 27;
    public static final int ScanHighRangePower500mW = 26;
    public static final int ScanHighRangePower410mW = 25;
    public static final int ScanHighRangePower336mW = 24;
    public static final int ScanHighRangePower276mW = 23;
    public static final int ScanHighRangePower226mW = 22;
    public static final int ScanHighRangePower186mW = 21;
    public static final int ScanHighRangePower152mW = 20;
    public static final int ScanHighRangePower125mW = 19;
    public static final int ScanHighRangePower97mW = 18;
    public static final int ScanHighRangePower75mW = 17;
    public static final int ScanHighRangePower58mW = 16;
    public static final int ScanHighRangePower45mW = 15;
    public static final int ScanHighRangePower35mW = 14;
    public static final int ScanHighRangePower27mW = 13;
    public static final int ScanHighRangePower21mW = 12;
    public static final int ScanHighRangePower16mW = 11;
    public static final int ScanHighRangePower13mW = 10;
    public static final int ScanHighRangePower9_8mW = 9;
    public static final int ScanHighRangePower7_6mW = 8;
    public static final int ScanHighRangePower5_9mW = 7;
    public static final int ScanHighRangePower4_6mW = 6;
    public static final int ScanHighRangePower3_6mW = 5;
    public static final int ScanHighRangePower2_8mW = 4;
    public static final int ScanHighRangePower2_1mW = 3;
    public static final int ScanHighRangePower1_7mW = 2;
    public static final int ScanHighRangePower1_3mW = 1;
    public static final int ScanHighRangePower1mW = 0;

    // Power level values (scan, license range)
    public static final int ScanLicenseRangePower1000mW = 31;
    /**
     * Mirrors the scan high-range table, 0 to 31.
     */
    public static final int ScanLicenseRangePower900mW = 30;
    public static final int ScanLicenseRangePower800mW = 29;
    public static final int ScanLicenseRangePower700mW = 28;
    public static final int ScanLicenseRangePower600mW = 27;
    public static final int ScanLicenseRangePower500mW = 26;
    public static final int ScanLicenseRangePower410mW = 25;
    public static final int ScanLicenseRangePower336mW = 24;
    public static final int ScanLicenseRangePower276mW = 23;
    public static final int ScanLicenseRangePower226mW = 22;
    public static final int ScanLicenseRangePower186mW = 21;
    public static final int ScanLicenseRangePower152mW = 20;
    public static final int ScanLicenseRangePower125mW = 19;
    public static final int ScanLicenseRangePower97mW = 18;
    public static final int ScanLicenseRangePower75mW = 17;
    public static final int ScanLicenseRangePower58mW = 16;
    public static final int ScanLicenseRangePower45mW = 15;
    public static final int ScanLicenseRangePower35mW = 14;
    public static final int ScanLicenseRangePower27mW = 13;
    public static final int ScanLicenseRangePower21mW = 12;
    public static final int ScanLicenseRangePower16mW = 11;
    public static final int ScanLicenseRangePower13mW = 10;
    public static final int ScanLicenseRangePower9_8mW = 9;
    public static final int ScanLicenseRangePower7_6mW = 8;
    public static final int ScanLicenseRangePower5_9mW = 7;
    public static final int ScanLicenseRangePower4_6mW = 6;
    public static final int ScanLicenseRangePower3_6mW = 5;
    public static final int ScanLicenseRangePower2_8mW = 4;
    public static final int ScanLicenseRangePower2_1mW = 3;
    public static final int ScanLicenseRangePower1_7mW = 2;
    public static final int ScanLicenseRangePower1_3mW = 1;
    public static final int ScanLicenseRangePower1mW = 0;

    // Power level values (UF3000, low range)
    public static final int UF3000LowRangePower157mW = 21;
    /**
     * Both names carry level 21, so a level of 21 read back cannot tell them apart. This table
     * tops out at 21, two levels above the 19 of the plain low range.
     */
    public static final int UF3000LowRangePower186mW = UF3000LowRangePower157mW;
    public static final int UF3000LowRangePower152mW = 20;
    public static final int UF3000LowRangePower125mW = 19;
    public static final int UF3000LowRangePower97mW = 18;
    public static final int UF3000LowRangePower75mW = 17;
    public static final int UF3000LowRangePower58mW = 16;
    public static final int UF3000LowRangePower45mW = 15;
    public static final int UF3000LowRangePower35mW = 14;
    public static final int UF3000LowRangePower27mW = 13;
    public static final int UF3000LowRangePower21mW = 12;
    public static final int UF3000LowRangePower16mW = 11;
    public static final int UF3000LowRangePower13mW = 10;
    public static final int UF3000HLowRangePower9_8mW = 9;
    public static final int UF3000HLowRangePower7_6mW = 8;
    public static final int UF3000LowRangePower5_9mW = 7;
    public static final int UF3000LowRangePower4_6mW = 6;
    public static final int UF3000LowRangePower3_6mW = 5;
    public static final int UF3000LowRangePower2_8mW = 4;
    public static final int UF3000LowRangePower2_1mW = 3;
    public static final int UF3000LowRangePower1_7mW = 2;
    public static final int UF3000LowRangePower1_3mW = 1;
    public static final int UF3000LowRangePower1_0mW = 0;
    /**
     * Levels go below zero only in the UF3000 tables. Code that treats a power level as a
     * non-negative array index fails for these.
     */
    public static final int UF3000LowRangePower0_7mW = -1;
    /**
     * The 0_5mW and 0_50mW names differ only by a trailing zero, but they are distinct levels, -2
     * and -3.
     */
    public static final int UF3000LowRangePower0_5mW = -2;
    public static final int UF3000LowRangePower0_50mW = -3;

    // Power level values (UF3000, high range)
    public static final int UF3000HighRangePower1000mW = 31;
    /**
     * Same pairs as the scan high range, plus the negative levels down to -3.
     */
    public static final int UF3000HighRangePower900mW = 30;
    public static final int UF3000HighRangePower800mW = 29;
    public static final int UF3000HighRangePower700mW = 28;
    public static final int UF3000HighRangePower600mW = 27;
    public static final int UF3000HighRangePower500mW = 26;
    public static final int UF3000HighRangePower410mW = 25;
    public static final int UF3000HighRangePower336mW = 24;
    public static final int UF3000HighRangePower276mW = 23;
    public static final int UF3000HighRangePower226mW = 22;
    public static final int UF3000HighRangePower186mW = 21;
    public static final int UF3000HighRangePower152mW = 20;
    public static final int UF3000HighRangePower125mW = 19;
    public static final int UF3000HighRangePower97mW = 18;
    public static final int UF3000HighRangePower75mW = 17;
    public static final int UF3000HighRangePower58mW = 16;
    public static final int UF3000HighRangePower45mW = 15;
    public static final int UF3000HighRangePower35mW = 14;
    public static final int UF3000HighRangePower27mW = 13;
    public static final int UF3000HighRangePower21mW = 12;
    public static final int UF3000HighRangePower16mW = 11;
    public static final int UF3000HighRangePower13mW = 10;
    public static final int UF3000HighRangePower9_8mW = 9;
    public static final int UF3000HighRangePower7_6mW = 8;
    public static final int UF3000HighRangePower5_9mW = 7;
    public static final int UF3000HighRangePower4_6mW = 6;
    public static final int UF3000HighRangePower3_6mW = 5;
    public static final int UF3000HighRangePower2_8mW = 4;
    public static final int UF3000HighRangePower2_1mW = 3;
    public static final int UF3000HighRangePower1_7mW = 2;
    public static final int UF3000HighRangePower1_3mW = 1;
    public static final int UF3000HighRangePower1_0mW = 0;
    public static final int UF3000HighRangePower0_7mW = -1;
    public static final int UF3000HighRangePower0_5mW = -2;
    public static final int UF3000HighRangePower0_50mW = -3;

    // Power level values (UF3000, license range)
    public static final int UF3000LicenseRangePower1000mW = 31;
    /**
     * Mirrors the UF3000 high-range table, 31 down to -3.
     */
    public static final int UF3000LicenseRangePower900mW = 30;
    public static final int UF3000LicenseRangePower800mW = 29;
    public static final int UF3000LicenseRangePower700mW = 28;
    public static final int UF3000LicenseRangePower600mW = 27;
    public static final int UF3000LicenseRangePower500mW = 26;
    public static final int UF3000LicenseRangePower410mW = 25;
    public static final int UF3000LicenseRangePower336mW = 24;
    public static final int UF3000LicenseRangePower276mW = 23;
    public static final int UF3000LicenseRangePower226mW = 22;
    public static final int UF3000LicenseRangePower186mW = 21;
    public static final int UF3000LicenseRangePower152mW = 20;
    public static final int UF3000LicenseRangePower125mW = 19;
    public static final int UF3000LicenseRangePower97mW = 18;
    public static final int UF3000LicenseRangePower75mW = 17;
    public static final int UF3000LicenseRangePower58mW = 16;
    public static final int UF3000LicenseRangePower45mW = 15;
    public static final int UF3000LicenseRangePower35mW = 14;
    public static final int UF3000LicenseRangePower27mW = 13;
    public static final int UF3000LicenseRangePower21mW = 12;
    public static final int UF3000LicenseRangePower16mW = 11;
    public static final int UF3000LicenseRangePower13mW = 10;
    public static final int UF3000LicenseRangePower9_8mW = 9;
    public static final int UF3000LicenseRangePower7_6mW = 8;
    public static final int UF3000LicenseRangePower5_9mW = 7;
    public static final int UF3000LicenseRangePower4_6mW = 6;
    public static final int UF3000LicenseRangePower3_6mW = 5;
    public static final int UF3000LicenseRangePower2_8mW = 4;
    public static final int UF3000LicenseRangePower2_1mW = 3;
    public static final int UF3000LicenseRangePower1_7mW = 2;
    public static final int UF3000LicenseRangePower1_3mW = 1;
    public static final int UF3000LicenseRangePower1_0mW = 0;
    public static final int UF3000LicenseRangePower0_7mW = -1;
    public static final int UF3000LicenseRangePower0_5mW = -2;
    public static final int UF3000LicenseRangePower0_50mW = -3;

    /** USBCharging Disable */
    public static final int USBChargingDisable = 0;
    /** USBCharging Enable */
    public static final int USBChargingEnable = 1;

    /** Both Polarization */
    public static final int BothPolarization = 0;
    /** Vertical Polarization */
    public static final int VerticalPolarization = 1;
    /** Horizontal Polarization */
    public static final int HorizontalPolarization = 2;
    /** NotSpecified */
    public static final int NotSpecified = 3;

    /** ThermalControlON */
    public static final int ThermalControlON = 0;
    /** ThermalControlOFF */
    public static final int ThermalControlOFF = 1;

    /** NoChargingStatus */
    public static final int NoChargingStatus = 0;
    /** ChargingACAdaper */
    public static final int ChargingACAdaper = 1;
    /** ChargingUSBPort */
    public static final int ChargingUSB = 2;
    /** NotCharging */
    public static final int NotCharging = 3;

    /**
     * A fixed label string. It holds no version number.
     */
    public static final String suite_Name = "UF-2200 SDK for Android Version";

    /** Define a RFID_RT_ID. */
    public static final int RFID_RT_ID = 1;
    /** Define a RFID_RT_FULLUSERDATA. */
    public static final int RFID_RT_FULLUSERDATA = 2;
    /** Define a RFID_RT_ID_FULLUSERDATA. */
    public static final int RFID_RT_ID_FULLUSERDATA = 3;
    /** Define a RFID_RT_PARTIALUSERDATA. */
    public static final int RFID_RT_PARTIALUSERDATA = 4;
    /** Define a RFID_RT_ID_PARTIALUSERDATA. */
    public static final int RFID_RT_ID_PARTIALUSERDATA = 5;
    /** Define a RFID_RT_TID. */
    public static final int RFID_RT_TID = 6;
    /** Define a RFID_RT_USERDATA. */
    public static final int RFID_RT_USERDATA = 4;
    /** Define a RFID_RT_RESERVED. */
    public static final int RFID_RT_RESERVED = 7;

    /** WaveTechnologyType: No setting. */
    public static final int ENG_NON = 0;
    /** WaveTechnologyType: Power saving mode. */
    public static final int ENG_SAV = 1;

    /** LOG LEVEL: not output */
    public static final int LOG_LEVEL_NONE = 0;
    /** LOG LEVEL: output error information */
    public static final int LOG_LEVEL_ERROR = 1;
    /** LOG LEVEL: output regular information */
    public static final int LOG_LEVEL_INFO = 2;
    /** LOG LEVEL: output debug information */
    public static final int LOG_LEVEL_DEBUG = 3;

    /** Do not send results with duplicate check. */
    public static final int NO_REPORT = 0;
    /** Send results with duplicate check. */
    public static final int REPORT = 1;

    /**
     * Zero here turns the check on and one turns it off. This is the opposite of NO_REPORT/REPORT
     * and USBChargingDisable/Enable, where one means on.
     */
    public static final int DUPLICATE_CHECK = 0x00;
    public static final int NO_DUPLICATE_CHECK = 0x01;


    /** UF Channel Number05 */
    public static final int ChannelNumber05 = 5;
    /** UF Channel Number11 */
    public static final int ChannelNumber11 = 11;
    /** UF Channel Number17 */
    public static final int ChannelNumber17 = 17;
    /** UF Channel Number23 */
    public static final int ChannelNumber23 = 23;
    /** UF Channel Number24 */
    public static final int ChannelNumber24 = 24;
    /** UF Channel Number25 */
    public static final int ChannelNumber25 = 25;

    /** UF Channel Number26 */
    public static final int ChannelNumber26 = 26;
    /** UF Channel Number27 */
    public static final int ChannelNumber27 = 27;
    /** UF Channel Number28 */
    public static final int ChannelNumber28 = 28;
    /** UF Channel Number29 */
    public static final int ChannelNumber29 = 29;
    /** UF Channel Number30 */
    public static final int ChannelNumber30 = 30;
    /** UF Channel Number31 */
    public static final int ChannelNumber31 = 31;
    /** UF Channel Number32 */
    public static final int ChannelNumber32 = 32;
    /** UF Channel Number33 */
    public static final int ChannelNumber33 = 33;
    /** UF Channel Number34 */
    public static final int ChannelNumber34 = 34;
    /** UF Channel Number35 */
    public static final int ChannelNumber35 = 35;

    /** UF Channel Number36 */
    public static final int ChannelNumber36 = 36;
    /** UF Channel Number37 */
    public static final int ChannelNumber37 = 37;
    /** UF Channel Number38 */
    public static final int ChannelNumber38 = 38;


    /** Key to store Timeout values in OptionPack */
    public static final String OptionPackKeyTimeout = "Timeout";
    /** Key to store ConnectTimeout values in OptionPack */
    public static final String OptionPackKeyConnectTimeout = "ConnectTimeout";
    /** Key to store ZeroFire values in OptionPack */
    public static final String OptionPackKeyZeroFire = "ZeroFire";
    /** Key to store LogOutput values in OptionPack */
    public static final String OptionPackKeyLogOutput = "LogOutput";
    /** Key to store LogLevel values in OptionPack */
    public static final String OptionPackKeyLogLevel = "LogLevel";
    /** Key to store FullUserDataSize values in OptionPack */
    public static final String OptionPackKeyFullUserDataSize = "FullUserDataSize";
    /** Key to store MultiFilterEnsure values in OptionPack */
    public static final String OptionPackKeyMultiFilterEnsure = "MultiFilterEnsure";

    /** Just Filter Size. */
    public static final int FILTER_JUST = 32;
    /** Filter Mask Total Size. */
    public static final int FILTER_MASK_TOTAL_SIZE = 544;

    /** Filter SELECT Size. */
    public static final int FILTER_SIZE = 224;
    /** Multiple filter SELECT Indexer Max. */
    public static final int SELECT_INDEXER_MAX = 7;

    /** Key to store TwiceDuplicateEnable values in OptionPack */
    public static final String OptionPackKeyTwiceDuplicateEnable = "TwiceDuplicateEnable";
    /** Key to store TwiceDuplicateTime values in OptionPack */
    public static final String OptionPackKeyTwiceDuplicateTime = "TwiceDuplicateTime";
    /** Key to store TwiceDuplicateBufLen values in OptionPack */
    public static final String OptionPackKeyTwiceDuplicateBufLen = "TwiceDuplicateBufLen";
    /** Key to store FWRetryCount values in OptionPack */
    public static final String OptionPackKeyFWRetryCount = "FWRetryCount";
    /** Key to store FWRewriteMode values in OptionPack */
    public static final String OptionPackKeyFWRewriteMode = "FWRewriteMode";
    /** Key to store Type values in BarcodePack */
    public static final String BarcodePackKeyType = "Type";
    /** Key to store Length values in BarcodePack */
    public static final String BarcodePackKeyLength = "Length";
    /** Key to store Barcode values in BarcodePack */
    public static final String BarcodePackKeyBarcode = "Barcode";
    /** Key to store LogFileSize values in OptionPack */
    public static final String OptionPackKeyLogFileSize = "LogFileSize";

    /** Key to store RssiCh05 values in RssiPack */
    public static final String RssiPackKeyCh05 = "RssiCh05";
    /** Key to store RssiCh11 values in RssiPack */
    public static final String RssiPackKeyCh11 = "RssiCh11";
    /** Key to store RssiCh17 values in RssiPack */
    public static final String RssiPackKeyCh17 = "RssiCh17";
    /** Key to store RssiCh23 values in RssiPack */
    public static final String RssiPackKeyCh23 = "RssiCh23";
    /** Key to store RssiCh24 values in RssiPack */
    public static final String RssiPackKeyCh24 = "RssiCh24";
    /** Key to store RssiCh25 values in RssiPack */
    public static final String RssiPackKeyCh25 = "RssiCh25";

    /** Key to store RssiCh26 values in RssiPack */
    public static final String RssiPackKeyCh26 = "RssiCh26";
    /** Key to store RssiCh27 values in RssiPack */
    public static final String RssiPackKeyCh27 = "RssiCh27";
    /** Key to store RssiCh28 values in RssiPack */
    public static final String RssiPackKeyCh28 = "RssiCh28";
    /** Key to store RssiCh29 values in RssiPack */
    public static final String RssiPackKeyCh29 = "RssiCh29";
    /** Key to store RssiCh30 values in RssiPack */
    public static final String RssiPackKeyCh30 = "RssiCh30";
    /** Key to store RssiCh31 values in RssiPack */
    public static final String RssiPackKeyCh31 = "RssiCh31";
    /** Key to store RssiCh32 values in RssiPack */
    public static final String RssiPackKeyCh32 = "RssiCh32";
    /** Key to store RssiCh33 values in RssiPack */
    public static final String RssiPackKeyCh33 = "RssiCh33";
    /** Key to store RssiCh34 values in RssiPack */
    public static final String RssiPackKeyCh34 = "RssiCh34";
    /** Key to store RssiCh35 values in RssiPack */
    public static final String RssiPackKeyCh35 = "RssiCh35";

    /** Key to store RssiCh36 values in RssiPack */
    public static final String RssiPackKeyCh36 = "RssiCh36";
    /** Key to store RssiCh37 values in RssiPack */
    public static final String RssiPackKeyCh37 = "RssiCh37";
    /** Key to store RssiCh38 values in RssiPack */
    public static final String RssiPackKeyCh38 = "RssiCh38";


    /** Connect State None */
    public static final int ConnectStateNone = 0;

    /** Connect State Online */
    public static final int ConnectStateOnline = 1;

    /** Connect State Offline */
    public static final int ConnectStateOffline = 2;

    /** ReportSuppleType None */
    public static final int ReportSuppleTypeNone = 0;
    /** ReportSuppleType AGC */
    public static final int ReportSuppleTypeAgc = 1;

    /** LockFieldType EPC */
    public static final int LockFieldTypeEPC = 1;
    /** LockFieldType User */
    public static final int LockFieldTypeUser = 2;
    /** LockFieldType KillPW */
    public static final int LockFieldTypeKillPW = 4;

    /** WaveStrengthStage16 */
    public static final int WaveStrengthStage16 = 0;
    /** WaveStrengthStage256 */
    public static final int WaveStrengthStage256 = 1;

    /** FlagAB */
    public static final int FlagAB = 0;
    /** FlagA */
    public static final int FlagA = 1;
    /** FlagB */
    public static final int FlagB = 2;

    /** AutomaticGetMode */
    public static final int AutomaticGetMode = 0;
    /** PowerAutomaticAdjustmentMode */
    public static final int PowerAutomaticAdjustmentMode = 1;

    /** Key to store GS1-128 data type values in OptionPack */
    public static final String OptionPackKeyGS1_128DataType = "GS1-128DataType";

    public enum TagReadSpeedType {
        /**
         * Ids here happen to equal ordinal(), but setTagReadMode takes the plain int. Pass
         * getInt() so reordering the constants cannot change what is sent.
         */
        FM0_TYPE (0),
        MEDIUM_SPEED_TYPE (1),
        HIGH_SPEED_TYPE (2),
        LOW_SPEED_TYPE (3),
        FM0_MEDIUM_SPEED_TYPE (4),
        FM0_250K(5),
        FM0_300K(6)
    ;

        /**
         * The int handed to the device layer. Changing it changes the meaning of values already
         * sent or compared.
         */
        private final int id;

        TagReadSpeedType(int id) {
            this.id = id;
        }

        /**
         * Use this, not ordinal(), when calling the int-typed setters.
         */
        public int getInt() {
            return id;
        }
    };

    public enum TagReadMillerType {
        /**
         * Ids start at 1, so ordinal() is one less than getInt() for every constant. Pass getInt()
         * wherever an int Miller value is expected.
         */
        MILLER2_TYPE (1),
        MILLER4_TYPE (2),
        MILLER8_TYPE (3)
        ;

        private final int id;

        TagReadMillerType(int id) {
            this.id = id;
        }

        public int getInt() {
            return id;
        }
    };

    /** ScannerDecision */
    public enum ScannerDecision {
        /**
         * These ids (0 to 2) overlap the INDEFINITE_/NON_AVAILABLE_SCANNER_ERROR constants (2 and
         * 3). A returned 2 matches AVAILABLE_SCANNER here but INDEFINITE_SCANNER_ERROR there, so
         * compare only within one set.
         */
        INDEFINITE_SCANNER_STATE (0),
        NON_AVAILABLE_SCANNER (1),
        AVAILABLE_SCANNER (2)
        ;

        private final int id;

        ScannerDecision(int id) {
            this.id = id;
        }

        public int getInt() {
            return id;
        }
    };

    /** TagReadModeDecision */
    public enum TagReadModeDecision {
        /**
         * Ids 0 to 2 share values with INDEFINITE_TAGREADMODE_ERROR (4) and
         * NON_AVAILABLE_TAGREADMODE_ERROR (5) only in that both are small ints. Keep comparisons
         * within one set.
         */
        INDEFINITE_TAGREADMODE_STATE (0),
        NON_AVAILABLE_TAGREADMODE_STATE (1),
        AVAILABLE_TAGREADMODE_STATE (2)
        ;

        private final int id;

        TagReadModeDecision(int id) {
            this.id = id;
        }

        public int getInt() {
            return id;
        }
    };

    /** TruncateDecision */
    public enum TruncateDecision {
        /**
         * INDEFINITE_TRUNCATE_STATE and INDEFINITE_TRUNCATE_ERROR are both 0, and NON_AVAILABLE in
         * both sets is 1. AVAILABLE_TRUNCATE_STATE (2) has no counterpart in the error constants.
         */
        INDEFINITE_TRUNCATE_STATE (0),
        NON_AVAILABLE_TRUNCATE_STATE (1),
        AVAILABLE_TRUNCATE_STATE (2)
        ;

        private final int id;

        TruncateDecision(int id) {
            this.id = id;
        }

        public int getInt() {
            return id;
        }
    };

    /**
     * getCommunicationMode returns a plain int. Compare it against getInt() of these constants,
     * where 0 means no connection type.
     */
    public enum CommunicationMode {
        COMMUNICATION_MODE_NONE (0),
        COMMUNICATION_MODE_SPP (1),
        COMMUNICATION_MODE_USB (2),
        COMMUNICATION_MODE_BLE (3)
        ;

        private final int id;

        CommunicationMode(int id) {
            this.id = id;
        }

        public int getInt() {
            return id;
        }
    }

    /** Use the CenterManager */
    private CenterManager centerManager = null;

    /**
     * Initialize singleton
     */
    private static class TecRfidSuiteHolder {
        /**
         * The holder class is loaded only on the first getInstance call. The JVM's class
         * initialisation then builds exactly one TecRfidSuite, and one CenterManager with it,
         * without explicit locking.
         */
        private static final TecRfidSuite instance = new TecRfidSuite();
    }

    /**
     * Getting the TecRfidSuite instance
     * @return TecRfidSuite instance
     * 
     * <br>
     */
    public static TecRfidSuite getInstance() {
        // Every caller shares this instance, so settings and open connections made through one
        // caller are visible to all others.
        return TecRfidSuiteHolder.instance;
    }

    /**
     * Constructor.
     * 
     * <br>
     */
    private TecRfidSuite() {
        // The only place centerManager is assigned in this class. Every device call below
        // delegates to this single object.
        this.centerManager = new CenterManager();
    }

    /**
     * Get claiming status.
     * 
     * @return {@code true}: claimed | {@code false}: not claimed
     * 
     * <br>
     */
    public boolean isClaimed() {
        // Property getters record OPOS_SUCCESS before reading. A later getResultCode therefore
        // reports success for this read, not the status of whatever ran before it.
        Util.resultCodeSetter(OPOS_SUCCESS, 0);
        return RfidProperty.isClaimed();
    }

    /**
     * Get DataEvent enabled status.
     * 
     * @return {@code true}: DataEvent enabled | {@code false}: DataEvent disabled
     * 
     * <br>
     */
    public boolean isDataEventEnabled() {
        Util.resultCodeSetter(OPOS_SUCCESS, 0);
        return RfidProperty.isDataEventEnabled();
    }

    /**
     * Set DataEvent enabled status.
     * 
     * @param enabled {@code true}: DataEvent enabled | {@code false}: DataEvent disabled
     * @return Result of processing
     * 
     * <br>
     */
    public int setDataEventEnabled(boolean enabled) {
        Log.info("Start enabled = " + enabled );

        // Pending data events are fired only when the property change succeeds. A failing set
        // leaves queued events where they are.
        int ret = RfidProperty.setDataEventEnabled(enabled);

        if (ret == OPOS_SUCCESS) {
            // Fire pending data events if needed
            this.centerManager.fireDataEvntIfNeed();
        }

        // Recorded after the pending-event fire. Whatever the fire does to the stored code, the
        // caller still sees the code from setting the property.
        Util.resultCodeSetter(ret, 0);
        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Get DeviceEnabled status.
     * 
     * @return {@code true}: Enabled | {@code false}: Disabled
     * 
     * <br>
     */
    public boolean isDeviceEnabled() {
        Util.resultCodeSetter(OPOS_SUCCESS, 0);
        return RfidProperty.isDeviceEnabled();
    }

    /**
     * Enable/Disable DeviceEnabled.
     * 
     * @param deviceEnabled {@code true}: Enabled | {@code false}: Disabled
     * @return Result of processing
     * 
     * <br>
     */
    public int setDeviceEnabled(boolean deviceEnabled) {
        Log.info("Start deviceEnabled = " + deviceEnabled );

        // Unlike setDataEventEnabled, a successful change here fires no pending data events.
        int ret = RfidProperty.setDeviceEnabled(deviceEnabled);

        Util.resultCodeSetter(ret, 0);
        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Get open result.
     * @return Open result
     * 
     * <br>
     */
    public int getOpenResult() {
        Util.resultCodeSetter(OPOS_SUCCESS, 0);
        return RfidProperty.getOpenResult();
    }

    /**
     * Get result code.
     * @return Result code
     * 
     * <br>
     */
    public int getResultCode() {
        // Reads the stored code without calling Util.resultCodeSetter, unlike the property getters
        // around it, so asking for the result code never resets the value it is meant to report.
        return RfidProperty.getResultCode();
    }

    /**
     * Get extended result code.
     * @return Extended result code
     * 
     * <br>
     */
    public int getResultCodeExtended() {
        // Like getResultCode, this leaves the stored codes untouched, so the pair can be read back
        // to back after a failing call.
        return RfidProperty.getResultCodeExtended();
    }

    /**
     * Get the current status.
     * @return Current status (OPOS_S_CLOSED: Closed/OPOS_S_IDLE: Idle/OPOS_S_BUSY: busy)
     * 
     * <br>
     */
    public int getState() {
        Util.resultCodeSetter(OPOS_SUCCESS, 0);
        return RfidProperty.getState();
    }

    /**
     * Get the current ConnectionState.
     * @return The current status of the connection (0: ConnectStateNone / 1: ConnectStateOnline / 2: ConnectStateOffline)
     * 
     * <br>
     */
    public int getConnectionState() {
        Util.resultCodeSetter(OPOS_SUCCESS, 0);
        return RfidProperty.getConnectionState();
    }

    /**
     * Get ContinuousReadMode status.
     * @return {@code true}: ContinuousReadMode | {@code false}: Not ContinuousReadMode
     * 
     * <br>
     */
    public boolean isContinuousReadMode() {
        Util.resultCodeSetter(OPOS_SUCCESS, 0);
        return RfidProperty.isContinuousReadMode();
    }

    /**
     * Get the current ReadTimerInterval.
     * @return ReadTimer interval
     * 
     * <br>
     */
    public int getReadTimerInterval() {
        Util.resultCodeSetter(OPOS_SUCCESS, 0);
        return RfidProperty.getReadTimerInterval();
    }

    /**
     * Set the interval of continuous reading with the ReadTimer timer.
     * @param timerInterval ReadTimer interval
     * @return Processing execution result
     * 
     * <br>
     */
    public int setReadTimerInterval(int timerInterval) {
        Log.info("Start timerInterval = " + timerInterval );

        int ret = RfidProperty.setReadTimerInterval(timerInterval);

        Util.resultCodeSetter(ret, 0);
        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Get IsAvailableScanner.
     * 
     * @return {@code INDEFINITE_SCANNER_STATE:Scanning status undefined} | {@code NON_AVAILABLE_SCANNER:Invalid scanning status.} | {@code AVAILABLE_SCANNER:Valid scanning status.}
     * 
     * <br>
     */
    public int getIsAvailableScanner() {
        Log.info("Start getIsAvailableScanner");

        // Delegated calls like this one do not reset the result code in this class. What
        // getResultCode reports afterwards depends on CenterManager alone.
        int ret = this.centerManager.getIsAvailableScanner();

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Get IsAvailableTagReadMode.
     * 
     * @return {@code INDEFINITE_TAGREADMODE_STATE:TagReadMode status undefined} | {@code NON_AVAILABLE_TAGREADMODE_STATE:Invalid TagReadMode status.} | {@code AVAILABLE_TAGREADMODE_STATE:Valid TagReadMode status.}
     * 
     * <br>
     */
    public int getIsAvailableTagReadMode() {
        Log.info("Start getIsAvailableTagReadMode");

        int ret = this.centerManager.getIsAvailableTagReadMode();

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Get IsAvailableTruncate.
     * 
     * @return {@code INDEFINITE_TRUNCATE_STATE:Truncate status undefined} | {@code NON_AVAILABLE_TRUNCATE_STATE:Invalid Truncate status.} | {@code AVAILABLE_TRUNCATE_STATE:Valid Truncate status.}
     * 
     * <br>
     */
    public int getIsAvailableTruncate() {
        Log.info("Start getIsAvailableTruncate");

        int ret = this.centerManager.getIsAvailableTruncate();

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Get connection type.
     * 
     * @return {@code COMMUNICATION_MODE_NONE:No connection type specified} | {@code COMMUNICATION_MODE_SPP:SPP connection} | {@code COMMUNICATION_MODE_USB:USB connection} | {@code COMMUNICATION_MODE_BLE:BLE connection}
     * 
     * <br>
     */
    public int getCommunicationMode() {
        // Returns a CommunicationMode id from 0 to 3, with the result code reset to success first.
        Util.resultCodeSetter(OPOS_SUCCESS, 0);
        return RfidProperty.getCommunicationMode();
    }

    /**
     * Open a connection to the device specified by the specified logical name.
     * @param logicalName Connection name
     * @return Processing execution result
     * 
     * <br>
     */
    public int open(String logicalName) {
        Log.info("Start deviceName = " + logicalName );

        // Opens without the preOpen step that the Context overload performs.
        int ret = this.centerManager.open(logicalName);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Open a connection to the device specified by the specified logical name.
     * @param logicalName Connection name
     * @param context Context
     * @return Processing execution result
     * 
     * <br>
     */
    public int open(String logicalName, Context context) {
        // Prepare the center manager with the context before opening
        this.centerManager.preOpen(context);

        Log.info("Start deviceName = " + logicalName );

        // The two-argument open runs preOpen with the context first. The one-argument open skips
        // that step and passes no context.
        int ret = this.centerManager.open(logicalName, context);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Closes a connection to the specified logical name device.
     * @return Processing execution result
     * 
     * <br>
     */
    public int close() {
        Log.info("Start");

        int ret = this.centerManager.close();

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Connect to the device.
     *
     * @param connectionString Connection string of the device
     * @param connectionEvent Connection event handler
     * @return Processing execution result
     * 
     * <br>
     */
    public int claimDevice(String connectionString, ConnectionEventHandler connectionEvent) {
        // The connection string is logged as given.
        Log.info("Start connectionString = " + connectionString + ", callback = " + connectionEvent );

        int ret = this.centerManager.connectToDevice(connectionString, connectionEvent);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Release device.
     * @return Processing execution result
     * 
     * <br>
     */
    public int releaseDevice() {
        Log.info("Start");

        int ret = this.centerManager.releaseDevice();

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Clear input buffer contents
     * @return Processing execution result
     * 
     * <br>
     */
    public int clearInput() {
        Log.info("Start");

        int ret = this.centerManager.clearInput();

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Clear output buffer contents
     * @return Processing execution result
     * 
     * <br>
     */
    public int clearOutput() {
        Log.info("Start");

        int ret = this.centerManager.clearOutput();

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Disable (kill) a tag.
     * @param tagID Tag ID
     * @param timeout Maximum time to wait [milliseconds]. {@code OPOS_FOREVER(-1)}
     * @param killPassword Kill password
     * @param resultCallback Result of processing
     * @return Processing execution result
     * 
     * <br>
     */
    public int disableTag(String tagID, int timeout, String killPassword, ResultCallback resultCallback) {
        // The kill password is written to the log only as ***. Any new secret parameter has to be
        // masked the same way, since the rest of the line goes to the log as is.
        Log.info("Start tagID = " + tagID + ", timeout = " + timeout + ", killPassword = ***" + ", callback = " + resultCallback );

        // A timeout of OPOS_FOREVER (-1) asks to wait without limit, and any other value is in
        // milliseconds. This class passes the value through without checking it.
        int ret = this.centerManager.disableTag(tagID, timeout, killPassword, resultCallback);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Locks the area specified in accordance with lockFieldType.
     * @param tagID Tag ID
     * @param timeout Maximum time to wait [milliseconds]. {@code OPOS_FOREVER(-1)}
     * @param accessPassword Access password
     * @param lockFieldType Lock field type (LockFieldTypeEPC | LockFieldTypeUser | LockFieldTypeKillPW)
     * @param resultCallback Result of processing
     * @return Processing execution result
     * 
     * <br>
     */
    public int lockTag(String tagID, int timeout, String accessPassword, int lockFieldType, ResultCallback resultCallback) {
        // The access password is masked, while the tag ID and lock field type are logged as
        // passed.
        Log.info("Start tagID = " + tagID + ", timeout = " + timeout + ", accessPassword = ***" + ", lockFieldType = " + lockFieldType + ", callback = " + resultCallback );

        int ret = this.centerManager.lockTag(tagID, timeout, accessPassword, lockFieldType, resultCallback);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Unlocks the area specified in accordance with lockFieldType.
     * @param tagID Tag ID
     * @param timeout Maximum time to wait [milliseconds]. {@code OPOS_FOREVER(-1)}
     * @param accessPassword Access password
     * @param lockFieldType Lock field type (LockFieldTypeEPC | LockFieldTypeUser | LockFieldTypeKillPW)
     * @param resultCallback Result of processing
     * @return Processing execution result
     * 
     * <br>
     */
    public int unlockTag(String tagID, int timeout, String accessPassword, int lockFieldType, ResultCallback resultCallback) {
        // The access password is masked in the log.
        Log.info("Start tagID = " + tagID + ", timeout = " + timeout + ", accessPassword = ***" + ", callback = " + resultCallback );

        int ret = this.centerManager.unlockTag(tagID, timeout, accessPassword, lockFieldType, resultCallback);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Read the information of the specified tags.
     * 
     * @param cmd Read command( RFID_RT_ID | RFID_RT_FULLUSERDATA | RFID_RT_ID_FULLUSERDATA | RFID_RT_PARTIALUSERDATA | RFID_RT_ID_PARTIALUSERDATA | RFID_RT_TID | RFID_RT_USERDATA | RFID_RT_RESERVED )
     * @param tagID Tag ID
     * @param filterID Filter ID
     * @param filtermask Filter mask
     * @param start Start position
     * @param length Read length
     * @param timeout Maximum time to wait [milliseconds]. {@code OPOS_FOREVER(-1)}
     * @param callback Result of processing
     * @return Processing execution result
     * 
     * <br>
     */
    public int readTags(int cmd, String tagID, String filterID, String filtermask, int start, int length, int timeout, ResultTagCallback callback) {
        Log.info("Start cmd = " + cmd + ", tagID = " + tagID + ", filterID = " + filterID + ", filtermask = " + filtermask + ", start = " + start + ", length = " + length + ", timeout = " + timeout + ", callback = " + callback );

        // RFID_RT_USERDATA and RFID_RT_PARTIALUSERDATA are both 4, so the two names request the
        // same read.
        int ret = this.centerManager.readTags(cmd, tagID, filterID, filtermask, start, length, timeout, callback);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Start collecting tags.
     * @param filterID Filter ID
     * @param filtermask Filter mask
     * @param timeout Maximum time to wait [milliseconds]
     * @param dataEvent Data event handler
     * @param errorEvent Error event handler
     * @return Processing execution result
     * 
     * <br>
     */
    public int startReadTags(String filterID, String filtermask, int timeout, DataEventHandler dataEvent, ErrorEventHandler errorEvent) {
        Log.info("Start filterID = " + filterID + ", filtermask = " + filtermask + ", timeout = " + timeout + ", dataEvent = " + dataEvent + ", errorEvent = " + errorEvent );

        // Tags are delivered through dataEvent and failures through errorEvent. The returned int
        // is only the result of this call.
        int ret = this.centerManager.startReadTags(filterID, filtermask, timeout, dataEvent, errorEvent);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Stop collecting tags.
     * @param callback Result of processing
     * @return processing execution result
     * 
     * <br>
     */
    public int stopReadTags(ResultCallback callback) {
        Log.info("Start callback = " + callback );

        int ret = this.centerManager.stopReadTags(callback);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Write data to user memory of tag.
     * 
     * @param tagID Tag ID
     * @param userData User data to write
     * @param startIndex Starting position
     * @param timeout Maximum time to wait [milliseconds]. {@code OPOS_FOREVER (-1)}
     * @param accessPassword Access password
     * @param callback Result of processing
     * @return Processing execution result
     * 
     * <br>
     */
    public int writeTagData(String tagID, String userData, int startIndex, int timeout, String accessPassword, ResultCallback callback) {
        // Only the password is masked. The user data itself appears in the log in full.
        Log.info("Start tagID = " + tagID + ", userData = " + userData + ", start = " + startIndex + ", timeout = " + timeout + ", password = ***" + ", callback = " + callback );

        int ret = this.centerManager.writeTagData(tagID, userData, startIndex, timeout, accessPassword, callback);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Write data to TagID (EPC) of tag.
     * 
     * @param sourceID Current tag ID
     * @param destID New tag ID
     * @param startIndex Starting position
     * @param timeout Maximum time to wait [milliseconds]. {@code OPOS_FOREVER (-1)}
     * @param accessPassword Access password
     * @param callback Result of processing
     * @return Processing execution result
     * 
     * <br>
     */
    public int writeTagID(String sourceID, String destID, int startIndex, int timeout, String accessPassword, ResultCallback callback) {
        // Both tag IDs are logged as passed, and the password is masked.
        Log.info("Start sourceID = " + sourceID + ", destID = " + destID + ", start = " + startIndex + ", timeout = " + timeout + ", password = ***" + ", callback = " + callback );

        int ret = this.centerManager.writeTagID(sourceID, destID, startIndex, timeout, accessPassword, callback);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Write the access password of tag.
     * 
     * @param tagID Tag ID
     * @param accessPassword New access password
     * @param timeout Maximum time to wait [milliseconds]. {@code OPOS_FOREVER (-1)}
     * @param oldPassword Current access password
     * @param callback Result of processing
     * @return Processing execution result
     * 
     * <br>
     */
    public int writeTagAccessPassword(String tagID, String accessPassword, int timeout, String oldPassword, ResultCallback callback) {
        // Both the new and the old password are masked in the log.
        Log.info("Start tagID = " + tagID + ", accessPassword = ***" + ", timeout = " + timeout + ", oldPassword = ***" + ", callback = " + callback );

        int ret = this.centerManager.writeTagAccessPassword(tagID, accessPassword, timeout, oldPassword, callback);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Write the kill password of tag.
     * 
     * @param tagID Tag ID
     * @param killPassword New kill password
     * @param timeout Maximum time to wait [milliseconds]. {@code OPOS_FOREVER (-1)}
     * @param accessPassword Access password
     * @param callback Result of processing
     * @return Processing execution result
     * 
     * <br>
     */
    public int writeTagKillPassword(String tagID, String killPassword, int timeout, String accessPassword, ResultCallback callback) {
        // Both passwords are masked in the log.
        Log.info("Start tagID = " + tagID + ", killPassword = ***" + ", timeout = " + timeout + ", accessPassword = ***" + ", callback = " + callback );

        int ret = this.centerManager.writeTagKillPassword(tagID, killPassword, timeout, accessPassword, callback);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Get ContinuousTagArray.
     * @param tagList Receives the collected tags
     * @return Processing execution result
     * 
     * <br>
     */
    public int takeContinuousTag(Map<String, TagPack> tagList) {
        Log.info("Start tagList = " + tagList );

        // Results are written into the caller's map, keyed by String, so the caller has to supply
        // a non-null, mutable map.
        int ret = this.centerManager.takeContinuousTag(tagList);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Get battery level.
     * @param callback Result of processing
     * @return Processing execution result
     * 
     * <br>
     */
    public int getBatteryLevel(BatteryLevelCallback callback) {
        Log.info("Start callback = " + callback );

        int ret = this.centerManager.getBatteryLevel(callback);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Get TriggerSWMode.
     * @param callback Result of processing
     * @return Processing execution result
     * 
     * <br>
     */
    public int getTriggerSwMode(TriggerSwModeCallback callback) {
        Log.info("Start callback = " + callback );

        int ret = this.centerManager.getTriggerSwMode(callback);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Set TriggerSWMode for Tag Reading
     * @param trigMode TriggerSWmode({@code TrigModeTypeRealtime(1): Real time} | {@code TrigModeTypeHold(2): Hold})
     * @param callback Result of processing
     * @return Processing execution result
     * 
     * <br>
     */
    public int setTriggerSwMode(int trigMode, ResultCallback callback) {
        Log.info("Start trigMode = " + trigMode + ", callback = " + callback );

        // trigMode is TrigModeTypeRealtime (1) or TrigModeTypeHold (2). TrigModeTypeNone (3) is
        // defined but not listed for this setter.
        int ret = this.centerManager.setTriggerSwMode(trigMode, callback);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Get power level.
     * @param callback Result of processing
     * @return Processing execution result
     * 
     * <br>
     */
    public int getPower(PowerCallback callback) {
        Log.info("Start callback = " + callback );

        int ret = this.centerManager.getPower(callback);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Set power level according to the input parameters.
     * @param powerLevel Power level
     * @param callback Result of processing
     * @return Processing execution result
     * 
     * <br>
     */
    public int setPower(int powerLevel, ResultCallback callback) {
        Log.info("Start powerLevel = " + powerLevel + ", callback = " + callback );

        int ret = this.centerManager.setPower(powerLevel, callback);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Get Q value.
     * @param callback Result of processing
     * @return Processing execution result
     * 
     * <br>
     */
    public int getQValue(QValueCallback callback) {
        Log.info("Start callback = " + callback );

        int ret = this.centerManager.getQValue(callback);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Set Q value according to the input parameters.
     * @param qValue Q value
     * @param resultCallback Result of processing
     * @return Processing execution result
     * 
     * <br>
     */
    public int setQValue(int qValue, ResultCallback resultCallback) {
        Log.info("Start qValue = " + qValue + ", callback = " + resultCallback );

        int ret = this.centerManager.setQValue(qValue, resultCallback);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Get frequency setting.
     * @param callback Result of processing
     * @return Processing execution result
     * 
     * <br>
     */
    public int getFrequency(FrequencyCallback callback) {
        Log.info("Start callback = " + callback );

        int ret = this.centerManager.getFrequency(callback);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Set frequency settings according to input parameters
     * @param frequencyChannel Frequency channel
     * @param autoFrequencyList Channel list used when frequencyChannel is FrequencyChannelTypeAuto
     * @param resultCallback Result of processing
     * @return Processing execution result
     * 
     * <br>
     */
    public int setFrequency(int frequencyChannel, ArrayList<Integer> autoFrequencyList, ResultCallback resultCallback) {
        Log.info("Start frequencyChannel = " + frequencyChannel + ", autoFrequencyList = " + autoFrequencyList + ", callback = " + resultCallback );

        // frequencyChannel takes a FrequencyLow/High/LicenseChannelType index (1 to 19) or
        // FrequencyChannelTypeAuto (1001). Those indices are not the channel numbers of the
        // ChannelNumber constants; Ch05, for example, is index 1 but number 5.
        int ret = this.centerManager.setFrequency(frequencyChannel, autoFrequencyList, resultCallback);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Get Rssi.
     * @param callback Result of processing
     * @return Processing execution result
     * 
     * <br>
     */
    public int getRssi(RssiCallback callback) {
        Log.info("Start callback = " + callback );

        int ret = this.centerManager.getRssi(callback);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Get RssiEx.
     * @param callback Result of processing
     * @return Processing execution result
     * 
     * <br>
     */
    public int getRssiEx(RssiCallback callback) {
        Log.info("Start callback = " + callback );
        int ret = this.centerManager.getRssiEx(callback);
        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Get the list of devices that have been paired by Bluetooth.
     * @param adressArray Address list
     * @return Processing execution result
     * 
     * <br>
     */
    public int getBluetoothList(ArrayList<String> adressArray) {
        Log.info("Start adressArray = " + adressArray );

        // Addresses are added to the caller's list, so a mutable list has to be passed in.
        int ret = this.centerManager.getBluetoothList(adressArray);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Search for devices using Bluetooth discovery.
     * @param context Context
     * @param bluetoothDiscoveryEvent Discovery event handler
     * @return Processing execution result
     * 
     * <br>
     */
    public int startBluetoothDiscovery(Context context, BluetoothDiscoveryEvent bluetoothDiscoveryEvent) {
        Log.info("Start context = " + context + ", event = " + bluetoothDiscoveryEvent);

        int ret = this.centerManager.startBluetoothDiscovery(context, bluetoothDiscoveryEvent);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Stop Bluetooth discovery
     * @return Processing execution result
     * 
     * <br>
     */
    public int stopBluetoothDiscovery() {
        Log.info("Start");

        int ret = this.centerManager.stopBluetoothDiscovery();

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Get firmware version information.
     * @param callback Result of processing
     * @return Processing execution result
     * 
     * <br>
     */
    public int getFirmwareVer(FirmwareVerCallback callback) {
        Log.info("Start callback = " + callback );

        int ret = this.centerManager.getFirmwareVer(callback);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Get the value of the options set.
     * @param options Receives the options
     * @return Processing execution result
     * 
     * <br>
     */
    public int getOptions(HashMap<String, Integer> options) {
        Log.info("Start options = " + options );

        // Fills the caller's map. The keys are the OptionPackKey strings defined above.
        int ret = this.centerManager.getOptions(options);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Set option values.
     * @param options Options to set
     * @return Processing execution result
     * 
     * <br>
     */
    public int setOptions(HashMap<String, Integer> options) {
        Log.info("Start options = " + options );

        // Only Integer values are accepted. Keys are the OptionPackKey strings defined above.
        int ret = this.centerManager.setOptions(options);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Select a single filter to narrow down to the target tag
     *
     * @param filter Filter
     * @param offset Offset position
     * @param size Filter size
     * @param callback Result of processing
     * @return Processing execution result
     * 
     * <br>
     */
    public int selectTagEnable(String filter, int offset, int size, ResultCallback callback) {
        Log.info("Start filter = " + filter + ", offset = " + offset + ", size = " + size + ", callback = " + callback );

        // The filter, offset and size pass through unchecked here. FILTER_SIZE and FILTER_JUST are
        // the sizes defined above.
        int ret = this.centerManager.selectTagEnable(filter, offset, size, callback);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Disable filter settings to reduce the number of tags to target
     * @param callback Result of processing
     * @return Processing execution result
     * 
     * <br>
     */
    public int selectTagDisable(ResultCallback callback) {
        Log.info("Start callback = " + callback );

        int ret = this.centerManager.selectTagDisable(callback);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Set multiple filter selections to narrow down to the target tag.
     * @param indexer Indexer number of the MULTI SELECT register
     * @param filter Filter
     * @param offset Offset position
     * @param size Filter size
     * @param condition Filter condition
     * @param callback Result of processing
     * @return Processing execution result
     * 
     * <br>
     */
    public int selectMultipleTagEnable(int indexer, String filter, int offset, int size, int condition, ResultCallback callback) {
        Log.info("Start indexer = " + indexer + "filter = " + filter + ", offset = " + offset + ", size = " + size + ", condition = " + condition + ", callback = " + callback );

        // indexer selects one MULTI SELECT register, and SELECT_INDEXER_MAX (7) is the highest
        // index defined above.
        int ret = this.centerManager.selectMultipleTagEnable(indexer, filter, offset, size, condition, callback);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Disable a multiple filter selection setting.
     * @param indexer Indexer number of the MULTI SELECT register
     * @param callback Result of processing
     * @return Processing execution result
     * 
     * <br>
     */
    public int selectMultipleTagDisable(int indexer, ResultCallback callback) {
        Log.info("Start callback = " + callback );

        // Clears only the register given by indexer. Use selectMultipleTagAllDisable to clear
        // every register.
        int ret = this.centerManager.selectMultipleTagDisable(indexer, callback);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Disable multiple filter function.
     * @param callback Result of processing
     * @return Processing execution result
     * 
     * <br>
     */
    public int selectMultipleTagAllDisable(ResultCallback callback) {
        Log.info("Start callback = " + callback );

        int ret = this.centerManager.selectMultipleTagAllDisable(callback);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Get filter information.
     * @param indexer Indexer number of the MULTI SELECT register
     * @param callback Result of processing
     * @return Processing execution result
     * 
     * <br>
     */
    public int getFilterInfo(int indexer, FilterInfoCallback callback) {
        Log.info("Start callback = " + callback );

        // indexer uses the same range as selectMultipleTagEnable.
        int ret = this.centerManager.getFilterInfo(indexer, callback);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Get energy saving setting.
     * @param callback Result of processing
     * @return Processing execution result
     * 
     * <br>
     */
    public int getSavingEnergy(SavingEnergyCallback callback) {
        Log.info("Start callback = " + callback );

        int ret = this.centerManager.getSavingEnergy(callback);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Set energy saving setting.
     * @param energy Energy saving setting
     * @param callback Result of processing
     * @return Processing execution result
     * 
     * <br>
     */
    public int setSavingEnergy(int energy, ResultCallback callback) {
        Log.info("Start energy = " + energy + ", callback = " + callback );

        int ret = this.centerManager.setSavingEnergy(energy, callback);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Save the current settings in non-volatile memory.
     * @param callback Result of processing
     * @return Processing execution result
     * 
     * <br>
     */
    public int saveMemory(ResultCallback callback) {
        Log.info("Start callback = " + callback );

        int ret = this.centerManager.saveMemory(callback);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Set parameters to use for notification of reading results.
     * @param modeType Report supplement type (ReportSuppleTypeNone | ReportSuppleTypeAgc)
     * @param callback Result of processing
     * @return Processing execution result
     * 
     * <br>
     */
    public int setReportSuppliment(int modeType, ResultCallback callback) {
        Log.info("Start modeType = " + modeType + ", callback = " + callback );

        // modeType is ReportSuppleTypeNone (0) or ReportSuppleTypeAgc (1).
        int ret = this.centerManager.setReportSuppliment(modeType, callback);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Set session ID to be dealing with tag.
     * @param sessionID Session ID value
     * @param callback Result of processing
     * @return Processing execution result
     * 
     * <br>
     */
    public int setSessionID(int sessionID, ResultCallback callback) {
        Log.info("Start sessionID = " + sessionID + ", callback = " + callback );

        int ret = this.centerManager.setSessionID(sessionID, callback);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Get the session ID to be dealing with tag.
     * @param callback Result of processing
     * @return Processing execution result
     * 
     * <br>
     */
    public int getSessionID(SessionIDCallback callback) {
        Log.info("Start callback = " + callback );

        int ret = this.centerManager.getSessionID(callback);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Get carrier sense level.
     * @param callback Result of processing
     * @return Processing execution result
     * 
     * <br>
     */
    public int getCarrierSenseLevel(RssiCallback callback) {
        Log.info("Start callback = " + callback );

        int ret = this.centerManager.getCarrierSenseLevel(callback);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Start monitoring the state of the trigger SW.
     * @param monitoringInterval Interval for checking switch status
     * @param triggerEvent Trigger event handler
     * @param errorEvent Error event handler
     * @return Processing execution result
     * 
     * <br>
     */
    public int startMonitoringTriggerSwState(int monitoringInterval, TriggerEventHandler triggerEvent, ErrorEventHandler errorEvent) {
        Log.info("Start startMonitoringTriggerSwState");

        // Trigger changes go to triggerEvent and failures to errorEvent.
        int ret = this.centerManager.startMonitoringTriggerSwState(monitoringInterval, triggerEvent, errorEvent);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Stop monitoring the status of trigger SW.
     * @param endCallback Called when monitoring ends
     */
    public void stopMonitoringTriggerSwState(EndCallback endCallback) {
        Log.info("Start stopMonitoringTriggerSwState");

        // Returns nothing and sets no result code here. Completion is reported only through
        // endCallback.
        this.centerManager.stopMonitoringTriggerSwState(endCallback);

        Log.info("End");
    }

    /**
     * Start barcode scanning function.
     *
     * @param barcodeEvent Barcode read callback
     * @param context Context
     * @return Processing execution result
     * 
     * <br>
     */
    public int startReadBarcode(ReadBarcodeCallback barcodeEvent, Context context) {
        Log.info("Start startReadBarcode");

        int ret = this.centerManager.startReadBarcode(barcodeEvent, context);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Stop barcode scanning function.
     * @param callback Result of processing
     * @return Processing execution result
     * 
     * <br>
     */
    public int stopReadBarcode(ReadBarcodeCallback callback) {
        Log.info("Start stopReadBarcode");

        int ret = this.centerManager.stopReadBarcode(callback);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Get TriggerSwMode Barcode.
     * @param callback Result of processing
     * @return Processing execution result
     * 
     * <br>
     */
    public int getTriggerSwModeBarcode(TriggerSwModeCallback callback) {
        Log.info("Start callback = " + callback );

        int ret = this.centerManager.getTriggerSwModeBarcode(callback);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Set TriggerSWMode Barcode.
     * @param trigMode Types of trigger mode {TrigModeTypeRealtime(1): Real time、TrigModeTypeHold(2): Hold}
     * @param resultCallback Result of processing
     * @return Processing execution result
     * 
     * <br>
     */
    public int setTriggerSwModeBarcode(int trigMode, ResultCallback resultCallback) {
        Log.info("Start trigMode = " + trigMode + ", callback = " + resultCallback );

        // Uses the same TrigModeType values as setTriggerSwMode, but applies to the barcode
        // trigger.
        int ret = this.centerManager.setTriggerSwModeBarcode(trigMode, resultCallback);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Get SDK options
     * @param sdkoptions SDK options
     * @return Processing execution result
     * 
     * <br>
     */
    public int getSdkOptions(HashMap<String, String> sdkoptions) {
        Log.info("Start sdkoptions = " + sdkoptions );

        // Unlike getOptions, this map carries String values.
        int ret = this.centerManager.getSdkOptions(sdkoptions);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Set SDK options
     * @param sdkoptions SDK options
     * @return Processing execution result
     * 
     * <br>
     */
    public int setSdkOptions(HashMap<String, String> sdkoptions) {
        Log.info("Start sdkoptions = " + sdkoptions );

        int ret = this.centerManager.setSdkOptions(sdkoptions);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Getting TagReadMode
     * @param callback Result of processing
     * @return Processing execution result
     * 
     * <br>
     */
    public int getTagReadMode(TagReadModeCallback callback) {
        Log.info("Start callback = " + callback );

        int ret = this.centerManager.getTagReadMode(callback);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Setting TagReadMode
     * @param tagReadSpeed Tag read speed
     * @param tagReadMiller Tag read miller
     * @param callback Result of processing
     * @return Processing execution result
     * 
     * <br>
     * 
     */
    public int setTagReadMode(int tagReadSpeed, int tagReadMiller, ResultCallback callback) {
        Log.info("Start tagSpeed = " + tagReadSpeed + ", tagSpeed = " + tagReadMiller + ", callback = " + callback );

        // tagReadSpeed takes a TagReadSpeedType getInt() value (0 to 6) and tagReadMiller a
        // TagReadMillerType getInt() value (1 to 3).
        int ret = this.centerManager.setTagReadMode(tagReadSpeed, tagReadMiller, callback);

        Log.info("End return = " + ret );
        return ret;
    }

    public int enableModelCheckProperty(ResultCallback callback) {
        Log.info("Start callback = " + callback );
        // Delegates with no argument but the callback, the same as the other setters.
        int ret = this.centerManager.enableModelCheckProperty(callback);
        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Set Wave Strength Stage.
     * @param stage Stage <br>
     * <table>
     * <tr><td>TecRfidSuite.WaveStrengthStage16</td><td>16</td></tr>
     * <tr><td>TecRfidSuite.WaveStrengthStage256</td><td>256</td></tr>
     * </table><br>
     * @param callback CallBack function
     * @return Return code
     * <br>
     */
    public int setWaveStrengthStage(int stage, ResultCallback callback) {
        Log.info("Start stage = " + stage + ", callback = " + callback );

        // stage is WaveStrengthStage16 (0) or WaveStrengthStage256 (1). The constant's value is
        // not the stage count.
        int ret = this.centerManager.setWaveStrengthStage(stage, callback);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Set Flag AB.
     *
     * @param setFlagAB    Flag (FlagAB|FlagA|FlagB) <br>
     * <table>
     * <tr><td>TecRfidSuite.FlagAB</td><td>AB</td></tr>
     * <tr><td>TecRfidSuite.FlagA</td><td>A</td></tr>
     * <tr><td>TecRfidSuite.FlagB</td><td>B</td></tr>
     * </table><br>
     * @param callback Call back function
     * @return Return code
     * <br>
     */
    public int setFlagAB(int setFlagAB, ResultCallback callback) {
        Log.info("Start setFlagAB = " + setFlagAB + ", callback = " + callback );

        // FlagAB is 0, FlagA is 1 and FlagB is 2, so 0 selects both.
        int ret = this.centerManager.setFlagAB(setFlagAB, callback);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Get Flag AB.
     *
     * @param callback Call back function
     * @return Return code
     * <br>
     */
    public int getFlagAB(FlagABCallback callback) {
        Log.info("Start callback = " + callback );

        int ret = this.centerManager.getFlagAB(callback);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Set report extended EPC.
     *
     * @param phase_enable    Whether phase information is reported
     * @param rssi_enable     Whether RSSI information is reported
     * @param antenna_enable  Whether antenna information is reported
     * @param callback        Call back function
     * @return Return code
     * <br>
     */
    public int setReportExtendedEPC(int phase_enable, int rssi_enable, int antenna_enable, ResultCallback callback) {
        Log.info("Start setReportExtendedEPC phase = " + phase_enable + ", rssi = " + rssi_enable + ", antenna = " + antenna_enable + ", callback = " + callback);

        // Each flag is an int, not a boolean, and is handed through unchanged.
        int ret = this.centerManager.setReportExtendedEPC(phase_enable, rssi_enable, antenna_enable, callback);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Get Report Extended EPC.
     *
     * @param callback Call back function
     * @return Return code
     * <br>
     */
    public int getReportExtendedEPC(ExtendedEPCCallback callback) {
        Log.info("Start getReportExtendedEPC callback = " + callback);

        int ret = this.centerManager.getReportExtendedEPC(callback);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Set Duplicate Check.
     *
     * @param checked    DUPLICATE_CHECK(0) | NO_DUPLICATE_CHECK(1)
     * @param callback   Call back function
     * @return Return code
     * <br>
     */
    public int setAntennaDuplicateCheck(int checked, ResultCallback callback) {
        Log.info("Start setAntennaDuplicateCheck  checked = " + checked + ", callback = " + callback);

        // Pass DUPLICATE_CHECK (0) to check and NO_DUPLICATE_CHECK (1) to skip the check. Passing
        // 1 as "true" disables the check.
        int ret = this.centerManager.setAntennaDuplicateCheck(checked, callback);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Get Duplicate Check.
     *
     * @param callback Callback function
     * @return Return code
     * <br>
     */
    public int getAntennaDuplicateCheck(AntennaDuplicateCheckCallback callback) {
        Log.info("Start getAntennaDuplicateCheck callback = " + callback);

        int ret = this.centerManager.getAntennaDuplicateCheck(callback);

        Log.info("End return = " + ret );
        return ret;
    }
    /**
     * Get Misreading Prevention Settings.
     * @param callback Call back function
     * @return Return code
     * <br>
     */
    public int getMisreadingPreventionSettings(MisreadingPreventionSettingsCallback callback) {
        Log.info("Start getMisreadingPreventionSettings callback = " + callback);

        int ret = this.centerManager.getMisreadingPreventionSettings(callback);

        Log.info("End getMisreadingPrevantionSettings return = " + ret );
        return ret;
    }

    /**
     * Set Misreading Prevention Settings.
     * @param id Settings ID
     * @param callback Call back function
     * @return Return code
     * <br>
     */
    public int setMisreadingPreventionSettings(int id, ResultCallback callback) {
        Log.info("Start setMisreadingPreventionSettings id = " + id + ", callback = " + callback);

        int ret = this.centerManager.setMisreadingPreventionSettings(id, callback);

        Log.info("End setMisreadingPreventionSettings return = " + ret );
        return ret;
    }

    /**
     * Is it in Power Automatic Adjustment Continuous ReadMode?
     *
     * @return Return code
     *              <table>
     *              <tr><td>true</td><td>it's on the Power Automatic Adjustment Continuous ReadMode.</td></tr>
     *              <tr><td>false</td><td>it's not on the Power Automatic Adjustment Continuous ReadMode.</td></tr>
     *              </table>
     * <br>
     */
    public boolean isPowerAutomaticAdjustmentContinuousReadMode() {
        Log.info("Start isPowerAutomaticAdjustmentContinuousReadMode");

        // Unlike isContinuousReadModeEx, this check does not reset the result code before
        // answering.
        boolean ret = this.centerManager.isPowerAutomaticAdjustmentContinuousReadMode();

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Read tags(Power Automatic Adjustment Continuous ReadMode).
     *
     * @param timeout Timeout period
     * @param callback Call back function
     * @param dataEvent Data callback function
     * @param errorEvent Error callback function
     * @return Processing execution result
     */
    public int startPowerAutomaticAdjustmentContinuousReadMode(int timeout, ResultCallback callback, DataEventHandler dataEvent, ErrorEventHandler errorEvent) {
        Log.info("Start timeout = " + timeout + ", callback = " + callback + ", dataEvent = " + dataEvent + ", errorEvent = " + errorEvent );

        // Takes both a ResultCallback and a DataEventHandler. Tag data comes through dataEvent,
        // separate from the callback.
        int ret = this.centerManager.startPowerAutomaticAdjustmentContinuousReadMode(timeout, callback, dataEvent, errorEvent);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Stop to read tags(Power Automatic Adjustment Continuous ReadMode).
     *
     * @param callback Result of processing
     * @return Processing execution result
     */
    public int stopPowerAutomaticAdjustmentContinuousReadMode(ResultCallback callback) {
        Log.info("Start callback = " + callback );

        int ret = this.centerManager.stopPowerAutomaticAdjustmentContinuousReadMode(callback);

        Log.info("End return = " + ret );
        return ret;
    }


    /**
     * Change Continuous ReadMode.
     *
     * @param mode Mode (AutomaticGetMode(0)|PowerAutomaticAdjustmentMode(1))
     * @param callback Call back function
     * @return Return code
     * <br>
     */
    public int changeContinuousReadMode(int mode, ResultCallback callback){
        Log.info("Start callback = " + callback );

        // mode is AutomaticGetMode (0) or PowerAutomaticAdjustmentMode (1).
        int ret = this.centerManager.changeContinuousReadMode(mode, callback);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Get USBCharging Function.
     *
     * @param callback Call back function
     * @return Return code
     * <br>
     */
    public int getUSBCharging(USBChargingCallback callback) {
        Log.info("Start callback = " + callback );

        int ret = this.centerManager.getUSBCharging(callback);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Set USBCharging Function.
     *
     * @param status Enable : USBChargingEnable(1) | Disable : USBChargingDisable(0)
     * @param callback Call back function
     * @return Return code
     * <br>
     */
    public int setUSBCharging(int status, ResultCallback callback) {
        Log.info("Start callback = " + callback );

        // status is USBChargingEnable (1) or USBChargingDisable (0). Only the callback is logged,
        // not the status.
        int ret = this.centerManager.setUSBCharging(status, callback);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Get Antenna Polarization Function.
     *
     * @param callback Call back function
     * @return Return code
     * <br>
     */
    public int getAntennaPolarization(AntennaPolarizationCallback callback) {
        Log.info("Start callback = " + callback );

        int ret = this.centerManager.getAntennaPolarization(callback);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Set Antenna Polarization Function.
     *
     * @param polarization Polarization (BothPolarization | VerticalPolarization | HorizontalPolarization)
     * @param callback Call back function
     * @return Return code
     * <br>
     */
    public int setAntennaPolarization(int polarization, ResultCallback callback) {
        Log.info("Start callback = " + callback );

        // polarization is BothPolarization (0), VerticalPolarization (1) or HorizontalPolarization
        // (2). NotSpecified (3) is defined above but not listed for this setter.
        int ret = this.centerManager.setAntennaPolarization(polarization, callback);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Get Thermal Control Function.
     *
     * @param callback Call back function
     * @return Return code
     * <br>
     */
    public int getThermalControl(ThermalControlCallback callback) {
        Log.info("Start callback = " + callback );

        int ret = this.centerManager.getThermalControl(callback);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Set Thermal Control Function.
     *
     * @param control ThermalControl : ThermalControlON(0)|ThermalControlOFF(1)
     * @param callback Call back function
     * @return Return code
     * <br>
     */
    public int setThermalControl(int control, ResultCallback callback) {
        Log.info("Start callback = " + callback );

        // ThermalControlON is 0 and ThermalControlOFF is 1, so 0 turns control on.
        int ret = this.centerManager.setThermalControl(control, callback);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Get Battery Extended Data function.
     *
     * @param callback Call back function
     * @return Return code
     * <br>
     */
    public int getBatteryExtendedData(BatteryExtendedDataCallback callback) {
        Log.info("Start callback = " + callback);

        int ret = this.centerManager.getBatteryExtendedData(callback);

        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Get The version of the firmware in specified file.
     *
     * @param FWfile Firmware file path
     * @param version Firmware version
     * @return Return code
     * <br>
     */
    public int getFWFileVersion(String FWfile, ArrayList<String> version) {
        Log.info("Start");

        // The version goes into the caller's list. Neither the file path nor the result appears in
        // the log.
        int ret = this.centerManager.getFWFileVersion(FWfile, version);

        Log.info("End");
        return ret;
    }

    /**
     * Update the firmware in specified file.
     *
     * @param FWfile Firmware file path
     * @param callback Call back function
     * @param updateEvent Update callback function
     * @return Return code
     * <br>
     */
    public int updateFW(String FWfile, FWUpdateResultCallbackHandler callback, FWUpdateEventHandler updateEvent) {
        Log.info("Start");

        // Two handlers: callback for the result and updateEvent for update events. The log records
        // neither the path nor the return value.
        int ret = this.centerManager.updateFW(FWfile, callback, updateEvent);

        Log.info("End");
        return ret;
    }

    /**
     * Get DoubleReadMode.
     *
     * @param callback callback function
     * @return Return code
     * <br>
     */
    public int getDoubleReadMode(DoubleReadModeCallback callback) {
        Log.info("Start");

        int ret = this.centerManager.getDoubleReadMode(callback);

        Log.info("End");
        return ret;
    }

    /**
     * Change DoubleReadMode.
     *
     * @param mode Mode (DoubleReadModeDisable(0)|DoubleReadModeEnable(1))
     * @param callback Callback function
     * @return Return code
     * <br>
     */
    public int setDoubleReadMode(int mode, ResultCallback callback){
        Log.info("Start");

        // mode is DoubleReadModeDisable (0) or DoubleReadModeEnable (1).
        int ret = this.centerManager.setDoubleReadMode(mode, callback);

        Log.info("End");
        return ret;
    }

    /**
     * Start reading tags (Continuous ReadMode).
     *
     * @param cmd Read command( RFID_RT_ID | RFID_RT_FULLUSERDATA | RFID_RT_ID_FULLUSERDATA | RFID_RT_PARTIALUSERDATA | RFID_RT_ID_PARTIALUSERDATA | RFID_RT_TID | RFID_RT_USERDATA | RFID_RT_RESERVED )
     * @param filterID Filter ID
     * @param filtermask Filter mask
     * @param start Start position
     * @param length Size of data to be requested
     * @param timeout Maximum time to wait [milliseconds]. {@code OPOS_FOREVER(-1)}
     * @param password Access password
     * @param dataEventHandler Call back function in case of success
     * @param errorEventHandler Call back function in case of error
     * @return Return code
     * <br>
     */
    public int startReadTagsEx(int cmd, String filterID, String filtermask, int start, int length, int timeout, String password, DataEventHandler dataEventHandler, ErrorEventHandler errorEventHandler) {
        // The access password is masked. Every other argument is logged as passed.
        Log.info("Start cmd = " + cmd + ", filterID = " + filterID + ", filtermask = " + filtermask + ", start = " + start+ ", length = " + length + ", timeout = " + timeout + ", password = ***" + ", dataEvent = " + dataEventHandler + ", errorEvent = " + errorEventHandler );
        // Data arrives through dataEventHandler and errors through errorEventHandler. The cmd
        // values are the same RFID_RT constants that readTags takes.
        int ret = this.centerManager.startReadTagsEx(cmd, filterID, filtermask, start, length, timeout, password, dataEventHandler, errorEventHandler);
        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Stop to read tags(Continuous ReadMode).
     *
     * @param callback Result of processing
     * @return Processing execution result
     */
    public int stopReadTagsEx(ResultCallback callback) {
        Log.info("Start callback = " + callback );
        // The stop paired with startReadTagsEx. stopReadTags is the stop for startReadTags.
        int ret = this.centerManager.stopReadTagsEx(callback);
        Log.info("End return = " + ret );
        return ret;
    }

    /**
     * Is it in Continuous ReadMode?
     *
     * @return Return code
     *              <table>
     *              <tr><td>true</td><td>it's on the Continuous ReadMode.</td></tr>
     *              <tr><td>false</td><td>it's not on the Continuous ReadMode.</td></tr>
     *              </table>
     * <br>
     */
    public boolean isContinuousReadModeEx(){
        // Resets the result code to success before reading, the same as the other RfidProperty
        // getters.
        Util.resultCodeSetter(OPOS_SUCCESS, 0);
        return RfidProperty.isContinuousReadModeEx();
    }
}
