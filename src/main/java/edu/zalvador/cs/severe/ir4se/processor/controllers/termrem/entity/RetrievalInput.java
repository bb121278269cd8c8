/*
 * Bundles everything a term remover needs for one retrieval run: corpus documents, a system name,
 * the queries and their POS-tagged twins, a Lucene index directory, relevance judgments, per-query
 * info, the query-modification method and a wider query list. It is a plain mutable holder. The
 * constructor and setters store each reference as given and the getters hand it back, so every
 * remover built from one instance shares the same lists and maps.
 */
package edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.entity;

import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.QueryTermProcessor;
import edu.zalvador.cs.severe.ir4se.processor.entity.Query;
import edu.zalvador.cs.severe.ir4se.processor.entity.QueryInfo;
import edu.zalvador.cs.severe.ir4se.processor.entity.RelJudgment;
import edu.zalvador.cs.severe.ir4se.processor.entity.RetrievalDoc;

import java.util.List;
import java.util.Map;

import org.apache.lucene.store.Directory;

public class RetrievalInput {

    private List<RetrievalDoc> corpusDocs;

    private String system;

    private List<Query> queries;

    /**
     * Removers find a query here with indexOf and then call get on that index, so this list must
     * hold an element equal to each query they process, at any position.
     */
    private List<Query> queriesPos;

    private Directory idxDir;

    /**
     * HistoryTermRemover reads the relevant documents of every earlier query from this map, so
     * each of those queries needs an entry.
     */
    private Map<Query, RelJudgment> relJudments;

    private List<QueryInfo> queryInfo;

    /**
     * HistoryTermRemover returns the query unchanged for ALL_WORDS and throws for any method other
     * than REMOVE_NON_FREQUENT or REMOVE_FREQUENT.
     */
    private QueryTermProcessor.QueryModificationMethod queryModification;

    /**
     * ClassifierTermRemover2 orders this list by query info and uses its prefix before the current
     * query as training history.
     */
    private List<Query> allQueries;

    /**
     * The argument order differs from the field order: queriesPos and allQueries come last, after
     * queryModification.
     */
    public RetrievalInput(List<RetrievalDoc> corpusDocs,
                          String system,
                          List<Query> queries,
                          Directory idxDir,
                          Map<Query, RelJudgment> relJudments,
                          List<QueryInfo> queryInfo,
                          QueryTermProcessor.QueryModificationMethod queryModification,
                          List<Query> queriesPos,
                          List<Query> allQueries) {
        super();
        this.corpusDocs = corpusDocs;
        this.system = system;
        this.queries = queries;
        this.idxDir = idxDir;
        this.relJudments = relJudments;
        this.queryInfo = queryInfo;
        this.setQueryModification(queryModification);
        this.queriesPos = queriesPos;
        this.setAllQueries(allQueries);
    }

    public List<RetrievalDoc> getCorpusDocs() {
        return corpusDocs;
    }

    public String getSystem() {
        return system;
    }

    public List<Query> getQueries() {
        return queries;
    }

    public Directory getIdxDir() {
        return idxDir;
    }

    public Map<Query, RelJudgment> getRelJudments() {
        return relJudments;
    }

    public List<QueryInfo> getQueryInfo() {
        return queryInfo;
    }

    public void setCorpusDocs(List<RetrievalDoc> corpusDocs) {
        this.corpusDocs = corpusDocs;
    }

    public void setSystem(String system) {
        this.system = system;
    }

    public void setQueries(List<Query> queries) {
        this.queries = queries;
    }

    public void setIdxDir(Directory idxDir) {
        this.idxDir = idxDir;
    }

    public void setRelJudments(Map<Query, RelJudgment> relJudments) {
        this.relJudments = relJudments;
    }

    public void setQueryInfo(List<QueryInfo> queryInfo) {
        this.queryInfo = queryInfo;
    }

    public QueryTermProcessor.QueryModificationMethod getQueryModification() {
        return queryModification;
    }

	public void setQueryModification(QueryTermProcessor.QueryModificationMethod queryModification) {
		this.queryModification = queryModification;
	}

	public List<Query> getQueriesPos() {
		return queriesPos;
	}

	public void setQueriesPos(List<Query> queriesPos) {
		this.queriesPos = queriesPos;
	}

	public List<Query> getAllQueries() {
		return allQueries;
	}

	public void setAllQueries(List<Query> allQueries) {
		this.allQueries = allQueries;
	}
    
}
