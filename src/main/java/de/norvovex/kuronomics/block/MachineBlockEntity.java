/*
 * Holds the state of every machine block, which is its kind-sized inventory, placer, owning
 * company, profit, price, card colour and a set of shop transaction references, and decides who
 * may manage or remove it. Permission checks branch on the kind. Company shops defer to the
 * company's status and roles and are locked while a player-shop sale is pending in the transaction
 * store; shops and vending machines accept only their owner; other machines also accept operators.
 * A company shop starts owned by its placer and is handed once to a company through assignCompany.
 * For printers, setting the price or filling the input slot stamps the price onto the stack in
 * slot 0.
 */
package de.norvovex.kuronomics.block;

import de.norvovex.kuronomics.company.Company;
import de.norvovex.kuronomics.company.CompanyPermissionService;
import de.norvovex.kuronomics.economy.Money;
import de.norvovex.kuronomics.economy.data.EconomyLedger;
import de.norvovex.kuronomics.economy.data.PlayerShopTransactionStore;
import de.norvovex.kuronomics.item.Prices;
import de.norvovex.kuronomics.market.MarketPermissions;
import de.norvovex.kuronomics.menu.MachineMenu;
import de.norvovex.kuronomics.registry.ModContent;
import de.norvovex.kuronomics.terminal.ShopTerminal;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class MachineBlockEntity extends BaseContainerBlockEntity implements WorldlyContainer, ShopTerminal {
    public final MachineKind kind;
    private NonNullList<ItemStack> items;
    private UUID owner;
    private UUID company;
    /**
     * Never negative, because profit(long) rejects negatives; it is saved under ProfitCents.
     */
    private long profit;
    /**
     * -1 means no price is set; price(long) stores 0 as -1, so only positive values count as a
     * price.
     */
    private long price = -1;
    /**
     * Kept in 0 to 3 by cycleCard, and loading rejects anything outside that range.
     */
    private int cardColor;
    /**
     * Insertion-ordered, so each reference is held once and saved in the order it was first
     * marked.
     */
    private final Set<UUID> shopTransactions = new LinkedHashSet<>();
    /**
     * The block entity type is looked up per kind, and the inventory starts with kind.slots empty
     * stacks, so an ID checker gets none and a vending machine gets twenty-one.
     */
    public MachineBlockEntity(MachineKind kind, BlockPos pos, BlockState state) {super(ModContent.MACHINE_ENTITIES.get(kind).get(), pos, state);this.kind=kind;items=NonNullList.withSize(kind.slots,ItemStack.EMPTY);}
    public UUID owner(){return owner;}public void owner(UUID id){owner=id;setChanged();}
    /**
     * Only a company shop can be unassigned; every other kind counts as assigned.
     */
    public UUID companyId(){return company;}public boolean assigned(){return kind!=MachineKind.COMPANY_SHOP||company!=null;}
    /**
     * Returns null when the shop is unassigned or the level is not a server level, since the
     * company is read from the server's economy ledger.
     */
    public Company company(){return company==null||!(level instanceof ServerLevel s)?null:EconomyLedger.get(s.getServer()).companies().company(company);}
    /**
     * One-time hand-over: only the placer of a still-unassigned company shop may assign it, and
     * only to a company where MarketPermissions.canCreate allows them. Clearing owner afterwards
     * makes every later check go through the company.
     */
    public void assignCompany(ServerPlayer player,UUID id){if(kind!=MachineKind.COMPANY_SHOP||company!=null||!player.getUUID().equals(owner))throw new IllegalArgumentException("Only the placer can assign this shop.");var c=EconomyLedger.get(player.server).companies().company(id);if(!MarketPermissions.canCreate(c,player.getUUID()))throw new IllegalArgumentException("You need to be a Manager or higher in that company.");company=id;owner=null;setChanged();}
    /**
     * A company shop can't be removed during a pending sale and must be empty; before assignment
     * only the placer qualifies, and afterwards removalRole decides.
     */
    public boolean canRemove(Player player){if(kind!=MachineKind.COMPANY_SHOP)return canManage(player);if(pendingSale())return false;if(company==null)return player.getUUID().equals(owner)&&isEmpty();return isEmpty()&&removalRole(player);}
    /**
     * && binds tighter than ||, so a role allowed by canCreate is enough, and level-2 operators
     * qualify only when the company is missing or not ACTIVE.
     */
    public boolean removalRole(Player player){if(kind!=MachineKind.COMPANY_SHOP)return canManage(player);var c=company();return MarketPermissions.canCreate(c,player.getUUID())||(c==null||c.status()!=Company.Status.ACTIVE)&&player.hasPermissions(2);}
    /**
     * In a company shop, an ACTIVE company lets the member capability decide, while a missing or
     * inactive company falls back to operators. Shop and vending kinds accept only a non-null
     * owner, so an unowned one can't be managed; other kinds also admit level-2 operators.
     */
    public boolean canManage(Player player){if(kind==MachineKind.COMPANY_SHOP){if(company==null||pendingSale())return false;var c=company();return c!=null&&c.status()==Company.Status.ACTIVE?CompanyPermissionService.allowed(c,player.getUUID(),CompanyPermissionService.Capability.MEMBER):player.hasPermissions(2);}return kind.shop()||kind.vending()?owner!=null&&player.getUUID().equals(owner):(player.getUUID().equals(owner)||player.hasPermissions(2));}
    /**
     * Pending sales are keyed by the dimension id string plus the packed block position; off the
     * server this is false.
     */
    private boolean pendingSale(){return level instanceof ServerLevel s&&PlayerShopTransactionStore.get(s.getServer()).pendingAt(s.dimension().location().toString(),worldPosition.asLong());}
    /**
     * Rejects stale references: the block at this position must still be this kind's block, and
     * the level's block entity there must be this very instance.
     */
    @Override public boolean isValidShopTerminal(ServerLevel server){return kind.shop()&&!isRemoved()&&getLevel()==server&&server.getBlockState(worldPosition).is(ModContent.MACHINES.get(kind).get())&&server.getBlockEntity(worldPosition)==this;}
    @Override public void openShop(ServerPlayer player){if(player.serverLevel()!=getLevel()||!isValidShopTerminal(player.serverLevel()))throw new IllegalStateException("This shop is no longer available.");MachineMenu.open(player,this,0);}
    public long profit(){return profit;}public void profit(long value){if(value<0)throw new IllegalArgumentException("Negative profit");profit=value;setChanged();}
    /**
     * Cycles 0, 1, 2, 3 and back to 0.
     */
    public int cardColor(){return cardColor;}public void cycleCard(){cardColor=(cardColor+1)%4;setChanged();}
    /**
     * Example: price(250) stores 250 and stamps a printer's slot 0 stack; price(0) stores -1 and
     * stamps nothing.
     */
    public long price(){return price;}public void price(long value){if(value<0)throw new IllegalArgumentException("Negative price");price=value==0?-1:value;priceSlot();setChanged();}
    /**
     * Only a printer with a price and a non-empty slot 0 gets the price written onto that stack.
     */
    private void priceSlot(){if(kind==MachineKind.PRINTER&&price>=0&&!items.getFirst().isEmpty())Prices.set(items.getFirst(),price);}
    /**
     * setChanged fires only when the set actually changes, so marking or clearing the same
     * reference twice does nothing the second time.
     */
    public boolean hasShopTransaction(UUID reference){return shopTransactions.contains(reference);}public void markShopTransaction(UUID reference){if(shopTransactions.add(reference))setChanged();}public void clearShopTransaction(UUID reference){if(shopTransactions.remove(reference))setChanged();}
    @Override protected Component getDefaultName(){return Component.translatable("block.kuronomics."+kind.id);}@Override protected AbstractContainerMenu createMenu(int id, Inventory inv){return new MachineMenu(id,inv,this);}
    @Override public int getContainerSize(){return items.size();}@Override protected NonNullList<ItemStack> getItems(){return items;}@Override protected void setItems(NonNullList<ItemStack> stacks){items=stacks;}
    /**
     * Re-stamps on the server whenever a stack is put into a slot, so a new printer input picks up
     * the current price.
     */
    @Override public void setItem(int slot,ItemStack stack){super.setItem(slot,stack);if(level!=null&&!level.isClientSide)priceSlot();}
    /**
     * Owner and company are written only when set, while the price is written even at -1.
     */
    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries){super.saveAdditional(tag,registries);ContainerHelper.saveAllItems(tag,items,registries);if(owner!=null)tag.putUUID("Owner",owner);if(company!=null)tag.putUUID("Company",company);tag.putLong("ProfitCents",profit);tag.putLong("PriceCents",price);tag.putInt("CardColor",cardColor);var trades=new ListTag();shopTransactions.forEach(id->trades.add(NbtUtils.createUUID(id)));tag.put("ShopTransactions",trades);}
    // Falls back to legacy persistent data when the current tags are missing.
    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries){super.loadAdditional(tag,registries);items=NonNullList.withSize(kind.slots,ItemStack.EMPTY);ContainerHelper.loadAllItems(tag,items,registries);var old=getPersistentData();owner=tag.hasUUID("Owner")?tag.getUUID("Owner"):old.getString("owner").isBlank()?null:UUID.fromString(old.getString("owner"));company=tag.hasUUID("Company")?tag.getUUID("Company"):null;profit=tag.contains("ProfitCents")?tag.getLong("ProfitCents"):Money.legacy(old.getDouble("profit"));price=tag.contains("PriceCents")?tag.getLong("PriceCents"):tag.contains("PrinterPrice")?tag.getInt("PrinterPrice"):-1;cardColor=tag.contains("CardColor")?tag.getInt("CardColor"):(int)old.getDouble("id");shopTransactions.clear();for(Tag raw:tag.getList("ShopTransactions",Tag.TAG_INT_ARRAY))shopTransactions.add(NbtUtils.loadUUID(raw));if(profit<0||price<-1||cardColor<0||cardColor>3)throw new IllegalArgumentException("Invalid machine data");}
    /**
     * Printers expose slot 0 on every face, but items go in only through the face opposite FACING
     * and come out through any other face; other kinds expose no slots.
     */
    @Override public int[] getSlotsForFace(Direction side){return kind==MachineKind.PRINTER?new int[]{0}:new int[0];}@Override public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction side){return kind==MachineKind.PRINTER&&side==getBlockState().getValue(MachineBlock.FACING).getOpposite();}@Override public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side){return kind==MachineKind.PRINTER&&side!=getBlockState().getValue(MachineBlock.FACING).getOpposite();}
}
