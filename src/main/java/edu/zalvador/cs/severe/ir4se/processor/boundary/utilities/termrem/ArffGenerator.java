package edu.zalvador.cs.severe.ir4se.processor.boundary.utilities.termrem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;

public class ArffGenerator {
    /**
     * A value of 2 declares class {-1, 1}; any other value declares {-1, 0, 1}. It only affects
     * the header, not which rows are written.
     */
    private static int numClasses;
    /**
     * A value of 1 keeps only the C attributes (columns 12 to 18), -1 only the B attributes
     * (columns 4 to 11), and 0 both. writeHeader and writeData must agree on this.
     */
    private static Integer feat;

    public static void main(String[] args) throws IOException {
        String inFolder = args[0];
        String outDir = args[1];
        numClasses = Integer.valueOf(args[2]);

        feat = Integer.valueOf(args[3]);

        File outDirectory = new File(outDir);
        // Clearing the folder first matters because writeData appends, so rows left over from an
        // earlier run would otherwise follow the new header.
        FileUtils.deleteDirectory(outDirectory);
        outDirectory.mkdir();

        File folder = new File(inFolder);
        File[] files = folder.listFiles();

        for (File file : files) {
            processFile2(file, outDir);
        }

    }

    private static void processFile2(File inFile, String outDir) throws IOException {
        List<String> lines = FileUtils.readLines(inFile);

        String inFileName = inFile.getName();
        // Drops a four-character extension, e.g. terms.csv becomes terms, which is used in output
        // names and the stats lines.
        inFileName = inFileName.substring(0, inFileName.length() - 4);

        HashMap<String, DataStats> stats = new HashMap<>();

        // The empty name means no system has been seen yet. writeDataAndReleaseBuffer ignores it,
        // so the first system change only creates the buffer and writes nothing.
        String prevSysName = "";
        List<String[]> buffer = null;
        // Tracks systems that already have a header, so a system that shows up again in a later,
        // non-adjacent run is appended under the same header instead of overwriting it.
        HashSet<String> headerProcessed = new HashSet<>();

        for (String line : lines) {
            if (line.trim().isEmpty())
                continue;

            String[] cols = line.split(";");
            String sysName = cols[0];

            // Groups are found only by comparing with the previous line, so the input does not
            // need to be sorted by system.
            if (!prevSysName.equals(sysName)) {
                buffer = writeDataAndReleaseBuffer(outDir, inFileName, stats, prevSysName, buffer, headerProcessed);
                prevSysName = sysName;
            }
            buffer.add(cols);
        }

        // Flushes the last group, which no later system change would trigger.
        buffer = writeDataAndReleaseBuffer(outDir, inFileName, stats, prevSysName, buffer, headerProcessed);

        printStats(inFileName, stats);

    }

    /**
     * Writes the buffered rows of prevSysName, registering its stats and header on first sight. It
     * always returns a new empty list, which the caller must take as its buffer.
     */
    private static List<String[]> writeDataAndReleaseBuffer(String outDir, String inFileName, HashMap<String, DataStats> stats, String prevSysName, List<String[]> buffer, HashSet<String> headerProcessed) throws IOException {
        if (!prevSysName.isEmpty()) {
            File sysFile = new File(outDir + File.separator + inFileName + "-" + prevSysName + ".arff");
            if (!headerProcessed.contains(prevSysName)) {
                // The stats entry must exist before writeData runs, because updateStats reads it
                // without a null check.
                stats.put(prevSysName, new DataStats());
                writeHeader(sysFile, prevSysName);
                headerProcessed.add(prevSysName);
            }
            writeData(sysFile, buffer, prevSysName, stats);
        }
        return new ArrayList<>();
    }

    private static void printStats(String inFileName, HashMap<String, DataStats> stats) {
        Set<Map.Entry<String, DataStats>> entrySet = stats.entrySet();

        for (Map.Entry<String, DataStats> entry : entrySet) {
            DataStats dataStats = entry.getValue();

            // Example: 2 minus ones, 3 zeros and 5 ones give total 10 and the line
            // file;sys;2;0.2;3;0.3;5;0.5;10.
            int total = dataStats.numZeros + dataStats.numOnes +
                    dataStats.numMinusOnes;

            String system = entry.getKey();
            StringBuffer buf = new StringBuffer();
            buf.append(inFileName);
            buf.append(";");

            buf.append(system);
            buf.append(";");

            buf.append(dataStats.numMinusOnes);
            buf.append(";");
            buf.append((double) dataStats.numMinusOnes / total);
            buf.append(";");

            buf.append(dataStats.numZeros);
            buf.append(";");
            buf.append((double) dataStats.numZeros / total);
            buf.append(";");

            buf.append(dataStats.numOnes);
            buf.append(";");
            buf.append((double) dataStats.numOnes / total);
            buf.append(";");

            buf.append(total);

            System.out.println(buf);
        }
    }

