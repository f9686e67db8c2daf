/*
 * Shows a table that receives its rows one page at a time. The frame acts as the PageableOwner:
 * combo and button clicks change a zero-based page index, and firePageableEvent sends that index
 * with the selected page size to the single registered listener. The model answers through
 * setInfo, which stores totalPages, enables or disables the buttons and fills the status label.
 * onLast depends on that stored totalPages, so it gives a correct last page only after at least
 * one setInfo call.
 */
package com.belnovio.swing.table.examples;

import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.event.PageableEvent;
import com.belnovio.swing.table.examples.pojo.SimplePojo;
import com.belnovio.swing.table.model.PageableListener;
import com.belnovio.swing.table.model.PageableOwner;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * This example shows how to use the pagination capabilities of the
 * library.
 */
@SuppressWarnings("unchecked")
public class PaginationPojoTableExample extends JFrame implements PageableOwner{

	//--- Fields

	int numOfRows;
	
	PojoTable table;
	/**
	 * Holds at most one listener, because addPageableListener overwrites whatever was stored
	 * before.
	 */
	PageableListener listener;
	
	JComboBox sizes;
	JButton first;
	JButton previous;
	JButton next;
	JButton last;
	JLabel infoLabel;
	
	/**
	 * Zero-based index of the last page requested; only the on* handlers and reset change it.
	 */
	int page = 0;
	/**
	 * Last total reported through setInfo; it stays 0 until the first report arrives.
	 */
	int totalPages;
	
	//--- Constructors

	public PaginationPojoTableExample(int numOfRows){
		super("PaginationPojoTableExample");
		//Set the number of rows
		this.numOfRows = numOfRows;
		//Create the list and add some elements
		List list = new ArrayList();
		// (i%2)!=1 is true for even i, so rows 0, 2, 4 get true as the last argument and odd rows
		// get false.
		for(int i=0; i<numOfRows; i++){
			list.add(new SimplePojo(i, "Name"+i, "Description"+i, (i%2)!=1));
		}
		//Create the table
		table = new PojoTable(SimplePojo.class, new PojoColumn[]{
				new DefaultPojoColumn(true, true, "id", "Id", "Id"),
				new DefaultPojoColumn("name", "Name", "Name"),
				new DefaultPojoColumn(true, true, "description", "Description", "Description"),
				new DefaultPojoColumn(false, false, "disabled", "Disabled", "Disabled")}, false, false);
		//Add some compoents to the frame
		setLayout(new BorderLayout());
		add(createActions(), BorderLayout.NORTH);
		add(new JScrollPane(table), BorderLayout.CENTER);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
		// setPageable runs before setDataSource, so the owner is already registered with the model
		// when the data arrives.
		table.getPojoModel().setPageable(this);
		table.getPojoModel().setDataSource(new LocalListPojoDataSource(list));
	}

	private JPanel createActions(){
		//create the actions
		sizes = new JComboBox();
		sizes.addItem(new Integer(10));
		sizes.addItem(new Integer(20));
		sizes.addItem(new Integer(50));
		sizes.addItem(new Integer(100));
		// This selection happens before the combo's listener is added, so it fires no event and
		// simply makes 10 the starting page size.
		sizes.setSelectedIndex(0);
		first = new JButton("First");
		previous = new JButton("Previous");
		next = new JButton("Next");
		last = new JButton("Last");
		infoLabel = new JLabel();
		//add the listeners for the actions
		sizes.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onSizeChanged();
			}
		});
		first.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onFirst();
			}
		});
		previous.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onPrevious();
			}
		});
		next.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onNext();
			}
		});
		last.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onLast();
			}
		});
		//Create the panel and add the actions.
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.add(sizes);
		panel.add(Box.createHorizontalStrut(10));
		panel.add(first);
		panel.add(Box.createHorizontalStrut(10));
		panel.add(previous);
		panel.add(Box.createHorizontalStrut(10));
		panel.add(next);
		panel.add(Box.createHorizontalStrut(10));
		panel.add(last);
		panel.add(Box.createHorizontalStrut(10));
		panel.add(infoLabel);
		panel.add(Box.createHorizontalGlue());
		//Return the panel
		return panel;
	}
	
	/**
	 * The page index goes back to 0 because the old index may lie past the end once the page size
	 * changes.
	 */
	private void onSizeChanged() {
		page = 0;
		firePageableEvent();
	}

	private void onFirst() {
		page = 0;
		firePageableEvent();
	}

	/**
	 * setInfo disables the Previous button on page 0, so the index cannot drop below zero through
	 * the buttons.
	 */
	private void onPrevious() {
		page--;
		firePageableEvent();
	}

	private void onNext() {
		page++;
		firePageableEvent();
	}

	/**
	 * Sets the index to totalPages - 1, which is the last zero-based page. For example, 150 rows
	 * at size 10 give 15 pages, so page becomes 14.
	 */
	private void onLast() {
		page = totalPages;
		page--;
		firePageableEvent();
	}

	/**
	 * The Integer placed in the combo is unboxed to give the page size. If no listener is
	 * registered, the request is dropped.
	 */
	private void firePageableEvent(){
		if(listener!=null){
			listener.paginationPerformed(new PageableEvent(this, page, (Integer)sizes.getSelectedItem()));
		}
	}

	/**
	 * Called through the PageableOwner interface; it returns to the first page and requests it
	 * again.
	 */
	public void reset() {
		page = 0;
		firePageableEvent();
	}

	/**
	 * For example, currentPage 2 with pageSize 10, 10 rows in the page and 150 rows in total gives
	 * totalPages 15. All four buttons are enabled, and the label reads "Pagina 3 de 15. Fila 21 a
	 * la 30 de 150".
	 */
	public void setInfo(int totalPages, int currentPage, int pageSize, 
			int totalRows, int rowsInPage) {
		this.totalPages = totalPages;
		// First and Previous are enabled only after page 0. Next and Last are enabled only while
		// currentPage+1 < totalPages, so a single page disables all four buttons.
		first.setEnabled(currentPage > 0);
		previous.setEnabled(currentPage > 0);
		next.setEnabled(currentPage + 1 < totalPages);
		last.setEnabled(currentPage + 1 < totalPages);
		//Prepare the message
		StringBuilder sb = new StringBuilder();
		sb.append("Pagina ");
		sb.append(currentPage + 1);
		sb.append(" de ");
		sb.append(totalPages);
		sb.append(". ");
		sb.append("Fila ");
		sb.append(currentPage * pageSize + 1);
		sb.append(" a la ");
		sb.append(currentPage * pageSize + rowsInPage);
		sb.append(" de ");
		sb.append(totalRows);
		infoLabel.setText(sb.toString());
	}

	/**
	 * A second call replaces the first listener instead of adding to it.
	 */
	public void addPageableListener(PageableListener l) {
		this.listener = l;
	}

	/**
	 * The listener is cleared only when the argument is the same instance that is currently
	 * stored.
	 */
	public void delPageableListener(PageableListener l) {
		if(this.listener == l){
			this.listener = null;
		}
	}
	
	//--- Static methods
	
	public static void main(String args[]){
		// Defaults to 150 rows; a first argument that is not a number leaves it at 150.
		int rows = 150;
		if(args.length > 0){
			try {
				rows = Integer.parseInt(args[0]);
			}
			catch (NumberFormatException e) {}
		}
		PaginationPojoTableExample example = new PaginationPojoTableExample(rows);
		example.setSize(500, 300);
		example.setVisible(true);
	}
	
}
