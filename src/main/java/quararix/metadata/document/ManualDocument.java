/*
 * In-memory document for resources that have no tree element. It is filled in one of three ways:
 * with just an id, with the six descriptive fields, or with those plus content, flag and two
 * comma-separated id strings that are split into lists. Only docOrder can change after
 * construction.
 */
package quararix.metadata.document;

import java.util.ArrayList;
import java.util.List;

import quararix.index.IDocument;

/**
 * 该类描述手工加入的、或不在资源树中的资源（用户、组、索引版本等）的文档
 */
public class ManualDocument implements IDocument {

	private static final long serialVersionUID = 1L;

	private String id;

	private String name;

	private String alias;

	private String desc;

	private String type;

	private String path;

	private String content;

	private List<String> refid;

	private List<String> affid;

	/**
	 * Stays "0" for the two shorter constructors. The full constructor overwrites it with whatever
	 * it is given, null included.
	 */
	private String flag = "0";

	/**
	 * Stays -1 until setDocOrder is called.
	 */
	private int docOrder = -1;

	/**
	 * A document holding only the id, as a delete command needs.
	 */
	public ManualDocument(String id) {
		this.id = id;
	}

	public ManualDocument(String id, String name, String alias, String desc, String type, String path) {
		this.id = id;
		this.name = name;
		this.alias = alias;
		this.desc = desc;
		this.type = type;
		this.path = path;
	}

	/**
	 * refid and affid come as the text of t_metadata's columns, ids separated by commas.
	 */
	public ManualDocument(String id, String name, String alias, String desc, String type, String path, String content, String refid, String affid, String flag) {
		this(id, name, alias, desc, type, path);
		this.content = content;
		// Blank or null text gives null, not an empty list, so getRefid and getAffid can return
		// null.
		this.refid = splitIds(refid);
		this.affid = splitIds(affid);
		this.flag = flag;
	}

	/**
	 * "a, b,,c" gives [a, b, c]; null or blank text gives null.
	 */
	private static List<String> splitIds(String ids) {
		if (ids == null || ids.trim().length() == 0) {
			return null;
		}
		List<String> result = new ArrayList<String>();
		// String.split keeps inner empty pieces, so "a,,b" yields ["a", "", "b"]. The trim check
		// is what drops those gaps and pieces that are only spaces.
		for (String s : ids.split(",")) {
			if (s.trim().length() > 0) {
				result.add(s.trim());
			}
		}
		return result;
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

	public String getPath() {
		return path;
	}

	public String getContent() {
		return content;
	}

	public List<String> getRefid() {
		return refid;
	}

	public List<String> getAffid() {
		return affid;
	}

	public String getFlag() {
		return flag;
	}

	/**
	 * These documents carry no modification time, so this is always null.
	 */
	public String getLastModified() {
		return null;
	}

	public int getDocOrder() {
		return docOrder;
	}

	public void setDocOrder(int docOrder) {
		this.docOrder = docOrder;
	}
}
