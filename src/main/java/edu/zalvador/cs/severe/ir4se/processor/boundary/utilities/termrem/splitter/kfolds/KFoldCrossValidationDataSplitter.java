/*
 * Builds k-fold splits of a data file for several fold counts, with a KFoldRandomSplitter doing
 * the split itself. main empties the output directory, groups the query ids of a queries file by
 * system, and wraps each listed system's ids in a Weka data set. It passes those sets, the data
 * lines and the output directory to the splitter, then calls it once per fold count in ascending
 * order. The query map must be filled before the Weka sets are built.
 */
package edu.zalvador.cs.severe.ir4se.processor.boundary.utilities.termrem.splitter.kfolds;

import edu.zalvador.cs.severe.ir4se.processor.entity.Query;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.commons.io.FileUtils;

import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Instances;

public class KFoldCrossValidationDataSplitter 
{
	private static HashMap<String, Instances> sysQurInstances = new HashMap<String, Instances>();	

    private static String outPutDir;

	private static List<String> inDataLines;
	
	private static HashMap<String, List<Query>> queries  = new HashMap<String, List<Query>>();
    
	public static void main(String[] args) throws Exception 
	{
		
		String[] kFolds = args[0].split(",");
		String dataPath = args[1];
		String queriesFile = args[2];
		// A linked set keeps the listed order of systems and drops repeated names.
		HashSet<String> systems = new LinkedHashSet<String>(Arrays.asList(args[3].split(",")));
		outPutDir =  args[4];
		
		KFoldSplitter splitter = new KFoldRandomSplitter();
		
		// Deleting and recreating the directory removes every earlier output, not only files of
		// the requested fold counts.
		File folder = new File(outPutDir);
		FileUtils.deleteDirectory(folder);
		FileUtils.forceMkdir(folder);
		
		setQueriesToProcess(queriesFile, queries);
		createWekaInstances(systems);

		inDataLines = FileUtils.readLines(new File(dataPath));
		List<Integer> kFs = new ArrayList<Integer>();
		for (String kf : kFolds)
		{
			kFs.add(Integer.valueOf(kf));
		}
		Collections.sort(kFs);
		
		splitter.setInDataLines(inDataLines);
		splitter.setOutPutDir(outPutDir);
		splitter.setSysQurInstances(sysQurInstances);

		for (Integer keyFold : kFs)
		{
			splitter.processInputKFold(systems, keyFold);
		}
	} 

	private static void createWekaInstances(HashSet<String> systems) 
	{
		for (String system : systems) 
		{			
			Instances queryInstances = createQueryInstances(system, queries.get(system));
			sysQurInstances.put(system, queryInstances);
		}
	}
	
	/**
	 * Each line reads system;queryId, and ids are appended to that system's list in file order.
	 * Calling this twice on one map repeats them, and a non-numeric id throws
	 * NumberFormatException.
	 */
	public static void setQueriesToProcess(String queriesFile, HashMap<String, List<Query>> queries) throws IOException {
		List<String> lines = FileUtils.readLines(new File(queriesFile));
		
		for (String line : lines)
		{
			String[] cols = line.split(";"); 
			List<Query> sysQueries = queries.get(cols[0]);
			if (sysQueries == null)
			{
				sysQueries = new ArrayList<Query>();
				queries.put(cols[0], sysQueries);
			}
			sysQueries.add(new Query(Integer.valueOf(cols[1])));
		}
		
	}
	
	private static Instances createQueryInstances(String system, List<Query> queries) 
	{
		FastVector atts = new FastVector();
		atts.addElement(new Attribute("query"));
		Instances instances = new Instances(system, atts, 0);
	  	for(Query query : queries)
	  	{
	  		// One instance per query, holding only its id
	        Instance newInst = new Instance(1, new double[]{query.getQueryId()});
	        instances.add(newInst);
	        newInst.setDataset(instances);
	  	}
	  	return instances;
	}

}
