/*
 * Runs the server's background maintenance. start() records the start time, hooks a JMX listener
 * onto the JBoss server MBean and launches one MonitorThread. That thread first retries database
 * resets and default setup every RETRY_DELAY/6 ms until they all succeed, and only then starts the
 * registration thread. After that, every RETRY_DELAY ms it runs timed tasks: storing logs, taking
 * logs, license, keystore and system log checks, firmware trigger checks, device session timeouts,
 * scheduled task dispatch and scheduled firmware runs. Each task looks up a manager home through
 * JNDI, creates a bean, calls it and removes it. The static Hashtables filled by the public static
 * methods are drained by that loop.
 */
package com.telvetor.vantage.service.manager;

import com.telvetor.vantage.com.VantageComMgr;
import com.telvetor.vantage.com.VantageComMgrHome;
import com.telvetor.vantage.com.VantageRegisterMgr;
import com.telvetor.vantage.commons.CommonFunc;
import com.telvetor.vantage.license.LicenseMgr;
import com.telvetor.vantage.license.LicenseMgrException;
import com.telvetor.vantage.license.LicenseMgrHome;
import com.telvetor.vantage.maint.firmware.Thread4ScheduledFW;
import com.telvetor.vantage.maint.firmware.TelveTorFirmwareMgr;
import com.telvetor.vantage.maint.firmware.TelveTorFirmwareMgrException;
import com.telvetor.vantage.maint.firmware.TelveTorFirmwareMgrHome;
import com.telvetor.vantage.service.log.LogMgr;
import com.telvetor.vantage.service.log.LogMgrException;
import com.telvetor.vantage.service.log.LogMgrHome;
import com.telvetor.vantage.system.SystemInfoMgr;
import com.telvetor.vantage.system.SystemInfoMgrException;
import com.telvetor.vantage.system.SystemInfoMgrHome;
import com.telvetor.vantage.system.ssl.KeystoreMgr;
import com.telvetor.vantage.system.ssl.KeystoreMgrException;
import com.telvetor.vantage.system.ssl.KeystoreMgrHome;
import com.telvetor.vantage.topoview.TopologyMgr;
import com.telvetor.vantage.topoview.TopologyMgrException;
import com.telvetor.vantage.topoview.TopologyMgrHome;

import java.net.InetAddress;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.beanutils.DynaBean;
import org.apache.log4j.Logger;

public class VantageMonitor
{
	private Logger log = Logger.getLogger(VantageMonitor.class);
	private MonitorThread _monitorThread = null;
	/**
	 * Sleep between main loop passes, in ms: 36000 ms is 36 s. Startup retries use a sixth of it,
	 * 6000 ms.
	 */
	private static long RETRY_DELAY = 36000;
	/**
	 * Written by refreshLogEnable on every pass. It is true only when the VRPT_ENABLE value is 0,
	 * and it gates takeLog.
	 */
	private static boolean syslogen=false;
	/**
	 * Set again by initMonitor each time start() runs, and read through getVantageStartTime.
	 */
	private static long vantageStartTime = 0; // 监控启动时间
	/**
	 * Starting at 0 makes the first comparison with the current time exceed the interval, so the
	 * first eligible pass takes logs at once.
	 */
	private static long lastTakeLogTime = 0;
	/**
	 * 10 * 60 * 1000 = 600,000 ms, which is ten minutes between takeLog runs.
	 */
	private static long intervalTakeLogTime = 10 * 60 * 1000;
	/**
	 * Starts at 0, so storeLog runs on the first main loop pass.
	 */
	private static long lastStoreLog = 0;
	
	
	
	/**
	 * 7 * 24 * 60 * 60 * 1000 = 604,800,000, which still fits in an int, so this int arithmetic
	 * gives the full week in ms without overflow.
	 */
	private static long intervalStoreLogTime = 7 * 24 * 60 * 60 * 1000;
	private static long lastCheckLicenseTime = 0;
	/**
	 * 86,400,000 ms is one day between license, keystore and system log checks.
	 */
	private static long intervalCheckLicenseTime =  86400000l ;//24 * 60 * 60* 1000;
	/**
	 * Overwritten with the result of checkTrigResponse each time detectFwUpgrade runs. While
	 * false, the loop skips firmware checks until fwUpgradeInit sets it back. A failed check
	 * leaves it unchanged.
	 */
	private static boolean fwFlag = true;
	private static final long fwTmOut = CommonFunc.getTimeOutValue("FIRMWARE_UPGRADE_TIMEOUT");
	/**
	 * Session id (Integer) to an absolute deadline in epoch ms (Long). Entries leave when
	 * detectSyncFlag finds them expired or when updateDeviceSync removes them.
	 */
	private static Hashtable sessionFlag = new Hashtable();
	/**
	 * Same keys as sessionFlag, mapped to the device name string handed to timeoutDevice.
	 */
	private static Hashtable sessionInfoFlag = new Hashtable();
	/**
	 * Planned ID to "sgid@fun@ip@port", the form built in initScheduleTask and split in
	 * detectScheduleFlag.
	 */
	private static Hashtable scheduleInfo = new Hashtable();
	/**
	 * Planned ID to its due time in epoch ms. This is the map that detectScheduleFlag enumerates.
	 */
	private static Hashtable scheduleTime = new Hashtable();
	/**
	 * Holds an entry only for tasks registered with a non-null DynaBean.
	 */
	private static Hashtable scheduleDynaBean = new Hashtable();

