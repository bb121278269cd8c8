/*
 * Reranks BugLocator results using the source files named in the bug report text. It scans the
 * report for Java file names and maps them to index document IDs. Those documents get a boost
 * based on their order of mention, and the files they import get a smaller fixed boost. The
 * BugLocator scores are adjusted in place, and the min and max of the adjusted scores are recorded
 * in the MinMaxScore returned with them.
 */
package edu.elnotor.seers.brtracer.retrieval;

import edu.elnotor.seers.brtracer.utils.DocIDReader;
import edu.elnotor.seers.brtracer.utils.ImportedFilesReader;
import edu.elnotor.seers.buglocator.retrieval.BugLocatorRetriever;
import edu.elnotor.seers.entity.BugReport;
import edu.elnotor.seers.entity.PackageTree;
import edu.elnotor.seers.ir4se.retrieval.Retriever;
import edu.elnotor.seers.ir4se.retrieval.similarity.MinMaxScore;
import edu.elnotor.seers.ir4se.retrieval.similarity.Scores;
import edu.zalvador.cs.severe.ir4se.processor.exception.SearchException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.search.ScoreDoc;

public class BRTracerRetriever extends Retriever {
  private final BugLocatorRetriever bugLocatorRetriever;
  /**
   * Boost given to files imported by mentioned files, and to mentioned files ranked below tenth.
   */
  private static final float BOOST_SCORE_CONSTANT = 0.1f;
  private final Pattern javaFilePattern;
  private final DocIDReader docIDReader;
  private final ImportedFilesReader importedFilesReader;

  public BRTracerRetriever(BugLocatorRetriever bugLocatorRetriever, PackageTree packageTree) {
    this.bugLocatorRetriever = bugLocatorRetriever;
    // Matches tokens such as Foo.java or my-Util_2.java: a letter, then letters, digits,
    // underscores or hyphens, then .java.
    this.javaFilePattern = Pattern.compile("[a-zA-Z][a-zA-Z0-9_-]*\\.java");
    // Both readers use BugLocator's source text index, so their document IDs match the ones in
    // BugLocator's scores.
    this.docIDReader = new DocIDReader(bugLocatorRetriever.getSourceTextIndexReader());
    this.importedFilesReader = new ImportedFilesReader(bugLocatorRetriever.getSourceTextIndexReader(), packageTree);
  }
  @Override
  protected Scores<ScoreDoc[]> retrieveUnorderedResults(BugReport bugReport) throws IOException, SearchException {
    // If BugLocator returns null for the report, this method also returns null.
    Scores<ScoreDoc[]> bugLocatorScores = bugLocatorRetriever.locate(bugReport, false);

    if(bugLocatorScores == null) {
      return null;
    }

    // get directly mentioned files
    List<Integer> directlyMentioned = new ArrayList<>();
    Matcher matcher = javaFilePattern.matcher(bugReport.getOriginalText());

    // One file name may map to several documents. IDs are kept in order of first mention with
    // duplicates skipped, because the position decides the boost.
    while (matcher.find()) {
      String fileName = matcher.group(0);
      int[] docIDs = this.docIDReader.get(fileName);
      Arrays.stream(docIDs).forEach(id -> {
        if (!directlyMentioned.contains(id)) {
          directlyMentioned.add(id);
        }
      });
    }

    Map<Integer, Float> directlyMentionedScores = new HashMap<>();

    // Add boost scores to the directly mentioned files
    for (int rank = 0; rank < directlyMentioned.size(); rank++) {
      Integer docID = directlyMentioned.get(rank);
      directlyMentionedScores.put(docID, boostScore(rank + 1));
    }

    // Find the closely related files of the directly mentioned files.
    Set<Integer> closelyRelated = new HashSet<>();
    // Imports are collected only when they are not themselves mentioned, so each document gets at
    // most one kind of boost.
    for (Integer mentionedDocID : directlyMentioned) {
      int[] imported = importedFilesReader.get(mentionedDocID);
      Arrays.stream(imported).forEach(importedDoc -> {
        if (!directlyMentionedScores.containsKey(importedDoc)) {
          closelyRelated.add(importedDoc);
        }
      });
    }

    // Enhance the BugLocator results using the scores of the directly and closely mentioned files
    MinMaxScore minMaxScore = new MinMaxScore();
    ScoreDoc[] scores = bugLocatorScores.getScores();

    // Only documents already in BugLocator's results are boosted; mentioned or imported files
    // missing from them are not added.
    for (ScoreDoc scoreDoc : scores) {
      int docID = scoreDoc.doc;
      if (directlyMentionedScores.containsKey(docID)) {
        scoreDoc.score += directlyMentionedScores.get(docID);
      } else if (closelyRelated.contains(docID)) {
        scoreDoc.score += BOOST_SCORE_CONSTANT;
      }
      minMaxScore.updateScores(scoreDoc.score);
    }
    return new Scores<>(scores, minMaxScore);
  }

  /**
   * Returns 1/rank for ranks 1 to 10 and the constant after that, so no boost falls below 0.1. A
   * rank of zero or less is rejected.
   */
  private float boostScore(int rank) {
    if (rank <= 0) throw new IllegalArgumentException(
        String.format("Rank cannot be <= 0 (was %d)", rank));
    if (rank <= 10) {
      return 1 / (float) rank;
    }
    return BOOST_SCORE_CONSTANT;
  }
}
