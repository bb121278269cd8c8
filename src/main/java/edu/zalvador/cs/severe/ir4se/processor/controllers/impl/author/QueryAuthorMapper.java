/*
 * Assigns query contexts from the authorship cluster data by running each query against a separate
 * Lucene index. getQueryAuthorContext joins the texts of each author's documents into one
 * synthetic document per author, indexes those and maps every hit back to its author through a
 * local id table. getQueryClusterContext2 instead indexes the corpus itself, looks up which hits
 * fall in each author cluster, and turns their scores into one cluster score with the chosen
 * QrClSim statistic. Both methods use the same author index folder, so each call rebuilds it, and
 * both close their searcher in a finally block.
 */
package edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author;

import edu.zalvador.cs.severe.ir4se.processor.controllers.RetrievalIndexer;
import edu.zalvador.cs.severe.ir4se.processor.controllers.RetrievalSearcher;
import edu.zalvador.cs.severe.ir4se.processor.controllers.factory.RetrievalFactory;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.cg.AuthorCGRetrievalProcessor2.QrClSim;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.cg.cluster.AuthorClusterData;
import edu.zalvador.cs.severe.ir4se.processor.entity.Query;
import edu.zalvador.cs.severe.ir4se.processor.entity.RetrievalDoc;
import edu.zalvador.cs.severe.ir4se.processor.utils.FileRetrievalUtils;
import edu.zalvador.cs.severe.ir4se.processor.utils.ParameterUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Assign to each query the appropriate author context, based on the authorship
 * clusters.
 * 
 */
public class QueryAuthorMapper {

	private static Logger LOGGER = LoggerFactory
			.getLogger(QueryAuthorMapper.class);

	/**
	 * Supplies both the per-author document sets and the named clusters searched here.
	 */
	private final AuthorClusterData clusterData;
	/**
	 * Indexed only by getQueryClusterContext2; the author contexts are built from clusterData
	 * instead.
	 */
	private final List<RetrievalDoc> corpusDocs;
	private final Map<String, String> params;

	public QueryAuthorMapper(AuthorClusterData clusterData,
			Map<String, String> params, List<RetrievalDoc> corpusDocs) {
		this.clusterData = clusterData;
		this.params = params;
		this.corpusDocs = corpusDocs;
	}

	/**
	 * Builds the author documents first because the id table they fill is the only way to turn a
	 * hit back into an author.
	 */
	public Map<Query, List<ClassAuthor>> getQueryAuthorContext(
			List<Query> queries) throws Exception {

		// Creating authors' contexts
		Map<Integer, ClassAuthor> invContext = new HashMap<Integer, ClassAuthor>();

		LOGGER.info("Creating author contexts...");

		// Fills invContext with ids 0, 1, 2 and so on, matching the ids set on the returned
		// context documents.
		List<RetrievalDoc> contextDocs = createAuthorContexts(invContext);

		// Building the index to find the top results
		String retModel = "LUCENE";
		// The model is fixed to LUCENE here, whatever retrieval model the params name for the main
		// search.
		RetrievalIndexer indexer = RetrievalFactory.createIndexer(retModel);
		String indxFolder = ParameterUtils.getIndexAuthorFolderPath(params);
		FileRetrievalUtils.createEmptyFolder(indxFolder);
		indexer.buildIndex(indxFolder, contextDocs, params);

		// SEARCHING THE QUERIES
		RetrievalSearcher searcher = RetrievalFactory.getSearcher(retModel,
				params, indxFolder, null);

		LOGGER.info("Assigning contexts...");

		Map<Query, List<ClassAuthor>> contexts = new HashMap<Query, List<ClassAuthor>>();
		try {
			// Retrieving information for a query
			for (Query query : queries) {
				// A query whose search throws is logged and gets no entry in the returned map, so
				// a lookup for it yields null.
				List<RetrievalDoc> results = null;
				try {
					results = searcher.searchQuery(query);

					// Get all the authors associated with these docs
					List<ClassAuthor> authors = new ArrayList<ClassAuthor>();
					// Each hit id was assigned in createAuthorContexts, so it maps to one author;
					// the list keeps the searcher's ranking order.
					for (RetrievalDoc retrievalDoc : results) {
						ClassAuthor author = invContext.get(retrievalDoc
								.getDocId());
						authors.add(author);


					}

					contexts.put(query, authors);

					// Debug output only; it does not change the returned contexts.
					printResults(query, results, invContext);

				} catch (Exception e) {
					LOGGER.error("Unexpected error", e);
				}
			}
		} finally {
			if (searcher != null) {
				searcher.close();
			}
		}

		return contexts;

	}

