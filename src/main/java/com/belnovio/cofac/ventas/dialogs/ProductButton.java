package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.inventarios.AlmacenProductoDto;

import javax.swing.JButton;

/**
 * Boton de un producto, muestra su clave y descripcion
 */
final class ProductButton extends JButton {
    AlmacenProductoDto product;
    final WarehouseSelectorDialog owner;

    /**
     * Constructor
     *
     * @param owner WarehouseSelectorDialog
     * @param product AlmacenProductoDto
     */
    ProductButton(WarehouseSelectorDialog owner, AlmacenProductoDto product){
        // The "clave - descripcion" label is fixed here. product must be non-null, and later
        // changes to it leave the text unchanged.
        super(product.getClave() + " - " + product.getDescripcion());
        this.owner = owner;
        this.product = product;
    }
}
