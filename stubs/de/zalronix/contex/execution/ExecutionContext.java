package de.zalronix.contex.execution;

import de.zalronix.contex.execution.ctx.Tenant;

/**
 * Stand-in for the contex framework's execution context, which no registry serves: holds the
 * current thread's tenant, none until one is set.
 */
public class ExecutionContext {

	private Tenant tenant;

	public Tenant getTenant() {
		return tenant;
	}

	public void setTenant(Tenant tenant) {
		this.tenant = tenant;
	}
}
