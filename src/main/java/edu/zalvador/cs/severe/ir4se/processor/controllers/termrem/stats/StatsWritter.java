/*
 * Writes semicolon-separated rows of term statistics, appending them to fixed CSV files, by
 * joining query-side values from TermFrequencyData with index-side values from IndexStats and a
 * Lucene reader over input.getIdxDir(). Each writer builds its whole output in a StringBuffer,
 * ends rows with CRLF, writes no header, and appends once through FileUtils.write with append set.
 * Methods that open their own reader close it in a finally block, while writeTermsFeatures uses a
 * reader the caller owns and leaves it open. previousQueryInfo supplies both the query count
 * written to rows and the creation dates of queries.
 */
package edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.stats;

import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.entity.RetrievalInput;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.remover.HistoryTermRemover;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.remover.features.TermFeatureProcessor.QueryRemovalStats;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.remover.features.TermFeatureProcessor.QueryTermPair;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.stats.TermFrequencyData.QueryStats;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.stats.TermFrequencyData.TermStats;
import edu.zalvador.cs.severe.ir4se.processor.entity.Query;
import edu.zalvador.cs.severe.ir4se.processor.entity.QueryInfo;
import edu.zalvador.cs.severe.ir4se.processor.entity.RetrievalDoc;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Fields;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.similarities.DefaultSimilarity;
import org.apache.lucene.util.BytesRef;

public class StatsWritter {

	/**
	 * Relative paths, so output lands in the process working directory and grows across runs
	 * because every write appends.
	 */
	private File fileBugDFDistro = new File("bug-df-distro.csv");
	private File fileCodeDFDistro = new File("code-df-distro.csv");
	private File fileQueryTermStats = new File("query-target-terms.csv");
	private File fileStats = new File("terms-stats.csv");
	private File fileQueryTermsRemoved = new File("query-stats-terms-removed.csv");
	private File fileFeaturesTermsRemoved = new File("features-terms-removed.csv");
	private File fileQueriesWithRemovedTerms = new File("queries-terms-removed.csv");
	
	/**
	 * Formats query creation dates, with milliseconds and a numeric zone offset, for the features
	 * file.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	
	private RetrievalInput input;
	private TermFrequencyData freqData;
	/**
	 * Its size minus one is written as the count of previous queries, while the full size serves
	 * as the document count in the query-side idf; getDateQuery also searches it by issue key.
	 */
	private List<QueryInfo> previousQueryInfo;
	/**
	 * A term contained here is flagged 1 in the rows, otherwise 0.
	 */
	private List<String> mostFreqTerms;
	
	public StatsWritter(RetrievalInput input, TermFrequencyData freqData,
			List<QueryInfo> previousQueryInfo, List<String> mostFreqTerms) {
		this.input = input;
		this.freqData = freqData;
		this.previousQueryInfo = previousQueryInfo;
		this.mostFreqTerms = mostFreqTerms;
	}

	/**
	 * Bug rows come from the query document-frequency percentages, sorted with
	 * HistoryTermRemover.frequenciesComparator4, and code rows come from every term in the index.
	 * One reader serves both writes and is closed even if a write fails.
	 */
	public void writeDFDistributions() throws IOException {
		//Extract and sort the distribution of BUG document frequencies
		ArrayList<Entry<String, Double>> listEntries = new ArrayList<Entry<String, Double>>(
				freqData.computeQueryPercDocFrequencies().entrySet());
		Collections.sort(listEntries, HistoryTermRemover.frequenciesComparator4);

		//Write the distributions of BUG and CODE document frequencies
		IndexReader reader = DirectoryReader.open(input.getIdxDir());
		try {
			writeBugDFDistro(previousQueryInfo, listEntries, reader);
			writeCodeDFDistro(previousQueryInfo, reader);
		} finally {
			reader.close();
		}
	}
	
