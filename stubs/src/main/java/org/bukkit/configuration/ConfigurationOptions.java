// Stand-in for the Paper API type org.bukkit.configuration.ConfigurationOptions.
package org.bukkit.configuration;

public class ConfigurationOptions {
    private final Configuration configuration;
    private boolean copyDefaults;
    private char pathSeparator = '.';

    protected ConfigurationOptions(Configuration configuration) { this.configuration = configuration; }
    public Configuration configuration() { return configuration; }
    public char pathSeparator() { return pathSeparator; }
    public ConfigurationOptions pathSeparator(char value) { pathSeparator = value; return this; }
    public boolean copyDefaults() { return copyDefaults; }
    public ConfigurationOptions copyDefaults(boolean value) { copyDefaults = value; return this; }
}
