/*
 * Turns one reader response to the executing command into an AplResultBean carrying a result code
 * and any decoded data. Callers construct it with the CommandBean plus the response as text, text
 * with raw bytes, or raw bytes with optional tag-report or read-window settings, then call
 * analyze, which dispatches on the command type. Most text handlers check a fixed header, strip
 * it, split the rest with partition, and map an e entry to OPOS_E_RES, malformed input to
 * OPOS_E_NEGO, and otherwise success once required fields are present. The TD and T+ handlers
 * instead walk the byte packet with a moving position, decode tag records and rank trailing error
 * blocks.
 */
package jp.co.talvito;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import jp.co.talvito.model.TagEX;
import jp.co.talvito.model.TagPack;

class CommandAnalyzer {

	/**
	 * The command whose response is being parsed; handlers read its type, command text, filter ID
	 * and mask, individual index and, for multi-read, its accumulated read-value map.
	 */
	private CommandBean commandBean = null;
	/**
	 * Text form of the response; it stays empty, not null, when a byte-only constructor is used,
	 * so the null checks in the text handlers do not fire for it.
	 */
	private String respStr = "";
	/**
	 * Raw bytes read by the TD and T+ handlers; it stays null unless a byte constructor supplied
	 * it, and both handlers turn null into OPOS_E_NEGO.
	 */
	private byte[] packetByteOfTD = null;
	/**
	 * Raw bytes of the same response as respStr, read only by analyzeStartReadBarcode to give the
	 * barcode as hex; its indexes assume these bytes begin with the same characters as respStr.
	 */
	private byte[] packetByte = null;
	/**
	 * Tags from earlier reads, set by the report-settings constructor; copyTagDataToBuffer takes
	 * its own copy and then sets this to null, so only its first call can merge with them.
	 */
	public HashMap<String, TagPack> mTagList;

	/**
	 * Report switches: a value of 1 makes copyTagDataToBuffer store the matching optional record
	 * field in a TagEX, and any nonzero among phase, RSSI and antenna attaches the TagEX list to
	 * the tag. mPhaseReport covers power, frequency, phase and read time together.
	 */
	public int mPhaseReport;
	public int mRssiReport;
	public int mAntennaReport;
	/**
	 * A value of 0 keeps one TagEX per EPC and merges each new reading into it (highest RSSI, OR
	 * of antenna bits); any other value appends a fresh TagEX for every reading.
	 */
	public int mDuplicationCheck;
	/**
	 * Compared with the Def.ReadKind_* constants; decides which slice of the T+ block text becomes
	 * CRC and PC, extra EPC, TID, user or reserved data.
	 */
	private int mReadKind;
	/**
	 * Offset and length of the requested read; analyzeTPlusCommandResponse doubles them to get
	 * character positions in the block text.
	 */
	private int mOffset = 0;
	private int mLength = 0;
	/**
	 * Offset at which the command itself began reading; subtracting it from mOffset gives the
	 * position inside the returned block for TID, user and reserved reads.
	 */
	private int mOffsetOfCmd = 0;

	/**
	 * Text-only response, for the handlers that parse key:value text.
	 */
	public CommandAnalyzer(CommandBean currentExecCommand, String packet) {
		this.commandBean = currentExecCommand;
		this.respStr = packet;
	}

	/**
	 * Adds the raw bytes of the same response, which the barcode handler needs for its hex copy of
	 * the barcode.
	 */
	public CommandAnalyzer(CommandBean currentExecCommand, String packet, byte[] packetByte) {
		this.commandBean = currentExecCommand;
		this.respStr = packet;
		this.packetByte = packetByte;
	}

	/**
	 * Byte-only response for TD or T+, with no earlier tags and every report switch left at 0.
	 */
	public CommandAnalyzer(CommandBean currentExecCommand, byte[] packetByteOfTD) {
		this.commandBean = currentExecCommand;
		this.packetByteOfTD = packetByteOfTD;
	}

	/**
	 * TD response with report switches; the tag map is copied into a new HashMap, so entries the
	 * caller later adds or removes do not reach mTagList.
	 */
	public CommandAnalyzer(CommandBean currentExecCommand, byte[] packetByteOfTD, HashMap<String, TagPack> tagList, int phaseReport, int rssiReport, int antennaReport, int duplicationCheck) {
		this.commandBean = currentExecCommand;
		this.packetByteOfTD = packetByteOfTD;
		this.mPhaseReport = phaseReport;
		this.mRssiReport = rssiReport;
		this.mAntennaReport = antennaReport;
		this.mDuplicationCheck = duplicationCheck;
		this.mTagList = new HashMap<>(tagList);
	}

	/**
	 * T+ response with the read kind and the offset window used to cut the block text.
	 */
	public CommandAnalyzer(CommandBean currentExecCommand, byte[] packetByteOfTD, int readKind, int offset, int length, int offsetOfCmd) {
		this.commandBean = currentExecCommand;
		this.packetByteOfTD = packetByteOfTD;
		this.mReadKind = readKind;
		this.mOffset = offset;
		this.mLength = length;
		this.mOffsetOfCmd = offsetOfCmd;
	}

	/**
	 * Routes on the command type to one handler per response format; commands that share a format
	 * share a handler. Unlisted types return null, and so can the multi-read handler, so callers
	 * must handle a null result. Handlers build a fresh AplResultBean from commandBean on each
	 * call.
	 */
	public AplResultBean analyze() {
		switch (commandBean.getCommandType()) {
			case CommandTypeDisableTag:
				return analyzeDisableTag();

			case CommandTypeReadTagID:
			case CommandTypeReadTagContinius:
				return analyzeReadTag();

			case CommandTypeReadUserDataTag:
			case CommandTypeReadDataTagEx:
				return analyzeReadUserDataTag();

			case CommandTypeLockTag:
			case CommandTypeUnlockTag:
			case CommandTypeWriteTagData:
			case CommandTypeWriteTagID:
			case CommandTypeWriteTagAccessPassword:
				return analyzeTVCommandResponse();

			// Kill-password writes use the TV format, but success depends on whether a k entry is
			// present rather than only on e.
			case CommandTypeWriteTagKillPassword:
				return analyzeWriteTagPasswordCommandResponse("k");
			
			case CommandTypeReadConfiguration:
				return analyzeConfigurationRead();

			case CommandTypeWriteConfiguration:
				return analyzeConfigurationWrite();
				
			case CommandTypeReadConfigurationForFrequency:
				return analyzeConfigurationReadFrequency();
				
			case CommandTypeWriteConfigurationForFrequency:
				return analyzeConfigurationWriteFrequency();

			case CommandTypeGetRssi:
				return analyzeGetRssi();

			case CommandTypeGetFirmwareVer:
				return analyzeGetFirmwareVer();

			case CommandTypeSaveMemory:
				return analyzeSaveMemory();

			case CommandTypeWriteMemory:
				return analyzeWriteMemory();

			case CommandTypeGetCarrierSenseLevel:
				return analyzeGetCarrierSenseLevel();

			case CommandTypeGetBatteryLevel:
				return analyzeGetBatteryLevel();

			case CommandTypeStartMonitoringTriggerSwState:
				return analyzeStartMonitoringTriggerSwState();

			case CommandTypeStartReadBarcode:
				return analyzeStartReadBarcode();

			case CommandTypeStopReadBarcode:
				return analyzeStopReadBarcode();

			case CommandTypeReadMemory:
				return analyzeReadMemory();

			case CommandTypeReadTIDDataTag:
				return analyzeReadTIDDataTag();

			case CommandTypeBatteryRead:
				return analyzeBatteryRead();

			case CommandTypeReadMemoryLong:
				return analyzeReadMemoryLong();

			case CommandTypeWriteMemoryLong:
				return analyzeWriteMemoryLong();

			case CommandTypeFirmwareDLModeIn:
				return analyzeFirmwareDLModeIn();

			case CommandTypeStartTecBoot:
			case CommandTypeEraseFirmwareProgram:
			case CommandTypeSendText:
			case CommandTypeWriteProgramData:
			case CommandTypeCompleteDLFirmware:
				return analyzeFWDownloadCommon();

			case CommandTypeGetBatteryLevelUF3000:
				return analyzeGetBatteryLevelUF3000();

			case CommandTypeMultiReadConfiguration:
				return analyzeConfigurationMultiRead();

			case CommandTypeMultiWriteConfiguration:
				return analyzeConfigurationMultiWrite();
			case CommandTypeGetRssiCS2:
		        return analyzeGetRssiCS2();
			case CommandTypeStartReadTagEx:
				return analyzeTPlusCommandResponse();
			case CommandTypeStopReadTagEx:
				return analyzeTMinusCommandResponse();

			default:
				return null;
		}
	}

	/**
	 * Succeeds when the parsed body lacks the checkCommand key; when the key is present the write
	 * counts as failed: a hex e gives OPOS_E_RES with that code, a non-hex e gives OPOS_E_NEGO 3,
	 * and no e gives OPOS_E_RES 0. Example: "TV,k,e:0A" parses to {k="", e="0A"} and yields
	 * OPOS_E_RES 10, while "TV" alone parses to an empty map and yields success.
	 */
	private AplResultBean analyzeWriteTagPasswordCommandResponse(String checkCommand) {
		AplResultBean aplRet = new AplResultBean(commandBean);

		if (!respStr.startsWith("TV")) {
			Log.error("期待するコマンドのレスポンスではありません。 data=" + respStr);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 0);
			return aplRet;
		}

		// Removes the header text; partition then drops the leading comma, so ",e:0A" becomes the
		// single entry e=0A.
		String body = respStr.replace("TV", "");
		HashMap<String, String> params = partition(body);

