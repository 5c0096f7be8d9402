/*
 * Holds an immutable snapshot of company economy state (companies, contracts between economic
 * owners, per-company pending credit buffers, property access grants, pending asset operations and
 * a capped audit trail) and converts it to and from NBT. All changes go through Editor, which
 * wraps a book's maps, collects edits and audit entries, and calls build(). The constructor that
 * build() runs validates cross-references and rebuilds the name, membership and contract indexes
 * incrementally from the editor's base book. SnapshotEncoder and the private save reuse NBT
 * subtrees of the previously saved book for sections that did not change, so repeated saves
 * re-encode only what an edit touched.
 */
package de.norvovex.kuronomics.company;

import de.norvovex.kuronomics.economy.EconomicOwner;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;

public final class CompanyBook {

  private final Map<UUID, Company> companies;
  private final Map<UUID, CompanyContract> contracts;
  /**
   * Company id to that company's pending credits, keyed by CompanyCredit.key(); Editor.credit
   * merges credits that share a key instead of storing both.
   */
  private final Map<UUID, Map<String, CompanyCredit>> buffers;
  private final Map<String, CompanyAccess> access;
  private final Map<String, CompanyAssetOperation> operations;
  private final List<CompanyAudit> audit;
  /**
   * Day of the last processed cycle; -1 is the Editor default and the only negative value the
   * constructor accepts.
   */
  private final long cycleDay;
  /**
   * Normalized company name to company id, rebuilt in full on every build so a duplicate name
   * anywhere is rejected.
   */
  private final Map<String, UUID> names;
  /**
   * Player id to the ids of companies whose members map contains that player; players with no
   * companies have no entry.
   */
  private final Map<UUID, Set<UUID>> membership;
  /**
   * Payer to its contracts sorted by contract id; incoming below is the same index keyed by
   * recipient.
   */
  private final Map<EconomicOwner, List<CompanyContract>> outgoing;
  private final Map<EconomicOwner, List<CompanyContract>> incoming;
  /**
   * Built from a fresh Editor, so cycleDay is -1, which the constructor's range check allows.
   */
  public static final CompanyBook EMPTY = new Editor().build();

