/*
 * Item dialog for "ingreso" whose SAT product/service list is the shared CartaPorteMercanciasPanel
 * list, narrowed by a caller-supplied predicate on each clave.
 */
package com.belnovio.cofac.cfdi.payment;

import com.belnovio.cofac.cartaporte.transporte.CatalogoCache;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.global.cfdi.ProductoServicioSatDto;

import java.awt.Window;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ProductoServicioSatFilter extends InvoiceItemDialog {
    
    /**
     * A product is kept only when this returns true for its clave.
     */
    private Function<String, Boolean> claveFilter;
    
    private List<ProductoServicioSatDto> cachedProductos;
    
    public ProductoServicioSatFilter(Window parent, CatalogoCache catalogoCache, List<ImpuestoDto> impuestoList,
	    boolean editable, boolean editableTaxes, boolean taxIncluded, Function<String, Boolean> claveFilter) {
	super(parent, catalogoCache, impuestoList, "ingreso", editable, editableTaxes, taxIncluded);
	this.claveFilter = claveFilter;
    }
    
    @Override
    protected List<ProductoServicioSatDto> loadProductoSatList() {
	// Filters once and caches the result, so later calls return the same list and ignore any
	// change to the source or the predicate.
	if (cachedProductos == null) {
	    cachedProductos = CartaPorteMercanciasPanel.getProductosServicio().stream()
		    .filter((p) -> claveFilter.apply(p.getClave())).collect(Collectors.toList());
	}
	return cachedProductos;
    }
}
