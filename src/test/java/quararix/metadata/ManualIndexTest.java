/*
 * Checks manual index import from a spreadsheet upload and the calls that load and clear those
 * rows. upload builds a one-sheet HSSF workbook in memory and wraps it as a FileItem with the
 * given file name. The tests run in name order because test2 reads the rows that test1 imports.
 */
package quararix.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static quararix.metadata.TestHost.*;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ManualIndexTest {
	@BeforeClass
	public static void startHost() throws Exception {
		TestHost.start();
		login("ADMIN");
		resource("T1", "TABLE", null, "table", null, 1000);
		module.addDocument("T1");
		sql("insert into t_metadata(c_id, c_name, c_type, c_flag) values('KNOWN', 'old', 'METRIC', '0')");
	}

	/**
	 * Each row's cells are written as strings from column 0, so short rows simply have fewer
	 * cells.
	 */
	private static FileItem upload(String fileName, String[][] rows) throws Exception {
		HSSFWorkbook workbook = new HSSFWorkbook();
		HSSFSheet sheet = workbook.createSheet("index");
		for (int i = 0; i < rows.length; i++) {
			HSSFRow row = sheet.createRow(i);
			for (int j = 0; j < rows[i].length; j++) {
				// POI's createCell takes a short column index in this API, hence the cast.
				row.createCell((short) j).setCellValue(rows[i][j]);
			}
		}
		FileItem item = new DiskFileItemFactory().createItem("file", "application/vnd.ms-excel", false, fileName);
		OutputStream out = item.getOutputStream();
		workbook.write(out);
		out.close();
		return item;
	}

	@Test
	public void test1ImportReplacesIndexRows() throws Exception {
		String[][] rows = {
				{"id", "name", "alias", "desc", "type", "path", "content", "refid", "affid"},
				{"MAN1", "manual one", "", "first", "METRIC", "/m", "gamma", "T1, T2", "A1"},
				{"NONAME", "", "", "", "METRIC"},
				{"NOTYPE", "no type"},
				{"KNOWN", "new", "", "", "MEASURE", "", "gamma"},
				{"", "stop"},
				{"LATE", "late", "", "", "METRIC"}};
		// Neither the "other" type nor the .xlsx name may change t_metadata, which still holds
		// only KNOWN afterwards.
		framework.getCatalogTreeModule().importByType("other", new Object[] {upload("index.xls", rows)});
		framework.getCatalogTreeModule().importByType("replaceIndex", new Object[] {upload("index.xlsx", rows)});
		assertEquals(Arrays.asList("KNOWN"), column("select c_id from t_metadata"));

		// The expected result keeps MAN1 and the updated KNOWN, both with flag 1. NONAME, with an
		// empty name, and NOTYPE, with no type, are dropped, and LATE is never read because the
		// blank-id row before it ends the import.
		framework.getCatalogTreeModule().importByType("replaceIndex", new Object[] {upload("INDEX.XLS", rows)});
		assertEquals(Arrays.asList("KNOWN new MEASURE 1", "MAN1 manual one METRIC 1"),
				column("select c_id || ' ' || c_name || ' ' || c_type || ' ' || c_flag from t_metadata order by c_id"));
		assertEquals(Arrays.asList("T1", "T2"), doc("MAN1").getRefid());
		assertEquals("1", doc("KNOWN").getFlag());
		// Two manual documents contain "gamma", MAN1 and KNOWN, so presearch reports 2.
		assertEquals("2", module.presearch("gamma", null, null).get(0));
	}

	@Test
	public void test2LoadAndCleanManualIndex() throws Exception {
		// Row 0 is the header, so MAN1's cells come back at index 1 exactly as typed, including
		// "T1, T2".
		List<List<String>> rows = module.loadManualIndexData();
		assertEquals(Arrays.asList("MAN1", "manual one", "", "first", "METRIC", "/m", "gamma", "T1, T2", "A1"), rows.get(1));
		module.deleteDocument("MAN1");
		module.rebuildAllIndex();
		assertNotNull(doc("MAN1"));

		// Cleaning removes every manual row and document: the load returns null, and the tree
		// resource T1 is untouched.
		module.cleanManualIndex();
		assertNull(module.loadManualIndexData());
		assertNull(doc("MAN1"));
		assertNull(doc("KNOWN"));
		assertNotNull(doc("T1"));
	}
}
