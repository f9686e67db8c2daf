/*
 * Tab that lists the SAT certificates known to the service and lets the user download, import,
 * open, delete and inspect them. Imports go through readCertificate, which validates a certificate
 * file, saves it with the service and returns the saved DTO, which is then inserted into the table
 * model. A zip import is first unpacked into a fixed temporary directory. Each entry path is
 * checked so that it stays inside that directory. Delete, open and public-key display all act on
 * the table's selected row, so the table must exist, which means createContentPanel must have run.
 */
package com.belnovio.cofac.articulo69;

import com.belnovio.cofac.accounting2.DocumentFileCache;
import com.belnovio.cofac.accounting2.FileChooserUtils;
import com.belnovio.cofac.dto.common.ArchivoDto;
import com.belnovio.cofac.dto.global.CertificadoSatDto;
import com.belnovio.cofac.gui.dialogs.ErrorDialog;
import com.belnovio.cofac.empresa.ui.BaseSatTab;
import com.belnovio.cofac.gui.modules.progress.ProgressDialog;
import com.belnovio.cofac.util.CertificateUtils;
import com.belnovio.cofac.util.DistinguishedName;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.apache.commons.io.FileUtils;
import org.springframework.util.Assert;

public class SatCertificatePanel extends BaseSatTab {
	/**
	 * Holds CertificadoSatDto rows; delete, open and public-key display read its selected row, and
	 * imports insert into its model.
	 */
	PojoTable certTable;
	/**
	 * Created on the first showPublicKey call and reused after that, so its title, size and layout
	 * are set only once.
	 */
	ErrorDialog publicKeyDialog;
	/**
	 * Progress dialog created on the first download and reused by every later one.
	 */
	ProgressDialog downloader;

	@Override
	public String getTitle() {
		return "Global » Certificados del SAT";
	}

	@Override
	public String getDescription() {
		return "Maneja el Listado de los Certificados del SAT";
	}