  private CompanyBook(Editor edit) {
    companies = freeze(edit.companies);
    contracts = freeze(edit.contracts);
    Map<UUID, Map<String, CompanyCredit>> frozen = new HashMap<>();
    // Inner buffer maps may be the HashMaps Editor.credit mutates, so each is copied here to keep
    // the built book immutable.
    edit.buffers.forEach((id, value) -> frozen.put(id, Map.copyOf(value)));
    buffers = Map.copyOf(frozen);
    access = freeze(edit.access);
    operations = freeze(edit.operations);
    audit = List.copyOf(edit.audit);
    cycleDay = edit.cycleDay;
    // A statement from a later cycle than the book's own day is rejected. For example, with
    // cycleDay 4 a company whose last payday is day 5 throws.
    if (cycleDay < -1
        || companies.values().stream()
            .anyMatch(
                company ->
                    company.lastPayday() != null
                        && company.lastPayday().cycleDay() > cycleDay)) {
      throw new IllegalArgumentException("Invalid Company cycle/statement evidence");
    }
    // putIfAbsent returns the earlier id on a collision, so two companies whose names normalize to
    // the same key throw.
    Map<String, UUID> nameIndex = new HashMap<>();
    companies.values().forEach(company -> {
      if (nameIndex.putIfAbsent(Company.normalizedName(company.name()), company.id()) != null) {
        throw new IllegalArgumentException("Duplicate Company name");
      }
    });
    names = Map.copyOf(nameIndex);
    // Starts from the base book's membership index and patches only companies whose entries
    // changed, instead of scanning every company.
    SnapshotMap<UUID, Set<UUID>> memberIndex = new SnapshotMap<>(
        edit.base == null ? Map.of() : edit.base.membership);
    for (UUID id : changedKeys(edit.companies)) {
      Company old = edit.base == null ? null : edit.base.company(id);
      Company current = companies.get(id);
      // A company added in this edit has an empty "before" set and a removed one an empty "after"
      // set, so both cases fall out of the same diff.
      Set<UUID> before = old == null ? Set.of() : old.members().keySet();
      Set<UUID> after = current == null ? Set.of() : current.members().keySet();
      if (before.equals(after)) {
        continue;
      }
      for (UUID player : before) {
        if (!after.contains(player)) {
          // The stored sets are immutable copies, so each update copies, edits and re-freezes the
          // set. A player left with no company is removed so memberships() falls back to the empty
          // set.
          HashSet<UUID> memberships = new HashSet<>(memberIndex.get(player));
          memberships.remove(id);
          if (memberships.isEmpty()) {
            memberIndex.remove(player);
          } else {
            memberIndex.put(player, Set.copyOf(memberships));
          }
        }
      }
      for (UUID player : after) {
        if (!before.contains(player)) {
          HashSet<UUID> memberships = new HashSet<>(memberIndex.getOrDefault(player, Set.of()));
          memberships.add(id);
          memberIndex.put(player, Set.copyOf(memberships));
        }
      }
    }
    membership = memberIndex.freeze();
    SnapshotMap<EconomicOwner, List<CompanyContract>> outgoingIndex =
        new SnapshotMap<>(edit.base == null ? Map.of() : edit.base.outgoing);
    SnapshotMap<EconomicOwner, List<CompanyContract>> incomingIndex =
        new SnapshotMap<>(edit.base == null ? Map.of() : edit.base.incoming);
    // Contracts are handled like membership: every owner touched by an old or new version of a
    // changed contract is marked affected, and its index list is rebuilt from the base list plus
    // the new versions.
    Set<UUID> changedContracts = changedKeys(edit.contracts);
    Map<EconomicOwner, List<CompanyContract>> additionsOut = new HashMap<>();
    Map<EconomicOwner, List<CompanyContract>> additionsIn = new HashMap<>();
    Set<EconomicOwner> affectedOut = new HashSet<>();
    Set<EconomicOwner> affectedIn = new HashSet<>();
    // With no contracts at all, validation is skipped and both indexes end up as empty maps at the
    // freeze below.
    if (!contracts.isEmpty()) {
      for (UUID id : changedContracts) {
        CompanyContract old = edit.base == null ? null : edit.base.contracts.get(id);
        CompanyContract current = contracts.get(id);
        if (old != null) {
          affectedOut.add(old.payer());
          affectedIn.add(old.recipient());
        }
        if (current != null) {
          // Both sides of a new or changed contract must name an existing ACTIVE company when they
          // are companies; non-company owners are not checked.
          for (EconomicOwner owner : List.of(current.payer(), current.recipient())) {
            if (owner.isCompany()
                && (companies.get(owner.id()) == null
                    || companies.get(owner.id()).status() != Company.Status.ACTIVE)) {
              throw new IllegalArgumentException("Contract references an inactive Company");
            }
          }
          affectedOut.add(current.payer());
          affectedIn.add(current.recipient());
          additionsOut.computeIfAbsent(current.payer(), ignored -> new ArrayList<>()).add(current);
          additionsIn.computeIfAbsent(current.recipient(), ignored -> new ArrayList<>()).add(current);
        }
      }
    }
    // Only the outgoing pass checks names, because the check groups a payer's contracts by
    // recipient.
    updateContracts(outgoingIndex, affectedOut, additionsOut, changedContracts, true);
    updateContracts(incomingIndex, affectedIn, additionsIn, changedContracts, false);
    // The reverse check: a company changed in this edit to missing or non-ACTIVE while still payer
    // or recipient of a remaining contract throws, even if the contract itself was untouched.
    if (!contracts.isEmpty()) {
      for (UUID id : changedKeys(edit.companies)) {
        Company c = companies.get(id);
        EconomicOwner owner = EconomicOwner.company(id);
        if ((c == null || c.status() != Company.Status.ACTIVE)
            && (!outgoingIndex.getOrDefault(owner, List.of()).isEmpty()
                || !incomingIndex.getOrDefault(owner, List.of()).isEmpty())) {
          throw new IllegalArgumentException("Contract references an inactive Company");
        }
      }
    }
    outgoing = contracts.isEmpty() ? Map.of() : outgoingIndex.freeze();
    incoming = contracts.isEmpty() ? Map.of() : incomingIndex.freeze();
    // Every buffer must belong to a company still in the book, whatever its status.
    buffers
        .keySet()
        .forEach(id -> {
          if (!companies.containsKey(id)) {
            throw new IllegalArgumentException("Unknown Company buffer");
          }
        });
    // Only access entries changed in this edit are checked here. Grants that point at a company
    // which was closed or removed in this edit are caught by the loop over changed companies
    // below.
    for (String property : changedKeys(edit.access)) {
      CompanyAccess a = access.get(property);
      if (a != null
          && (property.isBlank()
              || !companies.containsKey(a.company())
              || companies.get(a.company()).status() == Company.Status.CLOSED)) {
        throw new IllegalArgumentException("Invalid Company property access");
      }
    }
    for (String property : changedKeys(edit.operations)) {
      CompanyAssetOperation o = operations.get(property);
      // The map key must equal the operation's own property, and the previous and desired access
      // snapshots must both belong to the operation's company.
      if (o != null
          && (!property.equals(o.property())
              || !companies.containsKey(o.company())
              || companies.get(o.company()).status() == Company.Status.CLOSED
              || !o.company().equals(o.previous().company())
              || !o.company().equals(o.desired().company()))) {
        throw new IllegalArgumentException("Invalid Company asset operation");
      }
    }
    // Closing or removing a company throws while any access grant or asset operation still refers
    // to it, so those must be cleared in the same edit.
    for (UUID id : changedKeys(edit.companies)) {
      Company c = companies.get(id);
      if (c == null || c.status() == Company.Status.CLOSED) {
        if (access.values().stream().anyMatch(entry -> entry.company().equals(id))) {
          throw new IllegalArgumentException("Invalid Company property access");
        }
        if (operations.values().stream().anyMatch(operation -> operation.company().equals(id))) {
          throw new IllegalArgumentException("Invalid Company asset operation");
        }
      }
    }
  }

