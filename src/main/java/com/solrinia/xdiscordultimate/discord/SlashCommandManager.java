/*
 * Builds the bot's slash-command set from a fixed core list plus the contributions of every
 * enabled module, and pushes it to Discord through JDA. It also routes incoming slash and text
 * commands to the enabled modules. The registeredCommands map is the shared state:
 * registerCommands fills it through putCommand, and getRegisteredCommandNames reads it. Routing
 * tries modules in the iteration order of the module manager's map and stops at the first one that
 * claims the event.
 */
package com.solrinia.xdiscordultimate.discord;

import com.solrinia.xdiscordultimate.XDiscordUltimate;
import com.solrinia.xdiscordultimate.modules.Module;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.interactions.commands.OptionType;
import net.dv8tion.jda.api.interactions.commands.build.Commands;
import net.dv8tion.jda.api.interactions.commands.build.SlashCommandData;

public class SlashCommandManager {

    private final XDiscordUltimate plugin;
    /**
     * Keyed by command name, so each name appears once. LinkedHashMap keeps insertion order: core
     * commands first, then module commands in module iteration order.
     */
    private final Map<String, SlashCommandData> registeredCommands;

    public SlashCommandManager(XDiscordUltimate plugin) {
        this.plugin = plugin;
        this.registeredCommands = new LinkedHashMap<>();
    }

    /**
     * Registers slash commands with Discord.
     *
     * Consolidates the core commands and every enabled module's contributions
     * into a single list, then issues ONE updateCommands().addCommands()
     * call, either on the given guild or globally when no guild is given.
     */
    public void registerCommands(Guild targetGuild) {
        // Cleared on every call so a repeated registration starts the duplicate check fresh and
        // drops commands from modules disabled since the last call.
        registeredCommands.clear();

        List<SlashCommandData> coreCommands = getCoreCommands();
        for (SlashCommandData command : coreCommands) {
            putCommand(command);
        }

        // Core commands were inserted first, so a module command named, for example, "help" loses
        // to the core one and is skipped with a warning.
        for (Module module : plugin.getModuleManager().getModules().values()) {
            if (!module.isEnabled()) continue;
            for (SlashCommandData command : module.getSlashCommands()) {
                putCommand(command);
            }
        }

        // Snapshot list that the asynchronous callbacks below use for their size in the log.
        List<SlashCommandData> commands = new ArrayList<>(registeredCommands.values());
        // Returns before any Discord call, so the commands Discord already holds stay as they are.
        if (commands.isEmpty()) {
            plugin.getLogger().info("No slash commands to register.");
            return;
        }

        // With no guild and a null JDA, nothing is sent and nothing is logged.
        if (targetGuild != null) {
            // updateCommands replaces the guild's whole command set with this list. queue is
            // asynchronous, so success or failure is only logged later by these callbacks.
            targetGuild.updateCommands().addCommands(commands).queue(
                success -> plugin.getLogger().info("Registered " + commands.size() + " slash commands to " + targetGuild.getName()),
                error -> plugin.getLogger().log(Level.SEVERE, "Failed to register guild slash commands", error)
            );
        } else if (plugin.getDiscordManager().getJDA() != null) {
            // No guild given: register globally in one call.
            plugin.getDiscordManager().getJDA().updateCommands().addCommands(commands).queue(
                success -> plugin.getLogger().info("Registered " + commands.size() + " global slash commands"),
                error -> plugin.getLogger().log(Level.SEVERE, "Failed to register global slash commands", error)
            );
        }
    }

    /** Names of the commands collected by the last registration. */
    public List<String> getRegisteredCommandNames() {
        // A copy in insertion order, so callers cannot alter the map.
        return new ArrayList<>(registeredCommands.keySet());
    }

    /**
     * Bot-wide slash-command dispatch fan-out. The first enabled module whose
     * handleSlashCommand returns true claims the event and the loop stops.
     * If a module throws, it's logged, the user gets an error reply and the
     * dispatch is treated as handled.
     */
    public boolean dispatch(SlashCommandInteractionEvent event) {
        // An event that is already acknowledged returns false without asking any module.
        if (event.isAcknowledged()) return false;
        for (Module module : plugin.getModuleManager().getModules().values()) {
            if (!module.isEnabled()) continue;
            try {
                if (module.handleSlashCommand(event)) return true;
            } catch (Throwable t) {
                plugin.getLogger().log(Level.SEVERE,
                    "Module '" + module.getName() + "' failed while handling /" + event.getName() + ": "
                    + t.getClass().getSimpleName() + " - " + t.getMessage(), t);
                // Inner guard so a failing error reply cannot escape dispatch after the original
                // failure has been logged.
                try {
                    if (!event.isAcknowledged()) {
                        event.reply("Internal error while running that command. A developer has been notified.")
                             .setEphemeral(true).queue();
                    } else {
                        // The interaction is already acknowledged, so a fresh reply is not
                        // possible and a follow-up through the hook is sent instead.
                        event.getHook().sendMessage("Internal error while running that command.").queue();
                    }
                } catch (Throwable ignored) {}
                return true; // stop fan-out so we don't double-reply
            }
        }
        return false;
    }


    /**
     * Text-command counterpart of dispatch that passes the already split command and args. It has
     * no acknowledgment check and no catch, so an exception from a module reaches the caller.
     */
    public boolean dispatchText(MessageReceivedEvent event, String command, String args) {
        for (Module module : plugin.getModuleManager().getModules().values()) {
            if (!module.isEnabled()) continue;
            if (module.handleTextCommand(event, command, args)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Core commands registered regardless of which modules are enabled.
     */
    private List<SlashCommandData> getCoreCommands() {
        List<SlashCommandData> commands = new ArrayList<>();
        
        commands.add(Commands.slash("help", "Show all bot commands and features"));
        commands.add(Commands.slash("status", "Show real-time server status with TPS and player count"));
        commands.add(Commands.slash("players", "List all online players with their worlds"));
        commands.add(Commands.slash("ping", "Check bot latency and response time"));
        commands.add(Commands.slash("tps", "Show server performance (TPS/MSPT)"));
        
        // The player option is optional, so the event may arrive without it.
        commands.add(Commands.slash("stats", "View player statistics and achievements")
            .addOption(OptionType.STRING, "player", "Player name to lookup", false));
        
        // The message option is required, so Discord will not send the event without it. The title
        // option may be absent.
        commands.add(Commands.slash("announce", "Broadcast an announcement to all players")
            .addOption(OptionType.STRING, "message", "The announcement message", true)
            .addOption(OptionType.STRING, "title", "Optional title for the announcement", false));
            
        commands.add(Commands.slash("online", "Quick view of who's online"));
        commands.add(Commands.slash("info", "Show plugin info and version"));
        
        return commands;
    }
    
    private void putCommand(SlashCommandData command) {
        // Null entries from a module are ignored without a warning.
        if (command == null) return;
        String name = command.getName();
        // The first command under a name wins. Later ones with that name are dropped, not merged.
        if (registeredCommands.containsKey(name)) {
            plugin.getLogger().warning("Duplicate slash command '" + name + "' skipped during consolidation.");
            return;
        }
        registeredCommands.put(name, command);
    }
}
