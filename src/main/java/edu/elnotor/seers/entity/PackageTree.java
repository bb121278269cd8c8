package edu.elnotor.seers.entity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A tree representing the full-subpackage hierarchy.
 */
public class PackageTree {
    private PackageNode rootNode = new PackageNode(null);

    /**
     * Insert a file into the tree.
     * @param fullyQualifiedPackage Remember that we don't want the full package name of the class, just the package.
     * @param fileName The name of the class without ".java", as the last segment of an import
     * @param docID The Lucene document ID
     */
    public void insertFile(String fullyQualifiedPackage, String fileName, int docID) {
        // Copied into a LinkedList because insert removes path elements, which the fixed-size list
        // from Arrays.asList would reject. Example: "a.b" stores the file under a then b. An empty
        // package splits to [""] and lands under a child named "", not the root.
        this.rootNode.insert(new LinkedList<>(Arrays.asList(fullyQualifiedPackage.split("\\."))), fileName, docID);
    }

    /**
     * Get all files for a given import statement. This cannot be done in
     * {@link edu.elnotor.seers.entity.ClassLevelSourceFileText} because we need to potentially de-associate document
     * IDs from files later, and we also don't want the files in memory.
     *
     * <strong>Note</strong>: This method assumes that if the import statement is a file (rather than trailing asterisk)
     * the import statement is <em>valid</em>, specifically if the imported package is a file, then the parent package
     * hierarchy exists.
     *
     * @param fullyQualifiedPackage Which files does this import bring into scope
     * @return Document IDs of all  files imported or an empty array if this import cannot be resolved (e.g., an
     *         external package)
     */
    public int[] getFilesForImport(String fullyQualifiedPackage) {
        // Copied for the same reason as in insertFile. The last segment is either a file name or
        // "*".
        return this.rootNode.getFilesForImport(new LinkedList<>(Arrays.asList(fullyQualifiedPackage.split("\\."))));
    }

    /**
     * A single node in the package hierarchy. Each node contains a map of file names to document IDs and a map of
     * sub-package names to child sub-packages
     */
    private class PackageNode {
        String name; // Not used
        Map<String, Integer> files = new HashMap<>();
        Map<String, PackageNode> subPackages = new HashMap<>();

        PackageNode(String name) {
            this.name = name;
        }

        public void insert(List<String> packagePath, String fileName, int docID) {
            // Once the path is used up, the file belongs to this node. Inserting the same file
            // name again replaces the earlier document ID.
            if (packagePath == null || packagePath.size() == 0) {
                this.files.put(fileName, docID);
                return;
            }

            String subPackageName = packagePath.get(0);
            if (!this.subPackages.containsKey(subPackageName)) {
                this.subPackages.put(subPackageName, new PackageNode(subPackageName));
            }
            // Removing the head changes the caller's list; the recursive call relies on receiving
            // the shortened path.
            packagePath.remove(0); // Careful about stateful bugs messing stuff up here
            this.subPackages.get(subPackageName).insert(packagePath, fileName, docID);
        }

        int[] getFilesForImport(List<String> packagePath) {
            // A path made only of dots splits to an empty list and ends up here.
            if (packagePath == null || packagePath.size() == 0) {
                throw new IllegalArgumentException("Invalid null or empty package path");
            }

            if (packagePath.size() == 1) { // We've reached the end of the path
                String packagePart = packagePath.get(0);
                if (packagePart.equals("*")) { // Includes all files in this package
                    // "*" returns files directly in this package only, not those in sub-packages,
                    // in HashMap order.
                    return this.files.values().stream().mapToInt(id -> id).toArray();
                } else { // Includes one file
                    return this.files.containsKey(packagePart) ?
                            new int[]{ this.files.get(packagePart) } :
                            new int[0];
                }
            } else { // Still have to traverse more sub-packages
                String subPackage = packagePath.get(0);
                // A sub-package takes precedence over a file with the same name at this level.
                if (this.subPackages.containsKey(subPackage)) {
                    packagePath.remove(0);
                    return this.subPackages.get(subPackage).getFilesForImport(packagePath);
                } else if (this.files.containsKey(subPackage)) {
                    // Must be a stem import in the form of "import package.ClassName.EnumValue"
                    return new int[]{ this.files.get(subPackage) };
                } else {
                    // If it's not a sub-package, assume it's external rather than creating a new package structure
                    return new int[0];
                }
            }
        }
    }
}
