/*
 * Demo frame that edits a PojoTable of SimplePojo rows through a row of buttons. The constructor
 * builds four columns, an empty list data source and the button panel. Each button handler then
 * either swaps the model's data source or calls insertPojo, deletePojo or setColumns on that same
 * model. The counter current is shared by Fill, Add and Insert, so every created pojo gets a new
 * id with a matching name and description, and Clean never resets it.
 */
package com.belnovio.swing.table.examples;

import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.examples.pojo.SimplePojo;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * PojoModel POJO Table Test example with simply insert and delete actions.
 * 
 */
public class ActionsPojoTableTest extends JFrame {
	/** The number of rows. */
	int numOfRows;
	/** The table. */
	PojoTable table;
	/** The current number. */
	int current;
	/** The color chooser. */
	JColorChooser colorChooser;
	/** The dialog. */
	JDialog dialog;

	/**
	 * Instantiates a POJO table test.
	 * 
	 * @param numOfRows
	 *            The number of rows for the test's table
	 */
	public ActionsPojoTableTest(int numOfRows) {
		super("ActionsPojoTableTest");
		// Kept so that each press of Fill builds exactly this many rows.
		this.numOfRows = numOfRows;

		// onHideShow reaches the Disabled column by index 3 of the model's column list, so it
		// relies on this declaration order.
		PojoColumn[] columns = {
				new DefaultPojoColumn(true, true, "id", "Id", "Id"),
				new DefaultPojoColumn("name", "Name", "Name"),
				new DefaultPojoColumn(true, true, "description", "Description", "Description"),
				new DefaultPojoColumn(false, false, "disabled", "Disabled", "Disabled") };
		table = new PojoTable(SimplePojo.class, columns, false, false);
		// The table starts backed by an empty ArrayList, so its first rows come from Fill, Add or
		// Insert.
		table.getPojoModel().setDataSource(new LocalListPojoDataSource(new ArrayList<SimplePojo>()));

		setLayout(new BorderLayout());
		add(createActions(), BorderLayout.NORTH);
		add(new JScrollPane(table), BorderLayout.CENTER);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Closing the window ends the whole JVM rather than just disposing the frame.
				System.exit(0);
			}
		});
		colorChooser = new JColorChooser();
		// Modal color chooser built once and reused by Clean; its OK handler is empty and the
		// cancel listener is null, so picking a color does not change the table.
		dialog = JColorChooser.createDialog(table, "Pick a Color", true, // modal
				colorChooser, new ActionListener() {
					public void actionPerformed(ActionEvent e) {
					} // Ok
				}, null);
	}

	/**
	 * Creates the actions panel.
	 * 
	 * @return The JPanel with all the buttons for the test's actions.
	 */
	private JPanel createActions() {
		JButton cleanButton = new JButton("Clean");
		JButton fillButton = new JButton("Fill");
		JButton addButton = new JButton("Add");
		JButton delButton = new JButton("Del");
		JButton insertButton = new JButton("Insert");
		JButton hideShowButton = new JButton("Hide/Show");
		cleanButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onClean();
			}
		});
		fillButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onFill();
			}
		});
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onAdd();
			}
		});
		delButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onDel();
			}
		});
		insertButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onInsert();
			}
		});
		hideShowButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onHideShow();
			}
		});
		JPanel jPanel = new JPanel();
		jPanel.setLayout(new BoxLayout(jPanel, BoxLayout.X_AXIS));
		jPanel.add(cleanButton);
		jPanel.add(Box.createHorizontalStrut(10));
		jPanel.add(fillButton);
		jPanel.add(Box.createHorizontalStrut(10));
		jPanel.add(addButton);
		jPanel.add(Box.createHorizontalStrut(10));
		jPanel.add(delButton);
		jPanel.add(Box.createHorizontalStrut(10));
		jPanel.add(insertButton);
		jPanel.add(Box.createHorizontalStrut(10));
		jPanel.add(hideShowButton);
		return jPanel;
	}

	/**
	 * On clean.
	 */
	private void onClean() {
		// Clean replaces the data source with a new empty list instead of deleting rows one by
		// one. The modal dialog then blocks here until it is closed.
		table.getPojoModel().setDataSource(new LocalListPojoDataSource(new ArrayList<SimplePojo>()));
		dialog.setVisible(true);
	}

	/**
	 * On fill.
	 */
	@SuppressWarnings("unchecked")
	private void onFill() {
		List<SimplePojo> pojosList = new ArrayList<SimplePojo>();
		int i;
		// Both i and current advance each pass: i counts this fill's rows, while current keeps ids
		// growing across fills. For example, with 10 rows the first Fill makes ids 0-9 and a
		// second Fill makes 10-19; rows with even i are disabled.
		for (i = 0; i < numOfRows; i++, current++) {
			SimplePojo bo = new SimplePojo(current, "Name" + current, "Description" + current, (i % 2 != 1));
			pojosList.add(bo);
		}
		table.getPojoModel().setDataSource(new LocalListPojoDataSource(pojosList));
	}

	/**
	 * On add.
	 */
	private void onAdd() {
		// The current id is used before the increment, so Add, Insert and Fill never reuse an id.
		SimplePojo bo = new SimplePojo(current, "Name" + current, "Description" + current, false);
		table.getPojoModel().insertPojo(bo);
		current++;
	}

	/**
	 * On delete.
	 */
	private void onDel() {
		// The null check turns Del into a no-op when getSelectedPojo returns nothing.
		SimplePojo bo = (SimplePojo) table.getSelectedPojo();
		if (bo != null) {
			table.getPojoModel().deletePojo(bo);
		}
	}

	/**
	 * On insert.
	 */
	private void onInsert() {
		SimplePojo bo = new SimplePojo(current, "Name" + current, "Description" + current, false);
		// The position runs from 0 to rowCount - 1, so with 5 rows it is one of 0-4. An empty
		// table uses 0 directly, because nextInt(0) would throw.
		int row = (table.getRowCount() > 0) ? (new Random()).nextInt(table.getRowCount()) : 0;
		table.getPojoModel().insertPojo(bo, row);
		current++;
	}

	/**
	 * On hide and show.
	 */
	private void onHideShow() {
		List<PojoColumn> columns = table.getPojoModel().getColumns();
		// The column object is flipped in place and the same list is handed back to setColumns.
		DefaultPojoColumn col = (DefaultPojoColumn) columns.get(3);
		((DefaultPojoColumn) columns.get(3)).setEnabled(!col.isEnabled());
		table.getPojoModel().setColumns(columns);
	}

	/**
	 * Tests PojoModel POJO Table Test examples with simply insert and delete
	 * actions.
	 * 
	 * @param argv
	 *            <number of rows for the test's table> (optional) -- default 10
	 *            rows
	 */
	public static void main(String[] argv) {
		// A non-numeric argument is silently ignored and the default of 10 rows is kept.
		int rows = 10;
		if (argv.length > 0) {
			try {
				rows = Integer.parseInt(argv[0]);
			} catch (NumberFormatException ex) {
			}
		}
		ActionsPojoTableTest ejm = new ActionsPojoTableTest(rows);
		ejm.setSize(500, 300);
		ejm.setVisible(true);
	}

}