	@Override
	protected JComponent createContentPanel() {
		// @formatter:off
		this.certTable = new PojoTable(CertificadoSatDto.class, new PojoColumn[] {
						new DefaultPojoColumn("serie", "Serie"),
						new DefaultPojoColumn("asunto", "Identidad"),
						new DefaultPojoColumn("emisor", "Emisor"),
						new DefaultPojoColumn("desde", "V. Desde", "Valido desde", FormatUtils.FullDateTimeFormat),
						new DefaultPojoColumn("hasta", "V. Hasta", "Valido hasta", FormatUtils.FullDateTimeFormat),
						new DefaultPojoColumn("unstructuredName", "1.2.840.113549.1.9.2"),
		}, false, false);
		// @formatter:on
		this.certTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		this.certTable.setPreferredScrollableViewportSize(new Dimension(50, 10));
		final JScrollPane tableScrollPane = new JScrollPane(this.certTable);
		// getParent() is the scroll pane's viewport only after the table is wrapped on the line
		// above, so this must stay after that wrap.
		this.certTable.getParent().setBackground(Color.white);
		// Rows load from the service once, when the panel is built. After that, imports and
		// deletes change the model directly and do not reload.
		this.certTable.getPojoModel().setDataSource(new LocalListPojoDataSource(getService().listSatCertificates()));

		// Los botones y acciones para los certificados
		final JPanel buttonsPane = new JPanel();
		buttonsPane.setLayout(new BoxLayout(buttonsPane, BoxLayout.X_AXIS));
		buttonsPane.add(GuiUtils.reporteForm(GuiUtils.createButton(new DownloadCertAction(this))));
		buttonsPane.add(Box.createHorizontalStrut(10));
		buttonsPane.add(GuiUtils.reporteForm(GuiUtils.createButton(new ImportCertificateAction(this))));
		buttonsPane.add(Box.createHorizontalStrut(10));
		buttonsPane.add(GuiUtils.reporteForm(GuiUtils.createButton(new CertificateAction(this))));
		buttonsPane.add(Box.createHorizontalStrut(10));
		buttonsPane.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteCertificateAction(this))));
		buttonsPane.add(Box.createHorizontalStrut(10));
		buttonsPane.add(GuiUtils.reporteForm(GuiUtils.createButton(new PublicKeyAction(this))));

		// One growing column. Row 1 holds the buttons and row 3 the table, which starts at 100dlu
		// and takes any extra height.
		final FormLayout layout = new FormLayout("p:grow", "p, 3dlu, 100dlu:grow");
		final PanelBuilder builder = new PanelBuilder(layout);
		final CellConstraints cc = new CellConstraints();
		builder.add(buttonsPane, cc.xy(1, 1, "l, c"));
		builder.add(tableScrollPane, cc.xy(1, 3, "f, f"));
		return builder.getPanel();
	}

	final void startDownload() {
		if (downloader == null) {
			downloader = new ProgressDialog(getParentWindow());
		}
		// Because the dialog is reused, its state and progress are reset before each new download.
		downloader.prepare();
		downloader.setProgress(0);

		final String url = "http://www.sat.gob.mx/informacion_fiscal/factura_electronica/Documents/solcedi/Cert_Prod.zip";
		Assert.hasText(url, "No se ha definido la configuracion de la ruta para el archivo .zip de los certificados del SAT");
		// The download task gets both the panel and the dialog, so it can report progress while
		// the calling thread goes on.
		final Thread t = new Thread(new CertificateDownloadTask(this, downloader));
		t.setName("DownloaderThread");
		t.start();
		// The dialog is shown only after the worker thread has started.
		downloader.showProgress("Descargando", url);
	}

	/**
	 * Deletes and recreates the cofac_satcert directory under java.io.tmpdir, so files from an
	 * earlier run never mix in. It then copies every entry there and returns the files found
	 * directly inside its Cert_Prod subdirectory.
	 */
	private List<File> extractZip(final File zipFile) {
		try {
			final File workDir = new File(System.getProperty("java.io.tmpdir"), "cofac_satcert");
			if (workDir.exists()) {
				FileUtils.deleteDirectory(workDir);
			}
			// mkdir also fails if the deletion above left the directory behind; the import then
			// stops with this exception.
			if (!workDir.mkdir()) {
				throw new RuntimeException("No se pudo crear el directorio temporal para extraer la información");
			}
			ZipInputStream zin = null;
			try {
				zin = new ZipInputStream(new FileInputStream(zipFile));
				for (ZipEntry entry = zin.getNextEntry(); entry != null; entry = zin.getNextEntry()) {
					final String name = entry.getName();
					// Rejects entries whose path would land outside workDir before anything is
					// written.
					final File outFile = resolveEntry(workDir, name);
					if (entry.isDirectory()) {
						outFile.mkdirs();
					} else {
						outFile.createNewFile();
						final FileOutputStream out = new FileOutputStream(outFile);
						final byte[] buffer = new byte[1024];
						int readed;
						// Copies the current entry in chunks of at most 1024 bytes; read returns
						// -1 at the end of that entry, not at the end of the zip.
						while ((readed = zin.read(buffer, 0, 1024)) > -1) {
							out.write(buffer, 0, readed);
						}
						out.flush();
						out.close();
					}
					zin.closeEntry();
				}
			} catch (final EOFException eof) {
				// Simply ignore it
			} finally {
				if (zin != null) {
					zin.close();
				}
			}
			return Arrays.asList((new File(workDir, "Cert_Prod")).listFiles());
		} catch (Throwable t) {
			// Checked exceptions such as IOException leave this method unwrapped; the throw
			// keyword only satisfies the compiler.
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * Compares canonical paths. With baseDir /tmp/cofac_satcert, the name Cert_Prod/a.cer resolves
	 * inside and is returned, while ../x.cer resolves to /tmp/x.cer and throws. The separator
	 * suffix keeps a sibling such as /tmp/cofac_satcert2 from passing the prefix test.
	 */
	private static File resolveEntry(final File baseDir, final String name) throws IOException {
		final String basePath = baseDir.getCanonicalPath();
		final File outFile = new File(baseDir, name);
		final String outPath = outFile.getCanonicalPath();
		if (!outPath.equals(basePath) && !outPath.startsWith(basePath + File.separator)) {
			throw new IOException("La entrada del archivo .zip queda fuera del directorio de extracción: " + name);
		}
		return outFile;
	}

	final void importFile() {
		final File selectedFile = FileChooserUtils.chooseFile(getParentWindow());
		// A cancelled chooser returns null, and nothing is imported.
		if (selectedFile == null) {
			return;
		}
		// The extension check ignores case, so CERTS.ZIP also takes the zip branch.
		if (selectedFile.getName().toLowerCase().endsWith(".zip")) {
			try {
				final List<File> certFiles = extractZip(selectedFile);
				for (final File cerFile : certFiles) {
					// A bad file inside the zip is skipped, so the rest still import; extraction
					// errors are wrapped and rethrown below.
					try {
						final CertificadoSatDto certDto = readCertificate(cerFile);
						certTable.getPojoModel().insertPojo(certDto);
					} catch (final Exception e) {
						// Simply ignore it
					}
				}
			} catch (final Exception e) {
				throw new RuntimeException(e);
			}
		} else {
			// A single non-zip file lets its validation or save errors propagate to the caller.
			final CertificadoSatDto certDto = readCertificate(selectedFile);
			certTable.getPojoModel().insertPojo(certDto);
		}
	}

	/**
	 * Loads the X.509 certificate, checks it, and only then calls the service. So a rejected file
	 * never reaches saveSatCertificate, and the DTO that comes back from the service is what ends
	 * up in the table.
	 */
	private CertificadoSatDto readCertificate(final File selectedFile) {
		final X509Certificate cert = CertificateUtils.loadCertificate(selectedFile);
		final String serial = CertificateUtils.hexToString(cert.getSerialNumber());
		// The serial in hex must be exactly 20 characters; a 19-character serial is rejected here.
		if (serial.length() != 20) {
			throw new RuntimeException("El numero de serie del certificado debe contener 20 caracteres");
		}
		final ArchivoDto archivo = new ArchivoDto();
		try {
			// The stored file is named after the serial, for example a 20-character serial plus
			// .cer, and carries the file's raw bytes.
			archivo.setNombre(serial + ".cer");
			archivo.setContenido(FileUtils.readFileToByteArray(selectedFile));
		} catch (final IOException e) {
			throw new RuntimeException(e);
		}
		final DistinguishedName subjectDN = CertificateUtils.getSubject(cert);
		final DistinguishedName issuerDN = CertificateUtils.getIssuer(cert);
		final CertificadoSatDto certDto = new CertificadoSatDto();
		certDto.setAsunto(subjectDN.asString());
		certDto.setEmisor(issuerDN.asString());
		certDto.setSerie(CertificateUtils.hexToString(cert.getSerialNumber()));
		certDto.setDesde(cert.getNotBefore());
		certDto.setHasta(cert.getNotAfter());
		certDto.setUnstructuredName(CertificateUtils.getAttribute(subjectDN, "1.2.840.113549.1.9.2"));
		// Certificates whose subject lacks this attribute are refused before saving.
		if (certDto.getUnstructuredName() == null) {
			throw new RuntimeException("El certificado no posee el atributo 1.2.840.113549.1.9.2");
		}
		try {
			return getService().saveSatCertificate(certDto, archivo);
		} catch (final Exception e1) {
			throw new RuntimeException(e1);
		}
	}

	/**
	 * Deletes the selected certificate after confirmation. Any answer other than OK, including
	 * closing the dialog, leaves it untouched.
	 */
	final void deleteCertificate() {
		final CertificadoSatDto certSat = (CertificadoSatDto) certTable.getSelectedPojo();
		final int response = JOptionPane.showConfirmDialog(getParentWindow(), "¿Desea eliminar el archivo de certificado?", "Eliminar Certificado",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
		if (response != JOptionPane.YES_OPTION) {
			return;
		}
		// The service deletes by serial before the row leaves the model, so if the service throws,
		// the row stays visible.
		getService().deleteSatCertificate(certSat.getSerie());
		this.certTable.getPojoModel().deletePojo(certSat);
	}

	final void openCertificate() {
		final CertificadoSatDto certSat = (CertificadoSatDto) certTable.getSelectedPojo();
		// Gets the selected certificate's .cer file through DocumentFileCache by its file id and
		// hands it to the system opener.
		GuiUtils.openFile(DocumentFileCache.getCerFile(certSat.getArchivoCerId(), getService()));
	}

	final void showPublicKey() {
		final CertificadoSatDto certSat = (CertificadoSatDto) certTable.getSelectedPojo();
		final File archivoCer = DocumentFileCache.getCerFile(certSat.getArchivoCerId(), getService());
		final X509Certificate cert = CertificateUtils.loadCertificate(archivoCer);
		final PublicKey publicKey = cert.getPublicKey();
		// The encoded public key bytes are shown as Base64 text.
		final String publicKeyAsString = CertificateUtils.toBase64(publicKey.getEncoded());

		// The dialog is built once here; each later call only updates its heading, subheading and
		// text.
		if (this.publicKeyDialog == null) {
			this.publicKeyDialog = new ErrorDialog(getParentWindow());
			this.publicKeyDialog.setTitle("Llave Pública");
			this.publicKeyDialog.buildUi();
			this.publicKeyDialog.setSize(new Dimension(600, 400));
		}
		this.publicKeyDialog.setHeading("Identidad: " + certSat.getAsunto());
		this.publicKeyDialog.setSubheading("Base64 de la llave pública con serie: " + certSat.getSerie());
		this.publicKeyDialog.setText(publicKeyAsString);
		this.publicKeyDialog.showDialog();
	}

	// Relanza la excepción tal cual, sin envolverla
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable thrown) throws T {
		// At the call site T is inferred as RuntimeException, and the cast is erased at run time,
		// so the original throwable is thrown unchanged.
		throw (T) thrown;
	}

}
