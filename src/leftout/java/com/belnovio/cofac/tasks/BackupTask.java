/*
 * Writes a timestamped backup of the companies returned by the config service into a configured
 * folder, then prunes the backup files there. The backup service gets the company list and the
 * target file. Afterwards the folder is listed through a filter, sorted newest first by
 * modification time, and the older files are deleted.
 */
package com.belnovio.cofac.tasks;

import com.belnovio.cofac.app.BackupService;
import com.belnovio.cofac.report.ConfigService;
import com.belnovio.cofac.dto.global.EmpresaDto;

import it.sauronsoftware.cron4j.Task;
import it.sauronsoftware.cron4j.TaskExecutionContext;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class BackupTask extends Task {
    @Autowired
    private ConfigService configService;
    @Autowired
    private BackupService backupService;
    private SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm");

    public BackupTask() {
    }

    public boolean canBeStopped() {
        return false;
    }

    public void execute(TaskExecutionContext tec) {
        String empresaId = configService.getString("__500__");
        List<EmpresaDto> empresas = configService.getEmpresas();
        String folder = configService.getString("__1101__");
        // The name changes only once a minute, so two runs within the same minute build the same
        // file name.
        String nombre = "respaldo-cofac-" + this.timestampFormat.format(new Date()) + "." + backupService.getExtension();
        File salida = new File(folder, nombre);
        backupService.createBackup(empresaId, empresas, salida, null);
        List<File> archivos = Arrays.stream(new File(folder).listFiles(new ConstantsHelper(this))).sorted(new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                return Long.compare(o2.lastModified(), o1.lastModified());
            }
        }).collect(Collectors.toList());
        // Pruning starts only when there are more than ten files and then keeps the five newest.
        // For example, twelve files drop to five, while ten files are all kept.
        if (archivos.size() > 10) {
            for (int a = 5; a < archivos.size(); a++) {
                FileUtils.deleteQuietly(archivos.get(a));
            }
        }
    }
}
