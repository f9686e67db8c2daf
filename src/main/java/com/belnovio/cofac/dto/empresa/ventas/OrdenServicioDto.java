/*
 * Carries a service order: customer, type, series, folio, dates, diagnosis and report text, and
 * money totals split into service and materials. It also links to the related sale and to the
 * income CFDI issued for it.
 */
package com.belnovio.cofac.dto.empresa.ventas;

import com.belnovio.common.dto.AbstractDto;
import java.math.BigDecimal;
import java.util.Date;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class OrdenServicioDto extends AbstractDto {
    int id;
    String cliente;
    int clienteId;
    String clienteRfc;
    String descripcion;
    BigDecimal descuento;
    String diagnostico;
    Date fecha;
    int folio;
    BigDecimal impuestos;
    /**
     * Taxes are held twice, as the summed amount impuestos and as a JSON string that this class
     * never parses.
     */
    String impuestosJson;
    int ingresoDirectoId;
    String ingresoEnviado;
    String ingresoSerieFolio;
    String ingresoUuid;
    int ingresoVentaId;
    int ingresoXmlId;
    String lugar;
    String observaciones;
    String reporte;
    String responsable;
    Date retorno;
    String serie;
    String status;
    BigDecimal subtotal;
    String tipo;
    int tipoId;
    BigDecimal total;
    BigDecimal totalMateriales;
    BigDecimal totalServicio;
    String vendedor;
    String ventaFolio;
    int ventaId;
}
