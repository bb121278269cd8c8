package edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.stats;

import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.entity.RetrievalInput;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.utils.QueryTermUtils;
import edu.zalvador.cs.severe.ir4se.processor.entity.Query;
import edu.zalvador.cs.severe.ir4se.processor.entity.QueryInfo;
import edu.zalvador.cs.severe.ir4se.processor.entity.RetrievalDoc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.apache.lucene.index.IndexReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class keeps term frequency and tf number of terms occurring in a query and
 * corpus.
 */
public class TermFrequencyData {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(TermFrequencyData.class);
	private HashMap<Set<String>, Integer> cooccurCorpusDocFreq;
	private HashMap<Set<String>, Integer> cooccurQueriesDocFreq;
	private HashMap<String, List<TFInfo>> queriesTermFrequencies;
	private HashMap<String, List<TFInfo>> corpusTermFrequencies;
	private HashMap<Query, QueryStats> qTargetStats;
	private final int numQueryDocs;
	private final int numCorpusDocs;

	/**
	 * Instantiates a new TF data.
	 *
	 * @param numQueryDocs the number of query docs
	 * @param numCorpusDocs the number of docs in the corpus
	 */
	public TermFrequencyData(int numQueryDocs, int numCorpusDocs) {
		// LinkedHashMap keeps terms in first-seen order. Initial capacities are only sized from
		// the document counts.
		queriesTermFrequencies = new LinkedHashMap<String, List<TFInfo>>(numQueryDocs);
		corpusTermFrequencies = new LinkedHashMap<String, List<TFInfo>>(numCorpusDocs);
		cooccurQueriesDocFreq = new LinkedHashMap<Set<String>, Integer>(numQueryDocs);
		cooccurCorpusDocFreq = new LinkedHashMap<Set<String>, Integer>(numCorpusDocs);
		this.numQueryDocs = numQueryDocs;
		this.numCorpusDocs = numCorpusDocs;
		qTargetStats = new LinkedHashMap<Query, QueryStats>();
	}

	/**
	 * Compute query percentage frequencies.
	 *
	 * @return the hash map
	 */
	public HashMap<String, Double> computeQueryPercDocFrequencies() {
		HashMap<String, Double> docFrequenciesPerc = new HashMap<String, Double>();
		Set<Map.Entry<String, List<TFInfo>>> entrySet = queriesTermFrequencies
				.entrySet();
		for (Map.Entry<String, List<TFInfo>> entry : entrySet) {
			// Fraction of query documents containing the term. For example, 3 of 12 gives 0.25.
			double perc = ((double) entry.getValue().size()) / numQueryDocs;
			docFrequenciesPerc.put(entry.getKey(), perc);
		}
		return docFrequenciesPerc;
	}

	/**
	 * Compute corpus term frequencies.
	 *
	 * @param corpusDocs the corpus docs
	 */
	public void computeCorpusTermFrequencies(List<RetrievalDoc> corpusDocs) {
		LOGGER.debug("Corpus term. freqs...");
		for (RetrievalDoc doc : corpusDocs) {
			String allText = doc.getDocText();
			String[] terms = allText.split(" ");
			String docId = doc.getDocId().toString();
			for (String term : terms) {
				List<TFInfo> tfDocsInfo = getCorpusTFInfo(term);
				if (tfDocsInfo == null) {
					tfDocsInfo = new ArrayList<TFInfo>();
					corpusTermFrequencies.put(term, tfDocsInfo);
				}
				// A term's list holds at most one TFInfo per document, so its size is the term's
				// document frequency. nt is the token count of the whole document, including empty
				// tokens from repeated spaces.
				int i = tfDocsInfo.indexOf(new TFInfo(docId));
				TFInfo tfInfo = null;
				if (i != -1) {
					tfInfo = tfDocsInfo.get(i);
				} else {
					// tf starts at 0 and addTf increments it and refreshes percTf. For the text "a
					// b a", term "a" ends with tf 2, nt 3 and percTf about 0.667.
					tfInfo = new TFInfo(0, docId, terms.length);
					tfDocsInfo.add(tfInfo);
				}
				tfInfo.addTf();
			}
		}
	}
	
