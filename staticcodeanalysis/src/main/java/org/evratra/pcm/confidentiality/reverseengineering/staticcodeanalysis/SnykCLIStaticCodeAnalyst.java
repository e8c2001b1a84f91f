/*
 * Runs the Snyk command-line tool on Maven, Gradle or Docker build files, turns its text report
 * into issue records, and can save them as a model. For each mapped entity, analyze picks a
 * supported manifest. scanWithSnykCLI authenticates the executable if needed and runs it through
 * runSnykCommand. parseSnykCLIOutput splits the report on the cross mark and reads each issue with
 * one regular expression. When saving, each issue's advisory page is fetched to find a CVE, the
 * vulnerability database turns it into a Vulnerability, and the results are linked to components
 * and written beside the raw report.
 */
package org.evratra.pcm.confidentiality.reverseengineering.staticcodeanalysis;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.evratra.pcm.confidentiality.attackerSpecification.AttackerSystemSpecificationContainer;
import org.evratra.pcm.confidentiality.attackerSpecification.CategorySpecification;
import org.evratra.pcm.confidentiality.attackerSpecification.VulnerabilityContainer;
import org.evratra.pcm.confidentiality.attackerSpecification.attackSpecification.Vulnerability;
import org.evratra.pcm.confidentiality.attackerSpecification.impl.AttackerFactoryImpl;
import org.evratra.pcm.confidentiality.attackerSpecification.pcmIntegration.PCMElement;
import org.evratra.pcm.confidentiality.attackerSpecification.pcmIntegration.SystemIntegration;
import org.evratra.pcm.confidentiality.attackerSpecification.pcmIntegration.VulnerabilitySystemIntegration;
import org.evratra.pcm.confidentiality.attackerSpecification.pcmIntegration.impl.PcmIntegrationFactoryImpl;
import org.evratra.pcm.confidentiality.reverseengineering.staticcodeanalysis.iface.IStaticCodeAnalysisIssue;
import org.evratra.pcm.confidentiality.reverseengineering.staticcodeanalysis.iface.IStaticCodeAnalysisResult;
import org.evratra.pcm.confidentiality.reverseengineering.staticcodeanalysis.iface.IStaticCodeAnalyst;
import org.evratra.pcm.confidentiality.reverseengineering.staticcodeanalysis.iface.IVulnerabilityDatabase;
import org.evratra.pcm.confidentiality.reverseengineering.staticcodeanalysis.iface.VulnerabilityDatabaseException;
import org.evratra.pcm.confidentiality.reverseengineering.staticcodeanalysis.parts.SnykIssue;
import org.evratra.pcm.core.composition.AssemblyContext;
import org.evratra.pcm.core.entity.Entity;
import org.evratra.pcm.repository.RepositoryComponent;
import org.evratra.pcm.system.impl.SystemImpl;

public class SnykCLIStaticCodeAnalyst implements IStaticCodeAnalyst {

    private static final Logger LOG = Logger.getLogger(SnykCLIStaticCodeAnalyst.class);
    /**
     * Built from the API key in the constructor; it both resolves CVE identifiers in
     * getVulnerability and supplies the category specification written into each saved model.
     */
    private final IVulnerabilityDatabase vulnerabilityDatabase;
    private Path snykLocation;
    private Path outputLocation;
    private String snykToken;
    /**
     * Set to true only after an auth run succeeds; scanWithSnykCLI checks it before each scan, and
     * nothing resets it.
     */
    private boolean isSnykExeAuthenticated = false;
    /**
     * These pattern strings are assigned in the static block after parseSnykCLIOutput; static
     * initialisers run in textual order when the class is loaded, so they are set before any
     * instance can parse output.
     */
    private static String packagePattern;

    static {
        // DEBUG level makes the per-line output logging in runSnykCommand visible; the appender is
        // added once per class load.
        LOG.setLevel(Level.DEBUG);
        LOG.addAppender(new ConsoleAppender(new SimpleLayout()));
    }
    private static String issueNamePattern;
    private static String severityPattern;
    private static String urlPattern;
    private static String fullOutputPattern;

    public SnykCLIStaticCodeAnalyst(final Path snykLocation, final Path outputLocation,
            final String apiKey, final String snykToken) {
        this.snykLocation = snykLocation;
        this.outputLocation = outputLocation;
        this.snykToken = snykToken;
        this.vulnerabilityDatabase = new NistVulnerabilityDatabase(apiKey);
    }

    @Override
    public IStaticCodeAnalysisResult analyze(final Map<Entity, Path> entityPaths) {
        return analyze(entityPaths, true);
    }

