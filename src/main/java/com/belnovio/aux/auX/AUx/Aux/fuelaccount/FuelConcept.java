/*
 * Represents one ConceptoEstadoDeCuentaCombustible line of a fuel account statement, together with
 * its TaxTransfer entries. writeXml appends the concept element with eleven attributes, ten
 * required and Unidad optional. It then adds a Traslados container, and each TaxTransfer writes
 * itself into it. parse reads the same attributes and rebuilds the transfer list from Traslado
 * elements under the first Traslados found. The prefix comes from FuelAccountStatement.PREFIX, so
 * these names match what the statement selects.
 */
package com.belnovio.aux.auX.AUx.Aux.fuelaccount;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FuelConcept extends XmlNode {
    /**
     * All scalar values stay as text, so Cantidad, ValorUnitario and Importe are never multiplied
     * or checked against each other here.
     */
    String identifier;
    String date;
    String rfc;
    String stationKey;
    String quantity;
    String fuelType;
    String unit;
    String fuelName;
    String operationFolio;
    String unitPrice;
    String amount;
    /**
     * This is null until it is set, or until parse meets a Traslados element. An empty list
     * produces a Traslados container with no Traslado children.
     */
    List<TaxTransfer> transfers;

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identificador) {
        this.identifier = identificador;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String fecha) {
        this.date = fecha;
    }

    public String getRfc() {
        return rfc;
    }

    public void setRfc(String rfc) {
        this.rfc = rfc;
    }

    public String getStationKey() {
        return stationKey;
    }

    public void setStationKey(String claveDeEstacion) {
        this.stationKey = claveDeEstacion;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String cantidad) {
        this.quantity = cantidad;
    }

    public String getFuelType() {
        return fuelType;
    }

    public void setFuelType(String tipoDeCombustible) {
        this.fuelType = tipoDeCombustible;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unidad) {
        this.unit = unidad;
    }

    public String getFuelName() {
        return fuelName;
    }

    public void setFuelName(String nombreDeCombustible) {
        this.fuelName = nombreDeCombustible;
    }

    public String getOperationFolio() {
        return operationFolio;
    }

    public void setOperationFolio(String folioDeOperacion) {
        this.operationFolio = folioDeOperacion;
    }

    public String getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(String valorUnitario) {
        this.unitPrice = valorUnitario;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String importe) {
        this.amount = importe;
    }

    public List<TaxTransfer> getTransfers() {
        return transfers;
    }

    public void setTransfers(List<TaxTransfer> traslados) {
        this.transfers = traslados;
    }

    @Override
    public void writeXml(Element parent) {
        Element element = parent;
        if (element == null) {
            throw new RuntimeException("Elemento parent es nulo para ConceptoEcc12");
        }
        // The child is named with the statement's prefix, which matches the
        // ecc12|ConceptoEstadoDeCuentaCombustible selector that FuelAccountStatement.parse uses to
        // find these elements.
        element = element.appendElement(FuelAccountStatement.PREFIX + ":ConceptoEstadoDeCuentaCombustible");
        writeRequiredAttr(element, "Identificador", getIdentifier());
        writeRequiredAttr(element, "Fecha", getDate());
        writeRequiredAttr(element, "Rfc", getRfc());
        writeRequiredAttr(element, "ClaveEstacion", getStationKey());
        writeRequiredAttr(element, "Cantidad", getQuantity());
        writeRequiredAttr(element, "TipoCombustible", getFuelType());
        // Unidad is the only attribute passed to the optional helper, and it sits between
        // TipoCombustible and NombreCombustible in the write order.
        writeOptionalAttr(element, "Unidad", getUnit());
        writeRequiredAttr(element, "NombreCombustible", getFuelName());
        writeRequiredAttr(element, "FolioOperacion", getOperationFolio());
        writeRequiredAttr(element, "ValorUnitario", getUnitPrice());
        writeRequiredAttr(element, "Importe", getAmount());

        // The Traslados container is appended after all attributes are set, and it is written even
        // when there are no transfers.
        Element Traslados = element.appendElement(FuelAccountStatement.PREFIX + ":Traslados");
        for (TaxTransfer Traslado : getTransfers()) {
            Traslado.writeXml(Traslados);
        }
    }

    /**
     * Each attribute setter overwrites the earlier value. The transfer list is replaced only when
     * a Traslados element is present; otherwise any earlier list stays.
     */
    public FuelConcept parse(Element parent) {
        setIdentifier(readRequiredAttr(parent, "Identificador"));
        setDate(readRequiredAttr(parent, "Fecha"));
        setRfc(readRequiredAttr(parent, "Rfc"));
        setStationKey(readRequiredAttr(parent, "ClaveEstacion"));
        setQuantity(readRequiredAttr(parent, "Cantidad"));
        setFuelType(readRequiredAttr(parent, "TipoCombustible"));
        setUnit(readOptionalAttr(parent, "Unidad"));
        setFuelName(readRequiredAttr(parent, "NombreCombustible"));
        setOperationFolio(readRequiredAttr(parent, "FolioOperacion"));
        setUnitPrice(readRequiredAttr(parent, "ValorUnitario"));
        setAmount(readRequiredAttr(parent, "Importe"));

        // Jsoup's select searches all descendants, and first() returns null when nothing matches,
        // which the check below relies on.
        Element transfersNode = parent.select(FuelAccountStatement.PREFIX + "|Traslados").first();
        if (transfersNode != null) {
            setTransfers(new ArrayList<>());
            // The search is scoped to the first Traslados, so Traslado elements elsewhere under
            // the concept are not included.
            Elements transferList = transfersNode.select(FuelAccountStatement.PREFIX + "|Traslado");
            // Transfers are added in document order, which is the order writeXml later emits them.
            for (int i = 0; i < transferList.size(); i++) {
                Element transfer = transferList.get(i);
                getTransfers().add(new TaxTransfer().parse(transfer));
            }
        }

        return this;
    }

    @Override
    public XmlReadable readXml(Element parent) {
        return parse(parent);
    }
}
