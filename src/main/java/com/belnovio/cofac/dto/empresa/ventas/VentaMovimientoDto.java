/*
 * Records one cash movement in a register session: type, time, cashier, customer, payment form,
 * amount, status and the id of a related collection.
 */
package com.belnovio.cofac.dto.empresa.ventas;

import com.belnovio.common.dto.AbstractDto;
import java.math.BigDecimal;
import java.util.Date;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class VentaMovimientoDto extends AbstractDto {
    int id;
    String cajero;
    int clienteId;
    String clienteNombre;
    int cobroRealizadoId;
    String formaPago;
    Date hora;
    BigDecimal importe;
    String observaciones;
    String status;
    String tipo;
    int ventaCajaId;
}
