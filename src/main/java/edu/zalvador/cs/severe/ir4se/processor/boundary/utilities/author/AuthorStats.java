/*
 * Reports authorship against author clusters. printStats walks every author and each class that
 * author contributed to, finds which of the author's context clusters holds the class's document,
 * and appends one semicolon-separated row per match. processSubclusters instead lists sub-clusters
 * holding more than 10% of the classes and strips from each one the documents that also appear in
 * any sub-cluster after it in size order. That removal changes the cluster sets held by
 * clusterData. computeStats has an empty body.
 */
package edu.zalvador.cs.severe.ir4se.processor.boundary.utilities.author;

import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.AuthorContribution;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.ClassAuthor;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.ClassContribution;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.cg.cluster.AuthorClusterData;
import edu.zalvador.cs.severe.ir4se.processor.entity.RetrievalDoc;

import java.io.FileWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Compute Author-related statistics
 *
 */
public class AuthorStats {

	private Map<ClassAuthor, ClassContribution> authorInfo;
	private AuthorClusterData clusterData;
	/**
	 * Prints at most three decimals, drops trailing zeros and has no required integer digit; for
	 * example, 12.34567 gives "12.346" and 0.5 gives ".5".
	 */
	private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("###.###");
	
	public AuthorStats(Map<ClassAuthor, ClassContribution> authorInfo, AuthorClusterData clusterData) {
		super();
		this.authorInfo = authorInfo;
		this.clusterData = clusterData;
	}


