/*
 * Prefixes each line written through it with the local time as "HH:mm:ss.SSS " before passing the
 * bytes on to target. Only the single-byte write is overridden, so array writes reach it through
 * OutputStream's default per-byte loop.
 */
package com.belnovio.cofac.jobs;

import java.io.IOException;
import java.io.OutputStream;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

/**
 * Flujo de salida que agrega una marca de tiempo al inicio de cada línea.
 */
final class TimestampedOutputStream extends OutputStream {

	/**
	 * Flujo de salida real donde se escribe
	 */
	private final OutputStream target;

	/**
	 * Bandera para indicar si estamos "al inicio" de una línea de texto.
	 */
	private boolean lineStart = true;

	/**
	 * Formateador de la marca de tiempo
	 */
	private final DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");

	final MailService owner;

	public TimestampedOutputStream(MailService owner, OutputStream target) {
		this.owner = owner;
		this.target = target;
	}

	/**
	 * The stamp is written before the first byte of a line that is not CR or LF, so blank lines
	 * get none: "a\n\nb" becomes "12:00:00.000 a\n\n12:00:00.001 b".
	 */
	@Override
	public void write(int b) throws IOException {
		// Interceptor que se encarga de agregar la marca de tiempo al inicio de las
		// líneas

		if (lineStart && b != '\r' && b != '\n') {
			// Agregar prefijo
			String timestamp = LocalTime.now().format(timeFormatter) + " ";
			target.write(timestamp.getBytes());
			lineStart = false;
		}

		if (b == '\n') {
			lineStart = true;
		}

		target.write(b);
	}
}