	/**
	 * Columns are system; term; corpus document-frequency ratio; number of documents; query
	 * document-frequency ratio; previous query count. This column order differs from the bug file,
	 * so the two files need different column mappings.
	 */
	private void writeCodeDFDistro(List<QueryInfo> previousQueryInfo,
			IndexReader reader) throws IOException {
		Fields fields = MultiFields.getFields(reader);	
		
		Terms terms = fields.terms(IndexStats.TEXT_IDX_FIELD);
		TermsEnum termsEnum = terms.iterator();
		StringBuffer buffer = new StringBuffer();
		BytesRef termInBytes;
		while ((termInBytes = termsEnum.next()) != null) {
			String term = termInBytes.utf8ToString();
			int docFreq = termsEnum.docFreq();
			
			buffer.append(input.getSystem());
			buffer.append(";");
			buffer.append(term);
			buffer.append(";");
			buffer.append((double) docFreq/reader.numDocs());
			buffer.append(";");
			buffer.append(reader.numDocs());
			buffer.append(";");
			double dfRatio = freqData.getQueriesDocFreqRatio(term);
			buffer.append(dfRatio);
			buffer.append(";");
			buffer.append(previousQueryInfo.size() - 1);
			buffer.append("\r\n");
		}

		FileUtils.write(fileCodeDFDistro, buffer.toString(), true);
	}

	/**
	 * Columns are system; term; query document-frequency percentage (0 when the map value is
	 * null); previous query count; corpus ratio; number of documents. Rows follow the sorted order
	 * of listEntries.
	 */
	private void writeBugDFDistro(List<QueryInfo> previousQueryInfo,
			ArrayList<Entry<String, Double>> listEntries, IndexReader reader)
			throws IOException {
		StringBuffer buffer = new StringBuffer();
		
		for (Entry<String, Double> entry : listEntries) {
			String term = entry.getKey();
			
			buffer.append(input.getSystem());
			buffer.append(";");
			buffer.append(term);
			buffer.append(";");
			Double dfBug = entry.getValue();			
			buffer.append(dfBug == null ? 0 : dfBug.doubleValue());
			buffer.append(";");
			buffer.append(previousQueryInfo.size() - 1);
			buffer.append(";");
			buffer.append(IndexStats.getCorpusDocFreqRatio(reader, term));
			buffer.append(";");
			buffer.append(reader.numDocs());
			buffer.append("\r\n");
		}

		FileUtils.write(fileBugDFDistro, buffer.toString(), true);
	}

	/**
	 * Emits one row per (query, term, document) triple taken from freqData's target stats, so a
	 * term found in three documents yields three rows that repeat its query-level values.
	 */
	public void writeQueryTermsInfo() throws IOException {
		IndexReader reader = DirectoryReader.open(input.getIdxDir());
		DefaultSimilarity sim = new DefaultSimilarity();
		
		try {
			StringBuffer buffer = new StringBuffer();
	
			//There's one entry per query
			Set<Entry<Query, QueryStats>> qStatsES = freqData.getqTargetStats().entrySet();

			for (Entry<Query, QueryStats> entry : qStatsES) {
				Query query = entry.getKey();
	
				//Each query has potentially many terms
				Set<Entry<String, TermStats>> tStatsES = entry
						.getValue().getTermStats().entrySet();
				for (Entry<String, TermStats> entry2 : tStatsES) {
					String qTerm = entry2.getKey();
	
					//Get term DF ratio in the whole corpus
					double termDFPercCorp = IndexStats.getCorpusDocFreqRatio(
							reader, qTerm);
					
					// Corpus document frequency and ratio depend only on the term, so they are
					// read once per term, before the document loop.
					long termDFCorp = reader.docFreq(new Term(IndexStats.TEXT_IDX_FIELD, qTerm));

					//Term freq within query
					int tfQuery = entry2.getValue()
							.getTfQuery();
	
					Set<Entry<RetrievalDoc, Integer>> docTFsES = entry2
							.getValue().getDocTFs().entrySet();
					for (Entry<RetrievalDoc, Integer> entry3 : docTFsES) {
	
						buffer.append(input.getSystem());
						buffer.append(";");
						buffer.append(query.getQueryId());
						buffer.append(";");
						buffer.append(qTerm);
						buffer.append(";");
						buffer.append(tfQuery);
						buffer.append(";");
						double dfRatio = freqData
								.getQueriesDocFreqRatio(qTerm);
						buffer.append(dfRatio);
						buffer.append(";");
						
						Integer dfBug = freqData.getQueriesDocFreq(qTerm);
						
						dfBug = (dfBug == null ? Integer.valueOf(0) : dfBug);
						
						// DefaultSimilarity gives tf = sqrt(freq) and idf = 1 +
						// ln(numDocs/(docFreq+1)). With tfQuery 4, dfBug 1 and ten entries in
						// previousQueryInfo this is 2 * (1 + ln 5), about 5.22. A term missing
						// from the query stats counts as docFreq 0.
						float tfIdf1 = sim.tf(tfQuery)*sim.idf(dfBug.intValue(), previousQueryInfo.size());
						buffer.append(tfIdf1);
						buffer.append(";");
						buffer.append(entry3.getKey().getDocId());
						buffer.append(";");
						buffer.append(entry3.getValue());
						buffer.append(";");
						buffer.append(termDFPercCorp);
						buffer.append(";");
						
						// Same weighting on the document side: the term's frequency in this
						// document against its corpus document frequency and the reader's document
						// count.
						float tfIdf2 = sim.tf(entry3.getValue().intValue())*sim.idf(termDFCorp, reader.numDocs());
						
						buffer.append(tfIdf2);
						buffer.append(";");
						buffer.append(mostFreqTerms.contains(qTerm) ? "1" : "0");
						buffer.append(";");
						
						// Query-side entropy takes the term's total frequency over the queries as
						// its denominator.
						int ct = freqData.getTfQueries(qTerm);
						double entropy = freqData.getEntropyQueries(qTerm,ct);
						
						buffer.append(entropy);
						buffer.append(";");

						// Passing the term's own total corpus frequency makes each probability the
						// share of this term's occurrences that falls in one document.
						long ct2 = IndexStats.getTfCorpus(reader, qTerm);
						double entropy2 = IndexStats.getEntropyCorpus(reader, qTerm, ct2, reader.numDocs());
						
						buffer.append(entropy2);
						buffer.append("\r\n");
					}
				}
			}
			FileUtils.write(fileQueryTermStats, buffer.toString(), true);
		} finally {
			reader.close();
		}
	}

