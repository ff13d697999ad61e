package fiji.util.gui;

import ij.gui.GenericDialog;

/**
 * Stand-in for fiji-lib's GenericDialogPlus, which Maven Central does not serve. ImageJ's own
 * GenericDialog already has addDirectoryField and addFileField: a text field under the label,
 * filled from a macro by the label's first word, with a Browse... button that opens ImageJ's
 * directory or file chooser.
 */
public class GenericDialogPlus extends GenericDialog {

	public GenericDialogPlus(String title) {
		super(title);
	}
}
