/*
 * Stand-in for the host server that loads the metadata index module: the local index service. It keeps the documents in memory by id, applies each command at once and saves them to its folder after each one.
 */
package quararix.index;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class LocalIndexService implements IIndexService {
	private static final String INDEX_FILE = "index.ser";
	private TreeMap<String, IDocument> documents = new TreeMap<String, IDocument>();
	private String indexDirectory;
	private boolean reindexing = false;
	private int blockCount = 0;
	private int blockReceived = 0;
	private double progress = -1;

	public synchronized void addCommand(IIndexCommand cmd) {
		switch (cmd.getIndexCommandType()) {
		case REBUILD_INDEX:
			blockReceived++;
			progress = blockCount == 0 ? 0 : Math.min(100, blockReceived * 100.0 / blockCount);
			// the documents are added as by ADD_DOCUMENT
		case ADD_DOCUMENT:
			for (IDocument doc : cmd.getDocumentList()) {
				documents.put(doc.getId(), doc);
			}
			break;
		case DELETE_DOCUMENT:
			for (IDocument doc : cmd.getDocumentList()) {
				documents.remove(doc.getId());
			}
			break;
		case CLEAN_INDEX:
			documents.clear();
			break;
		case CLEAN_MANUAL_INDEX:
			for (Iterator<IDocument> it = documents.values().iterator(); it.hasNext();) {
				if ("1".equals(it.next().getFlag())) {
					it.remove();
				}
			}
			break;
		case REBUILD_INDEX_BEGIN:
			reindexing = true;
			blockCount = 0;
			blockReceived = 0;
			progress = 0;
			break;
		case REBUILD_INDEX_COUNT:
			blockCount = cmd.getIntValue();
			break;
		case REBUILD_INDEX_END:
			reindexing = false;
			progress = 100;
			break;
		}
		try {
			commit();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public synchronized void commit() throws IOException {
		if (indexDirectory == null) {
			return;
		}
		File dir = new File(indexDirectory);
		dir.mkdirs();
		File temp = new File(dir, INDEX_FILE + ".tmp");
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(temp));
		try {
			out.writeObject(documents);
		} finally {
			out.close();
		}
		Files.move(temp.toPath(), new File(dir, INDEX_FILE).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	public synchronized String getIndexDirectory() {
		return indexDirectory;
	}

	/**
	 * Takes the folder's saved documents, or none when nothing was saved there.
	 */
	@SuppressWarnings("unchecked")
	public synchronized void setIndexDirectory(String indexDir) throws IOException {
		File file = new File(indexDir, INDEX_FILE);
		TreeMap<String, IDocument> loaded = new TreeMap<String, IDocument>();
		if (file.isFile()) {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			try {
				loaded = (TreeMap<String, IDocument>) in.readObject();
			} catch (ClassNotFoundException e) {
				throw new IOException(e);
			} finally {
				in.close();
			}
		}
		documents = loaded;
		indexDirectory = indexDir;
	}

	public synchronized IndexStatus getIndexStatus() {
		if (reindexing) {
			return IndexStatus.REINDEXING;
		}
		return documents.isEmpty() ? IndexStatus.EMPTY : IndexStatus.AVAILABLE;
	}

	public synchronized double getRebuildIndexProgress() {
		return progress;
	}

	public synchronized IDocument searchDocumentById(String docId) {
		return documents.get(docId);
	}

	/**
	 * "refid" gives the documents referring to the value; another field the documents whose
	 * field equals it.
	 */
	public synchronized List<IDocument> searchByFieldValue(String fieldName, String fieldValue) {
		if ("refid".equals(fieldName)) {
			return referrersOf(fieldValue);
		}
		List<IDocument> result = new ArrayList<IDocument>();
		for (IDocument doc : documents.values()) {
			if (fieldValue.equals(field(doc, fieldName))) {
				result.add(doc);
			}
		}
		return result;
	}

	/**
	 * Every keyword occurs, ignoring case, in the id, name, alias, desc, content or path. Hits
	 * come in id order, each with its position as docOrder.
	 */
	public synchronized List<IDocument> searchByKeywords(String keywords, List<String> filters, String filterType, int start, int size) {
		List<IDocument> hits = new ArrayList<IDocument>();
		for (IDocument doc : documents.values()) {
			if (filters != null && !filters.contains(doc.getType())) {
				continue;
			}
			boolean all = true;
			for (String word : (keywords == null ? "" : keywords.trim().toLowerCase()).split("\\s+")) {
				boolean found = word.length() == 0;
				for (String name : new String[] {"id", "name", "alias", "desc", "content", "path"}) {
					String value = field(doc, name);
					found = found || (value != null && value.toLowerCase().contains(word));
				}
				all = all && found;
			}
			if (all) {
				hits.add(doc);
			}
		}
		List<IDocument> result = new ArrayList<IDocument>();
		for (int i = start; i < hits.size() && (long) i < (long) start + size; i++) {
			hits.get(i).setDocOrder(i);
			result.add(hits.get(i));
		}
		return result;
	}

	public synchronized List<IDocument> searchByReferenced(IDocument srcDoc, List<String> filters, boolean recursive) {
		return walk(srcDoc.getId(), filters, recursive, true);
	}

	public synchronized List<IDocument> searchReferringTo(IDocument srcDoc, List<String> filters, boolean recursive) {
		return walk(srcDoc.getId(), filters, recursive, false);
	}

	/**
	 * From the given id along refid, backwards to the referrers or forwards to the referenced,
	 * once or transitively; each document once, of the kept types.
	 */
	private List<IDocument> walk(String id, List<String> filters, boolean recursive, boolean referrers) {
		List<IDocument> result = new ArrayList<IDocument>();
		Set<String> seen = new HashSet<String>(Collections.singleton(id));
		LinkedList<String> queue = new LinkedList<String>(Collections.singleton(id));
		while (!queue.isEmpty()) {
			String current = queue.removeFirst();
			for (IDocument doc : referrers ? referrersOf(current) : referencesOf(current)) {
				if (seen.add(doc.getId())) {
					if (filters == null || filters.contains(doc.getType())) {
						result.add(doc);
					}
					if (recursive) {
						queue.add(doc.getId());
					}
				}
			}
		}
		return result;
	}

	private List<IDocument> referrersOf(String id) {
		List<IDocument> result = new ArrayList<IDocument>();
		for (IDocument doc : documents.values()) {
			if (doc.getRefid() != null && doc.getRefid().contains(id)) {
				result.add(doc);
			}
		}
		return result;
	}

	private List<IDocument> referencesOf(String id) {
		List<IDocument> result = new ArrayList<IDocument>();
		IDocument doc = documents.get(id);
		if (doc != null && doc.getRefid() != null) {
			for (String refId : doc.getRefid()) {
				if (documents.containsKey(refId)) {
					result.add(documents.get(refId));
				}
			}
		}
		return result;
	}

	private static String field(IDocument doc, String name) {
		if ("id".equals(name)) {
			return doc.getId();
		} else if ("name".equals(name)) {
			return doc.getName();
		} else if ("alias".equals(name)) {
			return doc.getAlias();
		} else if ("desc".equals(name)) {
			return doc.getDesc();
		} else if ("content".equals(name)) {
			return doc.getContent();
		} else if ("path".equals(name)) {
			return doc.getPath();
		}
		return "type".equals(name) ? doc.getType() : null;
	}
}
