/*
 * Imports metadata rows from the first sheet of an .xls workbook and turns them into stored
 * records plus manual index entries. importByType only acts on the "replaceIndex" type with a
 * FileItem as the first parameter. It then reads data rows with getRowData, saves or updates one
 * MetadataBO per usable row, and finally hands all usable rows to MetadataModule as manual index
 * data. accept always returns false and importResource does nothing.
 */
package quararix.metadata;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.apache.log4j.Logger;

import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.catalogtree.ImportResourceItem;
import quararix.catalogtree.Importer;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * 元数据导入类
 */
public class MetadataImporter extends Importer {
	private static final Logger log = Logger.getLogger(MetadataImporter.class);
	public MetadataImporter(ICatalogTreeModule catalogTreeModule) {
		super(catalogTreeModule);
	}

	public boolean accept(ImportResourceItem item) {
		return false;
	}


	public void importResource(ImportResourceItem item, ICatalogElement parent) {

	}

	public void importByType(String type, Object[] params) {
		if ("replaceIndex".equalsIgnoreCase(type) && params != null && params.length > 0 && params[0] instanceof FileItem)
		{
			FileItem file = (FileItem)params[0];	
			replaceIndex(file);
		}
	}
	private void replaceIndex(FileItem file ){
		// Only file names ending in .xls, in any letter case, are read; any other upload is
		// silently ignored.
		if ( file != null && file.getName().toLowerCase().endsWith(".xls"))
		{
			try {
				HSSFWorkbook hwb = new HSSFWorkbook(file.getInputStream());
				HSSFSheet hs = hwb.getSheetAt(0);
				//读取excel
				List<List<String>> allData = new ArrayList<List<String>>();
				// Row 0 is skipped as a header row; reading stops at the first missing row or at
				// the first row whose id cell (column 0) is blank.
				for(int i = 1 ; i < 65535 ; i ++)
				{
					HSSFRow row = hs.getRow(i);		
					List<String> rdata = getRowData(row);
					if ( rdata != null )
					{
						if ("".equals(rdata.get(0))){
							break;
						}else{
							// A row is kept only if its name (column 1) and type (column 4) are
							// filled; getRowData always returns nine cells, so the size check
							// always passes for rows that get here.
							if ( rdata.size() >= 9  && !"".equals(rdata.get(1)) && !"".equals(rdata.get(4)))
							{	
								allData.add(rdata);
								//保存至数据库表中
								MetadataBO metadataBO = new MetadataBO(rdata.get(0));
								// Flag "1" is written on both paths, so a new record and an
								// overwritten one end up with the same flag.
								if(metadataBO.getMetadata()==null){
									metadataBO = new MetadataBO(rdata.get(0),rdata.get(1),rdata.get(2),rdata.get(3),rdata.get(4),rdata.get(5),rdata.get(6),rdata.get(7),rdata.get(8),"1");
									metadataBO.save();
								}else{
									metadataBO.setName(rdata.get(1));
									metadataBO.setAlias(rdata.get(2));
									metadataBO.setDesc(rdata.get(3));
									metadataBO.setType(rdata.get(4));
									metadataBO.setPath(rdata.get(5));
									metadataBO.setContent(rdata.get(6));
									metadataBO.setRefid(rdata.get(7));
									metadataBO.setAffid(rdata.get(8));
									metadataBO.setFlag("1");
									metadataBO.update();
								}
							}							
						}
					}else{//该行不存在
						break;
					}
				}
				// The module gets the full list of accepted rows in one call, after every row has
				// been stored.
				if(allData.size()>0){
					MetadataModule.getInstance().addManualIndex(allData);
				}
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
		}
	}
	/**
	 * Reads columns 0 to 8 as trimmed text, putting "" in place of absent or blank cells so that
	 * column positions stay fixed; returns null for a missing row.
	 */
	private List<String> getRowData(HSSFRow row ){
		if ( row == null ) return null;
		List<String> result = new ArrayList<String>();
		for( int i = 0 ; i < 9 ; i++ )
		{
			HSSFCell cell = row.getCell((short)i);	
			if ( cell != null && !"".equals(cell.toString().trim()))
			{
				result.add(cell.toString().trim());
			}else{
				result.add("");
			}
		}
		return result;
	}
}
