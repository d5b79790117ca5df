package com.telvetor.vantage.service.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.BeforeClass;
import org.junit.Test;

import com.telvetor.vantage.commons.CommonFunc;

import host.JbossHost;

/**
 * Deploys the service once through the stand-in host and drives it as the server does, through
 * the MBean server, over the startup pass and four periodic passes (about 150 s): a task whose sgid
 * is not a number ends its pass early, and the scheduled firmware run and that task each need a
 * later pass to show that they are not repeated. Each test then reads what its job did: the
 * TelveTorDevice rows and the log lines of the monitor and the stand-ins, split by pass.
 */
public class VantageServiceTest {

	/**
	 * Written by the monitor's and the host's threads while the test thread reads it, so count and
	 * pass lock the list before they copy or scan it.
	 */
	private static final List<String> logged = Collections.synchronizedList(new ArrayList<String>());
	// passEnds[n] is the size of logged when pass n had ended; pass 0 is the startup pass
	private static final int[] passEnds = new int[5];

	private static MBeanServer server;
	private static ObjectName service;
	/**
	 * deployStart and deployEnd bracket boot and deploy, so the start time the service reports
	 * must fall between them; scheduledTime is the value given to notifyScheduledTime.
	 */
	private static long deployStart, deployEnd, scheduledTime;
	private static Object lookedUp;
	/**
	 * Stays null if no thread of that class is alive right after deploy.
	 */
	private static Thread monitorThread;
	private static String sessionInfo, updatedInfo, infoAfterUpdate, infoAfterTimeout;

	@BeforeClass
	public static void deployAndRun() throws Exception
	{
		Logger.getRootLogger().addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent event)
			{
				logged.add(event.getRenderedMessage());
			}

			public boolean requiresLayout()
			{
				return false;
			}

