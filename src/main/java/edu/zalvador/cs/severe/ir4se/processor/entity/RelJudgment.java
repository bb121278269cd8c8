package edu.zalvador.cs.severe.ir4se.processor.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * The documents judged relevant to a query. The list is kept by reference.
 */
public class RelJudgment {

    private List<RetrievalDoc> relevantDocs = new ArrayList<>();

    public List<RetrievalDoc> getRelevantDocs() {
        return relevantDocs;
    }

    public void setRelevantDocs(List<RetrievalDoc> relevantDocs) {
        this.relevantDocs = relevantDocs;
    }
}
