package de.cyridex.opc.metadata;

/**
 * Stand-in for the OPC server's group types: only the ones the driver uses.
 */
public enum MetaGroupType {
	ROOT, JOB
}
