/*
 * Holds one ProductoDto from construction and, on every action event, passes it to the restaurant
 * sales panel's agregarProductoDirecto. The held field is not final, so code in the package can
 * replace it before an event fires.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.dto.empresa.inventarios.ProductoDto;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SelectOrderListener implements ActionListener {

    ProductoDto order;

    final RestaurantSalesPanel owner;

    SelectOrderListener(final RestaurantSalesPanel owner, final ProductoDto product) {
        this.owner = owner;
        order = product;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        owner.agregarProductoDirecto(order);
    }

}
