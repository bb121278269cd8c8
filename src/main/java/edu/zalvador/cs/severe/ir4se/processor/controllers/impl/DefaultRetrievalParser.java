package edu.zalvador.cs.severe.ir4se.processor.controllers.impl;

import edu.zalvador.cs.severe.ir4se.processor.entity.Query;
import edu.zalvador.cs.severe.ir4se.processor.entity.RelJudgment;
import edu.zalvador.cs.severe.ir4se.processor.entity.RetrievalDoc;
import edu.zalvador.cs.severe.ir4se.processor.exception.CorpusException;
import edu.zalvador.cs.severe.ir4se.processor.exception.QueryException;
import edu.zalvador.cs.severe.ir4se.processor.exception.RelJudgException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the corpus, the queries and the relevance judgments of a system. Queries and judgments are
 * blocks separated by blank lines: a query block holds "id[ issueKey]" and the query text; a
 * judgment block holds the query id, an ignored line, the number of relevant docs and one doc name
 * per line. A doc's id is its position in the corpus.
 */
public class DefaultRetrievalParser {

    private static Logger LOGGER = LoggerFactory.getLogger(DefaultRetrievalParser.class);

    /**
     * Line i of the corpus file is the text of doc i, and line i of the mapping file its name.
     */
    public List<RetrievalDoc> readCorpus(String corpusPath, String mapDocsPath) throws CorpusException {
        List<String> texts = readLines(corpusPath);
        List<String> names = readLines(mapDocsPath);
        if (texts.size() != names.size()) {
            throw new CorpusException("The corpus (" + corpusPath + ") has " + texts.size()
                    + " docs but the mapping file (" + mapDocsPath + ") has " + names.size() + " names");
        }
        List<RetrievalDoc> docs = new ArrayList<>();
        for (int i = 0; i < texts.size(); i++) {
            docs.add(new RetrievalDoc(i, names.get(i).trim(), texts.get(i).trim()));
        }
        return docs;
    }

    /**
     * Each non-blank line holds a doc: its name, a space and its text.
     */
    public List<RetrievalDoc> readCorpus(String corpusPath) throws CorpusException {
        List<RetrievalDoc> docs = new ArrayList<>();
        for (String line : readLines(corpusPath)) {
            String[] nameText = line.trim().split(" ", 2);
            if (!nameText[0].isEmpty()) {
                docs.add(new RetrievalDoc(docs.size(), nameText[0], nameText.length > 1 ? nameText[1] : ""));
            }
        }
        return docs;
    }

    /**
     * A block without a text line is left out. The issue key, when present, goes into the query's
     * "ISSUE_ID" attribute.
     */
    public List<Query> readQueries(String queriesPath) throws QueryException {
        List<Query> queries = new ArrayList<>();
        try {
            for (List<String> block : readBlocks(queriesPath)) {
                String[] idKey = block.get(0).trim().split(" ");
                if (block.size() > 1) {
                    Query query = new Query(Integer.valueOf(idKey[0]), block.get(1).trim());
                    if (idKey.length > 1) {
                        query.addInfoAttribute("ISSUE_ID", idKey[1]);
                    }
                    queries.add(query);
                }
            }
        } catch (IOException | NumberFormatException e) {
            throw new QueryException("Query file (" + queriesPath + ") is not valid! " + e.getMessage());
        }
        return queries;
    }

    /**
     * Reads the queries, in the format of this parser, and leaves out those whose ids are listed,
     * one per line, in the excluded file.
     */
    public List<Query> readQueries(String queriesPath, String excludedPath) throws QueryException {
        Set<Query> excluded = new HashSet<>();
        try {
            for (String line : FileUtils.readLines(new File(excludedPath))) {
                if (!line.trim().isEmpty()) {
                    excluded.add(new Query(Integer.valueOf(line.trim())));
                }
            }
        } catch (IOException | NumberFormatException e) {
            throw new QueryException("Excluded queries file (" + excludedPath + ") is not valid! " + e.getMessage());
        }
        return readQueries(queriesPath).stream().filter(q -> !excluded.contains(q)).collect(Collectors.toList());
    }

    /**
     * Reads the queries and gives each the attributes, such as the issue key, of the query with the
     * same id in the original queries file, which has the same format.
     */
    public List<Query> readQueriesWithKey(String queriesPath, String originalQueriesPath) throws QueryException {
        List<Query> queries = readQueries(queriesPath);
        List<Query> originals = readQueries(originalQueriesPath);
        for (Query query : queries) {
            int index = originals.indexOf(query);
            if (index != -1) {
                query.copyInfo(originals.get(index));
            }
        }
        return queries;
    }

