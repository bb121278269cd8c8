/*
 * Runs the authorship-based processors AUTHOR, AUTHOR_CG and AUTHOR_CG2, and the CG processor,
 * through Main.execute. MainTest's helpers copy a parameter template into the temporary folder and
 * read the CSV files written under out_dir/sysA. The data helper copies a resource data folder and
 * rewrites one file of sysA, so a test can change queries, stack traces or relevance judgments
 * without touching the resources. Later tests feed the processors' outputs to the author utilities
 * (ResultsAggregator, StatsAggregator, StatisticsRelJudgs) and run AppStats in its own JVM.
 */
package edu.zalvador.cs.severe.ir4se.processor.boundary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.zalvador.cs.severe.ir4se.processor.boundary.utilities.author.AppStats;
import edu.zalvador.cs.severe.ir4se.processor.boundary.utilities.author.ResultsAggregator;
import edu.zalvador.cs.severe.ir4se.processor.boundary.utilities.author.StatisticsRelJudgs;
import edu.zalvador.cs.severe.ir4se.processor.boundary.utilities.author.StatsAggregator;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.RetrievalStatsAccumulator;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.cg.AuthorCGRetrievalProcessor2;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.lucene.LuceneRetrievalSearcher;
import edu.zalvador.cs.severe.ir4se.processor.entity.Query;
import edu.zalvador.cs.severe.ir4se.processor.exception.CorpusException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AuthorJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The extra lines are appended after the template's lines, which is how these tests override
	 * template keys such as base_dir and model. The parameter file is returned so that callers can
	 * find the outputs through MainTest.out.
	 */
	private File run(String processor, String template, String... extra) throws Exception {
		File params = MainTest.params(tmp, template, extra);
		Main.execute(new String[] {params.getPath(), processor}, new RetrievalStatsAccumulator());
		return params;
	}

	/**
	 * A copy of a data folder of src/test/resources in which one file of sysA has a text replaced.
	 */
	private File data(String folder, String file, String from, String to) throws Exception {
		File data = tmp.newFolder(folder);
		FileUtils.copyDirectory(new File("src/test/resources/" + folder), data);
		// Files of sysA are named with a sysA_ prefix, e.g. sysA_Queries.txt.
		File changed = new File(data, "sysA/sysA_" + file);
		// String.replace changes every occurrence of from; if from is absent, the file is
		// rewritten unchanged.
		FileUtils.write(changed, FileUtils.readFileToString(changed).replace(from, to));
		return data;
	}

	@Test
	public void authorRunBoostsTheClassOfTheQueryAuthor() throws Exception {
		// Each pair holds a model's parameter lines and C's expected score on query 4. Lucene and
		// VSM give the same score here; BM25 gives its own.
		String[][] models = {{"model=LUCENE", "0.41351575"}, {"model=VSM", "0.41351575"},
				{"model=BM25\nk1=1.2\nb=0.75", "2.070407"}};
		// Query 3 shares no word with the corpus, and finds nothing.
		File data = data("cg", "Queries.txt", "xml reader", "zebra unknown");
		File params = null;
		for (String[] model : models) {
			// params keeps the last run's file, which is used after the loop to locate the index.
			params = run("AUTHOR", "author/author.params", model[0], "base_dir=" + data);
			// Query 4 matches B and C alike; bob, whose classes fit the query best, wrote C.
			assertTrue(model[0], MainTest.output(params, "author-sysA-hist-results").contains("4;1;2;org.a.C;" + model[1]));
			// Stats rows from index 2 are queries 1 to 4, so index 4 is query 3. The corpus has
			// four classes, A to D, so a query that retrieves nothing gets rank 4 + 1 = 5.0, and
			// its one relevant class counts as a false negative.
			assertEquals("3;5.0;0.0;0.0;0.0;1.0;0.0;0.0;0.0", MainTest.output(params, "author-sysA-hist-stats").get(4));
			// Query 4 has rank 1, one true positive and precision 1/3, recall 1, and F1 =
			// 2·(1/3)·1/(1/3 + 1) = 0.5.
			assertEquals("4;1.0;1.0;1.0;0.3333333333333333;0.0;1.0;0.5;1.0",
					MainTest.output(params, "author-sysA-hist-stats").get(5));
		}
		// A search of the index left by the runs, without any author boost, ranks B first for
		// query 4. This shows that C's first place above comes from the boost.
		LuceneRetrievalSearcher plain = new LuceneRetrievalSearcher(
				new File(MainTest.out(params), "index").getPath(), null);
		assertEquals("org.a.B", plain.searchQuery(new Query(4, "render frame page cache")).get(0).getDocName());
		plain.close();
	}

	@Test
	public void authorCgRunFlagsTheQueriesWithStackTraces() throws Exception {
		// The last column is the stack-trace flag: 1 for queries 1 and 2, 0 for queries 3 and 4.
		List<String> stats = MainTest.output(run("AUTHOR_CG", "author/authorcg.params"), "authorcg-sysA-hist-stats");
		assertTrue(stats.get(1).endsWith(";avg precision;stack traces?"));
		assertEquals(Arrays.asList("1", "1", "0", "0"), stats.subList(2, 6).stream()
				.map(l -> l.substring(l.lastIndexOf(';') + 1)).collect(Collectors.toList()));
	}

	@Test
	public void authorCg2RunsWithEitherClusteringOrWithoutAuthorship() throws Exception {
		// The clusters decide D's boost for query 4; without authorship B keeps its text score; the
		// call graph puts A, the stack-trace class of query 1, first, and query 4, without a
		// stack-trace block, finds nothing.
		File data = data("sc", "StackTraces.txt", "\n\n4\nsrc\n0\n", "\n");
		// Each variant adds parameter lines, paired with one expected results row of the form
		// query;rank;doc index;class;score. The clustering methods change only D's score. The last
		// variant switches to the CG model and points base_dir at the altered copy.
		String[][] variants = {{"doc_cluster_method=CONN_COMP", "4;3;3;org.a.D;0.17220876"},
				{"doc_cluster_method=TOPICS", "4;3;3;org.a.D;0.23253551"}, {"authorship=false", "1;1;1;org.a.B;0.4718187"},
				{"model=CG\nalpha=0.5\ndt=1\nsp=bfs\nbase_dir=" + data, "1;1;0;org.a.A;0.72838795"}};
		for (String[] variant : variants) {
			// The output names come from the template's prefix and config, so they are the same
			// for every variant.
			List<String> results = MainTest.output(run("AUTHOR_CG2", "author/authorcg2.params", variant[0]),
					"authorcg2-sysA-cc-results");
			assertTrue(variant[0], results.contains(variant[1]));
		}
	}

	@Test
	public void aQueryWithoutRelevantDocsIsLeftOutOfTheStats() throws Exception {
		// Query 2's only relevant class is not in the corpus; the query is still searched.
		String cg = "base_dir=" + data("cg", "RelJudgments.txt", "org.a.D", "org.a.Gone");
		String sc = "base_dir=" + data("sc", "RelJudgments.txt", "org.a.D", "org.a.Gone");
		// Each run lists a processor, a template, a base_dir line, an output prefix and the query
		// ids expected in its stats. CG keeps only query 1, the author processors keep 1, 3 and 4,
		// and query 2 is left out of every run.
		String[][] runs = {{"CG", "cg/sysA.params", cg, "cg-sysA-a05-dt1", "1"},
				{"AUTHOR", "author/author.params", cg, "author-sysA-hist", "1,3,4"},
				{"AUTHOR_CG", "author/authorcg.params", cg, "authorcg-sysA-hist", "1,3,4"},
				{"AUTHOR_CG2", "author/authorcg2.params", sc, "authorcg2-sysA-cc", "1,3,4"}};
		for (String[] r : runs) {
			File params = run(r[0], r[1], r[2]);
			List<String> stats = MainTest.output(params, r[3] + "-stats");
			// The first field of each per-query row is the query id.
			assertEquals(r[0], r[4], stats.subList(2, stats.size()).stream().map(l -> l.split(";")[0])
					.collect(Collectors.joining(",")));
			// Results rows begin with query id and rank, so "2;1;" means query 2 still has a
			// first-ranked result.
			assertTrue(r[0], MainTest.output(params, r[3] + "-results").stream().anyMatch(l -> l.startsWith("2;1;")));
		}
	}

	@Test
	public void clustersMustCoverTheCorpus() throws Exception {
		File params = MainTest.params(tmp, "author/authorcg2.params", "author_info=first");
		try {
			// The processor is called directly so that its CorpusException reaches this test.
			new AuthorCGRetrievalProcessor2().processSystem(params.getPath());
			// Reached only if no exception was thrown; an AssertionError is not a CorpusException,
			// so it passes through the catch.
			throw new AssertionError("org.a.D has no author");
		} catch (CorpusException e) {
			assertEquals("Some documents of the corpus do not have authorship information!", e.getMessage());
		}
	}

	@Test
	public void utilitiesReadTheProcessorsOutputs() throws Exception {
		File outDir = tmp.newFolder("runs");
		new File(outDir, "sysA").mkdir();
		// All three runs share one out_dir, with the sysA subfolder the processors write into, so
		// the utilities can read every run from a single folder.
		String out = "out_dir=" + outDir.getPath();
		File baseline = run("AUTHOR", "author/author.params", out, "out_prefix=lucene", "config_name=");
		run("AUTHOR_CG", "author/authorcg.params", out);
		run("AUTHOR", "author/author.params", out, "out_prefix=", "config_name=plain");

		File aggregated = tmp.newFolder("agg");
		// Config "none" has no stats file: its fields are NA.
		ResultsAggregator.main(new String[] {outDir.getPath(), aggregated.getPath(), "hist,none", "authorcg", "lucene", "sysA"});
		List<String> rows = FileUtils.readLines(new File(aggregated, "all-stats-lobs-tyrion.csv"));
		assertEquals("system;config;query;r_lucene;r_lobtyr_h;ap_lucene;ap_lobtyr_h;has_stack", rows.get(0));
		assertEquals("sysA;hist;1;1.0;2.0;1.0;0.5;1", rows.get(1));
		assertEquals("sysA;none;1;1.0;NA;1.0;NA;NA", rows.get(5));
		// Header plus 4 queries for each of the two configs hist and none gives 1 + 4·2 = 9 rows.
		// Row 1 compares query 1: rank 1.0 against 2.0 and average precision 1.0 against 0.5.
		assertEquals(9, rows.size());

		StatsAggregator.main(new String[] {outDir.getPath(), "sysA", "plain-stats"});
		List<String> stats = FileUtils.readLines(new File(outDir, "aggreg-plain-stats.csv"));
		// Read from the aggregated file of the plain run's stats, which the utility writes into
		// the runs folder.
		assertEquals("\"sysA\";1;1.0;1.0;1.0;0.5;0.0;1.0;0.6666666666666666;1.0", stats.get(2));

		File folder = tmp.newFolder("params");
		// Only the baseline's parameter file is in the folder, so one line is expected for sysA.
		FileUtils.copyFileToDirectory(baseline, folder);
		PrintStream stdout = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Captures what the utility prints; the finally block restores System.out even if it
		// throws.
		System.setOut(new PrintStream(buffer, true));
		try {
			StatisticsRelJudgs.main(new String[] {folder.getPath()});
		} finally {
			System.setOut(stdout);
		}
		assertEquals("sysA,1.0,1.0", buffer.toString().trim());
	}

	@Test
	public void appStatsWritesARowPerAuthorAndClass() throws Exception {
		File params = MainTest.params(tmp, "author/authorcg.params",
				"base_dir=" + new File("src/test/resources/cg").getAbsolutePath());
		File dir = tmp.newFolder("appstats");
		// The separate JVM works in dir, where AppStats writes output.txt.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), AppStats.class.getName(), params.getPath())
				.directory(dir).redirectErrorStream(true).start();
		String printed = new String(process.getInputStream().readAllBytes());
		assertEquals(printed, 0, process.waitFor());
		// A calls B, so alice's A and B share a cluster; her D stands alone.
		assertEquals(Arrays.asList("sysA;history;alice;org.a.A;3;1;1;alice-1", "sysA;history;alice;org.a.B;5;1;1;alice-1",
				"sysA;history;alice;org.a.D;1;0.5;0;alice-0", "sysA;history;bob;org.a.C;4;1;0;bob-0",
				"sysA;history;bob;org.a.D;1;0.5;0;bob-0"), FileUtils.readLines(new File(dir, "output.txt")));
	}
}
