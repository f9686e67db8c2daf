/*
 * Root of the folio auxiliary report: a RepAuxFol element in the RepAux namespace. Its header
 * attributes describe the period and the request, followed by one DetAuxFol child per
 * PolicyDetail. The constructor pre-fills the xsi schemaLocation pair, so callers set only the
 * report data through the setters before passing the object to AccountingXml.writeToTempFile.
 */
package com.belnovio.cofac.cfdi.accounting.folios;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * Strict reading rejects unmapped content. Both prefixes are declared on the root, and the root
 * element itself carries the RepAux prefix.
 */
@Root(strict = true, name = "RepAuxFol")
@NamespaceList({@Namespace(reference = "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/AuxiliarFolios", prefix = "RepAux"),
        @Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi")})
@Namespace(reference = "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/AuxiliarFolios", prefix = "RepAux")
public class AuxFolioReport {
    // Namespace URI to schema file pairs, written as the xsi schemaLocation attribute. The
    // constructor adds the folio pair.
    @Attribute(required = true, name = "schemaLocation")
    @Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi")
    Map<String, String> schemaLocations;

    @Attribute(required = true, name = "Version")
    String version;

    @Attribute(required = true, name = "RFC")
    String rfc;

    @Attribute(required = true, name = "Mes")
    String month;

    @Attribute(required = true, name = "Anio")
    String year;

    // TipoSolicitud is required, while NumOrden and NumTramite are optional. Nothing here ties
    // either of them to a particular request type.
    @Attribute(required = true, name = "TipoSolicitud")
    String requestType;

    @Attribute(required = false, name = "NumOrden")
    String orderNumber;

    @Attribute(required = false, name = "NumTramite")
    String procedureNumber;

    // The signature-related attributes are optional and are omitted while null.
    @Attribute(required = false, name = "Sello")
    String seal;

    @Attribute(required = false, name = "noCertificado")
    String certificateNumber;

    @Attribute(required = false, name = "Certificado")
    String certificate;

    // Each PolicyDetail is written as a DetAuxFol element directly under the root, with no
    // wrapper. The list is required, so a null value makes writing fail.
    @ElementList(required = true, name = "DetAuxFol", entry = "DetAuxFol", inline = true)
    @Namespace(reference = "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/AuxiliarFolios", prefix = "RepAux")
    List<PolicyDetail> details;

    // The map starts with exactly one entry. Replacing it through setSchemaLocations drops that
    // entry unless the new map also contains it.
    public AuxFolioReport()
    {
        schemaLocations = new LinkedHashMap<>();
        schemaLocations.put("http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/AuxiliarFolios", "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/AuxiliarFolios/AuxiliarFolios_1_3.xsd");
    }

    public Map<String, String> getSchemaLocations() {
        return schemaLocations;
    }

    public void setSchemaLocations(Map<String, String> value) {
        this.schemaLocations = value;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String value) {
        this.version = value;
    }

    public String getRfc() {
        return rfc;
    }

    public void setRfc(String value) {
        this.rfc = value;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String value) {
        this.month = value;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String value) {
        this.year = value;
    }

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String value) {
        this.requestType = value;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(String value) {
        this.orderNumber = value;
    }

    public String getProcedureNumber() {
        return procedureNumber;
    }

    public void setProcedureNumber(String value) {
        this.procedureNumber = value;
    }

    public String getSeal() {
        return seal;
    }

    public void setSeal(String value) {
        this.seal = value;
    }

    public String getCertificateNumber() {
        return certificateNumber;
    }

    public void setCertificateNumber(String value) {
        this.certificateNumber = value;
    }

    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String value) {
        this.certificate = value;
    }

    public List<PolicyDetail> getDetails() {
        return details;
    }

    public void setDetails(List<PolicyDetail> value) {
        this.details = value;
    }
}
