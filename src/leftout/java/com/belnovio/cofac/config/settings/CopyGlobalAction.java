/*
 * Action that asks the context panel to copy the global format. It is enabled only while the
 * panel's config context allows editing.
 */
package com.belnovio.cofac.config.settings;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class CopyGlobalAction extends DefaultAction implements Observer {
    final ConfigContext panel;

    CopyGlobalAction(ConfigContext panel) {
        super();
        this.panel = panel;
    }

    /**
     * The first setEnabled sets the state before any notification arrives. After that, each
     * notification from the panel calls update, which checks canEdit again.
     */
    protected void init() {
        setEnabled(checkEnabled());
        panel.addObserver(this);
        putValue(Action.NAME, "Global");
        putValue(Action.SHORT_DESCRIPTION, "Copiar el formato global");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_copy.png"));
    }

    protected boolean checkEnabled() {
        return panel.getConfigContext().canEdit();
    }

    protected void doAction(ActionEvent ev) {
        panel.copyGlobalFormat();
    }

    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
