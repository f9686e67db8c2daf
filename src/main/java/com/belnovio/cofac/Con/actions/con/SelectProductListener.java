/*
 * Holds one CategoriaProductoDto and, on every action event, passes it to the restaurant sales
 * panel's entrarCategoria. The field is not final, so code within the package may reassign it
 * before the listener fires.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.dto.empresa.inventarios.CategoriaProductoDto;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SelectProductListener implements ActionListener {

    CategoriaProductoDto product;

    final RestaurantSalesPanel owner;

    SelectProductListener(final RestaurantSalesPanel owner, final CategoriaProductoDto product) {
        this.owner = owner;
        this.product = product;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        owner.entrarCategoria(product);
    }

}
