package com.telvetor.vantage.maint.firmware;

/**
 * Home of the TelveTorFirmwareMgr session bean, as the server binds it in JNDI under "TelveTorFirmwareMgr".
 */
public interface TelveTorFirmwareMgrHome {

	TelveTorFirmwareMgr create();

}
