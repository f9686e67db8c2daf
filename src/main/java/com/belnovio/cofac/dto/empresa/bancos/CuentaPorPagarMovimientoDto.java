/*
 * One payment applied to a payable. Fields prefixed cuenta describe the payable and its CFDI, and
 * fields prefixed pagoRealizado describe the payment itself. parcialidad, saldoAnterior and
 * saldoInsoluto place the payment within the payable's sequence of payments.
 */
package com.belnovio.cofac.dto.empresa.bancos;

import com.belnovio.common.dto.AbstractDto;
import java.math.BigDecimal;
import java.util.Date;
import lombok.Getter;
import lombok.Setter;
import org.json.JSONObject;

@Getter
@Setter
public class CuentaPorPagarMovimientoDto extends AbstractDto {
    int id;
    int cuentaBeneficiarioId;
    String cuentaCfdiFolio;
    String cuentaCfdiLugarExpedicion;
    String cuentaCfdiMetodoPago;
    String cuentaCfdiMoneda;
    String cuentaCfdiSerie;
    BigDecimal cuentaCfdiTipoCambio;
    String cuentaCfdiUuid;
    String cuentaConcepto;
    int cuentaEgresoId;
    Date cuentaFecha;
    int cuentaId;
    int cuentaIngresoId;
    String cuentaOrigen;
    int cuentaPolizaCancelacionId;
    int cuentaPolizaPasivoId;
    BigDecimal cuentaTotal;
    BigDecimal cuentaTotalMxn;
    BigDecimal importePagado;
    BigDecimal importePagadoMxn;
    /**
     * Taxes are held here as a JSONObject and below as the pagoRealizadoImpuestosMxn string; the
     * two are separate fields with no link between them.
     */
    JSONObject impuestosJson;
    String moneda;
    String pagoRealizadoConcepto;
    Date pagoRealizadoFecha;
    String pagoRealizadoForma;
    int pagoRealizadoId;
    String pagoRealizadoImpuestosMxn;
    String pagoRealizadoMoneda;
    BigDecimal pagoRealizadoMonto;
    BigDecimal pagoRealizadoMontoMxn;
    String pagoRealizadoNumeroOperacion;
    String pagoRealizadoPoliza;
    int pagoRealizadoPolizaId;
    int pagoRealizadoRecibidoId;
    String pagoRealizadoRecibidoSerieFolio;
    String pagoRealizadoRecibidoUuid;
    BigDecimal pagoRealizadoTipoCambio;
    /**
     * Reads 0 until set because it is an int, while the BigDecimal balances below stay null until
     * they are assigned.
     */
    int parcialidad;
    BigDecimal saldoAnterior;
    BigDecimal saldoInsoluto;
    BigDecimal tipoCambio;
}
