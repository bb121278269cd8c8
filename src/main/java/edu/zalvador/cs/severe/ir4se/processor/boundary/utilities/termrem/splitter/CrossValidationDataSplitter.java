/*
 * Splits one semicolon-separated data file into training and test CSVs by issue order. For each
 * system, it reads the queries and their info through the parser, keeps only the queries listed in
 * the queries file, and sorts them by creation date. The first N queries are used for training,
 * and every other line of that system goes to testing. For each N (ascending) and each k, it
 * writes data-train-N-k.csv and data-test-N-k.csv into an output folder that is cleared at start;
 * when k > 0, only the first k training lines per class, system and query are kept. A system with
 * fewer than N queries is removed from the shared set.
 */
package edu.zalvador.cs.severe.ir4se.processor.boundary.utilities.termrem.splitter;

import edu.zalvador.cs.severe.ir4se.processor.boundary.utilities.termrem.splitter.entity.QueryBean;
import edu.zalvador.cs.severe.ir4se.processor.boundary.utilities.termrem.splitter.kfolds.KFoldCrossValidationDataSplitter;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.cg.AuthorCGParser;
import edu.zalvador.cs.severe.ir4se.processor.entity.Query;
import edu.zalvador.cs.severe.ir4se.processor.entity.QueryInfo;
import edu.zalvador.cs.severe.ir4se.processor.exception.QueryException;
import edu.zalvador.cs.severe.ir4se.processor.utils.ParameterUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class CrossValidationDataSplitter {

	/**
	 * Sorted query list per system, filled once in main and read by every split.
	 */
	static HashMap<String, List<QueryBean>> sysQueries = new HashMap<>();

	static final String FILE_PREFIX = "data-";

	/**
	 * The whole data file is held in memory. Each line is read as system;queryId;...;class.
	 */
	private static List<String> inDataLines;

	private static String outPutDir;

	public static void main(String[] args) throws Exception {

		String[] numDataPoints = args[0].split(",");
		String argNP = args[1];
		String[] ksNumberPairs = null;
		// The literal "null" means a single k of 0, which puts no cap on training lines.
		if ("null".equals(argNP)) {
			ksNumberPairs = new String[] { "0" };
		} else {
			ksNumberPairs = argNP.split(",");
		}
		String dataPath = args[2];
		String baseDir = args[3];
		HashSet<String> systems = new LinkedHashSet<>(Arrays.asList(args[4].split(",")));
		outPutDir = args[5];
		String queriesFile = args[6];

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

		List<Integer> numDPs = new ArrayList<Integer>();
		for (String ndp : numDataPoints) {
			numDPs.add(Integer.valueOf(ndp));
		}
		// Ascending order keeps removals consistent: a system dropped for a small N would also be
		// too small for every larger N.
		Collections.sort(numDPs);  

		for (Integer numDataPoint : numDPs) {
			splitData(numDataPoint, ksNumberPairs, systems);
		}

		System.out.println("Data written in " + outPutDir);
	}

	private static void splitData(int numDataPoints, String[] ksNumberPairs, HashSet<String> systems)
			throws QueryException, IOException {
		// for each system choose training and leave testing
		HashMap<String, List<QueryBean>> sysQueriesTraining = new HashMap<>();
		List<String> sysToRemove = new ArrayList<>();
		for (String system : systems) {
			List<QueryBean> allQueries = sysQueries.get(system);
			// A system without enough queries for this N is dropped, and its lines land in neither
			// file.
			if (numDataPoints > allQueries.size()) {
				sysToRemove.add(system);
				continue;
			}
			// Takes the first N queries of the sorted list. For example, with 10 queries and N =
			// 3, the first three go to training.
			List<QueryBean> qursTraining = allQueries.subList(0, numDataPoints);
			sysQueriesTraining.put(system, qursTraining);
		}

		// Removal happens after the loop so the set is not changed while it is being iterated.
		for (String sys : sysToRemove) {
			systems.remove(sys);
		}

		for (String k : ksNumberPairs) {
			int kNumberPairs = Integer.valueOf(k);
			// A fresh counter for each k, so caps from one k do not carry over to the next.
			HashMap<String, Integer> numQueryTerms = new HashMap<>(100);
			splitData(numDataPoints, kNumberPairs, sysQueriesTraining, numQueryTerms);
		}
	}

	private static void splitData(int numDataPoints, int kNumberPairs,
			HashMap<String, List<QueryBean>> sysQueriesTraining, HashMap<String, Integer> numQueryTerms)
			throws IOException {
		// For example, N = 5 and k = 2 give the suffix 5-2.
		String suffix = numDataPoints + "-" + kNumberPairs;
		File fileTrain = new File(outPutDir + File.separator + FILE_PREFIX + "train-" + suffix + ".csv");
		File fileTest = new File(outPutDir + File.separator + FILE_PREFIX + "test-" + suffix + ".csv");
		// Old files are deleted because writeBufferInFile appends.
		fileTrain.delete();
		fileTest.delete();
		StringBuffer bufferTraining = new StringBuffer();
		StringBuffer bufferTesting = new StringBuffer();

		for (int i = 0; i < inDataLines.size(); i++) {
			String line = inDataLines.get(i);
			String[] cols = line.split(";");
			String sysName = cols[0];
			String query = cols[1];
			String instanceClass = cols[cols.length - 1];

			List<QueryBean> queries = sysQueriesTraining.get(sysName);
			// Lines whose system has no training list, because it was removed or never listed, are
			// skipped entirely.
			if (queries != null) {
				boolean isTrain = isTrainingInstance(query, queries);
				if (isTrain) {
					// The check comes before the count. With k = 2, a key's first line sees null
					// and is kept, the second sees 1 and is kept, and the third sees 2 and is
					// dropped.
					boolean isKTerms = isQueryWithKTerms(instanceClass, sysName, query, kNumberPairs, numQueryTerms);
					if (!isKTerms) {
						bufferTraining.append(line);
						bufferTraining.append("\r\n");
						updateNumTermsQueryClass(instanceClass, sysName, query, numQueryTerms);
					}
				} else {
					// Test lines are never capped by k.
					bufferTesting.append(line);
					bufferTesting.append("\r\n");
				}
			}
		}

		writeBufferInFile(bufferTraining, fileTrain);
		writeBufferInFile(bufferTesting, fileTest);
	}

	private static void writeBufferInFile(StringBuffer buffer, File fileToWrite) throws IOException {
		FileUtils.write(fileToWrite, buffer.toString(), true);
	}

	private static void updateNumTermsQueryClass(String instanceClass, String sysName, String query,
			HashMap<String, Integer> numQueryTerms) {
		String key = getMapKey(instanceClass, sysName, query);
		Integer num = numQueryTerms.get(key);
		if (num == null) {
			num = 0;
		}
		num += 1;
		numQueryTerms.put(key, num);
	}

	private static String getMapKey(String instanceClass, String sysName, String query) {
		return instanceClass + ";" + sysName + ";" + query;
	}

	private static boolean isQueryWithKTerms(String instanceClass, String sysName, String query, int kNumberPairs,
			HashMap<String, Integer> numQueryTerms) {
		if (kNumberPairs == 0)
			return false;

		String key = getMapKey(instanceClass, sysName, query);
		Integer num = numQueryTerms.get(key);
		if (num == null) {
			return false;
		}
		if (num >= kNumberPairs)
			return true;
		return false;
	}

	private static boolean isTrainingInstance(String query, List<QueryBean> trainingQueries) {
		// The query column must parse as an integer. Membership depends on QueryBean equality
		// against a bean built from the id alone.
		QueryBean bean = new QueryBean(Integer.valueOf(query));
		return trainingQueries.contains(bean);
	}

	private static List<QueryBean> sortQueriesByDate(List<Query> queries, List<QueryInfo> queryInfo,
			List<Query> quersToProcess) {
		List<QueryBean> queryBeans = new ArrayList<>();
		for (Query query : queries) {
			// Queries not listed in the queries file for this system are left out of both training
			// and testing.
			if (!quersToProcess.contains(query)) {
				continue;
			}
			String issueId = (String) query.getInfoAttribute("ISSUE_ID");
			int index = queryInfo.indexOf(new QueryInfo(issueId));

			QueryBean bean = new QueryBean(query.getQueryId(), issueId, queryInfo.get(index).getCreated());
			queryBeans.add(bean);
		}
		// The order set by QueryBean.createdDateComparator decides which queries fall into the
		// first N.
		queryBeans.sort(QueryBean.createdDateComparator);
		return queryBeans;
	}

}
