// Stand-in for the Bukkit API (see stubs/pom.xml): the server's logger.
package org.bukkit;

import java.util.logging.Logger;

public final class Bukkit {

	public static Logger getLogger() {
		return Logger.getLogger("Server");
	}

}
