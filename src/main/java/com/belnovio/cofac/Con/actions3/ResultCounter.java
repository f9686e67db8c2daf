package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.ComputeTask;

class ResultCounter extends ComputeTask {
	final SendInvoiceTask owner;

	ResultCounter(SendInvoiceTask owner) {
		this.owner = owner;
		super();
	}

	/**
	 * Returns the id from CfdiReportUtils.selectCorreoAccountId for the quotation screen's
	 * company data, session and window.
	 */
	public Integer selectCorreoAccountId() {
		return CfdiReportUtils.selectCorreoAccountId(owner.host.getCompanyService(),
				owner.host.getSession(), owner.host.getWindow());
	}

	@Override
	public Object compute() {
		return selectCorreoAccountId();
	}

}
