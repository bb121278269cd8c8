package edu.elnotor.seers.ir4se.extraction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.BlockComment;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.Javadoc;
import org.eclipse.jdt.core.dom.LineComment;
import org.eclipse.jdt.core.dom.PackageDeclaration;

/**
 * Text extractor for Java source code.
 */
class JavaSourceTextExtractor extends CodeTextExtractor {
    // We need the source to do some custom processing
    private final String sourceString;
    private boolean includeComments;
    private String packageFullyQualifiedName;
    /**
     * Identity hashes of Javadoc nodes already emitted. A Javadoc is reached once from the comment
     * list and again when descending into its declaration. This set keeps its text from being
     * added twice.
     */
    private final Set<Integer> javadocHashSet = new HashSet<>();
    private List<String> importFullyQualifiedNames = new ArrayList<>();
    private List<String> typeNames;

    JavaSourceTextExtractor(String sourceString, boolean includeComments) {
        super(sourceString);
        this.sourceString = sourceString;
        this.includeComments = includeComments;
    }

    static ASTParser createASTParser(String sourceString) {
        // The options below set the source level to 1.5, so input is parsed as Java 5 source even
        // though the AST API level is JLS8.
        ASTParser parser = ASTParser.newParser(AST.JLS8);
        parser.setSource(sourceString.toCharArray());
        parser.setKind(ASTParser.K_COMPILATION_UNIT);

        Map options = JavaCore.getOptions();
        options.put(JavaCore.COMPILER_COMPLIANCE, "1.5");
        options.put(JavaCore.COMPILER_CODEGEN_TARGET_PLATFORM, "1.5");
        options.put(JavaCore.COMPILER_SOURCE, "1.5");
        parser.setCompilerOptions(options);
        return parser;
    }

    @Override
    public boolean visit(ImportDeclaration node) {
        String fullyQualifiedName;
        if (node.isOnDemand()) {
            // On-demand imports get ".*" appended, e.g. "java.util.*". Static imports are recorded
            // by name only, without a static marker.
            fullyQualifiedName = node.getName().getFullyQualifiedName() + ".*";
        } else {
            fullyQualifiedName = node.getName().getFullyQualifiedName();
        }

        importFullyQualifiedNames.add(fullyQualifiedName);
        // Returning false keeps import and package names out of extractedTexts as SimpleNames.
        return false;
    }

    @Override
    public boolean visit(PackageDeclaration node) {
        // Stays null for a file in the default package.
        packageFullyQualifiedName = node.getName().getFullyQualifiedName();
        return false;
    }

    @Override
    public boolean visit(Javadoc node) {
        // With comments off, Javadoc is neither recorded nor descended into.
        if (!includeComments) return false;

        int nodeHash = node.hashCode();
        // Check for Javadoc inside Javadoc
        if (!javadocHashSet.contains(nodeHash)) {
            javadocHashSet.add(nodeHash);
            // Adds each tag's toString instead of the raw source slice used by the base class.
            extractedTexts.addAll((List<String>) node.tags().stream().map(Object::toString).collect(Collectors.toList()));
        }
        return false;
    }

    @Override
    public boolean visit(CompilationUnit node) {
        // Check if comments should be extracted.
        // This is done at the level of the compilation unit to prevent mixing code under consideration in a single
        // file.
        if (includeComments) {
            // The default mechanism to descend into comments is not very clear, and using the comments from the
            // comment list gives us a better control.
            // For example, JavaDoc contains references to types, function names and variables, which result in
            // duplicated tokens if all those items inside the Javadoc are also extracted in the main AST.
            // In this way, we also skip any disabled code (i.e., code behind comments)
            node.getCommentList().stream().forEach(t -> ((ASTNode) t).accept(this));
        }
        // Computed before descending, so getTypeNames is set once accept returns. It remains null
        // if no CompilationUnit was visited.
        typeNames = new TypeNameExtractor(node).extractTypeNames();

        // The default returns true, so the types and members are visited after the comments.
        return super.visit(node);
    }

    @Override
    public boolean visit(LineComment node) {
        // Extract text skipping the //
        // All lines in a block comment have the same start position.
        // TODO maybe we could ignore those that are part of the same comment?
        extractedTexts.add(extractCommentText(node).substring(2));
        return super.visit(node);
    }

    @Override
    public boolean visit(BlockComment node) {
        // Extract text skipping /* and */
        String commentText = extractCommentText(node);
        extractedTexts.add(commentText.substring(2, commentText.length() - 2).replace('\n', ' '));
        return super.visit(node);
    }

    private String extractCommentText(ASTNode commentNode) {
        int startPos = commentNode.getStartPosition();
        int endPos = startPos + commentNode.getLength();
        // The offsets are valid only because the AST was parsed from this same sourceString.
        return sourceString.substring(startPos, endPos);
    }

    String getPackageFullyQualifiedName() {
        return packageFullyQualifiedName;
    }

    List<String> getImportFullyQualifiedNames() {
        return importFullyQualifiedNames;
    }

    List<String> getTypeNames() {
        return typeNames;
    }

    /**
     * Produces dotted type names relative to the package. For class A with member type B, the
     * result is ["A", "A.B"].
     */
    private class TypeNameExtractor {
        private CompilationUnit compilationUnit;

        TypeNameExtractor(CompilationUnit compilationUnit) {
            this.compilationUnit = compilationUnit;
        }

        List<String> extractTypeNames() {
            return doExtractClassNames(compilationUnit.types(), Collections.emptyList());
        }

        /*
            Basic algorithm:
            for each type
              type qualified name: parent path + type name
              subtypes: recur(subtypes, parent path + type name)
              parent path = type name
         */
        private List<String> doExtractClassNames(List<AbstractTypeDeclaration> types, List<String> parents) {
            List<String> classNames = new ArrayList<>();

            // Depth-first order: each type comes before its nested types, which come before its
            // next sibling.
            for (AbstractTypeDeclaration typeDeclaration : types) {
                String name = typeDeclaration.getName().getFullyQualifiedName();
                // A fresh copy per type, so siblings never see each other's names in their path.
                List<String> classPath = new ArrayList<>(parents);
                classPath.add(name);
                classNames.add(String.join(".", classPath));

                List<String> newParents = new ArrayList<>(parents);
                newParents.add(name);
                classNames.addAll(doExtractClassNames(getSubtypes(typeDeclaration), newParents));
            }
            return classNames;
        }

        @SuppressWarnings("unchecked")
        private List<AbstractTypeDeclaration> getSubtypes(AbstractTypeDeclaration typeDeclaration) {
            // Only member type declarations are kept. Local and anonymous classes inside method
            // bodies are not listed.
            return (List<AbstractTypeDeclaration>) typeDeclaration.bodyDeclarations().stream()
                    .filter(d -> d instanceof AbstractTypeDeclaration)
                    .collect(Collectors.toList());
        }
    }
}
