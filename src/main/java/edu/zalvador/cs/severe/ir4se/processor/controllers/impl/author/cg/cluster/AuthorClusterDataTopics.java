/*
 * Splits each author's doc set into clusters by topic. One LDA topic model is trained over the
 * whole corpus, and each of an author's docs joins the cluster of its most probable topic. A
 * cluster is named by the author id, the topic number and that topic's top word. createClusters
 * builds the token pipeline, feeds the corpus through DocIterator, trains the model, then runs
 * findClustersAuthor for each author to fill authorClusterDocs and contextClusters. Unless
 * singleClusters is set, one-doc clusters are dropped from both.
 */
package edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.cg.cluster;

import cc.mallet.pipe.CharSequence2TokenSequence;
import cc.mallet.pipe.Pipe;
import cc.mallet.pipe.SerialPipes;
import cc.mallet.pipe.TokenSequence2FeatureSequence;
import cc.mallet.topics.ParallelTopicModel;
import cc.mallet.types.Alphabet;
import cc.mallet.types.IDSorter;
import cc.mallet.types.InstanceList;
import cc.mallet.util.MalletLogger;

import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.ClassAuthor;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.ClassContribution;
import edu.zalvador.cs.severe.ir4se.processor.entity.RetrievalDoc;
import edu.zalvador.cs.severe.ir4se.processor.exception.AuthorshipException;
import edu.zalvador.cs.severe.ir4se.processor.utils.ExceptionUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class AuthorClusterDataTopics.
 */
public class AuthorClusterDataTopics extends AuthorClusterData {

	private static final Logger LOGGER = LoggerFactory.getLogger(AuthorClusterDataTopics.class);

	/**
	 * A fixed seed, so repeated runs on the same corpus and settings start from the same random
	 * state.
	 */
	private final int seed = 1192796707;

	private final int numTopics;
	/**
	 * numIterations, betaWords and numThreads keep these defaults under the five-argument
	 * constructor, which derives alphaTopics instead.
	 */
	private int numIterations = 1000;
	private double alphaTopics = 1.0;
	private double betaWords = 0.01;
	private int numThreads = 4;

	private final boolean singleClusters;

	/**
	 * Instantiates a new author cluster data, will create clusters using topic
	 * modeling.
	 *
	 * @param corpusDocs
	 *            the corpus docs
	 * @param authorContributions
	 *            the author clusters
	 * @param numTopics
	 *            the number of topics in case of topic modeling use
	 * @param singleClusters
	 * @param perClusterSize
	 */
	public AuthorClusterDataTopics(List<RetrievalDoc> corpusDocs,
			Map<ClassAuthor, ClassContribution> authorContributions,
			Double perClusterSize, int numTopics,
			boolean singleClusters) {
		super(corpusDocs, authorContributions, perClusterSize);
		this.numTopics = numTopics;
		this.singleClusters = singleClusters;
		// Alpha scales inversely with the topic count: 20 topics give 50/20 = 2.5, and 50 topics
		// give 1.0. This is double division, so zero topics yields infinity rather than an
		// exception.
		this.alphaTopics = 50d / numTopics;
	}

	/**
	 * Instantiates a new author cluster data.
	 *
	 * @param corpusDocs
	 *            the context
	 * @param authorContributions
	 *            the author clusters
	 * @param numTopics
	 *            the number of topics in case of topic modeling use
	 * @param singleClusters
	 * @param alphaTopics
	 * @param betaWords
	 * @param numThreads
	 * @param perClusterSize
	 */
	public AuthorClusterDataTopics(List<RetrievalDoc> corpusDocs,
			Map<ClassAuthor, ClassContribution> authorContributions,
			Double perClusterSize, int numTopics, boolean singleClusters,
			double alphaTopics, double betaWords, int numThreads,
			int numIterations) {
		super(corpusDocs, authorContributions, perClusterSize);
		this.numTopics = numTopics;
		this.singleClusters = singleClusters;
		this.alphaTopics = alphaTopics;
		this.betaWords = betaWords;
		this.numThreads = numThreads;
		this.numIterations = numIterations;

	}

	@Override
	void createClusters() throws AuthorshipException {

		this.authorClusterDocs = new LinkedHashMap<>();
		this.contextClusters = new LinkedHashMap<>();

		ParallelTopicModel topicModel;
		try {
			ArrayList<Pipe> pipeList = new ArrayList<Pipe>();

			// A token starts and ends with a letter, with letters or punctuation between, so it is
			// at least three characters long: "getName" and "a.b" are kept, "id" is not, and
			// digits or spaces end a token.
			pipeList.add( new CharSequence2TokenSequence(Pattern.compile("\\p{L}[\\p{L}\\p{P}]+\\p{L}")) );
			pipeList.add( new TokenSequence2FeatureSequence() );

			InstanceList instances = new InstanceList (new SerialPipes(pipeList));

			// Instances are added in corpusDocs order, so each doc's position in that list is its
			// instance index in the model.
			instances.addThruPipe(new DocIterator(corpusDocs));

			LOGGER.debug("Creating the topic model...");
			topicModel = createTopicModel(instances);

			LOGGER.debug("Creating clusters...");

			Alphabet dataAlphabet = instances.getDataAlphabet();

			Set<Entry<ClassAuthor, Set<RetrievalDoc>>> entrySet = this.authorContexts
					.entrySet();

			for (Entry<ClassAuthor, Set<RetrievalDoc>> entry : entrySet) {
				findClustersAuthor(entry.getKey(), entry.getValue(),
						topicModel, dataAlphabet);
			}

		} catch (IOException e) {
			// estimate declares IOException; it is rethrown as an AuthorshipException with the
			// same message.
			AuthorshipException ex = new AuthorshipException(e.getMessage());
			ExceptionUtils.addStackTrace(e, ex);
			throw ex;
		}
	}

