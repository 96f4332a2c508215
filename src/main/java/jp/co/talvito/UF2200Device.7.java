package jp.co.talvito;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import jp.co.talvito.callback.BatteryLevelCallback;
import jp.co.talvito.callback.PowerCallback;
import jp.co.talvito.callback.ResultCallback;
import jp.co.talvito.callback.TriggerSwModeCallback;
import jp.co.talvito.model.TagPack;

class UF2200Device extends AbstractDevice {
	/**
	 * Commands from public calls are queued here. Each method returns 0 as soon as its command is
	 * queued, and the outcome is delivered later through its callback.
	 */
	protected ConcurrentLinkedQueue<CommandBean> inputQueue = new ConcurrentLinkedQueue<>();
	/**
	 * Separate queue used for commands enqueued with isPriority true.
	 */
	protected ConcurrentLinkedQueue<CommandBean> currentExecCommandQueue = new ConcurrentLinkedQueue<>();

	/**
	 * Tag buffer drained by takeContinuousTag. Access to it is guarded by mLock.
	 */
	private HashMap<String, TagPack> dataEventBuffar = new HashMap<>();
	static final Object mLock = new Object();

	@Override
	public int writeTagID(String sourceID, String destID, int start, int timeout, String password, ResultCallback callback) {
		// ①パラメータチェック
		if ((sourceID != null) && (sourceID.length() > 0)) {
			if (!Util.isHexString(sourceID)) {
				Log.error("パラメータ sourceIDにHEXアスキー以外の文字が含まれています " + sourceID);
				// The second result code value identifies the rejected parameter: 0 sourceID, 1
				// destID, 2 start, 3 timeout, 4 password.
				return Util.resultCodeSetter(153, 0);
			}
		}
		if ((destID == null) || (destID.length() <= 0)) {
			Log.error("パラメータ destIDが無い");
			return Util.resultCodeSetter(153, 1);
		}
		// destID must be whole 16-bit words, i.e. a multiple of 4 hex characters. E.g. 8
		// characters is two words.
		if (destID.length() % 4 != 0) {
			Log.error("パラメータ destIDがワード境界でない " + destID);
			return Util.resultCodeSetter(153, 1);
		}
		if (!Util.isHexString(destID)) {
			Log.error("パラメータ destIDにHEXアスキー以外の文字が含まれています " + destID);
			return Util.resultCodeSetter(153, 1);
		}
		// start must be even.
		if (start % 2 != 0) {
			Log.error("パラメータ startがワード境界でない " + start);
			return Util.resultCodeSetter(153, 2);
		}

		// ②タイムアウトチェック -1でない場合は、6000以上600000以下にする。
		if ((timeout != -1) && ((timeout < 6000) || (timeout > 600000))) {
			Log.error("タイムアウトのパラメータ異常 = " + timeout);
			return Util.resultCodeSetter(153, 3);
		}

		// ③アクセスパスワードチェック
		if ((password != null) && (password.length() > 0)) {
			if (!Util.isHexString(password)) {
				Log.error("パラメータ passwordにHEXアスキー以外の文字が含まれています");
				return Util.resultCodeSetter(153, 4);
			}
		}

		String com = CommandGenerator.genWriteTagIDCommand(sourceID, start, destID, password);
		CommandBean bean = new CommandBean(com, CommandBean.CommandType.CommandTypeWriteTagID, callback, CommandBean.CallBackType.CallBackTypeResultCallbackHandler, timeout);
		if (!inputQueue.offer(bean)) {
			Log.error("キュー追加に失敗");
			return Util.resultCodeSetter(106, 0);
		}

		return Util.resultCodeSetter(0, 0);
	}

