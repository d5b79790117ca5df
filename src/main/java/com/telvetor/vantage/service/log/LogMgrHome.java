package com.telvetor.vantage.service.log;

/**
 * Home of the LogMgr session bean, as the server binds it in JNDI under "LogMgr".
 */
public interface LogMgrHome {

	LogMgr create();

}
