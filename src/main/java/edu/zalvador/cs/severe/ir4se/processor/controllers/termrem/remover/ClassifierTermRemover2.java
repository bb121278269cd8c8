/*
 * Decides for each query term whether to drop it, using a Weka random forest retrained on every
 * call. Construction computes term statistics once from the query info that precedes the most
 * recent input query and from the corpus, opens an index reader, and builds a 16-attribute schema
 * whose last, class attribute the subclass appends. processQuery trains on rows from the
 * subclass's feature file that belong to the same system and to queries ordered before the current
 * one. It then classifies each unique term's features and lets the subclass's evaluateInstance
 * decide whether that label means removal, keeping one flagged term if every term was flagged.
 */
package edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.remover;

import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.entity.RetrievalInput;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.stats.IndexStats;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.stats.TermFrequencyData;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.utils.QueryTermUtils;
import edu.zalvador.cs.severe.ir4se.processor.entity.Query;
import edu.zalvador.cs.severe.ir4se.processor.entity.QueryInfo;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weka.classifiers.Classifier;
import weka.classifiers.trees.RandomForest;
import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Instances;

public abstract class ClassifierTermRemover2 extends QueryTermRemover{

	private static Logger LOGGER = LoggerFactory.getLogger(ClassifierTermRemover2.class);

	private List<QueryInfo> previousQueryInfo;

	private TermFrequencyData freqData;

	private int totalTfQueries;

	private long totalTfCorpus;

	/**
	 * Opened once in computeStats and passed to every feature computation for the life of the
	 * remover.
	 */
	private IndexReader reader;

	private List<Query> sortedQueries;

	/**
	 * One schema shared by the training set and each one-row set to classify, so nominal indexes
	 * mean the same thing in both.
	 */
	private FastVector atts;

	/**
	 * getAttributes calls the abstract addClassAttribute from inside this constructor, so the
	 * subclass's override runs before the subclass's own field initialisers and constructor body.
	 */
	public ClassifierTermRemover2(RetrievalInput input) throws Exception {
		super(input);

		computeStats(input);
		atts = getAttributes();
	}

	private void computeStats(RetrievalInput input) throws IOException {

		// Queries come from the wider allQueries list, ordered by their info, and getTrainingData2
		// cuts training history from this ordering.
		sortedQueries = QueryTermUtils.getOrderedQueriesFromInfo(input.getQueryInfo(), input.getAllQueries());

		List<QueryInfo> sortedQueryInfo = QueryTermUtils.sortQueriesInfoByDate(input.getQueryInfo());

		Query mostRecentQuery = QueryTermUtils.getMostRecentQuery(sortedQueryInfo, input.getQueries());

		previousQueryInfo = QueryTermUtils.getPreviousQInfo(mostRecentQuery, input.getQueryInfo(), sortedQueryInfo);

		// The counters are sized from the history size and the corpus size, and then filled by the
		// four compute calls that follow.
		freqData = new TermFrequencyData(previousQueryInfo.size(), input.getCorpusDocs().size());

		freqData.computeQueriesTermFrequencies(previousQueryInfo);

		freqData.computeCorpusTermFrequencies(input.getCorpusDocs());

		freqData.computeCooccurQueryDocFreq(previousQueryInfo);

		freqData.computeCooccurCorpusDocFreq(input.getCorpusDocs());

		this.totalTfQueries = freqData.getTotalTfQueries();

		this.reader = DirectoryReader.open(input.getIdxDir());
		this.totalTfCorpus = IndexStats.getTotalTfCorpus(reader);
	}