	/**
	 * Gets the corpus tf info.
	 *
	 * @param term the term
	 * @return the corpus tf info
	 */
	public List<TFInfo> getCorpusTFInfo(String term) {
		return corpusTermFrequencies.get(term);
	}

	/**
	 * Compute query term frequencies.
	 *
	 * @param previousQueryInfo the query info
	 */
	public void computeQueriesTermFrequencies(List<QueryInfo> previousQueryInfo) {
		LOGGER.debug("Queries term. freqs...");
		for (QueryInfo info : previousQueryInfo) {
			String allText = getTextFromQueryInfo(info);
			String[] terms = allText.split(" ");
			String docId = info.getKey();
			for (String term : terms) {
				List<TFInfo> tfDocsInfo = getQueriesTFInfo(term);
				if (tfDocsInfo == null) {
					tfDocsInfo = new ArrayList<TFInfo>();
					queriesTermFrequencies.put(term, tfDocsInfo);
				}
				int i = tfDocsInfo.indexOf(new TFInfo(docId));
				TFInfo tfInfo = null;
				if (i != -1) {
					tfInfo = tfDocsInfo.get(i);
				} else {
					tfInfo = new TFInfo(0, docId, terms.length);
					tfDocsInfo.add(tfInfo);
				}
				tfInfo.addTf();
			}
		}
	}
	
	/**
	 * Compute target words stats.
	 *
	 * @param input the retrieval input
	 */
	public void computeTargetWordsStats(RetrievalInput input) {
		for (Query query : input.getQueries()) {
			HashMap<String, Integer> queryTermsFreq = QueryTermUtils.getQueryTermsFrequency(query);
			HashMap<String, TermStats> termStats = new LinkedHashMap<String, TermStats>();
			for (Map.Entry<String, Integer> termFreq : queryTermsFreq
					.entrySet()) {
				HashMap<RetrievalDoc, Integer> docTFs = new LinkedHashMap<RetrievalDoc, Integer>();
				List<RetrievalDoc> tgtDocs = input.getRelJudments().get(query).getRelevantDocs();
				for (RetrievalDoc tgtDoc : tgtDocs) {
					// Each relevant document must be present in the corpus list, found through
					// RetrievalDoc equality. Term frequency counts exact matches among
					// single-space tokens.
					int i = input.getCorpusDocs().indexOf(tgtDoc);
					String docText = input.getCorpusDocs().get(i).getDocText();
					Integer tfDoc = computeTFFromTerms(termFreq.getKey(), docText.split(" "));
					docTFs.put(tgtDoc, tfDoc);
				}
				TermStats termStat = new TermStats(termFreq.getValue(), docTFs);
				termStats.put(termFreq.getKey(), termStat);
			}
			QueryStats queryStats = new QueryStats(termStats);
			qTargetStats.put(query, queryStats);
		}
	}
	
	private int computeTFFromTerms(String term, String[] terms) {
		int tf = 0;
		for (String t : terms) {
			if (t.equals(term)) {
				tf++;
			}
		}
		return tf;
	}

	/**
	 * Gets the total tf queries.
	 *
	 * @return the total tf queries
	 */
	public int getTotalTfQueries() {
		Collection<List<TFInfo>> values = queriesTermFrequencies.values();
		int totalCT = 0;
		for (List<TFInfo> list : values) {
			for (TFInfo tfInfo : list) {
				totalCT += tfInfo.getTf();
			}
		}
		return totalCT;
	}

	/**
	 * Gets the entropy queries.
	 *
	 * @param qTerm the q term
	 * @param ct the ct
	 * @return the entropy queries
	 */
	public double getEntropyQueries(String qTerm, int ct) {
		// The entropy is normalised by log(numQueryDocs). With ct being the term's total tf, tf
		// values 2 and 2 over 4 query docs give probabilities of 0.5 each, sum ln 0.5 = -0.693,
		// divided by ln 4 = 1.386 gives 0.5. An unknown term gives 0.
		List<TFInfo> tfDocInfo = getQueriesTFInfo(qTerm);
		double logDocs = Math.log(numQueryDocs);
		double entropy = 0.0;

		if (tfDocInfo != null) {
			for (TFInfo tfInfo : tfDocInfo) {
				double prob = ((double) tfInfo.getTf()) / ct;
				double contrib = prob * (Math.log(prob) / logDocs);
				entropy += contrib;
			}
		}
		return -entropy;
	}

