/*
 * Stand-in: replaces the Wsdl class of the soap-ws fork the converter was written against (not served).
 * It hands on to the served SoapLegacyFacade and SoapBuilderImpl; bindings and services come from one
 * parsed definition, so callers can match ports to bindings by identity.
 */
package org.reficio.ws.builder.core;

import java.net.URL;
import java.util.Collection;
import java.util.List;

import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.xml.namespace.QName;

import org.reficio.ws.SoapBuilderException;
import org.reficio.ws.SoapContext;
import org.reficio.ws.builder.SoapBuilder;
import org.reficio.ws.builder.SoapBuilderFinder;
import org.reficio.ws.legacy.SoapLegacyFacade;

/**
 * Parses a WSDL URL once into a SoapLegacyFacade that binding and service queries share; binding()
 * returns a fluent finder that collects a binding QName and, on find, builds a SoapBuilderImpl for
 * that binding with the given or default SoapContext.
 */
public final class Wsdl {

    private final SoapLegacyFacade soapFacade;

    private Wsdl(final URL wsdlUrl) throws WSDLException {
        this.soapFacade = new SoapLegacyFacade(wsdlUrl);
    }

    public static Wsdl parse(final URL wsdlUrl) {
        try {
            return new Wsdl(wsdlUrl);
        } catch (WSDLException e) {
            throw new SoapBuilderException(e);
        }
    }

    public List<QName> getBindings() {
        return soapFacade.getBindingNames();
    }

    public Collection<Service> getServices() {
        return soapFacade.getServices();
    }

    public SoapBuilderFinder binding() {
        return new Finder();
    }

    private final class Finder implements SoapBuilderFinder {
        private QName name;

        @Override
        public SoapBuilderFinder name(final String bindingName) {
            return name(QName.valueOf(bindingName));
        }

        @Override
        public SoapBuilderFinder name(final QName bindingName) {
            this.name = bindingName;
            return this;
        }

        @Override
        public SoapBuilderFinder namespaceURI(final String namespaceURI) {
            return name(new QName(namespaceURI, name == null ? "" : name.getLocalPart()));
        }

        @Override
        public SoapBuilderFinder localPart(final String localPart) {
            return name(new QName(name == null ? "" : name.getNamespaceURI(), localPart));
        }

        @Override
        public SoapBuilderFinder prefix(final String prefix) {
            return this;
        }

        @Override
        public SoapBuilder find() {
            return find(SoapContext.DEFAULT);
        }

        @Override
        public SoapBuilder find(final SoapContext context) {
            return new SoapBuilderImpl(soapFacade, soapFacade.getBindingByName(name), context);
        }
    }
}
