package edu.zalvador.cs.severe.ir4se.processor.boundary.utilities.termrem.splitter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;

/**
 * Rebuilds test sets for each data-point count. Each data line goes to every k whose data-test file
 * lists its system and query.
 */
public class CrossValidationTestSetReplacer 
{
		
	static final String FILE_PREFIX = "cv-";
	
    private static String outPutDir;

	private static String inputDir;
	
	private static List<String> inDataLines;
	
	static List<String> excludedClasses = Arrays.asList("0");

	public static void main(String[] args) throws Exception 
	{
				
		// Arguments are the data-point counts, data file, input dir, output dir and the ks. Both
		// lists are comma-separated, and the counts run in ascending order.
		String[] numDataPoints = args[0].split(",");
		String dataPath = args[1];
		inputDir = args[2];
		outPutDir = args[3];
		
		String[] ksNumberPairs = args[4].split(",");
		
		inDataLines = FileUtils.readLines(new File(dataPath));
		List<Integer> nPs = new ArrayList<Integer>();
		for (String np : numDataPoints)
		{
			nPs.add(Integer.valueOf(np));
		}
		Collections.sort(nPs);
		for (Integer numDataPoint : nPs)
		{
			processKNumDataPoint(numDataPoint, ksNumberPairs);
		}
	}

	private static void processKNumDataPoint(Integer numDataPoints, String[] ksNumberPairs) throws IOException 
	{
		HashMap<Integer, HashMap<String, Integer>> sysQueryFolds = new LinkedHashMap<Integer, HashMap<String, Integer>>();
		for (String k : ksNumberPairs)
		{
			int kNumberPairs = Integer.valueOf(k);
			// Each k keeps the pairs of its own file, since a pair can be listed in several files.
			HashMap<String, Integer> kQueries = new HashMap<String, Integer>();
			KFoldTestSetReplacer.addQueriesAndFold(numDataPoints, kNumberPairs, kQueries, inputDir, "data-");
			sysQueryFolds.put(kNumberPairs, kQueries);
		}
		HashMap<Integer, StringBuffer> buffers = initializeBuffers(ksNumberPairs);
		for (int i = 0; i < inDataLines.size(); i++) 
    	{
			String line = inDataLines.get(i);
			// Each line needs at least two ';' fields. The last field is the class, and lines of
			// class "0" are dropped.
			String[] cols = line.split(";");
    		String cl = cols[cols.length-1];
    		if(!excludedClasses.contains(cl))
    		{
    			String sysName = cols[0];
	    		String query = cols[1];
    			for (Map.Entry<Integer, HashMap<String, Integer>> kQueries : sysQueryFolds.entrySet())
    			{
    				// Pairs listed in no input file are left out. Every k is a buffer key.
    				if (kQueries.getValue().containsKey(getKey(sysName, query)))
    				{
    					buffers.get(kQueries.getKey()).append(line);
    					buffers.get(kQueries.getKey()).append("\r\n");
    				}
    			}
    		}
    	}
		writeBuffers(buffers, "test", outPutDir, "data-", numDataPoints);
	} 
	
	private static void writeBuffers(HashMap<Integer, StringBuffer> buffers, String dataSet, String outputDir, String prefix, int numFolds)
			throws IOException {
		Set<Map.Entry<Integer, StringBuffer>> entrySet = buffers.entrySet();
		for (Map.Entry<Integer, StringBuffer> entry : entrySet) 
		{
			Integer k = entry.getKey();
			StringBuffer buffer = entry.getValue();
			String suffix = numFolds + "-" + k;
			File outFile = new File(outputDir + File.separator + prefix
					+ dataSet + "-" + suffix + ".csv");
			// An earlier file of the same name is replaced. For 100 data points and k 3 the file is
			// data-test-100-3.csv.
			FileUtils.write(outFile, buffer.toString(), false);
		}
	}

	private static HashMap<Integer, StringBuffer> initializeBuffers(String[] ksNumberPairs) 
	{
		HashMap<Integer, StringBuffer> buffers = new HashMap<Integer, StringBuffer>();
		for (String np: ksNumberPairs) 
		{
			buffers.put(Integer.valueOf(np), new StringBuffer());
		}
		return buffers;
	}
	
	private static String getKey(String sysName, String query) 
	{
		return sysName + ";" + query;
	}

}
