/*
 * Adds extra inventory-menu pages, buttons and click handling on top of a separate panel object,
 * and makes every Bukkit call through reflection. The polish methods read the open view's title,
 * write entries from the static spec tables into filler slots of the top inventory, and record for
 * each viewer which spec landed in which page-1 slot. The click handlers read the same title and
 * that stored slot map to turn a click into a spec, check its permission, and run its effect on
 * the target selected in the panel's session. Later pages are computed on the fly from the visible
 * specs not drawn on page 1, 21 per page, and the page number written into each title is parsed
 * back on click. Page 1 should be rebuilt for a viewer before later pages are opened, because
 * without a stored map the later pages list every visible spec.
 */
package yt.kingez341.omnipanel;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static utility with a private constructor; its only mutable state is the two per-viewer slot
 * maps, which the rebuild methods replace and the lookup methods read.
 */
public final class PatchSupport {
    private PatchSupport() {
    }

    /**
     * Prebuilt colored base titles. The page titles append " §7(Page n)" to these, so after
     * lowerTitle a title such as "§dUnavailable §7(Page 2)" reads "dunavailable 7(page 2)", which
     * still contains the base word for the title checks and a "page n" that parsePatchedPage can
     * find.
     */
    private static final String TITLE_PLAYER_ACTIONS = color("&bPlayer Actions");
    private static final String TITLE_DISABLED_ROUTE = color("&dUnavailable");

    /**
     * Per-viewer record of what page 1 shows, keyed by viewerKey and mapping slot number to the
     * spec drawn there. Each rebuild replaces the viewer's whole entry; the remaining-spec methods
     * and the page-1 click lookup read it, so its contents decide both which slot runs which spec
     * and what the later pages list.
     */
    private static final Map<String, LinkedHashMap<Integer, ActionSpec>> PLAYER_PAGE1_SLOT_MAP = new HashMap<String, LinkedHashMap<Integer, ActionSpec>>();
    private static final Map<String, LinkedHashMap<Integer, RemovedSpec>> REMOVED_PAGE1_SLOT_MAP = new HashMap<String, LinkedHashMap<Integer, RemovedSpec>>();

    /**
     * The 21 content slots of a 54-slot later page: columns 1 to 7 of rows 1 to 3, leaving the
     * border for filler and for the controls at 4, 45, 49 and 53. Every later page uses this array
     * for drawing and for click lookup, and its length is the page size in all of the page
     * arithmetic.
     */
    private static final int[] PAGE2_SLOTS = new int[]{
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34
    };

    private static final int[] PAGE3_SLOTS = new int[]{
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34
    };

    private static final int[] PAGE4_SLOTS = new int[]{
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34
    };

    /**
     * Each entry gives slot, display name, material name, effect key, duration in ticks,
     * amplifier, permission node and lore line. The paged layout ignores the slot field and places
     * specs by their sorted position in the pooled list. Keys can repeat across tables, and page 1
     * keeps only the first spec of a key after sorting.
     */
    private static final ActionSpec[] PLAYER_ACTIONS_PAGE2 = new ActionSpec[]{
            new ActionSpec(10, "Heal Target", "GOLDEN_APPLE", "heal", 0, 0, "omnipanel.action.heal", "&7Fully heal the selected player."),
            new ActionSpec(11, "Feed Target", "COOKED_BEEF", "feed", 0, 0, "omnipanel.action.feed", "&7Restore food and saturation instantly."),
            new ActionSpec(12, "Bring Here", "ENDER_PEARL", "bring_here", 0, 0, "omnipanel.action.bringhere", "&7Teleport the target to your location."),
            new ActionSpec(13, "Target Mark", "NAME_TAG", "target_ping", 0, 0, "omnipanel.action.targetping", "&7Mark the target with a title ping only."),
            new ActionSpec(14, "Ignite", "FLINT_AND_STEEL", "ignite", 6, 0, "omnipanel.action.ignite", "&7Set the target on fire briefly."),
            new ActionSpec(15, "Extinguish", "WATER_BUCKET", "extinguish", 0, 0, "omnipanel.action.extinguish", "&7Put out fire and reset burn ticks."),
            new ActionSpec(16, "Blind Burst", "BLACK_DYE", "blindness", 240, 1, "omnipanel.action.blindness", "&7Apply a sharp blindness burst."),
            new ActionSpec(19, "Slow Trap", "COBWEB", "slowness", 300, 5, "omnipanel.action.slowness", "&7Heavy slowness for quick control."),
            new ActionSpec(20, "Launch", "FIREWORK_ROCKET", "launch", 0, 0, "omnipanel.action.launch", "&7Launch the target upward."),
            new ActionSpec(21, "Levitate", "SHULKER_SHELL", "levitation", 120, 1, "omnipanel.action.levitation", "&7Float the target into the air."),
            new ActionSpec(22, "Smite", "TRIDENT", "smite", 0, 0, "omnipanel.action.smite", "&7Strike a lightning effect at the target."),
            new ActionSpec(23, "Clear Inventory", "BARRIER", "clear_inventory", 0, 0, "omnipanel.action.clearinventory", "&7Wipe the target inventory."),
            new ActionSpec(24, "Toggle Fly", "ELYTRA", "toggle_fly", 0, 0, "omnipanel.action.togglefly", "&7Toggle flight allowance on the target."),
            new ActionSpec(25, "Freeze Lock", "PACKED_ICE", "freeze_lock", 300, 255, "omnipanel.action.freeze", "&7Root the target in place."),
            new ActionSpec(28, "Set Survival", "IRON_SWORD", "survival", 0, 0, "omnipanel.action.gamemode.survival", "&7Switch the target to Survival."),
            new ActionSpec(29, "Set Creative", "GRASS_BLOCK", "creative", 0, 0, "omnipanel.action.gamemode.creative", "&7Switch the target to Creative."),
            new ActionSpec(30, "Set Adventure", "MAP", "adventure", 0, 0, "omnipanel.action.gamemode.adventure", "&7Switch the target to Adventure."),
            new ActionSpec(31, "Set Spectator", "ENDER_EYE", "spectator", 0, 0, "omnipanel.action.gamemode.spectator", "&7Switch the target to Spectator."),
            new ActionSpec(32, "Night Vision", "SEA_LANTERN", "night_vision", 2400, 0, "omnipanel.action.nightvision", "&7Apply long night vision."),
            new ActionSpec(33, "Invisibility", "GLASS", "invisibility", 900, 0, "omnipanel.action.invisibility", "&7Hide the target for a while."),
            new ActionSpec(34, "Nausea Spin", "AMETHYST_SHARD", "nausea", 300, 0, "omnipanel.action.nausea", "&7Give the target a spinning screen.")
    };

    /**
     * Key target_ping also appears on pages 2 and 5, and blindness appears on page 2.
     * filteredPage1PlayerActionSpecs keeps only the first spec of a key, and
     * remainingPlayerActionSpecs drops every spec that shares a key with a spec drawn on page 1.
     */
    private static final ActionSpec[] PLAYER_ACTIONS_PAGE3 = new ActionSpec[]{
            new ActionSpec(10, "Kill Target", "NETHERITE_SWORD", "kill", 0, 0, "omnipanel.action.kill", "&7Instantly kill the selected target."),
            new ActionSpec(11, "Strip Armor", "SHEARS", "strip_armor", 0, 0, "omnipanel.action.striparmor", "&7Remove all equipped armor."),
            new ActionSpec(12, "Clear Effects", "MILK_BUCKET", "clear_effects", 0, 0, "omnipanel.action.cleareffects", "&7Clear every potion effect on the target."),
            new ActionSpec(13, "XP Wipe", "EXPERIENCE_BOTTLE", "wipe_xp", 0, 0, "omnipanel.action.wipexp", "&7Reset level, exp bar and total exp."),
            new ActionSpec(14, "Damage Pulse", "REDSTONE", "damage_pulse", 0, 0, "omnipanel.action.damagepulse", "&7Deal a conremoveded damage pulse."),
            new ActionSpec(15, "Wither Tap", "WITHER_ROSE", "wither", 200, 1, "omnipanel.action.wither", "&7Apply a wither sting."),
            new ActionSpec(16, "Darkness Veil", "SCULK", "darkness", 200, 0, "omnipanel.action.darkness", "&7Cover the target in darkness."),
            new ActionSpec(19, "Jump Lock", "CHAIN", "jump_lock", 300, 200, "omnipanel.action.jumplock", "&7Crush jumping with bad jump effects."),
            new ActionSpec(20, "Quick Marker", "SPECTRAL_ARROW", "target_ping", 0, 0, "omnipanel.action.targetping", "&7Short tactical target marker without glow."),
            new ActionSpec(21, "Quick Inspect", "SPYGLASS", "inspect", 0, 0, "omnipanel.action.inspect", "&7Show a quick profile of the selected player."),
            new ActionSpec(22, "Bounce Up", "SLIME_BLOCK", "bounce", 0, 0, "omnipanel.action.bounce", "&7Bounce the target upward."),
            new ActionSpec(23, "Pull In", "FISHING_ROD", "pull_in", 0, 0, "omnipanel.action.pull", "&7Pull the target toward you."),
            new ActionSpec(24, "Slow Walk", "TURTLE_HELMET", "slow_walk", 400, 2, "omnipanel.action.slowwalk", "&7Mild slow walk punishment."),
            new ActionSpec(25, "Weakness", "WOODEN_SWORD", "weakness", 400, 1, "omnipanel.action.weakness", "&7Reduce attack strength."),
            new ActionSpec(28, "Mining Fatigue", "STONE_PICKAXE", "fatigue", 400, 2, "omnipanel.action.fatigue", "&7Slow down mining and breaking."),
            new ActionSpec(29, "Hunger", "ROTTEN_FLESH", "hunger", 500, 1, "omnipanel.action.hunger", "&7Make the target drain hunger quickly."),
            new ActionSpec(30, "Blind Marker", "BEACON", "blindness", 240, 0, "omnipanel.action.blindness", "&7Blind the target without glow."),
            new ActionSpec(31, "Rattle", "BELL", "rattle", 0, 0, "omnipanel.action.rattle", "&7Play a rapid warning sound."),
            new ActionSpec(32, "Fake Death", "SKELETON_SKULL", "fake_death", 0, 0, "omnipanel.action.fakedeath", "&7Scare the target with a death-like title."),
            new ActionSpec(33, "Teleport Up", "CHORUS_FRUIT", "teleport_up", 0, 0, "omnipanel.action.teleportup", "&7Teleport the target a few blocks upward."),
            new ActionSpec(34, "Stun Pack", "IRON_BARS", "stun_pack", 160, 4, "omnipanel.action.stunpack", "&7Quick combo of slow + blindness.")
    };

    /**
     * Amplifiers such as 255 and 128 go to the potion effect unchanged. The soft_freeze and
     * hard_freeze cases in runPlayerAction use spec.amplifier only for slowness and set the jump
     * boost level themselves.
     */
    private static final ActionSpec[] PLAYER_ACTIONS_PAGE4 = new ActionSpec[]{
            new ActionSpec(10, "Send Spawn", "RECOVERY_COMPASS", "send_spawn", 0, 0, "omnipanel.action.sendspawn", "&7Send the target to the main world spawn."),
            new ActionSpec(11, "Heal + Clear", "HONEY_BOTTLE", "heal_clear", 0, 0, "omnipanel.action.healclear", "&7Heal and clear negative effects together."),
            new ActionSpec(12, "Soft Freeze", "BLUE_ICE", "soft_freeze", 400, 8, "omnipanel.action.softfreeze", "&7Hold the target mostly still without full lock."),
            new ActionSpec(13, "Hard Freeze", "IRON_BARS", "hard_freeze", 600, 255, "omnipanel.action.hardfreeze", "&7Deep freeze with jump lock and darkness."),
            new ActionSpec(14, "Reset State", "MILK_BUCKET", "reset_state", 0, 0, "omnipanel.action.resetstate", "&7Clear effects, fire, velocity and flight state issues."),
            new ActionSpec(15, "Speed Burst", "SUGAR", "speed_burst", 500, 1, "omnipanel.action.speedburst", "&7Give the target a conremoveded speed burst."),
            new ActionSpec(16, "Jump Burst", "RABBIT_FOOT", "jump_burst", 500, 1, "omnipanel.action.jumpburst", "&7Apply a short jump boost."),
            new ActionSpec(19, "Weak + Slow", "MUD_BRICKS", "weak_slow", 400, 1, "omnipanel.action.weakslow", "&7Apply weakness and slowness together."),
            new ActionSpec(20, "Blind + Weak", "TINTED_GLASS", "blind_weak", 240, 0, "omnipanel.action.blindweak", "&7Blind the target and cut their damage."),
            new ActionSpec(21, "Fire Pulse", "GOLDEN_APPLE", "fire_pulse", 0, 0, "omnipanel.action.firepulse", "&7Quick fire pulse without long griefing burn."),
            new ActionSpec(22, "Launch High", "WIND_CHARGE", "launch_high", 0, 0, "omnipanel.action.launchhigh", "&7Launch the target much higher."),
            new ActionSpec(23, "Pull Hard", "LEAD", "pull_hard", 0, 0, "omnipanel.action.pullhard", "&7Pull the target sharply toward you."),
            new ActionSpec(24, "Silence Ping", "NOTE_BLOCK", "silence_ping", 0, 0, "omnipanel.action.silenceping", "&7Play a fast warning ping to get attention."),
            new ActionSpec(25, "Shockwave", "MACE", "shockwave", 0, 0, "omnipanel.action.shockwave", "&7Tiny damage pulse with an upward pop."),
            new ActionSpec(28, "Clear Chat FX", "WHITE_DYE", "clear_chat_fx", 0, 0, "omnipanel.action.clearchatfx", "&7Reset titles, sounds and negative state effects."),
            new ActionSpec(29, "Mark Staff Target", "TARGET", "mark_staff", 1200, 0, "omnipanel.action.markstaff", "&7Long glow mark for staff tracking."),
            new ActionSpec(30, "Blind + Dark", "SCULK_SENSOR", "blind_dark", 240, 0, "omnipanel.action.blinddark", "&7Stack blindness and darkness."),
            new ActionSpec(31, "Nausea + Hunger", "SPIDER_EYE", "nausea_hunger", 400, 0, "omnipanel.action.nauseahunger", "&7Confusion and hunger drain combo."),
            new ActionSpec(32, "Safe Return", "LODESTONE", "safe_return", 0, 0, "omnipanel.action.safereturn", "&7Return the target to your location safely."),
            new ActionSpec(33, "Ground Slam", "ANVIL", "ground_slam", 0, 0, "omnipanel.action.groundslam", "&7Pop the target and apply short slow."),
            new ActionSpec(34, "Panic Title", "RED_BANNER", "panic_title", 0, 0, "omnipanel.action.panictitle", "&7Show a large attention title to the target.")
    };

    private static final RemovedSpec[] REMOVED_PAGE1_EXTRA = new RemovedSpec[]{
            new RemovedSpec(0, "SCULK", "Darkness Veil", "&7Covers the target in darkness.", "darkness", "omnipanel.removed.darkness"),
            new RemovedSpec(1, "WITHER_ROSE", "Wither Sting", "&7Small wither sting for panic.", "wither", "omnipanel.removed.wither"),
            new RemovedSpec(2, "BUBBLE_CORAL_BLOCK", "Bubble Trouble", "&7Lift and drift the target around.", "bubble", "omnipanel.removed.bubble"),
            new RemovedSpec(3, "SLIME_BLOCK", "Knock Pop", "&7Bounce the target into the air.", "launch", "omnipanel.removed.launch"),
            new RemovedSpec(5, "COMPASS", "Spin Compass", "&7Nausea spin confusion.", "nausea", "omnipanel.removed.nausea"),
            new RemovedSpec(6, "MAGMA_CREAM", "Fire Feet", "&7Set the ground victim vibe on fire.", "ignite", "omnipanel.removed.ignite"),
            new RemovedSpec(7, "CREEPER_HEAD", "Fake Creeper", "&7Play a creeper scare blast.", "fake_creeper", "omnipanel.removed.fakecreeper"),
            new RemovedSpec(8, "TRIDENT", "Thunder Stomp", "&7Thunder effect at the target.", "thunder", "omnipanel.removed.thunder"),
            new RemovedSpec(9, "COBWEB", "Webbed", "&7Trap the target in heavy slow.", "webbed", "omnipanel.removed.webbed"),
            new RemovedSpec(10, "SOUL_SAND", "Curse of Sorrow", "&7Wither + darkness combo.", "sorrow", "omnipanel.removed.sorrow"),
            new RemovedSpec(17, "BELL", "Ear Ringer", "&7Loud bell removed.", "ringer", "omnipanel.removed.ringer"),
            new RemovedSpec(18, "PUFFERFISH", "Puffer Panic", "&7Hunger and confusion combo.", "puffer", "omnipanel.removed.puffer")
    };

