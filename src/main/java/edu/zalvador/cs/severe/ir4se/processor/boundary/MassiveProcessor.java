package edu.zalvador.cs.severe.ir4se.processor.boundary;

import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.DefaultParamsParser;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.RetrievalStatsAccumulator;
import edu.zalvador.cs.severe.ir4se.processor.utils.ParameterUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a parameter sweep. Every value of the parameter file that holds a comma-separated list is
 * expanded, and one parameter file is written for each combination of values, each with its own
 * config name; all the runs then add their stats to one accumulator, which is summarized.
 */
public class MassiveProcessor {

	private static Logger LOGGER = LoggerFactory.getLogger(MassiveProcessor.class);

	private RetrievalStatsAccumulator statsAccumulator = new RetrievalStatsAccumulator();
	private Map<String, String> sweepParams;

	/**
	 * Each file is written beside the stats file of its run, with the same name and the extension
	 * ".params". Its config name is the sweep's, followed by "_key-value" for each list value, such
	 * as "cg_alpha-0.2_dt-1".
	 */
	public List<String> createConfigFiles(String paramFile, String processorName) throws Exception {
		sweepParams = new DefaultParamsParser().readParamFile(paramFile);
		List<Map<String, String>> combinations = new ArrayList<>();
		combinations.add(new LinkedHashMap<>(sweepParams));
		for (Map.Entry<String, String> param : sweepParams.entrySet()) {
			if (!param.getValue().contains(",")) {
				continue;
			}
			List<Map<String, String>> expanded = new ArrayList<>();
			for (Map<String, String> combination : combinations) {
				for (String value : param.getValue().split(",")) {
					Map<String, String> newCombination = new LinkedHashMap<>(combination);
					newCombination.put(param.getKey(), value.trim());
					String configName = ParameterUtils.getConfigName(combination);
					newCombination.put("config_name", (configName.isEmpty() ? "" : configName + "_")
							+ param.getKey() + "-" + value.trim());
					expanded.add(newCombination);
				}
			}
			combinations = expanded;
		}

		List<String> configFiles = new ArrayList<>();
		for (Map<String, String> combination : combinations) {
			String statsFile = ParameterUtils.getStatsFilePath(combination);
			String configFile = statsFile.substring(0, statsFile.length() - "-stats.csv".length()) + ".params";
			StringBuilder content = new StringBuilder();
			combination.forEach((key, value) -> content.append(key).append("=").append(value).append("\n"));
			FileUtils.write(new File(configFile), content.toString());
			configFiles.add(configFile);
		}
		LOGGER.info(configFiles.size() + " configurations written for " + processorName);
		return configFiles;
	}

	/**
	 * A configuration that fails is logged, and the next one runs.
	 */
	public void runConfigurations(List<String> configFiles, String processorName) {
		for (String configFile : configFiles) {
			try {
				Main.execute2(statsAccumulator, configFile, processorName);
			} catch (Exception e) {
				LOGGER.error("Configuration " + configFile + " failed: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Writes the stats of the configurations run to <out_prefix>-<system>[-<config_name>]-summary.csv
	 * beside their outputs, and prints them.
	 */
	public void summarize(List<String> configFiles) throws Exception {
		String summary = statsAccumulator.generateCSVString();
		String summaryFile = ParameterUtils.getResultsFilePath(sweepParams, "summary");
		FileUtils.write(new File(summaryFile), summary);
		LOGGER.info("Summary of " + configFiles.size() + " configurations written in " + summaryFile);
		System.out.println(summary);
	}
}
