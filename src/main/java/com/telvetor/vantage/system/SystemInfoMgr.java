package com.telvetor.vantage.system;

/**
 * The SystemInfoMgr session bean: the system log and the server's default settings.
 */
public interface SystemInfoMgr {

	void checkSystemLog() throws SystemInfoMgrException;

	/**
	 * The startup pass calls setDefault, initUAM, resetUAMState, then setComServerIP, in this
	 * order.
	 */
	void setDefault() throws SystemInfoMgrException;

	void initUAM() throws SystemInfoMgrException;

	void resetUAMState() throws SystemInfoMgrException;

	void setComServerIP() throws SystemInfoMgrException;

	void remove();

}