	//---------------------------- scheduled fw upgrade -------------------------------
	private static boolean isFirstStart = true;
	/**
	 * 0 means no scheduled firmware run is pending. Set by notifyScheduledTime and cleared once a
	 * Thread4ScheduledFW has been launched for it.
	 */
	private static long nextScheduledTime = 0L;
	//----------------------------------------------------------------------------------
	
	
	
	public VantageMonitor() 
	{		
	}
	
	
	private void initMonitor()
	{
		vantageStartTime = System.currentTimeMillis();
	}
	
	/**
	 * startJbossListener catches its own errors, so a listener failure still lets the thread
	 * start. The null check keeps a repeated start() on the same instance from launching a second
	 * MonitorThread.
	 */
	public void start()
	{
		log.info("Vantage start monitor!");
		try {
			initMonitor();
			startJbossListener();
			if ( _monitorThread == null )
			{
				_monitorThread = new MonitorThread( this );
				_monitorThread.start();
			}
		} catch ( Exception e )
		{
			log.error("VantageMonitor Exception: can't run.");
		}
	}

	/**
	 * Only clears the running flag, without interrupting the thread. The loop ends after its
	 * current sleep and pass, up to about 36 s later. The startup loop does not check this flag.
	 */
	public void stop()
	{
		if ( _monitorThread != null )
		{
			_monitorThread._isRunning = false;
			log.info("Vantage monitor thread stops ....");
		}
		VantageRegisterMgr mgr = VantageRegisterMgr.getInstance();
		mgr.stopThread();
	}
	
	public static void fwUpgradeInit()
	{
		// Re-enables detectFwUpgrade in the monitor loop after checkTrigResponse has cleared
		// fwFlag.
		fwFlag = true;
	}
	
	/**
	 * Returns 0 until start() has run.
	 */
	public static long getVantageStartTime()
	{
		return vantageStartTime;
	}
	
	//-------------------------- scheduled fw upgrade ----------------------------
	
	private void detectTime4ScheduledFW() {
		log.debug("Enter VantageMonitor.detectTime4ScheduledFW");
		// Runs when a time is pending and reached. For example, with nextScheduledTime 5000 and a
		// clock at 5001, a thread is started with 5000 and the value reset to 0, so each notified
		// time fires once. If a due time is handled on the very first pass, the first start branch
		// waits until the next pass.
		if( nextScheduledTime > 0 && nextScheduledTime <= System.currentTimeMillis() ) {
			log.debug("VantageMonitor.detectTime4ScheduledFW\n-----Time is up----");
			(new Thread4ScheduledFW( nextScheduledTime )).start();
			nextScheduledTime = 0;
		} else if ( isFirstStart ) { // 每次CNM起动之后必须执行一次调度排程
			log.debug("VantageMonitor.detectTime4ScheduledFW\n-----CNM just loaded----");
			isFirstStart = false;
			(new Thread4ScheduledFW( 0L )).start();
		}
		log.debug("Exit VantageMonitor.detectTime4ScheduledFW");
	}
	
	/**
	 * A single slot: a later call replaces any earlier pending time, and a time already past fires
	 * on the next loop pass.
	 */
	public static void notifyScheduledTime( long time )
	{
		nextScheduledTime = time;
	}
	
	//----------------------------------------------------------------------------

