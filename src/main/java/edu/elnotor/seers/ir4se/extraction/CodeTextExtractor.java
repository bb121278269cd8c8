package edu.elnotor.seers.ir4se.extraction;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Javadoc;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.StringLiteral;

/**
 * Collects text fragments in visit order: string literal values, identifiers and Javadoc bodies.
 * Subclasses add handlers or override these.
 */
public abstract class CodeTextExtractor extends ASTVisitor {
    protected String compilationUnitText;

    public CodeTextExtractor(String compilationUnitText){
        this.compilationUnitText = compilationUnitText;
    }

    protected final List<String> extractedTexts = new ArrayList<>();

    @Override
    public boolean visit(StringLiteral node){
        extractedTexts.add(node.getLiteralValue());
        return true;
    }

    @Override
    public boolean visit(SimpleName node){
        // It's a leaf. TODO Should we remove duplicates? Here or later?
        extractedTexts.add(node.getIdentifier());
        return true;
    }

    @Override
    public boolean visit(Javadoc node){
        // We extract the content of Javadocs instead of descending into different elements. The main reason fo
        // this is that elements like @params have @code elements inside, which will result in the @code elements
        // being repeated
        int startPosition = node.getStartPosition();
        // TODO maybe we should add more stuff to remove?
        extractedTexts.add(compilationUnitText.substring(startPosition + 2, startPosition + node.getLength() -2));
        return false;
    }

    /**
     * @return the extracted texts
     */
    public List<String> getExtractedTexts() {
        // Returns the live list, not a copy, so later visits keep appending to it.
        return extractedTexts;
    }
}
