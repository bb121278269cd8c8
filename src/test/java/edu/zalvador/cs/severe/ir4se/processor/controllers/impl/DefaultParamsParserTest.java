/*
 * Checks that readParamFile reads key=value lines into a map in file order, and that a line
 * without '=' is rejected with a ParameterException naming the line.
 */
package edu.zalvador.cs.severe.ir4se.processor.controllers.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.zalvador.cs.severe.ir4se.processor.exception.ParameterException;

import java.io.File;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DefaultParamsParserTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsKeyValueLines() throws Exception {
        File file = tmp.newFile();
        FileUtils.write(file, "# a comment=1\n\n system = sysA \nsp=\nbase_dir=C:\\data=x\n");
        Map<String, String> params = new DefaultParamsParser().readParamFile(file.getPath());
        // Comment and blank lines are skipped, keys and values are trimmed and an empty value is
        // kept. Only the first '=' splits a line, so base_dir keeps C:\data=x.
        assertEquals("{system=sysA, sp=, base_dir=C:\\data=x}", params.toString());

        FileUtils.write(file, "system=sysA\nalpha 0.3\n");
        try {
            new DefaultParamsParser().readParamFile(file.getPath());
            fail();
        } catch (ParameterException e) {
            // Lines are counted from 1, including the first valid one.
            assertTrue(e.getMessage(), e.getMessage().startsWith("Malformed line 2"));
        }
    }
}
