package edu.elnotor.seers.buglocator.retrieval.similarity;

import edu.elnotor.seers.ir4se.retrieval.similarity.MinMaxScore;
import edu.elnotor.seers.ir4se.retrieval.similarity.Scores;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.lucene.search.ScoreDoc;

import utils.FixedFilesReader;

public class SimiScoreCalculator {

    private final FixedFilesReader fixedFilesReader;

    public SimiScoreCalculator(FixedFilesReader fixedFilesReader) {
        this.fixedFilesReader = fixedFilesReader;
    }

    /**
     * The simiScore sums up the scores of the bug reports that fixed this file, each divided by the number of
     * files that bug report fixed.
     * @param bugReports ScoreDoc array containing all similar bug reports retrieved
     * @return Map of fileID (int) and scores (float) fixed by these bug reports
     */
    public Scores<Map<Integer, Float>>calculateSimiScores(ScoreDoc[] bugReports) throws IOException {
        MinMaxScore minMaxScores = new MinMaxScore();
        Map<Integer, FixedFile> fixedFiles = new HashMap<>();
        for (ScoreDoc bugReport : bugReports) {
            // Reports with zero or negative similarity are skipped, so a file fixed only by such
            // reports gets no entry in the result.
            if(bugReport.score <= 0)
                continue;

            List<Integer> fixedFileIDs = fixedFilesReader.get(bugReport.doc);
            // One BugReportScore is shared by every file this report fixed, so each file divides
            // by the same count.
            BugReportScore bugReportScore = new BugReportScore(bugReport, fixedFileIDs);
            // A report is only attached to files in its own list, so its file count is at least
            // one and the division below never divides by zero.
            for (Integer fixedFileID : fixedFileIDs) {
                if (!fixedFiles.containsKey(fixedFileID))
                    fixedFiles.put(fixedFileID, new FixedFile(fixedFileID));

                fixedFiles.get(fixedFileID).addFixingBugReport(bugReportScore);
            }
        }
        Map<Integer, Float> scoredFiles = fixedFiles.entrySet()
                .stream()
                .map(e -> {
                    FixedFile fixedFile = e.getValue();
                    // Example: a report scored 0.8 that fixed 4 files adds 0.2 to each. A file
                    // also fixed by a report scored 0.3 that fixed 1 file totals 0.5.
                    float score = (float) fixedFile.getFixedBy().stream()
                            .mapToDouble(s -> s.getScoreDoc().score / s.getAmountOfFixedFiles())
                            .sum();
                    fixedFile.setScore(score);
                    // Every per-file total passes through minMaxScores before collection, so the
                    // bounds cover exactly the files in the returned map.
                    minMaxScores.updateScores(score);
                    return fixedFile;
                })
                .collect(Collectors.toMap(FixedFile::getId, FixedFile::getScore));
        // Empty input, or input with only non-positive scores, yields an empty map.
        return new Scores<>(scoredFiles, minMaxScores);
    }

    /** Representing a single file and all bug reports where this file was fixed at */
    private class FixedFile {
        private final int id;
        private final List<BugReportScore> fixedBy = new ArrayList<>();
        private float score;

        FixedFile(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        List<BugReportScore> getFixedBy() {
            return fixedBy;
        }

        public float getScore() {
            return score;
        }

        public void setScore(float score) {
            this.score = score;
        }

        void addFixingBugReport(BugReportScore bugReport) {
            this.fixedBy.add(bugReport);
        }
    }

    /** Representing a single bug report and how many and which files it fixed */
    private class BugReportScore {
        private final ScoreDoc scoreDoc;
        private final List<Integer> fixedFileIDs;

        BugReportScore(ScoreDoc scoreDoc, List<Integer> fixedFileIDs) {
            this.scoreDoc = scoreDoc;
            this.fixedFileIDs = fixedFileIDs;
        }

        ScoreDoc getScoreDoc() {
            return scoreDoc;
        }

        int getAmountOfFixedFiles() {
            return fixedFileIDs.size();
        }
    }
}
