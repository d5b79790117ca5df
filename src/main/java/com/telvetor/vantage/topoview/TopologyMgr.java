package com.telvetor.vantage.topoview;

/**
 * The TopologyMgr session bean: the topology view's nodes.
 */
public interface TopologyMgr {

	/**
	 * The startup pass calls this before any SystemInfoMgr default is set.
	 */
	void addDefaultNode() throws TopologyMgrException;

	void remove();

}
