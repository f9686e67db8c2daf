/*
 * Carta porte shipment data: origin, destination, load date, goods, vehicle plates and operador.
 * Quantity and weight are strings, so no numeric check happens here.
 */
package com.belnovio.cofac.dto.empresa.cfdi.cartaporte;

import com.belnovio.common.dto.AbstractDto;
import java.util.Date;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CartaPorteDto extends AbstractDto {
    int id;
    String cantidad;
    String destino;
    String diceContiene;
    Date fechaCarga;
    boolean incluirContrato;
    String operador;
    String origen;
    String peso;
    String placaRemolque;
    String placaTractor;
    String remolque;
    String tractor;
}