	/**
	 * Gets the avg tf queries.
	 *
	 * @param qTerm the q term
	 * @return the avg tf queries
	 */
	public double[] getAvgTFQueries(String qTerm) {
		List<TFInfo> tfDocInfo = getQueriesTFInfo(qTerm);
		// Returns {mean tf, mean percTf} over the documents containing the term. It returns {0.0,
		// -1.0} when the term never occurs in query text.
		double [] stats = {0.0, -1.0};
		
		if (tfDocInfo == null) {
			return stats;
		}
		double[] vals = new double[tfDocInfo.size()];
		double[] vals2 = new double[tfDocInfo.size()];
		for (int i = 0; i < tfDocInfo.size(); i++) {
			TFInfo tfInfo = tfDocInfo.get(i);
			vals[i] = tfInfo.getTf();
			vals2[i] = tfInfo.getPercTf();
		}

		// A single value is returned as is, which equals its mean.
		stats[0] = vals.length == 1 ? vals[0] : new DescriptiveStatistics(vals).getMean();
		stats[1] = vals2.length == 1 ? vals2[0] : new DescriptiveStatistics(vals2).getMean();
		
		return stats;
	}

	/**
	 * Gets the queries tf info.
	 *
	 * @param qTerm the q term
	 * @return the queries tf info
	 */
	public List<TFInfo> getQueriesTFInfo(String qTerm) {
		return queriesTermFrequencies.get(qTerm);
	}

	/**
	 * Gets the tf queries.
	 *
	 * @param qTerm the q term
	 * @return the tf queries
	 */
	public int getTfQueries(String qTerm) {
		List<TFInfo> tfDocInfo = getQueriesTFInfo(qTerm);
		int ct = 0;
		if (tfDocInfo == null)
			return ct;
		for (TFInfo tfInfo : tfDocInfo) {
			ct += tfInfo.getTf();
		}
		return ct;
	}

	/**
	 * Gets the queries term frequencies.
	 *
	 * @return the queries term frequencies
	 */
	public HashMap<String, List<TFInfo>> getTermFrequencies() {
		return queriesTermFrequencies;
	}
	
	/**
	 * Gets the query target stats.
	 *
	 * @return the query target stats
	 */
	public HashMap<Query, QueryStats> getqTargetStats() {
		return qTargetStats;
	}
	
	

	/**
	 * Sets the queries term frequencies.
	 *
	 * @param termFrequencies the term frequencies
	 */
	public void setTermFrequencies(
			HashMap<String, List<TFInfo>> termFrequencies) {
		this.queriesTermFrequencies = termFrequencies;
	}
	
	/**
	 * Sets the qTarget stats.
	 *
	 * @param qTargetStats the qTargetStats to set
	 */
	public void setqTargetStats(HashMap<Query, QueryStats> qTargetStats) {
		this.qTargetStats = qTargetStats;
	}

	class TFInfo {
		private int tf;
		private String docId;
		private int nt;
		private double percTf;

		public TFInfo(int tf, String docId, int nt) {
			this.tf = tf;
			this.docId = docId;
			this.nt = nt;
			computePerc();
		}

		private void computePerc() {
			percTf = ((double) tf) / nt;
		}

		public void addTf() {
			tf++;
			computePerc();
		}

		/**
		 * Lookup key only: nt and tf stay 0 and percTf is not computed, so this object is used to
		 * locate an entry and then discarded.
		 */
		public TFInfo(String docId) {
			this.docId = docId;
		}

		public int getTf() {
			return tf;
		}

		public String getDocId() {
			return docId;
		}

		/**
		 * @return the nt
		 */
		public int getNt() {
			return nt;
		}

