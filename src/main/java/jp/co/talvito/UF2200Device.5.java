package jp.co.talvito;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import jp.co.talvito.callback.ResultTagCallback;
import jp.co.talvito.model.TagPack;

class UF2200Device extends AbstractDevice {

    protected ConcurrentLinkedQueue<CommandBean> inputQueue = new ConcurrentLinkedQueue<>();
    protected ConcurrentLinkedQueue<CommandBean> currentExecCommandQueue = new ConcurrentLinkedQueue<>();
    private int offset;

    @Override
    public int readTags(int cmd, String tagID, int start, int length, String filterID, String filterMask, int timeout, ResultTagCallback callback) {
        //callbackがnullの場合はエラー
        if (callback == null) {
            Log.error("パラメータ callbackが無い");
            // The second value of resultCodeSetter(153, n) identifies the bad parameter: 1
            // callback, 2 filterID, 3 filterMask, 4 tagID, 5 cmd, 6 offset, 7 size or length, 8
            // timeout.
            return Util.resultCodeSetter(153, 1);
        }

        //cmdの値をチェック
        if (cmd != 1 &&
                cmd != 2 &&
                cmd != 3 &&
                cmd != 4 &&
                cmd != 5 &&
                cmd != 6) {
            Log.error("パラメータ 読み取り種別が範囲外");
            return Util.resultCodeSetter(153, 5);
        }

        // タイムアウトの値をチェック
        if (timeout != -1) {
            // -1 skips the check. Any other value must lie within 6000..600000 inclusive.
            if (timeout < 6000 ||
                    timeout > 600000) {
                Log.error("パラメータ タイムアウトが範囲外");
                return Util.resultCodeSetter(153, 8);
            }
        }

        //指定されたtagIDのフォーマットをチェック
        if (tagID != null && tagID.length() > 0) {
            if (!Util.isHexString(tagID)) {
                Log.error("パラメータ tagIDにHEXアスキー以外が指定されています");
                return Util.resultCodeSetter(153, 4);
            }
        }

        //filterIDのフォーマットをチェック
        byte[] filterIDbyte =  null;
        if (filterID != null && filterID.length() > 0) {
            if (!Util.isHexString(filterID)) {
                Log.error("パラメータ filterIDにHEXアスキー以外が指定されています");
                return Util.resultCodeSetter(153, 2);
            }
            // Each byte needs two hex characters, so an odd length cannot be converted and is
            // rejected.
            if (filterID.length() % 2 != 0) {
                Log.error("filterIDにHEXアスキー意外の文字列が含まれています " + filterID);
                return Util.resultCodeSetter(153, 2);
            }
            // A null or empty filter leaves the byte array null, which is what the command bean
            // receives.
            filterIDbyte = Util.asByteArray(filterID);
        } else{
            filterIDbyte = null;
        }

        //filterMaskのフォーマットをチェック
        byte[] filterMaskbyte    =  null;
        if (filterMask != null && filterMask.length() > 0) {
            if (!Util.isHexString(filterMask)) {
                Log.error("パラメータ filterMaskにHEXアスキー以外が指定されています");
                return Util.resultCodeSetter(153, 3);
            }
            if (filterMask.length() % 2 != 0) {
                Log.error("filterMaskにHEXアスキー意外の文字列が含まれています " + filterMask);
                return Util.resultCodeSetter(153, 3);
            }
            filterMaskbyte = Util.asByteArray(filterMask);
        } else{
            filterMaskbyte = null;
        }

        int regularStart = 0;
        int regularLength = 0;
        // cmd 6 uses start and length as given, so a length of 0 or less is rejected.
        if (cmd == 6) {
            // length check
            if (length <= 0) {
                Log.error("The length parameter must be specyfiled for RFID_RT_TID command.");
                return Util.resultCodeSetter(153, 7);
            }
        }

        if (cmd == 2 || cmd == 3) {
            regularStart = 0;
            // cmd 2 and 3 always read the full user area from byte 0. start and length are
            // ignored, and the size comes from the FullUserDataSize option.
            regularLength = CenterManager.getOptionValue("FullUserDataSize");
        } else if (cmd == 4 || cmd == 5 || cmd == 1 || cmd == 6) {
            regularStart = start;
            regularLength = length;
        }

        // ユーザデータ位置から位置情報を計算
        int[] objDevPos = new int[]{0};
        int[] objDevBlocks = new int[]{0};
        int[] objRemStart = new int[]{0};
        int[] objRemEnd = new int[]{0};
        if (cmd == 2 ||
                cmd == 3 ||
                cmd == 4 ||
                cmd == 5 ||
                cmd == 1 ||
                cmd == 6) {
            // Block size 2 converts byte positions to 16-bit words, with no block offset added.
            userScaleToDeviceScale(regularStart, regularLength, 2, 0, objDevPos, objDevBlocks, objRemStart, objRemEnd);
            Log.debug("ユーザデータ読み込み開始ポイントWord=" + objDevPos[0] + " サイズWord=" + objDevBlocks[0]);
            // The word position and word count are each limited to 0xFF after conversion. A byte
            // start of 511 gives word 255 and passes, while 512 gives word 256 and fails.
            if (objDevPos[0] > 0xFF) {
                Log.error("オフセットがワードで0xFFを超えている");
                return Util.resultCodeSetter(153, 6);
            }

            if (objDevBlocks[0] > 0xFF) {
                Log.error("サイズがワードで0xFFを超えている");
                return Util.resultCodeSetter(153, 7);
            }
        }
        int devPos = objDevPos[0];
        int devBlocks = objDevBlocks[0];
        int[] objRegularLength = new int[]{0};
        int remStart = objRemStart[0];
        objRegularLength[0] = regularLength;
        // readLength is in bytes, like regularLength, and is the amount cut from each answer.
        int readLength = objRegularLength[0];

        int mode = 0;
        // mode 1 requests continuous reading when the property is set, and mode 0 is used
        // otherwise.
        if (RfidProperty.isContinuousReadMode()) {
            mode = 1;
        }

        final int finalStart = start;
        final int finalLength = length;
        if (cmd == 1){
            // cmd 1 always runs an inventory, even when tagID is given. tagID selects a single-tag
            // read only for the other commands.
            return readTagIDs(false, mode, filterIDbyte, filterMaskbyte, timeout, new ResultTagCallback() {
                @Override
                public void onCallback(int resultCode, int resultCodeExtended, HashMap<String, TagPack> tagList) {
                    if (resultCode != 0) {
                        Log.info("コールバック 開始");
                        // On failure this path hands the caller an empty map, whereas the
                        // inventory path for cmd 2 to 6 passes tagList through as received.
                        callback.onCallback(resultCode, resultCodeExtended, new HashMap<String, TagPack>(0));
                        Log.info("コールバック 終了");
                        return;
                    }
                    //取得したタグがある場合
                    if (tagList != null && tagList.size() > 0) {

                        // poststockを上回る位置を指定されているか？
                        final int finalreadDataTagExCount = tagList.size();
                        if (finalreadDataTagExCount > 0) {
                            TagPack tp = new TagPack();
                            for(Map.Entry<String, TagPack> entry : tagList.entrySet()) {
                                tp = entry.getValue();
                                if (tp != null) {
                                    break;
                                }
                            }
                            //EPCの長さを取得（TAGPC+TAGID+TAGCRCの長さ)
                            int epclength =tp.getTagCRC().length() + tp.getTagPC().length() + tp.getTagID().length();
                            // The lengths are hex character counts, so halving gives bytes. The
                            // first non-null TagPack stands for every tag in the list.
                            epclength = epclength /2;
                            int offset = finalStart + finalLength ;
                            // A per-tag extra read is queued only when start+length reaches beyond
                            // the EPC bytes. Otherwise the inventory result goes to the caller
                            // unchanged.
                            if ( offset > epclength) {
                                // EPC長を超える範囲はタグ毎に追加で読み取る
                                int i = 0;
                                for(final Map.Entry<String, TagPack> entry : tagList.entrySet()) {
                                    i += 1;
                                    // tagCount is this entry's 1-based enqueue order. The final
                                    // callback fires when the listener of the last-enqueued entry
                                    // runs, without counting the other completions, and a failed
                                    // read still triggers it.
                                    final int tagCount = i;
                                    int ret = readTagDataEx(true, 1, entry.getKey(), devPos, devBlocks, timeout, new ReadUserDataListener() {
                                        @Override
                                        public void onReadUserData(String userData, int resultCode, int resultCodeExtended) {
                                            if (resultCode == 0) {
                                                if (userData != null) {
                                                    // The answer is a hex string with two characters per
                                                    // byte. remStart skips the unrequested leading byte
                                                    // of the first word, and readLength bytes are kept.
                                                    // A shorter answer leaves the field unset but still
                                                    // reports the tag.
                                                    if (userData.length() >= remStart * 2 + readLength * 2) {
                                                        String epcExData = userData.substring(remStart * 2, remStart * 2 + readLength * 2);
                                                        entry.getValue().setTagEpcEx(epcExData);
                                                    }
                                                }
                                            }
                                            if (tagCount >= finalreadDataTagExCount) {
                                                //callback呼び出し
                                                Log.info("コールバック 開始");
                                                callback.onCallback(0, 0, tagList);
                                                Log.info("コールバック 終了");
                                            }
                                        }
                                    });
                                    if (ret != 0) {
                                        Log.info("コールバック 開始");
                                        callback.onCallback(ret, 0, tagList);
                                        Log.info("コールバック 終了");
                                        // An enqueue failure ends the loop. The caller gets the
                                        // error with the list as it stands, and the per-tag reads
                                        // already queued in currentExecCommandQueue are discarded.
                                        currentExecCommandQueue.clear();
                                        return;
                                    }
                                }
                            } else {
                                //callback呼び出し
                                Log.info("コールバック 開始");
                                callback.onCallback(resultCode, resultCodeExtended, tagList);
                                Log.info("コールバック 終了");
                            }
                        } else {
                            //callback呼び出し
                            Log.info("コールバック 開始");
                            callback.onCallback(resultCode, resultCodeExtended, tagList);
                            Log.info("コールバック 終了");
                        }
                    } else {
                        //callback呼び出し
                        Log.info("コールバック 開始");
                        callback.onCallback(resultCode, resultCodeExtended, tagList);
                        Log.info("コールバック 終了");
                    }
                }
            });
        } else if (tagID != null && tagID.length() > 0) {
            if (cmd == 6) {
                return readTagTIDData(false, tagID, devPos, devBlocks, timeout, new ReadTIDDataListener() {
                    @Override
                    public void onReadTIDData(String tagTIDData, int resultCode, int resultCodeExtended) {
                        if (resultCode != 0) {
                            Log.info("Callback Start.");
                            callback.onCallback(resultCode, resultCodeExtended, new HashMap<String, TagPack>(0));
                            Log.info("Callback Ended.");
                            return;
                        }
                        // The result map always holds exactly this tag, keyed by the given tagID,
                        // even when the answer was too short to cut.
                        HashMap<String, TagPack> taglist = new HashMap<String, TagPack>(1);
                        TagPack tagPack = new TagPack();
                        tagPack.setTagID(tagID);
                        if (tagTIDData != null && tagTIDData.length() >= remStart * 2 + readLength * 2) {
                            String tidData = tagTIDData.substring(remStart * 2, remStart * 2 + readLength * 2);
                            tagPack.setTagTIDData(tidData);
                        }
                        taglist.put(tagID, tagPack);
                        //callback呼び出し
                        Log.info("Callback Start.");
                        callback.onCallback(resultCode, resultCodeExtended, taglist);
                        Log.info("Callback Ended.");
                    }
                });
            } else {
                return readTagUserData(false, tagID, devPos, devBlocks, timeout, new ReadUserDataListener() {
                    @Override
                    public void onReadUserData(String userData, int resultCode, int resultCodeExtended) {
                        if (resultCode != 0) {
                            Log.info("コールバック 開始");
                            callback.onCallback(resultCode, resultCodeExtended, new HashMap<String, TagPack>(0));
                            Log.info("コールバック 終了");
                            return;
                        }
                        HashMap<String, TagPack> taglist = new HashMap<String, TagPack>(1);
                        TagPack tagPack = new TagPack();
                        tagPack.setTagID(tagID);
                        if (userData != null && userData.length() >= remStart * 2 + readLength * 2) {
                            String tagUserData = userData.substring(remStart * 2, remStart * 2 + readLength * 2);
                            tagPack.setTagUserData(tagUserData);
                        }

                        taglist.put(tagID, tagPack);
                        //callback呼び出し
                        Log.info("コールバック 開始");
                        callback.onCallback(resultCode, resultCodeExtended, taglist);
                        Log.info("コールバック 終了");
                    }
                });
            }
        } else {
            return readTagIDs(false, mode, filterIDbyte, filterMaskbyte, timeout, new ResultTagCallback() {
                private int readUserDataTagCount;
                @Override
                public void onCallback(int resultCode, int resultCodeExtended, HashMap<String, TagPack> tagList) {
                    Log.debug("readTags onCallback tagList = " + tagList);
                    if (resultCode != 0) {
                        Log.info("コールバック 開始");
                        // Unlike the cmd 1 path, the map is passed on as received, so it may be
                        // null.
                        callback.onCallback(resultCode, resultCodeExtended, tagList);
                        Log.info("コールバック 終了");
                        return;
                    }
                    if (tagList != null && tagList.size() > 0) {
                        readUserDataTagCount = tagList.size();
                        if (cmd == 6) {
                            for(final Map.Entry<String, TagPack> entry : tagList.entrySet()) {
                                // Follow-up reads issued from inside the inventory callback are
                                // queued with priority onto currentExecCommandQueue rather than
                                // inputQueue.
                                int ret = readTagTIDData(true, entry.getKey(), devPos, devBlocks, timeout, new ReadTIDDataListener() {
                                    @Override
                                    public void onReadTIDData(String tagTIDData, int resultCode, int resultCodeExtended) {
                                        // The decrement comes before the result check, so failed
                                        // reads count toward completion. The caller is called
                                        // once, when the counter reaches 0, with code 0 even if
                                        // some tags got no TID data.
                                        readUserDataTagCount -= 1;
                                        if (resultCode == 0) {
                                            if (tagTIDData != null) {
                                                if (tagTIDData.length() >= remStart * 2 + readLength * 2) {
                                                    String tidData = tagTIDData.substring(remStart * 2, remStart * 2 + readLength * 2);
                                                    entry.getValue().setTagTIDData(tidData);
                                                }
                                            }
                                        }
                                        if (readUserDataTagCount == 0) {
                                            Log.info("Callback Start.");
                                            callback.onCallback(0, 0, tagList);
                                            Log.info("Callback Ended.");
                                        }
                                    }
                                });
                                if (ret != 0) {
                                    Log.info("Callback Start.");
                                    callback.onCallback(ret, 0, tagList);
                                    Log.info("Callback Ended.");
                                    currentExecCommandQueue.clear();
                                    return;
                                }
                            }
                        } else {
                            for(final Map.Entry<String, TagPack> entry : tagList.entrySet()) {
                                int ret = readTagUserData(true, entry.getKey(), devPos, devBlocks, timeout, new ReadUserDataListener() {
                                    @Override
                                    public void onReadUserData(String userData, int resultCode, int resultCodeExtended) {
                                        // As above, failed reads still count down, and the caller
                                        // gets code 0 once every queued read has answered.
                                        readUserDataTagCount -= 1;
                                        if (resultCode == 0) {
                                            if (userData != null) {
                                                if (userData.length() >= remStart * 2 + readLength * 2) {
                                                    String tagUserData = userData.substring(remStart * 2, remStart * 2 + readLength * 2);
                                                    entry.getValue().setTagUserData(tagUserData);
                                                }
                                            }
                                        }
                                        if (readUserDataTagCount == 0) {
                                            //callback呼び出し
                                            Log.info("コールバック 開始");
                                            callback.onCallback(0, 0, tagList);
                                            Log.info("コールバック 終了");
                                        }
                                    }
                                });
                                if (ret != 0) {
                                    Log.info("コールバック 開始");
                                    callback.onCallback(ret, 0, tagList);
                                    Log.info("コールバック 終了");
                                    currentExecCommandQueue.clear();
                                    return;
                                }
                            }
                        }
                    } else {
                        //callback呼び出し
                        Log.info("コールバック 開始");
                        callback.onCallback(resultCode, resultCodeExtended, tagList);
                        Log.info("コールバック 終了");
                    }
                }
            });
        }
    }

