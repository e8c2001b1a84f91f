/*
 * Holds the issue list and package-manager name given at construction, and getIssues hands back
 * the list exactly as passed.
 */
package org.evratra.pcm.confidentiality.reverseengineering.staticcodeanalysis;

import java.util.List;

import org.evratra.pcm.confidentiality.reverseengineering.staticcodeanalysis.iface.IStaticCodeAnalysisIssue;
import org.evratra.pcm.confidentiality.reverseengineering.staticcodeanalysis.iface.IStaticCodeAnalysisResult;

/**
 * The issues parsed from one run of an analysis tool, with the package manager it analysed.
 */
public class StaticCodeAnalyisResult implements IStaticCodeAnalysisResult {

    private final List<IStaticCodeAnalysisIssue> issues;
    private final String packetManager;

    /**
     * Neither argument is checked, so a null list comes back as null from getIssues.
     */
    public StaticCodeAnalyisResult(final List<IStaticCodeAnalysisIssue> issues,
            final String packetManager) {
        // The list is stored without a copy, so later changes the caller makes to it show through
        // getIssues.
        this.issues = issues;
        this.packetManager = packetManager;
    }

    @Override
    public List<IStaticCodeAnalysisIssue> getIssues() {
        return issues;
    }
}