    public IStaticCodeAnalysisResult analyze(final Map<Entity, Path> entityPaths,
            final boolean saveResult) {
        StaticCodeAnalyisResult result = null;

        // Each entity's result replaces the previous one, so only the last scanned manifest's
        // result is returned, in the map's iteration order. The return value is null if no supported
        // manifest was scanned.
        for (final Entity entity : entityPaths.keySet()) {
            final Path path = entityPaths.get(entity);
            // prechecks to make sure only things are analyzed that can actually work with snyk cli.
            // In this case it is a maven project, a docker image or a gradle project.
            final boolean isMaven = path.getFileName().toString().equals("pom.xml");
            final boolean isDocker = path.getFileName().toString().equals("Dockerfile");
            final boolean isGradle = path.getFileName().toString().equals("build.gradle");

            // The match is exact and case-sensitive, so for example "build.gradle.kts" or
            // "Pom.xml" are skipped without a scan.
            if (!(isMaven || isDocker || isGradle)) {
                continue;
            }

            final String output = scanWithSnykCLI(path);
            // A scan that did not run or failed gives no result, and nothing is saved for it.
            if (output == null) {
                continue;
            }
            final StaticCodeAnalyisResult thisResult = parseSnykCLIOutput(output);
            result = thisResult;

            if (saveResult) {
                // A fresh container per manifest, so each saved model holds only the integrations
                // of this one scan.
                final AttackerSystemSpecificationContainer container = AttackerFactoryImpl.eINSTANCE
                    .createAttackerSystemSpecificationContainer();
                final List<SystemIntegration> systemIntegrations = container.getVulnerabilities();

                // in this case iterate over the assembly contexts of the system
                if (entity instanceof SystemImpl) {
                    ((SystemImpl) entity).getAssemblyContexts__ComposedStructure()
                        .forEach(x -> systemIntegrations
                            .addAll(annotateResultToEntity(x, thisResult)));
                } else {
                    // annotateResultToEntity throws IllegalArgumentException for entities that are
                    // neither RepositoryComponent nor AssemblyContext, but only once an issue
                    // resolves to a vulnerability; with no resolved issues nothing is thrown.
                    systemIntegrations.addAll(annotateResultToEntity(entity, result));
                }

                // The directory holding the manifest names both output files, so
                // "/repos/shop/pom.xml" yields "shop.txt" and a model file "shop" in
                // outputLocation. A later manifest in another directory also called "shop"
                // overwrites them.
                final String repositoryName = path.getParent().getFileName().toString();
                saveModel(repositoryName, container, this.vulnerabilityDatabase.getCategorySpecification());
                saveSnykOutput(repositoryName, output);
            }
        }
        return result;
    }

    private List<VulnerabilitySystemIntegration> annotateResultToEntity(final Entity entity,
            final StaticCodeAnalyisResult result) {
        final List<VulnerabilitySystemIntegration> sysIntegs = new ArrayList<>();
        // Each issue costs one page fetch plus database lookups, and issues without a resolvable
        // vulnerability are dropped silently.
        for (final IStaticCodeAnalysisIssue issue : result.getIssues()) {
            final Vulnerability vul = getVulnerability(issue.getUrl());
            if (vul == null) {
                continue;
            }
            final VulnerabilitySystemIntegration sysInteg = PcmIntegrationFactoryImpl.eINSTANCE
                .createVulnerabilitySystemIntegration();
            sysInteg.setVulnerability(vul);
            final PCMElement pcmElement = PcmIntegrationFactoryImpl.eINSTANCE.createPCMElement();
            // Both branches fill the same basic-component reference; for an AssemblyContext it is
            // the component it encapsulates.
            if (entity instanceof RepositoryComponent) {
                pcmElement.setBasiccomponent((RepositoryComponent) entity);
            } else if (entity instanceof AssemblyContext) {
                pcmElement.setBasiccomponent(
                        ((AssemblyContext) entity).getEncapsulatedComponent__AssemblyContext());
            } else {
                throw new IllegalArgumentException(
                        "Please use RepositoryComponents or AssemblyContexts as arguments");
            }
            sysInteg.setPcmelement(pcmElement);
            sysIntegs.add(sysInteg);
        }
        return sysIntegs;
    }

