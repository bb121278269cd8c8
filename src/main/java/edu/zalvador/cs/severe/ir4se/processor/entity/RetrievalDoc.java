package edu.zalvador.cs.severe.ir4se.processor.entity;

import java.util.Comparator;
import java.util.Objects;

/**
 * A corpus document, a search hit or a judged document. Two docs are equal when their ids are,
 * since score and rank change while docs sit in sets and lists.
 */
public class RetrievalDoc {

    /**
     * Highest score first.
     */
    public static Comparator<RetrievalDoc> ScoreRetrievalDocComparator =
            (d1, d2) -> Float.compare(d2.getDocScore(), d1.getDocScore());

    private Integer docId;
    private String docName;
    private String docText;
    private float docScore;
    private int docRank;
    private int stackDist;

    public RetrievalDoc() {
    }

    public RetrievalDoc(Integer docId, String docName, String docText) {
        this.docId = docId;
        this.docName = docName;
        this.docText = docText;
    }

    public Integer getDocId() {
        return docId;
    }

    public void setDocId(Integer docId) {
        this.docId = docId;
    }

    public String getDocName() {
        return docName;
    }

    public void setDocName(String docName) {
        this.docName = docName;
    }

    /**
     * The corpus files give each document a single name, so this is the doc name.
     */
    public String getOriginalDocName() {
        return docName;
    }

    public String getDocText() {
        return docText;
    }

    public void setDocText(String docText) {
        this.docText = docText;
    }

    public float getDocScore() {
        return docScore;
    }

    public void setScore(float docScore) {
        this.docScore = docScore;
    }

    /**
     * 1-based; 0 when the doc was not retrieved.
     */
    public int getDocRank() {
        return docRank;
    }

    public void setDocRank(int docRank) {
        this.docRank = docRank;
    }

    public void setStackDist(int stackDist) {
        this.stackDist = stackDist;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof RetrievalDoc && Objects.equals(docId, ((RetrievalDoc) obj).docId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(docId);
    }
}
