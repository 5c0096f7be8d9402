/*
 * Exposes estate lookups and purchase or management checks over the server's economy ledger,
 * returning only Estate and owner types. Each lookup fetches the ledger afresh through ledger(),
 * which runs the ApiAccess thread check first. Actor checks pass the player to ApiAccess.actor,
 * look the estate up, and then ask a new EstateService whether that player may get a buy or
 * owner-info suggestion for it.
 */
package de.norvovex.kuronomics.estate;

import de.norvovex.kuronomics.api.EstateApi;
import de.norvovex.kuronomics.economy.ApiAccess;
import de.norvovex.kuronomics.economy.EconomicOwner;
import de.norvovex.kuronomics.economy.data.EconomyLedger;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Economy-only Estate contract; exposes no Claim types. */
public final class PublicEstateApi implements EstateApi {
	private final MinecraftServer server;

	public PublicEstateApi(MinecraftServer server) {
		this.server = Objects.requireNonNull(server);
		ApiAccess.thread(server);
	}

	/**
	 * Calls the thread check before every ledger read, not only in the constructor.
	 */
	private EconomyLedger ledger() {
		ApiAccess.thread(server);
		return EconomyLedger.get(server);
	}

	@Override
	public Optional<Estate> find(String propertyId) {
		return Optional.ofNullable(ledger().estateByKey(propertyId));
	}

	@Override
	public List<Estate> ownedBy(EconomicOwner owner) {
		return ledger().estatesOwned(owner);
	}

	@Override
	public boolean owns(EconomicOwner owner, String propertyId) {
		// Returns false both for an unknown property id and for an estate held by a different
		// owner.
		return find(propertyId).filter(e -> e.economicOwner().equals(owner)).isPresent();
	}

	@Override
	public boolean integrationAvailable() {
		ApiAccess.thread(server);
		return new PropertyService(server).integrationAvailable();
	}

	@Override
	public boolean canPurchase(ServerPlayer actor, String propertyId) {
		ApiAccess.actor(server, actor);
		// Returns false without consulting EstateService when the property id matches no estate.
		return find(propertyId).filter(e -> new EstateService(server)
				.canSuggest(actor, e, EstateService.SuggestionUse.BUY)).isPresent();
	}

	@Override
	public boolean canManage(ServerPlayer actor, String propertyId) {
		ApiAccess.actor(server, actor);
		return find(propertyId).filter(e -> new EstateService(server)
				.canSuggest(actor, e, EstateService.SuggestionUse.OWNER_INFO)).isPresent();
	}
}
