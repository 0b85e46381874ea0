package de.cyridex.opc.device.smartcheck.tools;

import de.fis_services.synergia.UuidSearchCriteria;

import java.util.Arrays;

public final class Factory {
	private Factory() {
	}

	/**
	 * Create an UuidSearchCriteria.
	 * 
	 * @param uuids
	 *            the UUID which makes up the criteria
	 * @return the created UuidSearchCriteria
	 */
	public static UuidSearchCriteria createUuidEqualCriteria(
			String... uuids) {
		UuidSearchCriteria usc = new UuidSearchCriteria();
		usc.setOperator("EQUAL");
		// With no UUIDs the criteria has an empty operand list, and a null array throws.
		usc.getOperand().addAll(Arrays.asList(uuids));
		return usc;
	}

}
