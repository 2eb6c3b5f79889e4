/*
 * Refreshes the PL/I editor's title image after annotation model events and after non-marker
 * problem changes. The constructor registers with the problem marker manager, and
 * setAnnotationModel registers with the model. update asks a decorating label provider (workbench
 * labels plus the JDT problems decorator) for the file's image on the UI thread, and hands the
 * image to the editor only when it differs. dispose detaches both listeners.
 */
package com.welbenex.epli.editor;

import com.welbenex.epli.ui.EPLIPlugin;

import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.ui.ProblemsLabelDecorator;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModelListener;
import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * Keeps the PL/I editor's title image (error and warning ticks) in step with the problems of its
 * file.
 */
public class EPLIEditorErrorTickUpdater implements IAnnotationModelListener, IProblemChangedListener
{
	private EPLIEditor fEditor;
	private IAnnotationModel fAnnotationModel;
	/**
	 * This exists only while a model is set: it is created with the first model and disposed when
	 * the model is cleared, and without it update does nothing.
	 */
	private DecoratingLabelProvider fLabelProvider;

	public EPLIEditorErrorTickUpdater(EPLIEditor editor)
	{
		fEditor = editor;
		EPLIPlugin.getDefault().getProblemMarkerManager().addListener(this);
	}

	public void setAnnotationModel(IAnnotationModel model)
	{
		// The old model is detached first, so a replaced model no longer triggers updates.
		if (fAnnotationModel != null)
			fAnnotationModel.removeAnnotationModelListener(this);
		if (model != null)
		{
			if (fLabelProvider == null)
				fLabelProvider = new DecoratingLabelProvider(new WorkbenchLabelProvider(), new ProblemsLabelDecorator());
			fAnnotationModel = model;
			fAnnotationModel.addAnnotationModelListener(this);
			// The immediate refresh shows the new model's problems without waiting for its first
			// change.
			modelChanged(fAnnotationModel);
		}
		else
		{
			if (fLabelProvider != null)
				fLabelProvider.dispose();
			fLabelProvider = null;
			fAnnotationModel = null;
		}
	}

	public void modelChanged(IAnnotationModel model)
	{
		update();
	}

	public void problemsChanged(IResource[] changedResources, boolean isMarkerChange)
	{
		// A marker change notification does not refresh the title by itself.
		if (!isMarkerChange)
			update();
	}

	private void update()
	{
		final Image titleImage = fEditor.getTitleImage();
		IEditorInput input = fEditor.getEditorInput();
		if (titleImage == null || input == null || fLabelProvider == null)
			return;
		final IResource element = input.getAdapter(IResource.class);
		Shell shell = fEditor.getEditorSite().getShell();
		if (element == null || shell == null || shell.isDisposed())
			return;
		// syncExec blocks until the UI thread has run the check, because SWT images and label
		// providers must be used on the display thread.
		shell.getDisplay().syncExec(new Runnable()
		{
			public void run()
			{
				// This is checked again here because dispose may have cleared the provider before
				// the runnable runs.
				if (fLabelProvider == null)
					return;
				Image newImage = fLabelProvider.getImage(element);
				// The comparison is by identity: if the provider returns the same image, the
				// editor is not updated.
				if (titleImage != newImage)
					fEditor.updatedTitleImage(newImage);
			}
		});
	}

	public void dispose()
	{
		// Passing null disposes the label provider and detaches from the model.
		setAnnotationModel(null);
		EPLIPlugin.getDefault().getProblemMarkerManager().removeListener(this);
	}
}
