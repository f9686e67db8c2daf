/*
 * As a FileFilter it is asked once per candidate File; anything that is not a regular file is
 * rejected before the name is checked.
 */
package com.belnovio.cofac.pdvimport;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the files that BackupTask writes: "respaldo-cofac-" names with the backup writer's
 * extension.
 */
class BackupFileFilter implements FileFilter {

	final BackupTask owner;

	BackupFileFilter(final BackupTask owner) {
		this.owner = owner;
	}

	@Override
	public boolean accept(final File file) {
		// The suffix is a dot plus backupWriter.getOutputDir(), read on every call, so a change
		// there changes which files match.
		return file.isFile() && file.getName().startsWith("respaldo-cofac-")
				&& file.getName().endsWith("." + owner.backupWriter.getOutputDir());
	}
}
