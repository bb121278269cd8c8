/*
 * Plain holder for one set of evaluation metrics; only the ROC area sits behind a getter and
 * setter.
 */
package edu.zalvador.cs.severe.ir4se.processor.boundary.utilities.termrem.splitter.entity;

public class EvalStats 
{
	public double fpRate;
	public double precision;
	public double recall;
	public double fMeasure;
	private double rocArea;

	public double getRocArea() {
		return rocArea;
	}

	public void setRocArea(double rocArea) {
		this.rocArea = rocArea;
	}
}
