/*
 * Holds one author's contribution to one class as a modification count and a percentage, either
 * given directly or parsed from text.
 */
package edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author;

public class AuthorContribution {
	private int numMod;
	private double percMod;
	
	/**
	 * Non-numeric text throws NumberFormatException from the parse calls.
	 */
	public AuthorContribution(String numContr, String percContr) {
		this.numMod = Integer.valueOf(numContr).intValue();
		this.percMod = Double.valueOf(percContr).doubleValue();
	}
	
	public AuthorContribution(int numMod, double percMod) {
		this.numMod = numMod;
		this.percMod = percMod;
	}
	
	public int getNumMod() {
		return this.numMod;
	}
	
	public double getPercMod() {
		return this.percMod;
	}
}