		if (params == null) {
			Log.error("レスポンスフォーマット不正 " + body);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 2);
			return aplRet;
		}
		
		boolean isContainKillCom = params.containsKey(checkCommand);
		if(isContainKillCom) {
			String errorCode = params.get("e");
			if (errorCode != null) {
				if (Util.isHexString(errorCode)) {
					Log.error("レスポンスにエラー有り " + respStr);
					aplRet.setResultCode(TecRfidSuite.OPOS_E_RES, (int) Long.parseLong(errorCode, 16));
				} else {
					Log.error("レスポンス内のエラーコード変換失敗 " + respStr);
					aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 3);
				}
			}else{
				Log.error("killパスワード書き込み失敗");
				aplRet.setResultCode(TecRfidSuite.OPOS_E_RES, 0);
			}
		}else {
			aplRet.setResultCode(TecRfidSuite.OPOS_SUCCESS, 0);
		}
		
		return aplRet;
	}

	/**
	 * Battery level comes from the hex a entry, read only after the e check, so an e entry takes
	 * precedence over a; a missing a gives OPOS_E_NEGO 3. Example: "BT,a:50" yields intData 80 and
	 * success.
	 */
	private AplResultBean analyzeGetBatteryLevel() {
		AplResultBean aplRet = new AplResultBean(commandBean);

		if(respStr == null || (respStr.length() < "BT".length())){
			Log.error("レスポンスヘッダの判断サイズまで到達していない。 " + respStr);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 0);
			return aplRet;
		}

		if (!respStr.startsWith("BT")) {
			Log.error("期待するレスポンスではない。 " + respStr);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 1);
			return aplRet;
		}

		String body = respStr.replace("BT", "");
		HashMap<String, String> params = partition(body);

		if (params == null) {
			Log.error("レスポンスフォーマット不正 " + body);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 2);
			return aplRet;
		}

		// Util.isHexString gates the parse, so a malformed code becomes OPOS_E_NEGO 2 instead of
		// reaching Long.parseLong.
		String errorCode = params.get("e");
		if (errorCode != null) {
			if (Util.isHexString(errorCode)) {
				Log.error("レスポンスにエラー有り " + respStr);
				aplRet.setResultCode(TecRfidSuite.OPOS_E_RES, (int) Long.parseLong(errorCode, 16));
			} else {
				Log.error("レスポンス内のエラーコード変換失敗 " + respStr);
				aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 2);
			}
			return aplRet;

		}

		String aCode = params.get("a");
		if (aCode == null) {
			Log.error("期待したレスポンスが入っていない。 " + respStr);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 3);
			return aplRet;
		}

		int batteryLevel = 0;
		batteryLevel = (int) Long.parseLong(aCode, 16);
		aplRet.setIntData(batteryLevel);

		aplRet.setResultCode(TecRfidSuite.OPOS_SUCCESS, 0);
		return aplRet;
	}

	/**
	 * Reports the trigger switch state: a is the current state and the optional b the change
	 * state, both parsed as decimal and cut to their lowest bit. Example: "IO,a:3,b:2" gives
	 * current state 1 and change state 0.
	 */
	private AplResultBean analyzeStartMonitoringTriggerSwState() {
		AplResultBean aplRet = new AplResultBean(commandBean);

		if(respStr == null || (respStr.length()) < "IO".length()){
			Log.error("レスポンスヘッダの判断サイズまで到達していない。 " + respStr);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 0);
			return aplRet;
		}

		if (!respStr.startsWith("IO")) {
			Log.error("期待するレスポンスではない。 " + respStr);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 1);
			return aplRet;
		}

		String body = respStr.replace("IO", "");
		HashMap<String, String> params = partition(body);

		if (params == null) {
			Log.error("レスポンスフォーマット不正 " + body);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 2);
			return aplRet;
		}

		String errorCode = params.get("e");
		if (errorCode != null) {
			if (Util.isHexString(errorCode)) {
				Log.error("レスポンスにエラー有り " + respStr);
				aplRet.setResultCode(TecRfidSuite.OPOS_E_RES, (int) Long.parseLong(errorCode, 16));
			} else {
				Log.error("レスポンス内のエラーコード変換失敗 " + respStr);
				aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 2);
			}
			return aplRet;

		}

		String aCode = params.get("a");
		if (aCode == null) {
			Log.error("期待したレスポンスが入っていない。 " + respStr);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 3);
			return aplRet;
		}
		// Decimal here, not hex as elsewhere; only bit 0 survives, so a:2 reads as 0.
		int triggerSwStateNow = Integer.parseInt(aCode) & 0x00000001;
		aplRet.setTriggerSwStateNow(triggerSwStateNow);

		String bCode = params.get("b");
		if (bCode != null) {
			int triggerSwStatePre = Integer.parseInt(bCode) & 0x00000001;
			aplRet.setTriggerSwStateChange(triggerSwStatePre);
		}

		aplRet.setResultCode(TecRfidSuite.OPOS_SUCCESS, 0);
		return aplRet;
	}

	/**
	 * Carrier-sense read: RM header, and b must hold the packed channel levels; b is decoded
	 * before e is read, so its absence returns OPOS_E_NEGO 1 even for an error reply, and the
	 * level map is set even when the result ends as OPOS_E_RES.
	 */
	private AplResultBean analyzeGetCarrierSenseLevel() {
		AplResultBean aplRet = new AplResultBean(commandBean);
		
		if (!respStr.startsWith("RM")) {
			Log.error("期待するレスポンスではない。 " + respStr);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 0);
			return aplRet;
		}

		String body = respStr.replace("RM", "");
		HashMap<String, String> params = partition(body);

		if (params == null) {
			Log.error("レスポンスフォーマット不正 " + body);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 2);
			return aplRet;
		}

		String cssData = params.get("b");
		// The length test cannot fail, so only a missing b is rejected here; an empty b reaches
		// analyzeCssPacket and is rejected by its 68-character check.
		if ((cssData != null) && (cssData.length() >= 0)) {
			Log.debug("CSS = " + cssData);
		} else {
			Log.error("CSSが無い。 " + respStr);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 1);
			return aplRet;
		}

		HashMap<String, Integer> rssiPack = analyzeCssPacket(cssData);
		if (rssiPack != null) {
			aplRet.setMapData(rssiPack);
		} else {
			Log.error("データ内部構造が異常");
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 2);
			return aplRet;
		}

		String errorCode = params.get("e");
		if (errorCode != null) {
			if (Util.isHexString(errorCode)) {
				Log.error("レスポンスにエラー有り " + respStr);
				aplRet.setResultCode(TecRfidSuite.OPOS_E_RES, (int) Long.parseLong(errorCode, 16));
			} else {
				Log.error("レスポンス内のエラーコード変換失敗 " + respStr);
				aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 3);
			}
		} else {
			aplRet.setResultCode(TecRfidSuite.OPOS_SUCCESS, 0);
		}
		return aplRet;
	}

	/**
	 * Decodes 68 hex characters into 13 channel values read from the end: slot i is the four
	 * characters ending at 68 - 4i, and only its last three are used. Example: i = 0 parses
	 * characters 65 to 67 into RssiCh05, i = 12 parses 17 to 19 into RssiCh32, and the first 16
	 * characters are never read. Returns null for a wrong length or non-hex text.
	 */
	private HashMap<String, Integer> analyzeCssPacket(String cssDataFull) {
		HashMap<String, Integer> retRssiData = new HashMap<String, Integer>();
		
		// Key order matches slot order counted from the end, so the table index equals the loop
		// index i.
		final ArrayList<String> CH_KEY_TABLE = new ArrayList<String>();
		CH_KEY_TABLE.add("RssiCh05");
		CH_KEY_TABLE.add("RssiCh11");
		CH_KEY_TABLE.add("RssiCh17");
		CH_KEY_TABLE.add("RssiCh23");
		CH_KEY_TABLE.add("RssiCh24");
		CH_KEY_TABLE.add("RssiCh25");
		CH_KEY_TABLE.add("RssiCh26");
		CH_KEY_TABLE.add("RssiCh27");
		CH_KEY_TABLE.add("RssiCh28");
		CH_KEY_TABLE.add("RssiCh29");
		CH_KEY_TABLE.add("RssiCh30");
		CH_KEY_TABLE.add("RssiCh31");
		CH_KEY_TABLE.add("RssiCh32");

		if(cssDataFull.length() != 68) {
			Log.error("サイズ不適合");
			return null;
		}
		if(!Util.isHexString(cssDataFull)) {
			Log.error("HEXアスキー以外が含まれている");
			return null;
		}
		for(int i = 0; i < 13; i++) {
			String cscOneData = cssDataFull.substring( cssDataFull.length() - 3 - 4 * i, ( cssDataFull.length() - 3 - 4 * i ) + 3 );
			int scanNumber = (int) Long.parseLong(cscOneData, 16);
			retRssiData.put(CH_KEY_TABLE.get(i), scanNumber);
		}

		return retRssiData;
	}

	/**
	 * Write-memory acknowledgement: A header, then only the e entry matters; a non-hex e gives
	 * OPOS_E_NEGO 2.
	 */
	private AplResultBean analyzeWriteMemory() {
		AplResultBean aplRet = new AplResultBean(commandBean);

		if(respStr == null || (respStr.length() < "A".length())){
			Log.error("レスポンスヘッダの判断サイズまで到達していない。 " + respStr);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 0);
			return aplRet;
		}

		if (!respStr.startsWith("A")) {
			Log.error("期待するレスポンスではない。 " + respStr);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 1);
			return aplRet;
		}

		String body = respStr.replace("A", "");
		HashMap<String, String> params = partition(body);

		if (params == null) {
			Log.error("レスポンスフォーマット不正 " + body);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 2);
			return aplRet;
		}

		String errorCode = params.get("e");
		if (errorCode != null) {
			if (Util.isHexString(errorCode)) {
				Log.error("レスポンスにエラー有り " + respStr);
				aplRet.setResultCode(TecRfidSuite.OPOS_E_RES, (int) Long.parseLong(errorCode, 16));
			} else {
				Log.error("レスポンス内のエラーコード変換失敗 " + respStr);
				aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 2);
			}
		} else {
			aplRet.setResultCode(TecRfidSuite.OPOS_SUCCESS, 0);
		}

		return aplRet;
	}

	/**
	 * Same flow as analyzeWriteMemory except that a non-hex e gives OPOS_E_NEGO 3.
	 */
	private AplResultBean analyzeSaveMemory() {
		AplResultBean aplRet = new AplResultBean(commandBean);

		if(respStr == null || (respStr.length() < "A".length())){
			Log.error("レスポンスヘッダの判断サイズまで到達していない。 " + respStr);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 0);
			return aplRet;
		}

		if (!respStr.startsWith("A")) {
			Log.error("期待するレスポンスではない。 " + respStr);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 1);
			return aplRet;
		}

		String body = respStr.replace("A", "");
		HashMap<String, String> params = partition(body);

		if (params == null) {
			Log.error("レスポンスフォーマット不正 " + body);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 2);
			return aplRet;
		}

		String errorCode = params.get("e");
		if (errorCode != null) {
			if (Util.isHexString(errorCode)) {
				Log.error("レスポンスにエラー有り " + respStr);
				aplRet.setResultCode(TecRfidSuite.OPOS_E_RES, (int) Long.parseLong(errorCode, 16));
			} else {
				Log.error("レスポンス内のエラーコード変換失敗 " + respStr);
				aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 3);
			}
		} else {
			aplRet.setResultCode(TecRfidSuite.OPOS_SUCCESS, 0);
		}

		return aplRet;
	}

	/**
	 * Firmware version: the whole text after "MV," is stored as string data before any parsing, so
	 * it is present even when the result ends as a failure. replaceFirst takes a regex, and "MV,"
	 * holds no special characters, so only the header is removed.
	 */
	private AplResultBean analyzeGetFirmwareVer() {
		AplResultBean aplRet = new AplResultBean(commandBean);

		if (!respStr.startsWith("MV,")) {
			Log.error("期待するレスポンスではない。 " + respStr);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 0);
			return aplRet;
		}

		String body = respStr.replaceFirst("MV,", "");
		aplRet.setStringData(body);
		// The body still goes through partition to look for an e entry; version text without
		// colons simply becomes a key with an empty value.
		HashMap<String, String> params = partition(body);

		if (params == null) {
			Log.error("レスポンスフォーマット不正 " + body);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 2);
			return aplRet;
		}

		String errorCode = params.get("e");
		if (errorCode != null) {
			if (Util.isHexString(errorCode)) {
				Log.error("レスポンスにエラー有り " + respStr);
				aplRet.setResultCode(TecRfidSuite.OPOS_E_RES, (int) Long.parseLong(errorCode, 16));
			} else {
				Log.error("レスポンス内のエラーコード変換失敗 " + respStr);
				aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 3);
			}
		} else {
			aplRet.setResultCode(TecRfidSuite.OPOS_SUCCESS, 0);
		}
		return aplRet;
	}

	/**
	 * Signal-strength read: EV header, and b must hold 68 hex characters for 13 channels decoded
	 * by analyzeCscPacket; as with the carrier-sense read, b is needed even when e reports an
	 * error.
	 */
	private AplResultBean analyzeGetRssi() {
		AplResultBean aplRet = new AplResultBean(commandBean);

		if (!respStr.startsWith("EV")) {
			Log.error("期待するレスポンスではない。 " + respStr);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 0);
			return aplRet;
		}

		String body = respStr.replace("EV", "");
		HashMap<String, String> params = partition(body);

		if (params == null) {
			Log.error("レスポンスフォーマット不正 " + body);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 2);
			return aplRet;
		}

		String cscData = params.get("b");
		if ((cscData != null) && (cscData.length() >= 0)) {
			Log.debug("CSC = " + cscData);
		} else {
			Log.error("CSCが無い " + respStr);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 1);
			return aplRet;
		}

		HashMap<String, Integer> rssiPack = null;
		rssiPack = analyzeCscPacket(cscData);

		if (rssiPack != null) {
			aplRet.setMapData(rssiPack);
		} else {
			Log.error("EVのレスポンスのCSCデータ内部が異常 " + respStr);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 2);
			return aplRet;
		}

		String errorCode = params.get("e");
		if (errorCode != null) {
			if (Util.isHexString(errorCode)) {
				Log.error("レスポンスにエラー有り " + respStr);
				aplRet.setResultCode(TecRfidSuite.OPOS_E_RES, (int) Long.parseLong(errorCode, 16));
			} else {
				Log.error("レスポンス内のエラーコード変換失敗 " + respStr);
				aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 3);
			}
		} else {
			aplRet.setResultCode(TecRfidSuite.OPOS_SUCCESS, 0);
		}

		return aplRet;
	}

	/**
	 * Same flow as analyzeGetRssi but for 19 channels through analyzeCs2Packet, with English log
	 * text.
	 */
	private AplResultBean analyzeGetRssiCS2() {
		AplResultBean aplRet = new AplResultBean(commandBean);

		if (!respStr.startsWith("EV")) {
			Log.error("Not the expected response: " + respStr);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 0);
			return aplRet;
		}

		String body = respStr.replace("EV", "");
		HashMap<String, String> params = partition(body);


		String cs2Data = params.get("b");
		if ((cs2Data != null) && (cs2Data.length() >= 0)) {
			Log.debug("CS2 = " + cs2Data);
		} else {
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 1);
			Log.error("No CS2 data" + respStr);
			return aplRet;
		}

		HashMap<String, Integer> rssiPack = null;
		rssiPack = analyzeCs2Packet(cs2Data);

		if (rssiPack != null) {
			aplRet.setMapData(rssiPack);
		} else {
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 2);
			Log.error("CS2 data of the EV response is abnormal" + respStr);
			return aplRet;
		}
		String errorCode = params.get("e");
		if (errorCode != null) {
			if (Util.isHexString(errorCode)) {
				Log.error("Error in the response " + respStr);
				aplRet.setResultCode(TecRfidSuite.OPOS_E_RES, (int) Long.parseLong(errorCode, 16));
			} else {
				Log.error("Error code conversion failure in response " + respStr);
				aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 3);
			}
		} else {
			aplRet.setResultCode(TecRfidSuite.OPOS_SUCCESS, 0);
		}

		return aplRet;
	}

	/**
	 * Like analyzeCssPacket, but each slot is a full four hex characters starting at 64 - 4i.
	 * Example: i = 0 reads characters 64 to 67 as RssiCh05 and i = 12 reads 16 to 19 as RssiCh32;
	 * a tail of "0123" gives RssiCh05 = 0x123 = 291, and characters 0 to 15 are not read.
	 */
	private HashMap<String, Integer> analyzeCscPacket(String cscDataFull) {
		HashMap<String, Integer> retRssiData = new HashMap<String, Integer>();
		
		final ArrayList<String> CH_KEY_TABLE = new ArrayList<String>();
		CH_KEY_TABLE.add("RssiCh05");
		CH_KEY_TABLE.add("RssiCh11");
		CH_KEY_TABLE.add("RssiCh17");
		CH_KEY_TABLE.add("RssiCh23");
		CH_KEY_TABLE.add("RssiCh24");
		CH_KEY_TABLE.add("RssiCh25");
		CH_KEY_TABLE.add("RssiCh26");
		CH_KEY_TABLE.add("RssiCh27");
		CH_KEY_TABLE.add("RssiCh28");
		CH_KEY_TABLE.add("RssiCh29");
		CH_KEY_TABLE.add("RssiCh30");
		CH_KEY_TABLE.add("RssiCh31");
		CH_KEY_TABLE.add("RssiCh32");

		if(cscDataFull.length() != 68) {
			Log.error("サイズ不適合");
			return null;
		}

		if(!Util.isHexString(cscDataFull)) {
			Log.error("HEXアスキー以外が含まれている");
			return null;
		}

		for(int i = 0; i < 13; i++) {
			String cscOneData = cscDataFull.substring( cscDataFull.length() - 4 - 4 * i, ( cscDataFull.length() - 4 - 4 * i ) + 4 );
			int scanNumber = (int) Long.parseLong(cscOneData, 16);
			retRssiData.put(CH_KEY_TABLE.get(i), scanNumber);
		}
		return retRssiData;
	}

	/**
	 * Reads 76 hex characters as 19 four-character slots from the end; slot 18 starts at 76 - 4 -
	 * 72 = 0, so the whole string is used. The first 13 keys match the other channel tables.
	 */
	private HashMap<String, Integer> analyzeCs2Packet(String cs2DataFull) {
        final HashMap<String, Integer> retRssiData = new HashMap<String, Integer>();
        final ArrayList<String> CH_KEY_TABLE = new ArrayList<String>();

        CH_KEY_TABLE.add("RssiCh05");
        CH_KEY_TABLE.add("RssiCh11");
        CH_KEY_TABLE.add("RssiCh17");
        CH_KEY_TABLE.add("RssiCh23");
        CH_KEY_TABLE.add("RssiCh24");
        CH_KEY_TABLE.add("RssiCh25");
        CH_KEY_TABLE.add("RssiCh26");
        CH_KEY_TABLE.add("RssiCh27");
        CH_KEY_TABLE.add("RssiCh28");
        CH_KEY_TABLE.add("RssiCh29");
        CH_KEY_TABLE.add("RssiCh30");
        CH_KEY_TABLE.add("RssiCh31");
        CH_KEY_TABLE.add("RssiCh32");

        // These six extra keys line up with slots 13 to 18, at the front of the string.
        CH_KEY_TABLE.add("RssiCh33");
        CH_KEY_TABLE.add("RssiCh34");
        CH_KEY_TABLE.add("RssiCh35");
        CH_KEY_TABLE.add("RssiCh36");
        CH_KEY_TABLE.add("RssiCh37");
        CH_KEY_TABLE.add("RssiCh38");

        if(cs2DataFull.length() != 76) {
            Log.error("Size mismatch Error");
            return null;
        }

        if(!Util.isHexString(cs2DataFull)) {
            Log.error("Includes non-HEX ASCII Error");
            return null;
        }

        for(int i = 0; i < 19; i++) {
            String cs2OneData = cs2DataFull.substring(cs2DataFull.length() - 4 - 4 * i, ( cs2DataFull.length() - 4 - 4 * i ) + 4 );
            int scanNumber = (int) Long.parseLong(cs2OneData, 16);
            retRssiData.put(CH_KEY_TABLE.get(i), scanNumber);
        }
        return retRssiData;
    }
	
	/**
	 * Frequency write acknowledgement; the command's individual index is copied onto the result
	 * first so every return path carries it.
	 */
	private AplResultBean analyzeConfigurationWriteFrequency() {
		final AplResultBean aplRet = new AplResultBean(commandBean);

		aplRet.setIndividualIndex(commandBean.getIndividualIndex());

		if(respStr == null || (respStr.length() < "A".length())){
			Log.error("レスポンスヘッダの判断サイズまで到達していない。 " + respStr);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 0);
			return aplRet;
		}

		if (!respStr.startsWith("A")) {
			Log.error("期待するレスポンスではない。 " + respStr);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 1);
			return aplRet;
		}

		String body = respStr.replace("A", "");
		final HashMap<String, String> params = partition(body);

		if (params == null) {
			Log.error("レスポンスフォーマット不正 " + body);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 2);
			return aplRet;
		}

		final String errorCode = params.get("e");
		if (errorCode != null) {
			if (Util.isHexString(errorCode)) {
				Log.error("レスポンスにエラー有り " + respStr);
				aplRet.setResultCode(TecRfidSuite.OPOS_E_RES, (int) Long.parseLong(errorCode, 16));
			} else {
				Log.error("レスポンス内のエラーコード変換失敗 " + respStr);
				aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 3);
			}
			return aplRet;
		}

		aplRet.setResultCode(TecRfidSuite.OPOS_SUCCESS, 0);
		return aplRet;
	}

	/**
	 * Frequency read: CR, header, then d must name the register sent in the command, then e, then
	 * b must be hex with at least 8 characters. Sub-codes: 0 header, 2 format, 1 register, 3
	 * non-hex e, 4 missing or short b, 5 non-hex b.
	 */
	private AplResultBean analyzeConfigurationReadFrequency() {
		final AplResultBean aplRet = new AplResultBean(commandBean);

		aplRet.setIndividualIndex(commandBean.getIndividualIndex());

		final String commandStr = "CR,";
		if (!respStr.startsWith(commandStr)) {
			Log.error("期待するコマンドのレスポンスではありません。 data=" + respStr);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 0);
			return aplRet;
		}


		final HashMap<String, String> map = partition(respStr.replace(commandStr, ""));

		if (map == null) {
			Log.error("レスポンスフォーマット不正 " + commandStr);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 2);
			return aplRet;
		}

		final String register = map.get("d");
		// Matching d against getRegisterName ties this response to the register that was
		// requested; a missing d fails the same way.
		if (register == null || !register.equals(getRegisterName())) {
			Log.error("期待するレジスタのレスポンスではありません。 data=" + respStr + " 期待のレジスタ=" + getRegisterName());
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 1);
			return aplRet;
		}

		final String errorCode = map.get("e");
		if (errorCode != null) {

			if (Util.isHexString(errorCode)) {
				Log.error("レスポンスにエラー有り " + respStr);
				aplRet.setResultCode(TecRfidSuite.OPOS_E_RES, (int) Long.parseLong(errorCode, 16));
			} else {
				Log.error("レスポンス内のエラーコード変換失敗 " + respStr);
				aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 3);
			}
			return aplRet;

		}

		final String value = map.get("b");
		if (value == null || value.length() <= 0) {
			Log.error("データ部が無い data=" + respStr);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 4);
			return aplRet;
		}

        if(!Util.isHexString(value)){
            Log.error("データ部がHEX文字列じゃない data=" + value);
            aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 5);
            return aplRet;
        }

        if(value.length() < 8){
            Log.error("データ部のサイズ不足 data=" + value);
            aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 4);
            return aplRet;
        }
		
		// Each of the last four bytes is a channel entry; bit 7 marks it as enabled
		final ArrayList<Integer> array = new ArrayList<Integer>();
        // Pairs are read backwards from the end of b, so the last pair fills the list first.
        // Example: a tail of "0A85" gives 0x85 first, bit 7 set, so channel 5 is added; then 0x0A,
        // bit 7 clear, is skipped.
        for(int i = 0; i < Def.FREQUENCY_CMD_CH_NUM; i++){
            final String oneData = value.substring(value.length() - 2 - i * 2, (value.length() - 2 - i * 2) + 2);
            final int scanNumber = (int) Long.parseLong(oneData, 16);
            if((scanNumber & 0x80) != 0){
                final int channelVal = scanNumber & 0x7f;
                array.add(channelVal);
            }
        }
        aplRet.setFrequencyChannelList(array);
		
		aplRet.setResultCode(TecRfidSuite.OPOS_SUCCESS, 0);
		
		return aplRet;
	}

	/**
	 * Extracts the three characters after "CR,d:" or "CW,d:" in the command text, so
	 * "CR,d:ABC,..." gives "ABC"; any other command gives "", which matches only a d entry with an
	 * empty value.
	 */
	private String getRegisterName() {

		final String commandStr = commandBean.getCommand();
		if (commandStr.startsWith("CR,d:")) {
			return commandStr.substring(5, 8);
		}

		if (commandStr.startsWith("CW,d:")) {
			return commandStr.substring(5, 8);
		}

		return "";
	}

	/**
	 * Configuration write acknowledgement, with the same A header and e handling as the frequency
	 * write and the individual index copied onto the result.
	 */
	private AplResultBean analyzeConfigurationWrite() {
		final AplResultBean aplRet = new AplResultBean(commandBean);

		aplRet.setIndividualIndex(commandBean.getIndividualIndex());

		if(respStr == null || (respStr.length() < "A".length())){
			Log.error("レスポンスヘッダの判断サイズまで到達していない。 " + respStr);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 0);
			return aplRet;
		}

		if (!respStr.startsWith("A")) {
			Log.error("期待するレスポンスではない。 " + respStr);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 1);
			return aplRet;
		}

		String body = respStr.replace("A", "");
		final HashMap<String, String> params = partition(body);

		if (params == null) {
			Log.error("レスポンスフォーマット不正 " + body);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 2);
			return aplRet;
		}

		final String errorCode = params.get("e");
		if (errorCode != null) {
			if (Util.isHexString(errorCode)) {
				Log.error("レスポンスにエラー有り " + respStr);
				aplRet.setResultCode(TecRfidSuite.OPOS_E_RES, (int) Long.parseLong(errorCode, 16));
			} else {
				Log.error("レスポンス内のエラーコード変換失敗 " + respStr);
				aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 3);
			}
			return aplRet;
		}

		aplRet.setResultCode(TecRfidSuite.OPOS_SUCCESS, 0);
		return aplRet;
	}

	/**
	 * Configuration read: the reply must start with "CR,d:" plus the requested register, and the
	 * rest is parsed. Example: for command "CR,d:ABC,..." the reply "CR,d:ABC,b:1F" leaves
	 * ",b:1F", giving intData 31 and success. b is parsed before e is checked; a missing or empty
	 * b gives OPOS_E_NEGO 5.
	 */
	private AplResultBean analyzeConfigurationRead() {
		final AplResultBean aplRet = new AplResultBean(commandBean);

		// Only a two-character floor; the header comparison below does the real check.
		if(respStr == null || (respStr.length() < 2)) {
			Log.error("ヘッダサイズ不足。 " + respStr);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 0);
			return aplRet;
		}

		final String commandStr = "CR,d:" + getRegisterName();
		if(!respStr.startsWith(commandStr)) {
			Log.error("期待するコマンドのレスポンスではありません。 data=" + respStr);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 1);
			return aplRet;
		}


		// replace removes the header wherever it appears, leaving the key:value part for
		// partition.
		final HashMap<String, String> map = partition(respStr.replace(commandStr,""));

		if(map == null) {
			Log.error("レスポンスフォーマット不正 " + commandStr);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 2);
			return aplRet;
		}

		final String valueHex = map.get("b");
		if(valueHex != null && valueHex.length() > 0) {
			final int readVal = (int) Long.parseLong(valueHex,16);
			aplRet.setIntData(readVal);

			final String errorCode = map.get("e");
			if(errorCode != null){
				if(Util.isHexString(errorCode)) {
					Log.error("レスポンスにエラー有り " + respStr);
					aplRet.setResultCode(TecRfidSuite.OPOS_E_RES, (int) Long.parseLong(errorCode,16));
				}else {
					Log.error("レスポンス内のエラーコード変換失敗 " + respStr);
					aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 3);
				}
			} else {
				aplRet.setResultCode(TecRfidSuite.OPOS_SUCCESS, 0);
			}
		}else{
			Log.error("データ部が無い data=" + respStr);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 5);
		}
		return aplRet;
	}

	/**
	 * Multi-write reply: W+ header, then comma items; every e: item is collected and
	 * getHighestPriorityError picks one. A chosen non-hex code gives OPOS_E_NEGO 3, a hex one
	 * OPOS_E_RES with its value, and none gives success. Example: "W+,e:01,e:A3" collects 01 and
	 * A3 before ranking.
	 */
	private AplResultBean analyzeConfigurationMultiWrite() {
		final AplResultBean result = new AplResultBean(commandBean);
		result.setIndividualIndex(commandBean.getIndividualIndex());
		int retCode = 0;

		if(respStr == null || (respStr.length() < "W+".length())){
			Log.error("response check failed data=" + respStr);
			result.setResultCode(TecRfidSuite.OPOS_E_NEGO, 0);
			return result;
		}

		if(!respStr.startsWith("W+")) {
			Log.error("response head failed data=" + respStr);
			result.setResultCode(TecRfidSuite.OPOS_E_NEGO, 1);
			return result;
		}

		// Items other than e: are ignored; split(":")[1] keeps only the text between the first and
		// second colon, so "e:0A" yields "0A".
		String[] data = respStr.replace("W+,", "").split(",");
		final ArrayList<String> errList = new ArrayList<String>();
		for(String item : data) {
			if(item.startsWith("e:") && item.length()>2) {
				errList.add(item.split(":")[1]);
			}
		}
		String errCode = getHighestPriorityError(errList);
		if(errCode != null) {
			Log.error("error response data = " + respStr);
			if(Util.isHexString(errCode)) {
				retCode = (int) Long.parseLong(errCode, 16);
			} else {
				result.setResultCode(TecRfidSuite.OPOS_E_NEGO, 3);
				return result;
			}

			result.setResultCode(TecRfidSuite.OPOS_E_RES, retCode);
		} else {
			result.setResultCode(TecRfidSuite.OPOS_SUCCESS, 0);
		}
		return result;
	}

	/**
	 * Multi-read: values accumulate in the command's read-value map, created and stored on the
	 * command when absent, so successive replies to one command add to one map. d: sets the
	 * current register key and each later b: stores its hex value under it. Returns null when the
	 * reply held values and no error, and the success result with the whole map only for a reply
	 * with no b: items. Example: "R+,d:ABC,b:1F" stores ABC=31 and returns null.
	 */
	private AplResultBean analyzeConfigurationMultiRead() {
		AplResultBean result = new AplResultBean(commandBean);
		HashMap<String, Integer> dataList = commandBean.getReadValue();
		String key = null;

		if(dataList == null) {
			dataList = new HashMap<String, Integer>();
			commandBean.setReadValue(dataList);
		}

		if(respStr == null || (respStr.length() < 2)) {
			Log.error("response check failed data=" + respStr);
			result.setResultCode(TecRfidSuite.OPOS_E_NEGO, 0);
			return result;
		}

		if(!respStr.startsWith("R+")) {
			Log.error("response head failed data=" + respStr);
			result.setResultCode(TecRfidSuite.OPOS_E_NEGO, 1);
			return result;
		}

		String[] data = respStr.replace("R+,", "").split(",");
		boolean isExistData = false;
		final ArrayList<String> errList = new ArrayList<String>();
		for(String item : data) {
			// Items are handled in order, so a b: that comes before any d: is stored under the key
			// null.
			if(item.startsWith("d:") && item.length()>2) {
				key = item.split(":")[1];
				continue;
			}
			if(item.startsWith("b:") && item.length()>2) {
				String value = item.split(":")[1];
				dataList.put(key, (int) Long.parseLong(value, 16));
				isExistData = true;
				continue;
			}
			if(item.startsWith("e:") && item.length()>2) {
				errList.add(item.split(":")[1]);
				continue;
			}

			Log.debug("response unknown data =" + item);
		}
		String errCode = getHighestPriorityError(errList);
		if(errCode != null) {
			Log.error("error response data =" + respStr);
			if(Util.isHexString(errCode)) {
				result.setResultCode(TecRfidSuite.OPOS_E_RES, (int) Long.parseLong(errCode, 16));
			} else {
				result.setResultCode(TecRfidSuite.OPOS_E_NEGO, 3);
			}
		} else {
			if(isExistData) {
				result = null;
			} else {
				result.setMapData(dataList);
				result.setResultCode(TecRfidSuite.OPOS_SUCCESS, 0);
			}
		}

		return result;
	}

	/**
	 * Shared handler for lock, unlock and the data, ID and access-password writes: TV header, and
	 * only the e entry is examined.
	 */
	private AplResultBean analyzeTVCommandResponse() {
		AplResultBean aplRet = new AplResultBean(commandBean);

		if (!respStr.startsWith("TV")) {
			Log.error("期待するコマンドのレスポンスではありません。 data=" + respStr);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 0);
			return aplRet;
		}

		String body = respStr.replace("TV", "");
		HashMap<String, String> params = partition(body);

		if (params == null) {
			Log.error("レスポンスフォーマット不正 " + body);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 2);
			return aplRet;
		}

		String errorCode = params.get("e");
		if (errorCode != null) {
			if (Util.isHexString(errorCode)) {
				Log.error("レスポンスにエラー有り " + respStr);
				aplRet.setResultCode(TecRfidSuite.OPOS_E_RES, (int) Long.parseLong(errorCode, 16));
			} else {
				Log.error("レスポンス内のエラーコード変換失敗 " + respStr);
				aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 3);
			}
		} else {
			aplRet.setResultCode(TecRfidSuite.OPOS_SUCCESS, 0);
		}
		return aplRet;
	}

	/**
	 * Handles both user-data read types: TR header, an e entry takes precedence, and otherwise b
	 * is returned as string data. Sub-codes: 0 header, 2 format or non-hex e, 1 missing b.
	 */
	private AplResultBean analyzeReadUserDataTag() {
		AplResultBean aplRet = new AplResultBean(commandBean);

		if (!respStr.startsWith("TR")) {
			Log.error("期待するコマンドのレスポンスではありません。 data=" + respStr);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 0);
			return aplRet;
		}

		String afterStr = respStr.replace("TR", "");

		HashMap<String, String> params = partition(afterStr);

		if (params == null) {
			Log.error("レスポンスフォーマット不正 " + afterStr);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 2);
			return aplRet;
		}

		String errorCode = params.get("e");
		if (errorCode != null) {
			if (Util.isHexString(errorCode)) {
				Log.error("レスポンスにエラー有り " + respStr);
				aplRet.setResultCode(TecRfidSuite.OPOS_E_RES, (int) Long.parseLong(errorCode, 16));
			} else {
				Log.error("レスポンス内のエラーコード変換失敗 " + respStr);
				aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 2);
			}
			return aplRet;
		}

		String userData = params.get("b");
		if (userData == null) {
			Log.error("ユーザーデータbパラメータが無い " + respStr);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 1);
		} else {
			aplRet.setResultCode(TecRfidSuite.OPOS_SUCCESS, 0);
			aplRet.setStringData(userData);
		}

		return aplRet;
	}

	/**
	 * Same flow as analyzeReadUserDataTag for TID data, except that a missing b gives OPOS_E_NEGO
	 * 3.
	 */
	private AplResultBean analyzeReadTIDDataTag() {
		AplResultBean aplRet = new AplResultBean(commandBean);

		if (!respStr.startsWith("TR")) {
			Log.error("This is not the expected command response. data=" + respStr);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 0);
			return aplRet;
		}

		final String afterStr = respStr.replace("TR", "");

		HashMap<String, String> params = partition(afterStr);

		if (params == null) {
			Log.error("Response format incorrect. " + afterStr);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 2);
			return aplRet;
		}

		final String errorCode = params.get("e");
		if (errorCode != null) {
			if (Util.isHexString(errorCode)) {
				Log.error("There is an error in the response. " + respStr);
				aplRet.setResultCode(TecRfidSuite.OPOS_E_RES, (int) Long.parseLong(errorCode, 16));
			} else {
				Log.error("Error code conversion failure in response. " + respStr);
				aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 2);
			}
			return aplRet;
		}

		final String tidData = params.get("b");
		if (tidData == null) {
			Log.error("TID bank b parameter does not exist. " + respStr);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 3);
		} else {
			aplRet.setResultCode(TecRfidSuite.OPOS_SUCCESS, 0);
			aplRet.setStringData(tidData);
		}

		return aplRet;
	}

	/**
	 * Parses a binary TD reply: header, an optional multi-EPC block decoded by copyTagDataToBuffer
	 * into a fresh tag map, zero or more error blocks, then a terminator that is only logged.
	 * findStartPos advances past each part, so the error scan starts exactly where the tag records
	 * ended.
	 */
	private AplResultBean analyzeReadTag() {
		AplResultBean aplRet = new AplResultBean(commandBean);

		final CommandBean.CommandType cmType = commandBean.getCommandType();
		if ((cmType != CommandBean.CommandType.CommandTypeReadTagContinius)
				&& (cmType != CommandBean.CommandType.CommandTypeReadTagID)) {
			Log.error("CommandTypeがTDのじゃない CommandType = " + cmType);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 0);
			return aplRet;
		}

		if (packetByteOfTD == null) {
			Log.error("packetByteOfTDが無い ");
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 1);
			return aplRet;
		}

		Log.debug("TD発行後にレスポンスを受信しました。バイナリデータの中からEPCデータなど取り出します");

		int findStartPos = 0;
		byte[] tDHead = { 0x54, 0x44 };

		// Only the first two bytes are compared with tDHead; Def.TD_RESPHEAD_SIZE then sets how
		// far the header extends.
		if (!Util.startsWith(packetByteOfTD, 0, tDHead)) {
			Log.error("レスポンスがTDで始まっていない " + Util.asHex(packetByteOfTD));
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 2);
			return aplRet;
		}

		findStartPos += Def.TD_RESPHEAD_SIZE;

		boolean dataOfNone = true;
		// The multi-EPC header is looked for right after the TD header; without it no tag map is
		// set, and only a debug line later marks the reply as final.
		if (Util.startsWith(packetByteOfTD, Def.TD_RESPHEAD_SIZE, Def.MULTIEPC_RESPHEAD)) {
			dataOfNone = false;
		}

		if (dataOfNone == false) {
			int disposeByteNum = 0;

			final HashMap<String, TagPack> map = new HashMap<String, TagPack>();
			// Records start after the multi-EPC header; the returned count of consumed bytes moves
			// findStartPos past them.
			disposeByteNum = copyTagDataToBuffer(Arrays.copyOfRange(packetByteOfTD, findStartPos + Def.MULTIEPC_RESPHEAD_SIZE, packetByteOfTD.length),
					map,
					commandBean.getFilterID(),
					commandBean.getFilterMask());
			aplRet.setTagList(map);
			findStartPos += (Def.MULTIEPC_RESPHEAD_SIZE + disposeByteNum);
		}

		final ArrayList<String> errList = new ArrayList<String>();
		// Each error block is Def.CMD_ERR followed by Def.CMD_ERR_CODE_SIZE bytes decoded as UTF-8
		// text; consecutive blocks are all collected.
		while (Util.startsWith(packetByteOfTD, findStartPos, Def.CMD_ERR)) {
			final String hexASCII = new String(packetByteOfTD, findStartPos + Def.CMD_ERR_SIZE, Def.CMD_ERR_CODE_SIZE, Charset.forName("UTF-8"));

			errList.add(hexASCII);
			findStartPos += Def.CMD_ERR_SIZE + Def.CMD_ERR_CODE_SIZE;
			Log.error("error response is received from RW. Code=" + hexASCII);
		}
		// Several codes are reduced to one by priority; the tag map set above stays on the result
		// even when an error is reported.
		String errCode = getHighestPriorityError(errList);
		if(errCode != null) {
			final int resultNumber = (int) Long.parseLong(errCode, 16);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_RES, resultNumber);
		} else {
			aplRet.setResultCode(TecRfidSuite.OPOS_SUCCESS, 0);
		}

		byte[] terminator ={0x3B};
		// The terminator is expected at findStartPos once records and errors are consumed; a
		// mismatch is only logged and does not change the result.
		if (!Util.startsWith(packetByteOfTD, findStartPos, terminator)) {
			Log.debug("最終文字であるはずの部分が「;」ではありませんでした");
		}

		if (dataOfNone) {
			Log.debug("マルチEPCデータが無いので、ファイナルとみなす");
		}

		return aplRet;
	}

	/**
	 * Walks back-to-back tag records, putting one TagPack per EPC into tagList and returning the
	 * bytes consumed. As read here, a record has a flag byte, a bitmask of optional fields, a size
	 * byte counting the bytes after those three, two CRC bytes, two PC bytes, the EPC whose length
	 * comes from the PC, then one byte per optional field present. Extra data is merged into an
	 * existing TagEX list only for "TD,f:0" commands.
	 */
	private int copyTagDataToBuffer(byte[] packetDataMultiEPC, HashMap<String, TagPack> tagList, byte[] rawFilterID, byte[] rawFilterMask) {
		int count = 0;

		Log.debug(Util.asHex(packetDataMultiEPC));
		byte[] pMultiEPC = Arrays.copyOfRange(packetDataMultiEPC, 0, packetDataMultiEPC.length);

		HashMap<String, TagPack> readTagList = null;
		// The earlier tag map is copied and the field cleared, so a second pass of this method in
		// the same analyzer finds no earlier tags.
		if (mTagList != null){
			readTagList = new HashMap<String, TagPack>(mTagList);
			mTagList = null;
		}

		while(true) {
			// The walk stops at the end of data or at the first byte without Def.MULTI_EPC_FLG;
			// whatever follows is left for the error scan.
			if((pMultiEPC.length == 0) || ((pMultiEPC[0] & Def.MULTI_EPC_FLG) == 0)) {
				break;
			}

			// Example: a size byte of 16 means the next record starts 19 bytes on, and count grows
			// by 19.
			int oneRecordSizeMultiEPC = pMultiEPC[2];
			Log.debug("マルチEPC内の一つのレコードサイズ=" + oneRecordSizeMultiEPC);

			try {
				// EPC length is derived from the first PC byte at index 5, not from the record
				// size.
				final int unTagUIDSize = getEPCBytesFromPC(pMultiEPC[5]);
				Log.debug("EPCのバイト数=" + unTagUIDSize);

				byte[] tagRawEPC = Arrays.copyOfRange(pMultiEPC, 7, 7 + unTagUIDSize);

				// Filtering applies only when both filter ID and mask are set; a rejected tag is
				// skipped by continue, and the finally block still steps past its record.
				if ((rawFilterID!=null) && (rawFilterMask)!=null) {
					Log.debug("これよりフィルタリングを実施します");
					if(!sieveTag(tagRawEPC, rawFilterID, rawFilterMask)) {
						Log.debug("このタグはフィルタリングにより排除されました。TagEPC=" + new String(tagRawEPC, Charset.forName("UTF-8")));
						continue;
					}
				}
				final TagPack tagOnePack = new TagPack();

				// Byte ranges: CRC at 3 to 4, PC at 5 to 6, EPC from 7; each is converted with
				// Util.asHex, and the converted EPC is the map key.
				final byte[] bCRC = Arrays.copyOfRange(pMultiEPC, 3, 5);
				final byte[] bPC = Arrays.copyOfRange(pMultiEPC, 5, 7);
				final byte[] bTagID = Arrays.copyOfRange(pMultiEPC, 7, 7 + unTagUIDSize);

				tagOnePack.setTagCRC(Util.asHex(bCRC));
				tagOnePack.setTagPC(Util.asHex(bPC));
				tagOnePack.setTagID(Util.asHex(bTagID));

				int lOffset = 7 + unTagUIDSize;
				ArrayList<TagEX> tagEXDataList = new ArrayList<TagEX>();
				TagEX tagEXData = new TagEX();
				TagPack tagPack = null;
				// Merging looks first in the map being filled for this packet, then, for the two
				// read-tag commands built by CommandGenerator with 1 and 5, in the earlier tag
				// map; a pack found either way lends its TagEX list.
				if (commandBean.getCommand() != null && commandBean.getCommand().startsWith("TD,f:0")) {

					String epc = tagOnePack.getTagID();
					if (!epc.isEmpty() && tagList.get(epc) != null) {
						tagPack = tagList.get(epc);
					}else if((commandBean.getCommand().startsWith(CommandGenerator.genReadTagCommand(1))
								|| commandBean.getCommand().startsWith(CommandGenerator.genReadTagCommand(5)))
								&& !epc.isEmpty() && readTagList != null && readTagList.get(epc) != null){
						tagPack = readTagList.get(epc);
					}

					if(tagPack != null && tagPack.getTagEXData() != null){
						tagEXDataList = tagPack.getTagEXData();
					}
					// With duplication check 0 the first TagEX of the found list is updated;
					// otherwise each reading gets its own TagEX.
					if(mDuplicationCheck == 0){
						if(tagEXDataList.size() == 0) {
							tagEXData = new TagEX();
						}else {
							tagEXData = tagEXDataList.get(0);
						}
					}else {
						tagEXData = new TagEX();
					}
				}

				// Optional fields follow the EPC in a fixed order (RSSI, antenna, power,
				// frequency, phase, read time) and lOffset advances once per field present, so
				// moving or dropping one check would misread every later field.
				if((pMultiEPC[1] & 0x80) != 0) {
					final int tagRssi = (pMultiEPC[lOffset] & 0xff);
					Log.debug("D7領域は存在するようです Data=" + tagRssi );
					// The tag's own RSSI is set whenever the field is present, independent of
					// mRssiReport.
					tagOnePack.setTagRSSI(tagRssi);
					if(mRssiReport == 1){
						// Merging keeps the highest RSSI: stored 50 and new 45 keeps 50, while new
						// 60 replaces it.
						if(mDuplicationCheck == 0){
							int rssi = tagEXData.getTagRSSI();
							if(rssi < tagRssi){
								tagEXData.setTagRSSI(tagRssi);
							}
						}else{
							tagEXData.setTagRSSI(tagRssi);
						}
					}
					lOffset++;
				}

				if((pMultiEPC[1] & Def.MULTI_EPC_ANT) != 0) {
					int tagAntenna = (pMultiEPC[lOffset] & 0xff);
					Log.debug("D6領域は存在するようです Data=" + tagAntenna );
					if(mAntennaReport == 1){
						// Antenna values are merged as bit sets with OR: stored 0x01 and new 0x04
						// give 0x05.
						if(mDuplicationCheck == 0){
							int oldAntenna = tagEXData.getTagAntenna();
							tagAntenna = oldAntenna | tagAntenna;
							tagEXData.setTagAntenna(tagAntenna);
						}else{
							tagEXData.setTagAntenna(tagAntenna);
						}
					}
					lOffset++;
				}

				if((pMultiEPC[1] & 0x20) != 0) {
					Log.debug("D5領域は存在するようです Data=" + (pMultiEPC[lOffset] & 0xff));
					if(mPhaseReport == 1){
						// Power is the byte shifted right once, so 0x64 (100) gives 50.
						int power = (pMultiEPC[lOffset] & 0xff) >> 1;
						tagEXData.setTagPower(power);
					}
					lOffset++;
				}

				if((pMultiEPC[1] & Def.MULTI_EPC_FREQ) != 0) {
					Log.debug("D4領域は存在するようです Data=" + pMultiEPC[lOffset]);
					if(mPhaseReport == 1){
						// The raw byte is turned into a channel number by Util.changeChannelNumber
						// before it is stored.
						int channelNumber = Util.changeChannelNumber(pMultiEPC[lOffset]);
						tagEXData.setTagFrequency(channelNumber);
					}
					lOffset++;
				}

				if((pMultiEPC[1] & Def.MULTI_EPC_PHASE) != 0) {
					int tagPhase = (pMultiEPC[lOffset] & 0xff);
					Log.debug("D3領域は存在するようです Data=" + tagPhase);
					if(mPhaseReport == 1){
						tagEXData.setTagPhase(tagPhase);
					}
					lOffset++;
				}

				if((pMultiEPC[1] & Def.MULTI_EPC_READ_TIME) != 0) {
					int tagReadTime = (pMultiEPC[lOffset] & 0xff);
					Log.debug("D2領域は存在するようです Data=" + tagReadTime);
					if(mPhaseReport == 1){
						tagEXData.setTagReadTime(tagReadTime);
					}
					lOffset++;
				}

				// The TagEX list is attached only when at least one report switch is nonzero; with
				// duplication check 0 slot 0 is replaced, so the list keeps a single entry.
				if(mPhaseReport != 0
						|| mAntennaReport != 0
						|| mRssiReport != 0){
					if(mDuplicationCheck == 0){
						if(tagEXDataList.size() > 0) {
							tagEXDataList.set(0, tagEXData);
						} else {
							tagEXDataList.add(tagEXData);
						}
					}else{
						tagEXDataList.add(tagEXData);
					}
					tagOnePack.setTagEXData(tagEXDataList);
				}

				Log.debug("タグID = " + tagOnePack.getTagID());
				// A later record with the same EPC replaces the earlier TagPack in the map; for
				// "TD,f:0" commands the merged TagEX list carries the earlier data forward.
				tagList.put(tagOnePack.getTagID(), tagOnePack);

			} finally {
				// Runs on every path, including the filter continue, so skipped records are still
				// stepped over by their declared size.
				pMultiEPC = Arrays.copyOfRange(pMultiEPC, 3 + oneRecordSizeMultiEPC, pMultiEPC.length);
				count += (3 + oneRecordSizeMultiEPC);
			}
		}
		return count;
	}

	// EPC length in bytes from the word-count field in the upper bits of the PC
	private static int getEPCBytesFromPC(byte pc) {
		// The PC word count sits in the top five bits of the first PC byte; shifting right by two
		// and masking with 0x3E gives words times two, which is bytes. Example: 0x30 gives 0x0C,
		// 12 bytes; the mask also drops sign-extension bits, so 0x80 gives 32.
		return (pc >> 2) & 0x3E;
	}

	/**
	 * Returns true when the EPC and the filter ID agree on every masked bit over their common
	 * length. Both are ANDed with the mask byte by byte, and bytes beyond the mask length are
	 * compared unmasked. Example: EPC 12 34 and filter 12 FF with mask FF 00 both become 12 00, so
	 * the tag passes. An empty filter ID passes every tag.
	 */
	private boolean sieveTag(byte[] rwEPC, byte[] filterID, byte[] filterMask) {
		byte[] bytesFilterMask;
		byte[] andByteEPC;
		byte[] andByteFilterID;

		bytesFilterMask = Arrays.copyOf(filterMask, filterMask.length);

		andByteEPC = Arrays.copyOf(rwEPC, rwEPC.length);
		for (int i = 0; (i < rwEPC.length) && (i < filterMask.length); i++) {
			andByteEPC[i] &= bytesFilterMask[i];
		}

		andByteFilterID = Arrays.copyOf(filterID, filterID.length);
		for (int i = 0; (i < filterID.length) && (i < filterMask.length); i++) {
			andByteFilterID[i] &= bytesFilterMask[i];
		}

		for (int i = 0; (i < andByteEPC.length) && (i < andByteFilterID.length); i++) {
			if (andByteEPC[i] != andByteFilterID[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Disable-tag acknowledgement: A header, and only e is examined; sub-code 1 for a wrong
	 * header, 2 for a format error or a non-hex e.
	 */
	private AplResultBean analyzeDisableTag() {
		AplResultBean aplRet = new AplResultBean(commandBean);

		if (!respStr.startsWith("A")) {
			Log.error("期待するレスポンスではない。 " + respStr);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 1);
			return aplRet;
		}

		String body = respStr.replace("A", "");
		HashMap<String, String> params = partition(body);

		if (params == null) {
			Log.error("レスポンスフォーマット不正 " + body);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 2);
			return aplRet;
		}

		String errorCode = params.get("e");
		if (errorCode != null) {
			if (Util.isHexString(errorCode)) {
				Log.error("レスポンスにエラー有り " + respStr);
				aplRet.setResultCode(TecRfidSuite.OPOS_E_RES, (int) Long.parseLong(errorCode, 16));
			} else {
				Log.error("レスポンス内のエラーコード変換失敗 " + respStr);
				aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 2);
			}
		} else {
			aplRet.setResultCode(TecRfidSuite.OPOS_SUCCESS, 0);
		}

		return aplRet;
	}

	/**
	 * Splits "key:value,key:value" text into a map. A leading comma is dropped, text that then
	 * starts with ";" or is empty gives an empty map, a bare key maps to "", and a later duplicate
	 * key overwrites an earlier one. A pair that splits into three or more parts, such as a:b:c,
	 * or into none, such as ":", returns null, which callers report as a format error. Example:
	 * ",a:50,e:0A" gives {a=50, e=0A}.
	 */
	private HashMap<String, String> partition(String text) {
		HashMap<String, String> params = new HashMap<String, String>();

		if(text.startsWith(",")) {
			text = text.substring(1);
		}

		if(text.startsWith(";")) {
			return params;
		}

		if(text.length() <= 0) {
			return params;
		}

		String[] pairs = text.split(",");
		for (String pair : pairs) {
			// String.split drops trailing empty parts, so "a:" gives one part and maps a to "",
			// while ":" gives no parts at all.
			String[] keyValue = pair.split(":");
			if (keyValue.length == 0) {
				return null;
			}
			if(keyValue.length == 1) {
				params.put(keyValue[0], "");
			} else if(keyValue.length == 2) {
				params.put(keyValue[0], keyValue[1]);
			} else {
				return null;
			}
		}

		return params;
	}

	/**
	 * Barcode reply: after "BR,d:" come the type up to a colon, a decimal byte count up to the
	 * next colon, that many bytes of barcode, and an optional ",e:" code; Type, Length, Barcode,
	 * BarcodeHex and e go into the barcode map. Example: "BR,d:QR:3:ABC" gives Type QR, Length 3
	 * and Barcode ABC, with BarcodeHex taken from packetByte positions 10 to 12.
	 */
	private AplResultBean analyzeStartReadBarcode() {
	    AplResultBean aplRet = new AplResultBean(commandBean);

	    if (!respStr.startsWith("BR")) {
	        Log.error("期待するレスポンスではない。 " + respStr);
	        aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 0);
	        return aplRet;
	    }

	    String body = respStr.replaceFirst("BR", "");

	    HashMap<String, String> params = new HashMap<String, String>();

	    if (body.startsWith(",d:")) {
	        body = body.replaceFirst(",d:", "");

	        char[] brcdData = body.toCharArray();

	        int position = 0;


	        int typeLength = 0;
	        for (int i = position; (i < brcdData.length) && (brcdData[i] != ':'); i++) {
	            typeLength++;
	        }
	        params.put("Type", body.substring(position, position + typeLength));

	        // The +1 steps over the colon; positions count characters of body, which equal byte
	        // positions when the type and size are single-byte text.
	        position += typeLength + 1;


	        int sizeLength = 0;
	        for (int i = position; (i < brcdData.length) && (brcdData[i] != ':'); i++) {
	            sizeLength++;
	        }
	        String size = body.substring(position, position + sizeLength);
	        params.put("Length", size);

	        position += (sizeLength + 1);

	        int iSize = Integer.parseInt(size);
	        try {
	            byte[] bytes = body.getBytes("UTF-8");

	            String errData = "";

	            // If fewer bytes remain than the stated size, no barcode is stored and errData
	            // stays empty, so no e entry is found.
	            if (bytes.length >= position + iSize) {

	                String result = new String(bytes, position, iSize, "UTF-8");
	                params.put("Barcode", result);
	                Log.info("Barcode= " + result);

	                // Adds back the five characters of "BR,d:" removed from body, so the index
	                // points into packetByte, which still holds them.
	                int offset = "BR".length() + ",d:".length();
	                String hex = Util.asHex(Arrays.copyOfRange(packetByte, position + offset, position + offset + iSize));
	                params.put("BarcodeHex", hex);
	                Log.info("BarcodeHex= " + hex);

	                position += iSize;


	                errData = new String(bytes, position, bytes.length - position, "UTF-8");
	            }

	            if (errData.startsWith(",e:")) {
	                params.put("e", errData.replace(",e:", ""));
	            }

	        } catch (NumberFormatException | UnsupportedEncodingException e) {
	            e.printStackTrace();
	        }
	    } else if (body.startsWith(",e:")) {
	        params.put("e", body.replace(",e:", ""));
	    }

	    aplRet.setBarcodeData(params);

	    String errorCode = params.get("e");
	    if (errorCode != null) {
	        if (Util.isHexString(errorCode)) {
	            Log.error("レスポンスにエラー有り " + respStr);
	            aplRet.setResultCode(TecRfidSuite.OPOS_E_RES, (int) Long.parseLong(errorCode, 16));
	        } else {
	            Log.error("レスポンス内のエラーコード変換失敗 " + respStr);
	            aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 3);
	        }
	    } else {
	        aplRet.setResultCode(TecRfidSuite.OPOS_SUCCESS, 0);
	    }

	    return aplRet;
	}

	/**
	 * Stop-barcode reply: only the BR header is checked; the full text is returned as string data
	 * with success.
	 */
	private AplResultBean analyzeStopReadBarcode() {
		AplResultBean aplRet = new AplResultBean(commandBean);

		if (!respStr.startsWith("BR")) {
			Log.error("期待するレスポンスではない。 " + respStr);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 0);
			return aplRet;
		}

		aplRet.setStringData(respStr);

		aplRet.setResultCode(TecRfidSuite.OPOS_SUCCESS, 0);
		return aplRet;
	}

	/**
	 * Memory read: RM header, and b is parsed as hex into memory data before e is examined; a
	 * missing b gives OPOS_E_NEGO 1.
	 */
	private AplResultBean analyzeReadMemory() {
		AplResultBean aplRet = new AplResultBean(commandBean);

		if (!respStr.startsWith("RM")) {
			Log.error("期待するレスポンスではない。 " + respStr);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 0);
			return aplRet;
		}

		String body = respStr.replace("RM", "");
		HashMap<String, String> params = partition(body);

		if (params == null) {
			Log.error("レスポンスフォーマット不正 " + body);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 2);
			return aplRet;
		}

		String valData = params.get("b");
		if ((valData != null) && (valData.length() >= 0)) {
			Log.debug("データ = " + valData);
		} else {
			Log.error("データが無い。 " + respStr);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 1);
			return aplRet;
		}

        int val = (int) Long.parseLong(valData, 16);
        aplRet.setMemoryData(val);

		String errorCode = params.get("e");
		if (errorCode != null) {
			if (Util.isHexString(errorCode)) {
				Log.error("レスポンスにエラー有り " + respStr);
				aplRet.setResultCode(TecRfidSuite.OPOS_E_RES, (int) Long.parseLong(errorCode, 16));
			} else {
				Log.error("レスポンス内のエラーコード変換失敗 " + respStr);
				aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 3);
			}
		} else {
			aplRet.setResultCode(TecRfidSuite.OPOS_SUCCESS, 0);
		}

		return aplRet;
	}

	/**
	 * Same flow as analyzeGetBatteryLevel, but only the low seven bits of a are kept: a:C8 (200)
	 * gives 72.
	 */
	private AplResultBean analyzeGetBatteryLevelUF3000() {
		AplResultBean aplRet = new AplResultBean(commandBean);

		if(respStr == null || (respStr.length() < "BT".length())){
			Log.error("The judgment size of the response header has not been reached " + respStr);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 0);
			return aplRet;
		}

		if (!respStr.startsWith("BT")) {
			Log.error("Not the expected response " + respStr);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 1);
			return aplRet;
		}

		String body = respStr.replace("BT", "");
		HashMap<String, String> params = partition(body);

		if (params == null) {
			Log.error("Invalid response format " + body);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 2);
			return aplRet;
		}

		String errorCode = params.get("e");
		if (errorCode != null) {
			if (Util.isHexString(errorCode)) {
				Log.error("There is an error in the response " + respStr);
				aplRet.setResultCode(TecRfidSuite.OPOS_E_RES, (int) Long.parseLong(errorCode, 16));
			} else {
				Log.error("Error code conversion failure in response " + respStr);
				aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 2);
			}
			return aplRet;
		}

		String aCode = params.get("a");
		if (aCode == null) {
			Log.error("The expected response is not included " + respStr);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 3);
			return aplRet;
		}

		int batteryLevel = 0;
		batteryLevel = (int) Long.parseLong(aCode, 16);

		batteryLevel = batteryLevel & 0x7F;
		aplRet.setIntData(batteryLevel);

		aplRet.setResultCode(TecRfidSuite.OPOS_SUCCESS, 0);
		return aplRet;
	}


	/**
	 * Battery read with its own sub-codes (1 length, 2 header, 4 format or missing a, 3 bad e, 5
	 * unparsable a); parse failures are caught and turned into OPOS_E_NEGO rather than thrown.
	 */
	private AplResultBean analyzeBatteryRead() {
		AplResultBean aplRet = new AplResultBean(commandBean);

		if(respStr == null || (respStr.length() < "BT".length())){
			Log.error("The judgment size of the response header has not been reached " + respStr);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 1);
			return aplRet;
		}

		if (!respStr.startsWith("BT")) {
			Log.error("Not the expected response " + respStr);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 2);
			return aplRet;
		}

		String body = respStr.replace("BT", "");
		HashMap<String, String> params = partition(body);

		if (params == null) {
			Log.error("Invalid response format " + body);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 4);
			return aplRet;
		}

		String errorCode = params.get("e");
		if (errorCode != null) {
			if (Util.isHexString(errorCode)) {
				Log.error("There is an error in the response " + respStr);
				try {
					aplRet.setResultCode(TecRfidSuite.OPOS_E_RES, (int) Long.parseLong(errorCode, 16));
				}catch(Exception ex) {
					aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 3);
				}
			} else {
				Log.error("Error code conversion failure in response " + respStr);
				aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 3);
			}
			return aplRet;

		}
		String aCode = params.get("a");
		if (aCode == null) {
			Log.error("The expected response is not included " + respStr);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 4);
			return aplRet;
		}

		// Success is set inside the try, so a value that fails to parse leaves OPOS_E_NEGO 5
		// instead.
		try {

			int value = (int) Long.parseLong(aCode, 16);
			aplRet.setIntData(value);
			aplRet.setResultCode(TecRfidSuite.OPOS_SUCCESS, 0);

		}catch(Exception ex){
			Log.error("Error code conversion failure in response " + respStr);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 5);
		}

		return aplRet;
	}


	/**
	 * Long memory read: like analyzeReadMemory but keeps b as a long and stores its absolute
	 * value, so a signed "-1F" is stored as 31.
	 */
	private AplResultBean analyzeReadMemoryLong() {
		AplResultBean aplRet = new AplResultBean(commandBean);

		if (!respStr.startsWith("RM")) {
			Log.error("期待するレスポンスではない。 " + respStr);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 0);
			return aplRet;
		}

		String body = respStr.replace("RM", "");
		HashMap<String, String> params = partition(body);

		if (params == null) {
			Log.error("レスポンスフォーマット不正 " + body);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 2);
			return aplRet;
		}

		String valData = params.get("b");
		if ((valData != null) && (valData.length() >= 0)) {
			Log.debug("データ = " + valData);
		}else{
			Log.error("データが無い。 " + respStr);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 1);
			return aplRet;
		}

		long val = Long.parseLong(valData, 16);
		val = Math.abs(val);
		aplRet.setMemoryDataLong(val);

		String errorCode = params.get("e");
		if (errorCode != null) {
			if (Util.isHexString(errorCode)) {
				Log.error("レスポンスにエラー有り " + respStr);
				aplRet.setResultCode(TecRfidSuite.OPOS_E_RES, (int) Long.parseLong(errorCode, 16));
			} else {
				Log.error("レスポンス内のエラーコード変換失敗 " + respStr);
				aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 3);
			}
		}else{
			aplRet.setResultCode(TecRfidSuite.OPOS_SUCCESS, 0);
		}
			return aplRet;
	}


	/**
	 * Long memory write acknowledgement, handled the same way as analyzeWriteMemory.
	 */
	private AplResultBean analyzeWriteMemoryLong() {
		AplResultBean aplRet = new AplResultBean(commandBean);

		if(respStr == null || (respStr.length() < "A".length())){
			Log.error("レスポンスヘッダの判断サイズまで到達していない。 " + respStr);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 0);
			return aplRet;
		}

		if (!respStr.startsWith("A")) {
			Log.error("期待するレスポンスではない。 " + respStr);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 1);
			return aplRet;
		}

		String body = respStr.replace("A", "");
		HashMap<String, String> params = partition(body);

		if (params == null) {
			Log.error("レスポンスフォーマット不正 " + body);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 2);
			return aplRet;
		}

		String errorCode = params.get("e");
		if (errorCode != null) {
			if (Util.isHexString(errorCode)) {
				Log.error("レスポンスにエラー有り " + respStr);
				aplRet.setResultCode(TecRfidSuite.OPOS_E_RES, (int) Long.parseLong(errorCode, 16));
			} else {
				Log.error("レスポンス内のエラーコード変換失敗 " + respStr);
				aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 2);
			}
		} else {
			aplRet.setResultCode(TecRfidSuite.OPOS_SUCCESS, 0);
		}

		return aplRet;
	}


	/**
	 * Download-mode entry: success if the reply starts with A; nothing after it is read.
	 */
	private AplResultBean analyzeFirmwareDLModeIn() {
		AplResultBean aplRet = new AplResultBean(commandBean);

		if(respStr == null || (respStr.length() < 1)) {
			Log.error("respStr is wrong" + respStr );
			aplRet.setResultCode( TecRfidSuite.OPOS_E_NEGO, 0 );
			return aplRet;
		}

		if(!respStr.startsWith("A")) {
			Log.error("error response is received" + respStr );
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO,  1 );
			return aplRet;
		}

		aplRet.setResultCode( TecRfidSuite.OPOS_SUCCESS, 0 );
		return aplRet;
	}


	/**
	 * Firmware download steps answer with a bare hex code, decoded with a "0x" prefix. Example:
	 * "00" gives success, "ff" or "f6" give OPOS_E_NEGO 0, and "1A" gives OPOS_E_RES 26.
	 */
	private AplResultBean analyzeFWDownloadCommon() {
		int ret;
		AplResultBean aplRet = new AplResultBean(commandBean);

		if (respStr == null) {
			Log.error("respStr is wrong" + respStr );
			aplRet.setResultCode( TecRfidSuite.OPOS_E_NEGO, 0 );
			return aplRet;
		}

		Log.debug("FWDownloadCommon() received data:" + respStr );
		ret = Integer.decode("0x" + respStr );

		switch( ret ) {
		case 0x00:
			aplRet.setResultCode( TecRfidSuite.OPOS_SUCCESS, 0 );
			break;

		case 0xff:
		case 0xf6:
			aplRet.setResultCode( TecRfidSuite.OPOS_E_NEGO, 0 );
			break;
		default:
			aplRet.setResultCode( TecRfidSuite.OPOS_E_RES, ret );
			break;
		}
		return aplRet;
	}


	/**
	 * Picks the error to report: patterns from Def.ERRPRIORITY_PATTERN are tried in order, and the
	 * first list entry matching the earliest pattern that any entry matches wins; if nothing
	 * matches, the first entry is kept. A null or empty list gives null. Example: entries 05 and
	 * A1 with patterns "A." then "0." give A1.
	 */
	private String getHighestPriorityError(ArrayList<String> list) {
		if(list == null || list.isEmpty()) {
			return null;
		}
		String errCode = list.get(0);
		boolean findFlg = false;

		for(final String pattern: Def.ERRPRIORITY_PATTERN) {
			for(final String val : list) {
				Log.debug("check:" + val + ", ptn:" + pattern);
				// String.matches needs the whole value to match, so each pattern must describe a
				// full code.
				if(val.matches(pattern)) {
					Log.debug("match:" + pattern);
					errCode = val;
					findFlg = true;
					break;
				}
			}
			if(findFlg == true) {
				break;
			}
		}
		Log.error("highest priority errCode=" + errCode);
		return errCode;
	}

	/**
	 * Parses a binary T+ reply: header, an optional EPC text section, an optional block-data
	 * section, then error blocks. At most one tag is produced, its fields cut from the block text
	 * by mReadKind and the offset fields. Sub-codes: 0 no bytes, 1 wrong header, 2 EPC without
	 * block data.
	 */
	private AplResultBean analyzeTPlusCommandResponse() {
		AplResultBean aplRet = new AplResultBean(commandBean);
		int len = 0;
		byte[] byteEpc = null;
		byte[] byteBlockData = null;

		if(packetByteOfTD == null){
			Log.error("packetByteOfTD is null.");
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 0);
			return aplRet;
		}

		int findStartPos = 0;
		byte[] tPlusHead = { 0x54, 0x2B };
		if (!Util.startsWith(packetByteOfTD, 0, tPlusHead)) {
			Log.error("Response does not start with T+. " + Util.asHex(packetByteOfTD));
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 1);
			return aplRet;
		}
		// The position jumps by Def.TPLUS_RESPHEAD_SIZE, where the optional EPC section header is
		// looked for.
		findStartPos += Def.TPLUS_RESPHEAD_SIZE;

		if (Util.startsWith(packetByteOfTD, findStartPos, Def.EPC_RESPHEAD)){
			len = 0;
			findStartPos += Def.EPC_RESPHEAD_SIZE;
			// A section's value runs until a comma, a semicolon or the end of the packet; an empty
			// value leaves byteEpc null.
			for (int i = findStartPos; (i < packetByteOfTD.length) && (packetByteOfTD[i] != ',') && (packetByteOfTD[i] != ';'); i++){
				len++;
			}

			if(len > 0) {
				byteEpc = Arrays.copyOfRange(packetByteOfTD, findStartPos, findStartPos + len);
				findStartPos += len;
				Log.debug("EPC=" + new String(byteEpc) + " len=" + len);
			}
		}

		if (Util.startsWith(packetByteOfTD, findStartPos, Def.BLOCKDATA_RESPHEAD)){
			len = 0;
			findStartPos += Def.BLOCKDATA_RESPHEAD_SIZE;
			for (int i = findStartPos; (i < packetByteOfTD.length) && (packetByteOfTD[i] != ',') && (packetByteOfTD[i] != ';'); i++){
				len++;
			}
			if(len > 0) {
				byteBlockData = Arrays.copyOfRange(packetByteOfTD, findStartPos, findStartPos + len);
				findStartPos += len;
				Log.debug("BlockData=" + Util.asHex(byteBlockData) + " len=" + len);
			}
		}

		// An EPC without block data is rejected, since the read kinds below slice the block text.
		if(byteEpc != null && byteBlockData == null){
			Log.error("b parameter does not exist.");
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 2);
			return aplRet;
		}

		if (byteEpc != null && commandBean.getFilterID() != null && commandBean.getFilterMask() != null) {
			Log.debug("Perform filtering.");
			// The EPC arrives as text, so it is converted with Util.asByteArray before the
			// byte-wise mask comparison; a filtered-out tag yields no tag map, but errors are
			// still read.
			if(!sieveTag(Util.asByteArray(new String(byteEpc)), commandBean.getFilterID(), commandBean.getFilterMask())) {
				Log.debug("This tag has been filtered out. TagEPC=" + new String(byteEpc, Charset.forName("UTF-8")));
				byteEpc = null;
			}
		}

		if(byteEpc != null){
			TagPack tagPack = new TagPack();
			tagPack.setTagID(new String(byteEpc));

			if(mReadKind == Def.ReadKind_ID){
				// For ID and EPC reads the first four characters of the block are the CRC and the
				// next four the PC.
				tagPack.setTagCRC(new String(Arrays.copyOfRange(byteBlockData, 0, 4)));
				tagPack.setTagPC(new String(Arrays.copyOfRange(byteBlockData, 4, 8)));
			}else if(mReadKind == Def.ReadKind_EPC){
				tagPack.setTagCRC(new String(Arrays.copyOfRange(byteBlockData, 0, 4)));
				tagPack.setTagPC(new String(Arrays.copyOfRange(byteBlockData, 4, 8)));

				// The extra EPC text is stored only when the requested window reaches past 4 plus
				// the EPC length. Example: with a 24-character EPC, offset 2 and length 14 give
				// 32, above 28, so characters 4 to 31 are stored.
				if((mOffset + mLength)*2 > (4 + byteEpc.length)){
					tagPack.setTagEpcEx(new String(Arrays.copyOfRange(byteBlockData, mOffset*2, (mOffset+mLength)*2)));
				}
			}else if(mReadKind == Def.ReadKind_TID){
				// Other banks are sliced relative to where the command began reading: offset 4,
				// command offset 2 and length 2 give characters 4 to 7.
				tagPack.setTagTIDData(new String(Arrays.copyOfRange(byteBlockData, (mOffset - mOffsetOfCmd)*2, (mOffset - mOffsetOfCmd + mLength)*2)));
			}else if(mReadKind == Def.ReadKind_USER){
				tagPack.setTagUserData(new String(Arrays.copyOfRange(byteBlockData, (mOffset - mOffsetOfCmd)*2, (mOffset - mOffsetOfCmd + mLength)*2)));
			}else if(mReadKind == Def.ReadKind_RESERVED){
				tagPack.setTagReservedData(new String(Arrays.copyOfRange(byteBlockData, (mOffset - mOffsetOfCmd)*2, (mOffset - mOffsetOfCmd + mLength)*2)));
			}
			Log.debug("TagID = " + tagPack.getTagID());
			Log.debug("TagCRC = " + tagPack.getTagCRC());
			Log.debug("TagEpcEx = " + tagPack.getTagEpcEx());
			Log.debug("TagTIDData = " + tagPack.getTagTIDData());
			Log.debug("TagUserData = " + tagPack.getTagUserData());
			Log.debug("TagTagReservedData = " + tagPack.getTagReservedData());

			HashMap<String, TagPack> tagList = new HashMap<>();
			tagList.put(tagPack.getTagID(), tagPack);
			aplRet.setTagList(tagList);
		}

		final ArrayList<String> errList = new ArrayList<String>();
		// Error blocks follow the last section parsed, read the same way as in analyzeReadTag.
		while (Util.startsWith(packetByteOfTD, findStartPos, Def.CMD_ERR))
		{
			final String hexASCII = new String(packetByteOfTD, findStartPos + Def.CMD_ERR_SIZE, Def.CMD_ERR_CODE_SIZE, Charset.forName("UTF-8"));

			errList.add(hexASCII);
			findStartPos += Def.CMD_ERR_SIZE + Def.CMD_ERR_CODE_SIZE;

			Log.error("error response is received from RW. Code=" + hexASCII);
		}
		String errCode = getHighestPriorityError(errList);
		if(errCode != null) {
			final int resultNumber = (int) Long.parseLong(errCode, 16);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_RES, resultNumber);
		} else {
			aplRet.setResultCode(TecRfidSuite.OPOS_SUCCESS, 0);
		}

		return aplRet;
	}

	/**
	 * Stop-read acknowledgement: T- header, and only e is examined.
	 */
	private AplResultBean analyzeTMinusCommandResponse() {
		AplResultBean aplRet = new AplResultBean(commandBean);

		if(respStr == null || (respStr.length() < "T-".length())){
			Log.error("It has not reached the judgment size of the response header. " + respStr);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 0);
			return aplRet;
		}

		if (!respStr.startsWith("T-")) {
			Log.error("Not the expected response. " + respStr);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 1);
			return aplRet;
		}

		String body = respStr.replace("T-", "");
		HashMap<String, String> params = partition(body);

		if (params == null) {
			Log.error("Invalid response format. " + body);
			aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 2);
			return aplRet;
		}

		String errorCode = params.get("e");
		if (errorCode != null) {
			if (Util.isHexString(errorCode)) {
				Log.error("Error in response. " + respStr);
				aplRet.setResultCode(TecRfidSuite.OPOS_E_RES, (int) Long.parseLong(errorCode, 16));
			} else {
				Log.error("Error code conversion failure in response. " + respStr);
				aplRet.setResultCode(TecRfidSuite.OPOS_E_NEGO, 3);
			}
		} else {
			aplRet.setResultCode(TecRfidSuite.OPOS_SUCCESS, 0);
		}
		return aplRet;
	}
}
