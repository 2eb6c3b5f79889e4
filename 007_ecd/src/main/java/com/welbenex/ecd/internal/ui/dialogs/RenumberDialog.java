package com.welbenex.ecd.internal.ui.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.coboleditor.CobolEditor;
import com.welbenex.ecd.internal.ui.coboleditor.IRenumberTarget;

/**
 * Asks for the lines to renumber (first line, count), the first number and the increment, and
 * renumbers the sequence area of the editor's lines.
 */
public class RenumberDialog extends Dialog {

	private final CobolEditor editor;
	private Text first, count, start, increment;

	public RenumberDialog(Shell shell, CobolEditor editor) {
		super(shell);
		this.editor = editor;
	}

	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(CobolPlugin.getResourceString("RenumberDialog.title"));
	}

	private Text field(Composite c, String key, String value) {
		new Label(c, SWT.NONE).setText(CobolPlugin.getResourceString(key));
		Text t = new Text(c, SWT.BORDER);
		t.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		t.setText(value);
		return t;
	}

	protected Control createDialogArea(Composite parent) {
		Composite c = (Composite) super.createDialogArea(parent);
		c.setLayout(new GridLayout(2, false));
		// Defaulting the count to every line means a plain OK renumbers the whole document.
		int lines = editor.getDocumentProvider().getDocument(editor.getEditorInput()).getNumberOfLines();
		first = field(c, "RenumberDialog.firstLine", "1");
		count = field(c, "RenumberDialog.lineCount", String.valueOf(lines));
		start = field(c, "RenumberDialog.startNumber", "100");
		increment = field(c, "RenumberDialog.increment", "100");
		return c;
	}

	protected void okPressed() {
		IRenumberTarget target = (IRenumberTarget) editor.getAdapter(IRenumberTarget.class);
		try {
			// The first line is shown 1-based and passed 0-based, hence the -1. With no target, a
			// non-fixed format or a read-only editor, nothing changes and the dialog still closes.
			if (target != null && target.canPerformRenumber() && target.isEditable())
				target.renumber(Integer.parseInt(first.getText().trim()) - 1, Integer.parseInt(count.getText().trim()),
						Integer.parseInt(start.getText().trim()), Integer.parseInt(increment.getText().trim()));
		} catch (NumberFormatException e) {
			// Text that isn't an integer shows the parse error and returns before super.okPressed,
			// so the dialog stays open for correction.
			MessageDialog.openError(getShell(), getShell().getText(), e.getMessage());
			return;
		}
		super.okPressed();
	}
}
