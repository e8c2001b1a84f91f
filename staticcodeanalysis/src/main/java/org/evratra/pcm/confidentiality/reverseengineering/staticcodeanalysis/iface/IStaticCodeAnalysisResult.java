package org.evratra.pcm.confidentiality.reverseengineering.staticcodeanalysis.iface;

import java.util.List;

/**
 * The issues that one static code analysis found.
 */
public interface IStaticCodeAnalysisResult {

    List<IStaticCodeAnalysisIssue> getIssues();
}
