/*
 * Plain holder for a help-article folder's id, name, description, icon URL and article count, with
 * accessors and no logic.
 */
package com.ralrolor.mobihelp.model;

public class Folder {
	private String id;
	private String name;
	private String description;
	private String iconUrl;
	/**
	 * Stays 0 until setArticleCount is called.
	 */
	private int articleCount = 0;
	
	public String getId() {
		return id;
	}
	public void setArticleCount(int articleCount){
		this.articleCount = articleCount;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getDescription() {
		return description;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getIconUrl() {
		return iconUrl;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public int getArticleCount() {
		return articleCount;
	}
	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}
}
