package de.cyridex.opc.metadata;

import lombok.Data;

/**
 * Stand-in for the OPC server's metadata tag: only the members the driver sets.
 */
@Data
public class Tag {
	private String kennung;
	private String varname;
	private int index;
}
