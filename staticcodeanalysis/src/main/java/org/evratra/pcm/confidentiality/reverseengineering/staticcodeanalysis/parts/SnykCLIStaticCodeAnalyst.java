/*
 * Runs the Snyk command-line tool on build and container files, turns its text output into issue
 * objects and, if asked, stores a vulnerability integration model for each analysed file under its
 * entity's id. The map-based analyze walks every path of every entity and picks the pom.xml and
 * Dockerfile paths. It runs the CLI on each through runCLICommand, parses the text with
 * parseSnykCLIOutput and hands the parsed result to annotateResultToEntity. That method looks up
 * the issues in a SnykVulnerabilityDatabase, links the found vulnerability and the entity in a new
 * integration object, and writes it with saveModel. The CLI binary is chosen per operating system
 * from the directory given to the constructor.
 */
package org.evratra.pcm.confidentiality.reverseengineering.staticcodeanalysis.parts;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.SystemUtils;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.evratra.pcm.confidentiality.attackerSpecification.attackSpecification.Vulnerability;
import org.evratra.pcm.confidentiality.attackerSpecification.pcmIntegration.VulnerabilitySystemIntegration;
import org.evratra.pcm.confidentiality.attackerSpecification.pcmIntegration.impl.PCMElementImpl;
import org.evratra.pcm.confidentiality.attackerSpecification.pcmIntegration.impl.PcmIntegrationFactoryImpl;
import org.evratra.pcm.confidentiality.attackerSpecification.pcmIntegration.impl.VulnerabilitySystemIntegrationImpl;
import org.evratra.pcm.confidentiality.reverseengineering.staticcodeanalysis.iface.IStaticCodeAnalysisIssue;
import org.evratra.pcm.confidentiality.reverseengineering.staticcodeanalysis.iface.IStaticCodeAnalysisResult;
import org.evratra.pcm.confidentiality.reverseengineering.staticcodeanalysis.iface.IStaticCodeAnalyst;
import org.evratra.pcm.core.composition.AssemblyContext;
import org.evratra.pcm.core.entity.Entity;
import org.evratra.pcm.repository.RepositoryComponent;

public class SnykCLIStaticCodeAnalyst implements IStaticCodeAnalyst {

