package org.bradetia.util.system;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The context a thread runs in. Each thread has its own current context; a thread about to
 * start can be given one by the thread that starts it.
 */
public class RuntimeContext
{
	/**
	 * PENDING has weak keys: an entry goes once its thread is collected, even if that thread never
	 * asked for its context.
	 */
	private static final ThreadLocal<RuntimeContext> CURRENT = new ThreadLocal<>();

	/**
	 * Contexts given to threads that have not yet asked for theirs.
	 */
	private static final Map<Thread, RuntimeContext> PENDING = Collections.synchronizedMap(new WeakHashMap<>());

	/**
	 * Returns the context of the current thread, or <code>null</code> if it has none.
	 */
	public static RuntimeContext getRuntimeContext()
	{
		RuntimeContext ctx = CURRENT.get();
		if (ctx == null)
		{
			// The first call on the thread moves its pending context into the thread-local;
			// contexts set for it later through the two-argument setter are not seen while it has
			// one.
			ctx = PENDING.remove(Thread.currentThread());
			if (ctx != null)
			{
				CURRENT.set(ctx);
			}
		}
		return ctx;
	}

	/**
	 * Sets the context of the current thread.
	 */
	public static void setRuntimeContext(RuntimeContext ctx)
	{
		// Clears a pending context so that it cannot reappear after a later unset.
		PENDING.remove(Thread.currentThread());
		if (ctx == null)
		{
			CURRENT.remove();
		}
		else
		{
			CURRENT.set(ctx);
		}
	}

	/**
	 * Sets the context of <code>thread</code>, usually one about to be started.
	 */
	public static void setRuntimeContext(Thread thread, RuntimeContext ctx)
	{
		if (thread == Thread.currentThread())
		{
			setRuntimeContext(ctx);
		}
		else if (ctx == null)
		{
			PENDING.remove(thread);
		}
		else
		{
			PENDING.put(thread, ctx);
		}
	}

	/**
	 * Removes the context of the current thread.
	 */
	public static void unsetRuntimeContext()
	{
		setRuntimeContext(null);
	}
}
