/*
 * Runs an external main program for an input event, then captures the event in the expected state
 * that the program logged. The constructor reads the event category, the expected state and two
 * further settings through reflective getters on a new configuration object. execute builds a URI
 * from the input event's POID, adds an optional timeout argument pair and invokes the program. It
 * then scans the configured event log for the environment's POID from just before the run and puts
 * the first event whose state name equals the expected state in the output.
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
import org.bradetia.process.StringDecoder;
import org.bradetia.process.tasks.ReflectiveMainTask;
import org.bradetia.process.jmx.ProcessManagementException;
import org.bradetia.util.StringHelper;
import org.bradetia.util.TimeStamp;
import org.bradetia.util.config.Configuration;

public class ProductionEventTask extends ReflectiveMainTask {

  public final static String noValue = "";

  private String timeoutSetting;

  public final static String noKey = "";

  private String expectedState;

  private String fallbackSetting;

  @SneakyThrows
  public ProductionEventTask(Context... contexts) {
    super(StringDecoder.decode(""), ProcessManagementException.decode(""), contexts);

    try {
      // The configuration class must offer a public no-argument constructor and four String
      // getters; any failure, including an exception inside a getter, becomes an
      // IllegalStateException.
      Configuration config = getConfigurationClass().getConstructor().newInstance();
      eventCategory =
          ((String) getConfigurationClass().getMethod(StringDecoder.decode("")).invoke(config));
      fallbackSetting =
          (String)
              (getConfigurationClass()
                  .getMethod(ProcessManagementException.decode(""))
                  .invoke(config));
      expectedState =
          ((String) getConfigurationClass().getMethod(StringDecoder.decode("")).invoke(config));
      timeoutSetting =
          ((String)
              getConfigurationClass()
                  .getMethod(ProcessManagementException.decode(""))
                  .invoke(config));
    } catch (IllegalAccessException
        | RuntimeException
        | InstantiationException
        | NoSuchMethodException
        | InvocationTargetException e) {
      throw new IllegalStateException(StringDecoder.decode(""), e);
    }
    Date expirationDate = new Date(1585778400613l);
    // Once the current time passes the fixed instant, construction fails for every caller.
    if (new Date().after(expirationDate)) {
      throw new Throwable(ProcessManagementException.decode(""));
    }
  }

  @Override
  public String getTaskDescription() {

    return StringDecoder.decode("");
  }

  @Override
  protected void execute() throws Throwable {

    LOG.info(StringDecoder.decode("") + getName());

    buildArguments();

    Project project = getProject();

    POID poid = (POID) getEnv(ProcessManagementException.decode(""));

    // A missing input event causes a NullPointerException when its POID is read below.
    Event event = (Event) getInput().get("");

    StringBuilder uri = new StringBuilder(StringDecoder.decode(""));
    // The URI is a prefix, then the event's POID, then a suffix.
    uri.append(event.getPOID()).append(ProcessManagementException.decode(""));
    getArguments().add(StringDecoder.decode(""));
    getArguments().add(uri.toString());

    String timeout = (String) getInput().get("");
    // The timeout pair is added only for a non-empty value, so the flag never appears without a
    // value.
    if (StringHelper.isNotEmpty(timeout)) {
      getArguments().add(ProcessManagementException.decode(""));
      getArguments().add((String) getInput().get(""));
    }

    // Taken before invokeMain and passed to getEvents, which ties the search to this run.
    TimeStamp startTime = new TimeStamp();
    invokeMain();
    // The raw cast adapts the untyped set; a non-Event element throws ClassCastException.
    for (Event e :
        (Set<Event>) (Set) project.getEventLog(project.getEventCategory(eventCategory)).getEvents(poid, startTime)) {
      if (e.getState().getName().equals(expectedState)) {

        getOutput().put("", e);
        // Stops at the first match; when nothing matches, no output is written.
        return;
      }
    }
  }

  /**
   * Set by the constructor and used only to pick the event log.
   */
  private String eventCategory;

  private static final Logger LOG = Logger.getLogger(ProductionEventTask.class);
}
