package com.belnovio.cofac.facade2;

import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.metadata.index.ScriptSink;

import java.io.File;
import java.util.List;

/**
 * Servicio genérico para crear documentos PDF.
 */
public interface PdfGenerator {
    /**
     * Obtiene el directorio de salida de los archivos.
     * @return nombre del directorio.
     */
    String getOutputDir();

    /**
     * Genera el PDF del dominio indicado.
     *
     * @param prefix   tipo de dominio.
     * @param snapshot datos de la empresa.
     * @param destinationStream archivo en donde se guardará el pdf generado.
     * @param errorCallback receptor del proceso
     */
    void generate(String prefix, EmpresaDto snapshot, File destinationStream, ScriptSink errorCallback);

    /**
     * Genera los PDF del dominio indicado para varias empresas.
     *
     * @param prefix   tipo de dominio.
     * @param snapshots datos de las empresas.
     * @param destinationStream destino de los PDF generados.
     * @param errorCallback receptor del proceso
     */
    void generateBatch(String prefix, List<EmpresaDto> snapshots, File destinationStream, ScriptSink errorCallback);

    /**
     * Devuelve el archivo de salida.
     *
     * @param dto archivo de entrada.
     * @return archivo de salida.
     */
    File resolveFile(File dto);
}//PdfGenerator
