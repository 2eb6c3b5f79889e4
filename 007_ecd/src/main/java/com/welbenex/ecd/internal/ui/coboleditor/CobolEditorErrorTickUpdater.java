/*
 * Keeps the COBOL editor's title image in step with the problem decorations on the resource it
 * edits. It listens to two sources: the editor's annotation model, attached through
 * setAnnotationModel, and the plugin's problem marker manager, registered in the constructor. On
 * an event it reads the current title image and the input's IResource. On the shell's display
 * thread it then asks a DecoratingLabelProvider for that resource's decorated image, and passes
 * the image to the editor only when it is a different instance. dispose must be called to detach
 * from both sources and release the label provider.
 */
package com.welbenex.ecd.internal.ui.coboleditor;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.viewsupport.IProblemChangedListener;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jdt.ui.ProblemsLabelDecorator;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModelListener;
import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class CobolEditorErrorTickUpdater
					implements IAnnotationModelListener,
					           IProblemChangedListener
{
	protected CobolEditor fCobolEditor;
	private IAnnotationModel fAnnotationModel;
	private DecoratingLabelProvider fLabelProvider;

	public CobolEditorErrorTickUpdater (CobolEditor editor)
	{
		super ();
		Assert.isNotNull (editor);
		fCobolEditor = editor;

		// This registration is undone only in dispose; until then the manager keeps a reference to
		// this updater.
		CobolPlugin.getDefault ().getProblemMarkerManager ().addListener (this);
	}

	/**
	 *	@param model  the annotation model to listen to, or {@code null} to detach
	 */
	public void setAnnotationModel (IAnnotationModel model)
	{
		// Detaching the old model first means a second call with another model never leaves this
		// updater listening to both.
		if (fAnnotationModel != null)
		{
			fAnnotationModel.removeAnnotationModelListener (this);
		}

		if (model != null)
		{
			// The provider is built once and reused across model swaps; it is disposed only when
			// the model is detached with null.
			if (fLabelProvider == null)
			{
				fLabelProvider = new DecoratingLabelProvider (
					new WorkbenchLabelProvider (),
					new ProblemsLabelDecorator ());
			}

			fAnnotationModel = model;
			fAnnotationModel.addAnnotationModelListener (this);
			// Refreshes the title at once for the new model instead of waiting for its first
			// change event.
			modelChanged (fAnnotationModel);
		}
		else
		{
			if (fLabelProvider != null)
			{
				fLabelProvider.dispose ();
			}

			fLabelProvider = null;
			fAnnotationModel = null;
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.text.source.IAnnotationModelListener#modelChanged(org.eclipse.jface.text.source.IAnnotationModel)
	 */
	public void modelChanged (IAnnotationModel model)
	{
		final Image titleImage = fCobolEditor.getTitleImage ();
		// Without a current title image there is nothing to compare against, so no update is
		// attempted.
		if (titleImage == null)
		{
			return;
		}

		IEditorInput input = fCobolEditor.getEditorInput ();
		if (input != null)
		{
			final IResource element = input.getAdapter (IResource.class);
			updatedTitleImage (titleImage, element);

		}
	}

	private void updatedTitleImage (final Image titleImage, final IResource element)
	{
		if (fLabelProvider == null ||
		    element == null)
		{
			return;
		}

		Shell shell = fCobolEditor.getEditorSite ().getShell ();
		if (shell == null ||
		    shell.isDisposed ())
		{
			return;
		}

		// syncExec runs the lookup on the UI thread and blocks the caller until it finishes, so
		// events arriving on other threads still reach SWT images on the right thread.
		shell.getDisplay ().syncExec (new Runnable ()
		{
			public void run ()
			{
				// fLabelProvider is checked again because setAnnotationModel(null) may have
				// cleared it before this runnable runs.
				if (element == null ||
				    fLabelProvider == null)
				{
					return;
				}

				Image newImage = fLabelProvider.getImage (element);
				// This is a reference comparison, so the editor is told only when the provider
				// hands back a different Image object.
				if (titleImage != newImage)
				{
					fCobolEditor.updatedTitleImage (newImage);
				}
			}
		});
	}

	/**
	 * @see com.welbenex.ecd.internal.ui.viewsupport.
	 *            IProblemChangedListener#problemsChanged(org.eclipse.core.resources.IResource[], boolean)
	 */
	public void problemsChanged (IResource [] changedResources, boolean isMarkerChange)
	{
		if (isMarkerChange)
		{
			return; // no change to problem label
		}

		final Image titleImage = fCobolEditor.getTitleImage ();
		if (titleImage == null)
		{
			return;
		}

		IEditorInput editorInput = fCobolEditor.getEditorInput ();
		if (editorInput != null)
		{
			IResource element = editorInput.getAdapter (IResource.class);
			updatedTitleImage (titleImage, element);
		}
	}

	public void dispose ()
	{
		setAnnotationModel (null);
		// The model is detached first, which also disposes the label provider, and only then does
		// the marker manager stop calling in.
		CobolPlugin.getDefault ().getProblemMarkerManager ().removeListener (this);
	}
}
