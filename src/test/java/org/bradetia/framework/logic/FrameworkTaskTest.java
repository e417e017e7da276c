package org.bradetia.framework.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.bradetia.framework.events.ErrorEvent;
import org.bradetia.framework.events.FinishedEvent;
import org.bradetia.framework.events.StartEvent;
import org.junit.jupiter.api.Test;

class FrameworkTaskTest
{
	private final List<String> events = new ArrayList<>();

	private final FrameworkAdapter recorder = new FrameworkAdapter()
	{
		@Override
		public void taskStarted(StartEvent ev)
		{
			events.add("start");
		}

		@Override
		public void taskFinished(FinishedEvent ev)
		{
			events.add("finished");
		}

		@Override
		public void errorPending(ErrorEvent ev)
		{
			events.add("error");
		}
	};

	private FrameworkTask<Enum, Void> task(boolean preCondition, RuntimeException failure)
	{
		FrameworkTask<Enum, Void> task = new FrameworkTask<>()
		{
			@Override
			public boolean evaluatePreCondition()
			{
				return preCondition;
			}

			@Override
			protected void execute()
			{
				events.add("execute");
				if (failure != null)
				{
					throw failure;
				}
				outputs.put("done", Boolean.TRUE);
			}
		};
		task.addFrameworkEventListener(recorder);
		return task;
	}

	@Test
	void normalRunFiresStartThenFinished()
	{
		FrameworkTask<Enum, Void> task = task(true, null);
		task.run();
		assertEquals(List.of("start", "execute", "finished"), events);
		assertFalse(task.isErrorPending());
		assertEquals(Boolean.TRUE, task.getOutput().get("done"));
	}

	@Test
	void falsePreConditionSkipsExecuteAndFiresError()
	{
		FrameworkTask<Enum, Void> task = task(false, null);
		task.run();
		assertEquals(List.of("start", "error"), events);
		assertTrue(task.isErrorPending());
	}

	@Test
	void exceptionInExecuteBecomesPendingError()
	{
		IllegalStateException failure = new IllegalStateException("boom");
		FrameworkTask<Enum, Void> task = task(true, failure);
		task.run();
		assertEquals(List.of("start", "execute", "error"), events);
		assertSame(failure, task.getPendingError());
	}
}
