package org.evratra.textual.tpcm;

/**
 * Sets up the TPCM language without an Eclipse platform: registers its package and the tpcm file
 * extension with EMF.
 */
public class TPCMStandaloneSetup extends TPCMStandaloneSetupGenerated {

    public static void doSetup() {
        new TPCMStandaloneSetup().createInjectorAndDoEMFRegistration();
    }
}
