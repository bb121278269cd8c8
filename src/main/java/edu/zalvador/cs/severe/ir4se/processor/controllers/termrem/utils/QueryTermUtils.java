/*
 * Static helpers that treat a query's text as terms split on single spaces and link each query to
 * its QueryInfo record through the "ISSUE_ID" info attribute. Because splitting is on single
 * spaces, doubled spaces yield empty terms that are counted and matched like any other. The
 * removal helpers rebuild the text without the matching tokens and return a new Query built with
 * the old query id and its info copied over. The date helpers order records with
 * QueryInfo.createdDateComparator and find a query's record by building a QueryInfo from its issue
 * id and calling indexOf, so they depend on how QueryInfo defines equality.
 */
package edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.utils;

import edu.zalvador.cs.severe.ir4se.processor.entity.Query;
import edu.zalvador.cs.severe.ir4se.processor.entity.QueryInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

public class QueryTermUtils {

    /**
     * Sorts a copy, so the caller's list keeps its own order.
     */
    public static List<QueryInfo> sortQueriesInfoByDate(List<QueryInfo> queryInfo) {
        List<QueryInfo> sortedQueryInfo = new ArrayList<>(queryInfo);
        Collections.sort(sortedQueryInfo, QueryInfo.createdDateComparator);

        return sortedQueryInfo;
    }

    /**
     * Keeps the query whose record has the latest created date; only a strictly later date
     * replaces the current pick, so ties keep the earlier query. The queries list must be
     * non-empty and every query must have a record, otherwise get(0) or get(-1) throws
     * IndexOutOfBoundsException.
     */
    public static Query getMostRecentQuery(List<QueryInfo> sortedQueryInfo, List<Query> queries) {
        Query mostRecentQueryTmp = queries.get(0);
        int idx = sortedQueryInfo.indexOf(new QueryInfo((String) mostRecentQueryTmp.getInfoAttribute("ISSUE_ID")));
        Date mostRecentQuCreated = sortedQueryInfo.get(idx).getCreated();
        for (int i = 1; i < queries.size(); i++) {
            Query query = queries.get(i);
            idx = sortedQueryInfo.indexOf(new QueryInfo((String) query.getInfoAttribute("ISSUE_ID")));
            Date quCreated = sortedQueryInfo.get(idx).getCreated();
            if (quCreated.after(mostRecentQuCreated)) {
                mostRecentQueryTmp = query;
                mostRecentQuCreated = quCreated;
            }
        }
        return mostRecentQueryTmp;
    }

    /**
     * The LinkedHashSet drops repeats but keeps first-occurrence order, e.g. "a b a c" gives [a,
     * b, c].
     */
    public static List<String> getUniqueQueryTerms(Query query) {
        return new ArrayList<>(new LinkedHashSet<String>(Arrays.asList(getQueryTerms(query))));
    }

    public static List<String> getUniqueTerms(String txt) {
        return new ArrayList<>(new LinkedHashSet<String>(Arrays.asList(getTerms(txt))));
    }

    /**
     * Returns every record up to and including the query's own in sortedQueryInfo's order. The
     * result is a subList view backed by that list, so later changes to it show through.
     */
    public static List<QueryInfo> getPreviousQInfo(Query query, List<QueryInfo> queryInfo,
            List<QueryInfo> sortedQueryInfo) {
        int idx = sortedQueryInfo.indexOf(new QueryInfo((String) query.getInfoAttribute("ISSUE_ID")));
        if (idx == -1) {
            throw new RuntimeException("Query info not found for query " + query);
        }
        return sortedQueryInfo.subList(0, idx + 1);
    }

