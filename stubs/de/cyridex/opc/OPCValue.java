package de.cyridex.opc;

import lombok.Data;

/**
 * Stand-in for the OPC server's value of a tag: only the members the driver uses.
 */
@Data
public class OPCValue {
	private final OPCTag tag;
	private final Double value;
	private String varname;
	private double timestamp;
	private Double maxAlarm;
	private Double maxWarn;
	private boolean warning;
	private boolean error;
}
