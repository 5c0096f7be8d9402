/*
 * Runs company lifecycle actions (founding, hiring, rank and salary changes, removal, CEO
 * succession) and payment contracts by staging changes in an editor over the ledger's company book
 * and committing them under an operation UUID. Actions needing a second party or a second step are
 * split in two: the first call stores a pending record keyed by a random request UUID with an
 * expiry taken from the clock, and the second looks it up, checks the player and expiry, rechecks
 * state, commits, then drops the record. The pending maps live only in memory. One instance per
 * server is kept by get, which must run on the server thread, and stop discards it.
 */
package de.norvovex.kuronomics.company;

import de.norvovex.kuronomics.api.event.CompanyChangedEvent;
import de.norvovex.kuronomics.api.event.ContractChangedEvent;
import de.norvovex.kuronomics.company.CompanyPermissionService.Capability;
import de.norvovex.kuronomics.economy.ActionContext;
import de.norvovex.kuronomics.economy.EconomicOwner;
import de.norvovex.kuronomics.economy.EconomyService;
import de.norvovex.kuronomics.economy.Money;
import de.norvovex.kuronomics.economy.data.Account;
import de.norvovex.kuronomics.economy.data.EconomyLedger;
import de.norvovex.kuronomics.estate.Estate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.LongSupplier;

import net.minecraft.server.MinecraftServer;