		/**
		 * @return the percTf
		 */
		public double getPercTf() {
			return percTf;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Including the outer instance keeps hashCode consistent with equals.
			result = prime * result + getOuterType().hashCode();
			result = prime * result + ((docId == null) ? 0 : docId.hashCode());
			return result;
		}

		/**
		 * Equality and hash use only docId and the owning TermFrequencyData, never tf or nt, so a
		 * probe built with TFInfo(docId) finds the entry for that document through indexOf or
		 * contains. Entries from two different TermFrequencyData instances are never equal.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			TFInfo other = (TFInfo) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (docId == null) {
				if (other.docId != null)
					return false;
			} else if (!docId.equals(other.docId))
				return false;
			return true;
		}

		private TermFrequencyData getOuterType() {
			return TermFrequencyData.this;
		}

		@Override
		public String toString() {
			return "TFInfo {tf=" + tf + ", docId=" + docId + ", nt=" + nt
					+ ", percTf=" + percTf + "}";
		}
	}
	
	/**
	 * Class to keep statistics about a query.
	 */
	public class QueryStats {
		private HashMap<String, TermStats> termStats;

		/**
		 * Instantiates a new query stats.
		 *
		 * @param termStats the term stats
		 */
		public QueryStats(HashMap<String, TermStats> termStats) {
			this.termStats = termStats;
		}

		/**
		 * Gets the term stats.
		 *
		 * @return the term stats
		 */
		public HashMap<String, TermStats> getTermStats() {
			return termStats;
		}
		
	}
	
	/**
	 * This class keeps statistics on a term.
	 */
	public class TermStats {
		private int tfQuery;
		private HashMap<RetrievalDoc, Integer> docTFs;

		/**
		 * Instantiates a new term stats.
		 *
		 * @param tfQuery the tf query
		 * @param docTFs the doc t fs
		 */
		public TermStats(int tfQuery, HashMap<RetrievalDoc, Integer> docTFs) {
			this.tfQuery = tfQuery;
			this.docTFs = docTFs;
		}

		/**
		 * Gets the tf query.
		 *
		 * @return the tf query
		 */
		public int getTfQuery() {
			return tfQuery;
		}

		/**
		 * Gets the doc t fs.
		 *
		 * @return the doc t fs
		 */
		public HashMap<RetrievalDoc, Integer> getDocTFs() {
			return docTFs;
		}
		
		
	}

	/**
	 * Gets the tF ratio.
	 *
	 * @param qTerm the q term
	 * @param docId the doc id
	 * @return the tF ratio
	 */
	public double getTFRatio(String qTerm, String docId) {
		List<TFInfo> tfInfo = getQueriesTFInfo(qTerm);
		int i = tfInfo != null ? tfInfo.indexOf(new TFInfo(docId)) : -1;
		if (i != -1) {
			return tfInfo.get(i).percTf;
		}
		return 0.0;
	}

	/**
	 * Gets the tF ratio queries.
	 *
	 * @param qTerm the q term
	 * @param totalTf the total tf
	 * @return the tF ratio queries
	 */
	public double getTfRatioQueries(String qTerm, int totalTf) {
		int ct = getTfQueries(qTerm);
		return ((double) ct) / totalTf;
	}

	/**
	 * Gets the query cooccurrence freq.
	 *
	 * @param term the term
	 * @param qTerms the q terms
	 * @return the avg queries cooccur ratio
	 */
	public double getAvgQueriesCooccurRatio(String term, List<String> qTerms) {
		// One slot per other query term, so qTerms is expected to contain term exactly once. Each
		// remaining entry fills one slot.
		double [] data = new double[qTerms.size() - 1];
		int i = 0;
		for (String qTerm : qTerms) {
			if (term.equals(qTerm)) {
				continue;
			}
			double occur = getQueriesOccurrenceRatio(term, qTerm);
			data[i] = occur;
			i++;
		}
		if (data.length == 1) {
			return data[0];
		}
		return new DescriptiveStatistics(data).getMean();
	}
	
