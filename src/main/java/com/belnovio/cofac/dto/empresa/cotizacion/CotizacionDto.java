/*
 * Holds one cotizacion header, carrying cliente, cotizador and sucursal both as ids and as
 * denormalized names and contact data, with BigDecimal subtotal, descuento and total.
 */
package com.belnovio.cofac.dto.empresa.cotizacion;

import com.belnovio.common.dto.AbstractDto;
import java.math.BigDecimal;
import java.util.Date;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CotizacionDto extends AbstractDto {
    int id;
    String cfdis;
    int clienteId;
    String clienteNombre;
    String clienteRfc;
    String contacto;
    String correo;
    String cotizador;
    String cotizadorCorreo;
    int cotizadorId;
    String cotizadorTelefono;
    BigDecimal descuento;
    int domicilioId;
    String enviado;
    String extra;
    Date fecha;
    int folio;
    /**
     * Taxes travel as a JSON string; nothing in this class parses it or checks it against subtotal
     * and total.
     */
    String impuestosJson;
    String moneda;
    String motivo;
    String serie;
    String status;
    BigDecimal subtotal;
    String sucursal;
    int sucursalId;
    BigDecimal total;
    Date vigencia;
}