	/**
	 * Writes one row per entry of queryTermsFreq, mixing the term's frequency in this query,
	 * membership flags for mostFreqTerms, tgtComTerms and prevTgtTerms, and paired query-side and
	 * corpus-side counts, shares, averages and entropies.
	 */
	public void writeQueryStats(Query query, HashMap<String, Integer> queryTermsFreq,
			Set<String> tgtComTerms, LinkedHashSet<String> prevTgtTerms) throws IOException {
		StringBuffer buffer = new StringBuffer();
		IndexReader reader = DirectoryReader.open(input.getIdxDir());

		try {
			// Totals are computed once and used as denominators for each term's share of all
			// occurrences; 30 of 600 corpus occurrences gives 0.05.
			int totalCT = freqData.getTotalTfQueries();
			long totalCT2 = IndexStats.getTotalTfCorpus(reader);
			
			for (Entry<String, Integer> qTermFreq : queryTermsFreq
					.entrySet()) {

				String qTerm = qTermFreq.getKey();

				buffer.append(input.getSystem());
				buffer.append(";");
				buffer.append(query.getQueryId());
				buffer.append(";");
				buffer.append(qTerm);
				buffer.append(";");
				buffer.append(qTermFreq.getValue());
				buffer.append(";");
				double dfRatio = freqData.getQueriesDocFreqRatio(qTerm);
				buffer.append(dfRatio);
				buffer.append(";");
				buffer.append(mostFreqTerms.contains(qTerm) ? "1" : "0");
				buffer.append(";");
				buffer.append(tgtComTerms.contains(qTerm) ? "1" : "0");
				buffer.append(";");
				buffer.append(prevTgtTerms.contains(qTerm) ? "1" : "0");
				buffer.append(";");
				
				int numPrevQueries = previousQueryInfo.size() - 1;
				buffer.append(numPrevQueries);
				buffer.append(";");
				buffer.append(IndexStats.getCorpusDocFreqRatio(reader, qTerm));
				buffer.append(";");
				buffer.append(reader.numDocs());
				
				buffer.append(";");
				int ct = freqData.getTfQueries(qTerm);
				buffer.append(ct);
				buffer.append(";");
				buffer.append((double)ct/totalCT);
								
				buffer.append(";");
				// Both average arrays are written in full, two columns each, and the corpus one
				// carries -1 in its second slot.
				double[] avgTF = freqData.getAvgTFQueries(qTerm);
				buffer.append(avgTF[0]);
				buffer.append(";");
				buffer.append(avgTF[1]);
				
				buffer.append(";");
				double entropy = freqData.getEntropyQueries(qTerm,ct);
				buffer.append(entropy);
				
				buffer.append(";");
				long ct2 = IndexStats.getTfCorpus(reader, qTerm);
				buffer.append(ct2);
				
				buffer.append(";");
				buffer.append((double) ct2/totalCT2);
				
				buffer.append(";");
				double[] avgTF2 = IndexStats.getAvgTFCorpus(reader, qTerm);
				buffer.append(avgTF2[0]);
				buffer.append(";");
				buffer.append(avgTF2[1]);
				
				buffer.append(";");
				double entropy2 = IndexStats.getEntropyCorpus(reader, qTerm, ct2, reader.numDocs());
				buffer.append(entropy2);
				buffer.append("\r\n");				
			}
			
			FileUtils.write(fileStats, buffer.toString(), true);
		} finally {
			reader.close();
		}
	}