	@Override
	public Query processQuery(Query query) throws Exception {

		// A new training set and forest are built for every query, so the cost grows with the
		// number of earlier queries' rows in the feature file.
		Instances trainingData = getTrainingData2(query);

		Classifier cls = new RandomForest();
		cls.buildClassifier(trainingData);

		List<String> queryTerms = QueryTermUtils.getUniqueQueryTerms(query);
		int numQueryTerms = queryTerms.size();
		
		List<String> termsRemoved = new ArrayList<>();

		// If query is absent from queriesPos, indexOf gives -1 and the get below throws.
		int i=input.getQueriesPos().indexOf(query);
		Query queryPos = input.getQueriesPos().get(i);
		String[] allQTermsPos = QueryTermUtils.getQueryTerms(queryPos);
        
		for (String term : queryTerms) {			
			
			// The returned values must follow the attribute order in getAttributes, because
			// getDoubleFeatures maps position i to attribute i.
			Object[] features = freqData.getQuTermFeatures(term, query, queryTerms, totalTfQueries, reader, totalTfCorpus,allQTermsPos,queryTerms.size());
			
			boolean remove = isRemoveInstance(cls, features);
			if( remove ) {
				termsRemoved.add(term);
			}
		}

		// The original instance is returned when no term was flagged.
		if(termsRemoved.isEmpty()){
			LOGGER.debug("# terms to remove: "+0+"/"+numQueryTerms);
			return query;
		}

		// keep at least one term in the query
		if(termsRemoved.size()==queryTerms.size()){
			// Drops the first flagged term from the removal list; for example, if the unique terms
			// [a, b, c] are all flagged, only b and c are removed and a stays.
			termsRemoved = termsRemoved.subList(1, termsRemoved.size());
		}

		int numTermsToRemove = termsRemoved.size();

		Query newQuery = QueryTermUtils.removeTermsFromQuery(query, termsRemoved);
		LOGGER.debug("# terms to remove: "+numTermsToRemove+"/"+numQueryTerms);

		return newQuery;
	}

	private Instances getTrainingData2(Query query) throws IOException {

		// For example, if the query is fifth in sortedQueries (idx 4), the first four queries
		// supply the training rows; a query missing from the list gives -1 and subList throws.
		int idx=sortedQueries.indexOf(query);
		List<Query> prevQueries = sortedQueries.subList(0, idx);

		Instances trainingData = new Instances("q-t_"+input.getSystem(), atts, 0);
		// The class is the last attribute, the one appended by addClassAttribute.
		trainingData.setClassIndex(trainingData.numAttributes() - 1);

		List<String[]> lines = readLinesQueries(prevQueries);

		for (String[] line : lines) {

			double[] doubleFeatures = getDoubleFeaturesFromLine(trainingData, line);

			Instance newInst = new Instance(1, doubleFeatures);

			trainingData.add(newInst);

			newInst.setDataset(trainingData);

		}
		return trainingData;

	}

	/**
	 * Expected row layout: column 0 system, column 1 query id, column 4 POS tag, columns 5 to 17
	 * thirteen numbers, column 18 q_type_l and the last column the class label. For example,
	 * column 5 fills features[1] and column 17 fills features[13].
	 */
	private double[] getDoubleFeaturesFromLine(Instances trainingData, String[] line) {

		double[] features = new double[16];

		Attribute attribute = trainingData.attribute(0);
		// A tag missing from the nominal values is stored as a missing value.
		int idx = attribute.indexOfValue(line[4]);
		features[0] = idx != -1 ? idx : Instance.missingValue();

		for (int i=5; i<=17 ; i++) {

			String col = line[i];
			features[i-4] = Double.valueOf(col);
		}

		attribute = trainingData.attribute(14);
		idx = attribute.indexOfValue(line[18]);
		features[14]=idx;

		attribute = trainingData.classAttribute();
		idx = attribute.indexOfValue(line[line.length-1]);
		features[15]=idx;


		return features;
	}

	/**
	 * Rereads the whole semicolon-separated file on every call. It keeps a row only when its
	 * system equals input.getSystem() and its query id matches an earlier query.
	 */
	private List<String[]> readLinesQueries(List<Query> prevQueries) throws IOException{	

		try(BufferedReader br = new BufferedReader(new FileReader(getFeatureFileName()))) {
			List<String[]> lines = new ArrayList<>();
			String line = null;
			while( (line=br.readLine()) != null) {

				String[] cols = line.split(";");

				String sysName = cols[0];
				if(!input.getSystem().equals(sysName)) {
					continue;
				}

				String queryId = cols[1];
				// The match is an indexOf against a Query built from the id alone, so it depends
				// on Query equality agreeing with that constructor; a non-numeric id throws
				// NumberFormatException.
				int idx = prevQueries.indexOf(new Query(Integer.valueOf(queryId)));
				if(idx!=-1) {
					lines.add(cols);
				}
			}
			return lines;
		}
	}

	/**
	 * Path of the feature file read by readLinesQueries.
	 */
	abstract String getFeatureFileName();

