package com.telvetor.vantage.maint.firmware;

/**
 * The TelveTorFirmwareMgr session bean: checks the firmware-upgrade triggers.
 */
public interface TelveTorFirmwareMgr {

	/**
	 * @return whether a trigger is still pending, so the monitor checks again on its next pass
	 */
	boolean checkTrigResponse() throws TelveTorFirmwareMgrException;

	void remove();

}
