/*
 * Maps the AuxiliarCtas XML document to Java for the Simple XML framework. The root carries the
 * RFC, month, year and request-type attributes plus optional order, procedure, seal and
 * certificate attributes, and it holds an inline list of Cuenta elements, each a CuentaAuxiliar
 * with its own DetalleAux movements. Every value is kept as a String, so number and date
 * formatting is left to whoever fills the object. The constructor pre-loads one schemaLocation
 * pair, and setSchemaLocations replaces that map entirely. strict = true makes Simple XML reject
 * unmapped elements or attributes when reading.
 */
package com.belnovio.cofac.contabilidad.auxiliar;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * The root and its child lists use the AuxiliarCtas prefix, while xsi is declared for the
 * schemaLocation attribute.
 */
@Root(strict = true, name = "AuxiliarCtas")
@NamespaceList({
        @Namespace(reference = "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/AuxiliarCtas", prefix = "AuxiliarCtas"),
        @Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi")})
@Namespace(reference = "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/AuxiliarCtas", prefix = "AuxiliarCtas")
public class AuxiliarCuentas {

    // Each key is a namespace and its value the schema file for it. A LinkedHashMap keeps the
    // pairs in insertion order.
    @Attribute(required = true, name = "schemaLocation")
    @Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi")
    Map<String, String> schemaLocations = new LinkedHashMap<>();

    @Attribute(required = true, name = "Version")
    String version;

    @Attribute(required = true, name = "RFC")
    String rfc;

    @Attribute(required = true, name = "Mes")
    String mes;

    @Attribute(required = true, name = "Anio")
    String anio;

    @Attribute(required = true, name = "TipoSolicitud")
    String tipoSolicitud;

    // The five attributes from NumOrden to Certificado are optional and may stay null.
    @Attribute(required = false, name = "NumOrden")
    String numOrden;

    @Attribute(required = false, name = "NumTramite")
    String numTramite;

    @Attribute(required = false, name = "Sello")
    String sello;

    @Attribute(required = false, name = "noCertificado")
    String noCertificado;

    @Attribute(required = false, name = "Certificado")
    String certificado;

    // inline = true writes each Cuenta directly under the root, with no wrapping element. Because
    // the list is required, a null list fails serialization.
    @ElementList(required = true, name = "Cuenta", entry = "Cuenta", inline = true)
    @Namespace(reference = "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/AuxiliarCtas", prefix = "AuxiliarCtas")
    List<CuentaAuxiliar> cuentas;

    // Adds the default namespace-to-schema pair, so a new instance already has its required
    // schemaLocation entry.
    public AuxiliarCuentas() {
        schemaLocations.put("http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/AuxiliarCtas", "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/AuxiliarCtas/AuxiliarCtas_1_3.xsd");
    }

    public Map<String, String> getSchemaLocations() {
        return schemaLocations;
    }

    // Replaces the whole map, including the default entry added by the constructor.
    public void setSchemaLocations(Map<String, String> schemaLocations) {
        this.schemaLocations = schemaLocations;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getRfc() {
        return rfc;
    }

    public void setRfc(String rfc) {
        this.rfc = rfc;
    }

    public String getMes() {
        return mes;
    }

    public void setMes(String mes) {
        this.mes = mes;
    }

    public String getAnio() {
        return anio;
    }

    public void setAnio(String anio) {
        this.anio = anio;
    }

    public String getTipoSolicitud() {
        return tipoSolicitud;
    }

    public void setTipoSolicitud(String tipoSolicitud) {
        this.tipoSolicitud = tipoSolicitud;
    }

    public String getNumOrden() {
        return numOrden;
    }

    public void setNumOrden(String numOrden) {
        this.numOrden = numOrden;
    }

    public String getNumTramite() {
        return numTramite;
    }

    public void setNumTramite(String numTramite) {
        this.numTramite = numTramite;
    }

    public String getSello() {
        return sello;
    }

    public void setSello(String sello) {
        this.sello = sello;
    }

    public String getNoCertificado() {
        return noCertificado;
    }

    public void setNoCertificado(String noCertificado) {
        this.noCertificado = noCertificado;
    }

    public String getCertificado() {
        return certificado;
    }

    public void setCertificado(String certificado) {
        this.certificado = certificado;
    }

    public List<CuentaAuxiliar> getCuentas() {
        return cuentas;
    }

    public void setCuentas(List<CuentaAuxiliar> cuentas) {
        this.cuentas = cuentas;
    }
}
