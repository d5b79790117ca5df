/*
 * Runs a VantageMonitor inside the JBoss service lifecycle and exposes it as a dynamic JMX MBean.
 * startService creates and starts the monitor and then binds a JNDI Reference whose factory is
 * this class. stopService undoes both. Management calls arrive through invoke, which dispatches on
 * the operation name to wrappers that call static methods on VantageMonitor. The MBean metadata
 * reports a single read-only attribute and an operation table that preRegister fills in, so
 * getMBeanInfo depends on registration having run first.
 */
package com.telvetor.vantage.service.manager;

import java.lang.reflect.Method;
import java.util.Hashtable;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.JMRuntimeException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

import org.apache.commons.beanutils.DynaBean;
import org.apache.log4j.Logger;
import org.jboss.system.ServiceMBeanSupport;

public class VantageService extends ServiceMBeanSupport implements DynamicMBean, ObjectFactory {

    public static String JNDI_NAME = "/VantageMonitor";

    private VantageMonitor vMonitor = null;

    private Logger logger = Logger.getLogger(VantageService.class);
	
    /**
     * JndiName is readable, not writable, and not a boolean "is" getter. It is the only name
     * getAttribute accepts.
     */
    private MBeanAttributeInfo[] attributeInfo = {
		new MBeanAttributeInfo("JndiName",
				"java.lang.String",
				"The JNDI name for this MBean",
				true,
				false,
				false)
    };

    private MBeanOperationInfo[] operationInfo;

    /**
     * This descriptor has a null signature, so it advertises a call with no parameters that
     * returns a Long.
     */
    MBeanOperationInfo opGetVantageStartTime = new MBeanOperationInfo("getVantageStartTime",
		"get Vantage StartTime",
		null,
		Long.class.getName(),
		 MBeanOperationInfo.ACTION);
    
    /**
     * The MBean server calls this before registration. It is what fills operationInfo, which stays
     * null until then. The name passed in is returned unchanged, so the MBean registers under it.
     */
    @Override
    public ObjectName preRegister(MBeanServer server, ObjectName name) throws Exception {
      operationInfo = new MBeanOperationInfo[5];
      Class subclass = this.getClass();
      operationInfo[0] = opGetVantageStartTime;

      // getMethod throws NoSuchMethodException if a lifecycle method is not public on the runtime
      // class, and that aborts registration.
      Method op = subclass.getMethod("create", new Class[0]);
      operationInfo[1] = new MBeanOperationInfo("The JBoss Service.create", op);
      op = subclass.getMethod("start", new Class[0]);
      operationInfo[2] = new MBeanOperationInfo("The JBoss Service.start", op);
      op = subclass.getMethod("stop", new Class[0]);
      operationInfo[3] =
	  new MBeanOperationInfo("The JBoss Service.stop", op);
      
      op = subclass.getMethod("destroy", new Class[0]);
      operationInfo[4] =
	  new MBeanOperationInfo("The JBoss Service.destroy", op);
      
      return name;
    }

    public String getJndiName() {
        return JNDI_NAME;
    }

    /**
     * A failure in the monitor is logged and turned into a null return rather than thrown, so JMX
     * callers see null.
     */
    public Long getVantageStartTime() {
        try {
            return new Long( VantageMonitor.getVantageStartTime() );
        } catch (Exception e) {
            logger.error("VantageService.getVantageStartTime Exception: "+e.getMessage());
        }
        return null;
    }
    
    /**
     * Exceptions are logged and swallowed, so the FirmwareUpgradeInit operation always looks
     * successful to its caller.
     */
    public void fwUpgrade(){
        try{
            VantageMonitor.fwUpgradeInit();
        }catch(Exception e){
            logger.error("VantageService.getVantageStartTime Exception: "+e.getMessage());
        }
    }
    
    /**
     * The cause's message is copied into the new exception, but its stack trace is not carried
     * over.
     */
    public void initDeviceSync( Integer sessionId, String deviceName, Long timeNum )
           throws VantageMonitorException{
        try{
            VantageMonitor.initDeviceSync( sessionId, deviceName, timeNum );
        }catch ( Exception e ){
            throw new VantageMonitorException( e.getMessage() );
        }
    }
    
