/*
 * Shows a four-column SimplePojo table that uses the constructor without the two trailing flags.
 * The constructor fills it once through onFill. Ids and names come from the counter current, which
 * persists between calls, so a later onFill would continue the numbering and replace the whole
 * data source.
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
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JScrollPane;

/**
 * This example shows the column picking of the PojoTable. It's very
 * similar to the SimplePojoTableTest.
 */
@SuppressWarnings("unchecked")
public class PickColumnsPojoTableExample extends JFrame{

	//--- Fields

	int numOfRows;
	
	PojoTable table;
	
	/**
	 * Running counter for ids and names; it starts at 0 and is never reset.
	 */
	int current;

	//--- Constructors

	public PickColumnsPojoTableExample(int numOfRows){
		super("PickColumnsPojoTableExample");
		this.numOfRows = numOfRows;
		table = new PojoTable(SimplePojo.class, new PojoColumn[]{
				new DefaultPojoColumn(true, true, "id", "Id", "Id"),
				new DefaultPojoColumn("name", "Name", "Name"),
				new DefaultPojoColumn(true, true, "description", "Description", "Description"),
				new DefaultPojoColumn(false, false, "disabled", "Disabled", "Disabled")
		});
		//Put it in the frame
		setLayout(new BorderLayout());
		add(new JScrollPane(table), BorderLayout.CENTER);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
		//Add some data to the table.
		onFill();
	}
	
	private void onFill(){
		List list = new ArrayList();
		for(int i=0; i < numOfRows; i++){
			// The id and name use current, but the last argument uses the loop index i, so that
			// flag starts again from true on every fill.
			list.add(new SimplePojo(current, "Name"+current, "Description"+current, (i%2)!=1));
			current++;
		}
		// Sets a fresh data source on each call instead of appending, so the earlier rows are
		// replaced.
		table.getPojoModel().setDataSource(new LocalListPojoDataSource(list));
	}
	
	//--- Static methods
	
	public static void main(String args[]){
		// Defaults to 10 rows; a first argument that does not parse leaves 10.
		int rows = 10;
		if(args.length > 0){
			try {
				rows = Integer.parseInt(args[0]);
			}
			catch (NumberFormatException e) {}
		}
		PickColumnsPojoTableExample example = new PickColumnsPojoTableExample(rows);
		example.setSize(500, 300);
		example.setVisible(true);
	}

}
