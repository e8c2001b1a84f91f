/*
 * Checks that Services.myService returns the very component it was passed, comparing references
 * with assertSame.
 */
package org.evratra.pcm.confidentiality.context.editor.sirius.design;

import static org.junit.jupiter.api.Assertions.assertSame;

import org.evratra.pcm.repository.BasicComponent;
import org.evratra.pcm.repository.RepositoryFactory;
import org.junit.jupiter.api.Test;

class ServicesTest {

    @Test
    void myServiceGivesBackTheObjectItWasHanded() {
        final BasicComponent component = RepositoryFactory.eINSTANCE.createBasicComponent();
        // assertSame compares identity, so an equal but distinct object would fail.
        assertSame(component, new Services().myService(component, "arg"));
    }
}
