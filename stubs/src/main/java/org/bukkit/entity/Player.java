// Stand-in for the Bukkit API (see stubs/pom.xml): a player, the sender that permissions gate.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
}
