/*
 * Trains and scores a random forest on pre-split cross-validation ARFF files, then prints one
 * semicolon-separated line of averaged results for each fold count and system. main parses the
 * fold counts and systems. processKFoldAndSystem loads each fold's train and test pair through
 * getInstances and evaluates it. getCVStats turns each Weka Evaluation into a
 * CrossValidationStats, getAvgStats reduces those to means, and printStats writes the result. Data
 * has to be loaded through getInstances, because it makes the last attribute the class, and the
 * per-class helpers rely on that.
 */
package edu.zalvador.cs.severe.ir4se.processor.boundary.utilities.termrem.splitter.kfolds;

import edu.zalvador.cs.severe.ir4se.processor.boundary.utilities.termrem.splitter.entity.CrossValidationStats;
import edu.zalvador.cs.severe.ir4se.processor.boundary.utilities.termrem.splitter.entity.EvalStats;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

import weka.classifiers.Classifier;
import weka.classifiers.Evaluation;
import weka.classifiers.trees.RandomForest;
import weka.core.AttributeStats;
import weka.core.Instance;
import weka.core.Instances;

public class KFoldCrossValidationEvaluator {

	/**
	 * Prefix of the input names, which look like cv-train-5-0-sysA.arff.
	 */
	static final String FILE_PREFIX = "cv-";

	/**
	 * Arguments are the input folder, a comma-separated list of fold counts such as "10,5", and a
	 * comma-separated list of systems. A non-numeric fold count makes Integer.valueOf throw before
	 * any evaluation starts.
	 */
	public static void main(String[] args) throws Exception {
		String inFolder = args[0];
		String[] kFolds = args[1].split(",");
		HashSet<String> systems = new LinkedHashSet<>(Arrays.asList(args[2].split(",")));

		List<Integer> kFs = new ArrayList<>();
		for (String kf : kFolds) {
			kFs.add(Integer.valueOf(kf));
		}
		// Sorting runs the smallest fold count first, so "10,5" is processed as 5 and then 10.
		// Systems keep the order given because they sit in a LinkedHashSet.
		Collections.sort(kFs);

		for (Integer keyFolds : kFs) {
			for (String system : systems) {
				processKFoldAndSystem(inFolder, keyFolds, system);
			}
		}
	}

	/**
	 * Each call prints a single "avg" line. A fold whose training file is missing is skipped and
	 * left out of the average.
	 */
	private static void processKFoldAndSystem(String inFolder, int keyFolds, String system)
			throws IOException, FileNotFoundException, Exception {
		// Built from the merged train and test files of fold index 1, so both of those files must
		// exist for every fold count and system.
		Instances allInstances = getAllInstances(inFolder, keyFolds, system);
	
		Evaluation evalOverall = new Evaluation(allInstances);
		
		List<CrossValidationStats> statsPerFold = new ArrayList<>();
		
		// Fold k reads cv-train-K-k-system.arff and cv-test-K-k-system.arff from inFolder, where K
		// is keyFolds.
		for (int k = 0; k < keyFolds; k++) {
			// Training data
			String dataset = "train";
			String suffix = "-" + keyFolds + "-" + k + "-" + system;
			Instances train = getInstances(inFolder, dataset, FILE_PREFIX, suffix);
			if(train == null) {
				System.err.println("No data for " + suffix);
				continue;
			}
			
			// Testing data
			dataset = "test";
			// Any fold that has a training file is expected to have its test file as well.
			Instances test = getInstances(inFolder, dataset, FILE_PREFIX, suffix);
			
			
			Classifier cls = new RandomForest();
			cls.buildClassifier(train);
			// A fresh Evaluation is created for each fold, built from the training set, so its
			// counts cover only this fold's test instances.
			Evaluation eval = new Evaluation(train);
			eval.evaluateModel(cls, test, new Object[] {});
			
			
			CrossValidationStats cvStats = getCVStats(eval, test);
			statsPerFold.add(cvStats);
			
			evalOverall.evaluateModel(cls, test, new Object[] {});
		}
		
		CrossValidationStats avgStats = getAvgStats(statsPerFold);
		printStats(keyFolds, system, "avg", avgStats );
	}

	/**
	 * Fields in order: fold count, system, stats type, correct, incorrect, accuracy, then five
	 * values for the average and five for the weighted average. Then comes a label and share for
	 * each class, and a label plus five values for each class. Every field, including the last, is
	 * followed by ";", and the line ends with CRLF.
	 */
	private static void printStats(int keyFolds, String system, String statsType, CrossValidationStats cvStats) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(keyFolds).append(";").append(system).append(";").append(statsType).append(";");
		buffer.append(cvStats.numCorrect).append(";").append(cvStats.numIncorrect).append(";").append(cvStats.accuracy)
				.append(";");
		appendCVStats(buffer, cvStats.averageStats);
		appendCVStats(buffer, cvStats.weightedAvgStats);
		
