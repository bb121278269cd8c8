/*
 * Read-only record of a bug report at class granularity: key, current and original title and
 * description, creation and resolution dates, and the files whose classes were fixed. With no
 * constructor or setters, its fields are filled only reflectively, as by the Gson mapping its
 * annotation belongs to. Text getters turn null into an empty string, while the key, dates and
 * file list may come back null.
 */
package edu.elnotor.seers.entity;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;

public class ClassLevelBugReport {
    private String key;
    private String title;
    private String description;
    private String originalTitle;
    private String originalDescription;
    private DateTime creationDate;
    private DateTime resolutionDate;
    private List<FixedFile> fixedFiles;
    private boolean needsBugzillaNewlineFix = false;

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title != null ? title : "";
    }

    public String getDescription() {
        return description != null ? description : "";
    }

    public String getOriginalTitle() {
        return this.originalTitle != null ? this.originalTitle : "";
    }

    public String getOriginalDescription() {
        return this.originalDescription != null ? this.originalDescription : "";
    }

    public DateTime getCreationDate() {
        return creationDate;
    }

    public DateTime getResolutionDate() {
        return resolutionDate;
    }

    /**
     * May be null when the input has no such list; unlike the text getters, no empty default is
     * substituted.
     */
    public List<FixedFile> getFixedFiles() {
        return fixedFiles;
    }

    public boolean getNeedsBugzillaNewlineFix() {
        return this.needsBugzillaNewlineFix;
    }

    public static class FixedFile {
        private String filePath;
        private List<String> classes;
        /**
         * The input key is "package", a Java keyword, so it is mapped onto packageName.
         */
        @SerializedName("package")
        private String packageName;

        public String getFilePath() {
            return filePath;
        }

        public List<String> getClasses() {
            return classes;
        }

        public String getPackageName() {
            return packageName;
        }

        /**
         * Prefixes each class with the package and a dot, e.g. package "a.b" with classes ["C",
         * "D"] gives ["a.b.C", "a.b.D"]; a null package leaves names bare, and null classes give
         * an empty list.
         */
        public List<String> getFullyQualifiedClassNames() {
            if (classes == null) {
                return Collections.emptyList();
            }

            String packageName = this.packageName != null ? this.packageName + "." : "";
            return classes.stream().map(c -> packageName + c).collect(Collectors.toList());
        }
    }
}
