/*
 * Runs a batch of retrieval configurations. After one or two arguments are parsed into the static
 * fields, MassiveProcessor creates config files from the parameter file, runs them with the named
 * processor and summarizes them, all on the same list and in that order. Unlike Main, any failure
 * prints its trace and exits with status 1.
 */
package edu.zalvador.cs.severe.ir4se.processor.boundary;

import edu.zalvador.cs.severe.ir4se.processor.exception.ArgsException;
import edu.zalvador.cs.severe.ir4se.processor.exception.ParameterException;

import java.util.Arrays;
import java.util.List;

public class MainMassive {

	public static String paramFile;
	public static String retrievalProcessor;
	
	public static void main(String[] args){
		MassiveProcessor processor = new MassiveProcessor();
		try {
			execute(args, processor);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
	
	public static void execute(String[] args, MassiveProcessor processor) throws Exception {
		parseArguments(args);
		List<String> configFiles = processor.createConfigFiles(paramFile, retrievalProcessor);
		processor.runConfigurations(configFiles, retrievalProcessor);
		processor.summarize(configFiles);
	}
	
	private static void parseArguments(String[] args) throws ParameterException, ArgsException {
		if (args == null)
			throw new ArgsException();

		System.out.println(Arrays.toString(args));
		if (args.length!= 1 && args.length != 2)
			throw new ArgsException();

		paramFile= args[0];
		// With a single argument the processor name falls back to "DEFAULT".
		if (args.length == 1)
			retrievalProcessor = "DEFAULT";
		else
			retrievalProcessor = args[1];
	
	}

}
