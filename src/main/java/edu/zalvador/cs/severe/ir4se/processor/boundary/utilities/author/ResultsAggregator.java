/*
 * Merges per-query evaluation results of a baseline processor and a second processor into one
 * semicolon-separated file in the output folder. The arguments are the input folder with one
 * subfolder per system, the output folder, comma-separated configs, the processor prefix, the
 * baseline name and comma-separated system names. For each config and each listed system it reads
 * both stats files and writes one row per query. Rows from the two files are paired by line
 * position, not by query value, so both files must list queries in the same order.
 */
package edu.zalvador.cs.severe.ir4se.processor.boundary.utilities.author;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Collects the results from IR evaluation (AP) in a single CSV file (for each query)
 *
 */
public class ResultsAggregator {

	private static final String SEMI = ";";
	/**
	 * k is the hour from 1 to 24, and minutes and seconds are not zero-padded, so 9:05:07 prints
	 * as "9:5:7".
	 */
	private static final SimpleDateFormat FORMAT = new SimpleDateFormat("MM/dd/yy k:m:s");
	
	public static void main(String[] args) throws IOException{
		File inFolder = new File(args[0]);
		File outFolder = new File(args[1]);
		
		String[] configs = args[2].split(",");
		
		String processorPrefix = args[3];
		String processorBaseLine = args[4];
		
		
		List<String> systems = Arrays.asList(args[5].split(","));		
		
		System.out.println("Processor: " + processorPrefix);
		File[] subFolders = inFolder.listFiles();
		
		
		// The name is fixed, and a non-append FileWriter overwrites any earlier output.
		File outFile = new File(outFolder + File.separator + "all-stats-lobs-tyrion.csv");
		
		try (FileWriter writer = new FileWriter(outFile)) {
						
			writeFields(writer, new String[]{"system","config","query","r_lucene","r_lobtyr_h","ap_lucene","ap_lobtyr_h","has_stack"});
			
			for(String config : configs){
			
				// Subfolders whose name is not in the systems list are skipped; the remaining ones
				// are processed in listFiles order.
				for(File subFold : subFolders){					
					String system = subFold.getName();
					
					if(!systems.contains(system))
						continue;
					
					// The timestamp is only logged; a missing algorithm stats file logs NA.
					String date = getDateModified(system, config, subFold, processorPrefix);
					System.out.println("System: " + system + ", Config: " + config + ", date modif hist.: " + date);
					processConfig(system, config, subFold, writer, processorPrefix, processorBaseLine);				
				}
				
				System.out.println("----------------------");
			}
			
			System.out.println("Data written in: " + outFile.getAbsolutePath());
			System.out.println("Done!");
			
			
		} catch (Exception e) {
			System.err.println(e.getMessage());
			e.printStackTrace();
			System.exit(1);
		}
		
	}

	

	private static String getDateModified(String system, String config, File subFold, String processorPrefix) throws IOException {
		// For example, prefix "P", system "sys" and config "c1" give "P-sys-c1-stats.csv".
		File statsFile = new File(subFold.getAbsoluteFile() + File.separator + processorPrefix + "-" + system + "-" + config + "-stats.csv");
		if (!statsFile.exists()) {
			return "NA";
		}
		
		BasicFileAttributes attr =  Files.readAttributes(statsFile.toPath(), BasicFileAttributes.class);
		FileTime lastModifiedTime = attr.lastModifiedTime();
		
		return FORMAT.format(new Date(lastModifiedTime.toMillis()));
	}



	private static void processConfig(String system, String config, File subFold, FileWriter writer, String processorPrefix, String processorBaseLine) throws IOException {
		
		// The baseline file name has no config part, so the same baseline, for example
		// "B-sys-stats.csv", is paired with every config.
		File statsFile = new File(subFold.getAbsoluteFile() + File.separator + processorBaseLine + "-" + system + "-" + "stats.csv");
		List<String> linesBaseline = readLines(statsFile);
		
		statsFile = new File(subFold.getAbsoluteFile() + File.separator + processorPrefix + "-" + system + "-" + config + "-stats.csv");		
		List<String> linesAlgo = readLines(statsFile);
		
		
		// A missing or unreadable baseline yields an empty list and no rows, while a missing
		// processor file only turns its fields into "NA".
		if(linesBaseline.size() == 0) {
			System.err.println("No data!!!");
			return;
		}
		
		// Starts at index 2, which skips the first two lines of each file.
		for(int i = 2; i < linesBaseline.size(); i++){
			String query = getField(linesBaseline, i, 0);
			String rBaseline = getField(linesBaseline, i, 1);
			String rAlgo = getField(linesAlgo, i, 1);
			
			
			String apBaseline = getField(linesBaseline, i, 8);
			String apAlgo = getField(linesAlgo, i, 8);
			
			String hasStack = getField(linesAlgo, i, 9);
			
			writeFields(writer, new String[]{system,config,query,rBaseline,rAlgo,apBaseline,apAlgo, hasStack});
		}		
		
	}
	
	/**
	 * Any IOException, including one for a missing file, becomes an empty list.
	 */
	private static List<String> readLines(File statsFile) throws IOException{
		try {
			return FileUtils.readLines(statsFile);
		} catch (IOException e) {
			return new ArrayList<String>();
		}
	}

	
	private static void writeFields(FileWriter writer, String[] fields) throws IOException{
		
		StringBuffer buf = new StringBuffer();
		for(String field : fields){
			buf.append(field);
			buf.append(SEMI);
		}
		// Removes the trailing separator; for example, {a,b} becomes "a;b".
		buf.delete(buf.length()-1, buf.length());		
		writer.write(buf.toString());
		writer.write("\r\n");
		
	}



	/**
	 * Returns "NA" when the line index is out of range or the field is missing. String.split drops
	 * trailing empty strings, so empty trailing fields also give "NA".
	 */
	private static String getField(List<String> lines, int i, int fieldNum) {
		if(i >= 0 && i < lines.size()){
			String line = lines.get(i);
			
			String[] split = line.split(";");
			
			if(fieldNum >= split.length)
				return "NA";
			else{
				return split[fieldNum];
				
			}
				
		}
		
		return "NA";
	}
	

}