	/**
	 * Keeps at most three fraction digits, so 2.34567 prints as 2.346; ClusterScorePair.toString
	 * uses it too.
	 */
	private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat(
			"###.###");

	private void printResults(Query query, List<RetrievalDoc> results,
			Map<Integer, ClassAuthor> invContextDocs) {

		StringBuffer buf = new StringBuffer();
		for (RetrievalDoc doc : results) {
			ClassAuthor author = invContextDocs.get(doc.getDocId());
			buf.append("{" + author + ", "
					+ DECIMAL_FORMAT.format(doc.getDocScore()) + "} ");
		}

		LOGGER.debug("Ctxt query " + query.getQueryId() + ": "
				+ buf.toString());

	}

	/**
	 * Ids follow the iteration order of the map from getAuthorContexts, and invContext is an
	 * output parameter filled alongside the list.
	 */
	private List<RetrievalDoc> createAuthorContexts(
			Map<Integer, ClassAuthor> invContext) {

		Map<ClassAuthor, Set<RetrievalDoc>> contexts = clusterData
				.getAuthorContexts();

		// Creating "documents" for each author containing the words from the
		// classes with contributions
		List<RetrievalDoc> authorContexts = new ArrayList<RetrievalDoc>();
		Set<Entry<ClassAuthor, Set<RetrievalDoc>>> entrySet = contexts
				.entrySet();
		int docId = 0;
		for (Entry<ClassAuthor, Set<RetrievalDoc>> author : entrySet) {
			RetrievalDoc contxt = getAuthorContext(author.getValue(),
					author.getKey());
			contxt.setDocId(docId);
			authorContexts.add(contxt);

			// Keep information of the contexts
			invContext.put(docId, author.getKey());

			docId++;
		}
		return authorContexts;
	}

	/**
	 * Texts are joined with a trailing space each, so docs "a b" and "c" give "a b c ". An author
	 * with no docs still gets a document, with empty text.
	 */
	private RetrievalDoc getAuthorContext(Set<RetrievalDoc> docs,
			ClassAuthor classAuthor) {
		StringBuffer buf = new StringBuffer("");
		for (RetrievalDoc retrievalDoc : docs) {
			buf.append(retrievalDoc.getDocText());
			buf.append(" ");
		}

		if (buf.length() == 0) {
			LOGGER.debug("Author " + classAuthor + " has no context!");
		}

		RetrievalDoc doc = new RetrievalDoc();
		doc.setDocName("context auth " + classAuthor);
		doc.setDocText(buf.toString());
		return doc;
	}

	/**
	 * Unlike getQueryAuthorContext, an exception from one search is not caught here and ends the
	 * whole loop after the searcher is closed.
	 */
	public Map<Query, List<ClusterScorePair>> getQueryClusterContext2(
			List<Query> queries, QrClSim clusterSim) throws Exception {
		Map<Query, List<ClusterScorePair>> queryClusters = new LinkedHashMap<Query, List<ClusterScorePair>>();

		Set<Entry<String, Set<RetrievalDoc>>> clusters = clusterData
				.getAuthorClusterDocs().entrySet();

		// Building the index to find the top results
		String retModel = "LUCENE";
		RetrievalIndexer indexer = RetrievalFactory.createIndexer(retModel);
		String indxFolder = ParameterUtils.getIndexAuthorFolderPath(params);
		FileRetrievalUtils.createEmptyFolder(indxFolder);
		indexer.buildIndex(indxFolder, corpusDocs, params);

		// SEARCHING THE QUERIES
		RetrievalSearcher searcher = RetrievalFactory.getSearcher(retModel,
				params, indxFolder, null);

		try {
			// Retrieving information for a query
			for (Query query : queries) {
				// The set drops pairs with an equal cluster name, since ClusterScorePair equality
				// looks only at subCluster.
				Set<ClusterScorePair> clusterPairs = new LinkedHashSet<ClusterScorePair>();

				// Retrieve the code snippets matching query
				List<RetrievalDoc> results = searcher.searchQuery(query);

				// Find the score for each cluster
				for (Entry<String, Set<RetrievalDoc>> cluster : clusters) {
					// Clusters with no hit among the results are skipped, so a query's list can be
					// shorter than the cluster count, or empty.
					ClusterScorePair clPair = findPair(cluster, results,
							clusterSim);
					if (clPair != null) {
						clusterPairs.add(clPair);
					}
				}

				// The comparator puts the highest score first; Collections.sort is stable, so
				// equal scores keep cluster map order.
				List<ClusterScorePair> clusterPairsList = new ArrayList<ClusterScorePair>(
						clusterPairs);

				// Sort them in descending order to list the clusters from the
				// best scoring
				Collections.sort(clusterPairsList,
						ClusterScorePairComparator);

				queryClusters.put(query, clusterPairsList);
			}
		} finally {
			if (searcher != null)
				searcher.close();
		}

		return queryClusters;
	}

