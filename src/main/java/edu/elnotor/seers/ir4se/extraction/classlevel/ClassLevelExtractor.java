/*
 * Parses one Java source string with Eclipse JDT at the Java 8 level. It turns the result into one
 * text per type, plus the file's package, its imports and its comments that sit outside every
 * type. extractSourceTexts builds the AST and runs a fresh extractor over it, and
 * visit(CompilationUnit) does all the work in one call. That call collects the types with
 * TypeCollector and runs one TypeTextExtractor per type. It then files each non-Javadoc comment
 * under its innermost enclosing type or among the external comments, and finally builds one
 * ClassText per type.
 */
package edu.elnotor.seers.ir4se.extraction.classlevel;

import edu.elnotor.seers.entity.ClassLevelSourceFileText;
import edu.elnotor.seers.entity.ClassText;
import edu.elnotor.seers.ir4se.extraction.CodeTextExtractor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.BlockComment;
import org.eclipse.jdt.core.dom.Comment;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.Javadoc;
import org.eclipse.jdt.core.dom.LineComment;

public class ClassLevelExtractor extends ASTVisitor {
    private final String sourceString;
    /**
     * Filled by visit with one entry per collected type; it stays null until the unit has been
     * visited.
     */
    private List<ClassText> typeTexts;
    /**
     * Non-Javadoc comments that lie inside no collected type, such as a header before the package
     * line.
     */
    private List<String> externalComments = new ArrayList<>();
    private List<String> importFullyQualifiedNames;
    private String packageFullyQualifiedName;

    /**
     * Private, so instances come from extractSourceTexts, which pairs each one with the same
     * source its AST offsets refer to.
     */
    private ClassLevelExtractor(String sourceString) {
        this.sourceString = sourceString;
    }

    /**
     * This method returns all source texts of a given file for
     * class level term extraction.
     *
     * @param fileName     name of the source file
     * @param sourceString contents of the source file
     * @return source texts for given source
     */
    public static ClassLevelSourceFileText extractSourceTexts(String fileName, final String sourceString) {
        ASTParser parser = ASTParser.newParser(AST.JLS8);
        parser.setSource(sourceString.toCharArray());
        parser.setKind(ASTParser.K_COMPILATION_UNIT);
        // Source, compliance and target are set to 1.8 to match the JLS8 AST level chosen above.
        Map options = JavaCore.getOptions();
        options.put(JavaCore.COMPILER_COMPLIANCE, "1.8");
        options.put(JavaCore.COMPILER_CODEGEN_TARGET_PLATFORM, "1.8");
        options.put(JavaCore.COMPILER_SOURCE, "1.8");
        parser.setCompilerOptions(options);

        CompilationUnit compilationUnit = (CompilationUnit) parser.createAST(null);

        ClassLevelExtractor classLevelExtractor = new ClassLevelExtractor(sourceString);
        compilationUnit.accept(classLevelExtractor);
        // Comments are joined with single spaces; when there are none the joined string is empty
        // and the result carries null instead.
        String externalCommentString = String.join(" ", classLevelExtractor.externalComments);

        return new ClassLevelSourceFileText(
                fileName,
                classLevelExtractor.typeTexts,
                classLevelExtractor.packageFullyQualifiedName,
                classLevelExtractor.importFullyQualifiedNames,
                !externalCommentString.isEmpty() ? externalCommentString : null
        );
    }

    @Override
    public boolean visit(CompilationUnit node) {
        packageFullyQualifiedName = Optional.ofNullable(node.getPackage())
                .map(p -> p.getName().getFullyQualifiedName()).orElse(null);
        importFullyQualifiedNames = extractImportDeclarations(node.imports());

        // The same set decides which types get their own text, and inside each TypeTextExtractor
        // it decides which nested types to skip.
        Set<AbstractTypeDeclaration> typeDeclarations = extractTypeDeclarations(node);

        Map<AbstractTypeDeclaration, List<String>> initialTexts =
                typeDeclarations.stream()
                        .map(typeDeclaration -> {
                            TypeTextExtractor typeTextExtractor = new TypeTextExtractor(
                                    sourceString,
                                    typeDeclaration,
                                    typeDeclarations
                            );
                            typeDeclaration.accept(typeTextExtractor);
                            return typeTextExtractor;
                        })
                .collect(Collectors.toMap(TypeTextExtractor::getVisitingType, CodeTextExtractor::getExtractedTexts));

        // Runs after every type's text is gathered, so the comments are appended after the texts
        // already in each type's list.
        assignCommentsToClasses(node.getCommentList(), typeDeclarations, initialTexts);


        // The order follows the map's key set, not the order of the types in the source.
        typeTexts = initialTexts
                .keySet()
                .stream()
                .map(t -> constructClassText(t, initialTexts.get(t)))
                .collect(Collectors.toList());

        // Returning false stops JDT from descending further, since all work for the unit is done
        // here.
        return false;
    }

