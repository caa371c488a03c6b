// Stand-in server host: a player, online or not, with offline-mode UUID, statistics, op and whitelist.
package standin.server;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.*;
import org.bukkit.entity.Player;

final class StandInPlayer extends Sender implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    final Map<Statistic, Integer> stats = new ConcurrentHashMap<>();
    final Map<Material, Integer> mined = new ConcurrentHashMap<>(); // MINE_BLOCK per block
    volatile boolean online, played, op, whitelisted;
    volatile Player killer;

    StandInPlayer(StandInServer server, String name, UUID id) {
        this.server = server;
        this.name = name;
        this.id = id;
    }

    static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override String tag() { return name; }
    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return id; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean hasPlayedBefore() { return played; }
    @Override public Player getPlayer() { return online ? this : null; }
    @Override public boolean isOp() { return op; }
    @Override public void setOp(boolean value) { op = value; }
    @Override public boolean isWhitelisted() { return whitelisted; }
    @Override public void setWhitelisted(boolean value) { whitelisted = value; }
    @Override public boolean hasPermission(String permission) { return server.plugins.hasPermission(op, permission); }
    @Override public World getWorld() { return server.world; }
    @Override public Player getKiller() { return killer; }

    @Override
    public int getStatistic(Statistic s) {
        if (s.isSubstatistic()) throw new IllegalArgumentException("Must supply an additional parameter for " + s);
        return stats.getOrDefault(s, 0);
    }

    @Override
    public int getStatistic(Statistic s, Material m) {
        // Only MINE_BLOCK is kept per material here, and any other statistic with a material
        // throws, where Bukkit also reads material statistics such as CRAFT_ITEM or USE_ITEM.
        if (s != Statistic.MINE_BLOCK || !m.isBlock()) throw new IllegalArgumentException(s + " is not kept for " + m);
        return mined.getOrDefault(m, 0);
    }

    /** Nothing reaches an offline player. */
    @Override
    public void sendRawMessage(String message) {
        if (online) super.sendRawMessage(message);
    }

    @Override
    public String toString() { return "StandInPlayer{name=" + name + "}"; }
}
