package com.telvetor.vantage.system.ssl;

/**
 * Checked exception of the KeystoreMgr session bean.
 */
public class KeystoreMgrException extends Exception {

	public KeystoreMgrException(String msg){
		super(msg);
	}

}
