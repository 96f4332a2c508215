package jp.co.talvito;

import java.util.concurrent.ConcurrentLinkedQueue;
import jp.co.talvito.callback.ResultCallback;

/**
 * Device variant whose tag commands are checked, built into a command string and queued for later
 * processing, with the caller's callback stored in each CommandBean.
 */
class UF2200Device extends AbstractDevice{
    
    /**
     * Filled by the public tag methods; a return code of 0 from them means only that the command
     * was queued.
     */
    protected ConcurrentLinkedQueue<CommandBean> inputQueue = new ConcurrentLinkedQueue<>();

    
    @Override
    public int disableTag(String tagID,int timeOut,String password, ResultCallback resultCallback){
        CommandBean commandBean;
        
        //パラメーターのチェック
        if (tagID==null || tagID.length()<=0){
            Log.error("パラメータ tagIDが無い");
            // The second argument names the failing parameter: 0 tagID, 1 timeOut, 2 password, 3
            // lockFieldType. The check order decides which one is reported when several are bad.
            return Util.resultCodeSetter(0x99, 0);
        }
        if (!Util.isHexString(tagID)){
            Log.error("パラメータ tagIDがHEX文字列でない");
            return Util.resultCodeSetter(0x99, 0);
        }

        
        // -1 is accepted as a special value; any other value must lie in 6000..600000 inclusive,
        // so 5999 and 600001 are rejected.
        if (timeOut != -1 && (timeOut<6000 || timeOut>600000) ){
            Log.error("タイムアウトのパラメータ異常 ="+timeOut);
            return Util.resultCodeSetter(0x99, 1);
        }
        
        if (password==null || password.length()<=0){
            Log.error("パラメータ killpasswordが無い");
            return Util.resultCodeSetter(0x99, 2);
        }
        // The password must be exactly 8 hex characters.
        if (password.length()!=8){
            Log.error("パスワードkillPasswordの長さは8バイト固定です。"+password.length() );
            return Util.resultCodeSetter(0x99,2);
        }
        if (!Util.isHexString(password)){
            Log.error("パラメータ killPasswordがHEX文字列でない");
            return Util.resultCodeSetter(0x99, 2);            
        }
        // Rejects a password made only of '0' characters: "00000000" fails, "00000001" passes.
        if (password.replace("0", "").length()==0){
            Log.error("パラメータ killPasswordにALL0は許されません killPassword="+password);
            return Util.resultCodeSetter(0x99, 2);            
        }
        
        //コマンド生成
        String commandStr=CommandGenerator.genDisableTagCommand(tagID,password);
        commandBean=new CommandBean(commandStr,CommandBean.CommandType.CommandTypeDisableTag, resultCallback,CommandBean.CallBackType.CallBackTypeResultCallbackHandler,timeOut);
        
        //キューに追加
        if(inputQueue.offer(commandBean)==false){
            Log.error("キューへの追加に失敗");
            return Util.resultCodeSetter(0x6a, 0);
        }
        return Util.resultCodeSetter(0, 0);
    }
    
    @Override
    public int lockTag(String tagID,int timeOut, String password,int lockFieldType, ResultCallback resultCallback ){
        CommandBean commandBean;
        
        // Unlike disableTag, a null or empty tagID is allowed here and passed on to the generator;
        // only a non-empty, non-hex value is rejected.
        if (tagID!=null && tagID.length()>0 && !Util.isHexString(tagID)){
            Log.error("パラメータ tagIDが不正 tagID="+tagID);
            return Util.resultCodeSetter(0x99, 0);
        }

        if (timeOut != -1 && (timeOut<6000 ||timeOut>600000) ){
            Log.error("タイムアウトのパラメータ異常 ="+timeOut);
            return Util.resultCodeSetter(0x99, 1);
        }
        
        if (password==null || password.length()<=0){
            Log.error("パラメータ accessPasswordが無い");
            return Util.resultCodeSetter(0x99, 2);
        }
        if (password.length()!=8){
            Log.error("パスワードaccessPasswordの長さは8バイト固定です。"+password.length() );
            return Util.resultCodeSetter(0x99,2);
        }
        if (!Util.isHexString(password)){
            Log.error("パラメータ accessPasswordが不正");
            return Util.resultCodeSetter(0x99, 2);            
        }
        if (password.replace("0","").length()==0){
            Log.error("パラメータ accessPasswordにALL0は許されません accessPassword="+password);
            return Util.resultCodeSetter(0x99, 2);
        }
        
        // At least one of the low three bits must be set; higher bits are ignored here, so 8 is
        // rejected and 9 passes.
        if ((lockFieldType & 0x07) == 0){
            Log.error("パラメータ lockFieldTypeが異常。一つも該当無し lockFieldType="+lockFieldType);
            return Util.resultCodeSetter(0x99, 3);
        }
        //コマンド生成
        String commandStr=CommandGenerator.genLockTagCommand(tagID,password,lockFieldType);
        commandBean=new CommandBean(commandStr,CommandBean.CommandType.CommandTypeLockTag, resultCallback,CommandBean.CallBackType.CallBackTypeResultCallbackHandler,timeOut);
        
        
        //キューに追加
        if(inputQueue.offer(commandBean)==false){
            Log.error("キューへの追加に失敗");
            return Util.resultCodeSetter(0x6a, 0);            
        }
        return Util.resultCodeSetter(0, 0);
    }

    @Override
    public int unlockTag(String tagID,int timeOut, String password,int lockFieldType, ResultCallback resultCallback ){
        CommandBean commandBean;
        
        // A null or empty tagID is passed on, as in lockTag.
        if (tagID!=null && tagID.length()>0 && !Util.isHexString(tagID)){
            Log.error("パラメータ tagIDが不正 tagID="+tagID);
            return Util.resultCodeSetter(0x99, 0);
        }

        if (timeOut != -1 && (timeOut<6000 ||timeOut>600000) ){
            Log.error("タイムアウトのパラメータ異常 ="+timeOut);
            return Util.resultCodeSetter(0x99, 1);
        }
        
        if (password==null || password.length()<=0){
            Log.error("パラメータ accessPasswordが無い");
            return Util.resultCodeSetter(0x99, 2);
        }
        if (password.length()!=8){
            Log.error("パスワードaccessPasswordの長さは8バイト固定です。"+password.length() );
            return Util.resultCodeSetter(0x99,2);
        }
        if (!Util.isHexString(password)){
            Log.error("パラメータ accessPasswordが不正");
            return Util.resultCodeSetter(0x99, 2);
        }
        if (password.replace("0","").length()==0){
            Log.error("パラメータ accessPasswordにALL0は許されません accessPassword="+password);
            return Util.resultCodeSetter(0x99, 2);
        }
        
        if ((lockFieldType & 0x07) == 0){
            Log.error("パラメータ lockFieldTypeが異常。一つも該当無し lockFieldType="+lockFieldType);
            return Util.resultCodeSetter(0x99, 3);
        }
        //コマンド生成
        String commandStr=CommandGenerator.genUnlockTagCommand(tagID,password,lockFieldType);
        commandBean=new CommandBean(commandStr,CommandBean.CommandType.CommandTypeUnlockTag, resultCallback,CommandBean.CallBackType.CallBackTypeResultCallbackHandler,timeOut);
        
        //キューに追加
        if(inputQueue.offer(commandBean)==false){
            return Util.resultCodeSetter(0x6a, 0);
        }
        return Util.resultCodeSetter(0, 0);
    }
}
