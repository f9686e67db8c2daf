package com.belnovio.cofac.facade2;

import com.belnovio.cofac.Con.callbacks.Notifier;
import com.belnovio.cofac.report.data.FileBundleLoader;
import com.belnovio.cofac.report.data.ReportData;

/**
 * Repositorio de fuentes de datos.
 */
public interface DataSourceFactory {
    /**
     * Crea una fuente de datos.
     *
     * @param csvResolver agrupador de archivos de entrada.
     * @param callbacks oyente del estado del proceso.
     * @param errorCallback notificación de los errores generados.
     * @param preview      bandera para indicar que se hará una previsualización
     * @return datos a utilizar en el reporte.
     */
    ReportData importInvoices(final FileBundleLoader csvResolver, final Notifier callbacks, final StringCallback errorCallback, boolean preview);
}//DataSourceFactory
