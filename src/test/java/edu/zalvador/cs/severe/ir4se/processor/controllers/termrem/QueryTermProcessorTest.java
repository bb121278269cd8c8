package edu.zalvador.cs.severe.ir4se.processor.controllers.termrem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.zalvador.cs.severe.ir4se.processor.boundary.Main;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The processor reads query-processor-params.txt from, and writes its term files to, the working
 * directory, so each run is a process of its own.
 */
public class QueryTermProcessorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File data;
	private File work;
	private File out;

	@Before
	public void copyData() throws Exception {
		data = tmp.newFolder("sc");
		FileUtils.copyDirectory(new File("src/test/resources/sc"), data);
		work = tmp.newFolder("work");
		out = tmp.newFolder("out");
		new File(out, "sysA").mkdir();
	}

	private String run(String remover, String config, String... extra) throws Exception {
		FileUtils.write(new File(work, "query-processor-params.txt"), remover + "\n");
		File params = new File(work, config + ".params");
		FileUtils.write(params, FileUtils.readFileToString(new File("src/test/resources/termrem/qt.params"))
				+ "base_dir=" + data.getPath() + "\nout_dir=" + out.getPath() + "\nconfig_name=" + config + "\n"
				+ String.join("\n", extra) + "\n");
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), Main.class.getName(), params.getPath(), "QUERY_TERM")
				.directory(work).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		process.waitFor();
		return output;
	}

	private List<String> lines(File folder, String name) throws Exception {
		return FileUtils.readLines(new File(folder, name));
	}

	@Test
	public void noModSearchesEveryQueryAsItIs() throws Exception {
		run("no_mod", "all");
		List<String> stats = lines(new File(out, "sysA"), "qt-sysA-all-stats.csv");
		assertEquals("4;2.0;0.5;1.0;0.3333333333333333;0.0;1.0;0.5;0.5", stats.get(5));
		assertTrue(lines(new File(out, "sysA"), "qt-sysA-all-results.csv").contains("4;1;1;org.a.B;0.353189"));
		assertFalse(new File(work, "sys-stats.csv").exists());
	}

	@Test
	public void aQueryWithoutRelevantDocsIsLeftOutOfTheStats() throws Exception {
		File judgments = new File(data, "sysA/sysA_RelJudgments.txt");
		FileUtils.write(judgments, FileUtils.readFileToString(judgments).replace("org.a.D", "org.a.Gone"));
		run("no_mod", "all");
		List<String> stats = lines(new File(out, "sysA"), "qt-sysA-all-stats.csv");
		assertEquals("1,3,4", stats.subList(2, stats.size()).stream().map(l -> l.split(";")[0])
				.collect(Collectors.joining(",")));
	}

	@Test
	public void aQueryWhoseSearchFailsFindsNothing() throws Exception {
		// Under ALL_WORDS query 1, left without words, is searched as it is, and the parser fails.
		FileUtils.write(new File(work, "words-to-remove.txt"), "sysA,render,page,crash\n");
		run("specific_words", "spec");
		assertEquals("1;5.0;0.0;0.0;0.0;1.0;0.0;0.0;0.0", lines(new File(out, "sysA"), "qt-sysA-spec-stats.csv").get(2));
	}

	@Test
	public void removersRewriteTheQueries() throws Exception {
		for (String remover : new String[] {"query_history", "remove_pos1", "optimal_deter", "entropy"}) {
			run(remover, remover, "query_mod_method=REMOVE_FREQUENT", "perc_keywords=0.5");
		}
		// system;config;#queries;#modified;#empty. Two of the three issues before query 4 mention
		// "render", which is removed, so "frame page cache" finds B, C and D alike; query 1 has no
		// history and loses every term.
		assertEquals(Arrays.asList("sysA;query_history;4;1;1", "sysA;remove_pos1;4;1;0", "sysA;optimal_deter;4;2;0",
				"sysA;entropy;4;3;0"), lines(work, "sys-stats.csv"));
		assertTrue(lines(new File(out, "sysA"), "qt-sysA-query_history-results.csv").contains("4;3;3;org.a.D;0.16292316"));
	}

	@Test
	public void trainingRowsFeedTheClassifier() throws Exception {
		run("train-all-terms-2-classes", "train");
		assertEquals(lines(new File("src/test/resources/termrem"), "features-terms-removed.csv"),
				lines(work, "features-terms-removed.csv"));

		// Only query 4 is classified, on the rows of the queries before it; their tag MD is not
		// among the classifier's tags.
		FileUtils.write(new File(work, "features-terms-removed2.csv"), FileUtils.readFileToString(
				new File(work, "features-terms-removed.csv")).replaceAll(";(VB|NN|FW|RB);", ";MD;"));
		FileUtils.write(new File(data, "sysA/sysA_Queries_excluded.txt"), "1\n2\n3\n");
		// The reports say "caches", never the term "cache" of query 4.
		File info = new File(data, "sysA/sysA_Queries_info.csv");
		FileUtils.write(info, FileUtils.readFileToString(info).replace(" cache", " caches"));
		run("classify", "classify", "query_mod_method=REMOVE_FREQUENT", "perc_keywords=0.5");
		assertEquals(Arrays.asList("sysA;classify;1;1;0"), lines(work, "sys-stats.csv"));
	}

	@Test
	public void anUnknownRemoverIsRejected() throws Exception {
		assertTrue(run("bogus", "bogus").contains("java.lang.RuntimeException: Wrong param: bogus"));
	}
}
