// Stand-in for the Paper API type org.bukkit.attribute.AttributeInstance.
package org.bukkit.attribute;

public interface AttributeInstance {
    Attribute getAttribute();
    double getValue();
}
