package com.telvetor.vantage.topoview;

/**
 * Checked exception of the TopologyMgr session bean.
 */
public class TopologyMgrException extends Exception {

	public TopologyMgrException(String msg){
		super(msg);
	}

}