    /**
     * A null time is passed to the monitor as 0. For example, notifyScheduledTime(null) calls
     * VantageMonitor.notifyScheduledTime(0), while notifyScheduledTime(1500L) passes 1500.
     */
    public void notifyScheduledTime( Long time ){
        long t = 0L;
        if( null != time ){
            t = time;
        }
        VantageMonitor.notifyScheduledTime(t);
    }
    
    /**
     * Static, yet invoke reaches it through the MBean; failures reach the caller like
     * initDeviceSync.
     */
    public static void initScheduleTask( String plannedID, Long plannedTime, 
            String sgid, String fun, String param, 
            String ip, String port, DynaBean db )
           throws VantageMonitorException{
        try{
            VantageMonitor.initScheduleTask( plannedID, plannedTime, sgid, fun, param,
                    ip, port, db );
        }catch ( Exception e ){
            throw new VantageMonitorException( e.getMessage() );
        }
    }
    
    public String getSessionInfo(Integer sessionId)
           throws VantageMonitorException{
        try{
            return VantageMonitor.getSessionInfo( sessionId );
        }catch ( Exception e ){
            throw new VantageMonitorException( e.getMessage() );
        }
    }
    
    public String updateDeviceSync( Integer sessionId)
           throws VantageMonitorException{
        try{
            return VantageMonitor.updateDeviceSync( sessionId );
        }catch ( Exception e ){
            throw new VantageMonitorException( e.getMessage() );
        }
    }
    
    /* (non-Javadoc)
     * @see org.jboss.system.ServiceMBeanSupport#startService()
     */
    @Override
    protected void startService() throws Exception {
    	// The monitor is started before the JNDI binding exists. Any exception is only printed, so
    	// the service start does not fail and may leave the name unbound.
    	try {
    		logger.info("===== new VantageService");
    		vMonitor = new VantageMonitor();
    		vMonitor.start();
    		bindRef(JNDI_NAME, "com.telvetor.vantage.service.manager.VantageService");
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }

    /* (non-Javadoc)
     * @see org.jboss.system.ServiceMBeanSupport#stopService()
     */
    @Override
    protected void stopService() {
		try {
			// vMonitor is still null if startService failed before assigning it.
			if(vMonitor != null) {
				vMonitor.stop();
				logger.info("vantage monitor thread stopped!");
			}
            // Unbinding shares the try block with stopping the monitor, so an exception from
            // vMonitor.stop() skips the unbind.
            Context jndiCtxt= new InitialContext();
			jndiCtxt.unbind(JNDI_NAME);
			jndiCtxt.close();
		} catch(Exception e) {
            logger.error("VantageService.stopService error:"+e.getMessage());
			e.printStackTrace();
		}
    }


    /**
     * A new MBeanInfo is built on each call from the current arrays. Before preRegister the
     * operation array is null.
     */
    public MBeanInfo getMBeanInfo() {
		String classname = this.getClass().getName();
		MBeanConstructorInfo[] constructors = null;
		MBeanNotificationInfo[] notifications = null;
		String description = "VantageService invoke a thread to deal with something.";
		return new MBeanInfo(classname,
				     description,
				     this.attributeInfo,
				     constructors,
				     this.operationInfo,
				     notifications);
    }

	/**
	 * Any name other than JndiName, with exact case, throws AttributeNotFoundException.
	 */
	public Object getAttribute(String name)
	throws AttributeNotFoundException, MBeanException, ReflectionException {
		Object value = null;

		if (name.equals("JndiName")) {
			value = getJndiName();
		} else {
			String msg = "Unknown attribute("+name+") requested";
			throw new AttributeNotFoundException(msg);
		}

		return value;
    }

    /**
     * Names that fail are logged and left out, so the returned list can be shorter than the input
     * array and does not line up with it by index.
     */
    public AttributeList getAttributes(String[] names) {
		AttributeList list = new AttributeList();
		for (int i = 0; i < names.length; i ++) {
			String name = names[i];
			try {
			    Object value = getAttribute(name);
			    Attribute attr = new Attribute(name, value);
			    list.add(attr);
			} catch (Exception e) {
			    logger.error("Failed to find attribute: " + name, e);
			}
		}
	
		return list;
    }

    /**
     * No attribute is writable, so this always throws, whatever the attribute is.
     */
    public void setAttribute(Attribute attribute)
    throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
		String name = attribute.getName();
		String msg = "Cannot set attribute("+name+") requested";
		throw new AttributeNotFoundException(msg);
    }
    
