package com.welbenex.ecs.exec;

/**
 * Stand-in (stubs/) for the midrange-host connector that AS400IndexedFile, AS400TransactionFile
 * and Context call (protocol AS400). No host can be had here: files are kept on the local disk
 * through {@link IsamEngine}, there is no system connection and no host programs are known.
 */
public class AS400Connect extends IsamEngine {
	private final Context context;

	public AS400Connect(Context context) {
		this.context = context;
	}

	public static AS400Connect getAS400Connection(Context context, String system) {
		return new AS400Connect(context);
	}

	/** The host system object; there is no host here, so null. */
	public Object getSystemConnection(int service) {
		return null;
	}

	/** A program on the host; none is served here, so null (not found). */
	public static ICallableProgramGiving getProgramByName(Context context, String name) {
		return null;
	}

	public int i_init(Variable masterRecord, Variable[] keyArray, int[] keyLength, boolean[] keyDuplicates,
			int numberOfKeys) {
		errno = (masterRecord == null || numberOfKeys <= 0) ? 17 : 0;
		return errno == 0 ? 1 : 0;
	}

	public int i_begin(IFilePtr fp) {
		errno = 0;
		return 1;
	}

	public int i_commit(IFilePtr fp, int mode) {
		errno = 0;
		return 1;
	}

	/**
	 * The mode is ignored and nothing is undone; changes are already saved.
	 */
	public int i_rollback(IFilePtr fp, int mode) {
		errno = 0;
		return 1;
	}

	@Override
	public String toString() {
		return "AS400Connect[local" + (context == null ? "" : ", " + context) + "]";
	}
}
