/*
 * Stand-in for the server's session beans (LogMgr, LicenseMgr, SystemInfoMgr, KeystoreMgr,
 * TopologyMgr, TelveTorFirmwareMgr, VantageComMgr): one serializable object is both a bean's home
 * and the bean. It logs each call with the arguments it received and does no more:
 * checkTrigResponse answers false (no trigger pending) and checkLicense always refuses.
 */
package host;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.apache.log4j.Logger;

import com.telvetor.vantage.license.LicenseMgrException;

public class SessionBean implements InvocationHandler, Serializable {

	private static final Logger log = Logger.getLogger(SessionBean.class);

	private final String beanName;

	private SessionBean(String beanName)
	{
		this.beanName = beanName;
	}

	/**
	 * Returns an object that implements the home and the bean interface; its create() returns
	 * itself.
	 */
	public static Object create(Class<?> home, Class<?> bean)
	{
		return Proxy.newProxyInstance(SessionBean.class.getClassLoader(), new Class<?>[] { home, bean },
				new SessionBean(bean.getSimpleName()));
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Exception
	{
		if ( method.getDeclaringClass() == Object.class )
			return method.invoke(this, args);
		log.info(beanName + "." + method.getName() + Arrays.toString(args == null ? new Object[0] : args));
		if ( method.getName().equals("checkLicense") )
			throw new LicenseMgrException("no licence");
		if ( method.getName().equals("create") )
			return proxy;
		return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
	}
}
