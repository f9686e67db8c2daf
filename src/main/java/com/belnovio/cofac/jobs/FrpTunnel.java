/*
 * Starts a tunnel client executable as a background child process and stops it again, implementing
 * ProcessMonitor. attach asks the session service for connection data and makes sure the local
 * frpc.exe matches the MD5 the service reports, re-downloading it when needed. It then writes a
 * temporary TOML config that ends with the embedded web server's port, and launches the executable
 * inside a Windows job object set to kill its processes on close. The stored job handle doubles as
 * the running flag: detach closes it, which ends the child, and then asks the service to close the
 * session saved in sessionId. attach and detach each throw when called in the wrong state.
 */
package com.belnovio.cofac.jobs;

import com.belnovio.certs.CertificateUtils;
import com.belnovio.cofac.Con.callbacks.Notifier;
import com.belnovio.cofac.facade2.AppService;
import com.belnovio.cofac.facade2.BackupTarget;
import com.belnovio.cofac.facade2.ProcessMonitor;
import com.belnovio.cofac.connector.WebServer;
import com.belnovio.cofac.jna.Kernel32X;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.SwingInvoker;
import com.belnovio.common.util.EncryptionUtils;
import com.belnovio.common.util.NumericUtils;
import com.sun.jna.Pointer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.eclipse.jetty.server.ServerConnector;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

public class FrpTunnel implements ProcessMonitor {

	/**
	 * Non-null only between a successful attach and detach; attach assigns it last, after every
	 * step that can throw, so a failed attach leaves isRunning false.
	 */
	Pointer jobHandle;
	private BackupTarget config;
	/**
	 * Taken from the service response at the end of attach and handed back to
	 * closeReverseProxyConnection in detach.
	 */
	private String sessionId;

	/**
	 * The constructor does not set the injected fields; they stay null until the container wires
	 * this object, and attach and detach use them without checks.
	 */
	@Autowired
	AppService sessionService;

	@Autowired
	WebServer serverHolder;

	public FrpTunnel(BackupTarget backupTarget) {
		this.config = backupTarget;
	}

	@Override
	public boolean isRunning() {
		return this.jobHandle != null;
	}

