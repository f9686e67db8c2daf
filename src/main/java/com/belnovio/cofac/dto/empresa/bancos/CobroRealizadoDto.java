/*
 * Holds one cobro record as flat fields. These cover the cliente and concepto, the payment itself,
 * the emisor and receptor bank accounts, its poliza, amounts in MXN, and a block of emitido and
 * cfdi values for a related issued document. Each field has a plain getter/setter pair with no
 * checks or derived values, so setting monto or tipoCambio leaves montoMxn unchanged. Only
 * fechaPago has its own Jackson serializer and deserializer; the other Date fields use whatever
 * Date handling the ObjectMapper is configured with.
 */
package com.belnovio.cofac.dto.empresa.bancos;

import com.belnovio.cofac.dto.jackson.DateDeserializer;
import com.belnovio.cofac.dto.jackson.DateSerializer;
import com.belnovio.common.dto.AbstractDto;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.math.BigDecimal;
import java.util.Date;

public class CobroRealizadoDto extends AbstractDto {
    /**
     * Fields have package access, so classes in com.belnovio.cofac.dto.empresa.bancos can bypass
     * the accessors; ints start at 0 and object fields at null until set.
     */
    int id;
    Date creacion;

    /**
     * ingresoId and egresoId are separate ints that both read 0 until set, and nothing here
     * requires that only one of them be filled.
     */
    int ingresoId;
    int egresoId;
    int clienteId;

    String clienteNombre;
    String clienteRfc;
    String concepto;
    String tipoDocumento;
    String aplicaPara;
    /**
     * acumulable is stored as a String rather than a boolean, and no value is checked here.
     */
    String acumulable;

    /**
     * Jackson merges annotations on a field into the matching property, so these converters also
     * govern fechaPago when it is read or written through getFechaPago and setFechaPago.
     */
    @JsonDeserialize(using = DateDeserializer.class)
    @JsonSerialize(using = DateSerializer.class)
    Date fechaPago;
    String formaPago;
    String numeroOperacion;
    BigDecimal monto;
    String moneda;
    /**
     * moneda, tipoCambio and monto are independent values; this class never checks that a
     * tipoCambio is present for a given moneda.
     */
    BigDecimal tipoCambio;

    /**
     * The emisor and receptor account groups mirror each other field for field: an int id plus
     * cuenta, banco RFC and banco name strings, each set on its own.
     */
    int cuentaEmisorId;
    String cuentaEmisorCuenta;
    String cuentaEmisorBancoRfc;
    String cuentaEmisorBancoNombre;

    int cuentaReceptorId;
    String cuentaReceptorCuenta;
    String cuentaReceptorBancoRfc;
    String cuentaReceptorBancoNombre;
    String extra;

    int polizaId;
    String poliza;

    /**
     * montoMxn is a BigDecimal but impuestosMxn is a String, so any taxes it lists are left
     * unparsed here.
     */
    BigDecimal montoMxn;
    String impuestosMxn;
    String comentarios;

    int emitidoId;
    String emitidoModalidad;
    String emitidoStatus;
    Date emitidoFechaExpedicion;
    String emitidoSerie;
    String emitidoFolio;
    /**
     * emitidoSerieFolio is stored, not built from emitidoSerie and emitidoFolio, so a caller that
     * changes either one must also set it to keep the three in step.
     */
    String emitidoSerieFolio;
    /**
     * emitidoEnviado is text while timbrado is a boolean; neither carries any status logic here.
     */
    String emitidoEnviado;
    String emitidoUuid;
    int emitidoXmlId;
    Date cfdiFechaExpedicion;
    /**
     * timbrado starts false and movimientos starts at 0, so a new instance reads as not timbrado
     * with zero movimientos until they are set.
     */
    boolean timbrado;
    int movimientos;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Date getters return the stored Date object itself, so a caller that changes it also changes
     * this DTO's value; this holds for every Date field here.
     */
    public Date getCreacion() {
        return creacion;
    }

    public void setCreacion(Date creacion) {
        this.creacion = creacion;
    }

    public int getIngresoId() {
        return ingresoId;
    }

