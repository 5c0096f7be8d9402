/*
 * Keeps, for each player UUID, a mailbox of at most 16 entries in arrival order, plus a
 * case-insensitive lookup from stored player names to UUIDs and a set of players with a pending
 * job notice. The server thread obtains the single instance through get, which either builds an
 * empty store or rebuilds one from disk through load. Mutators call setDirty only when state
 * actually changes, so the data is saved only after a real change. save writes all three
 * structures under a version tag, and load rebuilds them while rejecting anything malformed.
 * validate runs that same load against the file on disk so that unreadable data stops the world
 * from starting.
 */
package de.norvovex.kuronomics.mailbox;

import de.norvovex.kuronomics.economy.data.FinancialSavedData;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;

public final class MailboxStore extends FinancialSavedData {
   /**
    * add trims with the literal 16, while load and MailboxView check this constant, so a change to
    * the limit has to be made in both places.
    */
   public static final int MAX_ENTRIES = 16;
   /**
    * Each deque holds the oldest entry at its head and the newest at its tail.
    */
   private final Map<UUID, ArrayDeque<MailboxEntry>> mailboxes = new HashMap<>();
   private final Map<UUID, String> knownNames = new HashMap<>();
   /**
    * Keys are lowercased names. A set holding more than one UUID marks the name as ambiguous for
    * resolveKnown.
    */
   private final Map<String, Set<UUID>> nameIndex = new HashMap<>();
   private final Set<UUID> pendingJobNotices = new HashSet<>();

   public boolean hasJobNotice(UUID player) {
      return this.pendingJobNotices.contains(player);
   }

   public void jobNotice(UUID player, boolean pending) {
      // Set.add and Set.remove return true only when membership changes. For example, calling
      // jobNotice(p, true) twice marks the store dirty only once.
      if (pending ? this.pendingJobNotices.add(player) : this.pendingJobNotices.remove(player)) {
         this.setDirty();
      }
   }

   public static MailboxStore get(MinecraftServer server) {
      // All maps are plain HashMaps with no locking, so access from any thread other than the
      // server thread is refused.
      if (!server.isSameThread()) {
         throw new IllegalStateException("Mailbox accessed off server thread");
      } else {
         // The factory calls the no-argument constructor when no saved file exists and calls load
         // when one does. The id must match the file name that validate reads.
         return server.overworld()
            .getDataStorage()
            .computeIfAbsent(new SavedData.Factory<>(MailboxStore::new, MailboxStore::load), "kuronomics_mailbox");
      }
   }

   public static void validate(MinecraftServer server) {
      Path file = server.getWorldPath(LevelResource.ROOT).resolve("data").resolve("kuronomics_mailbox.dat");
      if (Files.exists(file)) {
         // The saved file wraps the payload in a "data" compound, so the compound is unwrapped
         // before it is passed to load.
         try {
            // 64 MiB read limit
            CompoundTag tag = NbtIo.readCompressed(file, NbtAccounter.create(67108864L)).getCompound("data");
            // The returned store is discarded. This call only checks that load accepts the file,
            // and any failure is rethrown as a startup error.
            load(tag, server.registryAccess());
         } catch (IOException | RuntimeException error) {
            throw new IllegalStateException("Mailbox data is unreadable; restore a backup before starting this world", error);
         }
      }
   }

   public boolean add(UUID recipient, MailboxEntry entry) {
      Objects.requireNonNull(recipient);
      Objects.requireNonNull(entry);
      ArrayDeque<MailboxEntry> mailbox = this.mailboxes.computeIfAbsent(recipient, ignored -> new ArrayDeque<>());
      // A duplicate event id leaves the mailbox and the dirty flag unchanged and returns false.
      if (mailbox.stream().anyMatch(existing -> existing.id().equals(entry.id()))) {
         return false;
      } else {
         mailbox.addLast(entry);

         // Trims from the head, so the oldest entries go first. For example, adding to a full
         // mailbox of 16 gives 17 entries, and one removal brings it back to 16.
         while (mailbox.size() > 16) {
            mailbox.removeFirst();
         }

         this.setDirty();
         return true;
      }
   }

   /**
    * Returns an immutable copy ordered newest first. A recipient with no mailbox gets an empty
    * list.
    */
   public List<MailboxEntry> newest(UUID recipient) {
      ArrayDeque<MailboxEntry> mailbox = this.mailboxes.get(recipient);
      if (mailbox == null) {
         return List.of();
      } else {
         List<MailboxEntry> result = new ArrayList<>(mailbox);
         Collections.reverse(result);
         return List.copyOf(result);
      }
   }