    /**
     * Queues an inventory command. filterID and filterMask are already bytes, or null for no
     * filter.
     */
    private int readTagIDs(boolean isPriority, int mode, byte[] filterID, byte[] filterMask, int timeout, ResultTagCallback callback) {
        // コマンドの準備
        String com = CommandGenerator.genReadTagCommand(mode);
        // コマンドBean設定
        CommandBean bean = new CommandBean(com, CommandBean.CommandType.CommandTypeReadTagID, callback, CommandBean.CallBackType.CallBackTypeResultTagCallbackHandler, filterID, filterMask, timeout);
        // isPriority selects currentExecCommandQueue, which the follow-up reads use. Top-level
        // requests go to inputQueue.
        if (isPriority) {
            if (!currentExecCommandQueue.offer(bean)) {
                Log.error("キュー追加に失敗");
                return Util.resultCodeSetter(106, 0);
            }
        }else {
            if (!inputQueue.offer(bean)) {
                Log.error("キュー追加に失敗");
                return Util.resultCodeSetter(106, 0);
            }
        }

        // 0 only means the command was queued. The read outcome arrives later through the
        // callback.
        return Util.resultCodeSetter(0, 0);
    }

    /**
     * ユーザデータ位置を位置情報に変換する
     *
     * @param	dwUserPos		ユーザからのデータ読み込み位置
     * @param	dwUserBytes		ユーザがしたデータの大きさbyte
     * @param	uiBlockSize		ブロックサイズ(byte)
     * @param	uiBlockOffset	デバイス上の位置に加算するブロックオフセット
     * @param	lpdwDevPos 		実際のデータ読み込み位置(外部パラメータ)
     * @param	lpdwDevBlocks	実際のデータ読み込み大きさ（外部パラメータ）
     * @param	lpdwStartRem	開始位置より手前の余っているデータ位置（外部パラメータ）
     * @param	lpdwEndRem		終了位置より後ろで使用していないデータ位置（外部パラメータ）
     **/
    protected static void userScaleToDeviceScale(int dwUserPos, int dwUserBytes, int uiBlockSize, int uiBlockOffset, int[] lpdwDevPos, int[] lpdwDevBlocks, int[] lpdwStartRem, int[] lpdwEndRem)
    {
        Log.debug("ユーザ指定のposition=" + dwUserPos + ", バイト数=" + dwUserBytes);
        int startFix = 0;
        int blocks = 0;
        // Worked example with 2-byte words: start 3 and 4 bytes give remStart 1 and startFix
        // 4-(2-1)=3. That makes remEnd 1 and blocks 3/2=1, plus 1 for remEnd and 1 for remStart,
        // so 3 blocks. pos is 1, and words 1..3 hold bytes 2..7, which cover the requested bytes
        // 3..6.
        int remStart = dwUserPos % uiBlockSize;
        int remEnd = 0;
        // 開始位置がブロック境界にない場合、先頭ブロックの残り分を差し引く
        if (remStart != 0){
            // This is the number of bytes left after the tail of the first block. uiBlockSize must
            // be nonzero, or the modulo above throws ArithmeticException.
            startFix = dwUserBytes - (uiBlockSize - remStart);
        }else {
            startFix = dwUserBytes;
        }

        // A zero-byte request yields zero blocks, but pos is still derived from dwUserPos.
        if (dwUserBytes == 0) {
            remEnd = 0;
            blocks = 0;
        } else {
/*ブロックサイズ計算 16ビット単位でブロックサイズを計算*/
            if (startFix <= 0) {
                blocks = 1;
            } else {
                remEnd = startFix % uiBlockSize;
                blocks = startFix / uiBlockSize;
                if (remEnd != 0) {
                    blocks += 1;
                }
                //全データが存在するので開始ずれで１ブロック
                if (remStart != 0){
                        blocks += 1;
                }
            }
        }
        int pos = dwUserPos / uiBlockSize + uiBlockOffset;
        lpdwDevPos[0] = pos;
        lpdwDevBlocks[0] = blocks;
        lpdwStartRem[0] = remStart;
        lpdwEndRem[0] = remEnd ;
        Log.debug("デバイス上のposition=" + pos +", ブロック数=" + blocks);
        Log.debug("startRem=" + remStart + ", lpdwEndRem=" + remEnd);
    }