  public Map<UUID, Company> companies() {
    return companies;
  }

  public Map<UUID, CompanyContract> contracts() {
    return contracts;
  }

  public Map<String, CompanyAccess> access() {
    return access;
  }

  public Map<String, CompanyAssetOperation> operations() {
    return operations;
  }

  public List<CompanyAudit> audit() {
    return audit;
  }

  public long cycleDay() {
    return cycleDay;
  }

  public Company company(UUID id) {
    return companies.get(id);
  }

  /**
   * The argument is normalized the same way as the index keys, so lookups match whatever names
   * normalize equally.
   */
  public Company named(String name) {
    UUID id = names.get(Company.normalizedName(name));
    return id == null ? null : companies.get(id);
  }

  public Set<UUID> memberships(UUID player) {
    return membership.getOrDefault(player, Set.of());
  }

  public List<CompanyContract> outgoing(EconomicOwner owner) {
    return outgoing.getOrDefault(owner, List.of());
  }

  public List<CompanyContract> incoming(EconomicOwner owner) {
    return incoming.getOrDefault(owner, List.of());
  }

  /**
   * A contract where the owner is both payer and recipient appears twice in the stream.
   */
  public Stream<CompanyContract> involving(EconomicOwner owner) {
    return Stream.concat(outgoing(owner).stream(), incoming(owner).stream());
  }

  public Map<String, CompanyCredit> buffer(UUID id) {
    return buffers.getOrDefault(id, Map.of());
  }

  public Editor edit() {
    return new Editor(this);
  }

  /**
   * Plain maps count as changed, so callers fall back to the full work.
   */
  private static boolean unchanged(Map<?, ?> map) {
    return map instanceof SnapshotMap<?, ?> snapshot && snapshot.unchanged();
  }

  /**
   * For a plain map every key is treated as changed, which makes the constructor validate
   * everything.
   */
  private static <K, V> Set<K> changedKeys(Map<K, V> map) {
    return map instanceof SnapshotMap<K, V> snapshot ? snapshot.changedKeys() : map.keySet();
  }

  /**
   * Rebuilds the index list of each affected owner: it keeps the base contracts whose ids did not
   * change, appends the new versions and sorts by id. For example, if owner P had [A, B], B was
   * changed to inactive and C was added, P's list becomes [A, C]. An empty result removes P's
   * entry.
   */
  private static void updateContracts(
      SnapshotMap<EconomicOwner, List<CompanyContract>> index,
      Set<EconomicOwner> affected,
      Map<EconomicOwner, List<CompanyContract>> additions,
      Set<UUID> changed,
      boolean validateNames) {
    for (EconomicOwner owner : affected) {
      ArrayList<CompanyContract> values = new ArrayList<>();
      for (CompanyContract c : index.getOrDefault(owner, List.of())) {
        if (!changed.contains(c.id())) {
          values.add(c);
        }
      }
      values.addAll(additions.getOrDefault(owner, List.of()));
      // Per payer, contract names must be unique per recipient, ignoring case; "Rent" and "rent"
      // to the same recipient throw.
      if (validateNames) {
        Map<EconomicOwner, Set<String>> names = new HashMap<>();
        for (CompanyContract c : values) {
          if (!names
              .computeIfAbsent(c.recipient(), ignored -> new TreeSet<>(String.CASE_INSENSITIVE_ORDER))
              .add(c.name())) {
            throw new IllegalArgumentException(
                "That contract name is already used with this recipient.");
          }
        }
      }
      values.sort(Comparator.comparing(CompanyContract::id));
      if (values.isEmpty()) {
        index.remove(owner);
      } else {
        index.put(owner, List.copyOf(values));
      }
    }
  }

