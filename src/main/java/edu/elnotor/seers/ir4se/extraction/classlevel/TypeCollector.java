package edu.elnotor.seers.ir4se.extraction.classlevel;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.AnnotationTypeDeclaration;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.EnumDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclarationStatement;

/**
 * Collects the type declarations of a compilation unit, skipping the contents
 * of anonymous classes and local type declarations.
 * */
class TypeCollector extends ASTVisitor {
    /**
     * Filled in pre-order visit order, so an enclosing type comes before its member types.
     */
    private List<AbstractTypeDeclaration> typeDeclarations = new ArrayList<>();

    /**
     * Returning true keeps descending, so member types nested inside this one are collected too.
     */
    private boolean collect(AbstractTypeDeclaration node) {
        typeDeclarations.add(node);
        return true;
    }

    /*
     * We do not visit sub-typings of anonymous classes.
     * */
    @Override
    public boolean visit(AnonymousClassDeclaration node) {
        return false;
    }

    @Override
    public boolean visit(AnnotationTypeDeclaration node) {
        return collect(node);
    }

    @Override
    public boolean visit(EnumDeclaration node) {
        return collect(node);
    }

    @Override
    public boolean visit(TypeDeclaration node) {
        return collect(node);
    }

    /*
     * We do not visit local type declarations.
     * */
    @Override
    public boolean visit(TypeDeclarationStatement node) {
        return false;
    }



    /**
     * Returns the live internal list, not a copy.
     */
    List<AbstractTypeDeclaration> getTypeDeclarations() {
        return typeDeclarations;
    }
}
