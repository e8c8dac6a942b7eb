// Stand-in for the LuckPerms API type net.luckperms.api.LuckPermsProvider: the static holder the loaded plug-in registers in.
package net.luckperms.api;

public final class LuckPermsProvider {
    private static LuckPerms instance;

    private LuckPermsProvider() {}

    public static LuckPerms get() {
        if (instance == null) throw new IllegalStateException("The LuckPerms API isn't loaded yet!");
        return instance;
    }

    static void register(LuckPerms api) { instance = api; }

    static void unregister() { instance = null; }
}