  /**
   * Snapshot maps freeze through their own method, and plain maps are copied into an immutable
   * map.
   */
  private static <K, V> Map<K, V> freeze(Map<K, V> map) {
    return map instanceof SnapshotMap<K, V> snapshot
        ? snapshot.freeze()
        : Map.copyOf(map);
  }

  /**
   * A mutable working copy of a book. Callers edit the public maps and deques directly and then
   * call build(), which validates everything through the CompanyBook constructor. The base book is
   * kept so the constructor can diff against it.
   */
  public static final class Editor {

    public final Map<UUID, Company> companies;
    public final Map<UUID, CompanyContract> contracts;
    public final Map<UUID, Map<String, CompanyCredit>> buffers;
    public final Map<String, CompanyAccess> access;
    public final Map<String, CompanyAssetOperation> operations;
    private final CompanyBook base;
    public final Deque<CompanyAudit> audit = new ArrayDeque<>();
    private final Deque<Supplier<CompanyAudit>> pendingAudit = new ArrayDeque<>();
    /**
     * Companies whose buffer in this editor is already a private HashMap that credit() may mutate
     * in place.
     */
    private final Set<UUID> mutableBuffers = new HashSet<>();
    public long cycleDay = -1;

    public Editor() {
      base = null;
      companies = new SnapshotMap<>();
      contracts = new SnapshotMap<>();
      buffers = new SnapshotMap<>();
      access = new SnapshotMap<>();
      operations = new SnapshotMap<>();
    }

    /**
     * Each map is wrapped over the book's immutable map, so the constructor can ask for the keys
     * changed since this book.
     */
    private Editor(CompanyBook book) {
      base = book;
      companies = new SnapshotMap<>(book.companies);
      contracts = new SnapshotMap<>(book.contracts);
      buffers = new SnapshotMap<>(book.buffers);
      access = new SnapshotMap<>(book.access);
      operations = new SnapshotMap<>(book.operations);
      audit.addAll(book.audit);
      cycleDay = book.cycleDay;
    }

    /**
     * The first credit for a company in this editor copies its buffer into a HashMap, and later
     * credits reuse that map. A credit whose key already exists is merged through
     * previous.add(amount), so two credits of 5 and 7 with one key become one credit of 12.
     */
    public void credit(UUID company, CompanyCredit credit) {
      Map<String, CompanyCredit> values;
      if (mutableBuffers.add(company)) {
        values = new HashMap<>(buffers.getOrDefault(company, Map.of()));
        buffers.put(company, values);
      } else {
        values = buffers.get(company);
      }
      CompanyCredit previous = values.get(credit.key());
      values.put(
          credit.key(),
          previous == null ? credit : previous.add(credit.amount()));
      // Put again after the in-place change, presumably so the snapshot map records the key as
      // changed.
      buffers.put(company, values);
    }

    /**
     * Pending deferred entries are flushed first so the log keeps call order between deferred and
     * direct entries.
     */
    public void audit(CompanyAudit entry) {
      flushAudit();
      appendAudit(entry);
    }

    /**
     * The supplier runs only at the next audit() or build(). The pending queue has the same cap of
     * 10000, dropping the oldest supplier when it is full.
     */
    public void auditDeferred(Supplier<CompanyAudit> entry) {
      if (pendingAudit.size() >= 10000) pendingAudit.removeFirst();
      pendingAudit.addLast(Objects.requireNonNull(entry));
    }

    private void appendAudit(CompanyAudit entry) {
      // At 10000 entries the oldest is dropped before appending, so the size stays at 10000.
      if (audit.size() >= 10000) audit.removeFirst();
      audit.addLast(entry);
    }

    private void flushAudit() {
      while (!pendingAudit.isEmpty()) appendAudit(pendingAudit.removeFirst().get());
    }

    public CompanyBook build() {
      flushAudit();
      // Changed contracts whose status is not ACTIVE are removed before validation, so the
      // constructor indexes only active contracts. The changed keys are copied first because
      // removing entries changes that set while it is being iterated.
      if (!unchanged(contracts)) {
        for (UUID id : new ArrayList<>(changedKeys(contracts))) {
          CompanyContract c = contracts.get(id);
          if (c != null && c.status() != CompanyContract.Status.ACTIVE) {
            contracts.remove(id);
          }
        }
      }
      // The audit deque is public and load() fills it without the cap, so it is trimmed here as
      // well.
      while (audit.size() > 10000) {
        audit.removeFirst();
      }
      return new CompanyBook(this);
    }
  }

  private static void owner(CompoundTag node, String key, EconomicOwner value) {
    node.put(key, value.save());
  }

