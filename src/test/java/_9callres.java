import com.welbenex.ecs.exec.ICallableProgram;
import com.welbenex.ecs.exec.parameterList;

/** A program whose CALL name, 9CALLRES, is no Java class name: it is found as _9callres. */
public class _9callres implements ICallableProgram {
	/**
	 * Every method does nothing. The class exists to be found by its CALL name.
	 */
	public void call() {
	}

	public void call(parameterList params) {
	}

	public void cancel() {
	}

	public String redirectCall() {
		return null;
	}
}
