/*
 * Stand-in for the JBoss AS host that loads this SAR. It does the host's part and no more: log4j to
 * the console, JBoss's naming service in this JVM, the platform MBean server, the
 * jboss.system:type=Server MBean, the session-bean stand-ins bound under their names, the mbeans of
 * META-INF/jboss-service.xml created, registered, created and started, the server-started
 * notification, and on shutdown each mbean stopped and destroyed.
 */
package host;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.jnp.interfaces.NamingContext;
import org.jnp.server.NamingServer;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.telvetor.vantage.com.VantageComMgr;
import com.telvetor.vantage.com.VantageComMgrHome;
import com.telvetor.vantage.license.LicenseMgr;
import com.telvetor.vantage.license.LicenseMgrHome;
import com.telvetor.vantage.maint.firmware.TelveTorFirmwareMgr;
import com.telvetor.vantage.maint.firmware.TelveTorFirmwareMgrHome;
import com.telvetor.vantage.service.log.LogMgr;
import com.telvetor.vantage.service.log.LogMgrHome;
import com.telvetor.vantage.system.SystemInfoMgr;
import com.telvetor.vantage.system.SystemInfoMgrHome;
import com.telvetor.vantage.system.ssl.KeystoreMgr;
import com.telvetor.vantage.system.ssl.KeystoreMgrHome;
import com.telvetor.vantage.topoview.TopologyMgr;
import com.telvetor.vantage.topoview.TopologyMgrHome;

public class JbossHost {

	public static final String SERVER_STARTED = "org.jboss.system.server.started";

	/** The MBean the host registers under jboss.system:type=Server; it only sends notifications. */
	public static final Server SERVER = new Server();

	public interface ServerMBean {
	}

	public static class Server extends NotificationBroadcasterSupport implements ServerMBean {
	}

	private static Logger log = Logger.getLogger(JbossHost.class);

	public static void main(String[] args) throws Exception
	{
		BasicConfigurator.configure();
		final MBeanServer server = boot();
		final List<ObjectName> deployed = deploy(server);
		SERVER.sendNotification(new Notification(SERVER_STARTED, SERVER, 1));
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run()
			{
				undeploy(server, deployed);
			}
		});
		Thread.currentThread().join();
	}

	/**
	 * Starts naming, takes the platform MBean server before anything else can make one, registers
	 * the server MBean and binds the session beans.
	 */
	public static MBeanServer boot() throws Exception
	{
		NamingContext.setLocal(new NamingServer());
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory");
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		server.registerMBean(SERVER, new ObjectName("jboss.system:type=Server"));
		Context ctx = new InitialContext();
		ctx.bind("LogMgr", SessionBean.create(LogMgrHome.class, LogMgr.class));
		ctx.bind("LicenseMgr", SessionBean.create(LicenseMgrHome.class, LicenseMgr.class));
		ctx.bind("SystemInfoMgr", SessionBean.create(SystemInfoMgrHome.class, SystemInfoMgr.class));
		ctx.bind("KeystoreMgr", SessionBean.create(KeystoreMgrHome.class, KeystoreMgr.class));
		ctx.bind("TopologyMgr", SessionBean.create(TopologyMgrHome.class, TopologyMgr.class));
		ctx.bind("TelveTorFirmwareMgr", SessionBean.create(TelveTorFirmwareMgrHome.class, TelveTorFirmwareMgr.class));
		ctx.bind("VantageComMgr", SessionBean.create(VantageComMgrHome.class, VantageComMgr.class));
		ctx.bind("MessagePublisher", "MessagePublisher placeholder");
		return server;
	}

	/**
	 * Deploys the mbeans of META-INF/jboss-service.xml as JBoss does and returns their names.
	 */
	public static List<ObjectName> deploy(MBeanServer server) throws Exception
	{
		NodeList mbeans = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(JbossHost.class.getResourceAsStream("/META-INF/jboss-service.xml"))
				.getElementsByTagName("mbean");
		List<ObjectName> deployed = new ArrayList<ObjectName>();
		for ( int i = 0; i < mbeans.getLength(); i++ )
		{
			Element mbean = (Element) mbeans.item(i);
			ObjectName name = new ObjectName(mbean.getAttribute("name"));
			server.registerMBean(Class.forName(mbean.getAttribute("code")).newInstance(), name);
			server.invoke(name, "create", null, null);
			server.invoke(name, "start", null, null);
			log.info("Deployed " + name);
			deployed.add(name);
		}
		return deployed;
	}

	public static void undeploy(MBeanServer server, List<ObjectName> deployed)
	{
		for ( ObjectName name : deployed )
		{
			try
			{
				server.invoke(name, "stop", null, null);
				server.invoke(name, "destroy", null, null);
			}
			catch ( Exception e )
			{
				log.error("Can't undeploy " + name, e);
			}
		}
	}
}