    private Vulnerability getVulnerability(final String url) {
        Document doc = null;
        try {
            // An HTTP error status or a network failure surfaces as IOException, so the issue is
            // logged and skipped rather than aborting the whole annotation.
            doc = Jsoup.connect(url).get();
        } catch (final IOException e) {
            LOG.error("Could not get vulnerability definitions from \"" + url + "\"!");
            return null;
        }
        // Only the own text of each link is inspected, so a CVE identifier shown as link text
        // counts, while one appearing only inside an href does not.
        final List<String> identifiers = doc.select("a[href]").stream().map(x -> x.ownText())
            .filter(x -> x.startsWith("CVE-")).collect(Collectors.toList());
        // The "CWE-" prefix is cut off and the rest parsed, so "CWE-400" becomes 400, while text
        // such as "CWE-400 Uncontrolled" fails to parse and is dropped instead of failing the
        // stream.
        final List<Integer> cweIdentifiers = doc.select("a[href]").stream()
            .map(x -> x.ownText()).filter(x -> x.startsWith("CWE-")).map(x -> x.substring(4))
            .map(x -> {
                try {
                    return Integer.parseInt(x);
                } catch (final NumberFormatException e) {
                    return null;
                }
            }).filter(x -> x != null).collect(Collectors.toList());

        // The first identifier the database resolves wins; a database exception only moves on to
        // the next one, and all CWE numbers found on the page are passed with each attempt.
        for (final String identifier : identifiers) {
            try {
                return vulnerabilityDatabase.getCVEVulnerability(identifier, cweIdentifiers);
            } catch (final VulnerabilityDatabaseException e) {
                LOG.warn("Database error for \"" + identifier + "\":\n" + e.getMessage());
            }
        }

        // Reached when the page lists no CVE link or every lookup failed.
        return null;
    }

    private String scanWithSnykCLI(final Path path) {

        // Authentication is attempted lazily before a scan; if it fails, the scan still runs and
        // Snyk itself reports the missing authentication.
        if (!isSnykExeAuthenticated) {
            authenticateSnykExe();
        }

        // A manifest that no longer exists is reported and gives null instead of starting the
        // process.
        if (path.toFile().exists()) {

            // Runs in the manifest's directory and names the manifest explicitly, so Snyk picks
            // this build file. A failed run gives null, so that it is not taken for a run without
            // issues.
            return runSnykCommand(path.getParent().toFile(), "test", "--all-sub-projects",
                    "--file=" + path);
        }
        LOG.error("File does not exist.");
        return null;

    }

    private void authenticateSnykExe() {
        // Logging is off here so the configured token is not written to the log. A non-blank
        // result means a token is already stored, and this branch leaves the flag unset, so the
        // check is repeated before the next scan.
        final String currentSnykToken = runSnykCommand(false, null, "config", "get", "api");
        if (currentSnykToken != null && !currentSnykToken.isBlank()) {
            LOG.info("Snyk executable is already authenticated");
            return;
        }

        if (snykToken != null && !snykToken.isBlank()) {
            // runSnykCommand returns null on IOException, interruption or a failure exit code, so
            // only a successful auth run sets the flag.
            if (runSnykCommand("auth", snykToken) != null) {
                isSnykExeAuthenticated = true;
            }
            return;
        }

        // Reached only when no token is configured in Snyk and none was passed to the constructor.
        LOG.warn(
                "Snyk executable could not be authenticated!\nAuthenticate it manually by running \"snyk auth\" or supply an authentication token!\nIf the authentication token is supplied via an environment variable, ignore this warning.");
    }

    /**
     * Runs in the process's current working directory with logging on.
     */
    private String runSnykCommand(final String... args) {
        return runSnykCommand(null, args);
    }

    private String runSnykCommand(final File path, final String... args) {
        return runSnykCommand(true, path, args);
    }

    /**
     * Builds the command line as the executable path followed by the arguments, runs it and
     * returns its standard output, or null if it could not run or exited with a code above 1.
     */
    private String runSnykCommand(final boolean logging, final File path, final String... args) {
        final List<String> commandParams = new ArrayList<>();
        commandParams.add(snykLocation.toString());
        commandParams.addAll(List.of(args));

        final ProcessBuilder processBuilder = new ProcessBuilder();
        processBuilder.command(commandParams);

        if (path != null) {
            // Without a directory the child inherits the working directory of this JVM.
            processBuilder.directory(path);
        }
        try {

            // Start the process
            final Process process = processBuilder.start();

            // Read the output stream of the process
            final BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            String line;
            final StringBuilder sb = new StringBuilder();
            // Standard output is read to its end before waiting, so the child never blocks on a
            // full pipe; standard error is not captured into the result.
            while ((line = reader.readLine()) != null) {
                if (logging) {
                    LOG.debug(line);
                }
                sb.append(line).append('\n');
            }

            // Wait for process to finish
            final int exitCode = process.waitFor();
            if (logging) {
                LOG.info("\nExited with error code : " + exitCode);
            }

            // Snyk exits with 0 (no issues) or 1 (issues found) after a completed run; higher codes
            // are failures.
            return exitCode > 1 ? null : sb.toString();
        } catch (IOException | InterruptedException e) {
            if (e instanceof InterruptedException) {
                // Restores the interrupt flag that catching InterruptedException cleared, so
                // callers further up can still see it.
                Thread.currentThread().interrupt();
            }
            LOG.error(e);
            return null;
        }
    }