    /**
     * RemovedSpec carries slot, material, name, lore, key and permission, but no duration or
     * amplifier: runRemoved sets the strength for each key. The disabled-route pages are laid out
     * in allRemovedSpecs order, not by these slot numbers.
     */
    private static final RemovedSpec[] REMOVED_PAGE2 = new RemovedSpec[]{
            new RemovedSpec(10, "SHULKER_SHELL", "Levitation", "&7Float them upward.", "levitation", "omnipanel.removed.levitation"),
            new RemovedSpec(11, "BLACK_DYE", "Blindness", "&7Blind them hard.", "blindness", "omnipanel.removed.blindness"),
            new RemovedSpec(12, "AMETHYST_SHARD", "Nausea", "&7Spin their screen.", "nausea", "omnipanel.removed.nausea"),
            new RemovedSpec(13, "PACKED_ICE", "Freeze", "&7Heavy freeze slow.", "freeze", "omnipanel.removed.freeze"),
            new RemovedSpec(14, "GLOW_INK_SAC", "Glow", "&7Make them shine.", "glow", "omnipanel.removed.glow"),
            new RemovedSpec(15, "FIREWORK_ROCKET", "Launch", "&7Launch them sky-high.", "launch", "omnipanel.removed.launch"),
            new RemovedSpec(16, "SKELETON_SKULL", "Fake Death", "&7Show a fake death title.", "fake_death", "omnipanel.removed.fakedeath"),
            new RemovedSpec(19, "BELL", "Sound Spam", "&7Blast warning sounds.", "sound_spam", "omnipanel.removed.soundspam"),
            new RemovedSpec(20, "ROTTEN_FLESH", "Hunger", "&7Drain their hunger faster.", "hunger", "omnipanel.removed.hunger"),
            new RemovedSpec(21, "WOODEN_SWORD", "Weakness", "&7Drop their damage output.", "weakness", "omnipanel.removed.weakness"),
            new RemovedSpec(22, "STONE_PICKAXE", "Mining Fatigue", "&7Slow all mining work.", "fatigue", "omnipanel.removed.fatigue"),
            new RemovedSpec(23, "WITHER_ROSE", "Wither", "&7Apply a wither effect.", "wither", "omnipanel.removed.wither"),
            new RemovedSpec(24, "SCULK", "Darkness", "&7Darkness effect removed.", "darkness", "omnipanel.removed.darkness"),
            new RemovedSpec(25, "SPIDER_EYE", "Poison", "&7Short poison scare.", "poison", "omnipanel.removed.poison"),
            new RemovedSpec(28, "SLIME_BALL", "Bounce", "&7Boing the target upward.", "bounce", "omnipanel.removed.bounce"),
            new RemovedSpec(29, "FISHING_ROD", "Pull", "&7Pull them toward you.", "pull", "omnipanel.removed.pull"),
            new RemovedSpec(30, "TRIDENT", "Thunder", "&7Strike lightning effect.", "thunder", "omnipanel.removed.thunder"),
            new RemovedSpec(31, "CREEPER_HEAD", "Fake Creeper", "&7Play the creeper scare combo.", "fake_creeper", "omnipanel.removed.fakecreeper"),
            new RemovedSpec(32, "COBWEB", "Web Trap", "&7Slow them like webs.", "webbed", "omnipanel.removed.webbed"),
            new RemovedSpec(33, "SOUL_LANTERN", "Ghost Light", "&7Glow + darkness blend.", "ghost_light", "omnipanel.removed.ghostlight"),
            new RemovedSpec(34, "ENDER_EYE", "Void Stare", "&7Scary title and darkness.", "void_stare", "omnipanel.removed.voidstare")
    };

    /**
     * Several keys in this table share a case in runRemoved with keys from other tables. For
     * example, sticky runs the same slowness case as webbed, and dryout runs the same hunger case
     * as hunger.
     */
    private static final RemovedSpec[] REMOVED_PAGE3 = new RemovedSpec[]{
            new RemovedSpec(10, "GOAT_HORN", "Airhorn", "&7Blast a nasty loud sound.", "airhorn", "omnipanel.removed.airhorn"),
            new RemovedSpec(11, "GUNPOWDER", "Blast Fakeout", "&7Explosion scare with no damage.", "blast_fakeout", "omnipanel.removed.blastfakeout"),
            new RemovedSpec(12, "TNT", "Red Alert", "&7Big red warning title.", "red_alert", "omnipanel.removed.redalert"),
            new RemovedSpec(13, "HONEY_BLOCK", "Sticky Feet", "&7Sluggish movement removed.", "sticky", "omnipanel.removed.sticky"),
            new RemovedSpec(14, "POINTED_DRIPSTONE", "Gravity Slam", "&7Launch then hurt a little.", "gravity_slam", "omnipanel.removed.gravityslam"),
            new RemovedSpec(15, "SPONGE", "Dry Out", "&7Hunger + weakness mix.", "dryout", "omnipanel.removed.dryout"),
            new RemovedSpec(16, "FERMENTED_SPIDER_EYE", "Curse Mix", "&7Poison, nausea and darkness.", "curse_mix", "omnipanel.removed.cursemix"),
            new RemovedSpec(19, "BOOK", "Fake Warning", "&7Title warning as if punished.", "fake_warning", "omnipanel.removed.fakewarning"),
            new RemovedSpec(20, "WRITABLE_BOOK", "Fake Ban Screen", "&7Scary fake punishment title.", "fake_ban", "omnipanel.removed.fakeban"),
            new RemovedSpec(21, "CLOCK", "Time Warp", "&7Nausea and blindness pulse.", "time_warp", "omnipanel.removed.timewarp"),
            new RemovedSpec(22, "FEATHER", "Float Storm", "&7Levitation plus glow.", "float_storm", "omnipanel.removed.floatstorm"),
            new RemovedSpec(23, "GOLDEN_APPLE", "Heatwave", "&7Fire plus confusion combo.", "heatwave", "omnipanel.removed.heatwave"),
            new RemovedSpec(24, "REDSTONE_TORCH", "Alarm Loop", "&7Sound alarm spam.", "alarm_loop", "omnipanel.removed.alarms"),
            new RemovedSpec(25, "TOTEM_OF_UNDYING", "Fake Save", "&7Totem sound and title fakeout.", "fake_save", "omnipanel.removed.fakesave"),
            new RemovedSpec(28, "DRAGON_BREATH", "Purple Panic", "&7Darkness and poison pulse.", "purple_panic", "omnipanel.removed.purplepanic"),
            new RemovedSpec(29, "ENDER_PEARL", "Blink Up", "&7Pop them a few blocks upward.", "blink_up", "omnipanel.removed.blinkup"),
            new RemovedSpec(30, "SNOWBALL", "Cold Snap", "&7Freeze with a launch pop.", "cold_snap", "omnipanel.removed.coldsnap"),
            new RemovedSpec(31, "LANTERN", "Spotlight", "&7Glow marker and bell ping.", "spotlight", "omnipanel.removed.spotlight"),
            new RemovedSpec(32, "PUMPKIN", "Halloween Mode", "&7Darkness + scary sounds.", "halloween", "omnipanel.removed.halloween"),
            new RemovedSpec(33, "WITHER_SKELETON_SKULL", "Skull Curse", "&7Wither + weakness combo.", "skull_curse", "omnipanel.removed.skullcurse"),
            new RemovedSpec(34, "BONE", "Rattle Bones", "&7Skeleton-style scare ping.", "rattle_bones", "omnipanel.removed.rattlebones")
    };

    private static final RemovedSpec[] REMOVED_PAGE4 = new RemovedSpec[]{
            new RemovedSpec(10, "DECORATED_POT", "Pot Crash", "&7Ceramic crack scare and title.", "pot_crash", "omnipanel.removed.potcrash"),
            new RemovedSpec(11, "MOSS_BLOCK", "Swamp Slump", "&7Weakness and slow combo.", "swamp_slump", "omnipanel.removed.swampslump"),
            new RemovedSpec(12, "SPONGE", "Dry Panic", "&7Hunger and fire fakeout.", "dry_panic", "omnipanel.removed.drypanic"),
            new RemovedSpec(13, "BREEZE_ROD", "Wind Flick", "&7Strong launch pop removed.", "wind_flick", "omnipanel.removed.windflick"),
            new RemovedSpec(14, "TRIAL_KEY", "Trial Warning", "&7Broadcast-style panic title.", "trial_warning", "omnipanel.removed.trialwarning"),
            new RemovedSpec(15, "OMINOUS_TRIAL_KEY", "Ominous Trial", "&7Darkness plus wither sting.", "ominous_trial", "omnipanel.removed.ominoustrial"),
            new RemovedSpec(16, "HONEYCOMB", "Sticky Buzz", "&7Sticky movement and sound spam.", "sticky_buzz", "omnipanel.removed.stickybuzz"),
            new RemovedSpec(19, "REDSTONE_BLOCK", "Server Alarm", "&7Alarm loop and red alert title.", "server_alarm", "omnipanel.removed.serveralarm"),
            new RemovedSpec(20, "OBSIDIAN", "Void Lock", "&7Darkness, weakness and stillness.", "void_lock", "omnipanel.removed.voidlock"),
            new RemovedSpec(21, "TORCH", "Flash Burn", "&7Tiny fire pulse with glow.", "flash_burn", "omnipanel.removed.flashburn"),
            new RemovedSpec(22, "EGG", "Bird Panic", "&7Pop sound and launch fakeout.", "bird_panic", "omnipanel.removed.birdpanic"),
            new RemovedSpec(23, "ENDER_CHEST", "Echo Box", "&7Ender noise, darkness and title.", "echo_box", "omnipanel.removed.echobox"),
            new RemovedSpec(24, "RESPAWN_ANCHOR", "Anchor Boom", "&7Explosion scare with purple panic.", "anchor_boom", "omnipanel.removed.anchorboom"),
            new RemovedSpec(25, "DRIED_KELP", "Sea Sickness", "&7Nausea and hunger combo.", "sea_sickness", "omnipanel.removed.seasickness"),
            new RemovedSpec(28, "CHAIN", "Chain Lock", "&7Strong slow and jump lock.", "chain_lock", "omnipanel.removed.chainlock"),
            new RemovedSpec(29, "GOLDEN_HELMET", "Fake Staff Watch", "&7Title warning that staff is watching.", "fake_staff_watch", "omnipanel.removed.fakestaffwatch"),
            new RemovedSpec(30, "BONE_BLOCK", "Bone Rattle+", "&7Extra skeleton scare package.", "bone_rattle_plus", "omnipanel.removed.bonerattleplus"),
            new RemovedSpec(31, "CLOCK", "Lag Clock", "&7Time warp and alarm sounds.", "lag_clock", "omnipanel.removed.lagclock"),
            new RemovedSpec(32, "CARVED_PUMPKIN", "Mask Panic", "&7Halloween style scare title.", "mask_panic", "omnipanel.removed.maskpanic"),
            new RemovedSpec(33, "LIGHTNING_ROD", "Storm Cage", "&7Thunder, glow and freeze mix.", "storm_cage", "omnipanel.removed.stormcage"),
            new RemovedSpec(34, "MUSIC_DISC_11", "Disc Horror", "&7Creepy sound scare combo.", "disc_horror", "omnipanel.removed.dischorror")
    };

    private static final ActionSpec[] PLAYER_ACTIONS_PAGE5 = new ActionSpec[]{
            new ActionSpec(10, "Potion Cleanse", "CAULDRON", "potion_cleanse", 0, 0, "omnipanel.action.potioncleanse", "&7Clear effects and stop fire cleanly."),
            new ActionSpec(11, "Air Jail", "GLASS_PANE", "air_jail", 200, 0, "omnipanel.action.airjail", "&7Pop target up and hold them slow."),
            new ActionSpec(12, "Ground Root", "MANGROVE_ROOTS", "ground_root", 240, 4, "omnipanel.action.groundroot", "&7Lock movement near the ground."),
            new ActionSpec(13, "Flash Inspect", "LANTERN", "flash_inspect", 0, 0, "omnipanel.action.flashinspect", "&7Quick inspect plus title ping."),
            new ActionSpec(14, "Safe Pull", "TRIPWIRE_HOOK", "safe_pull", 0, 0, "omnipanel.action.safepull", "&7Bring target safely without launch."),
            new ActionSpec(15, "Soft Smite", "LIGHTNING_ROD", "soft_smite", 0, 0, "omnipanel.action.softsmite", "&7Lightning effect without heavy punishment."),
            new ActionSpec(16, "Freeze Mark", "BLUE_STAINED_GLASS", "freeze_lock", 240, 5, "omnipanel.action.freeze", "&7Freeze the target without glow."),
            new ActionSpec(19, "Blind + Pull", "TINTED_GLASS", "blind_pull", 160, 0, "omnipanel.action.blindpull", "&7Blind then pull toward staff."),
            new ActionSpec(20, "Armor Check", "IRON_CHESTPLATE", "armor_check", 0, 0, "omnipanel.action.armorcheck", "&7Quick armor audit and ping."),
            new ActionSpec(21, "Inventory Check", "CHEST", "inventory_check", 0, 0, "omnipanel.action.inventorycheck", "&7Quick inventory audit ping."),
            new ActionSpec(22, "Teleport Down", "POINTED_DRIPSTONE", "teleport_down", 0, 0, "omnipanel.action.teleportdown", "&7Move target a few blocks downward safely."),
            new ActionSpec(23, "Mobility Reset", "LEATHER_BOOTS", "mobility_reset", 0, 0, "omnipanel.action.mobilityreset", "&7Clear flight, velocity and movement effects."),
            new ActionSpec(24, "Quick Warning FX", "PAPER", "quick_warning_fx", 0, 0, "omnipanel.action.quickwarningfx", "&7Send a visible warning title and ping."),
            new ActionSpec(25, "Target Ping", "BELL", "target_ping", 0, 0, "omnipanel.action.targetping", "&7Bell ping and title pulse only."),
            new ActionSpec(28, "Pop Up", "WIND_CHARGE", "pop_up", 0, 0, "omnipanel.action.popup", "&7Small upward pop."),
            new ActionSpec(29, "Soft Launch", "FIREWORK_STAR", "soft_launch", 0, 0, "omnipanel.action.softlaunch", "&7Gentle launch for repositioning."),
            new ActionSpec(30, "Freeze + Dark", "SCULK_SENSOR", "freeze_dark", 200, 4, "omnipanel.action.freezedark", "&7Freeze target in darkness."),
            new ActionSpec(31, "Alert Title", "RED_BANNER", "alert_title", 0, 0, "omnipanel.action.alerttitle", "&7Large staff alert title."),
            new ActionSpec(32, "Slow + Hunger", "DRIED_KELP", "slow_hunger", 300, 1, "omnipanel.action.slowhunger", "&7Slow movement and drain hunger."),
            new ActionSpec(33, "Weak + Dark", "BLACKSTONE", "weak_dark", 240, 0, "omnipanel.action.weakdark", "&7Weakness plus darkness."),
            new ActionSpec(34, "Reset + Return", "COMPASS", "reset_return", 0, 0, "omnipanel.action.resetreturn", "&7Reset state then bring back to staff.")
    };

    /**
     * Each key in the removed tables has its own case or a shared case in runRemoved. Its default
     * branch is reached only by a key that has no case.
     */
    private static final RemovedSpec[] REMOVED_PAGE5 = new RemovedSpec[]{
            new RemovedSpec(10, "AMETHYST_CLUSTER", "Crystal Ring", "&7Sparkly panic with glow and sounds.", "crystal_ring", "omnipanel.removed.crystalring"),
            new RemovedSpec(11, "HONEY_BOTTLE", "Sticky Slide", "&7Slow, hunger and bee buzz.", "sticky_slide", "omnipanel.removed.stickyslide"),
            new RemovedSpec(12, "MUD", "Mud Feet", "&7Heavy slow walk removed.", "mud_feet", "omnipanel.removed.mudfeet"),
            new RemovedSpec(13, "GOAT_HORN", "Horn Blast", "&7Loud horn scare package.", "horn_blast", "omnipanel.removed.hornblast"),
            new RemovedSpec(14, "COPPER_BULB", "Blink Scare", "&7Flash title and eerie sound.", "blink_scare", "omnipanel.removed.blinkscare"),
            new RemovedSpec(15, "SLIME_BALL", "Bounce Trap", "&7Bounce and nausea mix.", "bounce_trap", "omnipanel.removed.bouncetrap"),
            new RemovedSpec(16, "POWDER_SNOW_BUCKET", "Cold Cage", "&7Freeze plus darkness.", "cold_cage", "omnipanel.removed.coldcage"),
            new RemovedSpec(19, "BELL", "Public Panic", "&7Repeated bell and warning title.", "public_panic", "omnipanel.removed.publicpanic"),
            new RemovedSpec(20, "TNT", "Fake TNT", "&7Primed TNT scare only.", "fake_tnt", "omnipanel.removed.faketnt"),
            new RemovedSpec(21, "ENDER_PEARL", "Spin Blink", "&7Blink upward with nausea.", "spin_blink", "omnipanel.removed.spinblink"),
            new RemovedSpec(22, "SHROOMLIGHT", "Orange Alert", "&7Flash burn and glow.", "orange_alert", "omnipanel.removed.orangealert"),
            new RemovedSpec(23, "SOUL_TORCH", "Soul Whisper", "&7Darkness and creepy sounds.", "soul_whisper", "omnipanel.removed.soulwhisper"),
            new RemovedSpec(24, "CHAINMAIL_HELMET", "Guard Watch", "&7Fake staff watch upgrade.", "guard_watch", "omnipanel.removed.guardwatch"),
            new RemovedSpec(25, "RAW_GOLD", "Greed Curse", "&7Weakness and hunger panic.", "greed_curse", "omnipanel.removed.greedcurse"),
            new RemovedSpec(28, "MAGMA_CREAM", "Magma Feet", "&7Fire pulse and slow.", "magma_feet", "omnipanel.removed.magmafeet"),
            new RemovedSpec(29, "OBSERVER", "Watcher", "&7Target feels watched.", "watcher", "omnipanel.removed.watcher"),
            new RemovedSpec(30, "TARGET", "Marked", "&7Long glow and title mark.", "marked", "omnipanel.removed.marked"),
            new RemovedSpec(31, "NOTE_BLOCK", "Noise Wall", "&7Multi sound spam scare.", "noise_wall", "omnipanel.removed.noisewall"),
            new RemovedSpec(32, "SCULK_SHRIEKER", "Shriek", "&7Darkness and shriek panic.", "shriek", "omnipanel.removed.shriek"),
            new RemovedSpec(33, "PHANTOM_MEMBRANE", "Phantom Fear", "&7Sky scare and nausea.", "phantom_fear", "omnipanel.removed.phantomfear"),
            new RemovedSpec(34, "PINK_PETALS", "Cute Disaster", "&7Looks harmless, feels awful.", "cute_disaster", "omnipanel.removed.cutedisaster")
    };


