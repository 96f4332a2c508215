/*
 * Static, stateless builders that turn call parameters into reader command strings. Each string is
 * a short command code, then comma-separated key:value fields, then a closing ";". Numbers are
 * written as uppercase hex of fixed width through String.format, and optional fields such as the
 * tag ID or password are left out when they are null or empty. Nothing here checks lengths or
 * ranges, so callers must pass values that fit. The firmware download builders return bare tokens
 * with no ";".
 */
package jp.co.talvito;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class CommandGenerator {

    /**
     * Each area has its own hex digits, so masks for different areas never overlap when ORed
     * together. Each unlock mask is its lock mask with one bit cleared: 0xE becomes 0xC, 0xE0
     * becomes 0xC0 and 0xE0000 becomes 0xC0000.
     */
    private static final int MASK_LOCK_EPC    = 0x000000E;
    private static final int MASK_LOCK_USER   = 0x00E0000;
    private static final int MASK_LOCK_KILL   = 0x00000E0;

    private static final int MASK_UNLOCK_EPC  = 0x000000C;
    private static final int MASK_UNLOCK_USER = 0x00C0000;
    private static final int MASK_UNLOCK_KILL = 0x00000C0;

	/**
	 * (CMD)KT
	 * Disable Tag
	 */
	public static String genDisableTagCommand(String tagID, String killPassword){

		// Both arguments are joined as they are; a null argument would be written as the text
		// "null", so callers must pass real values.
		String command = "KT,d:" + tagID + ",b:" + killPassword;
		command = command + ";";

		return command;
	}
	
	/**
	 * (CMD)TD
	 * Read Tag
	 */
	public static String genReadTagCommand(int mode){

		// mode follows a literal "0", so mode 1 gives "TD,f:01;", but a two-digit mode such as 12
		// gives "f:012".
		return "TD," +"f:0"+mode+";";
	}

	/**
	 * (CMD)TR
	 * Read User Data Tag
	 */
	public static String genReadUserDataTagCommand(String tagID, int offsetWord, int lengthWord){
		
		// Offset and length are two hex digits each: offset 2 and length 16 give ",s:02,l:10", and
		// values above 0xFF widen the field. Without a tag ID there is no d: field.
		StringBuffer command = new StringBuffer("TR");
		command.append(",f:02");
		command.append(",a:03");
		if( tagID != null && tagID.length() > 0 ){
			command.append(",d:");
			command.append(tagID);
		}
		command.append(String.format(",s:%02X", offsetWord));
		command.append(String.format(",l:%02X", lengthWord));
		command.append(";");
		
		return command.toString();
	}

    /**
     * (CMD)TR
     * Read TID Data Tag
     */
    public static String getReadTIDDataTagCommand(String tagID, int offsetWord, int lengthWord){

        // Differs from genReadUserDataTagCommand only in the a: field, 02 here against 03 there.
        StringBuffer command = new StringBuffer("TR");
        command.append(",f:02");
        command.append(",a:02");
        if( tagID != null && tagID.length() > 0 ){
            command.append(",d:");
            command.append(tagID);
        }
        command.append(String.format(",s:%02X", offsetWord));
        command.append(String.format(",l:%02X", lengthWord));
        command.append(";");

        return command.toString();
    }

    /*
     * (CMD)TV
     * Lock Tag
     */
    public static String genLockTagCommand(String tagID, String accessPassword, int lockFieldType){

        StringBuffer command = new StringBuffer("TV");
        if( tagID != null && tagID.length() > 0 ){
            command.append(",d:");
            command.append(tagID);
        }
        command.append(",f:03");

        //m:区間別データロック情報
        int writeLockFieldVal = 0x000000;
        // Only bits 0x01, 0x02 and 0x04 of lockFieldType are read. For example, type 3 ORs 0xE and
        // 0xE0000 into 0x0E000E, which is written as ",m:0E000E".
        writeLockFieldVal |= ((lockFieldType & 0x01) != 0)? MASK_LOCK_EPC  : 0x000000;
        writeLockFieldVal |= ((lockFieldType & 0x02) != 0)? MASK_LOCK_USER : 0x000000;
        writeLockFieldVal |= ((lockFieldType & 0x04) != 0)? MASK_LOCK_KILL : 0x000000;
        command.append(String.format(",m:%06X", writeLockFieldVal));

        //p: アクセスパスワード
        command.append(",p:");
        // The password is appended even when null or empty, unlike the write builders, which leave
        // p: out in that case.
        command.append(accessPassword);
        command.append(";");
        return command.toString();
    }

    /*
     * (CMD)TV
     * Unlock Tag
     */
    public static String genUnlockTagCommand(String tagID, String accessPassword, int lockFieldType){

        StringBuffer command = new StringBuffer("TV");
        if( tagID != null && tagID.length() > 0 ){
            command.append(",d:");
            command.append(tagID);
        }
        command.append(",f:03");

        //m: 区間別データロック情報
        int writeLockFieldVal = 0x000000;
        // Same bit selection as genLockTagCommand with the unlock masks: type 5 gives 0xC | 0xC0 =
        // 0xCC, written as ",m:0000CC".
        writeLockFieldVal |= ((lockFieldType & 0x01) != 0)? MASK_UNLOCK_EPC  : 0x000000;
        writeLockFieldVal |= ((lockFieldType & 0x02) != 0)? MASK_UNLOCK_USER : 0x000000;
        writeLockFieldVal |= ((lockFieldType & 0x04) != 0)? MASK_UNLOCK_KILL : 0x000000;
        command.append(String.format(",m:%06X", writeLockFieldVal));

        //p: アクセスパスワード
        command.append(",p:");
        command.append(accessPassword);
        command.append(";");
        return command.toString();
    }

	/**
	 * (CMD)TV
	 * Write Tag
	 */
	public static String genWriteTagCommand(String tagID, int devPos, int devBlocks, String devWriteData, String password) {

		StringBuffer command = new StringBuffer("TV");
		if( tagID != null && tagID.length() > 0 ){
			command.append(",d:");
			command.append(tagID);
		}
		command.append(",f:03");
		// The g: value runs together with no separators: devPos 2, devBlocks 1 and data "ABCD"
		// give ",g:830201ABCD". The length of devWriteData is not checked against devBlocks.
		command.append(",g:83");
        command.append(String.format("%02X",devPos));
        command.append(String.format("%02X",devBlocks));
		command.append(devWriteData);
		if( password != null && password.length() > 0 ){
			command.append(",p:");
			command.append(password);
		}
		command.append(";");

		return command.toString();
	}
	
	/**
	 * (CMD)TV
	 * Write TagID
	 */
	public static String genWriteTagIDCommand(String sourceID, int start, String destID, String password){

		StringBuffer command = new StringBuffer("TV");
		if( sourceID != null && sourceID.length() > 0 ){
			command.append(",d:");
			command.append(sourceID);
		}
		command.append(",f:03");
		command.append(",g:81");
        // The start position is halved before it is written, so start 4 gives "02".
        command.append(String.format("%02X", (byte)start/2));        // 開始位置
        // The word count is the number of characters in destID divided by 4, so 24 hex characters
        // give "06". destID must not be null.
        command.append(String.format("%02X", (byte)destID.length()/4)); // 書き込みワードサイズ
		command.append(destID);
		if( password != null && password.length() > 0 ){
			command.append(",p:");
			command.append(password);
		}
		command.append(";");
		
		return command.toString();
	}
	
	/**
	 * (CMD)TV
	 * Write Access Password
	 */
	public static String genWriteTagAccessPasswordCommand(String tagID, String accessPassword, String oldPassword){

		StringBuffer command = new StringBuffer("TV");
		if( tagID != null && tagID.length() > 0 ){
			command.append(",d:");
			command.append(tagID);
		}
		command.append(",f:03");
		// A non-empty new password gives ",m:000E00,c:<password>". Otherwise the builder writes
		// ",m:000C00,c:00000000".
		if( accessPassword != null && accessPassword.length() > 0 ){
			command.append(",m:000E00");
			command.append(",c:");
			command.append(accessPassword);
		} else {
			command.append(",m:000C00");
			command.append(",c:00000000");
		}
		if( oldPassword!=null && oldPassword.length()>0 ){
			command.append(",p:");
			command.append(oldPassword);
		}
		command.append(";");
		return command.toString();
	}

	/**
	 * (CMD)TV
	 * Write Kill Password
	 */
	public static String genWriteTagKillPasswordCommand(String tagID, String killPassword, String accessPassword){
		
		StringBuffer command = new StringBuffer("TV");
		if( tagID != null && tagID.length() > 0 ){
			command.append(",d:");
			command.append(tagID);
		}
		command.append(",f:03");
		// A null or empty kill password is replaced by eight zeros, so the k: field is always
		// present.
		if( killPassword != null && killPassword.length() > 0 ){
			command.append(",k:");
			command.append(killPassword);
		} else {
			command.append(",k:");
			command.append("00000000");
		}
		if( accessPassword != null && accessPassword.length() > 0 ){
			command.append(",p:");
			command.append(accessPassword);
		}
		command.append(";");
		
		return command.toString();
	}
	
	/**
	 * (CMD)CR
	 * Read Configuration
	 */
	public static String genConfigurationReadCommand(String register){
		
		return ( "CR,d:" + register + ";");
	}
	
	/**
	 * (CMD)CW
	 * Write Configuration
	 */
	public static String genConfigurationWriteCommand(String register, int writeVal){
		StringBuffer command = new StringBuffer("CW,d:");
		command.append(register);
		command.append(",b:");
		// Written as eight uppercase hex digits: 255 becomes "000000FF", and a negative value
		// appears as its two's complement, so -1 becomes "FFFFFFFF".
		command.append(String.format("%08X",writeVal));
		command.append(";");
		return command.toString();
	}

    /**
     * (CMD)R+
     * Multi Read Configuration
     */
    public static String genConfigurationMultiReadCommand(List<String> registers){
        StringBuffer command = new StringBuffer();
        // A null list and an empty list both produce the bare command "R+;".
        if(registers == null){
            Log.error("genConfigurationMultiReadCommand registers failed");
            return "R+;";
        }
        command.append("R+");
        for (int i = 0; i < registers.size(); i++){
            command.append(",d:" + registers.get(i));
        }
        command.append(";");
        return command.toString();
    }

    /**
     * (CMD)W+
     * Multi Write Configuration
     */
    public static String genConfigurationMultiWriteCommand(HashMap<String, Integer> registers) {
        StringBuffer command = new StringBuffer();
        if(registers == null){
            Log.error("genConfigurationMultiWriteCommand registers failed");
            return "W+;";
        }
        command.append("W+");
        // HashMap iteration order is not defined, so the register pairs may come out in a
        // different order from the one they were put in.
        for (String val : registers.keySet()) {
            command.append(",d:");
            command.append(val);
            command.append(",b:");
            command.append(String.format("%08X", registers.get(val)));
        }
        command.append(";");
        return command.toString();
    }

	/**
	 * (CMD)CR(個別周波数使用)
	 * Read Configuration for Frequency
	 */
	public static String genConfigurationReadFrequencyCommand(int individualIndex){

		// The index is written in decimal after "FR", so index 3 gives "CR,d:FR3;".
		return ("CR,d:FR" + individualIndex + ";");
	}

	/**
	 * (CMD)CW(個別周波数使用)
	 * Write Configuration for Frequency
	 */
	public static String genConfigurationWriteFrequencyCommand(int individualIndex, ArrayList<Integer> writeFrequencyList){
		StringBuffer command = new StringBuffer("CW,d:FR" + individualIndex + ",b:");
		int writeVal;
		StringBuffer writeData = new StringBuffer((""));
		// Reads exactly Def.FREQUENCY_CMD_CH_NUM entries, so a shorter list throws
		// IndexOutOfBoundsException. Each byte is inserted at the front, so the last slot comes
		// first: slots [5, -1] give "85" and then "00", which ends as "0085".
		for (int i = 0; i < Def.FREQUENCY_CMD_CH_NUM; i++){
			writeVal = 0;
			// -1 は未使用スロット
			if( writeFrequencyList.get(i) != -1){
				// Bit 0x80 is set on every slot that is not -1, so channel 5 is written as 85 and
				// an unused slot stays 00.
				writeVal |= (0x80 | writeFrequencyList.get(i));
			}
			writeData.insert(0 ,String.format("%02X", writeVal));
		}
		command.append(writeData.toString());
		command.append(";");
		return command.toString();
	}

	
	/**
	 * (CMD)EV
	 * Get Rssi
	 */
	public static String genGetRssiCommand(){

		return "EV,d:CSC;";
	}

	/**
	 * (CMD)EV 追加コマンドCS2 対応
	 * Get Rssi
	 */
	public static String genGetRssiCommandCS2(){
		return "EV,d:CS2;";
	}
	
	/**
	 * (CMD)MV
	 * GET_MV
	 */
	public static String genGetFirmwareVerCommand() {

		return "MV;";
	}
	
	/**
	 * (CMD)SM
	 * All Command
	 */
	public static String genSaveMemoryCommand() {

		return "SM;";
	}
	
	/**
	 * (CMD)WM
	 * All Command
	 */
	public static String genWriteMemoryCommand(String register, String writeVal) {

		// writeVal is inserted as the caller formatted it, unlike the CW builder, which formats an
		// int itself.
		return "WM,d:" + register + ",b:" + writeVal + ";";
	}

    /**
     * (CMD)RM
     * All Command
     */
	public static String genReadMemoryCommand(String register) {

		return "RM,d:" + register + ";";
	}

    /**
     * (CMD)CW
     * All Command
     */
	public static String genRecoveryFactoryShippingCommand() {

		return "CW,f:02;";
	}

    /**
     * (CMD)RM
     * All Command
     */
	public static String genGetCarrierSenseLevelCommand() {

		return "RM,d:CSS;";
	}

    /**
     * (CMD)BT
     * All Command
     */
	public static String genGetBatteryLevelCommand() {

		// Returns the same "BT;" text as genGetBatteryExtendedDataCommand.
		return "BT;";
	}

    /**
     * (CMD)IO
     * All Command
     */
	public static String startMonitoringTriggerSwStateCommand() {

		return "IO;";
	}

	/*
	 * (CMD)TR
	 * Read Data Tag
	 */
	public static String genReadDataTagExCommand(int cmd, String tagID, int offsetWord, int lengthWord) {

		StringBuffer command = new StringBuffer("TR");
		command.append(",f:02");

		// Only cmd 1 selects ",a:01"; every other value falls through to ",a:03".
		if (cmd == 1) {
			command.append(",a:01");
		}
		else {
			command.append(",a:03");
		}

		if (tagID != null && tagID.length() > 0) {
			command.append(",d:");
			command.append(tagID);
		}
		command.append(String.format(",s:%02X", offsetWord));
		command.append(String.format(",l:%02X", lengthWord));
		command.append(";");

		return command.toString();
	}

    /*
     * (CMD)BR,f:01
	 * 2D BrCode
     */
	public static String genStartReadBarcodeCommand() {

		return "BR,f:01;";
	}

    /*
     * (CMD)BR,f:00(Cancel)
     * 2D BrCode
     */
	public static String genStopReadBarcodeCommand() {

		return "BR,f:00;";
	}

    /*
     * (CMD)BT
     * Get battery Extended Data
     */
	public static String genGetBatteryExtendedDataCommand() {

		return "BT;";
	}

    /*
     * (CMD)WM,d:PRGH8
     * FW書き込み用コマンド
     *
     */
    public static String genFirmwareDLModeInCommand() {

        return "WM,d:" + "PRGH8" + ";";
    }

    /*
     * FW書き込み用コマンド
     *
	 * "TecBoot"
     */
    public static String genStartTecBootCommand() {

        // This and the other firmware download tokens below have no ";" terminator, unlike every
        // command above.
        return "TecBoot" ;
    }

    /*
     * FW書き込み用コマンド
     *
	 * "r"
     */
    public static String genEraseFirmwareProgramCommand() {

        return "r" ;
    }

    /*
     * FW書き込み用コマンド
     *
     *"t"
     */
    public static String genWriteProgramDataCommand() {

        return "t" ;
    }

    /*
     * FW書き込み用コマンド
     *
     *"u"
     */
    public static String genCompleteDLFirmwareCommand() {

        return "u" ;
    }

    /*
     * FW書き込み用コマンド
     *
	 * "v"
     */
    public static String genRestartFirmWareCommand() {

        return "v" ;
    }

    public static String genStartReadTagsExCommand(int cmd, int offsetWord, int lengthWord, String pwd) {

        StringBuffer command = new StringBuffer("T+");

        // Maps cmd 1, 4, 6 and 7 to a single-digit a: value, unlike the two-digit a: of the TR
        // builders. Any other cmd leaves the a: field out.
        switch (cmd)
        {
            case 1:
            {
                command.append(",a:1");
                break;
            }

            case 4:
            {
                command.append(",a:3");        // User Member area
                break;
            }

            case 6:
            {
                command.append(",a:2");        // TID Member area
                break;
            }

            case 7:
            {
                command.append(",a:0");
                break;
            }

            default:
                break;
        }

        // Offsets up to 0xFF use two digits and larger ones use four, so 300 gives ",s:012C".
        if(offsetWord <= 0x00FF) {
            command.append(String.format(",s:%02X", offsetWord));
        } else {
            command.append(String.format(",s:%04X", offsetWord));
        }

        command.append(String.format(",l:%02X", lengthWord));

        if(pwd!= null && !pwd.isEmpty()) {
            // The password follows a fixed "00", so "12345678" becomes ",h:0012345678".
            command.append(String.format(",h:00%s", pwd));
        }

        command.append(";");

        return command.toString();
    }

    public static String genStopReadTagExCommand() {
        return "T-;";
    }

}
