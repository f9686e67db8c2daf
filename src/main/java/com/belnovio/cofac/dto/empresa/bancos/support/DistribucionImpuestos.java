/*
 * Holds one document's tax breakdown, keyed by compId and serieFolioUuid. Alongside its subtotal,
 * total and a JSONObject, it stores base and desc amounts for Isr and six categories: IvaGral,
 * IvaZfn, IvaZfs, IvaCero, IvaExento and NoObjeto. Every stored value is set from outside through
 * setters. The only derived values are the six getBaseNeta methods, which on each call pass one
 * base and its matching desc to NumericUtils.bgDel, so they follow any later change to either
 * field.
 */
package com.belnovio.cofac.dto.empresa.bancos.support;

import com.belnovio.common.util.NumericUtils;

import java.math.BigDecimal;

import org.json.JSONObject;

public class DistribucionImpuestos {
    int compId;
    String serieFolioUuid;
    BigDecimal subtotal, total;
    /**
     * Stored as given; nothing in this class reads it or keeps it in step with the BigDecimal
     * fields.
     */
    JSONObject json;

    /**
     * These are three separate values; this class never computes ivaGral from ivaGral16 and
     * ivaGral8, so the caller decides how they relate.
     */
    BigDecimal ivaGral16, ivaGral8, ivaGral;
    /**
     * Isr has a base and a desc but, unlike the other categories, no getBaseNeta method here.
     */
    BigDecimal baseIsr, descIsr;
    BigDecimal baseIvaGral;
    BigDecimal baseIvaZfn;
    BigDecimal baseIvaZfs;
    BigDecimal baseIvaCero;
    BigDecimal baseIvaExento;
    BigDecimal baseNoObjeto;
    /**
     * Each desc field pairs with the base field of the same suffix, and the getBaseNeta methods
     * below rely on that pairing, so a new category needs both fields and a matching getter.
     */
    BigDecimal descIvaGral;
    BigDecimal descIvaZfn;
    BigDecimal descIvaZfs;
    BigDecimal descIvaCero;
    BigDecimal descIvaExento;
    BigDecimal descNoObjeto;

    public int getCompId() {
        return compId;
    }

    public void setCompId(int compId) {
        this.compId = compId;
    }

    public String getSerieFolioUuid() {
        return serieFolioUuid;
    }

    public void setSerieFolioUuid(String serieFolioUuid) {
        this.serieFolioUuid = serieFolioUuid;
    }

    public BigDecimal getSubtotal() {
        return subtotal;
    }

    public void setSubtotal(BigDecimal subtotal) {
        this.subtotal = subtotal;
    }

    public BigDecimal getTotal() {
        return total;
    }

    public void setTotal(BigDecimal total) {
        this.total = total;
    }

    public JSONObject getJson() {
        return json;
    }

    public void setJson(JSONObject json) {
        this.json = json;
    }

    public BigDecimal getIvaGral16() {
        return ivaGral16;
    }

    public void setIvaGral16(BigDecimal ivaGral16) {
        this.ivaGral16 = ivaGral16;
    }

    public BigDecimal getIvaGral8() {
        return ivaGral8;
    }

    public void setIvaGral8(BigDecimal ivaGral8) {
        this.ivaGral8 = ivaGral8;
    }

    public BigDecimal getIvaGral() {
        return ivaGral;
    }

    public void setIvaGral(BigDecimal ivaGral) {
        this.ivaGral = ivaGral;
    }

    public BigDecimal getBaseIsr() {
        return baseIsr;
    }

    public void setBaseIsr(BigDecimal baseIsr) {
        this.baseIsr = baseIsr;
    }

    public BigDecimal getDescIsr() {
        return descIsr;
    }

    public void setDescIsr(BigDecimal descIsr) {
        this.descIsr = descIsr;
    }

    public BigDecimal getBaseIvaGral() {
        return baseIvaGral;
    }

    public void setBaseIvaGral(BigDecimal baseIvaGral) {
        this.baseIvaGral = baseIvaGral;
    }

    public BigDecimal getBaseIvaZfn() {
        return baseIvaZfn;
    }

    public void setBaseIvaZfn(BigDecimal baseIvaZfn) {
        this.baseIvaZfn = baseIvaZfn;
    }

    public BigDecimal getBaseIvaZfs() {
        return baseIvaZfs;
    }

    public void setBaseIvaZfs(BigDecimal baseIvaZfs) {
        this.baseIvaZfs = baseIvaZfs;
    }

    public BigDecimal getBaseIvaCero() {
        return baseIvaCero;
    }

    public void setBaseIvaCero(BigDecimal baseIvaCero) {
        this.baseIvaCero = baseIvaCero;
    }

    public BigDecimal getBaseIvaExento() {
        return baseIvaExento;
    }

    public void setBaseIvaExento(BigDecimal baseIvaExento) {
        this.baseIvaExento = baseIvaExento;
    }

    public BigDecimal getBaseNoObjeto() {
        return baseNoObjeto;
    }

    public void setBaseNoObjeto(BigDecimal baseNoObjeto) {
        this.baseNoObjeto = baseNoObjeto;
    }

    public BigDecimal getDescIvaGral() {
        return descIvaGral;
    }

    public void setDescIvaGral(BigDecimal descIvaGral) {
        this.descIvaGral = descIvaGral;
    }

    public BigDecimal getDescIvaZfn() {
        return descIvaZfn;
    }

    public void setDescIvaZfn(BigDecimal descIvaZfn) {
        this.descIvaZfn = descIvaZfn;
    }

    /**
     * The getter and setter for descIvaCero are split around the Zfs pair but act on the same
     * field.
     */
    public BigDecimal getDescIvaCero() {
        return descIvaCero;
    }

    public BigDecimal getDescIvaZfs() {
        return descIvaZfs;
    }

    public void setDescIvaZfs(BigDecimal descIvaZfs) {
        this.descIvaZfs = descIvaZfs;
    }

    public void setDescIvaCero(BigDecimal descIvaCero) {
        this.descIvaCero = descIvaCero;
    }

    public BigDecimal getDescIvaExento() {
        return descIvaExento;
    }

    public void setDescIvaExento(BigDecimal descIvaExento) {
        this.descIvaExento = descIvaExento;
    }

    public BigDecimal getDescNoObjeto() {
        return descNoObjeto;
    }

    public void setDescNoObjeto(BigDecimal descNoObjeto) {
        this.descNoObjeto = descNoObjeto;
    }

    /**
     * Nothing is cached: each call hands the current baseIvaGral and descIvaGral to
     * NumericUtils.bgDel, so any null handling comes from that method.
     */
    public BigDecimal getBaseNetaIvaGral() {
        return NumericUtils.bgDel(baseIvaGral, descIvaGral);
    }

    /**
     * The Zfn and Zfs categories follow the same pattern, each pairing its base with the desc of
     * the same suffix.
     */
    public BigDecimal getBaseNetaIvaZfn() { return NumericUtils.bgDel(baseIvaZfn, descIvaZfn);}
    public BigDecimal getBaseNetaIvaZfs() { return NumericUtils.bgDel(baseIvaZfs, descIvaZfs);}

    public BigDecimal getBaseNetaIvaCero()  {
        return NumericUtils.bgDel(baseIvaCero, descIvaCero);
    }

    public BigDecimal getBaseNetaIvaExento()  {
        return NumericUtils.bgDel(baseIvaExento, descIvaExento);
    }

    public BigDecimal getBaseNetaNoObjeto()  {
        return NumericUtils.bgDel(baseNoObjeto, descNoObjeto);
    }
}