    /**
     * The relevant docs are named as in the mapping file; their ids are their lines there.
     */
    public Map<Query, RelJudgment> readReleJudgments(String releJudgmentPath, String mapDocsPath)
            throws RelJudgException {
        List<String> mapDocs = readDocuments(mapDocsPath);
        Map<Query, RelJudgment> relJudgments = new LinkedHashMap<>();
        for (Map.Entry<Query, List<String>> entry : readJudgmentBlocks(releJudgmentPath).entrySet()) {
            RelJudgment relJudgment = new RelJudgment();
            relJudgment.setRelevantDocs(getRelevantDocs(entry.getValue(), mapDocs));
            relJudgments.put(entry.getKey(), relJudgment);
        }
        return relJudgments;
    }

    /**
     * The relevant docs are the corpus docs with the names the judgments give.
     */
    public Map<Query, RelJudgment> readRelevantJudgments(String releJudgmentPath, List<RetrievalDoc> corpusDocs)
            throws RelJudgException {
        List<String> names = corpusDocs.stream().map(RetrievalDoc::getDocName).collect(Collectors.toList());
        Map<Query, RelJudgment> relJudgments = new LinkedHashMap<>();
        for (Map.Entry<Query, List<String>> entry : readJudgmentBlocks(releJudgmentPath).entrySet()) {
            RelJudgment relJudgment = new RelJudgment();
            for (RetrievalDoc relevantDoc : getRelevantDocs(entry.getValue(), names)) {
                relJudgment.getRelevantDocs().add(corpusDocs.get(relevantDoc.getDocId()));
            }
            relJudgments.put(entry.getKey(), relJudgment);
        }
        return relJudgments;
    }

    /**
     * Reads the doc names of a mapping file, one per line.
     */
    protected List<String> readDocuments(String mapPath) throws RelJudgException {
        try {
            return FileUtils.readLines(new File(mapPath)).stream().map(this::getDocQueryStr)
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw new RelJudgException("The Mappings file (" + mapPath + ") is not valid! " + e.getMessage());
        }
    }

    /**
     * Turns a doc line of a judgment, stack-trace or mapping file into a doc name.
     */
    protected String getDocQueryStr(String line) {
        return line.trim();
    }

    /**
     * A target that is not in the mapping is logged and left out.
     */
    protected List<RetrievalDoc> getRelevantDocs(List<String> targets, List<String> mapDocs) {
        List<RetrievalDoc> relevantDocs = new ArrayList<>();
        for (String target : targets) {
            int docId = mapDocs.indexOf(target);
            if (docId == -1) {
                LOGGER.warn("Relevant doc not in the corpus: " + target);
            } else {
                relevantDocs.add(new RetrievalDoc(docId, target, null));
            }
        }
        return relevantDocs;
    }

    /**
     * Turns a file path such as "org/a/B.java" into the class name "org.a.B". A class name is left
     * as it is.
     */
    public String processPath(String path) {
        String className = path.trim().replace('/', '.').replace('\\', '.');
        return className.endsWith(".java") ? className.substring(0, className.length() - 5) : className;
    }

    private Map<Query, List<String>> readJudgmentBlocks(String releJudgmentPath) throws RelJudgException {
        Map<Query, List<String>> targets = new LinkedHashMap<>();
        try {
            for (List<String> block : readBlocks(releJudgmentPath)) {
                // A block that never reaches its count line produces no entry.
                if (block.size() >= 3) {
                    Query query = new Query(Integer.valueOf(block.get(0).trim().split(" ")[0]));
                    targets.put(query, block.subList(3, block.size()).stream().map(this::getDocQueryStr)
                            .collect(Collectors.toList()));
                }
            }
        } catch (IOException | NumberFormatException e) {
            throw new RelJudgException("The Relevance Judgments file (" + releJudgmentPath + ") is not valid! "
                    + e.getMessage());
        }
        return targets;
    }

    /**
     * Returns the non-blank lines of the file, grouped in the blocks that blank lines separate.
     */
    private List<List<String>> readBlocks(String path) throws IOException {
        List<List<String>> blocks = new ArrayList<>();
        List<String> block = new ArrayList<>();
        for (String line : FileUtils.readLines(new File(path))) {
            if (!line.trim().isEmpty()) {
                block.add(line);
            } else if (!block.isEmpty()) {
                blocks.add(block);
                block = new ArrayList<>();
            }
        }
        if (!block.isEmpty()) {
            blocks.add(block);
        }
        return blocks;
    }

    private List<String> readLines(String path) throws CorpusException {
        try {
            return FileUtils.readLines(new File(path));
        } catch (IOException e) {
            throw new CorpusException("The corpus file (" + path + ") is not valid! " + e.getMessage());
        }
    }
}
