/*
 * Puts each input line into exactly one randomly chosen test fold of its system, and into the
 * training set of every other fold. The folds are written as cv-train and cv-test CSV files.
 * generateFolds shuffles each system's Weka instances with a fixed seed and records which query
 * ids fall in each fold. splitTrainingTestingInstances then routes the raw lines by looking up
 * their query id in those folds. inDataLines, outPutDir and sysQurInstances must be set before
 * processInputKFold is called.
 */
package edu.zalvador.cs.severe.ir4se.processor.boundary.utilities.termrem.splitter.kfolds;

import edu.zalvador.cs.severe.ir4se.processor.boundary.utilities.termrem.splitter.entity.FoldQueries;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import weka.core.Instances;

public class KFoldRandomSplitter extends KFoldSplitter {

	public KFoldRandomSplitter(List<String> inDataLines, String outPutDir,
			HashMap<String, Instances> sysQurInstances) {
		super(inDataLines, outPutDir, sysQurInstances);
	}

	public KFoldRandomSplitter() {
		super();
	}

	@Override
	public void processInputKFold(HashSet<String> systems, int numFolds) throws Exception {
		HashMap<String, List<FoldQueries>> sysTestingFolds = generateFolds(systems, numFolds);

		List<StringBuffer> trainingBuffers = initializeBuffers(numFolds);
		List<StringBuffer> testingBuffers = initializeBuffers(numFolds);

		deleteFiles(outPutDir, numFolds, "train");
		deleteFiles(outPutDir, numFolds, "test");
		splitTrainingTestingInstances(numFolds, sysTestingFolds, trainingBuffers, testingBuffers);

		writeBuffers(trainingBuffers, "train", outPutDir, FILE_PREFIX);
		writeBuffers(testingBuffers, "test", outPutDir, FILE_PREFIX);
	}

	/**
	 * Each line starts "system;queryId". With 5 folds, a line whose query lands in fold 2 goes to
	 * test buffer 2 and to training buffers 0, 1, 3 and 4.
	 */
	private void splitTrainingTestingInstances(int numFolds, HashMap<String, List<FoldQueries>> sysTestingFolds,
			List<StringBuffer> trainingBuffers, List<StringBuffer> testingBuffers) {
		for (int i = 0; i < inDataLines.size(); i++) {
			String line = inDataLines.get(i);
			String[] cols = line.split(";");
			String sysName = cols[0];
			String query = cols[1];

			List<FoldQueries> testingFolds = sysTestingFolds.get(sysName);
			int kTesting = determineTestingFold(testingFolds, query);

			// One testing set
			StringBuffer testingBuffer = testingBuffers.get(kTesting);
			testingBuffer.append(line);
			testingBuffer.append("\r\n");

			// Others training sets
			for (int k = 0; k < numFolds; k++) {
				if (k == kTesting) {
					continue;
				}

				StringBuffer trainBuffer = trainingBuffers.get(k);
				trainBuffer.append(line);
				trainBuffer.append("\r\n");

			}
		}
	}

	/**
	 * For each system, shuffle all instances with random seed. Then, the instances
	 * are separated in numFolds buckets. Then, for each data set, this method
	 * collects the queries used in the k-th bucket as testing instances.
	 * 
	 * @param systems
	 * @param numFolds
	 * @return
	 */
	private HashMap<String, List<FoldQueries>> generateFolds(HashSet<String> systems, int numFolds) {
		HashMap<String, List<FoldQueries>> sysTestingFolds = new HashMap<>();
		// Seeds run 1, 2, 3 and so on in the iteration order of systems. Folds therefore repeat
		// only for the same systems in the same order.
		int seed = 0;
		for (String system : systems) {
			seed++;
			Instances instances = sysQurInstances.get(system);

			Random rand = new Random(seed); // Should be always the same

			// Shuffling a copy leaves the order of the instances in sysQurInstances untouched.
			Instances randData = new Instances(instances); // Original data remains unchanged
			randData.randomize(rand);

			ArrayList<FoldQueries> folds = new ArrayList<>(numFolds);
			sysTestingFolds.put(system, folds);
			for (int k = 0; k < numFolds; k++) {
				// Weka's testCV cuts contiguous slices of the shuffled copy. When the count does
				// not divide evenly, the first folds each get one extra instance.
				Instances testing = randData.testCV(numFolds, k);

				FoldQueries tsFoldQueries = getFoldQueries(testing);
				folds.add(tsFoldQueries);
			}
		}
		return sysTestingFolds;
	}

	private FoldQueries getFoldQueries(Instances instances) {
		FoldQueries fQueries = new FoldQueries();
		for (int i = 0; i < instances.numInstances(); i++) {
			// The first attribute holds the query id; it is read as a double and truncated to an
			// int.
			Integer queryId = (int) instances.instance(i).value(0);
			fQueries.add(queryId);
		}
		return fQueries;
	}

	/**
	 * Returns the index of the first fold that contains the id, and throws if no fold does.
	 */
	private int determineTestingFold(List<FoldQueries> folds, String query) {
		Integer queryId = Integer.valueOf(query);
		for (int i = 0; i < folds.size(); i++) {
			FoldQueries foldQueries = folds.get(i);
			if (foldQueries.contains(queryId)) {
				return i;
			}
		}

		throw new RuntimeException("Testing fold not found for: " + query);
	}

}
