// Stand-in host's command line: java org.bukkit.craftbukkit.Main [--with PLUGIN]... <plugin.jar|classes dir> [serverDir]; console lines on stdin.
// PLUGIN is a stand-in's name or an addon's jar or folder with its plugin.yml (e.g. plugin/target/example-addon).
package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads one plugin into a small in-process host, prints its output, then feeds each stdin line to
 * it as a console command until "stop" or end of input, stopping the host itself on end of input.
 * CraftBukkit's Main instead parses its server options and starts a full server.
 */
public final class Main {
    private Main() { }

    public static void main(String[] args) throws IOException {
        List<String> with = new ArrayList<>();
        List<String> rest = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--with") && i + 1 < args.length) with.add(args[++i]);
            else rest.add(args[i]);
        }
        if (rest.isEmpty()) {
            System.err.println("usage: java org.bukkit.craftbukkit.Main [--with PlaceholderAPI|ADDON] <OmniPanel.jar> [serverDir]");
            System.exit(2);
        }
        File dir = new File(rest.size() > 1 ? rest.get(1) : "server");
        Host host = Host.start(new File(rest.get(0)), dir, with.toArray(new String[0]));
        host.output().forEach(System.out::println);
        System.out.flush();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        boolean stopped = false;
        while ((line = in.readLine()) != null) {
            host.run(line).forEach(System.out::println);
            System.out.flush();
            if (line.strip().equals("stop")) { stopped = true; break; }
        }
        if (!stopped) {
            int n = host.output().size();
            host.stop();
            List<String> all = host.output();
            all.subList(n, all.size()).forEach(System.out::println);
        }
        System.out.flush();
        System.exit(0);
    }
}
