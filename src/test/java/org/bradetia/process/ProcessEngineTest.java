/*
 * Runs PDSL scripts through the engine mains and through ProcessModel. Each main either reaches
 * its check or logs its bad input without throwing. Small inline scripts build a fork and a pair
 * of waits. The tests then read back the model's starters, finalizers and transitions. They also
 * read the process's inputs, which hold defaults and overrides, and its environment, which holds
 * the options and the wait settings.
 */
package org.bradetia.process;

import static org.bradetia.ExpiryCheck.assertEndsAtCheck;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.bradetia.binding.erm.Activity;
import org.bradetia.binding.erm.KeyValue;
import org.bradetia.binding.erm.Process;
import org.bradetia.binding.erm.ProcessTemplate;
import org.bradetia.binding.erm.Transition;
import org.bradetia.jeb.ObjectSetRegistry;
import org.junit.jupiter.api.Test;

/**
 * Runs PDSL processes as ProcessEngine.main does, and the rules of Pdsl and ProcessModel that the
 * engines rest on.
 */
class ProcessEngineTest
{
	private static Set<String> names(Set<Activity> activities)
	{
		// The names go into a set so the comparisons ignore order.
		return activities.stream().map(Activity::getCommonName).collect(Collectors.toCollection(TreeSet::new));
	}