	public void computeStats(){
	}
	
	
	public void printStats(String authorshipType, String system, String outFilePath) throws Exception{
		
		
		Set<Entry<ClassAuthor, ClassContribution>> entrySet = this.authorInfo.entrySet();
		
		// Opens the file in append mode, so each call adds rows after the existing ones.
		try (FileWriter writer = new FileWriter(outFilePath, true)) {		
		
			for(Entry<ClassAuthor, ClassContribution> entry : entrySet){
				Set<Entry<String, AuthorContribution>> contribEntries = entry.getValue().getClsContrib().entrySet();
				
				for(Entry<String, AuthorContribution> contribEntry : contribEntries){
					
					ClassAuthor author = entry.getKey();
					String className = contribEntry.getKey();				
					AuthorContribution contrib = contribEntry.getValue();
					
					// A class with no document, or whose document sits in none of the author's
					// clusters, gets null and produces no row.
					String subCluster = getSubCluster(className, author);				
					if(subCluster != null){
						// Keeps the id's suffix after the last hyphen; for example, "a-3" gives
						// "3". An id with no hyphen yields index -1, so the whole id is kept.
						int i = subCluster.lastIndexOf("-");
						subCluster = subCluster.substring(i+1, subCluster.length());
						
						// Row columns: system;type;author;class;number of
						// modifications;percentage;sub-cluster suffix;author-suffix.
						StringBuffer buf = new StringBuffer();
						buf.append(system);
						buf.append(";");		
						
						buf.append(authorshipType);
						buf.append(";");		
						
						buf.append(author.getAuthorID());
						buf.append(";");					
						
						buf.append(className);
						buf.append(";");
						
						buf.append(contrib.getNumMod());
						buf.append(";");
						
						buf.append(DECIMAL_FORMAT.format(contrib.getPercMod()));
						buf.append(";");
						
						buf.append(subCluster);
						buf.append(";");
						
						// Joins the author ID and the suffix; for example, author 7 with suffix 3
						// gives "7-3".
						buf.append(author.getAuthorID() + "-" + subCluster);					
						buf.append("\n");					
						
						writer.append(buf.toString());
					}
				}			
			}
			
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Returns the first of the author's context cluster ids whose document set contains the
	 * class's document. If several contain it, the result depends on the set's iteration order.
	 */
	private String getSubCluster(String className, ClassAuthor author){
		
		Set<String> ids = clusterData.getContextClusters().get(author);
		
		RetrievalDoc retrievalDoc = clusterData.getDocsCacheByName().get(className);
		
		if(retrievalDoc == null)
			return null;
		
		for(String id : ids){
			Set<RetrievalDoc> docs = clusterData.getAuthorClusterDocs().get(id);
			
			if(docs.contains(retrievalDoc))
				return id;
		}		
		
		return null;
	}
	
	
	/**
	 * numClasses is the denominator; for example, with 100 classes a size of 11 gives 0.11 and is
	 * kept, while a size of 10 gives exactly 0.1 and is dropped.
	 */
	public void processSubclusters(int numClasses){
		Map<String, Set<RetrievalDoc>> subClusters = this.clusterData.getAuthorClusterDocs(); 
		Set<Entry<String, Set<RetrievalDoc>>> entrySet = subClusters.entrySet();
		Map<String, Set<RetrievalDoc>> largeSubClusters = new LinkedHashMap<>();
		
		for(Entry<String, Set<RetrievalDoc>> entry : entrySet){
			int subClSize = entry.getValue().size();
			double perc = (double) subClSize / numClasses;
			
			if(perc > 0.1)	{
				largeSubClusters.put(entry.getKey(), entry.getValue());					
			}
			
		}
		
		
		// Collections.sort is stable, so sub-clusters of equal size keep the LinkedHashMap's
		// insertion order.
		ArrayList<Entry<String, Set<RetrievalDoc>>> sortedSubClusters = new ArrayList<Entry<String, Set<RetrievalDoc>>>(largeSubClusters.entrySet());
		// Largest sub-clusters first
		Collections.sort(sortedSubClusters, new Comparator<Entry<String, Set<RetrievalDoc>>>() {			

			@Override
			public int compare(Entry<String, Set<RetrievalDoc>> o1, Entry<String, Set<RetrievalDoc>> o2) {
				
				return Integer.compare(o2.getValue().size(), o1.getValue().size());				
			}
		});
		
		
		for(int i = 0; i < sortedSubClusters.size(); i++){
			Entry<String, Set<RetrievalDoc>> entry = sortedSubClusters.get(i);
			
			Set<RetrievalDoc> values = entry.getValue();
			int size = values.size();
			System.out.println(entry.getKey() + " - " + size);
			
			List<RetrievalDoc> docsToRem = new ArrayList<>();
			
			// Removals are collected first and applied after the loop, because removing from the
			// set while iterating it could break the iteration.
			for(RetrievalDoc retrievalDoc : values){
				
				// Only later entries are checked, so a document ends up only in the last sorted
				// sub-cluster that contains it. For example, a document in A (30 docs) and B (20
				// docs) is removed from A and kept in B.
				if(isInOthers(retrievalDoc, sortedSubClusters, i+1)){					
					docsToRem.add(retrievalDoc);
					size--;
				}
			}	
			
			for(RetrievalDoc retrievalDoc : docsToRem){
				values.remove(retrievalDoc);
			}
		}
		
		
		// The second listing shows the sizes after the removals.
		System.out.println("------------------------------------------------------");
		
		for(Entry<String, Set<RetrievalDoc>> entry : sortedSubClusters){			
			System.out.println(entry.getKey() + " - " + entry.getValue().size());
		}
		
		subClusters = this.clusterData.getAuthorClusterDocs(); 
		entrySet = subClusters.entrySet();
		
	}
	
	/**
	 * Scans the sorted list from index i to its end.
	 */
	private boolean isInOthers(RetrievalDoc retrievalDoc, ArrayList<Entry<String, Set<RetrievalDoc>>> sortedSubClusters, int i){
		for(int j = i; j < sortedSubClusters.size(); j++){
			Entry<String, Set<RetrievalDoc>> entry = sortedSubClusters.get(j);
			
			Set<RetrievalDoc> values = entry.getValue();
			
			if(values.contains(retrievalDoc)){
				return true;
			}
		}	
		return false;
	}
	
	
}