	/**
	 * Attribute positions must match the indexes written by getDoubleFeaturesFromLine and the
	 * order returned by getQuTermFeatures.
	 */
	private FastVector getAttributes() {
		//		1-nominal: POS 
		//		2-numeric:
		//		3-numeric:
		//		4-numeric:
		//		5-numeric:
		//		6-numeric:
		//		7-numeric:
		//		8-numeric:
		//		9-numeric:
		//		10-numeric:
		//		11-numeric:
		//		12-numeric:
		//		13-numeric:
		//		14-numeric:
		//		15-nominal: q_type_l
		//		16-nominal: CLASS

		FastVector atts = new FastVector();

		atts.addElement( new Attribute("pos", getPosVals())) ;
		atts.addElement( new Attribute("df_B"));
		atts.addElement( new Attribute("tf_B"));
		atts.addElement( new Attribute("e_B"));
		atts.addElement( new Attribute("var_tfidf_B"));
		atts.addElement( new Attribute("avg_cooccur_B"));
		atts.addElement( new Attribute("tf_b"));
		atts.addElement( new Attribute("avg_pmi_B"));
		atts.addElement( new Attribute("df_C"));
		atts.addElement( new Attribute("tf_C"));
		atts.addElement( new Attribute("e_C"));
		atts.addElement( new Attribute("var_tfidf_C"));
		atts.addElement( new Attribute("avg_cooccur_C"));
		atts.addElement( new Attribute("avg_pmi_C"));

		// Create a FastVector to hold the nominal values
		FastVector vals2 = new FastVector();
		// The q_type_l column is stored as the index of its label, so "1", "2" and "3" become 0, 1
		// and 2.
		vals2.addElement("1"); 
		vals2.addElement("2"); 
		vals2.addElement("3");

		// Atribute 14
		atts.addElement( new Attribute("q_type_l", vals2) );

		// Atribute 15
		addClassAttribute(atts);

		return atts;
	}

	/**
	 * Whatever is appended last becomes the class attribute. isRemoveInstance reads its predicted
	 * label through value, so it should be nominal.
	 */
	public abstract void addClassAttribute(FastVector atts);

	/**
	 * Double entries are copied as they are. String entries become their index among the nominal
	 * values of the attribute at the same position, or a missing value if not found; for example
	 * "NN" at position 0 becomes 17. Entries of any other type stay 0.0.
	 */
	private double[] getDoubleFeatures(Instances trainingData, Object[] features) {

		double[] feats = new double[features.length];

		for (int i=0; i<features.length; i++) {
			Object feat = features[i];
			if(feat instanceof Double) {
				feats[i] = (double)feat;
			}else if(feat instanceof String) {
				Attribute attribute = trainingData.attribute(i);
				int idx = attribute.indexOfValue( (String)feat );
				feats[i] = idx != -1 ? idx : Instance.missingValue();
			}
		}
		return feats;
	}

	/**
	 * Tags outside this list are missing values, both in training rows and in query features.
	 */
	private static final String posVals[] = { "CC", "CD", "CD-NN", "DT", "FW", "FW-IN", "FW-NN", "IN", "IN-JJ-NN", "IN-JJ-NN-VB", "IN-NN", "IN-VB", "JJ", "JJ-NN", "JJ-NN-VB", "JJ-RB", "JJ-VB", "NN", "NN-RB", "NN-RB-VB", "NN-VB", "RB", "RB-VB", "RP", "UH", "VB", "WH" };

	/**
	 * Attribute values follow the order of posVals, so reordering that array changes every stored
	 * POS index.
	 */
	private FastVector getPosVals() {
		FastVector vals = new FastVector();
		for (String val : posVals) {
			vals.addElement(val);			
		}
		return vals;
	}

	/**
	 * Wraps the features in a one-row dataset with the shared schema, so the classifier can read
	 * attribute types and the class position. clVal is the index of the predicted class label and
	 * clStr is that label's text.
	 */
	private boolean isRemoveInstance(Classifier classifier, Object[] features) throws Exception {

		Instances dataUnlabeled = new Instances("q-t_"+input.getSystem(), atts, 0);

		double[] doubleFeatures = getDoubleFeatures(dataUnlabeled, features);
		Instance newInst = new Instance(1.0, doubleFeatures);
		dataUnlabeled.add(newInst);
		dataUnlabeled.setClassIndex(dataUnlabeled.numAttributes() - 1);

		newInst.setDataset(dataUnlabeled);
  
		double clVal = classifier.classifyInstance(dataUnlabeled.firstInstance());
		String clStr = dataUnlabeled.classAttribute().value((int)clVal);
		
		return evaluateInstance(clVal, clStr);

	}

	/**
	 * Subclass maps the predicted class index and label to remove (true) or keep (false).
	 */
	public abstract boolean evaluateInstance(double clVal, String clStr);
}
