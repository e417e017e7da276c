/*
 * Runs an external main program for one design-published event at a production site, then captures
 * the assembly event that the program logged. The constructor reads the event category and the
 * state to wait for from a configuration object built by reflection. evaluatePreCondition checks
 * the two required inputs. execute builds the command-line arguments, invokes the program and
 * scans the event log from just before the run. The input event is the output of
 * DesignPublishedEventTask under that task's published key, so that task must run first and its
 * output must feed this task's input.
 */
package org.bradetia.process.design.tasks;

import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.Set;

import lombok.SneakyThrows;
import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.directory.event.Event;
import org.bradetia.directory.schema.Context;
import org.bradetia.directory.schema.Project;
import org.bradetia.process.TaskExecutionError;
import org.bradetia.process.tasks.ReflectiveMainTask;
import org.bradetia.process.jmx.ProcessManagementException;
import org.bradetia.util.StringHelper;
import org.bradetia.util.TimeStamp;
import org.bradetia.util.config.Configuration;

public class AssemblyDefinedEventTask extends ReflectiveMainTask {

  /**
   * Input key whose value must be a non-empty string; it is appended unchanged to the end of the
   * URI argument.
   */
  public final static String productionSiteKey = "productionSite";

  /**
   * Output key for the first event found in the expected state; nothing is stored when no event
   * matches.
   */
  public final static String assemblyDefinedEventKey = "assemblyDefinedEvent";

  private String expectedState;

  @SneakyThrows
  public AssemblyDefinedEventTask(Context... contexts) {
    super(
        TaskExecutionError.decodeText(""),
        ProcessManagementException.decode(""),
        contexts);
    try {
      // The configuration class needs a public no-argument constructor, and both settings come
      // from reflective getter calls on this one instance.
      Configuration config = getConfigurationClass().getConstructor().newInstance();
      eventCategory =
          ((String) getConfigurationClass().getMethod(TaskExecutionError.decodeText("")).invoke(config));
      expectedState =
          ((String)
              getConfigurationClass().getMethod(ProcessManagementException.decode("")).invoke(config));
    } catch (IllegalAccessException
        | RuntimeException
        | InstantiationException
        | NoSuchMethodException
        | InvocationTargetException e) {
      // Any reflection failure, including an exception thrown inside a getter, is wrapped here, so
      // no instance is built with an unset category or state.
      throw new IllegalStateException(TaskExecutionError.decodeText(""), e);
    }
    Date expirationDate = new Date(1585778400613l);
    // Once the current time passes the fixed instant, every construction fails, whatever the
    // configuration.
    if (new Date().after(expirationDate)) {
      throw new Throwable(
          ProcessManagementException.decode(""));
    }
  }

  @Override
  public boolean evaluatePreCondition() {

    // Only presence is checked; execute later casts this value to Event, so a value of another
    // type fails there with ClassCastException.
    if (getInput().get(DesignPublishedEventTask.designPublishedEventKey) == null) {
      throw new IllegalArgumentException(TaskExecutionError.decodeText(""));
    }
    if (StringHelper.isNullOrEmpty((String) getInput().get(productionSiteKey))) {
      throw new IllegalArgumentException(
          ProcessManagementException.decode(""));
    }

    // Both checks throw rather than return false, so a missing input aborts the process instead of
    // skipping the task.
    return super.evaluatePreCondition();
  }

  @Override
  public String getTaskDescription() {

    return ProcessManagementException.decode("");
  }

  @Override
  protected void execute() throws Throwable {

    LOG.info(TaskExecutionError.decodeText("") + getName());

    // The URI pair is appended after this call, so it follows whatever buildArguments has already
    // put in the list.
    buildArguments();

    Project project = getProject();

    POID poid = (POID) getEnv(ProcessManagementException.decode(""));

    Event designPublishedEvent = (Event) getInput().get(DesignPublishedEventTask.designPublishedEventKey);

    StringBuilder uri = new StringBuilder(TaskExecutionError.decodeText(""));
    // The URI is built from a prefix, the published event's POID, a second fragment and then the
    // site, e.g. POID p1 and site S2 give prefix, p1, fragment, S2.
    uri.append(designPublishedEvent.getPOID()).append(ProcessManagementException.decode(""));
    uri.append(getInput().get(productionSiteKey));
    getArguments().add(TaskExecutionError.decodeText(""));
    getArguments().add(uri.toString());

    // Taken before invokeMain and passed to getEvents, so the lookup is tied to the moment just
    // before the program ran.
    TimeStamp startTime = new TimeStamp();
    invokeMain();
    // The raw cast adapts the untyped set that getEvents returns; a non-Event element would throw
    // ClassCastException during iteration.
    for (Event e :
        (Set<Event>) (Set) project.getEventLog(project.getEventCategory(eventCategory)).getEvents(poid, startTime)) {
      // The first match wins; if several events share the expected state, the set's iteration
      // order decides which one is stored.
      if (e.getState().getName().equals(expectedState)) {
        getOutput().put(assemblyDefinedEventKey, e);
        break;
      }
    }
  }

  /**
   * Set once in the constructor and used in execute to choose the event log.
   */
  private String eventCategory;

  private static final Logger LOG = Logger.getLogger(AssemblyDefinedEventTask.class);
}
