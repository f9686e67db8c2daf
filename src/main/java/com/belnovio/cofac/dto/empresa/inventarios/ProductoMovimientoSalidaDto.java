/*
 * Pairs an entradaId with a salidaId for one productoId, with fecha, cantidad and costo.
 */
package com.belnovio.cofac.dto.empresa.inventarios;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ProductoMovimientoSalidaDto implements Serializable {
    BigDecimal cantidad;
    BigDecimal costo;
    int entradaId;
    Date fecha;
    int productoId;
    int salidaId;

    public ProductoMovimientoSalidaDto() {
    }

    /**
     * Sets only entradaId and cantidad; costo and fecha stay null and the other ids stay 0.
     */
    public ProductoMovimientoSalidaDto(int entradaId, BigDecimal cantidad) {
        this.entradaId = entradaId;
        this.cantidad = cantidad;
    }
}
