/*
 * Runs an interactive three-step setup that collects a Discord bot token, guild ID and chat
 * channel ID, then writes them into the plugin config and saves it. onCommand checks the admin
 * permission and hands off to startSetup, which picks one of two paths by sender type. Console
 * senders get a SetupSession stored in activeSessions, and each later line must be passed to
 * handleConsoleInput, which advances that session until saveConfiguration runs. Players get a
 * Bukkit Conversation that chains BotTokenPrompt, GuildIdPrompt and ChatChannelIdPrompt, whose
 * answers travel in the conversation's session data to CompletionPrompt for saving. Both paths use
 * the same ID pattern and write the same four config keys.
 */
package com.solrinia.xdiscordultimate.commands;

import com.solrinia.xdiscordultimate.XDiscordUltimate;
import com.solrinia.xdiscordultimate.utils.ColorUtils;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.conversations.Conversation;
import org.bukkit.conversations.ConversationContext;
import org.bukkit.conversations.ConversationFactory;
import org.bukkit.conversations.ConversationPrefix;
import org.bukkit.conversations.Prompt;
import org.bukkit.conversations.ValidatingPrompt;
import org.bukkit.entity.Player;

/**
 * Keeps state only for console setups; a player's progress lives in its Conversation object, not
 * in this class.
 */
public class XDiscordSetupCommand implements CommandExecutor {

    private final XDiscordUltimate plugin;
    /**
     * Holds console sessions keyed by sender, from startSetup until cancel or a saved channel ID;
     * players never get an entry. Running setup again for the same console sender overwrites the
     * entry and restarts at step 1.
     */
    private final Map<CommandSender, SetupSession> activeSessions;
    /**
     * Matches the whole string against 17 to 20 digits: an 18-digit value such as
     * 123456789012345678 passes, while 16 digits, letters or surrounding spaces fail because
     * String.matches needs the entire input to match.
     */
    private static final String SNOWFLAKE_PATTERN = "\\d{17,20}";

    public XDiscordSetupCommand(XDiscordUltimate plugin) {
        this.plugin = plugin;
        this.activeSessions = new HashMap<>();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Check permission
        if (!sender.hasPermission("xdiscord.admin")) {
            plugin.getMessageManager().sendMessage(sender, "errors.no-permission");
            // Returning true even on denial keeps Bukkit from printing the command's usage text.
            return true;
        }

        // Start setup process
        startSetup(sender);
        // Arguments are ignored, so every call by a permitted sender starts a fresh setup.
        return true;
    }

    /**
     * Start the interactive setup process
     */
    private void startSetup(CommandSender sender) {
        sender.sendMessage(color("<gradient:#55FFFF:#5555FF>\u2501\u2501\u2501 XDiscordUltimate Setup \u2501\u2501\u2501</gradient>"));
        sender.sendMessage(color("&7This will guide you through the initial setup."));
        sender.sendMessage(color("&7Please have the following information ready:"));
        sender.sendMessage(color("  &e- Bot Token (from Discord Developer Portal)"));
        sender.sendMessage(color("  &e- Guild ID (your server ID)"));
        sender.sendMessage(color("  &e- Chat Channel ID (main chat channel)"));
        sender.sendMessage("");
        sender.sendMessage(color("&eTo cancel at any time, type 'cancel'"));
        sender.sendMessage(color("<gradient:#55FFFF:#5555FF>\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501</gradient>"));
        sender.sendMessage("");

        // Senders that are neither console nor player, such as command blocks, see the banner
        // only; no session or conversation is started for them.
        if (sender instanceof ConsoleCommandSender) {
            // For console, track a session and read each answer through handleConsoleInput
            sender.sendMessage(color("&eStep 1/3: Enter your Discord Bot Token:"));
            // The session starts at BOT_TOKEN and only moves on when handleConsoleInput receives
            // and accepts the next line.
            activeSessions.put(sender, new SetupSession(sender, SetupStep.BOT_TOKEN));
        } else if (sender instanceof Player) {
            // For players, use Bukkit Conversation
            ConversationFactory factory = new ConversationFactory(plugin)
                    .withModality(true)
                    .withPrefix(new SetupPrefix())
                    .withFirstPrompt(new BotTokenPrompt())
                    .withEscapeSequence("cancel")
                    .withLocalEcho(false)
                    .withTimeout(60)
                    .addConversationAbandonedListener(event -> {
                        // The listener runs on every end; gracefulExit is false for the escape
                        // sequence and the 60-second timeout and true when CompletionPrompt ends
                        // the conversation, so only the first two print the notice.
                        if (!event.gracefulExit()) {
                            sender.sendMessage(color("&cSetup cancelled or timed out."));
                        }
                    });

            // The factory makes the conversation modal, so the player stops getting ordinary chat
            // while it runs, and turns off local echo so the typed token is not shown back.
            Conversation conversation = factory.buildConversation((Player) sender);
            // begin() shows BotTokenPrompt's text and returns at once; the answers arrive later
            // through the player's chat.
            conversation.begin();
        }
    }

