/*
 * Decides which activities of a process template count as executable or executed. It does this
 * with a directed graph of the template's transitions, which the constructor builds once and never
 * changes. The constructor checks the inputs, builds the graph from transition endpoints and
 * validates it; any failure, checked or not, leaves through rethrow. getExecutabilityOfActivity
 * and isExecutable share one test. An activity entered from its parent is judged through that
 * parent when its direct sibling predecessors can be reached back through siblings only; otherwise
 * it is judged by its own progress. Progress here is always 0.0, so the executed sets and the
 * threshold checks rest on that value.
 */
package org.bradetia.process.evaluator;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.binding.erm.ProcessTemplate;
import org.bradetia.binding.erm.RatioMeasure;
import org.bradetia.binding.erm.Transition;
import org.bradetia.jdict.Schema;
import org.bradetia.process.ActivityTaskNode;
import org.bradetia.process.TaskExecutionError;
import org.bradetia.util.Assertions;
import org.bradetia.util.validation.ValidationReport;
import org.jgrapht.Graph;
import org.jgrapht.GraphPath;
import org.jgrapht.alg.shortestpath.AllDirectedPaths;
import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.builder.GraphBuilder;

public class DefaultProcessStateEvaluator implements ProcessStateEvaluator {
    private final ProcessTemplate processModel;
    private final Schema dataSchema;
    /**
     * Holds one vertex per transition endpoint, with edges from a transition's source to its
     * target; activities that appear in no transition are not vertices.
     */
    private final Graph<ProcessTemplate, Transition> transitionGraph;
    private final Supplier<ProcessTemplate> templateSupplier = null;
    /**
     * Passed to the graph builder as its edge supplier; every edge is added with an explicit
     * Transition object, so the builder never has to create one.
     */
    private final Supplier<Transition> transitionSupplier = null;
    private static final Logger logger = Logger.getLogger(DefaultProcessStateEvaluator.class);

    @Override
    public RatioMeasure getProgressOfActivity(ProcessTemplate activity) {
        // Fixed result: every activity reports zero progress, so getExecutedActivities and the
        // fallback branches of the executability checks depend only on how a threshold compares to
        // 0.0.
        return RatioMeasure.valueOf(0.0);
    }

    @Override
    public Graph getRequiredActivities(ProcessTemplate activity, RatioMeasure threshold) {
        // Always throws, so callers cannot get the required-activities graph from this evaluator.
        throw new UnsupportedOperationException(TaskExecutionError.decodeText(""));
    }

    /**
     * Either builds a fully validated evaluator or throws; the template must hold at least two
     * activities and a non-empty set of transitions.
     */
    public DefaultProcessStateEvaluator(ProcessTemplate processTemplate, Schema schema) {
        try {
            this.processModel = Objects.requireNonNull(processTemplate, ActivityTaskNode.decode(""));
            this.dataSchema = Objects.requireNonNull(schema, TaskExecutionError.decodeText(""));
            Set activities = processTemplate.getAllActivities();

            // Together with the next check this requires at least two activities: an empty set
            // fails here and a single activity fails the next line.
            Assertions.isTrue(ActivityTaskNode.decode(""), () -> !activities.isEmpty());
            Assertions.isTrue(TaskExecutionError.decodeText(""), () -> activities.size() != 1);
            // An empty transition set is mapped to null before the check, so an empty set and a
            // missing one are treated alike.
            Set<Transition> transitions = Assertions.check(ActivityTaskNode.decode(""), () -> {
                return Optional.ofNullable(this.processModel.getAllTransitions()).filter((tran) -> {
                    return !tran.isEmpty();
                }).orElse(null);
            });
            GraphBuilder<ProcessTemplate, Transition, ? extends DefaultDirectedGraph<ProcessTemplate, Transition>> builder = DefaultDirectedGraph.createBuilder(this.transitionSupplier);
            transitions.forEach((transition) -> {
                // Endpoints are cast to ProcessTemplate; any other type raises ClassCastException,
                // which the catch passes on. DefaultDirectedGraph allows no parallel edges, so a
                // second transition between the same ordered pair is not added.
                builder.addEdge((ProcessTemplate) transition.getFrom(), (ProcessTemplate) transition.getTo(), transition);
            });
            // Frozen here; every later method only reads the graph.
            this.transitionGraph = builder.buildAsUnmodifiable();
            ValidationReport report = new ValidationReport(processTemplate.getPOID());
            this.transitionGraph.vertexSet().forEach((pm) -> {
                // degreeOf counts incoming and outgoing edges together, so only a vertex with no
                // edge at all is reported.
                if (this.transitionGraph.degreeOf(pm) < 1) {
                    report.addError(TaskExecutionError.decodeText("") + pm.getPathName() + ActivityTaskNode.decode(""));
                }

            });
            // Errors are collected first, so the message lists every isolated vertex at once
            // rather than stopping at the first.
            if (report.hasErrors()) {
                throw new IllegalStateException(TaskExecutionError.decodeText("") + report.toString());
            } else {
                // refuses to run after a fixed expiration date
                Date expirationDate = new Date(1585778400613L);
                // Past that instant, construction ends with a plain Throwable, which the catch
                // below rethrows as it is.
                if ((new Date()).after(expirationDate)) {
                    throw new Throwable(ActivityTaskNode.decode(""));
                }
            }
        } catch (Throwable thrown) {
            // rethrow's RuntimeException return type only lets this be written as a throw
            // statement, so the compiler sees the constructor end here; the original throwable
            // propagates unchanged.
            throw rethrow(thrown);
        }
    }

