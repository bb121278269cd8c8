package edu.zalvador.cs.severe.ir4se.processor.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import edu.elnotor.seers.ir4se.index.utils.DateTimeJsonAdapter;

import org.joda.time.DateTime;

/**
 * Utils functions for the creation of JSON files
 */
public class GsonUtils {

    /**
     * Creates an instance of Gson with the custom serialization and deserialization
     * 
     * @return a Gson instance
     */
    public static Gson createDefaultGson() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Without this, Joda DateTime values would go through Gson's default reflective field
        // mapping instead of DateTimeJsonAdapter.
        gsonBuilder.registerTypeAdapter(DateTime.class, new DateTimeJsonAdapter());
        return gsonBuilder.create();
    }
}
