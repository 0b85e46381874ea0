package de.cyridex.opc;

import java.util.List;

import lombok.Data;

/**
 * Stand-in for the OPC server's raw signal: only the members the driver uses.
 */
@Data
public class OPCSignal {
	private int type;
	private double timestamp;
	private String comment;
	private double deltaX;
	private double[] samples;
	private List<String> errorTags;

	public void setStreamData(double deltaX, double[] samples) {
		this.deltaX = deltaX;
		this.samples = samples;
	}
}