    /**
     * Handle console input during setup
     */
    public boolean handleConsoleInput(CommandSender sender, String input) {
        // Returns false when the sender has no session so the caller can treat the line normally;
        // true means the line was consumed, even if it failed validation.
        SetupSession session = activeSessions.get(sender);
        if (session == null) {
            return false; // No active session
        }

        // Cancel matches in any letter case here and is checked before the step switch, so it
        // works at every step.
        if (input.equalsIgnoreCase("cancel")) {
            sender.sendMessage(color("&cSetup cancelled."));
            activeSessions.remove(sender);
            return true;
        }

        // Process based on current step
        switch (session.getCurrentStep()) {
            // On a failed check the validator has already printed the error and a re-prompt; the
            // step is left unchanged, so the next line retries the same field.
            case BOT_TOKEN:
                if (validateBotToken(sender, input)) {
                    // The token is stored exactly as typed, including any surrounding spaces; only
                    // blank input is rejected.
                    session.setBotToken(input);
                    sender.sendMessage(color("&eStep 2/3: Enter your Guild ID (Server ID):"));
                    session.setCurrentStep(SetupStep.GUILD_ID);
                }
                break;

            case GUILD_ID:
                if (validateSnowflakeId(sender, input, "Guild ID")) {
                    session.setGuildId(input);
                    sender.sendMessage(color("&eStep 3/3: Enter your Chat Channel ID:"));
                    session.setCurrentStep(SetupStep.CHAT_CHANNEL_ID);
                }
                break;

            case CHAT_CHANNEL_ID:
                if (validateSnowflakeId(sender, input, "Chat Channel ID")) {
                    session.setChatChannelId(input);
                    // saveConfiguration catches its own failures, so the session is removed
                    // whether or not the save succeeded.
                    saveConfiguration(sender, session);
                    activeSessions.remove(sender);
                }
                break;
        }

        return true;
    }

    /**
     * Validate that the bot token is not empty
     */
    private boolean validateBotToken(CommandSender sender, String token) {
        // Only blankness is checked; any non-blank string of any length or format is accepted as a
        // token.
        if (token == null || token.trim().isEmpty()) {
            sender.sendMessage(color("&cBot token cannot be empty! Please try again."));
            sender.sendMessage(color("&eEnter your Discord Bot Token:"));
            return false;
        }
        return true;
    }

    /**
     * Validate Discord Snowflake ID format
     */
    private boolean validateSnowflakeId(CommandSender sender, String id, String fieldName) {
        // The blank check comes first so an empty answer gets the "cannot be empty" message rather
        // than the format message.
        if (id == null || id.trim().isEmpty()) {
            sender.sendMessage(color("&c" + fieldName + " cannot be empty! Please try again."));
            sender.sendMessage(color("&eEnter your " + fieldName + ":"));
            return false;
        }

        if (!id.matches(SNOWFLAKE_PATTERN)) {
            sender.sendMessage(color("&cInvalid " + fieldName + "! Must be a numeric ID (17-20 digits)."));
            sender.sendMessage(color("&7Tip: Enable Developer Mode in Discord Settings, then right-click and Copy ID."));
            sender.sendMessage(color("&eEnter your " + fieldName + ":"));
            return false;
        }

        return true;
    }

