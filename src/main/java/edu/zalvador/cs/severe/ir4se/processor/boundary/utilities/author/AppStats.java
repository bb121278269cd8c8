/*
 * Computes authorship statistics for each system named in a comma-separated list of parameter
 * files given as the first argument. For each file it reads the parameters, the corpus with its
 * document map, the call graph and the first authorship file. It then clusters the documents by
 * author with AuthorClusterDataConnComp and lets AuthorStats append per-author, per-class rows to
 * output.txt. The file is deleted once at the start, so rows from every listed system collect in
 * one fresh file.
 */
package edu.zalvador.cs.severe.ir4se.processor.boundary.utilities.author;

import edu.uci.ics.jung.graph.Graph;
import edu.zalvador.cs.severe.ir4se.processor.controllers.ParamParser;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.DefaultParamsParser;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.ClassAuthor;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.ClassContribution;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.cg.AuthorCGParser;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.cg.cluster.AuthorClusterData;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.cg.cluster.AuthorClusterDataConnComp;
import edu.zalvador.cs.severe.ir4se.processor.entity.RetrievalDoc;
import edu.zalvador.cs.severe.ir4se.processor.exception.AuthorshipException;
import edu.zalvador.cs.severe.ir4se.processor.exception.CorpusException;
import edu.zalvador.cs.severe.ir4se.processor.exception.GraphException;
import edu.zalvador.cs.severe.ir4se.processor.exception.ParameterException;
import edu.zalvador.cs.severe.ir4se.processor.exception.ParseException;
import edu.zalvador.cs.severe.ir4se.processor.utils.ParameterUtils;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Compute authorship statistics for the systems given by a comma-separated list of parameter files
 *
 */
public class AppStats {
	
	
	public static void main(String[] args) throws Exception{
		String[] split = args[0].split(",");		
		
		String outFilePath = "output.txt";
		// deleteQuietly ignores a missing file; because AuthorStats appends, rows from earlier
		// runs would otherwise remain.
		FileUtils.deleteQuietly(new File(outFilePath));
		
		
		for(int i = 0; i < split.length; i++){
			String filePath = split[i];
			
			processFile(filePath, outFilePath);	
		}	

	}

	private static void processFile(String filepath, String outFilePath) throws ParameterException, CorpusException,
			ParseException, GraphException, AuthorshipException, Exception {		
		
		ParamParser parParser = new DefaultParamsParser(); 
		Map<String, String> params = parParser.readParamFile(filepath);		
		
		
		AuthorCGParser parser = new AuthorCGParser();
		
		List<RetrievalDoc> docs = parser.readCorpus(ParameterUtils.getCorpFilePath(params), ParameterUtils.getDocMapPath(params));
		System.out.println("Processing system: " + ParameterUtils.getSystem(params) + "- Number of classes: " + docs.size());
	
		Graph<String, String> callGraph = parser.readCallGraph(ParameterUtils.getGraphFilePath(params), "C");
		
		String[] authorshipFilePaths = ParameterUtils.getAuthorshipFilePaths(params);	
		
		
		// Only the first authorship path of each parameter file is processed.
		processAuthorFile(outFilePath, params, parser, docs, callGraph, authorshipFilePaths[0]);
	
	}

	private static void processAuthorFile(String outFilePath, Map<String, String> params, AuthorCGParser parser,
			List<RetrievalDoc> docs, Graph<String, String> callGraph, String authorFile) throws AuthorshipException,
			Exception {
		System.out.println("Processing file: " + authorFile);
		Map<ClassAuthor, ClassContribution> authorInfo = parser.readAuthorship(authorFile);		
		
		AuthorClusterData clusterData = new AuthorClusterDataConnComp(docs, authorInfo, callGraph, true, null, true);
		// Clustering has to run before AuthorStats prints, because printStats looks up the
		// author's context clusters and cluster documents.
		clusterData.clusterDocs();
		
		AuthorStats stats = new AuthorStats(authorInfo, clusterData);
		String authorshipType = getAuthorshipType(authorFile);
		stats.printStats(authorshipType, ParameterUtils.getSystem(params), outFilePath);
		
	}

	/**
	 * Maps the file suffix to a type label; for example "sys_Authorship_First.txt" gives "first".
	 * Any other name returns null, which ends up as the text "null" in the type column.
	 */
	private static String getAuthorshipType(String authorFile) {
		if(authorFile.endsWith("_Authorship_History.txt"))
			return "history";
		else if(authorFile.endsWith("_Authorship_First.txt"))
			return "first";
		else if(authorFile.endsWith("_Authorship_Javadoc.txt"))
			return "javadoc";
		return null;
		
	}
	

}
