package com.telvetor.vantage.system;

/**
 * Home of the SystemInfoMgr session bean, as the server binds it in JNDI under "SystemInfoMgr".
 */
public interface SystemInfoMgrHome {

	SystemInfoMgr create();

}
