/*
 * Runs one retrieval processor over one parameter file. execute parses the arguments into the
 * static fields, and execute2 asks RetrievalFactory for a processor by name, attaches the given
 * stats accumulator and processes the system. Any exception, including one for bad arguments, is
 * printed and not rethrown, so the process does not end with an error status.
 */
package edu.zalvador.cs.severe.ir4se.processor.boundary;

import edu.zalvador.cs.severe.ir4se.processor.controllers.RetrievalProcessor;
import edu.zalvador.cs.severe.ir4se.processor.controllers.factory.RetrievalFactory;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.RetrievalStatsAccumulator;
import edu.zalvador.cs.severe.ir4se.processor.exception.ArgsException;
import edu.zalvador.cs.severe.ir4se.processor.exception.ParameterException;

import java.util.Arrays;

public class Main {

	/**
	 * Static state written by parseArguments and then read by execute, so parsing must come first.
	 */
	public static String paramFile;
	public static String retrievalProcessor;
	
	public static void main(String[] args) {	
		execute(args, new RetrievalStatsAccumulator());
	}
	
	public static void execute(String[] args, RetrievalStatsAccumulator statsAccumulator){
		try{
			parseArguments(args);
			execute2(statsAccumulator, paramFile, retrievalProcessor);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static void execute2(RetrievalStatsAccumulator statsAccumulator, String paramFile, String retrievalProcessor) throws Exception{
			RetrievalProcessor procesor = RetrievalFactory.createProcessor(retrievalProcessor);		
			procesor.setStatsAccumulator(statsAccumulator);
			procesor.processSystem(paramFile);			
	}
	
	private static void parseArguments(String[] args) throws ParameterException, ArgsException {
		if (args == null)
			throw new ArgsException();

		System.out.println(Arrays.toString(args));
		// Accepts one argument, the parameter file with processor "DEFAULT", or two, where the
		// second names the processor; for example [a.prop, X] selects X.
		if (args.length!= 1 && args.length != 2)
			throw new ArgsException();

		paramFile= args[0];
		if (args.length == 1)
			retrievalProcessor = "DEFAULT";
		else
			retrievalProcessor = args[1];
	
	}

}
