// Stand-in for the Paper API type org.bukkit.configuration.MemoryConfiguration: a root section with defaults.
package org.bukkit.configuration;

public class MemoryConfiguration extends MemorySection implements Configuration {
    protected Configuration defaults;
    protected MemoryConfigurationOptions options;

    /**
     * Bukkit also has a constructor taking defaults and addDefault methods, absent here.
     */
    public MemoryConfiguration() {}

    @Override public void setDefaults(Configuration defaults) {
        if (defaults == null) throw new IllegalArgumentException("Defaults may not be null");
        this.defaults = defaults;
    }
    @Override public Configuration getDefaults() { return defaults; }
    @Override public MemoryConfigurationOptions options() {
        if (options == null) options = new MemoryConfigurationOptions(this);
        return options;
    }
}
