/*
 * Reads run parameters from a string map and builds the input and output paths from them. Most
 * getters go through getParam, which rejects a missing or empty value with a ParameterException
 * naming the key. Those paths are therefore only built when base_dir or out_dir, and system, are
 * present. Input paths are the prefix base_dir/system/system plus a fixed suffix, and output paths
 * start with out_dir/system/. Typed getters parse booleans, doubles and enum names, and report a
 * bad value together with its key.
 */
package edu.zalvador.cs.severe.ir4se.processor.utils;

import edu.zalvador.cs.severe.ir4se.processor.exception.ParameterException;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

/**
 * Turns the parameters of a run into values and file paths. The input files of a system lie in
 * base_dir/system/ and start with the system name; the outputs go to out_dir/system/, named
 * [out_prefix-]system[-config_name].
 */
public class ParameterUtils {

    public static String getSystem(Map<String, String> params) throws ParameterException {
        return getParam("system", params);
    }

    /**
     * The path that every input file name of the system starts with: base_dir/system/system.
     */
    public static String getFilePathPrefix(Map<String, String> params) throws ParameterException {
        // getSystem runs twice, once for the folder and once for the start of the file name. For
        // example, base_dir /data and system ant give /data/ant/ant where the separator is a
        // slash.
        return getParam("base_dir", params) + File.separator + getSystem(params) + File.separator
                + getSystem(params);
    }

    public static String getCorpFilePath(Map<String, String> params) throws ParameterException {
        return getFilePathPrefix(params) + "_Corpus.txt";
    }

    public static String getDocMapPath(Map<String, String> params) throws ParameterException {
        return getFilePathPrefix(params) + "_Mapping.txt";
    }

    public static String getQueriesFilePath(Map<String, String> params) throws ParameterException {
        return getFilePathPrefix(params) + "_Queries.txt";
    }

    public static String getOriginalQueriesPath(Map<String, String> params) throws ParameterException {
        return getFilePathPrefix(params) + "_Original_Queries.txt";
    }

    public static String getQueriesExcludedFilePath(Map<String, String> params) throws ParameterException {
        return getFilePathPrefix(params) + "_Queries_excluded.txt";
    }

    public static String getQueriesFileInfoPath(Map<String, String> params) throws ParameterException {
        return getFilePathPrefix(params) + "_Queries_info.csv";
    }

    public static String getRelJudFilePath(Map<String, String> params) throws ParameterException {
        return getFilePathPrefix(params) + "_RelJudgments.txt";
    }

    public static String getStackTraceFilePath(Map<String, String> params) throws ParameterException {
        return getFilePathPrefix(params) + "_StackTraces.txt";
    }

    public static String getGraphFilePath(Map<String, String> params) throws ParameterException {
        return getFilePathPrefix(params) + "_CallGraph.txt";
    }

    /**
     * The history, first-author and javadoc authorship files, in this order.
     */
    public static String[] getAuthorshipFilePaths(Map<String, String> params) {
        // Without the checks of getFilePathPrefix, since the callers cannot throw them; they run
        // after the other inputs were read from the same folder.
        String system = params.get("system");
        // A missing base_dir or system becomes the text null in the path instead of an error. For
        // example, an unset base_dir gives null/ant/ant_Authorship_History.txt.
        String prefix = params.get("base_dir") + File.separator + system + File.separator + system;
        return new String[] {prefix + "_Authorship_History.txt", prefix + "_Authorship_First.txt",
                prefix + "_Authorship_Javadoc.txt"};
    }

    public static String getIndexFolderPath(Map<String, String> params) throws ParameterException {
        // No separator is added here, since getOutputFolder already ends with one. This gives
        // out_dir/system/index.
        return getOutputFolder(params) + "index";
    }

    public static String getIndexAuthorFolderPath(Map<String, String> params) throws ParameterException {
        return getOutputFolder(params) + "index-author";
    }

    /**
     * The value of config_name, or "" when there is none.
     */
    public static String getConfigName(Map<String, String> params) {
        // An explicitly empty value and an absent key both give "", and getResultsFilePath then
        // leaves out the config part.
        return params.getOrDefault("config_name", "");
    }

    public static String getRetrievalModel(Map<String, String> params) throws ParameterException {
        return getParam("model", params);
    }

    public static String getStatsFilePath(Map<String, String> params) throws ParameterException {
        return getResultsFilePath(params, "stats");
    }

    public static String getResultsFilePath(Map<String, String> params) throws ParameterException {
        return getResultsFilePath(params, "results");
    }

    /**
     * out_dir/system/[out_prefix-]system[-config_name]-suffix.csv
     */
    public static String getResultsFilePath(Map<String, String> params, String suffix) throws ParameterException {
        // Unlike getParam, this accepts an absent or empty out_prefix and then drops the prefix
        // and its dash. For example, out_dir out, system ant, config_name c1, no out_prefix and
        // suffix stats give out/ant/ant-c1-stats.csv.
        String prefix = params.getOrDefault("out_prefix", "");
        String configName = getConfigName(params);
        return getOutputFolder(params) + (prefix.isEmpty() ? "" : prefix + "-") + getSystem(params)
                + (configName.isEmpty() ? "" : "-" + configName) + "-" + suffix + ".csv";
    }

    public static boolean getBoolParam(String key, Map<String, String> params) throws ParameterException {
        return getBoolParam(key, key, params);
    }

    /**
     * The short code names the parameter in the error message when the value is missing or is not
     * true or false.
     */
    public static boolean getBoolParam(String shortCode, String key, Map<String, String> params)
            throws ParameterException {
        String value = params.get(key);
        // Only true or false pass, in any letter case. Null, empty or any other text, such as yes
        // or 1, throws. Boolean.parseBoolean ignores case, so TRUE gives true.
        if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) {
            throw new ParameterException("Parameter " + key + " (" + shortCode + ") must be true or false: " + value);
        }
        return Boolean.parseBoolean(value);
    }

    public static double getDoubleParam(String key, Map<String, String> params) throws ParameterException {
        try {
            // getParam throws first when the value is missing or empty. A value that is present
            // but not a number, such as 0,5, becomes a ParameterException that shows the raw
            // value.
            return Double.parseDouble(getParam(key, params));
        } catch (NumberFormatException e) {
            throw new ParameterException("Parameter " + key + " is not a number: " + params.get(key));
        }
    }

    public static <E extends Enum<E>> E getEnumParam(Map<String, String> params, String key, Class<E> enumClass)
            throws ParameterException {
        try {
            // The value is upper-cased before the lookup, so a lower-case value matches an
            // upper-case constant. On failure, the message lists every constant of the enum.
            return Enum.valueOf(enumClass, getParam(key, params).toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new ParameterException("Parameter " + key + " is not one of " + Arrays.toString(enumClass.getEnumConstants()) + ": " + params.get(key));
        }
    }

    private static String getOutputFolder(Map<String, String> params) throws ParameterException {
        // Ends with a separator so that callers can append a file or folder name directly.
        return getParam("out_dir", params) + File.separator + getSystem(params) + File.separator;
    }

    private static String getParam(String key, Map<String, String> params) throws ParameterException {
        String value = params.get(key);
        // An empty string counts as missing, so a key given with no value fails the same way as an
        // absent key.
        if (value == null || value.isEmpty()) {
            throw new ParameterException("Missing parameter: " + key);
        }
        return value;
    }
}