	//to call logmgrbean ,take log from device
	private void takeLog() throws VantageMonitorException
	{
		try
		{
			log.info("takeLog start.........");
			// A VantageMonitorException from the lookup is rethrown, which aborts the rest of the
			// loop pass and leaves lastTakeLogTime unchanged, so it retries 36 s later. Any other
			// error is only logged, so the caller still records the run as done.
			LogMgr vlBean = getLogMgrHome().create();
				vlBean.receiveLog();
				vlBean.remove();
		}
		catch ( VantageMonitorException e )
		{
			log.info("Vantage monitor can't find log sessionBean!");
			throw new VantageMonitorException("can't find Log SessionBean!");
		}
		catch (Exception e )
		{
			log.info("Vantage monitor Exception ");
		}
	}
	
	//to call logmgrbean detect if we have log to store
	private void storeLog() throws VantageMonitorException
	{
		try
		{
			log.info("auto storeLog start.........");
			LogMgr vlBean = getLogMgrHome().create();
				// If the first call throws, the second call and remove() are skipped and the error
				// is swallowed below.
				vlBean.autoStoreFile((byte)0,7);
				vlBean.autoStoreFile((byte)1,7);
				vlBean.remove();
		}
		catch ( VantageMonitorException e )
		{
			log.info("Vantage monitor can't find log sessionBean!");
			throw new VantageMonitorException("can't find Log SessionBean!");
		}
		catch ( Exception e )
		{
			log.info("Vantage monitor Exception: ");
		}
	}
	
	//to call License Manager ,check license term 
	private void checkLicense() throws VantageMonitorException
	{
		try
		{
			log.info("check license start.........");
			// A lookup failure reaches the generic catch as a plain Exception, because
			// getLicenseMgrHome does not pass VantageMonitorException through. Such a failure is
			// logged and swallowed.
			LicenseMgr liBean = getLicenseMgrHome().create(); 
				liBean.checkLicense();
				liBean.remove();
		}
		catch ( VantageMonitorException e )
		{
			log.info("Vantage monitor can't find log sessionBean!");
			throw new VantageMonitorException("can't find Log SessionBean!");
		}
		catch ( Exception e )
		{
			log.info("Vantage monitor Exception ");
		}
	}
	
	/**
	 * check sys log 
	 * @throws VantageMonitorException
	 */
	private void checkLog() throws VantageMonitorException ,Exception
	{
			try
			{
				// Unlike takeLog and storeLog, this rethrows every failure. It runs inside
				// LogMonitorThread, which only logs the failure.
				SystemInfoMgr vlBean = getSystemInfoMgrHome().create(); 
				vlBean.checkSystemLog();
				vlBean.remove();
			}
			catch ( VantageMonitorException e )
			{
				log.info("Vantage monitor can't find SystemInfo sessionBean!");
				throw new VantageMonitorException("can't find SystemInfo SessionBean!");
			}
			catch ( Exception e )
			{
				log.info("Vantage monitor checkLog Exception.");
				throw new Exception("Vantage monitor checkLog Exception.");
			}
	}
	
	/**
	 * 创建预设属性档
	 * @throws VantageMonitorException
	 * @throws Exception
	 */
	private void createProperties() throws VantageMonitorException, Exception
	{
		try
		{
			// Runs first, so a topology failure stops setup before any SystemInfoMgr call. The
			// startup loop then repeats everything, the database resets included.
			createDefaultNode();
			SystemInfoMgr vlBean = getSystemInfoMgrHome().create();
			getLogMgrHome().create();
			
			// These four calls run in this order on one bean. A failure at any of them skips the
			// rest and surfaces as a plain Exception to the startup loop.
			vlBean.setDefault();
			vlBean.initUAM();
			vlBean.resetUAMState();
			vlBean.setComServerIP();
			vlBean.remove();
		}
		catch ( VantageMonitorException e )
		{
			log.info("Vantage monitor can't find SystemInfo sessionBean!");
			throw new VantageMonitorException("can't find SystemInfo SessionBean!");
		}
		catch (Exception e )
		{
			log.info("Vantage monitor createProperties Exception." );
			throw new Exception( "Vantage monitor createProperties Exception." );
		}
	}
	
