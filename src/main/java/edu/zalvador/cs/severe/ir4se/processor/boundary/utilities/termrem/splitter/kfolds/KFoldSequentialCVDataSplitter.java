/*
 * Builds forward-chaining folds over queries ordered by creation date, so each training set holds
 * only queries older than its test set. main loads each system's queries with AuthorCGParser,
 * keeps those named in the queries file, sorts them by date and stores them in the static
 * sysQueries. generateFolds cuts each list into contiguous blocks. splitTrainingTestingInstances
 * then routes the input lines by query id into train and test buffers, which are written out as
 * CSV files. All state is in static fields that main fills before processInputKFold runs.
 */
package edu.zalvador.cs.severe.ir4se.processor.boundary.utilities.termrem.splitter.kfolds;

import edu.zalvador.cs.severe.ir4se.processor.boundary.utilities.termrem.splitter.entity.FoldQueries;
import edu.zalvador.cs.severe.ir4se.processor.boundary.utilities.termrem.splitter.entity.QueryBean;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.cg.AuthorCGParser;
import edu.zalvador.cs.severe.ir4se.processor.entity.Query;
import edu.zalvador.cs.severe.ir4se.processor.entity.QueryInfo;
import edu.zalvador.cs.severe.ir4se.processor.utils.ParameterUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class KFoldSequentialCVDataSplitter {

	private static HashMap<String, List<QueryBean>> sysQueries = new HashMap<>();
	private static List<String> inDataLines;
	private static String outPutDir;

	/**
	 * Arguments are the fold count, data file, base directory, comma-separated systems, output
	 * directory and queries file. The whole output directory is deleted and recreated before
	 * anything is written.
	 */
	public static void main(String[] args) throws Exception {
		Integer numFolds = Integer.valueOf(args[0]);
		String dataPath = args[1];
		String baseDir = args[2];
		HashSet<String> systems = new LinkedHashSet<>(Arrays.asList(args[3].split(",")));
		outPutDir = args[4];
		String queriesFile = args[5];

		HashMap<String, List<Query>> qursToProcess = new HashMap<>();
		KFoldCrossValidationDataSplitter.setQueriesToProcess(queriesFile, qursToProcess);

		File folder = new File(outPutDir);
		FileUtils.deleteDirectory(folder);
		FileUtils.forceMkdir(folder);

		for (String system : systems) {
			Map<String, String> params = new HashMap<>();
			params.put("base_dir", baseDir);
			params.put("system", system);

			AuthorCGParser parser = new AuthorCGParser();
			List<Query> queries = parser.readQueries(ParameterUtils.getQueriesFilePath(params));
			List<QueryInfo> queryInfo = parser.readQueriesInfo(ParameterUtils.getQueriesFileInfoPath(params));

			List<QueryBean> qurs = sortQueriesByDate(queries, queryInfo, qursToProcess.get(system));
			sysQueries.put(system, qurs);
		}

		inDataLines = FileUtils.readLines(new File(dataPath));
		// One extra block is made because the oldest block is used only for training. Asking for 3
		// gives 4 blocks and 3 train/test pairs.
		processInputKFold(systems, numFolds + 1);

		System.out.println("Data written in " + outPutDir);
	}

	private static void processInputKFold(HashSet<String> systems, int numFolds) throws Exception {
		HashMap<String, List<FoldQueries>> systemFolds = generateFolds(systems, numFolds);

		List<StringBuffer> trainingBuffers = KFoldSplitter.initializeBuffers(numFolds - 1);
		List<StringBuffer> testingBuffers = KFoldSplitter.initializeBuffers(numFolds - 1);

		KFoldSplitter.deleteFiles(outPutDir, numFolds, "train");
		KFoldSplitter.deleteFiles(outPutDir, numFolds, "test");

		splitTrainingTestingInstances(numFolds, systemFolds, trainingBuffers, testingBuffers);

		KFoldSplitter.writeBuffers(trainingBuffers, "train", outPutDir, KFoldSplitter.FILE_PREFIX);
		KFoldSplitter.writeBuffers(testingBuffers, "test", outPutDir, KFoldSplitter.FILE_PREFIX);
	}

	private static void splitTrainingTestingInstances(int numFolds, HashMap<String, List<FoldQueries>> systemFolds,
			List<StringBuffer> trainingBuffers, List<StringBuffer> testingBuffers) {

		for (int i = 0; i < inDataLines.size(); i++) {
			String line = inDataLines.get(i);
			String[] cols = line.split(";");
			String sysName = cols[0];
			String query = cols[1];

			// Lines from systems that were not requested are ignored.
			if (!systemFolds.containsKey(sysName)) {
				continue;
			}
			List<FoldQueries> sysFolds = systemFolds.get(sysName);
			int kTesting = determineFold(sysFolds, query);

			// With 4 blocks, training buffer j gets blocks 0 through j, and test buffer j gets
			// block j+1. So train 0 is block 0 with test 0 being block 1, and train 2 is blocks 0
			// to 2 with test 2 being block 3.
			if (kTesting != 0) { // Don't use first fold
				// One testing set
				StringBuffer testingBuffer = testingBuffers.get(kTesting - 1);
				testingBuffer.append(line);
				testingBuffer.append("\r\n");
			}

			// Others training sets
			for (int k = kTesting; k < numFolds - 1; k++) {
				StringBuffer trainBuffer = trainingBuffers.get(k);
				trainBuffer.append(line);
				trainBuffer.append("\r\n");
			}
		}
	}

	/**
	 * Collects the queries used in the k-th bucket as testing instances. When
	 * splitting into folds, the folds are continuous over the sorted queries.
	 * 
	 * @param systems
	 * @param numFolds
	 * @return
	 */
	private static HashMap<String, List<FoldQueries>> generateFolds(HashSet<String> systems, int numFolds) {
		HashMap<String, List<FoldQueries>> systemFolds = new HashMap<>();
		for (String system : systems) {
			List<QueryBean> instances = sysQueries.get(system);
			System.out.println(system + ": " + instances.size() + " queries");
			ArrayList<FoldQueries> folds = new ArrayList<>(numFolds);
			systemFolds.put(system, folds);
			for (int k = 0; k < numFolds; k++) {
				List<QueryBean> testing = getFoldInstances(instances, numFolds, k);

				FoldQueries foldQueries = getFoldQueries(testing);
				folds.add(foldQueries);
			}
		}
		return systemFolds;
	}

	/**
	 * Slices the date-sorted list into contiguous blocks, where the first numInstances % numFolds
	 * blocks each take one extra query. For example, 10 queries in 3 folds give index ranges 0–4,
	 * 4–7 and 7–10, with the end exclusive. At least 2 folds are required, and no more folds than
	 * queries. The result is a subList view of the input list.
	 */
	private static List<QueryBean> getFoldInstances(List<QueryBean> instances, int numFolds, int numFold) {
		int numInstances = instances.size();
		if (numFolds < 2) {
			throw new IllegalArgumentException("Number of folds must be at least 2!");
		}
		if (numFolds > numInstances) {
			throw new IllegalArgumentException("Can't have more folds than instances!");
		}

		int numInstForFold = numInstances / numFolds;
		int offset;
		if (numFold < (numInstances % numFolds)) {
			numInstForFold++;
			offset = numFold;
		} else {
			offset = numInstances % numFolds;
		}

		int fromIdx = numFold * (numInstances / numFolds) + offset;
		int toIdx = fromIdx + numInstForFold;

		return instances.subList(fromIdx, toIdx);
	}

	private static FoldQueries getFoldQueries(List<QueryBean> testing) {
		FoldQueries fQueries = new FoldQueries();
		for (int i = 0; i < testing.size(); i++) {
			Integer queryId = testing.get(i).id.intValue();
			fQueries.add(queryId);
		}
		return fQueries;
	}

	/**
	 * Returns the index of the first block that holds the id, and throws if none does.
	 */
	private static int determineFold(List<FoldQueries> folds, String query) {
		Integer queryId = Integer.valueOf(query);
		for (int i = 0; i < folds.size(); i++) {
			FoldQueries foldQueries = folds.get(i);
			if (foldQueries.contains(queryId)) {
				return i;
			}
		}

		throw new RuntimeException("Testing fold not found for: " + query);
	}

	/**
	 * Keeps only the queries found in quersToProcess, matched by equals. Each kept query is paired
	 * with the creation date of the QueryInfo that matches its ISSUE_ID. An issue id with no match
	 * makes indexOf return -1, and get then throws.
	 */
	private static List<QueryBean> sortQueriesByDate(List<Query> queries, List<QueryInfo> queryInfo,
			List<Query> quersToProcess) {
		List<QueryBean> queryBeans = new ArrayList<>();
		for (Query query : queries) {
			if (!quersToProcess.contains(query)) {
				continue;
			}

			String issueId = (String) query.getInfoAttribute("ISSUE_ID");
			int i = queryInfo.indexOf(new QueryInfo(issueId));
			QueryBean bean = new QueryBean(query.getQueryId(), issueId, queryInfo.get(i).getCreated());
			queryBeans.add(bean);
		}

		queryBeans.sort(QueryBean.createdDateComparator);
		return queryBeans;
	}

}