			public void close()
			{
			}
		});
		// Leaves exactly one device row, with values the startup pass is expected to reset;
		// closeStatement also closes the connection the insert was prepared on.
		Statement stmt = CommonFunc.getDBStatement();
		try
		{
			stmt.execute("DELETE FROM TelveTorDevice");
			PreparedStatement insert = stmt.getConnection().prepareStatement(
					"INSERT INTO TelveTorDevice (status, deviceSync, timeout, pending, encryptFlag, regStatus) VALUES (?, ?, ?, ?, ?, ?)");
			insert.setString(1, "Off");
			insert.setInt(2, 1);
			insert.setInt(3, 0);
			insert.setInt(4, 5);
			insert.setString(5, "true");
			insert.setInt(6, 2);
			insert.executeUpdate();
		}
		finally
		{
			CommonFunc.closeStatement(stmt);
		}

		deployStart = System.currentTimeMillis();
		server = JbossHost.boot();
		List<ObjectName> deployed = JbossHost.deploy(server);
		deployEnd = System.currentTimeMillis();
		service = deployed.get(0);
		// Looked up before undeploy, which unbinds the name.
		lookedUp = new InitialContext().lookup(VantageService.JNDI_NAME);
		// If several threads match, the last one seen is kept.
		for ( Thread thread : Thread.getAllStackTraces().keySet() )
			if ( thread.getClass().getName().endsWith("VantageMonitor$MonitorThread") )
				monitorThread = thread;

		long now = System.currentTimeMillis();
		invoke("initDeviceSync", 1, "dev-1", now);
		// dev-2's session starts an hour later than dev-1's, so only dev-1 times out in pass 1.
		invoke("initDeviceSync", 2, "dev-2", now + 3600000L);
		sessionInfo = (String) invoke("getSessionInfo", 1);
		updatedInfo = (String) invoke("updateDeviceSync", 2);
		infoAfterUpdate = (String) invoke("getSessionInfo", 2);
		invoke("initScheduleTask", "task-due", now, "12", "3", "param", "127.0.0.1", "8080", null);
		// Due an hour from now, long after the run ends, so its sgid 13 must never be dispatched.
		invoke("initScheduleTask", "task-later", now + 3600000L, "13", "4", "param", "127.0.0.1", "8081", null);
		awaitPass(0, "VantageRegisterMgr.startThread");
		awaitPass(1, null);
		infoAfterTimeout = (String) invoke("getSessionInfo", 1);
		scheduledTime = System.currentTimeMillis();
		invoke("notifyScheduledTime", scheduledTime);
		invoke("FirmwareUpgradeInit");
		awaitPass(2, null);
		// Added after pass 2, so its Perform task line falls in pass 3.
		invoke("initScheduleTask", "task-bad", System.currentTimeMillis(), "not-a-number", "5", "param", "127.0.0.1", "8082", null);
		awaitPass(3, null);
		// stopThread is logged during undeploy, after the pass 3 mark, so it falls in the pass 4
		// slice.
		JbossHost.undeploy(server, deployed);
		awaitPass(4, null);
	}

	private static Object invoke(String operation, Object... params) throws Exception
	{
		return server.invoke(service, operation, params, null);
	}

	/**
	 * Waits for the startup pass to log its last line, or for a periodic pass to look up the
	 * VantageComMgr for its sync and schedule checks, then lets the rest of the pass finish.
	 */
	private static void awaitPass(int pass, String lastLine) throws InterruptedException
	{
		long deadline = System.currentTimeMillis() + 60000;
		// Each periodic pass logs VantageComMgr.create[] twice, so pass n is taken as reached at
		// 2n such lines; pass 3, for example, waits for 6.
		while ( lastLine != null ? count(logged, lastLine) == 0 : count(logged, "VantageComMgr.create[]") < 2 * pass )
		{
			if ( System.currentTimeMillis() > deadline )
				fail("pass " + pass + " did not come: " + logged);
			Thread.sleep(200);
		}
		// Lines logged after this grace second count toward the next pass.
		Thread.sleep(1000);
		passEnds[pass] = logged.size();
	}

	private static List<String> pass(int pass)
	{
		synchronized ( logged )
		{
			// subList is a view backed by logged, so it is copied under the lock; pass n covers
			// the lines from passEnds[n-1] up to passEnds[n].
			return new ArrayList<String>(logged.subList(pass == 0 ? 0 : passEnds[pass - 1], passEnds[pass]));
		}
	}

	private static int count(List<String> lines, String line)
	{
		synchronized ( lines )
		{
			// Counts lines equal to the whole string, not lines that contain it.
			return Collections.frequency(lines, line);
		}
	}

	private static void assertRefused(String operation, Object... params) throws Exception
	{
		try
		{
			invoke(operation, params);
			// fail throws an AssertionError, which the catch below does not take, so an operation
			// that succeeds fails the test.
			fail(operation + " taken");
		}
		catch ( ReflectionException e )
		{
			// The MBean server wraps what the operation threw, so the monitor's own exception must
			// be the cause.
			assertTrue(e.getCause() instanceof VantageMonitorException);
		}
	}

	private static void assertLogged(int times, List<String> lines, String line)
	{
		assertEquals(line + " in " + lines, times, count(lines, line));
	}

	@Test
	public void lifecycleStartsBindsAndStops() throws Exception
	{
		long startTime = (Long) server.invoke(service, "getVantageStartTime", null, null);
		assertTrue(startTime >= deployStart && startTime <= deployEnd);
		assertTrue(lookedUp instanceof VantageService);
		assertEquals(Long.valueOf(startTime), ((VantageService) lookedUp).getVantageStartTime());

		monitorThread.join(60000);
		assertFalse("monitor loop still running", monitorThread.isAlive());
		assertLogged(1, pass(4), "VantageRegisterMgr.stopThread");
		try
		{
			new InitialContext().lookup(VantageService.JNDI_NAME);
			fail("still bound after stop");
		}
		catch ( NameNotFoundException e )
		{
		}
	}

	@Test
	public void managementSurfaceReadsOnlyJndiName() throws Exception
	{
		// setAttribute is refused with AttributeNotFoundException, and setAttributes returns an
		// empty list, meaning nothing was set.
		assertEquals("/VantageMonitor", server.getAttribute(service, "JndiName"));
		try
		{
			server.setAttribute(service, new Attribute("JndiName", "/Other"));
			fail("attribute set");
		}
		catch ( AttributeNotFoundException e )
		{
		}
		AttributeList list = new AttributeList();
		list.add(new Attribute("JndiName", "/Other"));
		assertTrue(server.setAttributes(service, list).isEmpty());
		try
		{
			server.invoke(service, "noSuchOperation", null, null);
			fail("unknown operation invoked");
		}
		catch ( ReflectionException e )
		{
		}
	}

	@Test
	public void serverStartedNotificationReachesListener()
	{
		// deployAndRun never sends the started notification, so the single line expected below can
		// only come from this test.
		String line = "JbossListener find that Jboss is started!";
		Notification other = new Notification("org.jboss.system.server.stopped", JbossHost.SERVER, 1);
		assertFalse(new JbossFilter().isNotificationEnabled(other));
		JbossHost.SERVER.sendNotification(other);
		assertLogged(0, logged, line);
		JbossHost.SERVER.sendNotification(new Notification(JbossHost.SERVER_STARTED, JbossHost.SERVER, 2));
		assertLogged(1, logged, line);
	}

	@Test
	public void startupPassResetsDevicesAndSetsDefaults() throws Exception
	{
		Statement stmt = CommonFunc.getDBStatement();
		try
		{
			ResultSet rows = stmt.executeQuery(
					"SELECT status, deviceSync, timeout, pending, encryptFlag, regStatus FROM TelveTorDevice");
			// Against the seed: Off becomes On, deviceSync 1 becomes 0, timeout 0 becomes -5,
			// pending 5 becomes 0, encryptFlag true becomes false, and regStatus 2 becomes 0.
			assertTrue(rows.next());
			assertEquals("On", rows.getString(1));
			assertEquals(0, rows.getInt(2));
			assertEquals(-5, rows.getInt(3));
			assertEquals(0, rows.getInt(4));
			assertEquals("false", rows.getString(5));
			assertEquals(0, rows.getInt(6));
		}
		finally
		{
			CommonFunc.closeStatement(stmt);
		}
		List<String> startup = pass(0);
		String[] calls = { "TopologyMgr.addDefaultNode[]", "SystemInfoMgr.setDefault[]", "SystemInfoMgr.initUAM[]",
				"SystemInfoMgr.resetUAMState[]", "SystemInfoMgr.setComServerIP[]", "VantageRegisterMgr.startThread" };
		// indexOf returns -1 for a missing call, and -1 > -1 is false, so a missing first call
		// fails too.
		int last = -1;
		for ( String call : calls )
		{
			assertTrue(call + " after the one before in " + startup, startup.indexOf(call) > last);
			last = startup.indexOf(call);
		}
	}

	@Test
	public void deviceSyncSessionsAreKeptUpdatedAndTimedOut() throws Exception
	{
		assertEquals("dev-1", sessionInfo);
		assertEquals("dev-2", updatedInfo);
		assertNull(infoAfterUpdate);
		assertRefused("initDeviceSync", 3, "dev-3", null);
		assertLogged(1, pass(1), "VantageComMgr.timeoutDevice[dev-1]");
		assertNull(infoAfterTimeout);
	}

	@Test
	public void scheduledTasksAreDispatchedWhenDue() throws Exception
	{
		String due = "VantageComMgr.dispatchInfoToComServer[12, 3, null, /127.0.0.1, 8080, null, null, 0]";
		assertLogged(1, pass(1), due);
		assertLogged(1, logged, due);
		for ( String line : logged )
			assertFalse(line, line.contains("dispatchInfoToComServer[13"));
		// Must match the monitor's line character for character; its absence from pass 4 shows the
		// task is not run again.
		String bad = "@@@@@@@@@@    Perform task funtionID=5 sgid=not-a-number";
		assertLogged(1, pass(3), bad);
		assertLogged(0, pass(4), bad);
		assertRefused("initScheduleTask", "task-untimed", null, "14", "6", "param", "127.0.0.1", "8083", null);
	}

	@Test
	public void scheduledFirmwareRunsOnStartAndAtNotifiedTime()
	{
		String planning = "Thread4ScheduledFW(0) runs";
		String notified = "Thread4ScheduledFW(" + scheduledTime + ") runs";
		assertLogged(1, pass(1), planning);
		assertLogged(1, logged, planning);
		assertLogged(1, pass(2), notified);
		assertLogged(1, logged, notified);
	}

	@Test
	public void firmwareTriggersAreCheckedUntilAnswered()
	{
		String check = "TelveTorFirmwareMgr.checkTrigResponse[]";
		assertLogged(1, pass(1), check);
		assertLogged(1, pass(2), check);
		assertLogged(0, pass(3), check);
	}

	@Test
	public void logsAndDailyChecksRunOnFirstPass()
	{
		List<String> first = pass(1);
		assertLogged(1, first, "LogMgr.autoStoreFile[0, 7]");
		assertLogged(1, first, "LogMgr.autoStoreFile[1, 7]");
		assertLogged(1, first, "LogMgr.receiveLog[]");
		assertLogged(1, first, "LicenseMgr.checkLicense[]");
		int licence = first.indexOf("LicenseMgr.checkLicense[]");
		assertEquals("Vantage monitor Exception ", first.get(licence + 1));
		assertLogged(1, first, "KeystoreMgr.checkKeystoreExpired[]");
		assertLogged(1, first, "SystemInfoMgr.checkSystemLog[]");
		List<String> second = pass(2);
		// These jobs must not run again in pass 2.
		for ( String daily : new String[] { "LogMgr.autoStoreFile[0, 7]", "LogMgr.receiveLog[]", "LicenseMgr.checkLicense[]" } )
			assertLogged(0, second, daily);
	}
}
