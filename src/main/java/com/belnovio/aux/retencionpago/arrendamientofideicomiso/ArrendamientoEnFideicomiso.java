/*
 * Holds one trust-lease retention complement as a mutable bean whose seven text fields map
 * one-to-one to XML attributes. writeXml appends a new child element to a given parent and fills
 * its attributes, while parse (also reached through readXml) copies attributes from an element
 * into this same instance. Checks on required versus optional values are left to the inherited
 * attribute helpers.
 */
package com.belnovio.aux.retencionpago.arrendamientofideicomiso;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;
import org.jsoup.nodes.Element;

/**
 * Arrendamiento en fideicomiso complement of a retenciones document, with its version, name,
 * namespace and schema location. Every amount is kept as text.
 */
public class ArrendamientoEnFideicomiso extends XmlNode {
    /**
     * writeXml always emits this constant as Version, and parse never reads it back, so an element
     * parsed with any other Version is written out again as "1.0".
     */
    public static final String VERSION = "1.0";
    public static final String NAME = "arrendamientoenfideicomiso";
    public static final String NAMESPACE = "http://www.sat.gob.mx/esquemas/retencionpago/1/arrendamientoenfideicomiso";
    public static final String SCHEMA_LOCATION =
            "http://www.sat.gob.mx/esquemas/retencionpago/1/arrendamientoenfideicomiso/arrendamientoenfideicomiso.xsd";

    /**
     * These first three fields go through the required-attribute helpers when read and written;
     * the four below go through the optional helpers.
     */
    String pagProvEfecPorFiduc; // required
    String rendimFideicom; // required
    String deduccCorresp; // required
    String montTotRet; // optional
    String montResFiscDistFibras; // optional
    String montOtrosConceptDistr; // optional
    String descrMontOtrosConceptDistr; // optional

    public String getPagProvEfecPorFiduc() { return pagProvEfecPorFiduc; }
    public void setPagProvEfecPorFiduc(String pagProvEfecPorFiduc) { this.pagProvEfecPorFiduc = pagProvEfecPorFiduc; }
    public String getRendimFideicom() { return rendimFideicom; }
    public void setRendimFideicom(String rendimFideicom) { this.rendimFideicom = rendimFideicom; }
    public String getDeduccCorresp() { return deduccCorresp; }
    public void setDeduccCorresp(String deduccCorresp) { this.deduccCorresp = deduccCorresp; }
    public String getMontTotRet() { return montTotRet; }
    public void setMontTotRet(String montTotRet) { this.montTotRet = montTotRet; }
    public String getMontResFiscDistFibras() { return montResFiscDistFibras; }
    public void setMontResFiscDistFibras(String montResFiscDistFibras) { this.montResFiscDistFibras = montResFiscDistFibras; }
    public String getMontOtrosConceptDistr() { return montOtrosConceptDistr; }
    public void setMontOtrosConceptDistr(String montOtrosConceptDistr) { this.montOtrosConceptDistr = montOtrosConceptDistr; }
    public String getDescrMontOtrosConceptDistr() { return descrMontOtrosConceptDistr; }
    public void setDescrMontOtrosConceptDistr(String descrMontOtrosConceptDistr) { this.descrMontOtrosConceptDistr = descrMontOtrosConceptDistr; }

    @Override
    public void writeXml(Element parent) {
        // Rejecting a null parent here gives a named error, instead of the NullPointerException
        // that appendElement would throw.
        if (parent == null) throw new RuntimeException("Elemento parent es nulo para ArrendamientoEnFideicomiso");
        // jsoup keeps the prefix as part of the tag name and adds no xmlns declaration for it.
        Element e = parent.appendElement("arrendamientoenfideicomiso:Arrendamientoenfideicomiso");
        // Attributes appear in the output in this call order, with Version first and then the
        // required and optional amounts.
        writeRequiredAttr(e, "Version", VERSION);
        writeRequiredAttr(e, "PagProvEfecPorFiduc", getPagProvEfecPorFiduc());
        writeRequiredAttr(e, "RendimFideicom", getRendimFideicom());
        writeRequiredAttr(e, "DeduccCorresp", getDeduccCorresp());
        writeOptionalAttr(e, "MontTotRet", getMontTotRet());
        writeOptionalAttr(e, "MontResFiscDistFibras", getMontResFiscDistFibras());
        writeOptionalAttr(e, "MontOtrosConceptDistr", getMontOtrosConceptDistr());
        writeOptionalAttr(e, "DescrMontOtrosConceptDistr", getDescrMontOtrosConceptDistr());
    }

    /**
     * Each of the seven fields is overwritten in place, so values from an earlier parse do not
     * carry over, and the same instance is returned.
     */
    public ArrendamientoEnFideicomiso parse(Element element) {
        setPagProvEfecPorFiduc(readRequiredAttr(element, "PagProvEfecPorFiduc"));
        setRendimFideicom(readRequiredAttr(element, "RendimFideicom"));
        setDeduccCorresp(readRequiredAttr(element, "DeduccCorresp"));
        setMontTotRet(readOptionalAttr(element, "MontTotRet"));
        setMontResFiscDistFibras(readOptionalAttr(element, "MontResFiscDistFibras"));
        setMontOtrosConceptDistr(readOptionalAttr(element, "MontOtrosConceptDistr"));
        setDescrMontOtrosConceptDistr(readOptionalAttr(element, "DescrMontOtrosConceptDistr"));
        return this;
    }

    @Override
    public XmlReadable readXml(Element element) {
        // Delegating to parse makes a read through the XmlReadable interface fill this object
        // exactly as a direct parse call would.
        return parse(element);
    }
}