  private static EconomicOwner owner(CompoundTag node, String key) {
    return EconomicOwner.load(node.getCompound(key));
  }

  /**
   * Ids are written sorted so the same set always encodes to the same list.
   */
  private static ListTag ids(Set<UUID> values) {
    ListTag list = new ListTag();
    values.stream().sorted().forEach(id -> list.add(NbtUtils.createUUID(id)));
    return list;
  }

  /**
   * A repeated UUID in a saved list throws instead of being silently merged.
   */
  private static Set<UUID> ids(ListTag list) {
    Set<UUID> result = new HashSet<>();
    for (Tag value : list) {
      if (!result.add(NbtUtils.loadUUID(value))) {
        throw new IllegalStateException("Duplicate domain UUID");
      }
    }
    return result;
  }

  private static CompoundTag access(CompanyAccess a) {
    CompoundTag node = new CompoundTag();
    node.putUUID("company", a.company());
    node.put("owners", ids(a.owners()));
    node.put("members", ids(a.members()));
    node.putLong("purchaseCost", a.purchaseCost());
    return node;
  }

  /**
   * UUIDs are written by NbtUtils.createUUID as int-array tags, so the lists are read with that
   * element type.
   */
  private static CompanyAccess access(CompoundTag node) {
    return new CompanyAccess(
        node.getUUID("company"),
        ids(node.getList("owners", Tag.TAG_INT_ARRAY)),
        ids(node.getList("members", Tag.TAG_INT_ARRAY)),
        node.getLong("purchaseCost"));
  }

  /**
   * Full encode with nothing to reuse; every section is built from scratch.
   */
  public CompoundTag save() {
    return save(null, null, null);
  }

  /**
   * Keeps the last encoded book, its tag and a cache of per-contract tags across calls, so each
   * encode re-encodes only the contracts that differ from the previous book. Calls are
   * synchronized because they read and replace that shared state.
   */
  public static final class SnapshotEncoder {
    private CompanyBook previous;
    private CompoundTag tag;
    private Map<UUID, CompoundTag> contracts = Map.of();

    public synchronized CompoundTag encode(CompanyBook book) {
      SnapshotMap<UUID, CompoundTag> records = new SnapshotMap<>(contracts);
      for (UUID id : SnapshotMap.differences(
          previous == null ? Map.of() : previous.contracts,
          book.contracts)) {
        CompanyContract c = book.contracts.get(id);
        if (c == null) records.remove(id);
        else records.put(id, contractTag(c));
      }
      contracts = records.freeze();
      // The cached records are passed on so save copies contract tags instead of building them
      // again.
      tag = book.save(previous, tag, contracts);
      previous = book;
      return tag;
    }
  }

  private static CompoundTag contractTag(CompanyContract c) {
    CompoundTag node = new CompoundTag();
    node.putUUID("id", c.id());
    owner(node, "payer", c.payer());
    owner(node, "recipient", c.recipient());
    node.putString("name", c.name());
    node.putLong("amount", c.amount());
    node.putString("status", c.status().name());
    node.putUUID("actor", c.createdBy());
    node.putLong("created", c.createdAt());
    return node;
  }

