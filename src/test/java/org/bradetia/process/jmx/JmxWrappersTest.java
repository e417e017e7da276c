package org.bradetia.process.jmx;

import static org.bradetia.ExpiryCheck.assertEndsAtCheck;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;

import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

/**
 * The JMX wrappers register their MBean under the JMX domain and then end at the expiry
 * check; clients and descriptions end at the check of their constructor.
 */
public class JmxWrappersTest
{
	/**
	 * The platform server is shared by the whole JVM. Each test therefore uses its own names and
	 * unregisters what it registered.
	 */
	private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();

	@Test
	public void jobRegistersThenEndsAtCheck() throws Exception
	{
		// The name is the type and the id joined by "-", e.g. job id "jmxtest-42" gives
		// name=Job-jmxtest-42.
		ObjectName name = new ObjectName(Job.TG_JMX_DOMAIN, "name", "Job-jmxtest-42");
		// Checking that the name is free first shows that the registration comes from this
		// constructor and not from an earlier run.
		assertFalse(server.isRegistered(name));
		// The constructor registers before it reaches the check, and the registration stays after
		// the check throws.
		assertEndsAtCheck(() -> new Job(server, new org.bradetia.process.Job<>("jmxtest-42", "data")));
		assertTrue(server.isRegistered(name));
		JobMBean proxy = JMX.newMBeanProxy(server, name, JobMBean.class);
		assertEndsAtCheck(() -> new JobClient(server, proxy));
		assertEndsAtCheck(JobMBeanDescription::new);
		// Without this, a second run in the same JVM would fail the first isRegistered check.
		server.unregisterMBean(name);
	}

	@Test
	public void processorRegistersThenEndsAtCheck() throws Exception
	{
		ObjectName name = new ObjectName(Job.TG_JMX_DOMAIN, "name", "Processor-jmxtest-p1");
		assertFalse(server.isRegistered(name));
		assertEndsAtCheck(() -> new Processor(server, "jmxtest-p1"));
		assertTrue(server.isRegistered(name));
		ProcessorMBean proxy = JMX.newMBeanProxy(server, name, ProcessorMBean.class);
		// a console reads the registered, idle processor: it has no current job
		assertNull(proxy.getCurrentJobId());
		assertEndsAtCheck(() -> new ProcessorClient(server, proxy));
		assertEndsAtCheck(ProcessorMBeanDescription::new);
		server.unregisterMBean(name);
	}

	/**
	 * The queue's client and description end at their check (the wrapper itself is never reached, as
	 * the wrapped queue's own constructor checks first).
	 */
	@Test
	public void processingQueueClientEndsAtCheck() throws Exception
	{
		ObjectName name = new ObjectName(Job.TG_JMX_DOMAIN, "name", "ProcessingQueue-jmxtest-main");
		// No queue is registered under this name. Creating a proxy does not contact the server, so
		// the client gets a proxy to nothing.
		ProcessingQueueMBean<Job> proxy = JMX.newMBeanProxy(server, name, ProcessingQueueMBean.class);
		assertEndsAtCheck(() -> new ProcessingQueueClient(server, proxy));
		assertEndsAtCheck(ProcessingQueueMBeanDescription::new);
	}
}
