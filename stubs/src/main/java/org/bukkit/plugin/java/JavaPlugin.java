// Stand-in for the Bukkit API (see stubs/pom.xml): a plug-in, given its description, data folder and commands by StandInServer.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin {

	private PluginDescriptionFile description;
	private File dataFolder;
	Map<String, PluginCommand> commands;

	void init(PluginDescriptionFile description, File dataFolder, Map<String, PluginCommand> commands) {
		this.description = description;
		this.dataFolder = dataFolder;
		this.commands = commands;
	}

	public void onEnable() {
	}

	public PluginDescriptionFile getDescription() {
		return description;
	}

	public File getDataFolder() {
		return dataFolder;
	}

	/**
	 * Looks up the exact name only in this stub; Bukkit lower-cases it and also tries the
	 * plug-in-prefixed name.
	 */
	public PluginCommand getCommand(String name) {
		return commands.get(name);
	}

	public Logger getLogger() {
		return Logger.getLogger(description.getName());
	}

}
