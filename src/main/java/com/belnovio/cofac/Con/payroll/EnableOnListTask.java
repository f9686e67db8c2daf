/*
 * Runnable that enables the owner's export action when the list is non-null, even if it is empty,
 * and disables it when the list is null.
 */
package com.belnovio.cofac.Con.payroll;

import java.util.List;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
class EnableOnListTask implements Runnable{
	final PtuReportDialog owner;
	final List items;
	
	@Override
	public void run() {
		owner.getExportAction().setEnabled(items!=null);
	}
}
