/*
 * Demo that builds random SortingPojo rows and shows them in a PojoTable. Its model is put into a
 * descending sort on one column before any data source is attached.
 */
package com.belnovio.swing.table.examples;

import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.examples.pojo.SortingPojo;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel;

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

/**
 * PojoModel Table example.
 * 
 */
public class DefaultSortTableExample {
	public static void main(String[] argv) {
		// Unparsable arguments are ignored and 10 rows are used.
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
			// Random ids 0-99 may repeat and even ids are marked disabled; age and amount may be
			// negative.
			so.setId(rand.nextInt(100));
			so.setName("Name: " + so.getId());
			so.setDisabled(((so.getId() % 2 != 1)));

			so.setAge(rand.nextLong());
			so.setVal(rand.nextFloat());
			so.setChildren((short) i);
			so.setAmount(new BigDecimal(rand.nextLong()));
			// Only the day of the shared Calendar changes, 1-30 within the current month, with
			// lenient rollover past the end of a short month.
			cal.set(Calendar.DAY_OF_MONTH, rand.nextInt(30) + 1);
			so.setDate(cal.getTime());
			so.setQuantity(null);
			pojosList.add(so);
		}

		PojoColumn[] columns = { new DefaultPojoColumn("id", "Id", "Id"),
				new DefaultPojoColumn("name", "Name", "Name"), new DefaultPojoColumn("disabled", "Disabled", "Disabled"),
				new DefaultPojoColumn("age", "Age", "The Age"), new DefaultPojoColumn("val", "Value", "The Value"),
				new DefaultPojoColumn("children", "Children", "How many children"),
				new DefaultPojoColumn("amount", "Amount", "Gains per month"),
				new DefaultPojoColumn("date", "Date", "Started to work!"),
				new DefaultPojoColumn("quantity", "Quantity", "Amount of payments") };

		final PojoTable table = new PojoTable(SortingPojo.class, columns, true, true);

		// Index 4 counts from zero in the columns array above, so the initial sort is on val,
		// descending. The sort is requested before setDataSource supplies the rows.
		table.getPojoModel().sort(4, PojoTableModel.SORT_DIR.DESC);
		table.getPojoModel().setDataSource(new LocalListPojoDataSource(pojosList));

		JFrame finestra = new JFrame("SortingPojoTableExample");
		finestra.setLayout(new BorderLayout());
		finestra.add(new JScrollPane(table), BorderLayout.CENTER);
		finestra.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
		finestra.setSize(500, 300);
		finestra.setVisible(true);
	}
}
