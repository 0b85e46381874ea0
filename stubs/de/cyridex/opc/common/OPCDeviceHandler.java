package de.cyridex.opc.common;

/**
 * Stand-in for the OPC server's device handler type; the driver only names it.
 */
public interface OPCDeviceHandler {
}
