/*
 * Serves as the root object of the Polizas XML document in the PLZ namespace. Header data is held
 * as attributes: version, RFC, month, year and request type are required, and order, procedure,
 * seal and certificate data are optional. A required inline list holds the PolicyEntry elements,
 * each carrying its AccountMovement transactions. The constructor seeds the xsi:schemaLocation
 * map, so a new instance already names the schema for its namespace.
 */
package com.belnovio.cofac.policy;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * Strict mode makes reading fail when the input holds elements or attributes that no field maps,
 * rather than skipping them.
 */
@Root
(
        strict = true,
        name = "Polizas"
)
@NamespaceList
(
        {
                // Declaring both prefixes on the root lets nested elements and the xsi attribute
                // reuse them.
                @Namespace( reference = "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/PolizasPeriodo", prefix = "PLZ" ),
                @Namespace( reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi" ),
        }
)
@Namespace
(
        reference = "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/PolizasPeriodo",
        prefix = "PLZ"
)
public class PolicyReport {

    // Mapped to the xsi-qualified schemaLocation attribute, which is required, so the map must not
    // be null when written.
    @Attribute
    (
            required = true,
            name = "schemaLocation"
    )
    @Namespace
    (
            reference = "http://www.w3.org/2001/XMLSchema-instance",
            prefix = "xsi"
    )
    Map<String, String> schemaLocations = new LinkedHashMap<>();

    @Attribute( required = true, name = "Version" )
    String version;

    @Attribute( required = true, name = "RFC" )
    String rfc;

    @Attribute( required = true, name = "Mes" )
    String month;

    @Attribute( required = true, name = "Anio" )
    String year;

    @Attribute( required = true, name = "TipoSolicitud" )
    String requestType;

    // Order and procedure numbers are optional and independent; nothing here ties either of them
    // to the value of the request type.
    @Attribute( required = false, name = "NumOrden" )
    String orderNumber;

    @Attribute( required = false, name = "NumTramite" )
    String procedureNumber;

    // Seal, certificate number and certificate are optional, so a report can be built and written
    // without them; this class only stores these values and never computes them.
    @Attribute( required = false, name = "Sello" )
    String seal;

    @Attribute( required = false, name = "noCertificado" )
    String certificateNumber;

    @Attribute( required = false, name = "Certificado" )
    String certificate;

    // Required, so a null list fails serialization; inline writes each entry as a Poliza child
    // directly under the root.
    @ElementList( required = true, name = "Poliza", entry = "Poliza", inline = true )
    @Namespace( reference = "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/PolizasPeriodo", prefix = "PLZ" )
    List<PolicyEntry> policies;

    // Pre-fills the map with one pair, the namespace and its XSD location; the LinkedHashMap keeps
    // insertion order if more pairs are added.
    public PolicyReport() {
        schemaLocations.put
                (
                        "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/PolizasPeriodo",
                        "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/PolizasPeriodo/PolizasPeriodo_1_3.xsd"
                );
    }

    public Map<String, String> getSchemaLocations() {
        return this.schemaLocations;
    }

    // Replacing the map drops the constructor's entry unless the new map contains it.
    public void setSchemaLocations( Map<String, String> value ) {
        this.schemaLocations = value;
    }

    public String getVersion() {
        return this.version;
    }

    public void setVersion( String value ) {
        this.version = value;
    }

    public String getRfc() {
        return this.rfc;
    }

    public void setRfc( String value ) {
        this.rfc = value;
    }

    public String getMonth() {
        return this.month;
    }

    public void setMonth( String value ) {
        this.month = value;
    }

    public String getYear() {
        return this.year;
    }

    public void setYear( String value ) {
        this.year = value;
    }

    public String getRequestType() {
        return this.requestType;
    }

    public void setRequestType( String value ) {
        this.requestType = value;
    }

    public String getOrderNumber() {
        return this.orderNumber;
    }

    public void setOrderNumber( String value ) {
        this.orderNumber = value;
    }

    public String getProcedureNumber() {
        return this.procedureNumber;
    }

    public void setProcedureNumber( String value ) {
        this.procedureNumber = value;
    }

    public String getSeal() {
        return this.seal;
    }

    public void setSeal( String value ) {
        this.seal = value;
    }

    public String getCertificateNumber() {
        return this.certificateNumber;
    }

    public void setCertificateNumber( String value ) {
        this.certificateNumber = value;
    }

    public String getCertificate() {
        return this.certificate;
    }

    public void setCertificate( String value ) {
        this.certificate = value;
    }

    public List<PolicyEntry> getPolicies() {
        return this.policies;
    }

    public void setPolicies( List<PolicyEntry> value ) {
        this.policies = value;
    }
}
