/*
 * Builds a Lucene index of source files and writes two JSON files next to it. createDocument turns
 * one file into a document and records its word count and package path in the two collections that
 * buildIndex resets before delegating to the inherited build. After that build returns, buildIndex
 * derives length statistics into stats.json. It then reopens the finished index and inserts every
 * document that has a package into a package tree, which it saves as package_tree.json.
 */
package edu.elnotor.seers.buglocator.index.building;

import edu.elnotor.seers.entity.IndexStats;
import edu.elnotor.seers.entity.PackageTree;
import edu.elnotor.seers.entity.SourceFileText;
import edu.elnotor.seers.ir4se.index.building.IndexBuilder;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.store.FSDirectory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SourceCodeIndexBuilder extends IndexBuilder<SourceFileText> {

  private static final Logger LOGGER = LoggerFactory.getLogger(SourceCodeIndexBuilder.class);

  public static final String STATS_FILE_NAME = "stats.json";
  public static final String PACKAGE_TREE_FILE_NAME = "package_tree.json";

  /**
   * Word counts recorded by createDocument for each accepted file; buildIndex sorts them and
   * derives all the statistics from them.
   */
  private List<Integer> documentLengths;
  /**
   * Package paths already indexed, so createDocument can reject a second file with the same path;
   * reset on each buildIndex call.
   */
  private Set<String> packagePaths;

  /**
   * Matches a run of one or more spaces, so consecutive spaces count as a single separator.
   */
  private final Pattern spacesRegex = Pattern.compile(" +");

  public SourceCodeIndexBuilder() {
    super(SourceFileText.class);
  }

  @Override
  public void buildIndex(Path sourceFilePath, Path indexPath) throws IOException {
    // Fresh collections for each build, so the statistics never mix in files from an earlier call.
    documentLengths = new ArrayList<>();
    packagePaths = new HashSet<>();
    PackageTree packageTree = new PackageTree();
    super.buildIndex(sourceFilePath, indexPath);
    // Sorting puts the shortest length first and the longest last. If no document was recorded,
    // the get calls below throw IndexOutOfBoundsException.
    documentLengths.sort(Integer::compareTo);

    // Get min and max documentLength
    int minLength = documentLengths.get(0);
    int maxLength = documentLengths.get(documentLengths.size() - 1); // Last element is highest

    // Get median documentLength
    float medianLength;
    int size = documentLengths.size();
    int middle = size / 2;
    // An even count averages the two middle values: lengths 3, 5, 8, 10 give middle 2 and median
    // (5 + 8) / 2 = 6.5. An odd count takes the single middle element.
    if (size % 2 == 0) {
      medianLength = (documentLengths.get(middle - 1) + documentLengths.get(middle)) / 2f;
    } else {
      medianLength = documentLengths.get(middle);
    }

    // Get average and std dev
    float averageLength = (float) documentLengths.stream().mapToInt(l -> l).sum()
        / documentLengths.size();
    // Population standard deviation, dividing by the count rather than by the count minus one.
    float stdDev = (float) Math.sqrt(documentLengths.stream()
        .mapToDouble(len -> Math.pow(len - averageLength, 2)).sum()
        / documentLengths.size());

    // The int casts truncate toward zero: mean 6.5 with deviation 2 gives bounds 0 and 12.
    int avgLengthMinus3Sigma = (int) (averageLength - (3 * stdDev));
    int avgLengthPlus3Sigma = (int) (averageLength + (3 * stdDev));

    FileUtils.write(indexPath.resolve(STATS_FILE_NAME).toFile(),
        gson.toJson(
            new IndexStats(minLength, maxLength, medianLength, avgLengthMinus3Sigma,
                avgLengthPlus3Sigma)));

    try (FSDirectory directory = FSDirectory.open(indexPath);
        DirectoryReader indexReader = DirectoryReader.open(directory)) {
      // Each file inserted into the tree carries the document id it has in the newly built index.
      for (int docID = 0; docID < indexReader.numDocs(); docID++) {
        Document document = indexReader.document(docID);
        String packagePath = document.get("package");
        // Files whose package was stored as an empty string, including files with no package name,
        // stay out of the tree.
        if (packagePath != null && packagePath.length() != 0) {
          String fileName = document.get("file");
          // The tree key is the file name with its .java suffix removed, so Foo.java becomes Foo.
          packageTree.insertFile(packagePath, fileName.substring(0, fileName.lastIndexOf(".java")),
              docID);
        }
      }
    }

    FileUtils.write(indexPath.resolve(PACKAGE_TREE_FILE_NAME).toFile(), gson.toJson(packageTree));
  }

  @Override
  protected Document createDocument(SourceFileText item) {
    String filePackagePath = item.getFilePackagePath();
    // Only the first file with a given package path is indexed; each later one is logged and gets
    // null.
    if (!packagePaths.contains(filePackagePath)) {
      packagePaths.add(filePackagePath);
      Document document = new Document();
      // Word count is the number of space runs plus one. "a  b c" has two runs and counts as 3,
      // empty text still counts as 1, and tabs or line breaks do not separate words.
      int wordCount = countSpaces(item.getText()) + 1;
      documentLengths.add(wordCount);
      String filePath = item.getFilePath();
      // Keeps the part after the last slash; a path with no slash is kept whole, because
      // lastIndexOf returns -1.
      String fileName = filePath.substring(filePath.lastIndexOf('/') + 1);
      // StringField keeps the path as one untokenized term, so only exact matches find it.
      document.add(new StringField("path", filePackagePath, Field.Store.YES));
      document.add(new Field("text", item.getText(), storedWithTermVectors));
      // Stored only, not searchable; RVSMRetriever reads it back as an Integer to compute its
      // length factor.
      document.add(new StoredField("length", wordCount));
      document.add(new StringField("file", fileName, Field.Store.YES));
      String packageFullyQualifiedName = item.getPackageFullyQualifiedName();
      // A null package name is stored as an empty string, which buildIndex treats as having no
      // package.
      document.add(
          new StoredField("package", packageFullyQualifiedName != null ? packageFullyQualifiedName : ""));
      // Import names are joined with semicolons into one stored value.
      document.add(
          new StoredField("imports", String.join(";", item.getImportFullyQualifiedNames())));

      return document;
    }
    LOGGER.error("Ignoring duplicate file " + filePackagePath);
    return null;
  }

  /**
   * Counts matches of the space-run pattern, not individual space characters.
   */
  private int countSpaces(String string) {
    int spaceCount = 0;
    Matcher matcher = spacesRegex.matcher(string);
    while (matcher.find())
      spaceCount++;
    return spaceCount;
  }
}
