/*
 * Wraps a UnitTypeType and collects the SCUnitGroup entries added through addGroup. getGroups
 * returns a read-only view of the live set rather than a copy, so later additions remain visible
 * to holders of that view.
 */
package de.cyridex.opc.device.smartcheck.unit;

import de.fis_services.synergia.UnitTypeType;
import lombok.Getter;

import java.beans.ConstructorProperties;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Unit type object for the unit datastructure.
 * 
 *
 */
@Getter
public class SCUnitType {
	private final UnitTypeType unitType;
	private final Set<SCUnitGroup> groups = new HashSet<SCUnitGroup>();

	public void addGroup(SCUnitGroup scug) {
		groups.add(scug);
	}

	public Set<SCUnitGroup> getGroups() {
		return Collections.unmodifiableSet(groups);
	}

	@ConstructorProperties({ "unitType" })
	public SCUnitType(UnitTypeType unitType) {
		this.unitType = unitType;
	}

}
