/*
 * Plain holder of VAT amounts, acts per VAT category and their discounts, all as public mutable
 * fields starting at NumericUtils.ZERO.
 */
package com.belnovio.cofac.dto.empresa.impuestos.support;

import com.belnovio.common.util.NumericUtils;

import java.math.BigDecimal;

public class BasesIva {
    /**
     * The two rate fields are kept apart from the per-category acts totals below.
     */
    public BigDecimal ivaTasaGral = NumericUtils.ZERO;
    public BigDecimal ivaTasa8 = NumericUtils.ZERO;
    public BigDecimal actosIvaGral = NumericUtils.ZERO;
    public BigDecimal actosIvaZfn = NumericUtils.ZERO;
    public BigDecimal actosIvaZfs = NumericUtils.ZERO;
    public BigDecimal actosIvaCero = NumericUtils.ZERO;
    public BigDecimal actosIvaExento = NumericUtils.ZERO;
    public BigDecimal actosNoObjeto = NumericUtils.ZERO;

    /**
     * Each discount pairs with the acts field of the same suffix above.
     */
    public BigDecimal descIvaGral = NumericUtils.ZERO;
    public BigDecimal descIvaZfn = NumericUtils.ZERO;
    public BigDecimal descIvaZfs = NumericUtils.ZERO;
    public BigDecimal descIvaCero = NumericUtils.ZERO;
    public BigDecimal descIvaExento = NumericUtils.ZERO;
    public BigDecimal descNoObjeto = NumericUtils.ZERO;
}
