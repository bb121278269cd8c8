/*
 * Base for splitters that turn input lines into per-fold train and test CSV files. Subclasses
 * implement processInputKFold using the three protected fields, which are set through the
 * constructor or the setters. The static helpers create one buffer per fold, remove earlier fold
 * files and append buffers to disk. deleteFiles and writeBuffers build the same
 * cv-<dataSet>-<numFolds>-<k>.csv names, so a file is removed only when both are given the same
 * fold count.
 */
package edu.zalvador.cs.severe.ir4se.processor.boundary.utilities.termrem.splitter.kfolds;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.io.FileUtils;

import weka.core.Instances;

public abstract class KFoldSplitter {
	protected List<String> inDataLines;
	protected String outPutDir;
	protected HashMap<String, Instances> sysQurInstances;

	public static final String FILE_PREFIX = "cv-";

	public KFoldSplitter() {
		super();
	}

	public KFoldSplitter(List<String> inDataLines, String outPutDir, HashMap<String, Instances> sysQurInstances) {
		super();
		this.inDataLines = inDataLines;
		this.outPutDir = outPutDir;
		this.sysQurInstances = sysQurInstances;
	}

	public abstract void processInputKFold(HashSet<String> systems, int numFolds) throws Exception;
	
	
	/**
	 * Returns numBuffers empty buffers, one per fold, indexed by fold.
	 */
	public static ArrayList<StringBuffer> initializeBuffers(int numBuffers) {
		ArrayList<StringBuffer> buffers = new ArrayList<>();
		for (int i = 0; i < numBuffers; i++) {
			buffers.add(new StringBuffer());
		}
		return buffers;
	}

	/**
	 * Appends each buffer to its own fold file in the output directory.
	 */
	public static void writeBuffers(List<StringBuffer> trainingBuffers, String dataSet, String outputDir, String prefix) throws IOException {
		int numFolds = trainingBuffers.size();
		for (int k = 0; k < numFolds; k++) {
			StringBuffer buffer = trainingBuffers.get(k);
			String suffix = numFolds + "-" + k;
			File outFile = new File(outputDir + File.separator + prefix + dataSet + "-" + suffix + ".csv");
			FileUtils.write(outFile, buffer.toString(), true);
		}
	}

	public void setInDataLines(List<String> inDataLines) {
		this.inDataLines = inDataLines;
	}

	public void setOutPutDir(String outPutDir) {
		this.outPutDir = outPutDir;
	}

	public void setSysQurInstances(HashMap<String, Instances> sysQurInstances) {
		this.sysQurInstances = sysQurInstances;
	}
	
	/**
	 * Files that do not exist are skipped silently, because File.delete just returns false for
	 * them.
	 */
	public static void deleteFiles(String outDir, int numFolds, String dataSet) {
		for (int k = 0; k < numFolds; k++) {
			String suffix = numFolds + "-" + k;
			File outFile = new File(outDir + File.separator + FILE_PREFIX + dataSet + "-" + suffix + ".csv");
			outFile.delete();
		}
	}
}