    public void setIngresoId(int ingresoId) {
        this.ingresoId = ingresoId;
    }

    public int getEgresoId() {
        return egresoId;
    }

    public void setEgresoId(int egresoId) {
        this.egresoId = egresoId;
    }

    public int getClienteId() {
        return clienteId;
    }

    public void setClienteId(int clienteId) {
        this.clienteId = clienteId;
    }

    public String getClienteNombre() {
        return clienteNombre;
    }

    public void setClienteNombre(String clienteNombre) {
        this.clienteNombre = clienteNombre;
    }

    public String getClienteRfc() {
        return clienteRfc;
    }

    public void setClienteRfc(String clienteRfc) {
        this.clienteRfc = clienteRfc;
    }

    public String getConcepto() {
        return concepto;
    }

    public void setConcepto(String concepto) {
        this.concepto = concepto;
    }

    public String getTipoDocumento() {
        return tipoDocumento;
    }

    public void setTipoDocumento(String tipoDocumento) {
        this.tipoDocumento = tipoDocumento;
    }

    public String getAplicaPara() {
        return aplicaPara;
    }

    public void setAplicaPara(String aplicaPara) {
        this.aplicaPara = aplicaPara;
    }

    public String getAcumulable() {
        return acumulable;
    }

    public void setAcumulable(String acumulable) {
        this.acumulable = acumulable;
    }

    public Date getFechaPago() {
        return fechaPago;
    }

    /**
     * Stores the given Date as is; the Jackson converters act only during serialization and
     * deserialization, not on direct setter calls.
     */
    public void setFechaPago(Date fechaPago) {
        this.fechaPago = fechaPago;
    }

    public String getFormaPago() {
        return formaPago;
    }

    public void setFormaPago(String formaPago) {
        this.formaPago = formaPago;
    }

    public String getNumeroOperacion() {
        return numeroOperacion;
    }

    public void setNumeroOperacion(String numeroOperacion) {
        this.numeroOperacion = numeroOperacion;
    }

    public BigDecimal getMonto() {
        return monto;
    }

    public void setMonto(BigDecimal monto) {
        this.monto = monto;
    }

    public String getMoneda() {
        return moneda;
    }

    public void setMoneda(String moneda) {
        this.moneda = moneda;
    }

    public BigDecimal getTipoCambio() {
        return tipoCambio;
    }

    public void setTipoCambio(BigDecimal tipoCambio) {
        this.tipoCambio = tipoCambio;
    }

    public int getCuentaEmisorId() {
        return cuentaEmisorId;
    }

    public void setCuentaEmisorId(int cuentaEmisorId) {
        this.cuentaEmisorId = cuentaEmisorId;
    }

    public String getCuentaEmisorCuenta() {
        return cuentaEmisorCuenta;
    }

    public void setCuentaEmisorCuenta(String cuentaEmisorCuenta) {
        this.cuentaEmisorCuenta = cuentaEmisorCuenta;
    }

    public String getCuentaEmisorBancoRfc() {
        return cuentaEmisorBancoRfc;
    }

    public void setCuentaEmisorBancoRfc(String cuentaEmisorBancoRfc) {
        this.cuentaEmisorBancoRfc = cuentaEmisorBancoRfc;
    }

    public String getCuentaEmisorBancoNombre() {
        return cuentaEmisorBancoNombre;
    }

    public void setCuentaEmisorBancoNombre(String cuentaEmisorBancoNombre) {
        this.cuentaEmisorBancoNombre = cuentaEmisorBancoNombre;
    }

    public int getCuentaReceptorId() {
        return cuentaReceptorId;
    }

    public void setCuentaReceptorId(int cuentaReceptorId) {
        this.cuentaReceptorId = cuentaReceptorId;
    }

    public String getCuentaReceptorCuenta() {
        return cuentaReceptorCuenta;
    }

    public void setCuentaReceptorCuenta(String cuentaReceptorCuenta) {
        this.cuentaReceptorCuenta = cuentaReceptorCuenta;
    }

    public String getCuentaReceptorBancoRfc() {
        return cuentaReceptorBancoRfc;
    }

