/*
 * Describes one reader command waiting to be sent: its command text, its type, a callback object
 * with a tag for its kind, a timeout, and optional tag-filter bytes or a frequency slot index. The
 * two richer constructors first chain to the five-argument one, so fields a constructor does not
 * set keep their defaults (null filters, index 0). readValue is the only field that can change
 * after construction. checkGeneralCommand sorts command types into a "general" group that calling
 * code can test for.
 */
package jp.co.talvito;

import java.util.HashMap;

class CommandBean {
    /**
     * Tags the kind of the untyped callback field so that code holding only an Object can tell
     * which listener it is; the bean never checks that the tag and the object agree.
     */
    public enum CallBackType{
        CallBackTypeResultCallbackHandler,
        CallBackTypeResultTagCallbackHandler,
        CallBackTypeReadUserData,
        CallBackTypeConfigurationRead,
        CallBackTypeConfigurationWrite,
        CallBackTypeConfigurationReadForFrequency,
        CallBackTypeConfigurationWriteForFrequency,
        CallBackTypeRssiCallback,
        CallBackTypeFirmwareVerCallback,
        CallBackTypeWriteMemory,
        CallBackTypeReadMemory,
        CallBackTypeBatteryLevelCallback,
        CallBackTypeTriggerSwStateCallback,
        CallBackTypeStartReadBarcodeCallback,
        CallBackTypeStopReadBarcodeCallback,
        CallBackTypeReadTIDData,
        CallBackTypeBatteryReadCallback,
        CallBackTypeReadMemoryLong,
        CallBackTypeWriteMemoryLong,
        CallBackTypeConfigurationMultiRead,
        CallBackTypeConfigurationMultiWrite,
        CallBackTypeStartReadTagsEx,
    };

    /**
     * The command kind decides whether checkGeneralCommand returns true, so a new constant must
     * also be placed on the right side of that test.
     */
    public enum CommandType
    {
        CommandTypeDisableTag,
        CommandTypeReadTagID,
        CommandTypeReadTagContinius,
        CommandTypeReadUserDataTag,
        CommandTypeLockTag,
        CommandTypeUnlockTag,
        CommandTypeWriteTagData,
        CommandTypeWriteTagID,
        CommandTypeWriteTagAccessPassword,
        CommandTypeWriteTagKillPassword,
        CommandTypeReadConfiguration,
        CommandTypeWriteConfiguration,
        CommandTypeReadConfigurationForFrequency,
        CommandTypeWriteConfigurationForFrequency,
        CommandTypeGetRssi,
        CommandTypeGetFirmwareVer,
        CommandTypeSaveMemory,
        CommandTypeWriteMemory,
        CommandTypeReadMemory,
        CommandTypeGetCarrierSenseLevel,
        CommandTypeGetBatteryLevel,
        CommandTypeStartMonitoringTriggerSwState,
        CommandTypeBreakEnd,
        CommandTypeReadDataTagEx,
        CommandTypeStartReadBarcode,
        CommandTypeStopReadBarcode,
        CommandTypeReadTIDDataTag,
        CommandTypeBatteryRead,

        CommandTypeReadMemoryLong,
        CommandTypeWriteMemoryLong,

        CommandTypeFirmwareDLModeIn,
        CommandTypeStartTecBoot,
        CommandTypeEraseFirmwareProgram,
        CommandTypeSendText,
        CommandTypeWriteProgramData,
        CommandTypeCompleteDLFirmware,
        CommandTypeRestartFirmWare,
        CommandTypeGetBatteryLevelUF3000,

        CommandTypeMultiReadConfiguration,
        CommandTypeMultiWriteConfiguration,

        CommandTypeGetRssiCS2,

        CommandTypeStartReadTagEx,
        CommandTypeStopReadTagEx,
    }


    private String command = null;
    private CommandType commandType = null;
    /**
     * Kept as Object, so any value, including null, is accepted.
     */
    private Object callback = null;
    /**
     * Left null only if a constructor receives null; every constructor sets it.
     */
    private CallBackType callbackType;
    /**
     * Stored exactly as given; nothing here checks its range or gives it a unit.
     */
    private int timeout = 0;

