// Stand-in for the LuckPerms API type net.luckperms.api.model.user.UserManager: only the members OmniPanel calls.
package net.luckperms.api.model.user;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface UserManager {
    CompletableFuture<User> loadUser(UUID uniqueId);
    User getUser(UUID uniqueId);
}