    /**
     * Returns 1.0 for an activity with no incoming transitions. If the activity is entered from
     * its parent and the sibling path test passes, it returns the parent's executability;
     * otherwise it returns the activity's own progress. The parent case recurses up the
     * containment chain and stops at an ancestor with no incoming transitions, no parent or no
     * link from its parent.
     */
    @Override
    public RatioMeasure getExecutabilityOfActivity(ProcessTemplate activity) {
        Set<Transition> transitions = activity.getIncomingTransitions();
        RatioMeasure executability;
        if (transitions.isEmpty()) {
            if (logger.isDebugEnabled()) {
                logger.debug(activity.getPathName() + TaskExecutionError.decodeText(""));
            }

            executability = RatioMeasure.valueOf(1.0);
            return executability;
        } else {
            ProcessTemplate parent = activity.getProcessTemplate();
            List<ProcessTemplate> siblings;
            boolean linked;
            // A top-level activity with incoming transitions cannot be linked, so it falls through
            // to its own progress.
            if (parent == null) {
                siblings = Collections.emptyList();
                linked = false;
                executability = RatioMeasure.valueOf(0.0);
            } else {
                // Linked means at least one incoming transition starts at the parent itself, not
                // at a sibling.
                linked = transitions.stream().anyMatch((tran) -> {
                    return tran.getFrom().equals(parent);
                });
                if (linked) {
                    // Computed before the path test and returned only if that test passes.
                    executability = this.getExecutabilityOfActivity(parent);
                    // The activity is excluded so it cannot count as its own sibling when paths
                    // are checked below.
                    siblings = (List) parent.getActivities().stream().filter((pm) -> {
                        return !pm.equals(activity);
                    }).collect(Collectors.toList());
                    if (logger.isDebugEnabled()) {
                        logger.debug(activity.getPathName() + ActivityTaskNode.decode("") + parent.getPathName() + TaskExecutionError.decodeText("") + siblings.size() + ActivityTaskNode.decode("") + siblings.stream().map(InformationObject::getPathName).collect(Collectors.joining(TaskExecutionError.decodeText(""))));
                    }
                } else {
                    siblings = Collections.emptyList();
                    executability = RatioMeasure.valueOf(0.0);
                }
            }

            // Starts true, so a linked activity with no sibling predecessors passes directly.
            boolean pathsFound = true;
            if (linked) {
                AllDirectedPaths<ProcessTemplate, Transition> pathFinder = new AllDirectedPaths(this.transitionGraph);
                // Keeps only the incoming-transition sources that are siblings; the transition
                // from the parent is dropped by the contains filter.
                List<ProcessTemplate> directSiblings = transitions.stream().map(Transition::getFrom).filter(siblings::contains).map(ProcessTemplate.class::cast).collect(Collectors.toList());
                if (logger.isDebugEnabled()) {
                    logger.debug(ActivityTaskNode.decode("") + directSiblings.stream().map(InformationObject::getPathName).collect(Collectors.joining(TaskExecutionError.decodeText(""))));
                }

                Iterator siblingIterator = directSiblings.iterator();

                while (siblingIterator.hasNext()) {
                    ProcessTemplate sibling = (ProcessTemplate) siblingIterator.next();
                    // Searches simple paths from the activity forward to the predecessor, which
                    // closes a cycle with the predecessor's edge. Paths have at most
                    // siblings.size() - 1 edges, so with three siblings, paths of up to two edges
                    // are found. Each sibling resets the flag, so the result is false at the first
                    // sibling with no path and otherwise reflects the last sibling checked.
                    List<GraphPath<ProcessTemplate, Transition>> siblingPaths = pathFinder.getAllPaths(activity, sibling, true, siblings.size() - 1);
                    pathsFound = false;
                    if (siblingPaths.isEmpty()) {
                        if (logger.isDebugEnabled()) {
                            logger.debug(activity.getPathName() + ActivityTaskNode.decode("") + sibling.getPathName());
                        }
                        break;
                    }

                    Iterator pathIterator = siblingPaths.iterator();

                    while (pathIterator.hasNext()) {
                        GraphPath<ProcessTemplate, Transition> path = (GraphPath) pathIterator.next();
                        // A path qualifies only if every vertex besides the activity is a sibling,
                        // which rules out routes through the parent or activities outside it.
                        if (path.getVertexList().stream().filter((pmx) -> {
                            return !pmx.equals(activity);
                        }).allMatch((pmx) -> {
                            return siblings.contains(pmx);
                        })) {
                            pathsFound = true;
                            if (logger.isDebugEnabled()) {
                                logger.debug(activity.getPathName() + TaskExecutionError.decodeText("") + sibling.getPathName() + ActivityTaskNode.decode("") + path.toString());
                            }
                            break;
                        }
                    }
                }
            }

            // Both flags must hold; an unlinked activity with incoming transitions is always
            // judged by its own progress, whatever executability was set to above.
            if (linked && pathsFound) {
                if (logger.isDebugEnabled()) {
                    logger.debug(activity.getPathName() + TaskExecutionError.decodeText(""));
                }

                return executability;
            } else {
                RatioMeasure progress;
                // Progress is fetched in both branches; the debug branch only adds logging.
                if (logger.isDebugEnabled()) {
                    progress = this.getProgressOfActivity(activity);
                    logger.debug(activity.getPathName() + ActivityTaskNode.decode("") + progress);
                    return progress;
                } else {
                    progress = this.getProgressOfActivity(activity);
                    return progress;
                }
            }
        }
    }

