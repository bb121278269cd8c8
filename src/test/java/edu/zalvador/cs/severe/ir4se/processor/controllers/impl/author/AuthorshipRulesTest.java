/*
 * Checks authorship parsing and author-based boosting against the sysA fixture files. The first
 * test reads the authorship history and expects one entry per author, with each author's lines
 * merged into one map of class contributions. The second test reads the corpus and authorship and
 * clusters the documents. It then boosts three retrieved documents for a query whose authors come
 * as bob, then alice, and expects a new order, scores and ranks.
 */
package edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author;

import static org.junit.Assert.assertEquals;

import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.cg.cluster.AuthorClusterData;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.cg.cluster.AuthorClusterDataConnComp;
import edu.zalvador.cs.severe.ir4se.processor.entity.Query;
import edu.zalvador.cs.severe.ir4se.processor.entity.RetrievalDoc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class AuthorshipRulesTest {

	/**
	 * Shared prefix of every fixture path; each test appends a file name such as "Corpus.txt".
	 */
	private static final String SYSTEM = "src/test/resources/cg/sysA/sysA_";

	@Test
	public void parserMergesTheLinesOfAnAuthor() throws Exception {
		Map<ClassAuthor, ClassContribution> authorInfo =
				new AuthorshipParser().readAuthorship(SYSTEM + "Authorship_History.txt");
		// Comparing the keys as a list also checks their order, alice before bob.
		assertEquals(Arrays.asList(new ClassAuthor("alice"), new ClassAuthor("bob")),
				new ArrayList<>(authorInfo.keySet()));
		assertEquals("[org.a.A, org.a.B, org.a.D]",
				authorInfo.get(new ClassAuthor("alice")).getClsContrib().keySet().toString());
		// A delta of zero demands bob's share of org.a.D to be exactly 0.5.
		assertEquals(0.5, authorInfo.get(new ClassAuthor("bob")).getClsContrib().get("org.a.D").getPercMod(), 0);
	}

	@Test
	public void boostWeighsTheAuthorRankAndContribution() throws Exception {
		AuthorshipParser parser = new AuthorshipParser();
		List<RetrievalDoc> corpus = parser.readCorpus(SYSTEM + "Corpus.txt", SYSTEM + "Mapping.txt");
		Map<ClassAuthor, ClassContribution> authorInfo = parser.readAuthorship(SYSTEM + "Authorship_History.txt");
		AuthorClusterData clusterData = new AuthorClusterDataConnComp(corpus, authorInfo, null, false, null, true);
		// Clusters are built before the booster is created on this cluster data.
		clusterData.clusterDocs();
		List<RetrievalDoc> results = new ArrayList<>();
		// Only the document ids matter here; by the note below, ids 0, 2 and 3 are A, C and D,
		// starting in that order.
		for (int id : new int[] {0, 2, 3}) {
			results.add(new RetrievalDoc(id, null, null));
		}

		new AuthorBooster(clusterData).boostResults(results, 1f, authorInfo,
				Arrays.asList(new ClassAuthor("bob"), new ClassAuthor("alice")), new Query(1),
				true, true, true, true);

		// C: bob, first author, wrote all of it; D: half by bob plus half by alice, second;
		// A: alice, second.
		assertEquals(Arrays.asList(2, 3, 0), Arrays.asList(results.get(0).getDocId(), results.get(1).getDocId(),
				results.get(2).getDocId()));
		// The scores fit a weight of 1 for the first author and 0.5 for the second, times the
		// author's share: C = 1·1, D = 0.5·1 + 0.5·0.5 = 0.75, A = 1·0.5.
		assertEquals(Arrays.asList(1f, 0.75f, 0.5f), Arrays.asList(results.get(0).getDocScore(),
				results.get(1).getDocScore(), results.get(2).getDocScore()));
		// Ranks start at 1 after boosting.
		assertEquals(1, results.get(0).getDocRank());
	}
}
