/*
 * Gathers the text of a single type declaration, using the traversal and text collection of its
 * CodeTextExtractor base. ClassLevelExtractor runs one instance per collected type and keys the
 * result by getVisitingType.
 */
package edu.elnotor.seers.ir4se.extraction.classlevel;

import edu.elnotor.seers.ir4se.extraction.CodeTextExtractor;

import java.util.Set;

import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.AnnotationTypeDeclaration;
import org.eclipse.jdt.core.dom.EnumDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;

/**
 * The purpose is to dynamically build a text for each type by extracting texts
 * while visiting the corresponding type declaration.
 * */
class TypeTextExtractor extends CodeTextExtractor {
    private final AbstractTypeDeclaration visitingType;
    private final Set<AbstractTypeDeclaration> standAloneTypes;

    TypeTextExtractor(String compilationUnitText, AbstractTypeDeclaration visitingType, Set<AbstractTypeDeclaration> standAloneTypes) {
        super(compilationUnitText);
        this.visitingType = visitingType;
        this.standAloneTypes = standAloneTypes;
    }

    private boolean visitTypeDeclaration(AbstractTypeDeclaration node) {
        // Descends into the visited type itself and into types absent from the collected set, such
        // as local types or types inside anonymous classes, whose text then counts toward this
        // type. Other collected nested types are skipped because each gets its own text.
        return node == visitingType || !standAloneTypes.contains(node);
    }

    @Override
    public boolean visit(AnnotationTypeDeclaration node) {
        return visitTypeDeclaration(node);
    }

    @Override
    public boolean visit(EnumDeclaration node) {
        return visitTypeDeclaration(node);
    }

    @Override
    public boolean visit(TypeDeclaration node) {
        return visitTypeDeclaration(node);
    }

    AbstractTypeDeclaration getVisitingType() {
        return visitingType;
    }
}
