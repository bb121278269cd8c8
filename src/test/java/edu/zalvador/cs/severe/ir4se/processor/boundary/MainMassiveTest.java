/*
 * Runs MainMassive over a CG parameter file whose alpha and dt keys hold comma-separated lists. It
 * expects one run per combination and a summary CSV with one row each. createConfigFiles on a file
 * with no lists yields a single parameter file.
 */
package edu.zalvador.cs.severe.ir4se.processor.boundary;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainMassiveTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void sweepRunsEveryCombinationAndSummarizesThem() throws Exception {
		// Two alphas times two dts gives four runs.
		File params = MainTest.params(tmp, "cg/sysA.params", "alpha=0.2,0.5", "dt=1,2.5", "config_name=cg");
		MainMassive.execute(new String[] {params.getPath()}, new MassiveProcessor());

		List<String> summary = MainTest.output(params, "cg-sysA-cg-summary");
		assertEquals("Tool;System;% Top 1;% Top 5;% Top 10;MRR;MAP;Precision;Recall;F1;Alpha;Lambda;Amount of queries",
				summary.get(0));
		// dt 2.5 acts as 2 on the whole-number distances of the graph.
		assertEquals(Arrays.asList("0.2;1", "0.2;2", "0.5;1", "0.5;2"), summary.subList(1, 5).stream()
				.map(l -> l.split(";")[10] + ";" + l.split(";")[11]).collect(Collectors.toList()));
		// Per-run files are named after config_name with _alpha-value_dt-value, where dt keeps 2.5
		// as written. The file has two leading lines plus the two queries.
		assertEquals(4, MainTest.output(params, "cg-sysA-cg_alpha-0.5_dt-2.5-stats").size());
	}

	@Test
	public void aFileWithoutListsIsOneConfiguration() throws Exception {
		List<String> files = new MassiveProcessor().createConfigFiles(
				MainTest.params(tmp, "cg/sysA.params").getPath(), "DEFAULT");
		// With no lists, the name is the template's own configuration name.
		assertEquals(Arrays.asList("cg-sysA-a05-dt1.params"),
				files.stream().map(f -> new File(f).getName()).collect(Collectors.toList()));
	}
}
