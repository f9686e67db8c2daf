package com.belnovio.cofac.dto.rest;

import java.io.Serializable;

/**
 * Datos del XML CFDI creado
 */
public class CrearXmlCfdi implements Serializable {

    /**
     * id del XML generado en Cofac
     */
    int xmlId;
    /**
     * uuid del CFDI xml
     */
    String uuid;
    /**
     * serie del CFDI xml
     */
    String serie;
    /**
     * folio del CFDI xml
     */
    String folio;
    /**
     * status Banco del CFDI xml
     */
    String statusBanco;
    /**
     * tipo de documento
     * <ul>
     *     <li>I => Ingreso</li>
     *     <li>E => Egreso</li>
     *     <li>P => Pago</li>
     *     <li>N => Nomina</li>
     * </ul>
     */
    String tipoDocumento;

    /**
     *
     * @param xmlId id del XML generado en Cofac
     * @param uuid uuid del CFDI xml
     * @param serie serie del CFDI xml
     * @param folio folio del CFDI xml
     * @param statusBanco status Banco del CFDI xml
     * @param tipoDocumento tipo de documento
     * <ul>
     *     <li>I => Ingreso</li>
     *     <li>E => Egreso</li>
     *     <li>P => Pago</li>
     *     <li>N => Nomina</li>
     * </ul>
     */
    public CrearXmlCfdi (int xmlId, String uuid, String serie, String folio, String statusBanco, String tipoDocumento) {
        // Stores every value as given, with no checks. tipoDocumento is expected to be I, E, P or
        // N, but any string, including null, is accepted.
        this.xmlId = xmlId;
        this.uuid = uuid;
        this.serie = serie;
        this.folio = folio;
        this.statusBanco = statusBanco;
        this.tipoDocumento = tipoDocumento;
    }

    /**
     * Obtiene el Id del XML
     * @return id del XML
     */
    public int getXmlId() {
        // xmlId is a primitive int, so it is never null. A value of 0 is kept like any other id.
        return xmlId;
    }

    /**
     * Establece el Id del XML
     * @param xmlId id del XML
     */
    public void setXmlId(int xmlId) {
        this.xmlId = xmlId;
    }

    /**
     * Obtiene uuid del CFDI xml
     * @return uuid del CFDI
     */
    public String getUuid() {
        return uuid;
    }

    /**
     * Establece uuid del CFDI xml
     * @param uuid uuid del CFDI
     */
    public void setUuid(String uuid) {
        // The uuid is replaced as given. Nothing here keeps it in step with xmlId, serie or folio.
        this.uuid = uuid;
    }

    /**
     * serie del XML
     * @return the serie
     */
    public String getSerie() {
        return serie;
    }

    /**
     * serie del XML
     * @param serie the serie to set
     */
    public void setSerie(String serie) {
        this.serie = serie;
    }

    /**
     * folio del XML
     * @return the folio
     */
    public String getFolio() {
        return folio;
    }

    /**
     * folio del XML
     * @param folio the folio to set
     */
    public void setFolio(String folio) {
        this.folio = folio;
    }

    /**
     * status del XML para Banco
     * @return the statusBanco
     */
    public String getStatusBanco() {
        return statusBanco;
    }

    /**
     * status del XML para Banco
     * @param statusBanco the statusBanco to set
     */
    public void setStatusBanco(String statusBanco) {
        this.statusBanco = statusBanco;
    }

    /**
     * Tipo de documento:<br>
     * <ul>
     *     <li>I => Ingreso</li>
     *     <li>E => Egreso</li>
     *     <li>P => Pago</li>
     *     <li>N => Nomina</li>
     * </ul>
     * 
     * @return the tipoDocumento
     */
    public String getTipoDocumento() {
        return tipoDocumento;
    }

    /**
     * Tipo de documento:<br>
     * <ul>
     *     <li>I => Ingreso</li>
     *     <li>E => Egreso</li>
     *     <li>P => Pago</li>
     *     <li>N => Nomina</li>
     * </ul>
     * 
     * @param tipoDocumento the tipoDocumento to set
     */
    public void setTipoDocumento(String tipoDocumento) {
        // The I, E, P, N list above is only a convention, and any string set here is kept
        // unchanged.
        this.tipoDocumento = tipoDocumento;
    }




}
