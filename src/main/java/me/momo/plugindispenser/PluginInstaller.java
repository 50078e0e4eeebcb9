/*
 * Downloads a named file, either from a URL built from path.txt or over FTP using ftp.txt, into
 * the folder holding the plugin's own jar. The plugin and the last loaded path sit in static
 * fields, so the constructor must run before either download method. Both methods pass the
 * requested name through resolveTarget, which keeps the written file inside that folder.
 */
package me.momo.plugindispenser;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

public class PluginInstaller {
	
	/**
	 * Set only by the constructor; both download methods reach the data folder through it.
	 */
	private static PluginDispenser plugin = null;
	private static String path = "";
	
	public PluginInstaller(PluginDispenser plugin) {
		
		PluginInstaller.plugin = plugin;
		
	}
	
	public static void ftpDownload(String file, CommandSender sender) {
		
		try {
			
			BufferedReader reader = new BufferedReader(new FileReader(plugin.getDataFolder() + "/ftp.txt"));
			
			String line = reader.readLine();
			reader.close();
			
			String[] info = line == null ? new String[0] : line.split(":", 4);
			
			if (info.length < 4) {
				
				sender.sendMessage("No active FTP path. Change FTP path: /install setftp <server> <port> <username> <password>");
				return;
				
			}
			
			sender.sendMessage("Attempting to connect to FTP server...");
			
			try {
				
				URL url = new URL("ftp://" + info[2] + ":" + info[3] + "@" + info[0] + ":" + info[1] + "/" + file);
				
				try {
					
					URLConnection connection = url.openConnection();
					
					// opening the stream checks that the connection works
					BufferedInputStream check = new BufferedInputStream(connection.getInputStream());
					// This test connection is closed at once; the transfer below opens a second
					// one through url.openStream.
					check.close();
					
					sender.sendMessage("Connection success. Downloading file...");
					
					// download
					
					File jar = new File(PluginDispenser.class.getProtectionDomain().getCodeSource().getLocation().getPath().replaceAll("%20", " "));
					// The jar path comes from the class's code source with only %20 turned back
					// into a space; its parent folder becomes the download target.
					File plugins = jar.getParentFile();
					
					File target = resolveTarget(plugins, file);
					
					if (target == null) {
						
						sender.sendMessage("Download aborted: Invalid file name " + file);
						return;
						
					}
					
					FileOutputStream fos = new FileOutputStream(target);
					ReadableByteChannel rbc = Channels.newChannel(url.openStream());
					// Long.MAX_VALUE acts as no limit, so the blocking channel is read until the
					// stream ends. FileOutputStream has already truncated any file with the same
					// name.
					fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
					fos.close();
					rbc.close();
					
					sender.sendMessage ("Download success. Reload server to apply effects.");
					
				} catch (IOException e) {
					
					sender.sendMessage("Unexpected exception occured: Unhandled IOException!");
					
				}
				
			} catch (MalformedURLException e) {

				sender.sendMessage("Unexpected exception occured: Connection refused, authentification failed.");
				
			}
			
		} catch (FileNotFoundException e) {
			
			sender.sendMessage("Unexpected exception occured: Cannot find file ftp.txt.");
			
		} catch (IOException e) {
			
			sender.sendMessage("Unexpected exception occured: Unhandled IOException!");
			
		}
		
	}
	
	public static void download(String file, CommandSender sender) throws IOException {
		
		sender.sendMessage("Attemting to download...");
		
		try {
			
			BufferedReader reader = new BufferedReader(new FileReader(plugin.getDataFolder() + "/path.txt"));
			
			try {
				
				// An empty path.txt yields null here and a missing one keeps the previous path, so
				// the URL below starts with the text null or with an older value.
				setPath(reader.readLine());
				reader.close();
				
			} catch (IOException e1) {
				
				sender.sendMessage("Unexpected exception occured: Unhandled IOException!");
				
			}
			
		} catch (FileNotFoundException e1) {
			
			sender.sendMessage("Unexpected exception occured: Cannot find file path.txt.");
			
		}
		
		sender.sendMessage("File to download: " + path + file);
		
		try {
			
			URL url = new URL(path + file);
			
			File jar = new File(PluginDispenser.class.getProtectionDomain().getCodeSource().getLocation().getPath().replaceAll("%20", " "));
			File plugins = jar.getParentFile();
			
			File target = resolveTarget(plugins, file);
			
			if (target == null) {
				
				sender.sendMessage("Download aborted: Invalid file name " + file);
				return;
				
			}
			
			ReadableByteChannel rbc = Channels.newChannel(url.openStream());
			
			FileOutputStream fos = new FileOutputStream(target);
			
			fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
			fos.close();
			rbc.close();
			
			sender.sendMessage ("Download success. Reload server to apply effects.");
			
		} catch (MalformedURLException e) {
			
			// Only a malformed URL is reported here; any other IOException from opening, resolving
			// or writing leaves the method to its caller.
			Bukkit.getLogger().severe("Download aborted: Unable to find file " + path + file);
			sender.sendMessage("Download aborted: Unable to find file " + path + file);
			
		}
		
	}

	/**
	 * Canonicalizes both paths and returns null when the result is the base itself or lies outside
	 * it. With base plugins, Foo.jar gives plugins/Foo.jar, while ../x.jar resolves above plugins
	 * and . resolves to plugins itself, so both give null. Path.startsWith compares whole name
	 * elements, so a sibling such as plugins2 does not count as inside.
	 */
	private static File resolveTarget(File base, String name) throws IOException {
		File canonicalBase = base.getCanonicalFile();
		File target = new File(canonicalBase, name).getCanonicalFile();
		if (!target.toPath().startsWith(canonicalBase.toPath()) || target.equals(canonicalBase)) {
			return null;
		}
		return target;
	}

	public static String getPath() {
		return path;
	}

	/**
	 * Only download calls this, storing the first line of path.txt, which may be null.
	 */
	public static void setPath(String path) {
		PluginInstaller.path = path;
	}

}
