/*
 * Carries one index command: its type plus at most one argument, which is an int, a string or a
 * list of documents. Each constructor sets the type and the one argument it takes, and the other
 * argument fields keep their Java defaults (0 or null). A reader must know from the command type
 * which getter holds the argument, because nothing in the object records which one was set.
 * Setters can change any field after construction.
 */
package quararix.metadata.document;

import java.util.List;

import quararix.index.IDocument;
import quararix.index.IIndexCommand;
import quararix.index.IndexCommandType;

/**
 * 索引命令实现类
 * 
 * 
 */
public class IndexCommand implements IIndexCommand
{
	private static final long serialVersionUID = 1L;

	/** 索引命令对象的类型 */
	private IndexCommandType indexCommandType;

	/** int类型参数 */
	private int intValue;

	/** string类型参数 */
	private String stringValue;

	/** 包含文档对象的list */
	private List<IDocument> documentList;

	/**
	 * 索引命令构造函数1
	 * 
	 * @param cmdType 需要执行的命令类型
	 */
	public IndexCommand(IndexCommandType cmdType)
	{
		this.indexCommandType = cmdType;
	}

	/**
	 * 索引命令构造函数2
	 * 
	 * @param cmdType 需要执行的命令类型
	 * @param value int类型的命令参数
	 */
	public IndexCommand(IndexCommandType cmdType, int value)
	{
		this.indexCommandType = cmdType;
		// stringValue and documentList stay null here.
		this.intValue = value;
	}

	/**
	 * 索引命令构造函数3
	 * 
	 * @param cmdType 需要执行的命令类型
	 * @param value 字符串类型的命令参数
	 */
	public IndexCommand(IndexCommandType cmdType, String value)
	{
		this.indexCommandType = cmdType;
		// intValue stays 0 here, so a zero from getIntValue does not show whether an int was
		// given.
		this.stringValue = value;
	}

	/**
	 * 索引命令构造函数4
	 * 
	 * @param cmdType 需要执行的命令类型
	 * @param documentList 包含文档对象的IDocument list
	 */
	public IndexCommand(IndexCommandType cmdType, List<IDocument> documentList)
	{
		this.indexCommandType = cmdType;
		this.documentList = documentList;
	}

	/**
	 * Returns the same field as getDocumentList.
	 */
	public List<IDocument> getDocumnetList()
	{
		return this.documentList;
	}

	public IndexCommandType getIndexCommandType()
	{
		return this.indexCommandType;
	}

	public int getIntValue()
	{
		return this.intValue;
	}

	public String getStringValue()
	{
		return this.stringValue;
	}

	public List<IDocument> getDocumentList() {
		return this.documentList;
	}

	public void setDocumentList(List<IDocument> documentList) {
		this.documentList = documentList;
	}

	public void setIntValue(int value) {
		this.intValue = value;
	}

	public void setStringValue(String value) {
		this.stringValue = value;
	}

	public void setIndexCommandType(IndexCommandType indexCommandType) {
		this.indexCommandType = indexCommandType;
	}

}
