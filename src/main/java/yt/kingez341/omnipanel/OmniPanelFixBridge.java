/*
 * Connects command, movement and teleport hooks to a host plugin object entirely through
 * reflection. It blocks escape commands inside flagged regions, picks and validates
 * random-teleport destinations inside the world border, reports border snapshots, and sends
 * clickable accept/deny prompts for teleport requests and then carries them out. Public entry
 * points take the plugin, event, world or player as plain Objects and reach them through
 * invokeAny/invokeHidden, which search the class hierarchy and convert boxed numbers to the exact
 * primitive parameter types. The random-teleport path reads config, computes border bounds,
 * samples coordinates in a ring, loads the chunk, scans for a standable block and filters the
 * result through region and border checks. Shared state is a per-player warning timestamp map and
 * one Random instance.
 */
package yt.kingez341.omnipanel;

import java.util.Map;

public final class OmniPanelFixBridge {
    /**
     * Player UUID to the epoch millisecond of the last boundary warning, read and written by
     * warnBoundary to throttle messages; a concurrent map, so event threads can touch it without
     * extra locking.
     */
    private static final Map<java.util.UUID, Long> BOUNDARY_WARN = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * One generator shared by the ring sampling, the village-chance roll and the village offsets,
     * so every random-teleport decision draws from the same sequence.
     */
    private static final java.util.Random RANDOM = new java.util.Random();
    /**
     * Size used when the border reports no number, and the cut-off for a shrunk border: a size
     * below this minus one counts as deliberately set and is always enforced.
     */
    private static final double VANILLA_BORDER_SIZE = 59999968.0D;

    /**
     * Square area inside the world border, already shrunk by the safety buffer, in which
     * destinations are accepted; when enforced is false, every point is treated as inside.
     */
    private final record BorderBounds(boolean enforced, double centerX, double centerZ, double size, double safetyBuffer,
                                      double minX, double maxX, double minZ, double maxZ) {
        /**
         * Both edges are inclusive, so with minX -84 and maxX 84 the point x = 84 is inside while
         * 84.01 is not.
         */
        boolean contains(final double x, final double z) {
            return !this.enforced || x >= this.minX && x <= this.maxX && z >= this.minZ && z <= this.maxZ;
        }

        /**
         * Distance from the point to the nearest edge of the square, clamped to 0 for points
         * outside it, and infinite when not enforced. Example: bounds of ±84 around the origin
         * give 84 from (0,0) and 4 from (80,0).
         */
        double maxRadiusFrom(final double x, final double z) {
            if (!this.enforced) return Double.POSITIVE_INFINITY;
            return Math.max(0.0D, Math.min(Math.min(x - this.minX, this.maxX - x), Math.min(z - this.minZ, this.maxZ - z)));
        }
    }

    /**
     * Only static members are used, so no instance is created.
     */
    private OmniPanelFixBridge() {
    }

