/*
 * Maps a version 1.1 tfd:TimbreFiscalDigital element to strings and back; this version adds
 * RfcProvCertif and an optional Leyenda to the 1.0 fields. Its stamp getters override supertype
 * methods, so code holding the VersionedComplement type reads UUID, date and seals the same way
 * for either version. writeXml appends the element through appendNamespaced and writes capitalised
 * attribute names, starting with Version. parse calls readNamespaces first and then reads those
 * same names.
 */
package com.belnovio.aux.cfdi.timbre;

import com.belnovio.aux.base.VersionedComplement;
import com.belnovio.aux.base.XmlReadable;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;

public class TimbreFiscalDigital11 extends VersionedComplement {
    public static final String VERSION = "1.1";
    public static final String PREFIX = "tfd";
    public static final String NAMESPACE = "http://www.sat.gob.mx/TimbreFiscalDigital";
    public static final String SCHEMA_LOCATION = "http://www.sat.gob.mx/sitio_internet/cfd/TimbreFiscalDigital/TimbreFiscalDigitalv11.xsd";

    String uuid;
    String fechaTimbrado;
    String rfcProvCertif;
    String leyenda;
    String selloCFD;
    String noCertificadoSAT;
    String selloSAT;

    public TimbreFiscalDigital11(){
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

    public String getRfcProvCertif() {
        return rfcProvCertif;
    }

    public void setRfcProvCertif(String rfcProvCertif) {
        this.rfcProvCertif = rfcProvCertif;
    }

    public String getLeyenda() {
        return leyenda;
    }

    public void setLeyenda(String leyenda) {
        this.leyenda = leyenda;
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
     * Rejects a null parent, appends the element, and writes Version, UUID, FechaTimbrado and
     * RfcProvCertif. Leyenda is the only attribute sent through writeOptionalAttr, and SelloCFD,
     * NoCertificadoSAT and SelloSAT close the element in that order.
     */
    @Override
    public void writeXml(Element element) {
        if (element == null ){
            throw new RuntimeException("Elemento parent es nulo para TimbreFiscalDigital11");
        }
        Element timbreElement = appendNamespaced(element, PREFIX + ":" + "TimbreFiscalDigital");
        writeRequiredAttr(timbreElement,"Version",getVersion());
        writeRequiredAttr(timbreElement,"UUID",getUuid());
        writeRequiredAttr(timbreElement,"FechaTimbrado",getFechaTimbrado());
        writeRequiredAttr(timbreElement,"RfcProvCertif",getRfcProvCertif());
        writeOptionalAttr(timbreElement,"Leyenda",getLeyenda());
        writeRequiredAttr(timbreElement,"SelloCFD",getSelloCFD());
        writeRequiredAttr(timbreElement,"NoCertificadoSAT",getNoCertificadoSAT());
        writeRequiredAttr(timbreElement,"SelloSAT",getSelloSAT());
    }

    /**
     * Unlike TimbreFiscalDigital10, this reads UUID, FechaTimbrado and RfcProvCertif through
     * readRequiredAttr and Leyenda through readOptionalAttr. The seals and the certificate number
     * still come straight from jsoup's attr, which yields an empty string when absent.
     */
    public TimbreFiscalDigital11 parse(Element element){
        readNamespaces(element);
        // upperCase passes null through unchanged, so the UUID keeps whatever readRequiredAttr
        // returned; a present value such as "ab-12" is stored as "AB-12".
        setUuid(StringUtils.upperCase(readRequiredAttr(element,"UUID")));
        setFechaTimbrado(readRequiredAttr(element,"FechaTimbrado"));
        setRfcProvCertif(readRequiredAttr(element,"RfcProvCertif"));
        setLeyenda(readOptionalAttr(element,"Leyenda"));
        setSelloCFD(element.attr("SelloCFD"));
        setNoCertificadoSAT(element.attr("NoCertificadoSAT"));
        // A blank or missing SelloSAT becomes null and a padded one is trimmed, so " xyz " is
        // stored as "xyz". SelloCFD and NoCertificadoSAT get no such treatment.
        setSelloSAT(StringUtils.trimToNull(element.attr("SelloSAT")));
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
