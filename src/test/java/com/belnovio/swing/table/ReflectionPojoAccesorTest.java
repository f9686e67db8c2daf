/*
 * Builds models whose columns are each named by one property over plain lists, then reads single
 * cells back by row and column, so each assertion pins what a named property yields for a given
 * object. Derived properties are checked on objects where only the underlying data was set and on
 * blank objects, to show both outcomes.
 */
package com.belnovio.swing.table;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belnovio.aux.catalog.BankCatalog;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.cofac.dto.empresa.cotizacion.CotizadorDto;
import com.belnovio.cofac.dto.empresa.inventarios.CategoriaProductoDto;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.swing.table.model.PojoColumn;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Every column of a table or picker reads its property through a field and its getter and setter:
 * the pickers of catalog entries, and the catalog and journal-entry columns that the screens derive
 * from other properties.
 */
class ReflectionPojoAccesorTest {

	/**
	 * Each property name serves as both the column's property and its header; List<?> lets any row
	 * list in, even the unmodifiable ones from List.of, which suffice because these tests only
	 * read cells.
	 */
	static <P> DefaultPojoTableModel<P> model(Class<P> type, List<?> rows, String... properties) {
		PojoColumn[] columns = new PojoColumn[properties.length];
		for (int i = 0; i < columns.length; i++) {
			columns[i] = new DefaultPojoColumn(properties[i], properties[i]);
		}
		return new DefaultPojoTableModel<>(type, new LocalListPojoDataSource(rows), columns);
	}

	@Test
	void pickersShowTheCodeAndDescriptionOfTheCatalogEntries() {
		// the bank picker of BankAccountDialog
		DefaultPojoTableModel<NamedDescription> banks = model(NamedDescription.class, BankCatalog.catalog.getEntries(), "name", "description");
		// The name comes back as the String "002" with its leading zeros kept; column 1 gives the
		// same entry's description.
		assertEquals("002", banks.getValueAt(0, 0));
		assertEquals("BANAMEX", banks.getValueAt(0, 1));
	}

	@Test
	void derivedColumnsReadFromTheDataTheyStandFor() {
		CategoriaProductoDto sinImagen = new CategoriaProductoDto(), conImagen = new CategoriaProductoDto();
		conImagen.setImagenId(7);
		DefaultPojoTableModel<CategoriaProductoDto> categorias = model(CategoriaProductoDto.class, List.of(sinImagen, conImagen), "tieneImagen");
		// A fresh category reads false; once imagenId is set to 7, the same column reads true.
		assertEquals(false, categorias.getValueAt(0, 0));
		assertEquals(true, categorias.getValueAt(1, 0));

		CotizadorDto conFirma = new CotizadorDto();
		conFirma.setFirmaId(3);
		conFirma.setFirma("firma.png");
		DefaultPojoTableModel<CotizadorDto> cotizadores = model(CotizadorDto.class, List.of(new CotizadorDto(), conFirma), "conFirma");
		assertEquals(false, cotizadores.getValueAt(0, 0));
		// The blank CotizadorDto reads false, and the one with firmaId 3 and firma set reads true.
		assertEquals(true, cotizadores.getValueAt(1, 0));

		PolizaMovimientoDto caja = new PolizaMovimientoDto(), ventas = new PolizaMovimientoDto();
		caja.setCuentaContableNaturaleza("Deudora");
		ventas.setCuentaContableNaturaleza("Acreedora");
		DefaultPojoTableModel<PolizaMovimientoDto> movimientos = model(PolizaMovimientoDto.class, List.of(caja, ventas, new PolizaMovimientoDto()), "cuentaContableNaturalezaLetra");
		// The letter column gives D for "Deudora", A for "Acreedora", and null rather than an
		// exception when no nature is set.
		assertEquals("D", movimientos.getValueAt(0, 0));
		assertEquals("A", movimientos.getValueAt(1, 0));
		assertEquals(null, movimientos.getValueAt(2, 0));
	}
}
