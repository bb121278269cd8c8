/*
 * Collects query ids in insertion order. add accepts duplicates, and contains scans the list
 * linearly, so lookups grow with its size.
 */
package edu.zalvador.cs.severe.ir4se.processor.boundary.utilities.termrem.splitter.entity;

import java.util.ArrayList;
import java.util.List;

public class FoldQueries {
	
	public List<Integer> queries = new ArrayList<Integer>();

	public void add(Integer queryId) 
	{
		queries.add(queryId);
	}

	public boolean contains(Integer queryId) 
	{
		return queries.contains(queryId);
	}
	
	@Override
	public String toString() {
		return "FoldQueries [queries=" + queries + "]";
	}

}
