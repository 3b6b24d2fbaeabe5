/*
 * Stand-in: the WsdlUtilExt helper of the soap-ws fork the converter was written against (not served).
 * It hands on to the served package-private WsdlUtils and SoapMessageBuilder.
 */
package org.reficio.ws.legacy;

import javax.wsdl.Binding;
import javax.wsdl.Port;

import org.reficio.ws.SoapBuilderException;

public final class WsdlUtilExt {

    private WsdlUtilExt() {
    }

    public static boolean isSoap12(final Binding binding) {
        return isValidSoapBinding(binding) && SoapMessageBuilder.getSoapVersion(binding) == SoapVersion.Soap12;
    }

    /** True for SOAP 1.1 and 1.2 bindings, false for any other binding. */
    public static boolean isValidSoapBinding(final Binding binding) {
        try {
            return SoapMessageBuilder.getSoapVersion(binding) != null;
        } catch (SoapBuilderException e) {
            return false;
        }
    }

    public static String getSoapEndpoint(final Port port) {
        return WsdlUtils.getSoapEndpoint(port);
    }
}
