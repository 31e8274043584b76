/*
 * Tells Hibernate which tenant the current session belongs to by reading the tenant from the
 * execution context and returning its unit. Hibernate passes that unit to
 * MultiTenancyConnectionProvider as the tenant identifier.
 */
package de.zalronix.dao.multitenancy;

import de.zalronix.contex.execution.ExecutionContextHolder;
import de.zalronix.contex.execution.ctx.Tenant;

import org.hibernate.context.spi.CurrentTenantIdentifierResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiTenancyIdentifierResolver implements CurrentTenantIdentifierResolver {

	private static final Logger logger = LoggerFactory.getLogger(MultiTenancyIdentifierResolver.class);

	public String resolveCurrentTenantIdentifier() {
		Tenant tenant = ExecutionContextHolder.get().getTenant();
		if (tenant == null)
		{
			logger.warn("No Tenant set in ExecutionContext! Using default.");
			// Falls back to a new Tenant, whose unit comes from Tenant's no-argument constructor.
			tenant = new Tenant();
		}

		logger.debug("Resolved tenant identifier [{}] for [{}]", tenant.getUnit(), tenant.getIdentifier());
		return tenant.getUnit();
	}

	public boolean validateExistingCurrentSessions() {
		// Returning true asks Hibernate to check that an already open current session matches the
		// tenant resolved here.
		return true;
	}

}
