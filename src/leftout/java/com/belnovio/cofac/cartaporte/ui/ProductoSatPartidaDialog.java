/*
 * Line dialog whose product list is the SAT product/service catalogue, narrowed by a key filter
 * supplied by the caller.
 */
package com.belnovio.cofac.cartaporte.ui;

import com.belnovio.cofac.cartaporte.transporte.CatalogoCache;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.global.cfdi.ProductoServicioSatDto;

import java.awt.Window;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ProductoSatPartidaDialog extends ItemDialog {

	public ProductoSatPartidaDialog(Window owner,CatalogoCache cache,List<ImpuestoDto> taxes,boolean includes,boolean edit,boolean allowExtra,Function<String, Boolean> satCodeFilter) {
		super(owner,cache,taxes,"ingreso",includes,edit,allowExtra);
		this.satCodeFilter=satCodeFilter;
	}
	private Function<String, Boolean> satCodeFilter;
	private List<ProductoServicioSatDto> cachedSatProducts;

	@Override
	protected List<ProductoServicioSatDto> getProducts() {
		// Filtered on the first call and reused afterwards, so later changes to the catalogue or
		// the filter are not seen. The filter must return a non-null Boolean, since a null result
		// fails when unboxed inside filter.
		if(cachedSatProducts==null) {
			cachedSatProducts=dataSource.getProductosServicio()
					.stream()
					.filter(item->{
						return satCodeFilter.apply(item.getClave());
					})
					.collect(Collectors.toList())
					;
		}
		return cachedSatProducts;
	}
}
