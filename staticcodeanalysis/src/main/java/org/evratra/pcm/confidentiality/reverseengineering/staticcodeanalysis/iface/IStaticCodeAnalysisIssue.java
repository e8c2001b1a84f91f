package org.evratra.pcm.confidentiality.reverseengineering.staticcodeanalysis.iface;

import java.util.Map;

/**
 * One issue that a static code analysis reports.
 */
public interface IStaticCodeAnalysisIssue {

    /**
     * The address of the issue's description.
     */
    String getUrl();

    /**
     * The issue's identifiers by kind, such as CVE or CWE.
     */
    Map<String, String> getIdentifiers();
}
