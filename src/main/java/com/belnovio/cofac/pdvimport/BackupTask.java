/*
 * Scheduled cron4j job that writes a timestamped backup of all active companies into a configured
 * folder and then stores today's date under a setting. Afterwards it prunes older backups from
 * that folder. Settings come from the data-access service, and the file itself is written by the
 * injected generator.
 */
package com.belnovio.cofac.pdvimport;

import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.facade2.PdfGenerator;
import com.belnovio.cofac.report.DataAccess;

import it.sauronsoftware.cron4j.Task;
import it.sauronsoftware.cron4j.TaskExecutionContext;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class BackupTask extends Task {

	@Autowired
	private DataAccess coFacService;
	@Autowired
	PdfGenerator backupWriter;
	/**
	 * The name has minute resolution, so two runs within the same minute produce the same file
	 * name.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm");

	/*
	 * (non-Javadoc)
	 * @see it.sauronsoftware.cron4j.Task#canBeStopped()
	 */
	@Override
	public boolean canBeStopped() {
		// Tells cron4j this task cannot be stopped while it is running.
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see it.sauronsoftware.cron4j.Task#execute(it.sauronsoftware.cron4j.TaskExecutionContext)
	 */
	@Override
	public void execute(final TaskExecutionContext arg0) {
		final String config = coFacService.findNameToken("__500__");
		final List<EmpresaDto> empresas = coFacService.listEmpresasActivas();
		final String destino = coFacService.findNameToken("__1101__");
		final String filename = "respaldo-cofac-" + dateFormat.format(new Date()) + "." + backupWriter.getOutputDir();
		final File salida = new File(destino, filename);
		backupWriter.generateBatch(config, empresas, salida, null);
		coFacService.setLocalDate("__114__", LocalDate.now());
		// Takes the files accepted by BackupFileFilter and sorts them newest first by
		// last-modified time, so index 0 is the latest backup.
		List<File> ordenados = Arrays.stream(new File(destino).listFiles(new BackupFileFilter(this))).sorted((a,b ) -> Long.compare(b.lastModified(), a.lastModified())).collect(Collectors.toList());
		// Con más de 10 respaldos, conservar solo los 5 más recientes
		if (ordenados.size() > 10) {
			// For example, with 12 files the loop deletes indexes 5 through 11 and keeps 5. With
			// 10 or fewer files nothing is removed.
			for (int i = 5; i < ordenados.size(); i++) {
				FileUtils.deleteQuietly(ordenados.get(i));
			}
		}
	}
	
}
