/*
 * Groups corpus docs by author. Each author's contributed class names are matched to corpus docs
 * to form one doc set per author. When a size limit is given, large sets are trimmed of docs that
 * other authors also hold, and then a subclass's createClusters splits the sets into named
 * clusters. clusterDocs fixes this order. authorContexts is the shared state: shrinking edits its
 * sets in place, and createClusters reads them to fill authorClusterDocs and contextClusters.
 */
package edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.cg.cluster;

import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.AuthorContribution;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.ClassAuthor;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.ClassContribution;
import edu.zalvador.cs.severe.ir4se.processor.entity.RetrievalDoc;
import edu.zalvador.cs.severe.ir4se.processor.exception.AuthorshipException;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AuthorClusterData {

	/** The logger. */
	private static Logger LOGGER = LoggerFactory
			.getLogger(AuthorClusterData.class);

	/**
	 * One doc set per author, in authorInfo's iteration order; each set keeps its docs in the
	 * order they were added.
	 */
	protected Map<ClassAuthor, Set<RetrievalDoc>> authorContexts = new LinkedHashMap<>();
	protected final Map<ClassAuthor, ClassContribution> authorInfo;
	protected final List<RetrievalDoc> corpusDocs;

	/**
	 * Cluster id to docs, and author to cluster ids; both stay null until a subclass's
	 * createClusters assigns them.
	 */
	protected Map<String, Set<RetrievalDoc>> authorClusterDocs;
	protected Map<ClassAuthor, Set<String>> contextClusters;

	/**
	 * Doc id to author; when several authors contributed to one doc, the author processed last
	 * overwrites the earlier entry.
	 */
	protected Map<Integer, ClassAuthor> invDocClassAuthor;

	/**
	 * Both caches stay null until clusterDocs runs, and each call replaces them with fresh maps.
	 */
	protected Map<String, RetrievalDoc> docsCacheByName = null;
	protected Map<Integer, String> docsNamesCacheById = null;

	/**
	 * Largest share of the corpus, as a fraction, that an author's doc set may hold before
	 * shrinkClusters trims it; null skips shrinking.
	 */
	private final Double perClusterSize;

	/**
	 * Instantiates a new author cluster data.
	 *
	 * @param corpusDocs
	 *            the corpus docs
	 * @param authorInfo
	 *            the author contributions
	 * @param perClusterSize
	 *            the per cluster size
	 */
	public AuthorClusterData(List<RetrievalDoc> corpusDocs,
			Map<ClassAuthor, ClassContribution> authorInfo, Double perClusterSize) {
		this.invDocClassAuthor = new HashMap<>();
		this.authorInfo = authorInfo;
		this.corpusDocs = corpusDocs;
		this.perClusterSize = perClusterSize;
	}

	/**
	 * Cluster docs.
	 *
	 * @throws AuthorshipException
	 */
	public void clusterDocs() throws AuthorshipException {

		// The caches must exist before createAuthorContexts, which reads and writes them for every
		// contributed class.
		docsCacheByName = new HashMap<>();
		docsNamesCacheById = new HashMap<>();

		createAuthorContexts();
		if (perClusterSize != null) {
			shrinkClusters();
		}
		createClusters();

	}

	abstract void createClusters() throws AuthorshipException;

	/**
	 * Create a new cluster for each author contribution.
	 */
	protected void createAuthorContexts() {
		Set<Entry<ClassAuthor, ClassContribution>> entrySet = this.authorInfo.entrySet();

		for (Entry<ClassAuthor, ClassContribution> author : entrySet) {
			// The empty set is put first so that addDocToCluster always finds a set for this
			// author.
			createNewCluster(author.getKey());
			setAuthorCluster(author.getValue(), author.getKey());
		}
	}

	/**
	 * Creates the new cluster.
	 *
	 * @param key
	 *            the key
	 */
	private void createNewCluster(ClassAuthor key) {
		this.authorContexts.put(key, new LinkedHashSet<>());
	}

	/**
	 * Sets the author cluster.
	 *
	 * @param classContribution
	 *            the class contribution
	 * @param classAuthor
	 *            the class author
	 */
	private void setAuthorCluster(ClassContribution classContribution,
			ClassAuthor classAuthor) {
		Set<Entry<String, AuthorContribution>> entrySet = classContribution
				.getClsContrib().entrySet();

		for (Entry<String, AuthorContribution> authContr : entrySet) {
			String cl = authContr.getKey();

			// A name missing from the corpus is cached as null, which get cannot tell from an
			// absent key, so it is searched and logged again for each later author that lists it.
			RetrievalDoc retrievalDoc = docsCacheByName.get(cl);

			if (retrievalDoc == null) {
				retrievalDoc = findDoc(cl);

				if (retrievalDoc == null) {
					LOGGER.error("Doc not found in corpus: " + cl);
				}
				this.docsCacheByName.put(cl, retrievalDoc);
			}

			// Unmatched names are dropped here and join no cluster.
			if (retrievalDoc == null) {
				continue;
			}

			this.docsNamesCacheById.put(retrievalDoc.getDocId(),
					retrievalDoc.getDocName());

			this.invDocClassAuthor.put(retrievalDoc.getDocId(), classAuthor);

			addDocToCluster(classAuthor, retrievalDoc);
		}
	}

	/**
	 * Find doc.
	 *
	 * @param cl
	 *            the cl
	 * @return the retrieval doc
	 */
	private RetrievalDoc findDoc(String cl) {
		// Linear scan by exact name; the first doc with that name wins, and null means no match.
		for (RetrievalDoc doc : this.corpusDocs) {
			if (cl.equals(doc.getDocName())) {
				return doc;
			}
		}

		return null;
	}

	/**
	 * Adds the doc to cluster.
	 *
	 * @param classAuthor
	 *            the class author
	 * @param retrievalDoc
	 *            the retrieval doc
	 */
	private void addDocToCluster(ClassAuthor classAuthor,
			RetrievalDoc retrievalDoc) {
		Set<RetrievalDoc> docs = this.authorContexts.get(classAuthor);

		docs.add(retrievalDoc);
	}

	/**
	 * Shrink clusters.
	 */
	public void shrinkClusters() {
		int numClasses = this.corpusDocs.size();

		Set<Entry<ClassAuthor, Set<RetrievalDoc>>> entrySet = this.authorContexts
				.entrySet();

		LOGGER.debug("Shrinking subclusters, corpus size: " + numClasses);

		Map<ClassAuthor, Set<RetrievalDoc>> bigClusters = new LinkedHashMap<>();

		for (Entry<ClassAuthor, Set<RetrievalDoc>> entry : entrySet) {

			int subClSize = entry.getValue().size();

			// Example: 30 docs in a 200-doc corpus give 0.15, which exceeds a limit of 0.1, while
			// exactly 20 docs give 0.1 and are not trimmed. With an empty corpus every set is
			// empty, 0/0 is NaN, and no set counts as big.
			double perc = (double) subClSize / numClasses;

			if (perc > this.perClusterSize) {
				bigClusters.put(entry.getKey(), entry.getValue());
			}
		}

		ArrayList<Entry<ClassAuthor, Set<RetrievalDoc>>> listBigClusters = new ArrayList<>(
				bigClusters.entrySet());

		// Largest first, by size before any trimming, so the biggest set loses its shared docs
		// before smaller ones are checked.
		Collections.sort(listBigClusters,
				new Comparator<Map.Entry<ClassAuthor, Set<RetrievalDoc>>>() {
					@Override
					public int compare(Entry<ClassAuthor, Set<RetrievalDoc>> o1,
							Entry<ClassAuthor, Set<RetrievalDoc>> o2) {
						return Integer.compare(o2.getValue().size(), o1.getValue().size());
					}
				});

		// copy map
		Map<ClassAuthor, Set<RetrievalDoc>> clustersCopy = new LinkedHashMap<>(
				this.authorContexts);

		// The copy is shallow and holds the same sets as authorContexts. Each big set leaves the
		// copy before its check and is never put back. Example: A={d1,d2,d3} and B={d2,d3}, both
		// big; A drops d2 and d3, then B keeps both because A is gone from the copy.
		for (int i = 0; i < listBigClusters.size(); i++) {
			Entry<ClassAuthor, Set<RetrievalDoc>> bigSubCl = listBigClusters
					.get(i);

			Set<RetrievalDoc> values = bigSubCl.getValue();
			int sizeBefore = values.size();

			clustersCopy.remove(bigSubCl.getKey());

			// Docs are collected first and removed afterwards, because removing from values while
			// iterating it would throw ConcurrentModificationException; the removal edits the set
			// inside authorContexts itself.
			List<RetrievalDoc> docsToRem = new ArrayList<>();
			for (RetrievalDoc retrievalDoc : values) {
				if (isDocInOtherCls(retrievalDoc, clustersCopy)) {
					docsToRem.add(retrievalDoc);
				}
			}

			for (RetrievalDoc retrievalDoc : docsToRem) {
				values.remove(retrievalDoc);
			}

			int sizeAfter = values.size();
			if (sizeBefore != sizeAfter) {
				LOGGER.debug("Cluster shrinked: " + bigSubCl.getKey() + ", "
						+ sizeBefore + " -> " + sizeAfter);
			}
		}
	}

	private boolean isDocInOtherCls(RetrievalDoc retrievalDoc,
			Map<ClassAuthor, Set<RetrievalDoc>> clustersCopy) {
		Set<Entry<ClassAuthor, Set<RetrievalDoc>>> otherEntries = clustersCopy
				.entrySet();

		for (Entry<ClassAuthor, Set<RetrievalDoc>> entry : otherEntries) {
			Set<RetrievalDoc> values = entry.getValue();

			if (values.contains(retrievalDoc)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * These getters return the live maps, not copies.
	 */
	public Map<ClassAuthor, Set<RetrievalDoc>> getAuthorContexts() {
		return this.authorContexts;
	}

	public Map<String, Set<RetrievalDoc>> getAuthorClusterDocs() {
		return this.authorClusterDocs;
	}

	public Map<ClassAuthor, Set<String>> getContextClusters() {
		return this.contextClusters;
	}

	public Map<String, RetrievalDoc> getDocsCacheByName() {
		return this.docsCacheByName;
	}

	public Map<Integer, String> getDocsNamesCacheById() {
		return this.docsNamesCacheById;
	}

}
