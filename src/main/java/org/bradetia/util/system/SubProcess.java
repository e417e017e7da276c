package org.bradetia.util.system;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

/**
 * An operating system process run by this program, with its streams connected to given streams.
 */
public class SubProcess
{
	private final Logger log;
	private final String id;
	private final Process process;
	private final long deadline;
	/**
	 * The threads copying the output of the process.
	 */
	private final List<Thread> outputPumps = new ArrayList<>();

	private SubProcess(Logger log, String id, Process process, long timeoutMs)
	{
		this.log = log;
		this.id = id;
		this.process = process;
		// A positive timeout becomes an absolute deadline counted from the start, e.g. 5000 ms
		// started at time t ends at t + 5000; 0 marks "no deadline".
		this.deadline = timeoutMs > 0 ? System.currentTimeMillis() + timeoutMs : 0;
	}

	/**
	 * Starts a process and returns without waiting for it.
	 * @param log logger for the start and end of the process
	 * @param id name of the process in log messages and thread names
	 * @param argv the command and its arguments
	 * @param envp the environment as <code>key=value</code> entries, <code>null</code> to inherit this program's
	 * @param dir the working directory, <code>null</code> for this program's
	 * @param in the process input; <code>System.in</code> is handed over, <code>null</code> gives no input
	 * @param out receives the standard output, <code>null</code> discards it
	 * @param err receives the standard error, <code>null</code> discards it
	 * @param timeoutMs time after which {@link #waitForExitCode()} kills the process, 0 or less for none
	 * @throws ExecutionException if the process cannot be started
	 */
	public static SubProcess runAsynchroneousProcess(Logger log, String id, String[] argv, String[] envp,
		File dir, InputStream in, PrintStream out, PrintStream err, long timeoutMs) throws ExecutionException
	{
		ProcessBuilder builder = new ProcessBuilder(argv).directory(dir);
		if (envp != null)
		{
			Map<String, String> env = builder.environment();
			// The given entries replace the inherited environment rather than adding to it.
			env.clear();
			for (String entry : envp)
			{
				// The entry is split at its first '=', so a value may hold '=': "A=b=c" gives key
				// A and value b=c.
				int sep = entry.indexOf('=');
				env.put(entry.substring(0, sep), entry.substring(sep + 1));
			}
		}
		// Only System.in itself is compared, by identity; any other stream, even one wrapping it,
		// is copied by a pump.
		if (in == System.in)
		{
			builder.redirectInput(ProcessBuilder.Redirect.INHERIT);
		}
		if (out == null)
		{
			// A discarded stream gets no pump below, since out is null.
			builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
		}
		if (err == null)
		{
			builder.redirectError(ProcessBuilder.Redirect.DISCARD);
		}
		Process process;
		try
		{
			process = builder.start();
		}
		catch (IOException ex)
		{
			throw new ExecutionException("could not start process " + id, ex);
		}
		log.info("started process " + id + ": " + String.join(" ", argv));
		SubProcess sub = new SubProcess(log, id, process, timeoutMs);
		if (in == null)
		{
			// Closing the process input at once gives the process end of input, so a process that
			// reads it does not wait forever.
			closeQuietly(process.getOutputStream());
		}
		else if (in != System.in)
		{
			// The input pump closes the process input when in ends, so the process sees end of
			// input. It is not kept in outputPumps and is never joined.
			sub.pump(in, process.getOutputStream(), true, "in");
		}
		if (out != null)
		{
			// The output pumps leave out and err open; the caller owns them.
			sub.outputPumps.add(sub.pump(process.getInputStream(), out, false, "out"));
		}
		if (err != null)
		{
			sub.outputPumps.add(sub.pump(process.getErrorStream(), err, false, "err"));
		}
		return sub;
	}

	/**
	 * Waits for the process to end and for its output to be copied, and returns its exit code.
	 * @throws ExecutionException if the timeout passed; the process is then killed
	 * @throws InterruptedException if the waiting thread is interrupted
	 */
	public int waitForExitCode() throws ExecutionException, InterruptedException
	{
		if (deadline == 0)
		{
			process.waitFor();
		}
		else if (!process.waitFor(Math.max(0, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS))
		{
			// On timeout the output pumps are not joined.
			process.destroyForcibly();
			log.warn("process " + id + " killed after its timeout");
			throw new ExecutionException(new TimeoutException("process " + id + " did not end in time"));
		}
		// The process can end before its last output has been copied, so the exit code is returned
		// only once the output pumps have finished.
		for (Thread pump : outputPumps)
		{
			pump.join();
		}
		int exitCode = process.exitValue();
		log.info("process " + id + " ended with exit code " + exitCode);
		return exitCode;
	}

	/**
	 * Copies <code>from</code> to <code>to</code> in a daemon thread, which it returns.
	 */
	private Thread pump(InputStream from, OutputStream to, boolean closeTo, String name)
	{
		Thread pump = new Thread(() -> {
			byte[] buffer = new byte[8192];
			try
			{
				for (int n; (n = from.read(buffer)) >= 0;)
				{
					to.write(buffer, 0, n);
					// Each chunk is flushed so the output shows up while the process runs.
					to.flush();
				}
			}
			catch (IOException ex)
			{
				// A failed read or write ends the copy and is logged at debug level only.
				log.debug("stream " + name + " of process " + id + " closed: " + ex);
			}
			finally
			{
				if (closeTo)
				{
					closeQuietly(to);
				}
			}
		}, id + "-" + name);
		// Daemon threads, so a pump blocked on a stream never keeps the JVM alive.
		pump.setDaemon(true);
		pump.start();
		return pump;
	}

	private static void closeQuietly(OutputStream stream)
	{
		try
		{
			stream.close();
		}
		catch (IOException ex)
		{
			// nothing more to write
		}
	}
}
