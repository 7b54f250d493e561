/*
 * Mutable bean with a getter and a setter for each of ten columns of a manually imported index
 * row. refid and affid stay single strings here, the form that ManualDocument's full constructor
 * splits into lists.
 */
package quararix.metadata.repository;

/**
 * 手工导入的索引记录，对应表t_metadata
 */
public class Metadata {

	private String id;

	private String name;

	private String alias;

	private String desc;

	private String type;

	private String path;

	private String content;

	/**
	 * Ids joined by commas, possibly with spaces, for example "T1, T2". No splitting or checking
	 * happens in this class.
	 */
	private String refid;

	private String affid;

	private String flag;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getRefid() {
		return refid;
	}

	public void setRefid(String refid) {
		this.refid = refid;
	}

	public String getAffid() {
		return affid;
	}

	public void setAffid(String affid) {
		this.affid = affid;
	}

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}
}