    /**
     * Save configuration to config.yml
     */
    private void saveConfiguration(CommandSender sender, SetupSession session) {
        try {
            // Update config
            plugin.getConfig().set("discord.bot-token", session.getBotToken());
            plugin.getConfig().set("discord.guild-id", session.getGuildId());
            plugin.getConfig().set("discord.channels.chat", session.getChatChannelId());
            // The chat channel ID goes to two keys, and all four values are set in memory before
            // the single saveConfig call writes them out.
            plugin.getConfig().set("features.chat-bridge.chat-channel-id", session.getChatChannelId());

            // Save to file
            plugin.saveConfig();

            sender.sendMessage(color("<gradient:#55FF55:#00AA00>\u2501\u2501\u2501 Setup Complete! \u2501\u2501\u2501</gradient>"));
            sender.sendMessage(color("&aConfiguration saved successfully!"));
            // Masks the token: a 20-character token prints as *** followed by its last 6
            // characters, while one of 10 characters or fewer prints as ****** with nothing
            // revealed.
            sender.sendMessage(color("&7Bot Token: &f***" + (session.getBotToken().length() > 10 ?
                    session.getBotToken().substring(session.getBotToken().length() - 6) : "***")));
            sender.sendMessage(color("&7Guild ID: &f" + session.getGuildId()));
            sender.sendMessage(color("&7Chat Channel ID: &f" + session.getChatChannelId()));
            sender.sendMessage("");
            sender.sendMessage(color("&eNext steps:"));
            sender.sendMessage(color("  1. Restart the server or use /xdiscord reload"));
            sender.sendMessage(color("  2. Verify the bot connects successfully"));
            sender.sendMessage(color("  3. Use /xdiscord status to check connection"));
            sender.sendMessage(color("<gradient:#55FF55:#00AA00>\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501</gradient>"));

        } catch (Exception e) {
            // Any exception from setting or saving is shown to the sender and logged at severe
            // level instead of being thrown.
            sender.sendMessage(color("&cFailed to save configuration: " + e.getMessage()));
            plugin.getLogger().severe("Failed to save setup configuration: " + e.getMessage());
        }
    }

    /**
     * Colorize text via ColorUtils
     */
    private String color(String message) {
        // Every message in this class goes through ColorUtils.parse here, so colour handling stays
        // the same across both setup paths.
        return ColorUtils.parse(message);
    }

    // ==================== INTERNAL CLASSES ====================

    /**
     * Setup session for console users
     */
    private static class SetupSession {
        private final CommandSender sender;
        /**
         * Advanced only by handleConsoleInput, one step at a time, after each answer passes
         * validation.
         */
        private SetupStep currentStep;
        /**
         * These stay null until their step passes; saveConfiguration reads all three only after
         * the last step, by which point each has been set.
         */
        private String botToken;
        private String guildId;
        private String chatChannelId;

        SetupSession(CommandSender sender, SetupStep initialStep) {
            this.sender = sender;
            this.currentStep = initialStep;
        }

        SetupStep getCurrentStep() { return currentStep; }
        void setCurrentStep(SetupStep step) { this.currentStep = step; }
        String getBotToken() { return botToken; }
        void setBotToken(String token) { this.botToken = token; }
        String getGuildId() { return guildId; }
        void setGuildId(String id) { this.guildId = id; }
        String getChatChannelId() { return chatChannelId; }
        void setChatChannelId(String id) { this.chatChannelId = id; }
    }

    /**
     * Setup steps enum
     */
    private enum SetupStep {
        /**
         * The console prompt order follows these constants, but each move to the next step is
         * written out in handleConsoleInput rather than taken from the ordinal.
         */
        BOT_TOKEN,
        GUILD_ID,
        CHAT_CHANNEL_ID
    }

    /**
     * Conversation prefix
     */
    private static class SetupPrefix implements ConversationPrefix {
        @Override
        public String getPrefix(ConversationContext context) {
            // Bukkit puts this in front of every prompt text shown during the conversation.
            return ColorUtils.parse("&e[Setup] ");
        }
    }

    /**
     * Validating prompt for bot token
     */
    private class BotTokenPrompt extends ValidatingPrompt {
        @Override
        public String getPromptText(ConversationContext context) {
            return ColorUtils.parse("\n&eEnter your Discord Bot Token:") +
                   ColorUtils.parse("\n&7Get it from: https://discord.com/developers/applications");
        }

        /**
         * ValidatingPrompt calls isInputValid first; on false it shows getFailedValidationText and
         * repeats this prompt, on true it calls acceptValidatedInput, whose returned prompt comes
         * next.
         */
        @Override
        protected boolean isInputValid(ConversationContext context, String input) {
            return input != null && !input.trim().isEmpty();
        }

        @Override
        protected String getFailedValidationText(ConversationContext context, String invalidInput) {
            return ColorUtils.parse("&cBot token cannot be empty! Please try again.");
        }

        @Override
        protected Prompt acceptValidatedInput(ConversationContext context, String input) {
            // Session data is the only carrier of answers between prompts; this key must match the
            // lookup in CompletionPrompt.
            context.setSessionData("botToken", input);
            return new GuildIdPrompt();
        }
    }

    /**
     * Validating prompt for guild ID
     */
    private class GuildIdPrompt extends ValidatingPrompt {
        @Override
        public String getPromptText(ConversationContext context) {
            return ColorUtils.parse("\n&eEnter your Guild ID (Server ID):") +
                   ColorUtils.parse("\n&7Right-click your server in Discord -> Copy ID");
        }

        @Override
        protected boolean isInputValid(ConversationContext context, String input) {
            return input != null && !input.trim().isEmpty() && input.matches(SNOWFLAKE_PATTERN);
        }