	/**
	 * Matching uses results.indexOf, so membership follows RetrievalDoc.equals, and the result's
	 * own instance is kept so its search score is used. Cost grows with cluster size times result
	 * count.
	 */
	private ClusterScorePair findPair(Entry<String, Set<RetrievalDoc>> cluster,
			List<RetrievalDoc> results, QrClSim clusterSim) {

		// Check the intersection/difference in the clusters
		Set<RetrievalDoc> clusterDocs = cluster.getValue();
		List<RetrievalDoc> clusterDocsResults = new ArrayList<RetrievalDoc>();
		for (RetrievalDoc clDoc : clusterDocs) {
			int i = results.indexOf(clDoc);
			if (i != -1) {
				clusterDocsResults.add(results.get(i));
			}
		}

		// Order clusterDocsResults
		Collections.sort(clusterDocsResults,
				RetrievalDoc.ScoreRetrievalDocComparator);

		// Current cluster has no matching documents, skipping it!
		if (clusterDocsResults.isEmpty()) {
			return null;
		}

		// Score the pair of the cluster and query
		float score = computeDocScore(clusterDocsResults, clusterSim);
		// size is the full cluster size, not the number of hits, and the first hit after sorting
		// is kept as the pair's document.
		return new ClusterScorePair(cluster.getKey(), score,
				cluster.getValue().size(), clusterDocsResults.get(0));
	}

