package com.telvetor.vantage.com;

import java.net.InetAddress;

import org.apache.commons.beanutils.DynaBean;

/**
 * The VantageComMgr session bean: reports timed-out device sync sessions and hands scheduled tasks
 * to the communication server.
 */
public interface VantageComMgr {

	/**
	 * Reports that the device sync session holding this info string has timed out.
	 */
	void timeoutDevice(String deviceInfo);

	/**
	 * sgid and functionId arrive as the task's strings read as numbers.
	 */
	void dispatchInfoToComServer(Long sgid, int functionId, String param, InetAddress ip, int port,
			DynaBean bean, String deviceInfo, int timeout);

	void remove();

}
