/*
 * Server-driven job terminal screen with three modes fixed at construction: a catalog of a
 * terminal's offers, an editor for those offers, and a list of pending applications. The client
 * sends JobAction packets to action, which checks permission, selection and revision counters,
 * then changes the view fields or the job services and calls sync. sync rebuilds a JobSnapshot
 * from live server state and sends it to the viewer, whose client copy stores it through apply.
 * The static refresh methods push fresh snapshots to every open menu affected by a change made
 * elsewhere.
 */
package de.norvovex.kuronomics.menu;

import de.norvovex.kuronomics.block.JobTerminalBlockEntity;
import de.norvovex.kuronomics.economy.FinancialPersistence;
import de.norvovex.kuronomics.economy.data.EconomyLedger;
import de.norvovex.kuronomics.event.EconomyEvents;
import de.norvovex.kuronomics.jobs.JobApplications;
import de.norvovex.kuronomics.jobs.JobDelivery;
import de.norvovex.kuronomics.jobs.JobPermissions;
import de.norvovex.kuronomics.jobs.JobRegistry;
import de.norvovex.kuronomics.jobs.JobService;
import de.norvovex.kuronomics.network.JobAction;
import de.norvovex.kuronomics.network.JobSnapshot;
import de.norvovex.kuronomics.registry.ModContent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public final class JobMenu extends AbstractContainerMenu {
	/**
	 * Rows shown per page in both the offer list and the application list; list slices start at
	 * page * PAGE_SIZE.
	 */
	private static final int PAGE_SIZE = 4;
	private static final UUID NONE = new UUID(0, 0);

	private final Player viewer;
	/**
	 * Null on the client-side instance and in applications mode (kind 2); code reached with kind 0
	 * or 1 dereferences it directly.
	 */
	private final JobTerminalBlockEntity terminal;
	// 0 = catalog, 1 = editor, 2 = applications
	private final int kind;
	private final BlockPos pos;
	private boolean initialSyncPending = true;
	/**
	 * Current screen name; sync may reset it to the list view when the selected offer or
	 * application has disappeared.
	 */
	private String view;
	private String selectedJob = "";
	private String status = "";
	private UUID selectedApplication = NONE;
	/**
	 * Zero-based page. next may increment past the end, and sync pulls it back against the current
	 * total.
	 */
	private int page;

	/**
	 * Last snapshot: built by sync on the server, replaced by apply on the client.
	 */
	public JobSnapshot state;

	/**
	 * Client-side constructor: reads kind and then position, in the order open and
	 * openApplications write them, and has no terminal.
	 */
	public JobMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buffer) {
		this(id, inventory, buffer.readVarInt(), buffer.readBlockPos(), null);
	}

	private JobMenu(int id, Inventory inventory, int kind, BlockPos pos, JobTerminalBlockEntity terminal) {
		super(ModContent.JOB_MENU.get(), id);
		this.viewer = inventory.player;
		this.kind = kind;
		this.pos = pos;
		this.terminal = terminal;
		this.view = kind == 2 ? "applications" : kind == 1 ? "editor" : "catalog";
		// Starting snapshot until the first sync arrives, with zero revisions and empty lists.
		this.state = new JobSnapshot(id, view, 0, 0, "", "None", "unemployed", 0, 0, 0, 0, List.of(), List.of(), "", NONE);
	}

	/**
	 * Rejects the editor without edit permission and any viewer out of range before opening. The
	 * lambda builds the server instance with the real terminal, while the buffer callback feeds
	 * the client constructor.
	 */
	public static void open(ServerPlayer player, JobTerminalBlockEntity terminal, boolean editor) {
		if (editor && !JobPermissions.edit(player)) {
			player.sendSystemMessage(Component.translatable("kuronomics.jobs.permission"));
			return;
		}
		if (!nearTerminal(player, terminal.getBlockPos())) {
			player.sendSystemMessage(Component.literal("Move closer to the Job Terminal."));
			return;
		}
		int kind = editor ? 1 : 0;
		player.openMenu(new SimpleMenuProvider((id, inv, p) -> new JobMenu(id, inv, kind, terminal.getBlockPos(), terminal),
				Component.translatable(editor ? "kuronomics.jobs.editor" : "kuronomics.jobs.terminal")), buffer -> {
					buffer.writeVarInt(kind);
					buffer.writeBlockPos(terminal.getBlockPos());
				});
		// Sends the first snapshot right away when the opened menu is a JobMenu; broadcastChanges
		// also performs a one-time sync.
		if (player.containerMenu instanceof JobMenu menu) menu.sync(player);
	}

	public static void openApplications(ServerPlayer player) {
		if (!JobPermissions.manage(player)) {
			player.sendSystemMessage(Component.translatable("kuronomics.jobs.permission"));
			return;
		}
		// Applications mode has no terminal, so BlockPos.ZERO is written only to keep the buffer
		// layout the client constructor reads.
		player.openMenu(new SimpleMenuProvider((id, inv, p) -> new JobMenu(id, inv, 2, BlockPos.ZERO, null),
				Component.translatable("kuronomics.jobs.applications")), buffer -> {
					buffer.writeVarInt(2);
					buffer.writeBlockPos(BlockPos.ZERO);
				});
		if (player.containerMenu instanceof JobMenu menu) menu.sync(player);
	}

	public void apply(JobSnapshot snapshot) {
		this.state = snapshot;
	}

	public static void refreshAll(MinecraftServer server) {
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			if (player.containerMenu instanceof JobMenu menu && menu.stillValid(player)) menu.sync(player);
		}
	}
	/**
	 * Limited to catalog and editor menus. Only the player whose job changed, or viewers of a
	 * terminal offering the old or new job, are refreshed.
	 */
	public static void refreshEmployment(MinecraftServer server, UUID playerId, String oldJob, String newJob) {
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			if (player.containerMenu instanceof JobMenu menu
					&& menu.kind != 2
					&& menu.stillValid(player)
					&& (player.getUUID().equals(playerId)
							|| menu.terminal.offer(oldJob) != null
							|| menu.terminal.offer(newJob) != null)) menu.sync(player);
		}
	}
	public static void refreshApplications(MinecraftServer server) {
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			if (player.containerMenu instanceof JobMenu menu && menu.kind == 2 && menu.stillValid(player)) menu.sync(player);
		}
	}
	/**
	 * Matches by identity, so only menus opened on this exact block entity instance refresh.
	 */
	public static void refreshTerminal(MinecraftServer server, JobTerminalBlockEntity terminal) {
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			if (player.containerMenu instanceof JobMenu menu && menu.terminal == terminal && menu.stillValid(player)) menu.sync(player);
		}
	}

	/**
	 * The client echoes the revision numbers from its snapshot, and any mismatch aborts the
	 * action. The catch in action turns the message into status, and the following sync sends
	 * current data. The terminal revision is checked in catalog and editor modes, the application
	 * revision in applications mode.
	 */
	private void requireRevisions(JobAction action, JobService jobs, JobApplications applications) {
		if (action.registryRevision() != jobs.registryRevision()) {
			throw new IllegalArgumentException("Jobs changed. Please review the updated offer.");
		}
		if (kind != 2 && action.terminalRevision() != terminal.revision()) {
			throw new IllegalArgumentException("Terminal offers changed. Please review again.");
		}
		if (kind == 2 && action.applicationRevision() != applications.revision()) {
			throw new IllegalArgumentException("Applications changed. Please review again.");
		}
	}
	public void action(ServerPlayer player, JobAction action) {
		// Ignores packets from anyone but the player this menu was built for, and packets arriving
		// once the menu is replaced or invalid; no snapshot is sent then.
		if (viewer != player || player.containerMenu != this || !stillValid(player)) return;
		JobService jobs = JobService.get(player.server);
		JobApplications applications = JobApplications.get(player.server);
		try {
			// An exception thrown inside a case skips its remaining steps and goes to the catch
			// below.
			switch (action.action()) {
			case "back" -> {
				requireRevisions(action, jobs, applications);
				view = kind == 2 ? "applications" : kind == 1 ? "editor" : "catalog";
				selectedJob = "";
				selectedApplication = NONE;
				status = "";
			}
			case "next" -> {
				requireRevisions(action, jobs, applications);
				// Not bounded here; sync clamps it. For example, with 6 offers page 2 becomes 1.
				page++;
			}
			case "previous" -> {
				requireRevisions(action, jobs, applications);
				page = Math.max(0, page - 1);
			}
			case "details" -> {
				requireRevisions(action, jobs, applications);
				if (kind == 2) {
					JobApplications.Application application = applications.find(action.applicationId());
					if (application == null) throw new IllegalArgumentException("Application is no longer pending.");
					selectedApplication = application.id();
					view = "application_details";
				} else {
					// Requires both a terminal offer and a registry entry, the same filter sync
					// uses for the list.
					if (terminal.offer(action.jobId()) == null || !jobs.registry().jobs().containsKey(action.jobId()))
						throw new IllegalArgumentException("Offer is no longer available.");
					selectedJob = action.jobId();
					view = kind == 1 ? "edit_details" : "details";
				}
				status = "";
			}
			case "apply_dialog" -> {
				requireRevisions(action, jobs, applications);
				requireSelected("details", action.jobId());
				jobs.requireUnemployed(player.getUUID());
				// offer() is non-null here because requireSelected already checked it.
				if (terminal.offer(selectedJob).mode() != JobTerminalBlockEntity.Availability.APPLICATION_REQUIRED)
					throw new IllegalArgumentException("This job is open without application.");
				view = "apply";
				status = "";
			}
			case "start" -> {
				requireRevisions(action, jobs, applications);
				requireSelected("details", action.jobId());
				// Checks run in this order: job open, offer mode OPEN, then eligibility.
				// JobDelivery.recover runs before jobs.start, and the save happens only when start
				// returned true.
				jobs.requireOpen(selectedJob);
				if (terminal.offer(selectedJob).mode() != JobTerminalBlockEntity.Availability.OPEN)
					throw new IllegalArgumentException("This job requires an application.");
				if (player.isSpectator() || EconomyLedger.get(player.server).account(player.getUUID()).suspended())
					throw new IllegalArgumentException("You are not eligible for this job.");
				JobDelivery.recover(player);
				if (!jobs.start(player.getUUID(), selectedJob))
					throw new IllegalArgumentException("This is already your current job.");
				FinancialPersistence.save(player.server);
				status = "";
				view = "catalog";
			}
			case "leave" -> {
				requireRevisions(action, jobs, applications);
				requireSelected("details", action.jobId());
				// Compares the ledger's current job with the selected one, so a screen opened for
				// another job cannot quit the current one.
				if (!EconomyLedger.get(player.server).account(player.getUUID()).job().equals(selectedJob))
					throw new IllegalArgumentException("This is no longer your current job.");
				jobs.quit(player);
				status = "";
				view = "catalog";
			}
			case "submit" -> {
				requireRevisions(action, jobs, applications);
				// Requires the apply view for the same job id, so the dialog step cannot be
				// skipped.
				requireSelected("apply", action.jobId());
				applications.submit(player, terminal, selectedJob, action.text());
				status = "Application submitted.";
				view = "catalog";
			}
			case "add_screen" -> {
				requireEditor(player);
				requireRevisions(action, jobs, applications);
				view = "add";
				// Page resets because the add list spans all registry jobs, not the terminal's
				// offers.
				page = 0;
				status = "";
			}
			case "add" -> {
				requireEditor(player);
				requireRevisions(action, jobs, applications);
				if (!view.equals("add") || !jobs.registry().jobs().containsKey(action.jobId()))
					throw new IllegalArgumentException("Job is unavailable.");
				terminal.add(action.jobId());
				selectedJob = action.jobId();
				view = "edit_details";
			}
			case "remove" -> {
				requireEditor(player);
				requireRevisions(action, jobs, applications);
				requireSelected("edit_details", action.jobId());
				terminal.remove(selectedJob);
				selectedJob = "";
				view = "editor";
			}
			case "toggle" -> {
				requireEditor(player);
				requireRevisions(action, jobs, applications);
				requireSelected("edit_details", action.jobId());
				JobTerminalBlockEntity.Offer offer = terminal.offer(selectedJob);
				// Flips between OPEN and APPLICATION_REQUIRED and keeps the existing description.
				terminal.update(selectedJob, offer.description(), offer.mode() == JobTerminalBlockEntity.Availability.OPEN
						? JobTerminalBlockEntity.Availability.APPLICATION_REQUIRED
						: JobTerminalBlockEntity.Availability.OPEN);
			}
			case "description" -> {
				requireEditor(player);
				requireRevisions(action, jobs, applications);
				requireSelected("edit_details", action.jobId());
				terminal.update(selectedJob, action.text(), terminal.offer(selectedJob).mode());
				status = "Description saved.";
			}
			case "up", "down" -> {
				requireEditor(player);
				requireRevisions(action, jobs, applications);
				if (!view.equals("editor") || terminal.offer(action.jobId()) == null)
					throw new IllegalArgumentException("Choose a job in the overview.");
				// up shifts the offer by -1 and down by +1 in the terminal's order; this is
				// allowed only from the editor overview.
				terminal.move(action.jobId(), action.action().equals("up") ? -1 : 1);
			}
			case "accept", "reject" -> {
				requireManager(player);
				// Only the registry revision is compared here; the action also needs the details
				// view for the same application id.
				if (action.registryRevision() != jobs.registryRevision()) throw new IllegalArgumentException("Jobs changed. Please review the application.");
				if (!view.equals("application_details") || !selectedApplication.equals(action.applicationId())) throw new IllegalArgumentException("Open application details first.");
				boolean changed = action.action().equals("accept")
						? applications.accept(player.server, selectedApplication)
						: applications.reject(player.server, selectedApplication);
				// A false result from accept or reject is reported as already processed.
				if (!changed) throw new IllegalArgumentException("Application was already processed.");
				view = "applications";
				selectedApplication = NONE;
				status = action.action().equals("accept") ? "Application accepted." : "Application rejected.";
			}
			default -> throw new IllegalArgumentException("Invalid job action.");
			}
		} catch (IllegalArgumentException | IllegalStateException error) {
			// Both exception types become the status line; any other exception propagates and
			// skips the sync below.
			status = error.getMessage();
		}
		// Runs after success or a caught error, so the client receives the resulting status either
		// way.
		sync(player);
	}

	private void requireSelected(String expectedView, String id) {
		// Passes only when the menu is in the expected view, the client names the job the server
		// has selected, and the terminal still offers it.
		if (!view.equals(expectedView) || !selectedJob.equals(id) || terminal.offer(id) == null)
			throw new IllegalArgumentException("Open the job details first.");
	}

	private void requireEditor(ServerPlayer player) {
		// Checked again on every editor action, not only when the menu opens.
		if (kind != 1 || !JobPermissions.edit(player)) throw new IllegalArgumentException("Employment Officer job or OP level 3 required.");
	}

	private void requireManager(ServerPlayer player) {
		if (kind != 2 || !JobPermissions.manage(player)) throw new IllegalArgumentException("Employment Officer job or OP level 3 required.");
	}

	/**
	 * Builds the snapshot from live state: current job name, page-clamped list slices, and the
	 * revisions the client must echo back.
	 */
	public void sync(ServerPlayer player) {
		if (player.containerMenu != this || !stillValid(player)) return;
		JobService jobs = JobService.get(player.server);
		JobApplications applications = JobApplications.get(player.server);
		String currentId = EconomyLedger.get(player.server).account(player.getUUID()).job();
		JobRegistry.Job current = jobs.registry().jobs().get(currentId);
		// An id missing from the registry shows as the raw id, and the id unemployed shows as
		// None.
		String currentName = current == null ? currentId.equals("unemployed") ? "None" : currentId : current.name();
		List<JobSnapshot.OfferView> offers = new ArrayList<>();
		List<JobSnapshot.ApplicationView> appViews = new ArrayList<>();
		int total = 0;
		if (kind == 2) {
			List<JobApplications.Application> source = applications.pending();
			total = source.size();
			page = clampPage(page, total);
			// A vanished application sends the view back to the list within the same call, so the
			// list branch below fills the page instead.
			if (view.equals("application_details")) {
				JobApplications.Application application = applications.find(selectedApplication);
				if (application == null) {
					view = "applications";
					selectedApplication = NONE;
				} else appViews.add(applicationView(application, true));
			}
			if (view.equals("applications")) source.stream().skip((long) page * PAGE_SIZE).limit(PAGE_SIZE)
					.forEach(application -> appViews.add(applicationView(application, false)));
		} else {
			// The add view lists every registry job sorted by id. Other views list the terminal's
			// offers in terminal order, skipping ids missing from the registry.
			List<String> ids = view.equals("add")
					? jobs.registry().jobs().keySet().stream().sorted().toList()
					: terminal.offers().stream().map(JobTerminalBlockEntity.Offer::jobId)
							.filter(jobs.registry().jobs()::containsKey).toList();
			total = ids.size();
			page = clampPage(page, total);
			// Detail views carry only the selected offer. If that offer is gone, the view falls
			// back to the list and the next block fills the page.
			if (view.equals("details") || view.equals("edit_details") || view.equals("apply")) {
				if (terminal.offer(selectedJob) == null || !jobs.registry().jobs().containsKey(selectedJob)) {
					view = kind == 1 ? "editor" : "catalog";
					selectedJob = "";
				} else offers.add(offerView(jobs, selectedJob, terminal.offer(selectedJob)));
			}
			if (view.equals("catalog") || view.equals("editor") || view.equals("add")) ids.stream()
					.skip((long) page * PAGE_SIZE).limit(PAGE_SIZE)
					.forEach(id -> offers.add(offerView(jobs, id, terminal.offer(id))));
		}
		// terminal is null only in applications mode, where its revision is sent as 0.
		this.state = new JobSnapshot(containerId, view, page, total, status, currentName, currentId,
				terminal == null ? 0 : terminal.revision(), jobs.registryRevision(), jobs.occupancyRevision(),
				applications.revision(), offers, appViews, selectedJob, selectedApplication);
		PacketDistributor.sendToPlayer(player, state);
	}

	private static int clampPage(int page, int total) {
		// Highest page is (total - 1) / PAGE_SIZE. For total 9 that is 2, so page 5 becomes 2; for
		// total 0, integer division of -1 gives 0.
		return Math.max(0, Math.min(page, Math.max(0, (total - 1) / PAGE_SIZE)));
	}

	private static JobSnapshot.ApplicationView applicationView(JobApplications.Application application, boolean detail) {
		// Application text is sent only for the detail view; list rows get an empty string.
		return new JobSnapshot.ApplicationView(application.id(), application.applicantName(), application.jobName(),
				detail ? application.text() : "", application.submittedAt());
	}

	private static JobSnapshot.OfferView offerView(JobService service, String id, JobTerminalBlockEntity.Offer offer) {
		JobRegistry.Job job = service.registry().jobs().get(id);
		// Availability is APPOINTMENT_REQUIRED for appointed jobs regardless of the offer, OPEN
		// when there is no offer, and otherwise the offer's mode. The registry get assumes callers
		// already checked that the id exists.
		return new JobSnapshot.OfferView(id, job.name(), job.mode().name(), job.base(), job.max(), job.slots(),
				service.occupancy(id), job.authority().appointed() ? "APPOINTMENT_REQUIRED" : offer == null ? "OPEN" : offer.mode().name(),
				offer == null ? "" : offer.description());
	}

	@Override
	public void broadcastChanges() {
		super.broadcastChanges();
		// Performs one deferred sync on the first broadcast after this menu is the server player's
		// open container, then clears the flag.
		if (initialSyncPending && viewer instanceof ServerPlayer player && player.containerMenu == this) {
			initialSyncPending = false;
			sync(player);
		}
	}

	@Override
	public ItemStack quickMoveStack(Player player, int slot) {
		// The menu has no slots, so shift-click moves nothing.
		return ItemStack.EMPTY;
	}

	@Override
	public boolean stillValid(Player player) {
		// Applications mode depends only on manage permission. The other modes need the same
		// level, a valid terminal and range, plus edit permission for the editor.
		if (player instanceof ServerPlayer p) {
			if (kind == 2) return JobPermissions.manage(p);
			if (kind == 1 && !JobPermissions.edit(p)) return false;
			return p.serverLevel() == terminal.getLevel()
					&& terminal.isValidTerminal(p.serverLevel())
					&& nearTerminal(p, pos);
		}
		// The client copy always counts as valid.
		return true;
	}

	private static boolean nearTerminal(ServerPlayer player, BlockPos pos) {
		int range = EconomyEvents.config().jobTerminalRange();
		// Compares squared distance from the block center with range squared; for example, range 8
		// allows a squared distance up to 64.
		return player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= (double) range * range;
	}
}
