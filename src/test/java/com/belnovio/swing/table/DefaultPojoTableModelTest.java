/*
 * Each test builds a DefaultPojoTableModel over a LocalListPojoDataSource, drives it by sorting,
 * editing or paging, and reads the visible order back through nombres(). The rows always come
 * fresh from clientes(), so no test sees another test's edits or sort. The paging tests give the
 * model a local Pager: the model registers its listener through addPageableListener, the test then
 * calls paginationPerformed on that listener directly to ask for a page, and setInfo keeps the
 * figures the model reports back. In both paging tests the pager is attached before the data
 * source is set.
 */
package com.belnovio.swing.table;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.belnovio.cofac.dto.global.LeyendaFiscalDto;
import com.belnovio.swing.table.event.PageableEvent;
import com.belnovio.swing.table.model.PageableListener;
import com.belnovio.swing.table.model.PageableOwner;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel.SORT_DIR;
import com.belnovio.swing.table.model.PojoTableModel.SORT_TYPE;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The table model of the list screens: rows read from a data source through their properties,
 * sorted by one or several columns, and paged by the screen's pager.
 */
class DefaultPojoTableModelTest {

	/**
	 * Row type whose properties nombre and saldo the columns address by name; setValueAt on column
	 * 0 reaches setNombre, as the first test checks through getNombre.
	 */
	public static class Cliente {
		String nombre;
		BigDecimal saldo;

		Cliente(String nombre, String saldo) {
			this.nombre = nombre;
			// A null saldo stays null rather than reaching the BigDecimal constructor, which would
			// throw; Eva's row relies on this to test where a null value sorts.
			this.saldo = saldo == null ? null : new BigDecimal(saldo);
		}

		public String getNombre() {
			return nombre;
		}

		public void setNombre(String nombre) {
			this.nombre = nombre;
		}

		public BigDecimal getSaldo() {
			return saldo;
		}

		public void setSaldo(BigDecimal saldo) {
			this.saldo = saldo;
		}
	}

	static List<Cliente> clientes() {
		// List.of alone is unmodifiable, so the rows are copied into an ArrayList that can take
		// inserts, deletes and reordering. Source order is Carla 300, Beto 100, Ana 100, Eva with
		// no saldo, Dora 50; Beto and Ana share a saldo, so only a second sort key decides between
		// them.
		return new ArrayList<>(List.of(new Cliente("Carla", "300"), new Cliente("Beto", "100"), new Cliente("Ana", "100"),
				new Cliente("Eva", null), new Cliente("Dora", "50")));
	}

	static PojoColumn[] columns() {
		// Column 0 is bound to property nombre and column 1 to saldo; the second argument is the
		// header that getColumnName returns.
		return new PojoColumn[] { new DefaultPojoColumn("nombre", "Nombre"), new DefaultPojoColumn("saldo", "Saldo") };
	}

	static String[] nombres(DefaultPojoTableModel<Cliente> model) {
		String[] nombres = new String[model.getRowCount()];
		for (int i = 0; i < nombres.length; i++) {
			// The cast holds because column 0 is nombre, a String.
			nombres[i] = (String) model.getValueAt(i, 0);
		}
		return nombres;
	}

	@Test
	void sortsTheRowsByOneOrSeveralColumns() {
		DefaultPojoTableModel<Cliente> model = new DefaultPojoTableModel<>(Cliente.class, new LocalListPojoDataSource(clientes()), columns());
		// Column 1 is bound to saldo, so its class is BigDecimal even though Eva's row holds null
		// there.
		assertEquals(BigDecimal.class, model.getColumnClass(1));
		assertEquals("Saldo", model.getColumnName(1));

		model.sort(1);
		model.addSort(0);
		// sort(1) orders by saldo and addSort(0) adds nombre as a second key without dropping the
		// first: the null saldo comes first, then 50, then the tie at 100 goes to Ana before Beto,
		// then 300.
		assertArrayEquals(new String[] { "Eva", "Dora", "Ana", "Beto", "Carla" }, nombres(model));
		// sort(0), unlike addSort, replaces the saldo key, since Carla with 300 ends up between
		// Dora and Beto; two calls in a row on column 0 leave it descending.
		model.sort(0);
		model.sort(0);
		assertEquals(SORT_DIR.DESC, model.getSortDir(0));
		assertArrayEquals(new String[] { "Eva", "Dora", "Carla", "Beto", "Ana" }, nombres(model));

		// Row indexes follow the sorted view: row 3 is Beto at this point, and the new name
		// reaches the object through setNombre.
		model.setValueAt("Beatriz", 3, 0);
		assertEquals("Beatriz", model.getPojo(3).getNombre());
		model.insertPojo(new Cliente("Fer", "1"), 0);
		// Fer went in at view row 0, making six rows, so getPojo(1) is now Eva; deleting her
		// leaves five.
		model.deletePojo(model.getPojo(1));
		assertEquals(5, model.getRowCount());
		assertEquals("Fer", model.getValueAt(0, 0));
		// An index past the last row gives null from getPojo rather than an exception.
		assertNull(model.getPojo(5));
	}

