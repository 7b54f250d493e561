/*
 * Builds a tree, users, roles, groups and publish rows, runs a clean rebuild, and checks search
 * counts, permissions, reference lookups, related resources and filter types. Asking runs every
 * search from beforeRebuildAll to confirm each is refused while a rebuild is under way. Expected
 * lists are compared in order except in getFilterTypes, which goes through sets.
 */
package quararix.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static quararix.metadata.TestHost.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import quararix.QuararixException;
import quararix.catalogtree.ICatalogElement;
import quararix.index.IDocument;
import quararix.metadata.assist.CategoryResource;
import quararix.metadata.assist.RefResource;
import quararix.metadata.document.ManualDocument;

public class SearchTest {
	/**
	 * An empty list is passed where null would leave the types to the module. The tests expect
	 * different results, for example ROLE1's referrers gain G2.
	 */
	private static final List<String> NONE = Collections.emptyList();

	@BeforeClass
	public static void startHost() throws Exception {
		TestHost.start();
		user("U1");
		user("U2", "VIEWERS");
		sql("insert into t_role_func values('VIEWERS', 'MANAGE_TOOLKIT_VIEWOPERATIONLOG')");
		sql("insert into t_publish values('U1', 'F1')");
		resource("F1", "DEFAULT_TREENODE", null, "folder", null, 1000);
		resource("T1", "TABLE", "F1", "alpha", null, 1000);
		resource("T2", "TABLE", "F1", "alpha", "T1", 1000);
		resource("V1", "VIEW", "F1", "view", "T2", 1000);
		resource("AV", "VIEW", null, "view", "T1", 1000);
		resource("SR1", "SIMPLE_REPORT", null, "report", "T1", 1000);
		resource("T9", "TABLE", null, "alpha", null, 1000);
		resource("H1", "TABLE", null, "alpha", null, 1000);
		resource("W1", "TABLE", null, "alpha", null, 1000);
		// H1 and W1 hold the HIDDEN and IMPORTWAITING statuses, and checkPermission is expected to
		// deny both even to ADMIN.
		sql("update t_restree set c_status=? where c_resid=?", "HIDDEN", "H1");
		sql("update t_restree set c_status=? where c_resid=?", "IMPORTWAITING", "W1");
		resource("SELF_ADMIN", "SELF_TREENODE", null, "mine", null, 1000);
		resource("SELF_U1", "SELF_TREENODE", null, "theirs", null, 1000);
		resource("S1", "TABLE", "SELF_U1", "alpha", null, 1000);
		resource("FR1", "FREE_REPORT", null, "report", null, 1000);
		resource("FC1", "TABLE", "FR1", "in report", null, 1000);
		sql("insert into t_group values('G1', 'g1', 'G one', null, null)");
		sql("insert into t_group values('G2', 'g2', 'G two', null, 'G1')");
		sql("insert into t_group_role values('G1', 'ROLE1', 1)");
		sql("insert into t_user_role values('U1', 'ROLE1')");
		login("ADMIN");
		module.cleanAndRebuildAllIndex();
	}

	@Test
	public void presearchCountsWhatTheUserMayOpen() throws Exception {
		login("ADMIN");
		List<String> result = module.presearch("ALPHA", null, null);
		// Matching ignores case. ADMIN gets 3, which is T1, T2 and T9, since hidden, waiting and
		// other users' self-folder entries are not counted. The second entry only has to parse as
		// a non-negative long.
		assertEquals("3", result.get(0));
		assertTrue(Long.parseLong(result.get(1)) >= 0);
		assertEquals("0", module.presearch("alpha", Arrays.asList("VIEW"), null).get(0));
		login("U1");
		// U1 sees only T1 and T2, which sit under the folder F1 published to U1.
		assertEquals("2", module.presearch("alpha", null, null).get(0));
	}

	@Test
	public void keywordSearchNeedsTheSearchLicence() throws Exception {
		login("ADMIN");
		assertNull(module.searchByKeywords("alpha", null, null, 0, 10));
		assertNull(module.searchByKeywordsExactly("alpha", null, null, 0, 10, 1.0));
	}

	@Test
	public void checkPermissionAnswersEachDocument() throws Exception {
		List<IDocument> docs = Arrays.asList(doc("T1"), doc("T9"), doc("H1"), doc("W1"), doc("SELF_ADMIN"), doc("SELF_U1"), doc("S1"),
				new ManualDocument("FR2", "fr", null, null, "FREE_REPORT", null), doc("SR1"), action("DebugTools"), action("ClearCache"), action("QueryLog"), null);
		login("ADMIN");
		// The order is T1, T9, H1, W1, SELF_ADMIN, SELF_U1, S1, FR2, SR1, DebugTools, ClearCache,
		// QueryLog, null. The null entry gets false rather than an exception.
		assertEquals(Arrays.asList(true, true, false, false, true, false, false, false, false, true, false, false, false), module.checkPermission(docs));
		login("U1");
		assertEquals(Arrays.asList(true, false, false, false, false, false, false, false, false, false, false, false, false), module.checkPermission(docs));
		login("U2");
		// U2 is allowed only the QueryLog action, through the VIEWERS role's function.
		assertEquals(Arrays.asList(false, false, false, false, false, false, false, false, false, false, false, true, false), module.checkPermission(docs));
	}

	private static IDocument action(String cmd) {
		return new ManualDocument("ACTION_" + cmd, cmd, null, null, "ACTION", null);
	}

