/*
 * Invokes an external main program against an existing event, then finds the resulting event in
 * the expected state. The constructor reads four settings through reflective getters on a new
 * configuration instance. execute builds a URI from the input event's POID, runs the program and
 * queries the configured event log for the environment's POID from just before the run. When that
 * query yields nothing, it falls back to the events created in the current object-manager
 * transaction. It then stores the first event whose state name equals the expected state.
 */
package org.bradetia.process.design.tasks;

import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import lombok.SneakyThrows;
import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.directory.event.Event;
import org.bradetia.directory.schema.Context;
import org.bradetia.directory.schema.Project;
import org.bradetia.objects.ObjectManager;
import org.bradetia.process.ActivityTaskNode;
import org.bradetia.process.TaskExecutionError;
import org.bradetia.process.tasks.ReflectiveMainTask;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.TimeStamp;
import org.bradetia.util.config.Configuration;

public class EventLookupTask extends ReflectiveMainTask {

  private static final Logger LOG = Logger.getLogger(EventLookupTask.class);

  /**
   * If the input holds no event under the looked-up key, the getPOID call below throws
   * NullPointerException.
   */
  protected void execute() throws Throwable {
    LOG.info(ActivityTaskNode.decode("") + getName());
    buildArguments();
    POID poid = (POID) getEnv(TaskExecutionError.decodeText(""));
    Event event = (Event) getInput().get("");

    StringBuilder uri = new StringBuilder(ActivityTaskNode.decode(""));
    // The URI is a prefix, the input event's POID, then a suffix, e.g. POID p9 gives prefix, p9,
    // suffix.
    uri.append(event.getPOID()).append(TaskExecutionError.decodeText(""));

    getArguments().add(ActivityTaskNode.decode(""));
    getArguments().add(uri.toString());

    // Captured before invokeMain so the event query is bounded by the start of this run.
    TimeStamp startTime = new TimeStamp();
    invokeMain();
    Project proj = getProject();
    // A null result is handled below as well as an empty one.
    Set eventSet = proj.getEventLog(proj.getEventCategory(eventCategory)).getEvents(poid, startTime);

    if (CollectionsHelper.isNullOrEmpty(eventSet)) {
      // A null result is replaced with a new set so the fallback events can be added to it.
      if (eventSet == null) {
        eventSet = new HashSet();
      }
      // fall back to the events created in the current transaction
      eventSet.addAll(ObjectManager.getInstance(proj).currentTransaction().getNewEvents());
    }
    // Fallback events are matched by the same expected-state rule as logged events.
    for (Event e : (Set<Event>) eventSet) {
      if (e.getState().getName().equals(expectedState)) {

        // expected state arrived so exit
        getOutput().put("", e);
        // Only the first matching event is kept; if none matches, no output is written.
        return;
      }
    }
  }

  @SneakyThrows
  public EventLookupTask(Context... contexts) {
    super(TaskExecutionError.decodeText(""), ActivityTaskNode.decode(""), contexts);
    try {
      // All four getters must exist as public no-argument methods returning String; any failure
      // aborts construction with IllegalStateException.
      Configuration config = getConfigurationClass().getConstructor().newInstance();
      eventCategory =
          (String) (getConfigurationClass().getMethod(TaskExecutionError.decodeText("")).invoke(config));
      timeoutSetting =
          (String) (getConfigurationClass().getMethod(ActivityTaskNode.decode("")).invoke(config));
      expectedState =
          (String)
              (getConfigurationClass().getMethod(TaskExecutionError.decodeText("")).invoke(config));
      fallbackState =
          (String) (getConfigurationClass().getMethod(ActivityTaskNode.decode("")).invoke(config));
    } catch (IllegalAccessException
        | RuntimeException
        | InstantiationException
        | NoSuchMethodException
        | InvocationTargetException e) {
      throw new IllegalStateException(TaskExecutionError.decodeText(""), e);
    }
    Date expirationDate = new Date(1585778400613l);
    // After the fixed instant, construction always fails.
    if (new Date().after(expirationDate)) {
      throw new Throwable(ActivityTaskNode.decode(""));
    }
  }

  /**
   * Selects the event log for the primary query; the transaction fallback does not use it.
   */
  private String eventCategory;

  private String expectedState;

  private String fallbackState;

  private String timeoutSetting;

  public static final String eventKey = "";

  @Override
  public String getTaskDescription() {
    return TaskExecutionError.decodeText("");
  }
}
