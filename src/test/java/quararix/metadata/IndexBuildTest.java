/*
 * Builds a small resource tree, a macro module and a manual t_metadata row, then drives the index
 * through full, clean, by-type and incremental builds and through deletes. TypeReference is a test
 * processor: it records rebuild callbacks and progress text, adds extension resources, or refuses
 * elements. Handler supplies actions and deny types. The tests read results back through doc.
 */
package quararix.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static quararix.metadata.TestHost.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import quararix.QuararixException;
import quararix.catalogtree.ICatalogElement;
import quararix.index.IDocument;
import quararix.metadata.assist.CategoryResource;
import quararix.metadata.assist.RefResource;
import quararix.usermanager.UserManagerModule.UserManagerErrorCode;

/**
 * Name order matters because later tests depend on state left by earlier ones. test2 expects T1's
 * content as changed in test1, and test5 deletes CU1 and DI1 added in test3.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class IndexBuildTest {
	@BeforeClass
	public static void startHost() throws Exception {
		TestHost.start();
		user("U1");
		resource("F1", "DEFAULT_TREENODE", null, "folder", null, 1000);
		resource("T1", "TABLE", "F1", "table one", null, 1000);
		resource("T2", "TABLE", "F1", "table two", "T1", 1000);
		resource("FR1", "FREE_REPORT", "F1", "report", "T1", 1000);
		sql("insert into t_macro_module values('M1', 'macro one')");
		// Flag '1' is written here so that test1 can check the flag survives into the MAN1
		// document.
		sql("insert into t_metadata(c_id, c_name, c_type, c_refid, c_flag) values('MAN1', 'manual', 'METRIC', 'T1', '1')");
	}

	/**
	 * A reference processor for one type that gives extension resources, or refuses the element.
	 */
	static class TypeReference implements IReference, IReference.RebuildAllIndexListener {
		/**
		 * A null type accepts every element, and getResource then adds no content or ids of its
		 * own.
		 */
		final String type;
		final List<CategoryResource> extResList;
		/**
		 * Collects "before", the progress text read at each analysed element, and "after", in the
		 * order the module calls them.
		 */
		final List<String> progress = new ArrayList<String>();

		TypeReference(String type, CategoryResource... extResList) {
			this.type = type;
			this.extResList = Arrays.asList(extResList);
		}

		public boolean accept(String type) {
			return this.type == null || this.type.equals(type);
		}

		public RefResource getResource(ICatalogElement element) {
			// Throwing PROHIBIT_BUILD_INDEX here lets test6 check that LK1 stays out of the index
			// while this processor is registered.
			if ("LOCKED".equals(type)) {
				throw new QuararixException(MetadataErrorCode.PROHIBIT_BUILD_INDEX);
			}
			progress.add(MetadataModule.getInstance().getRebuildIndexProgress());
			RefResource resource = new RefResource();
			resource.setExtResList(new ArrayList<CategoryResource>(extResList));
			// The ids [T1, T1] are repeated on purpose. test4 expects the OWNER document's refid
			// to be just [T1] after the merge.
			if (type != null) {
				resource.setContent("by " + type);
				resource.setRefIdList(new ArrayList<String>(Arrays.asList("T1", "T1")));
			}
			return resource;
		}

		public void resetObjectCache() {
		}

		public void beforeRebuildAll() {
			progress.add("before");
		}

		public void afterRebuildAll() {
			progress.add("after");
		}
	}

	static class Handler implements IExtensionIndexHandler {
		final String funcId;

		Handler(String funcId) {
			this.funcId = funcId;
		}

		/**
		 * The tests expect ACTION_MyAction to be indexed with "Does mine" as its description, and
		 * no document for the four-entry Licensed row.
		 */
		public String[][] getActions() {
			return new String[][] {{"MyAction", "My action", "Does mine"}, {"Licensed", "Licensed", "Needs one", "Nothing"}};
		}

		public void processActionList(List<CategoryResource> actions) {
		}

		public List<String> getIndexDenyTypes() {
			return Collections.singletonList("SECRET");
		}

		/**
		 * Only MyAction maps to a function, so checkPermission in test6 depends on MY_FUNC for
		 * that action alone.
		 */
		public String getActionFuncId(String actionName) {
			return "MyAction".equals(actionName) ? funcId : null;
		}
	}

	@Test
	public void test1RebuildAllIndex() throws Exception {
		login("U1");
		// U1 lacks the needed function, so a full rebuild must be refused with
		// FUNCTION_NOT_ACCESSIBLE before ADMIN runs it.
		try {
			module.rebuildAllIndex();
			fail();
		} catch (QuararixException e) {
			assertEquals(UserManagerErrorCode.FUNCTION_NOT_ACCESSIBLE, e.getErrorCode());
		}
		login("ADMIN");
		// Before any rebuild the progress text is the empty string.
		assertEquals("", module.getRebuildIndexProgress());
		TypeReference listener = new TypeReference(null);
		module.registerReference(listener);
		module.rebuildAllIndex();
		module.unRegisterReference(listener);

		// The latch reaches zero once the rebuild has finished, so the assertions below see a
		// completed index.
		assertEquals(0, module.getReindexLatch().getCount());
		assertEquals("before", listener.progress.get(0));
		// Entry 0 is "before". The third entry, recorded during analysis, must carry the
		// initializing message.
		assertTrue(listener.progress.get(2).startsWith("<b>Initializingindexinformation...(<font color='red'>"));
		assertTrue(listener.progress.contains("after"));
		assertEquals("Rebuildtheindexsuccessfully", module.getRebuildIndexProgress());
		IDocument t2 = doc("T2");
		assertEquals("/F1 alias/T2 alias", t2.getPath());
		assertEquals("table two", t2.getContent());
		assertEquals(Arrays.asList("T1"), t2.getRefid());
		assertEquals("MACRO_MODULE", doc("M1").getType());
		assertEquals("1", doc("MAN1").getFlag());
		// The expected results are that the QueryLog action is indexed, the NEW_TASK action is
		// not, and FR1 (a FREE_REPORT) is left out.
		assertNotNull(doc("ACTION_QueryLog"));
		assertNull(doc("ACTION_NEW_TASK"));
		assertNull(doc("FR1"));
		// The document's index version catches up with the database version only after a delay, so
		// it is polled.
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return module.getDocIndexVersion() == module.getDBIndexVersion();
			}
		}));

		// the second run leaves out what is unchanged since the first
		resource("T1", "TABLE", "F1", "changed", null, 1000);
		// T1 is rewritten with the same last argument and keeps "table one". T2 gets a new one and
		// is reindexed as "changed".
		resource("T2", "TABLE", "F1", "changed", "T1", 2000);
		module.rebuildAllIndex();
		assertEquals("table one", doc("T1").getContent());
		assertEquals("changed", doc("T2").getContent());
	}

	@Test
	public void test2CleanAndRebuildAllIndex() throws Exception {
		login("ADMIN");
		resource("GONE", "TABLE", "F1", "gone", null, 1000);
		module.addDocument("GONE");
		// Deleting the tree row behind GONE does not remove it on a plain rebuild. Only
		// cleanAndRebuildAllIndex does.
		sql("delete from t_restree where c_resid='GONE'");
		module.rebuildAllIndex();
		assertNotNull(doc("GONE"));
		// the last element's allowed extension resource follows two denied ones
		resource("ZBOOK", "WORKBOOK", null, "workbook", null, 1000);
		TypeReference workbook = new TypeReference("WORKBOOK", res("SHEET_A", "FREE_REPORT"), res("SHEET_B", "METRIC_REPORT"), res("SHEET_C", "ATTACHMENT"));
		module.registerReference(workbook);
		module.cleanAndRebuildAllIndex();
		module.unRegisterReference(workbook);
		assertNull(doc("GONE"));
		assertNull(doc("SHEET_B"));
		assertNotNull(doc("SHEET_C"));
		// The clean rebuild picks up T1's "changed" text, which test1's second run skipped, and
		// keeps the manual MAN1 row.
		assertEquals("changed", doc("T1").getContent());
		assertNotNull(doc("MAN1"));
	}

	@Test
	public void test3RebuildIndexByElementTypes() throws Exception {
		resource("CU1", "CUBE", null, "old", null, 1000);
		resource("DI1", "DIM", null, "old", null, 1000);
		module.addDocuments(set("CU1", "DI1"));
		resource("CU1", "CUBE", null, "new", null, 1000);
		resource("DI1", "DIM", null, "new", null, 1000);
		// Only CUBE elements are rebuilt, so CU1 shows "new" while DI1 keeps "old".
		module.rebuildIndexByElementTypes(Arrays.asList("CUBE"));
		assertEquals("new", doc("CU1").getContent());
		assertEquals("old", doc("DI1").getContent());
	}

	@Test
	public void test4AddDocuments() throws Exception {
		resource("A1", "TABLE", "F1", "added", "T1,T2", 1000);
		// A_TASK_1 is expected to stay out of the index, as FR1 does.
		resource("A_TASK_1", "TABLE", null, "task", null, 1000);
		resource("OWNER", "OWNER", null, "owner", null, 1000);
		// Of the two extension resources, the test expects E1 (ATTACHMENT) to be indexed and E2
		// (FREE_REPORT) not.
		TypeReference owner = new TypeReference("OWNER", res("E1", "ATTACHMENT"), res("E2", "FREE_REPORT"));
		module.registerReference(owner);
		module.addDocuments(set("A1", "A_TASK_1", "FR1", "OWNER"));
		module.unRegisterReference(owner);
		assertEquals("/F1 alias/A1 alias", doc("A1").getPath());
		assertEquals(Arrays.asList("T1", "T2"), doc("A1").getRefid());
		assertNull(doc("A_TASK_1"));
		assertNull(doc("FR1"));
		// this processor's result is merged into the tree's, without repeated ids
		assertEquals("owner by OWNER", doc("OWNER").getContent());
		assertEquals(Arrays.asList("T1"), doc("OWNER").getRefid());
		assertEquals("ATTACHMENT", doc("E1").getType());
		assertNull(doc("E2"));

		resource("C1", "TABLE", null, "cached", null, 1000);
		// The calls nest. C1 stays unindexed after the inner endAddCache and appears only after
		// the outer one.
		module.beginAddCache();
		module.beginAddCache();
		module.addDocument("C1");
		module.endAddCache();
		assertNull(doc("C1"));
		module.endAddCache();
		assertNotNull(doc("C1"));
	}

	@Test
	public void test5DeleteDocuments() throws Exception {
		resource("D1", "TABLE", null, "only the report", null, 1000);
		resource("D2", "TABLE", null, "shared", null, 1000);
		resource("D3", "TABLE", null, "refers to D2", "D2", 1000);
		resource("MR1", "METRIC_REPORT", null, "report", "D1,D2", 1000);
		module.addDocuments(set("D1", "D2", "D3"));
		// MR1's refid comes from its tree row. On deleting MR1, the test expects D1, referenced
		// only by MR1, to go with it, and D2, which D3 also references, to stay.
		module.addCategoryResource(res("MR1", "METRIC_REPORT"));
		assertEquals(Arrays.asList("D1", "D2"), doc("MR1").getRefid());
		module.deleteDocumentWithType("MR1", "METRIC_REPORT");
		assertNull(doc("MR1"));
		assertNull(doc("D1"));
		assertNotNull(doc("D2"));

		module.deleteDocumentsWithType(Collections.singletonMap("D3", "TABLE"));
		assertNull(doc("D3"));
		// CU1 was added in test3, so this relies on the fixed method order.
		module.deleteDocuments(set("D2", "CU1"));
		assertNull(doc("D2"));
		assertNull(doc("CU1"));
		module.deleteDocument("DI1");
		assertNull(doc("DI1"));
	}

	@Test
	public void test6CategoryResourcesHandlersAndReferences() throws Exception {
		module.addCategoryResources(Arrays.asList(res("CR1", "CUSTOM"), res("ACTION_Foo", "ACTION")));
		assertEquals("CUSTOM", doc("CR1").getType());
		// An ACTION resource added directly gets no path.
		assertNull(doc("ACTION_Foo").getPath());

		Handler handler = new Handler("MY_FUNC");
		Handler other = new Handler(null);
		module.addExtensionIndexHandler(handler);
		module.addExtensionIndexHandler(other);
		resource("SEC1", "SECRET", null, "secret", null, 1000);
		// SEC1 is refused because SECRET is a deny type of the registered handlers.
		module.addDocument("SEC1");
		assertNull(doc("SEC1"));
		login("ADMIN");
		module.rebuildAllIndex();
		IDocument action = doc("ACTION_MyAction");
		assertEquals("Does mine", action.getDesc());
		assertNull(doc("ACTION_Licensed"));
		// an admin needs the handler's function to exist, another user to hold it
		assertEquals(Arrays.asList(false), module.checkPermission(Arrays.asList(action)));
		// Inserting MY_FUNC into t_funclist turns ADMIN's check to true. U1, who does not hold the
		// function, stays false.
		sql("insert into t_funclist(c_funcid, c_funcname) values('MY_FUNC', 'mine')");
		assertEquals(Arrays.asList(true), module.checkPermission(Arrays.asList(action)));
		login("U1");
		assertEquals(Arrays.asList(false), module.checkPermission(Arrays.asList(action)));
		module.removeExtensionIndexHandler(handler);
		module.removeExtensionIndexHandler(other);
		// With both handlers removed, the action no longer maps to a function and is allowed. The
		// clean rebuild then drops ACTION_MyAction.
		assertEquals(Arrays.asList(true), module.checkPermission(Arrays.asList(action)));
		login("ADMIN");
		module.cleanAndRebuildAllIndex();
		assertNull(doc("ACTION_MyAction"));

		// A deny type added at runtime also keeps CU2 from addDocument.
		module.addIndexDenyTypes("CUSTOM2");
		module.addCategoryResource(res("CR2", "CUSTOM2"));
		resource("CU2", "CUSTOM2", null, "denied", null, 1000);
		module.addDocument("CU2");
		assertNull(doc("CU2"));

		resource("LK1", "LOCKED", null, "locked", null, 1000);
		TypeReference locked = new TypeReference("LOCKED");
		module.registerReference(locked);
		module.addDocument("LK1");
		assertNull(doc("LK1"));
		module.unRegisterReference(locked);
		// After unregistering, the processor is gone from getReferences and LK1 can be indexed.
		assertFalse(module.getReferences().contains(locked));
		module.addDocument("LK1");
		assertNotNull(doc("LK1"));
	}
}
