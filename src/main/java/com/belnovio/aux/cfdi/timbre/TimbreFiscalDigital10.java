/*
 * Maps a version 1.0 tfd:TimbreFiscalDigital element to five string fields and back. Its stamp
 * getters override supertype methods, so code typed as VersionedComplement can read the UUID, date
 * and seals without knowing the version. writeXml adds the element through appendNamespaced and
 * writes version plus the five values. parse hands the element to readNamespaces first and then
 * reads the attributes directly with jsoup. The attribute names used here are version, selloCFD,
 * noCertificadoSAT and selloSAT, unlike the capitalised names in TimbreFiscalDigital11.
 */
package com.belnovio.aux.cfdi.timbre;

import com.belnovio.aux.base.VersionedComplement;
import com.belnovio.aux.base.XmlReadable;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;

public class TimbreFiscalDigital10 extends VersionedComplement {
    public static final String VERSION = "1.0";
    public static final String PREFIX = "tfd";
    public static final String NAMESPACE = "http://www.sat.gob.mx/TimbreFiscalDigital";
    public static final String SCHEMA_LOCATION = "http://www.sat.gob.mx/sitio_internet/cfd/TimbreFiscalDigital/TimbreFiscalDigital.xsd";

    String uuid;
    String fechaTimbrado;
    String selloCFD;
    String noCertificadoSAT;
    String selloSAT;

    public TimbreFiscalDigital10(){
        super(VERSION);
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    @Override
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public String getFechaTimbrado() {
        return fechaTimbrado;
    }

    public void setFechaTimbrado(String fechaTimbrado) {
        this.fechaTimbrado = fechaTimbrado;
    }

    @Override
    public String getSelloCFD() {
        return selloCFD;
    }

    public void setSelloCFD(String selloCFD) {
        this.selloCFD = selloCFD;
    }

    @Override
    public String getNoCertificadoSAT() {
        return noCertificadoSAT;
    }

    public void setNoCertificadoSAT(String noCertificadoSAT) {
        this.noCertificadoSAT = noCertificadoSAT;
    }

    @Override
    public String getSelloSAT() {
        return selloSAT;
    }

    public void setSelloSAT(String selloSAT) {
        this.selloSAT = selloSAT;
    }

    /**
     * Rejects a null parent, then appends the timbre element and writes all six attributes through
     * writeRequiredAttr, version first.
     */
    @Override
    public void writeXml(Element element) {
         if (element == null ){
            throw new RuntimeException("Elemento parent es nulo para TimbreFiscalDigital10");
         }

        Element timbreElement = appendNamespaced(element, PREFIX + ":" + "TimbreFiscalDigital");
        writeRequiredAttr(timbreElement,"version",getVersion());
        writeRequiredAttr(timbreElement,"UUID",getUuid());
        writeRequiredAttr(timbreElement,"FechaTimbrado",getFechaTimbrado());
        writeRequiredAttr(timbreElement,"selloCFD",getSelloCFD());
        writeRequiredAttr(timbreElement,"noCertificadoSAT",getNoCertificadoSAT());
        writeRequiredAttr(timbreElement,"selloSAT",getSelloSAT());
    }

    /**
     * readNamespaces runs before any attribute is read. Every value comes from jsoup's attr, so a
     * missing attribute starts out as an empty string, subject to the two adjustments below.
     */
    public TimbreFiscalDigital10 parse(Element element){
        readNamespaces(element);
        // The UUID is upper-cased, so the stored form is upper case whatever case the document
        // used; "a1b2-c3" is stored as "A1B2-C3".
        setUuid(StringUtils.upperCase(element.attr("UUID")));
        setFechaTimbrado(element.attr("FechaTimbrado"));
        setSelloCFD(element.attr("selloCFD"));
        setNoCertificadoSAT(element.attr("noCertificadoSAT"));
        // trimToNull strips surrounding whitespace and turns an empty or blank selloSAT into null.
        // So a missing selloSAT is null, while a missing selloCFD stays "".
        setSelloSAT(StringUtils.trimToNull(element.attr("selloSAT")));
        return this;
    }

    /**
     * The XmlReadable entry point fills this same instance rather than creating a new one.
     */
    @Override
    public XmlReadable readXml(Element element) {
        return parse(element);
    }
}
