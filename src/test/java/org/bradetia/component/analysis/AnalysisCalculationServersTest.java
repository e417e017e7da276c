package org.bradetia.component.analysis;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bradetia.lang.ParameterNullException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The two RMI servers and their start end at the servers' expiry checks, after what comes before
 * the checks: the export of the server object in super() (seen in the RMI runtime's log of the
 * objects it adds), the null checks of the task server, the RMI registry made by the start.
 */
public class AnalysisCalculationServersTest
{
	/** the RMI runtime's log (java.rmi module), kept here so that its level stays set */
	private static final Logger RMI_DGC_LOG = Logger.getLogger("sun.rmi.dgc");

	/** the objects exported during a test, without the RMI runtime's own (well-known ids) */
	private final List<String> exported = new ArrayList<>();

	private final Handler exports = new Handler()
	{
		@Override
		public void publish(LogRecord record)
		{
			// The handler only sees these records because watchExports sets the logger to FINER.
			if (record.getMessage().contains("add object ") && !record.getMessage().contains("[0:0:0, "))
				exported.add(record.getMessage());
		}

		@Override
		public void flush()
		{
		}

		@Override
		public void close()
		{
		}
	};

	@BeforeEach
	public void watchExports()
	{
		RMI_DGC_LOG.setLevel(Level.FINER);
		RMI_DGC_LOG.addHandler(exports);
	}

	@AfterEach
	public void stopWatching()
	{
		RMI_DGC_LOG.removeHandler(exports);
		// A null level makes the logger inherit its parent's level again.
		RMI_DGC_LOG.setLevel(null);
	}

	@Test
	public void taskServerChecksItsArgumentsThenEndsAtItsCheck()
	{
		// The export runs in super(), before the null checks, so this rejected construction also
		// adds an export; hence 2 below.
		assertThrows(ParameterNullException.class, () -> new AnalysisCalculationTaskServerImpl(null, null));
		Throwable end = assertThrows(Throwable.class, () -> new AnalysisCalculationTaskServerImpl());
		assertEquals(2, exported.size());
		assertEquals(Throwable.class, end.getClass());
	}

	@Test
	public void startMakesTheRmiRegistryThenEndsAtTheRegistryServersCheck(@TempDir Path dir) throws Exception
	{
		Files.createDirectories(dir.resolve("projects").resolve("calc"));
		int port;
		// Port 0 lets the system choose a free port. The socket is closed so that main can bind
		// that port.
		try (ServerSocket free = new ServerSocket(0))
		{
			port = free.getLocalPort();
		}
		// The arguments are the port, the root directory as a URI, and the project created above.
		String[] args = { String.valueOf(port), dir.toUri().toString(), "calc" };

		Throwable end = assertThrows(Throwable.class, () -> AnalysisCalculationServers.main(args));
		// The registry made by main is reachable on the port but holds no names.
		assertArrayEquals(new String[0], LocateRegistry.getRegistry(port).list());
		assertEquals(1, exported.size());
		assertEquals(Throwable.class, end.getClass());
		// The top stack frame shows which server's check ended main.
		assertEquals(AnalysisCalculationRegistryTaskServerImpl.class.getName(), end.getStackTrace()[0].getClassName());
	}
}
