package org.evratra.examples;

import org.eclipse.emf.ecore.EObject;
import org.evratra.pcm.confidentiality.context.editor.sirius.design.Services;
import org.evratra.pcm.repository.BasicComponent;
import org.evratra.pcm.repository.RepositoryFactory;

/**
 * Plays the part of the diagram editor that calls Services: hands it a model object and tells
 * whether the same object came back.
 */
public class DesignExample {

    public static void main(final String[] args) {
        final BasicComponent component = RepositoryFactory.eINSTANCE.createBasicComponent();
        component.setEntityName("Shop");
        final EObject returned = new Services().myService(component, "any argument");
        System.out.println("myService(" + component.getEntityName() + ") returned "
                + (returned == component ? "the same object" : "another object: " + returned));
    }
}
