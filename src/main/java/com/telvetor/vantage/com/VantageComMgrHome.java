package com.telvetor.vantage.com;

/**
 * Home of the VantageComMgr session bean, as the server binds it in JNDI under "VantageComMgr".
 */
public interface VantageComMgrHome {

	VantageComMgr create();

}
