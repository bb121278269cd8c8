/*
 * Shortens a query using the history of earlier queries. It computes each term's percentage
 * document frequency over the query info preceding the query and takes the terms above
 * percFreqTerms as frequent. Depending on the modification method, it then drops either the
 * non-frequent or the frequent terms, never going below thresholdQuery terms. ALL_WORDS returns
 * the query untouched. All statistics are rebuilt on every processQuery call.
 */
package edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.remover;

import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.QueryTermProcessor;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.entity.RetrievalInput;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.stats.TermFrequencyData;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.utils.QueryTermUtils;
import edu.zalvador.cs.severe.ir4se.processor.entity.Query;
import edu.zalvador.cs.severe.ir4se.processor.entity.QueryInfo;
import edu.zalvador.cs.severe.ir4se.processor.entity.RelJudgment;
import edu.zalvador.cs.severe.ir4se.processor.entity.RetrievalDoc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class HistoryTermRemover extends QueryTermRemover {

    /**
     * Compared with a strict greater-than against the values of computeQueryPercDocFrequencies, so
     * it must use the same scale.
     */
    private double percFreqTerms;

    /**
     * Minimum number of terms modifyQuery leaves in the query; 0 allows every removable term to
     * go.
     */
    private int thresholdQuery;

    public HistoryTermRemover(double percKeywords, RetrievalInput input, int thresholdQuery) {
        super(input);
        this.percFreqTerms = percKeywords;
        this.thresholdQuery = thresholdQuery;
    }

    @Override
    public Query processQuery(Query query) throws Exception {
        if (QueryTermProcessor.QueryModificationMethod.ALL_WORDS.equals(input.getQueryModification())) {
            return query;
        }
        return this.getQueryByDFThresholdQueryHistory(query);
    }

    private Query getQueryByDFThresholdQueryHistory(Query query) throws IOException {

        List<QueryInfo> sortedQueryInfo = QueryTermUtils.sortQueriesInfoByDate(this.input.getQueryInfo());

        List<QueryInfo> previousQueryInfo = QueryTermUtils.getPreviousQInfo(query, this.input.getQueryInfo(), sortedQueryInfo);

        List<Query> prevQueries = getPreviousQueries(query, sortedQueryInfo);

        TermFrequencyData dfData = new TermFrequencyData(previousQueryInfo.size(), this.input.getCorpusDocs().size());

        dfData.computeQueriesTermFrequencies(previousQueryInfo);

        List<String> mostFreqTerms = getMostFrequentTermsDfPerc(dfData);

        LinkedHashSet<String> prevTgtTerms = getPreviousTgtTerms(prevQueries);

        return this.modifyQuery(query, mostFreqTerms, prevTgtTerms);
    }

    protected List<Query> getPreviousQueries(Query query, List<QueryInfo> sortedQueryInfo) {
        // The query's ISSUE_ID attribute must be a String, and a QueryInfo built from it alone
        // must equal the stored entry; otherwise this throws.
        int idx = sortedQueryInfo.indexOf(new QueryInfo((String)query.getInfoAttribute("ISSUE_ID")));
        if(idx==-1) {
            throw new RuntimeException("Query info not found for query "+query);
        }
        List<QueryInfo> previousQueryInfo = sortedQueryInfo.subList(0, idx);

        List<Query> queries = this.input.getQueries();

        return QueryTermUtils.getQueriesFromInfo(previousQueryInfo, queries);
    }

    /**
     * For each earlier query and each of its relevant documents, adds the query terms that appear
     * among the document text split on single spaces. The LinkedHashSet keeps first-seen order
     * without duplicates. Each earlier query needs a judgment entry and each relevant document
     * must be found in the corpus, or the lookups fail.
     */
    protected LinkedHashSet<String> getPreviousTgtTerms(List<Query> prevQueries) {
        LinkedHashSet<String> commonWords = new LinkedHashSet<>();

        for (Query query : prevQueries) {
            String[] qTerms = QueryTermUtils.getQueryTerms(query);

            List<RetrievalDoc> relDocs = this.input.getRelJudments().get(query).getRelevantDocs();

            for (RetrievalDoc relDoc : relDocs) {

                // The relevant document is matched against the corpus by equality, and the text is
                // taken from the corpus copy.
                int indexOf = this.input.getCorpusDocs().indexOf(relDoc);

                String[] dTerms = this.input.getCorpusDocs().get(indexOf).getDocText().split(" ");

                for (String qT : qTerms) {
                    for (String dT : dTerms) {
                        if( qT.equals(dT) ) {
                            commonWords.add(qT);
                        }

                    }
                }
            }
        }

        return commonWords;
    }

    /**
     * For example, with percFreqTerms 0.2 and frequencies {a: 0.5, b: 0.1, c: 0.3}, the sort gives
     * a, c, b and the result is [a, c].
     */
    protected List<String> getMostFrequentTermsDfPerc(TermFrequencyData dfData) throws IOException {
        ArrayList<Map.Entry<String, Double>> listEntries = new ArrayList<>(
                dfData.computeQueryPercDocFrequencies().entrySet());
        Collections.sort(listEntries, frequenciesComparator4);

        List<String> freqTerms = new ArrayList<>();

        for (Map.Entry<String, Double> entry : listEntries) {
            Double perc = entry.getValue();
            if(perc>this.percFreqTerms) {
                freqTerms.add(entry.getKey());
            }
        }

        return freqTerms;
    }

    /**
     * Every position is checked, including repeated terms, so each copy of a term is treated on
     * its own. An unknown method throws only when the query has at least one term.
     */
    protected Query modifyQuery(Query query, List<String> freqTerms, LinkedHashSet<String> previousCommonWords) {
        Query newQuery = new Query(query.getQueryId());

        QueryTermProcessor.QueryModificationMethod queryMod = this.input.getQueryModification();
        String[] termsQuery = QueryTermUtils.getQueryTerms(query);
        List<Integer> listToRemove = new ArrayList<>();
        List<String> allTerms = new LinkedList<>();
        for (int i = 0; i < termsQuery.length; i++) {
            String qTerm = termsQuery[i];
            allTerms.add(qTerm);

            if(QueryTermProcessor.QueryModificationMethod.REMOVE_NON_FREQUENT.equals(queryMod))  {
                if( !freqTerms.contains(qTerm) ) {
                    listToRemove.add(i);
                }
            }else if(QueryTermProcessor.QueryModificationMethod.REMOVE_FREQUENT.equals(queryMod)) {
                if( freqTerms.contains(qTerm) ) {
                    listToRemove.add(i);
                }
            }else {
                throw new RuntimeException("Wrong query modification method: "+queryMod);
            }
        }

        // remove from the end so earlier indexes stay valid, keeping at least thresholdQuery terms
        int numTerms = allTerms.size();
        int numRemoved = 0;
        // For example, with 5 terms, thresholdQuery 3 and indexes [0, 2, 4]: index 4 goes (5 > 3),
        // index 2 goes (4 > 3), then 3 <= 3 stops the loop and index 0 stays. Flagged terms near
        // the front are the ones the threshold saves.
        for (int i=listToRemove.size()-1; i >= 0; i--) {
            Integer idx = listToRemove.get(i);

            if((numTerms-numRemoved)<=thresholdQuery) {
                break;
            }
            // intValue selects remove by position; passing the Integer would call remove(Object)
            // and match no String.
            allTerms.remove(idx.intValue());
            numRemoved++;
        }

        StringBuffer newText = new StringBuffer();
        for (String qTerm : allTerms) {
            newText.append(qTerm).append(" ");
        }

        // trim drops the space left after the last term.
        newQuery.setTxt(newText.toString().trim());
        // Carries the original info attributes, such as ISSUE_ID, over to the new query.
        newQuery.copyInfo(query);

        return newQuery;
    }

    private static Comparator<Map.Entry<String, Integer>> frequenciesComparator = new Comparator<Map.Entry<String, Integer>>() {
        public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
            return o1.getValue().compareTo(o2.getValue());
        }
    };

    private static Comparator<Map.Entry<String, List<String>>> frequenciesComparator2 = new Comparator<Map.Entry<String, List<String>>>() {
        public int compare(Map.Entry<String, List<String>> o1, Map.Entry<String, List<String>> o2) {
            return new Integer(o1.getValue().size()).compareTo(Integer.valueOf(o2.getValue().size()));
        }
    };

    private static Comparator<Map.Entry<String, Integer>> frequenciesComparator3 = new Comparator<Map.Entry<String, Integer>>() {
        public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
            return o2.getValue().compareTo(o1.getValue());
        }
    };

    /**
     * Sorts entries by descending value; Collections.sort is stable, so equal values keep their
     * map iteration order, and a null value throws.
     */
    public static Comparator<Map.Entry<String, Double>> frequenciesComparator4 = new Comparator<Map.Entry<String, Double>>() {
        public int compare(Map.Entry<String, Double> o1, Map.Entry<String, Double> o2) {
            return o2.getValue().compareTo(o1.getValue());
        }
    };
}
