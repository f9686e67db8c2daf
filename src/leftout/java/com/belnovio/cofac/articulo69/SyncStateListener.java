/*
 * Reacts to every property change, whatever property fired, by queuing a SyncStateUpdateTask
 * through SwingInvoker; the event's contents are not read.
 */
package com.belnovio.cofac.articulo69;

import com.belnovio.cofac.accounting2.SwingInvoker;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class SyncStateListener implements PropertyChangeListener {
	@Override
	public void propertyChange(PropertyChangeEvent event)
	{
		SwingInvoker.invokeLater(new SyncStateUpdateTask(this));
	}
	SyncStateListener(ImportAction2 owner) {
		this.owner = owner;
	}
	final ImportAction2 owner;
}
