/*
 * Fills a four-column PojoTable with count SimplePojo rows made from random numbers and shows it
 * in a frame. After binding the data, it adds a separator and two actions to the table's popup
 * menu. The actions only print a line to standard output.
 */
package com.belnovio.swing.table.examples;

import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.examples.pojo.SimplePojo;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

public class PopupPojoTable {

	@SuppressWarnings("unchecked")
	public static void main(String args[]){
		//Set the number of elements to be add.
		int count = 10;
		if(args.length > 0){
			try{
				// An unparsable argument keeps 10, and a negative count skips the loop, which
				// leaves an empty list.
				count = Integer.parseInt(args[0]);
			}
			catch(NumberFormatException ignored){}
		}
		//Create the list...
		Random random = new Random();
		List list = new ArrayList();
		for(int i=0; i<count; i++){
			// Each nextInt(10000) call is separate, so the id and the numbers in the name and
			// description differ within a row. The values range from 0 to 9999, and ids may
			// repeat.
			list.add(new SimplePojo(random.nextInt(10000), 
					"Name"+random.nextInt(10000), 
					"Description"+random.nextInt(10000), (i%2)!=1));
		}
		PojoTable table = new PojoTable(SimplePojo.class, new PojoColumn[]{
				new DefaultPojoColumn("id", "Id", "Id"),
				new DefaultPojoColumn("name", "Name", "Name"),
				new DefaultPojoColumn("description", "Description", "Description"), 
				new DefaultPojoColumn("disabled", "Disabled", "Disabled")
		}, false, false);
		table.getPojoModel().setDataSource(new LocalListPojoDataSource<SimplePojo>(list));
		//Add some more menu items
		table.addPopupSeparator();
		// Each action's only effect is a line printed to standard output when it is clicked.
		table.addPopupAction(new AbstractAction("Acition 1"){
			public void actionPerformed(ActionEvent ae) {
				System.out.println("click ation 1");
			}
		});
		table.addPopupAction(new AbstractAction("Acition 2"){
			public void actionPerformed(ActionEvent ae) {
				System.out.println("click ation 2");
			}
		});
		//Put it in the frame
		JFrame frame = new JFrame("PopupPojoTable");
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
