/*
 * Builds a ShrinkageCalculation process from its PDSL template and checks the names
 * ProcessStateHelper gives to process events. The global category lists four lifecycle states. The
 * per-process category lists the process's transitions, each named source-to-target. ProcessNaming
 * must give the same category name, the same state list and the same name for each transition.
 */
package org.bradetia.process;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.bradetia.binding.erm.Process;
import org.bradetia.binding.erm.Transition;
import org.bradetia.jeb.ObjectSetRegistry;
import org.junit.jupiter.api.Test;

/**
 * The names and dates by which processes report their states.
 */
class ProcessStateHelperTest
{
	private static Process shrinkageCalculation() throws Exception
	{
		// The template has to be loaded into the model before createProcess can find
		// ShrinkageCalculation by name.
		ProcessModel pm = new ProcessModel(ObjectSetRegistry.getInstance("stateHelperTest"));
		pm.loadProcessTemplate(ProcessModel.class.getResourceAsStream("pdsl/ShrinkageCalculation.pdsl"));
		return pm.createProcess("ShrinkageCalculation");
	}

	@Test
	void categoriesAreNamedAfterTheStatesAndTransitions() throws Exception
	{
		Process process = shrinkageCalculation();
		assertEquals("TG$ProcessState", ProcessStateHelper.TG_PROCESS_STATE_CATEGORY);
		assertEquals("TG$ProcessState:ShrinkageCalculation", ProcessStateHelper.getEventCategoryName(process));
		String global = ProcessStateHelper.getTGProcessStateCategory().toString();
		assertEquals("TG$ProcessState", ProcessStateHelper.getTGProcessStateCategory().getName());
		// Only the text from the first '[' on is compared, so whatever toString writes before the
		// list is not checked.
		assertEquals("[started, paused, completed, failed]", global.substring(global.indexOf('[')));
		String perProcess = ProcessStateHelper.getProcessStateCategory(process).toString();
		assertEquals("[publishDesignData-to-updateAssemblyStructure, updateAssemblyStructure-to-calculateShrinkage, "
			+ "calculateShrinkage-to-updateDesignData]", perProcess.substring(perProcess.indexOf('[')));

		// ProcessNaming is the same helper under 002's names (its ':' prefix is an emptied literal)
		assertEquals(ProcessStateHelper.TG_PROCESS_STATE_CATEGORY, ProcessNaming.CATEGORY_NAME);
		assertEquals(ProcessStateHelper.getTGProcessStateCategory().getName(), ProcessNaming.createEventCategory().getName());
		assertEquals(global.substring(global.indexOf('[')), ProcessNaming.createEventCategory().toString()
			.substring(ProcessNaming.createEventCategory().toString().indexOf('[')));
		// Each transition of the created process is named the same way by both helpers.
		for (Transition t : process.getTransitions())
		{
			assertEquals(ProcessStateHelper.getEventStatusName(t), ProcessNaming.nameOfTransition(t));
		}
	}

}
