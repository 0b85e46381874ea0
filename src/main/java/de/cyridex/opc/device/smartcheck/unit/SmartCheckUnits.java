/*
 * Builds a three-level unit hierarchy of types, groups and units from a UnitsReadType and indexes
 * each level by its current UUID. Each entry is linked to its parent, which is looked up by UUID
 * in the map of the level above.
 */
package de.cyridex.opc.device.smartcheck.unit;

import de.fis_services.synergia.UnitGroupType;
import de.fis_services.synergia.UnitType;
import de.fis_services.synergia.UnitTypeType;
import de.fis_services.synergia.UnitsReadType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Unit datastructure
 * 
 *
 */
public class SmartCheckUnits {

	private Map<String, SCUnitGroup> groupMap = new HashMap<String, SCUnitGroup>();
	private Map<String, SCUnitType> typeMap = new HashMap<String, SCUnitType>();
	private Map<String, SCUnit> unitMap = new HashMap<String, SCUnit>();

	/**
	 * The order is required because groups look up types in typeMap and units look up groups in
	 * groupMap. An unknown parent UUID yields null, and the following addGroup or addUnit call
	 * then throws NullPointerException.
	 */
	public SmartCheckUnits(UnitsReadType urt) {
		handleUnitTypes(urt.getUnitType());
		handleUnitGroups(urt.getUnitGroup());
		handleUnits(urt.getUnit());
	}

	private void handleUnits(List<UnitType> units) {
		for (UnitType ut : units) {
			SCUnitGroup scug = groupMap.get(ut.getUnitGroup());
			SCUnit scu = new SCUnit(ut, scug);
			scug.addUnit(scu);
			// A repeated UUID replaces the earlier map entry, but the earlier unit stays in its
			// group's set.
			unitMap.put(ut.getCurrentUuid(), scu);
		}
	}

	private void handleUnitGroups(List<UnitGroupType> unitGroups) {
		for (UnitGroupType ugt : unitGroups) {
			SCUnitType scut = typeMap.get(ugt.getUnitType());
			SCUnitGroup scug = new SCUnitGroup(ugt, scut);
			scut.addGroup(scug);
			groupMap.put(ugt.getCurrentUuid(), scug);
		}
	}

	private void handleUnitTypes(List<UnitTypeType> unitTypes) {
		for (UnitTypeType utt : unitTypes) {
			SCUnitType scut = new SCUnitType(utt);
			typeMap.put(utt.getCurrentUuid(), scut);
		}
	}

	public SCUnit getUnitById(String uuid) {
		return unitMap.get(uuid);
	}

	public SCUnitGroup getUnitGroupById(String uuid) {
		return groupMap.get(uuid);
	}

	public SCUnitType getUnitTypeById(String uuid) {
		return typeMap.get(uuid);
	}

	public Set<SCUnitType> getTypes() {
		return new HashSet<SCUnitType>(typeMap.values());
	}
}
