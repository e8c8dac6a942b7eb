// Stand-in for the LuckPerms API type net.luckperms.api.model.user.User: only the members OmniPanel calls.
package net.luckperms.api.model.user;

import java.util.UUID;

public interface User {
    UUID getUniqueId();
    String getUsername();
    String getPrimaryGroup();
}
