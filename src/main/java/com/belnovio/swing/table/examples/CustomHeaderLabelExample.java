/*
 * Demo that fills a sortable PojoTable with random SortingPojo rows and adds a header label
 * showing a value computed from the current selection. main builds the data list, the nine columns
 * and the table. It then registers a selection listener that rewrites the label text whenever the
 * selection changes.
 */
package com.belnovio.swing.table.examples;

import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LabelWithValueHeaderLabel;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.examples.pojo.SortingPojo;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.TableHeaderLabel;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Table sorting demo application example with a custom header label.
 * 
 */
public class CustomHeaderLabelExample {
	/**
	 * Creates a new test application, using randomly generated data.
	 * 
	 * @param argv
	 *            The number of rows of this test's table -- (optional) default 10
	 *            rows.
	 */
	@SuppressWarnings("unchecked")
	public static void main(String[] argv) {
		// PojoModel POJO Table
		PojoTable table;

		// The row count comes from the first argument; unparsable input keeps 10.
		int rows = 10;
		if (argv.length > 0) {
			try {
				rows = Integer.parseInt(argv[0]);
			} catch (NumberFormatException ex) {
			}
		}

		int i;
		SortingPojo so;
		Calendar cal = Calendar.getInstance();
		Random rand = new Random();
		List<SortingPojo> pojosList = new ArrayList<SortingPojo>();
		for (i = 0; i < rows; i++) {
			so = new SortingPojo();
			// Ids are drawn from 0-99 and may repeat. Disabled is true for even ids, because the
			// ids are never negative.
			so.setId(rand.nextInt(100));
			so.setName("Name: " + so.getId());
			so.setDisabled(((so.getId() % 2 != 1)));

			// age and amount may be any long, negative ones included, and val lies in [0, 1).
			so.setAge(rand.nextLong());
			so.setVal(rand.nextFloat());
			so.setChildren((short) i);
			so.setAmount(new BigDecimal(rand.nextLong()));
			// One Calendar is reused, so only the day (1-30) changes, within the current month.
			// Lenient rollover moves a day like 30 February into the next month.
			cal.set(Calendar.DAY_OF_MONTH, rand.nextInt(30) + 1);
			so.setDate(cal.getTime());
			// Every row gets a null quantity.
			so.setQuantity(null);
			pojosList.add(so);
		}

		PojoColumn[] columns = {
				new DefaultPojoColumn("id", "Id", "Id"),
				new DefaultPojoColumn("name", "Name", "Name"),
				new DefaultPojoColumn("disabled", "Disabled", "Disabled"),
				new DefaultPojoColumn("age", "Age", "The Age"),
				new DefaultPojoColumn("val", "Value", "The Value"),
				new DefaultPojoColumn("children", "Children", "How many children"),
				new DefaultPojoColumn("amount", "Amount", "Gains per month"),
				new DefaultPojoColumn("date", "Date", "Started to work!"),
				new DefaultPojoColumn("quantity", "Quantity", "Amount of payments") };
		table = new PojoTable(SortingPojo.class, columns, true, true);
		table.getPojoModel().setDataSource(new LocalListPojoDataSource(pojosList));
		table.setSortingType(PojoTable.SORTING_ENABLED);

		// The label starts at "0" until the listener below first replaces it.
		final LabelWithValueHeaderLabel valHeaderLabel = new LabelWithValueHeaderLabel("Valor Seleccionado:", "0");
		table.addHeaderLabel(valHeaderLabel);
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Sums val times amount over the selected rows. For example, 0.5 × 200 plus 0.25 ×
				// 40 gives 110.0. getAmount is never null here, because every pojo got an amount
				// above.
				List<SortingPojo> selectedPojos = table.getSelectedPojos();
				double selectedVal = 0;
				for (SortingPojo p : selectedPojos) {
					selectedVal += (p.getVal() * p.getAmount().doubleValue());
				}
				((TableHeaderLabel) valHeaderLabel).update(Double.toString(selectedVal));
			}
		});

		JFrame finestra = new JFrame("SortingPojoTableExample");
		finestra.setLayout(new BorderLayout());
		finestra.add(new JScrollPane(table), BorderLayout.CENTER);
		finestra.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
		finestra.setSize(500, 300);
		finestra.setVisible(true);

	}

}
