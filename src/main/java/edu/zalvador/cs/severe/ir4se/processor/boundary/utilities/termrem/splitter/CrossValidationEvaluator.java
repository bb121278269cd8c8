/*
 * Trains and tests a Weka RandomForest for every combination of data-point count N, k and system.
 * The train and test sets are loaded through KFoldCrossValidationEvaluator.getInstances, using the
 * prefix data- and the suffix -N-k-system. Each result is printed as one semicolon-separated line
 * on stdout. After all k values and systems for one N, the models trained for that N are
 * serialized to the output folder. Combinations without training or test data are skipped, and
 * their messages are printed on stderr at the end.
 */
package edu.zalvador.cs.severe.ir4se.processor.boundary.utilities.termrem.splitter;

import edu.zalvador.cs.severe.ir4se.processor.boundary.utilities.termrem.splitter.entity.CrossValidationStats;
import edu.zalvador.cs.severe.ir4se.processor.boundary.utilities.termrem.splitter.kfolds.KFoldCrossValidationEvaluator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import weka.classifiers.Classifier;
import weka.classifiers.Evaluation;
import weka.classifiers.trees.RandomForest;
import weka.core.Instances;

public class CrossValidationEvaluator {

	/**
	 * Set in main before any model is written, and read by writeClassifier. The folder is not
	 * created here.
	 */
	private static String outPutDir;

	final static String FILE_PREFIX = "data-";

	public static void main(String[] args) throws Exception {
		String[] numDataPoints = args[0].split(",");
		String argNP = args[1];
		String[] ksNumberPairs = null;
		// The literal "null" means a single k of 0, matching the file names the splitter produces
		// for that case.
		if ("null".equals(argNP)) {
			ksNumberPairs = new String[] { "0" };
		} else {
			ksNumberPairs = argNP.split(",");
		}
		String inFolder = args[2];
		HashSet<String> systems = new LinkedHashSet<>(Arrays.asList(args[3].split(",")));
		outPutDir = args[4];

		List<String> errMsgs = new ArrayList<>();
		for (String numDP : numDataPoints) {
			int numDataPoint = Integer.valueOf(numDP);

			// Holds only the models for the current N, keyed by the unique suffix. They are
			// written out and discarded before the next N.
			HashMap<String, Classifier> classifierBuffer = new HashMap<>();
			for (String k : ksNumberPairs) {
				int kNumberPairs = Integer.valueOf(k);

				for (String system : systems) {
					String dataset = "train";
					String suffix = "-" + numDataPoint + "-" + kNumberPairs + "-" + system;
					Instances train = KFoldCrossValidationEvaluator.getInstances(inFolder, dataset, FILE_PREFIX,
							suffix);
					if (train == null) {
						errMsgs.add("No training data for " + suffix);
						// Messages are collected rather than thrown, so one missing file does not
						// stop the other combinations.
						continue;
					}
					dataset = "test";
					Instances test = KFoldCrossValidationEvaluator.getInstances(inFolder, dataset, FILE_PREFIX, suffix);
					if (test == null) {
						errMsgs.add("No test data for " + suffix);
						continue;
					}

					Classifier cls = new RandomForest();

					cls.buildClassifier(train);
					classifierBuffer.put(suffix, cls);

					// Weka's Evaluation takes class priors from the training set, and the test set
					// must have a compatible header.
					Evaluation eval = new Evaluation(train);
					eval.evaluateModel(cls, test);

					CrossValidationStats cvStats = KFoldCrossValidationEvaluator.getCVStats(eval, test);

					printStats(numDataPoint, kNumberPairs, system, cvStats);
				}
			}

			// Buffering classifiers of the same number of data points
			writeModels(classifierBuffer);
		}
		for (String msg : errMsgs) {
			System.err.println(msg);
		}
	}

	/**
	 * Prints N;k;system;correct;incorrect;accuracy; followed by the average, weighted and
	 * per-class fields added by the helpers.
	 */
	private static void printStats(int numDataPoint, int kNumberPairs, String system, CrossValidationStats cvStats) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(numDataPoint);
		buffer.append(";");
		buffer.append(kNumberPairs);
		buffer.append(";");
		buffer.append(system);
		buffer.append(";");
		buffer.append(cvStats.numCorrect);
		buffer.append(";");
		buffer.append(cvStats.numIncorrect);
		buffer.append(";");
		buffer.append(cvStats.accuracy);
		buffer.append(";");

		KFoldCrossValidationEvaluator.appendCVStats(buffer, cvStats.averageStats);
		KFoldCrossValidationEvaluator.appendCVStats(buffer, cvStats.weightedAvgStats);

		// Append instances per class
		KFoldCrossValidationEvaluator.appendClassNumInstances(buffer, cvStats.percInstances);

		// Append class cv stats
		KFoldCrossValidationEvaluator.appendClassCVStats(buffer, cvStats.classStats);

		buffer.append("\r\n");
		System.out.print(buffer.toString());
	}

	private static void writeModels(HashMap<String, Classifier> classifierBuffer) throws IOException {
		Set<Map.Entry<String, Classifier>> entrySet = classifierBuffer.entrySet();
		for (Map.Entry<String, Classifier> entry : entrySet) {
			writeClassifier(entry.getKey(), entry.getValue());
		}
	}

	private static void writeClassifier(String suffix, Classifier classifier) throws IOException {
		File outFile = new File(
				outPutDir + File.separator + classifier.getClass().getSimpleName() + suffix + ".model");
		// Uses standard Java serialization, so reading the model back needs the same Weka classes
		// on the classpath.
		ObjectOutputStream objectOutputStream = new ObjectOutputStream(new FileOutputStream(outFile));
		objectOutputStream.writeObject(classifier);
		objectOutputStream.flush();
		objectOutputStream.close();
	}

}
