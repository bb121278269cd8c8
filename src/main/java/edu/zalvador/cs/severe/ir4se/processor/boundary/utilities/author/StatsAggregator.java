/*
 * Merges per-system CSV statistics into one file per statistic. For each statistic, it reads
 * <inFolder>/<sys>/<sys>-<stat>.csv for every listed system and prefixes each line with the quoted
 * system name and a semicolon. It then writes all collected lines to <inFolder>/aggreg-<stat>.csv.
 * A system whose file is missing is reported on stderr and skipped, so the aggregate file is still
 * written, possibly empty.
 */
package edu.zalvador.cs.severe.ir4se.processor.boundary.utilities.author;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class StatsAggregator {
	private static List<String> systems;
	private static List<String> stats;

	public static void main(String[] args) throws IOException {
		File inFolder = new File(args[0]);
		systems = Arrays.asList(args[1].split(","));
		stats = Arrays.asList(args[2].split(","));

		for (String stat : stats) {
			List<String> allLines = new ArrayList<>();
			for (String sys : systems) {
				String baseFolder = inFolder.getAbsolutePath() + File.separator + sys;
				List<String> lines = processSysStat(baseFolder, stat, sys);
				// A null result marks a missing file; skipping it keeps the lines already gathered
				// from the other systems.
				if (lines == null) continue;
				allLines.addAll(lines);
			}
			writeAllLines(inFolder, allLines, stat);
		}
	}

	private static void writeAllLines(File inFolder, List<String> allLines, String stat) throws IOException {
		File outFile = new File(inFolder + File.separator + "aggreg-" + stat + ".csv");
		FileUtils.writeLines(outFile, allLines);
		System.out.println("Data written in "+outFile);
	}

	private static List<String> processSysStat(String baseFolder, String stat, String sys) throws IOException {
		File file = new File(baseFolder + File.separator + sys + "-" + stat + ".csv");
		if (!file.exists()) {
			System.err.println("File does not exist " + file);
			return null;
		}
		List<String> lines = FileUtils.readLines(file);
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			// Example: for system foo, the line a;b becomes "foo";a;b.
			lines.set(i, "\""+sys + "\";" + line);
		}
		return lines;
	}

}
