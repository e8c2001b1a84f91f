/*
 * Runs SnykCLIStaticCodeAnalyst end to end against the StandInServer and a shell script that wraps
 * the CLI script from the stubs folder. The tests check the issue count, the model file written
 * beside shop.system, the saved CLI text and two failure paths. Each test gets a fresh temp
 * folder: manifest copies the sample pom.xml into dir/shop, and snykStandIn writes the script that
 * sets HOME to that folder and passes the server url. The only thing tests share is the server,
 * which is started once for the class.
 */
package org.evratra.pcm.confidentiality.reverseengineering.staticcodeanalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import org.evratra.pcm.confidentiality.attackerSpecification.AttackerSystemSpecificationContainer;
import org.evratra.pcm.confidentiality.attackerSpecification.attackSpecification.Vulnerability;
import org.evratra.pcm.confidentiality.attackerSpecification.pcmIntegration.VulnerabilitySystemIntegration;
import org.evratra.pcm.confidentiality.reverseengineering.staticcodeanalysis.parts.SnykDatabaseParser;
import org.evratra.pcm.core.composition.AssemblyContext;
import org.evratra.pcm.core.composition.CompositionFactory;
import org.evratra.pcm.core.entity.Entity;
import org.evratra.pcm.repository.BasicComponent;
import org.evratra.pcm.repository.Repository;
import org.evratra.pcm.repository.RepositoryFactory;
import org.evratra.pcm.system.SystemFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the analyst with the Snyk CLI stand-in against the stand-in server.
 */
class SnykCLIStaticCodeAnalystEndToEndTest {

    /**
     * The field is static, so JUnit runs beforeAll and afterAll once per class. server.url is only
     * set once beforeAll has run, so it must be read inside test and helper methods, not in field
     * initializers.
     */
    @RegisterExtension
    static final StandInServer server = new StandInServer();

    @Test
    void analyzeWritesTheAttackerModelAndTheCliOutput(@TempDir final Path dir) throws Exception {
        final Path manifest = manifest(dir);
        final Path snyk = snykStandIn(dir);

        final ResourceSet pcm = new ResourceSetImpl();
        // Mapping "*" to XMI lets resources with any extension, such as .repository and .system,
        // be written and read as XMI.
        pcm.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*", new XMIResourceFactoryImpl());
        final Repository repository = RepositoryFactory.eINSTANCE.createRepository();
        final BasicComponent component = RepositoryFactory.eINSTANCE.createBasicComponent();
        component.setEntityName("Shop");
        repository.getComponents__Repository().add(component);
        final Resource repositoryResource = pcm.createResource(URI.createFileURI(dir.resolve("shop.repository").toString()));
        repositoryResource.getContents().add(repository);
        // The repository is saved to disk so that the reference to the component can be resolved
        // from shop.repository when the output is later loaded in a fresh resource set.
        repositoryResource.save(Collections.emptyMap());
        final AssemblyContext context = CompositionFactory.eINSTANCE.createAssemblyContext();
        context.setEncapsulatedComponent__AssemblyContext(component);
        // The fully qualified cast is needed because System would otherwise mean java.lang.System.
        final Entity system = SystemFactory.eINSTANCE.createSystem();
        ((org.evratra.pcm.system.System) system).getAssemblyContexts__ComposedStructure().add(context);
        // The system resource is only created, never saved; its URI places it in dir, where the
        // test then expects the output model file and shop.txt.
        pcm.createResource(URI.createFileURI(dir.resolve("shop.system").toString())).getContents().add(system);

        // The map pairs the system with the build file to scan, and 2 matches the "found 2 issues"
        // line that the CLI prints.
        assertEquals(2, new SnykCLIStaticCodeAnalyst(snyk, dir, null, "token")
            .analyze(Map.of(system, manifest)).getIssues().size());

        // A new resource set makes the checks read what was written to disk rather than the
        // objects still in memory.
        final ResourceSet loaded = new ResourceSetImpl();
        loaded.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*", new XMIResourceFactoryImpl());
        final Resource attacker = loaded.getResource(URI.createFileURI(dir.resolve("shop.attacker").toString()), true);
        // The first entry of the container is cast to VulnerabilitySystemIntegration, so any other
        // entry type fails the test here.
        final VulnerabilitySystemIntegration integration = (VulnerabilitySystemIntegration) ((AttackerSystemSpecificationContainer) attacker
            .getContents().get(0)).getVulnerabilities().get(0);
        final Vulnerability vulnerability = integration.getVulnerability();
        assertEquals("CVE-2020-25649", vulnerability.getCveID().getCveID());
        assertEquals(611, vulnerability.getCweID().get(0).getCweID());
        assertEquals("HIGH", vulnerability.getIntegrityImpact());
        // The Vulnerability itself is held by the second root of the resource, not by the
        // integration entry that refers to it.
        assertSame(vulnerability.eContainer(), attacker.getContents().get(1));
        // Getting "Shop" back shows that the entry refers to the component saved in
        // shop.repository and that the reference resolves after reloading.
        assertEquals("Shop", integration.getPcmelement().getBasiccomponent().getEntityName());
        assertTrue(Files.readString(dir.resolve("shop.txt"))
            .contains("Tested 3 dependencies for known issues, found 2 issues"));
    }

