/*
 * A drop-down action that offers five item actions for adding federal taxes to a
 * StampingConfigPanel. It is enabled only when the owner allows editing and isStampEnabled is
 * true, and the state is rechecked from two sources: Observer notifications and a listener on the
 * "genera_cfdi" key.
 */
package com.belnovio.cofac.config.settings;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class FederalTaxMenuAction extends ShowDropDownMenuAction
	implements Observer {

	final StampingConfigPanel owner;

	FederalTaxMenuAction(StampingConfigPanel owner) {
		// The item actions get the constructor argument directly, because super must run before
		// this.owner is assigned; the null entry is handed to ShowDropDownMenuAction as it stands.
		super(new Action[] {
			new FederalTaxItemA(owner),
			new AddIepsAction(owner),
			null,
			new FederalTaxItemC(owner),
			new FederalTaxItemD(owner),
			new FederalTaxItemE(owner)
		});
		this.owner = owner;
	}

	@Override
	public void init() {
		setEnabled(checkEnabled());
		owner.addObserver(this);
		putValue(Action.NAME, "Agregar Impuesto Federal");
		putValue(Action.SHORT_DESCRIPTION, "Agregar Impuesto Federal");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage(
			"com/famfamfam/silk/table_gear.png"));
		// Without this listener, a change to the stamping flag alone would not refresh the enabled
		// state unless the panel also notified its observers.
		owner.addListener("genera_cfdi", new EnabledStateListener(this));
	}

	@Override
	protected boolean checkEnabled() {
		return owner.getPermissions().canEdit() && owner.isStampEnabled();
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(checkEnabled());
	}

}
