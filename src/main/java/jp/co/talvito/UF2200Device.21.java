package jp.co.talvito;

import jp.co.talvito.callback.DataEventHandler;
import jp.co.talvito.callback.ErrorEventHandler;
import jp.co.talvito.callback.ResultCallback;

class UF2200Device extends AbstractDevice {
	/**
	 * Sets the double read mode (0: single, 1: double) in the PCW register.
	 */
	@Override
	public int setDoubleReadMode(int mode, ResultCallback callback) {
		Log.info("Start");
		try{
			// Any other mode fails with 153 before the register is touched, and the callback is
			// never called.
			if (mode != 0 && mode != 1) {
				Log.error("mode is not0and1");
				return Util.resultCodeSetter(153, 0);
			}
			int result = 0;
			/* Read the current register value, then update the double read bit */
			result = this.configurationRead(false, "PCW", new ConfigurationReadListener() {
					@Override
					public void onReadConfiguration(int readValue, int resultCode, int resultCodeExtended) {
						int val = 0;
						// Check if an error occurred
						if (resultCode != 0) {
							if (callback != null) {
								Log.info("callback start");
								callback.onCallback(resultCode, resultCodeExtended);
								Log.info("callback end");
							}
							return;
						}
						switch (mode) {
						case 1:
							val = 0x00020000;
							break;
						case 0:
						default:
							break;
						}
						// Clears bit 0x00020000 and sets it only for mode 1, keeping every other
						// PCW bit; e.g. reading 0x00020005 with mode 0 writes 0x00000005.
						int writeVal = ((readValue & (~0x00020000)) | (val & 0x00020000));
						UF2200Device.this.configurationWrite(false, "PCW", writeVal, new ConfigurationWriteListener() {
								@Override
								public void onWriteConfiguration(int resultCode, int resultCodeExtended) {
									if (callback != null) {
										Log.info("callback start");
										callback.onCallback(resultCode, resultCodeExtended);
										Log.info("callback end");
									}
								}
							});

					}
				});

			// This is the result of starting the read; the write's outcome reaches only the
			// callback.
			return result;
		} finally {
			Log.info("End");
		}

	}



	/**
	 * Not supported on UF-2200 devices. Returns a "Device Not Supported" error code.
	 */
	@Override
	public int startReadTagsEx(int cmd, String filterID, String filtermask, int start, int length, int timeout, String password, DataEventHandler dataEvent, ErrorEventHandler errorEvent){
        Log.error("Not supported on UF-2200 devices.");
        return Util.resultCodeSetter(106, 0);
	}

	/**
	 * Not supported on UF-2200 devices. Returns a "Device Not Supported" error code.
	 */
	@Override
	public int stopReadTagsEx(ResultCallback callback){
        Log.error("Not supported on UF-2200 devices.");
        return Util.resultCodeSetter(106, 0);
	}

}
