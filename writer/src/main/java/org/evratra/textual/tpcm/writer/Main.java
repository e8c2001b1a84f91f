/*
 * Loads the model named by the first argument through EMF, reading .xml files as XMI, serializes
 * its root with the TPCM Xtext serializer, reflows the text with StringFormatter and writes it to
 * the file named by the second argument.
 */
package org.evratra.textual.tpcm.writer;

import com.google.inject.Injector;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.Resource.Factory.Registry;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.eclipse.xtext.serializer.ISerializer;
import org.evratra.textual.tpcm.TPCMStandaloneSetup;

public class Main {
	

    public static void main(String[] args) {
    	// The injector must be created first, since it also registers the TPCM language with EMF
    	// and supplies the serializer used below.
    	Injector injector = new TPCMStandaloneSetup().createInjectorAndDoEMFRegistration();

    	Registry.INSTANCE.getExtensionToFactoryMap().put("xml", new XMIResourceFactoryImpl());
    	
        ResourceSet resSet = new ResourceSetImpl();   
        Resource input = resSet.getResource(URI.createURI(args[0]), true);
        try {
        	input.load(Registry.INSTANCE.getExtensionToFactoryMap());
        }
        catch (IOException e) {
        	e.printStackTrace();
        }
        
        Resource output = resSet.createResource(URI.createURI(args[1]));
        
        
		System.out.println(input.getContents().get(0).toString());
        // Adding the root to the output resource moves it out of the input resource, so from here
        // on it is reached through output, not input.
        output.getContents().add(input.getContents().get(0));
        
        ISerializer serializer = injector.getInstance(ISerializer.class);
        
        String result = serializer.serialize(output.getContents().get(0));
        System.out.println(result);
        
		System.out.println(StringFormatter.formatString(result));
        
        
        
        
        // The file is written directly rather than through output.save, so whatever was at that
        // path is replaced by the formatted text.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(args[1]))) {
            writer.write(StringFormatter.formatString(result));
            System.out.println("Successfully written to the file.");
        } catch (IOException e) {
            System.err.println("An error occurred while writing to the file: " + e.getMessage());
        }
        
        
        
    }
}
