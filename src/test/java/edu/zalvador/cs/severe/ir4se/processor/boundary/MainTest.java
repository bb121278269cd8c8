/*
 * Provides the helpers other boundary tests use to build parameter files and read outputs, and
 * checks a call-graph run of Main. params appends an out_dir pointing at a fresh folder with a
 * sysA subfolder. out reads back the last out_dir line, and output reads a named CSV from
 * out_dir/sysA.
 */
package edu.zalvador.cs.severe.ir4se.processor.boundary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.RetrievalStatsAccumulator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Copies a parameter file of src/test/resources, with the outputs sent to the temporary folder.
	 */
	static File params(TemporaryFolder tmp, String template, String... extra) throws Exception {
		// newFolder() with no name returns a distinct folder on every call, so several runs in one
		// test do not overwrite each other.
		File out = tmp.newFolder();
		new File(out, "sysA").mkdir();
		File params = tmp.newFile();
		FileUtils.write(params, FileUtils.readFileToString(new File("src/test/resources/" + template))
				+ "\nout_dir=" + out.getPath() + "\n" + String.join("\n", extra) + "\n");
		return params;
	}

	/**
	 * The folder out_dir/sysA of a parameter file made by params.
	 */
	static File out(File params) throws Exception {
		// reduce keeps the last matching line, and substring(8) drops the 8 characters of
		// "out_dir=". get() throws if no line matches.
		String outDir = FileUtils.readLines(params).stream().filter(l -> l.startsWith("out_dir=")).reduce((a, b) -> b)
				.get().substring(8);
		return new File(outDir, "sysA");
	}

	static List<String> output(File params, String name) throws Exception {
		return FileUtils.readLines(new File(out(params), name + ".csv"));
	}

	@Test
	public void callGraphRunRanksTheCalledClassAboveTheUnrelatedOne() throws Exception {
		File params = params(tmp, "cg/sysA.params");
		RetrievalStatsAccumulator accumulator = new RetrievalStatsAccumulator();
		Main.execute(new String[] {params.getPath(), "cg"}, accumulator);

		// Query 1: A is in the stack trace and calls B; C only shares a word with the query.
		assertEquals(Arrays.asList("sysA;1;org.a.B;2;3;4;0.48590934", "sysA;2;org.a.D;1;2;4;0.5326735"),
				output(params, "cg-sysA-a05-dt1-filt-results"));
		List<String> results = output(params, "cg-sysA-a05-dt1-results");
		// Results rows are query;rank;doc index;class;score. The next check confirms that the doc
		// index is the line number of the class in the mapping file.
		assertEquals(Arrays.asList("1;1;0;org.a.A;0.5", "1;2;1;org.a.B;0.48590934", "1;3;2;org.a.C;0.04322411"),
				results.subList(0, 3));
		List<String> names = FileUtils.readLines(new File("src/test/resources/cg/sysA/sysA_Mapping.txt"));
		results.forEach(r -> assertEquals(r, names.get(Integer.parseInt(r.split(";")[2])), r.split(";")[3]));
		List<String> stats = output(params, "cg-sysA-a05-dt1-stats");
		assertEquals(4, stats.size());
		// Query 1: the relevant class B is at rank 2, so reciprocal rank is 0.5, precision 1/3,
		// recall 1, F1 = 2·(1/3)/(4/3) = 0.5, and average precision 1/2.
		assertEquals("1;2.0;0.5;1.0;0.3333333333333333;0.0;1.0;0.5;0.5", stats.get(2));
		assertEquals("2;1.0;1.0;1.0;0.5;0.0;1.0;0.6666666666666666;1.0", stats.get(3));
		// Averages over the two queries: top 1 is 0.5 since only query 2 ranks first, MRR = (0.5 +
		// 1)/2 = 0.75, and precision = (1/3 + 1/2)/2 ≈ 0.4167. These are followed by alpha 0.5, dt
		// 1 and 2 queries.
		assertEquals("Lobster;sysA;0.5;1.0;1.0;0.75;0.75;0.41666666666666663;1.0;0.5833333333333333;0.5;1;2",
				accumulator.generateCSVString().split("\n")[1]);
	}

	@Test
	public void badArgumentsArePrinted() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setErr(new PrintStream(buffer, true));
		try {
			// Each failure is printed to stderr and main returns without throwing, so all three
			// calls run.
			Main.main(new String[] {"a", "b", "c"});
			Main.main(new String[] {params(tmp, "cg/sysA.params").getPath(), "NO_SUCH"});
			Main.main(new String[] {params(tmp, "author/author.params", "model=LSI").getPath(), "AUTHOR"});
		} finally {
			System.setErr(err);
		}
		String printed = buffer.toString();
		assertTrue(printed, printed.contains("ArgsException: The arguments of the program are wrong"));
		assertTrue(printed, printed.contains("ParameterException: Unknown retrieval processor: NO_SUCH"));
		assertTrue(printed, printed.contains("ParameterException: Unknown retrieval model: LSI"));
	}
}
