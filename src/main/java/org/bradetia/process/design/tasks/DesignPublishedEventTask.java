/*
 * Runs an external main program for a design block, optionally inside a named design project, and
 * records the event the program publishes. The constructor reads the event category and expected
 * state through reflective getters on a newly built configuration object. evaluatePreCondition
 * requires the block input. execute assembles the arguments, invokes the program and picks the
 * first event in the expected state from the event log, searched from just before the call. Its
 * output key is the input that AssemblyDefinedEventTask checks and reads, which links the two
 * tasks.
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
import org.bradetia.process.tasks.ReflectiveMainTask;
import org.bradetia.process.jmx.ProcessManagementException;
import org.bradetia.util.StringHelper;
import org.bradetia.util.TimeStamp;
import org.bradetia.util.config.Configuration;

public class DesignPublishedEventTask extends ReflectiveMainTask {

  private static final Logger LOG = Logger.getLogger(DesignPublishedEventTask.class);

  /**
   * Optional input; when it is non-empty, a flag and the project name are added to the arguments.
   */
  public final static String designProjectKey = "designProject";

  /**
   * Output key read by AssemblyDefinedEventTask; it stays unset when no event reaches the expected
   * state.
   */
  public final static String designPublishedEventKey = "designPublishedEvent";

  /**
   * Required input, validated in evaluatePreCondition and again in execute.
   */
  public final static String designBlockKey = "designBlock";

  private String expectedState;

  @SneakyThrows
  public DesignPublishedEventTask(Context... contexts) {
    super(
        ProcessManagementException.decode(""),
        ProcessManagementException.decode(""),
        contexts);
    try {
      // The configuration class needs a public no-argument constructor; a failure here or in
      // either getter becomes an IllegalStateException.
      Configuration config = getConfigurationClass().getConstructor().newInstance();
      eventCategory =
          (String) (getConfigurationClass().getMethod(ProcessManagementException.decode("")).invoke(config));
      expectedState =
          (String) (getConfigurationClass().getMethod(ProcessManagementException.decode("")).invoke(config));
    } catch (IllegalAccessException
        | RuntimeException
        | InstantiationException
        | NoSuchMethodException
        | InvocationTargetException e) {
      throw new IllegalStateException(ProcessManagementException.decode(""), e);
    }
    Date expirationDate = new Date(1585778400613l);
    // After the fixed instant every construction throws, so no instance can be created.
    if (new Date().after(expirationDate)) {
      throw new Throwable(ProcessManagementException.decode(""));
    }
  }

  @Override
  public boolean evaluatePreCondition() {
    // Throws rather than returning false, so a missing block aborts the process instead of
    // skipping the task.
    if (StringHelper.isNullOrEmpty((String) getInput().get(designBlockKey))) {
      throw new IllegalArgumentException(ProcessManagementException.decode(""));
    }
    return super.evaluatePreCondition();
  }

  @Override
  public String getTaskDescription() {

    return ProcessManagementException.decode("");
  }

  @Override
  protected void execute() throws Throwable {

    LOG.info(ProcessManagementException.decode("") + getName());

    buildArguments();

    Project project = getProject();

    POID poid = (POID) getEnv(ProcessManagementException.decode(""));

    String designBlock = (String) getInput().get(designBlockKey);

    // The same check is repeated so that execute rejects a null or empty block on its own.
    if (StringHelper.isNullOrEmpty(designBlock)) {
      throw new IllegalArgumentException(
          ProcessManagementException.decode(""));
    }
    // The URI is a fixed prefix with the block appended, e.g. block B7 gives the prefix followed
    // by B7.
    StringBuilder uri = new StringBuilder(ProcessManagementException.decode(""));
    uri.append(designBlock);
    getArguments().add(ProcessManagementException.decode(""));
    getArguments().add(uri.toString());
    // A third argument follows the URI pair in every case, so the project pair, when present,
    // comes last.
    getArguments().add(ProcessManagementException.decode(""));

    // The flag is added only together with a project value, never on its own.
    if (StringHelper.isNotEmpty((String) getInput().get(designProjectKey))) {
      getArguments().add(ProcessManagementException.decode(""));
      getArguments().add((String) getInput().get(designProjectKey));
    }

    // Taken before the program runs and passed to getEvents, so the search is tied to this run.
    TimeStamp startTime = new TimeStamp();
    invokeMain();
    for (Event e :
        (Set<Event>) (Set) project.getEventLog(project.getEventCategory(eventCategory)).getEvents(poid, startTime)) {
      // Returns on the first match; when several events match, the set's iteration order picks the
      // one stored.
      if (e.getState().getName().equals(expectedState)) {

        getOutput().put(designPublishedEventKey, e);
        return;
      }
    }
  }

  /**
   * Filled in by the constructor and used only to choose the event log.
   */
  private String eventCategory;
}