    /**
     * Both stay null unless the filter constructor is used. The arrays are stored by reference, so
     * a caller's later changes to them show through the getters.
     */
    private byte[] filterID = null;
    private byte[] filterMask = null;

    /**
     * Set only by the index constructor; every other constructor leaves it 0.
     */
    private int individualIndex = 0;

    /**
     * Null until setReadValue is called; the map is kept by reference, not copied.
     */
    private HashMap<String, Integer> readValue = null;

    /**
     * Base constructor that both other constructors call first, so all three set the same five
     * fields the same way.
     */
    public CommandBean(String command, CommandType commandType, Object callback, CallBackType callbackType, int timeout) {
        this.command = command;
        this.commandType = commandType;
        this.callback = callback;
        this.callbackType = callbackType;
        this.timeout = timeout;
    }

    public CommandBean(String command, CommandType commandType, Object callback, CallBackType callbackType, byte[] filterID, byte[] filterMask, int timeout) {
        this(command, commandType, callback, callbackType, timeout);

        this.filterID = filterID;
        this.filterMask = filterMask;
    }

    /**
     * Unlike the other constructors, the index comes second, straight after the command text.
     */
    public CommandBean(String command, int individualIndex, CommandType commandType, Object callback, CallBackType callbackType, int timeout) {
        this(command, commandType, callback, callbackType, timeout);

        this.individualIndex= individualIndex;
    }

    public String getCommand() {
        return this.command;
    }

    public CommandType getCommandType() { return this.commandType; }

    public Object getCallback(){
        return this.callback;
    }

    public CallBackType getCallbackType() {return this.callbackType;}

    public int getTimeout(){
        return this.timeout;
    }

    /**
     * Returns the stored array itself, so changes a caller makes to it change this bean too.
     */
    public byte[] getFilterID(){
        return this.filterID;
    }

    public byte[] getFilterMask() {
        return this.filterMask;
    }

    public int getIndividualIndex() { return this.individualIndex; }

    public HashMap<String, Integer> getReadValue() { return this.readValue; };

    /**
     * Stores the caller's map itself, so later changes to that map are seen through getReadValue.
     */
    public void setReadValue( HashMap<String, Integer> readValue ) { this.readValue = readValue; };

    /**
     * Returns true only when commandType is one of the constants listed. Tag access commands such
     * as ReadTagID, WriteTagData, LockTag or DisableTag, the firmware download commands,
     * StartReadBarcode and a null commandType all give false.
     */
    public boolean checkGeneralCommand(){
        boolean isGeneral = false;
        if( commandType == CommandType.CommandTypeStartMonitoringTriggerSwState ||
                commandType == CommandType.CommandTypeGetBatteryLevel ||
                commandType == CommandType.CommandTypeReadConfiguration ||
                commandType == CommandType.CommandTypeWriteConfiguration ||
                commandType == CommandType.CommandTypeMultiReadConfiguration ||
                commandType == CommandType.CommandTypeMultiWriteConfiguration ||
                commandType == CommandType.CommandTypeReadConfigurationForFrequency ||
                commandType == CommandType.CommandTypeWriteConfigurationForFrequency ||
                commandType == CommandType.CommandTypeGetRssi ||                        // EV,d:CSC
                commandType == CommandType.CommandTypeGetRssiCS2 ||                        // EV,d:CS2
                commandType == CommandType.CommandTypeGetFirmwareVer ||                 // MV
                commandType == CommandType.CommandTypeSaveMemory ||                     // SM
                commandType == CommandType.CommandTypeWriteMemory ||                    // WM
                commandType == CommandType.CommandTypeReadMemory ||                     // RM
                commandType == CommandType.CommandTypeGetCarrierSenseLevel ||           // RM,d:CSS
                commandType == CommandType.CommandTypeStopReadBarcode ||
                commandType == CommandType.CommandTypeBatteryRead ||

                commandType == CommandType.CommandTypeReadMemoryLong ||
                commandType == CommandType.CommandTypeWriteMemoryLong ||

                commandType == CommandType.CommandTypeStartReadTagEx ||
                commandType == CommandType.CommandTypeStopReadTagEx ||

                commandType == CommandType.CommandTypeGetBatteryLevelUF3000) {
            isGeneral = true;
        }
        return isGeneral;
    }
}