	private void createDefaultNode()  throws VantageMonitorException, Exception
	{
		try
		{
			// Calls addDefaultNode once per startup attempt, so a retried startup calls it again.
			TopologyMgr topologyEJB = getTopologyMgrHome().create();
			topologyEJB.addDefaultNode();
			topologyEJB.remove();
		}
		catch ( VantageMonitorException e )
		{
			log.info("Vantage monitor can't find topologyEJB sessionBean!");
			throw new VantageMonitorException("can't find topologyEJB SessionBean!");
		}
		catch (Exception e )
		{
			log.info("Vantage monitor createDefaultNode:");
			throw new Exception("can't find SystemInfo SessionBean!");
		}
	}
	
	
	private void detectFwUpgrade()throws VantageMonitorException, Exception
	{
		try
		{
			TelveTorFirmwareMgr vlBean = getTelveTorFirmwareMgrHome().create();
			// On an exception, fwFlag keeps its previous value and the check repeats on the next
			// pass.
			fwFlag = vlBean.checkTrigResponse();
			vlBean.remove();
		}
		catch ( VantageMonitorException e )
		{
			log.info("Vantage monitor can't find FwUpgrade sessionBean!");
			throw new VantageMonitorException("can't find FwUpgrade SessionBean!");
		}
		catch (Exception e )
		{
			log.info("Vantage monitor detectFwUpgrade.");
			throw new Exception("can't find FwUpgrade SessionBean!");
		}
	}
	
	/**
	 * check  the device's HB status
	 * @throws VantageMonitorException
	 */
	private void detectSyncFlag() throws VantageMonitorException
	{
		try
		{
			// Hashtable's keys() Enumeration is not fail-fast, so removing the current key inside
			// the loop does not throw ConcurrentModificationException.
			Enumeration sessionIds = sessionFlag.keys();
			Object sessionId = null;
				// The bean is created even when no sessions exist, and one bean serves every
				// timeout in the pass.
				VantageComMgr vlComBean = getVantageComMgrHome().create();
			while ( sessionIds.hasMoreElements() )
			{
				sessionId = sessionIds.nextElement();
				Object timeNum = sessionFlag.get(sessionId);
				
				// A key can lose its value between keys() and get() if updateDeviceSync removes it
				// from another thread.
				if(timeNum == null)
					continue;
						
				long timeValue = ((Long)timeNum).longValue();
				// For example, a deadline of 1,000,000 with the clock at 1,000,001 times out. Both
				// map entries are dropped and the name is passed to timeoutDevice, as null if no
				// name was stored.
				if( System.currentTimeMillis() > timeValue )
				{
					sessionFlag.remove(sessionId);
					String deviceInfo = (String)sessionInfoFlag.remove(sessionId);
					log.info("Time out session "+ sessionId + " info is " + deviceInfo);
					vlComBean.timeoutDevice(deviceInfo);
				}
			}
			vlComBean.remove();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			log.error("Vantage monitor can't detect the device's sync status!");
			// The first failure stops the pass. Sessions already removed are not put back, and
			// those after it wait for the next pass.
			throw new VantageMonitorException(e.getMessage());
		}
		
	}
	
