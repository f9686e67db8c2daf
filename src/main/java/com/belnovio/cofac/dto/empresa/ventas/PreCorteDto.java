/*
 * Records a partial cash count of a register session: cashier, time and number, breakdown text,
 * and totals for cash, entries, exits, system and register. It also holds the fixed fund and the
 * difference.
 */
package com.belnovio.cofac.dto.empresa.ventas;

import com.belnovio.common.dto.AbstractDto;
import java.math.BigDecimal;
import java.util.Date;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PreCorteDto extends AbstractDto {
    int id;
    String cajero;
    String desgloce;
    BigDecimal diferencia;
    Date hora;
    int numero;
    String observaciones;
    BigDecimal totalCaja;
    BigDecimal totalEfectivo;
    BigDecimal totalEntradas;
    BigDecimal totalSalidas;
    BigDecimal totalSistema;
    BigDecimal ventaCajaFondoFijo;
    int ventaCajaId;
}