    @Test
    void analyzeScansTheBuildFileAtAPath(@TempDir final Path dir) throws Exception {
        // The String overload takes the build-file path directly, with no model element paired to
        // it.
        assertEquals(2, new SnykCLIStaticCodeAnalyst(snykStandIn(dir), dir, null, "token")
            .analyze(manifest(dir).toString()).getIssues().size());
    }

    @Test
    void aFailedScanGivesNoResultAndSavesNothing(@TempDir final Path dir) throws Exception {
        // The key is a bare component in no resource, so a failure is reported before anything
        // needs to be saved.
        final Map<Entity, Path> paths = Map.of(RepositoryFactory.eINSTANCE.createBasicComponent(), manifest(dir));
        // the CLI does not start
        assertNull(new SnykCLIStaticCodeAnalyst(dir.resolve("missing"), dir, null, "token").analyze(paths));
        // the CLI has no token and exits with a failure code
        assertNull(new SnykCLIStaticCodeAnalyst(snykStandIn(dir), dir, null, null).analyze(paths));
        // Neither failed run leaves a model file behind.
        assertFalse(Files.exists(dir.resolve("shop.attacker")));
    }

    /** The sample manifest, copied into the folder shop. */
    private static Path manifest(final Path dir) throws IOException {
        // Files.copy fails if the target already exists; this is safe here only because each test
        // has its own temp folder.
        final Path manifest = Files.createDirectories(dir.resolve("shop")).resolve("pom.xml");
        return Files.copy(StandInServer.STUBS.resolve("sample/pom.xml"), manifest);
    }

    /** The CLI stand-in, with its configuration in the folder and links to this server. */
    private static Path snykStandIn(final Path dir) throws IOException {
        final Path snyk = dir.resolve("snyk");
        // The paths are single-quoted so that spaces survive the shell. "$@" forwards the
        // arguments unchanged, and exec hands the exit code of the wrapped script back to the
        // analyst. Because HOME is the temp folder, no CLI configuration carries over between
        // tests.
        Files.writeString(snyk, "#!/bin/sh\nHOME='" + dir + "' SNYK_STAND_IN_SITE=" + server.url
                + " exec '" + StandInServer.STUBS.resolve("snyk") + "' \"$@\"\n");
        // Without the execute bit, the analyst cannot start the script.
        snyk.toFile().setExecutable(true);
        return snyk;
    }

    @Test
    void parseWebEntryGivesTheCvssBreakdownOrNothing() {
        final SnykDatabaseParser parser = new SnykDatabaseParser();
        // parseWebEntry maps field names from the page to their values; an unknown id gives an
        // empty map rather than null.
        final Map<String, String> breakdown = parser.parseWebEntry(server.url + "/vuln/SNYK-JAVA-ORGYAML-537645");
        assertEquals("Network", breakdown.get("Attack Vector"));
        assertEquals("High", breakdown.get("Availability"));
        assertTrue(parser.parseWebEntry(server.url + "/vuln/UNKNOWN").isEmpty());
    }
}
