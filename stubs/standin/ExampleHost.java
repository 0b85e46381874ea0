/*
 * Runs one driver session from the command line: each argument after the fourth becomes a tag with
 * ids tag1, tag2 and so on, the fourth argument picks the job, and the device is disconnected
 * afterwards unless login fails first.
 */
package standin;

import de.cyridex.opc.OPCTag;
import de.cyridex.opc.OPCValue;
import de.cyridex.opc.device.SmartCheck;
import de.cyridex.opc.metadata.MetaGroup;
import de.cyridex.opc.metadata.Tag;

import java.util.ArrayList;
import java.util.List;

/**
 * Example host: does the OPC server's part and no more. Creates the SmartCheck driver, connects,
 * logs in, adds one tag a varname, runs one job and prints what comes back.
 * Usage: {@code <url> <user> <password> <read|trend|metadata|signals|status|version> [varname...]}
 */
public class ExampleHost {

	public static void main(String[] args) {
		SmartCheck device = new SmartCheck();
		device.connect(args[0]);
		if (!device.login(args[1], args[2])) {
			System.out.println("login refused");
			System.exit(1);
		}
		List<OPCTag> tags = new ArrayList<OPCTag>();
		for (int i = 4; i < args.length; i++) {
			OPCTag tag = new OPCTag("tag" + (i - 3), "tag " + (i - 3), args[i]);
			tags.add(tag);
			device.addTag(tag);
		}
		switch (args[3]) {
			case "read": device.syncRead().forEach(System.out::println); break;
			case "trend":
				for (OPCTag tag : tags) {
					System.out.println(tag.getVarname() + ":");
					for (OPCValue v : device.readTrend(tag))
						System.out.println("  " + v.getTimestamp() + " " + v.getValue());
				}
				break;
			case "metadata": print(device.readMetadata(), ""); break;
			case "signals": device.readErrorSignals(tags).forEach(System.out::println); break;
			case "status": System.out.println(device.getHandler().getStatus()); break;
			case "version": System.out.println(device.getHandler().getVersion()); break;
			default: System.out.println("unknown command: " + args[3]);
		}
		device.disconnect();
	}

	private static void print(MetaGroup group, String indent) {
		System.out.println(indent + group.getName() + (group.getDescr() == null ? "" : " (" + group.getDescr() + ")"));
		for (Tag tag : group.getChildTags())
			System.out.println(indent + "  #" + tag.getIndex() + " " + tag.getKennung() + " " + tag.getVarname());
		for (MetaGroup child : group.getChildGroups())
			print(child, indent + "  ");
	}
}
