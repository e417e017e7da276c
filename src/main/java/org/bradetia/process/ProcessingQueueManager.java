/*
 * Keeps named ProcessingQueue objects in a map and routes jobs into them, creating each queue the
 * first time its name is looked up. All map access synchronizes on the map itself. dispatch asks
 * the overridable selectQueue for a target and enqueues the job there. By default, every job goes
 * to a single queue named "default". logQueueStats copies the queue names and writes one line per
 * queue with its state and right-aligned job counts.
 */
package org.bradetia.process;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.util.StringHelper;

public class ProcessingQueueManager
{
	private static final Logger log = Logger.getLogger(ProcessingQueueManager.class);

	/**
	 * Keyed by queue name; guarded by synchronizing on this same map object.
	 */
	private final Map<String, ProcessingQueue> queueMap;
	
	private int maxQueues = Integer.MAX_VALUE;
	public int getMaxQueues() { return maxQueues; }
	public final void setMaxQueues(int maxQueues)
	{
		this.maxQueues = maxQueues;
	}
	
	public ProcessingQueueManager()
	{
		this.queueMap = new HashMap<>();
	}
	
	public ProcessingQueueManager(int maxQueues)
	{
		this();
		setMaxQueues(maxQueues);
	}
	
	public final ProcessingQueue createQueue(String key)
	{
		return getQueue(key, true);
	}
	
	protected final ProcessingQueue getQueue(String key, boolean create)
	{
		ProcessingQueue queue;
		synchronized (queueMap)
		{
			queue = queueMap.get(key);
			// A missing queue is built and stored only when create is true; with false a missing
			// name returns null. Lookup and insert share one lock, so two threads asking for the
			// same new name get the same queue.
			if ((queue == null) && create)
			{
				queue = new ProcessingQueue(key);
				queueMap.put(key, queue);
			}
		}
		return queue;
	}
	
	public final Set<String> getQueueNames()
	{
		Set<String> set;
		synchronized(queueMap)
		{
			// A read-only copy taken under the lock, so iterating it while another thread creates
			// a queue is safe.
			set = Collections.unmodifiableSet(new HashSet<>(queueMap.keySet()));
		}
		return set;
	}
	
	public final ProcessingQueue dispatch(Job job)
	{
		// An override of selectQueue must return a non-null queue, since enqueue is called on the
		// result directly.
		ProcessingQueue queue = selectQueue(job);
		queue.enqueue(job);
		return queue;
	}
	
	/**
	 * Implement queue dispatch logic here in a subclass.
	 */
	protected ProcessingQueue selectQueue(Job job)
	{
		return getQueue("default", true);
	}
	
	/**
	 * No grouping and no fraction digits, so 3.0 prints as "3" and 1234.0 as "1234".
	 */
	private static DecimalFormat df = new DecimalFormat("###############0");
	private static String formatFixedField(int width, double value, DecimalFormat d)
	{
		String formattedNbr = d.format(value);
		StringBuilder field = new StringBuilder(width);
		// Left-pads to width: width 16 and "42" gives 14 spaces then "42". A longer number gets no
		// padding and is not cut.
		int prefixLength = width - formattedNbr.length();
		while ((prefixLength--) > 0) { field.append(' '); }
		field.append(formattedNbr);
		
		return field.toString();
	}
	
	public void logQueueStats(Logger log)
	{
		StringBuilder s = new StringBuilder();
		s.append("processing queue statistics");
		s.append(StringHelper.LINEFEED);
		s.append(StringHelper.LINEFEED);
		s.append("queue        state    jobs waiting     jobs active       jobs done");
		s.append(StringHelper.LINEFEED);
		s.append("-------------------------------------------------------------------");
		s.append(StringHelper.LINEFEED);
		
		final Set<String> names = getQueueNames();
		for(String qName : names)
		{
			// Passing false means logging stats never creates a queue.
			ProcessingQueue q = getQueue(qName, false);
			if (q != null)
			{
				s.append(qName).append(":  ")
							.append(q.getState())
							.append(formatFixedField(16, q.getQueuedJobsCount(), df))
							.append(formatFixedField(16, q.getActiveJobsTotal(), df))
							.append(formatFixedField(16, q.getDoneJobsTotal(), df));
				s.append(StringHelper.LINEFEED);
			}
		}
		s.append(StringHelper.LINEFEED);
		log.info(s.toString());
	}
}
