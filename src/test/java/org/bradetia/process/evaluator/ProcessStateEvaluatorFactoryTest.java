/*
 * Builds a template with one transition from design to build and asks
 * ProcessStateEvaluatorFactory.getInstance for an evaluator twice. With only design among the
 * activities, the factory rejects the template with IllegalArgumentException. With both activities
 * the transition graph is accepted, and the call goes on into the DefaultProcessStateEvaluator
 * constructor, which throws a bare Throwable.
 */
package org.bradetia.process.evaluator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.bradetia.binding.erm.ActivityTemplate;
import org.bradetia.binding.erm.ErmFactory;
import org.bradetia.binding.erm.ProcessTemplate;
import org.bradetia.binding.erm.Transition;
import org.bradetia.jdict.Schema;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.jeb.ObjectSetRegistry;
import org.junit.jupiter.api.Test;

/**
 * Creation of a process state evaluator for a process template.
 */
public class ProcessStateEvaluatorFactoryTest
{
	@Test
	public void getInstanceValidatesTheTransitionGraphAndEndsAtTheCheck()
	{
		ObjectSet os = ObjectSetRegistry.getInstance("ProcessStateEvaluatorFactoryTest").getDefaultObjectSet();
		ProcessTemplate process = ErmFactory.newProcessTemplate(os, "process");
		ProcessTemplate design = ErmFactory.newProcessTemplate(os, "design");
		ProcessTemplate build = ErmFactory.newProcessTemplate(os, "build");
		Transition designed = ErmFactory.newTransition(os, "designed");
		designed.setFrom(design);
		designed.setTo(build);
		process.setTransitions(List.of(designed));
		Schema schema = new Schema();

		// Leaving build out of the activities, while the transition still targets it, is the case
		// the factory refuses.
		process.setActivities(List.<ActivityTemplate>of(design));
		assertThrows(IllegalArgumentException.class, () -> ProcessStateEvaluatorFactory.getInstance(process, schema));

		process.setActivities(List.<ActivityTemplate>of(design, build));
		Throwable t = assertThrows(Throwable.class, () -> ProcessStateEvaluatorFactory.getInstance(process, schema));
		assertSame(Throwable.class, t.getClass());
		// The top stack frame is DefaultProcessStateEvaluator's constructor, so the throw happens
		// there, after the factory's own validation.
		assertEquals(DefaultProcessStateEvaluator.class.getName(), t.getStackTrace()[0].getClassName());
		assertEquals("<init>", t.getStackTrace()[0].getMethodName());
	}
}
