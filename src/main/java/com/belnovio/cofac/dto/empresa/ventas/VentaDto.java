/*
 * Carries one sale: register, branch, terminal, customer, table and waiter, dates, money totals,
 * payment data, document texts and the link to the income CFDI issued for it.
 */
package com.belnovio.cofac.dto.empresa.ventas;

import com.belnovio.common.dto.AbstractDto;
import java.math.BigDecimal;
import java.util.Date;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class VentaDto extends AbstractDto {
    int id;
    int cajaId;
    String cajaNombre;
    String cajero;
    BigDecimal cambio;
    int clienteId;
    String clienteNombre;
    String clienteRfc;
    int convertidaId;
    BigDecimal descuento;
    int devueltaId;
    String documento;
    String documentoDos;
    String documentoTres;
    int domicilioId;
    boolean entregaDomicilio;
    Date fecha;
    Date fechaEntrega;
    Date fechaPago;
    String folio;
    int folioi;
    int impresiones;
    BigDecimal impuestos;
    String impuestosJson;
    String ingresoEnviado;
    int ingresoId;
    String ingresoSerieFolio;
    String ingresoUuid;
    /**
     * Unlike the other ids, the XML id is an Integer, so it can hold null, while the int ids read
     * as 0 when unset.
     */
    Integer ingresoXmlId;
    String mesa;
    int mesaId;
    String mesero;
    String metodoPago;
    String moneda;
    BigDecimal montoUsd;
    String mpDetalle;
    int numero;
    String observaciones;
    BigDecimal pago;
    boolean paraLlevar;
    int personas;
    int productos;
    boolean remision;
    String status;
    String statusBanco;
    BigDecimal subtotal;
    String sucursalAlias;
    int sucursalId;
    int terminalId;
    String terminalNombre;
    String tipo;
    String tipoDocumento;
    BigDecimal total;
    int ventaCajaId;
}
