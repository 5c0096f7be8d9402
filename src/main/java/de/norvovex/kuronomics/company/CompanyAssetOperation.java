/*
 * Records one pending change to a company property. It holds the access state before and after the
 * change, and the constructor checks that the target fits the kind. fingerprint turns every field
 * into a fixed binary layout and hashes it with SHA-256, so equal operations give equal hex
 * strings.
 */
package de.norvovex.kuronomics.company;

import de.norvovex.kuronomics.economy.EconomicOwner;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;
import java.util.UUID;

public record CompanyAssetOperation(
        UUID id, UUID actor, UUID company, String property, Kind kind, EconomicOwner target,
        long amount, long createdAt, CompanyAccess previous, CompanyAccess desired
) {
    public enum Kind { BUY, SELL, TRANSFER, RETURN_TO_STATE, SYNC, RENT }
    public CompanyAssetOperation {
        Objects.requireNonNull(id); Objects.requireNonNull(company);
        Objects.requireNonNull(property); Objects.requireNonNull(kind);
        Objects.requireNonNull(target); Objects.requireNonNull(previous); Objects.requireNonNull(desired);
        if (amount < 0 || createdAt < 0) throw new IllegalArgumentException("Invalid property operation");
        // BUY, SYNC and RENT must target the company itself. SELL and RETURN_TO_STATE must target
        // the state, and TRANSFER must target a player. RENT also needs an actor and a nonzero
        // amount. Both access snapshots must name the same company.
        if (property.isBlank() || !company.equals(previous.company()) || !company.equals(desired.company())
                || (kind == Kind.BUY || kind == Kind.SYNC || kind == Kind.RENT)
                && !target.equals(EconomicOwner.company(company))
                || (kind == Kind.SELL || kind == Kind.RETURN_TO_STATE) && !target.equals(EconomicOwner.STATE)
                || kind == Kind.TRANSFER && !target.isPlayer()
                || kind == Kind.RENT && (actor == null || amount == 0))
            throw new IllegalArgumentException("Invalid property operation identity/target");
    }

    public String fingerprint() {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (DataOutputStream out = new DataOutputStream(
                    new DigestOutputStream(OutputStream.nullOutputStream(), digest))) {
                // Nullable fields are written behind a presence flag, so a null actor gives
                // different bytes from any real UUID instead of failing.
                uuid(out, id); out.writeBoolean(actor != null); if (actor != null) uuid(out, actor); uuid(out, company);
                // The property bytes carry an explicit int length prefix, so the boundary with the
                // next field stays unambiguous.
                byte[] name = property.getBytes(StandardCharsets.UTF_8);
                out.writeInt(name.length); out.write(name); out.writeUTF(kind.name());
                out.writeUTF(target.type().name()); out.writeBoolean(target.id() != null);
                if (target.id() != null) uuid(out, target.id());
                out.writeLong(amount); out.writeLong(createdAt); access(out, previous); access(out, desired);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (IOException | NoSuchAlgorithmException impossible) { throw new IllegalStateException(impossible); }
    }

    private static void uuid(DataOutputStream out, UUID id) throws IOException {
        out.writeLong(id.getMostSignificantBits()); out.writeLong(id.getLeastSignificantBits());
    }

    private static void access(DataOutputStream out, CompanyAccess access) throws IOException {
        uuid(out, access.company()); out.writeLong(access.purchaseCost());
        out.writeInt(access.owners().size());
        // Both sets are sorted before writing, so the hash does not depend on Set iteration order.
        for (UUID id : access.owners().stream().sorted().toList()) uuid(out, id);
        out.writeInt(access.members().size());
        for (UUID id : access.members().stream().sorted().toList()) uuid(out, id);
    }
}
