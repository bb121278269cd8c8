/*
 * Runs an experiment that compares two bug localization retrievers, and assembles the BRTracer
 * retriever from index components. main passes the command-line arguments to a runner. That runner
 * reuses the BugLocator run flow but supplies its own evaluators. buildRetriever stacks four
 * layers: a segmented TF-IDF scorer over the source-code index, a length-weighting layer, a
 * BugLocator retriever that also reads the bug-report index, and finally the BRTracer boost layer.
 */
package edu.elnotor.seers.brtracer;

import edu.elnotor.seers.brtracer.retrieval.BRTracerRetriever;
import edu.elnotor.seers.brtracer.retrieval.RVSMSegRetriever;
import edu.elnotor.seers.brtracer.retrieval.TFIDFSegRetriever;
import edu.elnotor.seers.buglocator.BugLocator;
import edu.elnotor.seers.buglocator.retrieval.BugLocatorRetriever;
import edu.elnotor.seers.entity.IndexStats;
import edu.elnotor.seers.ir4se.evaluation.RetrievalEvaluator;
import edu.elnotor.seers.ir4se.exception.ArgumentValidationException;
import edu.elnotor.seers.ir4se.retrieval.IndexRetriever;
import edu.zalvador.cs.severe.ir4se.processor.exception.SearchException;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.store.FSDirectory;

public class BRTracer {
  public static void main(String[] args) throws IOException, SearchException {
    try {
      new BRTracerRunner().run(args);
    } catch (ArgumentValidationException e) {
      System.err.println(e.getMessage());
      System.exit(1);
    }
  }

  public static BRTracerRetriever buildRetriever(String systemName,
                                                 Path dataPath,
                                                 Path indexPath,
                                                 float alpha) throws IOException {
    // Builds the source-code and bug-report indexes under indexPath only when they are absent, so
    // repeated runs reuse them. The returned index supplies both index paths, the length
    // statistics and the package tree used below.
    BugLocator.Index index =
        new BugLocator.Index(systemName, dataPath, indexPath).buildIfNotPresent();
    Path sourceCodeIndexPath = index.getSourceCodeIndexPath();
    Path bugReportsIndexPath = index.getBugReportsIndexPath();
    IndexStats indexStats = index.getIndexStats();

    // Source files are scored per segment of 800 words, using the title and description terms of
    // the report.
    TFIDFSegRetriever segRetriever = new TFIDFSegRetriever(IndexRetriever.VocabularySource.TITLE_AND_DESCRIPTION,
        DirectoryReader.open(FSDirectory.open(sourceCodeIndexPath)), 800);

    RVSMSegRetriever rvsmSegRetriever = new RVSMSegRetriever(segRetriever, indexStats);

    // alpha is passed straight to the BugLocator retriever, which receives the segment-based
    // source scorer and the bug-report index reader.
    BugLocatorRetriever blR =
        new BugLocatorRetriever(IndexRetriever.VocabularySource.TITLE_AND_DESCRIPTION,
            DirectoryReader.open(FSDirectory.open(bugReportsIndexPath)),
            rvsmSegRetriever,
            alpha);
    return new BRTracerRetriever(blR, index.getPackageTree());
  }

  /**
   * Keeps the argument handling and run flow of the BugLocator runner and changes only which
   * evaluators are created.
   */
  private static class BRTracerRunner extends BugLocator.BugLocatorRunner {

    @Override
    protected RetrievalEvaluator[] createRetrievalEvaluators(Path dataPath,
                                                             Path indexPath,
                                                             float alpha,
                                                             String systemName,
                                                             Path outPath) throws IOException {
      // Both evaluators get the same source-code index location, derived as
      // indexPath/source-code/systemName.
      Path sourceIndexPath = indexPath.resolve(Paths.get("source-code", systemName));

      BugLocatorRetriever blRetriever =
          BugLocator.buildRetriever(systemName, dataPath, indexPath, alpha);
      BRTracerRetriever brt = BRTracer.buildRetriever(systemName, dataPath, indexPath, alpha);

      RetrievalEvaluator brTracerEvaluator =
          new RetrievalEvaluator(brt, systemName, dataPath, "BRTracer", sourceIndexPath, outPath);
      RetrievalEvaluator blEvaluator =
          new RetrievalEvaluator(blRetriever, systemName, dataPath, "BugLocator", sourceIndexPath, outPath);
      // BugLocator is evaluated alongside BRTracer as a baseline. Each evaluator has its own name
      // and both get the same outPath.
      return new RetrievalEvaluator[] {brTracerEvaluator, blEvaluator};
    }
  }
}
