/*
 * Both manage and edit are granted to players at permission level 3, or to players whose current
 * employment resolves to the job id "employment_officer"; when there is no employment, only the
 * level check applies.
 */
package de.norvovex.kuronomics.jobs;

import net.minecraft.server.level.ServerPlayer;

public final class JobPermissions {
    private JobPermissions() {}

    private static boolean employmentOfficer(ServerPlayer player) {
        JobRegistry.Job job = JobService.get(player.server).employment(player);
        return job != null && job.id().equals("employment_officer");
    }

    public static boolean manage(ServerPlayer player) { return player.hasPermissions(3) || employmentOfficer(player); }
    public static boolean edit(ServerPlayer player) { return player.hasPermissions(3) || employmentOfficer(player); }
}
