package com.zenvatra.forest.core.monitor.common;

import java.lang.management.ManagementFactory;
import java.util.Arrays;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

/**
 * Reads the engine's MBeans in the platform MBean server: the query monitor of a repository
 * (com.zenvatra:type=RepositoryMonitor,name=&lt;quoted id&gt;) and the engine's counters
 * (com.zenvatra:type=Metrics[,repository=&lt;quoted id&gt;],name=&lt;counter&gt;, attribute Count).
 */
public final class MonitoringMBeanUtils {
	private MonitoringMBeanUtils() {
	}

	/**
	 * Without arguments the attribute of that name is read; with arguments the operation of that
	 * name is invoked with them (their classes make the signature).
	 */
	public static Object invokeMethodWithMBean(String repositoryId, String name, Object... arguments)
		throws MalformedObjectNameException, ReflectionException, AttributeNotFoundException,
		InstanceNotFoundException, MBeanException {
		ObjectName monitor = new ObjectName("com.zenvatra:type=RepositoryMonitor,name=" + ObjectName.quote(repositoryId));
		if (arguments.length == 0) {
			return ManagementFactory.getPlatformMBeanServer().getAttribute(monitor, name);
		}
		String[] signature = Arrays.stream(arguments).map(argument -> argument.getClass().getName())
			.toArray(String[]::new);
		return ManagementFactory.getPlatformMBeanServer().invoke(monitor, name, arguments, signature);
	}

	/**
	 * @return the count of a counter of the repository
	 */
	public static Object getCountAttributeFromMBean(String repositoryId, String counter)
		throws MalformedObjectNameException, ReflectionException, AttributeNotFoundException,
		InstanceNotFoundException, MBeanException {
		return count("com.zenvatra:type=Metrics,repository=" + ObjectName.quote(repositoryId) + ",name=" + counter);
	}

	/**
	 * @return the count of a counter of the whole engine
	 */
	public static Object getCountAttributeFromMBean(String counter)
		throws MalformedObjectNameException, ReflectionException, AttributeNotFoundException,
		InstanceNotFoundException, MBeanException {
		return count("com.zenvatra:type=Metrics,name=" + counter);
	}

	private static Object count(String name) throws MalformedObjectNameException, ReflectionException,
		AttributeNotFoundException, InstanceNotFoundException, MBeanException {
		return ManagementFactory.getPlatformMBeanServer().getAttribute(new ObjectName(name), "Count");
	}
}
