/*
 * Enables the plugin by registering InstallCommand for the install command and making sure the
 * data folder and its two settings files exist.
 */
package me.momo.plugindispenser;

import java.io.File;
import java.io.IOException;

import org.bukkit.plugin.java.JavaPlugin;

public class PluginDispenser extends JavaPlugin{
	
	@Override
	public void onEnable() {
		
		// change executor
			
		getCommand("install").setExecutor(new InstallCommand(this));
			
		// make folder
			
		getDataFolder().mkdirs();
			
		File pathFile = new File(getDataFolder() + "/path.txt");
		File ftpFile = new File(getDataFolder() + "/ftp.txt");
			
		try {
			
			// createNewFile leaves an existing file untouched, so saved settings survive a
			// restart; new files start empty, which the readers treat as unset.
			pathFile.createNewFile();
			ftpFile.createNewFile();
				
		} catch (IOException e) {
				
			getLogger().severe("Unexpected error occured while enabling PluginDispense: Unable to create path and ftp files.");
				
		}
			
		// print console message
			
		getLogger().info(getDescription().getName() + " has been enabled.");
		
	}

}
