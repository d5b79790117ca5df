package com.telvetor.vantage.service.log;

/**
 * The LogMgr session bean: takes logs from the devices and stores them to file.
 */
public interface LogMgr {

	void receiveLog() throws LogMgrException;

	/**
	 * The tests expect calls for type 0 and type 1, each with 7 days.
	 */
	void autoStoreFile(byte type, int days) throws LogMgrException;

	void remove();

}