	@Test
	void mainsEndAtCheckOrReportBadInput()
	{
		// Both mains stop at their check when given the example file.
		assertEndsAtCheck(() -> ProcessEngine.main(new String[] { "examples/Example.pdsl" }));
		assertEndsAtCheck(() -> ProcessRunner.main(new String[] { "examples/Example.pdsl" }));

		StringWriter out = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), out);
		Logger.getLogger(ProcessEngine.class).addAppender(appender);
		try
		{
			// Bad input is logged, not thrown, so each call returns and the test then reads the
			// log.
			ProcessEngine.main(new String[] { "no/such/file.pdsl" });
			assertTrue(out.toString().contains("could not load PDSL process definition"), out.toString());
			// pom.xml exists but is not a PDSL script, which gives a script error instead of a
			// load error.
			ProcessEngine.main(new String[] { "pom.xml" });
			assertTrue(out.toString().contains("script error loading PDSL process definition"), out.toString());
			ProcessEngine.main(new String[0]);
			assertTrue(out.toString().contains("usage: java [-cp ...] ProcessEngine"), out.toString());
		}
		finally
		{
			Logger.getLogger(ProcessEngine.class).removeAppender(appender);
		}
	}

	@Test
	void modelFindsGraphAndKeepsParameters() throws Exception
	{
		// Graph: a goes to b and, under a condition, to c, and b goes to d. So a is the only
		// activity with no incoming transition, and c and d are the ones with no outgoing
		// transition.
		String pdsl = "Pdsl.defineProcess(\"Fork\");\n"
			+ "Pdsl.defineParameter(\"in1\", \"a\");\n"
			+ "Pdsl.defineParameter(\"in2\", null);\n"
			+ "Pdsl.defineOption(\"verbose\", true);\n"
			+ "app = Pdsl.defineJavaApplication(EmptyWorkflowTask.class);\n"
			+ "for (n : new String[] { \"a\", \"b\", \"c\", \"d\" }) Pdsl.defineToolActivity(n, app);\n"
			+ "Pdsl.defineTransition(\"ab\", \"a\", \"b\");\n"
			+ "Pdsl.defineTransition(\"ac\", \"a\", \"c\", OptionTrue.class, \"flag\");\n"
			+ "Pdsl.defineTransition(\"bd\", \"b\", \"d\");\n"
			+ "Pdsl.endProcess();\n";
		ProcessModel pm = new ProcessModel(ObjectSetRegistry.getInstance("test"));
		ProcessTemplate template = pm.loadProcessTemplate(new ByteArrayInputStream(pdsl.getBytes(StandardCharsets.UTF_8)));
		// Only the two defineParameter calls count as inputs, and the option does not.
		assertEquals(2, template.getInputs().getParameters().size());
		// Renaming in2 to in1 defines one parameter twice, and the BeanShell interpreter reports
		// this as an EvalError.
		assertThrows(bsh.EvalError.class, () -> pm.loadProcessTemplate(new ByteArrayInputStream(
			(pdsl.replace("in2", "in1")).getBytes(StandardCharsets.UTF_8))), "duplicate parameter accepted");

		pm.loadProcessTemplate(new ByteArrayInputStream(pdsl.getBytes(StandardCharsets.UTF_8)));
		// The map gives in2 the value "b" in place of its null default, while in1 keeps its
		// default "a".
		Process process = pm.createProcess("fork-1", java.util.Map.of("in2", "b"), null);
		assertEquals(Set.of("a"), names(pm.getStarters()));
		assertEquals(Set.of("c", "d"), names(pm.getFinalizers()));
		Set<String> edges = new TreeSet<>();
		for (Transition t : pm.getTransitions())
		{
			// Both ends of each transition belong to the model.
			assertTrue(pm.contains((Activity) t.getFrom()) && pm.contains((Activity) t.getTo()));
			edges.add(t.getCommonName() + "=" + t.getFrom().getCommonName() + ">" + t.getTo().getCommonName()
				+ (t.getCondition() == null ? "" : ":" + t.getCondition()));
		}
		// A condition is rendered as "java:" followed by the task class name, a comma and its
		// argument.
		assertEquals(Set.of("ab=a>b", "ac=a>c:java:org.bradetia.process.tasks.OptionTrue,flag", "bd=b>d"), edges);
		Set<String> inputs = process.getInputs().getParameters().stream()
			.map(kv -> kv.getKey() + "=" + kv.getValue()).collect(Collectors.toSet());
		assertEquals(Set.of("in1=a", "in2=b"), inputs);
		// The option goes into the process parameters, not the inputs, and its value reads back as
		// "true".
		KeyValue option = process.getParameters().getParameters().get(0);
		assertEquals("verbose=true", option.getKey() + "=" + option.getValue());
		// The instance's plan is the process just created.
		assertSame(process, pm.createProcessInstance(null, null, null, null, null, null).getPlan());
	}

	@Test
	void waitActivitiesKeepTheirNamesAndSettings() throws Exception
	{
		String pdsl = "Pdsl.defineProcess(\"Waits\");\n"
			+ "Pdsl.defineWaitForFile(\"inbox\", \"data/in.csv\", 5000L, 250L);\n"
			+ "Pdsl.defineWaitForEvent(\"published\", \"designPublished\", 5000L, 1000L);\n"
			+ "Pdsl.defineTransition(\"received\", \"inbox\", \"published\");\n"
			+ "Pdsl.endProcess();\n";
		ProcessModel pm = new ProcessModel(ObjectSetRegistry.getInstance("test"));
		pm.loadProcessTemplate(new ByteArrayInputStream(pdsl.getBytes(StandardCharsets.UTF_8)));
		Process process = pm.createProcess("waits-1");
		// The "received" transition makes inbox the only starter and published the only finalizer.
		assertEquals(Set.of("inbox"), names(pm.getStarters()));
		assertEquals(Set.of("published"), names(pm.getFinalizers()));
		// the waiting tasks read their settings from the process environment
		Set<String> env = process.getParameters().getParameters().stream()
			.map(kv -> kv.getKey() + "=" + kv.getValue()).collect(Collectors.toSet());
		// The set holds a single interval, 250 from the file wait, while the event wait's 1000 is
		// not in it. Both waits use a timeout of 5000, so it appears once.
		assertEquals(Set.of("filename=data/in.csv", "timeout=5000", "interval=250", "eventCategory=designPublished"), env);
	}
}
