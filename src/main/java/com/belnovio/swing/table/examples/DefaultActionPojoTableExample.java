/*
 * Demo that shows a PojoTable of SimplePojo rows from a list data source. It prints the name of
 * the pojo carried by each DOUBLE_CLICK property change the table fires.
 */
package com.belnovio.swing.table.examples;

import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.examples.pojo.SimplePojo;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JScrollPane;

/**
 * Pojo Table test application, using data from a PojoModel data source.
 * 
 */
public class DefaultActionPojoTableExample {

	/**
	 * The main program for the DefaultActionPojoTableExample class
	 * 
	 * @param argv
	 *            The number of rows for this test's table. (optional) -- default 10
	 *            rows.
	 */
	@SuppressWarnings("unchecked")
	public static void main(String[] argv) {

		// A bad first argument is swallowed and the table keeps 10 rows.
		int rows = 10;
		if (argv.length > 0) {
			try {
				rows = Integer.parseInt(argv[0]);
			} catch (NumberFormatException ex) {
			}
		}

		List<SimplePojo> pojosList = new ArrayList<SimplePojo>();
		for (int i = 0; i < rows; i++) {
			// The id and the name and description suffixes follow the loop index. Disabled is true
			// for even indices, e.g. rows 0, 2 and 4.
			pojosList.add(new SimplePojo(i, "Name" + i, "Description" + i, (i % 2 != 1)));
		}
		LocalListPojoDataSource ds = new LocalListPojoDataSource(pojosList);

		// PojoModel POJO Table
		PojoTable table;

		PojoColumn[] columns = {
				new DefaultPojoColumn(true, true, "id", "Id", "Id"),
				new DefaultPojoColumn("name", "Name", "Name"),
				new DefaultPojoColumn(true, true, "description", "Description", "Description"),
				new DefaultPojoColumn(true, true, "disabled", "Disabled", "Disabled") };
		table = new PojoTable(SimplePojo.class, columns, false, false);
		table.getPojoModel().setDataSource(ds);
		// The listener is registered for the PojoTable.DOUBLE_CLICK property only. It casts the
		// event's new value to SimplePojo, so that value must be one of this table's pojos.
		table.addPropertyChangeListener(PojoTable.DOUBLE_CLICK, new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				SimplePojo p = (SimplePojo) e.getNewValue();
				System.out.println("Pojo: " + p.getName());
			}
		});

		JFrame finestra = new JFrame("DefaultActionPojoTableExample");
		finestra.setLayout(new BorderLayout());
		finestra.add(new JScrollPane(table), BorderLayout.CENTER);
		finestra.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Closing the frame exits the JVM.
				System.exit(0);
			}
		});
		finestra.setSize(500, 300);
		finestra.setVisible(true);
	}

}
