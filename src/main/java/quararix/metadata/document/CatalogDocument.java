/*
 * Wraps one catalog element as a search-result document. The constructor copies the element's id,
 * name, alias, desc, type and extended value, and id, name, alias, desc and type have no setters,
 * so they are fixed from then on. The indexing fields (content, flag, path, the two id lists, the
 * order, the extra resources and lastModified) start at their defaults and are filled in through
 * setters. Every setter stores the given object as is, so a list passed in is shared with the
 * caller, and later changes to it show through the getters.
 */
package quararix.metadata.document;

import java.util.List;

import quararix.catalogtree.ICatalogElement;
import quararix.metadata.assist.CategoryResource;

/**
 * 该类描述搜索结果（目录）文档
 * 
 * 
 */
public class CatalogDocument implements ICatalogDocument
{

	private static final long serialVersionUID = 1L;

	/** 资源别名 */
	private String alias;

	/** 资源描述 */
	private String desc;

	/** 资源ID */
	private String id;

	/** 资源名称 */
	private String name;

	/** 类型 */
	private String type;
	
	private String content;
	
	/**
	 * Stays "0" until setFlag is called.
	 */
	private String flag = "0";
	
	private String path;
	
	/**
	 * Null until setRefid is called; getRefid can return null.
	 */
	private List<String> refid;
	
	private List<String> affid;
	
	/**
	 * -1 means no order has been set; setDocOrder replaces it.
	 */
	private int docOrder = -1;
	
	/** 扩展的关联的资源List */
	private List<CategoryResource> extResList;

	private String lastModified;
	
	private String extended;
	
	/**
	 * 搜索文档对象构造函数
	 * 
	 * @param element 目录元素
	 */
	public CatalogDocument(ICatalogElement element)
	{
		// The element must be non-null, or the first getter call throws NullPointerException.
		this.id = element.getId();
		this.name = element.getName();
		this.alias = element.getAlias();
		this.desc = element.getDesc();
		this.type = element.getType();
		// Only this field is copied from the element and also has a setter, so setExtended can
		// replace it later.
		this.extended = element.getExtended();
	}

	@Override
	public String getAlias()
	{
		return this.alias;
	}

	public String getDesc()
	{
		return this.desc;
	}

	@Override
	public String getId()
	{
		return this.id;
	}

	@Override
	public String getName()
	{
		return this.name;
	}

	@Override
	public String getType()
	{
		return type;
	}

	@Override
	public String getLastModified() {
		return lastModified;
	}

	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}

	public String getExtended() {
		return extended;
	}

	public void setExtended(String extended) {
		this.extended = extended;
	}

	public String getContent() {
		return content;
	}

	public String getFlag() {
		return flag;
	}

	public String getPath() {
		return path;
	}
	
	@Override
	public List<String> getRefid() {
		return refid;
	}
	
	public List<String> getAffid() {
		return affid;
	}
	
	@Override
	public int getDocOrder() {
		return docOrder;
	}
	
	@Override
	public List<CategoryResource> getExtResList() {
		return extResList;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public void setPath(String path) {
		this.path = path;
	}
	
	public void setRefid(List<String> refid) {
		this.refid = refid;
	}
	
	public void setAffid(List<String> affid) {
		this.affid = affid;
	}

	public void setDocOrder(int docOrder) {
		this.docOrder = docOrder;
	}
	
	public void setExtResList(List<CategoryResource> extResList) {
		this.extResList = extResList;
	}
}