	/**
	 * check the device's Schedule
	 * @throws VantageMonitorException
	 */
	private void detectScheduleFlag() throws VantageMonitorException
	{
		try
		{
			Enumeration scheduleTask = scheduleTime.keys();
			
			String plannedID = null;
				VantageComMgr vlComBean = getVantageComMgrHome().create();
			while ( scheduleTask.hasMoreElements() )
			{
				plannedID = (String)scheduleTask.nextElement();
				Long planTime = (Long)scheduleTime.get(plannedID);
				
				// A task is due once the clock reaches planTime. For example, planTime 2000 runs
				// at a clock of 2000 or later.
				if ( System.currentTimeMillis() < planTime.longValue()  )
					continue;
					
				//the time is up the task begin
				scheduleTime.remove(plannedID);
				String scheduleParam = (String)scheduleInfo.remove(plannedID);
				String[ ] tmp = scheduleParam.split("@");
				// Null when the task was registered without a DynaBean.
				DynaBean db = (DynaBean)scheduleDynaBean.remove(plannedID);
				log.info("@@@@@@@@@@    Perform task funtionID="+tmp[1]+" sgid="+tmp[0]);
				// The maps were already cleared for this ID, so a parse, host lookup or dispatch
				// failure drops the task instead of retrying it. InetAddress.getByName may do a
				// DNS lookup for a host name.
				vlComBean.dispatchInfoToComServer( new Long(tmp[0]) , Integer.parseInt(tmp[1]) , null , InetAddress.getByName(tmp[2]) ,  Integer.parseInt( tmp[3] ) , db , null , 0 );
			}
			vlComBean.remove();
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			log.error("Vantage monitor can't detect the session schedule!");
			throw new VantageMonitorException(e.getMessage());
		}
		
	}
	
	
	/**
	 * timeNum must be an absolute epoch-ms deadline, since detectSyncFlag compares it with
	 * currentTimeMillis. Hashtable rejects null keys and values with NullPointerException, which
	 * becomes VantageMonitorException. A null deviceName fails only after the deadline is already
	 * stored.
	 */
	public static void initDeviceSync(Integer sessionId , String deviceName , Long timeNum ) throws VantageMonitorException
	{
		try
		{
			sessionFlag.put(sessionId,timeNum);
			sessionInfoFlag.put( sessionId , deviceName );
		}
		catch ( Exception e )
		{
			Logger log = Logger.getLogger(VantageMonitor.class);
			log.error("Vantage monitor can't init the session!");
			throw new VantageMonitorException(e.getMessage());
		}
	}
	
	
	/**
	 * Reusing a plannedID overwrites its time and parameters. When db is null, a DynaBean stored
	 * earlier under that ID stays and would be dispatched with the task.
	 */
	public static void initScheduleTask( String plannedID ,Long plannedTime , String sgid , String fun , String param , String ip , String port ,  DynaBean db) throws VantageMonitorException
	{
		try
		{
			scheduleTime.put( plannedID , plannedTime );
			scheduleInfo.put( plannedID , sgid + "@" + fun + "@" + ip + "@" + port );
			if ( db != null  )
				scheduleDynaBean.put( plannedID , db );
		}
		catch ( Exception e )
		{
			Logger log = Logger.getLogger(VantageMonitor.class);
			log.error("Vantage monitor can't init the Schedule Task!");
			throw new VantageMonitorException(e.getMessage());
		}
	}
	
	
	/**
	 * Removing both entries stops detectSyncFlag from timing the session out. It returns null when
	 * the session is unknown or has already timed out.
	 */
	public static String updateDeviceSync(Integer sessionId ) throws VantageMonitorException
	{
		try
		{
			sessionFlag.remove( sessionId );
			String deviceInfo = (String)sessionInfoFlag.remove( sessionId );
			Logger log = Logger.getLogger(VantageMonitor.class);
			log.info("Update session "+ sessionId + " info is " + deviceInfo);
			return deviceInfo;
		}
		catch( Exception e )
		{
			Logger log = Logger.getLogger(VantageMonitor.class);
			log.error("Vantage monitor can't update the Device Sync status!");
			throw new VantageMonitorException(e.getMessage());
		}
		
	}
	
	
	/**
	 * 透过sessionID取得设备资讯
	 * @param sessionId
	 * @return
	 * @throws VantageMonitorException
	 */
	public static String getSessionInfo( Integer sessionId ) throws VantageMonitorException
	{
		try
		{
			// Read-only, so the session keeps its deadline and name.
			String deviceInfo = (String)sessionInfoFlag.get( sessionId );
			Logger log = Logger.getLogger(VantageMonitor.class);
			log.info("get session "+ sessionId + " info is " + deviceInfo);
			return deviceInfo;
		}
		catch( Exception e )
		{
			e.printStackTrace();
			Logger log = Logger.getLogger(VantageMonitor.class);
			log.error("Vantage monitor can't get session info!");
			throw new VantageMonitorException(e.getMessage());
		}
	}
	
	/**
	 * 如果ZyXELDevice有关闭状态就自动开启
	 * @throws VantageMonitorException
	 */
	private void resetTelveTorDeviceStatus() throws VantageMonitorException
	{
		Statement stmt = null;
		try
		{
			stmt = CommonFunc.getDBStatement();
			// Updates every row, with no WHERE clause. Only SQLException propagates, which makes
			// the startup loop retry. Other errors are logged and startup continues.
			stmt.execute("UPDATE TelveTorDevice set status=replace(status,'Off','On');");
		}
		catch ( SQLException e )
		{
			log.error("VantageMonitor.resetTelveTorDeviceStatus SQLException");
			throw new VantageMonitorException();
		}
		catch ( Exception e )
		{
			log.error("VantageMonitor.resetTelveTorDeviceStatus error:" + e.getMessage());
			e.printStackTrace();
		}
		finally
		{
			CommonFunc.closeStatement(stmt);
		}
	}
	