    /**
     * setAttribute always throws and the empty catch swallows each failure, so the returned list
     * is always empty.
     */
    public AttributeList setAttributes(AttributeList list) {
		AttributeList mylist = new AttributeList();
		for (int i = 0; i < list.size(); i ++) {
		    Attribute attr = (Attribute) list.get(i);
		    try {
				setAttribute(attr);
				mylist.add(attr);
		    } catch (Exception e) {
		    }
		}
    
		return mylist;
    }

    /**
     * invoke also accepts names not listed in operationInfo: FirmwareUpgradeInit, initDeviceSync,
     * updateDeviceSync, getSessionInfo, initScheduleTask and notifyScheduledTime. The parameters
     * are cast by position, and signature is not consulted.
     */
    public Object invoke(String actionName, Object[] params, String[] signature)
    throws MBeanException, ReflectionException {
		Object result = null;
		logger.info("++++++=======> Begin invoke, actionName="+actionName);
		try {
			if (actionName.equals("getVantageStartTime")) {
			    result = getVantageStartTime();
			} else if( actionName.equals("FirmwareUpgradeInit") ){
			    fwUpgrade();
			}
			else if (actionName.equals("create")) {
			    // The lifecycle names go to the ServiceMBeanSupport implementations, which drive
			    // startService and stopService.
			    super.create();
			} else if (actionName.equals("start")) {
			    super.start();
			} else if (actionName.equals("stop")) {
			    super.stop();
			} else if (actionName.equals("destroy")) {
			    super.destroy();
			} else if (actionName.equals("initDeviceSync")) {
			    // A short params array throws ArrayIndexOutOfBoundsException and a wrong type
			    // throws ClassCastException. Both are caught below and wrapped.
			    initDeviceSync((Integer) params[0], (String) params[1], (Long) params[2]);
			} else if (actionName.equals("updateDeviceSync")){
                            result = updateDeviceSync((Integer) params[0]);
                        } else if (actionName.equals("getSessionInfo")) {
			    result = getSessionInfo((Integer) params[0]);
			} else if( actionName.equals("initScheduleTask") ){
                            initScheduleTask(
                                        (String) params[0],
                                        (Long) params[1],
                                        (String) params[2],
                                        (String) params[3],
                                        (String) params[4],
                                        (String) params[5],
                                        (String) params[6],
                                        (DynaBean) params[7]
                                        );
                        } else if( actionName.equals("notifyScheduledTime") ){
                            notifyScheduledTime( (Long)params[0] );
                        } else {
			    // JMRuntimeException is a RuntimeException, so the catch below also wraps it. An
			    // unknown operation therefore reaches the caller as a ReflectionException.
			    throw new JMRuntimeException("Invalid state, don't know about op=" + actionName);
			}
		} catch (Exception e) {
		    // Every failure, including a VantageMonitorException from the wrappers, becomes a
		    // ReflectionException that keeps the original as its target exception.
		    throw new ReflectionException(e, "Invoke method on VantageService MBean failed");
		}
		// This line is logged only when the dispatch did not throw.
		logger.info("End invoke, actionName="+actionName);
        return result;
    }
    
    private void bindRef(String name, String classname) throws Exception {
		// The Reference names this class as its factory with no factory location, so JNDI lookups
		// of the name resolve through getObjectInstance.
		Reference ref = new Reference(classname, this.getClass().getName(), null);
        Context jndiCtxt= new InitialContext();
        jndiCtxt.bind(name, ref);
        jndiCtxt.close();
    }

    /**
     * Factory of the Reference bound under JNDI_NAME: a lookup yields this instance, whose
     * operations reach the running monitor through VantageMonitor's static state.
     */
    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment) {
        return this;
    }
}