public final class CompanyService {
   /**
    * Cost is fixed when quoted; expires is a clock reading in milliseconds after which confirm
    * refuses the quote.
    */
   public record FoundingQuote(UUID request, UUID player, String name, long cost, long expires) {}
   public record Invite(UUID request, ActionContext inviter, UUID player, long expires) {}
   /**
    * expected and contracts snapshot the company and its outgoing contracts at offer time so
    * acceptance can detect any change since.
    */
   public record Handover(UUID request, ActionContext context, UUID player, Company expected, List<CompanyContract> contracts, long expires) {}
   /**
    * The service only stores the decision; CONTRACT is the one value it acts on, by normalising
    * contractName in request.
    */
   public enum Decision { CLOSE, CEO, LEAVE, KICK, PROMOTE, BUY, SELL, PAY, CONTRACT, SALARY, TRANSFER }
   public record Confirmation(
      UUID request, ActionContext context, Decision decision, String target, long amount,
      Company expected, Estate estate, String contractName, long expires
   ) {}
   /**
    * WeakHashMap is not synchronized, so get checks the server thread before touching it; weak
    * keys let an unreferenced server's entry be dropped.
    */
   private static final Map<MinecraftServer, CompanyService> SERVICES = new WeakHashMap<>();
   private final EconomyLedger ledger;
   /**
    * Every expiry and timestamp reads this; get supplies System.currentTimeMillis, so values are
    * epoch milliseconds there.
    */
   private final LongSupplier clock;
   /**
    * The four pending maps are keyed by request UUID and pruned only when a new entry of the same
    * kind is created.
    */
   private final Map<UUID, FoundingQuote> quotes = new HashMap<>();
   private final Map<UUID, CompanyService.Invite> invites = new HashMap<>();
   private final Map<UUID, CompanyService.Handover> handovers = new HashMap<>();
   private final Map<UUID, Confirmation> confirmations = new HashMap<>();
   public CompanyService(EconomyLedger ledger, LongSupplier clock) { this.ledger = ledger; this.clock = clock; }
   public static CompanyService get(MinecraftServer server) {
      if (!server.isSameThread()) throw new IllegalStateException("Company service off server thread");
      return SERVICES.computeIfAbsent(server, s -> new CompanyService(EconomyLedger.get(s), System::currentTimeMillis));
   }
   public static void stop(MinecraftServer server) { SERVICES.remove(server); }
   /**
    * A missing company and one with any status other than ACTIVE both raise the same error, so
    * callers get only active companies.
    */
   public Company require(UUID id) {
      Company company = ledger.companies().company(id);
      if (company == null || company.status() != Company.Status.ACTIVE) throw new IllegalArgumentException("This company is closed or closing.");
      return company;
   }
   /**
    * Unlike require, this does not check the company's status.
    */
   public Company named(String name) {
      Company company = ledger.companies().named(name);
      if (company == null) throw new IllegalArgumentException("No company has that name.");
      return company;
   }
   /**
    * Without a name the actor must belong to exactly one company; zero or two or more memberships
    * both ask for an explicit name. Either path then requires MEMBER capability.
    */
   public Company acting(UUID actor, String name) {
      Company company;
      if (name != null) company = named(name);
      else {
         Set<UUID> ids = ledger.companies().memberships(actor);
         if (ids.size() != 1) throw new IllegalArgumentException("Choose a company with /company for <name> <command>.");
         company = require(ids.iterator().next());
      }
      CompanyPermissionService.require(company, actor, Capability.MEMBER);
      return company;
   }
   public FoundingQuote quote(UUID player, String name, CompanyConfig config) {
      requireCanFound(player);
      // The name is normalised before the uniqueness check so the lookup and the stored quote use
      // the same form.
      name = Company.displayName(name);
      if (ledger.companies().named(name) != null) throw new IllegalArgumentException("That company name is taken.");
      long now = clock.getAsLong();
      // Drops expired quotes and any earlier quote by this player, so each player holds at most
      // one quote.
      quotes.values().removeIf(q -> q.expires < now || q.player.equals(player));
      FoundingQuote quote = new FoundingQuote(UUID.randomUUID(), player, name, config.foundingCost(),
         Math.addExact(now, config.confirmationSeconds() * 1_000L));
      quotes.put(quote.request, quote);
      return quote;
   }
   public Company confirm(UUID player, UUID request) {
      // Eligibility, name and balance are checked again because they may have changed since the
      // quote.
      requireCanFound(player);
      FoundingQuote q = quotes.get(request);
      // A request belonging to another player is reported the same way as an expired one.
      if (q == null || !q.player.equals(player) || q.expires < clock.getAsLong()) {
         throw new IllegalArgumentException("This founding offer has expired. Run /company found again.");
      }
      // The request UUID becomes the commit's operation id, so a founding already committed under
      // it is refused.
      if (ledger.hasTransaction(request)) throw new IllegalArgumentException("You already used this confirmation.");
      if (ledger.companies().named(q.name) != null) throw new IllegalArgumentException("That company name is taken.");
      EconomyService economy = new EconomyService(ledger);
      EconomicOwner founder = EconomicOwner.player(player);
      economy.requireActive(founder);
      if (economy.getAvailableBalance(founder) < q.cost) throw new IllegalArgumentException("You need more money to start this company.");
      // The company id is derived from the request, so the same request always maps to the same
      // company id.
      UUID id = EconomyService.stableReference("company", request.toString());
      // The founder starts as the only member, ranked CEO with salary 0.
      Company c = new Company(id, q.name, clock.getAsLong(), player,
         Map.of(player, new Company.Member(Company.Rank.CEO, 0L)), Company.Status.ACTIVE, null);
      CompanyBook.Editor edit = ledger.companies().edit(); edit.companies.put(id, c);
      edit.audit(CompanyAudit.of(new ActionContext(player, EconomicOwner.company(id), request), founder,
         EconomicOwner.STATE, "COMPANY_FOUND", q.cost, ""));
      // The cost moves from the founder to STATE and the new company gets an empty account; for
      // balance 500 and cost 100 the founder ends at 400 and STATE rises by 100. Exact arithmetic
      // throws on overflow.
      Map<EconomicOwner, Account> updates = new HashMap<>();
      updates.put(founder, economy.account(founder).balance(Math.subtractExact(economy.getBalance(founder), q.cost)));
      updates.put(EconomicOwner.STATE, economy.account(EconomicOwner.STATE)
         .balance(Math.addExact(economy.getBalance(EconomicOwner.STATE), q.cost)));
      updates.put(EconomicOwner.company(id), Account.empty());
      // The event fires only when commitOwners returns true.
      if (ledger.commitOwners(request, "company-found|" + player + "|" + q.name + "|" + q.cost,
         updates, List.of(), edit.build(), Map.of()))
         ledger.notifyAfterCommit(new CompanyChangedEvent(player, request, null, c));
      // Reached only if nothing above threw, so a failed confirm leaves the quote usable until it
      // expires.
      quotes.remove(request);
      return c;
   }
   /**
    * Commits a membership-only change: no balances move, the audit has amount 0 with the company
    * on both sides, and the event carries the company before and after the change, read from the
    * built book.
    */
   private void metadata(Company company, ActionContext context, String reason, String detail, CompanyBook.Editor edit) {
      edit.audit(CompanyAudit.of(context, context.owner(), context.owner(), reason, 0L, ""));
      CompanyBook next = edit.build();
      if (ledger.commitOwners(context.operation(), reason + "|" + company.id() + "|" + context.actor() + "|" + detail,
         Map.of(), List.of(), next, Map.of()))
         ledger.notifyAfterCommit(new CompanyChangedEvent(context.actor(), context.operation(), company, next.company(company.id())));
   }
   public CompanyService.Invite invite(ActionContext context, UUID player, CompanyConfig config) {
      // Any existing membership, including leading a company, disqualifies the invitee.
      requireCanEmploy(player);
      Company c = require(context.owner().id());
      // The actor must be allowed to give the EMPLOYEE rank to this player.
      CompanyPermissionService.manageRank(c, context.actor(), player, Company.Rank.EMPLOYEE);
      if (c.members().containsKey(player)) throw new IllegalArgumentException("That player already works here.");
      long now = clock.getAsLong();
      // && binds tighter than ||: drops expired invites plus an earlier invite to the same player
      // from this same company, so a player may hold invites from several companies.
      invites.values().removeIf(i -> i.expires < now || i.player.equals(player) && i.inviter.owner().equals(context.owner()));
      CompanyService.Invite invitation = new CompanyService.Invite(UUID.randomUUID(), context, player,
         Math.addExact(now, config.confirmationSeconds() * 1_000L));
      invites.put(invitation.request(), invitation);
      return invitation;
   }
   public Company acceptInvite(UUID player, UUID request) {
      CompanyService.Invite invite = invites.get(request);
      if (invite == null || !invite.player.equals(player) || invite.expires < clock.getAsLong())
         throw new IllegalArgumentException("This job invite has expired. Ask for a new one.");
      // The hire commit reuses the invite's request UUID as its operation id, and hire rechecks
      // eligibility and permission because either may have changed.
      hire(new ActionContext(invite.inviter.actor(), invite.inviter.owner(), request), player);
      // Removed only after hire succeeds; if hire throws, the invite stays until it expires.
      invites.remove(request);
      // Re-read so the caller sees the company including the new member.
      return require(invite.inviter.owner().id());
   }
   private void hire(ActionContext context, UUID player) {
      requireCanEmploy(player);
      Company c = require(context.owner().id());
      CompanyPermissionService.manageRank(c, context.actor(), player, Company.Rank.EMPLOYEE);
      if (c.members().containsKey(player)) throw new IllegalArgumentException("That player already works here.");
      var members = new HashMap<>(c.members());
      // New hires start as EMPLOYEE with salary 0.
      members.put(player, new Company.Member(Company.Rank.EMPLOYEE, 0L));
      var edit = ledger.companies().edit();
      edit.companies.put(c.id(), c.membership(members, c.ceo()));
      metadata(c, context, "COMPANY_HIRE", player.toString(), edit);
   }
   public void rank(ActionContext context, UUID player, Company.Rank rank) {
      Company c = require(context.owner().id());
      // Permission is checked before membership, so an unauthorised actor gets the permission
      // error even for a non-member.
      CompanyPermissionService.manageRank(c, context.actor(), player, rank);
      Company.Member old = c.members().get(player);
      if (old == null) throw new IllegalArgumentException("That player does not work here.");
      var members = new HashMap<>(c.members());
      // Only the rank changes; the existing salary carries over.
      members.put(player, new Company.Member(rank, old.salary()));
      var edit = ledger.companies().edit();
      edit.companies.put(c.id(), c.membership(members, c.ceo()));
      metadata(c, context, "COMPANY_RANK", player + "|" + rank, edit);
   }
   public void remove(ActionContext context, UUID player, boolean leaving) {
      Company c = require(context.owner().id());
      // A departure must be made by the departing player; a firing needs the fire permission
      // instead.
      if (!leaving) CompanyPermissionService.fire(c, context.actor(), player);
      else if (!player.equals(context.actor())) throw new IllegalArgumentException("Invalid departure");
      // The CEO can neither leave nor be fired; succession or closing comes first.
      if (player.equals(c.ceo())) throw new IllegalArgumentException("Choose a new CEO or close the company before leaving.");
      var members = new HashMap<>(c.members());
      if (members.remove(player) == null) throw new IllegalArgumentException("That player does not work here.");
      var edit = ledger.companies().edit();
      edit.companies.put(c.id(), c.membership(members, c.ceo()));
      metadata(c, context, "COMPANY_REMOVE", player + "|" + leaving, edit);
   }
   public void salary(ActionContext context, UUID player, long amount) {
      Company c = require(context.owner().id());
      CompanyPermissionService.salary(c, context.actor(), player);
      Company.Member old = c.members().get(player);
      // A salary of 0 is allowed; negative amounts and non-members are refused with one message.
      if (old == null || amount < 0) throw new IllegalArgumentException("Choose an employee and a salary of $0 or more.");
      var members = new HashMap<>(c.members());
      members.put(player, new Company.Member(old.rank(), amount));
      var edit = ledger.companies().edit();
      edit.companies.put(c.id(), c.membership(members, c.ceo()));
      metadata(c, context, "COMPANY_SALARY", player + "|" + amount, edit);
   }
   public CompanyService.Handover offerHandover(ActionContext context, UUID player, CompanyConfig config) {
      Company c = require(context.owner().id());
      CompanyPermissionService.require(c, context.actor(), Capability.SUCCESSION);
      // A negative company balance blocks offering the CEO role; zero passes.
      requireDebtFree(context.owner());
      if (!c.members().containsKey(player) || c.ceo().equals(player)) throw new IllegalArgumentException("Choose another company member.");
      long now = clock.getAsLong();
      // Drops expired offers and any earlier offer from this company, so each company has at most
      // one pending handover.
      handovers.values().removeIf(h -> h.expires < now || h.context.owner().equals(context.owner()));
      CompanyService.Handover h = new CompanyService.Handover(UUID.randomUUID(), context, player, c,
         ledger.companies().outgoing(context.owner()), Math.addExact(now, config.confirmationSeconds() * 1_000L));
      handovers.put(h.request, h);
      return h;
   }
   public Company acceptHandover(UUID player, UUID request) {
      CompanyService.Handover h = handovers.get(request);
      if (h == null || !h.player.equals(player) || h.expires < clock.getAsLong())
         throw new IllegalArgumentException("This CEO offer has expired. Ask for a new one.");
      // Any difference in the company record or its outgoing contract list since the offer voids
      // it.
      if (!require(h.context.owner().id()).equals(h.expected)
         || !ledger.companies().outgoing(h.context.owner()).equals(h.contracts))
         throw new IllegalArgumentException("The company changed. Ask for a new CEO offer.");
      // The succession commit uses the offer's request UUID as its operation id.
      successor(new ActionContext(h.context.actor(), h.context.owner(), request), player);
      handovers.remove(request);
      return require(h.context.owner().id());
   }
   private void successor(ActionContext context, UUID player) {
      Company c = require(context.owner().id());
      // Permission and debt are checked again at acceptance time.
      CompanyPermissionService.require(c, context.actor(), Capability.SUCCESSION);
      requireDebtFree(context.owner());
      // Any pending asset operation for this company blocks succession, before any estate is
      // examined.
      if (ledger.companies().operations().values().stream().anyMatch(o -> o.company().equals(c.id())))
         throw new IllegalArgumentException("Finish the pending property changes before changing CEO.");
      Company.Member old = c.members().get(player);
      if (old == null || player.equals(c.ceo())) throw new IllegalArgumentException("Choose another company member.");
      var members = new HashMap<>(c.members());
      // True when the outgoing CEO is also CEO of another company they belong to.
      boolean leadsOthers = ledger.companies().memberships(c.ceo()).stream()
         .anyMatch(id -> !id.equals(c.id()) && ledger.companies().company(id).ceo().equals(c.ceo()));
      // Such a CEO is dropped from this company; otherwise they stay as DIRECTOR with their
      // salary.
      if (leadsOthers) members.remove(c.ceo());
      else members.put(c.ceo(), new Company.Member(Company.Rank.DIRECTOR, members.get(c.ceo()).salary()));
      // The successor keeps their existing salary.
      members.put(player, new Company.Member(Company.Rank.CEO, old.salary()));
      var edit = ledger.companies().edit();
      edit.companies.put(c.id(), c.membership(members, player));
      // Each estate the company owns gets a SYNC operation moving access from the recorded state
      // to the new one; all are committed with the membership change in the single metadata call
      // below.
      for (Estate estate : ledger.estatesOwned(context.owner())) {
         if (edit.operations.containsKey(estate.key()))
            throw new IllegalArgumentException("Finish the pending property changes before changing CEO.");
         CompanyAccess previous = edit.access.get(estate.key());
         // Every owned estate must already have an access record; a gap aborts with
         // IllegalStateException and nothing is committed.
         if (previous == null) throw new IllegalStateException("Company access evidence missing");
         var owners = new HashSet<>(previous.owners());
         var residents = new HashSet<>(previous.members());
         // With owners {A} and residents {B, C}, handing from A (no other company) to B yields
         // owners {A, B} and residents {C}; if A leads another company, owners become {B}.
         residents.remove(c.ceo());
         if (leadsOthers) owners.remove(c.ceo());
         else owners.add(c.ceo());
         residents.remove(player);
         owners.add(player);
         var desired = new CompanyAccess(c.id(), owners, residents, previous.purchaseCost());
         // The id comes from the operation and estate key, so the same succession yields the same
         // operation id per estate.
         UUID operation = EconomyService.stableReference("company-ceo-property", context.operation() + ":" + estate.key());
         edit.operations.put(estate.key(), new CompanyAssetOperation(operation, context.actor(), c.id(),
            estate.key(), CompanyAssetOperation.Kind.SYNC, context.owner(), 0, clock.getAsLong(), previous, desired));
      }
      metadata(c, context, "COMPANY_CEO", player.toString(), edit);
   }
   /**
    * Names are normalised and must be unique, ignoring case, among the payer's outgoing contracts
    * to this recipient; the same name may be reused with a different recipient.
    */
   public String contractName(EconomicOwner payer, EconomicOwner recipient, String name) {
      String result = CompanyContract.displayName(name);
      if (ledger.companies().outgoing(payer).stream().anyMatch(c ->
         c.recipient().equals(recipient) && c.name().equalsIgnoreCase(result)))
         throw new IllegalArgumentException("You already have a contract called '" + result + "' with that recipient.");
      return result;
   }
   public CompanyContract contract(ActionContext context, EconomicOwner payer, EconomicOwner recipient, String name, long amount) {
      // Contracts touching STATE go through stateContract instead.
      if (payer.equals(EconomicOwner.STATE) || recipient.equals(EconomicOwner.STATE))
         throw new IllegalArgumentException("Only admins can set Bank contracts.");
      if (!context.owner().equals(payer)) throw new IllegalArgumentException("Invalid Company contract owner");
      // A company payer needs FINANCE; a player payer must be the actor and may only pay a
      // company.
      if (payer.isCompany()) {
         Company c = require(payer.id());
         CompanyPermissionService.require(c, context.actor(), Capability.FINANCE);
      } else if (!payer.isPlayer() || !payer.id().equals(context.actor()) || !recipient.isCompany())
         throw new IllegalArgumentException("Invalid Company contract authority");
      // A company recipient must be active.
      if (recipient.isCompany()) require(recipient.id());
      // The contract's id is the context's operation UUID, which is also the commit key.
      CompanyContract c = new CompanyContract(context.operation(), payer, recipient, contractName(payer, recipient, name),
         Money.positive(amount), CompanyContract.Status.ACTIVE, context.actor(), clock.getAsLong());
      var edit = ledger.companies().edit();
      edit.contracts.put(c.id(), c);
      edit.audit(CompanyAudit.of(context, payer, recipient, "COMPANY_CONTRACT_CREATE", amount, c.id().toString()));
      if (ledger.commitOwners(context.operation(), "company-contract-create|" + c, Map.of(), List.of(), edit.build(), Map.of()))
         ledger.notifyAfterCommit(new ContractChangedEvent(context.actor(), context.operation(), ContractChangedEvent.Change.CREATED, c, null));
      return c;
   }
   /**
    * A null name or a null direction means that filter is not applied.
    */
   public void cancel(ActionContext context, EconomicOwner payer, EconomicOwner recipient) { cancel(context, payer, recipient, null); }
   public void cancel(ActionContext context, EconomicOwner owner, EconomicOwner counterpart, String name) { cancel(context, owner, counterpart, name, null); }
   public void cancel(ActionContext context, EconomicOwner owner, EconomicOwner counterpart, String name, Boolean outgoing) {
      contractAuthority(context, owner);
      // Matches active, non-state contracts between owner and counterpart in either direction.
      var matches = ledger.companies().involving(owner).filter(c -> !c.stateContract()
         && c.status() == CompanyContract.Status.ACTIVE
         && ((c.payer().equals(owner) && c.recipient().equals(counterpart))
         || (c.recipient().equals(owner) && c.payer().equals(counterpart)))
         && (outgoing == null || c.payer().equals(owner) == outgoing)
         && (name == null || c.name().equalsIgnoreCase(name.trim()))).toList();
      // Exactly one match is required; several without a name ask for a name, several with a name
      // differ only by direction.
      if (matches.size() != 1) throw new IllegalArgumentException(matches.isEmpty() ? "No matching contract."
         : name == null ? "Choose a contract name." : "Choose cancel incoming or cancel outgoing.");
      // The id-based overload checks authority and status again before removing.
      cancel(context, owner, matches.getFirst().id());
   }
   /**
    * The context must act for owner; a company needs FINANCE, a player must be the actor.
    */
   private void contractAuthority(ActionContext context, EconomicOwner owner) {
      if (!context.owner().equals(owner)) throw new IllegalArgumentException("Invalid contract owner");
      if (owner.isCompany()) CompanyPermissionService.require(require(owner.id()), context.actor(), Capability.FINANCE);
      else if (!owner.isPlayer() || !owner.id().equals(context.actor()))
         throw new IllegalArgumentException("You cannot cancel this contract.");
   }
   /**
    * The owner may cancel as either payer or recipient. The contract is removed from the book
    * rather than given a new status.
    */
   public void cancel(ActionContext context, EconomicOwner owner, UUID id) {
      contractAuthority(context, owner);
      CompanyContract contract = ledger.companies().contracts().get(id);
      if (contract == null || !(contract.payer().equals(owner) || contract.recipient().equals(owner))
         || contract.status() != CompanyContract.Status.ACTIVE) throw new IllegalArgumentException("No active contract with that ID.");
      if (contract.stateContract()) throw new IllegalArgumentException("Only admins can cancel Bank contracts.");
      var edit = ledger.companies().edit();
      edit.contracts.remove(contract.id());
      edit.audit(CompanyAudit.of(context, contract.payer(), contract.recipient(), "COMPANY_CONTRACT_CANCEL", 0L, contract.id().toString()));
      if (ledger.commitOwners(context.operation(), "company-contract-cancel|" + contract.id() + "|" + context.actor(), Map.of(), List.of(), edit.build(), Map.of()))
         ledger.notifyAfterCommit(new ContractChangedEvent(context.actor(), context.operation(), ContractChangedEvent.Change.CANCELLED, contract, null));
   }
   /**
    * The sign picks the direction: positive means STATE pays the company, negative means the
    * company pays STATE; -250 gives payer company, recipient STATE, amount 250. Long.MIN_VALUE is
    * rejected because Math.abs cannot make it positive.
    */
   public CompanyContract stateContract(UUID admin, UUID company, String name, long signedAmount) {
      require(company);
      if (signedAmount == 0 || signedAmount == Long.MIN_VALUE) throw new IllegalArgumentException("Choose a non-zero amount.");
      EconomicOwner owner = EconomicOwner.company(company);
      String title = CompanyContract.displayName(name);
      // Names must be unique ignoring case among this company's state contracts, whatever their
      // direction.
      if (ledger.companies().involving(owner).anyMatch(c -> c.stateContract() && c.name().equalsIgnoreCase(title)))
         throw new IllegalArgumentException("A Bank contract already has that name.");
      UUID operation = UUID.randomUUID();
      EconomicOwner payer = signedAmount > 0 ? EconomicOwner.STATE : owner;
      EconomicOwner recipient = signedAmount > 0 ? owner : EconomicOwner.STATE;
      CompanyContract contract = new CompanyContract(operation, payer, recipient, title, Math.abs(signedAmount),
         CompanyContract.Status.ACTIVE, admin == null ? new UUID(0, 0) : admin, clock.getAsLong());
      var edit = ledger.companies().edit();
      edit.contracts.put(operation, contract);
      edit.audit(CompanyAudit.of(new ActionContext(admin, owner, operation), payer, recipient, "COMPANY_STATE_CONTRACT_CREATE", contract.amount(), operation.toString()));
      // No event is fired, and the commit result is not examined.
      ledger.commitOwners(operation, "company-state-contract-create|" + contract, Map.of(), List.of(), edit.build(), Map.of());
      return contract;
   }
   public void cancelStateContract(UUID admin, UUID company, String name) {
      require(company);
      EconomicOwner owner = EconomicOwner.company(company);
      // Every state contract with this name is removed in one commit under a single random
      // operation, with one audit entry each.
      var matches = ledger.companies().involving(owner).filter(c -> c.stateContract() && c.name().equalsIgnoreCase(name.trim())).toList();
      if (matches.isEmpty()) throw new IllegalArgumentException("No matching Bank contract.");
      var edit = ledger.companies().edit(); UUID operation = UUID.randomUUID();
      for (CompanyContract c : matches) {
         edit.contracts.remove(c.id());
         edit.audit(CompanyAudit.of(new ActionContext(admin, owner, operation), c.payer(), c.recipient(), "COMPANY_STATE_CONTRACT_CANCEL", 0L, c.id().toString()));
      }
      ledger.commitOwners(operation, "company-state-contract-cancel|" + company + "|" + name, Map.of(), List.of(), edit.build(), Map.of());
   }
   public void requireDebtFree(EconomicOwner owner) {
      // Only a negative balance counts as debt.
      if (ledger.account(owner).balance() < 0) throw new IllegalArgumentException("Pay off the company's debt first.");
   }
   private void requireCanFound(UUID player) {
      // A player may found only while holding no memberships or being CEO of every company they
      // belong to.
      if (ledger.companies().memberships(player).stream().anyMatch(id -> !ledger.companies().company(id).ceo().equals(player)))
         throw new IllegalArgumentException("Leave your current company job before founding a company.");
   }
   private void requireCanEmploy(UUID player) {
      // Any membership blocks, including being a CEO.
      if (!ledger.companies().memberships(player).isEmpty()) throw new IllegalArgumentException("That player already works for or leads a company.");
   }
   public Confirmation request(ActionContext context, Decision decision, String target, long amount, Estate estate, CompanyConfig config) {
      return request(context, decision, target, amount, estate, null, config);
   }
   /**
    * Stores a pending decision for later confirmation without executing it; the company is
    * snapshotted as expected so a later change can be detected.
    */
   public Confirmation request(ActionContext context, Decision decision, String target, long amount, Estate estate, String contractName, CompanyConfig config) {
      if (decision == Decision.CONTRACT) contractName = CompanyContract.displayName(contractName);
      Company c = require(context.owner().id());
      long now = clock.getAsLong();
      // Drops expired confirmations and any earlier one by this actor, across every company, so
      // each actor holds at most one.
      confirmations.values().removeIf(q -> q.expires < now || q.context.actor().equals(context.actor()));
      Confirmation q = new Confirmation(UUID.randomUUID(), context, decision, target, amount, c, estate, contractName,
         Math.addExact(now, config.confirmationSeconds() * 1_000L));
      confirmations.put(q.request(), q); return q;
   }
   /**
    * Returns the pending decision without removing it; the caller must call consume once it has
    * been carried out.
    */
   public Confirmation confirmation(UUID actor, UUID request) {
      Confirmation q = confirmations.get(request);
      if (q == null || !q.context.actor().equals(actor) || q.expires < clock.getAsLong())
         throw new IllegalArgumentException("This confirmation has expired. Run the command again.");
      if (!require(q.context.owner().id()).equals(q.expected)) throw new IllegalArgumentException("The company changed. Run the command again.");
      // When an estate was captured, it must still equal the ledger's current estate with that
      // key.
      if (q.estate != null && !q.estate.equals(ledger.estateByKey(q.estate.key())))
         throw new IllegalArgumentException("The property changed. Run the command again.");
      return q;
   }
   public void consume(UUID request) { confirmations.remove(request); }
}