    /**
     * Drops each token exactly equal to term, e.g. "open file open" minus "open" gives "file"; the
     * trim removes the space appended after the last kept token. A null term returns the same
     * instance, not a copy.
     */
    public static Query removeTermFromQuery(Query query, String term) {
        if (term == null) {
            return query;
        }

        StringBuffer newText = new StringBuffer();
        String[] qTerms = query.getTxt().split(" ");
        for (String qTerm : qTerms) {
            if (!term.equals(qTerm)) {
                newText.append(qTerm).append(" ");
            }
        }
        Query newQuery = new Query(query.getQueryId(), newText.toString().trim());
        newQuery.copyInfo(query);
        return newQuery;
    }

    /**
     * Works like removeTermFromQuery for a list of terms; contains scans the list once for each
     * token.
     */
    public static Query removeTermsFromQuery(Query query, List<String> terms) {
        if (terms == null) {
            return query;
        }

        StringBuffer newText = new StringBuffer();
        String[] qTerms = query.getTxt().split(" ");
        for (String qTerm : qTerms) {
            if (!terms.contains(qTerm)) {
                newText.append(qTerm).append(" ");
            }
        }
        Query newQuery = new Query(query.getQueryId(), newText.toString().trim());
        newQuery.copyInfo(query);
        return newQuery;
    }

    /**
     * Example: "a b a" gives {a=2, b=1}; the LinkedHashMap keeps first-occurrence order although
     * the declared type is HashMap.
     */
    public static HashMap<String, Integer> getQueryTermsFrequency(Query query) {
        String[] termsQueryArray = getQueryTerms(query);
        HashMap<String, Integer> qTermsFreq = new LinkedHashMap<>();
        for (String term : termsQueryArray) {
            Integer freq = qTermsFreq.get(term);
            if (freq == null) {
                freq = 0;
            }
            freq = freq + 1;
            qTermsFreq.put(term, freq);
        }
        return qTermsFreq;
    }

    public static String[] getQueryTerms(Query query) {
        String txt = query.getTxt();
        return getTerms(txt);
    }

    /**
     * An empty txt gives one empty term, so getNumTermsQuery reports 1 for an empty query.
     */
    public static String[] getTerms(String txt) {
        return txt.split(" ");
    }

    public static int getNumTermsQuery(Query query) {
        return getQueryTerms(query).length;
    }

    /**
     * Keeps queries that have a record, orders those records by created date, then maps each
     * record back to the first query with that issue id. Queries without a record are dropped, and
     * duplicate issue ids repeat the first matching query.
     */
    public static List<Query> getOrderedQueriesFromInfo(List<QueryInfo> qInfo, List<Query> queries) {
        List<QueryInfo> info = new ArrayList<>();
        for (Query query : queries) {
            QueryInfo qinfo = getQueryInfo(query, qInfo);
            if (qinfo != null) {
                info.add(qinfo);
            }
        }
        Collections.sort(info, QueryInfo.createdDateComparator);

        List<Query> queriesInSet = new ArrayList<>();
        for (QueryInfo queryInfo : info) {
            Query query = getQuery(queryInfo, queries);
            if (query != null) {
                queriesInSet.add(query);
            }
        }

        return queriesInSet;
    }

    private static Query getQuery(QueryInfo queryInfo, List<Query> queries) {
        for (Query query : queries) {
            if (query.getInfoAttribute("ISSUE_ID").equals(queryInfo.getKey())) {
                return query;
            }
        }
        return null;
    }

    /**
     * Applies the same filter as getOrderedQueriesFromInfo but keeps the queries in their input
     * order.
     */
    public static List<Query> getQueriesFromInfo(List<QueryInfo> qInfo, List<Query> queries) {
        List<Query> queriesInSet = new ArrayList<>();
        for (Query query : queries) {
            QueryInfo qinfo = getQueryInfo(query, qInfo);
            if (qinfo != null) {
                queriesInSet.add(query);
            }
        }
        return queriesInSet;
    }

    private static QueryInfo getQueryInfo(Query query, List<QueryInfo> previousQueryInfo) {
        for (QueryInfo queryInfo : previousQueryInfo) {
            if (query.getInfoAttribute("ISSUE_ID").equals(queryInfo.getKey())) {
                return queryInfo;
            }
        }
        return null;
    }
}
