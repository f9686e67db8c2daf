/*
 * Drives the CronScheduler behind the TaskListener bean: configurar writes the export settings and
 * calls onTask, which schedules or unschedules the export, and exportar launches the export task
 * directly and joins it, so results can be checked without waiting for the cron time. Failures
 * reach the test through a scheduler listener that stores the exception in fallo, which exportar
 * clears before each run. exportados lists what landed in the temporary folder, and stop checks
 * that closing the company also stopped the scheduler.
 */
package com.belnovio.cofac.jobs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnovio.cofac.dao.TestInvoicing;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.rest.CrearXmlCfdi;
import com.belnovio.cofac.facade2.TaskListener;
import com.belnovio.cofac.facade2.TaskType;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.services.tasks.ExportacionComprobantesTask;

import it.sauronsoftware.cron4j.SchedulerListener;
import it.sauronsoftware.cron4j.TaskExecutor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The background jobs as the program runs them: the cron4j scheduler (the TaskListener bean) set up
 * from the global settings, and the automatic export of the issued CFDI, configured as its settings
 * panel saves it (then "onTask(EXPORTACION_COMPROBANTES)") and run the way the scheduler launches a
 * task: every active company's stamped XML of the window copied into the folder, under the
 * configured folder and file name formats.
 */
class CronSchedulerTest {

	TestInvoicing company;
	DataAccess settings;
	CronScheduler scheduler;
	/**
	 * Written by the executor's thread in taskFailed and read after join, hence atomic; null means
	 * the last run did not fail.
	 */
	final AtomicReference<Throwable> fallo = new AtomicReference<>();

	@TempDir
	Path carpeta;

	@BeforeEach
	void start() {
		company = new TestInvoicing("tests4_exportacion", 893_000);
		settings = company.contexts.globalService();
		scheduler = (CronScheduler) company.contexts.spring.getBean(TaskListener.class);
		// Only failures matter here; launch and success are ignored.
		scheduler.addSchedulerListener(new SchedulerListener() {
			@Override
			public void taskLaunching(TaskExecutor executor) {
			}

			@Override
			public void taskSucceeded(TaskExecutor executor) {
			}

			@Override
			public void taskFailed(TaskExecutor executor, Throwable exception) {
				fallo.set(exception);
			}
		});
	}

	@AfterEach
	void stop() throws Exception {
		company.close();
		assertFalse(scheduler.isStarted());
	}

	/** The export settings as ExportFormatPanel saves them, then the scheduler told. */
	void configurar(String carpeta, String patron) {
		// Folder format, name format, the enabling flag and an integer 0 are the same on every
		// call; only the folder and the cron pattern vary, and onTask makes the scheduler act on
		// the new values.
		settings.setText("__1112__", "${EMP_RFC}/${ANIO}/${MES}");
		settings.setText("__1113__", "${SERIE}${FOLIO}_${UUID}");
		settings.setFlag("__1110__", true);
		settings.setInt("__1115__", 0);
		settings.setText("__1111__", carpeta);
		settings.setText("__1114__", patron);
		scheduler.onTask(TaskType.EXPORTACION_COMPROBANTES);
	}

	/** Runs the export as the scheduler does when its time comes, and waits for it. */
	void exportar() throws InterruptedException {
		fallo.set(null);
		// Launches the task outside its schedule; join blocks until it ends, so fallo and the
		// folder are settled afterwards.
		TaskExecutor executor = scheduler.launch(company.contexts.spring.getBean(ExportacionComprobantesTask.class));
		executor.join();
	}

	List<Path> exportados() throws Exception {
		try (Stream<Path> files = Files.walk(carpeta)) {
			// Walks every level and keeps only files, as paths relative to the folder so the
			// folder format shows in them.
			return files.filter(Files::isRegularFile).map(carpeta::relativize).toList();
		}
	}

	@Test
	void exportsTheStampedInvoicesOfTheDayOnSchedule() throws Exception {
		assertTrue(scheduler.isStarted());
		List<PartidaIngresoDto> partidas = List.of(TestInvoicing.partida("1", "1000", "Colegiatura"));
		// Stamped a minute ago, so it falls in the export window; its UUID and stored XML are
		// checked below.
		CrearXmlCfdi timbrado = company.records.generarXmlCfdi(
				company.records.saveIngreso(company.factura(partidas, new Date(System.currentTimeMillis() - 60_000)), partidas, null));
		// an invoice saved but not stamped has no XML to export
		company.records.saveIngreso(company.factura(partidas, new Date(System.currentTimeMillis() - 30_000)), partidas, null);

		configurar(carpeta.toString(), "30 2 * * *");
		// scheduledIds maps each task type to its cron4j id, through which the stored pattern is
		// read back.
		String id = scheduler.scheduledIds.get(TaskType.EXPORTACION_COMPROBANTES);
		assertEquals("30 2 * * *", scheduler.getSchedulingPattern(id).toString());

		exportar();
		assertNull(fallo.get());
		List<Path> archivos = exportados();
		assertEquals(1, archivos.size(), archivos.toString());
		// The folder format yields RFC, four-digit year and two-digit month; the name format's
		// series and folio come out as A100, followed by the stamped UUID.
		assertTrue(archivos.get(0).toString().matches("EKU9003173C9/\\d{4}/\\d{2}/A100_" + timbrado.getUuid() + "\\.xml"),
				archivos.get(0).toString());
		byte[] xml = company.contexts.empresa().archivoDao().getArchivoData(timbrado.getXmlId());
		// The exported file holds exactly the stored XML bytes.
		assertArrayEquals(xml, Files.readAllBytes(carpeta.resolve(archivos.get(0))));

		// the next run leaves what was exported as it is
		Files.writeString(carpeta.resolve(archivos.get(0)), "copia del usuario");
		exportar();
		assertEquals("copia del usuario", Files.readString(carpeta.resolve(archivos.get(0))));
	}

	@Test
	void turnsTheExportOffOnABadPatternAndFailsOnAMissingFolder() throws Exception {
		// A pattern cron4j cannot parse removes the enabling setting altogether and leaves nothing
		// scheduled.
		configurar(carpeta.toString(), "cada hora");
		assertFalse(settings.existsByName("__1110__"));
		assertFalse(scheduler.scheduledIds.containsKey(TaskType.EXPORTACION_COMPROBANTES));

		// A valid pattern schedules the task even though the folder does not exist; the folder is
		// only checked when the task runs.
		configurar(carpeta.resolve("no-existe").toString(), "0 * * * *");
		assertTrue(scheduler.scheduledIds.containsKey(TaskType.EXPORTACION_COMPROBANTES));
		exportar();
		assertEquals("El directorio no existe o no tiene permisos de escritura", fallo.get().getMessage());

		settings.setText("__1111__", carpeta.toString());
		// A blank name format fails the run even once the folder is valid.
		settings.setText("__1113__", " ");
		exportar();
		assertEquals("El formato para el nombre no ha sido definido", fallo.get().getMessage());
		// Neither failed run wrote any file.
		assertEquals(List.of(), exportados());
	}
}
