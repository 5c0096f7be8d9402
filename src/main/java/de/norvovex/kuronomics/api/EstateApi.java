package de.norvovex.kuronomics.api;

import de.norvovex.kuronomics.economy.EconomicOwner;
import de.norvovex.kuronomics.estate.Estate;

import java.util.List;
import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;

/** Read access to estates and property authority. */
public interface EstateApi {

    /** Looks up an estate by property id. */
    Optional<Estate> find(String id);
    /** Returns all estates owned by an account. */
    List<Estate> ownedBy(EconomicOwner owner);
    /** Checks whether the property belongs to an account. */
    boolean owns(EconomicOwner actor, String propertyId);
    /** Whether the estate integration is available. */
    boolean integrationAvailable();
    /** Whether the actor may purchase the property. */
    boolean canPurchase(ServerPlayer actor, String propertyId);
    /** Whether the actor may manage the property. */
    boolean canManage(ServerPlayer actor, String propertyId);
}
