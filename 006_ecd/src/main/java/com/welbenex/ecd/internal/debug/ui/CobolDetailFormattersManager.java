package com.welbenex.ecd.internal.debug.ui;

import org.eclipse.debug.core.DebugException;
import org.eclipse.jdt.debug.core.IJavaArray;
import org.eclipse.jdt.debug.core.IJavaDebugTarget;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaPrimitiveValue;
import org.eclipse.jdt.debug.core.IJavaValue;

import com.welbenex.ecd.core.ICobolRuntime;
import com.welbenex.ecd.debug.core.ICobolThread;

/**
 * The hexadecimal detail of a COBOL data item (of the element at the subscripts, given as
 * "(1, 2)"): its storage bytes as read through the runtime's <code>toByteArray</code>.
 */
public class CobolDetailFormattersManager {

	public static String getHexDetail(IJavaObject variable, String subscripts, ICobolThread thread) {
		try {
			IJavaObject item = variable;
			// Empty or "()" subscripts mean the whole item.
			if (subscripts != null && subscripts.trim().length() > 2) {
				// "(1, 2)" is passed to the element lookup as "1,2".
				String idx = subscripts.trim().replaceAll("[()\\s]", "");
				IJavaValue v = item.sendMessage(ICobolRuntime.idx_Method, ICobolRuntime.idx_Sign,
						new IJavaValue[] { ((IJavaDebugTarget) item.getDebugTarget()).newValue(idx) }, thread.getJavaThread(), false);
				// A missing element shows an empty detail.
				if (!(v instanceof IJavaObject) || v.isNull())
					return "";
				item = (IJavaObject) v;
			}
			// Evaluated in the suspended program thread.
			IJavaValue bytes = item.sendMessage("toByteArray", "()[B", null, thread.getJavaThread(), false);
			if (!(bytes instanceof IJavaArray))
				return "";
			return toHex(((IJavaArray) bytes).getValues());
		} catch (DebugException e) {
			// A failed evaluation is logged and shows nothing.
			CDIDebugUIPlugin.log(e);
			return "";
		}
	}

	/** The bytes as upper-case hex pairs, a space between them. */
	static String toHex(IJavaValue[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (IJavaValue b : bytes)
			sb.append(sb.length() > 0 ? " " : "").append(String.format("%02X", ((IJavaPrimitiveValue) b).getByteValue() & 0xFF));
		return sb.toString();
	}
}
