// Stand-in for the Paper API type org.bukkit.configuration.file.FileConfiguration: load and save through a file.
package org.bukkit.configuration.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemoryConfiguration;

public abstract class FileConfiguration extends MemoryConfiguration {
    public FileConfiguration() {}

    public void save(File file) throws IOException {
        if (file == null) throw new IllegalArgumentException("File cannot be null");
        File parent = file.getCanonicalFile().getParentFile();
        if (parent != null) parent.mkdirs();
        String data = saveToString();
        try (Writer w = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) { w.write(data); }
    }
    public void save(String file) throws IOException { save(new File(file)); }
    public abstract String saveToString();

    public void load(File file) throws FileNotFoundException, IOException, InvalidConfigurationException {
        if (file == null) throw new IllegalArgumentException("File cannot be null");
        load(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
    }
    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader in = reader instanceof BufferedReader b ? b : new BufferedReader(reader)) {
            char[] buf = new char[8192];
            int n;
            while ((n = in.read(buf)) != -1) sb.append(buf, 0, n);
        }
        loadFromString(sb.toString());
    }
    public void load(String file) throws FileNotFoundException, IOException, InvalidConfigurationException { load(new File(file)); }
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    @Override public FileConfigurationOptions options() {
        if (options == null) options = new FileConfigurationOptions(this);
        return (FileConfigurationOptions) options;
    }
}
