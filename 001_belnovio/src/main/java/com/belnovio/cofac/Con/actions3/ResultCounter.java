package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.ComputeTask;

class ResultCounter extends ComputeTask {
	final EnabledListPanel owner;

	ResultCounter(EnabledListPanel owner) {
		this.owner = owner;
		super();
	}

	/**
	 * Returns the id from CfdiReportUtils.selectCorreoAccountId for the owner's mail config,
	 * cuenta and window.
	 */
	public Integer count() {
		return CfdiReportUtils.selectCorreoAccountId(owner.counts.getCorreoConfig(),
				owner.counts.getCuenta(), owner.window);
	}

	@Override
	public Object compute() {
		return count();
	}

}
