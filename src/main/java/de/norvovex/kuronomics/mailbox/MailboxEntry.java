/*
 * Immutable stored mailbox message holding event type, timestamp, optional amount and balance,
 * counterparty, a bounded subject and a bounded list of details.
 */
package de.norvovex.kuronomics.mailbox;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

public record MailboxEntry(
        UUID id,
        MailboxEventType type,
        long createdAt,
        Long amount,
        Long balance,
        UUID otherPlayer,
        String subject,
        List<MailboxDetail> details
) {
    public MailboxEntry {
        Objects.requireNonNull(id);
        Objects.requireNonNull(type);
        if (createdAt < 0L) {
            throw new IllegalArgumentException("Invalid mailbox timestamp");
        }
        subject = subject == null ? "" : subject.strip();
        if (subject.length() > 256) {
            subject = subject.substring(0, 256);
        }
        // List.copyOf gives an unmodifiable copy and also rejects null elements; a list of more
        // than 64 details fails construction.
        details = List.copyOf(Objects.requireNonNull(details));
        if (details.size() > 64) {
            throw new IllegalArgumentException("Too many mailbox details");
        }
    }
}
