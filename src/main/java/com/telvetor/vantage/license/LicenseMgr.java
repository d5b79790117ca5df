package com.telvetor.vantage.license;

/**
 * The LicenseMgr session bean: checks the licence term.
 */
public interface LicenseMgr {

	/**
	 * Throws LicenseMgrException when the licence is refused; returns normally otherwise.
	 */
	void checkLicense() throws LicenseMgrException;

	void remove();

}
