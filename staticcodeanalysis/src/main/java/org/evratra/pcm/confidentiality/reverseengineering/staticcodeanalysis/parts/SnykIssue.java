/*
 * Holds one issue parsed from the CLI output: its URL, title, package text and severity, plus an
 * id taken from a class-wide counter; most other getters return fixed placeholder values.
 */
package org.evratra.pcm.confidentiality.reverseengineering.staticcodeanalysis.parts;

import java.util.Date;
import java.util.Map;

import org.evratra.pcm.confidentiality.reverseengineering.staticcodeanalysis.iface.IStaticCodeAnalysisIssue;

public class SnykIssue implements IStaticCodeAnalysisIssue {

    /**
     * Shared by every instance, so ids count up from 0 across all parsed results in the process,
     * not per result.
     */
    private static long nextId = 0;

    private long id;
    private String url;
    private String title;
    private String packageWithIssue;
    private String severity;
    
    /**
     * Values are stored as given with no trimming, so a title from the parser keeps its
     * surrounding spaces.
     */
    public SnykIssue(String url, String title, String packageWithIssue, String severity) {
        super();
        this.id = nextId++;
        this.url = url;
        this.title = title;
        this.packageWithIssue = packageWithIssue;
        this.severity = severity;
    }

    public long getId() {
        return id;
    }

    @Override
    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns a one-element array whose single entry is null.
     */
    public String[] getPaths() {
        return new String[1];
    }

    public String getPackage() {
        return packageWithIssue;
    }

    public String getPackageVersion() {
        return null;
    }

    public String getSeverity() {
        return severity;
    }

    /**
     * This and the getters below, except for the identifiers, return fixed values, null or 0 for
     * the score, whatever the CLI output held.
     */
    public String getLanguage() {
        return null;
    }

    public Date getPublicationTime() {
        return null;
    }

    public Date getDisclosureTime() {
        return null;
    }

    public String getDescription() {
        return null;
    }

    /**
     * Returns null rather than an empty map.
     */
    @Override
    public Map<String, String> getIdentifiers() {
        return null;
    }

    public String getCVSSv3() {
        return null;
    }

    public float getCVSSScore() {
        return 0;
    }

    
    /**
     * The toString() method returns the title, severity and the package.
     */
    @Override
    public String toString() {
        return String.format("%s (%s) in %s", title, severity.toString(), packageWithIssue);
    }

}
