/*
 * Keeps a pojo table model in step with a Glazed Lists event list. The model accepts only
 * EventListPojoDataSource sources. When the source is swapped, the listener moves from the old
 * underlying list to the new one. Any change event on that list makes the whole table refresh.
 */
package com.belnovio.cofac.partidas.table;

import ca.odell.glazedlists.event.ListEvent;
import ca.odell.glazedlists.event.ListEventListener;

import com.belnovio.swing.table.DefaultPojoTableModel;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoDataSource;

import java.security.InvalidParameterException;

public class DataSourceTableModel extends DefaultPojoTableModel implements ListEventListener {

	public DataSourceTableModel(Class beanClass, EventListPojoDataSource source, PojoColumn[] columns) {
		super(beanClass, source, columns);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.belnovio.swing.table.DefaultPojoTableModel#setDataSource(com.belnovio.swing.table.model
	 * .PojoDataSource)
	 */
	@Override
	public void setDataSource(PojoDataSource dataSource) {
		// Any other PojoDataSource type throws InvalidParameterException before the model's state
		// is touched.
		if (!(dataSource instanceof EventListPojoDataSource)) {
			throw new InvalidParameterException("El datasource debe ser un EventPojoDataSource");
		}
		// The listener is detached from the previous list first; otherwise that list would keep
		// refreshing this table after it stops being the source.
		if (getDataSource() instanceof EventListPojoDataSource) {
			((EventListPojoDataSource) getDataSource()).getSource().removeListEventListener(this);
		}
		super.setDataSource(dataSource);
		((EventListPojoDataSource) dataSource).getSource().addListEventListener(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ca.odell.glazedlists.event.ListEventListener#listChanged(ca.odell.glazedlists.event.
	 * ListEvent)
	 */
	public void listChanged(ListEvent liste) {
		// The event's details are not read: every change, however small, fires a full data-changed
		// event.
		fireTableDataChanged();
	}

	/**
	 * The cast matches the type that setDataSource enforces.
	 */
	public EventListPojoDataSource getEventDataSource() {
		return (EventListPojoDataSource) getDataSource();
	}

}
