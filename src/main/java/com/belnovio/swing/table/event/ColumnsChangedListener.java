package com.belnovio.swing.table.event;

import com.belnovio.swing.table.model.PojoColumn;

import java.util.List;

/**
 * The listener interface for receiving changes of columns. The class that is
 * interested in processing columns changes implements this interface, and the
 * object created with that class is registered with the
 * <em>com.belnovio.swing.table.model.PojoTableModel</em>. When the columns
 * change columnsChanged is
 * invoked and this is send to each <em>ColumnsChangedListener</em> in the row.
 * 
 * @see com.belnovio.swing.table.model.PojoTableModel
 */
public interface ColumnsChangedListener {
	/**
	 * 
	 * Indicates that columns have changed in the table.
	 * 
	 * @param columns
	 *            The list of all table columns.
	 * 
	 */
	void columnsChanged(List<PojoColumn> columns);
}
