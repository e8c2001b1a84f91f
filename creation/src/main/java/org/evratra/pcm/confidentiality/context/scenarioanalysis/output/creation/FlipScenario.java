/*
 * Declares a single operation applied to a usage scenario, returning no result.
 */
package org.evratra.pcm.confidentiality.context.scenarioanalysis.output.creation;

import org.evratra.pcm.usagemodel.UsageScenario;

public interface FlipScenario {

    public void flip(UsageScenario scenario);
}
