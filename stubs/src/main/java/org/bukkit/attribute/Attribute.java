// Stand-in for the Paper API type org.bukkit.attribute.Attribute (an enum here, with the GENERIC_ names OmniPanel looks up).
package org.bukkit.attribute;

public enum Attribute {
    GENERIC_MAX_HEALTH(20.0), GENERIC_FOLLOW_RANGE(32.0), GENERIC_KNOCKBACK_RESISTANCE(0.0), GENERIC_MOVEMENT_SPEED(0.1),
    GENERIC_FLYING_SPEED(0.4), GENERIC_ATTACK_DAMAGE(1.0), GENERIC_ATTACK_KNOCKBACK(0.0), GENERIC_ATTACK_SPEED(4.0),
    GENERIC_ARMOR(0.0), GENERIC_ARMOR_TOUGHNESS(0.0), GENERIC_LUCK(0.0), GENERIC_SCALE(1.0), GENERIC_GRAVITY(0.08),
    GENERIC_JUMP_STRENGTH(0.42);

    private final double defaultValue;
    Attribute(double defaultValue) { this.defaultValue = defaultValue; }

    /** Stand-in helper: the vanilla default value of the attribute for players. */
    public double getDefaultValue() { return defaultValue; }
}