    public void setCuentaReceptorBancoRfc(String cuentaReceptorBancoRfc) {
        this.cuentaReceptorBancoRfc = cuentaReceptorBancoRfc;
    }

    public String getCuentaReceptorBancoNombre() {
        return cuentaReceptorBancoNombre;
    }

    public void setCuentaReceptorBancoNombre(String cuentaReceptorBancoNombre) {
        this.cuentaReceptorBancoNombre = cuentaReceptorBancoNombre;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public int getPolizaId() {
        return polizaId;
    }

    public void setPolizaId(int polizaId) {
        this.polizaId = polizaId;
    }

    /**
     * poliza is a String kept beside polizaId, and updating one leaves the other unchanged.
     */
    public String getPoliza() {
        return poliza;
    }

    public void setPoliza(String poliza) {
        this.poliza = poliza;
    }

    public BigDecimal getMontoMxn() {
        return montoMxn;
    }

    public void setMontoMxn(BigDecimal montoMxn) {
        this.montoMxn = montoMxn;
    }

    public String getImpuestosMxn() {
        return impuestosMxn;
    }

    public void setImpuestosMxn(String impuestosMxn) {
        this.impuestosMxn = impuestosMxn;
    }

    public String getComentarios() {
        return comentarios;
    }

    public void setComentarios(String comentarios) {
        this.comentarios = comentarios;
    }

    public int getEmitidoId() {
        return emitidoId;
    }

    public void setEmitidoId(int emitidoId) {
        this.emitidoId = emitidoId;
    }

    public String getEmitidoModalidad() {
        return emitidoModalidad;
    }

    public void setEmitidoModalidad(String emitidoModalidad) {
        this.emitidoModalidad = emitidoModalidad;
    }

    public String getEmitidoStatus() {
        return emitidoStatus;
    }

    public void setEmitidoStatus(String emitidoStatus) {
        this.emitidoStatus = emitidoStatus;
    }

    public Date getEmitidoFechaExpedicion() {
        return emitidoFechaExpedicion;
    }

    public void setEmitidoFechaExpedicion(Date emitidoFechaExpedicion) {
        this.emitidoFechaExpedicion = emitidoFechaExpedicion;
    }

    public String getEmitidoSerie() {
        return emitidoSerie;
    }

    public void setEmitidoSerie(String emitidoSerie) {
        this.emitidoSerie = emitidoSerie;
    }

    public String getEmitidoFolio() {
        return emitidoFolio;
    }

    public void setEmitidoFolio(String emitidoFolio) {
        this.emitidoFolio = emitidoFolio;
    }

    public String getEmitidoSerieFolio() {
        return emitidoSerieFolio;
    }

    public void setEmitidoSerieFolio(String emitidoSerieFolio) {
        this.emitidoSerieFolio = emitidoSerieFolio;
    }

    public String getEmitidoEnviado() {
        return emitidoEnviado;
    }

    public void setEmitidoEnviado(String emitidoEnviado) {
        this.emitidoEnviado = emitidoEnviado;
    }

    public String getEmitidoUuid() {
        return emitidoUuid;
    }

    public void setEmitidoUuid(String emitidoUuid) {
        this.emitidoUuid = emitidoUuid;
    }

    public int getEmitidoXmlId() {
        return emitidoXmlId;
    }

    public void setEmitidoXmlId(int emitidoXmlId) {
        this.emitidoXmlId = emitidoXmlId;
    }

    public Date getCfdiFechaExpedicion() {
        return cfdiFechaExpedicion;
    }

    public void setCfdiFechaExpedicion(Date cfdiFechaExpedicion) {
        this.cfdiFechaExpedicion = cfdiFechaExpedicion;
    }

    public boolean isTimbrado() {
        return timbrado;
    }

    public void setTimbrado(boolean timbrado) {
        this.timbrado = timbrado;
    }

    public int getMovimientos() {
        return movimientos;
    }

    /**
     * No lower bound is enforced, so any int count is stored as given.
     */
    public void setMovimientos(int movimientos) {
        this.movimientos = movimientos;
    }
}
