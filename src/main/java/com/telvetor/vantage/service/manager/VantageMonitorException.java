/*
 * Checked exception that VantageService throws, carrying only the message of a failed monitor
 * call.
 */
package com.telvetor.vantage.service.manager;

public class VantageMonitorException extends Exception {

	public VantageMonitorException(){
		super();
	}
	
	public VantageMonitorException(String msg){
		super(msg);
	}

}
