/*
 * Writes per-query evaluation rows as semicolon-separated values under a fixed header, adding a
 * last column that is 1 when the query has stack-trace entries and 0 otherwise.
 */
package edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.cg;

import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.DefaultRetrievalWriter;
import edu.zalvador.cs.severe.ir4se.processor.entity.Query;
import edu.zalvador.cs.severe.ir4se.processor.entity.RetrievalStats;

import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AuthorCGWriter extends DefaultRetrievalWriter {
	
	/**
	 * Query stack traces, used only to fill the last column.
	 */
	private Map<Query, Set<String>> queryStack;
	
	public AuthorCGWriter(Map<Query, Set<String>> queryStack) {
		this.queryStack = queryStack;
	}

	@Override
	public void writeHeader(FileWriter writer, RetrievalStats stats) throws IOException {
		writer.write("query;rank;rec. rank;true positives;precision;false negatives;recall;f1 score;avg precision;stack traces?");
		writer.write("\n");
	}

	/**
	 * Expects at least eight values in stats, written in the header's column order.
	 */
	@Override
	public void writeQueryStats(FileWriter writer, Query query, List<Double> stats) throws IOException {
		StringBuffer quResult = new StringBuffer(query.getQueryId().toString());
		quResult.append(";" + stats.get(0));
		quResult.append(";" + stats.get(1));
		quResult.append(";" + stats.get(2));
		quResult.append(";" + stats.get(3));
		quResult.append(";" + stats.get(4));
		quResult.append(";" + stats.get(5));
		quResult.append(";" + stats.get(6));
		quResult.append(";" + stats.get(7));
		// A query missing from the map and one with an empty set both give 0.
		quResult.append(";" + ((queryStack.get(query) == null || queryStack.get(query).isEmpty())? "0" : "1"));
		writer.write(quResult.toString());
		writer.write("\n");
	}
	
	

}
