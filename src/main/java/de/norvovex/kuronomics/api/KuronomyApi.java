/*
 * Static entry point to the public services. Each server-bound accessor builds a new service
 * object for the given server on every call. jobTasks instead returns one shared instance that
 * does not depend on any server.
 */
package de.norvovex.kuronomics.api;

import de.norvovex.kuronomics.company.PublicCompanyApi;
import de.norvovex.kuronomics.company.PublicContractApi;
import de.norvovex.kuronomics.economy.PublicEconomyApi;
import de.norvovex.kuronomics.estate.PublicEstateApi;
import de.norvovex.kuronomics.jobs.PublicJobApi;
import de.norvovex.kuronomics.jobs.TaskExtensions;

import java.util.Objects;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;

/** Public service entrypoint for economy, jobs, companies, estates, and contracts. */
public final class KuronomyApi {
    public static final int VERSION = 1;

    /**
     * A null action throws here. Otherwise a zero-delay TickTask is queued through server.tell, so
     * the action runs later when the server processes its task queue, not inside this call.
     */
    public static void defer(MinecraftServer server, Runnable action) { server.tell(new TickTask(0, Objects.requireNonNull(action))); }

    public static JobTaskApi jobTasks() { return TaskExtensions.API; }

    public static EconomyApi economy(MinecraftServer server) { return new PublicEconomyApi(server); }
    public static CompanyApi companies(MinecraftServer server) { return new PublicCompanyApi(server); }
    public static JobApi jobs(MinecraftServer server) { return new PublicJobApi(server); }
    public static EstateApi estates(MinecraftServer server) { return new PublicEstateApi(server); }
    public static ContractApi contracts(MinecraftServer server) { return new PublicContractApi(server); }

    private KuronomyApi() {}
}
