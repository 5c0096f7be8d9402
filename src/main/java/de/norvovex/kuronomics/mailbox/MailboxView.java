/*
 * Carries one mailbox entry in a display form, with the other player given as a string, and
 * encodes it into a network buffer and decodes it back. read consumes fields in exactly the order
 * write produces them, so the two methods must change together. writeList and readList frame up to
 * MailboxStore.MAX_ENTRIES views behind a VarInt count.
 */
package de.norvovex.kuronomics.mailbox;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;

public record MailboxView(MailboxEventType type, long createdAt, Long amount, Long balance, String otherPlayer, String subject, List<MailboxDetail> details) {
   /**
    * type, otherPlayer and subject must be non-null. details is copied into an immutable list,
    * which List.copyOf also makes reject null elements.
    */
   public MailboxView {
      Objects.requireNonNull(type);
      otherPlayer = Objects.requireNonNull(otherPlayer);
      subject = Objects.requireNonNull(subject);
      details = List.copyOf(details);
   }

   public static void write(RegistryFriendlyByteBuf buffer, MailboxView view) {
      buffer.writeEnum(view.type);
      buffer.writeLong(view.createdAt);
      writeOptionalLong(buffer, view.amount);
      writeOptionalLong(buffer, view.balance);
      // The 64 and 256 character limits must match those in read, or the buffer goes out of step.
      buffer.writeUtf(view.otherPlayer, 64);
      buffer.writeUtf(view.subject, 256);
      buffer.writeVarInt(view.details.size());

      for (MailboxDetail detail : view.details) {
         buffer.writeEnum(detail.kind());
         buffer.writeUtf(detail.label(), 256);
         writeOptionalLong(buffer, detail.amount());
      }
   }

   public static MailboxView read(RegistryFriendlyByteBuf buffer) {
      MailboxEventType type = buffer.readEnum(MailboxEventType.class);
      long createdAt = buffer.readLong();
      Long amount = readOptionalLong(buffer);
      Long balance = readOptionalLong(buffer);
      String otherPlayer = buffer.readUtf(64);
      String subject = buffer.readUtf(256);
      int count = buffer.readVarInt();
      // The count is bounded before it sizes the ArrayList, so a malformed buffer cannot request a
      // huge allocation. A negative count or one above 64 is rejected.
      if (count >= 0 && count <= 64) {
         List<MailboxDetail> details = new ArrayList<>(count);

         for (int i = 0; i < count; i++) {
            details.add(new MailboxDetail(buffer.readEnum(MailboxDetail.Kind.class), buffer.readUtf(256), readOptionalLong(buffer)));
         }

         return new MailboxView(type, createdAt, amount, balance, otherPlayer, subject, details);
      } else {
         throw new IllegalArgumentException("Invalid mailbox detail count");
      }
   }

   public static void writeList(RegistryFriendlyByteBuf buffer, List<MailboxView> entries) {
      // The writer applies the same limit that readList enforces, so a list it accepts always
      // decodes.
      if (entries.size() > MailboxStore.MAX_ENTRIES) {
         throw new IllegalArgumentException("Mailbox snapshot is too large");
      } else {
         buffer.writeVarInt(entries.size());
         entries.forEach(entry -> write(buffer, entry));
      }
   }

   public static List<MailboxView> readList(RegistryFriendlyByteBuf buffer) {
      int count = buffer.readVarInt();
      if (count >= 0 && count <= MailboxStore.MAX_ENTRIES) {
         List<MailboxView> entries = new ArrayList<>(count);

         for (int i = 0; i < count; i++) {
            entries.add(read(buffer));
         }

         return entries;
      } else {
         throw new IllegalArgumentException("Invalid mailbox snapshot size");
      }
   }

   /**
    * Writes a presence flag before the value. For example, null costs one boolean, while 42 costs
    * the flag plus an 8-byte long.
    */
   private static void writeOptionalLong(RegistryFriendlyByteBuf buffer, Long value) {
      buffer.writeBoolean(value != null);
      if (value != null) {
         buffer.writeLong(value);
      }
   }

   private static Long readOptionalLong(RegistryFriendlyByteBuf buffer) {
      return buffer.readBoolean() ? buffer.readLong() : null;
   }
}
