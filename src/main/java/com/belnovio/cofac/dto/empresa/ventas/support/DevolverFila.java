package com.belnovio.cofac.dto.empresa.ventas.support;

import com.belnovio.common.util.NumericUtils;

import java.math.BigDecimal;
import java.time.LocalDate;

import org.json.JSONObject;

/**
 * Clase de soporte para el diálogo de devolución o cancelación de un producto.
 *
 */
public class DevolverFila {
    /**
     * Producto para devolver.
     */
    ProductoVentaPorDevolverSupport support;

    /**
     * Desempaquetado de la información de impuestos.
     */
    JSONObject impuestosJson;

    /**
     * Cantidad real a devolver.
     */
    BigDecimal devolverReal;

    /**
     * Cantidad virtual a devolver.
     */
    BigDecimal devolverVirtual;

    /**
     * Cantidad vendida a devolver.
     */
    BigDecimal devolverVendido;

    /**
     * Cantidad total establecida para devolver o cancelar.
     */
    BigDecimal devolverTotal;

    /**
     * Fecha de caducidad.
     */
    LocalDate caducidad;

    /**
     * Parses the tax JSON once, when the row is built. Text that is not a JSON object makes
     * org.json throw JSONException, so no row is created.
     */
    public DevolverFila(ProductoVentaPorDevolverSupport support) {
        this.support = support;
        impuestosJson = new JSONObject(support.getImpuestosJson());
        // All four quantities start at zero so the dialog can add to them without null checks.
        // caducidad stays null until set.
        this.devolverReal = NumericUtils.ZERO;
        this.devolverVirtual = NumericUtils.ZERO;
        this.devolverVendido = NumericUtils.ZERO;
        this.devolverTotal = NumericUtils.ZERO;
    }

    /**
     * @return the support
     */
    public ProductoVentaPorDevolverSupport getSupport() {
        return support;
    }

    /**
     * @param support the support to set
     */
    public void setSupport(ProductoVentaPorDevolverSupport support) {
        // Swapping the product does not re-parse impuestosJson. Set both together to keep them
        // consistent.
        this.support = support;
    }

    /**
     * @return the impuestosJson
     */
    public JSONObject getImpuestosJson() {
        return impuestosJson;
    }

    /**
     * @param impuestosJson the impuestosJson to set
     */
    public void setImpuestosJson(JSONObject impuestosJson) {
        this.impuestosJson = impuestosJson;
    }

    /**
     * @return the devolverReal
     */
    public BigDecimal getDevolverReal() {
        return devolverReal;
    }

    /**
     * @param devolverReal the devolverReal to set
     */
    public void setDevolverReal(BigDecimal devolverReal) {
        this.devolverReal = devolverReal;
    }

    /**
     * @return the devolverVirtual
     */
    public BigDecimal getDevolverVirtual() {
        return devolverVirtual;
    }

    /**
     * @param devolverVirtual the devolverVirtual to set
     */
    public void setDevolverVirtual(BigDecimal devolverVirtual) {
        this.devolverVirtual = devolverVirtual;
    }

    /**
     * @return the devolverVendido
     */
    public BigDecimal getDevolverVendido() {
        return devolverVendido;
    }

    /**
     * @param devolverVendido the devolverVendido to set
     */
    public void setDevolverVendido(BigDecimal devolverVendido) {
        this.devolverVendido = devolverVendido;
    }

    /**
     * @return the devolverTotal
     */
    public BigDecimal getDevolverTotal() {
        return devolverTotal;
    }

    /**
     * @param devolverTotal the devolverTotal to set
     */
    public void setDevolverTotal(BigDecimal devolverTotal) {
        // Stored as given. Nothing here derives it from the real, virtual and sold quantities.
        this.devolverTotal = devolverTotal;
    }

    /**
     * @return the caducidad
     */
    public LocalDate getCaducidad() {
        return caducidad;
    }

    /**
     * @param caducidad the caducidad to set
     */
    public void setCaducidad(LocalDate caducidad) {
        this.caducidad = caducidad;
    }
}
