package org.evratra.textual.tpcm;

import org.eclipse.xtext.naming.IQualifiedNameConverter;

/**
 * The TPCM language's own bindings: qualified names are written with "::", as in
 * PrimitiveTypes::Double.
 */
public class TPCMRuntimeModule extends AbstractTPCMRuntimeModule {

    public Class<? extends IQualifiedNameConverter> bindIQualifiedNameConverter() {
        return QualifiedNameConverter.class;
    }

    public static class QualifiedNameConverter extends IQualifiedNameConverter.DefaultImpl {

        @Override
        public String getDelimiter() {
            return "::";
        }
    }
}
