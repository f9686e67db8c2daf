/*
 * Builds five FormatPojo rows and binds them to a PojoTable, then shows the table in a scrollable
 * frame. Each row carries two BigDecimal amounts and two dates parsed from text, but the table
 * declares only the id and name columns. The data source is attached after the table is built, and
 * closing the window ends the process.
 */
package com.belnovio.swing.table.examples;

import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.examples.pojo.FormatPojo;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JScrollPane;

public class FormatterPojoTableTest {

	/**
	 * main declares throws Exception because SimpleDateFormat.parse throws the checked
	 * ParseException, so a date string that does not match the pattern stops the program before
	 * any window appears.
	 */
	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws Exception{
		//Create the list...
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy hh:mm");
		List list = new ArrayList();
		// Each row passes the same amount twice and the same parsed date twice, so both fields of
		// each pair start with equal values.
		list.add(new FormatPojo(3, "Mario Ruiz", new BigDecimal("12332.345"), new BigDecimal("12332.345"), 
				df.parse("23/01/2005 12:12"), df.parse("23/01/2005 12:12")));
		list.add(new FormatPojo(23, "Elena Sol", new BigDecimal("45734.129"), new BigDecimal("45734.129"), 
				df.parse("12/07/2006 02:45"), df.parse("12/07/2006 02:45")));
		list.add(new FormatPojo(22, "Pablo Gil", new BigDecimal("13495.765"), new BigDecimal("13495.765"), 
				df.parse("02/04/2007 07:20"), df.parse("02/04/2007 07:20")));
		list.add(new FormatPojo(74, "Laura Paz", new BigDecimal("96674.347"), new BigDecimal("96674.347"), 
				df.parse("21/01/2008 23:10"), df.parse("21/01/2008 23:10")));
		list.add(new FormatPojo(19, "Tomas Rey", new BigDecimal("44534.932"), new BigDecimal("44534.932"), 
				df.parse("31/03/2009 02:00"), df.parse("31/03/2009 02:00")));
		// Only id and name are declared as columns, so the amounts and dates stay in each
		// FormatPojo without being shown; the two false flags are passed as they stand.
		PojoTable table = new PojoTable(FormatPojo.class, 
				new PojoColumn[]{ new DefaultPojoColumn("id", "Id"), new DefaultPojoColumn("name", "Name") }, false, false);
		table.getPojoModel().setDataSource(new LocalListPojoDataSource<FormatPojo>(list));
		//Put it in the frame
		JFrame frame = new JFrame("FormatterPojoTableTest");
		frame.setLayout(new BorderLayout());
		frame.add(new JScrollPane(table), BorderLayout.CENTER);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Exiting here ends the JVM when the frame closes, since main has already returned
				// after showing the frame.
				System.exit(0);
			}
		});
		//Show the frame
		frame.setSize(500, 300);
		frame.setVisible(true);
	}

}
