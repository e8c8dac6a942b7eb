// Stand-in for the Paper API type org.bukkit.configuration.file.FileConfigurationOptions.
package org.bukkit.configuration.file;

import org.bukkit.configuration.MemoryConfigurationOptions;

public class FileConfigurationOptions extends MemoryConfigurationOptions {
    private String header;
    private boolean copyHeader = true;

    protected FileConfigurationOptions(FileConfiguration configuration) { super(configuration); }
    @Override public FileConfiguration configuration() { return (FileConfiguration) super.configuration(); }
    @Override public FileConfigurationOptions copyDefaults(boolean value) { super.copyDefaults(value); return this; }
    @Override public FileConfigurationOptions pathSeparator(char value) { super.pathSeparator(value); return this; }
    public String header() { return header; }
    public FileConfigurationOptions header(String value) { header = value; return this; }
    /**
     * The copyHeader flag is stored but read nowhere, and no copyHeader() getter exists, unlike
     * Bukkit's class.
     */
    public FileConfigurationOptions copyHeader(boolean value) { copyHeader = value; return this; }
}
