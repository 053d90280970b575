/*
 * Groups one parsed feed answer: its brand, category and news lists plus the news count.
 */
package ua.com.tv24.news.util.xml.pojo;

import java.util.List;

public class Feed {
	/**
	 * The lists start null, not empty, and each setter keeps the given list itself, so callers
	 * share it.
	 */
	private List<Brand> brandsList;
	private List<Category> categoriesList;
	private List<NewsItem> newsList;
	/**
	 * Kept as text; nothing here parses it.
	 */
	private String newsCount;

	public List<Brand> getBrandsList() {
		return brandsList;
	}

	public void setBrandsList(List<Brand> brandsList) {
		this.brandsList = brandsList;
	}

	public List<Category> getCategoriesList() {
		return categoriesList;
	}

	public void setCategoriesList(List<Category> categoriesList) {
		this.categoriesList = categoriesList;
	}

	public List<NewsItem> getNewsList() {
		return newsList;
	}

	public void setNewsList(List<NewsItem> newsList) {
		this.newsList = newsList;
	}

	public String getNewsCount() {
		return newsCount;
	}

	public void setNewsCount(String newsCount) {
		this.newsCount = newsCount;
	}
}