	@Override
	public int writeTagAccessPassword(String tagID, String accessPassword, int timeout, String oldPassword, ResultCallback callback) {
		// ①パラメータチェック
		if ((tagID != null) && (tagID.length() > 0)) {
			if (!Util.isHexString(tagID)) {
				Log.error("パラメータ tagIDにHEXアスキー以外の文字が含まれています " + tagID);
				return Util.resultCodeSetter(153, 0);
			}
		}
		if ((accessPassword != null) && (accessPassword.length() > 0)) {
			if (accessPassword.length() != 8) {
				Log.error("パラメータ accessPasswordの長さは8固定です " + accessPassword.length());
				return Util.resultCodeSetter(153, 1);
			}
			// An all-zero new access password is rejected, but an all-zero oldPassword is allowed.
			if (accessPassword.replace("0", "").length() == 0) {
				Log.error("パラメータ accessPasswordに全部0は指定できません");
				return Util.resultCodeSetter(153, 1);
			}
			if (!Util.isHexString(accessPassword)) {
				Log.error("パラメータ accessPasswordにHEXアスキー以外が指定されています");
				return Util.resultCodeSetter(153, 1);
			}
		}

		// ②タイムアウトチェック -1でない場合は、6000以上600000以下にする。
		if ((timeout != -1) && ((timeout < 6000) || (timeout > 600000))) {
			Log.error("タイムアウトのパラメータ異常 = " + timeout);
			return Util.resultCodeSetter(153, 2);
		}

		// ③アクセスパスワードチェック
		if ((oldPassword != null) && (oldPassword.length() > 0)) {
			if (oldPassword.length() != 8) {
				Log.error("パラメータ oldPasswordの長さは8固定です " + oldPassword.length());
				return Util.resultCodeSetter(153, 3);
			}
			if (!Util.isHexString(oldPassword)) {
				Log.error("パラメータ oldPasswordにHEXアスキー以外が指定されています");
				return Util.resultCodeSetter(153, 3);
			}
		}

		// ④accessPasswordとoldPasswordのチェック
		if ((accessPassword != null) && (accessPassword.length() > 0) && ((oldPassword == null) || (oldPassword.length() == 0))) {
			Log.debug("パスワードを新しくSETする");
		} else if ((accessPassword != null) && (accessPassword.length() > 0) && ((oldPassword != null) && (oldPassword.length() > 0))) {
			Log.debug("パスワードの変更");
		} else if (((accessPassword == null) || (accessPassword.length() == 0)) && ((oldPassword != null) && (oldPassword.length() > 0))) {
			Log.debug("パスワードの削除");
		} else {
			Log.error("accessPasswordまたはoldPasswordのどちらかは設定されている必要があります");
			return Util.resultCodeSetter(153, 11);
		}

		String com = CommandGenerator.genWriteTagAccessPasswordCommand(tagID, accessPassword, oldPassword);
		CommandBean bean = new CommandBean(com, CommandBean.CommandType.CommandTypeWriteTagAccessPassword, callback, CommandBean.CallBackType.CallBackTypeResultCallbackHandler, timeout);
		if (!inputQueue.offer(bean)) {
			Log.error("キュー追加に失敗");
			return Util.resultCodeSetter(106, 0);
		}

		return Util.resultCodeSetter(0, 0);
	}

