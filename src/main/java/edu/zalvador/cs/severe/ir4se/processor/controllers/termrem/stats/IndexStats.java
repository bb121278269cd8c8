/*
 * Computes per-term statistics over the "text" field of a Lucene index: total and per-term
 * occurrence counts, document-frequency ratios, mean per-document frequency, a normalized entropy
 * and the variance of per-document tf-idf weights. Every method is static and keeps no state,
 * reading postings through MultiFields so results span all segments of the reader.
 */
package edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.stats;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;

public class IndexStats {
	
	/**
	 * Single field that every lookup here queries; StatsWritter also enumerates its terms.
	 */
	public static final String TEXT_IDX_FIELD = "text";
	
	public static long getTotalTfCorpus(IndexReader reader) throws IOException{
		Terms terms = MultiFields.getTerms(reader, TEXT_IDX_FIELD);
		return terms.getSumTotalTermFreq();
	}
	
	/**
	 * Sums p*log(p)/log(numDocs) over the term's postings, where p is the document's frequency
	 * divided by tfCorpus, then negates the sum; an absent term gives 0. Example: two documents
	 * with frequency 2, tfCorpus 4 and numDocs 4 give p 0.5, so each contribution is -0.25 and the
	 * result is 0.5.
	 */
	public static double getEntropyCorpus(IndexReader reader, String qTerm, long tfCorpus, int numDocs) throws IOException{
		Term termInstance = new Term(TEXT_IDX_FIELD, qTerm);
		PostingsEnum termEnum = MultiFields.getTermDocsEnum(reader, termInstance.field(), termInstance.bytes());
		
		double entropy = 0;
		
		if(termEnum != null){
			double logDocs = Math.log(numDocs);

			//Calculating entropy of query term
			while(termEnum.nextDoc() != PostingsEnum.NO_MORE_DOCS){			
				double prob = ((double)termEnum.freq())/tfCorpus;
				double contrib = prob*(Math.log(prob)/logDocs);
				entropy += contrib;
			}
		}

		return -entropy;
	}
	
	/**
	 * Returns {mean per-document frequency, -1}; the second slot is never changed here, and an
	 * absent term gives {0, -1}.
	 */
	public static double[] getAvgTFCorpus(IndexReader reader, String qTerm) throws IOException{
		Term termInstance = new Term(TEXT_IDX_FIELD, qTerm);
		PostingsEnum termEnum = MultiFields.getTermDocsEnum(reader, termInstance.field(), termInstance.bytes());
		
		double[] stats = { 0, -1 };
		
		if(termEnum == null)
			return stats;
		
		int docFreq = getCorpusDocFreq(reader, qTerm);
		// Sized by the term's document frequency, with one slot filled per posting visited below.
		double[] vals = new double[docFreq];
		
		int i = 0;
		while(termEnum.nextDoc() != PostingsEnum.NO_MORE_DOCS){	
			int freq = termEnum.freq();
			vals[i] = freq;
			i++;
		}	
				
		// A single posting skips DescriptiveStatistics, since the mean of one value is that value.
		stats[0] = (vals.length == 1 ? vals[0] : new DescriptiveStatistics(vals).getMean());
				
		return stats;
	}
	
	public static long getTfCorpus(IndexReader reader, String qTerm) throws IOException{
		Term termInstance = new Term(TEXT_IDX_FIELD, qTerm);
		
		return reader.totalTermFreq(termInstance);
	}

	public static double getCorpusDocFreqRatio(IndexReader reader, String qTerm) throws IOException{
		int docFreq = getCorpusDocFreq(reader, qTerm);
		int numDocs = reader.numDocs();
		// The cast comes before dividing, so 5 of 20 documents gives 0.25 rather than integer 0.
		return (double) docFreq/numDocs;
	}
	
	public static int getCorpusDocFreq(IndexReader reader, String qTerm) throws IOException{
		return reader.docFreq(new Term(TEXT_IDX_FIELD, qTerm));
	}

	/**
	 * Returns the sample variance of ln(1+freq)*idf over the term's documents, with idf =
	 * ln(1/docFreqRatio); a ratio of 0.25 gives idf of about 1.386. It returns 0 for an absent
	 * term or for fewer than two postings.
	 */
	public static double getVarianceTfIdf(String qTerm, IndexReader reader) throws IOException {
		double docFreqRatio = getCorpusDocFreqRatio(reader, qTerm);
		
		if(docFreqRatio == 0)
			return 0;

		double idf = Math.log(1/docFreqRatio);		
		Term termInstance = new Term(TEXT_IDX_FIELD, qTerm);
		PostingsEnum termEnum = MultiFields.getTermDocsEnum(reader, termInstance.field(), termInstance.bytes());
		List<Double> data = new ArrayList<>();
		
		if (termEnum != null){
			while (termEnum.nextDoc() != PostingsEnum.NO_MORE_DOCS) {
			    	
				int freq = termEnum.freq();				
			    
			    double tfidf = Math.log(1 + freq)*idf;
			    
			    data.add(tfidf);
			}
		}

		if(data.isEmpty() || data.size() == 1)
			return 0;

		double[] dataArray = new double[data.size()];
		
		int i = 0;
		for (Double tfidf : data) {
			dataArray[i] = tfidf;
			i++;
		}
		
		return new DescriptiveStatistics(dataArray).getVariance();
	}
}