    /**
     * These entries come first among equal-rank specs, because allRemovedSpecs puts this table
     * ahead of pages 5, 4, 3 and 2 before a stable sort. Many keys here repeat keys on
     * REMOVED_PAGE2, such as blindness, launch and thunder. When such a key is drawn on page 1,
     * the spec sharing it in the other table is also dropped from the later pages. When the key's
     * bucket is already taken by the menu, both specs stay on the later pages.
     */
    private static final RemovedSpec[] REMOVED_TRANSFERRED_ACTIONS = new RemovedSpec[]{
            new RemovedSpec(10, "BLACK_DYE", "Blind Burst", "&7Quick blindness removed.", "blindness", "omnipanel.removed.blindburst"),
            new RemovedSpec(11, "COBWEB", "Slow Trap", "&7Heavy slow for a short removed.", "freeze", "omnipanel.removed.slowtrap"),
            new RemovedSpec(12, "AMETHYST_SHARD", "Reverse Play", "&7Nausea spin panic.", "spin", "omnipanel.removed.reverseplay"),
            new RemovedSpec(13, "FIREWORK_ROCKET", "Pop Launch", "&7Launch the target upward.", "launch", "omnipanel.removed.poplaunch"),
            new RemovedSpec(14, "SHULKER_SHELL", "Float Burst", "&7Short levitation scare.", "levitation", "omnipanel.removed.floatburst"),
            new RemovedSpec(15, "FLINT_AND_STEEL", "Flash Burn", "&7Quick fire scare.", "ignite", "omnipanel.removed.flashburn2"),
            new RemovedSpec(16, "SCULK", "Dark Veil", "&7Darkness panic removed.", "darkness", "omnipanel.removed.darkveil"),
            new RemovedSpec(19, "ROTTEN_FLESH", "Hunger Curse", "&7Drain hunger fast.", "hunger", "omnipanel.removed.hungercurse"),
            new RemovedSpec(20, "WOODEN_SWORD", "Weakling", "&7Weakness debuff removed.", "weakness", "omnipanel.removed.weakling"),
            new RemovedSpec(21, "FISHING_ROD", "Yoink", "&7Pull the target toward you.", "pull", "omnipanel.removed.yoink"),
            new RemovedSpec(22, "SKELETON_SKULL", "Fake Death", "&7Death-screen scare.", "fake_death", "omnipanel.removed.fakedeath2"),
            new RemovedSpec(23, "TRIDENT", "Thunder Crack", "&7Lightning scare removed.", "thunder", "omnipanel.removed.thundercrack")
    };

    /**
     * A key's position in this list is its sort rank in sortActions. Unlisted keys rank 1000 and
     * keep their concatenation order, because List.sort is stable. Example: inspect ranks 1 and
     * heal ranks 13, so Quick Inspect sorts ahead of Heal Target, while kill is unlisted and sorts
     * after night_vision and invisibility.
     */
    private static final String[] PLAYER_ACTION_PRIORITY = new String[]{
            "flash_inspect", "inspect", "inventory_check", "armor_check",
            "target_ping", "quick_warning_fx", "mark_staff",
            "bring_here", "safe_pull", "send_spawn", "reset_return",
            "teleport_up", "teleport_down",
            "heal", "feed", "heal_clear", "potion_cleanse", "reset_state", "mobility_reset",
            "clear_effects", "soft_freeze", "hard_freeze", "freeze_mark", "freeze_dark", "air_jail", "ground_root",
            "toggle_fly", "survival", "adventure", "creative", "spectator",
            "clear_inventory", "strip_armor", "safe_return", "soft_smite", "smite",
            "night_vision", "invisibility"
    };

    /**
     * Sort ranks for sortRemoveds, matched case-insensitively against spec keys. Example:
     * blindness ranks 1 and thunder 12, so the blindness specs lead the pool, while poison and
     * watcher are unlisted, rank 1000 and follow in concatenation order.
     */
    private static final String[] REMOVED_PRIORITY = new String[]{
            "reverseplay", "blindness", "freeze", "spin", "launch", "levitation",
            "ignite", "darkness", "hunger", "weakness", "pull", "fake_death",
            "thunder",
            "server_alarm", "disc_horror", "storm_cage", "void_lock", "flash_burn", "fake_tnt",
            "blast_fakeout", "shriek", "soul_whisper", "public_panic", "alarm_loop",
            "noise_wall", "horn_blast", "spotlight", "mask_panic", "skull_curse", "halloween",
            "pot_crash", "swamp_slump", "dry_panic", "wind_flick"
    };


    /**
     * Fill order for page-1 slots: the three inner rows first, then rows 4 and 5 (row 5 without
     * slot 49), then the border columns and last the top row. Slots 49 and 53 are not listed, so
     * preferredPage1Order ranks them 1049 and 1053, after every listed slot.
     */
    private static final int[] PLAYER_PAGE1_PREFERRED_ORDER = new int[]{
            10,11,12,13,14,15,16,
            19,20,21,22,23,24,25,
            28,29,30,31,32,33,34,
            37,38,39,40,41,42,43,
            46,47,48,50,51,52,
            9,17,18,26,27,35,36,44,45,0,1,2,3,4,5,6,7,8
    };

    private static final int[] REMOVED_PAGE1_PREFERRED_ORDER = new int[]{
            10,11,12,13,14,15,16,
            19,20,21,22,23,24,25,
            28,29,30,31,32,33,34,
            37,38,39,40,41,42,43,
            46,47,48,50,51,52,
            9,17,18,26,27,35,36,44,45,0,1,2,3,4,5,6,7,8
    };

    public static void polishPlayerActionsMenu(Object panel, Object event,
                                               Object context) {
    }

    /**
     * Acts on a view that is already open, and only when the lowered title contains "unavailable"
     * and the viewer holds one of the section grants. Page 2 and later are repainted in place from
     * the remaining list. Page 1 keeps the base menu's items and overwrites only filler slots. Any
     * Throwable is swallowed, so a reflection error leaves the menu as it was drawn.
     */
    public static void polishDisabledRouteMenu(Object panel, Object event,
                                               Object context) {
        try {
            String title = lowerTitle(event);
            Object inv = getTopInventoryFromEvent(event);
            // The title check also matches the later page titles from dynamicRemovedTitle, because
            // their lowered form still contains "unavailable".
            if (inv == null || !title.contains("unavailable")) return;
            Object viewer = currentViewer(event);
            if (!hasAny(viewer, removedSectionPerms())) return;
            // A title without "page n" parses as 1, so the base menu's own title takes the page-1
            // path.
            int page = parsePatchedPage(title);
            if (page >= 2) {
                populateDisabledRoutePage(panel, inv, viewer, page);
            } else {
                LinkedHashMap<Integer, RemovedSpec> page1 = rebuildDisabledRoutePage1(panel, inv, viewer);
                // Arrow at 45 only when something is left for page 2. Its name contains
                // "unavailable", which is what the page-1 click handler matches to open page 2
                // from this slot. A spec placed at 45 is dropped from page 1 so a later page lists it.
                if (remainingRemoveds(viewer) > 0) {
                    page1.remove(45);
                    setItem(inv, 45, named(viewer,
                            mat("ARROW"), "&dUnavailable", lore(viewer,
                                    "&7Open page 2 for more chaos tools",
                                    "&7and cleaner disabled effects.")));
                }
            }
        } catch (Throwable ignored) {
        }
    }


    /**
     * Draws seven admin buttons into slots 18 to 24 of any view whose title contains "admin
     * tools". A button is drawn only when canUseAdminTool passes for its node, and otherwise the
     * slot is emptied, so the layout follows the checks that handleAdminToolsClick repeats on
     * click. A failure partway leaves the earlier buttons drawn and the later slots untouched.
     */
    public static void polishAdminToolsMenu(Object panel, Object event) {
        try {
            String title = lowerTitle(event);
            Object inv = getTopInventoryFromEvent(event);
            if (inv == null || !title.contains("admin tools"))
                return;
            Object viewer = currentViewer(event);
            putAdmin(inv, viewer, 18, "CHEST", "&6Give Full Loadout",
                    new String[]{
                            "&7Matrix Sword + 9x9 Pickaxe + Tree Chopper + Ban Hammer.",
                            "&eOne click for the full admin kit."
                    }, canUseAdminTool(viewer, "omnipanel.admintools.giveloadout"));
            putAdmin(inv, viewer, 19, "COMPASS", "&bRefresh Loadout",
                    new String[]{
                            "&7Clear patched tools and issue a clean loadout.",
                            "&7Useful if a tool went missing."
                    }, canUseAdminTool(viewer, "omnipanel.admintools.refreshloadout"));
            putAdmin(inv, viewer, 20, "PLAYER_HEAD", "&dLive Skins Refresh",
                    new String[]{
                            "&7Re-apply a live skin update.",
                            "&eUseful after skin changes."
                    }, canUseAdminTool(viewer, "omnipanel.admintools.liveskins"));
            putAdmin(inv, viewer, 21, "TOTEM_OF_UNDYING", "&aGod Mode",
                    new String[]{"&7Toggle patched god mode."}, canUseAdminTool(viewer, "omnipanel.admintools.godmode"));
            putAdmin(inv, viewer, 22, "BARRIER", "&cClear Admin Tools",
                    new String[]{"&7Remove patched admin tools instantly."}, canUseAdminTool(viewer, "omnipanel.admintools.cleartools"));
            putAdmin(inv, viewer, 23, "PAPER", "&fTool Status",
                    new String[]{
                            "&7Checks the patched admin-tool bridge.",
                            "&aShould appear and work reliably."
                    }, canUseAdminTool(viewer, "omnipanel.admintools.toolstatus"));
            putAdmin(inv, viewer, 24, "PACKED_ICE", "&bQuick Freeze",
                    new String[]{
                            "&7Freeze selected target or yourself.",
                            "&eFast moderation utility."
                    }, canUseAdminTool(viewer, "omnipanel.admintools.quickfreeze"));
        } catch (Throwable ignored) {
        }
    }

    public static boolean handleExtraPlayerActionsClick(Object panel, Object event, int slot) {
        return false;
    }

