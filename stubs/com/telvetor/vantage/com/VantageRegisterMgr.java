/*
 * Stand-in for the server's device registration manager: a single instance whose register thread
 * only logs that it was started or stopped.
 */
package com.telvetor.vantage.com;

import org.apache.log4j.Logger;

public class VantageRegisterMgr {

	private static final VantageRegisterMgr instance = new VantageRegisterMgr();

	private Logger log = Logger.getLogger(VantageRegisterMgr.class);

	public static VantageRegisterMgr getInstance()
	{
		return instance;
	}

	public void startThread()
	{
		log.info("VantageRegisterMgr.startThread");
	}

	public void stopThread()
	{
		log.info("VantageRegisterMgr.stopThread");
	}
}
