// Stand-in for the SuperMap iServer common types (not served): the SQL part of a data query.
package com.supermap.services.components.commontypes;

public class QueryParameter {
	/** The where-clause, e.g. NAME like '%text%'. */
	public String attributeFilter;
	public String[] fields;
	public String orderBy;
	public String groupBy;
	public String name;
}
