/*
 * Builds a ThreadFactory that makes daemon threads named from a prefix set beforehand and a
 * counter kept per built factory.
 */
package com.welbenex.etp.transaction.services;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Builds the thread factory of an environment's scheduler: daemon threads named prefix-N.
 */
public class TransactionEnvironmentThreadFactoryBuilder
{
	private String namePrefix = "Thread";

	public TransactionEnvironmentThreadFactoryBuilder setNamePrefix(String namePrefix)
	{
		this.namePrefix = namePrefix;
		return this;
	}

	public ThreadFactory build()
	{
		// The prefix is copied at build time, so a later setNamePrefix does not rename threads of
		// a factory already built; numbering starts at 1.
		final String prefix = namePrefix;
		final AtomicInteger count = new AtomicInteger();
		return runnable -> {
			Thread thread = new Thread(runnable, prefix + "-" + count.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		};
	}
}
