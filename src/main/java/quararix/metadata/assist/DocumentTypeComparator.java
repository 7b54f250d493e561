/*
 * Orders documents by type first, using plain String.compareTo, so "A" sorts before "B" and "B"
 * before "a". Documents of the same type are then ordered by the pinyin of their alias, or of
 * their name when the alias is null or empty.
 */
package quararix.metadata.assist;

import java.util.Comparator;

import quararix.index.IDocument;
import quararix.util.StringUtil;

/**
 * 按document的类型排序，类型相同时按别名（为空时用名称）的拼音排序
 */
public class DocumentTypeComparator implements Comparator<IDocument>{
	public int compare(IDocument doc1, IDocument doc2) {
		String type1 = doc1.getType();
		String type2 = doc2.getType();
		String alias1 = StringUtil.isNullOrEmpty(doc1.getAlias()) ? doc1.getName() : doc1.getAlias();
		String alias2 = StringUtil.isNullOrEmpty(doc2.getAlias()) ? doc2.getName() : doc2.getAlias();
		if (type1.equals(type2)) {
			return StringUtil.compareByPinyin(alias1, alias2);
		} else {
			return type1.compareTo(type2);
		}
	}
}