	@Override
	public void attach(Notifier notifier) {

		if (this.isRunning())
			throw new RuntimeException("El tunel ya se encuentra conectado");

		notifier.onMessage("Verificando servicio...");
		// A null response means the service is not enabled for this label, and attach stops before
		// touching any file or process.
		JSONObject frpService = this.sessionService.newFrpConnection(this.config.getLabel());
		if (frpService == null)
			throw new RuntimeException("No tiene habilitado el servicio de CoFac Enlace");

		// Verificarmos que tengamos el archivo local de frpc.exe
		String remoteMd5 = frpService.getString("frpcMd5");
		File frpcFile = new File("frpc.exe");

		if (frpcFile.exists()) {

			// An empty file is deleted first, so the hash check below is skipped and the download
			// branch runs.
			if (frpcFile.length() == 0) {

				if (!FileUtils.deleteQuietly(frpcFile))
					throw new RuntimeException("El archivo frpc.exe existe vacio y no se pudo borrar, elimínelo manualmente");
			}

			// Si se borró por estar vacío, se descargará de nuevo
			if (frpcFile.exists()) {
				try {
					String localMd5 = EncryptionUtils.getMd5(FileUtils.readFileToByteArray(frpcFile));
					// A mismatch deletes the file so the download branch below fetches it again; a
					// match keeps it and skips the download entirely.
					if (!remoteMd5.equals(localMd5)) {
						// Lo borramos porque el que existe es diferente al required
						if (!FileUtils.deleteQuietly(frpcFile))
							throw new RuntimeException("El archivo frpc.exe existe en una versión diferente y no se pudo borrar, elimínelo manualmente");
					}
				}
				catch (IOException ex) {
					throw new RuntimeException(ex);
				}
			}
		}

		if (!frpcFile.exists()) {

			notifier.onMessage("Descargando herramienta para realizar enlace...");

			// Descargamos el ejecutable usando autenticación básica con las
			// credenciales obtenidas del servicio
			String user = frpService.getString("user");
			String pass = frpService.getString("pass");
			String frpcUrl = frpService.getString("frpcUrl");

			String auth = String.format("%s:%s", user, pass);
			// The credentials are joined as "user:pass" and encoded to Base64 using the platform
			// default charset, since getBytes is called without one.
			String authHeaderValue = "Basic " + Base64.getEncoder().encodeToString(auth.getBytes());

			// Setting the header as a client default makes every retry's GET carry the same Basic
			// credentials.
			try (CloseableHttpClient httpClient = HttpClients.custom().setDefaultHeaders(Arrays.asList(new BasicHeader("Authorization", authHeaderValue))).build()) {

				final int bufferSize = 64 * 1024;
				byte[] buffer = new byte[bufferSize];

				// Intentamos descargar el ejecutable hasta maxTries veces
				boolean downloaded = false;
				int maxTries = 3;
				int tries = 1;

				// tries starts at 1 and grows only on a hash mismatch; after the third bad file
				// tries becomes 4, the check at the end of the body throws, so at most three
				// downloads happen.
				while (!downloaded && tries <= maxTries) {

					// El archivo deberá existir y su hash deberá ser el mismo
					// que el solicitado
					final HttpGet httpGet = new HttpGet(frpcUrl);

					// Vamos a resolver la descarga del archivo
					try (CloseableHttpResponse response = httpClient.execute(httpGet); OutputStream outstream = FileUtils.openOutputStream(frpcFile)) {

						// The output stream opened for each attempt truncates frpc.exe, so a retry
						// never appends to a previous partial file.
						Header contentLengthHeader = response.getFirstHeader("Content-Length");
						// Without a Content-Length header totalBytes stays null and progress is
						// shown in kilobytes instead, e.g. 524288 received bytes reports 512.
						BigDecimal totalBytes = contentLengthHeader != null ? NumericUtils.newBg(CfdiReportUtils.parseIntOrZero(contentLengthHeader.getValue())) : null;

						InputStream inputStream = response.getEntity().getContent();

						int length = 0;
						int receivedBytes = 0;
						while ((length = inputStream.read(buffer, 0, bufferSize)) != -1) {
							// write output
							outstream.write(buffer, 0, length);
							receivedBytes += length;
							// notify progress changes
							if (totalBytes != null)
								notifier.onMessage(String.format("Descargando herramienta para realizar enlace: %02d%%...", NumericUtils.bgPercentOf(NumericUtils.newBg(receivedBytes), totalBytes).intValue()));
							else
								notifier.onMessage(String.format("Descargando herramienta para realizar enlace: %02d%% KB...", receivedBytes / 1024));
						}
					}
					catch (IOException ex) {
						// A transport error aborts attach at once; only a completed transfer with
						// a wrong hash counts as a retry.
						throw new RuntimeException("Ocurrió un error descargar el archivo: " + CatalogConstants.errorMessage(ex));
					}

					// Si se logró descargar correctamente deberá existir el archivo
					// y el hash deberá ser el mismo que el buscado
					try {
						// The whole written file is hashed again; only an exact match with
						// remoteMd5 ends the loop.
						String downloadedMd5 = EncryptionUtils.getMd5(FileUtils.readFileToByteArray(frpcFile));
						System.out.println(String.format("RemoteMd5[%s], LocalMd5[%s], equals: %s", remoteMd5, downloadedMd5, remoteMd5.equals(downloadedMd5)));
						if (!remoteMd5.equals(downloadedMd5)) {
							// Si es que no, volvemos a intentar
							++tries;
							notifier.onMessage("El archivo descargado no fue descargado completamente, intentando nuevamente...");
							FileUtils.deleteQuietly(frpcFile);
							try {
								// Waits one second between attempts; an interrupt only shortens
								// the wait.
								Thread.sleep(1000);
							} catch (InterruptedException e) {}
						} else {
							downloaded = true;
						}

						if (tries > maxTries)
							throw new RuntimeException("CoFac falló al descargar la herramienta para realizar el enlace, por favor verifique su conexión a internet");
					}
					catch (IOException ex) {
						throw new RuntimeException("No se pudo obtener el MD5 del archivo recién descargado");
					}
				}
			}
			catch (IOException ex) {
				throw new RuntimeException("No se pudo crear el archivo para realizar el enlace: " + CatalogConstants.errorMessage(ex));
			}
		}

		File configFile;
		try {

			String newLine = System.getProperty("line.separator");

			// Creamos el archivo temporal de configuracion
			StringBuilder b = new StringBuilder();
			// The decoded service text is followed by a space, the port and a line break, so that
			// text must end where a port value is expected; a connector on 8080 adds " 8080" and a
			// newline.
			b.append(new String(CertificateUtils.decodeBase64(frpService.getString("configBase64"))));
			// Only the first connector of the embedded server is used, and the cast assumes it is
			// a ServerConnector.
			ServerConnector connector = (ServerConnector) this.serverHolder.getServer().getConnectors()[0];
			b.append(" ");
			b.append(connector.getPort());
			b.append(newLine);

			// Agregar información de DEBUG
			if (CfdiReportUtils.isDevMode()) {
				b.append(newLine);
				b.append("[log]");
				b.append(newLine);
				b.append("to = \"frpc.log\"");
				b.append(newLine);
				b.append("level = \"debug\"");
				b.append(newLine);
				b.append("disablePrintColor = true");
				b.append(newLine);
			}

			// Created in the default temp directory with a "server" prefix and a ".toml" suffix.
			configFile = File.createTempFile("server", ".toml");
			FileUtils.write(configFile, b);
		}
		catch (IOException ex) {
			throw new RuntimeException("Ocurrió un error al crear archivo de conexión: " + CatalogConstants.errorMessage(ex));
		}

		// Creamos el JobObject para ligar el procs al proceso de cofac
		// iniciar el proceso

		Kernel32X kernel32 = Kernel32X.INSTANCE;
		// Null attributes and name give an unnamed job that only this handle refers to.
		Pointer job = kernel32.CreateJobObjectW(null, null);

		if (job == null) {
			throw new RuntimeException("No se pudo crear un JobObject");
		}

		// Configurar extended info para KILL_ON_JOB_CLOSE
		Kernel32X.JOBOBJECT_EXTENDED_LIMIT_INFORMATION info = new Kernel32X.JOBOBJECT_EXTENDED_LIMIT_INFORMATION();
		info.BasicLimitInformation.LimitFlags = 0x00002000; // JOB_OBJECT_LIMIT_KILL_ON_JOB_CLOSE
		info.write();
		// Writes the extended-limit structure prepared above into the job; a failure reports the
		// Windows error code from GetLastError.
		if (!kernel32.SetInformationJobObject(job, 9, info.getPointer(), info.size())) {
			throw new RuntimeException("No se pudo configurar KILL_ON_JOB_CLOSE: " + kernel32.GetLastError());
		}

		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {}

		// Standard error is merged into standard output so one reader sees every message the
		// client prints.
		ProcessBuilder pb = new ProcessBuilder(frpcFile.getAbsolutePath(), "-c", configFile.getAbsolutePath());
		pb.redirectErrorStream(true);

		Pointer procHandle;
		try {
			Process process = pb.start();

			// Esperamos a que salga el subproceso lo cual indica error
			if (process.waitFor(5, TimeUnit.SECONDS)) {
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
					String line = null;
					while ((line = reader.readLine()) != null) {
						// Ya con el primer error se cerrara el proceso
						if (line.trim().length() > 0)
							throw new RuntimeException(line.trim());
					}
				}
			}

			// Consumimos la salida del subproceso para que no se bloquee
			Thread outputReader = new Thread(() -> {
				try (InputStream in = process.getInputStream()) {
					byte[] buf = new byte[4096];
					while (in.read(buf) != -1) {}
				} catch (IOException e) {}
			}, "FrpcOutput");
			// Draining the merged output keeps the child from stalling on a full pipe; as a
			// daemon, the thread does not hold the JVM open, and it ends at end of stream.
			outputReader.setDaemon(true);
			outputReader.start();

			// The raw handle read by reflection goes to GetProcessId, and OpenProcess then opens a
			// fresh handle with the terminate and set-quota rights that AssignProcessToJobObject
			// requires.
			int pid = (int) getProcessHandle(process);
			procHandle = kernel32.OpenProcess(0x0001 | 0x0100, false, kernel32.GetProcessId(new Pointer(pid))); // PROCESS_TERMINATE | PROCESS_SET_QUOTA
		}
		catch (IOException ex) {
			// The job is closed before rethrowing so a failed start leaves no job handle open.
			kernel32.CloseHandle(job);
			throw new RuntimeException("Error en iniciando el proceso: " + CatalogConstants.errorMessage(ex));
		}
		catch (InterruptedException ex) {
			kernel32.CloseHandle(job);
			throw new RuntimeException("Error en iniciando el proceso: " + CatalogConstants.errorMessage(ex));
		}