	/**
	 * 重置同步状态
	 * @throws VantageMonitorException
	 */
	private void resetSyncStatus() throws VantageMonitorException
	{
		log.debug("Enter VantageMonitor.resetSyncStatus");
		Statement stmt = null;
		try
		{
			stmt = CommonFunc.getDBStatement();
			// Applies to all rows. As with the status reset, only an SQLException reaches the
			// startup loop.
			stmt.execute("UPDATE TelveTorDevice set deviceSync=replace(deviceSync,1,0);");
		}
		catch ( SQLException e )
		{
			log.error("VantageMonitor.resetSyncStatus SQLException");
			throw new VantageMonitorException();
		}
		catch ( Exception e )
		{
			log.error( "VantageMonitor.resetSyncStatus error:" + e.getMessage() );
			e.printStackTrace();
		}
		finally 
		{
			CommonFunc.closeStatement(stmt);
		}
	}
	
	
	/**
	 * 初始此ZyXELDevice的Pending值为未写入
	 * @throws VantageMonitorException
	 */
	private void resetTelveTorDevicePendingSetting() throws VantageMonitorException
	{
		Statement stmt = null;
		try
		{
			stmt = CommonFunc.getDBStatement();
			// timeout is assigned before pending is zeroed, so it receives the old value negated.
			// For example, pending 5 gives timeout -5 and pending 0.
			stmt.execute("UPDATE TelveTorDevice set timeout=-pending,pending=0,encryptFlag='false',regStatus=0;");
		}
		catch ( SQLException e )
		{
			log.error("VantageMonitor.resetTelveTorDevicePendingSetting SQLException.");
			throw new VantageMonitorException();
		}
		catch ( Exception e )
		{
			log.error("VantageMonitor.resetTelveTorDevicePendingSetting error:" + e.getMessage() );
			e.printStackTrace();
		}
		finally
		{
			CommonFunc.closeStatement(stmt);
		}
	}
	
	
	private void checkKeystoreExpired() throws VantageMonitorException
	{
		try
		{
			log.info("check keystore expired start.........");
			// As with checkLicense, a lookup failure arrives here as a plain Exception and is only
			// logged.
			KeystoreMgr ksBean = getKeystoreMgrHome().create(); 
			ksBean.checkKeystoreExpired();
			ksBean.remove();
		}
		catch ( VantageMonitorException e )
		{
			log.info("Vantage monitor can't find Keystore sessionBean!");
			throw new VantageMonitorException("can't find Keystore SessionBean!");
		}
		catch ( Exception e )
		{
			log.info("Vantage monitor Exception ");
		}
	}
	
	private TelveTorFirmwareMgrHome getTelveTorFirmwareMgrHome() throws TelveTorFirmwareMgrException ,Exception
	{
		TelveTorFirmwareMgrHome telveTorFirmwareMgrHome = null;
		try
		{
			// The cast sits inside the try, so a ClassCastException becomes a plain Exception
			// without a message.
			telveTorFirmwareMgrHome = (TelveTorFirmwareMgrHome) getMgrHome("TelveTorFirmwareMgr");
		}
		catch ( NamingException e )
		{
			log.info("Waiting for Vantage server JNDI RMI interface (session bean) up ......");
			throw new VantageMonitorException();
		}
		catch ( VantageMonitorException e )
		{
			// getMgrHome turns every failure into VantageMonitorException, so this branch is the
			// one normally taken on a lookup failure.
			throw e;
		}
		catch ( Exception e )
		{
			log.info("Error when get Vantage server JNDI RMI interface (session bean),system exception");
			throw new Exception();
		}
		
		
		return telveTorFirmwareMgrHome;
	}
	
	private LogMgrHome getLogMgrHome() throws LogMgrException ,Exception
	{
		LogMgrHome logMgrHome = null;
		try
		{
			logMgrHome = (LogMgrHome) getMgrHome("LogMgr");
		}
		catch ( NamingException e )
		{
			log.info("Waiting for Vantage server JNDI RMI interface (session bean) up ......");
			throw new VantageMonitorException();
		}
		catch ( VantageMonitorException e )
		{
			throw e;
		}
		catch ( Exception e )
		{
			log.info("Error when get Vantage server JNDI RMI interface (session bean),system exception");
			throw new Exception();
		}
		
		
		return logMgrHome;
	}
	
	private VantageComMgrHome getVantageComMgrHome() throws LogMgrException ,Exception
	{
		VantageComMgrHome vantageComMgrHome = null;
		try
		{
			vantageComMgrHome = (VantageComMgrHome) getMgrHome("VantageComMgr");
		}
		catch ( NamingException e )
		{
			log.info("Waiting for Vantage server JNDI RMI interface (session bean) up ......");
			throw new VantageMonitorException();
		}
		catch ( VantageMonitorException e )
		{
			throw e;
		}
		catch ( Exception e )
		{
			log.info("Error when get Vantage server JNDI RMI interface (session bean),system exception");
			throw new Exception();
		}
		
		
		return vantageComMgrHome;
	}
	
