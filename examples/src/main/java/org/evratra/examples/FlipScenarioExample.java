/*
 * Shows FlipScenario as a lambda that changes a usage scenario's name in place, printing the name
 * before and after one flip call.
 */
package org.evratra.examples;

import org.evratra.pcm.confidentiality.context.scenarioanalysis.output.creation.FlipScenario;
import org.evratra.pcm.usagemodel.UsageScenario;
import org.evratra.pcm.usagemodel.UsagemodelFactory;

/**
 * Implements FlipScenario, as its callers do, by reversing the scenario's name in place.
 */
public class FlipScenarioExample {

    public static void main(final String[] args) {
        // Reverses the characters, so "Checkout" becomes "tuokcehC"; a null name would throw from
        // the StringBuilder constructor.
        final FlipScenario reverseName = scenario -> scenario
            .setEntityName(new StringBuilder(scenario.getEntityName()).reverse().toString());
        final UsageScenario scenario = UsagemodelFactory.eINSTANCE.createUsageScenario();
        scenario.setEntityName("Checkout");
        System.out.println("before: " + scenario.getEntityName());
        reverseName.flip(scenario);
        System.out.println("after:  " + scenario.getEntityName());
    }
}
