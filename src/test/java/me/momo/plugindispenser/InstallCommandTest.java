/*
 * Exercises the install command end to end. StandInServer loads the compiled plug-in once, and
 * each test calls the command's executor directly with a recording sender, then checks the replies
 * it collected. Local HTTP and FTP servers on loopback ports the system picks serve JAR as
 * Some.jar, and each download is expected in target/Some.jar. The tests share the saved path and
 * FTP settings in the data folder, so each test that reads a setting writes it first. The download
 * is removed after each test and the data folder after all of them.
 */
package me.momo.plugindispenser;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.StandInServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class InstallCommandTest {

	/**
	 * Served as Some.jar by both test servers and compared byte for byte with what lands in
	 * DOWNLOADED.
	 */
	static final byte[] JAR = { 'P', 'K', 3, 4, 0, 7 };
	/**
	 * Parent of target/classes, which StandInServer.load treats as the plugins folder, so the data
	 * folder and downloads are expected here.
	 */
	static final File PLUGINS = new File("target");
	static final File DOWNLOADED = new File(PLUGINS, "Some.jar");

	static JavaPlugin plugin;
	static PluginCommand install;

	/**
	 * Records every reply in order; although it refuses every permission, the tests show it may
	 * still run every subcommand, since only Player senders are gated.
	 */
	static class Console implements CommandSender {

		final List<String> messages = new ArrayList<>();

		public void sendMessage(String message) {
			messages.add(message);
		}

		public boolean hasPermission(String permission) {
			return false;
		}

	}

	/**
	 * A player that holds plugindispenser.install only when permitted is true, and no other
	 * permission at all.
	 */
	static class Member extends Console implements Player {

		final boolean permitted;

		Member(boolean permitted) {
			this.permitted = permitted;
		}

		public boolean hasPermission(String permission) {
			return permitted && permission.equals("plugindispenser.install");
		}

	}

	@BeforeAll
	static void enable() throws Exception {
		// Reads plugin.yml from the compiled classes, so the build must run first; load also calls
		// onEnable, which creates path.txt and ftp.txt.
		plugin = StandInServer.load(new File("target/classes"));
		install = plugin.getCommand("install");
	}

	@AfterEach
	void removeDownload() {
		DOWNLOADED.delete();
	}

	@AfterAll
	static void removeDataFolder() {
		// Deletes only top-level files, because the folder delete below succeeds only on an empty
		// folder.
		for (File file : plugin.getDataFolder().listFiles()) {
			file.delete();
		}

		plugin.getDataFolder().delete();
	}

	static List<String> run(Console sender, String... args) {
		// Skips the server's dispatch and ignores the boolean result; replies pile up in the
		// sender, so each call passes a fresh Console to see only its own.
		install.getExecutor().onCommand(sender, install, "install", args);
		return sender.messages;
	}

	@Test
	void enableMakesDataFilesAndSetsExecutor() {
		assertEquals(new File(PLUGINS, "PluginDispenser").getAbsoluteFile(), plugin.getDataFolder());
		assertTrue(new File(plugin.getDataFolder(), "path.txt").isFile());
		assertTrue(new File(plugin.getDataFolder(), "ftp.txt").isFile());
		assertTrue(install.getExecutor() instanceof InstallCommand);
	}

	@Test
	void helpWithoutArgumentsOrWithAnUnknownOne() {
		List<String> help = run(new Console());

		// Six help lines; an unknown subcommand must give the identical list.
		assertEquals(6, help.size());
		assertEquals("Download file: /install download < file>", help.get(0));
		assertEquals("Get active FTP path: /install getftp", help.get(5));
		assertEquals(help, run(new Console(), "unknown"));
	}

	@Test
	void setpathThenGetpath() {
		assertEquals(List.of("Changed active path to: http://host/"), run(new Console(), "setpath", "http://host/"));
		assertEquals(List.of("Active path: http://host/"), run(new Console(), "getpath"));
	}

	@Test
	void downloadFromThePath() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/Some.jar", exchange -> {
			exchange.sendResponseHeaders(200, JAR.length);
			exchange.getResponseBody().write(JAR);
			exchange.close();
		});
		server.start();

		try {
			// Port 0 above lets the system pick a free port; the trailing slash matters because
			// the command appends the file name, giving path + "Some.jar".
			String path = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			run(new Console(), "setpath", path);

			assertEquals(List.of("Attemting to download...", "File to download: " + path + "Some.jar",
					"Download success. Reload server to apply effects."), run(new Console(), "download", "Some.jar"));
			assertArrayEquals(JAR, Files.readAllBytes(DOWNLOADED.toPath()));

			// The refusal is the third reply; the ../ name must not resolve outside target.
			assertEquals("Download aborted: Invalid file name ../Some.jar", run(new Console(), "download", "../Some.jar").get(2));
			// Where ../Some.jar would land, relative to target.
			assertFalse(new File("Some.jar").exists());
		} finally {
			server.stop(0);
		}
	}

	@Test
	void setftpThenGetftp() throws Exception {
		String unset = "No active FTP path. Change FTP path: /install setftp <server> <port> <username> <password>";
		// An empty ftp.txt counts as no FTP setting and overrides whatever an earlier test saved;
		// getftp and ftp then reply only with the hint.
		Files.writeString(new File(plugin.getDataFolder(), "ftp.txt").toPath(), "");
		assertEquals(List.of(unset), run(new Console(), "getftp"));
		assertEquals(List.of(unset), run(new Console(), "ftp", "Some.jar"));

		// A colon inside the password, as in pa:ss, is kept and echoed whole.
		assertEquals(List.of("Changed active FTP path to:Server: host Port: 21 Username: user Password: pa:ss"),
				run(new Console(), "setftp", "host", "21", "user", "pa:ss"));
		assertEquals(List.of("Active ftp path: Server: host Port: 21 Username: user Password: pa:ss"), run(new Console(), "getftp"));
	}

	@Test
	void ftpDownload(@TempDir File home) throws Exception {
		Files.write(new File(home, "Some.jar").toPath(), JAR);
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Port 0 picks a free port; the listener reports the bound one only after start, which is
		// why it is read below.
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("user");
		user.setPassword("pa:ss");
		user.setHomeDirectory(home.getPath());
		factory.getUserManager().save(user);
		FtpServer server = factory.createServer();
		server.start();

		try {
			String port = String.valueOf(factory.getListener("default").getPort());
			run(new Console(), "setftp", "127.0.0.1", port, "user", "pa:ss");

			assertEquals(List.of("Attempting to connect to FTP server...", "Connection success. Downloading file...",
					"Download success. Reload server to apply effects."), run(new Console(), "ftp", "Some.jar"));
			assertArrayEquals(JAR, Files.readAllBytes(DOWNLOADED.toPath()));
			// Removed here so the later check proves that the failed login wrote nothing.
			DOWNLOADED.delete();

			run(new Console(), "setftp", "127.0.0.1", port, "user", "wrong");
			// A rejected login surfaces only as this generic second reply.
			assertEquals("Unexpected exception occured: Unhandled IOException!", run(new Console(), "ftp", "Some.jar").get(1));
			assertFalse(DOWNLOADED.exists());
		} finally {
			server.stop();
		}
	}

	@Test
	void onlyPlayersWithThePermissionAreServed() throws Exception {
		File pathFile = new File(plugin.getDataFolder(), "path.txt");
		run(new Console(), "setpath", "before");

		// An unpermitted player gets no reply at all and path.txt keeps its value; the file holds
		// the bare path, with no line break.
		assertEquals(List.of(), run(new Member(false), "setpath", "after"));
		assertEquals("before", Files.readString(pathFile.toPath()));

		assertEquals(List.of("Changed active path to: after"), run(new Member(true), "setpath", "after"));
		assertEquals("after", Files.readString(pathFile.toPath()));
	}

}
