// Stand-in for a Minecraft server running Bukkit (see stubs/pom.xml): loads and enables each plug-in in ./plugins,
// then hands each console line to the executor of the command that its first word names.
package org.bukkit.plugin.java;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginDescriptionFile;
import org.yaml.snakeyaml.Yaml;

public class StandInServer {

	/** Loads the plug-in in a jar or a folder by its plugin.yml, and enables it. */
	public static JavaPlugin load(File source) throws Exception {
		URLClassLoader loader = new URLClassLoader(new URL[] { source.toURI().toURL() }, StandInServer.class.getClassLoader());
		Map<String, Object> yml;

		try (InputStream in = loader.findResource("plugin.yml").openStream()) {
			yml = new Yaml().load(in);
		}

		String name = (String) yml.get("name");
		Map<String, PluginCommand> commands = new HashMap<>();

		// Only command names are read here; Bukkit also takes each command's aliases, usage and
		// permission from plugin.yml.
		if (yml.get("commands") instanceof Map<?, ?> declared) {
			for (Object command : declared.keySet()) {
				commands.put((String) command, new PluginCommand((String) command));
			}
		}

		JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getDeclaredConstructor().newInstance();
		plugin.init(new PluginDescriptionFile(name), new File(source.getAbsoluteFile().getParentFile(), name), commands);
		plugin.onEnable();
		return plugin;
	}

	public static void main(String[] args) throws Exception {
		Map<String, PluginCommand> commands = new HashMap<>();
		File[] jars = new File("plugins").listFiles((folder, file) -> file.endsWith(".jar"));

		for (File jar : jars == null ? new File[0] : jars) {
			try {
				commands.putAll(load(jar).commands);
			} catch (Exception e) {
				Bukkit.getLogger().log(Level.SEVERE, "Could not load " + jar, e);
			}
		}

		CommandSender console = new CommandSender() {

			public void sendMessage(String message) {
				System.out.println(message);
			}

			public boolean hasPermission(String permission) {
				return true;
			}

		};
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

		for (String line; (line = in.readLine()) != null;) {
			String[] words = line.trim().replaceFirst("^/", "").split(" ");
			PluginCommand command = commands.get(words[0].toLowerCase());

			if (command == null) {
				System.out.println("Unknown command: " + words[0]);
				continue;
			}

			try {
				// The boolean result is ignored here; Bukkit sends the command's usage text from
				// plugin.yml when an executor returns false.
				command.getExecutor().onCommand(console, command, words[0], Arrays.copyOfRange(words, 1, words.length));
			} catch (RuntimeException e) {
				Bukkit.getLogger().log(Level.SEVERE, "Unhandled exception executing command " + command.getName(), e);
			}
		}
	}

}
