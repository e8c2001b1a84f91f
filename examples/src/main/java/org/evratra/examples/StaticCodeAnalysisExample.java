/*
 * Builds a one-component PCM model and saves it as XMI into the output folder, then runs
 * SnykCLIStaticCodeAnalyst on the manifest given for the system and prints each issue. The model
 * files exist on disk before the analysis starts, and a null result ends the run early. Arguments
 * are read by position, and the last two are optional.
 */
package org.evratra.examples;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.evratra.pcm.confidentiality.reverseengineering.staticcodeanalysis.SnykCLIStaticCodeAnalyst;
import org.evratra.pcm.confidentiality.reverseengineering.staticcodeanalysis.iface.IStaticCodeAnalysisIssue;
import org.evratra.pcm.confidentiality.reverseengineering.staticcodeanalysis.iface.IStaticCodeAnalysisResult;
import org.evratra.pcm.core.composition.AssemblyContext;
import org.evratra.pcm.core.composition.CompositionFactory;
import org.evratra.pcm.repository.BasicComponent;
import org.evratra.pcm.repository.Repository;
import org.evratra.pcm.repository.RepositoryFactory;
import org.evratra.pcm.system.System;
import org.evratra.pcm.system.SystemFactory;

/**
 * Analyses a manifest for a small PCM system with the Snyk CLI stand-in (stubs/snyk/snyk).
 * Arguments: manifest, output folder, Snyk token (optional), NVD API key (optional).
 */
public class StaticCodeAnalysisExample {

    public static void main(final String[] args) throws IOException {
        final Path manifest = Path.of(args[0]).toAbsolutePath();
        // createDirectories makes any missing parents and does not fail if the folder exists
        // already; the returned path holds both the model files and the results.
        final Path outputDir = Files.createDirectories(Path.of(args[1]).toAbsolutePath());

        // A repository with one component, and a system whose assembly context encapsulates it,
        // saved beside the results so that the attacker model can refer to them.
        final ResourceSet pcm = new ResourceSetImpl();
        // The "*" key maps every file extension, .repository and .system included, to an XMI
        // resource factory, which createResource needs when no Eclipse platform registers one.
        pcm.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*", new XMIResourceFactoryImpl());
        final Repository repository = RepositoryFactory.eINSTANCE.createRepository();
        final BasicComponent component = RepositoryFactory.eINSTANCE.createBasicComponent();
        component.setEntityName("Shop");
        repository.getComponents__Repository().add(component);
        final AssemblyContext context = CompositionFactory.eINSTANCE.createAssemblyContext();
        // The context points at the component and the system owns the context, so the system
        // reaches the component only through this link.
        context.setEncapsulatedComponent__AssemblyContext(component);
        final System system = SystemFactory.eINSTANCE.createSystem();
        system.getAssemblyContexts__ComposedStructure().add(context);
        final Resource repositoryResource = pcm.createResource(URI.createFileURI(outputDir.resolve("shop.repository").toString()));
        repositoryResource.getContents().add(repository);
        final Resource systemResource = pcm.createResource(URI.createFileURI(outputDir.resolve("shop.system").toString()));
        systemResource.getContents().add(system);
        // Each resource is written to its file URI; the system file refers across to the component
        // stored in shop.repository.
        repositoryResource.save(Collections.emptyMap());
        systemResource.save(Collections.emptyMap());

        // Missing optional arguments become null, and the fourth argument is passed before the
        // third.
        final SnykCLIStaticCodeAnalyst analyst = new SnykCLIStaticCodeAnalyst(
                Path.of("stubs", "snyk", "snyk").toAbsolutePath(), outputDir,
                args.length > 3 ? args[3] : null, args.length > 2 ? args[2] : null);
        final IStaticCodeAnalysisResult result = analyst.analyze(Map.of(system, manifest));
        if (result == null) {
            // Fully qualified because the imported System is the PCM model type.
            java.lang.System.out.println("no result: the scan did not run or failed (see the log)");
            return;
        }
        for (final IStaticCodeAnalysisIssue issue : result.getIssues()) {
            java.lang.System.out.println("issue: " + issue);
        }
        // The result names come from the manifest's parent folder, e.g. shop for
        // /work/shop/pom.xml; the paths are only printed, not checked to exist.
        final String name = manifest.getParent().getFileName().toString();
        java.lang.System.out.println("written: " + outputDir.resolve(name + ".attacker"));
        java.lang.System.out.println("written: " + outputDir.resolve(name + ".txt"));
    }
}
