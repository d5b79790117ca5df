package com.telvetor.vantage.topoview;

/**
 * Home of the TopologyMgr session bean, as the server binds it in JNDI under "TopologyMgr".
 */
public interface TopologyMgrHome {

	TopologyMgr create();

}