        @Override
        protected String getFailedValidationText(ConversationContext context, String invalidInput) {
            // Unlike the console path, no "Enter your" line is added here, because
            // ValidatingPrompt shows getPromptText again after this message.
            return ColorUtils.parse("&cInvalid Guild ID! Must be a numeric ID (17-20 digits).\n" +
                   "&7Tip: Enable Developer Mode in Discord Settings, then right-click and Copy ID.");
        }

        @Override
        protected Prompt acceptValidatedInput(ConversationContext context, String input) {
            // Stored under the key CompletionPrompt reads for the guild ID.
            context.setSessionData("guildId", input);
            return new ChatChannelIdPrompt();
        }
    }

    /**
     * Validating prompt for chat channel ID
     */
    private class ChatChannelIdPrompt extends ValidatingPrompt {
        @Override
        public String getPromptText(ConversationContext context) {
            return ColorUtils.parse("\n&eEnter your Chat Channel ID:") +
                   ColorUtils.parse("\n&7Right-click the channel in Discord -> Copy ID");
        }

        @Override
        protected boolean isInputValid(ConversationContext context, String input) {
            return input != null && !input.trim().isEmpty() && input.matches(SNOWFLAKE_PATTERN);
        }

        @Override
        protected String getFailedValidationText(ConversationContext context, String invalidInput) {
            return ColorUtils.parse("&cInvalid Channel ID! Must be a numeric ID (17-20 digits).\n" +
                   "&7Tip: Enable Developer Mode in Discord Settings, then right-click and Copy ID.");
        }

        @Override
        protected Prompt acceptValidatedInput(ConversationContext context, String input) {
            context.setSessionData("chatChannelId", input);
            // Hands off to a final prompt instead of saving here, so the conversation saves in a
            // single place.
            return new CompletionPrompt();
        }
    }

    /**
     * Completion prompt that saves configuration
     */
    private class CompletionPrompt implements Prompt {
        @Override
        public String getPromptText(ConversationContext context) {
            return "";
        }

        @Override
        public boolean blocksForInput(ConversationContext context) {
            // Because this does not block, Bukkit calls acceptInput right away without waiting for
            // the player, and the input argument is not used.
            return false;
        }

        @Override
        public Prompt acceptInput(ConversationContext context, String input) {
            try {
                // Each key was set with a String by an earlier prompt, so these casts match what
                // was stored.
                String botToken = (String) context.getSessionData("botToken");
                String guildId = (String) context.getSessionData("guildId");
                String chatChannelId = (String) context.getSessionData("chatChannelId");

                // Save configuration
                plugin.getConfig().set("discord.bot-token", botToken);
                plugin.getConfig().set("discord.guild-id", guildId);
                plugin.getConfig().set("discord.channels.chat", chatChannelId);
                // Same four keys as saveConfiguration, so both paths leave the config in the same
                // shape.
                plugin.getConfig().set("features.chat-bridge.chat-channel-id", chatChannelId);

                plugin.saveConfig();

                context.getForWhom().sendRawMessage(color("<gradient:#55FF55:#00AA00>\u2501\u2501\u2501 Setup Complete! \u2501\u2501\u2501</gradient>"));
                context.getForWhom().sendRawMessage(color("&aConfiguration saved successfully!"));
                // Same masking as the console path: tokens longer than 10 characters show only
                // their last 6.
                context.getForWhom().sendRawMessage(color("&7Bot Token: &f***" + (botToken.length() > 10 ?
                        botToken.substring(botToken.length() - 6) : "***")));
                context.getForWhom().sendRawMessage(color("&7Guild ID: &f" + guildId));
                context.getForWhom().sendRawMessage(color("&7Chat Channel ID: &f" + chatChannelId));
                context.getForWhom().sendRawMessage(color(""));
                context.getForWhom().sendRawMessage(color("&eNext steps:"));
                context.getForWhom().sendRawMessage(color("  1. Restart the server or use /xdiscord reload"));
                context.getForWhom().sendRawMessage(color("  2. Verify the bot connects successfully"));
                context.getForWhom().sendRawMessage(color("  3. Use /xdiscord status to check connection"));
                context.getForWhom().sendRawMessage(color("<gradient:#55FF55:#00AA00>\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501</gradient>"));

            } catch (Exception e) {
                context.getForWhom().sendRawMessage(color("&cFailed to save configuration: " + e.getMessage()));
                plugin.getLogger().severe("Failed to save setup configuration: " + e.getMessage());
            }

            // Ends the conversation even after a failed save; this counts as a graceful exit, so
            // the abandoned listener prints no cancel notice.
            return Prompt.END_OF_CONVERSATION;
        }
    }
}