	@Override
	public int writeTagKillPassword(String tagID, String killPassword, int timeout, String accessPassword, ResultCallback callback) {
		// ①パラメータチェック
		if ((tagID != null) && (tagID.length() > 0)) {
			if (!Util.isHexString(tagID)) {
				Log.error("パラメータ tagIDにHEXアスキー以外の文字が含まれています " + tagID);
				return Util.resultCodeSetter(153, 0);
			}
		}
		if ((killPassword != null) && (killPassword.length() > 0)) {
			if (killPassword.length() != 8) {
				Log.error("パラメータ killPasswordの長さは8固定です " + killPassword.length());
				return Util.resultCodeSetter(153, 1);
			}
			// An all-zero kill password is rejected, just as for the access password.
			if (killPassword.replace("0", "").length() == 0) {
				Log.error("パラメータ killPasswordに全部0は指定できません");
				return Util.resultCodeSetter(153, 1);
			}
			if (!Util.isHexString(killPassword)) {
				Log.error("パラメータ killPasswordにHEXアスキー以外が指定されています");
				return Util.resultCodeSetter(153, 1);
			}
		}

		// ②タイムアウトチェック -1でない場合は、6000以上600000以下にする。
		if ((timeout != -1) && ((timeout < 6000) || (timeout > 600000))) {
			Log.error("タイムアウトのパラメータ異常 = " + timeout);
			return Util.resultCodeSetter(153, 2);
		}

		// ③アクセスパスワードチェック
		if ((accessPassword != null) && (accessPassword.length() > 0)) {
			if (accessPassword.length() != 8) {
				Log.error("パラメータ accessPasswordの長さは8固定です " + accessPassword.length());
				return Util.resultCodeSetter(153, 3);
			}
			if (!Util.isHexString(accessPassword)) {
				Log.error("パラメータ accessPasswordにHEXアスキー以外が指定されています");
				return Util.resultCodeSetter(153, 3);
			}
		}

		// ④killPasswordとaccessPasswordのチェック
		if ((killPassword != null) && (killPassword.length() > 0)) {
			Log.debug("Killパスワードを新しくSETする");
		} else {
			Log.debug("Killパスワードの削除");
		}

		if ((accessPassword != null) && (accessPassword.length() > 0)) {
			Log.debug("アクセスパスワードは存在します");
		}

		String com = CommandGenerator.genWriteTagKillPasswordCommand(tagID, killPassword, accessPassword);
		CommandBean bean = new CommandBean(com, CommandBean.CommandType.CommandTypeWriteTagKillPassword, callback, CommandBean.CallBackType.CallBackTypeResultCallbackHandler, timeout);
		if (!inputQueue.offer(bean)) {
			Log.error("キュー追加に失敗");
			return Util.resultCodeSetter(106, 0);
		}

		return Util.resultCodeSetter(0, 0);
	}

	@Override
	public int takeContinuousTag(Map<String, TagPack> tagList) {
		// ①パラメータチェック
		if (tagList == null) {
			Log.error("パラメータ tagListがnull");
			return Util.resultCodeSetter(153, 0);
		}

		// ②タグデータのサイズチェック0だったら、タグ無しで復帰
		if (dataEventBuffar.size() == 0) {
			Log.debug("タグ無しとして応答");
			return Util.resultCodeSetter(152, 0);
		}

		// ③取得したデータをコピー
		tagList.clear();
		// Copying and clearing happen together under mLock, so every buffered tag is handed out
		// exactly once. mLock is static and therefore shared by all instances.
		synchronized (UF2200Device.mLock) {
			tagList.putAll(dataEventBuffar);
			dataEventBuffar.clear();
		}

		return Util.resultCodeSetter(0, 0);
	}

	/**
	 * callback is required here, unlike the write methods, because the level is returned only
	 * through it.
	 */
	@Override
	public int getBatteryLevel(BatteryLevelCallback callback) {
		// ①パラメータチェック
		if (callback == null) {
			Log.error("パラメータ callbackが無い");
			return Util.resultCodeSetter(153, 0);
		}

		String com = CommandGenerator.genGetBatteryLevelCommand();
		// The timeout comes from the "Timeout" option, not from the caller.
		CommandBean bean = new CommandBean(com, CommandBean.CommandType.CommandTypeGetBatteryLevel, callback, CommandBean.CallBackType.CallBackTypeBatteryLevelCallback, CenterManager.getOptionValue("Timeout"));

		if (!inputQueue.offer(bean)) {
			Log.error("inputQueueへのofferに失敗");
			return Util.resultCodeSetter(106, 0);
		}
		return Util.resultCodeSetter(0, 0);
	}