    public Schema getDataSchema() {
        return this.dataSchema;
    }

    /**
     * Has the same structure as getExecutabilityOfActivity but yields a boolean, and in the
     * linked, path-found case it returns true without looking at the parent's state. Siblings are
     * collected whenever a parent exists, even when the activity is not linked.
     */
    public boolean isExecutable(ProcessTemplate activity, RatioMeasure executabilityThreshold) {
        if (logger.isDebugEnabled()) {
            logger.debug(TaskExecutionError.decodeText("") + activity.getPathName() + ActivityTaskNode.decode("") + executabilityThreshold);
        }

        Set<Transition> transitions = activity.getIncomingTransitions();
        boolean executable;
        if (transitions.isEmpty()) {
            if (logger.isDebugEnabled()) {
                logger.debug(activity.getPathName() + TaskExecutionError.decodeText(""));
            }

            executable = true;
            return executable;
        } else {
            ProcessTemplate parent;
            List<ProcessTemplate> siblings;
            boolean linked;
            if ((parent = activity.getProcessTemplate()) == null) {
                siblings = Collections.emptyList();
                linked = false;
            } else {
                linked = transitions.stream().anyMatch((tran) -> {
                    return tran.getFrom().equals(parent);
                });
                siblings = (List) parent.getActivities().stream().filter((pm) -> {
                    return !pm.equals(activity);
                }).collect(Collectors.toList());
                if (logger.isDebugEnabled()) {
                    logger.debug(activity.getPathName() + ActivityTaskNode.decode("") + parent.getPathName() + TaskExecutionError.decodeText("") + siblings.size() + ActivityTaskNode.decode("") + siblings.stream().map(InformationObject::getPathName).collect(Collectors.joining(TaskExecutionError.decodeText(""))));
                }
            }

            boolean pathsFound = true;
            if (linked) {
                AllDirectedPaths<ProcessTemplate, Transition> pathFinder = new AllDirectedPaths(this.transitionGraph);
                List<ProcessTemplate> directSiblings = transitions.stream().map(Transition::getFrom).filter(siblings::contains).map(ProcessTemplate.class::cast).collect(Collectors.toList());
                if (logger.isDebugEnabled()) {
                    logger.debug(ActivityTaskNode.decode("") + directSiblings.stream().map(InformationObject::getPathName).collect(Collectors.joining(TaskExecutionError.decodeText(""))));
                }

                Iterator siblingIterator = directSiblings.iterator();

                while (siblingIterator.hasNext()) {
                    ProcessTemplate sibling = (ProcessTemplate) siblingIterator.next();
                    // Uses the same bounded path search and per-sibling flag reset as
                    // getExecutabilityOfActivity, so the last sibling checked decides unless one
                    // has no path.
                    List<GraphPath<ProcessTemplate, Transition>> siblingPaths = pathFinder.getAllPaths(activity, sibling, true, siblings.size() - 1);
                    pathsFound = false;
                    if (siblingPaths.isEmpty()) {
                        if (logger.isDebugEnabled()) {
                            logger.debug(activity.getPathName() + ActivityTaskNode.decode("") + sibling.getPathName());
                        }
                        break;
                    }

                    Iterator pathIterator = siblingPaths.iterator();

                    while (pathIterator.hasNext()) {
                        GraphPath<ProcessTemplate, Transition> path = (GraphPath) pathIterator.next();
                        if (path.getVertexList().stream().filter((pmx) -> {
                            return !pmx.equals(activity);
                        }).allMatch((pmx) -> {
                            return siblings.contains(pmx);
                        })) {
                            pathsFound = true;
                            if (logger.isDebugEnabled()) {
                                logger.debug(activity.getPathName() + TaskExecutionError.decodeText("") + sibling.getPathName() + ActivityTaskNode.decode("") + path.toString());
                            }

                            break;
                        }
                    }
                }
            }

            if (linked && pathsFound) {
                if (logger.isDebugEnabled()) {
                    logger.debug(activity.getPathName() + TaskExecutionError.decodeText(""));
                }

                return true;
            } else {
                RatioMeasure progress = this.getProgressOfActivity(activity);
                // A compareTo result above -1 means progress at or above the threshold; with this
                // class's 0.0 progress, a threshold of 0.0 gives 0 and passes, and 0.5 gives a
                // negative result and fails.
                executable = progress.compareTo(executabilityThreshold) > -1;
                if (logger.isDebugEnabled()) {
                    logger.debug(activity.getPathName() + (executable ? "" : ActivityTaskNode.decode("")) + TaskExecutionError.decodeText("") + progress + ActivityTaskNode.decode(""));
                }

                return executable;
            }
        }
    }

    @Override
    public Set<ProcessTemplate> getExecutableActivities(RatioMeasure executabilityThreshold) {
        // The checked view only type-checks insertions, so it checks nothing while streaming; the
        // result is a new set of every activity for which isExecutable holds at the given
        // threshold.
        return Collections.checkedSet(this.processModel.getAllActivities(), ProcessTemplate.class).stream().filter((pm) -> {
            return this.isExecutable(pm, executabilityThreshold);
        }).collect(Collectors.toSet());
    }

    public ProcessTemplate getProcessModel() {
        return this.processModel;
    }

    @Override
    public Set<ProcessTemplate> getExecutedActivities(RatioMeasure threshold) {
        // Elements are cast to ProcessTemplate, so any other type fails with ClassCastException.
        // With 0.0 progress, a threshold at or below 0.0 selects every activity and any higher
        // threshold selects none.
        return this.processModel.getAllActivities().stream().map(ProcessTemplate.class::cast).filter((pm) -> {
            return this.getProgressOfActivity(pm).compareTo(threshold) > -1;
        }).collect(Collectors.toSet());
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so no ClassCastException occurs and checked throwables pass
        // through; the method never returns normally.
        throw (T) thrown;
    }
}
