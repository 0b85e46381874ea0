package de.cyridex.opc;

import lombok.Value;

/**
 * Stand-in for the OPC server's tag: only the members the driver and the example host use.
 */
@Value
public class OPCTag {
	String id;
	String kennung;
	String varname;
}
