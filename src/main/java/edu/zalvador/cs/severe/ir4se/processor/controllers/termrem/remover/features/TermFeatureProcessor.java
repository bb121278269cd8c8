/*
 * Builds training data about removing single terms from queries: the constructor sets up a Lucene
 * searcher and an evaluator, computes term and co-occurrence frequencies from earlier queries and
 * the corpus, and then processes every input query. For each query it searches the full text for a
 * baseline value, searches again once per unique term with that term removed, and sorts the terms
 * into improved, deteriorated and unchanged lists. Subclasses pick through addTerms which terms go
 * into the QueryRemovalStats that the stats writer outputs with per-term features. processQuery
 * returns queries unchanged, so all the work happens during construction.
 */
package edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.remover.features;

import edu.zalvador.cs.severe.ir4se.processor.controllers.RetrievalEvaluator;
import edu.zalvador.cs.severe.ir4se.processor.controllers.RetrievalSearcher;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.DefaultRetrievalEvaluator;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.lucene.LuceneRetrievalSearcher;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.entity.RetrievalInput;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.remover.QueryTermRemover;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.stats.StatsWritter;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.stats.TermFrequencyData;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.utils.QueryTermUtils;
import edu.zalvador.cs.severe.ir4se.processor.entity.Query;
import edu.zalvador.cs.severe.ir4se.processor.entity.QueryInfo;
import edu.zalvador.cs.severe.ir4se.processor.entity.RelJudgment;
import edu.zalvador.cs.severe.ir4se.processor.entity.RetrievalDoc;
import edu.zalvador.cs.severe.ir4se.processor.exception.EvaluationException;
import edu.zalvador.cs.severe.ir4se.processor.exception.SearchException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TermFeatureProcessor extends QueryTermRemover {

    private static Logger LOGGER = LoggerFactory.getLogger(TermFeatureProcessor.class);

    /**
     * Frequencies from the earlier queries and the corpus, handed to the stats writer for the term
     * features.
     */
    private TermFrequencyData freqData;

    private List<QueryInfo> previousQueryInfo;

    private RetrievalSearcher searcher;

    private RetrievalEvaluator evaluator;

    // limits the number of terms to be removed from a query
    int limit = 1;

    /**
     * The order matters: searcher, evaluator and frequency data must all exist before
     * generateTrainingData runs on the last line.
     */
    public TermFeatureProcessor(RetrievalInput input) throws Exception {
        super(input);

        searcher = new LuceneRetrievalSearcher(input.getIdxDir(), null);

        evaluator = new DefaultRetrievalEvaluator(input.getCorpusDocs().size());

        // The query info is sorted by date to find the most recent query, and the info relative to
        // it becomes the query set for the frequency statistics.
        List<QueryInfo> sortedQueryInfo = QueryTermUtils.sortQueriesInfoByDate(input.getQueryInfo());
        Query mostRecentQuery = QueryTermUtils.getMostRecentQuery(sortedQueryInfo, input.getQueries());

        previousQueryInfo = QueryTermUtils.getPreviousQInfo(mostRecentQuery, input.getQueryInfo(), sortedQueryInfo);

        LOGGER.debug("Computing term frequencies information...");
        // Sized by the number of earlier queries and corpus documents; term frequencies are
        // computed first, then co-occurrence frequencies for both sources.
        freqData = new TermFrequencyData(previousQueryInfo.size(), input.getCorpusDocs().size());
        freqData.computeQueriesTermFrequencies(previousQueryInfo);
        freqData.computeCorpusTermFrequencies(input.getCorpusDocs());

        freqData.computeCooccurQueryDocFreq(previousQueryInfo);
        freqData.computeCooccurCorpusDocFreq(input.getCorpusDocs());

        LOGGER.debug("Done with freq information...");

        // Because this runs inside the constructor, subclass addTerms is called before any
        // subclass constructor body or non-constant field initializer has run, so addTerms must
        // not depend on subclass instance state.
        generateTrainingData();
    }

    HashMap<Query, QueryRemovalStats> qStatsMap = new HashMap<Query, QueryRemovalStats>();

    /**
     * Per query, the flow is baseline search, term classification, printing, writing stats, then
     * writing term features with a fresh index reader; the list of queries with recorded terms is
     * written once at the end.
     */
    private void generateTrainingData() throws Exception {
        StatsWritter writer = new StatsWritter(input, freqData, previousQueryInfo, null);
        List<Query> queriesWithTermsToRemove = new ArrayList<Query>();

        for (Query query : input.getQueries()) {
            LOGGER.debug("Generating training data for query: " + query.getQueryId());

            RelJudgment relJud = input.getRelJudments().get(query);

            List<RetrievalDoc> results = searcher.searchQuery(query);

            List<Double> resultsRelJud = evaluator.evaluateRelJudgment(relJud, results);

            // The first value of the evaluation list is the baseline that every single-term
            // removal is compared with.
            Double baseEffectiveness = resultsRelJud.get(0);

            List<String> qTerms = QueryTermUtils.getUniqueQueryTerms(query);
            // The copy gives the feature writer the unique terms as computed here, independent of
            // anything the removal step does to qTerms.
            List<String> qTermsNoMod = new ArrayList<String>(qTerms);

            QueryRemovalStats qStats = new QueryRemovalStats();
            qStats.baselineEff = baseEffectiveness;
            // finalEff starts equal to the baseline and removeTermsForQuery2 never changes it, so
            // the printed "baseline -> final" shows the same value twice.
            qStats.finalEff = baseEffectiveness;
            qStats.numTermsQuery = qTerms.size();
            qStats.netNumTermsQuery = QueryTermUtils.getNumTermsQuery(query);
            qStats.query = query;

            removeTermsForQuery2(query, baseEffectiveness, qTerms, qStats);

            // A query counts as having terms to remove when addTerms recorded at least one pair of
            // any class, not only improving ones.
            if (qStats.termsRemoved != null & !qStats.termsRemoved.isEmpty())
                queriesWithTermsToRemove.add(query);

            printQueryStats(qStats);
            writer.writeQueryStats(qStats);

            // Opened per query and closed in the finally block even when writing features throws.
            IndexReader reader = DirectoryReader.open(input.getIdxDir());
            try {

                // Finds the matching entry by equality; if the query is absent, indexOf gives -1
                // and get throws an IndexOutOfBoundsException.
                int i = input.getQueriesPos().indexOf(query);
                Query queryPos = input.getQueriesPos().get(i);

                String[] allQTermsPos = QueryTermUtils.getQueryTerms(queryPos);
                writer.writeTermsFeatures(qStats, qTermsNoMod, reader, allQTermsPos);
            } finally {
                reader.close();
            }
        }
        writer.writeQueriesWithRemovedTerms(queriesWithTermsToRemove);
    }

    private void printQueryStats(QueryRemovalStats qStats) {
        // Prints, for example, "Query 7 (2/5, 0.4 -> 0.4, false): " followed by the recorded
        // terms.
        System.out.println("Query " + qStats.query.getQueryId() + " (" + qStats.numTermsRemoved + "/"
                + qStats.numTermsQuery + ", " + qStats.baselineEff + " -> " + qStats.finalEff + ", "
                + qStats.wouldBeEmpty + "): ");
        System.out.println(qStats.termsRemovedToString());
        System.out.println();
    }

    private void removeTermsForQuery2(Query query, Double baseEffectiveness, List<String> qTerms, QueryRemovalStats qStats)
            throws SearchException, EvaluationException {

        // The empty branch falls through for a non-blank query; a blank one is only logged and
        // left with no recorded terms.
        if (query != null && !query.getTxt().trim().isEmpty()) {
        } else {
            LOGGER.debug("Query " + query.getQueryId() + " is empty");
            return;
        }

        // Removing the only term would leave an empty query, so nothing is searched or recorded.
        if (qTerms.size() == 1) {
            qStats.wouldBeEmpty = true;
            return;
        }

        RelJudgment relJud = input.getRelJudments().get(query);

        List<Double> effectiveness = new ArrayList<>();
        // One search per term, so effectiveness.get(i) belongs to qTerms.get(i).
        for (String qTerm : qTerms) {
            searchQTerm(query, relJud, effectiveness, qTerm);
        }

        List<QueryTermPair> listImproved = new ArrayList<QueryTermPair>();
        List<QueryTermPair> listDeteriorated = new ArrayList<QueryTermPair>();
        List<QueryTermPair> listSame = new ArrayList<QueryTermPair>();

        // A lower value than the baseline counts as improved (type 1) and is the only case counted
        // in numTermsRemoved; with baseline 5.0 and values 3.0, 5.0 and 7.0, the terms become
        // improved, unchanged and deteriorated.
        for (int i = 0; i < effectiveness.size(); i++) {
            Double nextEffect = effectiveness.get(i);
            String actualTerm = qTerms.get(i);
            if (nextEffect < baseEffectiveness) {
                listImproved.add(new QueryTermPair(i, actualTerm, nextEffect, 1, -1, baseEffectiveness));
                qStats.numTermsRemoved++;
            } else if (nextEffect > baseEffectiveness) {
                listDeteriorated.add(new QueryTermPair(i, actualTerm, nextEffect, -1, -1, baseEffectiveness));
            } else {
                listSame.add(new QueryTermPair(i, actualTerm, nextEffect, 0, -1, baseEffectiveness));
            }
        }

        // The lowest values come first among the improved terms and the highest first among the
        // deteriorated ones, so a prefix taken by addTerms holds the most extreme terms.
        listImproved.sort(effectComparatorImprov);
        listDeteriorated.sort(effectComparatorDeter);
        addTerms(qStats, listImproved, listDeteriorated, listSame);
    }

    /**
     * Implementations record terms by passing whole lists or prefixes of them to addTermsRemoved.
     */
    public abstract void addTerms(QueryRemovalStats qStats, List<QueryTermPair> listImproved,
            List<QueryTermPair> listDeteriorated, List<QueryTermPair> listSame);

    /**
     * Ranks restart at 1 on each call, so every class passed in gets its own ranks 1..n, and pairs
     * are appended in the order given.
     */
    protected void addTermsRemoved(QueryRemovalStats qStats, List<QueryTermPair> listQTPairs) {
        int rank = 1;
        for (QueryTermPair qTPair : listQTPairs) {
            qTPair.rankEffect = rank;
            qStats.termsRemoved.add(qTPair);
            rank++;
        }
    }

    /**
     * Greedy and recursive: picks one term, removes it from the query and from qTerms, then
     * repeats with the new value as the baseline and ithTerm increased, until the rule fails, a
     * single term is left, or ithTerm exceeds limit.
     */
    private void removeTermsForQuery(Query query, Double baseEffectiveness, List<String> qTerms, int ithTerm, QueryRemovalStats qStats,
            boolean shouldRemove) throws SearchException, EvaluationException {

        if (ithTerm > limit)
            return;

        if (query != null && !query.getTxt().trim().isEmpty()) {
        } else {
            LOGGER.debug("Query " + query.getQueryId() + " is empty");
            return;
        }

        if (qTerms.size() == 1) {
            qStats.wouldBeEmpty = true;
            return;
        }

        RelJudgment relJud = input.getRelJudments().get(query);

        List<Double> effectiveness = new ArrayList<>();
        for (String qTerm : qTerms) {
            searchQTerm(query, relJud, effectiveness, qTerm);
        }

        // bestTerm starts at index 0 whether or not that term qualifies; later ties move it to the
        // later index when removing, because of the less-than-or-equal tests.
        int bestTerm = 0;
        for (int i = 1; i < effectiveness.size(); i++) {
            Double nextEffect = effectiveness.get(i);
            Double bestEffect = effectiveness.get(bestTerm);
            if (shouldRemove) {
                if (nextEffect <= bestEffect && nextEffect <= baseEffectiveness) {
                    bestTerm = i;
                }
            } else {
                if (nextEffect > bestEffect && nextEffect > baseEffectiveness) {
                    bestTerm = i;
                }
            }
        }

        String actualTerm = qTerms.get(bestTerm);
        Double newEffectiveness = effectiveness.get(bestTerm);

        // This check also covers the case where no index after 0 qualified and term 0 itself does
        // not meet the rule.
        if (shouldRemove) {
            if (newEffectiveness > baseEffectiveness) {
                return;
            }
        } else {
            if (newEffectiveness <= baseEffectiveness)
                return;
        }

        qStats.termsRemoved.add(new QueryTermPair(bestTerm, actualTerm, newEffectiveness, -1, -1, baseEffectiveness));
        qStats.finalEff = newEffectiveness;
        qStats.numTermsRemoved++;

        Query q = QueryTermUtils.removeTermFromQuery(query, actualTerm);
        qTerms.remove(bestTerm);

        ithTerm++;
        removeTermsForQuery(q, newEffectiveness, qTerms, ithTerm, qStats, shouldRemove);
    }

    /**
     * Appends exactly one value per call, keeping the effectiveness list aligned with the term
     * list.
     */
    private void searchQTerm(Query query, RelJudgment relJud, List<Double> effectiveness, String qTerm) throws EvaluationException {
        Query q = QueryTermUtils.removeTermFromQuery(query, qTerm);

        List<RetrievalDoc> results = new ArrayList<>();

        // An empty query or a search exception leaves results as an empty list, which is still
        // evaluated so the term gets a value.
        if (q.getTxt().isEmpty()) {
            LOGGER.debug("Query " + q.getQueryId() + " is empty after removing the term " + qTerm);
        } else {
            try {
                results = searcher.searchQuery(q);
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
            }
        }

        List<Double> resultsRelJud = evaluator.evaluateRelJudgment(relJud, results);
        effectiveness.add(resultsRelJud.get(0));
    }

    @Override
    public Query processQuery(Query query) throws Exception {
        return query;
    }

    public static class QueryRemovalStats {
        public Query query;
        public int netNumTermsQuery = 0;
        public int numTermsQuery = 0;
        public int numTermsRemoved = 0;
        public Double baselineEff;
        public Double finalEff;
        public boolean wouldBeEmpty = false;
        public List<QueryTermPair> termsRemoved = new ArrayList<>();

        /**
         * Formats the pairs as "[(a, 0.3, 1) -> (b, 0.6, -1)]"; the trailing separator is cut, and
         * an empty list gives "[]".
         */
        public String termsRemovedToString() {
            StringBuffer buffer = new StringBuffer();
            String separator = " -> ";
            for (QueryTermPair term : this.termsRemoved) {
                buffer.append("(");
                buffer.append(term.term);
                buffer.append(", ");
                buffer.append(term.effectiveness);
                buffer.append(", ");
                buffer.append(term.type);
                buffer.append(")");
                buffer.append(separator);
            }
            if (buffer.length() > 0) {
                int i = buffer.lastIndexOf(separator);
                buffer.replace(i, i + separator.length(), "");
            }
            return "[" + buffer.toString() + "]";
        }
    }

    /**
     * One term's outcome: its index in the unique-term list, the value after removing it, and the
     * baseline it was compared with.
     */
    public static class QueryTermPair {
        public String term;
        public int idTerm;
        public Double baselineEff;
        public Double effectiveness;
        public int type;
        // the effective rank removal of the term, based on the effectiveness
        public int rankEffect;

        /**
         * shouldRemove is stored as type, which removeTermsForQuery2 sets to 1, -1 or 0 for
         * improved, deteriorated or unchanged, and rankEffect stays -1 until addTermsRemoved
         * assigns a rank.
         */
        public QueryTermPair(int idTerm, String term, Double effectiveness, int shouldRemove, int rankEffect, Double baselineEff) {
            this.idTerm = idTerm;
            this.term = term;
            this.effectiveness = effectiveness;
            this.type = shouldRemove;
            this.rankEffect = rankEffect;
            this.baselineEff = baselineEff;
        }

        @Override
        public String toString() {
            return "TermRemoved [idTerm=" + idTerm + ", effectiveness=" + effectiveness + ", rankEffect=" + rankEffect + "]";
        }
    }

    /**
     * Ascending by effectiveness.
     */
    public static Comparator<QueryTermPair> effectComparatorImprov = new Comparator<QueryTermPair>() {

        @Override
        public int compare(QueryTermPair o1, QueryTermPair o2) {
            return o1.effectiveness.compareTo(o2.effectiveness);
        }

    };

    /**
     * Descending by effectiveness, the reverse of the comparator above.
     */
    public static Comparator<QueryTermPair> effectComparatorDeter = new Comparator<QueryTermPair>() {

        @Override
        public int compare(QueryTermPair o1, QueryTermPair o2) {
            return o2.effectiveness.compareTo(o1.effectiveness);
        }

    };
}
