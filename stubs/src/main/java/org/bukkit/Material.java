// Stand-in for the Paper API enum org.bukkit.Material: the materials OmniPanel names (in code or by string) and common others.
package org.bukkit;

import java.util.Locale;

/**
 * The library declares many more constants than this list, so getMaterial and matchMaterial give
 * null for any real material name that is missing here.
 */
public enum Material {
    AIR(0, true), AMETHYST_CLUSTER(3, true), AMETHYST_SHARD(1, true), ANVIL(3, true), ARROW(1, true),
    BARREL(3, true), BARRIER(3, true), BEACON(3, true), BEDROCK(3, true), BELL(3, true), BLACKSTONE(3, true),
    BLACK_CONCRETE(3, true), BLACK_DYE(1, true), BLACK_STAINED_GLASS_PANE(3, true), BLAZE_ROD(1, true),
    BLUE_ICE(3, true), BLUE_STAINED_GLASS(3, true), BLUE_STAINED_GLASS_PANE(3, true), BONE(1, true),
    BONE_BLOCK(3, true), BOOK(1, true), BOOKSHELF(3, true), BOW(1, true), BREEZE_ROD(1, true), BRICKS(3, true),
    BUBBLE_CORAL_BLOCK(3, true), BUNDLE(1, true), CACTUS(3, true), CARVED_PUMPKIN(3, true), CAULDRON(3, true),
    CAVE_AIR(0, false), CHAIN(3, true), CHAINMAIL_HELMET(1, true), CHAIN_COMMAND_BLOCK(3, true), CHEST(3, true),
    CHEST_MINECART(1, true), CHORUS_FRUIT(1, true), CLOCK(1, true), COBWEB(2, true), COMMAND_BLOCK(3, true),
    COMPARATOR(3, true), COMPASS(1, true), COOKED_BEEF(1, true), COPPER_BULB(3, true), CRAFTING_TABLE(3, true),
    CREEPER_HEAD(3, true), CROSSBOW(1, true), DAYLIGHT_DETECTOR(3, true), DECORATED_POT(3, true), DIAMOND(1, true),
    DIAMOND_BOOTS(1, true), DIAMOND_CHESTPLATE(1, true), DIAMOND_HELMET(1, true), DIAMOND_LEGGINGS(1, true),
    DIAMOND_ORE(3, true), DIAMOND_PICKAXE(1, true), DIAMOND_SHOVEL(1, true), DIAMOND_SWORD(1, true), DIRT(3, true),
    DRAGON_BREATH(1, true), DRAGON_EGG(3, true), DRIED_KELP(1, true), DROPPER(3, true), EGG(1, true),
    ELYTRA(1, true), EMERALD(1, true), EMERALD_BLOCK(3, true), ENDER_CHEST(3, true), ENDER_EYE(1, true),
    ENDER_PEARL(1, true), END_CRYSTAL(1, true), END_PORTAL(2, false), END_PORTAL_FRAME(3, true), END_ROD(3, true),
    END_STONE(3, true), EXPERIENCE_BOTTLE(1, true), FEATHER(1, true), FERMENTED_SPIDER_EYE(1, true), FERN(2, true),
    FIRE(2, false), FIREWORK_ROCKET(1, true), FIREWORK_STAR(1, true), FIRE_CHARGE(1, true), FISHING_ROD(1, true),
    FLINT_AND_STEEL(1, true), FURNACE_MINECART(1, true), GLASS(3, true), GLOW_INK_SAC(1, true), GOAT_HORN(1, true),
    GOLDEN_APPLE(1, true), GOLDEN_HELMET(1, true), GOLD_BLOCK(3, true), GOLD_INGOT(1, true), GRASS_BLOCK(3, true),
    GRAY_DYE(1, true), GRAY_STAINED_GLASS_PANE(3, true), GUNPOWDER(1, true), HAY_BLOCK(3, true), HONEYCOMB(1, true),
    HONEY_BLOCK(3, true), HONEY_BOTTLE(1, true), HOPPER(3, true), HOPPER_MINECART(1, true), ICE(3, true),
    IRON_BARS(3, true), IRON_CHESTPLATE(1, true), IRON_SWORD(1, true), JIGSAW(3, true), KNOWLEDGE_BOOK(1, true),
    LADDER(2, true), LANTERN(3, true), LAVA(2, false), LAVA_BUCKET(1, true), LEAD(1, true), LEATHER_BOOTS(1, true),
    LEVER(2, true), LIGHTNING_ROD(3, true), LIGHT_BLUE_STAINED_GLASS_PANE(3, true), LIGHT_GRAY_DYE(1, true),
    LIME_CONCRETE(3, true), LIME_DYE(1, true), LODESTONE(3, true), MACE(1, true), MAGMA_CREAM(1, true),
    MANGROVE_ROOTS(3, true), MAP(1, true), MILK_BUCKET(1, true), MOSS_BLOCK(3, true), MUD(3, true),
    MUD_BRICKS(3, true), MUSIC_DISC_11(1, true), NAME_TAG(1, true), NETHERITE_INGOT(1, true),
    NETHERITE_SWORD(1, true), NETHER_BRICKS(3, true), NETHER_PORTAL(2, false), NETHER_STAR(1, true),
    NOTE_BLOCK(3, true), OAK_BOAT(1, true), OAK_BUTTON(2, true), OAK_DOOR(3, true), OAK_SIGN(2, true),
    OBSERVER(3, true), OBSIDIAN(3, true), OMINOUS_TRIAL_KEY(1, true), ORANGE_BANNER(2, true),
    ORANGE_GLAZED_TERRACOTTA(3, true), PACKED_ICE(3, true), PAPER(1, true), PHANTOM_MEMBRANE(1, true),
    PINK_PETALS(2, true), PLAYER_HEAD(3, true), POINTED_DRIPSTONE(3, true), POWDER_SNOW(2, true),
    POWDER_SNOW_BUCKET(1, true), PUFFERFISH(1, true), PUMPKIN(3, true), PURPLE_STAINED_GLASS_PANE(3, true),
    RABBIT_FOOT(1, true), RAW_GOLD(1, true), RECOVERY_COMPASS(1, true), REDSTONE(1, true), REDSTONE_BLOCK(3, true),
    REDSTONE_TORCH(2, true), RED_BANNER(2, true), RED_BED(3, true), RED_CONCRETE(3, true), RED_DYE(1, true),
    REPEATER(3, true), REPEATING_COMMAND_BLOCK(3, true), RESPAWN_ANCHOR(3, true), ROTTEN_FLESH(1, true),
    SADDLE(1, true), SCAFFOLDING(3, true), SCULK(3, true), SCULK_SENSOR(3, true), SCULK_SHRIEKER(3, true),
    SEA_LANTERN(3, true), SHEARS(1, true), SHIELD(1, true), SHROOMLIGHT(3, true), SHULKER_BOX(3, true),
    SHULKER_SHELL(1, true), SKELETON_SKULL(3, true), SLIME_BALL(1, true), SLIME_BLOCK(3, true), SNOW(3, true),
    SNOWBALL(1, true), SOUL_LANTERN(3, true), SOUL_SAND(3, true), SOUL_TORCH(2, true), SPECTRAL_ARROW(1, true),
    SPIDER_EYE(1, true), SPONGE(3, true), SPYGLASS(1, true), STICK(1, true), STONE(3, true), STONE_PICKAXE(1, true),
    STRUCTURE_BLOCK(3, true), SUGAR(1, true), SUNFLOWER(2, true), TARGET(3, true), TINTED_GLASS(3, true),
    TNT(3, true), TORCH(2, true), TOTEM_OF_UNDYING(1, true), TRAPPED_CHEST(3, true), TRIAL_KEY(1, true),
    TRIDENT(1, true), TRIPWIRE_HOOK(2, true), TURTLE_HELMET(1, true), VINE(2, true), VOID_AIR(0, false),
    WART_BLOCK(3, true), WATER(2, false), WATER_BUCKET(1, true), WHITE_BANNER(2, true), WHITE_DYE(1, true),
    WIND_CHARGE(1, true), WITHER_ROSE(2, true), WITHER_SKELETON_SKULL(3, true), WOODEN_SWORD(1, true),
    WRITABLE_BOOK(1, true), WRITTEN_BOOK(1, true), ZOMBIE_HEAD(3, true), SHORT_GRASS(2, true), TALL_GRASS(2, true),
    POPPY(2, true), DANDELION(2, true), COBBLESTONE(3, true), OAK_LOG(3, true), OAK_PLANKS(3, true),
    OAK_LEAVES(3, true), SAND(3, true), GRAVEL(3, true), SANDSTONE(3, true), NETHERRACK(3, true), DEEPSLATE(3, true),
    GRANITE(3, true), ANDESITE(3, true), DIORITE(3, true), CLAY(3, true), GLASS_PANE(3, true), WHITE_WOOL(3, true),
    FURNACE(3, true), IRON_BLOCK(3, true), DIAMOND_BLOCK(3, true), COAL_BLOCK(3, true), IRON_ORE(3, true),
    GOLD_ORE(3, true), COAL_ORE(3, true), OAK_SLAB(3, true), STONE_BRICKS(3, true), SMOOTH_STONE(3, true),
    RAIL(2, true), WHITE_STAINED_GLASS_PANE(3, true), ORANGE_STAINED_GLASS_PANE(3, true),
    MAGENTA_STAINED_GLASS_PANE(3, true), YELLOW_STAINED_GLASS_PANE(3, true), LIME_STAINED_GLASS_PANE(3, true),
    PINK_STAINED_GLASS_PANE(3, true), LIGHT_GRAY_STAINED_GLASS_PANE(3, true), CYAN_STAINED_GLASS_PANE(3, true),
    BROWN_STAINED_GLASS_PANE(3, true), GREEN_STAINED_GLASS_PANE(3, true), RED_STAINED_GLASS_PANE(3, true),
    WHITE_CONCRETE(3, true), GREEN_CONCRETE(3, true), YELLOW_CONCRETE(3, true), ORANGE_CONCRETE(3, true),
    GREEN_DYE(1, true), YELLOW_DYE(1, true), BLUE_DYE(1, true), ORANGE_DYE(1, true), COAL(1, true),
    IRON_INGOT(1, true), NETHERITE_SCRAP(1, true), APPLE(1, true), BREAD(1, true), COOKED_CHICKEN(1, true),
    CARROT(1, true), GOLDEN_CARROT(1, true), ENCHANTED_GOLDEN_APPLE(1, true), POTION(1, true),
    SPLASH_POTION(1, true), ENCHANTED_BOOK(1, true), FLINT(1, true), STRING(1, true), LEATHER(1, true),
    WHEAT(1, true), FILLED_MAP(1, true), BUCKET(1, true), GLOWSTONE_DUST(1, true), WOODEN_PICKAXE(1, true),
    IRON_PICKAXE(1, true), NETHERITE_PICKAXE(1, true), IRON_AXE(1, true), DIAMOND_AXE(1, true),
    NETHERITE_AXE(1, true), STONE_SWORD(1, true), GOLDEN_SWORD(1, true), IRON_SHOVEL(1, true),
    LEATHER_HELMET(1, true), LEATHER_CHESTPLATE(1, true), LEATHER_LEGGINGS(1, true), IRON_HELMET(1, true),
    IRON_LEGGINGS(1, true), IRON_BOOTS(1, true), GOLDEN_CHESTPLATE(1, true), GOLDEN_LEGGINGS(1, true),
    GOLDEN_BOOTS(1, true), CHAINMAIL_CHESTPLATE(1, true), CHAINMAIL_LEGGINGS(1, true), CHAINMAIL_BOOTS(1, true),
    NETHERITE_HELMET(1, true), NETHERITE_CHESTPLATE(1, true), NETHERITE_LEGGINGS(1, true), NETHERITE_BOOTS(1, true),
    MINECART(1, true), TNT_MINECART(1, true), SPAWNER(3, true), PLAYER_WALL_HEAD(3, false), OAK_WALL_SIGN(2, false),
    WALL_TORCH(2, false), REDSTONE_WIRE(2, false), LIGHT(2, true), STRUCTURE_VOID(2, true);

    // kind: 0 air, 1 item only, 2 block without collision, 3 solid block
    private final int kind;
    private final boolean item;

    Material(int kind, boolean item) { this.kind = kind; this.item = item; }

    public boolean isAir() { return kind == 0; }
    public boolean isSolid() { return kind == 3; }
    public boolean isItem() { return item; }

    public static Material getMaterial(String name) {
        if (name == null) return null;
        try { return valueOf(name); } catch (IllegalArgumentException e) { return null; }
    }

    public static Material matchMaterial(String name) {
        if (name == null) throw new IllegalArgumentException("Name cannot be null");
        // Differs from the library: this stub trims the name and strips the "minecraft:" prefix in
        // any letter case, while the library does neither, so " minecraft:Oak Log " becomes
        // OAK_LOG here but reaches the library's lookup as _MINECRAFTOAK_LOG_ and gives null.
        String filtered = name.trim();
        if (filtered.toLowerCase(Locale.ROOT).startsWith("minecraft:")) filtered = filtered.substring(10);
        filtered = filtered.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_").replaceAll("\\W", "");
        return getMaterial(filtered);
    }
}
