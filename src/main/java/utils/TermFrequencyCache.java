/*
 * Stores term frequencies keyed by term and then by document id in nested hash maps; a lookup for
 * anything never stored gives zero.
 */
package utils;

import java.util.HashMap;
import java.util.Map;

public class TermFrequencyCache {

    private final Map<String, Map<Integer, Integer>> cache = new HashMap<>();

    /**
     * Creates the inner map on a term's first put; a later put for the same term and document
     * replaces the earlier frequency.
     */
    public void put(String term, int docId, int termFrequency) {
        if (!this.cache.containsKey(term)) {
            this.cache.put(term, new HashMap<>());
        }

        this.cache.get(term).put(docId, termFrequency);
    }

    public int getFrequencyOrZero(String term, int docId) {
        return this.cache.containsKey(term) ? this.cache.get(term).getOrDefault(docId, 0) : 0;
    }
}