	@Test
	void pagesTheRowsAsThePagerAsks() {
		// Minimal PageableOwner that holds the single listener the model registers and the last
		// figures the model reports; reset always asks for page 0 in pages of 2.
		class Pager implements PageableOwner {
			PageableListener listener;
			int page;
			int[] info;

			public void reset() {
				page = 0;
				listener.paginationPerformed(new PageableEvent(this, page, 2));
			}

			public void setInfo(int pageCount, int pageIndex, int pageSize, int totalCount, int pageRowCount) {
				// Figures kept in call order: page count, page index, page size, total rows, rows
				// on this page.
				info = new int[] { pageCount, pageIndex, pageSize, totalCount, pageRowCount };
			}

			public void addPageableListener(PageableListener listener) {
				this.listener = listener;
			}

			public void delPageableListener(PageableListener listener) {
				this.listener = null;
			}
		}
		Pager pager = new Pager();
		// Built with no data source; setDataSource below supplies it once the pager is attached.
		DefaultPojoTableModel<Cliente> model = new DefaultPojoTableModel<>(Cliente.class, null, columns(), SORT_TYPE.EXTERNAL);
		model.setPageable(pager);
		model.setDataSource(new LocalListPojoDataSource(clientes()));
		// The test has sent no event yet, and the first two rows appear in source order, unsorted.
		assertArrayEquals(new String[] { "Carla", "Beto" }, nombres(model));
		// Five rows in pages of 2 give 3 pages holding 2, 2 and 1 rows.
		assertArrayEquals(new int[] { 3, 0, 2, 5, 2 }, pager.info);

		pager.listener.paginationPerformed(new PageableEvent(pager, 2, 2));
		// Page index 2 starts at row 4 (2 × 2), where only Dora remains, so the page holds a
		// single row.
		assertArrayEquals(new String[] { "Dora" }, nombres(model));
		assertArrayEquals(new int[] { 3, 2, 2, 5, 1 }, pager.info);

		// the data source sorts the whole list, then hands out the page
		pager.listener.paginationPerformed(new PageableEvent(pager, 0, 2));
		model.sort(0);
		// Page 0 unsorted held Carla and Beto; sorting just those two would give Beto, Carla, so
		// Ana here shows the sort covered all five rows.
		assertArrayEquals(new String[] { "Ana", "Beto" }, nombres(model));
		pager.listener.paginationPerformed(new PageableEvent(pager, 1, 2));
		// Page 1 is rows 2 and 3 of Ana, Beto, Carla, Dora, Eva, so the sort stays in force when
		// the page changes.
		assertArrayEquals(new String[] { "Carla", "Dora" }, nombres(model));
	}

	@Test
	void keepsItsOwnSortWhenThePageChanges() {
		// This pager asks for pages of 5, so one page holds all five rows, and it ignores what
		// setInfo reports.
		class Pager implements PageableOwner {
			PageableListener listener;

			public void reset() {
				listener.paginationPerformed(new PageableEvent(this, 0, 5));
			}

			public void setInfo(int pageCount, int pageIndex, int pageSize, int totalCount, int pageRowCount) {
			}

			public void addPageableListener(PageableListener listener) {
				this.listener = listener;
			}

			public void delPageableListener(PageableListener listener) {
				this.listener = null;
			}
		}
		Pager pager = new Pager();
		DefaultPojoTableModel<Cliente> model = new DefaultPojoTableModel<>(Cliente.class, null, columns(), SORT_TYPE.INTERNAL);
		model.setPageable(pager);
		model.setDataSource(new LocalListPojoDataSource(clientes()));
		model.sort(0);
		assertArrayEquals(new String[] { "Ana", "Beto", "Carla", "Dora", "Eva" }, nombres(model));
		// the pager asks for the page again, e.g. after a refresh: the rows come back sorted
		pager.listener.paginationPerformed(new PageableEvent(pager, 0, 5));
		// The list from clientes() starts with Carla, so a page handed over unsorted would not
		// start with Ana.
		assertArrayEquals(new String[] { "Ana", "Beto", "Carla", "Dora", "Eva" }, nombres(model));
	}

	/**
	 * Builds a DTO with the given id and text; other fields stay as the no-argument constructor
	 * leaves them.
	 */
	static LeyendaFiscalDto leyenda(int id, String texto) {
		LeyendaFiscalDto leyenda = new LeyendaFiscalDto();
		leyenda.setId(id);
		leyenda.setTextoLeyenda(texto);
		return leyenda;
	}

	@Test
	void replacesTheRowOfAStoredDtoWithItsFreshRead() {
		DefaultPojoTableModel<LeyendaFiscalDto> model = new DefaultPojoTableModel<>(LeyendaFiscalDto.class,
				new LocalListPojoDataSource(new ArrayList<>(List.of(leyenda(1, "uno"), leyenda(2, "dos")))),
				new PojoColumn[] { new DefaultPojoColumn("textoLeyenda", "Texto Leyenda") });
		// the screens save an edit, read the row again by its id and hand that copy on
		model.updatePojo(leyenda(2, "dos corregida"));
		// Row 1 held id 2 with "dos"; a separate object carrying id 2 took its place, so the row
		// is found by id and not by being the same object.
		assertEquals("dos corregida", model.getValueAt(1, 0));
		// an unsaved row (id 0) is only itself
		model.insertPojo(leyenda(0, "nueva"));
		model.updatePojo(leyenda(0, "otra"));
		model.deletePojo(leyenda(0, "nueva"));
		// Neither the update with "otra" nor the delete of a look-alike copy found the id-0 row,
		// so three rows remain and row 2 still reads "nueva".
		assertEquals(3, model.getRowCount());
		assertEquals("nueva", model.getValueAt(2, 0));
	}
}
