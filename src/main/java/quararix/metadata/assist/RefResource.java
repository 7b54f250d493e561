/*
 * Holds one processor's findings for an element. Several findings for the same element can be
 * folded in with merge and then cleaned with eliminateDuplicates. The three lists start empty, so
 * merge can add to them without a null check of its own.
 */
package quararix.metadata.assist;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * 引用关系处理器对一个资源的分析结果：路径、内容、引用的资源id、影响的资源id和扩展资源
 */
public class RefResource {

	private String path;

	private String content;

	private List<String> refIdList = new ArrayList<String>();

	private List<String> affIdList = new ArrayList<String>();

	private List<CategoryResource> extResList = new ArrayList<CategoryResource>();

	/**
	 * Takes in the other result: its content is appended after this one's, and its lists are
	 * added to these. A null result changes nothing.
	 */
	public void merge(RefResource other) {
		if (other == null) {
			return;
		}
		// Empty current content is replaced rather than joined, so no leading space appears. For
		// example, "" merged with "by X" gives "by X", while "owner" merged with "by OWNER" gives
		// "owner by OWNER".
		if (content == null || content.length() == 0) {
			content = other.getContent();
		} else if (other.getContent() != null && other.getContent().length() > 0) {
			content = content + " " + other.getContent();
		}
		// Null lists on the other side are skipped. The other result's path is never taken, so
		// this one's path stands.
		if (other.getRefIdList() != null) {
			refIdList.addAll(other.getRefIdList());
		}
		if (other.getAffIdList() != null) {
			affIdList.addAll(other.getAffIdList());
		}
		if (other.getExtResList() != null) {
			extResList.addAll(other.getExtResList());
		}
	}

	/**
	 * Drops repeated ids, keeping the first occurrence of each.
	 */
	public void eliminateDuplicates() {
		// LinkedHashSet keeps the order of first insertion, so [T1, T2, T1] becomes [T1, T2].
		// Fresh ArrayLists replace the old ones. extResList is left as it is.
		refIdList = new ArrayList<String>(new LinkedHashSet<String>(refIdList));
		affIdList = new ArrayList<String>(new LinkedHashSet<String>(affIdList));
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

	public List<String> getRefIdList() {
		return refIdList;
	}

	public void setRefIdList(List<String> refIdList) {
		this.refIdList = refIdList;
	}

	public List<String> getAffIdList() {
		return affIdList;
	}

	public void setAffIdList(List<String> affIdList) {
		this.affIdList = affIdList;
	}

	public List<CategoryResource> getExtResList() {
		return extResList;
	}

	public void setExtResList(List<CategoryResource> extResList) {
		this.extResList = extResList;
	}
}