	/**
	 * Appends a single summary row for one query, and that row ends with a semicolon before CRLF.
	 */
	public void writeQueryStats(QueryRemovalStats qStats) throws IOException {
		StringBuffer buffer = new StringBuffer();
		buffer.append(input.getSystem());
		buffer.append(";");
		buffer.append(qStats.query.getQueryId());
		buffer.append(";");		
		buffer.append(qStats.numTermsQuery);
		buffer.append(";");
		buffer.append(qStats.numTermsRemoved);
		buffer.append(";");
		buffer.append(qStats.baselineEff);
		buffer.append(";");
		buffer.append(qStats.finalEff);
		buffer.append(";");
		buffer.append(qStats.wouldBeEmpty ? "1" : "0");
		buffer.append(";");
		buffer.append("\r\n");
		
		FileUtils.write(fileQueryTermsRemoved, buffer.toString(), true);
	}
	
	/**
	 * Appends one row per removed term. The reader belongs to the caller and is not closed here,
	 * and the totals are taken once so every term's features share the same denominators.
	 */
	public void writeTermsFeatures(QueryRemovalStats qStats, List<String> qTerms, IndexReader reader, String[] allQTermsPos) throws IOException {
		List<QueryTermPair> termsRemoved = qStats.termsRemoved;		
		StringBuffer buffer = new StringBuffer();	
		
		int totalTfQueries = freqData.getTotalTfQueries();
		long totalTfCorpus = IndexStats.getTotalTfCorpus(reader);
		
		for (QueryTermPair quTermPair : termsRemoved) {		
			String qTerm = quTermPair.term;
			// The features array is written in the order freqData returns it, each value through
			// toString, so its length decides how many columns sit between the term and the date.
			Object[] features = freqData.getQuTermFeatures(qTerm, qStats.query, qTerms, totalTfQueries, reader, totalTfCorpus, allQTermsPos, qStats.netNumTermsQuery);
			
			buffer.append(input.getSystem());
			buffer.append(";");		
			buffer.append(qStats.query.getQueryId());
			buffer.append(";");		
			buffer.append(qStats.numTermsQuery);
			buffer.append(";");		
			buffer.append(qTerm);
			buffer.append(";");
			
			for(Object feat : features){
				buffer.append(feat.toString());
				buffer.append(";");
			}
			
			buffer.append(getDateQuery(qStats.query));
			buffer.append(";");
			buffer.append(quTermPair.rankEffect);
			buffer.append(";");
			buffer.append(quTermPair.baselineEff);
			buffer.append(";");
			buffer.append(quTermPair.effectiveness);
			buffer.append(";");
			buffer.append(quTermPair.type);			
			buffer.append(";");		
			buffer.append("\r\n");
		}
		
		FileUtils.write(fileFeaturesTermsRemoved, buffer.toString(), true);		
	}
	
	/**
	 * Finds the entry that equals a new QueryInfo built from the query's ISSUE_ID attribute, then
	 * formats its creation date. A key not in the list gives index -1, and get then throws
	 * IndexOutOfBoundsException.
	 */
	private String getDateQuery(Query query) {
		String issueKey = (String) query.getInfoAttribute("ISSUE_ID");
		int i = previousQueryInfo.indexOf(new QueryInfo(issueKey));
		QueryInfo queryInfo = previousQueryInfo.get(i);
		return dateFormat.format(queryInfo.getCreated());
	}
	
	/**
	 * Writes one row per query, holding the system and the query id.
	 */
	public void writeQueriesWithRemovedTerms(List<Query> queries) throws IOException {
		StringBuffer buffer = new StringBuffer();
		
		for(Query query : queries){
			buffer.append(input.getSystem());
			buffer.append(";");		
			buffer.append(query.getQueryId());
			buffer.append("\r\n");
		}
		
		FileUtils.write(fileQueriesWithRemovedTerms, buffer.toString(), true);
	}
}