    /**
     * Returns a three-way answer: Boolean.FALSE when the first word of a slash command is one of
     * the listed teleport or home commands, and null otherwise, including blank messages,
     * non-commands and any failure. Example: "/Home base" is trimmed and lowercased to "/home
     * base", its root is "home", and FALSE is returned. Only the whole first word is compared, so
     * "/homes2" yields null.
     */
    public static Boolean tryBypassRuntimeCommand(final Object plugin, final Object event) {
        try {
            String normalized = safeString(invokeAny(event, "getMessage")).trim().toLowerCase(java.util.Locale.ROOT);
            if (normalized.isBlank() || !normalized.startsWith("/")) return null;
            // Drops the leading slash and then cuts at the first space, so command arguments never
            // affect the match.
            String root = normalized.substring(1);
            int space = root.indexOf(' ');
            if (space >= 0) root = root.substring(0, space);
            switch (root) {
                case "spawn", "lobby", "hub", "rtp", "home", "homes", "delhome", "derhome",
                        "tpa", "tpahere", "tpaccept", "tpdeny", "tpauto", "tpcancel" -> {
                    return Boolean.FALSE;
                }
                default -> {
                    return null;
                }
            }
        } catch (final Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns true only when it cancelled the event. Checks run in order: a player exists, the
     * player lacks the owner bypass, the message is a command, it is not a random-teleport
     * command, the player stands in a region with a non-blank key, that region has the
     * command-lock flag, and the command is on the escape list. Any exception leaves the event
     * untouched and returns false.
     */
    public static boolean handleRegionEscapeCommandBlock(final Object plugin, final Object event) {
        try {
            final Object player = invokeAny(event, "getPlayer");
            if (player == null) return false;
            if (truthy(invokeAny(plugin, "canUseOwnerBypass", player))) return false;
            String message = safeString(invokeAny(event, "getMessage")).trim().toLowerCase(java.util.Locale.ROOT);
            if (message.isBlank() || !message.startsWith("/")) return false;
            // Random-teleport commands are let through before any region lookup, so they stay
            // usable as the way out named in the block message. This is a prefix test, so any
            // command starting with these words also passes.
            if (message.startsWith("/rtp") || message.startsWith("/betterrtp") || message.startsWith("/wild")) return false;

            final Object location = invokeAny(player, "getLocation");
            // A null region means the player's location is in no region, so nothing is blocked.
            final Object region = invokeHidden(plugin, "findTopRegion", location);
            if (region == null) return false;
            String regionKey = safeString(readField(region, "key"));
            if (regionKey.isBlank()) return false;
            // The flag is read by a static method of the hotfix class, given the plugin, the
            // region key and the "region.commandLock." prefix; only a returned Boolean true
            // enables blocking.
            if (!truthy(invokeHiddenStatic("yt.kingez341.omnipanel.OmniPanelHotfix", "regionHotfixFlag", plugin, regionKey,
                    "region.commandLock."))) return false;

            // Each command matches exactly or when followed by a space, so "/home base" is blocked
            // while "/homeset" is not.
            boolean blocked = message.equals("/spawn") || message.startsWith("/spawn ")
                    || message.equals("/lobby") || message.startsWith("/lobby ")
                    || message.equals("/hub") || message.startsWith("/hub ")
                    || message.equals("/warp") || message.startsWith("/warp ")
                    || message.equals("/warps") || message.startsWith("/warps ")
                    || message.equals("/back") || message.startsWith("/back ")
                    || message.equals("/home") || message.startsWith("/home ")
                    || message.equals("/homes") || message.startsWith("/homes ")
                    || message.equals("/ehome") || message.startsWith("/ehome ")
                    || message.equals("/tpa") || message.startsWith("/tpa ")
                    || message.equals("/tpahere") || message.startsWith("/tpahere ")
                    || message.equals("/tpaccept") || message.startsWith("/tpaccept ")
                    || message.equals("/tpdeny") || message.startsWith("/tpdeny ");
            if (!blocked) return false;
            // The event is cancelled first, so the command stays blocked even if the message below
            // cannot be delivered.
            setCancelled(event, true);
            actorMessage(plugin, player, "§cThis region blocks escape commands while you are inside it. Use §f/rtp §cto leave.");
            return true;
        } catch (final Throwable ignored) {
            return false;
        }
    }

    public static void handleLobbyContainmentMove(final Object plugin, final Object event) {
    }


    /**
     * Returns a Bukkit Location for a random-teleport destination, or null. It reads radius limits
     * for the world's environment, fits them inside the world border, optionally tries near a
     * village in the overworld, then makes up to the configured number of attempts: sample a
     * point, load its chunk, find a standable block, and accept it if it is outside and away from
     * regions. Only Exceptions are caught here; errors of other kinds reach the caller.
     */
    public static Object tryFindRandomRtpLocation(final Object plugin, final Object world) {
        if (plugin == null || world == null) return null;
        try {
            // The environment name is uppercased; "NETHER" and "THE_END" select their own radius
            // settings, and any other value uses the overworld ones.
            final String env = safeString(invokeAny(invokeAny(world, "getEnvironment"), "toString")).toUpperCase(java.util.Locale.ROOT);

            // The minimum distance from the centre is read from the rtp section (default 250) and
            // never drops below 0.
            final int minRadius = Math.max(0, intConfig(plugin, "rtp", "min-radius", 250));
            // The maximum is always at least 16 blocks beyond the minimum. Example: minimum 250
            // with an overworld setting of 100 gives 266.
            final int maxRadius = Math.max(minRadius + 16, intConfig(plugin, "rtp", switch (env) {
                case "NETHER" -> "advanced.radius-nether";
                case "THE_END" -> "advanced.radius-end";
                default -> "advanced.radius-overworld";
            }, switch (env) {
                case "NETHER" -> 1500;
                case "THE_END" -> 2500;
                default -> 5000;
            }));
            // At least 8 attempts are made even if config asks for fewer.
            final int attempts = Math.max(8, intConfig(plugin, "rtp", "advanced.max-attempts", 80));
            final int nearBuffer = Math.max(0, intConfig(plugin, "rtp", "near-region-buffer", 64));
            // Unlike the section-based int reads, this takes a full config path; the chance is
            // clamped to the 0–1 range.
            final double villageChance = Math.max(0.0D, Math.min(1.0D, doubleConfig(plugin, "rtp.village-chance", 0.35D)));
            // The village search radius never drops below 64 blocks.
            final int villageRadius = Math.max(64, intConfig(plugin, "rtp", "village-search-radius", 384));
            final BorderBounds bounds = readBorderBounds(plugin, world);
            final boolean useBorderCenter = boolConfig(plugin, "rtp.world-border.use-border-center", true);
            // Sampling is centred on the border centre only when the border is enforced and the
            // config allows it; otherwise it is centred on the origin.
            double centerX = bounds.enforced() && useBorderCenter ? bounds.centerX() : 0.0D;
            double centerZ = bounds.enforced() && useBorderCenter ? bounds.centerZ() : 0.0D;
            // If the origin lies outside an enforced border, the border centre is used instead,
            // because sampling around a point outside the bounds would mostly yield rejected
            // coordinates.
            if (!bounds.contains(centerX, centerZ)) {
                centerX = bounds.centerX();
                centerZ = bounds.centerZ();
            }

            // The result is infinite for an unenforced border, which leaves the configured maximum
            // in place.
            double borderRadius = bounds.maxRadiusFrom(centerX, centerZ);
            int effectiveMax = maxRadius;
            if (Double.isFinite(borderRadius)) {
                // Example: a border of size 1000 centred at the origin with a 16-block buffer has
                // a half-span of 484, so the sampling radius 484 replaces the overworld default of
                // 5000.
                effectiveMax = Math.min(effectiveMax, Math.max(0, (int) Math.floor(borderRadius)));
            }
            // No destination is possible when the border leaves less than one block of room around
            // the centre.
            if (effectiveMax < 1) return null;
            // The minimum shrinks so that a band of up to 16 blocks remains below the maximum.
            // Example: minimum 250 with a border-limited maximum of 100 becomes 84; a maximum
            // under 16 makes the minimum 0.
            final int effectiveMin = Math.min(minRadius, Math.max(0, effectiveMax - 16));

            // Village-aware RTP: with the configured chance, first try a spot near a village in the overworld.
            if ("NORMAL".equals(env) && villageChance > 0.0D && RANDOM.nextDouble() < villageChance) {
                // A failed village search returns null here and falls through to the plain
                // sampling loop below.
                final Object villageDestination = findVillageSurfaceLocation(plugin, world, centerX, centerZ, effectiveMin, effectiveMax, villageRadius, bounds, nearBuffer);
                if (villageDestination != null) return villageDestination;
            }
            // Candidates are accepted without the separate surface check (false), because
            // findSurfaceLocation only returns blocks with safe ground and open space for feet and
            // head.
            for (int i = 0; i < attempts; i++) {
                final int[] coordinate = randomCoordinates(centerX, centerZ, effectiveMin, effectiveMax, bounds);
                // A null means all twelve inner samples landed outside the border; this still uses
                // up one attempt.
                if (coordinate == null) continue;
                final int x = coordinate[0];
                final int z = coordinate[1];
                if (!bounds.contains(x + 0.5D, z + 0.5D)) continue;

                // The chunk is loaded before any block is read, so the height and block lookups
                // below see generated terrain.
                loadChunkAt(world, x, z);
                final Object candidate = findSurfaceLocation(plugin, world, x, z, env);
                if (isCandidateAllowed(plugin, candidate, nearBuffer, bounds, false)) return candidate;
            }
            return null;
        } catch (final Exception ignored) {
            return null;
        }
    }

    /**
     * Builds an insertion-ordered, read-only map describing the world border as the
     * random-teleport code sees it. capturedAt comes first; status is WORLD_UNAVAILABLE, OK or
     * FAILED. On failure the map holds only capturedAt, status and worldName, because the bound
     * keys are written after the last call that can throw.
     */
    public static java.util.Map<String, Object> getRtpWorldBorderSnapshot(final Object plugin, final Object world) {
        final java.util.LinkedHashMap<String, Object> out = new java.util.LinkedHashMap<>();
        out.put("capturedAt", System.currentTimeMillis());
        if (world == null) {
            out.put("status", "WORLD_UNAVAILABLE");
            out.put("worldName", "");
            return java.util.Collections.unmodifiableMap(out);
        }
        try {
            final BorderBounds bounds = readBorderBounds(plugin, world);
            out.put("status", "OK");
            out.put("worldName", safeString(invokeAny(world, "getName")));
            out.put("enforced", bounds.enforced());
            out.put("centerX", bounds.centerX());
            out.put("centerZ", bounds.centerZ());
            out.put("size", bounds.size());
            out.put("safetyBuffer", bounds.safetyBuffer());
            out.put("minX", bounds.minX());
            out.put("maxX", bounds.maxX());
            out.put("minZ", bounds.minZ());
            out.put("maxZ", bounds.maxZ());
        } catch (final Exception ignored) {
            out.put("status", "FAILED");
            out.put("worldName", "");
        }
        return java.util.Collections.unmodifiableMap(out);
    }

    /**
     * Returns a reason code instead of a boolean. The order of checks decides which code wins:
     * world present, inside the border, not inside a region, not within the buffer of a region,
     * then the surface check when rtp.advanced.safe-surface-only is on (default true). Any
     * exception maps to "FAILED".
     */
    public static String validateRtpDestination(final Object plugin, final Object location, final int nearRegionBuffer) {
        if (plugin == null || location == null) return "INVALID_LOCATION";
        try {
            final Object world = invokeAny(location, "getWorld");
            if (world == null) return "WORLD_UNAVAILABLE";
            final BorderBounds bounds = readBorderBounds(plugin, world);
            // getX is tried first; getBlockX is used only when getX cannot be found by reflection.
            final double x = coordinate(location, "getX", "getBlockX");
            final double z = coordinate(location, "getZ", "getBlockZ");
            if (!bounds.contains(x, z)) return "OUTSIDE_WORLD_BORDER";
            // Any region key returned for the location rejects it as inside a region.
            if (!SourceFixSupport.getRegionKeysForApi(plugin, location).isEmpty()) return "INSIDE_REGION";
            // A buffer of zero or less skips the nearby-region lookup completely.
            if (nearRegionBuffer > 0 && truthy(invokeHidden(plugin, "isLocationNearRegion", location, nearRegionBuffer))) return "NEAR_REGION";
            if (boolConfig(plugin, "rtp.advanced.safe-surface-only", true) && !isSafeDestinationSurface(world, location)) return "UNSAFE_SURFACE";
            return "ALLOWED";
        } catch (final Exception ignored) {
            return "FAILED";
        }
    }

    /**
     * Any code other than ALLOWED, including FAILED and INVALID_LOCATION, counts as not allowed.
     */
    public static boolean isRtpDestinationAllowed(final Object plugin, final Object location, final int nearRegionBuffer) {
        return "ALLOWED".equals(validateRtpDestination(plugin, location, nearRegionBuffer));
    }

    /**
     * Same checks as validateRtpDestination, but it uses bounds the caller already computed,
     * returns only a boolean, lets exceptions propagate, and runs the surface check only when
     * requireSafeSurface is set.
     */
    private static boolean isCandidateAllowed(final Object plugin, final Object location, final int nearRegionBuffer,
                                              final BorderBounds bounds, final boolean requireSafeSurface) throws Exception {
        if (location == null) return false;
        final double x = coordinate(location, "getX", "getBlockX");
        final double z = coordinate(location, "getZ", "getBlockZ");
        if (!bounds.contains(x, z)) return false;
        if (!SourceFixSupport.getRegionKeysForApi(plugin, location).isEmpty()) return false;
        if (nearRegionBuffer > 0 && truthy(invokeHidden(plugin, "isLocationNearRegion", location, nearRegionBuffer))) return false;
        return !requireSafeSurface || isSafeDestinationSurface(invokeAny(location, "getWorld"), location);
    }

    /**
     * Uses block coordinates: the block below must be safe ground, and the blocks at feet and head
     * height must be open. A coordinate that is not a number becomes 0.
     */
    private static boolean isSafeDestinationSurface(final Object world, final Object location) throws Exception {
        if (world == null || location == null) return false;
        final int x = (int) number(invokeAny(location, "getBlockX"), 0.0D);
        final int y = (int) number(invokeAny(location, "getBlockY"), 0.0D);
        final int z = (int) number(invokeAny(location, "getBlockZ"), 0.0D);
        return isSafeGround(blockType(world, x, y - 1, z))
                && isOpen(blockType(world, x, y, z))
                && isOpen(blockType(world, x, y + 1, z));
    }

    /**
     * Reads the vanilla border through the world and turns it into BorderBounds. The safety buffer
     * is read even when the border is skipped, so snapshots still report it.
     */
    private static BorderBounds readBorderBounds(final Object plugin, final Object world) throws Exception {
        final boolean configured = boolConfig(plugin, "rtp.world-border.enabled", true);
        final double safetyBuffer = Math.max(0.0D, doubleConfig(plugin, "rtp.world-border.safety-buffer", 16.0D));
        // A disabled border setting or a missing world gives unbounded bounds, which accept every
        // coordinate.
        if (!configured || world == null) return unboundedBorder(safetyBuffer);

        final Object border = invokeAny(world, "getWorldBorder");
        if (border == null) return unboundedBorder(safetyBuffer);
        // The size is at least 1; a size that is not a number is treated as the vanilla size.
        final double size = Math.max(1.0D, number(invokeAny(border, "getSize"), VANILLA_BORDER_SIZE));
        final Object center = invokeAny(border, "getCenter");
        final double centerX = center == null ? 0.0D : coordinate(center, "getX", "getBlockX");
        final double centerZ = center == null ? 0.0D : coordinate(center, "getZ", "getBlockZ");
        // The buffer is capped at half the size minus one. Example: size 20 with buffer 16 caps
        // the buffer at 9, leaving a half-span of 1, so the bounds are the centre ±1 instead of an
        // inverted square.
        final double effectiveBuffer = Math.min(safetyBuffer, Math.max(0.0D, (size / 2.0D) - 1.0D));
        final double halfSpan = Math.max(0.0D, (size / 2.0D) - effectiveBuffer);
        // With default config the vanilla-sized border is enforced too; setting
        // enforce-vanilla-border to false stops enforcement only for borders at or near vanilla
        // size.
        final boolean enforced = size < VANILLA_BORDER_SIZE - 1.0D || boolConfig(plugin, "rtp.world-border.enforce-vanilla-border", true);
        return new BorderBounds(enforced, centerX, centerZ, size, effectiveBuffer,
                centerX - halfSpan, centerX + halfSpan, centerZ - halfSpan, centerZ + halfSpan);
    }

    /**
     * The bounds span the whole double range with enforced false. The given safety buffer is kept
     * only for reporting.
     */
    private static BorderBounds unboundedBorder(final double safetyBuffer) {
        return new BorderBounds(false, 0.0D, 0.0D, VANILLA_BORDER_SIZE, safetyBuffer,
                -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE);
    }

    /**
     * Samples a block in the ring between minRadius and maxRadius, spread evenly by area because
     * the distance is the square root of a uniform pick between min² and max². Example: min 0, max
     * 100 and a draw of 0.25 give distance √2500 = 50. Up to 12 samples are tried; null means none
     * fell inside the border.
     */
    private static int[] randomCoordinates(final double centerX, final double centerZ, final int minRadius, final int maxRadius,
                                           final BorderBounds bounds) {
        if (maxRadius < 1) return null;
        for (int tries = 0; tries < 12; tries++) {
            final double span = (double) minRadius * minRadius;
            // Math.max(1, …) keeps the random range positive when the minimum and maximum radii
            // are equal.
            final double distance = Math.sqrt(span + RANDOM.nextDouble() * Math.max(1.0D, ((double) maxRadius * maxRadius) - span));
            final double angle = RANDOM.nextDouble() * Math.PI * 2.0D;
            // Flooring turns the point into block coordinates, rounding toward negative infinity,
            // so -0.3 becomes block -1.
            final int x = (int) Math.floor(centerX + Math.cos(angle) * distance);
            final int z = (int) Math.floor(centerZ + Math.sin(angle) * distance);
            // The border test uses the block centre, matching how destinations are placed at x +
            // 0.5.
            if (bounds.contains(x + 0.5D, z + 0.5D)) return new int[]{x, z};
        }
        return null;
    }

    /**
     * Only reflective failures, such as the NoSuchMethodException from invokeAny, trigger the
     * fallback method; a result that is not a number becomes 0.
     */
    private static double coordinate(final Object target, final String primary, final String fallback) throws Exception {
        try {
            return number(invokeAny(target, primary), 0.0D);
        } catch (ReflectiveOperationException ignored) {
            return number(invokeAny(target, fallback), 0.0D);
        }
    }

    /**
     * null and anything that is not a Number give the fallback.
     */
    private static double number(final Object value, final double fallback) {
        return value instanceof Number number ? number.doubleValue() : fallback;
    }

    // Sends a clickable accept/deny prompt for core tpa requests, once now and once again two ticks later.
    public static void injectClickableTpa(final Object plugin, final Object recipient, final Object requester, final Object type) {
        // Both names must be non-blank, because they appear in the prompt text and the tellraw
        // target.
        try {
            if (recipient == null || requester == null || type == null) return;
            final String recipientName = safeString(invokeAny(recipient, "getName"));
            final String requesterName = safeString(invokeAny(requester, "getName"));
            if (recipientName.isBlank() || requesterName.isBlank()) return;
            // Any type whose name contains "HERE" selects the "teleport to them" wording.
            final boolean here = safeString(type).toUpperCase(java.util.Locale.ROOT).contains("HERE");
            sendClickableTpaPacket(recipient, requesterName, here);
            // The same prompt is sent again two ticks later through the Bukkit scheduler, so the
            // recipient sees it twice.
            scheduleClickableTpa(plugin, recipient, requesterName, here);
        } catch (final Throwable ignored) {
        }
    }

    /**
     * Handles /tpaccept or /tpdeny by reading the plugin's teleportRequests map, keyed by the
     * accepting player's UUID. Returns false only when the player, UUID or map cannot be reached,
     * which leaves the command to other handlers. Every other outcome, including expiry, offline
     * requesters and unexpected errors, sends a message and returns true.
     */
    public static boolean tryAcceptCoreTpa(final Object plugin, final Object player, final boolean deny) {
        try {
            if (plugin == null || player == null) return false;
            final Object key = invokeAny(player, "getUniqueId");
            if (!(key instanceof java.util.UUID)) return false;

            final java.lang.reflect.Field field = findField(plugin.getClass(), "teleportRequests");
            if (field == null) return false;
            field.setAccessible(true);
            final Object maybeMap = field.get(plugin);
            if (!(maybeMap instanceof java.util.Map<?, ?> map)) return false;

            // The request is removed before it is checked, so expired or stale requests are used
            // up too, and a second accept reports that nothing is pending.
            final Object request = map.remove(key);
            if (request == null) {
                actorMessage(plugin, player, "§cYou do not have a pending teleport request.");
                return true;
            }

            final Object requesterId = readField(request, "requester");
            final Object requestType = readField(request, "type");
            // expiresAt is compared with epoch milliseconds; a value that cannot be read becomes
            // 0, so that request counts as expired.
            final long expiresAt = longValue(readField(request, "expiresAt"));
            final Object requesterPlayer = findPlayerByUuid(requesterId);

            if (System.currentTimeMillis() > expiresAt) {
                actorMessage(plugin, player, "§cThat teleport request expired.");
                if (requesterPlayer != null) actorMessage(plugin, requesterPlayer, "§cYour teleport request to §f" + safeString(invokeAny(player, "getName")) + "§c expired.");
                return true;
            }

            if (requesterPlayer == null) {
                actorMessage(plugin, player, "§cThat player is no longer online.");
                return true;
            }

            final String targetName = safeString(invokeAny(player, "getName"));
            final String requesterName = safeString(invokeAny(requesterPlayer, "getName"));

            if (deny) {
                actorMessage(plugin, player, "§cTeleport request denied.");
                actorMessage(plugin, requesterPlayer, "§c" + targetName + " denied your teleport request.");
                playSoundSafe(plugin, player, "ENTITY_VILLAGER_NO", 1.0F, 0.95F);
                playSoundSafe(plugin, requesterPlayer, "ENTITY_VILLAGER_NO", 1.0F, 0.95F);
                return true;
            }

            // A TPA_TO_TARGET request moves the requester to the accepting player; any other type
            // moves the accepting player to the requester.
            final boolean here = "TPA_TO_TARGET".equalsIgnoreCase(safeString(requestType));
            final Object teleportee = here ? requesterPlayer : player;
            final Object destinationPlayer = here ? player : requesterPlayer;
            actorMessage(plugin, player, "§aTeleport request accepted.");
            actorMessage(plugin, requesterPlayer, "§a" + targetName + " accepted your teleport request.");
            try {
                final String title = here ? "§bTPA Accepted" : "§dTP Here Accepted";
                final String subtitle = "§7Teleporting to §f" + safeString(invokeAny(destinationPlayer, "getName"));
                // The countdown is started through the plugin's beginTeleportCountdown with the
                // teleportee, the destination player and the title text.
                invokeHidden(plugin, "beginTeleportCountdown", teleportee, destinationPlayer, title, subtitle);
            } catch (final Throwable ignored) {
                // Fall back to a direct teleport if the countdown cannot be started.
                final Object dest = invokeAny(destinationPlayer, "getLocation");
                invokeAny(teleportee, "teleport", dest);
            }
            playSoundSafe(plugin, player, "ENTITY_ENDERMAN_TELEPORT", 1.0F, 1.0F);
            playSoundSafe(plugin, requesterPlayer, "ENTITY_ENDERMAN_TELEPORT", 1.0F, 1.0F);
            return true;
        } catch (final Throwable ignored) {
            try {
                actorMessage(plugin, player, "§cTeleport accept/deny failed safely. Use §f/tpaccept §cor §f/tpdeny§c again.");
            } catch (final Throwable ignoredAgain) {
                // no-op
            }
            return true;
        }
    }

    /**
     * Schedules a second prompt through Bukkit's scheduler with runTaskLater(plugin, task, 2
     * ticks). The plugin must be a Bukkit Plugin, otherwise the reflective call fails and nothing
     * is scheduled.
     */
    private static void scheduleClickableTpa(final Object plugin, final Object recipient, final String requesterName, final boolean here) {
        try {
            final Class<?> bukkitClass = Class.forName("org.bukkit.Bukkit");
            final Object scheduler = bukkitClass.getMethod("getScheduler").invoke(null);
            final Class<?> pluginClass = Class.forName("org.bukkit.plugin.Plugin");
            // The method is looked up on the scheduler's runtime class with the exact Plugin,
            // Runnable and long parameter types.
            final java.lang.reflect.Method runLater = scheduler.getClass().getMethod("runTaskLater", pluginClass, Runnable.class, long.class);
            final Runnable task = () -> sendClickableTpaPacket(recipient, requesterName, here);
            runLater.invoke(scheduler, plugin, task, 2L);
        } catch (final Throwable ignored) {
        }
    }

    /**
     * Tries three ways to deliver the clickable prompt, in order, and stops at the first one that
     * reports success.
     */
    private static void sendClickableTpaPacket(final Object recipient, final String requesterName, final boolean here) {
        final String message = here
                ? requesterName + " wants you to teleport to them."
                : requesterName + " wants to teleport to you.";
        final String messageCopy = message;

        // Preferred: plain Spigot BaseComponent clickable message.
        if (sendSpigotClickable(recipient, message)) return;
        // Fallback 1: Adventure component through reflection.
        if (sendAdventureClickable(recipient, message)) return;
        // Fallback 2: tellraw dispatched from the console.
        sendTellrawClickable(recipient, message);
    }

    /**
     * Builds a BungeeCord chat TextComponent whose two child components run /tpaccept and /tpdeny
     * when clicked, sends it through player.spigot(), then sends a plain hint line. Returns false
     * if any class or method is missing, so the next way is tried.
     */
    private static boolean sendSpigotClickable(final Object recipient, final String message) {
        try {
            final Class<?> textComponent = Class.forName("net.md_5.bungee.api.chat.TextComponent");
            final Class<?> baseComponent = Class.forName("net.md_5.bungee.api.chat.BaseComponent");
            final Class<?> clickEventClass = Class.forName("net.md_5.bungee.api.chat.ClickEvent");
            final Class<?> actionClass = Class.forName("net.md_5.bungee.api.chat.ClickEvent$Action");
            Object runCommandAction = null;
            // The RUN_COMMAND action is found by name among the enum constants, so no compile-time
            // reference to the enum is needed.
            for (final Object constant : actionClass.getEnumConstants()) {
                if ("RUN_COMMAND".equals(String.valueOf(constant))) {
                    runCommandAction = constant;
                    break;
                }
            }
            if (runCommandAction == null) return false;

            final java.lang.reflect.Constructor<?> textCtor = textComponent.getConstructor(String.class);
            final Object root = textCtor.newInstance("§b§l[TPA] §f" + message + " ");
            final Object acceptButton = textCtor.newInstance("§a§l[ACCEPT]");
            final Object denyButton = textCtor.newInstance(" §c§l[DENY]");
            final Object acceptEvent = clickEventClass.getConstructor(actionClass, String.class).newInstance(runCommandAction, "/tpaccept");
            final Object denyEvent = clickEventClass.getConstructor(actionClass, String.class).newInstance(runCommandAction, "/tpdeny");
            textComponent.getMethod("setClickEvent", clickEventClass).invoke(acceptButton, acceptEvent);
            textComponent.getMethod("setClickEvent", clickEventClass).invoke(denyButton, denyEvent);
            textComponent.getMethod("addExtra", baseComponent).invoke(root, acceptButton);
            textComponent.getMethod("addExtra", baseComponent).invoke(root, denyButton);

            final Object spigot = invokeAny(recipient, "spigot");
            // A one-element BaseComponent array is built because the varargs send method takes an
            // array at the reflection level.
            final Object components = java.lang.reflect.Array.newInstance(baseComponent, 1);
            java.lang.reflect.Array.set(components, 0, root);
            java.lang.reflect.Method send = null;
            // Picks the first sendMessage overload on the spigot handle that takes a single array
            // parameter.
            for (final java.lang.reflect.Method method : spigot.getClass().getMethods()) {
                if (!method.getName().equals("sendMessage")) continue;
                final Class<?>[] params = method.getParameterTypes();
                if (params.length == 1 && params[0].isArray()) {
                    send = method;
                    break;
                }
            }
            if (send == null) return false;
            send.invoke(spigot, components);
            invokeAny(recipient, "sendMessage", "§7Click §a[ACCEPT]§7 or §c[DENY]§7 above, or type §f/tpaccept §7/ §f/tpdeny§7.");
            return true;
        } catch (final Throwable ignored) {
            return false;
        }
    }

    /**
     * Builds the same prompt with Adventure components. Adventure components are immutable, so
     * clickEvent and append return new objects, and each result is chained into the next step.
     */
    private static boolean sendAdventureClickable(final Object recipient, final String message) {
        try {
            final Class<?> componentClass = Class.forName("net.kyori.adventure.text.Component");
            final Class<?> clickEventClass = Class.forName("net.kyori.adventure.text.event.ClickEvent");
            final Object root = componentClass.getMethod("text", String.class).invoke(null, "§b§l[TPA] §f" + message + " ");
            final Object acceptButton = componentClass.getMethod("text", String.class).invoke(null, "§a§l[ACCEPT]");
            final Object denyButton = componentClass.getMethod("text", String.class).invoke(null, " §c§l[DENY]");
            final Object accept = clickEventClass.getMethod("runCommand", String.class).invoke(null, "/tpaccept");
            final Object deny = clickEventClass.getMethod("runCommand", String.class).invoke(null, "/tpdeny");
            final Object acceptClickable = acceptButton.getClass().getMethod("clickEvent", clickEventClass).invoke(acceptButton, accept);
            final Object denyClickable = denyButton.getClass().getMethod("clickEvent", clickEventClass).invoke(denyButton, deny);
            final Object full = root.getClass().getMethod("append", componentClass).invoke(root, acceptClickable);
            final Object fullWithDeny = full.getClass().getMethod("append", componentClass).invoke(full, denyClickable);

            // Looks for a single-parameter sendMessage that takes an Adventure Component, matched
            // by class name; false is returned if the recipient has none.
            for (final java.lang.reflect.Method method : recipient.getClass().getMethods()) {
                if (!method.getName().equals("sendMessage")) continue;
                final Class<?>[] params = method.getParameterTypes();
                if (params.length == 1 && params[0].getName().equals("net.kyori.adventure.text.Component")) {
                    method.invoke(recipient, fullWithDeny);
                    invokeAny(recipient, "sendMessage", "§7Click §a[ACCEPT]§7 or §c[DENY]§7 above, or type §f/tpaccept §7/ §f/tpdeny§7.");
                    return true;
                }
            }
            return false;
        } catch (final Throwable ignored) {
            return false;
        }
    }

    /**
     * Last resort: builds a JSON text array with run_command click events and runs tellraw from
     * the console with the recipient's name as target. Only backslashes and quotes in the message
     * are escaped.
     */
    private static void sendTellrawClickable(final Object recipient, final String message) {
        try {
            final String name = safeString(invokeAny(recipient, "getName"));
            final String json = "[" +
                    "{\"text\":\"[TPA] \",\"color\":\"aqua\",\"bold\":true}," +
                    "{\"text\":\"" + jsonEscape(message) + " \",\"color\":\"white\"}," +
                    "{\"text\":\"[ACCEPT]\",\"color\":\"green\",\"bold\":true,\"clickEvent\":{\"action\":\"run_command\",\"value\":\"/tpaccept\"}}," +
                    "{\"text\":\" \",\"color\":\"white\"}," +
                    "{\"text\":\"[DENY]\",\"color\":\"red\",\"bold\":true,\"clickEvent\":{\"action\":\"run_command\",\"value\":\"/tpdeny\"}}" +
                    "]";
            // dispatchConsole swallows its own failures, so the plain-text fallback below runs
            // only when getName or sendMessage throws.
            dispatchConsole("tellraw " + name + " " + json);
            invokeAny(recipient, "sendMessage", "§7Click §a[ACCEPT]§7 or §c[DENY]§7 above, or type §f/tpaccept §7/ §f/tpdeny§7.");
        } catch (final Throwable ignored) {
            try {
                invokeAny(recipient, "sendMessage", "§b[TPA] §f" + message + " §7Type §a/tpaccept §7or §c/tpdeny§7.");
            } catch (final Throwable ignoredAgain) {
                // no-op
            }
        }
    }

    /**
     * Walks from the given class up through its superclasses and returns the first declared field
     * with this name, or null when none has it.
     */
    private static java.lang.reflect.Field findField(final Class<?> type, final String name) {
        Class<?> current = type;
        while (current != null) {
            try {
                return current.getDeclaredField(name);
            } catch (final Throwable ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    /**
     * A Number is converted directly, anything else is parsed from its string form; null or text
     * that does not parse gives 0.
     */
    private static long longValue(final Object value) {
        if (value instanceof Number number) return number.longValue();
        try {
            return Long.parseLong(String.valueOf(value));
        } catch (final Throwable ignored) {
            return 0L;
        }
    }

    /**
     * Calls Bukkit.getPlayer(UUID) through reflection; a value that is not a UUID, or any failure,
     * gives null.
     */
    private static Object findPlayerByUuid(final Object uuid) {
        try {
            if (!(uuid instanceof java.util.UUID)) return null;
            final Class<?> bukkit = Class.forName("org.bukkit.Bukkit");
            return bukkit.getMethod("getPlayer", java.util.UUID.class).invoke(null, uuid);
        } catch (final Throwable ignored) {
            return null;
        }
    }

    /**
     * Plays a sound through the plugin's playSoundByName, using the sound name, volume and pitch
     * given.
     */
    private static void playSoundSafe(final Object plugin, final Object player, final String sound, final float volume, final float pitch) {
        try {
            invokeHidden(plugin, "playSoundByName", player, sound, volume, pitch);
        } catch (final Throwable ignored) {
            // Keep teleport acceptance working even if sound fails.
        }
    }

    /**
     * Finds a block where a player can stand at column x,z: ground below that is safe, with feet
     * and head blocks open. Height limits default to 0 and 320 when the world cannot report them.
     * The Nether is scanned downward from a configured safe height; other worlds scan a short
     * window around the highest block. Returns the block centre, or null.
     */
    private static Object findSurfaceLocation(final Object plugin, final Object world, final int x, final int z, final String env) throws Exception {
        int minY = 0;
        int maxY = 320;
        try { minY = ((Number) invokeAny(world, "getMinHeight")).intValue(); } catch (final Throwable ignored) {}
        try { maxY = ((Number) invokeAny(world, "getMaxHeight")).intValue(); } catch (final Throwable ignored) {}

        if ("NETHER".equals(env)) {
            // The Nether starting height stays between minY + 6 and maxY - 5. Example: minY 0,
            // maxY 256 and a config of 120 keep 120.
            final int preferredMax = Math.max(minY + 6, Math.min(maxY - 5, intConfig(plugin, "rtp", "nether-max-safe-y", 120)));
            final int roofReject = Math.max(preferredMax + 1, intConfig(plugin, "rtp", "nether-roof-reject-y", 126));
            for (int y = preferredMax; y >= minY + 2; y--) {
                final String ground = blockType(world, x, y - 1, z);
                if (y >= roofReject) continue;
                // Bedrock is rejected here by name, because the general ground test would accept
                // it.
                if ("BEDROCK".equalsIgnoreCase(ground) || !isSafeGround(ground)) continue;
                if (!isOpen(blockType(world, x, y, z)) || !isOpen(blockType(world, x, y + 1, z))) continue;
                return newLocation(world, x + 0.5D, y, z + 0.5D);
            }
            return null;
        }

        int highestY;
        try {
            highestY = ((Number) invokeAny(world, "getHighestBlockYAt", x, z)).intValue();
        } catch (final Throwable ignored) {
            // Height 64 is used when the highest-block lookup fails.
            highestY = 64;
        }
        // The scan starts one block above the highest block, capped at maxY - 3 so the head block
        // stays inside the world, and ends six blocks lower but not below minY + 1. Example:
        // highest block 70 scans y 71 down to 64.
        final int startY = Math.min(maxY - 3, highestY + 1);
        final int endY = Math.max(minY + 1, highestY - 6);
        for (int y = startY; y >= endY; y--) {
            final String ground = blockType(world, x, y - 1, z);
            final String feet = blockType(world, x, y, z);
            final String head = blockType(world, x, y + 1, z);
            if (!isSafeGround(ground) || !isOpen(feet) || !isOpen(head)) continue;
            return newLocation(world, x + 0.5D, y, z + 0.5D);
        }
        return null;
    }

    /**
     * Sends the boundary message at most once per 1200 ms per player, using BOUNDARY_WARN
     * timestamps.
     */
    private static void warnBoundary(final Object plugin, final Object player) {
        try {
            final java.util.UUID id = (java.util.UUID) invokeAny(player, "getUniqueId");
            final long now = System.currentTimeMillis();
            final Long last = BOUNDARY_WARN.get(id);
            if (last != null && now - last < 1200L) return;
            BOUNDARY_WARN.put(id, now);
            actorMessage(plugin, player, "§cYou cannot leave this lobby boundary on foot.");
        } catch (final Throwable ignored) {
            // no-op
        }
    }

    /**
     * Damage defaults to 6 and is applied only when it is positive and outside damage is enabled
     * in config.
     */
    private static void damageOutsideBoundary(final Object plugin, final Object player) {
        try {
            if (!boolConfig(plugin, "world-manager.boundary-lock.outside-damage-enabled", true)) return;
            final double damage = doubleConfig(plugin, "world-manager.boundary-lock.outside-damage", 6.0D);
            if (damage > 0.0D) invokeAny(player, "damage", damage);
        } catch (final Throwable ignored) {
            // no-op
        }
    }

    /**
     * Prefers the plugin's own actorMessage, then falls back to the player's sendMessage; any
     * failures are swallowed.
     */
    private static void actorMessage(final Object plugin, final Object player, final String message) {
        try {
            invokeHidden(plugin, "actorMessage", player, message);
        } catch (final Throwable ignored) {
            try {
                invokeAny(player, "sendMessage", message);
            } catch (final Throwable ignoredAgain) {
                // no-op
            }
        }
    }

    /**
     * Runs the command through Bukkit.dispatchCommand with the console sender; failures are
     * swallowed.
     */
    private static void dispatchConsole(final String command) {
        try {
            final Class<?> bukkit = Class.forName("org.bukkit.Bukkit");
            final Object server = bukkit.getMethod("getServer").invoke(null);
            final Object console = bukkit.getMethod("getConsoleSender").invoke(null);
            bukkit.getMethod("dispatchCommand", Class.forName("org.bukkit.command.CommandSender"), String.class)
                    .invoke(null, console, command);
        } catch (final Throwable ignored) {
            // no-op
        }
    }
    /**
     * Picks a random search origin in the sampling ring at y 80, asks the world for the nearest
     * village within villageRadius, then tries up to 8 random columns near the village, using the
     * same filters as the main loop. Any failure returns null so the caller falls back to plain
     * sampling.
     */
    private static Object findVillageSurfaceLocation(final Object plugin, final Object world,
                                                     final double centerX, final double centerZ,
                                                     final int minRadius, final int maxRadius,
                                                     final int villageRadius, final BorderBounds bounds,
                                                     final int nearBuffer) {
        try {
            final int[] searchCoordinate = randomCoordinates(centerX, centerZ, minRadius, maxRadius, bounds);
            if (searchCoordinate == null) return null;
            loadChunkAt(world, searchCoordinate[0], searchCoordinate[1]);
            final Object origin = newLocation(world, searchCoordinate[0] + 0.5D, 80.0D, searchCoordinate[1] + 0.5D);
            final Object villageLocation = locateVillage(world, origin, villageRadius);
            if (villageLocation == null) return null;
            final int vx = ((Number) invokeAny(villageLocation, "getBlockX")).intValue();
            final int vz = ((Number) invokeAny(villageLocation, "getBlockZ")).intValue();
            for (int tries = 0; tries < 8; tries++) {
                // nextInt(41) - 20 gives an offset from -20 to 20 inclusive on each axis.
                final int x = vx + RANDOM.nextInt(41) - 20;
                final int z = vz + RANDOM.nextInt(41) - 20;
                if (!bounds.contains(x + 0.5D, z + 0.5D)) continue;
                loadChunkAt(world, x, z);
                final Object candidate = findSurfaceLocation(plugin, world, x, z, "NORMAL");
                if (isCandidateAllowed(plugin, candidate, nearBuffer, bounds, false)) return candidate;
            }
            return null;
        } catch (final Exception ignored) {
            return null;
        }
    }

    /**
     * Tries the newer structure class first, then the older StructureType. VILLAGE is read as a
     * static field or found among enum constants. It then calls the world's locateNearestStructure
     * with findUnexplored false. The result is used directly if it is a Location, otherwise
     * through its getLocation.
     */
    private static Object locateVillage(final Object world, final Object origin, final int radius) {
        final String[] structureClasses = new String[]{"org.bukkit.generator.structure.StructureType", "org.bukkit.StructureType"};
        for (final String structureClassName : structureClasses) {
            try {
                final Class<?> structureClass = Class.forName(structureClassName);
                Object village = null;
                try {
                    village = structureClass.getField("VILLAGE").get(null);
                } catch (final Throwable ignored) {
                    for (final Object value : structureClass.getEnumConstants()) {
                        if ("VILLAGE".equalsIgnoreCase(String.valueOf(value))) {
                            village = value;
                            break;
                        }
                    }
                }
                if (village == null) continue;
                final Class<?> locationClass = Class.forName("org.bukkit.Location");
                final java.lang.reflect.Method locate = world.getClass().getMethod("locateNearestStructure", locationClass, structureClass, int.class, boolean.class);
                final Object result = locate.invoke(world, origin, village, radius, false);
                if (result == null) continue;
                if (locationClass.isInstance(result)) return result;
                final Object location = invokeAny(result, "getLocation");
                if (location != null) return location;
            } catch (final Throwable ignored) {
                // Try older/newer Bukkit structure API shapes.
            }
        }
        return null;
    }

    /**
     * Converts block coordinates to chunk coordinates by shifting right by 4, which floors for
     * negatives (block -1 is in chunk -1). It tries chunk.load(true), chunk.load(),
     * world.loadChunk(x, z, true) and world.loadChunk(x, z) in turn, and stops at the first that
     * works.
     */
    private static void loadChunkAt(final Object world, final int x, final int z) {
        try {
            final int chunkX = x >> 4;
            final int chunkZ = z >> 4;
            Object chunk = null;
            try {
                chunk = invokeAny(world, "getChunkAt", chunkX, chunkZ);
            } catch (final Throwable ignored) {
                // The loadChunk fallback below still applies.
            }
            if (chunk != null) {
                try {
                    invokeAny(chunk, "load", true);
                    return;
                } catch (final Throwable ignored) {
                    try {
                        invokeAny(chunk, "load");
                        return;
                    } catch (final Throwable ignoredAgain) {
                        // Continue to world.loadChunk() fallback.
                    }
                }
            }
            try {
                invokeAny(world, "loadChunk", chunkX, chunkZ, true);
                return;
            } catch (final Throwable ignored) {
                invokeAny(world, "loadChunk", chunkX, chunkZ);
            }
        } catch (final Throwable ignored) {
            // Chunk loading is best effort.
        }
    }

    /**
     * Creates an org.bukkit.Location(World, x, y, z) through reflection; it throws if those
     * classes or that constructor are missing.
     */
    private static Object newLocation(final Object world, final double x, final double y, final double z) throws Exception {
        final Class<?> locationClass = Class.forName("org.bukkit.Location");
        final Class<?> worldClass = Class.forName("org.bukkit.World");
        return locationClass.getConstructor(worldClass, double.class, double.class, double.class).newInstance(world, x, y, z);
    }

    /**
     * Returns the uppercased material name of the block. Any failure is reported as "AIR", which
     * isSafeGround rejects and isOpen accepts.
     */
    private static String blockType(final Object world, final int x, final int y, final int z) {
        try {
            return safeString(invokeAny(invokeAny(world, "getBlockAt", x, y, z), "getType")).toUpperCase(java.util.Locale.ROOT);
        } catch (final Throwable ignored) {
            return "AIR";
        }
    }

    /**
     * A substring deny-list, so variants are caught too: "CAVE_AIR", "MAGMA_BLOCK", "OAK_LEAVES"
     * and "SWEET_BERRY_BUSH" are all rejected. null or blank is never safe ground.
     */
    private static boolean isSafeGround(final String type) {
        if (type == null) return false;
        final String t = type.toUpperCase(java.util.Locale.ROOT);
        if (t.isBlank()) return false;
        return !t.contains("AIR")
                && !t.contains("WATER")
                && !t.contains("LAVA")
                && !t.contains("FIRE")
                && !t.contains("MAGMA")
                && !t.contains("CACTUS")
                && !t.contains("BERRY")
                && !t.contains("POWDER_SNOW")
                && !t.contains("LEAVES")
                && !t.contains("SCAFFOLDING");
    }

    /**
     * An allow-list of blocks a player can occupy. null counts as open. "GRASS_BLOCK" is excluded
     * even though it contains GRASS, while "TALL_GRASS" passes; only the snow layer "SNOW"
     * matches, not "SNOW_BLOCK".
     */
    private static boolean isOpen(final String type) {
        if (type == null) return true;
        final String t = type.toUpperCase(java.util.Locale.ROOT);
        return t.equals("AIR") || t.equals("CAVE_AIR") || t.equals("VOID_AIR")
                || (t.contains("GRASS") && !t.equals("GRASS_BLOCK")) || t.contains("FERN") || t.contains("FLOWER")
                || t.equals("SNOW") || t.contains("VINE");
    }

    /**
     * Gets the config section root from the plugin, then reads the key through its configInt. A
     * result that is not a number, or any failure, gives the fallback.
     */
    private static int intConfig(final Object plugin, final String section, final String key, final int fallback) {
        try {
            final Object root = invokeHidden(plugin, "getConfigSectionRoot", section);
            final Object value = invokeHidden(plugin, "configInt", root, key, fallback);
            return value instanceof Number number ? number.intValue() : fallback;
        } catch (final Throwable ignored) {
            return fallback;
        }
    }

    /**
     * First calls configBoolean with the plugin itself as the source; if that throws or returns
     * something other than a Boolean, it retries with getConfig() before falling back.
     */
    private static boolean boolConfig(final Object plugin, final String path, final boolean fallback) {
        try {
            final Object cfg = invokeHidden(plugin, "configBoolean", plugin, path, fallback);
            if (cfg instanceof Boolean value) return value;
        } catch (final Throwable ignored) {
            // fall through to config-root helper
        }
        try {
            final Object config = invokeAny(plugin, "getConfig");
            final Object value = invokeHidden(plugin, "configBoolean", config, path, fallback);
            return value instanceof Boolean bool ? bool : fallback;
        } catch (final Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Reads the full path through the plugin's configDouble on getConfig(); a result that is not a
     * number, or any failure, gives the fallback.
     */
    private static double doubleConfig(final Object plugin, final String path, final double fallback) {
        try {
            final Object config = invokeAny(plugin, "getConfig");
            final Object value = invokeHidden(plugin, "configDouble", config, path, fallback);
            return value instanceof Number number ? number.doubleValue() : fallback;
        } catch (final Throwable ignored) {
            return fallback;
        }
    }

    private static void setCancelled(final Object event, final boolean cancelled) {
        try {
            invokeAny(event, "setCancelled", cancelled);
        } catch (final Throwable ignored) {
            // no-op
        }
    }

    /**
     * Worlds are compared by identity, then the three block coordinates; null input or any failure
     * gives false.
     */
    private static boolean sameBlock(final Object a, final Object b) {
        try {
            if (a == null || b == null) return false;
            final Object aw = invokeAny(a, "getWorld");
            final Object bw = invokeAny(b, "getWorld");
            if (aw != bw) return false;
            final int ax = ((Number) invokeAny(a, "getBlockX")).intValue();
            final int ay = ((Number) invokeAny(a, "getBlockY")).intValue();
            final int az = ((Number) invokeAny(a, "getBlockZ")).intValue();
            final int bx = ((Number) invokeAny(b, "getBlockX")).intValue();
            final int by = ((Number) invokeAny(b, "getBlockY")).intValue();
            final int bz = ((Number) invokeAny(b, "getBlockZ")).intValue();
            return ax == bx && ay == by && az == bz;
        } catch (final Throwable ignored) {
            return false;
        }
    }

    /**
     * Walks up the class hierarchy for a declared field and makes it accessible. A missing field,
     * a null target or any failure gives null.
     */
    private static Object readField(final Object target, final String name) {
        try {
            Class<?> cursor = target.getClass();
            while (cursor != null) {
                try {
                    final java.lang.reflect.Field field = cursor.getDeclaredField(name);
                    field.setAccessible(true);
                    return field.get(target);
                } catch (final NoSuchFieldException ignored) {
                    cursor = cursor.getSuperclass();
                }
            }
        } catch (final Throwable ignored) {
        }
        return null;
    }

    /**
     * A null target returns null instead of throwing. When no method matches it throws
     * NoSuchMethodException, which coordinate relies on. Exceptions thrown by the called method
     * reach the caller wrapped in InvocationTargetException.
     */
    private static Object invokeAny(final Object target, final String name, final Object... args) throws Exception {
        if (target == null) return null;
        final java.lang.reflect.Method method = findMethod(target.getClass(), name, args);
        if (method == null) throw new NoSuchMethodException(name);
        method.setAccessible(true);
        return method.invoke(target, coerceArgs(method.getParameterTypes(), args));
    }

    /**
     * Plain pass-through to invokeAny, so calls to the plugin's own helpers and to public API
     * follow the same lookup rules.
     */
    private static Object invokeHidden(final Object target, final String name, final Object... args) throws Exception {
        return invokeAny(target, name, args);
    }

    /**
     * Static form of invokeAny: loads the class by name and invokes with a null receiver.
     */
    private static Object invokeHiddenStatic(final String className, final String name, final Object... args) throws Exception {
        final Class<?> cls = Class.forName(className);
        final java.lang.reflect.Method method = findMethod(cls, name, args);
        if (method == null) throw new NoSuchMethodException(name);
        method.setAccessible(true);
        return method.invoke(null, coerceArgs(method.getParameterTypes(), args));
    }

    /**
     * Declared methods, private ones included, are searched from the class up through its
     * superclasses first, then public methods including inherited interface ones. The first method
     * with the right name, arity and compatible arguments wins; the JDK does not fix the order of
     * getDeclaredMethods, so overload choice among equally compatible methods is not guaranteed.
     */
    private static java.lang.reflect.Method findMethod(final Class<?> cls, final String name, final Object[] args) {
        if (cls == null || name == null) return null;
        final Object[] actual = args == null ? new Object[0] : args;
        Class<?> cursor = cls;
        while (cursor != null) {
            for (final java.lang.reflect.Method method : cursor.getDeclaredMethods()) {
                final Class<?>[] params = method.getParameterTypes();
                if (!method.getName().equals(name) || params.length != actual.length) continue;
                if (!compatible(params, actual)) continue;
                return method;
            }
            cursor = cursor.getSuperclass();
        }
        for (final java.lang.reflect.Method method : cls.getMethods()) {
            final Class<?>[] params = method.getParameterTypes();
            if (!method.getName().equals(name) || params.length != actual.length) continue;
            if (!compatible(params, actual)) continue;
            return method;
        }
        return null;
    }

    /**
     * A null argument matches any parameter, and any Number matches any numeric parameter, so an
     * Integer can satisfy a double or float parameter; coerceArgs then converts it.
     */
    private static boolean compatible(final Class<?>[] params, final Object[] args) {
        for (int index = 0; index < params.length; index++) {
            final Object value = args[index];
            if (value == null) continue;
            final Class<?> wrapped = wrap(params[index]);
            if (wrapped.isInstance(value)) continue;
            if (Number.class.isAssignableFrom(wrapped) && value instanceof Number) continue;
            if (wrapped == Boolean.class && value instanceof Boolean) continue;
            return false;
        }
        return true;
    }

    /**
     * Method.invoke only unboxes and widens, so boxed numbers are converted to the exact primitive
     * type first. Example: an Integer 2 for a long parameter becomes 2L, and a Double for an int
     * parameter is truncated.
     */
    private static Object[] coerceArgs(final Class<?>[] params, final Object[] args) {
        final Object[] converted = new Object[args.length];
        for (int index = 0; index < args.length; index++) {
            final Object value = args[index];
            if (value == null) {
                converted[index] = null;
                continue;
            }
            final Class<?> type = params[index];
            if (!type.isPrimitive()) {
                converted[index] = value;
                continue;
            }
            if (type == int.class) converted[index] = ((Number) value).intValue();
            else if (type == long.class) converted[index] = ((Number) value).longValue();
            else if (type == double.class) converted[index] = ((Number) value).doubleValue();
            else if (type == float.class) converted[index] = ((Number) value).floatValue();
            else if (type == boolean.class) converted[index] = (Boolean) value;
            else if (type == short.class) converted[index] = ((Number) value).shortValue();
            else if (type == byte.class) converted[index] = ((Number) value).byteValue();
            else if (type == char.class) converted[index] = value;
            else converted[index] = value;
        }
        return converted;
    }

    /**
     * Maps a primitive parameter type to its wrapper so isInstance can test boxed arguments;
     * reference types are returned unchanged.
     */
    private static Class<?> wrap(final Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        if (type == boolean.class) return Boolean.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        if (type == char.class) return Character.class;
        return type;
    }

    /**
     * Only a real Boolean true counts; null, strings such as "true" and other objects are false.
     */
    private static boolean truthy(final Object value) {
        return value instanceof Boolean bool && bool;
    }

    /**
     * Gives "" for null instead of the text "null", so string checks like isBlank work on missing
     * values.
     */
    private static String safeString(final Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Backslashes are doubled first, so the backslashes added for quotes are not doubled again.
     */
    private static String jsonEscape(final String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
