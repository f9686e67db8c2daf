/*
 * Plain holder of running tax bases and discounts, with one public mutable field per kind plus a
 * map of named tax amounts; callers read and write the fields directly.
 */
package com.belnovio.cofac.dto.empresa.impuestos.support;

import com.belnovio.common.util.NumericUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class BasesImpuestos {
    public BigDecimal baseIsr = NumericUtils.ZERO;
    public BigDecimal descIsr = NumericUtils.ZERO;
    public BigDecimal baseIvaGral = NumericUtils.ZERO;
    public BigDecimal baseIvaZfn = NumericUtils.ZERO;
    public BigDecimal baseIvaZfs = NumericUtils.ZERO;
    public BigDecimal baseIvaCero = NumericUtils.ZERO;
    public BigDecimal baseIvaExento = NumericUtils.ZERO;
    public BigDecimal baseNoObjeto = NumericUtils.ZERO;

    /**
     * Each discount matches the base with the same suffix above and, like it, starts at
     * NumericUtils.ZERO.
     */
    public BigDecimal descIvaGral = NumericUtils.ZERO;
    public BigDecimal descIvaZfn = NumericUtils.ZERO;
    public BigDecimal descIvaZfs = NumericUtils.ZERO;
    public BigDecimal descIvaCero = NumericUtils.ZERO;
    public BigDecimal descIvaExento = NumericUtils.ZERO;
    public BigDecimal descNoObjeto = NumericUtils.ZERO;

    /**
     * Starts empty and belongs to this instance; its string keys are set by callers.
     */
    public Map<String, BigDecimal> impuestosMap = new HashMap<>();
}
