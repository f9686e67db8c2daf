/*
 * Keeps an address as ten strings, each with a plain getter and setter. The exterior and interior
 * numbers are each reached through three pairs of accessors that share one field, so a value set
 * through any pair is read back through all of them.
 */
package com.belnovio.aux.base;

/**
 * Plain storage for the ten string fields of an address with no validation or defaults, so every
 * field starts null. The subclass's writeXml and readXml decide which XML attribute each field maps
 * to and whether null is allowed. The older documents name the numbers noExterior and noInterior.
 */
public abstract class StringFieldsNode extends XmlNode {

    String calle;
    /**
     * Backs getNumeroExterior, getNoExterior and getExterior alike, so there is only one exterior
     * number per node.
     */
    String numeroExterior;
    /**
     * Backs getNumeroInterior, getNoInterior and getInterior alike; for example,
     * setNoInterior("4B") makes getInterior return "4B".
     */
    String numeroInterior;
    String colonia;
    String localidad;
    String referencia;
    String municipio;
    String estado;
    String pais;
    String codigoPostal;

    public String getCalle() {
        return calle;
    }

    public void setCalle(String calle) {
        this.calle = calle;
    }

    public String getNumeroExterior() {
        return numeroExterior;
    }

    public void setNumeroExterior(String numeroExterior) {
        this.numeroExterior = numeroExterior;
    }

    public String getNumeroInterior() {
        return numeroInterior;
    }

    public void setNumeroInterior(String numeroInterior) {
        this.numeroInterior = numeroInterior;
    }

    public String getColonia() {
        return colonia;
    }

    public void setColonia(String colonia) {
        this.colonia = colonia;
    }

    public String getLocalidad() {
        return localidad;
    }

    public void setLocalidad(String localidad) {
        this.localidad = localidad;
    }

    public String getReferencia() {
        return referencia;
    }

    public void setReferencia(String referencia) {
        this.referencia = referencia;
    }

    public String getMunicipio() {
        return municipio;
    }

    public void setMunicipio(String municipio) {
        this.municipio = municipio;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public String getPais() {
        return pais;
    }

    public void setPais(String pais) {
        this.pais = pais;
    }

    public String getCodigoPostal() {
        return codigoPostal;
    }

    public void setCodigoPostal(String codigoPostal) {
        this.codigoPostal = codigoPostal;
    }

    /**
     * Reads the same field as getNumeroExterior, not a separate copy, so the two can never
     * disagree.
     */
    public String getNoExterior() {
        return numeroExterior;
    }

    /**
     * Overwrites any value stored through setNumeroExterior or setExterior; whichever setter runs
     * last wins.
     */
    public void setNoExterior(String noExterior) {
        this.numeroExterior = noExterior;
    }

    public String getNoInterior() {
        return numeroInterior;
    }

    public void setNoInterior(String noInterior) {
        this.numeroInterior = noInterior;
    }

    /**
     * A third name for the exterior number, returning exactly what getNumeroExterior returns,
     * including null when unset.
     */
    public String getExterior() {
        return numeroExterior;
    }

    public String getInterior() {
        return numeroInterior;
    }

    public void setExterior(String exterior) {
        this.numeroExterior = exterior;
    }

    /**
     * Shares its field with setNumeroInterior and setNoInterior, so passing null here clears the
     * interior number for every accessor.
     */
    public void setInterior(String interior) {
        this.numeroInterior = interior;
    }
}
