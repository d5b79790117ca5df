package com.telvetor.vantage.license;

/**
 * Checked exception of the LicenseMgr session bean; checkLicense throws it when the licence is refused.
 */
public class LicenseMgrException extends Exception {

	public LicenseMgrException(String msg){
		super(msg);
	}

}
