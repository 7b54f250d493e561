package quararix.metadata;

import quararix.catalogtree.ICatalogElement;
import quararix.metadata.assist.RefResource;

/**
 * 引用关系处理器：分析一种或多种资源类型的路径、内容和引用关系，供建立索引使用
 */
public interface IReference {
	/**
	 * Whether this processor analyses resources of the given type.
	 * 
	 * @param type resource type
	 */
	public boolean accept(String type);

	/**
	 * Analyses one element. A QuararixException with PROHIBIT_BUILD_INDEX keeps the element out of
	 * the index.
	 * 
	 * @param element catalog element
	 * @return path, content, referenced ids and extension resources of the element
	 */
	public RefResource getResource(ICatalogElement element);

	/**
	 * Drops cached objects so the next analysis reads current data.
	 */
	public void resetObjectCache();

	/**
	 * 重建全部索引的开始和结束事件
	 */
	public interface RebuildAllIndexListener {
		public void beforeRebuildAll();

		public void afterRebuildAll();
	}
}