	@Test
	public void searchByReferencedGivesTheReferrers() throws Exception {
		assertEquals(Arrays.asList("SR1", "T2", "AV"), ids(module.searchByReferenced(res("T1", "TABLE"), null)));
		assertEquals(Arrays.asList("T2", "AV", "V1"), ids(module.searchByReferenced(res("T1", "TABLE"), Arrays.asList("TABLE", "VIEW"))));
		assertEquals(Arrays.asList("SR1", "T2", "AV", "V1"), ids(module.searchByReferencedRecursive(res("T1", "TABLE"), null, true)));

		assertEquals(Arrays.asList("G1", "U1"), ids(module.searchByReferenced(res("ROLE1", "ROLE"), null)));
		assertEquals(Arrays.asList("G1", "G2", "U1"), ids(module.searchByReferenced(res("ROLE1", "ROLE"), NONE)));
		assertEquals(Arrays.asList("U1"), ids(module.searchByReferencedRecursive(res("ROLE1", "ROLE"), Arrays.asList("USER"), true)));
		assertEquals(Arrays.asList("G2"), ids(module.searchByReferenced(res("G1", "GROUP"), null)));
		assertEquals(NONE, ids(module.searchByReferenced(res("U1", "USER"), null)));

		// There are 501 referrers, MANY1000 to MANY1500. The result keeps 500 in creation order,
		// so entry 499 is MANY1499, and it appends a "max_count_limited" marker instead of
		// MANY1500.
		for (int i = 0; i < 501; i++) {
			user("MANY" + (1000 + i), "ROLE2");
		}
		List<IDocument> many = module.searchByReferenced(res("ROLE2", "ROLE"), null);
		assertEquals(501, many.size());
		assertEquals("MANY1499", many.get(499).getId());
		assertEquals("max_count_limited", many.get(500).getId());
	}

	@Test
	public void searchReferringToGivesWhatItRefersTo() throws Exception {
		assertEquals(Arrays.asList("T2"), ids(module.searchReferringTo(res("V1", "VIEW"), null)));
		// With null only the direct T2 comes back. The empty list also gives T1, as the recursive
		// call does.
		assertEquals(Arrays.asList("T1", "T2"), ids(module.searchReferringTo(res("V1", "VIEW"), NONE)));
		assertEquals(Arrays.asList("T1", "T2"), ids(module.searchReferringToRecursive(res("V1", "VIEW"), null, true)));
	}

	@Test
	public void relatedGoesThroughFoldersAndDenyTypes() throws Exception {
		assertEquals(Arrays.asList("T1", "T2", "V1"), ids(module.getRelated(res("F1", "DEFAULT_TREENODE"), null)));
		assertEquals(Arrays.asList("FC1"), ids(module.getRelated(res("FR1", "FREE_REPORT"), null)));
		assertEquals(Arrays.asList("SR1", "T2", "AV"), ids(module.getRelated(res("T1", "TABLE"), null)));
		// With an empty type list, getAllRelated on F1 gathers the folder's children and what
		// refers to them, five ids in all.
		assertEquals(Arrays.asList("SR1", "T1", "T2", "AV", "V1"), ids(module.getAllRelated(res("F1", "DEFAULT_TREENODE"), NONE)));
		assertEquals(Arrays.asList("T1", "T2", "AV", "V1"), ids(module.getRelated(res("F1", "DEFAULT_TREENODE"), Arrays.asList("VIEW"))));
	}

	@Test
	public void filterTypesLeaveOutUnlicensedTypes() throws Exception {
		assertEquals(Arrays.asList(set("TABLE", "VIEW"), set()), sets(module.getFilterTypes(res("T1", "TABLE"))));
		assertEquals(Arrays.asList(set(), set("TABLE")), sets(module.getFilterTypes(res("V1", "VIEW"))));
		assertEquals(Arrays.asList(set("GROUP", "USER"), set()), sets(module.getFilterTypes(res("ROLE1", "ROLE"))));
	}

	/**
	 * Turns each list into a set so that element order within the two lists is not asserted.
	 */
	private static List<HashSet<String>> sets(List<List<String>> lists) {
		List<HashSet<String>> result = new ArrayList<HashSet<String>>();
		for (List<String> list : lists) {
			result.add(new HashSet<String>(list));
		}
		return result;
	}

	/**
	 * Asks every search while the rebuild's analysis runs.
	 */
	static class Asking implements IReference, IReference.RebuildAllIndexListener {
		final List<Object> answers = new ArrayList<Object>();

		public void beforeRebuildAll() {
			CategoryResource t1 = res("T1", "TABLE");
			// Each of the seven calls is caught on its own, so one refusal does not stop the rest
			// from being tried.
			for (int i = 0; i < 7; i++) {
				try {
					switch (i) {
					case 0: module.presearch("alpha", null, null); break;
					case 1: module.searchByReferenced(t1, null); break;
					case 2: module.searchByReferencedRecursive(t1, null, true); break;
					case 3: module.searchReferringTo(t1, null); break;
					case 4: module.searchReferringToRecursive(t1, null, true); break;
					case 5: module.getRelated(t1, null); break;
					default: module.getAllRelated(t1, null); break;
					}
					answers.add("answered");
				} catch (QuararixException e) {
					answers.add(e.getErrorCode());
				}
			}
		}

		public void afterRebuildAll() {
		}

		public boolean accept(String type) {
			return false;
		}

		public RefResource getResource(ICatalogElement element) {
			return null;
		}

		public void resetObjectCache() {
		}
	}

	@Test
	public void searchesRefuseWhileRebuilding() throws Exception {
		login("ADMIN");
		Asking asking = new Asking();
		module.registerReference(asking);
		module.rebuildAllIndex();
		module.unRegisterReference(asking);
		// All seven searches must be refused with INDEX_STATUS_REBUILDING.
		assertEquals(Collections.nCopies(7, MetadataErrorCode.INDEX_STATUS_REBUILDING), asking.answers);
	}
}
