package de.cyridex.opc.metadata;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stand-in for the OPC server's metadata tree node: only the members the driver and the example
 * host use.
 */
@Data
@NoArgsConstructor
public class MetaGroup {
	private String name;
	private MetaGroupType type;
	private String descr;
	private final List<MetaGroup> childGroups = new ArrayList<MetaGroup>();
	private final List<Tag> childTags = new ArrayList<Tag>();

	public MetaGroup(String name, MetaGroupType type) {
		this.name = name;
		this.type = type;
	}

	public void addChildGroup(MetaGroup group) {
		childGroups.add(group);
	}

	public void addChildTag(Tag tag) {
		childTags.add(tag);
	}
}
