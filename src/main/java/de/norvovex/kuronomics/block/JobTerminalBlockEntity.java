/*
 * Stores a job terminal's ordered list of job offers and a revision counter, and opens the job
 * menu for it. Each of the add, edit, reorder and remove methods routes a real change through
 * changed(), which bumps the revision, marks the entity dirty and, on a server level, asks JobMenu
 * to refresh this terminal. Saving and loading keep the same rules: job ids are unique, there are
 * at most 128 offers, and each description has at most 1000 characters.
 */
package de.norvovex.kuronomics.block;

import de.norvovex.kuronomics.menu.JobMenu;
import de.norvovex.kuronomics.registry.ModContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class JobTerminalBlockEntity extends BlockEntity {
    public enum Availability {OPEN, APPLICATION_REQUIRED}

    public record Offer(String jobId, String description, Availability mode) {}

    private final List<Offer> offers = new ArrayList<>();
    /**
     * Incremented once per effective change and persisted, so it does not restart at zero after a
     * reload.
     */
    private long revision;

    public JobTerminalBlockEntity(BlockPos pos, BlockState state) {
        super(ModContent.JOB_TERMINAL_ENTITY.get(), pos, state);
    }

    /**
     * Returns an unmodifiable snapshot, so callers cannot change the list without going through
     * the counted methods.
     */
    public List<Offer> offers() { return List.copyOf(offers); }
    public long revision() { return revision; }
    /**
     * Linear search by id; null when no offer matches.
     */
    public Offer offer(String id) { return offers.stream().filter(o -> o.jobId().equals(id)).findFirst().orElse(null); }

    public void add(String id) {
        if (offer(id) != null) throw new IllegalArgumentException("Job is already offered here.");
        if (offers.size() >= 128) throw new IllegalArgumentException("Terminal offer limit reached.");
        // New offers start with an empty description and OPEN availability.
        offers.add(new Offer(id, "", Availability.OPEN));
        changed();
    }

    public void remove(String id) {
        if (offers.removeIf(o -> o.jobId().equals(id))) changed();
    }

    public void update(String id, String description, Availability mode) {
        // The length is checked before stripping, so surrounding whitespace counts toward the 1000
        // limit.
        if (description.length() > 1000) throw new IllegalArgumentException("Description is too long.");
        for (int i = 0; i < offers.size(); i++) {
            if (offers.get(i).jobId().equals(id)) {
                Offer next = new Offer(id, description.strip(), mode);
                // Records compare by value, so resubmitting the same text and mode leaves the
                // revision unchanged.
                if (!offers.get(i).equals(next)) {
                    offers.set(i, next);
                    changed();
                }
                return;
            }
        }
        throw new IllegalArgumentException("Offer no longer exists.");
    }

    public void move(String id, int direction) {
        for (int i = 0; i < offers.size(); i++) {
            if (offers.get(i).jobId().equals(id)) {
                // The direction is added to the index; for example -1 at index 0 gives -1, which
                // is out of range, so nothing moves and no error is thrown.
                int to = i + direction;
                if (to >= 0 && to < offers.size()) {
                    Collections.swap(offers, i, to);
                    changed();
                }
                return;
            }
        }
        throw new IllegalArgumentException("Offer no longer exists.");
    }

    private void changed() {
        revision++;
        setChanged();
        // The refresh runs only on a server level; on the client, or while no level is set, it is
        // skipped.
        if (level instanceof ServerLevel serverLevel) JobMenu.refreshTerminal(serverLevel.getServer(), this);
    }

    public boolean isValidTerminal(ServerLevel level) {
        return this.level == level && !isRemoved() && level.isLoaded(worldPosition) && level.getBlockEntity(worldPosition) == this
                && level.getBlockState(worldPosition).is(ModContent.JOB_TERMINAL_BLOCK.get());
    }

    public void open(ServerPlayer player, boolean editor) {
        if (isValidTerminal(player.serverLevel())) JobMenu.open(player, this, editor);
    }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putLong("Revision", revision);
        ListTag list = new ListTag();
        for (Offer o : offers) {
            CompoundTag row = new CompoundTag();
            row.putString("JobId", o.jobId()); row.putString("Description", o.description()); row.putString("Availability", o.mode().name());
            list.add(row);
        }
        tag.put("Offers", list);
    }

    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        revision = tag.getLong("Revision"); offers.clear();
        for (Tag raw : tag.getList("Offers", Tag.TAG_COMPOUND)) {
            CompoundTag row = (CompoundTag) raw; String id = row.getString("JobId");
            String description = row.getString("Description");
            // Rows that break the runtime rules (a blank or duplicate id, an over-long
            // description, more than 128 offers) are silently dropped instead of failing the load.
            if (id.isBlank() || description.length() > 1000 || offer(id) != null || offers.size() >= 128) continue;
            Availability mode;
            // An unknown or empty availability name falls back to OPEN.
            try { mode = Availability.valueOf(row.getString("Availability")); } catch (IllegalArgumentException invalid) { mode = Availability.OPEN; }
            offers.add(new Offer(id, description, mode));
        }
    }
}
