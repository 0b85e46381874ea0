/*
 * Maps uuids to SmartcheckAlarmValues; getValue picks one number from an entry according to the
 * variable's type.
 */
package de.cyridex.opc.device.smartcheck;

import org.apache.commons.collections15.map.HashedMap;

public class AlarmValuesMap extends HashedMap<String, SmartcheckAlarmValues>
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * A uuid missing from the map gives null.
	 */
	public Double getValue(SmartcheckVar var)
	{
		String uuid = var.getUuid();
		SmartcheckAlarmValues values = get(uuid);
		return values == null ? null : var.getType().getFromValues(values);
	}
}
