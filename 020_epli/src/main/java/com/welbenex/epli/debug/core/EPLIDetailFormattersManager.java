package com.welbenex.epli.debug.core;

import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.ui.IValueDetailListener;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.internal.debug.ui.JavaDetailFormattersManager;

/**
 * Computes the detail text of a value in the EPLI debug model with the Java detail formatters,
 * on the Java value and thread behind the EPLI wrappers, and reports it for the EPLI value.
 */
public class EPLIDetailFormattersManager
{
	private static EPLIDetailFormattersManager fgDefault;

	/**
	 * Lazily created single instance; synchronized so concurrent first calls share one.
	 */
	public static synchronized EPLIDetailFormattersManager getDefault()
	{
		if (fgDefault == null)
			fgDefault = new EPLIDetailFormattersManager();
		return fgDefault;
	}

	public void computeValueDetail(final IJavaValue value, IEPLIThread thread, final IValueDetailListener listener)
	{
		// EPLI wrappers are unwrapped so the Java formatters see the JDT value; a plain Java value
		// passes through unchanged.
		IJavaValue javaValue = value instanceof IEPLIValue ? ((IEPLIValue) value).getJavaValue() : value;
		JavaDetailFormattersManager.getDefault().computeValueDetail(javaValue, thread.getJavaThread(), new IValueDetailListener()
		{
			public void detailComputed(IValue computed, String result)
			{
				// Reports the value that was asked about, not the unwrapped one, so the listener
				// can match the result to its EPLI element.
				listener.detailComputed(value, result);
			}
		});
	}
}
