/*
 * Stores term frequencies keyed by term, document ID and segment position in three nested hash
 * maps; put creates missing levels on demand and overwrites an existing frequency, while
 * getFrequencyOrZero returns 0 when any level is absent.
 */
package edu.elnotor.seers.brtracer.utils;

import java.util.HashMap;
import java.util.Map;

public class SegmentedTermFrequencyCache {
    private Map<String, Map<Integer, Map<Integer, Integer>>> cache;

    public SegmentedTermFrequencyCache() {
        this.cache = new HashMap<>();
    }


    public void put(String term, int docID, int segmentPos, int frequency) {
        if (!cache.containsKey(term)) {
            cache.put(term, new HashMap<>());
        }

        Map<Integer, Map<Integer, Integer>> termCache = cache.get(term);

        if (!termCache.containsKey(docID)) {
            termCache.put(docID, new HashMap<>());
        }

        termCache.get(docID).put(segmentPos, frequency);
    }

    /**
     * A missing term, document or segment all read as 0, so callers cannot tell a stored zero from
     * an absent entry.
     */
    public int getFrequencyOrZero(String term, int docID, int segmentPos) {
        if (!cache.containsKey(term)) {
            return 0;
        }

        Map<Integer, Map<Integer, Integer>> termCache = cache.get(term);

        if (!termCache.containsKey(docID)) {
            return 0;
        }

        return termCache.get(docID).getOrDefault(segmentPos, 0);
    }

}
