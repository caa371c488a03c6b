package com.solrinia.xdiscordultimate.modules;

import com.solrinia.xdiscordultimate.XDiscordUltimate;
import com.solrinia.xdiscordultimate.modules.activityroles.ActivityRolesModule;
import com.solrinia.xdiscordultimate.modules.boosters.BoosterPerksModule;
import com.solrinia.xdiscordultimate.modules.economy.EconomyBridgeModule;
import com.solrinia.xdiscordultimate.modules.leaderboard.LeaderboardModule;
import com.solrinia.xdiscordultimate.modules.serverstatus.ServerStatusModule;
import com.solrinia.xdiscordultimate.modules.stats.PlayerStatsModule;
import com.solrinia.xdiscordultimate.modules.verification.VerificationModule;
import com.solrinia.xdiscordultimate.modules.voicechannel.VoiceChannelModule;
import com.solrinia.xdiscordultimate.modules.welcomedm.WelcomeDMModule;
import com.solrinia.xdiscordultimate.modules.whitelist.WhitelistModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Holds every module by id, in registration order, and enables those that config.yml turns on
 * and whose @DependsOn modules are enabled too.
 */
public class ModuleManager {

    private final XDiscordUltimate plugin;
    private final Map<String, Module> modules = new LinkedHashMap<>();

    public ModuleManager(XDiscordUltimate plugin) {
        this.plugin = plugin;
        register(new VerificationModule(plugin));
        register(new PlayerStatsModule(plugin));
        register(new WhitelistModule(plugin));
        register(new EconomyBridgeModule(plugin));
        register(new LeaderboardModule(plugin));
        register(new ServerStatusModule(plugin));
        register(new VoiceChannelModule(plugin));
        register(new ActivityRolesModule(plugin));
        register(new BoosterPerksModule(plugin));
        register(new WelcomeDMModule(plugin));
    }

    private void register(Module module) {
        modules.put(module.getId(), module);
    }

    public void enableModules() {
        for (Module module : modules.values()) {
            if (!shouldEnable(module)) continue;
            try {
                module.enable();
                plugin.getLogger().info("Enabled module: " + module.getName());
            } catch (Throwable t) {
                plugin.getLogger().log(Level.SEVERE, "Failed to enable module " + module.getName(), t);
            }
        }
    }

    public void disableModules() {
        List<Module> reversed = new ArrayList<>(modules.values());
        Collections.reverse(reversed);
        for (Module module : reversed) {
            if (!module.isEnabled()) continue;
            try {
                module.disable();
            } catch (Throwable t) {
                plugin.getLogger().log(Level.SEVERE, "Failed to disable module " + module.getName(), t);
            }
        }
    }

    public void onDiscordReady() {
        for (Module module : modules.values()) {
            if (!module.isEnabled()) continue;
            try {
                module.onDiscordReady();
            } catch (Throwable t) {
                plugin.getLogger().log(Level.SEVERE, "Module " + module.getName() + " failed on Discord ready", t);
            }
        }
    }

    private boolean shouldEnable(Module module) {
        if (!plugin.getConfig().getBoolean("features." + module.getId() + ".enabled", false)) {
            return false;
        }
        DependsOn dependsOn = module.getClass().getAnnotation(DependsOn.class);
        if (dependsOn != null) {
            for (String id : dependsOn.value()) {
                Module dependency = modules.get(id);
                if (dependency == null || !shouldEnable(dependency)) {
                    plugin.getLogger().warning("Module " + module.getName() + " needs module '" + id + "', which is not enabled");
                    return false;
                }
            }
        }
        return true;
    }

    public Map<String, Module> getModules() {
        return modules;
    }

    public Module getModule(String id) {
        return modules.get(id);
    }

    public <T extends Module> T getModule(Class<T> type) {
        for (Module module : modules.values()) {
            if (type.isInstance(module)) return type.cast(module);
        }
        return null;
    }
}