   public int size(UUID recipient) {
      // A recipient with no mailbox counts as 0 entries.
      return this.mailboxes.getOrDefault(recipient, new ArrayDeque<>()).size();
   }

   public void remember(UUID player, String name) {
      Objects.requireNonNull(player);
      name = Objects.requireNonNull(name).strip();
      // A name that is blank after stripping, or longer than 64 characters, is ignored without
      // error.
      if (!name.isEmpty() && name.length() <= 64) {
         String previous = this.knownNames.put(player, name);
         // Setting the same name again is a no-op. On a rename, including a change of case only,
         // the UUID moves from the old lowercase key to the new one.
         if (!name.equals(previous)) {
            if (previous != null) {
               String key = previous.toLowerCase(Locale.ROOT);
               // Every name in knownNames was indexed when it was stored, so this set is present
               // whenever previous is not null.
               Set<UUID> ids = this.nameIndex.get(key);
               ids.remove(player);
               if (ids.isEmpty()) {
                  this.nameIndex.remove(key);
               }
            }

            this.nameIndex.computeIfAbsent(name.toLowerCase(Locale.ROOT), ignored -> new HashSet<>()).add(player);
            this.setDirty();
         }
      }
   }

   /**
    * The lookup is case-insensitive. It throws both for an unknown name and for a name shared by
    * several UUIDs.
    */
   public UUID resolveKnown(String name) {
      Set<UUID> ids = this.nameIndex.get(name.toLowerCase(Locale.ROOT));
      if (ids == null || ids.size() != 1) {
         throw new IllegalArgumentException("Player not found or name is ambiguous. Use their UUID.");
      } else {
         return ids.iterator().next();
      }
   }

   public String knownName(UUID player) {
      return this.knownNames.get(player);
   }

   public Map<UUID, String> knownPlayers() {
      return Map.copyOf(this.knownNames);
   }

