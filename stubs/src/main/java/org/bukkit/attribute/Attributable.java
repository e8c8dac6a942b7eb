// Stand-in for the Paper API type org.bukkit.attribute.Attributable.
package org.bukkit.attribute;

public interface Attributable {
    AttributeInstance getAttribute(Attribute attribute);
}
