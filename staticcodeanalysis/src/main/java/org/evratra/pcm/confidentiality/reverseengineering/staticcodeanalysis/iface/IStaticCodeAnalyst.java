package org.evratra.pcm.confidentiality.reverseengineering.staticcodeanalysis.iface;

import java.nio.file.Path;
import java.util.Map;

import org.evratra.pcm.core.entity.Entity;

/**
 * Analyses the build files of PCM entities for known issues.
 */
public interface IStaticCodeAnalyst {

    /**
     * Analyses each entity's build file.
     */
    IStaticCodeAnalysisResult analyze(Map<Entity, Path> entityPaths);

    /**
     * Analyses the build file at the given path, or gives null if it could not be analysed.
     */
    IStaticCodeAnalysisResult analyze(String path);
}
