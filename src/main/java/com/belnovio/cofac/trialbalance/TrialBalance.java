/*
 * Serves as the root object of the Balanza XML document in the BCE namespace. Header data is held
 * as attributes: version, RFC, month, year and submission type are required, and modification
 * date, seal and certificate data are optional. A required inline list holds the AccountBalance
 * entries. The constructor seeds the xsi:schemaLocation map with the schema for this namespace,
 * and unlike PolicyReport the class exposes no getter or setter for that map. The Simple XML
 * serializer does all reading and writing from the annotations.
 */
package com.belnovio.cofac.trialbalance;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * Strict mode makes reading fail on elements or attributes that no field maps.
 */
@Root
(
        strict = true,
        name = "Balanza"
)
@NamespaceList
(
        {
                @Namespace( reference = "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/BalanzaComprobacion", prefix = "BCE" ),
                @Namespace( reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi" ),
        }
)
@Namespace
(
        reference = "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/BalanzaComprobacion",
        prefix = "BCE"
)
public class TrialBalance {

    // Required and xsi-qualified; with no setter, the map can be replaced only by direct field
    // access from the same package.
    @Attribute
    ( required = true, name = "schemaLocation" )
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

    @Attribute( required = true, name = "TipoEnvio" )
    String submissionType;

    // Optional; nothing here ties it to the submission type, so it is written whenever it is
    // non-null.
    @Attribute( required = false, name = "FechaModBal" )
    String modificationDate;

    @Attribute( required = false, name = "Sello" )
    String seal;

    @Attribute( required = false, name = "noCertificado" )
    String certificateNumber;

    @Attribute( required = false, name = "Certificado" )
    String certificate;

    // With inline set, each AccountBalance sits directly under the root as a Ctas element, and no
    // list name is given; because the list is required, a null list fails serialization.
    @ElementList( required = true, entry = "Ctas", inline = true )
    @Namespace( reference = "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/BalanzaComprobacion", prefix = "BCE" )
    List<AccountBalance> accounts;

    // Pre-fills the map with one pair, the namespace and its XSD location; the LinkedHashMap keeps
    // that entry first if more are added.
    public TrialBalance() {
        schemaLocations.put
                (
                        "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/BalanzaComprobacion",
                        "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/BalanzaComprobacion/BalanzaComprobacion_1_3.xsd"
                );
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

    public String getSubmissionType() {
        return this.submissionType;
    }

    public void setSubmissionType( String value ) {
        this.submissionType = value;
    }

    public String getModificationDate() {
        return this.modificationDate;
    }

    public void setModificationDate( String value ) {
        this.modificationDate = value;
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

    public List<AccountBalance> getAccounts() {
        return this.accounts;
    }

    public void setAccounts( List<AccountBalance> value ) {
        this.accounts = value;
    }
}
