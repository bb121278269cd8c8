package edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.cg.cluster;

import edu.uci.ics.jung.algorithms.cluster.WeakComponentClusterer;
import edu.uci.ics.jung.algorithms.filters.FilterUtils;
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.graph.SparseGraph;
import edu.uci.ics.jung.graph.util.EdgeType;
import edu.uci.ics.jung.graph.util.Pair;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.ClassAuthor;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.ClassContribution;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.callgraph.CallGraphUtils;
import edu.zalvador.cs.severe.ir4se.processor.entity.RetrievalDoc;
import edu.zalvador.cs.severe.ir4se.processor.exception.AuthorshipException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class AuthorClusterDataConnComp.
 */
public class AuthorClusterDataConnComp extends AuthorClusterData {

	private static Logger LOGGER = LoggerFactory
			.getLogger(AuthorClusterDataConnComp.class);

	/**
	 * Each author cluster is split into the weakly connected components of the call graph
	 * restricted to that author's docs.
	 */
	private final Graph<String, String> callGraph;

	private final boolean connComponents;

	private boolean singleClusters;

	private Map<String, Graph<String, String>> clusterGraphs;

	/**
	 * Instantiates a new author cluster data.
	 *
	 * @param corpusDocs
	 *            the context docs
	 * @param authorInfo
	 *            the author contributions
	 * @param callGraph
	 *            the call graph
	 * @param connComponents
	 *            the conn components
	 * @param perClusterSize
	 *            the per cluster size
	 * @param singleClusters
	 */
	public AuthorClusterDataConnComp(List<RetrievalDoc> corpusDocs,
			Map<ClassAuthor, ClassContribution> authorInfo,
			Graph<String, String> callGraph, boolean connComponents,
			Double perClusterSize, boolean singleClusters) {
		super(corpusDocs, authorInfo, perClusterSize);
		this.callGraph = callGraph;
		this.connComponents = connComponents;
		this.singleClusters = singleClusters;
	}

	/**
	 * Creates the clusters.
	 *
	 * @throws AuthorshipException
	 */
	@Override
	void createClusters() throws AuthorshipException {

		// When connComponents is false nothing is built, and the cluster maps stay null.
		if (this.connComponents) {
			clusterByConnectedComponents();
		}
	}