	@Override
	public int getTriggerSwMode(final TriggerSwModeCallback callback) {
		// ①パラメータチェック
		if (callback == null) {
			Log.error("パラメータ callbackが無い");
			return Util.resultCodeSetter(153, 0);
		}

		return configurationRead(false, "GCW", new ConfigurationReadListener() {
			@Override
			public void onReadConfiguration(int readValue, int resultCode, int resultCodeExtended) {
				// GCWのビット16-17がトリガモード、0の場合は3として扱う
				int maskVal = readValue & 0x30000;
				int moveVal = maskVal >> 16;
				int trigVal = ((moveVal == 0) ? 3 : moveVal);
				Log.info("コールバック 開始");

				callback.onCallback(trigVal, resultCode, resultCodeExtended);

				Log.info("コールバック 終了");
			}
		});
	}

	/**
	 * isPriority selects currentExecCommandQueue instead of inputQueue. Both public callers here
	 * pass false, and only the nested GCW write passes true.
	 */
	private int configurationRead(boolean isPriority, String register, ConfigurationReadListener listener) {

		String com = CommandGenerator.genConfigurationReadCommand(register);
		CommandBean bean = new CommandBean(com, CommandBean.CommandType.CommandTypeReadConfiguration, listener, CommandBean.CallBackType.CallBackTypeConfigurationRead, CenterManager.getOptionValue("Timeout"));

		if (isPriority) {
			if (!currentExecCommandQueue.offer(bean)) {
				Log.error("currentExecCommandQueueへのofferに失敗");
				return Util.resultCodeSetter(106, 0);
			}
		} else {
			if (!inputQueue.offer(bean)) {
				Log.error("inputQueueへのofferに失敗");
				return Util.resultCodeSetter(106, 0);
			}
		}

		return Util.resultCodeSetter(0, 0);
	}

	@Override
	public int setTriggerSwMode(int trigMode, final ResultCallback callback) {
		// ①パラメータチェック
		if ((trigMode != 1) && (trigMode != 2) && (trigMode != 3)) {
			Log.error("パラメータ trigModeが範囲外");
			return Util.resultCodeSetter(153, 0);
		}

		// ②GCW読み出してから値変更してライトする
		return configurationRead(false, "GCW", new ConfigurationReadListener() {
			@Override
			public void onReadConfiguration(int readValue, int resultCode, int resultCodeExtended) {
				// A failed read is passed straight to the callback, and no write is queued.
				if (resultCode != 0) {
					if (callback != null) {
						Log.info("コールバック 開始");

						callback.onCallback(resultCode, resultCodeExtended);

						Log.info("コールバック 終了");
					}
					return;
				}

				// Read-modify-write: only bits 16-17 of GCW are replaced and all other bits are
				// kept. E.g. readValue 0x12345 with trigMode 2 gives 0x02345 | 0x20000 = 0x22345.
				// trigMode is limited to 1-3, so it always fits the two bits.
				final int maskVal = readValue & ~0x30000;
				final int moveVal = trigMode << 16;
				final int valMode = maskVal | (0x30000 & moveVal);
				// The write is queued on currentExecCommandQueue, not inputQueue. The caller's
				// callback fires only with the write's result.
				configurationWrite(true, "GCW", valMode, new ConfigurationWriteListener() {

					@Override
					public void onWriteConfiguration(int resultCode, int resultCodeExtended) {
						if (callback != null) {
							Log.info("コールバック 開始");

							callback.onCallback(resultCode, resultCodeExtended);

							Log.info("コールバック 終了");
						}
					}
				});

			}
		});

	}

	/**
	 * Queue selection follows the same rule as configurationRead. A return of 0 means only that
	 * the command was queued; the device result arrives through the listener.
	 */
	private int configurationWrite(boolean isPriority, String register, int writeVal, ConfigurationWriteListener listener) {

		String com = CommandGenerator.genConfigurationWriteCommand(register, writeVal);
		CommandBean bean = new CommandBean(com, CommandBean.CommandType.CommandTypeWriteConfiguration, listener, CommandBean.CallBackType.CallBackTypeConfigurationWrite, CenterManager.getOptionValue("Timeout"));

		if (isPriority) {
			if (!currentExecCommandQueue.offer(bean)) {
				Log.error("currentExecCommandQueueへのofferに失敗");
				return Util.resultCodeSetter(106, 0);
			}
		} else {
			if (!inputQueue.offer(bean)) {
				Log.error("inputQueueへのofferに失敗");
				return Util.resultCodeSetter(106, 0);
			}

		}

		return Util.resultCodeSetter(0, 0);
	}

