package com.welbenex.epli.runtime;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime annotation that carries the precision and scale of a FIXED DECIMAL(p,q) item.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE,ElementType.METHOD,ElementType.PARAMETER,ElementType.FIELD,ElementType.LOCAL_VARIABLE})
public @interface DECIMAL {
	// Number of digits and digits after the point, kept at run time for reflection.
	public int precision();
	// Precision counts all digits and scale those after the point: precision 7, scale 2 holds up
	// to 99999.99.
	public int scale();
}
