/*
 * Prints the system name, the mean and the median number of relevant documents per query,
 * comma-separated, for each parameter file in the folder given as the first argument. Each file is
 * read as parameters, its relevance judgments are loaded with the document map, and each query's
 * relevant-document count is fed to DescriptiveStatistics.
 */
package edu.zalvador.cs.severe.ir4se.processor.boundary.utilities.author;

import edu.zalvador.cs.severe.ir4se.processor.controllers.ParamParser;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.DefaultParamsParser;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.cg.AuthorCGParser;
import edu.zalvador.cs.severe.ir4se.processor.entity.Query;
import edu.zalvador.cs.severe.ir4se.processor.entity.RelJudgment;
import edu.zalvador.cs.severe.ir4se.processor.exception.ParameterException;
import edu.zalvador.cs.severe.ir4se.processor.exception.RelJudgException;
import edu.zalvador.cs.severe.ir4se.processor.utils.ParameterUtils;

import java.io.File;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

/**
 * Compute statistics about relevance judgments (e.g., # docs per query, etc).
 *
 */
public class StatisticsRelJudgs {

	
	public static void main(String[] args) throws Exception{
		
		File f = new File(args[0]);
		// If the argument is not a folder, an error is printed and nothing is processed.
		if(!f.isDirectory()){
			System.err.println("The input is not a folder: " + f);
			return;
		}
		
		File[] listFiles = f.listFiles();
		// Every entry is read as a parameter file, subfolders included.
		for(File file : listFiles){			
			String filepath = file.getAbsolutePath();			
			processSystem(filepath);
		}
		
	}

	private static void processSystem(String filepath) throws ParameterException, RelJudgException {
		
		AuthorCGParser parser = new AuthorCGParser();
		
		ParamParser parParser = new DefaultParamsParser(); 
		Map<String, String> params = parParser.readParamFile(filepath);
		
		Map<Query, RelJudgment> relJudments = parser.readReleJudgments(ParameterUtils.getRelJudFilePath(params), ParameterUtils.getDocMapPath(params));	
		
		Set<Entry<Query, RelJudgment>> entrySet = relJudments.entrySet();
		
		double[] vals = new double[entrySet.size()];
		int i = 0;
		for(Entry<Query, RelJudgment> entry : entrySet){		
			// i tracks the position in vals while the entry set is iterated.
			vals[i] = entry.getValue().getRelevantDocs().size();
			i++;
		}
		
		double mean = new DescriptiveStatistics(vals).getMean();
		// The 50th percentile is the median; for example, counts 1, 2 and 10 give a mean of 4.33
		// and a median of 2. With no queries both values are NaN.
		double median = new DescriptiveStatistics(vals).getPercentile(50);
		
		System.out.println(ParameterUtils.getSystem(params) + "," + mean + "," + median);
		
		
	}

}
