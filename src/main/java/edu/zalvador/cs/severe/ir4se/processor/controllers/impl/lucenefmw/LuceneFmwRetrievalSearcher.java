/*
 * Runs a query against a Lucene index and returns every hit as a ranked RetrievalDoc. Both
 * constructors open a reader, either from a file path or from a given Directory. They build the
 * searcher and the "text" field parser from that reader before the subclass's setSimilarity runs.
 * searchQuery parses the query text, collects as many hits as the index has live documents, and
 * numbers them from 1 in score order. The reader stays open across searches until close is called.
 */
package edu.zalvador.cs.severe.ir4se.processor.controllers.impl.lucenefmw;

import edu.zalvador.cs.severe.ir4se.processor.controllers.RetrievalSearcher;
import edu.zalvador.cs.severe.ir4se.processor.entity.Query;
import edu.zalvador.cs.severe.ir4se.processor.entity.RetrievalDoc;
import edu.zalvador.cs.severe.ir4se.processor.exception.SearchException;
import edu.zalvador.cs.severe.ir4se.processor.utils.ExceptionUtils;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopScoreDocCollector;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * Searches the "text" field of a Lucene index with the similarity that a subclass sets. The query
 * text is split on whitespace, as the indexer splits the docs, and every matching doc is returned.
 */
public abstract class LuceneFmwRetrievalSearcher extends RetrievalSearcher {

    protected IndexSearcher searcher;
    protected IndexReader reader;
    protected QueryParser parser;

    public LuceneFmwRetrievalSearcher(String indexPath, Map<String, String> params)
            throws IOException, SearchException {
        super(indexPath, params);
        initialize(DirectoryReader.open(FSDirectory.open(Paths.get(indexPath))));
    }

    public LuceneFmwRetrievalSearcher(Directory index, Map<String, String> params)
            throws IOException, SearchException {
        // A given Directory has no file path, so the parent receives null as the index path.
        super(null, params);
        initialize(DirectoryReader.open(index));
    }

    private void initialize(IndexReader reader) throws SearchException {
        this.reader = reader;
        this.searcher = new IndexSearcher(reader);
        this.parser = new QueryParser("text", new WhitespaceAnalyzer());
        // Last, so that the subclass finds the searcher ready.
        setSimilarity();
    }

    protected abstract void setSimilarity() throws SearchException;

    @Override
    public List<RetrievalDoc> searchQuery(Query query) throws SearchException {
        List<RetrievalDoc> retrievedDocs = new ArrayList<>();
        try {
            // Raises Lucene's global limit on boolean clauses, which applies to every query in the
            // JVM. Without it, a long query text with many terms would fail with too many clauses.
            BooleanQuery.setMaxClauseCount(1000000);
            org.apache.lucene.search.Query luceneQuery = this.parser.parse(query.getTxt());
            // Asks for as many hits as there are live docs, so no matching doc is cut off.
            // Math.max keeps the count at least 1 because the collector needs a positive size: an
            // empty index gives 1.
            TopScoreDocCollector collector = TopScoreDocCollector.create(Math.max(1, this.reader.numDocs()));
            this.searcher.search(luceneQuery, collector);

            int rank = 0;
            for (ScoreDoc hit : collector.topDocs().scoreDocs) {
                RetrievalDoc doc = new RetrievalDoc();
                // The id is Lucene's internal document number for this reader. The name is read
                // back from the stored docName field.
                doc.setDocId(hit.doc);
                doc.setDocName(this.reader.document(hit.doc).get("docName"));
                doc.setScore(hit.score);
                // Ranks run 1, 2, 3 in the collector's order, which puts the highest score first.
                doc.setDocRank(++rank);
                retrievedDocs.add(doc);
            }
        } catch (IOException | ParseException e) {
            // Parse failures and I/O failures both surface as SearchException, with the original
            // stack trace copied over.
            SearchException e2 = new SearchException(e.getMessage());
            ExceptionUtils.addStackTrace(e, e2);
            throw e2;
        }
        return retrievedDocs;
    }

    @Override
    public void close() throws SearchException {
        try {
            this.reader.close();
        } catch (IOException e) {
            // Only the message of the IOException is kept here.
            throw new SearchException(e.getMessage());
        }
    }
}