		appendClassNumInstances(buffer, cvStats.percInstances);
		
		appendClassCVStats(buffer, cvStats.classStats);
		
		buffer.append("\r\n");
		System.out.print(buffer.toString());
	}


	/**
	 * Writes "label;share;" for each entry, in the map's iteration order.
	 */
	public static void appendClassNumInstances(StringBuffer buffer, HashMap<String, Double> numInstances) {
		Set<Map.Entry<String, Double>> entrySet = numInstances.entrySet();
		for (Map.Entry<String, Double> entry : entrySet) {
			buffer.append(entry.getKey()).append(";").append(entry.getValue()).append(";");
		}
	}

	public static void appendClassCVStats(StringBuffer buffer, HashMap<String, EvalStats> classStats) {
		Set<Map.Entry<String, EvalStats>> entrySet = classStats.entrySet();
		for (Map.Entry<String, EvalStats> entry : entrySet) {
			buffer.append(entry.getKey()).append(";");
			appendCVStats(buffer, entry.getValue());
		}
	}

	/**
	 * Writes five fields in a fixed order: false-positive rate, precision, recall, F-measure and
	 * ROC area.
	 */
	public static void appendCVStats(StringBuffer buffer, EvalStats stats) {
		buffer.append(stats.fpRate).append(";").append(stats.precision).append(";").append(stats.recall).append(";")
				.append(stats.fMeasure).append(";").append(stats.getRocArea()).append(";");
	}

	/**
	 * Takes the mean of each measure over the folds with DescriptiveStatistics. If the list is
	 * empty because every fold was skipped, the three scalar means come out as NaN. Per-class
	 * stats and class shares are first grouped by class label across folds, so each label's
	 * collection holds only the folds in which it appeared. CrossValidationStats' static helpers
	 * do the final reduction.
	 */
	private static CrossValidationStats getAvgStats(List<CrossValidationStats> statsPerFold) {
		CrossValidationStats avgStats = new CrossValidationStats();
		int numFolds = statsPerFold.size();
		double[] numCorrectData = new double[numFolds];
		double[] numIncorrectData = new double[numFolds];
		double[] accuracyData = new double[numFolds];
		Collection<EvalStats> evalAvgStats = new ArrayList<>();
		Collection<EvalStats> evalWeightedAvgStats = new ArrayList<>();
		HashMap<String, Collection<EvalStats>> evalClassStats = new LinkedHashMap<>();
		HashMap<String, Collection<Double>> evalClassNumInst = new LinkedHashMap<>();
		
		for (int k = 0; k < statsPerFold.size(); k++) {
			CrossValidationStats cvStatsK = statsPerFold.get(k);
			numCorrectData[k] = cvStatsK.numCorrect;
			numIncorrectData[k] = cvStatsK.numIncorrect;
			accuracyData[k] = cvStatsK.accuracy;
			evalAvgStats.add(cvStatsK.averageStats);
			evalWeightedAvgStats.add(cvStatsK.weightedAvgStats);
			
			HashMap<String, EvalStats> classStats = cvStatsK.classStats;
			for(Map.Entry<String, EvalStats> clStats : classStats.entrySet()) {
				String cl = clStats.getKey();
				Collection<EvalStats> collection = evalClassStats.get(cl);
				if (collection == null) {
					collection = new ArrayList<EvalStats>();
					evalClassStats.put(cl, collection);
				}
				collection.add(clStats.getValue());
			}
			HashMap<String, Double> numInst = cvStatsK.percInstances;
			for(Map.Entry<String, Double> clStats : numInst.entrySet()) {
				String cl = clStats.getKey();
				Collection<Double> collection = evalClassNumInst.get(cl);
				if (collection == null) {
					collection = new ArrayList<Double>();
					evalClassNumInst.put(cl, collection);
				}
				collection.add(clStats.getValue());
			}
		}
		
		avgStats.numCorrect = new DescriptiveStatistics(numCorrectData).getMean();
		avgStats.numIncorrect = new DescriptiveStatistics(numIncorrectData).getMean();
		avgStats.accuracy = new DescriptiveStatistics(accuracyData).getMean();
		avgStats.averageStats = CrossValidationStats.getAverageStats(evalAvgStats);
		avgStats.weightedAvgStats = CrossValidationStats.getAverageStats(evalWeightedAvgStats);
		avgStats.classStats = CrossValidationStats.getClassAverageStats(evalClassStats);
		avgStats.percInstances = CrossValidationStats.getClassNumInstances(evalClassNumInst);
		return avgStats;
	}

	/**
	 * Reads counts and accuracy from an evaluation already run on testingSet. Accuracy is Weka's
	 * pctCorrect, a percentage from 0 to 100, not a fraction. computeAverageStats runs after the
	 * per-class and weighted fields have been filled.
	 */
	public static CrossValidationStats getCVStats(Evaluation eval, Instances testingSet) {
		CrossValidationStats stats = new CrossValidationStats();
		stats.numCorrect = eval.correct();
		stats.numIncorrect = eval.incorrect();
		stats.accuracy = eval.pctCorrect();

		stats.classStats = getEvalStatsPerClass(eval, testingSet);
		stats.percInstances = getNumInstancesPerClass(eval, testingSet);
		stats.weightedAvgStats = getWeightedAvgEvalStats(eval);
		stats.computeAverageStats();
		return stats;
	}

	/**
	 * Gives each class's share of the test set, by class value index; for example, 30 of 120
	 * instances gives 0.25. Counts come from the last attribute, which is the class only because
	 * getInstances sets it that way. An empty test set gives 0/0, which is NaN.
	 */
	private static HashMap<String, Double> getNumInstancesPerClass(Evaluation eval, Instances testingSet) {
		AttributeStats stats = testingSet.attributeStats(testingSet.numAttributes() - 1);
		HashMap<String, Double> numInstances = new LinkedHashMap<>();
		for (int i = 0; i < testingSet.numClasses(); i++) {
			numInstances.put(testingSet.classAttribute().value(i), ((double)stats.nominalCounts[i] / stats.totalCount));
		}

		return numInstances;
	}

	private static EvalStats getWeightedAvgEvalStats(Evaluation eval) {
		EvalStats eStats = new EvalStats();
		eStats.fpRate = eval.weightedFalsePositiveRate();
		eStats.precision = eval.weightedPrecision();
		eStats.recall = eval.weightedRecall();
		eStats.fMeasure = eval.weightedFMeasure();
		eStats.setRocArea(eval.weightedAreaUnderROC());
		return eStats;
	}

	/**
	 * Builds one EvalStats per class, keyed by the label text and stored in class-value order.
	 */
	private static HashMap<String, EvalStats> getEvalStatsPerClass(Evaluation eval, Instances data) {
		HashMap<String, EvalStats> stats = new LinkedHashMap<>();
		for (int i = 0; i < data.numClasses(); i++) {
			EvalStats eStats = new EvalStats();
			eStats.fpRate = eval.falsePositiveRate(i);
			eStats.precision = eval.precision(i);
			eStats.recall = eval.recall(i);
			eStats.fMeasure = eval.fMeasure(i);
			eStats.setRocArea(eval.areaUnderROC(i));

			Instance.missingValue();
			stats.put(data.classAttribute().value(i), eStats);
		}
		
		return stats;
	}

	private static Instances getAllInstances(String inFolder, int keyFolds, String system)
			throws IOException, FileNotFoundException {
		String suffix = "-" + keyFolds + "-" + 1 + "-" + system;
		String dataset = "train";
		Instances all = getInstances(inFolder, dataset, FILE_PREFIX, suffix);
		dataset = "test";
		Instances tst = getInstances(inFolder, dataset, FILE_PREFIX, suffix);

		// Appends the test instances to the training set, so the result covers both files of that
		// fold.
		for (int i = 0; i < tst.numInstances(); i++) {
			all.add(tst.instance(i));
		}
		return all;
	}

	/**
	 * Reads an ARFF data set whose last attribute is the class, or returns null
	 * if the file does not exist.
	 */
	public static Instances getInstances(String inFolder, String dataset, String prefix, String suffix)
			throws IOException, FileNotFoundException {
		// The path is inFolder/prefix + dataset + suffix + ".arff", for example
		// cv-test-5-2-sysA.arff.
		File file = new File(inFolder + File.separator + prefix + dataset + suffix + ".arff");
		
		if(!file.exists()) {
			return null;
		}
		
		Instances train;
		try (FileReader reader = new FileReader(file)) {
			train = new Instances(reader);
		}
		
		// Makes the last attribute the class; getNumInstancesPerClass depends on this.
		train.setClassIndex(train.numAttributes() - 1);
		
		return train;
	}

}
