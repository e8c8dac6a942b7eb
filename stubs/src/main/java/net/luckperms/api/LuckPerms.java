// Stand-in for the LuckPerms API type net.luckperms.api.LuckPerms: only the members OmniPanel calls.
package net.luckperms.api;

import net.luckperms.api.model.user.UserManager;

public interface LuckPerms {
    UserManager getUserManager();
}