	/**
	 * Share of term2's query documents that also contain term1. Logs a warning and returns 0 when
	 * term2 never occurs in query text.
	 */
	private double getQueriesOccurrenceRatio(String term1, String term2) {
		int occurrence12 = getQueriesOccurrence(term1, term2);
		List<TFInfo> list = queriesTermFrequencies.get(term2);
		if (list == null || list.isEmpty()) {
			LOGGER.warn("Term does not appear in the bug corpus: " + term2);
			return 0.0;
		}
		Integer df2 = list.size();
		return ((double) occurrence12) / df2;
	}
	
	private int getQueriesOccurrence(String term1, String term2) {
		Set<String> pair = createTermPairAsSet(term1, term2);
		Integer occurDf = cooccurQueriesDocFreq.get(pair);
		return occurDf == null ? 0 : occurDf;
	}
	
	/**
	 * Gets the queries doc freq ratio.
	 *
	 * @param qTerm the q term
	 * @return the queries doc freq ratio
	 */
	public double getQueriesDocFreqRatio(String qTerm) {
		int df = getQueriesDocFreq(qTerm);
		return ((double) df) / numQueryDocs;
	}
	
	/**
	 * Compute corpus cooccur doc freq.
	 *
	 * @param corpusDocs the corpus docs
	 */
	public void computeCooccurCorpusDocFreq(List<RetrievalDoc> corpusDocs) {
		// Candidate pairs come from the query vocabulary, so this must run after
		// computeQueriesTermFrequencies and computeCorpusTermFrequencies. Every unordered pair is
		// tested once, which gives n*(n-1)/2 checks for n query terms. Pairs with no shared
		// document are not stored.
		LOGGER.debug("Corpus cooccurrence freqs (" + numCorpusDocs + " docs)...");
		ArrayList<String> terms = new ArrayList<String>(queriesTermFrequencies
				.keySet());
		for (int i = 0; i < terms.size(); i++) {
			String term1 = terms.get(i);
			for (int j = i + 1; j < terms.size(); j++) {
				String term2 = terms.get(j);
				List<TFInfo> tfInfo1 = corpusTermFrequencies.get(term1);
				List<TFInfo> tfInfo2 = corpusTermFrequencies.get(term2);
				int df = getCoocurrCorpus(tfInfo1, tfInfo2);
				if (df == 0) {
					continue;
				}
				Set<String> pair = createTermPairAsSet(term1, term2);
				cooccurCorpusDocFreq.put(pair, df);
			}
		}
	}	
	
	/**
	 * Counts documents present in both lists, matched by docId through TFInfo equality.
	 */
	private int getCoocurrCorpus(List<TFInfo> tfInfo1, List<TFInfo> tfInfo2) {
		int df = 0;
		if (tfInfo1 == null || tfInfo2 == null) {
			return df;
		}
		for (TFInfo t : tfInfo1) {
			if (tfInfo2.contains(t)) {
				df++;
			}
		}
		return df;
	}
	
	/**
	 * Compute query cooccur doc freq.
	 *
	 * @param queryInfo the query info
	 */
	public void computeCooccurQueryDocFreq(List<QueryInfo> queryInfo) {
		LOGGER.debug("Queries cooccurrence freqs...");
		for (QueryInfo info : queryInfo) {
			String allText = getTextFromQueryInfo(info);
			List<String> terms = QueryTermUtils.getUniqueTerms(allText);
			for (int i = 0; i < terms.size(); i++) {
				String termi = terms.get(i);
				for (int j = i + 1; j < terms.size(); j++) {
					String termj = terms.get(j);
					Set<String> pair = createTermPairAsSet(termi, termj);
					Integer df = cooccurQueriesDocFreq.get(pair);
					if (df == null)
						df = 0;
					df++;
					cooccurQueriesDocFreq.put(pair, df);
				}
			}
		}
	}
	
	/**
	 * An unordered pair, so (a, b) and (b, a) map to the same key in both cooccurrence maps.
	 */
	private Set<String> createTermPairAsSet(String termi, String termj) {
		return new HashSet<String>(Arrays.asList(new String[] { termi, termj }));
	}
	
