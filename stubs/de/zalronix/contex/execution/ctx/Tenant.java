package de.zalronix.contex.execution.ctx;

/**
 * Stand-in for the contex framework's tenant, which no registry serves: an identifier and the unit
 * it belongs to.
 */
public class Tenant {

	public static final String DEFAULT_UNIT = "default";

	private final String identifier;

	private final String unit;

	/**
	 * The default tenant of the default unit.
	 */
	public Tenant() {
		this(DEFAULT_UNIT, DEFAULT_UNIT);
	}

	public Tenant(String identifier, String unit) {
		this.identifier = identifier;
		this.unit = unit;
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getUnit() {
		return unit;
	}
}
