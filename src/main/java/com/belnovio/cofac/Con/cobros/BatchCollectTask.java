/*
 * Adapts one step of a batch run in CrearPolizasTask2 to the ComputeTask contract. compute
 * delegates to execute, which hands a single account to the panel's póliza creation along with the
 * owner's shared settings.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.cofac.util2.ComputeTask;

import java.util.concurrent.atomic.AtomicInteger;

class BatchCollectTask extends ComputeTask {

	@Override
	public Object compute() {
		return execute();
	}

	// Processes the account at the current index of the owner's list
	public Boolean execute() {
		// Items must be CuentaPorCobrarDto, or the cast fails. The 1-based position and the total
		// feed the progress display: index 0 in a list of 5 gives position 1 of 5.
		return owner.panel.createPolizaFor(
			owner.progress,
			(CuentaPorCobrarDto) owner.items.get(index.get()),
			index.get() + 1,
			owner.items.size(),
			owner.titulo,
			owner.includeAll,
			owner.dryRun,
			owner.templates,
			true);
	}

	BatchCollectTask(final CrearPolizasTask2 owner, final AtomicInteger index) {
		super();
		this.owner = owner;
		this.index = index;
	}

	final CrearPolizasTask2 owner;

	/**
	 * Shared with the owner, which decides which item this task processes.
	 */
	final AtomicInteger index;
}