	/**
	 * Query text is the summary and the description joined by one space; a missing one ("NA") adds
	 * no text. The same text feeds term frequencies and cooccurrences.
	 */
	private String getTextFromQueryInfo(QueryInfo info) {
		if (info.getSummary() == null) {
			return info.getDescription() != null ? info.getDescription() : "";
		}
		return info.getDescription() != null ? info.getSummary() + " " + info.getDescription() : info.getSummary();
	}
	
	/**
	 * Gets the variance tf idf.
	 *
	 * @param qTerm the q term
	 * @return the variance tf idf
	 */
	public double getVarianceTfIdfQueries(String qTerm) {
		List<TFInfo> tfInfo = getQueriesTFInfo(qTerm);
		if (tfInfo == null || tfInfo.size() == 1) {
			return 0.0;
		}
		double docFreqRatio = getQueriesDocFreqRatio(qTerm);
		if (docFreqRatio == 0.0) {
			return 0.0;
		}
		return computeVarianceTfIdf(tfInfo, docFreqRatio);
	}

	/**
	 * Gets the queries avg ppointwise mutual info.
	 *
	 * @param term the term
	 * @param qTerms the q terms
	 * @return the queries avg ppointwise mutual info
	 */
	public double getQueriesAvgPointwiseMutualInfo(String term, List<String> qTerms) {
		double [] data = new double[qTerms.size() - 1];
		int i = 0;
		for (String qTerm : qTerms) {
			if (term.equals(qTerm)) {
				continue;
			}
			double occur = getQueriesPointwiseMutualInfo(term, qTerm);
			data[i] = occur;
			i++;
		}
		if (data.length == 1) {
			return data[0];
		}
		return new DescriptiveStatistics(data).getMean();
	}

	/**
	 * Log of the cooccurrence ratio (shared docs / df of term2) over the product of both doc
	 * frequency ratios. With 2 shared docs, df2 of 4, and ratios 0.1 and 0.2, the result is ln(0.5
	 * / 0.02) = ln 25, about 3.22. A zero ratio returns 0 instead of log(0).
	 */
	private double getQueriesPointwiseMutualInfo(String term1, String term2) {
		double ratio = getQueriesOccurrenceRatio(term1, term2);
		if (ratio == 0.0) {
			return 0.0;
		}
		double df1 = getQueriesDocFreqRatio(term1);
		double df2 = getQueriesDocFreqRatio(term2);
		double dfProduct = df1 * df2;
		return Math.log(ratio / dfProduct);
	}
	
	
	/**
	 * Builds the feature vector of a query term: query features, code
	 * features and the query verbosity type.
	 */
	public Object[] getQuTermFeatures(String qTerm, Query query, List<String> qTerms, int totalTfQueries,
			IndexReader reader, long totalTfCorpus, String [] allQTermsPos, int queryLength) throws IOException {
		Object[] featuresQueries = getQuTermFeaturesQueries(qTerm, query, qTerms, totalTfQueries, allQTermsPos);
		Object[] featuresCode = getQuTermFeaturesCode(qTerm, query, qTerms, reader, totalTfCorpus);
		Object [] allFeatures = ArrayUtils.addAll(featuresQueries, featuresCode);
		allFeatures = ArrayUtils.addAll(allFeatures, new Object[] {getTypeVerboseQuery(queryLength)});
		return allFeatures;
	}
	
	/**
	 * "1" for at most 10, "2" for 11 to 20, "3" above 20.
	 */
	private String getTypeVerboseQuery(int n) {
		if ( n <= 10) {
			return "1";
		} else if (n > 10 && n <= 20) {
			return "2";
		}
		return "3";
	}

	public Object[] getQuTermFeaturesQueries(String qTerm, Query query, List<String> qTerms, int totalTf, String[] allQTermsPos) {
		String pos = getPos(qTerm, allQTermsPos);
		double dfRatio = getQueriesDocFreqRatio(qTerm);
		double tfRatioQueries = getTfRatioQueries(qTerm, totalTf);
		int ct = getTfQueries(qTerm);
		double entropyQueries = getEntropyQueries(qTerm, ct);
		double varTfIdf = getVarianceTfIdfQueries(qTerm);
		double tfCoocRatio = getAvgQueriesCooccurRatio(qTerm, qTerms);
		// Looks up the TFInfo whose docId equals the query's ISSUE_ID attribute as a string. The
		// result is 0 when that document never used the term.
		double tfRatio = getTFRatio(qTerm, query.getInfoAttribute("ISSUE_ID").toString());
		double avgPMI = getQueriesAvgPointwiseMutualInfo(qTerm, qTerms);
		return new Object[] { pos, dfRatio, tfRatioQueries, entropyQueries,
				varTfIdf, tfCoocRatio, tfRatio, avgPMI };
	}

