package com.belnovio.cofac.tax;

import java.util.List;

/**
 * Interface para proveedores de IDs de impuestos
 */
public interface TaxIdProvider {

	/**
	 * Obtiene lista de IDs de impuestos
	 * 
	 * @return Lista de IDs de impuestos
	 */
	public List<Integer> listTaxIds();

	/*
	 * Callers' other names for the methods above.
	 */

	default List<Integer> getEmpleadosIgnoradosIsn() {
		return listTaxIds();
	}
}
