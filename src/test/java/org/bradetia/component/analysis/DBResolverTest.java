/*
 * Tests which object store answers a DBResolver lookup. Each test makes two projects in a
 * temporary directory and stores analysis cases whose description is the RCID of the store that
 * holds them. It then builds resolvers from lambdas that list managers in search order. The
 * description of the object found shows which manager answered. A POID that carries an RCID goes
 * to that manager, one without an RCID is looked up along the path, and a POID found nowhere on
 * the path throws ObjectNotFoundException.
 */
package org.bradetia.component.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bradetia.binding.POID;
import org.bradetia.binding.erm.AnalysisCase;
import org.bradetia.binding.erm.ErmFactory;
import org.bradetia.directory.InformationServer;
import org.bradetia.directory.schema.Project;
import org.bradetia.jeb.ObjectNotFoundException;
import org.bradetia.objects.ObjectManager;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * How a DBResolver finds the object of a POID in the object stores of two projects.
 */
public class DBResolverTest
{
	/**
	 * Every case is stored with this version, so the POIDs built by hand in the tests name exactly
	 * the stored objects.
	 */
	private static final String VERSION = "20200101000000000";

	@TempDir
	Path dir;

	/** the managers of the two projects; their RCIDs (project names) are unique in this run */
	private ObjectManager first;
	private ObjectManager second;

	@BeforeEach
	public void makeProjects() throws Exception
	{
		// The project names become the RCIDs, and the suffix keeps a project of one test from
		// clashing with one of another test.
		String suffix = Long.toString(System.nanoTime());
		first = manager("first" + suffix);
		second = manager("second" + suffix);
	}

	private ObjectManager manager(String project) throws Exception
	{
		// The project folder has to exist before getProjectByName looks it up.
		Files.createDirectories(dir.resolve("projects").resolve(project));
		Project context = InformationServer.connect(dir.toUri(), "tester", null).getProjectByName(project);
		return ObjectManager.getInstance(context);
	}

	private static String rcid(ObjectManager om)
	{
		return om.getContext().getCommonName();
	}

	/** store an analysis case of that name, with the manager's RCID, described by the RCID */
	private static POID<AnalysisCase> store(ObjectManager om, String name)
	{
		AnalysisCase analysisCase = ErmFactory.newInformationObject(om.createObjectSet("t_"), AnalysisCase.class, rcid(om), name, VERSION);
		analysisCase.setDescription(rcid(om));
		om.makePersistent(analysisCase);
		// The case is committed before any resolver searches for it.
		om.currentTransaction().commit();
		return analysisCase.getPOID();
	}

	private static DBResolver path(ObjectManager... managers)
	{
		// The lambda supplies the managers in the order given, and findObject searches them in
		// that order.
		return () -> List.of(managers);
	}

	@Test
	public void aPoidWithAnRcidIsResolvedByTheManagerOfThatRcid()
	{
		POID<AnalysisCase> poid = store(first, "case");
		// Only second is on the path, yet the case is found, because its POID carries the RCID of
		// first.
		assertEquals(poid, path(second).findObject(poid).getPOID());
	}

	@Test
	public void aPoidWithoutRcidIsResolvedByTheFirstManagerOfThePathHoldingIt()
	{
		store(first, "both");
		store(second, "both");
		store(first, "firstOnly");
		DBResolver resolver = path(second, first);
		// Both managers hold "both", and second comes first on the path, so the description is
		// second's RCID.
		assertEquals(rcid(second), resolver.findObject(new POID<AnalysisCase>("", AnalysisCase.class, "both", VERSION)).getDescription());
		// Only first holds "firstOnly", so the search falls through to first.
		assertEquals(rcid(first), resolver.findObject(new POID<AnalysisCase>("", AnalysisCase.class, "firstOnly", VERSION)).getDescription());
	}

	@Test
	public void aPoidThatNoManagerOfThePathHoldsIsNotFound()
	{
		store(first, "case");
		POID<AnalysisCase> poid = new POID<>("", AnalysisCase.class, "case", VERSION);
		// The case exists only in first, which is not on the path, and the empty RCID gives no
		// other way to reach it.
		assertThrows(ObjectNotFoundException.class, () -> path(second).findObject(poid));
	}
}
