/*
 * Builds a one-document index in a temporary folder, then expects the BM25 searcher's constructor
 * to throw SearchException for each bad parameter map and checks the message. A missing b and an
 * empty b both report missing values. A non-numeric k1 reports the number parser's message.
 */
package edu.zalvador.cs.severe.ir4se.processor.controllers.impl.bm25;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.DefaultRetrievalIndexer;
import edu.zalvador.cs.severe.ir4se.processor.entity.RetrievalDoc;
import edu.zalvador.cs.severe.ir4se.processor.exception.SearchException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BM25RetrievalSearcherTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void needsNumericK1AndB() throws Exception {
        String index = tmp.newFolder().getPath();
        new DefaultRetrievalIndexer().buildIndex(index,
                Collections.singletonList(new RetrievalDoc(0, "a.A", "parse xml")), null);
        // Each row holds key/value pairs side by side, read two at a time below.
        String[][] cases = {{"k1", "1.2"}, {"k1", "1.2", "b", ""}, {"k1", "x", "b", "0.75"}};
        // messages[i] is the message expected for cases[i].
        String[] messages = {"There are no values for k1 and b", "There are no values for k1 and b",
                "For input string: \"x\""};
        for (int i = 0; i < cases.length; i++) {
            Map<String, String> params = new HashMap<>();
            for (int j = 0; j < cases[i].length; j += 2) {
                params.put(cases[i][j], cases[i][j + 1]);
            }
            try {
                new BM25RetrievalSearcher(index, params);
                // Reached only if the constructor accepted the map, which is then shown in the
                // failure.
                fail(params.toString());
            } catch (SearchException e) {
                assertEquals(messages[i], e.getMessage());
            }
        }
    }
}