	private static final List<String> POS_TAGS = Arrays.asList(new String [] {
		"CC", "CD", "DT", "EX", "FW", "IN", "JJ",
		"JJR", "JJS", "LS", "MD", "NN", "PDT", "POS", "PRP", 
		"RB", "RP", "SYM", "TO", "UH", "VB", "WH", "$"	
	});
	
	/**
	 * Returns the POS tags of a term, joined by "-", from terms given as
	 * "term:TAG".
	 */
	public static String getPos(String term, String [] terms) {
		HashMap<String, Set<String>> queryTermPos = new LinkedHashMap<String, Set<String>>();
		processTerms(queryTermPos, terms);
		Set<String> posSet = queryTermPos.get(term);
		return getPosString(posSet);
	}

	/**
	 * Tags are emitted in POS_TAGS order, not input order, so {VB, NN} becomes "NN-VB". Any tag
	 * missing from POS_TAGS throws. The final delete drops the trailing "-".
	 */
	private static String getPosString(Set<String> value) {
		List<String> tags = new ArrayList<String>();
		for (String tag : POS_TAGS) {
			if (value.contains(tag)) {
				tags.add(tag);
			}
		}
		if (value.size() != tags.size()) {
			throw new RuntimeException("Could not find all the tags");
		}
		StringBuffer buf = new StringBuffer();
		for (String tag : tags) {
			buf.append(tag);
			buf.append("-");
		}
		buf.delete(buf.length() - 1, buf.length());
		return buf.toString();
	}

	/**
	 * Each entry is split at its first ":", so "bug:NN" gives term "bug" and tag "NN". An entry
	 * without ":" throws. A term seen with several tags collects all of them, in first-seen order.
	 */
	private static void processTerms(HashMap<String, Set<String>> termPos, String[] terms) {
		for (String term : terms) {
			int i = term.indexOf(":");
			if (i == -1) {
				throw new RuntimeException("Term does not have POS tag: " + term);
			}
			String posTag = term.substring(i + 1, term.length());
			String termPref = term.substring(0, i);
			Set<String> tagSet = termPos.get(termPref);
			if (tagSet == null) {
				tagSet = new LinkedHashSet<String>();
				termPos.put(termPref, tagSet);
			}
			tagSet.add(posTag);
		}
	}

	private Object[] getQuTermFeaturesCode(String qTerm, Query query, List<String> qTerms, IndexReader reader, long totalTfCorpus) throws IOException {
		double dfRatio = IndexStats.getCorpusDocFreqRatio(reader, qTerm);
		long tfCorpus = IndexStats.getTfCorpus(reader, qTerm);
		double tfRatioCorpus = ((double)tfCorpus) / totalTfCorpus;
		double entropyCorpus = IndexStats.getEntropyCorpus(reader, qTerm, tfCorpus, reader.numDocs());
		double varTfIdf = getVarianceTfIdfCorpus(qTerm);
		double tfCoocRatio = getAvgCorpusCooccurRatio(qTerm, qTerms, reader);
		double avgPMI = getCorpusAvgPointwiseMutualInfo(qTerm, qTerms, reader);
	
		return new Object[] {dfRatio, tfRatioCorpus, entropyCorpus, varTfIdf,
		tfCoocRatio, avgPMI };

	}

