package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.dto.empresa.inventarios.ProductoDto;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * ActionListener bound to one product: each action event passes that product to
 * RestaurantSales.seleccionarProducto, and the event itself is ignored.
 */
final class ProductoActionListener implements ActionListener {
	ProductoDto producto;

	final RestaurantSales owner;

	ProductoActionListener(final RestaurantSales owner, final ProductoDto producto) {
		this.owner = owner;
		this.producto = producto;
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		owner.seleccionarProducto(producto);
	}
}
