package com.telvetor.vantage.service.log;

/**
 * Checked exception of the LogMgr session bean.
 */
public class LogMgrException extends Exception {

	public LogMgrException(String msg){
		super(msg);
	}

}
