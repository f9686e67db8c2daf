/*
 * When run, evaluates the owner's control with checkEnabled and applies the result through
 * setEnabled.
 */
package com.belnovio.cofac.articulo69;

class EnableButtonTask implements Runnable {
	@Override
	public void run()
	{
		this.owner.control.setEnabled(this.owner.control.checkEnabled());
	}
	EnableButtonTask(ExcelSendTask owner) {
		this.owner = owner;
	}
	final ExcelSendTask owner;
}