	private SystemInfoMgrHome getSystemInfoMgrHome() throws SystemInfoMgrException ,Exception
	{
		SystemInfoMgrHome systemInfoMgrHome = null;
		try
		{
			// The MessagePublisher lookup result is not kept, but a failure there still makes this
			// method fail before SystemInfoMgr is looked up.
			getMgrHome("MessagePublisher"); 
			systemInfoMgrHome = (SystemInfoMgrHome) getMgrHome("SystemInfoMgr");
		}
		catch ( NamingException e )
		{
			log.info("Waiting for Vantage server JNDI RMI interface (session bean) up ......");
			throw new VantageMonitorException();
		}
		catch ( VantageMonitorException e )
		{
			throw e;
		}
		catch ( Exception e )
		{
			log.info("Error when get Vantage server JNDI RMI interface (session bean),system exception");
			throw new Exception();
		}
		
		
		return systemInfoMgrHome;
	}
	
	private KeystoreMgrHome getKeystoreMgrHome() throws KeystoreMgrException ,Exception
	{
		KeystoreMgrHome keystoreMgrHome = null;
		try
		{
			keystoreMgrHome = (KeystoreMgrHome) getMgrHome("KeystoreMgr");
		}
		catch ( NamingException e )
		{
			log.info("Waiting for Vantage server JNDI RMI interface (session bean) up ......");
			throw new VantageMonitorException();
		}
		catch ( Exception e )
		{
			log.info("Error when get Vantage server JNDI RMI interface (session bean),system exception");
			throw new Exception();
		}
		
		return keystoreMgrHome;
	}
	
	private LicenseMgrHome getLicenseMgrHome() throws LicenseMgrException ,Exception
	{
		LicenseMgrHome liHome = null;
		try
		{
			liHome = (LicenseMgrHome) getMgrHome("LicenseMgr");
		}
		catch ( NamingException e )
		{
			log.info("Waiting for Vantage server JNDI RMI interface (session bean) up ......");
			throw new VantageMonitorException();
		}
		catch ( Exception e )
		{
			log.info("Error when get Vantage server JNDI RMI interface (session bean),system exception");
			throw new Exception();
		}
		return liHome;
	}
	
	private TopologyMgrHome getTopologyMgrHome() throws TopologyMgrException ,Exception
	{
		TopologyMgrHome topologyMgrHome = null;
		try
		{
			topologyMgrHome = (TopologyMgrHome) getMgrHome("TopologyMgr");
		}
		catch ( NamingException e )
		{
			log.info("Waiting for Vantage server JNDI RMI interface (session bean) up ......");
			throw new VantageMonitorException();
		}
		catch ( VantageMonitorException e )
		{
			throw e;
		}
		catch ( Exception e )
		{
			log.info("Error when get Vantage server JNDI RMI interface (session bean),system exception");
			throw new Exception();
		}
		return topologyMgrHome;
	}
	
	private Object getMgrHome(String beanName) throws VantageMonitorException ,Exception
	{
		Object mgr = null;
		try
		{
				// A new InitialContext with the default environment is built on every call, so
				// each task pass does a fresh JNDI lookup per bean.
				mgr = new InitialContext().lookup(beanName);			
		}
		catch ( NamingException e )
		{
			log.info("Waiting for Vantage server JNDI RMI interface (session bean) up ......");
			throw new VantageMonitorException();
		}
		catch ( Exception e )
		{
			log.info("VantageMonitor getLocalHome error.");
			// Every failure becomes a VantageMonitorException without a message, so the original
			// cause is lost beyond this log line.
			throw new VantageMonitorException();
		}
		return mgr; 
	}
	
	private void refreshLogEnable()
	{
		try
		{
			// Re-read on every pass just before the takeLog check, so a change to VRPT_ENABLE
			// takes effect within one 36 s pass.
			if ( CommonFunc.getTimeOutValue("VRPT_ENABLE") != 0 )
				syslogen = false;
			else
				syslogen = true;
		}
		catch (Exception e )
		{
			log.error("Error when refresh syslog enable status!!!",e);
		}
	}
	
	
	
	/**
	 * 在独立线程中执行 checkLog
	 */
	private static class LogMonitorThread extends Thread
	{
		/**
		 * A new thread is started per daily check and never joined, so a slow system log check
		 * does not delay the main loop.
		 */
		private final VantageMonitor outer;
		private LogMonitorThread( VantageMonitor outer )
		{
			this.outer = outer;
		}
		
		public void run()
		{
			try
			{
				outer.checkLog();				
			}
			catch ( Exception e )
			{
				outer.log.info("LogMonitorThread.checkLog Exception.");
			} 
		}
	}
	
	
	private static class MonitorThread extends Thread
	{
		/**
		 * volatile so the flag cleared by stop() on another thread is seen by this loop.
		 */
		protected volatile boolean _isRunning;
		// 是否仍在等待初始化完成
		private boolean delayFlag;
		private final VantageMonitor outer;
		private MonitorThread( VantageMonitor outer )
		{
			this.outer = outer;
			_isRunning = true;
			delayFlag = true;
		}
		
