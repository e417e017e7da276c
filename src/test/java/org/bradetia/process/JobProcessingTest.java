/*
 * Drives the job-processing classes until each one ends at its check, and asserts what each has
 * done before that point. A process-engine processor takes a process-instance job and loads its
 * process before the check ends the call. The job holds its processor without keeping it alive,
 * can move on to a new processor, and is written out with that processor's id. Queue creation, the
 * registry, the job manager, the default processors and the monitor's main all stop at their
 * checks.
 */
package org.bradetia.process;

import static org.bradetia.ExpiryCheck.assertEndsAtCheck;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bradetia.binding.erm.Process;
import org.bradetia.binding.erm.ProcessInstance;
import org.bradetia.directory.InformationServer;
import org.bradetia.objects.ObjectManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The processor runs a process-instance job up to the engine's first check; the queues, the job
 * routing of part 002 and the monitor end at their checks.
 */
class JobProcessingTest
{
	@Test
	void processorRunsJobUpToTheCheck(@TempDir Path dir) throws Exception
	{
		Files.createDirectories(dir.resolve("projects").resolve("pep"));
		// The user and password are null, and the project is the folder made just before.
		ObjectManager om = ObjectManager.getInstance(InformationServer.connect(dir.toUri(), null, null).getProjectByName("pep"));
		// The last argument is the list of managers the processor searches, here the single
		// project.
		ProcessEngineProcessor pep = new ProcessEngineProcessor("pep-test", om, List.of(om));

		ProcessModel pm = new ProcessModel(om);
		// The path is relative, so the test expects to run from the folder that holds examples.
		pm.loadProcessTemplate(Path.of("examples/Example.pdsl").toFile());
		Process process = pm.createProcess("Example");
		ProcessInstance pi = pm.createProcessInstance(null, "pi-1", null, null, null, null);
		Job<ProcessInstance> job = new Job<>("job-1", pi);
		// The check ends execute, but the state set before it is still readable on the processor.
		assertEndsAtCheck(() -> pep.execute(job));
		// the job was taken and its process loaded and activated up to the first task node
		assertSame(job, pep.getCurrentJob());
		assertSame(process, pep.getProcess());
		assertNotNull(pep.getProcessTask());

		// The JobProcessor constructor itself reaches the check.
		assertEndsAtCheck(() -> new JobProcessor("jp-test", om, List.of(om)));
	}

	@Test
	void jobOutlivesItsProcessorAndSerializes(@TempDir Path dir) throws Exception
	{
		Files.createDirectories(dir.resolve("projects").resolve("jobs"));
		ObjectManager om = ObjectManager.getInstance(InformationServer.connect(dir.toUri(), null, null).getProjectByName("jobs"));
		Job<String> job = new Job<>("job-2", "data");
		job.setProcessor(new ProcessEngineProcessor("gone", om, List.of(om)));
		// The new processor is reachable only through the job, so repeated collection clears the
		// job's reference to it. The loop stops as soon as it is cleared, or after 100 rounds.
		for (int i = 0; i < 100 && job.getProcessor() != null; i++)
			System.gc();
		assertNull(job.getProcessor());

		// the job moves on from its collected processor
		ProcessEngineProcessor pep = new ProcessEngineProcessor("pep-2", om, List.of(om));
		// The previous processor has been collected, so transferTo returns null.
		assertNull(job.transferTo(pep));
		assertSame(pep, job.getProcessor());

		// and is written with its processor id, but without the reference
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes))
		{
			out.writeObject(job);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())))
		{
			Job<?> copy = (Job<?>)in.readObject();
			// The processor id survives serialization, but the reference does not.
			assertEquals("pep-2", copy.getProcessorId());
			assertNull(copy.getProcessor());
		}
	}

	@Test
	void queuesAndRoutingEndAtTheirChecks()
	{
		ProcessingQueueManager manager = new ProcessingQueueManager();
		assertEndsAtCheck(() -> manager.createQueue("first"));
		// The failed createQueue left no queue behind.
		assertTrue(manager.getQueueNames().isEmpty());

		assertEndsAtCheck(QueueRegistry::new);
		assertEndsAtCheck(() -> new JobManager("jobManagerTest"));
		// The check runs while DefaultProcessors is being initialized, so the JVM wraps the
		// Throwable in an ExceptionInInitializerError.
		ExceptionInInitializerError e = assertThrows(ExceptionInInitializerError.class, DefaultProcessors::getInstance);
		assertSame(Throwable.class, e.getCause().getClass());
	}

	@Test
	void monitorMainEndsAtItsCheck(@TempDir Path dir) throws Exception
	{
		Files.createDirectories(dir.resolve("projects").resolve("psm"));
		// The arguments are -i with the directory URI, -p with the project name, and then the name
		// of the process.
		assertEndsAtCheck(() -> ProcessStateMonitor.main(new String[] { "-i", dir.toUri().toString(), "-p", "psm", "Example" }));
	}
}
