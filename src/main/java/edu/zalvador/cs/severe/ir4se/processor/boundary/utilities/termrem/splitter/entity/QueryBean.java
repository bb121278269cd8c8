package edu.zalvador.cs.severe.ir4se.processor.boundary.utilities.termrem.splitter.entity;

import java.util.Comparator;
import java.util.Date;
import java.util.Objects;

/**
 * A query with its creation date. Two beans are equal when their ids are.
 */
public class QueryBean {

	/**
	 * Oldest first.
	 */
	public static Comparator<QueryBean> createdDateComparator = Comparator.comparing(b -> b.created);

	public Integer id;
	private Date created;

	public QueryBean(Integer id) {
		this.id = id;
	}

	public QueryBean(Integer id, String issueId, Date created) {
		this.id = id;
		this.created = created;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof QueryBean && Objects.equals(id, ((QueryBean) obj).id);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id);
	}
}