    /**
     * Sample output of the Snyk CLI.
     */
    private String fakeoutput ="Testing /home/jdoe/git/sms/...\n" + 
            "\n" + 
            "Tested 44 dependencies for known issues, found 18 issues, 18 vulnerable paths.\n" + 
            "\n" + 
            "\n" + 
            "Issues with no direct upgrade or patch:\n" + 
            "  ✗ XML External Entity (XXE) Injection [High Severity][https://snyk.io/vuln/SNYK-JAVA-COMFASTERXMLJACKSONCORE-1048302] in com.fasterxml.jackson.core:jackson-databind@2.10.0\n" + 
            "    introduced by org.springframework.boot:smsApplication@2.2.0.RELEASE > org.springframework.boot:spring-boot-starter-actuator@2.2.0.RELEASE > org.springframework.boot:spring-boot-actuator-autoconfigure@2.2.0.RELEASE > com.fasterxml.jackson.core:jackson-databind@2.10.0\n" + 
            "  This issue was fixed in versions: 2.6.7.4, 2.9.10.7, 2.10.5.1\n" + 
            "  ✗ Information Exposure [Low Severity][https://snyk.io/vuln/SNYK-JAVA-ORGAPACHECOMMONS-559327] in org.apache.commons:commons-dbcp2@2.7.0\n" + 
            "    introduced by org.springframework.boot:smsApplication@2.2.0.RELEASE > org.apache.commons:commons-dbcp2@2.7.0\n" + 
            "  No upgrade or patch available\n" + 
            "  ✗ HTTP Request Smuggling [Medium Severity][https://snyk.io/vuln/SNYK-JAVA-ORGAPACHETOMCATEMBED-1017119] in org.apache.tomcat.embed:tomcat-embed-core@9.0.27\n" + 
            "    introduced by org.springframework.boot:smsApplication@2.2.0.RELEASE > org.springframework.boot:spring-boot-starter-web@2.2.0.RELEASE > org.springframework.boot:spring-boot-starter-tomcat@2.2.0.RELEASE > org.apache.tomcat.embed:tomcat-embed-core@9.0.27\n" + 
            "  This issue was fixed in versions: 10.0.0-M8, 9.0.38, 8.5.5\n" + 
            "  ✗ Information Exposure [Medium Severity][https://snyk.io/vuln/SNYK-JAVA-ORGAPACHETOMCATEMBED-1048292] in org.apache.tomcat.embed:tomcat-embed-core@9.0.27\n" + 
            "    introduced by org.springframework.boot:smsApplication@2.2.0.RELEASE > org.springframework.boot:spring-boot-starter-web@2.2.0.RELEASE > org.springframework.boot:spring-boot-starter-tomcat@2.2.0.RELEASE > org.apache.tomcat.embed:tomcat-embed-core@9.0.27\n" + 
            "  This issue was fixed in versions: 8.5.60, 9.0.40, 10.0.0-M10\n" + 
            "  ✗ Information Disclosure [Medium Severity][https://snyk.io/vuln/SNYK-JAVA-ORGAPACHETOMCATEMBED-1061939] in org.apache.tomcat.embed:tomcat-embed-core@9.0.27\n" + 
            "    introduced by org.springframework.boot:smsApplication@2.2.0.RELEASE > org.springframework.boot:spring-boot-starter-web@2.2.0.RELEASE > org.springframework.boot:spring-boot-starter-tomcat@2.2.0.RELEASE > org.apache.tomcat.embed:tomcat-embed-core@9.0.27\n" + 
            "  This issue was fixed in versions: 10.0.0-M10, 9.0.40, 8.5.60, 7.0.107\n" + 
            "  ✗ Remote Code Execution (RCE) [High Severity][https://snyk.io/vuln/SNYK-JAVA-ORGAPACHETOMCATEMBED-1080637] in org.apache.tomcat.embed:tomcat-embed-core@9.0.27\n" + 
            "    introduced by org.springframework.boot:smsApplication@2.2.0.RELEASE > org.springframework.boot:spring-boot-starter-web@2.2.0.RELEASE > org.springframework.boot:spring-boot-starter-tomcat@2.2.0.RELEASE > org.apache.tomcat.embed:tomcat-embed-core@9.0.27\n" + 
            "  This issue was fixed in versions: 10.0.2, 9.0.43, 8.5.63, 7.0.108\n" + 
            "  ✗ HTTP Request Smuggling [Medium Severity][https://snyk.io/vuln/SNYK-JAVA-ORGAPACHETOMCATEMBED-1080638] in org.apache.tomcat.embed:tomcat-embed-core@9.0.27\n" + 
            "    introduced by org.springframework.boot:smsApplication@2.2.0.RELEASE > org.springframework.boot:spring-boot-starter-web@2.2.0.RELEASE > org.springframework.boot:spring-boot-starter-tomcat@2.2.0.RELEASE > org.apache.tomcat.embed:tomcat-embed-core@9.0.27\n" + 
            "  This issue was fixed in versions: 10.0.2, 9.0.43, 8.5.63\n" + 
            "  ✗ Session Fixation [Low Severity][https://snyk.io/vuln/SNYK-JAVA-ORGAPACHETOMCATEMBED-538488] in org.apache.tomcat.embed:tomcat-embed-core@9.0.27\n" + 
            "    introduced by org.springframework.boot:smsApplication@2.2.0.RELEASE > org.springframework.boot:spring-boot-starter-web@2.2.0.RELEASE > org.springframework.boot:spring-boot-starter-tomcat@2.2.0.RELEASE > org.apache.tomcat.embed:tomcat-embed-core@9.0.27\n" + 
            "  This issue was fixed in versions: 9.0.30, 8.5.50, 7.0.99\n" + 
            "  ✗ Privilege Escalation [High Severity][https://snyk.io/vuln/SNYK-JAVA-ORGAPACHETOMCATEMBED-538490] in org.apache.tomcat.embed:tomcat-embed-core@9.0.27\n" + 
            "    introduced by org.springframework.boot:smsApplication@2.2.0.RELEASE > org.springframework.boot:spring-boot-starter-web@2.2.0.RELEASE > org.springframework.boot:spring-boot-starter-tomcat@2.2.0.RELEASE > org.apache.tomcat.embed:tomcat-embed-core@9.0.27\n" + 
            "  This issue was fixed in versions: 9.0.29\n" + 
            "  ✗ Remote Code Execution (RCE) [High Severity][https://snyk.io/vuln/SNYK-JAVA-ORGAPACHETOMCATEMBED-570072] in org.apache.tomcat.embed:tomcat-embed-core@9.0.27\n" + 
            "    introduced by org.springframework.boot:smsApplication@2.2.0.RELEASE > org.springframework.boot:spring-boot-starter-web@2.2.0.RELEASE > org.springframework.boot:spring-boot-starter-tomcat@2.2.0.RELEASE > org.apache.tomcat.embed:tomcat-embed-core@9.0.27\n" + 
            "  This issue was fixed in versions: 10.0.0-M5, 9.0.35, 8.5.55, 7.0.104\n" + 
            "  ✗ Denial of Service (DoS) [Medium Severity][https://snyk.io/vuln/SNYK-JAVA-ORGAPACHETOMCATEMBED-584427] in org.apache.tomcat.embed:tomcat-embed-core@9.0.27\n" + 
            "    introduced by org.springframework.boot:smsApplication@2.2.0.RELEASE > org.springframework.boot:spring-boot-starter-web@2.2.0.RELEASE > org.springframework.boot:spring-boot-starter-tomcat@2.2.0.RELEASE > org.apache.tomcat.embed:tomcat-embed-core@9.0.27\n" + 
            "  This issue was fixed in versions: 10.0.0-M7, 9.0.37, 8.5.57\n" + 
            "  ✗ Cross-site Scripting (XSS) [Medium Severity][https://snyk.io/vuln/SNYK-JAVA-ORGHIBERNATEVALIDATOR-541187] in org.hibernate.validator:hibernate-validator@6.0.17.Final\n" + 
            "    introduced by org.springframework.boot:smsApplication@2.2.0.RELEASE > org.springframework.boot:spring-boot-starter-web@2.2.0.RELEASE > org.springframework.boot:spring-boot-starter-validation@2.2.0.RELEASE > org.hibernate.validator:hibernate-validator@6.0.17.Final\n" + 
            "  This issue was fixed in versions: 6.0.18.Final, 6.1.0.Final\n" + 
            "  ✗ Improper Input Validation [Medium Severity][https://snyk.io/vuln/SNYK-JAVA-ORGHIBERNATEVALIDATOR-568163] in org.hibernate.validator:hibernate-validator@6.0.17.Final\n" + 
            "    introduced by org.springframework.boot:smsApplication@2.2.0.RELEASE > org.springframework.boot:spring-boot-starter-web@2.2.0.RELEASE > org.springframework.boot:spring-boot-starter-validation@2.2.0.RELEASE > org.hibernate.validator:hibernate-validator@6.0.17.Final\n" + 
            "  This issue was fixed in versions: 6.0.19.Final, 6.1.3.Final\n" + 
            "  ✗ Improper Input Validation [High Severity][https://snyk.io/vuln/SNYK-JAVA-ORGSPRINGFRAMEWORK-1009832] in org.springframework:spring-web@5.2.0.RELEASE\n" + 
            "    introduced by org.springframework.boot:smsApplication@2.2.0.RELEASE > org.springframework.boot:spring-boot-starter-web@2.2.0.RELEASE > org.springframework:spring-web@5.2.0.RELEASE\n" + 
            "  This issue was fixed in versions: 4.3.29.RELEASE, 5.0.19.RELEASE, 5.1.18.RELEASE, 5.2.9.RELEASE\n" + 
            "  ✗ Privilege Escalation [Medium Severity][https://snyk.io/vuln/SNYK-JAVA-ORGSPRINGFRAMEWORK-1296829] in org.springframework:spring-web@5.2.0.RELEASE\n" + 
            "    introduced by org.springframework.boot:smsApplication@2.2.0.RELEASE > org.springframework.boot:spring-boot-starter-web@2.2.0.RELEASE > org.springframework:spring-web@5.2.0.RELEASE\n" + 
            "  This issue was fixed in versions: 5.3.7, 5.2.15.RELEASE\n" + 
            "  ✗ Reflected File Download (RFD) [High Severity][https://snyk.io/vuln/SNYK-JAVA-ORGSPRINGFRAMEWORK-559346] in org.springframework:spring-web@5.2.0.RELEASE\n" + 
            "    introduced by org.springframework.boot:smsApplication@2.2.0.RELEASE > org.springframework.boot:spring-boot-starter-web@2.2.0.RELEASE > org.springframework:spring-web@5.2.0.RELEASE\n" + 
            "  This issue was fixed in versions: 5.2.3, 5.1.13, 5.0.16\n" + 
            "  ✗ Cross-Site Request Forgery (CSRF) [Medium Severity][https://snyk.io/vuln/SNYK-JAVA-ORGSPRINGFRAMEWORK-542933] in org.springframework:spring-webmvc@5.2.0.RELEASE\n" + 
            "    introduced by org.springframework.boot:smsApplication@2.2.0.RELEASE > org.springframework.boot:spring-boot-starter-web@2.2.0.RELEASE > org.springframework:spring-webmvc@5.2.0.RELEASE\n" + 
            "  This issue was fixed in versions: 5.2.3\n" + 
            "  ✗ Denial of Service (DoS) [Medium Severity][https://snyk.io/vuln/SNYK-JAVA-ORGYAML-537645] in org.yaml:snakeyaml@1.25\n" + 
            "    introduced by org.springframework.boot:smsApplication@2.2.0.RELEASE > org.springframework.boot:spring-boot-starter-actuator@2.2.0.RELEASE > org.springframework.boot:spring-boot-starter@2.2.0.RELEASE > org.yaml:snakeyaml@1.25\n" + 
            "  This issue was fixed in versions: 1.26";

