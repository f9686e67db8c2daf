/*
 * Receivable record that brings together the client, the originating ingreso CFDI and sale, the
 * document amounts, payment progress, and the pasivo and cancellation polizas.
 */
package com.belnovio.cofac.dto.empresa.bancos;

import com.belnovio.common.dto.AbstractDto;
import java.math.BigDecimal;
import java.util.Date;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CuentaPorCobrarDto extends AbstractDto {
    int id;
    int clienteId;
    String clienteNombre;
    String clienteRfc;
    String comentarios;
    String concepto;
    Date creacion;
    BigDecimal docDescuento;
    BigDecimal docSubtotal;
    BigDecimal docTotal;
    Date fecha;
    int ingresoId;
    String ingresoLugarExpedicion;
    String ingresoMetodoPago;
    String ingresoModalidad;
    String ingresoSerieFolio;
    String ingresoTipoComprobante;
    String ingresoUuid;
    String moneda;
    int movimientos;
    /**
     * Amounts come in pairs, one in the original currency and one in Mxn. moneda and tipoCambio
     * sit alongside them, but nothing here converts one amount into the other.
     */
    BigDecimal pagado;
    BigDecimal pagadoMxn;
    String personaNombre;
    String personaRfc;
    String polizaCancelacion;
    int polizaCancelacionId;
    String polizaPasivo;
    int polizaPasivoId;
    BigDecimal saldo;
    BigDecimal saldoMxn;
    String status;
    BigDecimal tipoCambio;
    BigDecimal total;
    BigDecimal totalMxn;
    String ventaFolio;
    int ventaId;
    String ventaTipo;
}
