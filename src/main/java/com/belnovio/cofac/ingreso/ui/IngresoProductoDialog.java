/*
 * Item editor for income documents whose SAT product list is narrowed by a caller-supplied
 * predicate on each product's key. The filtered list is built from the catalog cache on first
 * request and reused afterwards, so later changes to the filter or the catalog are not seen.
 */
package com.belnovio.cofac.ingreso.ui;

import com.belnovio.cofac.Con.Transporte.CatalogCache;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.global.cfdi.ProductoServicioSatDto;

import java.awt.Window;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

public class IngresoProductoDialog extends ItemEditorPanel {

	/**
	 * Receives a product key and returns true to keep that product; a null return would fail when
	 * it is unboxed in the stream filter.
	 */
	private Function<String, Boolean> productoFilter;
	private List<ProductoServicioSatDto> productos;
	
	public IngresoProductoDialog(Window mainFrame, CatalogCache catalogs, List<PersonaDto> personas, List<ImpuestoDto> impuestos, boolean useTasaCuota, boolean useUnidad, boolean usePersonas, Function<String, Boolean> productoFilter) {
		super(mainFrame, catalogs, personas, impuestos, "ingreso", useTasaCuota, useUnidad, usePersonas);
		this.productoFilter = productoFilter;
	}

	@Override
	protected List<ProductoServicioSatDto> loadProductosSat() {
		// The list is computed only once per dialog; repeated calls return the same list instance.
		if (this.productos == null) {
			this.productos = this.catalog.getProductosServicio().stream().filter(
					it -> this.productoFilter.apply(it.getClave())).collect(Collectors.toList());
		}
		return productos;
	}
}
