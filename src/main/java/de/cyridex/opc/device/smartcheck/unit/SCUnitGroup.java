/*
 * Wraps a UnitGroupType, links back to its SCUnitType and collects the SCUnit entries added
 * through addUnit. The explicit getUnits replaces Lombok's getter and returns a read-only view of
 * the live set, so later additions still show through it.
 */
package de.cyridex.opc.device.smartcheck.unit;

import de.fis_services.synergia.UnitGroupType;
import lombok.Getter;

import java.beans.ConstructorProperties;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Unit group object for the unit datastructure.
 * 
 *
 */
@Getter
public class SCUnitGroup {
	private final UnitGroupType unitGroup;
	private final SCUnitType unitType;
	private final Set<SCUnit> units = new HashSet<SCUnit>();

	public void addUnit(SCUnit scu) {
		units.add(scu);
	}

	public Set<SCUnit> getUnits() {
		return Collections.unmodifiableSet(units);
	}

	@ConstructorProperties({ "unitGroup", "unitType" })
	public SCUnitGroup(UnitGroupType unitGroup, SCUnitType unitType) {
		this.unitGroup = unitGroup;
		this.unitType = unitType;
	}

}
