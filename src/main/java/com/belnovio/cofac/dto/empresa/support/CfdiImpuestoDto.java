/*
 * Represents one tax entry with base, rate and amount. It can be built three ways: from a compact
 * JSON object, from explicit values, or from an ImpuestoDto template. Instances sort by posicion
 * through compareTo, so a sorted list of them follows posicion order.
 */
package com.belnovio.cofac.dto.empresa.support;

import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.common.util.NumericUtils;

import java.io.Serializable;
import java.math.BigDecimal;

import org.json.JSONObject;

public class CfdiImpuestoDto implements Serializable, Comparable<CfdiImpuestoDto> {

    String nombreUnico;
    BigDecimal base;
    String siglas;
    String tipo;
    int posicion;
    BigDecimal porcentaje;
    boolean local;
    BigDecimal valor;

    public CfdiImpuestoDto() {
    }

    /**
     * Reads the compact keys b, s, t, pos, por, l and v. The keys s, t and pos are required, and
     * getString or getInt throws JSONException when one is missing; the others fall back to
     * defaults. For {"s":"X","t":"T","pos":1} the result has base and porcentaje null, local false
     * and valor NumericUtils.ZERO.
     */
    public CfdiImpuestoDto(final String nombreUnico, final JSONObject imp) {
        this.nombreUnico = nombreUnico;

        this.base = imp.optBigDecimal("b", null);
        this.siglas = imp.getString("s");
        this.tipo = imp.getString("t");
        this.posicion = imp.getInt("pos");
        this.porcentaje = imp.optBigDecimal("por", null);
        this.local = imp.optBoolean("l");
        this.valor = imp.optBigDecimal("v", NumericUtils.ZERO);
    }

    public CfdiImpuestoDto(final String nombreUnico, final BigDecimal base, final String siglas, final String tipo,
            final int posicion,
            final BigDecimal porcentaje, final boolean local, final BigDecimal valor) {
        this.nombreUnico = nombreUnico;
        this.base = base;
        this.siglas = siglas;
        this.tipo = tipo;
        this.posicion = posicion;
        this.porcentaje = porcentaje;
        this.local = local;
        this.valor = valor;
    }

    /**
     * Copies the identifying and rate fields from the template but sets base and valor to
     * NumericUtils.ZERO instead of reading them from it, so every instance built this way starts
     * its amounts from that value rather than null.
     */
    public CfdiImpuestoDto(final ImpuestoDto impuesto) {
        this.nombreUnico = impuesto.getNombreUnico();
        this.base = NumericUtils.ZERO;
        this.siglas = impuesto.getSiglas();
        this.tipo = impuesto.getTipo();
        this.posicion = impuesto.getPosicion();
        this.porcentaje = impuesto.getPorcentaje();
        this.local = impuesto.isLocal();
        this.valor = NumericUtils.ZERO;
    }

    public String getNombreUnico() {
        return nombreUnico;
    }

    public void setNombreUnico(String nombreUnico) {
        this.nombreUnico = nombreUnico;
    }

    public BigDecimal getBase() {
        return base;
    }

    public void setBase(BigDecimal base) {
        this.base = base;
    }

    public String getSiglas() {
        return siglas;
    }

    public void setSiglas(String siglas) {
        this.siglas = siglas;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public int getPosicion() {
        return posicion;
    }

    public void setPosicion(int posicion) {
        this.posicion = posicion;
    }

    public BigDecimal getPorcentaje() {
        return porcentaje;
    }

    public void setPorcentaje(BigDecimal porcentaje) {
        this.porcentaje = porcentaje;
    }

    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public BigDecimal getValor() {
        return valor;
    }

    public void setValor(BigDecimal valor) {
        this.valor = valor;
    }

    /**
     * Orders ascending by posicion using subtraction. Positions 3 and 1 give 2, so the first sorts
     * after the second; equal positions give 0 and keep their input order under a stable sort such
     * as Collections.sort.
     */
    @Override
    public int compareTo(final CfdiImpuestoDto t) {
        return this.getPosicion() - t.getPosicion();
    }
}
