/*
 * Handles the install command: it prints usage, reads or rewrites the one-line settings files
 * path.txt and ftp.txt in the plugin's data folder, and hands downloads to PluginInstaller. A
 * branch is picked first by argument count and then by the first argument, compared without case.
 * The setpath and setftp branches write the same files that getpath, getftp and PluginInstaller
 * read later, so those files are the only state the subcommands share.
 */
package me.momo.plugindispenser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Registered in PluginDispenser.onEnable with the plugin instance, which it needs to locate the
 * data folder.
 */
public class InstallCommand implements CommandExecutor {
	
	private PluginDispenser plugin = null;
	
	public InstallCommand(PluginDispenser plugin) {
		
		this.plugin = plugin;
		
	}

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label,
			String[] args) {
		
		// Console and other non-player senders pass without a permission check; a player lacking
		// plugindispenser.install gets no reply, since control falls through to return true.
		if (!(sender instanceof Player) || sender.hasPermission("plugindispenser.install")) { // console or player with perms
			if (args.length == 0) { // case: no args
				
				sender.sendMessage("Download file: /install download < file>");
				sender.sendMessage("Change path: /install setpath <path>");
				sender.sendMessage("Get active path: /install getpath");
				sender.sendMessage("Download file from FTP: /install ftp < file>");
				sender.sendMessage("Change FTP path: /install setftp <server> <port> <username> <password>");
				sender.sendMessage("Get active FTP path: /install getftp");
				
			} else if (args.length > 0) { // case: has args
				if (args.length == 1) { // case: has only 1 arg
					
					if (args[0].equalsIgnoreCase("getpath")) { // getpath function
						
						try {

							BufferedReader reader = new BufferedReader(new FileReader(plugin.getDataFolder() + "/path.txt"));
								
							sender.sendMessage("Active path: " + reader.readLine());
							reader.close();
						
						} catch (FileNotFoundException e) {
							
							sender.sendMessage("Unexpected exception occured: Cannot find file path.txt.");
							
						} catch (IOException e) {
							
							sender.sendMessage("Unexpected exception occured: Unhandled IOException!");
							
						}
						
					} else if (args[0].equalsIgnoreCase("getftp")) { // getftp function
						
						try {

							BufferedReader reader = new BufferedReader(new FileReader(plugin.getDataFolder() + "/ftp.txt"));
								
							String line = reader.readLine();
							reader.close();
							
							// The limit of 4 keeps any colons after the third one inside the
							// password, so host:21:user:pa:ss splits into host, 21, user and
							// pa:ss; an empty file gives null and so an empty array.
							String[] info = line == null ? new String[0] : line.split(":", 4);
							
							// Fewer than four fields, as with the empty ftp.txt created at enable
							// time, counts as not configured.
							if (info.length < 4) {
								
								sender.sendMessage("No active FTP path. Change FTP path: /install setftp <server> <port> <username> <password>");
								return true;
								
							}
							
							sender.sendMessage("Active ftp path: Server: " + info[0] + " Port: " + info[1] + " Username: " + info[2] + " Password: " + info[3]);
							
						} catch (FileNotFoundException e) {
							
							sender.sendMessage("Unexpected exception occured: Cannot find file ftp.txt.");
							
						} catch (IOException e) {
							
							sender.sendMessage("Unexpected exception occured: Unhandled IOException!");
							
						}
						
					} else {
						
						sender.sendMessage("Download file: /install download < file>");
						sender.sendMessage("Change path: /install setpath <path>");
						sender.sendMessage("Get active path: /install getpath");
						sender.sendMessage("Download file from FTP: /install ftp < file>");
						sender.sendMessage("Change FTP path: /install setftp <server> <port> <username> <password>");
						sender.sendMessage("Get active FTP path: /install getftp");
						
					}
					
				} else if (args.length == 2) { // case: has 2 args
					
					if (args[0].equalsIgnoreCase("download")) { // download function
						
						try {
							
							// PluginInstaller keeps the plugin in a static field that its static
							// download methods read, so this constructor call must come first.
							new PluginInstaller(plugin);
							
							// download reports its own path.txt problems but lets other
							// IOExceptions escape, and those land in the catch below.
							PluginInstaller.download(args[1], sender);
							
						} catch (IOException e) {
							
							sender.sendMessage("Unexpected exception occured: Unhandled IOException!");
							
						}
						
					} else if (args[0].equalsIgnoreCase("setpath")) { // setpath function
						
						try {
							
							// FileWriter truncates path.txt, so the old path is replaced. download
							// joins this path and the file name with nothing between them, so the
							// path must end with its own separator.
							BufferedWriter out = new BufferedWriter(new FileWriter(plugin.getDataFolder() + "/path.txt"));
							
							out.write(args[1]);
							out.close();
							
							sender.sendMessage("Changed active path to: " + args[1]);
							
						} catch (IOException e) {
							
							sender.sendMessage("Unexpected exception occured: Unhandled IOException!");
							
						}
						
					} else if (args[0].equalsIgnoreCase("ftp")) { // ftp function
						
						new PluginInstaller(plugin);
						
						PluginInstaller.ftpDownload(args[1], sender);
						
					}
					
				} else if (args.length == 5) { // case: has 5 args
					
					// setftp needs exactly four values after it; three, four or more than five
					// arguments, like an unknown two-argument subcommand, reach no branch and get
					// no reply.
					if (args[0].equalsIgnoreCase("setftp")) { // setftp function
						
						try {
							
							BufferedWriter out = new BufferedWriter(new FileWriter(plugin.getDataFolder() + "/ftp.txt"));
							
							// Stored as server:port:username:password on one line, the layout that
							// getftp and ftpDownload split back apart.
							out.write(args[1] + ":" + args[2] + ":" + args[3] + ":" + args[4]);
							out.close();
							
							sender.sendMessage("Changed active FTP path to:Server: " + args[1] + " Port: " + args[2] + " Username: " + args[3] + " Password: " + args[4]);
							
						} catch (IOException e) {
							
							sender.sendMessage("Unexpected exception occured: Unhandled IOException!");
							
						}
						
					}
					
				}
				
			}
			
		}
		
		// Always true, so the server never prints the command's registered usage text, even when
		// nothing matched.
		return true;
		
	}

}