    // ユーザデータ読み取り
    private int readTagUserData(boolean isPriority, String tagID, int offsetWord, int lengthWord, int timeout, ReadUserDataListener userReadCallback) {
        // Queues a user-data read of lengthWord words starting at word offsetWord of the given
        // tag. The return value reports queuing only.
        Log.debug("readTagUserData start.");

        // コマンドの準備
        String cmdString = CommandGenerator.genReadUserDataTagCommand(tagID, offsetWord, lengthWord);
        // コマンドBean設定
        CommandBean bean = new CommandBean(cmdString, CommandBean.CommandType.CommandTypeReadUserDataTag, userReadCallback, CommandBean.CallBackType.CallBackTypeReadUserData, timeout);

        if (isPriority) {
            if (!currentExecCommandQueue.offer(bean)) {
                Log.error("キュー追加に失敗");
                return Util.resultCodeSetter(106, 0);
            }
        }else {
            if (!inputQueue.offer(bean)) {
                Log.error("キュー追加に失敗");
                return Util.resultCodeSetter(106, 0);
            }
        }


        return Util.resultCodeSetter(0, 0);
    }

    //TID取得読み取り
    private int readTagTIDData(boolean isPriority, String tagID, int offsetWord, int lengthWord, int timeout, ReadTIDDataListener TIDReadCallback) {
        // Queues a TID read of lengthWord words starting at word offsetWord of the given tag. The
        // return value reports queuing only.
        Log.debug("readTagTIDData start.");

        // Command Preparation
        String cmdString = CommandGenerator.getReadTIDDataTagCommand(tagID, offsetWord, lengthWord);
        // Command Bean Setting
        CommandBean bean = new CommandBean(cmdString, CommandBean.CommandType.CommandTypeReadTIDDataTag, TIDReadCallback, CommandBean.CallBackType.CallBackTypeReadTIDData, timeout);

        if (isPriority) {
            if (!currentExecCommandQueue.offer(bean)) {
                Log.error("Failed to add queue");
                return Util.resultCodeSetter(106, 0);
            }
        } else {
            if (!inputQueue.offer(bean)) {
                Log.error("Failed to add queue");
                return Util.resultCodeSetter(106, 0);
            }
        }


        return Util.resultCodeSetter(0, 0);
    }

}
