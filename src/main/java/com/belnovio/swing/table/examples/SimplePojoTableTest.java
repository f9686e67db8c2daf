/*
 * Builds count SimplePojo rows numbered from 0, binds them to a four-column PojoTable and shows
 * the table in a frame that ends the program when closed. count is taken from the first argument
 * and defaults to 10.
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
 * This is a simple sample of the use of the PojoTable.
 */

public class SimplePojoTableTest {

	@SuppressWarnings("unchecked")
	public static void main(String[] args){
		//Set the number of elements to be add.
		int count = 10;
		if(args.length > 0){
			try{
				// A first argument that is not a number leaves count at 10, and a value of 0 or
				// less produces an empty table.
				count = Integer.parseInt(args[0]);
			}
			catch(NumberFormatException ignored){}
		}
		//Create the list...
		List list = new ArrayList();
		for(int i=0; i<count; i++){
			// The id and the name and description suffixes all equal i; the last argument is true
			// for even rows and false for odd ones.
			list.add(new SimplePojo(i, "Name"+i, "Description"+i, (i%2)!=1));
		}
		// All four columns use the five-argument constructor with true, true, including disabled,
		// which the other examples declare differently.
		PojoTable table = new PojoTable(SimplePojo.class, new PojoColumn[]{
				new DefaultPojoColumn(true, true, "id", "Id", "Id"),
				new DefaultPojoColumn("name", "Name", "Name"),
				new DefaultPojoColumn(true, true, "description", "Description", "Description"), 
				new DefaultPojoColumn(true, true, "disabled", "Disabled", "Disabled")
		}, false, false);
		table.getPojoModel().setDataSource(new LocalListPojoDataSource<SimplePojo>(list));
		//Put it in the frame
		JFrame frame = new JFrame("SimplePojoTableTest");
		frame.setLayout(new BorderLayout());
		frame.add(new JScrollPane(table), BorderLayout.CENTER);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
		//Show the frame
		frame.setSize(500, 300);
		frame.setVisible(true);
	}
	
}
