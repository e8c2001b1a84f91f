/*
 * Holds service methods; myService hands back the object it receives, with no change.
 */
package org.evratra.pcm.confidentiality.context.editor.sirius.design;

import org.eclipse.emf.ecore.EObject;

public class Services {

	public EObject myService(EObject self, String arg) {
		return self;
	};

    public void createContextContainer() {

    };

}
