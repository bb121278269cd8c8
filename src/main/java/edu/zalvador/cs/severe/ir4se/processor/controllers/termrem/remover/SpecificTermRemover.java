package edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.remover;

import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.entity.RetrievalInput;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.utils.QueryTermUtils;
import edu.zalvador.cs.severe.ir4se.processor.entity.Query;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Remove specific terms, read per system from a file
 */
public class SpecificTermRemover extends QueryTermRemover{
	
	private static HashMap<String, List<String>> specificWords;
	
	private File fileWords = new File("words-to-remove.txt"); 

	/**
	 * Default constructor
	 * 
	 * @param input
	 * @throws IOException 
	 */
	public SpecificTermRemover(RetrievalInput input) throws IOException{
		super(input);
		readWords();
	}
	
	private void readWords() throws IOException{
		//make sure to read only once 
		if(specificWords != null){
			return;
		}
		
		// Kept only once the file has been read, so a failed read is tried again.
		HashMap<String, List<String>> words = new LinkedHashMap<String, List<String>>();
		List<String> lines = FileUtils.readLines(fileWords);
		for (String line : lines) {
			String[] tokens = line.split(",");
			words.put(tokens[0], Arrays.asList(tokens).subList(1, tokens.length));
		}
		specificWords = words;
	}
	
	@Override
	public Query processQuery(Query query) throws Exception {
		List<String> terms = specificWords.get(input.getSystem());
		return QueryTermUtils.removeTermsFromQuery(query, terms);
	}
	
}
