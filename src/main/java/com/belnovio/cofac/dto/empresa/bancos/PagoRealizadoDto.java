/*
 * Payment record that ties a beneficiary, the payer and payee bank accounts, a poliza and a
 * received CFDI to one payment of monto in moneda, with its Mxn equivalent.
 */
package com.belnovio.cofac.dto.empresa.bancos;

import com.belnovio.common.dto.AbstractDto;
import java.math.BigDecimal;
import java.util.Date;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PagoRealizadoDto extends AbstractDto {
    int id;
    String aplicaPara;
    int beneficiarioId;
    String beneficiarioNombre;
    String beneficiarioRfc;
    Date cfdiFechaExpedicion;
    String comentarios;
    String concepto;
    Date creacion;
    String cuentaEmisorBancoNombre;
    String cuentaEmisorBancoRfc;
    String cuentaEmisorCuenta;
    int cuentaEmisorId;
    String cuentaReceptorBancoNombre;
    String cuentaReceptorBancoRfc;
    String cuentaReceptorCuenta;
    int cuentaReceptorId;
    String deducible;
    int egresoId;
    Date fechaPago;
    String formaPago;
    /**
     * Kept as a plain string rather than a numeric amount.
     */
    String impuestosMxn;
    int ingresoId;
    String moneda;
    BigDecimal monto;
    BigDecimal montoMxn;
    int movimientos;
    String numeroOperacion;
    String poliza;
    int polizaId;
    Date recibidoFechaExpedicion;
    String recibidoFolio;
    int recibidoId;
    String recibidoModalidad;
    String recibidoSerie;
    String recibidoSerieFolio;
    String recibidoStatus;
    String recibidoUuid;
    int recibidoXmlId;
    /**
     * timbrado starts false, and int ids such as egresoId and ingresoId start at 0. An unlinked id
     * therefore reads as 0.
     */
    boolean timbrado;
    BigDecimal tipoCambio;
    String tipoDocumento;
}