   @Override
   public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
      // The layout written here (version 1, the "mailboxes", "names" and "jobNotices" lists) is
      // the one load checks, so the two methods must change together.
      ListTag jobNotices = new ListTag();
      this.pendingJobNotices.forEach(id -> jobNotices.add(NbtUtils.createUUID(id)));
      tag.put("jobNotices", jobNotices);
      tag.putInt("version", 1);
      ListTag players = new ListTag();
      this.mailboxes.forEach((recipient, mailbox) -> {
         CompoundTag playerTag = new CompoundTag();
         playerTag.putUUID("recipient", recipient);
         ListTag entries = new ListTag();
         mailbox.forEach(entry -> entries.add(saveEntry(entry)));
         playerTag.put("entries", entries);
         players.add(playerTag);
      });
      tag.put("mailboxes", players);
      ListTag names = new ListTag();
      this.knownNames.forEach((id, name) -> {
         CompoundTag account = new CompoundTag();
         account.putUUID("id", id);
         account.putString("name", name);
         names.add(account);
      });
      tag.put("names", names);
      return tag;
   }

   /**
    * Null amount, balance and otherPlayer fields are left out of the tag. loadEntry turns a
    * missing key back into null.
    */
   private static CompoundTag saveEntry(MailboxEntry entry) {
      CompoundTag tag = new CompoundTag();
      tag.putUUID("id", entry.id());
      tag.putString("type", entry.type().name());
      tag.putLong("createdAt", entry.createdAt());
      if (entry.amount() != null) {
         tag.putLong("amount", entry.amount());
      }

      if (entry.balance() != null) {
         tag.putLong("balance", entry.balance());
      }

      if (entry.otherPlayer() != null) {
         tag.putUUID("otherPlayer", entry.otherPlayer());
      }

      tag.putString("subject", entry.subject());
      ListTag details = new ListTag();

      for (MailboxDetail detail : entry.details()) {
         CompoundTag detailTag = new CompoundTag();
         detailTag.putString("kind", detail.kind().name());
         detailTag.putString("label", detail.label());
         if (detail.amount() != null) {
            detailTag.putLong("amount", detail.amount());
         }

         details.add(detailTag);
      }

      tag.put("details", details);
      return tag;
   }

   public static MailboxStore load(CompoundTag tag, HolderLookup.Provider registries) {
      // NBT type 9 is a list, 10 a compound and 4 a long. Any version other than 1, or a missing
      // mailbox list, is rejected outright.
      if (tag.getInt("version") != 1 || !tag.contains("mailboxes", 9)) {
         throw new IllegalStateException("Unsupported mailbox data");
      } else {
         MailboxStore store = new MailboxStore();

         for (Tag rawPlayer : tag.getList("mailboxes", 10)) {
            CompoundTag playerTag = (CompoundTag)rawPlayer;
            if (!playerTag.hasUUID("recipient") || !playerTag.contains("entries", 9)) {
               throw new IllegalStateException("Invalid mailbox owner");
            }

            UUID recipient = playerTag.getUUID("recipient");
            if (store.mailboxes.containsKey(recipient)) {
               throw new IllegalStateException("Duplicate mailbox owner");
            }

            ArrayDeque<MailboxEntry> entries = new ArrayDeque<>();
            Set<UUID> ids = new HashSet<>();

            for (Tag rawEntry : playerTag.getList("entries", 10)) {
               MailboxEntry entry = loadEntry((CompoundTag)rawEntry);
               if (!ids.add(entry.id())) {
                  throw new IllegalStateException("Duplicate mailbox event");
               }

               entries.addLast(entry);
            }

            // The limit is checked after the whole list is read, so an oversized stored mailbox
            // fails to load instead of being trimmed.
            if (entries.size() > MAX_ENTRIES) {
               throw new IllegalStateException("Mailbox exceeds entry limit");
            }

            // An empty mailbox is not stored. size and newest then treat it the same as a player
            // who never had mail.
            if (!entries.isEmpty()) {
               store.mailboxes.put(recipient, entries);
            }
         }

         if (tag.contains("names", 9)) {
            for (Tag raw : tag.getList("names", 10)) {
               CompoundTag account = (CompoundTag)raw;
               if (!account.hasUUID("id") || account.getString("name").isBlank() || account.getString("name").length() > 64) {
                  throw new IllegalStateException("Invalid mailbox player name");
               }

               // The duplicate check must come first, because remember would otherwise overwrite
               // the earlier name without error.
               if (store.knownNames.containsKey(account.getUUID("id"))) {
                  throw new IllegalStateException("Duplicate mailbox player name");
               }

               // remember marks the store dirty, and that flag is cleared at the end of load.
               store.remember(account.getUUID("id"), account.getString("name"));
            }
         }

         // The notice list is optional, so data saved without it still loads, with no pending
         // notices.
         if (tag.contains("jobNotices")) {
            if (!(tag.get("jobNotices") instanceof ListTag notices)) {
               throw new IllegalStateException("Invalid pending job notices");
            }

            for (Tag notice : notices) {
               if (!store.pendingJobNotices.add(NbtUtils.loadUUID(notice))) {
                  throw new IllegalStateException("Duplicate pending job notice");
               }
            }
         }

         // Clears the dirty flag set while rebuilding, so a freshly loaded store is not written
         // back unchanged.
         store.setDirty(false);
         return store;
      }
   }

   private static MailboxEntry loadEntry(CompoundTag tag) {
      // An entry needs an id UUID, a long createdAt and a details list. Every other field is read
      // as optional.
      if (tag.hasUUID("id") && tag.contains("createdAt", 4) && tag.contains("details", 9)) {
         MailboxEventType type;
         try {
            type = MailboxEventType.valueOf(tag.getString("type"));
         } catch (IllegalArgumentException invalid) {
            throw new IllegalStateException("Unknown mailbox event type", invalid);
         }

         List<MailboxDetail> details = new ArrayList<>();

         for (Tag raw : tag.getList("details", 10)) {
            CompoundTag detail = (CompoundTag)raw;

            // An unknown detail kind name is rethrown as IllegalStateException, which matches the
            // other load failures.
            try {
               details.add(
                  new MailboxDetail(
                     MailboxDetail.Kind.valueOf(detail.getString("kind")),
                     detail.getString("label"),
                     detail.contains("amount", 4) ? detail.getLong("amount") : null
                  )
               );
            } catch (IllegalArgumentException invalid) {
               throw new IllegalStateException("Invalid mailbox detail", invalid);
            }
         }

         return new MailboxEntry(
            tag.getUUID("id"),
            type,
            tag.getLong("createdAt"),
            tag.contains("amount", 4) ? tag.getLong("amount") : null,
            tag.contains("balance", 4) ? tag.getLong("balance") : null,
            tag.hasUUID("otherPlayer") ? tag.getUUID("otherPlayer") : null,
            tag.getString("subject"),
            details
         );
      } else {
         throw new IllegalStateException("Invalid mailbox event");
      }
   }
}
