/*
 * Menu action that chooses between two controller tabs based on a connection mode read from the
 * catalog. It opens the alternative target when the mode reads FronRest, and the default
 * actionClass in every other case.
 */
package com.belnovio.cofac.Con.actions7;

import com.belnovio.cofac.Con.actions.AbstractController;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.ui2.MainFrame;

import org.springframework.context.ApplicationContext;

public class ConnectionModeAction extends MenuAction {

    private Class<? extends AbstractController> fronRestTarget;

    public ConnectionModeAction(ApplicationContext context, MainFrame screenManager,
                                String label, Class<? extends AbstractController> actionClass,
                                Class<? extends AbstractController> fronRestTarget) {
        super(context, screenManager, label, actionClass);
        this.fronRestTarget = fronRestTarget;
    }

    @Override
    public void execute() {
        CatalogoDao catalogoDao = context.getBean(CatalogoDao.class);
        // The mode is read on every click, so a catalog change takes effect the next time without
        // rebuilding the menu. A missing entry falls back to a non-matching text and therefore to
        // the default tab.
        String connectionMode = catalogoDao.nombrePorClave("__750__");
        if (connectionMode == null) {
            connectionMode = "No habilitado";
        }
        boolean fronRest = false;
        if ("FronRest".equals(connectionMode)) {
            fronRest = true;
        }
        Class<? extends AbstractController> targetForm = fronRest ? fronRestTarget : actionClass;
        screenManager.openTab(targetForm);
    }

}
