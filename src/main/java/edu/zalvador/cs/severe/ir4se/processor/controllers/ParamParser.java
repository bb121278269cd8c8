package edu.zalvador.cs.severe.ir4se.processor.controllers;

import edu.zalvador.cs.severe.ir4se.processor.exception.ParameterException;

import java.util.Map;

/**
 * Reads the parameters of a run from a file.
 */
public interface ParamParser {

    Map<String, String> readParamFile(String filePath) throws ParameterException;
}
