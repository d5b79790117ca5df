package com.telvetor.vantage.maint.firmware;

/**
 * Checked exception of the TelveTorFirmwareMgr session bean.
 */
public class TelveTorFirmwareMgrException extends Exception {

	public TelveTorFirmwareMgrException(String msg){
		super(msg);
	}

}
