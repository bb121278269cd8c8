/*
 * Runs the two source-text extractors over the test resources' systems folder and checks the
 * JSON-lines files they write for system sysX. TextExtractionMain.processDirectory writes one line
 * per source file to original-source-code.json and a type-mapping.json listing each file's types,
 * with nested types named after their outer class. ExtractLobsterDataset reads a file listing
 * system paths and writes per-class texts together with the package name.
 */
package edu.elnotor.seers.ir4se.extraction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExtractionTest {

    private static final String SYSTEMS = "src/test/resources/extract";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void textExtractionWritesSourceTextAndTypeMapping() throws Exception {
        // A rerun into the same folder replaces both files.
        TextExtractionMain.processDirectory(SYSTEMS, tmp.getRoot().getPath());
        // The second call into the same output folder shows that lines are not appended: two
        // source files still give two lines.
        TextExtractionMain.processDirectory(SYSTEMS, tmp.getRoot().getPath());

        List<String> texts = FileUtils.readLines(new File(tmp.getRoot(), "sysX/original-source-code.json"));
        assertEquals(2, texts.size());
        String parser = texts.stream().filter(l -> l.contains("Parser.java")).findFirst().get();
        assertTrue(parser, parser.contains("\"file_package_path\":\"org.demo.Parser\""));
        // The asserted text keeps identifiers as written (parseToken is not split) and keeps
        // repeated words (input appears twice).
        assertTrue(parser, parser.contains("\"text\":\"Parser parseToken String input input length\""));
        List<String> types = FileUtils.readLines(new File(tmp.getRoot(), "sysX/type-mapping.json"));
        assertEquals(2, types.size());
        assertTrue(types.contains("{\"file_path\":\"org/demo/Viewer.java\",\"types\":[\"Viewer\",\"Viewer.Inner\"]}"));
    }

    @Test
    public void lobsterExtractionWritesClassTexts() throws Exception {
        File list = tmp.newFile("systems");
        // One system path per line.
        FileUtils.write(list, new File(SYSTEMS, "sysX").getPath() + "\n");
        File out = new File(tmp.getRoot(), "out");
        ExtractLobsterDataset.main(new String[] {"-i", list.getPath(), "-o", out.getPath()});

        List<String> lines = FileUtils.readLines(new File(out, "sysX/original-source-code.json"));
        assertEquals(2, lines.size());
        String viewer = lines.stream().filter(l -> l.contains("Viewer.java")).findFirst().get();
        // A nested class gets its own entry named Outer.Inner.
        assertTrue(viewer, viewer.contains("{\"name\":\"Viewer.Inner\",\"text\":\"Inner\"}"));
        assertTrue(viewer, viewer.contains("\"packageName\":\"org.demo\""));
    }
}
