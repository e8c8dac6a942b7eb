// Stand-in for the Paper API type org.bukkit.Sound (an enum here): the sounds OmniPanel names, in code or by string, each with its key.
package org.bukkit;

public enum Sound {
    BLOCK_AMETHYST_BLOCK_CHIME("block.amethyst_block.chime"), BLOCK_AMETHYST_CLUSTER_HIT("block.amethyst_cluster.hit"),
    BLOCK_ANVIL_LAND("block.anvil.land"), BLOCK_ANVIL_USE("block.anvil.use"), BLOCK_BEEHIVE_ENTER("block.beehive.enter"),
    BLOCK_BELL_USE("block.bell.use"), BLOCK_BONE_BLOCK_BREAK("block.bone_block.break"), BLOCK_CHEST_CLOSE("block.chest.close"),
    BLOCK_CHEST_OPEN("block.chest.open"), BLOCK_DECORATED_POT_SHATTER("block.decorated_pot.shatter"),
    BLOCK_ENDER_CHEST_CLOSE("block.ender_chest.close"), BLOCK_ENDER_CHEST_OPEN("block.ender_chest.open"),
    BLOCK_END_PORTAL_SPAWN("block.end_portal.spawn"), BLOCK_GLASS_BREAK("block.glass.break"), BLOCK_LEVER_CLICK("block.lever.click"),
    BLOCK_NOTE_BLOCK_BASEDRUM("block.note_block.basedrum"), BLOCK_NOTE_BLOCK_BASS("block.note_block.bass"),
    BLOCK_NOTE_BLOCK_BELL("block.note_block.bell"), BLOCK_NOTE_BLOCK_CHIME("block.note_block.chime"),
    BLOCK_NOTE_BLOCK_HARP("block.note_block.harp"), BLOCK_NOTE_BLOCK_HAT("block.note_block.hat"),
    BLOCK_NOTE_BLOCK_PLING("block.note_block.pling"), BLOCK_RESPAWN_ANCHOR_DEPLETE("block.respawn_anchor.deplete"),
    BLOCK_STONE_BUTTON_CLICK_ON("block.stone_button.click_on"), ENTITY_BEE_LOOP("entity.bee.loop"),
    ENTITY_CHICKEN_HURT("entity.chicken.hurt"), ENTITY_CREEPER_PRIMED("entity.creeper.primed"),
    ENTITY_ENDERMAN_SCREAM("entity.enderman.scream"), ENTITY_ENDERMAN_TELEPORT("entity.enderman.teleport"),
    ENTITY_ENDER_DRAGON_GROWL("entity.ender_dragon.growl"), ENTITY_EXPERIENCE_ORB_PICKUP("entity.experience_orb.pickup"),
    ENTITY_GENERIC_EXPLODE("entity.generic.explode"), ENTITY_GOAT_SCREAMING_HORN_BREAK("entity.goat.screaming.horn_break"),
    ENTITY_ITEM_PICKUP("entity.item.pickup"), ENTITY_LIGHTNING_BOLT_THUNDER("entity.lightning_bolt.thunder"),
    ENTITY_PARROT_IMITATE_CREEPER("entity.parrot.imitate.creeper"), ENTITY_PLAYER_HURT("entity.player.hurt"),
    ENTITY_PLAYER_LEVELUP("entity.player.levelup"), ENTITY_SKELETON_AMBIENT("entity.skeleton.ambient"),
    ENTITY_SKELETON_HORSE_AMBIENT("entity.skeleton_horse.ambient"), ENTITY_VILLAGER_NO("entity.villager.no"),
    ENTITY_VILLAGER_YES("entity.villager.yes"), ENTITY_WITHER_AMBIENT("entity.wither.ambient"), ENTITY_WITHER_HURT("entity.wither.hurt"),
    ENTITY_WITHER_SPAWN("entity.wither.spawn"), ITEM_CHORUS_FRUIT_TELEPORT("item.chorus_fruit.teleport"),
    ITEM_TOTEM_USE("item.totem.use"), MUSIC_DISC_11("music_disc.11"), UI_BUTTON_CLICK("ui.button.click"),
    UI_TOAST_CHALLENGE_COMPLETE("ui.toast.challenge_complete");

    private final NamespacedKey key;

    Sound(String key) { this.key = NamespacedKey.minecraft(key); }

    public NamespacedKey getKey() { return key; }
}
