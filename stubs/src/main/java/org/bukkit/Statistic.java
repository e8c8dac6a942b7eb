// Stand-in for the Paper API enum org.bukkit.Statistic, with its nested Type.
package org.bukkit;

public enum Statistic {
    DAMAGE_DEALT, DAMAGE_TAKEN, DEATHS, MOB_KILLS, PLAYER_KILLS, FISH_CAUGHT, ANIMALS_BRED, LEAVE_GAME, JUMP, DROP_COUNT,
    DROP(Type.ITEM), PICKUP(Type.ITEM), PLAY_ONE_MINUTE, TOTAL_WORLD_TIME, WALK_ONE_CM, WALK_ON_WATER_ONE_CM, FALL_ONE_CM,
    SNEAK_TIME, CLIMB_ONE_CM, FLY_ONE_CM, SWIM_ONE_CM, SPRINT_ONE_CM, AVIATE_ONE_CM, MINE_BLOCK(Type.BLOCK),
    USE_ITEM(Type.ITEM), BREAK_ITEM(Type.ITEM), CRAFT_ITEM(Type.ITEM), KILL_ENTITY(Type.ENTITY), ENTITY_KILLED_BY(Type.ENTITY),
    TIME_SINCE_DEATH, TIME_SINCE_REST, TALKED_TO_VILLAGER, TRADED_WITH_VILLAGER, CHEST_OPENED, ENDERCHEST_OPENED, SLEEP_IN_BED;

    private final Type type;
    Statistic() { this(Type.UNTYPED); }
    Statistic(Type type) { this.type = type; }

    public Type getType() { return type; }

    public enum Type { UNTYPED, ITEM, BLOCK, ENTITY }
}
