/*
 * Root of the account catalog document: a Catalogo element in the catalogocuentas namespace that
 * carries header attributes and an inline list of CatalogAccount entries. The constructor seeds
 * the xsi schemaLocation map, and the remaining fields come from the setters or from
 * AccountingXml.readCatalog.
 */
package com.belnovio.cofac.cfdi.accounting.catalog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * Strict mode makes reading reject any element or attribute not mapped here. The namespace list
 * declares both the catalog and xsi prefixes on the root element, and the separate Namespace
 * annotation puts the root itself in the catalog namespace.
 */
@Root(strict = true, name = "Catalogo")
@NamespaceList({@Namespace(reference = "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/CatalogoCuentas", prefix = "catalogocuentas"),
        @Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi")})
@Namespace(reference = "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/CatalogoCuentas", prefix = "catalogocuentas")
public class CatalogRoot {
    // Written as the xsi schemaLocation attribute. The map holds namespace URI to schema file
    // pairs, and the LinkedHashMap set in the constructor keeps them in insertion order.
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

    // The seal and certificate attributes are optional and are omitted while null, so a catalog
    // can be written before it is signed.
    @Attribute(required = false, name = "Sello")
    String seal;

    @Attribute(required = false, name = "noCertificado")
    String certificateNumber;

    @Attribute(required = false, name = "Certificado")
    String certificate;

    // Inline means each CatalogAccount appears as a Ctas child directly under the root, with no
    // wrapping element. The list is required, so writing fails while it is null.
    @ElementList(required = true, entry = "Ctas", inline = true)
    @Namespace(reference = "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/CatalogoCuentas", prefix = "catalogocuentas")
    List<CatalogAccount> accounts;

    // Seeds the single catalog schema location, so a new instance needs only header fields and
    // accounts before writing. setSchemaLocations replaces this whole map.
    public CatalogRoot()
    {
        schemaLocations = new LinkedHashMap<>();
        schemaLocations.put("http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/CatalogoCuentas", "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/CatalogoCuentas/CatalogoCuentas_1_3.xsd");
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

    public List<CatalogAccount> getAccounts() {
        return accounts;
    }

    public void setAccounts(List<CatalogAccount> value) {
        this.accounts = value;
    }
}
