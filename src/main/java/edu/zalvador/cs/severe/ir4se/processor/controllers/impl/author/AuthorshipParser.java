/*
 * Reads an authorship file in which each line is a class name followed by repeating
 * author;count;percentage triples. It builds a map from each author to a ClassContribution that
 * gathers the author's AuthorContribution for every class they appear in. Authors keep their
 * first-seen order.
 */
package edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author;

import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.DefaultRetrievalParser;
import edu.zalvador.cs.severe.ir4se.processor.exception.AuthorshipException;
import edu.zalvador.cs.severe.ir4se.processor.utils.ExceptionUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class AuthorshipParser extends DefaultRetrievalParser {

	public Map<ClassAuthor,ClassContribution> readAuthorship(String authFilePath) throws AuthorshipException {
		Map<ClassAuthor,ClassContribution> authorInfo = new LinkedHashMap<ClassAuthor,ClassContribution>();
		
		try (BufferedReader br = new BufferedReader(new FileReader(authFilePath))) {
		    String readLine;
		    
		    while ((readLine = br.readLine()) != null) {
		    	String[] split = readLine.split(";");
		    	String cl = split[0];
		    	
		    	// Each triple takes three fields after the class name: "A.java;u1;4;0.5;u2;1;0.1"
		    	// has 7 fields and gives 2 triples, at positions 1–3 and 4–6, while fewer than 3
		    	// trailing fields are ignored.
		    	for(int i=0; i < split.length/3; i++) {
		    		// Get and process author id
		    		String authorID = split[i*3+1];
		    		ClassAuthor author = new ClassAuthor(authorID);
		    		
		    		// Reusing an existing entry relies on ClassAuthor equality, so repeated author
		    		// ids accumulate into one ClassContribution.
		    		ClassContribution clContrib = authorInfo.get(author);
		    		if (clContrib == null) {
		    			clContrib = new ClassContribution();
		    		}
		    		
		    		// Get and process percentage and num of contrib info
		    		String numContr = split[i*3+2];
		    		String percContr = split[i*3+3];
		    		AuthorContribution contrib = new AuthorContribution(numContr, percContr);
		    		
		    		clContrib.addClassContribution(cl, contrib);
		    		// Putting an existing key again keeps its original position in the
		    		// LinkedHashMap.
		    		authorInfo.put(author, clContrib);
		    	}
		    }
		} catch (IOException e) {
        	// Only IO errors are wrapped; a bad number or short line propagates as an unchecked
        	// exception.
        	AuthorshipException exception = new AuthorshipException(e.getMessage());
            ExceptionUtils.addStackTrace(e, exception);
            throw exception;
		}
		return authorInfo;
	}
}
