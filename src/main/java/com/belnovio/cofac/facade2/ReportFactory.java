package com.belnovio.cofac.facade2;

import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.cofac.checker.FileSyncPlan;
import com.belnovio.cofac.ui2.MainFrame;

/**
 * Factoría para crear el plan de reporte.
 */
public interface ReportFactory {
    /**
     * Crea la estructura inicial del reporte.
     *
     * @param errorCallback diálogo del proceso
     * @param target tipo de tarea.
     * @return estructura inicial del reporte.
     */
    FileSyncPlan createReport(final ProgressDialog errorCallback, final String target);

    /**
     * Rellena el reporte indicado.
     *
     * @param screen diálogo del proceso.
     * @param report informe a rellenar.
     * @param errorCallback ventana principal
     */
    void fillReport(final ProgressDialog screen, final FileSyncPlan report, final MainFrame errorCallback);
}//ReportFactory
