/*
 * Rebuilds the test split of each fold, for several fold counts, from one data file. For each
 * count, processKFoldA reads that count's cv-test files into a map from system-and-query pair to
 * fold. It then sends each data line to its pair's fold buffer and rewrites the fold test files
 * through KFoldSplitter. main sets the shared static directories and data lines first.
 */
package edu.zalvador.cs.severe.ir4se.processor.boundary.utilities.termrem.splitter;

import edu.zalvador.cs.severe.ir4se.processor.boundary.utilities.termrem.splitter.kfolds.KFoldSplitter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class KFoldTestSetReplacer 
{
		
	static final String FILE_PREFIX = "cv-";
	
    private static String outPutDir;

	private static String inputDir;
	
	private static List<String> inDataLines;
	
	/**
	 * A line whose last column equals one of these values is left out of every test set.
	 */
	static List<String> excludedClasses = Arrays.asList("0");

	public static void main(String[] args) throws Exception 
	{
					
		String[] kFolds = args[0].split(",");
		String dataPath = args[1];
		inputDir = args[2];
		outPutDir = args[3];
		
		inDataLines = FileUtils.readLines(new File(dataPath));
		List<Integer> kFs = new ArrayList<Integer>();
		for (String kf : kFolds)
		{
			kFs.add(Integer.valueOf(kf));
		}
		Collections.sort(kFs);
		for (Integer keyFolds : kFs)
		{
			processKFoldA(keyFolds);
		}
	}

	private static void processKFoldA(Integer numFolds) throws IOException 
	{
		HashMap<String, Integer> sysQueryFolds = new LinkedHashMap<String, Integer>();
		// Files are read in increasing fold order, so a pair listed in two files of the same count
		// ends up with the higher fold.
		for (int k = 0; k < numFolds; k++)
		{
			addQueriesAndFold(numFolds, k, sysQueryFolds, inputDir, FILE_PREFIX);
		}
		List<StringBuffer> buffers = KFoldSplitter.initializeBuffers(numFolds);				
		for (int i = 0; i < inDataLines.size(); i++) 
    	{
			String line = inDataLines.get(i);
			String[] cols = line.split(";");
    		String cl = cols[cols.length-1];
    		if(!excludedClasses.contains(cl))
    		{
    			String sysName = cols[0];
	    		String query = cols[1];
	    		Integer fold = sysQueryFolds.get(getKey(sysName, query));
	    		buffers.get(fold).append(line);
	            buffers.get(fold).append("\r\n");
    		}
    	}
		// writeBuffers appends, so the test files of an earlier run are removed first.
		KFoldSplitter.deleteFiles(outPutDir, numFolds, "test");
		KFoldSplitter.writeBuffers(buffers, "test", outPutDir, FILE_PREFIX);
	} 

	/**
	 * Reads inputDir/prefix + test-keyFolds-k.csv, for example cv-test-10-3.csv for 10 folds and k
	 * 3, and maps each row's first two columns to k. A pair already in the map is overwritten.
	 * CrossValidationTestSetReplacer also calls this with the data- prefix and a pair count as k.
	 */
	static void addQueriesAndFold(int keyFolds, int k,
			HashMap<String, Integer> sysQueryFolds, String inputDir, String prefix) throws IOException 
	{
		String dataSet = "test";
		
		String suffix = keyFolds + "-" + k;
		
		File dataFile = new File(inputDir + File.separator + prefix + dataSet + "-" + suffix +  ".csv");
		
    	List<String> lines = FileUtils.readLines(dataFile);
    	
    	for (String line : lines)
    	{
    		String[] cols =  line.split(";");
    		
    		String sysName = cols[0];
    		String query = cols[1];
    		String key = getKey(sysName, query);
    			
    		sysQueryFolds.put(key, k);
    	}
	}
	
	private static String getKey(String sysName, String query) 
	{
		return sysName + ";" + query;
	}

}
