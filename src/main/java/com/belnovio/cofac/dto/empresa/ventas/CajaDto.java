/*
 * Describes a point-of-sale register: its branch and master register by id and name, its type, and
 * flags for disabling, price changes, discounts, presale-only and multiple sellers.
 */
package com.belnovio.cofac.dto.empresa.ventas;

import com.belnovio.common.dto.AbstractDto;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CajaDto extends AbstractDto {
    int id;
    String cajaMaestra;
    int cajaMaestraId;
    boolean deshabilitada;
    boolean modificarPrecio;
    String nombre;
    boolean permitirDescuentos;
    boolean soloPreventa;
    String sucursalAlias;
    int sucursalId;
    String tipo;
    boolean variosVendedores;
}
