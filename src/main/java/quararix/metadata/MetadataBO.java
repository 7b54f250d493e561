/*
 * Wraps one Metadata record and its persistence. A business object is either built empty, loaded
 * by id through the DAO from MetadataDAOFactory, or filled from ten field values, and its
 * accessors read and write the wrapped record directly. Changes only reach storage when save()
 * inserts the record or update() writes it back, and the caller picks which one.
 */
package quararix.metadata;

import quararix.metadata.repository.Metadata;
import quararix.metadata.repository.MetadataDAOFactory;

public class MetadataBO {
	Metadata metadata;

	public MetadataBO() {
		this.metadata = new Metadata();
	}
	
	/**
	 * The wrapped record is whatever the DAO returns for this id; the importer treats a null
	 * result as "no such record" and switches to the ten-argument constructor.
	 */
	public MetadataBO(String id) {
		this.metadata = MetadataDAOFactory.getMetadataDAO().load(id);
	}
	
	public MetadataBO(String id, String name, String alias, String desc, String type, String path, String content, String refid, String affid, String flag) {
		this.metadata = new Metadata();
		this.metadata.setId(id);
		this.metadata.setName(name);
		this.metadata.setAlias(alias);
		this.metadata.setDesc(desc);
		this.metadata.setType(type);
		this.metadata.setPath(path);
		this.metadata.setContent(content);
		this.metadata.setRefid(refid);
		this.metadata.setAffid(affid);
		this.metadata.setFlag(flag);
	}
	
	public String getId() {
		return metadata.getId();
	}

	public void setId(String id) {
		metadata.setId(id);
	}
	
	public String getName() {
		return metadata.getName();
	}

	public void setName(String name) {
		metadata.setName(name);
	}
	
	/**
	 * Falls back to the name only when the alias is null; an empty alias string is returned as it
	 * is.
	 */
	public String getAlias() {
		if(this.metadata.getAlias()==null){
			return this.getName();
		}else{
			return metadata.getAlias();
		}
	}

	public void setAlias(String alias) {
		metadata.setAlias(alias);
	}
	
	public String getDesc() {
		return metadata.getDesc();
	}

	public void setDesc(String desc) {
		metadata.setDesc(desc);
	}
	
	public String getType() {
		return metadata.getType();
	}

	public void setType(String type) {
		metadata.setType(type);
	}
	
	public String getPath() {
		return metadata.getPath();
	}

	public void setPath(String path) {
		metadata.setPath(path);
	}
	
	public String getContent() {
		return metadata.getContent();
	}

	public void setContent(String content) {
		metadata.setContent(content);
	}
	
	public String getRefid() {
		return metadata.getRefid();
	}

	public void setRefid(String refid) {
		metadata.setRefid(refid);
	}
	
	public String getAffid() {
		return metadata.getAffid();
	}

	public void setAffid(String affid) {
		metadata.setAffid(affid);
	}
	
	public String getFlag() {
		return metadata.getFlag();
	}

	public void setFlag(String flag) {
		metadata.setFlag(flag);
	}
	
	public Metadata getMetadata() {
		return metadata;
	}

	public void setMetadata(Metadata metadata) {
		this.metadata = metadata;
	}
	
	/**
	 * Does nothing when the wrapped record is null, for example after loading an id the DAO did
	 * not find.
	 */
	public void save() {
		if(metadata != null) {
			MetadataDAOFactory.getMetadataDAO().save(metadata);
		}
	}
	
	public void update() {
		if(metadata != null) {
			MetadataDAOFactory.getMetadataDAO().update(metadata);
		}
	}
}
