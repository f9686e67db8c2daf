/*
 * Defines the button action that asks a SuaImportPanel to generate its workers file, enabled only
 * while the panel's context is active. It observes the panel and re-evaluates that condition on
 * each notification. It has no table selection to watch, unlike the salary-change actions.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Genera el archivo de trabajadores para el SUA.
 *
 */
final class GenerateWorkersFileAction extends DefaultAction implements Observer
{
    final SuaImportPanel panel;

    GenerateWorkersFileAction(SuaImportPanel panel)
    {
        // Only stores the panel; the name, icon, initial enabled state and observer registration
        // are set in init.
        this.panel = panel;
    }

    @Override
    public void init()
    {
        setEnabled(checkEnabled());
        panel.registerObserver(this);
        putValue(Action.NAME, "Generar Trabajadores");
        putValue(Action.SHORT_DESCRIPTION, "Generar formato para carga de trabajadores en el SUA");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_add.png"));
    }

    @Override
    protected void doAction(ActionEvent ae)
    {
        panel.generateWorkersFile();
    }

    @Override
    protected boolean checkEnabled()
    {
        return panel.getContext().isActive();
    }

    @Override
    public void update(Observable o, Object o1)
    {
        setEnabled(checkEnabled());
    }
}
