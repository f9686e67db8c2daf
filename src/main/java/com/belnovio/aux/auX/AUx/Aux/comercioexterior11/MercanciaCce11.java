/*
 * Models one cce11:Mercancia line of the foreign-trade complement: an identifier, tariff fraction,
 * customs quantity, unit, unit value and dollar value, plus any number of specific descriptions.
 * writeXml appends the element to the cce11:Mercancias wrapper that ComercioExterior11 passes in,
 * then lets each DescripcionesEspecificasCce11 append itself as a direct child. parse reads the
 * attributes and builds one description object per matching child. NoIdentificacion and
 * ValorDolares are the required attributes; the rest are optional.
 */
package com.belnovio.aux.auX.AUx.Aux.comercioexterior11;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Element;

public class MercanciaCce11 extends XmlNode {

    /**
     * All values, amounts included, are kept as strings; this class does no number parsing,
     * rounding or cross-checking, such as comparing quantity times unit value against
     * ValorDolares.
     */
    String noIdentificacion;
    String fraccionArancelaria;
    String cantidadAduana;
    String unidadAduana;
    String valorUnitarioAduana;
    String valorDolares;
    /**
     * Null means no descriptions; parse creates the list only when at least one description
     * element is found.
     */
    List<DescripcionesEspecificasCce11> descripcionesEspecificas;

    public String getNoIdentificacion() {
        return this.noIdentificacion;
    }

    public void setNoIdentificacion(String noIdentificacion) {
        this.noIdentificacion = noIdentificacion;
    }

    public String getFraccionArancelaria() {
        return this.fraccionArancelaria;
    }

    public void setFraccionArancelaria(String fraccionArancelaria) {
        this.fraccionArancelaria = fraccionArancelaria;
    }

    public String getCantidadAduana() {
        return this.cantidadAduana;
    }

    public void setCantidadAduana(String cantidadAduana) {
        this.cantidadAduana = cantidadAduana;
    }

    public String getUnidadAduana() {
        return this.unidadAduana;
    }

    public void setUnidadAduana(String unidadAduana) {
        this.unidadAduana = unidadAduana;
    }

    public String getValorUnitarioAduana() {
        return this.valorUnitarioAduana;
    }

    public void setValorUnitarioAduana(String valorUnitarioAduana) {
        this.valorUnitarioAduana = valorUnitarioAduana;
    }

    public String getValorDolares() {
        return this.valorDolares;
    }

    public void setValorDolares(String valorDolares) {
        this.valorDolares = valorDolares;
    }

    public List<DescripcionesEspecificasCce11> getDescripcionesEspecificas() {
        return descripcionesEspecificas;
    }

    public void setDescripcionesEspecificas(List<DescripcionesEspecificasCce11> descripcionesEspecificas) {
        this.descripcionesEspecificas = descripcionesEspecificas;
    }

    @Override
    public void writeXml(Element parent) {
        if (parent == null)
            throw new RuntimeException("Elemento parent es nulo para MercanciaCce11");

        // Unlike the complement's mercancias, descriptions get no wrapper element: each one is
        // appended straight under cce11:Mercancia.
        var eMercancia = parent.appendElement("cce11:Mercancia");
        writeRequiredAttr(eMercancia, "NoIdentificacion", getNoIdentificacion());
        writeOptionalAttr(eMercancia, "FraccionArancelaria", getFraccionArancelaria());
        writeOptionalAttr(eMercancia, "CantidadAduana", getCantidadAduana());
        writeOptionalAttr(eMercancia, "UnidadAduana", getUnidadAduana());
        writeOptionalAttr(eMercancia, "ValorUnitarioAduana", getValorUnitarioAduana());
        writeRequiredAttr(eMercancia, "ValorDolares", getValorDolares());

        // A null list writes no descriptions, and an empty list writes none either, because the
        // loop body never runs.
        if (getDescripcionesEspecificas() != null) {

            for (var descripcion : getDescripcionesEspecificas()) {
                descripcion.writeXml(eMercancia);
            }
        }

    }

    /**
     * Fills this instance from a cce11:Mercancia element and returns it, which lets
     * ComercioExterior11.parse add the result to its list in one call.
     */
    public MercanciaCce11 parse(Element parent) {

        this.setNoIdentificacion(readRequiredAttr(parent, "NoIdentificacion"));
        this.setFraccionArancelaria(readOptionalAttr(parent, "FraccionArancelaria"));
        this.setCantidadAduana(readOptionalAttr(parent, "CantidadAduana"));
        this.setUnidadAduana(readOptionalAttr(parent, "UnidadAduana"));
        this.setValorUnitarioAduana(readOptionalAttr(parent, "ValorUnitarioAduana"));
        this.setValorDolares(readRequiredAttr(parent, "ValorDolares"));

        // Example: a Mercancia holding three cce11:DescripcionesEspecificas children produces a
        // list of three objects in document order; with none, the field is not touched.
        var eDescripcionesEspecificas = parent.select("cce11|DescripcionesEspecificas");

        if (eDescripcionesEspecificas.size() > 0) {
            this.setDescripcionesEspecificas(new ArrayList<>());

            for (int i = 0; i < eDescripcionesEspecificas.size(); i++) {
                var eDescripcion = eDescripcionesEspecificas.get(i);

                this.getDescripcionesEspecificas().add(new DescripcionesEspecificasCce11().parse(eDescripcion));
            }

        }

        return this;
    }

    @Override
    public XmlReadable readXml(Element e) {
        return this.parse(e);
    }
}
