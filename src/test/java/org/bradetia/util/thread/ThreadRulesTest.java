package org.bradetia.util.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.Timeout.ThreadMode;

@Timeout(value = 20, threadMode = ThreadMode.SEPARATE_THREAD)
class ThreadRulesTest
{
	@Test
	void mutexIsReentrantAndFreedByTheLastRelease() throws Exception
	{
		Mutex mutex = new Mutex();
		mutex.acquire();
		mutex.acquire();
		mutex.release();
		CountDownLatch taken = new CountDownLatch(1);
		Thread other = new Thread(() -> {
			try
			{
				mutex.acquire();
				taken.countDown();
				mutex.release();
			}
			catch (InterruptedException ex)
			{
				// test ends
			}
		});
		other.start();
		assertFalse(taken.await(300, TimeUnit.MILLISECONDS), "mutex taken while still held once");
		mutex.release();
		assertTrue(taken.await(5, TimeUnit.SECONDS));
	}

	@Test
	void waitForSignalReleasesTheMutexAndRetakesAllHolds() throws Exception
	{
		Mutex mutex = new Mutex();
		EventVariable signalled = new EventVariable(mutex);
		mutex.acquire();
		mutex.acquire();
		Thread signaller = new Thread(() -> {
			try
			{
				mutex.acquire();
				signalled.signal();
				mutex.release();
			}
			catch (InterruptedException ex)
			{
				// test ends
			}
		});
		signaller.start();
		signalled.waitForSignal();
		mutex.release();
		mutex.release();
		assertThrows(IllegalMonitorStateException.class, mutex::release);
	}

	@Test
	void poolHandsFinishedRequestsOver() throws Exception
	{
		ThreadPool pool = new ThreadPool("test", 2, true);
		AtomicInteger runs = new AtomicInteger();
		for (int i = 0; i < 3; i++)
		{
			pool.addRequest(runs::incrementAndGet);
		}
		List<Runnable> done;
		pool.evFlag.acquire();
		try
		{
			while (pool.getDone(false).size() < 3)
			{
				pool.evRequestFinished.waitForSignal();
			}
			done = pool.getDone(true);
			assertTrue(pool.getDone(false).isEmpty());
		}
		finally
		{
			pool.evFlag.release();
		}
		pool.stopThreads();
		assertEquals(3, done.size());
		assertEquals(3, runs.get());
	}
}