	private double getCorpusAvgPointwiseMutualInfo(String term, List<String> qTerms, IndexReader reader) throws IOException {
		double [] data = new double[qTerms.size() - 1];
		int i = 0;
		for (String qTerm : qTerms) {
			if (term.equals(qTerm)) {
				continue;
			}
			double occur = getCorpusPointwiseMutualInfo(term, qTerm, reader);
			data[i] = occur;
			i++;
		}
		if (data.length == 1) {
			return data[0];
		}
		return new DescriptiveStatistics(data).getMean();
	}

	
	private double getCorpusPointwiseMutualInfo(String term1, String term2, IndexReader reader) throws IOException {
		double ratio = getCorpusOccurrenceRatio(term1, term2, reader);
		if (ratio == 0.0) {
			return 0.0;
		}
		double df1 = IndexStats.getCorpusDocFreqRatio(reader, term1);
		double df2 = IndexStats.getCorpusDocFreqRatio(reader, term2);
		double dfProduct = df1 * df2;
		if (dfProduct == 0.0) {
			return 0.0;
		}
		return Math.log(ratio / dfProduct);
	}
	
	private double getAvgCorpusCooccurRatio(String term, List<String> qTerms, IndexReader reader) throws IOException {
		double [] data = new double[qTerms.size() - 1];
		int i = 0;
		for (String qTerm : qTerms) {
			if (term.equals(qTerm)) {
				continue;
			}
			double occur = getCorpusOccurrenceRatio(term, qTerm, reader);
			data[i] = occur;
			i++;
		}
		if (data.length == 1) {
			return data[0];
		}
		return new DescriptiveStatistics(data).getMean();
	}
	
	/**
	 * The numerator comes from the in-memory corpus cooccurrence map, and the denominator from the
	 * Lucene index. A term missing from the index gives 0.
	 */
	private double getCorpusOccurrenceRatio(String term1, String term2,
			IndexReader reader) throws IOException {
		int occurrence12 = getCorpusOccurrence(term1, term2);
		int df2 = IndexStats.getCorpusDocFreq(reader, term2);
		if (df2 == 0) {
			return 0.0;
		}
		return ((double) occurrence12) / df2;
	}
	
	private int getCorpusOccurrence(String term1, String term2) {
		Set<String> pair = createTermPairAsSet(term1, term2);
		Integer occurDf = cooccurCorpusDocFreq.get(pair);
		return occurDf == null ? 0 : occurDf;
	}

	/**
	 * Gets the queries doc freq.
	 *
	 * @param qTerm the q term
	 * @return the queries doc freq
	 */
	public int getQueriesDocFreq(String qTerm) {
		List<TFInfo> list = queriesTermFrequencies.get(qTerm);
		int df = 0;
		if (list != null)
			df = list.size();
		return df;
	}	

	public double getVarianceTfIdfCorpus(String qTerm) {
		List<TFInfo> tfInfo = getCorpusTFInfo(qTerm);
		if (tfInfo == null || tfInfo.size() == 1) {
			return 0.0;
		}
		double docFreqRatio = getCorpusDocFreqRatio(qTerm);
		if (docFreqRatio == 0.0) {
			return 0.0;
		}
		return computeVarianceTfIdf(tfInfo, docFreqRatio);
	}
	
	/**
	 * Per document tf-idf is ln(1 + tf) * ln(1 / dfRatio) / nt. With dfRatio 0.25, tf 1 and nt 10,
	 * this is 0.693 * 1.386 / 10, about 0.096. getVariance is the bias-corrected sample variance.
	 * Callers return 0 for a single entry before reaching here.
	 */
	private double computeVarianceTfIdf(List<TFInfo> tfInfo, double docFreqRatio) {
		double idf = Math.log(1 / docFreqRatio);
		double data [] = new double[tfInfo.size()];
		int i = 0;
		for (TFInfo info : tfInfo) {
			double tfidf = (Math.log(1 + info.getTf()) * idf) / info.getNt();
			data[i] = tfidf;
			i++;
		}
		return new DescriptiveStatistics(data).getVariance();
	}


	public double getCorpusDocFreqRatio(String qTerm) {
		int df = getCorpusDocFreq(qTerm);
		return ((double) df) / numCorpusDocs;	
	}
	
	private int getCorpusDocFreq(String term) {
		List<TFInfo> list = corpusTermFrequencies.get(term);
		int df = 0;
		if (list != null)
			df = list.size();
		return df;
	}

}