    public StaticCodeAnalyisResult parseSnykCLIOutput(final String output) {
        final ArrayList<IStaticCodeAnalysisIssue> issues = new ArrayList<>();
        // No package manager is read from the output, so every result built here carries null for
        // it.
        final String packetManager = null;
        if (output == null || output.isEmpty()) {
            return new StaticCodeAnalyisResult(issues, packetManager);
        }

        // Snyk marks each issue with U+2717, so element 0 is the header before the first mark and
        // each later element holds one issue. Output without the mark yields one element and no
        // issues.
        String[] issueStrings = output.split("\\u2717");

        if (issueStrings.length <= 1) {
            // Retries after re-decoding the output's default-charset bytes as UTF-8, which only
            // differs when the platform charset is not UTF-8.
            issueStrings = new String(output.getBytes(), StandardCharsets.UTF_8).split("\\u2717");
        }

        final Pattern pattern = Pattern.compile(fullOutputPattern);

        // Starts at 1 to skip the header text before the first mark.
        for (int i = 1; i < issueStrings.length; i++) {
            final Matcher matcher = pattern.matcher(issueStrings[i]);
            // find, not matches, so trailing lines in the segment are ignored; a segment the
            // pattern cannot read is skipped without error.
            if (matcher.find()) {
                final SnykIssue issue = new SnykIssue(matcher.group("url"), matcher.group("name"),
                        matcher.group("package"), matcher.group("severity"));
                issues.add(issue);
            }
        }
        return new StaticCodeAnalyisResult(issues, packetManager);
    }

    static {
        packagePattern = "(?<package>[a-zA-Z0-9\\.:@\\-]*)";
        issueNamePattern = "(?<name>[a-z A-Z\\(\\)\\-]*)";
        severityPattern = "\\[(?<severity>[a-z A-Z]*)\\]";
        urlPattern = "\\["
                + "(?<url>(?:https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|])"
                + "\\]";

        // The literal " in " must sit right after the closing bracket of the url, and the package
        // group stops at the first character outside its class, such as a space.
        fullOutputPattern = issueNamePattern + severityPattern + urlPattern + " in " + packagePattern;
    }

    private void saveModel(final String name, final AttackerSystemSpecificationContainer model,
            final CategorySpecification categories) {

        final Resource.Factory.Registry registry = Resource.Factory.Registry.INSTANCE;
        final Map<String, Object> extensionToFactoryMap = registry.getExtensionToFactoryMap();
        // This writes into the global EMF registry, so the file extension maps to XMI for every
        // resource set in the JVM, not only this one.
        extensionToFactoryMap.put("attacker", new XMIResourceFactoryImpl());

        final ResourceSet resSet = new ResourceSetImpl();
        final Resource resource = resSet.createResource(URI.createURI(
                this.outputLocation.resolve(name + ".attacker").toUri().toString()));
        resource.getContents().add(model);
        final VulnerabilityContainer vulnContainer = AttackerFactoryImpl.eINSTANCE
            .createVulnerabilityContainer();

        for (final SystemIntegration integ : model.getVulnerabilities()) {
            // The cast holds because analyze fills the container only from annotateResultToEntity,
            // which creates VulnerabilitySystemIntegration objects.
            final VulnerabilitySystemIntegration vulnInteg = (VulnerabilitySystemIntegration) integ;
            if (vulnInteg.getVulnerability() != null) {
                vulnContainer.getVulnerability().add(vulnInteg.getVulnerability());
            }
        }

        resource.getContents().add(vulnContainer);
        resource.getContents().add(categories);
        try {
            // A save failure is only logged; analyze still returns the parsed result and goes on
            // to write the raw report.
            resource.save(Collections.emptyMap());
        } catch (final IOException e) {
            LOG.error("An error occurred while saving the result:\n" + e.getMessage());
        }
    }

    private void saveSnykOutput(final String name, final String output) {
        // FileWriter truncates an existing file of the same name and writes with the platform
        // default charset.
        final File snykOutputFile = this.outputLocation.resolve(name + ".txt").toFile();

        try (final Writer writer = new FileWriter(snykOutputFile)) {
            writer.append(output);
        } catch (final IOException e) {
            LOG.error("An error occurred while saving the result:\n" + e.getMessage());
        }
    }

    @Override
    public IStaticCodeAnalysisResult analyze(final String path) {
        // This entry point skips the manifest name check and saves nothing; it returns null when
        // the scan did not run or failed, and a result, possibly empty, otherwise.
        final String output = scanWithSnykCLI(Path.of(path));
        return output == null ? null : parseSnykCLIOutput(output);
    }
}
