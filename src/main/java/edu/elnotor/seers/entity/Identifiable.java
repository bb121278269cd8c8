package edu.elnotor.seers.entity;

/**
 * A marker interface for entities that must have a unique key. File paths and document IDs do not scale, so we
 * have to either 'take up space' with this key or find it somewhere in the text and do some crazy lookup on the spot.
 * I've decided not to spend too much time on this until I need to rehydrate a stemmed document, for example.
 */
public interface Identifiable {
    /**
     * Must be unique among entities of the same kind.
     */
    String getKey();
}