		/**
		 * 执行一些必要的初始操作
		 */
		public void run()
		{
			// Each attempt sleeps 6000 ms first and then repeats the whole sequence. For example,
			// a failing createProperties makes the three UPDATEs run again on the next attempt.
			while ( delayFlag )
			{
				try
				{
					Thread.sleep(VantageMonitor.RETRY_DELAY/6);
					outer.resetTelveTorDeviceStatus();		//设备状态重置
					outer.resetSyncStatus();			//设备同步状态重置
					outer.resetTelveTorDevicePendingSetting();	// 初始此ZyXELDevice的Pending值为未写入
                    outer.createProperties();			//创建预设属性档
					// Reached only when all four setup steps returned normally. The registration
					// thread starts once per successful startup.
					VantageRegisterMgr.getInstance().startThread();
					delayFlag = false;
				}
				catch ( Exception e )
				{
					outer.log.info( "MonitorThread startup delay Exception" );
				}
			}
			
			while ( _isRunning )
			{
				try
				{
					//sleep 
					Thread.sleep(VantageMonitor.RETRY_DELAY);
					// Runs before the take log check so that syslogen is current for this pass.
					outer.refreshLogEnable();  //是否开启syslog log的机制
					//3.check log
					if ( ( System.currentTimeMillis() - lastStoreLog ) > intervalStoreLogTime )
					{
						outer.storeLog();
						// Updated only when storeLog returns normally. A rethrown lookup failure
						// leaves it unchanged, so the store is retried on the next pass.
						lastStoreLog = System.currentTimeMillis();
					}
					//2.take log from device
					if ( ( syslogen ) && ( ( System.currentTimeMillis() - lastTakeLogTime ) > intervalTakeLogTime ) )
					{
						outer.takeLog();
						// Same rule: a VantageMonitorException from takeLog skips this update and
						// the rest of the pass.
						lastTakeLogTime = System.currentTimeMillis();
					}
					//4.check license term
					if ( ( System.currentTimeMillis() - lastCheckLicenseTime ) > intervalCheckLicenseTime )
					{
						// License, keystore and system log checks share one daily timer. If one of
						// the first two throws, the remaining ones and the timestamp update are
						// skipped, so all of them retry on the next pass.
						outer.checkLicense();
						//5.check  keystore expired
						outer.checkKeystoreExpired();

						//6.new Thread for check sys log
						new LogMonitorThread(outer).start();

						// Set after the log thread starts, not after it finishes.
						lastCheckLicenseTime = System.currentTimeMillis();
					}
					
					//7 check firmware upgrade
					if( fwFlag )
						outer.detectFwUpgrade();
					//8. change the Device to no sync
					outer.detectSyncFlag();
					// An exception from any earlier step skips this and the scheduled firmware
					// check for the pass. For example, a failing detectSyncFlag also delays due
					// schedule tasks by 36 s.
					outer.detectScheduleFlag();
					//10 detect 'The time to run fw' notification
					outer.detectTime4ScheduledFW();
				}
				catch ( VantageMonitorException e)
				{
					// Both handlers only log, so the loop keeps running after any failure until
					// _isRunning is cleared.
					outer.log.info("error in find SessionBean!");
				}
				catch ( Exception e )
				{
					outer.log.info("Error in Vantage Monitor thread in VantageManager, ");
				}
			}
		}
	}
	
	/**
	 * mount listener and filter on the jboss server MBean
	 */
	private void startJbossListener(){
		try {			
			// findMBeanServer(null) returns every registered MBeanServer, and the first one is
			// used. An empty list throws IndexOutOfBoundsException, which is caught and logged
			// below.
			ArrayList servers = MBeanServerFactory.findMBeanServer(null);
			MBeanServer server = (MBeanServer) servers.get(0);
			JbossListener listener = new JbossListener(server);
			JbossFilter filter = new JbossFilter();
			ObjectName delegate = new ObjectName("jboss.system:type=Server");
			// The same ObjectName is passed as the handback object, so each notification the
			// listener receives carries it.
			server.addNotificationListener(delegate, listener, filter, delegate);
			log.info("Monitor start to listen whether jboss is started.");
		} catch (Exception e) {
			log.error("Error when invoke jboss.system:type=Server ",e);
		}
		
	}
	
	
}
