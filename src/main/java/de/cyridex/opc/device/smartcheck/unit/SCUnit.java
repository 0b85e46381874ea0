/*
 * Pairs a UnitType with the SCUnitGroup it belongs to in final fields; Lombok @Getter exposes
 * both, and @ConstructorProperties names the constructor arguments for bean tools.
 */
package de.cyridex.opc.device.smartcheck.unit;

import de.fis_services.synergia.UnitType;
import lombok.Getter;

import java.beans.ConstructorProperties;

/**
 * Unit object for the unit datastructure.
 * 
 *
 */
@Getter
public class SCUnit {
	private final UnitType unit;
	private final SCUnitGroup unitGroup;

	@ConstructorProperties({ "unit", "unitGroup" })
	public SCUnit(UnitType unit, SCUnitGroup unitGroup) {
		this.unit = unit;
		this.unitGroup = unitGroup;
	}

}
