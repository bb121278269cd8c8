package edu.zalvador.cs.severe.ir4se.processor.controllers.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.AuthorshipRetrievalProcessor;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.cg.AuthorCGRetrievalProcessor;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.cg.AuthorCGRetrievalProcessor2;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.callgraph.CallGraphRetrievalProcessor;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.QueryTermProcessor;
import edu.zalvador.cs.severe.ir4se.processor.exception.ParameterException;

import org.junit.Test;

public class RetrievalFactoryTest {

    @Test
    public void createsProcessorsByName() throws Exception {
        Object[][] names = {{"DEFAULT", CallGraphRetrievalProcessor.class}, {"cg", CallGraphRetrievalProcessor.class},
                {"AUTHOR", AuthorshipRetrievalProcessor.class}, {"AUTHOR_CG", AuthorCGRetrievalProcessor.class},
                {"Author_CG2", AuthorCGRetrievalProcessor2.class}, {"QUERY_TERM", QueryTermProcessor.class}};
        for (Object[] name : names) {
            assertEquals(name[1], RetrievalFactory.createProcessor((String) name[0]).getClass());
        }
        for (String model : new String[] {"LUCENE", "cg", "BM25", "vsm"}) {
            RetrievalFactory.createIndexer(model);
        }
        try {
            RetrievalFactory.createIndexer("LSI");
            fail();
        } catch (ParameterException e) {
            assertEquals("Unknown retrieval model: LSI", e.getMessage());
        }
    }
}
