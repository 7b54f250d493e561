package quararix.metadata;

import java.util.List;

import quararix.metadata.assist.CategoryResource;

/**
 * 提供扩展接口，用于进行非元数据索引的扩展，比如附件等内容的索引
 */
public interface IExtensionIndexHandler {
	/**
	 * 获取扩展模块的Action列表
	 * 
	 * @return 扩展模块的Action列表
	 */
	String[][] getActions();
	/**
	 * 处理扩展模块的Action列表
	 * 
	 * @param actions 扩展模块的Action列表
	 */
	void processActionList(List<CategoryResource> actions);
	/**
	 * 获取该扩展模块不需要进行索引类型
	 */
	List<String> getIndexDenyTypes();
	/**
	 * 根据用户定义的action提供方法Id，用于后续实现该Action的权限控制
	 * 
	 * @param actionName 用户定义的action
	 */
	String getActionFuncId(String actionName);
}
