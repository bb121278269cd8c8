package edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.remover;

import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.entity.RetrievalInput;

import weka.core.Attribute;
import weka.core.FastVector;

/**
 * Implementation of a 3-Way classifier
 */
public class ThreeWayClassifierTermRemover extends ClassifierTermRemover2{
	
	/**
	 * Default constructor
	 * 
	 * @param input
	 * @throws Exception 
	 */
	public ThreeWayClassifierTermRemover(RetrievalInput input) throws Exception{
		super(input);
	}
	
	
	/**
	 * Decide from the predicted class whether the term is kept
	 */
	@Override
	public boolean evaluateInstance(double clVal, String clStr){
		if("-1".equals(clStr)){
			//do not keep
			return false;
		}
		
		if("1".equals(clStr)){
			//do keep
			return true;
		} 
		
		if("0".equals(clStr)){
			//do not keep
			return false;
		}
		
		throw new RuntimeException("Instance class undertermined: " + clVal);
	}
	
	/**
	 * Add the 3Way class attribute
	 */
	@Override
	public void addClassAttribute(FastVector atts){
	    FastVector vals = new FastVector();
	    
	    vals.addElement("-1");
	    vals.addElement("0");
	    vals.addElement("1");
	    
	    atts.addElement(new Attribute("class", vals));
	}
	
	@Override
	String getFeatureFileName() {
		return "features-terms-removed3.csv";
	}
}
