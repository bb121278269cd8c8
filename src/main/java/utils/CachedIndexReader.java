package utils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.store.FSDirectory;

/**
 * This class reads from an index file and caches the result
 *
 * @param <K> the key used in the cache
 * @param <V> the value in the cache
 */
public abstract class CachedIndexReader<K, V> {

    protected final IndexReader indexReader;

    /**
     * Entries are never evicted.
     */
    private final Map<K, V> cache;

    public CachedIndexReader(IndexReader indexReader) {
        super();
        this.cache = new ConcurrentHashMap<>();
        this.indexReader = indexReader;
    }

    /**
     * This constructor opens the index reader itself, from the directory at indexPath.
     */
    public CachedIndexReader(Path indexPath) throws IOException {
        this.cache = new ConcurrentHashMap<>();
        this.indexReader = DirectoryReader.open(FSDirectory.open(indexPath));
    }

    /**
     * The check and put are separate steps, so concurrent misses on one key may each compute it.
     * getNewValue must not return null, since ConcurrentHashMap rejects null values.
     */
    public V get(K key) throws IOException {
        if (!this.cache.containsKey(key)) {
            V newValue = getNewValue(key);
            this.cache.put(key, newValue);
            return newValue;
        }
        return this.cache.get(key);
    }

    protected abstract V getNewValue(K key) throws IOException;

}
