package com.telvetor.vantage.license;

/**
 * Home of the LicenseMgr session bean, as the server binds it in JNDI under "LicenseMgr".
 */
public interface LicenseMgrHome {

	LicenseMgr create();

}
