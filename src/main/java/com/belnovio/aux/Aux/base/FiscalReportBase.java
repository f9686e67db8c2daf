package com.belnovio.aux.Aux.base;

import com.belnovio.aux.base.NamespaceNode;

/**
 * Formato xml Clase base para reportes contables SAT
 */
public abstract class FiscalReportBase extends NamespaceNode {
    // Atributo requerido para RFC
    String rfc;
    // Atributo requerido para Mes
    String month;
    // Atributo requerido para Anio
    String year;
    // Atributo opcional para Sello
    String seal;
    // Atributo opcional para noCertificado
    String noCertificate;
    // Atributo opcional para Certificado
    String certificate;

    /**
     * Subclasses pass their own VERSION constant, which writeXml emits as the Version attribute
     * through getVersion(). Every field keeps the raw attribute text, and nothing in this class
     * checks the format or range of month or year.
     */
    protected FiscalReportBase(String version) {
        super(version);
    }

    public String getRfc() {
        return rfc;
    }

    public void setRfc(String rfc) {
        this.rfc = rfc;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getSeal() {
        return seal;
    }

    public void setSeal(String seal) {
        this.seal = seal;
    }

    public String getNoCertificate() {
        return noCertificate;
    }

    public void setNoCertificate(String noCertificate) {
        this.noCertificate = noCertificate;
    }

    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

}