  /**
   * With a previous book and its tag, each section is copied from priorTag when it is identical or
   * equal to the previous one, and otherwise rebuilt with unchanged elements reused. Without them,
   * previous is null and everything is encoded fresh.
   */
  private CompoundTag save(
      CompanyBook previous, CompoundTag priorTag, Map<UUID, CompoundTag> contractRecords) {
    CompoundTag tag = new CompoundTag();
    tag.putInt("version", 5);
    tag.putLong("cycleDay", cycleDay);
    Map<UUID, CompoundTag> priorCompanies = new HashMap<>();
    if (previous != null) {
      for (Tag raw : priorTag.getList("companies", Tag.TAG_COMPOUND)) {
        CompoundTag node = (CompoundTag) raw;
        priorCompanies.put(node.getUUID("id"), node);
      }
    }
    Map<CompanyAudit, Tag> priorAudit = new HashMap<>();
    if (previous != null) {
      ListTag entries = priorTag.getList("audit", Tag.TAG_COMPOUND);
      // Relies on the prior tag's audit list being in the same order as previous.audit, pairing
      // each entry with its encoded tag by position.
      for (int i = 0; i < previous.audit.size(); i++) {
        priorAudit.put(previous.audit.get(i), entries.get(i));
      }
    }
    ListTag companyTags = new ListTag();
    companies.values().stream().sorted(Comparator.comparing(Company::id)).forEach(c -> {
      // Reference equality: a company object carried over unchanged reuses its old tag whole.
      if (previous != null && c == previous.company(c.id())) {
        companyTags.add(priorCompanies.get(c.id()));
        return;
      }
      Company oldCompany = previous == null ? null : previous.company(c.id());
      CompoundTag oldTag = priorCompanies.get(c.id());
      CompoundTag node = new CompoundTag();
      node.putUUID("id", c.id());
      node.putString("name", c.name());
      node.putLong("created", c.createdAt());
      node.putUUID("ceo", c.ceo());
      node.putString("status", c.status().name());
      ListTag members = new ListTag();
      if (c.bankruptcy() != null) {
        CompoundTag b = new CompoundTag();
        b.putLong("debt", c.bankruptcy().debt());
        b.putLong("penalty", c.bankruptcy().penalty());
        b.putLong("time", c.bankruptcy().time());
        b.putLong("bankLoanRemainder", c.bankruptcy().bankLoanRemainder());
        node.put("bankruptcy", b);
      }
      // The members tag is reused only when the members map is the very same instance as in the
      // previous version of the company.
      if (oldCompany != null && c.members() == oldCompany.members()) {
        node.put("members", oldTag.get("members"));
      } else {
        c.members().entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
          CompoundTag m = new CompoundTag();
          m.putUUID("player", entry.getKey());
          m.putString("rank", entry.getValue().rank().name());
          m.putLong("salary", entry.getValue().salary());
          members.add(m);
        });
        node.put("members", members);
      }
      if (oldCompany != null
          && c.lastPayday() != null
          && c.lastPayday() == oldCompany.lastPayday()) {
        node.put("statement", oldTag.get("statement"));
      } else if (c.lastPayday() != null) {
        var s = c.lastPayday();
        CompoundTag statement = new CompoundTag();
        statement.putLong("day", s.cycleDay());
        statement.putLong("cutoff", s.cutoff());
        statement.putLong("opening", s.opening());
        statement.putLong("released", s.released());
        statement.putLong("closing", s.closing());
        ListTag lines = new ListTag();
        statement.putBoolean("debug", s.debug());
        // Equal line lists reuse the whole old lines tag. Otherwise each line equal to an old line
        // reuses that line's tag, matched by position as with the audit.
        if (oldCompany != null
            && oldCompany.lastPayday() != null
            && s.lines().equals(oldCompany.lastPayday().lines())) {
          statement.put("lines", oldTag.getCompound("statement").get("lines"));
        } else {
          Map<Company.Line, Tag> priorLines = new HashMap<>();
          if (oldCompany != null && oldCompany.lastPayday() != null) {
            List<Company.Line> oldLines = oldCompany.lastPayday().lines();
            ListTag encoded = oldTag.getCompound("statement").getList("lines", Tag.TAG_COMPOUND);
            for (int j = 0; j < oldLines.size(); j++) {
              priorLines.put(oldLines.get(j), encoded.get(j));
            }
          }
          for (var l : s.lines()) {
            Tag oldLine = priorLines.get(l);
            if (oldLine != null) {
              lines.add(oldLine);
              continue;
            }
            CompoundTag t = new CompoundTag();
            t.putString("kind", l.kind());
            t.putString("label", l.label());
            t.putLong("amount", l.amount());
            if (l.party() != null) owner(t, "party", l.party());
            lines.add(t);
          }
          statement.put("lines", lines);
        }
        node.put("statement", statement);
      }
      companyTags.add(node);
    });
    tag.put("companies", companyTags);
    // Reference check: an edit that touched no contract keeps the same frozen map, so the old
    // contracts list is copied.
    if (previous != null && contracts == previous.contracts) {
      tag.put("contracts", priorTag.get("contracts"));
    } else {
      ListTag contractTags = new ListTag();
      contracts.values().stream()
          .sorted(Comparator.comparing(CompanyContract::id))
          .forEach(c -> contractTags.add(contractRecords == null
              ? contractTag(c)
              : contractRecords.get(c.id())));
      tag.put("contracts", contractTags);
    }
    // Buffers, access and operations use equality rather than identity, since a credit can rebuild
    // the map with equal content.
    if (previous != null && buffers.equals(previous.buffers)) {
      tag.put("buffers", priorTag.get("buffers"));
    } else {
      ListTag creditTags = new ListTag();
      // Credits are written flat, one compound per credit tagged with its company id, sorted by
      // company and then by credit key.
      buffers.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry ->
          entry.getValue().values().stream()
              .sorted(Comparator.comparing(CompanyCredit::key))
              .forEach(c -> {
                CompoundTag node = new CompoundTag();
                node.putUUID("company", entry.getKey());
                owner(node, "source", c.source());
                node.putString("category", c.category());
                node.putString("association", c.association());
                node.putString("label", c.label());
                node.putLong("amount", c.amount());
                node.putBoolean("taxable", c.taxable());
                creditTags.add(node);
              }));
      tag.put("buffers", creditTags);
    }
    if (previous != null && access.equals(previous.access)) {
      tag.put("access", priorTag.get("access"));
    } else {
      ListTag accessTags = new ListTag();
      access.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
        CompoundTag node = access(entry.getValue());
        node.putString("property", entry.getKey());
        accessTags.add(node);
      });
      tag.put("access", accessTags);
    }
    if (previous != null && operations.equals(previous.operations)) {
      tag.put("operations", priorTag.get("operations"));
    } else {
      ListTag operationTags = new ListTag();
      operations.values().stream().sorted(Comparator.comparing(CompanyAssetOperation::id)).forEach(operation -> {
        CompoundTag node = new CompoundTag();
        node.putUUID("id", operation.id());
        if (operation.actor() != null) node.putUUID("actor", operation.actor());
        node.putUUID("company", operation.company());
        node.putString("property", operation.property());
        node.putString("kind", operation.kind().name());
        owner(node, "target", operation.target());
        node.putLong("amount", operation.amount());
        node.putLong("created", operation.createdAt());
        node.put("previous", access(operation.previous()));
        node.put("desired", access(operation.desired()));
        operationTags.add(node);
      });
      tag.put("operations", operationTags);
    }
    ListTag auditTags = new ListTag();
    for (CompanyAudit a : audit) {
      // Audit entries are looked up by equality, so an entry equal to one already saved reuses
      // that tag.
      Tag old = priorAudit.get(a);
      if (old != null) {
        auditTags.add(old);
        continue;
      }
      CompoundTag node = new CompoundTag();
      node.putUUID("operation", a.operation());
      node.putLong("time", a.time());
      if (a.actor() != null) node.putUUID("actor", a.actor());
      owner(node, "owner", a.owner());
      owner(node, "payer", a.payer());
      owner(node, "recipient", a.recipient());
      node.putString("category", a.category());
      node.putLong("amount", a.amount());
      node.putString("asset", a.asset());
      auditTags.add(node);
    }
    tag.put("audit", auditTags);
    return tag;
  }

  /**
   * Accepts format versions 1 to 5 and requires a long cycleDay and all six lists, then rebuilds
   * the book through a fresh Editor, so build() applies the same validation as an in-game edit.
   */
  public static CompanyBook load(CompoundTag tag) {
    if (tag.getInt("version") < 1
        || tag.getInt("version") > 5
        || !tag.contains("cycleDay", Tag.TAG_LONG)) {
      throw new IllegalStateException("Unsupported Company data");
    }
    for (String field : List.of("companies", "contracts", "buffers", "access", "operations", "audit")) {
      if (!tag.contains(field, Tag.TAG_LIST)) {
        throw new IllegalStateException("Missing Company data: " + field);
      }
    }
    Editor editor = new Editor();
    editor.cycleDay = tag.getLong("cycleDay");
    for (Tag raw : tag.getList("companies", Tag.TAG_COMPOUND)) {
      CompoundTag node = (CompoundTag) raw;
      Map<UUID, Company.Member> members = new HashMap<>();
      for (Tag member : node.getList("members", Tag.TAG_COMPOUND)) {
        CompoundTag m = (CompoundTag) member;
        // putIfAbsent detects a player listed twice in one company and throws instead of keeping
        // one of the entries.
        if (members.putIfAbsent(
                m.getUUID("player"),
                new Company.Member(Company.Rank.valueOf(m.getString("rank")), m.getLong("salary")))
            != null) {
          throw new IllegalStateException("Duplicate Company member");
        }
      }
      Company.Statement statement = null;
      if (node.contains("statement", Tag.TAG_COMPOUND)) {
        CompoundTag s = node.getCompound("statement");
        List<Company.Line> lines = new ArrayList<>();
        for (Tag line : s.getList("lines", Tag.TAG_COMPOUND)) {
          CompoundTag l = (CompoundTag) line;
          lines.add(
              new Company.Line(
                  l.getString("kind"),
                  l.getString("label"),
                  l.getLong("amount"),
                  l.contains("party") ? owner(l, "party") : null));
        }
        statement = new Company.Statement(
            s.getLong("day"),
            s.getLong("cutoff"),
            s.getLong("opening"),
            s.getLong("released"),
            s.getLong("closing"),
            lines,
            s.getBoolean("debug"));
      }
      Company.Bankruptcy bankruptcy = null;
      if (node.contains("bankruptcy", Tag.TAG_COMPOUND)) {
        CompoundTag b = node.getCompound("bankruptcy");
        bankruptcy = new Company.Bankruptcy(
            b.getLong("debt"),
            b.getLong("penalty"),
            b.getLong("time"),
            b.getLong("bankLoanRemainder"));
      }
      Company c = new Company(
          node.getUUID("id"),
          node.getString("name"),
          node.getLong("created"),
          node.getUUID("ceo"),
          members,
          Company.Status.valueOf(node.getString("status")),
          statement,
          bankruptcy);
      if (editor.companies.putIfAbsent(c.id(), c) != null) {
        throw new IllegalStateException("Duplicate Company ID");
      }
    }
    // Contracts are loaded before buffers because old-format buffer labels look up contract names.
    for (Tag raw : tag.getList("contracts", Tag.TAG_COMPOUND)) {
      CompoundTag node = (CompoundTag) raw;
      // Before version 3 contracts had no stored name, so one is derived from the contract id.
      String name = tag.getInt("version") < 3
          ? CompanyContract.legacyName(node.getUUID("id"))
          : node.getString("name");
      CompanyContract c = new CompanyContract(
          node.getUUID("id"),
          owner(node, "payer"),
          owner(node, "recipient"),
          name,
          node.getLong("amount"),
          CompanyContract.Status.valueOf(node.getString("status")),
          node.getUUID("actor"),
          node.getLong("created"));
      if (editor.contracts.putIfAbsent(c.id(), c) != null) {
        throw new IllegalStateException("Duplicate Company contract");
      }
    }
    for (Tag raw : tag.getList("buffers", Tag.TAG_COMPOUND)) {
      CompoundTag node = (CompoundTag) raw;
      String label = node.getString("label");
      // Before version 4 credits had no stored label. It is rebuilt from the category, and
      // contract credits are named after the contract whose id is in the association string; a
      // missing contract throws.
      if (tag.getInt("version") < 4) {
        label = CompanyChat.category(node.getString("category"));
        if (node.getString("category").equals("Contract")) {
          CompanyContract contract = editor.contracts.get(UUID.fromString(node.getString("association")));
          if (contract == null) {
            throw new IllegalStateException("Missing buffered Company contract evidence");
          }
          label = "Contract '" + contract.name() + "'";
        }
      } else if (!node.contains("label", Tag.TAG_STRING)) {
        throw new IllegalStateException("Missing Company credit label");
      }
      CompanyCredit c = new CompanyCredit(
          owner(node, "source"),
          node.getString("category"),
          node.getString("association"),
          label,
          node.getLong("amount"),
          node.getBoolean("taxable"));
      UUID id = node.getUUID("company");
      // Checked here because credit() would merge a second credit with the same key rather than
      // reject it.
      if (editor.buffers.getOrDefault(id, Map.of()).containsKey(c.key())) {
        throw new IllegalStateException("Duplicate Company credit");
      }
      editor.credit(id, c);
    }
    for (Tag raw : tag.getList("access", Tag.TAG_COMPOUND)) {
      CompoundTag node = (CompoundTag) raw;
      if (editor.access.putIfAbsent(node.getString("property"), access(node)) != null) {
        throw new IllegalStateException("Duplicate Company property access");
      }
    }
    for (Tag raw : tag.getList("operations", Tag.TAG_COMPOUND)) {
      CompoundTag node = (CompoundTag) raw;
      CompanyAssetOperation o = new CompanyAssetOperation(
          node.getUUID("id"),
          node.hasUUID("actor") ? node.getUUID("actor") : null,
          node.getUUID("company"),
          node.getString("property"),
          CompanyAssetOperation.Kind.valueOf(node.getString("kind")),
          owner(node, "target"),
          node.getLong("amount"),
          node.getLong("created"),
          access(node.getCompound("previous")),
          access(node.getCompound("desired")));
      if (editor.operations.putIfAbsent(o.property(), o) != null) {
        throw new IllegalStateException("Duplicate Company property operation");
      }
    }
    for (Tag raw : tag.getList("audit", Tag.TAG_COMPOUND)) {
      CompoundTag node = (CompoundTag) raw;
      // Added to the deque directly, which skips the 10000 cap; build() trims the oldest entries
      // afterwards.
      editor.audit.add(new CompanyAudit(
          node.getUUID("operation"),
          node.getLong("time"),
          node.hasUUID("actor") ? node.getUUID("actor") : null,
          owner(node, "owner"),
          owner(node, "payer"),
          owner(node, "recipient"),
          node.getString("category"),
          node.getLong("amount"),
          node.getString("asset")));
    }
    return editor.build();
  }
}
