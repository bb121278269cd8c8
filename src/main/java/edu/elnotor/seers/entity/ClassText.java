package edu.elnotor.seers.entity;

public class ClassText {
    private String name;
    private String text;

    public ClassText(String name, String text) {
        this.name = name;
        this.text = text;
    }

    /**
     * Default classes are classes that have no declared package. This should only happen for the root class of each
     * source file. Nested classes should not have packages.
     * @param parentFile The parent file of this class
     * @return the fully-qualified name of this class
     */
    public String computeFullyQualifiedName(ClassLevelSourceFileText parentFile) {
        String packageName = parentFile.getPackageName();
        // A null or empty package gives the bare name. Otherwise package "p.q" and name "C" give
        // "p.q.C". The parent's package is used even for nested classes.
        return packageName == null || packageName.isEmpty() ? this.name : packageName + "." + this.name;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        // A null text becomes an empty string.
        return text != null ? text : "";
    }
}
