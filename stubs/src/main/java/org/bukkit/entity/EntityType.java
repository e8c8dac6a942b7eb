// Stand-in for the Paper API enum org.bukkit.entity.EntityType: the types OmniPanel names, in code or by string, and common others.
package org.bukkit.entity;

public enum EntityType {
    ARMADILLO(true), ARMOR_STAND(true), ARROW(false), AXOLOTL(true), BAT(true), BEE(true), BLAZE(true), BOAT(false),
    BOGGED(true), BREEZE(true), CAMEL(true), CAT(true), CAVE_SPIDER(true), CHEST_BOAT(false), CHICKEN(true),
    COW(true), CREEPER(true), DONKEY(true), DROWNED(true), EGG(false), ELDER_GUARDIAN(true), ENDERMAN(true),
    ENDERMITE(true), ENDER_DRAGON(true), ENDER_PEARL(false), EVOKER(true), EXPERIENCE_ORB(false),
    FALLING_BLOCK(false), FIREBALL(false), FIREWORK_ROCKET(false), FOX(true), FROG(true), GHAST(true), GIANT(true),
    GLOW_ITEM_FRAME(false), GOAT(true), GUARDIAN(true), HOGLIN(true), HORSE(true), HUSK(true), IRON_GOLEM(true),
    ITEM(false), ITEM_FRAME(false), LIGHTNING_BOLT(false), LLAMA(true), MAGMA_CUBE(true), MINECART(false),
    MOOSHROOM(true), MULE(true), OCELOT(true), PAINTING(false), PANDA(true), PARROT(true), PHANTOM(true), PIG(true),
    PIGLIN(true), PIGLIN_BRUTE(true), PILLAGER(true), PLAYER(true), POLAR_BEAR(true), RABBIT(true), RAVAGER(true),
    SHEEP(true), SHULKER(true), SILVERFISH(true), SKELETON(true), SKELETON_HORSE(true), SLIME(true), SNIFFER(true),
    SNOWBALL(false), SNOW_GOLEM(true), SPIDER(true), SQUID(true), STRAY(true), TNT(false), TRADER_LLAMA(true),
    TRIDENT(false), TURTLE(true), VEX(true), VILLAGER(true), VINDICATOR(true), WANDERING_TRADER(true), WARDEN(true),
    WITCH(true), WITHER(true), WITHER_SKELETON(true), WOLF(true), ZOGLIN(true), ZOMBIE(true), ZOMBIE_VILLAGER(true),
    /**
     * Only these constants exist, so valueOf with a Paper type missing here, such as ALLAY, throws
     * IllegalArgumentException in this stub.
     */
    ZOMBIFIED_PIGLIN(true), AREA_EFFECT_CLOUD(false), UNKNOWN(false);

    private final boolean alive;

    EntityType(boolean alive) { this.alive = alive; }

    public boolean isAlive() { return alive; }
}
