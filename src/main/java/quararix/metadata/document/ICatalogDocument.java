package quararix.metadata.document;

import java.util.List;

import quararix.index.IDocument;
import quararix.metadata.assist.CategoryResource;

/**
 * 资源树元素的索引文档，带有引用关系处理器给出的扩展资源
 */
public interface ICatalogDocument extends IDocument {
	/**
	 * 扩展的关联的资源List
	 */
	public List<CategoryResource> getExtResList();
}