	private ParallelTopicModel createTopicModel(InstanceList instances)
			throws IOException {

		// Silences the model's own java.util.logging progress output.
		MalletLogger.getLogger(
				ParallelTopicModel.class.getName()).setLevel(Level.OFF);

		ParallelTopicModel model = new ParallelTopicModel(this.numTopics,
				this.alphaTopics, this.betaWords);

		// The seed must be set before addInstances, which draws each token's initial random topic.
		model.setRandomSeed(this.seed);

		model.addInstances(instances);

		model.setNumThreads(this.numThreads);
		model.setNumIterations(this.numIterations);
		model.estimate();

		return model;
	}

	/**
	 * @param classAuthor
	 * @param contextDocs
	 * @param topicModel
	 */
	private void findClustersAuthor(ClassAuthor classAuthor,
			Set<RetrievalDoc> contextDocs, ParallelTopicModel topicModel,
			Alphabet dataAlphabet) {

		Set<String> clusterIds = new LinkedHashSet<>();

		for (RetrievalDoc doc : contextDocs) {
			// getTopicProbabilities takes an instance index, so this relies on each doc's id being
			// equal to its position in corpusDocs.
			double[] topicDistribution = topicModel.getTopicProbabilities(doc.getDocId());

			List<TopicProbability> topsProbs = new ArrayList<>();

			for (int topic = 0; topic < topicModel.getNumTopics(); topic++) {
				topsProbs.add(new TopicProbability(topic,
						topicDistribution[topic]));
			}

			// Sorts by probability, highest first. The sort is stable, so on a tie the lower topic
			// number stays first; for example, probabilities 0.2, 0.5 and 0.3 make topic 1 the top
			// topic.
			Collections.sort(topsProbs, new Comparator<TopicProbability>() {
				@Override
				public int compare(TopicProbability o1, TopicProbability o2) {
					return Double.compare(o2.prob, o1.prob);
				}
			});

			int topTopic = topsProbs.get(0).topic;

			// Example: author id 7 and top topic 3, whose top word is parser, give 7-3-parser. All
			// of one author's docs that share a top topic land in the same cluster.
			String clusterId = classAuthor.getAuthorID() + "-"
					+ String
							.valueOf(topTopic)
					+ "-"
					+ getTopTermTopic(topicModel, topTopic,
							dataAlphabet);

			clusterIds.add(clusterId);

			Set<RetrievalDoc> clusterDocs = this.authorClusterDocs
					.get(clusterId);

			if (clusterDocs == null) {
				clusterDocs = new LinkedHashSet<>();
				this.authorClusterDocs.put(clusterId, clusterDocs);
			}

			clusterDocs.add(doc);
		}

		// Singletons are removed from authorClusterDocs as well as left out of this author's id
		// set; an author with no docs gets an empty id set either way.
		if (!singleClusters) {

			Set<String> clusterIdsNonRemvd = new LinkedHashSet<>();

			for (String clustId : clusterIds) {
				Set<RetrievalDoc> clDocs = this.authorClusterDocs
						.get(clustId);

				if (clDocs.size() == 1) {
					this.authorClusterDocs.remove(clustId);
					LOGGER.debug("Cluster is singleton: " + clustId + ", doc: "
							+ new ArrayList<>(clDocs).get(0).getDocId());
					continue;
				}

				clusterIdsNonRemvd.add(clustId);
			}
			this.contextClusters.put(classAuthor, clusterIdsNonRemvd);
		} else {
			this.contextClusters.put(classAuthor, clusterIds);
		}
	}

	/**
	 * Gets the top term topic.
	 *
	 * @param topicModel
	 *            the topic model
	 * @param topTopic
	 *            the top topic
	 * @param dataAlphabet
	 *            the alphabet
	 * @return the top term topic
	 */
	private String getTopTermTopic(ParallelTopicModel topicModel,
			int topTopic, Alphabet dataAlphabet) {

		// Holds each topic's words, sorted by weight with the highest first.
		ArrayList<TreeSet<IDSorter>> topicSortedWords = topicModel.getSortedWords();

		// take only the top word of the topic
		Iterator<IDSorter> iterator = topicSortedWords.get(topTopic).iterator();

		StringBuffer topTerm = new StringBuffer();
		int rank = 0;

		// rank < 1 keeps only the first word; a topic with no words gives an empty string, which
		// leaves the cluster id ending in a dash.
		while (iterator.hasNext() && rank < 1) {
			IDSorter idCountPair = iterator.next();
			topTerm.append(dataAlphabet.lookupObject(idCountPair.getID())
					.toString()
					+ " ");
			rank++;
		}
		return topTerm.toString().trim();
	}

	/**
	 * The Class TopicProbability.
	 */
	public static class TopicProbability {

		/** The topic. */
		protected int topic;

		/** The prob. */
		protected double prob;

		/**
		 * Instantiates a new topic probability.
		 *
		 * @param topic
		 *            the topic
		 * @param prob
		 *            the prob
		 */
		public TopicProbability(int topic, double prob) {
			this.topic = topic;
			this.prob = prob;
		}
	}
}
