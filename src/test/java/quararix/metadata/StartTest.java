/*
 * Checks what the metadata module does at start-up and while running, against one host started
 * once for the class. It covers the tables and admin functions the upgrade creates, the index
 * cache, the database and document index versions, the index status per folder, the disable-index
 * switch read from the config file, and a second start. All tests share TestHost's static module,
 * resource R1 and the index folders, so each test relies on the state the previous one left.
 */
package quararix.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static quararix.metadata.TestHost.*;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import quararix.framework.Framework;
import quararix.index.IndexCommandType;
import quararix.index.IndexStatus;
import quararix.metadata.cache.RemoteIndexNotifier;
import quararix.metadata.document.IndexCommand;

/**
 * Name order is required: test3 expects R1 to be found, which holds only because test2 indexed it
 * and switched back to the first folder.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
	@BeforeClass
	public static void startHost() throws Exception {
		TestHost.start();
		// Its description "first" is what test2 later reads back as the indexed document's
		// content.
		resource("R1", "TABLE", null, "first", null, 1000);
	}

	@Test
	public void test1StartUpgradesTablesAndFindsCache() throws Exception {
		// H2 keeps unquoted names in upper case, so the catalog filter compares against upper-case
		// names.
		assertEquals(Arrays.asList("C_AFFID"), column("select column_name from information_schema.columns where table_name='T_METADATA' and column_name='C_AFFID'"));
		assertEquals(Arrays.asList("MANAGE_METADATAANALYSIS_METADATASEARCH", "MANAGE_METADATAANALYSIS_REBUILDINDEX", "MANAGE_METADATAANALYSIS_REPLACEINDEX"),
				column("select f.c_funcid from t_funclist f, t_role_func r where f.c_funcid=r.c_funcid and r.c_roleid='ADMINS' and f.c_pfuncid='MANAGE_METADATAANALYSIS' order by f.c_funcid"));
		assertEquals(Arrays.asList("MANAGE"), column("select c_pfuncid from t_funclist where c_funcid='MANAGE_METADATAANALYSIS'"));
		assertNotNull(RemoteIndexNotifier.getIndexCache());
	}

	@Test
	public void test2IndexState() throws Exception {
		assertEquals(-1, module.getDocIndexVersion());
		assertEquals(1, module.getDBIndexVersion());
		// column() reads on its own connection from DbUtil, so the new version must be committed
		// before it can be seen there.
		module.setDBIndexVersion(5);
		module.getDaoModule().doCommit();
		assertEquals(Arrays.asList("5"), column("select c_value from t_systemconfig where c_key='INDEX_VERSION'"));
		module.setDocIndexVersion(7);
		assertEquals(7, module.getDocIndexVersion());

		String first = module.getIndexDirectory();
		framework.getIndexService().addCommand(new IndexCommand(IndexCommandType.CLEAN_INDEX));
		assertEquals(IndexStatus.EMPTY, module.getIndexStatus());
		module.addDocument("R1");
		assertEquals(IndexStatus.AVAILABLE, module.getIndexStatus());
		// every command raises the database version and the document version follows it
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Starting from database version 5 and document version 7, both must settle at 6,
				// so the document version is brought to the database one even when it is higher.
				return module.getDBIndexVersion() == 6 && module.getDocIndexVersion() == 6;
			}
		}));

		// Nothing was indexed in this new folder, so switching to it gives EMPTY, while switching
		// back must give R1 again: each folder keeps its own index.
		String second = new File(dir, "index2").getPath();
		module.setIndexDirectory(second);
		assertEquals(second, module.getIndexDirectory());
		assertEquals(IndexStatus.EMPTY, module.getIndexStatus());
		module.setIndexDirectory(first);
		assertEquals("first", doc("R1").getContent());
		module.commit();
		assertTrue(new File(first, "index.ser").isFile());
	}

	@Test
	public void test3DisableIndex() throws Exception {
		// TestHost.start points this property at config.properties in the temporary folder, which
		// does not exist until written here.
		File config = new File(System.getProperty("quararix.configFile"));
		write(config, "disableIndex=1\n");
		module.refreshDisableIndexFromConfigFile();
		assertTrue(module.isDisableIndex());
		resource("R2", "TABLE", null, "second", null, 1000);
		module.addDocument("R2");
		// While indexing is disabled, both the add and the delete are ignored: R2 stays absent and
		// R1 is still found.
		module.deleteDocument("R1");
		assertNull(doc("R2"));
		assertNotNull(doc("R1"));
		assertEquals("Indexdisabled", module.getRebuildIndexProgress());

		write(config, "disableIndex=0\n");
		module.refreshDisableIndexFromConfigFile();
		assertFalse(module.isDisableIndex());
		// Indexing can be disabled directly even when the file says 0.
		module.setDisableIndex(true);
		module.addDocument("R2");
		assertNull(doc("R2"));
		assertTrue(config.delete());
		module.refreshDisableIndexFromConfigFile();
		module.addDocument("R2");
		assertNotNull(doc("R2"));
	}

	@Test
	public void test4SecondStartRunsNoUpgrade() throws Exception {
		Framework.start();
		// Only one version row exists, and it still reads 0.0.6, so the second start on the
		// existing database ran no further upgrade.
		assertEquals(Arrays.asList("0.0.6"), column("select c_value from t_systemconfig where c_key like 'MODULE_VERSION%'"));
	}

	/**
	 * FileWriter without append replaces the whole file, so each call leaves only the given
	 * setting.
	 */
	private static void write(File file, String text) throws Exception {
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
	}
}
