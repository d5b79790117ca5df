package com.telvetor.vantage.system.ssl;

/**
 * Home of the KeystoreMgr session bean, as the server binds it in JNDI under "KeystoreMgr".
 */
public interface KeystoreMgrHome {

	KeystoreMgr create();

}