	/**
	 * Compute the scores between a query and a cluster.
	 */
	private float computeDocScore(List<RetrievalDoc> results, QrClSim clusterSim) {

		// Every branch below either assigns docScore or throws, so this starting value is never
		// returned.
		float docScore = -11111;
		if (QrClSim.MAX.equals(clusterSim)) {
			docScore = results.get(0).getDocScore();

		} else if (QrClSim.TOP10_MEAN.equals(clusterSim)) {
			// With fewer hits than the limit all of them are averaged, so 4 hits under TOP10_MEAN
			// give the mean of those 4.
			docScore = getTopMean(results, 10);

		} else if (QrClSim.TOP3_MEAN.equals(clusterSim)) {
			docScore = getTopMean(results, 3);

		} else if (QrClSim.TOP_QUARTILE_MEAN.equals(clusterSim)) {

			// Fewer than 8 hits use the first hit's score. Otherwise the first floor(n / 4) are
			// averaged, so 10 hits give 2 values and 13 give 3.
			if (results.size() < 8) {
				docScore = results.get(0).getDocScore();
			} else {
				// Otherwise we include the top 1/4 code snippets
				int numDataPoints = (int) Math.floor(results.size() / 4.0);
				double[] dataValuesTopQuart = new double[numDataPoints];
				for (int i = 0; i < numDataPoints; i++) {
					RetrievalDoc doc = results.get(i);
					dataValuesTopQuart[i] = doc.getDocScore();
				}

				DescriptiveStatistics descriptiveStatsQuart = new DescriptiveStatistics(
						dataValuesTopQuart);
				docScore = (float) descriptiveStatsQuart.getMean();

			}

		} else {

			// The rest use all the docs
			double[] dataValues = new double[results.size()];
			for (int i = 0; i < results.size(); i++) {
				RetrievalDoc doc = results.get(i);
				dataValues[i] = doc.getDocScore();
			}

			DescriptiveStatistics statsObj = new DescriptiveStatistics(
					dataValues);

			// A single hit returns its score directly, which equals the mean anyway.
			if (QrClSim.MEAN.equals(clusterSim)) {
				// There is only one value for each subcluster
				if (dataValues.length == 1) {
					docScore = results.get(0).getDocScore();
				} else {
					docScore = (float) statsObj.getMean();
				}

			} else if (QrClSim.MEDIAN.equals(clusterSim)) {
				// There is only one value for each subcluster
				if (dataValues.length == 1) {
					// A cluster with one hit gets -1 instead of a median.
					docScore = -1;
				} else {
					// Uses the Commons Math default percentile estimate: scores [1, 2, 3, 4] have
					// position 0.5 * 5 = 2.5, giving 2.5.
					docScore = (float) statsObj.getPercentile(50);
				}

			} else if (QrClSim.THIRD_QUARTILE.equals(clusterSim)) {
				// There is only one value for each subcluster
				if (dataValues.length == 1) {
					docScore = -1;
				} else {
					// Same estimate at 75: for [1, 2, 3, 4] the position is 0.75 * 5 = 3.75,
					// giving 3.75.
					docScore = (float) statsObj.getPercentile(75);
				}

			} else {
				// Reached for a QrClSim value not handled above, including null.
				throw new RuntimeException("Wrong cluster similarity type: "
						+ clusterSim);
			}

		}

		return docScore;
	}

	/**
	 * Averages the first min(size, top) results; findPair only calls this with a non-empty list,
	 * and a single point returns its score unchanged.
	 */
	private float getTopMean(List<RetrievalDoc> results, int top) {
		int numDataPoints = results.size() < top ? results.size() : top;

		float docScore;
		if (numDataPoints == 1) {
			docScore = results.get(0).getDocScore();
		} else {
			double[] dataValues = new double[numDataPoints];
			for (int i = 0; i < numDataPoints; i++) {
				RetrievalDoc doc = results.get(i);
				dataValues[i] = doc.getDocScore();
			}

			DescriptiveStatistics statsObj = new DescriptiveStatistics(
					dataValues);
			docScore = (float) statsObj.getMean();
		}

		return docScore;
	}

	/**
	 * Equality and hashCode use only subCluster, so two pairs for the same cluster with different
	 * scores or sizes count as equal in sets.
	 */
	public static class ClusterScorePair {
		public String subCluster;
		public float score;
		public int size;

		private RetrievalDoc retrievalDoc;

		public ClusterScorePair(String subCluster) {
			this.subCluster = subCluster;
		}

		public ClusterScorePair(String subCluster, float score) {
			this.subCluster = subCluster;
			this.score = score;
		}

		public ClusterScorePair(String subCluster, float score, int size,
				RetrievalDoc retrievalDoc) {
			super();
			this.subCluster = subCluster;
			this.score = score;
			this.size = size;
			this.retrievalDoc = retrievalDoc;
		}

		@Override
		public String toString() {
			return "{" + this.subCluster + ", "
					+ QueryAuthorMapper.DECIMAL_FORMAT.format(this.score)
					+ ", " + this.size + ", " + retrievalDoc + "} ";
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime
					* result
					+ ((this.subCluster == null) ? 0 : this.subCluster
							.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ClusterScorePair other = (ClusterScorePair) obj;
			if (this.subCluster == null) {
				if (other.subCluster != null)
					return false;
			} else if (!this.subCluster.equals(other.subCluster))
				return false;
			return true;
		}
	}

	/**
	 * Compares o2 before o1, so higher scores sort first; equal scores compare as 0.
	 */
	public static Comparator<ClusterScorePair> ClusterScorePairComparator = new Comparator<ClusterScorePair>() {
		@Override
		public int compare(ClusterScorePair o1, ClusterScorePair o2) {
			return Float.compare(o2.score, o1.score);
		}
	};
}
