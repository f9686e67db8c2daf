/*
 * Builds and reads the root element of an ecc12-prefixed fuel account statement: five required
 * attributes plus a Conceptos container of FuelConcept children. The constructor passes VERSION to
 * VersionedElement, and writeXml writes getVersion() as the Version attribute. PREFIX is shared
 * with FuelConcept, so both classes name and select elements the same way. On read, attributes
 * come off the given element, then concepts are gathered from its first Conceptos child.
 */
package com.belnovio.aux.auX.AUx.Aux.fuelaccount;

import com.belnovio.aux.base.VersionedElement;
import com.belnovio.aux.base.XmlReadable;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FuelAccountStatement extends VersionedElement {
    public static final String VERSION = "1.2";
    /**
     * This is used as the element-name prefix on write ("ecc12:") and in jsoup's "ecc12|"
     * namespace selector on read. FuelConcept reads it too, so changing it changes both classes.
     */
    public static final String PREFIX = "ecc12";
    public static final String NAMESPACE = "http://www.sat.gob.mx/EstadoDeCuentaCombustible12";
    public static final String SCHEMA_LOCATION = "http://www.sat.gob.mx/sitio_internet/cfd/EstadoDeCuentaCombustible/ecc12.xsd";
    String operationType;
    String accountNumber;
    String subtotal;
    String total;
    /**
     * This is null until it is set, or until parse finds a Conceptos element.
     */
    List<FuelConcept> concepts;

    public FuelAccountStatement() {
        super(VERSION);
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String tipoOperacion) {
        this.operationType = tipoOperacion;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String numeroDeCuenta) {
        this.accountNumber = numeroDeCuenta;
    }

    public String getSubtotal() {
        return subtotal;
    }

    public void setSubtotal(String subTotal) {
        this.subtotal = subTotal;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public List<FuelConcept> getConcepts() {
        return concepts;
    }

    public void setConcepts(List<FuelConcept> conceptos) {
        this.concepts = conceptos;
    }

    @Override
    public void writeXml(Element parent) {
        Element element = parent;
        if (element == null) {
            throw new RuntimeException("Elemento parent es nulo para EstadoCuentaCombustibles12");
        }
        element = element.appendElement(PREFIX + ":EstadoDeCuentaCombustible");
        writeRequiredAttr(element, "Version", getVersion());
        writeRequiredAttr(element, "TipoOperacion", getOperationType());
        writeRequiredAttr(element, "NumeroDeCuenta", getAccountNumber());
        writeRequiredAttr(element, "SubTotal", getSubtotal());
        writeRequiredAttr(element, "Total", getTotal());
        // The Conceptos container is appended after the attributes and is written even when the
        // list holds no concepts.
        Element ecConcepts = element.appendElement(PREFIX + ":Conceptos");
        for (FuelConcept concept : getConcepts()) {
            concept.writeXml(ecConcepts);
        }
    }

    /**
     * No Version attribute is read here, so the version stays whatever the superclass holds from
     * the constructor.
     */
    public FuelAccountStatement parse(Element parent) {
        setOperationType(readRequiredAttr(parent, "TipoOperacion"));
        setAccountNumber(readRequiredAttr(parent, "NumeroDeCuenta"));
        setSubtotal(readRequiredAttr(parent, "SubTotal"));
        setTotal(readRequiredAttr(parent, "Total"));

        // Only the first Conceptos is used, and concepts are selected within it, so concept
        // elements outside that container are not picked up.
        Element ecConcepts = parent.select(PREFIX + "|Conceptos").first();
        if (ecConcepts != null) {
            setConcepts(new ArrayList<>());
            Elements conceptList = ecConcepts.select(PREFIX + "|ConceptoEstadoDeCuentaCombustible");
            // Concepts are added in document order, which is the order writeXml later emits them.
            for (int i = 0; i < conceptList.size(); i++) {
                Element ecConcept = conceptList.get(i);
                getConcepts().add(new FuelConcept().parse(ecConcept));
            }
        }

        return this;
    }

    @Override
    public XmlReadable readXml(Element parent) {
        return parse(parent);
    }
}
