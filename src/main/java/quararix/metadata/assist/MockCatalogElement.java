/*
 * Presents a CategoryResource, or five raw values, as an ICatalogElement. Only id, name, alias,
 * desc and type hold data. The other members return fixed answers: order -1, no children, not
 * hidden, not shown on PC, pad or phone, null images and null extended data. setExtended discards
 * its argument.
 */
package quararix.metadata.assist;

import quararix.catalogtree.ICatalogElement;

public class MockCatalogElement implements ICatalogElement{

	String id;
	String name;
	String alias;
	String desc;
	String type;
	
	/**
	 * Copies the five fields from the resource at construction time, so later changes to the
	 * resource are not seen here.
	 */
	public MockCatalogElement(CategoryResource res) {
		this(res.getId(),res.getName(),res.getAlias(),res.getDesc(),res.getType());
	}
	
	public MockCatalogElement(String id,String name,String alias,String desc,String type) {
		super();
		this.id = id;
		this.name = name;
		this.alias = alias;
		this.desc = desc;
		this.type = type;
	}

	public String getAlias() {
		return alias;
	}

	public String getDesc() {
		return desc;
	}

	public String getExtended() {
		return null;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getOrder() {
		return -1;
	}

	public String getType() {
		return type;
	}

	public boolean isHasChild() {
		return false;
	}

	public boolean isHiddenInBrowse() {
		return false;
	}

	public String getCustomImage() {
		return null;
	}

	public String getCustomMobileImage() {
		return null;
	}

	public void setExtended(String extended) {
		
	}

	public boolean isDetectChild() {
		return false;
	}

	public boolean isShowOnPC() {
		return false;
	}

	public boolean isShowOnPad() {
		return false;
	}

	public boolean isShowOnPhone() {
		return false;
	}

	public String getMobileImageId() {
		return null;
	}

}
