// Stand-in for the Bukkit API (org.bukkit.Sound): only the sounds this project names.
package org.bukkit;

public enum Sound { BLOCK_NOTE_BLOCK_PLING, ENTITY_EXPERIENCE_ORB_PICKUP, ENTITY_PLAYER_LEVELUP }
