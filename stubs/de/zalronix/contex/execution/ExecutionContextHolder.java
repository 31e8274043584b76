package de.zalronix.contex.execution;

/**
 * Stand-in for the contex framework's context holder, which no registry serves: one
 * {@link ExecutionContext} per thread.
 */
public final class ExecutionContextHolder {

	private static final ThreadLocal<ExecutionContext> CONTEXT = new ThreadLocal<ExecutionContext>() {
		@Override
		protected ExecutionContext initialValue() {
			return new ExecutionContext();
		}
	};

	private ExecutionContextHolder() {
	}

	public static ExecutionContext get() {
		return CONTEXT.get();
	}
}
