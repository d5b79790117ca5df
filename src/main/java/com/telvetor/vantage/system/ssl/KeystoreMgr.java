package com.telvetor.vantage.system.ssl;

/**
 * The KeystoreMgr session bean: checks whether the server's keystore has expired.
 */
public interface KeystoreMgr {

	/**
	 * The tests expect this check once, on the first periodic pass.
	 */
	void checkKeystoreExpired() throws KeystoreMgrException;

	void remove();

}
