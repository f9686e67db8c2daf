/*
 * Scheduled cron4j job that asks the data-access service to clear its cache.
 */
package com.belnovio.cofac.pdvimport;

import com.belnovio.cofac.report.DataAccess;

import it.sauronsoftware.cron4j.Task;
import it.sauronsoftware.cron4j.TaskExecutionContext;

import org.springframework.beans.factory.annotation.Autowired;

public class DatabaseMaintenanceTask extends Task {
	
	@Autowired
	private DataAccess maintenanceService;

	/* (non-Javadoc)
	 * @see it.sauronsoftware.cron4j.Task#canBeStopped()
	 */
	@Override
	public boolean canBeStopped() {
		return true;
	}
	
	/* (non-Javadoc)
	 * @see it.sauronsoftware.cron4j.Task#execute(it.sauronsoftware.cron4j.TaskExecutionContext)
	 */
	@Override
	public synchronized void execute(final TaskExecutionContext arg0) {
		// execute is synchronized on the instance, so overlapping runs clear the cache one at a
		// time. Exceptions are printed and not rethrown.
		try {			
			maintenanceService.clearCache();			
		} catch (Exception e) {
			// Registrar el error
			e.printStackTrace();
		}
	}

}
