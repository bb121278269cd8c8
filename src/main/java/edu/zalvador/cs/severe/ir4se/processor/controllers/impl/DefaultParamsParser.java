package edu.zalvador.cs.severe.ir4se.processor.controllers.impl;

import edu.zalvador.cs.severe.ir4se.processor.controllers.ParamParser;
import edu.zalvador.cs.severe.ir4se.processor.exception.ParameterException;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Reads one key=value per line, split at the first '='. Keys and values are trimmed, an empty
 * value is kept, and blank lines and lines starting with '#' are skipped.
 */
public class DefaultParamsParser implements ParamParser {

    @Override
    public Map<String, String> readParamFile(String filePath) throws ParameterException {
        List<String> lines;
        try {
            lines = FileUtils.readLines(new File(filePath));
        } catch (IOException e) {
            throw new ParameterException("The parameter file (" + filePath + ") is not valid: " + e.getMessage());
        }

        // Keeps the file order, so a parameter file written back from the map reads the same.
        Map<String, String> params = new LinkedHashMap<>();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int separator = line.indexOf('=');
            if (separator == -1) {
                throw new ParameterException("Malformed line " + (i + 1) + " in " + filePath + ": " + line);
            }
            params.put(line.substring(0, separator).trim(), line.substring(separator + 1).trim());
        }
        return params;
    }
}