	@SuppressWarnings("unused")
	private int configurationMultiRead(boolean isPriority, List<String> registers, ConfigurationMultiReadListener listener) {

		Log.debug("configurationMultiRead start");

		String com = CommandGenerator.genConfigurationMultiReadCommand(registers);
		CommandBean bean = new CommandBean(com, CommandBean.CommandType.CommandTypeMultiReadConfiguration, listener, CommandBean.CallBackType.CallBackTypeConfigurationMultiRead, CenterManager.getOptionValue("Timeout"));

		if (isPriority) {
			if (!currentExecCommandQueue.offer(bean)) {
				Log.error("currentExecCommandQueue offer failed");
				return Util.resultCodeSetter(106, 0);
			}
		} else {
			if (!inputQueue.offer(bean)) {
				Log.error("inputQueue offer failed");
				return Util.resultCodeSetter(106, 0);
			}
		}

		Log.debug("configurationMultiRead end");

		return Util.resultCodeSetter(0, 0);
	}

	@SuppressWarnings("unused")
	private int configurationMultiWrite(boolean isPriority, HashMap<String, Integer> registers, ConfigurationMultiWriteListener listener) {

		Log.debug("configurationMultiWrite start");

		String com = CommandGenerator.genConfigurationMultiWriteCommand(registers);
		CommandBean bean = new CommandBean(com, CommandBean.CommandType.CommandTypeMultiWriteConfiguration, listener, CommandBean.CallBackType.CallBackTypeConfigurationMultiWrite, CenterManager.getOptionValue("Timeout"));

		if (isPriority) {
			if (!currentExecCommandQueue.offer(bean)) {
				Log.error("currentExecCommandQueue offer failed");
				return Util.resultCodeSetter(106, 0);
			}
		} else {
			if (!inputQueue.offer(bean)) {
				Log.error("inputQueue offer failed");
				return Util.resultCodeSetter(106, 0);
			}
		}

		Log.debug("configurationMultiWrite end");

		return Util.resultCodeSetter(0, 0);
	}

	@Override
	public int getPower(final PowerCallback callback) {
		// ①パラメータチェック
		if (callback == null) {
			Log.error("パラメータ callbackが無い");
			return Util.resultCodeSetter(153, 0);
		}

		return configurationRead(false, "PWR", new ConfigurationReadListener() {
			@Override
			public void onReadConfiguration(int readValue, int resultCode, int resultCodeExtended) {
				// 128を超える値は負の出力レベルを表す
				if (readValue > 128) {
					if (readValue == 131) { // 返却値補正
						readValue = 130;
					}
					readValue = -1 * (readValue - 128);
				}
				Log.info("コールバック 開始");

				callback.onCallback(readValue, resultCode, resultCodeExtended);

				Log.info("コールバック 終了");

			}
		});
	}

	@Override
	public int setPower(int powerLevel, final ResultCallback callback) {
		// ①パラメータチェック
		if (!checkPowerRange(powerLevel)) {
			Log.error("パラメータ powerLevelが範囲外");
			return Util.resultCodeSetter(153, 0);
		}

		// 負の出力レベルは128に絶対値を加えた値で書き込む
		if (powerLevel < 0) {
			// Negative levels are written as 128 plus their magnitude, e.g. -5 becomes 133.
			// getPower reverses this mapping.
			powerLevel = 128 - powerLevel;
		}

		return configurationWrite(false, "PWR", powerLevel, new ConfigurationWriteListener() {
			@Override
			public void onWriteConfiguration(int resultCode, int resultCodeExtended) {
				if (callback != null) {
					Log.info("コールバック 開始");

					callback.onCallback(resultCode, resultCodeExtended);

					Log.info("コールバック 終了");
				}
			}
		});
	}

}
