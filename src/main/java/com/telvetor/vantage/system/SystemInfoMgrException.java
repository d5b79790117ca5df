package com.telvetor.vantage.system;

/**
 * Checked exception of the SystemInfoMgr session bean.
 */
public class SystemInfoMgrException extends Exception {

	public SystemInfoMgrException(String msg){
		super(msg);
	}

}
