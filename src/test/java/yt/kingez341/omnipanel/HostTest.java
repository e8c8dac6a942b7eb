package yt.kingez341.omnipanel;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.craftbukkit.Host;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/** What the host tests share: a fresh server folder, the host on it (stopped after each test) and the helpers over both. */
abstract class HostTest {
    /** The server folder and its plugins/OmniPanel, made before each test for the files written before the start. */
    File dir;
    File data;
    Host host;

    @BeforeEach
    void folders() throws IOException {
        dir = Files.createTempDirectory("omnipanel").toFile();
        data = new File(dir, "plugins/OmniPanel");
        data.mkdirs();
    }

    @AfterEach
    void stop() {
        if (host != null) host.stop();
    }

    /** Starts the host on the server folder with these stand-ins, then joins Alex (op) and Steve. */
    void start(String... standIns) {
        host = Host.start(new File("classes"), dir, standIns);
        host.run("join Alex op");
        host.run("join Steve");
    }

    /** Writes config.yml, then starts as {@link #start}. */
    void startWithConfig(String config, String... standIns) throws IOException {
        Files.writeString(new File(data, "config.yml").toPath(), config);
        start(standIns);
    }

    /** Whether a line of the output contains the text. */
    static boolean says(List<String> out, String text) {
        return out.stream().anyMatch(line -> line.contains(text));
    }

    /** A plug-in class, from the host's class loader. */
    Class<?> pluginClass(String name) throws ClassNotFoundException {
        return Class.forName("yt.kingez341.omnipanel." + name, true, host.getPlugin().getClass().getClassLoader());
    }

    /** Calls a public static method of a plug-in class by its exact parameter types. */
    Object call(String className, String method, Class<?>[] types, Object... args) throws Exception {
        return pluginClass(className).getMethod(method, types).invoke(null, args);
    }

    /** Calls a public method of a plug-in class (static when target is null) by name and argument count. */
    Object call(String className, Object target, String name, Object... args) throws Exception {
        for (Method method : pluginClass(className).getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) return method.invoke(target, args);
        }
        throw new NoSuchMethodException(name);
    }
}
