// Stand-in for the Paper API type org.bukkit.configuration.file.YamlConfigurationOptions.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions extends FileConfigurationOptions {
    private int indent = 2;

    protected YamlConfigurationOptions(YamlConfiguration configuration) { super(configuration); }
    @Override public YamlConfiguration configuration() { return (YamlConfiguration) super.configuration(); }
    @Override public YamlConfigurationOptions copyDefaults(boolean value) { super.copyDefaults(value); return this; }
    @Override public YamlConfigurationOptions pathSeparator(char value) { super.pathSeparator(value); return this; }
    @Override public YamlConfigurationOptions header(String value) { super.header(value); return this; }
    @Override public YamlConfigurationOptions copyHeader(boolean value) { super.copyHeader(value); return this; }
    /**
     * No indent setter exists, so it stays 2; Bukkit's indent(int) accepts 2 to 9.
     */
    public int indent() { return indent; }
}
