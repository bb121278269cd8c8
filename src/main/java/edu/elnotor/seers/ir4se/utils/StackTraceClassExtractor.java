package edu.elnotor.seers.ir4se.utils;

import edu.elnotor.seers.entity.ClassLevelBugReport;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StackTraceClassExtractor {
    /**
     * Group 1 is the class name. Because the first group is greedy, the last dotted segment before
     * the parenthesis becomes the method. For example, "at org.foo.Bar.baz(Bar.java:10)" yields
     * "org.foo.Bar".
     */
    private Pattern stackTracePattern = Pattern.compile(
        // Match the fully-qualified class name
        "([\\w$.]+)" +
            // Match a literal dot
            "\\." +
            // Match the method name
            "[\\w$<>]+" +
            // Ignore whitespace
            "\\s*" +
            // Match the rest of the stack trace line (e.g., "(Foo.java:10)")
            "\\((?:[\\w\\-_]+\\.java:\\d+|Native Method|Unknown Source)\\)"
    );

    /**
     * Finds all classes mentioned in the stack traces in a bug report
     * @param bugReport The bug report to extract stack traces from
     */
    public Set<String> extractStackTraceClasses(ClassLevelBugReport bugReport) {
        String bugText = String.join(" ", bugReport.getOriginalTitle(), bugReport.getOriginalDescription());
        boolean needsBugzillaNewlineFix = bugReport.getNeedsBugzillaNewlineFix();

        // Reports flagged for the Bugzilla fix have their line break characters removed before matching
        if (needsBugzillaNewlineFix) {
            // Removing the line breaks can join a trace line's "at" to the class name:
            // "at\norg.foo" becomes "atorg.foo".
            bugText = bugText.replaceAll("[\n\r\f]", "");
        }

        // This is a set, so a class that appears in many frames is counted once.
        Set<String> classes = new HashSet<>();
        Matcher matcher = this.stackTracePattern.matcher(bugText);

        while (matcher.find()) {
            String fullyQualifiedClassName = matcher.group(1);

            // With line breaks removed, the "at" of the stack trace line may be glued to the class
            // name; when that "at" stands before the match, the name's own "at" is kept
            if (needsBugzillaNewlineFix && fullyQualifiedClassName.startsWith("at")
                    && !bugText.substring(0, matcher.start()).matches("(?s).*\\bat\\s+")) {
                fullyQualifiedClassName = fullyQualifiedClassName.substring(2);
            }

            classes.add(fullyQualifiedClassName);
        }

        return classes;
    }
}