    /**
     * The directory is expected to hold binaries named snyk-win.exe, snyk-macos and snyk-linux; it
     * is not checked here, and each run resolves one of these names against it.
     */
    public SnykCLIStaticCodeAnalyst(Path snykLocation) {
        this.snykLocation = snykLocation;
    }
    
    /**
     * Set once by the constructor and only read afterwards, when each CLI run resolves its binary
     * name against it.
     */
    private Path snykLocation;
    
    /**
     * Same as the two-argument form with saving on, so every parsed result is also written as a
     * model file.
     */
    public IStaticCodeAnalysisResult analyze(Map<Entity,Set<Path>> entityPaths) {
        return analyze(entityPaths, true);
    }
    
    /**
     * Path.endsWith compares whole name elements, not string suffixes, so only a path whose last
     * element is exactly pom.xml or Dockerfile is run. The returned result is the one from the last
     * matching path only. It is null when no path matched or no run succeeded.
     */
    public IStaticCodeAnalysisResult analyze(Map<Entity,Set<Path>> entityPaths, boolean saveResult) {
        // Results of earlier files are not merged into this one; with saving on, they survive only
        // as model files.
        StaticCodeAnalyisResult result = null;
        // The map's iteration order decides which matched file ends up as the returned result.
        for (Entity entity : entityPaths.keySet()) {
            Set<Path> paths = entityPaths.get(entity);
            for (Path path : paths) {
                // For example a/b/pom.xml matches, but a/b/my-pom.xml and a/b/pom.xml.bak do not.
                if(path.endsWith("pom.xml") || path.endsWith("Dockerfile")) {
                    String output = runCLICommand(path);
                    // A run that failed gives no result, and nothing is saved for it.
                    if(output == null) {
                        continue;
                    }
                    result = parseSnykCLIOutput(output);
                    // A second matching file of the same entity is saved under the same id, so its
                    // model replaces the first one's.
                    if(saveResult) {
                        annotateResultToEntity(entity, result);
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * Turns one parsed result into a vulnerability integration for the entity and saves it. For
     * each issue it asks the database for a CWE entry when the identifiers hold a CWE key, and
     * otherwise for a CVE entry when they hold a CVE key, passing the issue URL as a URI. Each
     * lookup overwrites the previous value, so the model carries the answer for the last issue
     * that named CWE or CVE.
     */
    private void annotateResultToEntity(Entity entity, StaticCodeAnalyisResult result) {
        SnykVulnerabilityDatabase database = new SnykVulnerabilityDatabase(new SnykDatabaseParser());

        Object vulnerability = null;

        // The catch sits outside the loop, so a URL that is not a valid URI ends the lookups for
        // all later issues, while the value found so far is still used.
        try {
            for(IStaticCodeAnalysisIssue issue : result.getIssues()) {
                if(issue.getIdentifiers().containsKey("CWE")) {
                    vulnerability = database.getCWEVulnerability(new URI(issue.getUrl()));
                }
                else {
                    if(issue.getIdentifiers().containsKey("CVE")) {
                        vulnerability = database.getCVEVulnerability(new URI(issue.getUrl()));
                    }
                }
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        VulnerabilitySystemIntegrationImpl vis = (VulnerabilitySystemIntegrationImpl) PcmIntegrationFactoryImpl.eINSTANCE.createVulnerabilitySystemIntegration();

        // When nothing was found, the integration is saved without a vulnerability.
        if(vulnerability != null) {
            vis.setVulnerability((Vulnerability) vulnerability);
        }

        PCMElementImpl pcmElement = (PCMElementImpl) PcmIntegrationFactoryImpl.eINSTANCE.createPCMElement();

        // Only repository components and assembly contexts can be linked. The check comes after
        // the lookups, so an unsupported entity still costs the database queries, and the
        // exception then leaves analyze and stops the remaining paths.
        if(entity instanceof RepositoryComponent) {
            pcmElement.setBasiccomponent((RepositoryComponent) entity);
        }
        else if(entity instanceof AssemblyContext) {
            pcmElement.setAssemblycontext((AssemblyContext) entity);
        }
        else {
            throw new IllegalArgumentException("Please use RpositoryComponents or AssemblyContexts as arguments");
        }

        vis.setPcmelement(pcmElement);

        // Each entity's model is saved under the entity's id (see saveModel).
        saveModel(vis, entity.getId());
    }
    
    /**
     * Returns the CLI's standard output as one string, or null if the file is missing, the
     * process fails to start or is interrupted, or the CLI exits with a failure code.
     */
    private String runCLICommand(Path path) {
        
        // Only existence is checked, so a directory also passes and the CLI is run on it.
        if(path.toFile().exists()) {
            ProcessBuilder processBuilder = new ProcessBuilder();

            // Linux naming is used for every system that is neither Windows nor macOS. The binary,
            // test and the file path are passed as separate arguments, so no shell quoting is
            // involved.
            if(SystemUtils.IS_OS_WINDOWS) {
                processBuilder.command(snykLocation.resolve("snyk-win.exe").toString(), "test", path.toString());
            }
            else if(SystemUtils.IS_OS_MAC_OSX) {
                processBuilder.command(snykLocation.resolve("snyk-macos").toString(), "test", path.toString());
            }
            else {
                processBuilder.command(snykLocation.resolve("snyk-linux").toString(), "test", path.toString());
            }

            try {

                // Only standard output is collected; error text is not part of the returned
                // string.
                Process process = processBuilder.start();

                BufferedReader reader = 
                        new BufferedReader(new InputStreamReader(process.getInputStream()));

                StringBuilder sb = new StringBuilder();
                String line;

                // Lines are echoed to the console and appended without line separators, so the
                // returned text is one line and parseSnykCLIOutput has to split it on the issue
                // marker rather than on line breaks.
                while ((line = reader.readLine()) != null) {
                    System.out.println(line);
                    sb.append(line);
                }

                // Exit codes 0 (no issues) and 1 (issues found) end a completed run; higher codes
                // are failures.
                int exitCode = process.waitFor();
                System.out.println("\nExited with error code : " + exitCode);
                // For example, exit code 2 gives null even when output was read, while exit code 1
                // returns the full text.
                return exitCode > 1 ? null : sb.toString();

            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                // The interrupt flag is restored so callers further up can still see it, and the
                // method then falls through to return null.
                Thread.currentThread().interrupt();
                e.printStackTrace();
            }
            
            return null;
        }
        else {
            System.out.println("File does not exist.");
            return null;
        }
    }
    
    /**
     * Letters, digits, dots, colons, at signs and hyphens, so a group:artifact@version coordinate
     * is taken whole and the match stops at the first space, which keeps the following
     * introduced-by text out.
     */
    private static String packagePattern = "(?<package>[a-zA-Z0-9\\.:@\\-]*)";

    /**
     * Letters, spaces, parentheses and hyphens only, so a title with digits or other characters
     * cannot match from its start. The group keeps its surrounding spaces, for example " Denial of
     * Service (DoS) " with a space at each end.
     */
    private static String issueNamePattern = "(?<name>[a-z A-Z\\(\\)\\-]*)";

    /**
     * The bracketed severity text, for example Medium Severity, without the brackets.
     */
    private static String severityPattern = "\\[(?<severity>[a-z A-Z]*)\\]";

    /**
     * A bracketed URL with an http, https, ftp or file scheme whose last character is not
     * punctuation such as a dot, comma or question mark; the brackets are not part of the group.
     */
    private static String urlPattern = "\\[(?<url>(?:https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|])\\]";

    private static String fullOutputPattern = issueNamePattern + severityPattern + urlPattern + " in " + packagePattern;
    
    /**
     * Splits the output on the cross-mark issue marker and matches each chunk after the first
     * against the combined pattern, creating one SnykIssue per matching chunk; chunks that do not
     * match are dropped without notice. Null or empty output gives a result with no issues, and
     * the package manager passed to the result is null in every case.
     */
    public StaticCodeAnalyisResult parseSnykCLIOutput(String output) {
        
        ArrayList<IStaticCodeAnalysisIssue> issues = new ArrayList<IStaticCodeAnalysisIssue>();
        String issueMarker = "✗";
        String packetManager = null; 

        if(output != null && !output.isEmpty()) {
        	
        	// Chunk 0 is the header text before the first marker, which is why the loop starts at
        	// 1; output without any marker yields only that chunk and so no issues.
        	String[] issueStrings = output.split(issueMarker);
        	Pattern pattern = Pattern.compile(fullOutputPattern);
        	
        	for(int i = 1; i < issueStrings.length; i++) {

        		Matcher matcher = pattern.matcher(issueStrings[i]);			
        		// find is used rather than matches, so the pattern may start anywhere in the chunk
        		// and the trailing introduced-by and fixed-in text is ignored.
        		if (matcher.find()) {					
        			// The constructor takes url, title, package and severity in that order, which
        			// differs from the order of the groups in the pattern.
        			SnykIssue issue = new SnykIssue(matcher.group("url"), matcher.group("name"), matcher.group("package"), matcher.group("severity"));
        			issues.add(issue);   
        		}
        	}
        	return new StaticCodeAnalyisResult(issues, packetManager);
        }
        else {
        	return new StaticCodeAnalyisResult(issues, packetManager);
        }
    }
    
    /**
     * Writes the model as a single-root resource at a relative URI named after the given name. Any
     * earlier file at that location is replaced.
     */
    private void saveModel(VulnerabilitySystemIntegration vul, String name) {
        //Save generated model
        Resource.Factory.Registry reg = Resource.Factory.Registry.INSTANCE;
        // The factory is put into the process-wide registry on every call; without a factory for
        // this extension the resource set could not create the resource below.
        Map<String, Object> m = reg.getExtensionToFactoryMap();
        m.put("vulnerabilitySystemIntegration", new XMIResourceFactoryImpl());

        // Obtain a new resource set
        ResourceSet resSet = new ResourceSetImpl();

        // create a resource
        Resource resource = resSet.createResource(org.eclipse.emf.common.util.URI.createURI("vulSysInteg/" + name + ".vulnerabilitySystemIntegration"));
        // Add the  Model object and all of its contents to the resource.
        resource.getContents().add(vul);

        // save the contents of the resource to the file system.
        try {
            // An empty options map keeps EMF's default save options; a failed write is only
            // logged, so callers are not told.
            resource.save(Collections.emptyMap());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the CLI on the file at the given path. Returns null when the run fails.
     */
    @Override
    public IStaticCodeAnalysisResult analyze(String path) {
        // Unlike the map-based analyze, this runs the CLI on any existing file, not only pom.xml
        // or Dockerfile, and never saves a model.
        String output = runCLICommand(Path.of(path));
        return output == null ? null : parseSnykCLIOutput(output);
    }

}
