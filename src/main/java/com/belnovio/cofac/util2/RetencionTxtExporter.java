/*
 * Writes withholdings to a pipe-separated UTF-8 text file chosen by the user, then reports success
 * in a dialog. The file has one header line, then one line per withholding with the RFC, the
 * income amount and the withheld ISR.
 */
package com.belnovio.cofac.util2;

import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoAnualRetencionDto;
import com.belnovio.common.util.FormatUtils;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;

public class RetencionTxtExporter {

    public static void exportRetenciones(Window window, List<CalculoDirectoAnualRetencionDto> rentenciones) {
        // A null or empty list is an error, raised before any file dialog opens.
        if (rentenciones == null || rentenciones.size() == 0)
            throw new RuntimeException("No existen retenciones para exportar");
        File file = FileChooserHelper.chooseText(window);
        if (file == null)
            return;
        // A name not ending in .txt, checked in any letter case, gets the extension appended; for
        // example, "retenciones" becomes "retenciones.txt".
        if (!file.getName().toLowerCase().endsWith(".txt"))
            file = new File(file.getParentFile(), file.getName() + ".txt");
        if (file.exists()) {
            if (JOptionPane.showConfirmDialog(window,
                    "El archivo ya existe, ¿Desea reemplazarlo?",
                    "Confirmación",
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION)
                return;
            // An existing file is deleted only after the user confirms; canceling leaves it
            // untouched and writes nothing.
            FileUtils.deleteQuietly(file);
        }
        List<String> lines = new ArrayList<>();
        lines.add("RFC retenedor|Monto del ingreso recibido|ISR Retenido");
        for (CalculoDirectoAnualRetencionDto dto : rentenciones) {
            lines.add(String.format("%s|%s|%s",
                    dto.getRfc(),
                    FormatUtils.OneDigitFormat.format(dto.getImporte()),
                    FormatUtils.OneDigitFormat.format(dto.getRetencion())));
        }
        try {
            FileUtils.writeLines(file, "UTF-8", lines);
        } catch (IOException e) {
            // A failed write removes any partly written file, so no truncated export is left
            // behind.
            FileUtils.deleteQuietly(file);
            throw new RuntimeException("Ocurrió un problema al guardar el archivo: " + e.getMessage());
        }
        JOptionPane.showMessageDialog(window,
                "El archivo de retenciones para importar en la anual se ha generado con éxito",
                "Mensaje",
                JOptionPane.INFORMATION_MESSAGE);
    }
}
