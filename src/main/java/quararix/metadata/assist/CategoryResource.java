/*
 * Value object for a resource outside the tree. The constructor sets all five strings, and nothing
 * changes them afterwards. It is Serializable with a fixed version number.
 */
package quararix.metadata.assist;

import java.io.Serializable;

/**
 * 不在资源树中的资源（宏模块、操作、扩展资源等），只带有id、名称、别名、描述和类型
 */
public class CategoryResource implements Serializable {

	/**
	 * Fixed at 1, so instances serialized earlier still read back as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String id;

	private String name;

	private String alias;

	private String desc;

	private String type;

	public CategoryResource(String id, String name, String alias, String desc, String type) {
		this.id = id;
		this.name = name;
		this.alias = alias;
		this.desc = desc;
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}

	public String getDesc() {
		return desc;
	}

	public String getType() {
		return type;
	}
}
