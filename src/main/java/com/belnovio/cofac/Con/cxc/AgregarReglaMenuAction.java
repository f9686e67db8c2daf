/*
 * Builds a drop-down menu action with five entries, each an action for adding a different kind of
 * accounting rule, all bound to the same ReglasContabilidadPanel.
 */
package com.belnovio.cofac.Con.cxc;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import javax.swing.Action;

final class AgregarReglaMenuAction extends ShowDropDownMenuAction {

    final ReglasContabilidadPanel reglasContabilidadPanel;

    AgregarReglaMenuAction(ReglasContabilidadPanel reglasContabilidadPanel) {
        // The entry actions are created inside the super call, because the superclass constructor
        // must run before the panel field can be assigned.
        super(new Action[]{
                new AddCxcRuleAction(reglasContabilidadPanel),
                new AddPayableRuleAction(reglasContabilidadPanel),
                new AddIncomeRuleAction(reglasContabilidadPanel),
                new AddEgressRuleAction(reglasContabilidadPanel),
                new AddFixedAssetRuleAction(reglasContabilidadPanel),
        });
        this.reglasContabilidadPanel = reglasContabilidadPanel;
    }

    /**
     * Until this runs, the action has no name, tooltip or icon.
     */
    public void init() {
        putValue(Action.NAME, "Agregar Regla");
        putValue(Action.SHORT_DESCRIPTION, "Agregar nueva regla");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_add.png"));
    }
}
