/*
 * Declares an empty public class that has no fields or methods.
 */
package com.welbenex.ecd.ui.text;

public class CobolReferenceElements
{
}