    /**
     * The label must equal "0", "1" or "-1" exactly. Anything else, such as "1.0" or a padded
     * value, throws and stops the whole run.
     */
    private static void updateStats(HashMap<String, DataStats> stats, String sysName, String cl) {
        DataStats dataStats = stats.get(sysName);
        if ("0".equals(cl)) {
            dataStats.numZeros++;
        } else if ("1".equals(cl)) {
            dataStats.numOnes++;
        } else if ("-1".equals(cl)) {
            dataStats.numMinusOnes++;
        } else {
            throw new RuntimeException("Wrong instance class: " + cl);
        }
    }

    static class DataStats {
        @Override
        public String toString() {
            return "DataStats [numMinusOnes=" + numMinusOnes + ", numZeros=" + numZeros + ", numOnes=" + numOnes + "]";
        }

        int numMinusOnes;
        int numZeros;
        int numOnes;
    }

    private static void writeData(File sysFile, List<String[]> buffer, String sysName, HashMap<String, DataStats> stats) throws IOException {
        if (buffer.isEmpty())
            return;

        StringBuffer bufferOut = new StringBuffer();

        // Columns 0 to 3, including the system name, are never attributes. The default range 4 to
        // 18 gives 15 values, matching the 8 B plus 7 C declarations. feat 1 gives 7 values and
        // feat -1 gives 8.
        int attrStartIdx = 4;
        int attrEndIdx = 19;
        if (feat == 1) {
            attrStartIdx = 12;
        } else if (feat == -1) {
            attrEndIdx = 12;
        }

        for (String[] cols : buffer) {
            for (int i = attrStartIdx; i < attrEndIdx; i++) {
                bufferOut.append(cols[i]);
                bufferOut.append(",");
            }

            // The class label is always taken from the last column, whatever the row length.
            String cl = cols[cols.length - 1];
            bufferOut.append(cl);
            bufferOut.append("\r\n");

            updateStats(stats, sysName, cl);
        }

        // Append mode puts these rows after the header and after any earlier group of the same
        // system.
        FileUtils.write(sysFile, bufferOut.toString(), true);
    }

    /**
     * Writes without the append flag, so it replaces the file. This is why it is called only once
     * per system.
     */
    private static void writeHeader(File sysFile, String sysName) throws IOException {
        StringBuffer header = new StringBuffer();
        header.append("@RELATION q-t_" + sysName);
        header.append("\r\n");
        header.append("\r\n");

        // feat 0 passes both this test and the next one, so both attribute blocks are declared.
        if (feat <= 0) {

            header.append("@ATTRIBUTE pos {CC, CD, CD-NN, DT, FW, FW-IN, FW-NN, IN, IN-JJ-NN, IN-JJ-NN-VB, IN-NN, IN-VB, JJ, JJ-NN, JJ-NN-VB, JJ-RB, JJ-VB, NN, NN-RB, NN-RB-VB, NN-VB, RB, RB-VB, RP, UH, VB, WH}");
            header.append("\r\n");

            header.append("@ATTRIBUTE df_B numeric");
            header.append("\r\n");

            header.append("@ATTRIBUTE tf_B numeric");
            header.append("\r\n");

            header.append("@ATTRIBUTE e_B numeric");
            header.append("\r\n");

            header.append("@ATTRIBUTE var_tfidf_B numeric");
            header.append("\r\n");

            header.append("@ATTRIBUTE avg_cooccur_B numeric");
            header.append("\r\n");

            header.append("@ATTRIBUTE tf_b numeric");
            header.append("\r\n");

            header.append("@ATTRIBUTE avg_pmi_B numeric");
            header.append("\r\n");

        }

        if (feat >= 0) {
            header.append("@ATTRIBUTE df_C numeric");
            header.append("\r\n");

            header.append("@ATTRIBUTE tf_C numeric");
            header.append("\r\n");

            header.append("@ATTRIBUTE e_C numeric");
            header.append("\r\n");

            header.append("@ATTRIBUTE var_tfidf_C numeric");
            header.append("\r\n");

            header.append("@ATTRIBUTE avg_cooccur_C numeric");
            header.append("\r\n");

            header.append("@ATTRIBUTE avg_pmi_C numeric");
            header.append("\r\n");

            header.append("@ATTRIBUTE q_type_l  {1, 2, 3}");
            header.append("\r\n");
        }

        if (numClasses == 2) {
            header.append("@ATTRIBUTE class  {-1, 1}");
        } else {
            header.append("@ATTRIBUTE class  {-1, 0, 1}");
        }
        header.append("\r\n");

        header.append("\r\n");
        header.append("@DATA");
        header.append("\r\n");
        FileUtils.write(sysFile, header.toString());
    }

}
