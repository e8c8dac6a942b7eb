/*
 * Reflective helpers that a plugin calls from its inventory, movement, command, damage, death and
 * respawn listeners and from its public API, taking plain Object arguments and reaching every
 * server method through invoke and field. Region flags come in two kinds: core flags are boolean
 * fields on the plugin's stored region record, and extra flags live in properties files in the
 * data folder under several key and alias shapes. Lookups by location merge the plugin's own
 * regions with any WorldGuard regions. Concurrent per-player maps hold throttle timestamps, saved
 * flight state, login-protection deadlines and pending respawn points, and protectJoin must run
 * before the damage and death handlers can see protection.
 */
package yt.kingez341.omnipanel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Every member is static and the private constructor blocks instances, so all state is shared
 * across callers through the static maps and the files in the plugin data folder.
 */
public final class SourceFixSupport {
    /**
     * Primary extra-flag store, resolved inside the plugin data folder by extraFlagsFile; keys
     * take the shape regionAlias.flagAlias.
     */
    private static final String EXTRA_FLAGS_FILE = "region-extra-flags.properties";
    /**
     * Menu slot to extra-flag definition, filled once by the static block through add; its
     * insertion order drives the menu, the API flag id order and the scan order of
     * canonicalFlagId.
     */
    private static final Map<Integer, FlagDef> FLAGS_BY_SLOT = new LinkedHashMap<>();
    /**
     * Preview and audit slots are checked in handleRegionDetailClick before the flag table, so no
     * FlagDef may use 26 or 27.
     */
    private static final int REGION_PREVIEW_SLOT = 26;
    private static final int REGION_AUDIT_SLOT = 27;
    /**
     * The ten core flag ids, in the order the API reports them; canonicalCoreFlagId maps user
     * spellings onto these and coreFieldName maps each onto a region record field.
     */
    private static final Set<String> CORE_REGION_FLAGS = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
            "break", "place", "interact", "pvp", "doublejump", "hostilemobs", "passivemobs", "itemdrop", "itempickup", "hunger")));
    /**
     * Slots the detail menu never fills with glass panes; add also puts every flag slot here
     * during class initialisation, and after that the set is only read.
     */
    private static final Set<Integer> RESERVED = new LinkedHashSet<>(Arrays.asList(
            4, 10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, REGION_PREVIEW_SLOT, REGION_AUDIT_SLOT, 29, 30, 31, 49));
    /**
     * Last auto-heal time in epoch millis per player; maybeAutoHeal heals again only after 2500
     * ms.
     */
    private static final Map<UUID, Long> LAST_AUTO_HEAL = new ConcurrentHashMap<>();
    /**
     * Last effect-cleanse time per player; maybeCleanse acts again only after 4000 ms.
     */
    private static final Map<UUID, Long> LAST_CLEANSE = new ConcurrentHashMap<>();
    /**
     * One 1500 ms throttle per player shared by every throttledActionBar message, so any message
     * suppresses any other for that window.
     */
    private static final Map<UUID, Long> LAST_FLAG_MESSAGE = new ConcurrentHashMap<>();
    /**
     * Last successful double jump per player, compared against the configured cooldown in
     * launchSoftDoubleJump.
     */
    private static final Map<UUID, Long> LAST_DOUBLE_JUMP = new ConcurrentHashMap<>();
    /**
     * Last rendered boundary preview per player; automatic previews wait 1200 ms and manual ones
     * 250 ms.
     */
    private static final Map<UUID, Long> LAST_REGION_PREVIEW = new ConcurrentHashMap<>();
    /**
     * Allow-flight value a player had before a no_flight region took it away; written only when
     * absent so the first value survives repeated move events, and removed by restoreFlightState.
     */
    private static final Map<UUID, Boolean> PRE_REGION_ALLOW_FLIGHT = new ConcurrentHashMap<>();
    /**
     * Epoch-millis deadline of each player's login protection; expired entries are removed lazily
     * by isJoinProtected.
     */
    private static final Map<UUID, Long> JOIN_PROTECTION_UNTIL = new ConcurrentHashMap<>();
    /**
     * Location objects waiting to become a player's next respawn point, written by
     * handleEmergencyDeath and rescueFromVoid and consumed by applyEmergencyRespawn.
     */
    private static final Map<UUID, Object> EMERGENCY_RESPAWN = new ConcurrentHashMap<>();

    /**
     * Matches a section sign or ampersand followed by one legacy format code, case-insensitively,
     * so strip turns "&eWelcome Messages" into "Welcome Messages".
     */
    private static final Pattern COLOR = Pattern.compile("(?i)(§[0-9A-FK-ORX]|&[0-9A-FK-ORX])");

    static {
        // Each definition gives storage key, menu slot, icon material, display name and up to two
        // lore lines; every slot here is distinct, so no definition replaces another in
        // FLAGS_BY_SLOT.
        add(new FlagDef("welcome_enabled", 22, "BELL", "&eWelcome Messages", "&7Turn this region's welcome message on/off.", "&7Useful for crates/technical regions."));
        add(new FlagDef("block_commands", 25, "COMMAND_BLOCK", "&6Block Commands", "&7Block normal player commands inside this region.", "&7Login/register commands stay allowed."));
        add(new FlagDef("no_ender_pearls", 28, "ENDER_PEARL", "&dNo Ender Pearls", "&7Prevent ender pearl use in this region."));
        add(new FlagDef("no_projectiles", 32, "ARROW", "&cNo Projectiles", "&7Block bows, tridents, snowballs, eggs, and similar shots."));
        add(new FlagDef("no_flight", 33, "FEATHER", "&fNo Flight", "&7Force normal ground movement in this region."));
        add(new FlagDef("safe_fall", 34, "HAY_BLOCK", "&eSafe Fall", "&7Cancel fall damage while inside this region."));
        add(new FlagDef("safe_fire", 37, "GOLDEN_APPLE", "&6Safe Fire", "&7Cancel fire and lava damage while inside this region."));
        add(new FlagDef("safe_void", 38, "OBSIDIAN", "&5Safe Void", "&7Cancel void damage while inside this region."));
        add(new FlagDef("auto_heal", 39, "GOLDEN_APPLE", "&aAuto Heal", "&7Restore health and food while inside this region."));
        add(new FlagDef("cleanse_effects", 40, "MILK_BUCKET", "&bCleanse Effects", "&7Clear active potion effects while inside this region."));
        add(new FlagDef("no_sprint", 41, "LEATHER_BOOTS", "&6No Sprint", "&7Disable sprinting while inside this region."));
        add(new FlagDef("no_firework_boost", 42, "FIREWORK_ROCKET", "&cNo Firework Boost", "&7Block firework boosting and rocket use here."));
        add(new FlagDef("no_chorus_fruit", 43, "CHORUS_FRUIT", "&dNo Chorus Fruit", "&7Block chorus-fruit teleports here."));
        add(new FlagDef("safe_mode", 44, "TOTEM_OF_UNDYING", "&aSafe Mode", "&7Block player damage while inside this region.", "&7Owner bypass can still ignore restrictions."));
        add(new FlagDef("no_elytra_flying", 45, "ELYTRA", "&bNo Elytra Flying", "&7Stop elytra gliding/flying inside this region."));
        add(new FlagDef("no_mob_damage", 46, "ZOMBIE_HEAD", "&2No Mob Damage", "&7Block hostile mob damage to players in this region."));
        add(new FlagDef("auto_teleport_on_join", 47, "LODESTONE", "&bFirst-Join Lobby Teleport", "&7Send genuinely new players to this region's lobby once."));
        add(new FlagDef("lobby_items", 48, "DIAMOND_SWORD", "&bLobby Items", "&7Save inventory and give lobby tools in this region.", "&7PvP sword opt-in + RTP grass block."));
    }

    /**
     * Registers a definition and reserves its slot, so the filler pass in polishRegionDetailMenu
     * leaves it empty for the toggle item; re-adding a slot already listed in RESERVED changes
     * nothing.
     */
    private static void add(FlagDef def) {
        FLAGS_BY_SLOT.put(def.slot, def);
        RESERVED.add(def.slot);
    }

    private SourceFixSupport() {}

    /**
     * Decorates the open region detail inventory: pads empty unreserved slots with panes, draws
     * one toggle per extra flag, then the preview and audit buttons, and may start an automatic
     * preview. The title is colour-stripped and lowercased first, so "§8Region Detail" qualifies.
     * Any exception stops the remaining steps silently and leaves the menu partly drawn.
     */
    public static void polishRegionDetailMenu(Object plugin, Object event, Object top, String title) {
        try {
            if (top == null || title == null || !normalize(title).contains("region detail")) return;
            String key = selectedRegionKey(plugin, event);
            if (key == null || key.isBlank()) return;
            // Only slots whose getItem is null get a pane, so items already placed by the plugin
            // are kept.
            int size = intValue(invoke(top, "getSize"));
            Object filler = fillerItem();
            for (int slot = 0; slot < size; slot++) {
                if (!RESERVED.contains(slot) && invoke(top, "getItem", slot) == null) invoke(top, "setItem", slot, filler);
            }
            for (FlagDef def : FLAGS_BY_SLOT.values()) {
                // Welcome state comes through Core159Support while every other flag is read from
                // the properties files, matching the split used when toggling.
                boolean enabled = def.key.equals("welcome_enabled") ? getWelcomeEnabled(plugin, key) : getExtraFlag(plugin, key, def.key);
                invoke(top, "setItem", def.slot, toggleItem(def, enabled));
            }
            // When the region is missing or fails to decode, the boundary map has no dimensions or
            // volume, so the button reads "unknown" and 0 blocks.
            Map<String, Object> boundary = getRegionBoundaryForApi(plugin, key);
            String dimensions = string(boundary.get("dimensions"));
            long volume = longValue(boundary.get("volume"), 0L);
            invoke(top, "setItem", REGION_PREVIEW_SLOT, simpleItem("SPYGLASS", "&bPreview Region Boundary",
                    "&7Dimensions: &f" + (dimensions.isBlank() ? "unknown" : dimensions),
                    "&7Volume: &f" + formatNumber(volume) + " blocks",
                    "&7Shows a complete low-lag particle outline.",
                    "&eClick to preview again."));
            invoke(top, "setItem", REGION_AUDIT_SLOT, simpleItem("COMPARATOR", "&aAudit Region",
                    "&7Checks bounds, world, storage, core flags,",
                    "&7extra flags, aliases, and API write routing.",
                    "&eClick to run a live region audit."));
            // Defaults to on; the automatic mode uses the longer cooldown and sends no chat errors
            // when the preview cannot be drawn.
            if (configBool(plugin, "world-manager.regions.visualizer.auto-preview-on-open", true)) {
                previewRegionBoundaryForApi(plugin, event, key, true);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Returns true when the click was consumed. The preview and audit slots always consume the
     * click, even with no region selected, while a flag slot is consumed only when both a
     * definition and a selected region exist. A toggle reads the current value, writes its
     * negation, reports it and asks the plugin to reopen the detail menu so polishing runs again
     * with the new state; for example slot 33 with no_flight off writes true and reports "No
     * Flight -> ON".
     */
    public static boolean handleRegionDetailClick(Object plugin, Object event, int raw) {
        try {
            if (raw == REGION_PREVIEW_SLOT) {
                String key = selectedRegionKey(plugin, event);
                if (key == null || key.isBlank()) return true;
                previewRegionBoundaryForApi(plugin, event, key, false);
                return true;
            }
            if (raw == REGION_AUDIT_SLOT) {
                String key = selectedRegionKey(plugin, event);
                if (key == null || key.isBlank()) return true;
                sendRegionAudit(plugin, event, key);
                return true;
            }
            FlagDef def = FLAGS_BY_SLOT.get(raw);
            if (def == null) return false;
            String key = selectedRegionKey(plugin, event);
            if (key == null || key.isBlank()) return false;
            if (def.key.equals("welcome_enabled")) {
                boolean value = !getWelcomeEnabled(plugin, key);
                setWelcomeEnabled(plugin, key, value);
                invoke(plugin, "actorMessage", event, color("&aRegion welcome messages: &f" + (value ? "ON" : "OFF")));
            } else {
                boolean value = !getExtraFlag(plugin, key, def.key);
                setExtraFlag(plugin, key, def.key, value);
                invoke(plugin, "actorMessage", event, color("&aRegion flag: &f" + strip(def.name) + " &8-> &f" + (value ? "ON" : "OFF")));
            }
            // Reopening redraws every toggle item from storage rather than patching the clicked
            // slot.
            invoke(plugin, "openRegionDetail", event, key);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    // These menus are left as they are; no reflective rewriting of their slots.
    public static void polishRollbackBrowser(Object plugin, Object event, Object top, String title) { }
    /**
     * Reports every click as not handled, so the caller keeps its own handling.
     */
    public static boolean handleRollbackBrowserClick(Object plugin, Object event, int raw, Object clicked) { return false; }

    public static void polishPlayerBrowser(Object plugin, Object event, Object top, String title) { }
    public static boolean handlePlayerBrowserClick(Object plugin, Object event, int raw, Object clicked) { return false; }

    public static void polishReportsInventory(Object plugin, Object event, Object top, String title) { }

    // Movement/combat listener implementations
    public static boolean handleMove(Object plugin, Object event) {
        // Always returns false, so the caller never treats the move as consumed. Flags are read at
        // the destination, not the origin. Holders of the owner bypass only get any remembered
        // flight permission restored and skip every restriction.
        try {
            Object player = invoke(event, "getPlayer");
            UUID id = uuidOf(player);
            if (hasOwnerBypass(player)) {
                restoreFlightState(player, id);
                return false;
            }
            Object to = invoke(event, "getTo");
            if (to == null) return false;
            // Each flagAt call walks every region at the location and reads both properties files
            // from disk.
            boolean noFlight = flagAt(plugin, to, "no_flight");
            boolean noElytra = flagAt(plugin, to, "no_elytra_flying");
            boolean gliding = isGliding(player);
            boolean flying = isFlying(player);
            // Counts as elytra movement when an elytra is in the chest slot and horizontal speed
            // exceeds 0.35, even if the gliding state is not set.
            boolean elytraVelocity = hasElytraEquipped(player) && fastHorizontal(player);
            // Inside no_flight, allow-flight is removed on every move; the velocity is cleared
            // only for a player who is flying. Outside, restoreFlightState re-grants allow-flight
            // only if it was saved as true.
            if (noFlight) {
                rememberAndDisableFlight(player, id);
                if (flying) {
                    zeroVelocity(player);
                    throttledActionBar(player, id, "&cFlight is disabled in this region.");
                }
            } else {
                restoreFlightState(player, id);
            }
            if (noElytra && (gliding || elytraVelocity)) {
                forceNoGlide(player);
                zeroVelocity(player);
                throttledActionBar(player, id, "&cElytra flying is disabled in this region.");
            }
            // Sprinting is switched off on every move while the flag is set; the player can start
            // again and is stopped on the next move.
            if (flagAt(plugin, to, "no_sprint")) try { invoke(player, "setSprinting", false); } catch (Throwable ignored) {}
            // Heal and cleanse are throttled inside their helpers, so calling them on every move
            // event is bounded.
            if (flagAt(plugin, to, "auto_heal")) maybeAutoHeal(player, id);
            if (flagAt(plugin, to, "cleanse_effects")) maybeCleanse(player, id);
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * The message is trimmed and lowercased before any matching. The mute check runs first and
     * applies even to owner-bypass holders: "/msg bob hi" is cancelled for a muted player, with
     * the plugin's formatDuration text or "a while" when no positive remaining time is reported.
     * Only after that does block_commands apply, at the player's current location.
     */
    public static boolean handleCommandPre(Object plugin, Object event) {
        try {
            Object player = invoke(event, "getPlayer");
            String message = string(invoke(event, "getMessage")).trim().toLowerCase(Locale.ROOT);
            if (isMuted(plugin, player) && isMutedBlockedCommand(message)) {
                invoke(event, "setCancelled", true);
                long remaining = remainingMute(plugin, player);
                String duration = remaining > 0L ? String.valueOf(invoke(plugin, "formatDuration", remaining)) : "a while";
                invoke(player, "sendMessage", color("&cYou are muted for another &f" + duration + "&c. Private chat commands are blocked too."));
                return true;
            }
            // Bypass holders skip the region command block but not the mute block above.
            if (hasOwnerBypass(player)) return false;
            Object loc = invoke(player, "getLocation");
            if (!flagAt(plugin, loc, "block_commands")) return false;
            // Only the login, login recovery and register commands themselves pass, typed alone
            // or with arguments.
            if (isCommand(message, "/login") || isCommand(message, "/loginrecover") || isCommand(message, "/loginreset")
                    || isCommand(message, "/register") || isCommand(message, "/reg")) return false;
            // Any other command, including one typed as a bare "/", is cancelled inside a
            // block_commands region.
            invoke(event, "setCancelled", true);
            invoke(player, "sendMessage", color("&cCommands are blocked in this region."));
            return true;
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Acts only when the player stands inside some region, checking rules in order and cancelling
     * on the first match. Item rules need a right click, and isRightClick answers true when the
     * action cannot be read. Ender pearls match both the pearl rule and the projectile list, so
     * no_projectiles alone also stops them. Returns true only when the event was cancelled.
     */
    public static boolean handleInteract(Object plugin, Object event) {
        try {
            Object player = invoke(event, "getPlayer");
            if (hasOwnerBypass(player)) return false;
            Object loc = invoke(player, "getLocation");
            if (regionKeyAt(plugin, loc) == null) return false;
            Object item = invoke(event, "getItem");
            String mat = materialName(item);
            boolean rightClick = isRightClick(event);
            if (rightClick && flagAt(plugin, loc, "no_ender_pearls") && "ENDER_PEARL".equalsIgnoreCase(mat)) return cancel(event, player, "&cEnder pearls are disabled in this region.");
            if (rightClick && flagAt(plugin, loc, "no_chorus_fruit") && "CHORUS_FRUIT".equalsIgnoreCase(mat)) return cancel(event, player, "&cChorus fruit is disabled in this region.");
            if (rightClick && flagAt(plugin, loc, "no_projectiles") && isProjectileItem(mat)) return cancel(event, player, "&cProjectiles are disabled in this region.");
            // If elytra is blocked here, treat using an Elytra/flying state as movement abuse.
            if (flagAt(plugin, loc, "no_elytra_flying") || flagAt(plugin, loc, "no_flight")) {
                // This check has no right-click requirement, so any interaction while gliding or
                // flying in such a region is cancelled and grounds the player.
                if ("ELYTRA".equalsIgnoreCase(mat) || isGliding(player) || isFlying(player)) {
                    forceNoGlide(player);
                    forceNoFlight(player);
                    zeroVelocity(player);
                    return cancel(event, player, "&cElytra use is disabled in this region.");
                }
            }
            // Sprint is cleared as a side effect without cancelling the interaction.
            if (flagAt(plugin, loc, "no_sprint")) try { invoke(player, "setSprinting", false); } catch (Throwable ignored) {}
            // flagAliases gives fire_rockets and no_firework_boost the same alias list, so both
            // checks read the same stored keys.
            if (rightClick && (flagAt(plugin, loc, "no_firework_boost") || flagAt(plugin, loc, "fire_rockets")) && "FIREWORK_ROCKET".equalsIgnoreCase(mat)) return cancel(event, player, "&cFirework rockets are disabled in this region.");
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Returns true when the toggle was cancelled. In a no_flight region the toggle is cancelled,
     * allow-flight is saved and removed, velocity cleared and a chat message sent every time.
     * Elsewhere any saved flight permission is restored before the double-jump check, so a player
     * who had flight keeps it when leaving the region.
     */
    public static boolean handleToggleFlight(Object plugin, Object event) {
        try {
            Object player = invoke(event, "getPlayer");
            if (hasOwnerBypass(player)) {
                restoreFlightState(player, uuidOf(player));
                return false;
            }
            Object loc = invoke(player, "getLocation");
            if (flagAt(plugin, loc, "no_flight")) {
                tryCancel(event);
                rememberAndDisableFlight(player, uuidOf(player));
                zeroVelocity(player);
                invoke(player, "sendMessage", color("&cFlight is disabled in this region."));
                return true;
            }
            restoreFlightState(player, uuidOf(player));

            // One controlled double-jump for normal players.
            // Real flight is never allowed; only a forward/upward nudge is given.
            if (isDoubleJumpAllowed(plugin, player)) {
                // Cancelling the toggle keeps the player from entering flight; the launch supplies
                // the jump instead.
                tryCancel(event);
                launchSoftDoubleJump(plugin, player);
                return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Starts login protection when enabled, which is the default. The window is clamped to 5 to 60
     * seconds, so 120 becomes 60, 2 becomes 5 and the default gives now plus 20000 ms. The player
     * is stabilized, then rescued when standing within three blocks of the world's minimum height:
     * with a minimum of -64, y of -61 or lower triggers it.
     */
    public static void protectJoin(Object plugin, Object player) {
        if (plugin == null || player == null) return;
        if (!configBool(plugin, "safety.login-death-protection.enabled", true)) return;
        UUID id = uuidOf(player);
        if (id == null) return;
        long seconds = Math.max(5L, Math.min(60L, configLong(plugin, "safety.login-death-protection.seconds", 20L)));
        JOIN_PROTECTION_UNTIL.put(id, System.currentTimeMillis() + seconds * 1000L);
        stabilizePlayer(player);
        try {
            Object loc = invoke(player, "getLocation");
            Object world = invoke(loc, "getWorld");
            double y = doubleValue(invoke(loc, "getY"));
            double minY = intValue(invoke(world, "getMinHeight"));
            if (y <= minY + 3.0D) rescueFromVoid(plugin, player);
        } catch (Exception ignored) {}
    }
    /**
     * Cancels damage to a player when any of five conditions holds, and returns true only then.
     * Cause names are matched by substring, so FIRE_TICK counts as fire. A FALL cause in a
     * safe_fall region is cancelled without rescue; a VOID cause in a safe_void region or during
     * login protection sets the void condition, the only one that also teleports the player
     * through rescueFromVoid.
     */
    public static boolean handleDamage(Object plugin, Object event) {
        try {
            Object entity = invoke(event, "getEntity");
            if (!isPlayer(entity)) return false;
            Object loc = invoke(entity, "getLocation");
            String cause = String.valueOf(invoke(event, "getCause")).toUpperCase(Locale.ROOT);
            UUID id = uuidOf(entity);
            boolean protectedJoin = isJoinProtected(id);
            boolean inRegion = regionKeyAt(plugin, loc) != null;
            boolean safeMode = inRegion && flagAt(plugin, loc, "safe_mode");
            boolean fall = "FALL".equals(cause) && inRegion && flagAt(plugin, loc, "safe_fall");
            boolean fire = (cause.contains("FIRE") || cause.contains("LAVA") || cause.contains("HOT_FLOOR")) && inRegion && flagAt(plugin, loc, "safe_fire");
            // Void damage is covered by login protection even outside any region.
            boolean region = cause.contains("VOID") && ((inRegion && flagAt(plugin, loc, "safe_void")) || protectedJoin);
            // During login protection every listed environmental cause is cancelled wherever the
            // player is.
            boolean join = protectedJoin && (cause.contains("VOID") || cause.contains("FALL") || cause.contains("SUFFOCATION")
                    || cause.contains("CRAMMING") || cause.contains("FIRE") || cause.contains("LAVA") || cause.contains("HOT_FLOOR")
                    || cause.contains("FLY_INTO_WALL") || cause.contains("FREEZE"));
            if (safeMode || fall || fire || region || join) {
                invoke(event, "setCancelled", true);
                stabilizePlayer(entity);
                if (region) rescueFromVoid(plugin, entity);
                return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Acts only while the dying player is still login protected. With the default setting,
     * inventory and level are kept and drops and experience cleared, each in its own try so one
     * missing method does not stop the rest. A recovery point is then stored for
     * applyEmergencyRespawn and a severe log line written; returns true once protection applied,
     * even if some steps failed.
     */
    public static boolean handleEmergencyDeath(Object plugin, Object event) {
        try {
            Object player = invoke(event, "getEntity");
            UUID id = uuidOf(player);
            if (!isJoinProtected(id)) return false;
            if (configBool(plugin, "safety.login-death-protection.keep-inventory-on-emergency-death", true)) {
                try { invoke(event, "setKeepInventory", true); } catch (Exception ignored) {}
                try { invoke(event, "setKeepLevel", true); } catch (Exception ignored) {}
                try { invoke(event, "setDroppedExp", 0); } catch (Exception ignored) {}
                try { invoke(invoke(event, "getDrops"), "clear"); } catch (Exception ignored) {}
            }
            Object recovery = safeRecoveryLocation(player);
            if (id != null && recovery != null) EMERGENCY_RESPAWN.put(id, recovery);
            try {
                invoke(invoke(plugin, "getLogger"), "severe", "Prevented inventory loss from an immediate post-login environmental death for " + playerName(player) + ".");
            } catch (Exception ignored) {}
            return true;
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Removing the entry means only the next respawn uses the stored point; returns false and
     * leaves the event alone when nothing is pending.
     */
    public static boolean applyEmergencyRespawn(Object event) {
        try {
            Object player = invoke(event, "getPlayer");
            UUID id = uuidOf(player);
            Object recovery = id == null ? null : EMERGENCY_RESPAWN.remove(id);
            if (recovery == null) return false;
            invoke(event, "setRespawnLocation", recovery);
            stabilizePlayer(player);
            return true;
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Applies only when a player is hit inside a region. A projectile's shooter stands in for the
     * damager, and an owner-bypass attacker skips every rule. A player attacker is stopped when
     * the plugin's pvp rule denies it, with true as the default; a non-player attacker is stopped
     * by safe_mode or no_mob_damage; finally any projectile damager is stopped by no_projectiles,
     * even when pvp is allowed.
     */
    public static boolean handleDamageByEntity(Object plugin, Object event) {
        try {
            Object target = invoke(event, "getEntity");
            if (!isPlayer(target)) return false;
            Object loc = invoke(target, "getLocation");
            if (regionKeyAt(plugin, loc) == null) return false;
            Object damager = invoke(event, "getDamager");
            Object shooter = unwrapProjectileShooter(damager);
            if (hasOwnerBypass(shooter)) return false;
            if (isPlayer(shooter) && !pvpAllowedAt(plugin, loc, true)) {
                invoke(event, "setCancelled", true);
                invoke(shooter, "sendMessage", color("&cPvP is disabled in this region."));
                return true;
            }
            if ((flagAt(plugin, loc, "safe_mode") || flagAt(plugin, loc, "no_mob_damage")) && !isPlayer(shooter)) {
                invoke(event, "setCancelled", true);
                return true;
            }
            // The type string is matched by substring in isProjectileEntity, so SPECTRAL_ARROW
            // counts as an arrow.
            String type = string(invoke(damager, "getType")).toUpperCase(Locale.ROOT);
            if (flagAt(plugin, loc, "no_projectiles") && isProjectileEntity(type)) {
                invoke(event, "setCancelled", true);
                return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Reads the top inventory and title from the object's open view; when the title cannot be read
     * it stays empty, and the four-argument overload then leaves the menu untouched.
     */
    public static void polishRegionDetailMenu(Object plugin, Object event) {
        try {
            Object view = invoke(event, "getOpenInventory");
            Object top = invoke(view, "getTopInventory");
            String title = "";
            try { title = string(invoke(view, "getTitle")); } catch (Throwable ignored) {}
            polishRegionDetailMenu(plugin, event, top, title);
        } catch (Throwable ignored) {}
    }

    /**
     * Core159Support gets the first chance at every command. Of the rest, only the five discord
     * names are handled and everything else returns false. discordshow needs no permission; the
     * others need any of three permissions, and a denial still returns true after the message. Any
     * failure is reported to the sender and also returns true, so the caller never falls back to
     * its own usage text.
     */
    public static boolean handlePanelCommand(Object plugin, Object sender, String command, String[] args) {
        if (Core159Support.handlePanelCommand(plugin, sender, command, args)) {
            return true;
        }
        try {
            String raw = command == null ? "" : command.toLowerCase(Locale.ROOT).trim();
            if (!(raw.equals("discordshow") || raw.equals("discordpanel") || raw.equals("discordbridge")
                    || raw.equals("discordautomod") || raw.equals("discordtheme"))) {
                return false;
            }

            // /discordshow sends the invite and the bridge status.
            if (raw.equals("discordshow")) {
                try { invoke(plugin, "sendDiscordInvite", sender); } catch (Throwable ignored) {}
                sendBridgeStatus(plugin, sender, false);
                return true;
            }

            if (!hasAnyPermission(sender, "omnipanel.discordbridge", "omnipanel.admin", "omnipanel.owner")) {
                invoke(sender, "sendMessage", color("&cNo permission."));
                return true;
            }
            // A missing or null first argument becomes "status", which matches no action below and
            // only prints the status.
            String sub = args != null && args.length > 0 && args[0] != null
                    ? args[0].toLowerCase(Locale.ROOT)
                    : "status";
            if (raw.equals("discordautomod")) {
                // The original arguments are passed on so that args[1] can carry the channel id
                // for setchannel.
                handleDiscordAutoMod(plugin, sender, sub, args == null ? new String[0] : args);
                return true;
            }
            // Both config paths are written, and each setConfig saves the file, so enabling writes
            // the config twice; for example "/discordbridge on" sets both paths to true, calls the
            // plugin's start method, then prints status with help.
            if (sub.equals("start") || sub.equals("enable") || sub.equals("on")) {
                setConfig(plugin, "discord-bridge.enabled", true);
                setConfig(plugin, "integrations.discord-bridge.enabled", true);
                try { invoke(plugin, "setBridgeEnabled", true); } catch (Throwable ignored) {}
                try { invoke(plugin, "startDiscordBridge"); } catch (Throwable ignored) {}
                invoke(sender, "sendMessage", color("&aDiscord bridge enabled and started."));
            } else if (sub.equals("stop") || sub.equals("disable") || sub.equals("off")) {
                setConfig(plugin, "discord-bridge.enabled", false);
                setConfig(plugin, "integrations.discord-bridge.enabled", false);
                try { invoke(plugin, "setBridgeEnabled", false); } catch (Throwable ignored) {}
                try { invoke(plugin, "stopDiscordBridge"); } catch (Throwable ignored) {}
                invoke(sender, "sendMessage", color("&cDiscord bridge stopped and disabled."));
            } else if (sub.equals("restart") || sub.equals("reload")) {
                // Restart leaves both enabled paths unchanged.
                try { invoke(plugin, "restartDiscordBridge"); } catch (Throwable ignored) {}
                invoke(sender, "sendMessage", color("&eDiscord bridge restart requested."));
            } else if (sub.equals("test")) {
                try { invoke(plugin, "queueDiscordConsoleMessage", "OmniPanel Discord bridge test from " + playerName(sender)); } catch (Throwable ignored) {}
                invoke(sender, "sendMessage", color("&aDiscord bridge test message queued."));
            }
            // Every subcommand of these commands, known or not, ends with the status line plus
            // usage help.
            sendBridgeStatus(plugin, sender, true);
            return true;
        } catch (Throwable ignored) {
            try { invoke(sender, "sendMessage", color("&cDiscord command failed cleanly. Check bridge config/token/channel IDs.")); } catch (Throwable ignored2) {}
            return true;
        }
    }


    /**
     * The toggle reads only the automod.discord-alerts.enabled path, default true, and writes the
     * flipped value to both paths. setchannel with no second argument does nothing but the status
     * line, as does any unknown subcommand. The status line at the end is always sent.
     */
    private static void handleDiscordAutoMod(Object plugin, Object sender, String sub, String[] args) throws Exception {
        if (sub.equals("toggle")) {
            boolean next = !configBool(plugin, "automod.discord-alerts.enabled", true);
            setConfig(plugin, "automod.discord-alerts.enabled", next);
            setConfig(plugin, "discord-automod.enabled", next);
            invoke(sender, "sendMessage", color("&aDiscord AutoMod alerts: &f" + (next ? "ON" : "OFF")));
        } else if (sub.equals("setchannel") && args.length >= 2) {
            setConfig(plugin, "automod.discord-alerts.channel-id", args[1]);
            setConfig(plugin, "discord-automod.channel-id", args[1]);
            invoke(sender, "sendMessage", color("&aDiscord AutoMod channel set to &f" + args[1]));
        } else if (sub.equals("test")) {
            try { invoke(plugin, "queueDiscordConsoleMessage", "AutoMod Discord alert test from " + playerName(sender)); } catch (Throwable ignored) {}
            invoke(sender, "sendMessage", color("&aDiscord AutoMod test alert queued."));
        } else if (sub.equals("reload")) {
            try { invoke(plugin, "reloadConfig"); } catch (Throwable ignored) {}
            invoke(sender, "sendMessage", color("&aAutoMod Discord settings reloaded."));
        }
        invoke(sender, "sendMessage", color("&bAutoMod Discord &8| &7alerts=&f" + configBool(plugin, "automod.discord-alerts.enabled", true)
                + " &7channel=&f" + configString(plugin, "automod.discord-alerts.channel-id", "not set")));
    }

    /**
     * The integrations path value is passed as the default for the discord-bridge lookup, so a set
     * discord-bridge value wins and the integrations value covers a missing one; the same nesting
     * applies to both channel ids.
     */
    private static void sendBridgeStatus(Object plugin, Object sender, boolean includeHelp) throws Exception {
        boolean enabled = configBool(plugin, "discord-bridge.enabled", configBool(plugin, "integrations.discord-bridge.enabled", false));
        String console = configString(plugin, "discord-bridge.console-channel-id", configString(plugin, "integrations.discord-bridge.console-channel-id", "not set"));
        String chat = configString(plugin, "discord-bridge.chat-channel-id", configString(plugin, "integrations.discord-bridge.chat-channel-id", "not set"));
        invoke(sender, "sendMessage", color("&9Discord Bridge &8| &7enabled=&f" + enabled + " &7console=&f" + console + " &7chat=&f" + chat));
        if (includeHelp) invoke(sender, "sendMessage", color("&7Use &f/discordbridge start|stop|restart|test &7or &f/discordautomod status|toggle|setchannel|test"));
    }

    /**
     * Each permission is checked in its own try, so a failing check on one still lets the later
     * ones grant access.
     */
    private static boolean hasAnyPermission(Object sender, String... permissions) {
        for (String permission : permissions) {
            try {
                if (Boolean.TRUE.equals(invoke(sender, "hasPermission", permission))) return true;
            } catch (Throwable ignored) {}
        }
        return false;
    }

    private static String playerName(Object player) {
        try { return string(invoke(player, "getName")); } catch (Throwable ignored) { return "unknown"; }
    }

    /**
     * Any non-Boolean result or failure, including a null plugin, gives the fallback.
     */
    private static boolean configBool(Object plugin, String path, boolean fallback) {
        try {
            Object cfg = invoke(plugin, "getConfig");
            Object value = invoke(cfg, "getBoolean", path, fallback);
            return value instanceof Boolean ? (Boolean) value : fallback;
        } catch (Throwable ignored) { return fallback; }
    }

    /**
     * A null result gives the fallback; other values are turned into strings.
     */
    private static String configString(Object plugin, String path, String fallback) {
        try {
            Object cfg = invoke(plugin, "getConfig");
            Object value = invoke(cfg, "getString", path, fallback);
            return value == null ? fallback : String.valueOf(value);
        } catch (Throwable ignored) { return fallback; }
    }

    /**
     * Writes and saves at once, so every call rewrites the config file; failures are silently
     * ignored.
     */
    private static void setConfig(Object plugin, String path, Object value) {
        try {
            Object cfg = invoke(plugin, "getConfig");
            invoke(cfg, "set", path, value);
            invoke(plugin, "saveConfig");
        } catch (Throwable ignored) {}
    }

    /**
     * Returns true so callers can cancel, message and report the event as handled in one return
     * statement.
     */
    private static boolean cancel(Object event, Object player, String msg) throws Exception {
        invoke(event, "setCancelled", true);
        invoke(player, "sendMessage", color(msg));
        return true;
    }

    /**
     * A command matches only as the exact word or the word followed by a space, so "/r hi" is
     * blocked but "/reload" is not.
     */
    private static boolean isMutedBlockedCommand(String message) {
        if (message == null) return false;
        for (String prefix : Arrays.asList("/msg", "/tell", "/w", "/whisper", "/reply", "/r", "/minecraft:msg", "/minecraft:tell", "/minecraft:w", "/me")) {
            if (message.equals(prefix) || message.startsWith(prefix + " ")) return true;
        }
        return false;
    }
    /**
     * Same exact-or-space rule: "/login abc" matches "/login" but "/loginx" does not.
     */
    private static boolean isCommand(String message, String name) {
        return message.equals(name) || message.startsWith(name + " ");
    }
    /**
     * Any failure counts as not muted.
     */
    private static boolean isMuted(Object plugin, Object player) {
        try { return Boolean.TRUE.equals(invoke(plugin, "isMuted", uuidOf(player))); } catch (Throwable ignored) { return false; }
    }
    /**
     * A non-numeric or failed result gives 0, which handleCommandPre shows as "a while".
     */
    private static long remainingMute(Object plugin, Object player) {
        try {
            Object value = invoke(plugin, "remainingMute", uuidOf(player));
            return value instanceof Number ? ((Number) value).longValue() : 0L;
        } catch (Throwable ignored) { return 0L; }
    }
    /**
     * At most once per 2500 ms per player; the timestamp is stored before healing, so a failed
     * attempt still starts the wait. Health goes to getMaxHealth, food to 20 and saturation to 20,
     * each attempted separately.
     */
    private static void maybeAutoHeal(Object player, UUID id) throws Exception {
        if (id == null) return;
        long now = System.currentTimeMillis();
        if (now - LAST_AUTO_HEAL.getOrDefault(id, 0L) < 2500L) return;
        LAST_AUTO_HEAL.put(id, now);
        try { double max = doubleValue(invoke(player, "getMaxHealth")); invoke(player, "setHealth", max); } catch (Throwable ignored) {}
        try { invoke(player, "setFoodLevel", 20); } catch (Throwable ignored) {}
        try { invoke(player, "setSaturation", 20f); } catch (Throwable ignored) {}
    }
    /**
     * At most once per 4000 ms per player; removes every active effect by its type, and one failed
     * removal does not stop the others.
     */
    private static void maybeCleanse(Object player, UUID id) throws Exception {
        if (id == null) return;
        long now = System.currentTimeMillis();
        if (now - LAST_CLEANSE.getOrDefault(id, 0L) < 4000L) return;
        LAST_CLEANSE.put(id, now);
        Object effects = invoke(player, "getActivePotionEffects");
        if (effects instanceof Iterable) {
            for (Object effect : (Iterable<?>) effects) {
                try { invoke(player, "removePotionEffect", invoke(effect, "getType")); } catch (Throwable ignored) {}
            }
        }
    }

    // API/flag helpers. Reflection calls Bukkit APIs directly and WorldGuard only when available.
    public static Set<String> getRegionFlagIdsForApi() {
        // Ten core ids followed by the 18 extra keys in slot order, 28 ids in all, since no extra
        // key repeats a core id.
        LinkedHashSet<String> out = new LinkedHashSet<>(CORE_REGION_FLAGS);
        for (FlagDef def : FLAGS_BY_SLOT.values()) out.add(def.key);
        return Collections.unmodifiableSet(out);
    }

    public static Set<String> getRegionKeysForApi(Object plugin, Object location) {
        // Plugin regions come first, sorted by nativeRegionKeysAt, then WorldGuard ids; the copy
        // makes the returned set independent of later lookups.
        return Collections.unmodifiableSet(new LinkedHashSet<>(regionKeysAt(plugin, location)));
    }

    public static Map<String, Boolean> getRegionFlagStatesForApi(Object plugin, Object location) {
        // Core flags use the plugin's isActionAllowed with the flag's default; an extra flag is
        // true when any region at the location has it, and welcome is true when any region there
        // shows its welcome, so with no region the welcome entry is false.
        LinkedHashMap<String, Boolean> states = new LinkedHashMap<>();
        for (String core : CORE_REGION_FLAGS) states.put(core, coreFlagAt(plugin, location, core));
        Set<String> regions = regionKeysAt(plugin, location);
        for (FlagDef def : FLAGS_BY_SLOT.values()) {
            boolean enabled = def.key.equals("welcome_enabled")
                    ? regions.stream().anyMatch(region -> getWelcomeEnabled(plugin, region))
                    : flagAt(plugin, location, def.key);
            states.put(def.key, enabled);
        }
        return Collections.unmodifiableMap(states);
    }

    public static boolean regionExistsForApi(Object plugin, String regionId) {
        // True when the id matches a stored key, a sanitized key or exactly one region name.
        return resolveNativeRegionKey(plugin, regionId) != null;
    }

    /**
     * Resolves the region first and returns false when it is unknown. A core flag is read straight
     * from the record field, so "block-break" becomes "block_break", then "break", then the
     * breakAllowed field with default true. Extra flags go through canonicalFlagId, and an
     * unrecognised flag gives false.
     */
    public static boolean getRegionFlagForApi(Object plugin, String regionId, String flag) {
        try {
            String key = resolveNativeRegionKey(plugin, regionId);
            String core = canonicalCoreFlagId(flag);
            if (key == null) return false;
            if (core != null) {
                Object region = field(invoke(plugin, "getStoredRegion", key), "region");
                return booleanField(region, coreFieldName(core), defaultCoreFlag(core));
            }
            String canonical = canonicalFlagId(flag);
            if (canonical == null) return false;
            return canonical.equals("welcome_enabled") ? getWelcomeEnabled(plugin, key) : getExtraFlag(plugin, key, canonical);
        } catch (Exception ignored) { return false; }
    }

    /**
     * Core flags are written into the record and saved by the plugin; extra flags go to the
     * properties files. Returns false for an unknown region or flag and on any exception.
     */
    public static boolean setRegionFlagForApi(Object plugin, String regionId, String flag, boolean value) {
        try {
            String key = resolveNativeRegionKey(plugin, regionId);
            String core = canonicalCoreFlagId(flag);
            if (key == null) return false;
            if (core != null) return setCoreRegionFlag(plugin, key, core, value);
            String canonical = canonicalFlagId(flag);
            if (canonical == null) return false;
            if (canonical.equals("welcome_enabled")) setWelcomeEnabled(plugin, key, value);
            else setExtraFlag(plugin, key, canonical, value);
            return true;
        } catch (Exception ignored) { return false; }
    }

    /**
     * Returns status TARGET_NOT_FOUND, OK or FAILED. Missing bound fields read as 0, and each size
     * is at least one, so inverted bounds give 1. For min (0,60,0) and max (9,70,4) the region is
     * 10 x 11 x 5, volume 550. A FAILED map holds only status, key and exception class name.
     */
    public static Map<String, Object> getRegionBoundaryForApi(Object plugin, String regionId) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        String key = resolveNativeRegionKey(plugin, regionId);
        if (key == null) {
            out.put("status", "TARGET_NOT_FOUND");
            out.put("regionId", regionId == null ? "" : regionId);
            return Collections.unmodifiableMap(out);
        }
        try {
            Object region = field(invoke(plugin, "getStoredRegion", key), "region");
            int minX = intField(region, "minX", 0);
            int minY = intField(region, "minY", 0);
            int minZ = intField(region, "minZ", 0);
            int maxX = intField(region, "maxX", 0);
            int maxY = intField(region, "maxY", 0);
            int maxZ = intField(region, "maxZ", 0);
            int width = Math.max(1, maxX - minX + 1);
            int height = Math.max(1, maxY - minY + 1);
            int depth = Math.max(1, maxZ - minZ + 1);
            // The product is formed in long, so 60000 x 384 x 60000 does not wrap around as it
            // would in int.
            long volume = (long) width * (long) height * (long) depth;
            out.put("status", "OK");
            out.put("regionId", key);
            out.put("name", string(field(region, "name")));
            out.put("worldName", string(field(region, "worldName")));
            out.put("minX", minX); out.put("minY", minY); out.put("minZ", minZ);
            out.put("maxX", maxX); out.put("maxY", maxY); out.put("maxZ", maxZ);
            out.put("width", width); out.put("height", height); out.put("depth", depth);
            out.put("dimensions", width + " x " + height + " x " + depth);
            out.put("volume", volume);
            out.put("priority", intField(region, "priority", 0));
        } catch (Exception e) {
            // Cleared so values read before the failure do not appear next to a FAILED status.
            out.clear();
            out.put("status", "FAILED");
            out.put("regionId", key);
            out.put("message", e.getClass().getSimpleName());
        }
        return Collections.unmodifiableMap(out);
    }

    /**
     * Starts from the boundary map, returning early with healthy false when it is not OK.
     * Otherwise it adds issues for an unloaded world, non-positive volume or unreadable flags,
     * records each flag value and sets healthy only when no issue was found.
     */
    public static Map<String, Object> auditRegionForApi(Object plugin, String regionId) {
        LinkedHashMap<String, Object> audit = new LinkedHashMap<>();
        Map<String, Object> boundary = getRegionBoundaryForApi(plugin, regionId);
        audit.putAll(boundary);
        ArrayList<String> issues = new ArrayList<>();
        if (!"OK".equals(boundary.get("status"))) {
            issues.add("Region record was not found or could not be decoded.");
            audit.put("healthy", false);
            audit.put("issues", Collections.unmodifiableList(issues));
            return Collections.unmodifiableMap(audit);
        }
        String key = string(boundary.get("regionId"));
        String worldName = string(boundary.get("worldName"));
        try {
            Class<?> bukkit = Class.forName("org.bukkit.Bukkit");
            // Passing the Bukkit class to invoke makes this a static call; a null world means that
            // world is not loaded.
            if (invoke(bukkit, "getWorld", worldName) == null) issues.add("Region world is not currently loaded: " + worldName);
        } catch (Exception ignored) { issues.add("Could not verify the region world."); }
        if (longValue(boundary.get("volume"), 0L) <= 0L) issues.add("Region has invalid or zero-volume bounds.");
        LinkedHashMap<String, Boolean> flags = new LinkedHashMap<>();
        try {
            Object region = field(invoke(plugin, "getStoredRegion", key), "region");
            for (String core : CORE_REGION_FLAGS) flags.put(core, booleanField(region, coreFieldName(core), defaultCoreFlag(core)));
            for (FlagDef def : FLAGS_BY_SLOT.values()) {
                boolean value = def.key.equals("welcome_enabled") ? getWelcomeEnabled(plugin, key) : getExtraFlag(plugin, key, def.key);
                flags.put(def.key, value);
            }
        } catch (Exception ignored) { issues.add("Could not read one or more stored flag values."); }
        // flagCount is the full id count even when the flag read failed, while enabledFlagCount
        // counts only the values read.
        audit.put("flagCount", getRegionFlagIdsForApi().size());
        audit.put("enabledFlagCount", flags.values().stream().filter(Boolean.TRUE::equals).count());
        audit.put("flags", Collections.unmodifiableMap(flags));
        audit.put("healthy", issues.isEmpty());
        audit.put("issues", Collections.unmodifiableList(issues));
        return Collections.unmodifiableMap(audit);
    }

    public static boolean previewRegionBoundaryForApi(Object plugin, Object player, String regionId) {
        // Public callers always get the manual mode, with the short cooldown and chat feedback.
        return previewRegionBoundaryForApi(plugin, player, regionId, false);
    }

    public static Set<String> getWorldFlagIdsForApi() {
        // Set.of gives an unordered set, so callers cannot rely on iteration order.
        return Set.of("no_tnt", "no_creeper_grief", "auto_teleport_on_join");
    }

    public static Map<String, Boolean> getWorldFlagStatesForApi(Object plugin, Object world) {
        LinkedHashMap<String, Boolean> states = new LinkedHashMap<>();
        for (String flag : getWorldFlagIdsForApi()) states.put(flag, worldFlagEnabledForApi(plugin, world, flag));
        return Collections.unmodifiableMap(states);
    }

    /**
     * A config value, when present, wins; otherwise world-extra-flags.properties is read under
     * world.flag. For world "lobby" and input "notnt" the path is
     * world-manager.worlds.lobby.flags.no_tnt. An unknown flag, blank world name or any failure
     * gives false.
     */
    public static boolean worldFlagEnabledForApi(Object plugin, Object world, String flag) {
        try {
            String name = string(invoke(world, "getName"));
            String canonical = canonicalWorldFlagId(flag);
            if (name.isBlank() || canonical == null) return false;
            Object cfg = invoke(plugin, "getConfig");
            String path = "world-manager.worlds." + name + ".flags." + canonical;
            if (Boolean.TRUE.equals(invoke(cfg, "contains", path))) return Boolean.TRUE.equals(invoke(cfg, "getBoolean", path, false));
            Properties props = new Properties();
            File file = new File((File) invoke(plugin, "getDataFolder"), "world-extra-flags.properties");
            if (file.isFile()) try (FileInputStream in = new FileInputStream(file)) { props.load(in); }
            return truthy(props.getProperty(name + "." + canonical));
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Writes both the config path and the properties file, so later reads find the config value
     * first; the properties file is fully rewritten each time.
     */
    public static boolean setWorldFlagForApi(Object plugin, String worldName, String flag, boolean value) {
        try {
            String canonical = canonicalWorldFlagId(flag);
            if (canonical == null || worldName == null || worldName.isBlank()) return false;
            setConfig(plugin, "world-manager.worlds." + worldName + ".flags." + canonical, value);
            Properties props = new Properties();
            File file = new File((File) invoke(plugin, "getDataFolder"), "world-extra-flags.properties");
            if (file.isFile()) try (FileInputStream in = new FileInputStream(file)) { props.load(in); }
            props.setProperty(worldName + "." + canonical, Boolean.toString(value));
            if (file.getParentFile() != null) file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) { props.store(out, "OmniPanel world flags"); }
            return true;
        } catch (Throwable ignored) { return false; }
    }

    public static boolean regionFlagEnabledAt(Object plugin, Object location, String flag) {
        // Public wrapper around flagAt that also turns any thrown error into false.
        try { return flagAt(plugin, location, flag); } catch (Throwable ignored) { return false; }
    }

    /**
     * True when any region at the location has the flag, so region order does not matter here;
     * each region triggers a fresh read of both files.
     */
    private static boolean flagAt(Object plugin, Object loc, String flag) {
        try {
            for (String key : regionKeysAt(plugin, loc)) if (getExtraFlag(plugin, key, flag)) return true;
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * A non-Boolean answer counts as allowed; only a failed call falls back to compatDefault.
     */
    private static boolean pvpAllowedAt(Object plugin, Object loc, boolean compatDefault) {
        try {
            Object result = invoke(plugin, "isActionAllowed", loc, "pvp", compatDefault);
            return !(result instanceof Boolean) || (Boolean) result;
        } catch (Throwable ignored) { return compatDefault; }
    }

    /**
     * Reports whether flight or elytra use is restricted where the player stands; bypass holders
     * always get false.
     */
    public static boolean movementRestrictedAt(Object plugin, Object player) {
        try {
            if (hasOwnerBypass(player)) return false;
            Object loc = invoke(player, "getLocation");
            return flagAt(plugin, loc, "no_flight") || flagAt(plugin, loc, "no_elytra_flying");
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Both names share one alias list in flagAliases, so either check reads the same keys.
     */
    public static boolean rocketsRestrictedAt(Object plugin, Object player) {
        try {
            if (hasOwnerBypass(player)) return false;
            Object loc = invoke(player, "getLocation");
            return flagAt(plugin, loc, "no_firework_boost") || flagAt(plugin, loc, "fire_rockets");
        } catch (Throwable ignored) { return false; }
    }

    public static void notifyRegionRestriction(Object player, String message) {
        // A null message is replaced with a default text; output goes through the shared 1500 ms
        // throttle.
        try { throttledActionBar(player, uuidOf(player), message == null ? "&cThat action is disabled in this region." : message); } catch (Throwable ignored) {}
    }

    /**
     * Stops gliding and motion without touching allow-flight; the message is throttled like other
     * action-bar notices.
     */
    public static void enforceNoElytra(Object player, String message) {
        try {
            forceNoGlide(player);
            zeroVelocity(player);
            throttledActionBar(player, uuidOf(player), message == null ? "&cElytra/flying is disabled here." : message);
        } catch (Throwable ignored) {}
    }

    /**
     * A null player or any failure gives false, so a missing attacker or failed permission check
     * never grants bypass.
     */
    public static boolean hasOwnerBypass(Object player) {
        if (player == null) return false;
        try { return hasPerm(player, "omnipanel.owner.bypass"); } catch (Throwable ignored) { return false; }
    }

    private static boolean hasPerm(Object player, String perm) {
        try { return Boolean.TRUE.equals(invoke(player, "hasPermission", perm)); } catch (Throwable ignored) { return false; }
    }

    /**
     * Uses only horizontal speed; x 0.3 and z 0.3 give about 0.424, which exceeds 0.35.
     */
    private static boolean fastHorizontal(Object player) {
        try {
            Object vel = invoke(player, "getVelocity");
            double x = doubleValue(invoke(vel, "getX"));
            double z = doubleValue(invoke(vel, "getZ"));
            return Math.sqrt(x * x + z * z) > 0.35;
        } catch (Throwable ignored) { return false; }
    }

    /**
     * The world rule, default false, becomes the default for the location-level doublejump rule;
     * only a Boolean true result allows the jump, and bypass holders never get it.
     */
    private static boolean isDoubleJumpAllowed(Object plugin, Object player) {
        try {
            if (hasOwnerBypass(player)) return false;
            Object loc = invoke(player, "getLocation");
            Object world = invoke(player, "getWorld");
            Object worldDefault = invoke(plugin, "isWorldRuleAllowed", world, "doublejump", false);
            boolean compatDefault = worldDefault instanceof Boolean && (Boolean) worldDefault;
            Object result = invoke(plugin, "isActionAllowed", loc, "doublejump", compatDefault);
            return result instanceof Boolean && (Boolean) result;
        } catch (Throwable ignored) { return false; }
    }

    /**
     * The cooldown is at least 350 ms, default 1200. Inside it, allow-flight is only removed.
     * Otherwise the look direction is scaled by the horizontal value clamped to 0.15 to 0.65 and
     * its Y replaced by the vertical value clamped to 0.25 to 0.62; with defaults, a level look
     * gives horizontal 0.42 and Y 0.48. This relies on multiply and setY changing the vector in
     * place, as Bukkit's Vector does.
     */
    private static void launchSoftDoubleJump(Object plugin, Object player) {
        try {
            UUID id = uuidOf(player);
            long now = System.currentTimeMillis();
            long cooldown = Math.max(350L, configLong(plugin, "world-manager.double-jump.cooldown-millis", 1200L));
            if (id != null && now - LAST_DOUBLE_JUMP.getOrDefault(id, 0L) < cooldown) {
                invoke(player, "setAllowFlight", false);
                return;
            }
            if (id != null) LAST_DOUBLE_JUMP.put(id, now);
            Object loc = invoke(player, "getLocation");
            Object dir = invoke(loc, "getDirection");
            double horizontal = Math.max(0.15D, Math.min(0.65D, configDouble(plugin, "world-manager.double-jump.horizontal", 0.42D)));
            double vertical = Math.max(0.25D, Math.min(0.62D, configDouble(plugin, "world-manager.double-jump.vertical", 0.48D)));
            try { invoke(dir, "multiply", horizontal); } catch (Throwable ignored) {}
            try { invoke(dir, "setY", vertical); } catch (Throwable ignored) {}
            invoke(player, "setVelocity", dir);
            // Releasing allow-flight prevents the player from immediately chaining flight.
            invoke(player, "setAllowFlight", false);
            // Shares the action-bar throttle, so this notice can be suppressed by another
            // restriction message sent just before.
            throttledActionBar(player, id, "&bDouble jump used. &7Cooldown active.");
        } catch (Throwable ignored) {}
    }

    /**
     * A non-numeric result is parsed from its string form; any failure gives the default.
     */
    private static long configLong(Object plugin, String path, long def) {
        try { Object cfg = invoke(plugin, "getConfig"); Object value = invoke(cfg, "getLong", path, def); return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value)); } catch (Throwable ignored) { return def; }
    }
    private static double configDouble(Object plugin, String path, double def) {
        try { Object cfg = invoke(plugin, "getConfig"); Object value = invoke(cfg, "getDouble", path, def); return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(String.valueOf(value)); } catch (Throwable ignored) { return def; }
    }

    /**
     * Each setter has its own try so a failing allow-flight call still lets flying be switched
     * off.
     */
    private static void forceNoFlight(Object player) throws Exception {
        try { invoke(player, "setAllowFlight", false); } catch (Throwable ignored) {}
        try { invoke(player, "setFlying", false); } catch (Throwable ignored) {}
    }

    /**
     * The first saved value wins, so later moves, after allow-flight has already been removed,
     * cannot overwrite it with false.
     */
    private static void rememberAndDisableFlight(Object player, UUID id) throws Exception {
        if (id != null && !PRE_REGION_ALLOW_FLIGHT.containsKey(id)) PRE_REGION_ALLOW_FLIGHT.put(id, allowFlight(player));
        forceNoFlight(player);
    }

    /**
     * The entry is removed either way; a saved false or no entry leaves allow-flight untouched, so
     * players who never had flight are not given it.
     */
    private static void restoreFlightState(Object player, UUID id) {
        if (id == null) return;
        Boolean previous = PRE_REGION_ALLOW_FLIGHT.remove(id);
        if (!Boolean.TRUE.equals(previous)) return;
        try { invoke(player, "setAllowFlight", true); } catch (Throwable ignored) {}
    }

    private static boolean allowFlight(Object player) {
        try { return Boolean.TRUE.equals(invoke(player, "getAllowFlight")); } catch (Throwable ignored) { return false; }
    }

    /**
     * A deadline equal to the current time still counts as protected; a passed deadline is removed
     * and reported as unprotected.
     */
    private static boolean isJoinProtected(UUID id) {
        if (id == null) return false;
        Long until = JOIN_PROTECTION_UNTIL.get(id);
        if (until == null) return false;
        if (until < System.currentTimeMillis()) {
            JOIN_PROTECTION_UNTIL.remove(id);
            return false;
        }
        return true;
    }

    /**
     * Clears fall distance, fire and freeze, gives 100 no-damage ticks, five seconds at 20 ticks
     * per second, fills air to 300 and stops motion, each step tried on its own.
     */
    private static void stabilizePlayer(Object player) {
        try { invoke(player, "setFallDistance", 0.0f); } catch (Exception ignored) {}
        try { invoke(player, "setFireTicks", 0); } catch (Exception ignored) {}
        try { invoke(player, "setFreezeTicks", 0); } catch (Exception ignored) {}
        try { invoke(player, "setNoDamageTicks", 100); } catch (Exception ignored) {}
        try { invoke(player, "setRemainingAir", 300); } catch (Exception ignored) {}
        zeroVelocity(player);
    }

    /**
     * Uses the player's world spawn raised one block on a clone, so the world's own spawn object
     * is not changed; when clone or add fails the unraised spawn is returned, and an unreadable
     * world gives null.
     */
    private static Object safeRecoveryLocation(Object player) {
        try {
            Object world = invoke(player, "getWorld");
            Object spawn = invoke(world, "getSpawnLocation");
            try {
                Object cloned = invoke(spawn, "clone");
                invoke(cloned, "add", 0.0D, 1.0D, 0.0D);
                return cloned;
            } catch (Exception ignored) {}
            return spawn;
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * The recovery point is stored before teleporting, so a death after a failed teleport respawns
     * there; a successful teleport clears it. Health below one is raised, to at most 20, only after
     * a successful teleport.
     */
    private static void rescueFromVoid(Object plugin, Object player) {
        // A teleport result that is not a Boolean counts as success. Max health is taken as at
        // least one, so with a maximum of 40 and health 0.5 the player is set to 20.
        try {
            Object recovery = safeRecoveryLocation(player);
            if (recovery == null) return;
            UUID id = uuidOf(player);
            if (id != null) EMERGENCY_RESPAWN.put(id, recovery);
            stabilizePlayer(player);
            Object teleported = invoke(player, "teleport", recovery);
            if (teleported instanceof Boolean && !((Boolean) teleported)) return;
            if (id != null) EMERGENCY_RESPAWN.remove(id, recovery);
            try {
                double max = Math.max(1.0D, doubleValue(invoke(player, "getMaxHealth")));
                double health = doubleValue(invoke(player, "getHealth"));
                if (health < 1.0D) invoke(player, "setHealth", Math.min(20.0D, max));
            } catch (Exception ignored) {}
            invoke(player, "sendMessage", color("&aEmergency Safe Void rescue moved you to world spawn without dropping your inventory."));
        } catch (Exception ignored) {}
    }

    /**
     * An object with no getShooter, or one whose shooter is null, is returned as is, so melee
     * attackers pass through unchanged.
     */
    private static Object unwrapProjectileShooter(Object damager) {
        if (damager == null) return null;
        try {
            Object shooter = invoke(damager, "getShooter");
            return shooter == null ? damager : shooter;
        } catch (Throwable ignored) { return damager; }
    }

    /**
     * A non-Boolean result or failure gives the flag's default from defaultCoreFlag.
     */
    private static boolean coreFlagAt(Object plugin, Object loc, String flag) {
        try {
            Object value = invoke(plugin, "isActionAllowed", loc, flag, defaultCoreFlag(flag));
            return value instanceof Boolean ? (Boolean) value : defaultCoreFlag(flag);
        } catch (Exception ignored) { return defaultCoreFlag(flag); }
    }

    /**
     * doublejump defaults to off and every other core flag to on.
     */
    private static boolean defaultCoreFlag(String flag) {
        return !"doublejump".equals(flag);
    }

    /**
     * Dashes become underscores and case is dropped, so "Double-Jump" becomes "double_jump" and
     * then "doublejump"; null or unknown ids give null.
     */
    private static String canonicalCoreFlagId(String flag) {
        String id = flag == null ? "" : flag.trim().replace('-', '_').toLowerCase(Locale.ROOT);
        switch (id) {
            case "break": case "block_break": case "break_blocks": return "break";
            case "place": case "block_place": case "place_blocks": return "place";
            case "interact": case "interaction": case "use": return "interact";
            case "pvp": case "player_damage": return "pvp";
            case "doublejump": case "double_jump": return "doublejump";
            case "hostilemobs": case "hostile_mobs": return "hostilemobs";
            case "passivemobs": case "passive_mobs": return "passivemobs";
            case "itemdrop": case "item_drop": return "itemdrop";
            case "itempickup": case "item_pickup": return "itempickup";
            case "hunger": case "food": return "hunger";
            default: return null;
        }
    }

    /**
     * An unknown id gives an empty name, which setCoreRegionFlag treats as a refusal.
     */
    private static String coreFieldName(String flag) {
        switch (flag) {
            case "break": return "breakAllowed";
            case "place": return "placeAllowed";
            case "interact": return "interactAllowed";
            case "pvp": return "pvpAllowed";
            case "doublejump": return "doubleJumpAllowed";
            case "hostilemobs": return "hostileMobsAllowed";
            case "passivemobs": return "passiveMobsAllowed";
            case "itemdrop": return "itemDropAllowed";
            case "itempickup": return "itemPickupAllowed";
            case "hunger": return "hungerAllowed";
            default: return "";
        }
    }

    /**
     * Writes the primitive field directly and has the plugin persist the record; returns false
     * when the record, field name or field access is missing. setBoolean throws for a non-boolean
     * field, and the API caller turns that into false.
     */
    private static boolean setCoreRegionFlag(Object plugin, String key, String flag, boolean value) throws Exception {
        Object stored = invoke(plugin, "getStoredRegion", key);
        Object region = field(stored, "region");
        String fieldName = coreFieldName(flag);
        if (region == null || fieldName.isBlank()) return false;
        Field field = findField(region.getClass(), fieldName);
        if (field == null || !field.trySetAccessible()) return false;
        field.setBoolean(region, value);
        invoke(plugin, "saveRegionRecord", key, region);
        return true;
    }

    /**
     * Tries an exact key, then the first key equal after sanitizing, then a region whose sanitized
     * name matches. A name match must be unique: a second key with that name gives null. For input
     * "Spawn Area" the sanitized form "spawn_area" matches a key "spawn_area" or a region named
     * "Spawn.Area". A sanitized key match later in the scan still wins over an earlier name match.
     */
    private static String resolveNativeRegionKey(Object plugin, String regionId) {
        if (plugin == null || regionId == null || regionId.isBlank()) return null;
        try {
            Object regionsObject = field(plugin, "regionsProps");
            if (!(regionsObject instanceof Properties)) return null;
            Properties regions = (Properties) regionsObject;
            String input = regionId.trim();
            if (regions.containsKey(input)) return input;
            String sanitizedInput = sanitizeRegionKey(input);
            String nameMatch = null;
            for (String key : regions.stringPropertyNames()) {
                if (sanitizeRegionKey(key).equals(sanitizedInput)) return key;
                try {
                    Object stored = invoke(plugin, "getStoredRegion", key);
                    Object region = field(stored, "region");
                    String name = string(field(region, "name"));
                    if (sanitizeRegionKey(name).equals(sanitizedInput)) {
                        if (nameMatch != null && !nameMatch.equals(key)) return null;
                        nameMatch = key;
                    }
                } catch (Exception ignored) {}
            }
            return nameMatch;
        } catch (Exception ignored) { return null; }
    }

    /**
     * Keeps each plugin region whose record contains the location, sorted by higher priority
     * first, then smaller volume, then name ignoring case. A missing volume sorts as
     * Long.MAX_VALUE. For A (priority 10, volume 1000), B (10, 50) and C (20) the order is C, B,
     * A. A record that fails to read is skipped alone.
     */
    private static Set<String> nativeRegionKeysAt(Object plugin, Object loc) {
        ArrayList<NativeRegionMatch> matches = new ArrayList<>();
        try {
            Object regionsObject = field(plugin, "regionsProps");
            if (!(regionsObject instanceof Properties)) return Collections.emptySet();
            Properties regions = (Properties) regionsObject;
            for (String key : regions.stringPropertyNames()) {
                try {
                    Object stored = invoke(plugin, "getStoredRegion", key);
                    Object region = field(stored, "region");
                    if (region == null) continue;
                    if (!Boolean.TRUE.equals(invoke(region, "contains", loc))) continue;
                    int priority = intField(region, "priority", 0);
                    long volume = longValue(invoke(region, "volume"), Long.MAX_VALUE);
                    String name = string(field(region, "name"));
                    matches.add(new NativeRegionMatch(key, priority, volume, name));
                } catch (Exception ignored) {}
            }
        } catch (Exception ignored) { return Collections.emptySet(); }
        matches.sort((a, b) -> {
            int priority = Integer.compare(b.priority, a.priority);
            if (priority != 0) return priority;
            int volume = Long.compare(a.volume, b.volume);
            if (volume != 0) return volume;
            return a.name.compareToIgnoreCase(b.name);
        });
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (NativeRegionMatch match : matches) out.add(match.key);
        return out;
    }

    /**
     * Sends the audit summary as chat lines, one line per issue, then starts a manual preview
     * whether or not the region is healthy.
     */
    private static void sendRegionAudit(Object plugin, Object player, String regionId) {
        Map<String, Object> audit = auditRegionForApi(plugin, regionId);
        boolean healthy = Boolean.TRUE.equals(audit.get("healthy"));
        send(player, (healthy ? "&a" : "&e") + "Region audit: &f" + string(audit.get("name")));
        send(player, "&7ID: &f" + string(audit.get("regionId")) + " &8| &7World: &f" + string(audit.get("worldName")));
        send(player, "&7Dimensions: &f" + string(audit.get("dimensions")) + " &8| &7Volume: &f" + formatNumber(longValue(audit.get("volume"), 0L)));
        send(player, "&7Flags: &f" + audit.getOrDefault("enabledFlagCount", 0L) + "/" + audit.getOrDefault("flagCount", 0) + " enabled &8| &7Status: " + (healthy ? "&aHEALTHY" : "&eCHECK NEEDED"));
        if (audit.get("issues") instanceof Iterable<?>) for (Object issue : (Iterable<?>) audit.get("issues")) send(player, "&c- " + string(issue));
        previewRegionBoundaryForApi(plugin, player, regionId, false);
    }

    /**
     * Returns true without drawing while the player is in cooldown. Returns false when the
     * visualizer is disabled, the region is missing, the player is in another world or too far
     * from the centre, or no points are produced; manual mode explains each case in chat. The
     * cooldown timestamp is written only after drawing and scheduling, so a failed attempt does
     * not start it.
     */
    private static boolean previewRegionBoundaryForApi(Object plugin, Object player, String regionId, boolean automatic) {
        try {
            if (!configBool(plugin, "world-manager.regions.visualizer.enabled", true)) return false;
            UUID id = uuidOf(player);
            long now = System.currentTimeMillis();
            long cooldown = automatic ? 1_200L : 250L;
            if (id != null && now - LAST_REGION_PREVIEW.getOrDefault(id, 0L) < cooldown) return true;
            Map<String, Object> boundary = getRegionBoundaryForApi(plugin, regionId);
            if (!"OK".equals(boundary.get("status"))) {
                if (!automatic) send(player, "&cThat region could not be found or decoded.");
                return false;
            }
            Object locationObject = invoke(player, "getLocation");
            String playerWorld = string(invoke(invoke(locationObject, "getWorld"), "getName"));
            String regionWorld = string(boundary.get("worldName"));
            if (!playerWorld.equalsIgnoreCase(regionWorld)) {
                if (!automatic) send(player, "&cTeleport to world &f" + regionWorld + " &cto preview this region.");
                return false;
            }

            // Block maxima are inclusive, so the far face sits at max + 1; bounds 0 to 9 give a
            // centre of 5.0.
            double centerX = (intValue(boundary.get("minX")) + intValue(boundary.get("maxX")) + 1.0D) / 2.0D;
            double centerY = (intValue(boundary.get("minY")) + intValue(boundary.get("maxY")) + 1.0D) / 2.0D;
            double centerZ = (intValue(boundary.get("minZ")) + intValue(boundary.get("maxZ")) + 1.0D) / 2.0D;
            double px = doubleValue(invoke(locationObject, "getX"));
            double py = doubleValue(invoke(locationObject, "getY"));
            double pz = doubleValue(invoke(locationObject, "getZ"));
            // Compares squared distances; the limit is at least 32 blocks, default 256.
            double maxDistance = Math.max(32.0D, configDouble(plugin, "world-manager.regions.visualizer.max-view-distance", 256.0D));
            if ((px - centerX) * (px - centerX) + (py - centerY) * (py - centerY) + (pz - centerZ) * (pz - centerZ)
                    > maxDistance * maxDistance) {
                if (!automatic) send(player, "&cMove within &f" + (int) maxDistance + " blocks &cof the region to preview it.");
                return false;
            }

            // At least 48 points per pulse, default 420, and a spacing of at least 0.5 blocks,
            // default 1.
            int maxPoints = Math.max(48, configInt(plugin, "world-manager.regions.visualizer.max-particles-per-pulse", 420));
            double minimumStep = Math.max(0.50D, configDouble(plugin, "world-manager.regions.visualizer.minimum-step", 1.0D));
            List<double[]> points = buildBoundaryPoints(boundary, maxPoints, minimumStep);
            if (points.isEmpty()) return false;

            String particleName = configString(plugin, "world-manager.regions.visualizer.particle", "END_ROD");
            renderBoundaryPulse(player, particleName, points);
            // Pulse count is clamped to 1 to 5 and the interval to at least 2 ticks; the first
            // pulse is drawn now, so 3 pulses at 8 ticks run at 0, 8 and 16 ticks.
            int pulses = Math.max(1, Math.min(5, configInt(plugin, "world-manager.regions.visualizer.pulses", 3)));
            int interval = Math.max(2, configInt(plugin, "world-manager.regions.visualizer.pulse-interval-ticks", 8));
            for (int i = 1; i < pulses; i++) {
                scheduleBoundaryPulse(plugin, player, particleName, points, (long) i * interval);
            }
            if (id != null) LAST_REGION_PREVIEW.put(id, now);
            String name = string(boundary.get("name"));
            String dimensions = string(boundary.get("dimensions"));
            long volume = longValue(boundary.get("volume"), 0L);
            throttledActionBar(player, id, "&bRegion " + name + " &8| &f" + dimensions + " &8| &f" + formatNumber(volume) + " blocks");
            if (!automatic) send(player, "&aOutlined region &f" + name + "&a: &f" + dimensions + " &8(" + formatNumber(volume) + " blocks&8)&a.");
            return true;
        } catch (Exception ignored) {
            if (!automatic) send(player, "&cCould not preview this region boundary. Check console for the region audit result.");
            return false;
        }
    }

    /**
     * Turns block bounds into outer faces by adding one to each maximum. edgeLength is the total
     * length of the twelve cuboid edges, 4 x (w + h + d). For 10 x 11 x 5 that is 104, and 104 /
     * 420 is below 1, so the spacing stays 1.0; for 200 x 100 x 200 it is 2000 / 420, about 4.76.
     * Shared corners are kept once through the rounded-coordinate map.
     */
    private static List<double[]> buildBoundaryPoints(Map<String, Object> b, int maxPoints, double minimumStep) {
        double minX = intValue(b.get("minX"));
        double minY = intValue(b.get("minY"));
        double minZ = intValue(b.get("minZ"));
        double maxX = intValue(b.get("maxX")) + 1.0D;
        double maxY = intValue(b.get("maxY")) + 1.0D;
        double maxZ = intValue(b.get("maxZ")) + 1.0D;
        double edgeLength = 4.0D * ((maxX - minX) + (maxY - minY) + (maxZ - minZ));
        double step = Math.max(minimumStep, edgeLength / Math.max(1, maxPoints));
        LinkedHashMap<String, double[]> dedupe = new LinkedHashMap<>();

        // The twelve edges of the cuboid: four along X, four along Z and four vertical.
        addEdge(dedupe, minX, minY, minZ, maxX, minY, minZ, step, maxPoints);
        addEdge(dedupe, minX, minY, maxZ, maxX, minY, maxZ, step, maxPoints);
        addEdge(dedupe, minX, maxY, minZ, maxX, maxY, minZ, step, maxPoints);
        addEdge(dedupe, minX, maxY, maxZ, maxX, maxY, maxZ, step, maxPoints);
        addEdge(dedupe, minX, minY, minZ, minX, minY, maxZ, step, maxPoints);
        addEdge(dedupe, maxX, minY, minZ, maxX, minY, maxZ, step, maxPoints);
        addEdge(dedupe, minX, maxY, minZ, minX, maxY, maxZ, step, maxPoints);
        addEdge(dedupe, maxX, maxY, minZ, maxX, maxY, maxZ, step, maxPoints);
        addEdge(dedupe, minX, minY, minZ, minX, maxY, minZ, step, maxPoints);
        addEdge(dedupe, maxX, minY, minZ, maxX, maxY, minZ, step, maxPoints);
        addEdge(dedupe, minX, minY, maxZ, minX, maxY, maxZ, step, maxPoints);
        addEdge(dedupe, maxX, minY, maxZ, maxX, maxY, maxZ, step, maxPoints);
        return Collections.unmodifiableList(new ArrayList<>(dedupe.values()));
    }

    /**
     * The point count of an edge is ceil(length / step), at least one, and both ends are included,
     * so a 10-block edge at spacing 1 gives 11 points. Once the cap is reached the remaining
     * points and later edges are skipped, so a capped outline can miss whole edges.
     */
    private static void addEdge(Map<String, double[]> out, double x1, double y1, double z1, double x2, double y2, double z2,
                                double step, int maxPoints) {
        if (out.size() >= maxPoints) return;
        double dx = x2 - x1, dy = y2 - y1, dz = z2 - z1;
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        int subdivisions = Math.max(1, (int) Math.ceil(length / Math.max(0.01D, step)));
        for (int i = 0; i <= subdivisions && out.size() < maxPoints; i++) {
            double t = (double) i / (double) subdivisions;
            double x = x1 + dx * t;
            double y = y1 + dy * t;
            double z = z1 + dz * t;
            // Coordinates rounded to thousandths form the key, so corners produced by different
            // edges collapse into one point.
            String key = Math.round(x * 1_000.0D) + ":" + Math.round(y * 1_000.0D) + ":" + Math.round(z * 1_000.0D);
            out.putIfAbsent(key, new double[] {x, y, z});
        }
    }

    /**
     * Bukkit's Player.spawnParticle shows the particles only to that player; one particle per
     * point with zero offset and speed. An unknown particle name draws nothing.
     */
    private static void renderBoundaryPulse(Object player, String particleName, List<double[]> points) {
        try {
            Object particle = resolveParticle(particleName);
            if (particle == null) return;
            for (double[] point : points) {
                invoke(player, "spawnParticle", particle, point[0], point[1], point[2], 1, 0.0D, 0.0D, 0.0D, 0.0D);
            }
        } catch (Exception ignored) {}
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object resolveParticle(String particleName) {
        // Blank names fall back to END_ROD; others are uppercased with dashes turned into
        // underscores, so "end-rod" becomes END_ROD.
        String value = particleName == null || particleName.isBlank() ? "END_ROD" : particleName.trim().toUpperCase(Locale.ROOT).replace('-', '_');
        try {
            Class<?> particleClass = Class.forName("org.bukkit.Particle");
            try {
                // A public static field lookup works whether Particle is an enum or a class of
                // constants; Enum.valueOf is tried only when that fails.
                Object direct = particleClass.getField(value).get(null);
                if (direct != null) return direct;
            } catch (ReflectiveOperationException ignored) {}
            if (particleClass.isEnum()) return Enum.valueOf((Class) particleClass.asSubclass(Enum.class), value);
        } catch (ReflectiveOperationException | IllegalArgumentException ignored) {}
        return null;
    }

    /**
     * Schedules one later redraw through the Bukkit scheduler with the delay in ticks; the task
     * checks that the player is still online before drawing, and reuses the same point list.
     */
    private static void scheduleBoundaryPulse(Object plugin, Object player, String particleName, List<double[]> points, long delay) {
        try {
            Class<?> bukkit = Class.forName("org.bukkit.Bukkit");
            Object scheduler = invoke(bukkit, "getScheduler");
            Runnable task = () -> {
                try {
                    if (Boolean.TRUE.equals(invoke(player, "isOnline"))) renderBoundaryPulse(player, particleName, points);
                } catch (Exception ignored) {}
            };
            invoke(scheduler, "runTaskLater", plugin, task, delay);
        } catch (Exception ignored) {}
    }

    /**
     * Same parsing and default rules as configLong, for int values.
     */
    private static int configInt(Object plugin, String path, int def) {
        try { Object cfg = invoke(plugin, "getConfig"); Object value = invoke(cfg, "getInt", path, def); return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value)); } catch (Exception ignored) { return def; }
    }
    /**
     * A missing field throws inside field and gives the default; non-numbers are parsed from their
     * string form.
     */
    private static int intField(Object target, String name, int def) {
        try { Object value = field(target, name); return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value)); } catch (Exception ignored) { return def; }
    }
    /**
     * Non-Boolean values go through Boolean.parseBoolean, so "yes" reads as false here even though
     * truthy accepts it.
     */
    private static boolean booleanField(Object target, String name, boolean def) {
        try { Object value = field(target, name); return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value)); } catch (Exception ignored) { return def; }
    }
    /**
     * Null becomes the string "null", which fails to parse and yields the default.
     */
    private static long longValue(Object value, long def) {
        try { return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value)); } catch (Exception ignored) { return def; }
    }
    /**
     * Negative values print as 0; Locale.ROOT groups with commas, so 1234567 becomes "1,234,567".
     */
    private static String formatNumber(long value) { return String.format(Locale.ROOT, "%,d", Math.max(0L, value)); }
    private static void send(Object player, String message) { try { invoke(player, "sendMessage", color(message)); } catch (Exception ignored) {} }

    /**
     * Maps accepted spellings, after dash and case normalisation, onto the three world flag ids;
     * anything else gives null.
     */
    private static String canonicalWorldFlagId(String flag) {
        String id = flag == null ? "" : flag.trim().replace('-', '_').toLowerCase(Locale.ROOT);
        switch (id) {
            case "no_tnt": case "notnt": case "disable_tnt": return "no_tnt";
            case "no_creeper_grief": case "nocreepergrief": case "creeper_griefing": return "no_creeper_grief";
            case "auto_teleport_on_join": case "auto_lobby_join": case "first_join_lobby": return "auto_teleport_on_join";
            default: return null;
        }
    }

    /**
     * Normalises the input, then scans definitions in slot order, matching the key or any alias
     * compared the same way; "noFlight" and "no-flight" both give "no_flight". Unknown input gives
     * null.
     */
    private static String canonicalFlagId(String flag) {
        String input = flag == null ? "" : flag.trim().replace('-', '_').toLowerCase(Locale.ROOT);
        for (FlagDef def : FLAGS_BY_SLOT.values()) {
            if (def.key.equals(input)) return def.key;
            for (String alias : flagAliases(def.key)) if (alias.replace('-', '_').toLowerCase(Locale.ROOT).equals(input)) return def.key;
        }
        return null;
    }

    /**
     * Reads the selected region from the session object the plugin returns for this event; a null
     * field gives null.
     */
    private static String selectedRegionKey(Object plugin, Object event) throws Exception {
        Object session = invoke(plugin, "session", event);
        Object key = field(session, "selectedRegionKey");
        return key == null ? null : String.valueOf(key);
    }

    /**
     * Returns the first non-blank key, so a plugin region wins over WorldGuard regions when both
     * cover the location.
     */
    private static String regionKeyAt(Object plugin, Object loc) {
        try {
            for (String key : regionKeysAt(plugin, loc)) if (key != null && !key.isBlank()) return key;
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Each source is gathered in its own try, so a missing WorldGuard still leaves plugin regions
     * in the result; a null location gives an empty set.
     */
    private static Set<String> regionKeysAt(Object plugin, Object loc) {
        LinkedHashSet<String> keys = new LinkedHashSet<>();
        if (loc == null) return keys;
        try {
            keys.addAll(nativeRegionKeysAt(plugin, loc));
        } catch (Throwable ignored) {}
        try {
            keys.addAll(worldGuardRegionKeysAt(loc));
        } catch (Throwable ignored) {}
        return keys;
    }

    /**
     * Queries WorldGuard reflectively and returns every applicable region id, sanitized, in the
     * order WorldGuard reports them. When the WorldGuard classes are absent the lookup throws and
     * an empty set comes back. Sanitized ids are what getExtraFlag later uses as storage keys, so
     * "Spawn.Zone" is stored as "spawn_zone".
     */
    private static Set<String> worldGuardRegionKeysAt(Object loc) {
        LinkedHashSet<String> keys = new LinkedHashSet<>();
        try {
            if (loc == null) return keys;
            Class<?> worldGuard = Class.forName("com.sk89q.worldguard.WorldGuard");
            Object instance = invoke(worldGuard, "getInstance");
            Object platform = invoke(instance, "getPlatform");
            Object container = invoke(platform, "getRegionContainer");
            Object query = invoke(container, "createQuery");
            Class<?> bukkitAdapter = Class.forName("com.sk89q.worldedit.bukkit.BukkitAdapter");
            // Prefer a one-argument adapt overload that accepts the location; otherwise take any one-argument adapt.
            Method adapt = null;
            for (Method candidate : bukkitAdapter.getMethods()) {
                if (!candidate.getName().equals("adapt") || candidate.getParameterCount() != 1) continue;
                if (candidate.getParameterTypes()[0].isAssignableFrom(loc.getClass())) { adapt = candidate; break; }
            }
            if (adapt == null) {
                for (Method candidate : bukkitAdapter.getMethods()) {
                    if (candidate.getName().equals("adapt") && candidate.getParameterCount() == 1) { adapt = candidate; break; }
                }
            }
            if (adapt == null) return keys;
            // Static methods take a null receiver.
            Object worldEditLocation = adapt.invoke(null, loc);
            Object set = invoke(query, "getApplicableRegions", worldEditLocation);
            Object regionsObject = invoke(set, "getRegions");
            if (!(regionsObject instanceof Iterable)) return keys;
            String bestKey = null;
            int bestPriority = Integer.MIN_VALUE;
            for (Object region : (Iterable<?>) regionsObject) {
                String id = string(invoke(region, "getId"));
                int priority = 0;
                try { Object value = invoke(region, "getPriority"); priority = value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value)); } catch (Throwable ignored) {}
                if (id == null || id.isBlank()) continue;
                String key = sanitizeRegionKey(id);
                keys.add(key);
                if (priority >= bestPriority) { bestPriority = priority; bestKey = key; }
            }
        } catch (Throwable ignored) {}
        return keys;
    }

    /**
     * Sort record for nativeRegionKeysAt; a null name becomes empty so the name comparison cannot
     * fail.
     */
    private static final class NativeRegionMatch {
        final String key;
        final int priority;
        final long volume;
        final String name;

        NativeRegionMatch(String key, int priority, long volume, String name) {
            this.key = key;
            this.priority = priority;
            this.volume = volume;
            this.name = name == null ? "" : name;
        }
    }

    /**
     * Prefers a key field on the record and otherwise uses its sanitized name; a record with
     * neither yields null.
     */
    private static String regionKeyForRecord(Object record) {
        if (record == null) return null;
        try {
            Object key = field(record, "key");
            if (key != null) return String.valueOf(key);
        } catch (Throwable ignored) {}
        try {
            Object name = field(record, "name");
            return name == null ? null : sanitizeRegionKey(String.valueOf(name));
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Dots and spaces become underscores and case is dropped, so "Spawn Area.1" becomes
     * "spawn_area_1" and a region id cannot add extra dot-separated segments to the property keys
     * built from it.
     */
    private static String sanitizeRegionKey(String key) {
        return key == null ? "" : key.replace('.', '_').replace(' ', '_').toLowerCase(Locale.ROOT);
    }

    /**
     * Prefers the resolved plugin key and falls back to the raw key; any failure counts as
     * enabled.
     */
    private static boolean getWelcomeEnabled(Object plugin, String regionKey) {
        try {
            String nativeKey = resolveNativeRegionKey(plugin, regionKey);
            return Core159Support.shouldShowRegionWelcome(plugin, null, nativeKey == null ? regionKey : nativeKey);
        } catch (Throwable ignored) { return true; }
    }
    /**
     * Saves the config after delegating, so the welcome change reaches disk through the plugin.
     */
    private static void setWelcomeEnabled(Object plugin, String regionKey, boolean enabled) throws Exception {
        String nativeKey = resolveNativeRegionKey(plugin, regionKey);
        Core159Support.setRegionWelcomeFlag(plugin, nativeKey == null ? regionKey : nativeKey, enabled);
        invoke(plugin, "saveConfig");
    }

    /**
     * Tries every region alias with every flag alias in four key shapes across the two files,
     * returning true on the first truthy value. For region "spawn" and flag "no_flight" this
     * checks "spawn.no_flight", "no_flight.spawn", "region.no_flight.spawn" and the secondary
     * file's "spawn.no_flight", then the same with "noFlight" and the rest. Any truthy shape wins,
     * so a false stored in one shape does not hide a true stored in another.
     */
    private static boolean getExtraFlag(Object plugin, String regionKey, String flag) {
        try {
            LinkedHashSet<String> keys = regionStorageAliases(plugin, regionKey);
            Properties props = loadExtraFlags(plugin);
            Properties hotfix = loadHotfixFlags(plugin);
            for (String key : keys) {
                for (String alias : flagAliases(flag)) {
                    if (truthy(props.getProperty(key + "." + alias))) return true;
                    // Also accept the flag-first key shape.
                    if (truthy(props.getProperty(alias + "." + key))) return true;
                    if (truthy(hotfix.getProperty("region." + alias + "." + key))) return true;
                    if (truthy(hotfix.getProperty(key + "." + alias))) return true;
                }
            }
            return false;
        } catch (Throwable ignored) { return false; }
    }
    /**
     * Writes regionAlias.flagAlias for every pair into the primary file and saves it once, then
     * writes region.flagAlias.regionAlias into the secondary file, which is loaded and saved again
     * for each region alias.
     */
    private static void setExtraFlag(Object plugin, String regionKey, String flag, boolean value) throws Exception {
        LinkedHashSet<String> keys = regionStorageAliases(plugin, regionKey);
        Properties props = loadExtraFlags(plugin);
        for (String key : keys) for (String alias : flagAliases(flag)) props.setProperty(key + "." + alias, String.valueOf(value));
        saveExtraFlags(plugin, props);
        // Mirror the value into hotfix-flags.properties as well.
        for (String key : keys) saveHotfixAliases(plugin, key, flag, value);
    }

    /**
     * Holds the sanitized plugin key, or the sanitized input when unresolved, plus the sanitized
     * stored region name; a key "spawn_area" for a region named "Spawn Area" gives one entry, and
     * blank entries are removed.
     */
    private static LinkedHashSet<String> regionStorageAliases(Object plugin, String uiKey) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        String nativeKey = resolveNativeRegionKey(plugin, uiKey);
        out.add(sanitizeRegionKey(nativeKey == null ? uiKey : nativeKey));
        if (nativeKey != null) {
            try {
                Object stored = invoke(plugin, "getStoredRegion", nativeKey);
                Object region = field(stored, "region");
                out.add(sanitizeRegionKey(string(field(region, "name"))));
            } catch (Exception ignored) {}
        }
        out.remove("");
        return out;
    }

    /**
     * A missing file gives empty properties, so every flag reads false.
     */
    private static Properties loadExtraFlags(Object plugin) throws Exception {
        Properties props = new Properties();
        File file = extraFlagsFile(plugin);
        if (file.isFile()) {
            try (FileInputStream in = new FileInputStream(file)) { props.load(in); }
        }
        return props;
    }

    /**
     * Rewrites the whole file from the given properties, creating the data folder first if needed.
     */
    private static void saveExtraFlags(Object plugin, Properties props) throws Exception {
        File file = extraFlagsFile(plugin);
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            props.store(out, "OmniPanel region extra flags");
        }
    }

    private static File extraFlagsFile(Object plugin) throws Exception {
        return new File((File) invoke(plugin, "getDataFolder"), EXTRA_FLAGS_FILE);
    }

    /**
     * Reads hotfix-flags.properties from the data folder; a missing or unreadable file gives empty
     * properties.
     */
    private static Properties loadHotfixFlags(Object plugin) {
        Properties props = new Properties();
        try {
            File file = new File((File) invoke(plugin, "getDataFolder"), "hotfix-flags.properties");
            if (file.isFile()) {
                try (FileInputStream in = new FileInputStream(file)) { props.load(in); }
            }
        } catch (Throwable ignored) {}
        return props;
    }

    /**
     * Loads, adds one entry per flag alias for this region key, and rewrites the whole file;
     * failures are ignored.
     */
    private static void saveHotfixAliases(Object plugin, String regionKey, String flag, boolean value) {
        try {
            Properties props = loadHotfixFlags(plugin);
            for (String alias : flagAliases(flag)) props.setProperty("region." + alias + "." + regionKey, String.valueOf(value));
            File file = new File((File) invoke(plugin, "getDataFolder"), "hotfix-flags.properties");
            if (file.getParentFile() != null) file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) { props.store(out, "OmniPanel hotfix flags"); }
        } catch (Throwable ignored) {}
    }

    /**
     * Accepts true, yes and on in any case, and exactly "1"; null, "2" or anything else is false.
     */
    private static boolean truthy(String value) {
        return value != null && ("true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value)
                || "on".equalsIgnoreCase(value) || "1".equals(value));
    }

    /**
     * Normalises dashes and case to pick a case, then returns the full alias list stored for that
     * flag, in camelCase, underscore and dash forms. Both no_firework_boost and fire_rockets map
     * to one list. An unrecognised flag gives its trimmed text and its normalised form, so
     * "Custom-Flag" gives "Custom-Flag" and "custom_flag".
     */
    private static String[] flagAliases(String displayOrKey) {
        String clean = displayOrKey == null ? "" : displayOrKey.trim();
        String id = clean.replace('-', '_').toLowerCase(Locale.ROOT);
        switch (id) {
            case "no_ender_pearls": case "nopearls": case "no_pearls": case "no_pearl": return new String[]{"no_ender_pearls", "noPearls", "no_pearls", "no_ender_pearl", "no-pearls"};
            case "no_firework_boost": case "fire_rockets": case "firerockets": case "no_firework_rockets": case "no_fire_rockets": return new String[]{"no_firework_boost", "noFireworkBoost", "fire_rockets", "FireRockets", "noFireRockets", "no_firework_rockets", "no_firework_rocket", "no_fire_rockets", "no-firework-boost"};
            case "no_elytra_flying": case "noelytraflying": case "no_elytra": case "elytra_lock": case "no_lighter": case "nolighter": return new String[]{"no_elytra_flying", "noElytraFlying", "no_elytra", "elytra_lock", "noElytra", "no-elytra-flying", "no_lighter", "nolighter"};
            case "no_projectiles": case "noprojectiles": return new String[]{"no_projectiles", "noProjectiles", "no-projectiles"};
            case "no_flight": case "noflight": return new String[]{"no_flight", "noFlight", "no-flight"};
            case "no_chorus_fruit": case "nochorusfruit": return new String[]{"no_chorus_fruit", "noChorusFruit", "no-chorus-fruit"};
            case "safe_fall": case "no_fall_damage": case "nofall": case "no_fall": case "safeform": case "noform": case "no_form": case "null4": case "null_4": return new String[]{"safe_fall", "safeFall", "no_fall_damage", "noFallDamage", "no-fall-damage", "no_fall", "noFall", "nofall", "safeform", "noform", "no_form", "null4", "null_4"};
            case "safe_fire": case "no_fire_damage": case "nofiredamage": return new String[]{"safe_fire", "safeFire", "no_fire_damage", "noFireDamage", "no-fire-damage"};
            case "safe_void": case "no_void_damage": case "novoiddamage": return new String[]{"safe_void", "safeVoid", "no_void_damage", "noVoidDamage", "no-void-damage"};
            case "block_commands": case "command_lock": case "commandlock": return new String[]{"block_commands", "blockCommands", "command_lock", "commandLock", "command-lock"};
            case "safe_mode": case "safemode": case "safe": return new String[]{"safe_mode", "safeMode", "safe", "safe-mode"};
            case "no_mob_damage": case "nomobdamage": return new String[]{"no_mob_damage", "noMobDamage", "no-mob-damage"};
            case "no_sprint": case "nosprint": return new String[]{"no_sprint", "noSprint", "no-sprint"};
            case "auto_heal": case "autoheal": return new String[]{"auto_heal", "autoHeal", "auto-heal"};
            case "cleanse_effects": case "cleanseeffects": return new String[]{"cleanse_effects", "cleanseEffects", "cleanse-effects"};
            case "lobby_items": case "lobbyitems": case "lobby_items_enabled": return new String[]{"lobby_items", "lobbyItems", "lobby_items_enabled", "lobby-items"};
            case "auto_teleport_on_join": case "auto_lobby_join": case "first_join_lobby": return new String[]{"auto_teleport_on_join", "autoTeleportOnJoin", "auto_lobby_join", "first_join_lobby", "auto-teleport-on-join"};
            case "welcome_enabled": case "welcome": case "region_welcome": return new String[]{"welcome_enabled", "welcomeEnabled", "welcome", "region_welcome", "region-welcome"};
            default: return new String[]{clean, id};
        }
    }

    /**
     * Matches RIGHT_CLICK_AIR and RIGHT_CLICK_BLOCK; an unreadable action counts as a right click,
     * so item restrictions still apply.
     */
    private static boolean isRightClick(Object event) {
        try { return string(invoke(event, "getAction")).toUpperCase(Locale.ROOT).contains("RIGHT_CLICK"); } catch (Throwable ignored) { return true; }
    }
    private static boolean isGliding(Object player) {
        try { return Boolean.TRUE.equals(invoke(player, "isGliding")); } catch (Throwable ignored) { return false; }
    }

    /**
     * True only when the chest slot's material name is ELYTRA; an empty slot gives an empty name.
     */
    private static boolean hasElytraEquipped(Object player) {
        try {
            Object inv = invoke(player, "getInventory");
            Object chest = invoke(inv, "getChestplate");
            return "ELYTRA".equalsIgnoreCase(materialName(chest));
        } catch (Throwable ignored) { return false; }
    }

    private static void forceNoGlide(Object player) {
        // Only stops gliding and clears the fall distance; flight permissions are left alone.
        try { invoke(player, "setGliding", false); } catch (Throwable ignored) {}
        try { invoke(player, "setFallDistance", 0F); } catch (Throwable ignored) {}
    }

    /**
     * Failure counts as not flying.
     */
    private static boolean isFlying(Object player) {
        try { return Boolean.TRUE.equals(invoke(player, "isFlying")); } catch (Throwable ignored) { return false; }
    }

    /**
     * Builds a zero Vector reflectively and applies it; any failure is ignored.
     */
    private static void zeroVelocity(Object player) {
        try {
            Class<?> vector = Class.forName("org.bukkit.util.Vector");
            Object zero = vector.getConstructor(double.class, double.class, double.class).newInstance(0d, 0d, 0d);
            invoke(player, "setVelocity", zero);
        } catch (Throwable ignored) {}
    }
    private static void safeSetTo(Object pre, Object from) { try { invoke(pre, "setTo", from); } catch (Throwable ignored) {} }
    /**
     * Cancels if the event supports it and ignores the error otherwise.
     */
    private static void tryCancel(Object event) { try { invoke(event, "setCancelled", true); } catch (Throwable ignored) {} }
    /**
     * One 1500 ms window per player shared by every caller; a null id is never throttled. The
     * action bar is tried first and chat is the fallback.
     */
    private static void throttledActionBar(Object player, UUID id, String message) {
        try {
            long now = System.currentTimeMillis();
            if (id != null && now - LAST_FLAG_MESSAGE.getOrDefault(id, 0L) < 1_500L) return;
            if (id != null) LAST_FLAG_MESSAGE.put(id, now);
            try { invoke(player, "sendActionBar", color(message)); }
            catch (Throwable ignored) { invoke(player, "sendMessage", color(message)); }
        } catch (Throwable ignored) {}
    }

    /**
     * Lime dye for on and gray dye for off; a definition with no second lore line still adds an
     * empty lore line.
     */
    private static Object toggleItem(FlagDef def, boolean enabled) throws Exception {
        return simpleItem(enabled ? "LIME_DYE" : "GRAY_DYE", color((enabled ? "&a" : "&7") + strip(def.name)),
                color("&7Current: &f" + (enabled ? "ON" : "OFF")), color(def.lore1), color(def.lore2),
                color("&eClick to toggle."));
    }
    /**
     * A single-space name leaves the pane with a blank tooltip.
     */
    private static Object fillerItem() throws Exception { return simpleItem("BLACK_STAINED_GLASS_PANE", " "); }
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object simpleItem(String material, String name, String... lore) throws Exception {
        Class<?> materialClass = Class.forName("org.bukkit.Material");
        Method match = materialClass.getMethod("matchMaterial", String.class);
        Object mat = match.invoke(null, material);
        if (mat == null) mat = Enum.valueOf((Class) materialClass.asSubclass(Enum.class), "PAPER");
        Class<?> itemClass = Class.forName("org.bukkit.inventory.ItemStack");
        Object item = itemClass.getConstructor(materialClass).newInstance(mat);
        Object meta = invoke(item, "getItemMeta");
        if (meta != null) {
            try { invoke(meta, "setDisplayName", color(name)); } catch (Throwable ignored) {}
            if (lore != null && lore.length > 0) { try { invoke(meta, "setLore", Arrays.stream(lore).map(SourceFixSupport::color).toList()); } catch (Throwable ignored) {} }
            try { invoke(item, "setItemMeta", meta); } catch (Throwable ignored) {}
        }
        return item;
    }

    /**
     * Substring matching, so any material name containing one of these fragments counts, such as
     * SNOWBALL or CROSSBOW.
     */
    private static boolean isProjectileItem(String mat) {
        return mat != null && (mat.contains("BOW") || mat.contains("CROSSBOW") || mat.contains("TRIDENT")
                || mat.contains("SNOWBALL") || mat.contains("EGG") || mat.contains("FIRE_CHARGE") || mat.contains("ENDER_PEARL"));
    }
    /**
     * Substring matching on the entity type name, so SMALL_FIREBALL counts through FIREBALL.
     */
    private static boolean isProjectileEntity(String type) {
        return type != null && (type.contains("ARROW") || type.contains("TRIDENT") || type.contains("SNOWBALL")
                || type.contains("EGG") || type.contains("FIREBALL"));
    }
    /**
     * A null entity, or a missing Player class, gives false.
     */
    private static boolean isPlayer(Object entity) {
        try { Class<?> player = Class.forName("org.bukkit.entity.Player"); return entity != null && player.isInstance(entity); }
        catch (Throwable ignored) { return false; }
    }
    /**
     * A null item makes invoke throw, which gives an empty name that matches no material check.
     */
    private static String materialName(Object item) {
        try { return String.valueOf(invoke(item, "getType")).toUpperCase(Locale.ROOT); } catch (Throwable ignored) { return ""; }
    }
    /**
     * Any result that is not a UUID, or any failure, gives null, which turns off every per-player
     * throttle and saved state.
     */
    private static UUID uuidOf(Object player) {
        try { Object id = invoke(player, "getUniqueId"); return id instanceof UUID ? (UUID) id : null; } catch (Throwable ignored) { return null; }
    }

    /**
     * Walks up the class chain, forces access and throws NoSuchFieldException when nothing is
     * found, leaving the caller's catch to choose a default; a null target throws as well.
     */
    private static Object field(Object target, String name) throws Exception {
        Field field = findField(target.getClass(), name);
        if (field == null) throw new NoSuchFieldException(name);
        field.setAccessible(true);
        return field.get(target);
    }
    /**
     * Declared fields are searched from the class upward, so a subclass field hides a superclass
     * field of the same name.
     */
    private static Field findField(Class<?> type, String name) {
        Class<?> c = type;
        while (c != null) { try { return c.getDeclaredField(name); } catch (NoSuchFieldException ignored) { c = c.getSuperclass(); } }
        return null;
    }
    /**
     * A Class target means a static call with a null receiver; a null target throws a
     * NullPointerException carrying the method name.
     */
    private static Object invoke(Object target, String name, Object... args) throws Exception {
        if (target == null) throw new NullPointerException(name);
        Method method = findMethod(target instanceof Class<?> ? (Class<?>) target : target.getClass(), name, args == null ? new Object[0] : args);
        if (method == null) throw new NoSuchMethodException(name);
        return method.invoke(target instanceof Class<?> ? null : target, args);
    }
    /**
     * Searches interfaces first, recursively, then the superclass, then public methods, then
     * declared methods made accessible, taking the first one whose parameter count and types fit.
     * A method found on a public interface still runs the object's own override. Arguments decide
     * the overload: a String and a Boolean pick getBoolean(String, boolean) over
     * getBoolean(String).
     */
    private static Method findMethod(Class<?> type, String name, Object[] args) {
        if (type == null || name == null) return null;
        Object[] safeArgs = args == null ? new Object[0] : args;
        Class<?>[] interfaces = type.getInterfaces();
        for (Class<?> iface : interfaces) {
            Method m = findMethod(iface, name, safeArgs);
            if (m != null) return m;
        }
        Class<?> superCandidate = type.getSuperclass();
        if (superCandidate != null) {
            Method m = findMethod(superCandidate, name, safeArgs);
            if (m != null) return m;
        }
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != safeArgs.length) continue;
            if (compatible(method.getParameterTypes(), safeArgs)) return method;
        }
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (!method.getName().equals(name) || method.getParameterCount() != safeArgs.length) continue;
                if (!compatible(method.getParameterTypes(), safeArgs)) continue;
                try { if (method.trySetAccessible()) return method; } catch (RuntimeException ignored) {}
            }
        }
        return null;
    }
    /**
     * A null argument is accepted for any parameter; others must be assignable to the wrapped
     * parameter type, so an Integer fits an int.
     */
    private static boolean compatible(Class<?>[] types, Object[] args) {
        if (args == null) args = new Object[0];
        if (types.length != args.length) return false;
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null) continue;
            Class<?> wrapped = wrap(types[i]);
            if (!wrapped.isAssignableFrom(args[i].getClass())) return false;
        }
        return true;
    }
    /**
     * Maps each primitive to its wrapper so boxed arguments can be compared with isAssignableFrom.
     */
    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class; if (type == long.class) return Long.class;
        if (type == boolean.class) return Boolean.class; if (type == double.class) return Double.class;
        if (type == float.class) return Float.class; if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class; if (type == char.class) return Character.class;
        return type;
    }
    /**
     * Non-numbers are parsed from their string form; null or unparsable values give 0.
     */
    private static int intValue(Object value) { try { return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value)); } catch (Throwable ignored) { return 0; } }
    /**
     * Same as intValue for doubles, returning 0 on failure.
     */
    private static double doubleValue(Object value) { try { return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(String.valueOf(value)); } catch (Throwable ignored) { return 0d; } }
    private static String string(Object value) { return value == null ? "" : String.valueOf(value); }
    /**
     * Every ampersand becomes a section sign, including one not followed by a format code.
     */
    private static String color(String value) { return value == null ? "" : value.replace('&', '§'); }
    private static String strip(String value) { return COLOR.matcher(value == null ? "" : value).replaceAll(""); }
    /**
     * Colour-stripped, lowercased text used for title matching.
     */
    private static String normalize(String value) { return strip(value).toLowerCase(Locale.ROOT); }

    /**
     * One extra-flag definition: key is the storage and API id, slot the menu position, name and
     * lore the coloured texts shown on the toggle item.
     */
    private static final class FlagDef {
        final String key;
        final int slot;
        final String material;
        final String name;
        final String lore1;
        final String lore2;
        /**
         * Leaves the second lore line empty.
         */
        FlagDef(String key, int slot, String material, String name, String lore1) { this(key, slot, material, name, lore1, ""); }
        FlagDef(String key, int slot, String material, String name, String lore1, String lore2) {
            this.key = key; this.slot = slot; this.material = material; this.name = name; this.lore1 = lore1; this.lore2 = lore2;
        }
    }
}
