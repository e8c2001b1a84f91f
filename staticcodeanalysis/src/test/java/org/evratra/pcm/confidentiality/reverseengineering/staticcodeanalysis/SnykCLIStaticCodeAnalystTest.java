/*
 * Tests parseSnykCLIOutput directly on fixed strings. No process or server is started, so the
 * constructor arguments are only values.
 */
package org.evratra.pcm.confidentiality.reverseengineering.staticcodeanalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.evratra.pcm.confidentiality.reverseengineering.staticcodeanalysis.iface.IStaticCodeAnalysisIssue;
import org.junit.jupiter.api.Test;

class SnykCLIStaticCodeAnalystTest {

    private final SnykCLIStaticCodeAnalyst analyst = new SnykCLIStaticCodeAnalyst(Path.of("snyk"),
            Path.of("."), null, null);

    @Test
    void parsesEachMatchingIssueAndDropsTheRest() {
        final String output = "Testing /app...\n\nTested 3 dependencies for known issues, found 2 issues.\n\n"
                + "  \u2717 Denial of Service (DoS) [Medium Severity][http://localhost/vuln/A-1] in org.yaml:snakeyaml@1.25\n"
                + "    introduced by app@1.0 > org.yaml:snakeyaml@1.25\n"
                + "  \u2717 not an issue line 42\n"
                + "  \u2717 Information Exposure [Low Severity][http://localhost/vuln/B-2] in org.apache.commons:commons-dbcp2@2.7.0\n";

        final List<IStaticCodeAnalysisIssue> issues = analyst.parseSnykCLIOutput(output).getIssues();

        assertEquals(2, issues.size());
        assertEquals("http://localhost/vuln/A-1", issues.get(0).getUrl());
        // The expected text has a leading space, two spaces before the parenthesised severity,
        // then " in " and the package.
        assertEquals(" Denial of Service (DoS)  (Medium Severity) in org.yaml:snakeyaml@1.25",
                issues.get(0).toString());
        assertEquals("http://localhost/vuln/B-2", issues.get(1).getUrl());
    }

    @Test
    void emptyOutputGivesNoIssues() {
        // Empty input gives an empty list, not null.
        assertTrue(analyst.parseSnykCLIOutput("").getIssues().isEmpty());
    }
}
