package com.welbenex.ecs.ezasoket;

/**
 * The socket state a program keeps for its EZASOKET calls; a context creates it on first use.
 */
public class EzasoketContext {
}
