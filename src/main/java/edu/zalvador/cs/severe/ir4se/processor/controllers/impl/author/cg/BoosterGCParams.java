/*
 * Immutable holder for the booster's flags and system name, handed to AuthorCGBooster; each
 * constructor fixes any value it does not take, setting docRank to false and system to null.
 */
package edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.cg;

public class BoosterGCParams {
	
	protected final boolean allAuthors;
	protected final boolean authorRank;
	protected final boolean docRank;
	protected final boolean boostRep;
	protected final String system;
	
	/**
	 * The only constructor that sets docRank from an argument.
	 */
	public BoosterGCParams(boolean allAuthors, boolean authorRank, boolean docRank,
			boolean boostRep) {
		super();
		this.allAuthors = allAuthors;
		this.authorRank = authorRank;
		this.docRank = docRank;
		this.boostRep = boostRep;
		this.system = null;
	}

	public BoosterGCParams(boolean allAuthors, boolean authorRank,
			boolean boostRep) {
		super();
		this.allAuthors = allAuthors;
		this.authorRank = authorRank;
		this.boostRep = boostRep;
		this.docRank = false;
		this.system = null;
	}

	/**
	 * The only constructor that keeps a system name; the processor uses this one.
	 */
	public BoosterGCParams(boolean allAuthors, boolean authorRank, boolean boostRep, String system) {
		super();
		this.allAuthors = allAuthors;
		this.authorRank = authorRank;
		this.boostRep = boostRep;
		this.docRank = false;
		this.system = system;
	}
	
	

}