	/**
	 * Cluster by connected components.
	 * @throws AuthorshipException 
	 */
	private void clusterByConnectedComponents() throws AuthorshipException {
		// The callGraph is checked here rather than in the constructor, so a null graph only fails
		// when clustering is requested.
		if (this.callGraph == null) {
			throw new AuthorshipException(
					"Cannot cluster docs (by conn. comp.), call graph is null");
		}

		this.authorClusterDocs = new LinkedHashMap<>();
		this.contextClusters = new LinkedHashMap<>();
		this.clusterGraphs = new LinkedHashMap<>();

		Set<Entry<ClassAuthor, Set<RetrievalDoc>>> entrySet = this.authorContexts
				.entrySet();

		for (Entry<ClassAuthor, Set<RetrievalDoc>> entry : entrySet) {
			findConnComps(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Finds the connected components of the author's call graph.
	 *
	 * @param classAuthor
	 *            the class author
	 * @param docsInCluster
	 *            the docs in the author cluster
	 */
	private void findConnComps(ClassAuthor classAuthor,
			Set<RetrievalDoc> docsInCluster) {
		// Each author gets a fresh copy, because removeVertices mutates the graph and would
		// otherwise strip the shared call graph.
		Graph<String, String> graphCopy = copyGraph(this.callGraph);

		// remove vertices not in author cluster
		removeVertices(graphCopy, docsInCluster);

		WeakComponentClusterer<String, String> clusterer = new WeakComponentClusterer<String, String>();

		Collection<Graph<String, String>> graphComponents = FilterUtils
				.createAllInducedSubgraphs(clusterer.transform(graphCopy),
						graphCopy);

		Set<String> ids = new LinkedHashSet<>();
		// Numbering starts at 0. Skipped singletons still use up an index, so ids can have gaps,
		// such as "a-0" and "a-2".
		int id = -1;

		for (Graph<String, String> graph : graphComponents) {
			id++;
			String clusterId = classAuthor.getAuthorID() + "-"
					+ String.valueOf(id);

			// Vertices are matched back to docs by their processed name. An author doc that is
			// absent from the call graph is never a vertex and lands in no cluster.
			Set<RetrievalDoc> clDocs = getSubClsDocs(graph,
					this.authorContexts.get(classAuthor));

			// When singletons are not allowed, isolated docs are dropped from every cluster of the
			// author.
			if (!singleClusters && clDocs.size() == 1) {
				LOGGER.debug("Cluster is singleton: " + clusterId + ", doc: "
						+ new ArrayList<>(clDocs).get(0).getDocId());
				continue;
			}

			ids.add(clusterId);

			this.clusterGraphs.put(clusterId, graph);

			authorClusterDocs.put(clusterId, clDocs);
		}

		this.contextClusters.put(classAuthor, ids);
	}

	/**
	 * Gets the sub cls docs.
	 *
	 * @param graph
	 *            the graph
	 * @param clusterDocs
	 * @return the sub cls docs
	 */
	private Set<RetrievalDoc> getSubClsDocs(Graph<String, String> graph, Set<RetrievalDoc> clusterDocs) {
		Collection<String> vertices = graph.getVertices();

		Set<RetrievalDoc> subClsDocs = new LinkedHashSet<>();

		for (String vertex : vertices) {
			RetrievalDoc doc = getDocFromVertex(vertex, clusterDocs);

			if (doc != null) {
				subClsDocs.add(doc);
			} else {
				LOGGER.error("Doc not found in graph, vertex: " + vertex);
			}

		}

		return subClsDocs;
	}

	/**
	 * Gets the doc from vertex.
	 *
	 * @param vertex
	 *            the vertex
	 * @param clusterDocs
	 * @return the doc from vertex
	 */
	private RetrievalDoc getDocFromVertex(String vertex,
			Set<RetrievalDoc> clusterDocs) {
		for (RetrievalDoc retrievalDoc : clusterDocs) {
			String prsdDocName = CallGraphUtils.processCorpusDoc(retrievalDoc.getDocName());

			if (vertex.equals(prsdDocName)) {
				return retrievalDoc;
			}
		}

		return null;
	}

	/**
	 * Removes the vertices that do not belong to the given cluster docs.
	 *
	 * @param graph
	 *            the graph
	 * @param docsInCluster
	 *            the docs in cluster
	 */
	private void removeVertices(Graph<String, String> graph,
			Set<RetrievalDoc> docsInCluster) {
		Collection<String> vertices = graph.getVertices();

		List<String> docsToRemove = new ArrayList<>(vertices);

		for (RetrievalDoc retrievalDoc : docsInCluster) {
			String docName = CallGraphUtils.processCorpusDoc(retrievalDoc.getDocName());
			// Vertex names are unique, so removing the first occurrence is enough.
			docsToRemove.remove(docName);
		}

		for (String ver : docsToRemove) {
			// Removing a vertex also drops its incident edges, so the components are formed only
			// from edges inside the author's docs.
			boolean removeV = graph.removeVertex(ver);
			if (!removeV) {
				LOGGER.error("Vertex not removed: " + ver);
			}
		}
	}

	/**
	 * Copy graph.
	 *
	 * @param inputGraph
	 *            the graph
	 * @return the graph
	 */
	private Graph<String, String> copyGraph(Graph<String, String> inputGraph) {
		Graph<String, String> graph = new SparseGraph<>();

		Collection<String> vertices = inputGraph.getVertices();

		for (String vertex : vertices) {
			graph.addVertex(vertex);
		}

		Collection<String> edges = inputGraph.getEdges();

		for (String edge : edges) {
			// Getting source and target vertices of this edge
			Pair<String> endpoints = inputGraph.getEndpoints(edge);

			// ignore self loops
			if (endpoints.getFirst().equals(endpoints.getSecond())) {
				continue;
			}

			// Edge ids are rebuilt from their endpoints, so duplicate edges between the same
			// ordered pair share one id.
			graph.addEdge(endpoints.getFirst() + "->" + endpoints.getSecond(),
					endpoints.getFirst(), endpoints.getSecond(),
					EdgeType.DIRECTED);
		}

		return graph;
	}

	public Map<String, Graph<String, String>> getClusterGraphs() {
		return this.clusterGraphs;
	}

}
