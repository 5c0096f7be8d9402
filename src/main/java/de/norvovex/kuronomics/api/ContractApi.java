package de.norvovex.kuronomics.api;

import de.norvovex.kuronomics.company.CompanyContract;
import de.norvovex.kuronomics.economy.EconomicOwner;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** Query and execution surface for contract management. */
public interface ContractApi {

    /** Returns personal contracts issued by the UUID. */
    List<PersonalContract> personalOutgoing(UUID issuer);
    /** Returns company contracts visible to an account. */
    List<CompanyContract> companyContracts(EconomicOwner actor);
    /** Creates a company contract. */
    OperationResult createCompanyContract(ServerPlayer actor, EconomicOwner recipient, EconomicOwner company,
            String name, long cents, EconomyApi.Context context);
    /** Cancels a company contract. */
    OperationResult cancelCompanyContract(ServerPlayer actor, EconomicOwner company, UUID contractId,
            EconomyApi.Context context);

    /** Personal contract projection. */
    record PersonalContract(EconomicOwner payer, EconomicOwner recipient, long amount, String name) {}
}
