package edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Encapsulates an authorship info: the contributions made to a class (file).
 * 
 */
public class ClassContribution {

	// Grouped by the author names
	private Map<String, AuthorContribution> clsContrib = new LinkedHashMap<String, AuthorContribution>();

	public Map<String, AuthorContribution> getClsContrib() {
		return clsContrib;
	}

	/**
	 * A second put with the same key replaces the earlier contribution, and insertion order is
	 * kept.
	 */
	public void addClassContribution(String cl, AuthorContribution contrib) {
		clsContrib.put(cl, contrib);
	}

}