    /**
     * Returns true when the click belonged to the disabled-route menu and was dealt with, and
     * false to leave it to the caller. Page 1 resolves slots through the stored
     * REMOVED_PAGE1_SLOT_MAP, so only slots filled by this viewer's last rebuild run a spec. Later
     * pages resolve a slot by its position in the remaining list. A PermissionBlocked becomes the
     * permission message, and any other Throwable reports the click as not handled.
     */
    public static boolean handleExtraRemovedClick(Object panel, Object event,
                                                  int slot) {
        try {
            String title = lowerTitle(event);
            if (!title.contains("unavailable")) return false;
            Object viewer = currentViewer(event);
            // Lowered display name of the clicked item with section signs removed; it is empty
            // when the slot is empty or the item has no name.
            String name = lower(itemDisplayName(currentItem(event)));
            int page = parsePatchedPage(title);

            if (page == 1) {
                String material = materialName(currentItem(event));
                // Expand is tested before the spec lookup, so a click on slot 53 opens page 2 when
                // one exists, whatever item is in that slot.
                boolean isExpand = slot == 53 || name.contains("unavailable") || ("ARROW".equals(material) && name.contains("removed"));
                if (isExpand) {
                    cancel(event);
                    // extraRemovedPages counts the specs left after the stored page-1 map, so it
                    // is 0 when page 1 already shows every spec the viewer may use.
                    if (extraRemovedPages(viewer) <= 0) {
                        sendPrefixed(panel, viewer, "&cNo extra removed pages are available for your permissions.");
                        return true;
                    }
                    // openRemovedPage opens a new inventory whose title carries page 2, and later
                    // clicks in it go through the later-page branch below.
                    openRemovedPage(panel, viewer, 2);
                    return true;
                }
                // Null means the slot got no spec in the last page-1 rebuild: filler, one of the
                // base menu's own items, or no stored map. The click is then left to the caller
                // without being cancelled.
                RemovedSpec spec = page1RemovedSpec(viewer, slot);
                if (spec == null) return false;

                // The event is cancelled before any refusal, so the clicked item stays in place
                // even when the action does not run.
                cancel(event);
                // The target comes from the panel's session, not from the menu. Null covers both
                // no selection and a selected player who is no longer online.
                Object target = selectedTargetPlayer(panel, event);
                if (target == null) {
                    sendPrefixed(panel, viewer, "&cNo target selected.");
                    return true;
                }
                // The permission is checked again on click because the slot map was built when the
                // menu was drawn, and the viewer's permissions can change while it is open.
                if (!hasAny(viewer, spec.permission, "omnipanel.removed.all", "omnipanel.section.disabledroute.all", "omnipanel.section.all", "omnipanel.admin")) {
                    sendPrefixed(panel, viewer, "&cYou do not have permission for that removed.");
                    return true;
                }
                runRemoved(panel, viewer, target, spec);
                actorMessage(panel, viewer, "&dUsed &f" + spec.name + " &don &f" + safeName(target));
                return true;
            }

            // On later pages every click is cancelled and reported handled, including clicks on
            // filler and on empty content slots.
            cancel(event);
            // Back goes to the panel's own openRemovedMenu, looked up by name through invoke.
            if (slot == 49 || name.equals("back") || name.contains("return to unavailable")) {
                invoke(panel, "openRemovedMenu", viewer);
                return true;
            }
            // The arrow bounds match populateDisabledRoutePage: previous only from page 3 on, next
            // only below 1 + extraRemovedPages. Example: 30 remaining specs give 2 extra pages, so
            // the last page is 3, and slot 53 there falls through to the spec lookup. That slot is
            // not a content slot, so it resolves to null.
            if (slot == 45 && page > 2) {
                openRemovedPage(panel, viewer, page - 1);
                return true;
            }
            if (slot == 53 && page < 1 + extraRemovedPages(viewer)) {
                openRemovedPage(panel, viewer, page + 1);
                return true;
            }

            // visibleRemovedSpec recomputes the remaining list at click time from current
            // permissions and the stored page-1 map.
            RemovedSpec spec = visibleRemovedSpec(viewer, slot, page);
            if (spec == null) return true;
            Object target = selectedTargetPlayer(panel, event);
            if (target == null) {
                sendPrefixed(panel, viewer, "&cNo target selected.");
                return true;
            }
            if (!hasAny(viewer, spec.permission, "omnipanel.removed.all", "omnipanel.section.disabledroute.all", "omnipanel.section.all", "omnipanel.admin")) {
                sendPrefixed(panel, viewer, "&cYou do not have permission for that removed.");
                return true;
            }
            runRemoved(panel, viewer, target, spec);
            actorMessage(panel, viewer, "&dUsed &f" + spec.name + " &don &f" + safeName(target));
            return true;
        } catch (PermissionBlocked blocked) {
            try {
                Object viewer = currentViewer(event);
                sendPrefixed(panel, viewer, "&cYou do not have permission for that removed.");
            } catch (Throwable ignored) {
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Once the title matches, the click is cancelled before the slot switch. Clicks on any slot of
     * that view are therefore cancelled, even those that return false. Each button case first
     * calls requireAdminToolPerm, which messages the viewer and throws PermissionBlocked when
     * access is missing. That exception is caught below and reported as handled.
     */
    public static boolean handleAdminToolsClick(Object panel, Object event,
                                                int slot) {
        try {
            String title = lowerTitle(event);
            if (!title.contains("admin tools")) return false;
            Object viewer = currentViewer(event);
            cancel(event);
            switch (slot) {
                case 18 -> {
                    requireAdminToolPerm(panel, viewer, event, "omnipanel.admintools.giveloadout");
                    // Both loadout buttons call giveTool with the same key. The refresh button
                    // first clears the tools tracked by the hotfix class, then issues the same
                    // loadout.
                    giveTool(panel, viewer, "full_loadout");
                    actorMessage(panel, viewer, "&aIssued the patched admin loadout.");
                    return true;
                }
                case 19 -> {
                    requireAdminToolPerm(panel, viewer, event, "omnipanel.admintools.refreshloadout");
                    clearAdminTools(panel, viewer);
                    giveTool(panel, viewer, "full_loadout");
                    actorMessage(panel, viewer, "&bRefreshed your patched admin loadout.");
                    return true;
                }
                case 20 -> {
                    requireAdminToolPerm(panel, viewer, event, "omnipanel.admintools.liveskins");
                    // The skin refresh runs as a console command with the viewer's name appended.
                    // dispatchConsole swallows errors, so the confirmation is sent whether or not
                    // the command ran.
                    dispatchConsole("skinrestorer:skinupdate " + safeName(viewer));
                    actorMessage(panel, viewer, "&dTriggered a live skin refresh.");
                    return true;
                }
                case 21 -> {
                    requireAdminToolPerm(panel, viewer, event, "omnipanel.admintools.godmode");
                    // toggleGodMode returns false when the hotfix call fails, so a failure shows
                    // the disabled message.
                    actorMessage(panel, viewer, toggleGodMode(panel, viewer) ? "&aGod mode enabled." : "&cGod mode disabled.");
                    return true;
                }
                case 22 -> {
                    requireAdminToolPerm(panel, viewer, event, "omnipanel.admintools.cleartools");
                    // The count comes from the hotfix method, and 0 is shown both when no tools
                    // were held and when the call failed.
                    actorMessage(panel, viewer, "&cCleared &f" + clearAdminTools(panel, viewer) + " &cpatched admin tools.");
                    return true;
                }
                case 23 -> {
                    requireAdminToolPerm(panel, viewer, event, "omnipanel.admintools.toolstatus");
                    actorMessage(panel, viewer, "&aPatched admin bridge is alive and responding.");
                    return true;
                }
                case 24 -> {
                    requireAdminToolPerm(panel, viewer, event, "omnipanel.admintools.quickfreeze");
                    // Falls back to the clicking player when nothing is selected or the selected
                    // player is offline. Slowness at amplifier 255 and jump boost at 200 are
                    // applied for 300 ticks, fifteen seconds.
                    Object target = selectedOrSelf(panel, event);
                    applyEffect(target, "SLOWNESS", 300, 255);
                    applyEffect(target, "JUMP_BOOST", 300, 200);
                    actorMessage(panel, viewer, "&bQuick-froze &f" + safeName(target));
                    return true;
                }
            }
            return false;
        } catch (PermissionBlocked blocked) {
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Sends the refusal itself and then throws, so the case body stops at the throw and the catch
     * in the click handler returns true without a second message.
     */
    private static void requireAdminToolPerm(Object panel, Object viewer, Object event, String perm) throws Exception {
        if (!canUseAdminTool(viewer, perm)) {
            sendPrefixed(panel, viewer, "&cYou do not have access to that admin tool.");
            throw new PermissionBlocked();
        }
    }

    /**
     * True when the viewer has the tool's own node or one of four broader grants. The same check
     * decides whether polishAdminToolsMenu draws a button and whether a click on it runs.
     */
    private static boolean canUseAdminTool(Object viewer, String perm) {
        return hasAny(viewer, perm, "omnipanel.admintools.all", "omnipanel.section.admintools.all", "omnipanel.section.all", "omnipanel.admin");
    }

    private static String[] adminSectionPerms() {
        return new String[]{"omnipanel.section.admintools", "omnipanel.section.admintools.all", "omnipanel.section.all", "omnipanel.admin"};
    }

    /**
     * Grants that let a viewer see the extra disabled-route content at all. Per-spec permissions
     * are checked separately when specs are listed and when they are clicked.
     */
    private static String[] removedSectionPerms() {
        return new String[]{"omnipanel.section.disabledroute", "omnipanel.section.disabledroute.all", "omnipanel.removed.all", "omnipanel.section.all", "omnipanel.admin"};
    }

    private static String[] page2ActionPerms() {
        LinkedHashSet<String> out = new LinkedHashSet<String>();
        for (ActionSpec spec : PLAYER_ACTIONS_PAGE2) out.add(spec.permission);
        for (ActionSpec spec : PLAYER_ACTIONS_PAGE3) out.add(spec.permission);
        for (ActionSpec spec : PLAYER_ACTIONS_PAGE4) out.add(spec.permission);
        for (ActionSpec spec : PLAYER_ACTIONS_PAGE5) out.add(spec.permission);
        out.add("omnipanel.action.all");
        out.add("omnipanel.section.playeractions");
        out.add("omnipanel.section.playeractions.all");
        out.add("omnipanel.section.all");
        out.add("omnipanel.admin");
        return out.toArray(new String[0]);
    }

    private static ActionSpec playerActionSpec(int slot, int page) {
        ActionSpec[] arr = page == 4 ? PLAYER_ACTIONS_PAGE4 : (page == 3 ? PLAYER_ACTIONS_PAGE3 : PLAYER_ACTIONS_PAGE2);
        for (ActionSpec spec : arr) if (spec.slot == slot) return spec;
        return null;
    }

    private static RemovedSpec removedPage1Spec(int slot) {
        return null;
    }

    /**
     * Key for the per-viewer slot maps: the string form of getUniqueId, or the identity hash when
     * that call fails. For a null viewer the fallback yields "0", because
     * System.identityHashCode(null) is 0.
     */
    private static String viewerKey(Object viewer) {
        try {
            return String.valueOf(invoke(viewer, "getUniqueId"));
        } catch (Throwable ignored) {
            return String.valueOf(System.identityHashCode(viewer));
        }
    }

    private static int page1PlayerActionCount(Object viewer) {
        LinkedHashMap<Integer, ActionSpec> map = PLAYER_PAGE1_SLOT_MAP.get(viewerKey(viewer));
        return map == null ? 0 : map.size();
    }

    private static int page1RemovedCount(Object viewer) {
        LinkedHashMap<Integer, RemovedSpec> map = REMOVED_PAGE1_SLOT_MAP.get(viewerKey(viewer));
        return map == null ? 0 : map.size();
    }

    private static ActionSpec page1PlayerActionSpec(Object viewer, int slot) {
        LinkedHashMap<Integer, ActionSpec> map = PLAYER_PAGE1_SLOT_MAP.get(viewerKey(viewer));
        return map == null ? null : map.get(slot);
    }

    /**
     * Null when the viewer has no stored map yet or when the last rebuild left that slot without a
     * spec.
     */
    private static RemovedSpec page1RemovedSpec(Object viewer, int slot) {
        LinkedHashMap<Integer, RemovedSpec> map = REMOVED_PAGE1_SLOT_MAP.get(viewerKey(viewer));
        return map == null ? null : map.get(slot);
    }

    /**
     * Pairs the i-th filtered action spec with the i-th preferred free slot, draws it, and stores
     * the map for this viewer in place of any earlier one. Specs beyond the free slots are not
     * drawn and stay in the remaining list for the later pages.
     */
    private static LinkedHashMap<Integer, ActionSpec> rebuildPlayerActionsPage1(Object panel, Object inv, Object viewer) throws Exception {
        LinkedHashMap<Integer, ActionSpec> map = new LinkedHashMap<Integer, ActionSpec>();
        List<ActionSpec> specs = filteredPage1PlayerActionSpecs(inv, viewer);
        List<Integer> slots = replaceableSlots(inv, false, specs.size());
        int shown = Math.min(specs.size(), slots.size());
        for (int i = 0; i < shown; i++) {
            int slot = slots.get(i);
            ActionSpec spec = specs.get(i);
            setActionItem(inv, viewer, slot, spec.material, "&b" + spec.name, spec.lore);
            map.put(slot, spec);
        }
        PLAYER_PAGE1_SLOT_MAP.put(viewerKey(viewer), map);
        return map;
    }

    /**
     * Pairs the i-th filtered spec with the i-th free slot in preferred order. Example: with 40
     * filtered specs and 12 free slots, the first 12 by priority are drawn and mapped. Every
     * visible spec whose key is not among those 12 becomes the remaining list behind the page-2
     * arrow. The new map replaces the stored one even when it is empty, and an empty map makes
     * remainingRemovedSpecs return every visible spec.
     */
    private static LinkedHashMap<Integer, RemovedSpec> rebuildDisabledRoutePage1(Object panel, Object inv, Object viewer) throws Exception {
        LinkedHashMap<Integer, RemovedSpec> map = new LinkedHashMap<Integer, RemovedSpec>();
        List<RemovedSpec> specs = filteredPage1RemovedSpecs(inv, viewer);
        List<Integer> slots = replaceableSlots(inv, true, specs.size());
        int shown = Math.min(specs.size(), slots.size());
        for (int i = 0; i < shown; i++) {
            int slot = slots.get(i);
            RemovedSpec spec = specs.get(i);
            putRemoved(inv, viewer, slot, spec.material, "&d" + spec.name, spec.lore);
            map.put(slot, spec);
        }
        REMOVED_PAGE1_SLOT_MAP.put(viewerKey(viewer), map);
        return map;
    }

    /**
     * Collects the slots whose current item counts as filler for this menu kind, skipping slot 49,
     * and sorts them by preferredPage1Order. The list can be shorter or longer than the number of
     * specs, and the callers draw only min(specs, slots). Example: filler at 10, 11, 45 and 53
     * with 3 specs needed counts 3 outside 53, which is not more than 3, so 53 stays and the order
     * is 10, 11, 45, 53.
     */
    private static List<Integer> replaceableSlots(Object inv, boolean removed, int needed) throws Exception {
        ArrayList<Integer> slots = new ArrayList<Integer>();
        int size = (Integer) invoke(inv, "getSize");
        // slot 53 is skipped when the specs outnumber the free slots outside it
        boolean reserve53 = needed > countReplaceableSlots(inv, removed, false);
        for (int slot = 0; slot < size; slot++) {
            if (slot == 49) continue;
            if (reserve53 && slot == 53) continue;
            Object item = invoke(inv, "getItem", slot);
            String mat = materialName(item);
            if (removed ? isReplaceableRemovedMaterial(mat) : isReplaceablePlayerActionMaterial(mat)) {
                slots.add(slot);
            }
        }
        slots.sort((a, b) -> Integer.compare(preferredPage1Order(a, removed), preferredPage1Order(b, removed)));
        return slots;
    }

    /**
     * Uses the same filler test as replaceableSlots; includeNavigationSlot decides whether slot 53
     * is counted. It is called only with false, which gives the free space left when 53 is held
     * back for the arrow.
     */
    private static int countReplaceableSlots(Object inv, boolean removed, boolean includeNavigationSlot) throws Exception {
        int size = (Integer) invoke(inv, "getSize");
        int count = 0;
        for (int slot = 0; slot < size; slot++) {
            if (slot == 49) continue;
            if (!includeNavigationSlot && slot == 53) continue;
            Object item = invoke(inv, "getItem", slot);
            String mat = materialName(item);
            if (removed ? isReplaceableRemovedMaterial(mat) : isReplaceablePlayerActionMaterial(mat)) count++;
        }
        return count;
    }

    /**
     * Example: slot 10 ranks 0, slot 46 ranks 28, slot 45 ranks 42 and slot 0 ranks 43. Slot 53 is
     * not listed and ranks 1053, so it sorts last.
     */
    private static int preferredPage1Order(int slot, boolean removed) {
        int[] order = removed ? REMOVED_PAGE1_PREFERRED_ORDER : PLAYER_PAGE1_PREFERRED_ORDER;
        for (int i = 0; i < order.length; i++) if (order[i] == slot) return i;
        return 1000 + slot;
    }

    /**
     * Walks the visible specs in priority order and drops a spec whose bucket is already taken,
     * either by an item the base menu shows or by an earlier kept spec. A spec is also dropped
     * when its key was already kept. Example: a golden apple anywhere in the menu marks "heal", so
     * Heal Target, Heal + Clear and Potion Cleanse all skip page 1 and go to the later pages.
     * Specs with no bucket are only deduplicated by key.
     */
    private static List<ActionSpec> filteredPage1PlayerActionSpecs(Object inv, Object viewer) throws Exception {
        List<ActionSpec> raw = visiblePlayerActionSpecs(viewer);
        Set<String> occupied = existingMenuActionHints(inv);
        ArrayList<ActionSpec> out = new ArrayList<ActionSpec>();
        HashSet<String> usedKeys = new HashSet<String>();
        HashSet<String> usedBuckets = new HashSet<String>();
        for (ActionSpec spec : raw) {
            String bucket = actionBucket(spec);
            if (bucket != null && (occupied.contains(bucket) || usedBuckets.contains(bucket))) continue;
            if (!usedKeys.add(spec.key)) continue;
            out.add(spec);
            if (bucket != null) usedBuckets.add(bucket);
        }
        return out;
    }

    /**
     * Applies the same bucket and key filter to removed specs. The hint scan reads the inventory
     * before the rebuild draws anything, so it sees only what was already in the menu. Example: a
     * bell in the menu marks "sound", so Alarm Loop, Horn Blast, Public Panic and the other
     * sound-bucket specs wait for the later pages. Sound Spam has no bucket and can still appear.
     */
    private static List<RemovedSpec> filteredPage1RemovedSpecs(Object inv, Object viewer) throws Exception {
        List<RemovedSpec> raw = visibleRemovedSpecs(viewer);
        Set<String> occupied = existingMenuRemovedHints(inv);
        ArrayList<RemovedSpec> out = new ArrayList<RemovedSpec>();
        HashSet<String> usedKeys = new HashSet<String>();
        HashSet<String> usedBuckets = new HashSet<String>();
        for (RemovedSpec spec : raw) {
            String bucket = removedBucket(spec);
            if (bucket != null && (occupied.contains(bucket) || usedBuckets.contains(bucket))) continue;
            if (!usedKeys.add(spec.key)) continue;
            out.add(spec);
            if (bucket != null) usedBuckets.add(bucket);
        }
        return out;
    }

    /**
     * Scans every slot's lowered name and material for signs that the base menu already offers an
     * action, and returns bucket names from the set actionBucket uses. Matching is by substring,
     * so "heal" also fires on any longer name containing it. Empty slots have an empty name and
     * material AIR and add nothing.
     */
    private static Set<String> existingMenuActionHints(Object inv) throws Exception {
        HashSet<String> out = new HashSet<String>();
        int size = (Integer) invoke(inv, "getSize");
        for (int i = 0; i < size; i++) {
            Object item = invoke(inv, "getItem", i);
            String name = lower(itemDisplayName(item));
            String mat = materialName(item);
            if (name.contains("heal") || "GOLDEN_APPLE".equals(mat)) out.add("heal");
            if (name.contains("feed") || name.contains("hunger") || "COOKED_BEEF".equals(mat) || "ROTTEN_FLESH".equals(mat)) out.add("feed");
            if (name.contains("bring") || name.contains("pull") || name.contains("teleport") || name.contains("tp ") || name.contains("tpall") || "ENDER_PEARL".equals(mat) || "CHORUS_FRUIT".equals(mat)) out.add("teleport");
            if (name.contains("kill") || "NETHERITE_SWORD".equals(mat) || "IRON_SWORD".equals(mat)) out.add("kill");
            if (name.contains("freeze") || name.contains("jail") || "PACKED_ICE".equals(mat) || "BLUE_ICE".equals(mat) || "IRON_BARS".equals(mat)) out.add("freeze");
            if (name.contains("clear inventory") || name.contains("clearinv") || "BARRIER".equals(mat) || "CHEST".equals(mat)) out.add("clear_inventory");
            if (name.contains("fly") || "ELYTRA".equals(mat)) out.add("toggle_fly");
            if (name.contains("glow") || name.contains("mark") || "GLOW_INK_SAC".equals(mat) || "TARGET".equals(mat)) out.add("glow");
            if (name.contains("blind") || name.contains("dark") || "BLACK_DYE".equals(mat) || "SCULK".equals(mat)) out.add("blindness");
            if (name.contains("burn") || name.contains("ignite") || "FLINT_AND_STEEL".equals(mat) || "GOLDEN_APPLE".equals(mat)) out.add("ignite");
            if (name.contains("gamemode") || name.contains("survival") || name.contains("creative") || name.contains("adventure") || name.contains("spectator") || "MAP".equals(mat) || "GRASS_BLOCK".equals(mat)) out.add("gamemode");
        }
        return out;
    }

    /**
     * Returns bucket names from the set removedBucket uses. "scare" is set by blind, dark or scare
     * in any item name, and also by black dye or sculk items.
     */
    private static Set<String> existingMenuRemovedHints(Object inv) throws Exception {
        HashSet<String> out = new HashSet<String>();
        int size = (Integer) invoke(inv, "getSize");
        for (int i = 0; i < size; i++) {
            Object item = invoke(inv, "getItem", i);
            String name = lower(itemDisplayName(item));
            String mat = materialName(item);
            if (name.contains("levitat") || "SHULKER_SHELL".equals(mat)) out.add("levitation");
            if (name.contains("launch") || name.contains("bounce") || "FIREWORK_ROCKET".equals(mat) || "SLIME_BALL".equals(mat)) out.add("launch");
            if (name.contains("blind") || name.contains("dark") || name.contains("scare") || "BLACK_DYE".equals(mat) || "SCULK".equals(mat)) out.add("scare");
            if (name.contains("fire") || name.contains("burn") || "GOLDEN_APPLE".equals(mat) || "MAGMA_CREAM".equals(mat)) out.add("fire");
            if (name.contains("sound") || name.contains("alarm") || name.contains("rattle") || "NOTE_BLOCK".equals(mat) || "BELL".equals(mat)) out.add("sound");
            if (name.contains("web") || name.contains("sticky") || "COBWEB".equals(mat) || "HONEY_BOTTLE".equals(mat)) out.add("sticky");
            if (name.contains("tnt") || name.contains("boom") || "TNT".equals(mat) || "RESPAWN_ANCHOR".equals(mat)) out.add("boom");
        }
        return out;
    }

    /**
     * Groups keys that overlap in purpose so page 1 shows at most one spec per group; null means
     * the key is not grouped. Example: bring_here, safe_pull and send_spawn share "teleport". Only
     * bring_here, ranked 7, can reach page 1, and only when the menu does not already show a
     * teleport-like item.
     */
    private static String actionBucket(ActionSpec spec) {
        switch (spec.key) {
            case "heal": case "heal_clear": case "potion_cleanse": return "heal";
            case "feed": case "slow_hunger": case "nausea_hunger": case "hunger": return "feed";
            case "bring_here": case "safe_return": case "safe_pull": case "pull_in": case "pull_hard": case "teleport_up": case "teleport_down": case "send_spawn": case "reset_return": return "teleport";
            case "kill": case "damage_pulse": case "shockwave": case "ground_slam": return "kill";
            case "freeze_lock": case "soft_freeze": case "hard_freeze": case "freeze_mark": case "freeze_dark": case "air_jail": case "ground_root": return "freeze";
            case "clear_inventory": case "inventory_check": return "clear_inventory";
            case "toggle_fly": case "mobility_reset": return "toggle_fly";
            case "glow": case "glow_quick": case "mark_staff": case "target_ping": return "glow";
            case "blindness": case "blind_glow": case "blind_dark": case "blind_weak": case "blind_pull": case "darkness": case "weak_dark": return "blindness";
            case "ignite": case "fire_pulse": return "ignite";
            case "survival": case "creative": case "adventure": case "spectator": return "gamemode";
            default: return null;
        }
    }

    /**
     * Groups for removed keys. Example: launch, bounce, bounce_trap and spin_blink share "launch".
     * Launch ranks 4 in REMOVED_PRIORITY, and of its two specs Pop Launch from the transferred
     * table sorts first, so it is the one kept when the menu has no launch-like item.
     */
    private static String removedBucket(RemovedSpec spec) {
        switch (spec.key) {
            case "levitation": case "float_storm": return "levitation";
            case "launch": case "bounce": case "bounce_trap": case "spin_blink": return "launch";
            case "blindness": case "darkness": case "void_stare": case "mask_panic": case "halloween": case "blink_scare": case "ghost_light": case "spotlight": return "scare";
            case "fire": case "heatwave": case "magma_feet": case "flash_burn": case "orange_alert": return "fire";
            case "alarm_loop": case "horn_blast": case "noise_wall": case "rattle_bones": case "disc_horror": case "server_alarm": case "public_panic": case "ringer": case "shriek": case "soul_whisper": return "sound";
            case "webbed": case "sticky": case "sticky_slide": case "mud_feet": case "cold_cage": case "cold_snap": return "sticky";
            case "fake_tnt": case "blast_fakeout": case "anchor_boom": return "boom";
            default: return null;
        }
    }

    /**
     * Items treated as filler that page-1 content may overwrite: empty or AIR slots, any stained
     * glass pane, plain glass panes, gray and light gray dye, and golden apples.
     */
    private static boolean isReplaceableRemovedMaterial(String mat) {
        return mat == null || mat.isEmpty() || "AIR".equals(mat) || mat.endsWith("STAINED_GLASS_PANE") || mat.equals("GOLDEN_APPLE") || mat.equals("GLASS_PANE") || mat.equals("GRAY_DYE") || mat.equals("LIGHT_GRAY_DYE");
    }

    /**
     * Filler test for the player-action page 1; it accepts the same materials as the removed
     * variant.
     */
    private static boolean isReplaceablePlayerActionMaterial(String mat) {
        return mat == null || mat.isEmpty() || "AIR".equals(mat) || mat.endsWith("STAINED_GLASS_PANE") || mat.equals("GLASS_PANE") || mat.equals("GRAY_DYE") || mat.equals("LIGHT_GRAY_DYE") || mat.equals("GOLDEN_APPLE") || mat.equals("BLACK_STAINED_GLASS_PANE");
    }

    private static RemovedSpec removedPage2Spec(int slot) {
        for (RemovedSpec spec : REMOVED_PAGE2) if (spec.slot == slot) return spec;
        return null;
    }

    private static RemovedSpec removedPage3Spec(int slot) {
        for (RemovedSpec spec : REMOVED_PAGE3) if (spec.slot == slot) return spec;
        return null;
    }

    private static RemovedSpec removedPage4Spec(int slot) {
        for (RemovedSpec spec : REMOVED_PAGE4) if (spec.slot == slot) return spec;
        return null;
    }

    /**
     * Dispatches on spec.key. The single-effect cases take the spec's duration and amplifier,
     * while several combined cases set some levels themselves. Any Throwable inside the switch
     * switches to the marker effect plus a bell sound. That fallback sits outside the try, so an
     * exception from it reaches the caller. Unknown keys take the same marker-and-sound path
     * through default.
     */
    private static void runPlayerAction(Object panel, Object viewer, Object target, ActionSpec spec, Object event) throws Exception {
        try {
            switch (spec.key) {
                case "heal" -> heal(target);
                case "feed" -> feed(target);
                case "bring_here" -> teleportTo(target, viewer);
                case "glow", "glow_quick", "mark_staff" -> applyEffect(target, "NO_GLOW", spec.duration > 0 ? spec.duration : 160, 0);
                // Fire ticks are at least 40, so Ignite's duration of 6 becomes 40 ticks, two
                // seconds.
                case "ignite" -> invoke(target, "setFireTicks", Math.max(40, spec.duration));
                case "extinguish" -> invoke(target, "setFireTicks", 0);
                case "blindness" -> applyEffect(target, "BLINDNESS", spec.duration, spec.amplifier);
                case "slowness", "slow_walk" -> applyEffect(target, "SLOWNESS", spec.duration, spec.amplifier);
                // Bounce sets a stronger upward speed, 1.25, than launch, 1.00. launchY replaces
                // only the vertical component.
                case "launch", "bounce" -> launchY(target, spec.key.equals("bounce") ? 1.25D : 1.00D);
                case "levitation" -> applyEffect(target, "LEVITATION", spec.duration, spec.amplifier);
                case "smite", "soft_smite" -> strikeLightning(target, true);
                case "clear_inventory" -> clearInventory(target);
                case "toggle_fly" -> toggleFly(target);
                case "freeze_lock" -> {
                    applyEffect(target, "SLOWNESS", spec.duration, spec.amplifier);
                    applyEffect(target, "JUMP_BOOST", spec.duration, 200);
                }
                // The lower-case keys become GameMode constant names when upper-cased, for example
                // "creative" becomes CREATIVE. setGamemode ignores failures.
                case "survival", "creative", "adventure", "spectator" -> setGamemode(target, spec.key.toUpperCase(Locale.ROOT));
                case "night_vision" -> applyEffect(target, "NIGHT_VISION", spec.duration, spec.amplifier);
                case "invisibility" -> applyEffect(target, "INVISIBILITY", spec.duration, spec.amplifier);
                case "nausea" -> applyEffect(target, "NAUSEA", spec.duration, spec.amplifier);
                case "kill" -> kill(target);
                case "strip_armor" -> stripArmor(target);
                case "clear_effects", "potion_cleanse" -> { clearEffects(target); invoke(target, "setFireTicks", 0); }
                case "wipe_xp" -> wipeXp(target);
                case "damage_pulse" -> damage(target, 4.0D);
                case "wither" -> applyEffect(target, "WITHER", spec.duration, spec.amplifier);
                case "darkness" -> applyEffect(target, "DARKNESS", spec.duration, spec.amplifier);
                case "jump_lock" -> applyEffect(target, "JUMP_BOOST", spec.duration, spec.amplifier);
                // safeName gives the world's name through getName and the game mode through its
                // enum name().
                case "inspect" -> sendPrefixed(panel, viewer, "&eInspect &7» &f" + safeName(target) + " &8| &7World: &f" + safeName(invoke(target, "getWorld")) + " &8| &7GM: &f" + safeName(invoke(target, "getGameMode")));
                case "flash_inspect" -> {
                    sendPrefixed(panel, viewer, "&eInspect &7» &f" + safeName(target) + " &8| &7World: &f" + safeName(invoke(target, "getWorld")) + " &8| &7GM: &f" + safeName(invoke(target, "getGameMode")));
                    applyEffect(target, "NO_GLOW", 200, 0);
                    playFirstSound(target, "BLOCK_BELL_USE", "ENTITY_EXPERIENCE_ORB_PICKUP");
                }
                case "inventory_check" -> {
                    try {
                        Object inv = invoke(target, "getInventory");
                        // Opens the target's live inventory to the viewer. If that fails, only a
                        // notice is sent. The marker effect is applied in both cases.
                        invoke(viewer, "openInventory", inv);
                    } catch (Throwable ignored) {
                        sendPrefixed(panel, viewer, "&eInventory check opened in fallback mode for &f" + safeName(target));
                    }
                    applyEffect(target, "NO_GLOW", 160, 0);
                }
                case "armor_check" -> {
                    try {
                        Object inv = invoke(target, "getInventory");
                        Object armor = invoke(inv, "getArmorContents");
                        int worn = 0;
                        // Counts armor slots that hold a non-AIR item and reports the count out of
                        // the four armor slots.
                        if (armor instanceof Object[] arr) for (Object o : arr) if (o != null && !"AIR".equals(materialName(o))) worn++;
                        sendPrefixed(panel, viewer, "&eArmor Check &7» &f" + safeName(target) + " &7is wearing &f" + worn + "&7/4 armor pieces.");
                    } catch (Throwable ignored) {
                        sendPrefixed(panel, viewer, "&eArmor check ran for &f" + safeName(target));
                    }
                    applyEffect(target, "NO_GLOW", 160, 0);
                }
                case "pull_in" -> pullToward(target, viewer, 1.45D);
                case "safe_pull" -> pullToward(target, viewer, 0.95D);
                case "weakness" -> applyEffect(target, "WEAKNESS", spec.duration, spec.amplifier);
                case "fatigue" -> applyEffect(target, "MINING_FATIGUE", spec.duration, spec.amplifier);
                case "hunger" -> applyEffect(target, "HUNGER", spec.duration, spec.amplifier);
                case "blind_glow" -> { applyEffect(target, "BLINDNESS", spec.duration, 0); applyEffect(target, "NO_GLOW", spec.duration, 0); }
                case "rattle", "target_ping" -> { applyEffect(target, "NO_GLOW", 160, 0); playFirstSound(target, "BLOCK_BELL_USE", "ENTITY_EXPERIENCE_ORB_PICKUP", "ENTITY_VILLAGER_NO"); }
                case "fake_death" -> { sendTitle(target, "&4YOU DIED", "&7...or did you?", 5, 35, 10); playFirstSound(target, "ENTITY_WITHER_HURT", "ENTITY_PLAYER_HURT", "ENTITY_ENDER_DRAGON_GROWL"); }
                // Works on a clone of the location and moves it 5 blocks up before teleporting.
                // teleport_down below does the same with -3.
                case "teleport_up" -> { Object loc = invoke(invoke(target, "getLocation"), "clone"); invoke(loc, "add", 0.0D, 5.0D, 0.0D); invoke(target, "teleport", loc); }
                case "teleport_down" -> { Object loc = invoke(invoke(target, "getLocation"), "clone"); invoke(loc, "add", 0.0D, -3.0D, 0.0D); invoke(target, "teleport", loc); }
                case "stun_pack" -> { applyEffect(target, "SLOWNESS", spec.duration, 4); applyEffect(target, "BLINDNESS", spec.duration, 0); }
                case "send_spawn" -> { Object world = invoke(target, "getWorld"); Object spawnLoc = invoke(world, "getSpawnLocation"); invoke(target, "teleport", spawnLoc); }
                case "heal_clear" -> { heal(target); clearEffects(target); invoke(target, "setFireTicks", 0); }
                case "soft_freeze" -> { applyEffect(target, "SLOWNESS", spec.duration, spec.amplifier); applyEffect(target, "JUMP_BOOST", spec.duration, 128); }
                case "hard_freeze" -> { applyEffect(target, "SLOWNESS", spec.duration, spec.amplifier); applyEffect(target, "JUMP_BOOST", spec.duration, 200); applyEffect(target, "DARKNESS", spec.duration, 0); }
                case "freeze_mark" -> { applyEffect(target, "SLOWNESS", spec.duration, 5); applyEffect(target, "JUMP_BOOST", spec.duration, 200); applyEffect(target, "NO_GLOW", spec.duration, 0); }
                case "freeze_dark" -> { applyEffect(target, "SLOWNESS", spec.duration, 5); applyEffect(target, "JUMP_BOOST", spec.duration, 200); applyEffect(target, "DARKNESS", spec.duration, 0); }
                case "air_jail" -> { launchY(target, 0.90D); applyEffect(target, "SLOWNESS", spec.duration, 5); applyEffect(target, "JUMP_BOOST", spec.duration, 180); }
                case "ground_root" -> { applyEffect(target, "SLOWNESS", spec.duration, 4); applyEffect(target, "JUMP_BOOST", spec.duration, 180); }
                // Each step is separate. Effects and fire are cleared first, then velocity is
                // zeroed component by component and written back, then flying is stopped and
                // flight disallowed. Each reflection failure is ignored so the later steps still
                // run.
                case "reset_state", "mobility_reset" -> { clearEffects(target); invoke(target, "setFireTicks", 0); try { Object vel = invoke(target, "getVelocity"); invoke(vel, "setX", 0.0D); invoke(vel, "setY", 0.0D); invoke(vel, "setZ", 0.0D); invoke(target, "setVelocity", vel); } catch (Throwable ignored) {} try { invoke(target, "setFlying", false); } catch (Throwable ignored) {} try { invoke(target, "setAllowFlight", false); } catch (Throwable ignored) {} }
                case "speed_burst" -> applyEffect(target, "SPEED", spec.duration, spec.amplifier);
                case "jump_burst" -> applyEffect(target, "JUMP_BOOST", spec.duration, spec.amplifier);
                case "weak_slow" -> { applyEffect(target, "WEAKNESS", spec.duration, spec.amplifier); applyEffect(target, "SLOWNESS", spec.duration, spec.amplifier); }
                case "blind_weak" -> { applyEffect(target, "BLINDNESS", spec.duration, 0); applyEffect(target, "WEAKNESS", spec.duration, 1); }
                case "fire_pulse" -> { invoke(target, "setFireTicks", 40); damage(target, 1.0D); }
                case "launch_high" -> launchY(target, 1.80D);
                case "pull_hard" -> pullToward(target, viewer, 2.20D);
                case "silence_ping" -> playFirstSound(target, "BLOCK_NOTE_BLOCK_PLING", "BLOCK_BELL_USE", "ENTITY_EXPERIENCE_ORB_PICKUP");
                case "shockwave" -> { damage(target, 2.0D); launchY(target, 0.80D); }
                case "clear_chat_fx" -> { clearEffects(target); invoke(target, "setFireTicks", 0); sendTitle(target, "&f", "&f", 0, 1, 0); }
                case "blind_dark" -> { applyEffect(target, "BLINDNESS", spec.duration, 0); applyEffect(target, "DARKNESS", spec.duration, 0); }
                case "blind_pull" -> { applyEffect(target, "BLINDNESS", spec.duration, 0); pullToward(target, viewer, 1.10D); }
                case "nausea_hunger", "slow_hunger" -> { applyEffect(target, "NAUSEA", spec.duration, 0); applyEffect(target, "HUNGER", spec.duration, 1); if ("slow_hunger".equals(spec.key)) applyEffect(target, "SLOWNESS", spec.duration, 1); }
                case "weak_dark" -> { applyEffect(target, "WEAKNESS", spec.duration, 1); applyEffect(target, "DARKNESS", spec.duration, 0); }
                case "safe_return", "reset_return" -> { clearEffects(target); invoke(target, "setFireTicks", 0); teleportTo(target, viewer); }
                case "ground_slam" -> { launchY(target, 0.70D); applyEffect(target, "SLOWNESS", 120, 1); }
                case "alert_title", "quick_warning_fx", "panic_title" -> { sendTitle(target, "&cSTAFF ATTENTION", "&7Please stop and respond", 5, 35, 10); playFirstSound(target, "BLOCK_BELL_USE", "ENTITY_VILLAGER_NO"); }
                case "pop_up" -> launchY(target, 0.60D);
                case "soft_launch" -> launchY(target, 0.85D);
                default -> { applyEffect(target, "NO_GLOW", 160, 0); playFirstSound(target, "BLOCK_BELL_USE", "ENTITY_VILLAGER_NO"); }
            }
        } catch (Throwable ignored) {
            applyEffect(target, "NO_GLOW", 160, 0);
            playFirstSound(target, "BLOCK_BELL_USE", "ENTITY_VILLAGER_NO");
        }
    }

    /**
     * Unlike runPlayerAction, strengths and durations here are set for each key, and the spec
     * supplies only its key. Example: freeze gives 300 ticks of slowness at amplifier 6, level
     * VII, while webbed, sticky and mud_feet share that case at amplifier 3. A failure inside the
     * switch runs the marker, nausea, bell and title bundle, the same bundle the default branch
     * uses.
     */
    private static void runRemoved(Object panel, Object viewer, Object target, RemovedSpec spec) throws Exception {
        try {
            switch (spec.key) {
                case "levitation", "bubble", "float_storm" -> { applyEffect(target, "LEVITATION", 120, spec.key.equals("float_storm") ? 1 : 0); if (spec.key.equals("float_storm")) applyEffect(target, "NO_GLOW", 120, 0); }
                case "blindness" -> applyEffect(target, "BLINDNESS", 240, 0);
                case "nausea", "time_warp", "spin" -> applyEffect(target, "NAUSEA", 300, 0);
                case "freeze", "webbed", "sticky", "mud_feet" -> applyEffect(target, "SLOWNESS", 300, spec.key.equals("freeze") ? 6 : 3);
                case "glow", "ghost_light", "spotlight", "marked" -> applyEffect(target, "NO_GLOW", 400, 0);
                case "launch", "bounce", "bounce_trap" -> { launchY(target, spec.key.equals("bounce_trap") ? 1.35D : 1.15D); if (spec.key.equals("bounce_trap")) applyEffect(target, "NAUSEA", 160, 0); }
                case "fake_death", "fake_ban", "fake_warning", "fake_save" -> {
                    // Title and subtitle come from the same chain of key tests, with fake_death as
                    // the final branch. The sound list is shared, and playFirstSound plays the
                    // first name the server knows.
                    String title = spec.key.equals("fake_ban") ? "&4BANNED" : spec.key.equals("fake_warning") ? "&6WARNING" : spec.key.equals("fake_save") ? "&aTOTEM SAVED YOU" : "&4YOU DIED";
                    sendTitle(target, title, spec.key.equals("fake_ban") ? "&7Just kidding... maybe" : spec.key.equals("fake_warning") ? "&7Behave yourself" : spec.key.equals("fake_save") ? "&7That was close" : "&7Removeded.", 5, 35, 10);
                    playFirstSound(target, "ENTITY_WITHER_HURT", "ITEM_TOTEM_USE", "BLOCK_ANVIL_LAND");
                }
                // Two playFirstSound calls, each playing at most one sound from its list, so these
                // keys play up to two sounds. public_panic also gets a title.
                case "sound_spam", "ringer", "airhorn", "alarms", "alarm_loop", "rattle_bones", "noise_wall", "horn_blast", "public_panic" -> {
                    playFirstSound(target, "BLOCK_BELL_USE", "ENTITY_GOAT_SCREAMING_HORN_BREAK", "ENTITY_ENDER_DRAGON_GROWL", "ENTITY_WITHER_AMBIENT");
                    playFirstSound(target, "ENTITY_CREEPER_PRIMED", "ENTITY_VILLAGER_NO", "BLOCK_NOTE_BLOCK_BASEDRUM");
                    if (spec.key.equals("public_panic")) sendTitle(target, "&cPANIC", "&7Everyone heard that", 3, 20, 6);
                }
                case "hunger", "puffer", "dryout", "greed_curse" -> applyEffect(target, "HUNGER", 500, 1);
                case "weakness" -> applyEffect(target, "WEAKNESS", 400, 1);
                case "fatigue" -> applyEffect(target, "MINING_FATIGUE", 400, 2);
                case "wither" -> applyEffect(target, "WITHER", 200, 1);
                case "sorrow" -> { applyEffect(target, "WITHER", 200, 1); applyEffect(target, "DARKNESS", 200, 0); }
                case "skull_curse" -> { applyEffect(target, "WITHER", 200, 1); applyEffect(target, "WEAKNESS", 400, 1); }
                case "darkness", "void_stare", "halloween", "shriek", "soul_whisper", "cold_cage" -> applyEffect(target, "DARKNESS", 200, 0);
                case "purple_panic" -> { applyEffect(target, "DARKNESS", 200, 0); applyEffect(target, "POISON", 160, 0); }
                case "poison" -> applyEffect(target, "POISON", 160, 0);
                case "curse_mix" -> { applyEffect(target, "POISON", 160, 0); applyEffect(target, "NAUSEA", 240, 0); applyEffect(target, "DARKNESS", 160, 0); }
                case "pull", "yoink" -> pullToward(target, viewer, 1.40D);
                case "thunder" -> strikeLightning(target, true);
                case "fake_creeper", "blast_fakeout", "fake_tnt" -> { playFirstSound(target, "ENTITY_CREEPER_PRIMED", "ENTITY_GENERIC_EXPLODE"); sendTitle(target, "&cBOOM?", "&7Run!", 2, 20, 6); }
                case "ignite", "heatwave", "magma_feet", "orange_alert" -> invoke(target, "setFireTicks", 80);
                case "red_alert" -> sendTitle(target, "&4RED ALERT", "&7Something is very wrong", 5, 35, 10);
                // Both keys start with the same 1.00 upward push. gravity_slam deals 3.0 damage;
                // cold_snap deals 1.0 and adds slowness IV for 160 ticks.
                case "gravity_slam", "cold_snap" -> { launchY(target, 1.00D); damage(target, spec.key.equals("gravity_slam") ? 3.0D : 1.0D); if (spec.key.equals("cold_snap")) applyEffect(target, "SLOWNESS", 160, 3); }
                case "blink_up", "spin_blink" -> { Object loc = invoke(invoke(target, "getLocation"), "clone"); invoke(loc, "add", 0.0D, 4.0D, 0.0D); invoke(target, "teleport", loc); if (spec.key.equals("spin_blink")) applyEffect(target, "NAUSEA", 200, 0); }
                case "pot_crash" -> { playFirstSound(target, "BLOCK_DECORATED_POT_SHATTER", "BLOCK_GLASS_BREAK", "BLOCK_ANVIL_LAND"); sendTitle(target, "&6CRACK", "&7What was that?!", 2, 20, 6); }
                case "swamp_slump" -> { applyEffect(target, "WEAKNESS", 300, 1); applyEffect(target, "SLOWNESS", 300, 2); }
                case "dry_panic" -> { applyEffect(target, "HUNGER", 400, 1); invoke(target, "setFireTicks", 30); }
                case "wind_flick" -> launchY(target, 1.60D);
                case "trial_warning" -> sendTitle(target, "&eTRIAL STARTED", "&7Survive the test...", 5, 35, 10);
                case "ominous_trial" -> { sendTitle(target, "&5OMINOUS", "&7Something woke up", 5, 35, 10); applyEffect(target, "WITHER", 160, 0); applyEffect(target, "DARKNESS", 160, 0); }
                case "sticky_buzz", "sticky_slide" -> { applyEffect(target, "SLOWNESS", 300, 2); playFirstSound(target, "ENTITY_BEE_LOOP", "BLOCK_BEEHIVE_ENTER"); if (spec.key.equals("sticky_slide")) applyEffect(target, "HUNGER", 200, 0); }
                case "server_alarm" -> { sendTitle(target, "&4SERVER ALERT", "&7Critical failure", 5, 35, 10); playFirstSound(target, "BLOCK_BELL_USE", "ENTITY_ENDER_DRAGON_GROWL", "ENTITY_WITHER_AMBIENT"); }
                case "void_lock" -> { applyEffect(target, "DARKNESS", 200, 0); applyEffect(target, "WEAKNESS", 200, 1); applyEffect(target, "SLOWNESS", 200, 4); }
                case "flash_burn" -> { invoke(target, "setFireTicks", 35); applyEffect(target, "NO_GLOW", 120, 0); }
                case "bird_panic", "phantom_fear" -> { playFirstSound(target, "ENTITY_CHICKEN_HURT", "ENTITY_PARROT_IMITATE_CREEPER", "ENTITY_CREEPER_PRIMED"); launchY(target, 0.60D); if (spec.key.equals("phantom_fear")) applyEffect(target, "NAUSEA", 160, 0); }
                case "echo_box" -> { playFirstSound(target, "BLOCK_ENDER_CHEST_OPEN", "BLOCK_END_PORTAL_SPAWN"); applyEffect(target, "DARKNESS", 160, 0); }
                case "anchor_boom" -> { playFirstSound(target, "BLOCK_RESPAWN_ANCHOR_DEPLETE", "ENTITY_GENERIC_EXPLODE"); applyEffect(target, "POISON", 120, 0); }
                case "sea_sickness" -> { applyEffect(target, "NAUSEA", 300, 0); applyEffect(target, "HUNGER", 300, 0); }
                case "chain_lock" -> { applyEffect(target, "SLOWNESS", 300, 6); applyEffect(target, "JUMP_BOOST", 300, 200); }
                case "fake_staff_watch", "guard_watch", "watcher" -> sendTitle(target, "&6STAFF WATCHING", "&7Your actions are being reviewed", 5, 35, 10);
                case "bone_rattle_plus" -> { playFirstSound(target, "ENTITY_SKELETON_AMBIENT", "ENTITY_SKELETON_HORSE_AMBIENT", "BLOCK_BONE_BLOCK_BREAK"); applyEffect(target, "WEAKNESS", 160, 0); }
                case "lag_clock" -> { applyEffect(target, "NAUSEA", 200, 0); playFirstSound(target, "BLOCK_NOTE_BLOCK_BASEDRUM", "BLOCK_BELL_USE"); }
                case "mask_panic", "blink_scare" -> sendTitle(target, "&6WHO'S THERE?", "&7Something is behind you", 5, 35, 10);
                case "storm_cage" -> { strikeLightning(target, true); applyEffect(target, "NO_GLOW", 160, 0); applyEffect(target, "SLOWNESS", 160, 3); }
                case "disc_horror" -> { playFirstSound(target, "MUSIC_DISC_11", "ENTITY_CREEPER_PRIMED", "ENTITY_ENDERMAN_SCREAM"); sendTitle(target, "&8...listen", "&7do you hear that?", 5, 30, 8); }
                case "crystal_ring" -> { applyEffect(target, "NO_GLOW", 200, 0); playFirstSound(target, "BLOCK_AMETHYST_BLOCK_CHIME", "BLOCK_AMETHYST_CLUSTER_HIT"); }
                case "cute_disaster" -> { sendTitle(target, "&dCute!", "&7...and cursed", 3, 20, 6); applyEffect(target, "NAUSEA", 160, 0); }
                default -> { applyEffect(target, "NO_GLOW", 160, 0); applyEffect(target, "NAUSEA", 160, 0); playFirstSound(target, "BLOCK_BELL_USE", "ENTITY_VILLAGER_NO"); sendTitle(target, "&dREMOVEDED", "&7Patched fallback effect", 3, 20, 6); }
            }
        } catch (Throwable ignored) {
            applyEffect(target, "NO_GLOW", 160, 0);
            applyEffect(target, "NAUSEA", 160, 0);
            playFirstSound(target, "BLOCK_BELL_USE", "ENTITY_VILLAGER_NO");
            sendTitle(target, "&dREMOVEDED", "&7Patched fallback effect", 3, 20, 6);
        }
    }

    /**
     * Clamps the requested page into 2 to 1 + extra, then builds and opens a fresh 54-slot
     * inventory whose title carries that page. Example: 45 remaining specs give (44 / 21) + 1 = 3
     * extra pages, so a request for page 9 opens page 4 and a request for page 1 opens page 2.
     * Nothing opens when no specs remain.
     */
    private static void openPlayerActionsPage(Object panel, Object viewer, int page) throws Exception {
        int extra = extraPlayerActionPages(viewer);
        if (extra <= 0) return;
        int realPage = Math.max(2, Math.min(page, 1 + extra));
        Object inv = createInventory(viewer, 54, dynamicPlayerActionsTitle(realPage));
        populatePlayerActionsPage(panel, inv, viewer, realPage);
        openInventory(viewer, inv);
    }

    /**
     * Same clamp for the disabled-route pages. The title from dynamicRemovedTitle is what later
     * clicks parse to get the page number back.
     */
    private static void openRemovedPage(Object panel, Object viewer, int page) throws Exception {
        int extra = extraRemovedPages(viewer);
        if (extra <= 0) return;
        int realPage = Math.max(2, Math.min(page, 1 + extra));
        Object inv = createInventory(viewer, 54, dynamicRemovedTitle(realPage));
        populateDisabledRoutePage(panel, inv, viewer, realPage);
        openInventory(viewer, inv);
    }

    /**
     * Fills empty slots with gray glass first, then overwrites the content slots, so slots after
     * the last spec stay as glass. Example: page 3 with 30 remaining specs draws list indices 21
     * to 29 into the first nine PAGE2_SLOTS, slots 10 to 16, 19 and 20. The subtraction of 2 makes
     * page 2 the first chunk, and max(0, …) maps any lower page to that chunk too.
     */
    private static void populatePlayerActionsPage(Object panel, Object inv, Object viewer, int page) throws Exception {
        fill(inv, "GRAY_STAINED_GLASS_PANE", viewer);
        List<ActionSpec> remaining = remainingPlayerActionSpecs(viewer);
        int per = PAGE2_SLOTS.length;
        int start = Math.max(0, page - 2) * per;
        int end = Math.min(remaining.size(), start + per);
        int idx = 0;
        for (int i = start; i < end; i++) {
            ActionSpec spec = remaining.get(i);
            setActionItem(inv, viewer, PAGE2_SLOTS[idx++], spec.material, "&b" + spec.name, spec.lore);
        }
        // Previous is drawn from page 3 on and next while the page is below 1 + extra, the same
        // bounds the click handler checks. Slot 49 always gets the back button.
        if (page > 2) setItem(inv, 45, named(viewer, mat("ARROW"), "&7Previous Page", lore(viewer, "&7Go back to Page " + (page - 1) + ".")));
        if (page < 1 + extraPlayerActionPages(viewer)) setItem(inv, 53, named(viewer, mat("ARROW"), "&bMore Actions (Page " + (page + 1) + ")", lore(viewer, "&7Open even more moderation utilities.")));
        setItem(inv, 49, named(viewer, mat("BARRIER"), "&cBack", lore(viewer, "&7Return to Player Actions.")));
        // The viewer is passed where selectedTargetPlayer expects an event. currentViewer then
        // resolves to whatever getPlayer returns for it, or to the object itself.
        Object target = selectedTargetPlayer(panel, viewer);
        String targetName = target != null ? safeName(target) : "No target selected";
        setItem(inv, 4, named(viewer, mat("PLAYER_HEAD"), "&eTarget: &f" + targetName, lore(viewer, "&7Extra staff utilities for the selected player.")));
    }

    /**
     * Same layout as the action pages, with purple filler. When called from
     * polishDisabledRouteMenu it draws into the inventory that is already open. Fill covers only
     * empty slots, so base items stay unless a content slot or control is written over them.
     */
    private static void populateDisabledRoutePage(Object panel, Object inv, Object viewer, int page) throws Exception {
        fill(inv, "PURPLE_STAINED_GLASS_PANE", viewer);
        List<RemovedSpec> remaining = remainingRemovedSpecs(viewer);
        int per = PAGE2_SLOTS.length;
        int start = Math.max(0, page - 2) * per;
        int end = Math.min(remaining.size(), start + per);
        int idx = 0;
        for (int i = start; i < end; i++) {
            RemovedSpec spec = remaining.get(i);
            putRemoved(inv, viewer, PAGE2_SLOTS[idx++], spec.material, "&d" + spec.name, spec.lore);
        }
        if (page > 2) setItem(inv, 45, named(viewer, mat("ARROW"), "&7Previous Page", lore(viewer, "&7Go back to Page " + (page - 1) + ".")));
        if (page < 1 + extraRemovedPages(viewer)) setItem(inv, 53, named(viewer, mat("ARROW"), "&dUnavailable (Page " + (page + 1) + ")", lore(viewer, "&7Open another page of chaos tools.")));
        setItem(inv, 49, named(viewer, mat("BARRIER"), "&cBack", lore(viewer, "&7Return to Unavailable.")));
        Object target = selectedTargetPlayer(panel, viewer);
        String targetName = target != null ? safeName(target) : "No target selected";
        setItem(inv, 4, named(viewer, mat("WITHER_SKELETON_SKULL"), "&eTarget: &f" + targetName, lore(viewer, "&7Extra disabled effects for the selected player.")));
    }

    /**
     * Takes the first "page" followed by whitespace and digits, so "dunavailable 7(page 3)" gives
     * 3. No match gives 1. A digit run too long for an int also gives 1, because parseInt's
     * exception is swallowed. Lowercasing again lets it accept raw titles as well.
     */
    private static int parsePatchedPage(String title) {
        try {
            Matcher matcher = Pattern.compile("page\\s+(\\d+)").matcher(title.toLowerCase(Locale.ROOT));
            if (matcher.find()) return Integer.parseInt(matcher.group(1));
        } catch (Throwable ignored) {
        }
        return 1;
    }

    private static String dynamicPlayerActionsTitle(int page) {
        return TITLE_PLAYER_ACTIONS + color(" &7(Page " + page + ")");
    }

    private static String dynamicRemovedTitle(int page) {
        return TITLE_DISABLED_ROUTE + color(" &7(Page " + page + ")");
    }

    /**
     * Concatenates pages 5, 4, 3 and 2 in that order before the stable priority sort, so among
     * equal ranks the page-5 entry comes first. Example: target_ping is on pages 5, 3 and 2, and
     * after sorting the page-5 Target Ping is the one page 1 keeps. A new array is built on every
     * call.
     */
    private static ActionSpec[] allPlayerActionSpecs() {
        return sortActions(concatActions(PLAYER_ACTIONS_PAGE5, PLAYER_ACTIONS_PAGE4, PLAYER_ACTIONS_PAGE3, PLAYER_ACTIONS_PAGE2));
    }

    /**
     * Same pooling for removed specs with the transferred table first. It is rebuilt on every
     * call, and the remaining-spec and page-count methods call it several times during one click.
     */
    private static RemovedSpec[] allRemovedSpecs() {
        return sortRemoveds(concatRemoveds(REMOVED_TRANSFERRED_ACTIONS, REMOVED_PAGE5, REMOVED_PAGE4, REMOVED_PAGE3, REMOVED_PAGE2));
    }

    /**
     * Keeps sorted-pool order and filters to specs the viewer may use. Every key listed by
     * isRemovedishActionKey is excluded regardless of permission. The later pages' positions
     * depend on this order staying stable between drawing and clicking.
     */
    private static List<ActionSpec> visiblePlayerActionSpecs(Object viewer) {
        ArrayList<ActionSpec> out = new ArrayList<ActionSpec>();
        for (ActionSpec spec : allPlayerActionSpecs()) {
            if (isRemovedishActionKey(spec.key)) continue;
            if (hasAny(viewer, spec.permission, "omnipanel.action.all", "omnipanel.section.playeractions.all", "omnipanel.section.all", "omnipanel.admin")) {
                out.add(spec);
            }
        }
        return out;
    }

    /**
     * The viewer needs the spec's own node or one of the four broad grants. hasAny returns false
     * for a null viewer, which gives an empty list.
     */
    private static List<RemovedSpec> visibleRemovedSpecs(Object viewer) {
        ArrayList<RemovedSpec> out = new ArrayList<RemovedSpec>();
        for (RemovedSpec spec : allRemovedSpecs()) {
            if (hasAny(viewer, spec.permission, "omnipanel.removed.all", "omnipanel.section.disabledroute.all", "omnipanel.section.all", "omnipanel.admin")) {
                out.add(spec);
            }
        }
        return out;
    }

    /**
     * Keys listed here never enter the player-action pool, even when the viewer holds their
     * permission. Example: Blind Burst and Launch are defined on page 2 but filtered out, while
     * Heal Target passes.
     */
    private static boolean isRemovedishActionKey(String key) {
        switch (key) {
            case "glow", "glow_quick", "ignite", "blindness", "slowness", "launch", "levitation", "smite", "nausea", "damage_pulse", "wither", "darkness", "bounce", "pull_in", "slow_walk", "weakness", "fatigue", "hunger", "blind_glow", "rattle", "fake_death", "stun_pack", "speed_burst", "jump_burst", "weak_slow", "blind_weak", "fire_pulse", "launch_high", "pull_hard", "shockwave", "blind_dark", "nausea_hunger", "ground_slam", "panic_title", "air_jail", "ground_root", "blind_pull", "pop_up", "soft_launch", "slow_hunger", "weak_dark":
                return true;
            default:
                return false;
        }
    }

    /**
     * Sorts a copy, so the static tables keep their declared order.
     */
    private static ActionSpec[] sortActions(ActionSpec[] input) {
        ArrayList<ActionSpec> out = new ArrayList<ActionSpec>(Arrays.asList(input));
        out.sort(Comparator.comparingInt(spec -> orderIndex(PLAYER_ACTION_PRIORITY, spec.key)));
        return out.toArray(new ActionSpec[0]);
    }

    private static RemovedSpec[] sortRemoveds(RemovedSpec[] input) {
        ArrayList<RemovedSpec> out = new ArrayList<RemovedSpec>(Arrays.asList(input));
        out.sort(Comparator.comparingInt(spec -> orderIndex(REMOVED_PRIORITY, spec.key)));
        return out.toArray(new RemovedSpec[0]);
    }

    /**
     * Visible specs minus any whose key was drawn on page 1, recomputed from current permissions
     * on each call. Removal is by key, so a spec from another table with the same key disappears
     * along with the drawn one. Without a stored page-1 map, every visible spec counts as
     * remaining.
     */
    private static List<ActionSpec> remainingPlayerActionSpecs(Object viewer) {
        LinkedHashMap<Integer, ActionSpec> page1 = PLAYER_PAGE1_SLOT_MAP.get(viewerKey(viewer));
        ArrayList<ActionSpec> all = new ArrayList<ActionSpec>(visiblePlayerActionSpecs(viewer));
        if (page1 == null || page1.isEmpty()) return all;
        HashSet<String> keys = new HashSet<String>();
        for (ActionSpec spec : page1.values()) keys.add(spec.key);
        all.removeIf(spec -> keys.contains(spec.key));
        return all;
    }

    /**
     * Same subtraction for removed specs. Because polishDisabledRouteMenu removes the slot-45
     * entry from the stored map, that spec counts as remaining here.
     */
    private static List<RemovedSpec> remainingRemovedSpecs(Object viewer) {
        LinkedHashMap<Integer, RemovedSpec> page1 = REMOVED_PAGE1_SLOT_MAP.get(viewerKey(viewer));
        ArrayList<RemovedSpec> all = new ArrayList<RemovedSpec>(visibleRemovedSpecs(viewer));
        if (page1 == null || page1.isEmpty()) return all;
        HashSet<String> keys = new HashSet<String>();
        for (RemovedSpec spec : page1.values()) keys.add(spec.key);
        all.removeIf(spec -> keys.contains(spec.key));
        return all;
    }

    private static int remainingPlayerActions(Object viewer) {
        return remainingPlayerActionSpecs(viewer).size();
    }

    private static int remainingRemoveds(Object viewer) {
        return remainingRemovedSpecs(viewer).size();
    }

    /**
     * Ceiling division by the 21 slots per page: 21 remaining gives 1 page, 22 gives 2, and 0
     * gives 0.
     */
    private static int extraPlayerActionPages(Object viewer) {
        int total = remainingPlayerActions(viewer);
        return total <= 0 ? 0 : ((total - 1) / PAGE2_SLOTS.length) + 1;
    }

    private static int extraRemovedPages(Object viewer) {
        int total = remainingRemoveds(viewer);
        return total <= 0 ? 0 : ((total - 1) / PAGE2_SLOTS.length) + 1;
    }

    /**
     * Inverse of the page layout: the slot's index within PAGE2_SLOTS plus 21 for each page after
     * page 2. Example: slot 19 is index 7, so on page 3 it maps to remaining index 28. Non-content
     * slots and positions past the end of the list return null.
     */
    private static ActionSpec visiblePlayerActionSpec(Object viewer, int slot, int page) {
        int idx = indexOf(PAGE2_SLOTS, slot);
        if (idx < 0) return null;
        List<ActionSpec> all = remainingPlayerActionSpecs(viewer);
        int globalIndex = ((page - 2) * PAGE2_SLOTS.length) + idx;
        if (globalIndex < 0 || globalIndex >= all.size()) return null;
        return all.get(globalIndex);
    }

    /**
     * Same slot-to-spec mapping for the disabled-route pages, used by the click handler.
     */
    private static RemovedSpec visibleRemovedSpec(Object viewer, int slot, int page) {
        int idx = indexOf(PAGE2_SLOTS, slot);
        if (idx < 0) return null;
        List<RemovedSpec> all = remainingRemovedSpecs(viewer);
        int globalIndex = ((page - 2) * PAGE2_SLOTS.length) + idx;
        if (globalIndex < 0 || globalIndex >= all.size()) return null;
        return all.get(globalIndex);
    }

    private static int indexOf(int[] arr, int value) {
        for (int i = 0; i < arr.length; i++) if (arr[i] == value) return i;
        return -1;
    }

    /**
     * Matches case-insensitively. A key not in the list gets 1000, which places it after every
     * listed key.
     */
    private static int orderIndex(String[] arr, String key) {
        for (int i = 0; i < arr.length; i++) if (arr[i].equalsIgnoreCase(key)) return i;
        return 1000;
    }

    private static ActionSpec[] concatActions(ActionSpec[]... arrays) {
        ArrayList<ActionSpec> out = new ArrayList<ActionSpec>();
        for (ActionSpec[] arr : arrays) Collections.addAll(out, arr);
        return out.toArray(new ActionSpec[0]);
    }

    private static RemovedSpec[] concatRemoveds(RemovedSpec[]... arrays) {
        ArrayList<RemovedSpec> out = new ArrayList<RemovedSpec>();
        for (RemovedSpec[] arr : arrays) Collections.addAll(out, arr);
        return out.toArray(new RemovedSpec[0]);
    }

    private static boolean isNextArrowSlot(int slot) {
        return slot == 53;
    }

    private static boolean isPrevArrowSlot(int slot) {
        return slot == 45;
    }

    /**
     * Removed items get their lore line plus a dark "Chaos tool" tag; setActionItem below adds
     * "Staff utility" instead.
     */
    private static void putRemoved(Object inv, Object viewer, int slot, String material, String name, String loreLine) throws Exception {
        setItem(inv, slot, named(viewer, mat(material), name, lore(viewer, loreLine, "&8Chaos tool")));
    }

    private static void setActionItem(Object inv, Object viewer, int slot, String material, String name, String loreLine) throws Exception {
        setItem(inv, slot, named(viewer, mat(material), name, lore(viewer, loreLine, "&8Staff utility")));
    }

    /**
     * A denied slot is cleared rather than skipped, so whatever the base menu left in that slot is
     * removed too.
     */
    private static void putAdmin(Object inv, Object viewer, int slot, String material, String name, String[] lines, boolean visible) throws Exception {
        if (visible) {
            setItem(inv, slot, named(viewer, mat(material), name, lore(viewer, lines)));
        } else {
            clearSlot(inv, slot);
        }
    }


    /**
     * Only empty or AIR slots get the filler, so calling this on an open menu keeps its existing
     * items. The filler has an empty display name.
     */
    private static void fill(Object inv, String material, Object viewer) throws Exception {
        Object glass = named(viewer, mat(material), "", Collections.emptyList());
        int size = (Integer) invoke(inv, "getSize");
        for (int i = 0; i < size; i++) {
            Object current = invoke(inv, "getItem", i);
            if (current == null || "AIR".equals(materialName(current))) {
                setItem(inv, i, glass);
            }
        }
    }

    /**
     * Calls Bukkit.createInventory with a null holder. The null matches any reference parameter in
     * compatible, so the overload is chosen by the int and String arguments.
     */
    private static Object createInventory(Object viewer, int size, String title) throws Exception {
        return invokeStatic(Class.forName("org.bukkit.Bukkit"), "createInventory", null, size, title);
    }

    private static void openInventory(Object viewer, Object inv) throws Exception {
        invoke(viewer, "openInventory", inv);
    }

    /**
     * Finds the panel's session for the viewer, first through a session(viewer) method and then
     * through a private "sessions" map keyed by UUID. It then reads the session's private
     * selectedTarget UUID. The UUID is resolved with Bukkit.getPlayer, which returns only online
     * players, so an offline target yields null.
     */
    private static Object selectedTargetPlayer(Object panel, Object event) throws Exception {
        Object viewer = event;
        try {
            viewer = currentViewer(event);
        } catch (Throwable ignored) {
        }
        Object session = null;
        try {
            session = invoke(panel, "session", viewer);
        } catch (Throwable ignored) {
            try {
                // getDeclaredField looks only at the panel's own class, not at its superclasses.
                Field f = panel.getClass().getDeclaredField("sessions");
                f.setAccessible(true);
                Object map = f.get(panel);
                Object uuid = invoke(viewer, "getUniqueId");
                session = invoke(map, "get", uuid);
            } catch (Throwable ignored2) {
            }
        }
        if (session == null) return null;
        try {
            Field selectedField = session.getClass().getDeclaredField("selectedTarget");
            selectedField.setAccessible(true);
            Object uuid = selectedField.get(session);
            if (uuid == null) return null;
            Object player = invokeStatic(Class.forName("org.bukkit.Bukkit"), "getPlayer", uuid);
            return player == null ? null : player;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Object selectedOrSelf(Object panel, Object event) throws Exception {
        Object sel = selectedTargetPlayer(panel, event);
        return sel != null ? sel : currentViewer(event);
    }

    private static void reopenPlayerActionsBase(Object panel, Object event) throws Exception {
        Object target = selectedTargetPlayer(panel, event);
        Object uuid = target != null ? invoke(target, "getUniqueId") : invoke(event, "getUniqueId");
        invoke(panel, "openPlayerActions", event, uuid);
    }

    private static void actorMessage(Object panel, Object viewer, String raw) throws Exception {
        sendPrefixed(panel, viewer, raw);
    }

    /**
     * Sends to the viewer through sendMessage with a colored prefix in front of the colored text.
     */
    private static void sendPrefixed(Object panel, Object viewer, String raw) throws Exception {
        invoke(viewer, "sendMessage", color("&8[&bOmniPanel&8] ") + color(raw));
    }

    /**
     * Delegates to a static giveTool(Object, Object, String) on OmniPanelHotfix, loaded by name.
     * If that class or method is missing or throws, one ender-eye item named "Patched Tool" is
     * added instead, whatever key was asked for. addItem is found by name and invoked with a
     * one-element ItemStack array, which fills its varargs parameter.
     */
    private static void giveTool(Object panel, Object viewer, String key) throws Exception {
        try {
            invokeStaticHotfix("giveTool", new Class[]{Object.class, Object.class, String.class}, panel, viewer, key);
        } catch (Throwable ignored) {
            Object item = named(viewer, mat("ENDER_EYE"), "&6Patched Tool", lore(viewer, "&7Fallback patched admin tool."));
            Object inv = invoke(viewer, "getInventory");
            Method add = findAddItem(inv.getClass());
            if (add != null) {
                Object array = Array.newInstance(Class.forName("org.bukkit.inventory.ItemStack"), 1);
                Array.set(array, 0, item);
                add.invoke(inv, array);
            }
        }
    }

    /**
     * Returns the hotfix method's count when it is a Number, and 0 for any other result or a
     * failure.
     */
    private static int clearAdminTools(Object panel, Object viewer) throws Exception {
        try {
            Object result = invokeStaticHotfix("clearAdminTools", new Class[]{Object.class, Object.class}, panel, viewer);
            return result instanceof Number ? ((Number) result).intValue() : 0;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Resolves the effect type through getByName, then through a public static field of that name.
     * When neither exists, the method returns without applying anything. Durations are ticks, so
     * 240 is twelve seconds, and amplifier 0 is level I.
     */
    private static void applyEffect(Object target, String typeName, int duration, int amplifier) throws Exception {
        Class<?> effectTypeClass = Class.forName("org.bukkit.potion.PotionEffectType");
        Object type = null;
        try {
            type = invokeStatic(effectTypeClass, "getByName", typeName.toUpperCase(Locale.ROOT));
        } catch (Throwable ignored) {
        }
        if (type == null) {
            try {
                Field field = effectTypeClass.getField(typeName.toUpperCase(Locale.ROOT));
                type = field.get(null);
            } catch (Throwable ignored) {
            }
        }
        if (type == null) return;
        Class<?> potionEffectClass = Class.forName("org.bukkit.potion.PotionEffect");
        Object effect;
        try {
            // Prefers the six-argument constructor (type, duration, amplifier, ambient, particles,
            // icon) with all three flags true. Only NoSuchMethodException selects the
            // three-argument form; other errors propagate.
            effect = potionEffectClass.getConstructor(effectTypeClass, int.class, int.class, boolean.class, boolean.class, boolean.class)
                    .newInstance(type, duration, amplifier, true, true, true);
        } catch (NoSuchMethodException ex) {
            effect = potionEffectClass.getConstructor(effectTypeClass, int.class, int.class)
                    .newInstance(type, duration, amplifier);
        }
        invoke(target, "addPotionEffect", effect);
    }

    /**
     * Sets only the Y component of the current velocity and keeps horizontal motion. If that
     * fails, it teleports the target up by max(1, 2 × power) blocks: power 1.25 gives 2.5 blocks,
     * and power 0.4 would give 1.
     */
    private static void launchY(Object target, double power) throws Exception {
        Object velocity = invoke(target, "getVelocity");
        try {
            invoke(velocity, "setY", power);
            invoke(target, "setVelocity", velocity);
        } catch (Throwable ignored) {
            Object loc = invoke(target, "getLocation");
            invoke(loc, "add", 0.0D, Math.max(1.0D, power * 2.0D), 0.0D);
            invoke(target, "teleport", loc);
        }
    }

    /**
     * Builds the vector from target to viewer, scales it to unit length and then to power, and
     * sets it as the target's velocity. Example: a viewer 10 blocks due east gives (1, 0, 0) ×
     * 1.45 for pull_in. Bukkit's Vector methods change the vector in place, so the calls work on
     * one object. Any failure teleports the target to the viewer instead.
     */
    private static void pullToward(Object target, Object viewer, double power) throws Exception {
        try {
            Object targetLoc = invoke(target, "getLocation");
            Object viewerLoc = invoke(viewer, "getLocation");
            Object direction = invoke(viewerLoc, "toVector");
            Object start = invoke(targetLoc, "toVector");
            invoke(direction, "subtract", start);
            invoke(direction, "normalize");
            invoke(direction, "multiply", power);
            invoke(target, "setVelocity", direction);
        } catch (Throwable ignored) {
            teleportTo(target, viewer);
        }
    }

    /**
     * Fade-in, stay and fade-out are in ticks. Failures are ignored, so titles are sent on a
     * best-effort basis.
     */
    private static void sendTitle(Object target, String title, String subtitle, int in, int stay, int out) {
        try {
            invoke(target, "sendTitle", color(title), color(subtitle), in, stay, out);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Plays, to the target only, the first listed name that exists as a Sound constant, at the
     * target's location with volume and pitch 1. The later names stand in when an earlier one is
     * not defined on the server, and nothing plays when none resolve.
     */
    private static void playFirstSound(Object target, String... names) {
        try {
            Class<?> soundClass = Class.forName("org.bukkit.Sound");
            for (String name : names) {
                try {
                    // Enum.valueOf throws for an unknown name, which moves the loop on to the next
                    // candidate.
                    Enum constant = Enum.valueOf(soundClass.asSubclass(Enum.class), name);
                    Object loc = invoke(target, "getLocation");
                    invoke(target, "playSound", loc, constant, 1.0F, 1.0F);
                    return;
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private static boolean isPluginEnabled(String name) {
        try {
            Object pm = invoke(invokeStatic(Class.forName("org.bukkit.Bukkit"), "getPluginManager"), "getPlugin", name);
            return pm != null && Boolean.TRUE.equals(invoke(pm, "isEnabled"));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Runs the command as the console sender. Errors are swallowed and the command's result is
     * ignored.
     */
    private static void dispatchConsole(String command) {
        try {
            Class<?> bukkit = Class.forName("org.bukkit.Bukkit");
            Object console = invokeStatic(bukkit, "getConsoleSender");
            invokeStatic(bukkit, "dispatchCommand", console, command);
        } catch (Throwable ignored) {
        }
    }

    private static void cancel(Object event) throws Exception {
        invoke(event, "setCancelled", true);
    }

    /**
     * Tries the click event's getWhoClicked, then getPlayer, and finally returns the argument
     * itself, so it also accepts a player in place of an event.
     */
    private static Object currentViewer(Object event) throws Exception {
        try {
            return invoke(event, "getWhoClicked");
        } catch (Throwable ignored) {
        }
        try {
            return invoke(event, "getPlayer");
        } catch (Throwable ignored) {
        }
        return event;
    }

    private static Object currentItem(Object event) {
        try {
            return invoke(event, "getCurrentItem");
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Object getTopInventoryFromEvent(Object event) throws Exception {
        Object view = invoke(event, "getView");
        return invoke(view, "getTopInventory");
    }

    /**
     * Reads the view's string title; null becomes "".
     */
    private static String getViewTitleFromEvent(Object event) throws Exception {
        Object view = invoke(event, "getView");
        Object title = invoke(view, "getTitle");
        return title == null ? "" : String.valueOf(title);
    }

    /**
     * Example: "§dUnavailable §7(Page 2)" becomes "dunavailable 7(page 2)", which still contains
     * "unavailable" and "page 2".
     */
    private static String lowerTitle(Object event) throws Exception {
        return lower(stripTitle(getViewTitleFromEvent(event)));
    }

    private static void setItem(Object inventory, int slot, Object item) throws Exception {
        invoke(inventory, "setItem", slot, item);
    }

    private static void clearSlot(Object inventory, int slot) throws Exception {
        invoke(inventory, "setItem", slot, null);
    }

    /**
     * Builds a fresh ItemStack of the material and sets name and lore through its meta. Each step
     * is guarded separately, so a failure in one still lets the others run. A material whose item
     * has no meta gives a plain item.
     */
    private static Object named(Object viewer, Object material, String displayName, List<String> lore) throws Exception {
        Class<?> itemStackClass = Class.forName("org.bukkit.inventory.ItemStack");
        Object item = itemStackClass.getConstructor(Class.forName("org.bukkit.Material")).newInstance(material);
        Object meta = invoke(item, "getItemMeta");
        if (meta != null) {
            try {
                invoke(meta, "setDisplayName", color(displayName));
            } catch (Throwable ignored) {
            }
            try {
                invoke(meta, "setLore", colorList(lore));
            } catch (Throwable ignored) {
            }
            try {
                invoke(item, "setItemMeta", meta);
            } catch (Throwable ignored) {
            }
        }
        return item;
    }

    /**
     * Colors the lines here, and named colors them again. After the first pass no & is left, so
     * the second pass changes nothing.
     */
    private static List<String> lore(Object viewer, String... lines) {
        return colorList(Arrays.asList(lines));
    }

    private static List<String> colorList(List<String> raw) {
        ArrayList<String> out = new ArrayList<String>();
        for (String s : raw) out.add(color(s));
        return out;
    }

    /**
     * Returns "" for a null item, a missing meta or a missing name. Otherwise it returns the name
     * with section signs removed.
     */
    private static String itemDisplayName(Object item) {
        if (item == null) return "";
        try {
            Object meta = invoke(item, "getItemMeta");
            if (meta == null) return "";
            Object displayName = null;
            try {
                displayName = invoke(meta, "getDisplayName");
            } catch (Throwable ignored) {
            }
            if (displayName == null) return "";
            return stripTitle(String.valueOf(displayName));
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Returns the Material constant name. A null item or any failure gives "AIR", which the filler
     * tests and the hint scans treat as empty.
     */
    private static String materialName(Object item) {
        try {
            Object typ = invoke(item, "getType");
            return String.valueOf(invoke(typ, "name"));
        } catch (Throwable ignored) {
            return "AIR";
        }
    }

    /**
     * A name the server does not define falls back to STONE, so the icon is drawn instead of the
     * call failing.
     */
    private static Object mat(String name) throws Exception {
        Class<?> cls = Class.forName("org.bukkit.Material");
        try {
            return Enum.valueOf(cls.asSubclass(Enum.class), name);
        } catch (Throwable ignored) {
        }
        try {
            return Enum.valueOf(cls.asSubclass(Enum.class), "STONE");
        } catch (Throwable ignored) {
        }
        // Last resort when even STONE is missing: the first declared Material constant.
        return cls.getEnumConstants()[0];
    }

    private static Object enumConstant(String className, String value) throws Exception {
        Class<?> cls = Class.forName(className);
        return Enum.valueOf(cls.asSubclass(Enum.class), value);
    }

    /**
     * Returns true on the first granted node. Null and blank entries are skipped, and a check that
     * throws counts as not granted. A null player returns false before any check.
     */
    private static boolean hasAny(Object player, String... perms) {
        if (player == null) return false;
        for (String perm : perms) {
            if (perm == null || perm.isBlank()) continue;
            try {
                Object result = invoke(player, "hasPermission", perm);
                if (Boolean.TRUE.equals(result)) return true;
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    /**
     * Loads the hotfix class by name and calls its declared static method with exactly these
     * parameter types, private ones included after setAccessible. A missing class or method throws
     * to the caller's fallback.
     */
    private static Object invokeStaticHotfix(String name, Class<?>[] params, Object... args) throws Exception {
        Class<?> hotfix = Class.forName("yt.kingez341.omnipanel.OmniPanelHotfix");
        Method m = hotfix.getDeclaredMethod(name, params);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    private static Object invokeStatic(Class<?> cls, String name, Object... args) throws Exception {
        Method m = findMethod(cls, name, args, true);
        if (m == null) throw new NoSuchMethodException(cls.getName() + "." + name);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /**
     * Looks up the method on every call from the name and the arguments' runtime types. A null
     * target throws NullPointerException carrying the method name, and callers such as
     * materialName turn that into their own default.
     */
    private static Object invoke(Object target, String name, Object... args) throws Exception {
        if (target == null) throw new NullPointerException(name);
        Method m = findMethod(target.getClass(), name, args, false);
        if (m == null) throw new NoSuchMethodException(target.getClass().getName() + "." + name);
        m.setAccessible(true);
        return m.invoke(target, args);
    }

    /**
     * Searches declared methods from the class up through its superclasses, then the public
     * methods, which include those from interfaces. It returns the first method whose name,
     * static-ness and arguments fit. Overloads are not ranked: the first compatible one in
     * reflection order wins, and that order is unspecified.
     */
    private static Method findMethod(Class<?> cls, String name, Object[] args, boolean isStatic) {
        for (Class<?> current = cls; current != null; current = current.getSuperclass()) {
            for (Method m : current.getDeclaredMethods()) {
                if (!m.getName().equals(name)) continue;
                if (Modifier.isStatic(m.getModifiers()) != isStatic) continue;
                if (!compatible(m.getParameterTypes(), args)) continue;
                return m;
            }
        }
        for (Method m : cls.getMethods()) {
            if (!m.getName().equals(name)) continue;
            if (Modifier.isStatic(m.getModifiers()) != isStatic) continue;
            if (!compatible(m.getParameterTypes(), args)) continue;
            return m;
        }
        return null;
    }

    /**
     * The argument count must match exactly, and a null argument fits any parameter. Example:
     * invoke(inv, "setItem", 5, item) boxes 5 to Integer, and wrap(int) is Integer, so
     * setItem(int, ItemStack) fits.
     */
    private static boolean compatible(Class<?>[] params, Object[] args) {
        if (params.length != args.length) return false;
        for (int i = 0; i < params.length; i++) {
            if (args[i] == null) continue;
            Class<?> wrapped = wrap(params[i]);
            if (!wrapped.isAssignableFrom(wrap(args[i].getClass()))) return false;
        }
        return true;
    }

    private static Class<?> wrap(Class<?> cls) {
        if (!cls.isPrimitive()) return cls;
        if (cls == int.class) return Integer.class;
        if (cls == boolean.class) return Boolean.class;
        if (cls == double.class) return Double.class;
        if (cls == float.class) return Float.class;
        if (cls == long.class) return Long.class;
        if (cls == short.class) return Short.class;
        if (cls == byte.class) return Byte.class;
        if (cls == char.class) return Character.class;
        return cls;
    }

    /**
     * Turns every & into the section sign used for legacy color codes, so "&bPlayer" becomes
     * "§bPlayer". A literal & in the text is converted too.
     */
    private static String color(String raw) {
        return raw == null ? "" : raw.replace('&', '§');
    }

    /**
     * Removes only the section sign, not the code letter after it, so "§cBack" becomes "cBack".
     * Null gives "".
     */
    private static String stripTitle(String raw) {
        return raw == null ? "" : raw.replace("§", "");
    }

    private static String lower(String raw) {
        return raw == null ? "" : stripTitle(raw).toLowerCase(Locale.ROOT);
    }

    /**
     * Tries getName, then an enum-style name(), then toString, which covers players, worlds and
     * game modes alike.
     */
    private static String safeName(Object player) {
        if (player == null) return "Unknown";
        try {
            return String.valueOf(invoke(player, "getName"));
        } catch (Throwable ignored) {
        }
        try {
            return String.valueOf(invoke(player, "name"));
        } catch (Throwable ignored) {
        }
        return String.valueOf(player);
    }


    /**
     * Looks up the GameMode constant by exact name. An unknown name or a failed call leaves the
     * mode unchanged.
     */
    private static void setGamemode(Object target, String modeName) throws Exception {
        try {
            Object mode = enumConstant("org.bukkit.GameMode", modeName);
            invoke(target, "setGameMode", mode);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reads the maximum from getMaxHealth, else from the GENERIC_MAX_HEALTH attribute, else uses
     * 20, and sets health to it. Only a failing setHealth propagates.
     */
    static void heal(Object target) throws Exception {
        double max = 20.0D;
        try {
            Object maxHealth = invoke(target, "getMaxHealth");
            max = ((Number) maxHealth).doubleValue();
        } catch (Throwable ignored) {
            try {
                Object attr = enumConstant("org.bukkit.attribute.Attribute", "GENERIC_MAX_HEALTH");
                Object instance = invoke(target, "getAttribute", attr);
                if (instance != null) max = ((Number) invoke(instance, "getValue")).doubleValue();
            } catch (Throwable ignored2) {
            }
        }
        invoke(target, "setHealth", max);
    }

    /**
     * The food level of 20 must be set without error; saturation and exhaustion are set on a
     * best-effort basis.
     */
    private static void feed(Object target) throws Exception {
        invoke(target, "setFoodLevel", 20);
        try {
            invoke(target, "setSaturation", 20.0F);
        } catch (Throwable ignored) {
        }
        try {
            invoke(target, "setExhaustion", 0.0F);
        } catch (Throwable ignored) {
        }
    }

    /**
     * First tries teleport with the destination object itself, which fits an entity. If that
     * fails, it teleports to the destination's location.
     */
    private static void teleportTo(Object target, Object destination) throws Exception {
        try {
            invoke(target, "teleport", destination);
        } catch (Throwable ignored) {
            Object loc = invoke(destination, "getLocation");
            invoke(target, "teleport", loc);
        }
    }

    private static void clearInventory(Object target) throws Exception {
        Object inv = invoke(target, "getInventory");
        invoke(inv, "clear");
    }

    /**
     * Flips the flight allowance. When flight was allowed before, it also sets flying to false.
     */
    private static void toggleFly(Object target) throws Exception {
        boolean allowed = Boolean.TRUE.equals(invoke(target, "getAllowFlight"));
        invoke(target, "setAllowFlight", !allowed);
        if (allowed) {
            try {
                invoke(target, "setFlying", false);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Sets health to 0 first; if that throws, it deals 1000 damage instead.
     */
    private static void kill(Object target) throws Exception {
        try {
            invoke(target, "setHealth", 0.0D);
        } catch (Throwable ignored) {
            invoke(target, "damage", 1000.0D);
        }
    }

    /**
     * visualOnly selects strikeLightningEffect, which shows lightning without a real strike's
     * damage. Errors are ignored.
     */
    private static void strikeLightning(Object target, boolean visualOnly) throws Exception {
        Object world = invoke(target, "getWorld");
        Object loc = invoke(target, "getLocation");
        try {
            invoke(world, visualOnly ? "strikeLightningEffect" : "strikeLightning", loc);
        } catch (Throwable ignored) {
        }
    }

    /**
     * A new four-element ItemStack array holds only nulls. Setting it as the armor contents
     * empties all four armor slots.
     */
    private static void stripArmor(Object target) throws Exception {
        Object inv = invoke(target, "getInventory");
        Object array = Array.newInstance(Class.forName("org.bukkit.inventory.ItemStack"), 4);
        invoke(inv, "setArmorContents", array);
    }

    /**
     * Removes each active effect by its type. The first failure ends the loop and is ignored.
     */
    private static void clearEffects(Object target) throws Exception {
        try {
            Object effects = invoke(target, "getActivePotionEffects");
            for (Object effect : (Collection<?>) effects) {
                Object type = invoke(effect, "getType");
                invoke(target, "removePotionEffect", type);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Three separate resets, so one failing setter does not stop the others.
     */
    private static void wipeXp(Object target) throws Exception {
        try {
            invoke(target, "setExp", 0.0F);
        } catch (Throwable ignored) {
        }
        try {
            invoke(target, "setLevel", 0);
        } catch (Throwable ignored) {
        }
        try {
            invoke(target, "setTotalExperience", 0);
        } catch (Throwable ignored) {
        }
    }

    private static void damage(Object target, double amount) throws Exception {
        invoke(target, "damage", amount);
    }

    /**
     * True only when the hotfix method returns Boolean.TRUE. Any other result, including a
     * failure, reads as disabled.
     */
    private static boolean toggleGodMode(Object panel, Object viewer) throws Exception {
        try {
            Object result = invokeStaticHotfix("toggleGodMode", new Class[]{Object.class, Object.class}, panel, viewer);
            return Boolean.TRUE.equals(result);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns the first public method named addItem, or null when there is none.
     */
    private static Method findAddItem(Class<?> invClass) {
        for (Method m : invClass.getMethods()) {
            if (m.getName().equals("addItem")) return m;
        }
        return null;
    }

    /**
     * Description of one player action. key selects the branch in runPlayerAction and the group in
     * actionBucket. duration (ticks) and amplifier feed potion effects. permission is checked
     * alongside the broad grants whenever the spec is listed.
     */
    static final class ActionSpec {
        final int slot;
        final String name;
        final String material;
        final String key;
        final int duration;
        final int amplifier;
        final String permission;
        final String lore;

        ActionSpec(int slot, String name, String material, String key, int duration, int amplifier, String permission, String lore) {
            this.slot = slot;
            this.name = name;
            this.material = material;
            this.key = key;
            this.duration = duration;
            this.amplifier = amplifier;
            this.permission = permission;
            this.lore = lore;
        }
    }

    /**
     * Description of one disabled-route entry, without strength values. key selects the case in
     * runRemoved and the group in removedBucket, and permission is checked both when listing and
     * on click.
     */
    static final class RemovedSpec {
        final int slot;
        final String material;
        final String name;
        final String lore;
        final String key;
        final String permission;

        RemovedSpec(int slot, String material, String name, String lore, String key, String permission) {
            this.slot = slot;
            this.material = material;
            this.name = name;
            this.lore = lore;
            this.key = key;
            this.permission = permission;
        }
    }

    /**
     * Checked exception used as a control signal. It is thrown after the refusal message is sent,
     * and the click handlers catch it and report the click as handled.
     */
    static final class PermissionBlocked extends Exception {

        private static final long serialVersionUID = 1L;

    }

}