    private void assignCommentsToClasses(List<Comment> commentList, Set<AbstractTypeDeclaration> typeDeclarations, Map<AbstractTypeDeclaration, List<String>> initialTexts) {
        // Sorting by start offset puts each enclosing type before any type nested in it, which
        // findEnclosingType relies on.
        List<AbstractTypeDeclaration> sortedDeclarations = typeDeclarations.stream()
                .sorted(Comparator.comparingInt(ASTNode::getStartPosition))
                .collect(Collectors.toList());

        // Javadoc comments are skipped here; extractCommentText handles only line and block
        // comments.
        commentList.stream().filter(c -> !(c instanceof Javadoc))
                .forEach(c -> {
                    AbstractTypeDeclaration enclosingType = findEnclosingType(c, sortedDeclarations);
                    if (enclosingType != null) {
                        initialTexts.get(enclosingType).add(extractCommentText(c));
                    } else {
                        externalComments.add(extractCommentText(c));
                    }
                });
    }

    private ClassText constructClassText(AbstractTypeDeclaration typeDeclaration, List<String> extractedTexts) {
        List<AbstractTypeDeclaration> parents = new ArrayList<>();
        ASTNode node = typeDeclaration;
        ASTNode parent;
        // Walks up to the compilation unit. The cast holds because TypeCollector never enters
        // anonymous classes or local type statements, so every ancestor of a collected type up to
        // the unit is a type declaration.
        while (!((parent = node.getParent()) instanceof CompilationUnit)) {
            parents.add((AbstractTypeDeclaration) parent);
            node = parent;
        }

        String parentsString = "";
        if (!parents.isEmpty()) {
            // Parents are gathered innermost first, so reversing gives outer-to-inner order. For
            // Deep inside Inner inside Outer, the list [Inner, Outer] gives the prefix
            // Outer.Inner. and the name Outer.Inner.Deep.
            Collections.reverse(parents);
            parentsString = String.join(".", parents.stream().map(p -> p.getName().getFullyQualifiedName())
                    .collect(Collectors.toList())) + ".";
        }

        return new ClassText(
                parentsString + typeDeclaration.getName().getFullyQualifiedName(),
                String.join(" ", extractedTexts)
        );
    }

    private Set<AbstractTypeDeclaration> extractTypeDeclarations(CompilationUnit node) {
        TypeCollector typeCollector = new TypeCollector();
        node.accept(typeCollector);
        return new HashSet<>(typeCollector.getTypeDeclarations());
    }

    private AbstractTypeDeclaration findEnclosingType(Comment comment, List<AbstractTypeDeclaration> sortedDeclarations) {
        int commentStartPosition = comment.getStartPosition();
        // Scanning from the latest start backwards returns the innermost type containing the
        // comment, since nested types start after the types that enclose them; for a comment
        // inside Inner within Outer, Inner is met first.
        for (int i = sortedDeclarations.size() - 1; i >= 0; i--) {
            AbstractTypeDeclaration declaration = sortedDeclarations.get(i);
            int declarationEndPosition = declaration.getStartPosition() + declaration.getLength();
            if (commentStartPosition > declaration.getStartPosition() && commentStartPosition < declarationEndPosition) {
                return declaration;
            }
        }
        // No type spans the comment, so the caller files it as external.
        return null;
    }

    private String extractCommentText(ASTNode commentNode) {
        int startPos = commentNode.getStartPosition();
        int endPos = startPos + commentNode.getLength();
        String commentText = sourceString.substring(startPos, endPos);

        if (commentNode instanceof LineComment) {
            // Drops the leading two comment characters.
            return commentText.substring(2);

        } else if (commentNode instanceof BlockComment) {
            return commentText.substring(2, commentText.length() - 2).replace('\n', ' ');

        } else {
            throw new IllegalArgumentException("Unknown comment type: " + commentNode);
        }
    }

    private List<String> extractImportDeclarations(List<ImportDeclaration> declarations) {
        return declarations.stream().map(declaration -> {
            String fullyQualifiedName;
            if (declaration.isOnDemand()) {
                // On-demand imports keep their wildcard, so import java.util.*; gives java.util.*,
                // while import java.util.List; gives java.util.List.
                fullyQualifiedName = declaration.getName().getFullyQualifiedName() + ".*";
            } else {
                fullyQualifiedName = declaration.getName().getFullyQualifiedName();
            }
            return fullyQualifiedName;
        }).collect(Collectors.toList());
    }
}
