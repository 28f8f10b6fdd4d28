/*
 * Sends a message to a command sender after translating '&' color codes.
 */
package me.zalvitor.utils;

import net.md_5.bungee.api.CommandSender;

public class Messages {
    public static void sendMessage (CommandSender cs, String msg) {
        cs.sendMessage(MCStrings.colorize(msg));
    }
}
