package org.bradetia.process.evaluator;

import java.util.Set;

import org.bradetia.binding.erm.ProcessTemplate;
import org.bradetia.binding.erm.RatioMeasure;
import org.jgrapht.Graph;

public interface ProcessStateEvaluator {
    /**
     * <p>
     *     An expected activity in the process template is executable if all immediately preceding tasks are executed.
     * </p>
     * @param threshold minimum progress of the activity required to be considered as executed.
     * @return executable activities
     */
    Set<ProcessTemplate> getExecutableActivities(RatioMeasure threshold);

    /**
     *
     * @return executability of the activity
     */
    RatioMeasure getExecutabilityOfActivity(ProcessTemplate activity);

    /**
     * <p>
     * An activity is deemed as executed if its progress is equal to or greater than specified threshold
     * </p>
     * @param threshold minimum progress of the activity required to be considered as executed.
     */
    Set<ProcessTemplate> getExecutedActivities(RatioMeasure threshold);
    /**
     *
     * @return graph of the activities required to be completed till the given degree in order to make the passed activity executable.
     */
    Graph getRequiredActivities(ProcessTemplate activity, RatioMeasure threshold);

    /**
     *
     * @return progress associated with the passed activity
     */
    RatioMeasure getProgressOfActivity(ProcessTemplate activity);

}
