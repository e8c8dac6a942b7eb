/*
 * Routes calls made on a dynamic proxy to the punishment code, with a fixed alias bound at
 * construction: onCommand goes to RuntimeHardfix246.handlePunishmentCommand and onTabComplete goes
 * to RuntimeHardfix246.punishmentTabs. Every other interface method returns null.
 */
package yt.kingez341.omnipanel;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

class PunishmentCommandExecutor implements InvocationHandler {
    final Object plugin; final String alias;
    PunishmentCommandExecutor(Object plugin, String alias) { this.plugin = plugin; this.alias = alias; }
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        if ("onCommand".equals(name)) {
            Object sender = args != null && args.length > 0 ? args[0] : null;
            // The fourth onCommand argument holds the typed arguments. A missing argument, or one
            // of another type, becomes an empty array, so the handler never receives null.
            String[] rest = args != null && args.length >= 4 && args[3] instanceof String[] ? (String[]) args[3] : new String[0];
            return RuntimeHardfix246.handlePunishmentCommand(plugin, sender, alias, rest);
        }
        if ("onTabComplete".equals(name)) { String[] rest = args != null && args.length >= 4 && args[3] instanceof String[] ? (String[]) args[3] : new String[0]; return RuntimeHardfix246.punishmentTabs(alias, rest); }
        return null;
    }
}
