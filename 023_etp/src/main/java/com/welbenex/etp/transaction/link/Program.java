package com.welbenex.etp.transaction.link;

import com.welbenex.ecs.exec.ExitProgramException;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.bridge.BridgeFacility;

/**
 * A program of a transaction environment, ready to be linked.  A program that starts a task
 * (ProgramManager.getTransaction) also ends the task's unit of work: commit and end when it
 * returns, abend (roll back) when it fails.
 */
public class Program
{
	private final String name;
	private final Class<?> programClass;
	private final TransactionEnvironment environment;
	private final boolean task;

	Program(String name, Class<?> programClass, TransactionEnvironment environment, boolean task)
	{
		this.name = name;
		this.programClass = programClass;
		this.environment = environment;
		this.task = task;
	}

	public String getName()
	{
		return name;
	}

	public TransactionEnvironment getTransactionEnvironment()
	{
		return environment;
	}

	/** Links the program with the environment's current communication area. */
	public void link()
	{
		link(environment.getCommArea());
	}

	/**
	 * Runs the program one level below the caller, then each program it (or a successor) passed
	 * control to with XCTL, at the same level.
	 */
	public void link(CommArea commArea)
	{
		BridgeFacility facility = environment.getPrincipalFacility();
		try {
			Program next = this;
			CommArea area = commArea;
			while (next != null) {
				// Raised before the program runs and lowered in finally, so the level stays
				// balanced when it fails.
				environment.modifyProgramLevel(1, next.name);
				try {
					// A new instance for every run; the class needs a no-argument constructor.
					Linkable linkable = (Linkable) next.programClass.getDeclaredConstructor().newInstance();
					linkable.link(environment, area, facility, environment.getEnvironment());
				} catch (ExitProgramException e) {
					// RETURN or XCTL left the program
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException("Program " + next.name + " can't be created", e);
				} finally {
					environment.modifyProgramLevel(-1, null);
				}
				// The XCTL target is cleared once taken, so the same program is not run again.
				next = facility == null ? null : facility.getXCTLProgram();
				if (next != null) {
					facility.setXCTLProgram(null);
					area = facility.getNextCommArea();
				}
			}
			// Commit and end come only after the whole XCTL chain has returned.
			if (task) {
				environment.commit();
				environment.end();
			}
		} catch (RuntimeException | Error e) {
			// Any failure, Errors included, abends the task before it is thrown on.
			if (task) environment.abend();
			throw e;
		}
	}
}
