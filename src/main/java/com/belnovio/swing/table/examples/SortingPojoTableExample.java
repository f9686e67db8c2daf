/*
 * Generates count SortingPojo rows with random values of several types and shows them in a
 * nine-column PojoTable with sorting enabled. The types are int, long, float, short, BigDecimal, a
 * date and an always-null quantity. Sorting is switched on after the data source is set.
 */
package com.belnovio.swing.table.examples;

import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.examples.pojo.SortingPojo;
import com.belnovio.swing.table.model.PojoColumn;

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

public class SortingPojoTableExample {

	@SuppressWarnings("unchecked")
	public static void main(String[] args){
		//Set the number of elements to be add.
		int count = 10;
		if(args.length > 0){
			try{
				count = Integer.parseInt(args[0]);
			}
			catch(NumberFormatException ignored){}
		}
		//Create the list...
		Calendar calendar = Calendar.getInstance();
		Random random = new Random();
		List list = new ArrayList();
		for(int i=0; i<count; i++){
			SortingPojo sorting = new SortingPojo();
			// Ids range from 0 to 99 and may repeat. The name is built from the id, and disabled
			// is true when the id is even.
			sorting.setId(random.nextInt(100));
			sorting.setName("Name: "+sorting.getId());
			sorting.setDisabled( sorting.getId()%2 != 1 );
			sorting.setAge( random.nextLong() );
			sorting.setVal( random.nextFloat() );
			// The loop index is narrowed to short, so counts above 32767 wrap to negative values.
			sorting.setChildren((short)i);
			// The amount is built from an unrestricted random long, so it may be negative or very
			// large.
			sorting.setAmount( new BigDecimal(random.nextLong()) );
			// nextInt(30)+1 gives days 1 to 30. In a shorter month a high day rolls over into the
			// next month, because Calendar is lenient by default.
			calendar.set(Calendar.DAY_OF_MONTH, random.nextInt(30)+1);
			sorting.setDate(calendar.getTime());
			// Quantity is null in every row, so that column holds only nulls.
			sorting.setQuantity( null );
			list.add(sorting);
		}
		//Create the table
		PojoTable table = new PojoTable(SortingPojo.class, new PojoColumn[]{
				new DefaultPojoColumn("id", "Id", "Id"),
				new DefaultPojoColumn("name", "Name", "Name"),
				new DefaultPojoColumn("disabled", "Disabled", "Disabled"), 
				new DefaultPojoColumn("age", "Age", "The Age"),
				new DefaultPojoColumn("val", "Value", "The Value"),
				new DefaultPojoColumn("children", "Children", "How many children"),
				new DefaultPojoColumn("amount", "Amount", "Gains per month"),
				new DefaultPojoColumn("date", "Date", "Started to work!"),
				new DefaultPojoColumn("quantity", "Quantity", "Amount of payments")
		}, true, true);
		table.getPojoModel().setDataSource(new LocalListPojoDataSource<SortingPojo>(list));
		table.setSortingType(PojoTable.SORTING_ENABLED);
		//Put it in the frame
		JFrame frame = new JFrame("SortingPojoTableExample");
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
