/*
 * Checks corpus statistics read from an in-memory Lucene index, and two query term removers. The
 * helpers build a RetrievalInput in which each query gets an issue with its ISSUE_ID, a creation
 * date derived from its id, the query text as summary, and an empty judgment.
 */
package edu.zalvador.cs.severe.ir4se.processor.controllers.termrem;

import static org.junit.Assert.assertEquals;

import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.RAMRetrievalIndexer;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.QueryTermProcessor.QueryModificationMethod;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.entity.RetrievalInput;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.remover.HistoryTermRemover;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.remover.POS1TermRemover;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.stats.IndexStats;
import edu.zalvador.cs.severe.ir4se.processor.entity.Query;
import edu.zalvador.cs.severe.ir4se.processor.entity.QueryInfo;
import edu.zalvador.cs.severe.ir4se.processor.entity.RelJudgment;
import edu.zalvador.cs.severe.ir4se.processor.entity.RetrievalDoc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.junit.Test;

public class TermRemovalRulesTest {

	@Test
	public void corpusStatisticsReadThePostingsOfTheTerm() throws Exception {
		List<RetrievalDoc> docs = Arrays.asList(new RetrievalDoc(0, "a.A", "render render page"),
				new RetrievalDoc(1, "a.B", "render window"), new RetrievalDoc(2, "a.C", "save disk"));
		IndexReader reader = DirectoryReader.open(new RAMRetrievalIndexer().buildIndex(docs, null));

		// "render": 2 of its 3 occurrences in one doc and 1 in another, over 3 docs.
		double expected = -(2 / 3.0 * Math.log(2 / 3.0) + 1 / 3.0 * Math.log(1 / 3.0)) / Math.log(3);
		assertEquals(expected, IndexStats.getEntropyCorpus(reader, "render", 3, 3), 1e-9);
		// "save" occurs in a single document, so its spread is zero.
		assertEquals(0.0, IndexStats.getEntropyCorpus(reader, "save", 1, 3), 0);
		// 3 occurrences of "render" over the 2 documents holding it give 1.5.
		assertEquals(1.5, IndexStats.getAvgTFCorpus(reader, "render")[0], 0);
		// 3 documents, 2 of them containing "render".
		double idf = Math.log(3 / 2.0);
		// This fits tf-idf values of ln(1+2)·idf and ln(1+1)·idf, whose sample variance is half
		// the squared difference.
		double variance = Math.pow((Math.log(3) - Math.log(2)) * idf, 2) / 2;
		assertEquals(variance, IndexStats.getVarianceTfIdf("render", reader), 1e-9);
	}

	private static RetrievalInput input(List<Query> queries, List<Query> queriesPos) {
		List<QueryInfo> infos = new ArrayList<>();
		Map<Query, RelJudgment> judgments = new HashMap<>();
		for (Query query : queries) {
			QueryInfo info = new QueryInfo((String) query.getInfoAttribute("ISSUE_ID"));
			// Creation times grow with the id, so issues are dated in query order.
			info.setCreated(new Date(query.getQueryId() * 1000L));
			info.setSummary(query.getTxt());
			infos.add(info);
			judgments.put(query, new RelJudgment());
		}
		return new RetrievalInput(Collections.emptyList(), "sysA", queries, null, judgments, infos,
				QueryModificationMethod.REMOVE_FREQUENT, queriesPos, queries);
	}

	private static Query query(int id, String text) {
		Query query = new Query(id, text);
		// Read back by input to name the issue.
		query.addInfoAttribute("ISSUE_ID", "P-" + id);
		return query;
	}

	@Test
	public void historyRemoverKeepsTheRareTerms() throws Exception {
		// With 0.5 over 3 issues, "render" (3 of 3) and "page" (2 of 3) are removed, which keeps
		// "cache" and "null" (1 of 3 each).
		List<Query> queries = Arrays.asList(query(1, "render page"), query(2, "render window"),
				query(3, "render cache null page"));
		// Of the issues up to query 3, its own included, "render" is in 3, "page" in 2, "cache" and
		// "null" in 1 (an issue without a description adds no "null").
		assertEquals("cache null", new HistoryTermRemover(0.5, input(queries, null), 0)
				.processQuery(queries.get(2)).getTxt());
	}

	@Test
	public void posFilterKeepsNounsVerbsAndAdjectives() throws Exception {
		List<Query> queries = Arrays.asList(query(1, "open 2 files quickly big"));
		// Tagged text is term:TAG; the CD and RB terms are dropped.
		List<Query> pos = Arrays.asList(query(1, "open:VB 2:CD files:NN quickly:RB big:JJ"));
		assertEquals("open files big", new POS1TermRemover(input(queries, pos)).processQuery(queries.get(0)).getTxt());
	}
}