		// Asignar porque ahora debido a que tenemos un handle, podemos hacer el
		// AssignProcessToJobObject
		if (!kernel32.AssignProcessToJobObject(job, procHandle)) {
			// The error code is read before the cleanup calls can overwrite it; the child is then
			// terminated with exit code 1 and the job closed.
			int lastError = kernel32.GetLastError();
			// cleanup
			kernel32.TerminateProcess(procHandle, 1);
			kernel32.CloseHandle(job);
			throw new RuntimeException("No se pudo asociar el job object al nuevo proceso: " + lastError);
		}

		// After the process handle is closed below, the job handle alone ties the child's lifetime
		// to this object, since closing the job's last handle kills its processes.
		System.out.println("Subproceso iniciado en JobObject. PID: " + Pointer.nativeValue(procHandle));

		// Cerrar 'handles' locales relacionados al proceso
		kernel32.CloseHandle(procHandle);

		// El proceso se esta ejecutando en background, guardamos el job
		this.jobHandle = job;
		this.sessionId = frpService.getString("sessionId");;

		// Eliminar el archivo de configuración fuera del modo de desarrollo
		if (!CfdiReportUtils.isDevMode()) {
			// Outside dev mode the config file is deleted through SwingInvoker under the name
			// "DeleteFile"; in dev mode it stays on disk next to frpc.log.
			SwingInvoker.aux("DeleteFile", () -> {
				FileUtils.deleteQuietly(configFile);
			});
		}
	}

	@Override
	public void detach(Notifier notifier) {

		if (!this.isRunning())
			throw new RuntimeException("El tunel no se encuentra conectado");

		// Simplemente cerramos el handle del job para matar
		// todos los procesos relacionados
		Kernel32X kernel32 = Kernel32X.INSTANCE;
		// Closing the only job handle ends the child through kill-on-close; jobHandle is cleared
		// before the service call, so the object counts as detached even if that call throws.
		kernel32.CloseHandle(this.jobHandle);
		this.jobHandle = null;

		// Cerrar el servicio en modo cloud
		this.sessionService.closeReverseProxyConnection(this.sessionId);
	}

	public static long getProcessHandle(Process p) {

		try {

			Class<?> clazz = p.getClass();
			// Reads the private "handle" field of the Process implementation and returns its raw
			// value, which attach passes to GetProcessId; any reflection failure becomes a
			// RuntimeException.
			Field field = clazz.getDeclaredField("handle");
			field.setAccessible(true);
			return field.getLong(p);
		}
		catch (Exception e) {
			throw new RuntimeException("No se pudo obtener el PID", e);
		}
	}
}
