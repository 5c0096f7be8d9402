/*
 * Draws the client side of a job terminal and turns button presses into JobAction packets sent to
 * the server. Every frame and tick reads menu.state, which carries the current view name, the
 * offers or applications on the current page, the selection, the status text and revision
 * counters. The widgets are built once in init, and updateVisibility shows, labels and enables
 * them for the current view on each tick. The screen never changes view by itself: each press
 * sends a command, and the server answers with a new state.
 */
package de.norvovex.kuronomics.client;

import de.norvovex.kuronomics.menu.JobMenu;
import de.norvovex.kuronomics.network.JobAction;
import de.norvovex.kuronomics.network.JobSnapshot;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public final class JobScreen extends AbstractContainerScreen<JobMenu> {
    /**
     * W and H give the panel size in pixels, which each background also uses. TEXT and MUTED are
     * the colours for the main and the secondary lines.
     */
    private static final int W=340,H=230, TEXT=0xFF293044, MUTED=0xFF65728C;
    /**
     * renderBg picks one background per view, and edit_details reuses DETAILS.
     */
    private static final ScreenBackground CATALOG=new ScreenBackground("job_terminal",W,H); private static final ScreenBackground DETAILS=new ScreenBackground("job_details",W,H);
    private static final ScreenBackground APPLY=new ScreenBackground("job_application",W,H); private static final ScreenBackground EDITOR=new ScreenBackground("job_terminal_admin",W,H);
    private static final ScreenBackground APPLICATIONS=new ScreenBackground("job_applications_admin",W,H);
    private static final ScreenBackground APPLICATION_DETAILS=new ScreenBackground("job_application_details",W,H);
    /**
     * Each list holds one widget per row, four rows per page, matching the page*4 arithmetic used
     * below.
     */
    private final List<Button> rowButtons=new ArrayList<>(); private final List<Button> rowUp=new ArrayList<>(),rowDown=new ArrayList<>();
    private Button previous,next,back,add,action,reject,save,remove,toggle,textUp,textDown; private MultiLineEditBox applicationInput,descriptionInput;
    /**
     * These record the view and selected job from the last update, so a change of either resets
     * focus, scroll and input text. textScroll counts wrapped lines, not pixels.
     */
    private String oldView="", oldSelection=""; private int textScroll;
    /**
     * A label Y of 10000 puts the inventory label far outside the panel, so it is never seen.
     */
    public JobScreen(JobMenu menu, Inventory inventory, Component title){super(menu,inventory,title);imageWidth=W;imageHeight=H;inventoryLabelY=10000;}

    /**
     * Positions are relative to leftPos/topPos, so this must only be called after super.init has
     * computed them.
     */
    private Button button(String label,int x,int y,int width,Runnable callback){
        return addRenderableWidget(Button.builder(Component.literal(label),ignored->callback.run()).bounds(leftPos+x,topPos+y,width,20).build(builder->new TerminalButton(builder,TerminalButton.JOB)));
    }
    /**
     * Each packet carries a new random UUID and echoes the three revision numbers from the
     * snapshot the client last received.
     */
    private void send(String command,String id,UUID application,String text){ var s=menu.state; PacketDistributor.sendToServer(new JobAction(menu.containerId,command,id,application,UUID.randomUUID(),text,s.terminalRevision(),s.registryRevision(),s.applicationRevision())); }
    /**
     * row is the index on the current page; a press on a row beyond the offers shown (row 3 when
     * the page holds 2) sends nothing.
     */
    private void move(String action,int row){ if(row<menu.state.offers().size()) send(action,menu.state.offers().get(row).id(),JobAction.NONE,""); }
    private void send(String command){ send(command,menu.state.selectedJob(),menu.state.selectedApplication(),""); }

    /**
     * init runs again when the window is resized, so the old widget lists are cleared. Blanking
     * oldView forces the next update to reset, which also clears any typed text.
     */
    @Override protected void init(){
        super.init(); rowButtons.clear(); rowUp.clear(); rowDown.clear(); oldView=""; oldSelection="";
        // Rows are 35 px apart starting at y 46, so row 2 sits at y 116.
        for(int i=0;i<4;i++){final int row=i; rowUp.add(button("↑",205,46+i*35,24,()->move("up",row))); rowDown.add(button("↓",232,46+i*35,24,()->move("down",row)));
            // In the applications view the row sends an application UUID with an empty job id. In
            // add view the same button adds the offer directly; elsewhere it opens its details.
            rowButtons.add(button("Details",259,46+i*35,69,()->{ var s=menu.state; if(s.view().equals("applications")){if(row<s.applications().size())send("details","",s.applications().get(row).id(),"");} else if(row<s.offers().size()) send(s.view().equals("add")?"add":"details",s.offers().get(row).id(),JobAction.NONE,""); }));}
        // previous and back share x 17; updateVisibility shows only one of them except in add
        // view, where back moves right. In details the command is leave for the player's own job,
        // start for an OPEN offer, otherwise apply_dialog. The detail views carry the selected
        // offer as the first entry of offers().
        previous=button("‹",17,192,28,()->send("previous")); next=button("›",50,192,28,()->send("next")); back=button("Back",17,192,60,()->send("back")); add=button("Add Job",245,192,83,()->send("add_screen")); action=button("Start Job",214,192,114,()->{ String view=menu.state.view(); send(view.equals("details")?menu.state.currentJobId().equals(menu.state.selectedJob())?"leave":menu.state.offers().getFirst().availability().equals("OPEN")?"start":"apply_dialog":view.equals("apply")?"submit":view.equals("application_details")?"accept":"toggle",menu.state.selectedJob(),menu.state.selectedApplication(),applicationInput==null?"":applicationInput.getValue()); });
        reject=button("Reject",96,192,80,()->send("reject")); save=button("Save Description",170,192,158,()->send("description",menu.state.selectedJob(),JobAction.NONE,descriptionInput.getValue())); remove=button("Remove",87,192,74,()->send("remove")); toggle=button("Toggle Apply",240,163,88,()->send("toggle"));
        // Scrolling up stops at 0; scrolling down is unbounded here and is clamped when the text
        // is drawn.
        textUp=button("▲",300,56,28,()->textScroll=Math.max(0,textScroll-3)); textDown=button("▼",300,138,28,()->textScroll+=3);
        // Both edit boxes share one rectangle. Clicks are refused while hidden or inactive, so the
        // invisible box cannot take focus from the visible one.
        applicationInput=new MultiLineEditBox(font,leftPos+18,topPos+76,309,76,Component.literal("Write your application"),Component.literal("Text")){@Override public boolean mouseClicked(double x,double y,int button){return visible&&active&&super.mouseClicked(x,y,button);}}; applicationInput.setCharacterLimit(2000); addRenderableWidget(applicationInput);
        // Calling updateVisibility here makes the first frame match the state before any tick has
        // run.
        descriptionInput=new MultiLineEditBox(font,leftPos+18,topPos+76,309,76,Component.literal("Write a job description"),Component.literal("Description")){@Override public boolean mouseClicked(double x,double y,int button){return visible&&active&&super.mouseClicked(x,y,button);}}; descriptionInput.setCharacterLimit(1000); addRenderableWidget(descriptionInput); updateVisibility();
    }
    /**
     * The server can replace the state at any time, so visibility is recomputed every tick.
     */
    @Override protected void containerTick(){super.containerTick();updateVisibility();}
    /**
     * The null check covers ticks before init has built the widgets. On a view or selection
     * change, focus is dropped. In edit_details the description box is prefilled with the offer's
     * current text.
     */
    private void updateVisibility(){ if(applicationInput==null||descriptionInput==null)return; var s=menu.state; var view=s.view(); if(!oldView.equals(view)||!oldSelection.equals(s.selectedJob())){setFocused(null);oldView=view;oldSelection=s.selectedJob();textScroll=0;applicationInput.setValue("");descriptionInput.setValue(view.equals("edit_details")&&!s.offers().isEmpty()?s.offers().getFirst().description():"");}
        // Arrows show only in editor. They are disabled at the ends of the whole list, not the
        // page: page 1, row 0 is entry 4, and with total 5 its down arrow is off because 5 < 5
        // fails.
        boolean listing=view.equals("catalog")||view.equals("editor")||view.equals("add")||view.equals("applications"); for(int i=0;i<rowButtons.size();i++){var b=rowButtons.get(i);b.visible=listing&&i<(view.equals("applications")?s.applications().size():s.offers().size());b.setMessage(Component.literal(view.equals("add")?"Add":view.equals("editor")?"Edit":"Details"));rowUp.get(i).visible=rowDown.get(i).visible=view.equals("editor")&&i<s.offers().size();rowUp.get(i).active=s.page()*4+i>0;rowDown.get(i).active=s.page()*4+i+1<s.total();}
        // next needs another page: page 0 with total 4 gives 4 < 4, so it is disabled. In add view
        // back moves to x 250 at width 78, clear of the page buttons.
        previous.visible=next.visible=listing; previous.active=s.page()>0; next.active=(s.page()+1)*4<s.total(); back.visible=!view.equals("catalog")&&!view.equals("editor")&&!view.equals("applications"); back.setX(leftPos+(view.equals("add")?250:17)); back.setWidth(view.equals("add")?78:60); back.setMessage(Component.literal(view.equals("apply")?"Cancel":"Back")); add.visible=view.equals("editor");
        action.visible=view.equals("details")||view.equals("apply")||view.equals("application_details"); if(action.visible)action.setMessage(Component.literal(view.equals("apply")?"Submit":view.equals("application_details")?"Accept":(s.currentJobId().equals(s.selectedJob())?"Quit Job":(!s.offers().isEmpty()&&s.offers().getFirst().availability().equals("APPOINTMENT_REQUIRED")?"Appointment Only":(!s.offers().isEmpty()&&s.offers().getFirst().availability().equals("OPEN")?"Start Job":"Apply for Job")))));
        // The button is enabled when this is the player's job, or when the player is unemployed
        // and the offer is not appointment-only. For an OPEN offer there must also be a free slot,
        // with Integer.MAX_VALUE meaning unlimited. An open offer with 3/3 slots is disabled; an
        // application-required offer at 3/3 stays enabled.
        if(view.equals("details")&&!s.offers().isEmpty()){var o=s.offers().getFirst();action.active=s.currentJobId().equals(o.id())||s.currentJobId().equals("unemployed")&&!o.availability().equals("APPOINTMENT_REQUIRED")&&(!o.availability().equals("OPEN")||o.slots()==Integer.MAX_VALUE||o.occupied()<o.slots());}else action.active=true;
        reject.visible=view.equals("application_details"); save.visible=remove.visible=toggle.visible=view.equals("edit_details"); applicationInput.visible=view.equals("apply"); descriptionInput.visible=view.equals("edit_details"); textUp.visible=textDown.visible=view.equals("application_details")||view.equals("details"); }
    /**
     * Any unknown view falls back to the catalog background.
     */
    @Override protected void renderBg(GuiGraphics g,float t,int mouseX,int mouseY){ScreenBackground bg=switch(menu.state.view()){case "details","edit_details"->DETAILS;case "apply"->APPLY;case "editor","add"->EDITOR;case "applications"->APPLICATIONS;case "application_details"->APPLICATION_DETAILS;default->CATALOG;};bg.draw(g,leftPos,topPos);}    @Override protected void renderLabels(GuiGraphics g,int mouseX,int mouseY){
        var s=menu.state; var view=s.view(); String heading=switch(view){case "details"->"Job Details";case "edit_details"->"Edit Job Offer";case "apply"->"Write your application";case "editor"->"Job Terminal Editor";case "add"->"Add Existing Job";case "applications"->"Pending Applications";case "application_details"->"Application Details";default->"Job Terminal";};
        // Label coordinates are relative to the panel's top-left corner.
        g.drawString(font,heading,18,12,TEXT,false); if(view.equals("catalog"))g.drawString(font,"Current Job: "+clip(s.currentJob(),210),18,23,TEXT,false);
        // The editor clips names to 180 px instead of 230, leaving room for the arrow buttons at x
        // 205.
        if(view.equals("catalog")||view.equals("editor")||view.equals("add")) for(int i=0;i<s.offers().size();i++){var o=s.offers().get(i);int y=46+i*35;g.drawString(font,clip(o.name(),view.equals("editor")?180:230),18,y,TEXT,false);g.drawString(font,clip(salary(o),view.equals("editor")?180:230),18,y+10,MUTED,false);g.drawString(font,clip(slots(o),108),18,y+20,MUTED,false);g.drawString(font,availability(o),132,y+20,0xFF236A4A,false);g.drawString(font,mode(o),248,y+20,MUTED,false);}        
        // The mode text is right-aligned to end at x 292, and the availability text is shrunk to
        // fit between x 140 and that start. If mode starts at 237 and availability is 120 px wide,
        // the scale is 97/120 ≈ 0.81, and the Y offset keeps the smaller text centred in the line.
        // Math.max(1, …) avoids dividing by zero for empty text.
        if((view.equals("details")||view.equals("edit_details")||view.equals("apply"))&&!s.offers().isEmpty()){var o=s.offers().getFirst();g.drawString(font,clip(o.name(),300),18,37,TEXT,false);g.drawString(font,clip(salary(o),305),18,51,MUTED,false);g.drawString(font,clip(slots(o),108),18,63,MUTED,false);String mode=mode(o);int modeX=292-font.width(mode);String availability=availability(o);float scale=Math.min(1.0F,(modeX-140.0F)/Math.max(1,font.width(availability)));g.pose().pushPose();g.pose().translate(132.0F,63.0F+font.lineHeight*(1.0F-scale)/2.0F,0.0F);g.pose().scale(scale,scale,1.0F);g.drawString(font,availability,0,0,MUTED,false);g.pose().popPose();g.drawString(font,mode,modeX,63,MUTED,false);
            // Details show 8 wrapped lines at most, scrolled by textScroll.
            if(view.equals("details"))drawWrapped(g,o.description().isBlank()?"No description":o.description(),18,80,270,8,textScroll); if(view.equals("edit_details"))g.drawString(font,"Availability: "+o.availability().replace('_',' '),18,151,MUTED,false);
            if(view.equals("details")&&s.currentJobId().equals(o.id()))g.drawString(font,"This is your current job",18,174,0xFF236A4A,false);else if(view.equals("details")&&!s.currentJobId().equals("unemployed"))g.drawString(font,"Quit your current job first: /jobs quit",18,174,MUTED,false);
        }
        // Submission times are epoch milliseconds shown in the client's system time zone.
        if(view.equals("applications"))for(int i=0;i<s.applications().size();i++){var a=s.applications().get(i);int y=47+i*35;g.drawString(font,clip(a.applicantName(),220),18,y,TEXT,false);g.drawString(font,clip(a.jobName()+"  •  "+DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(a.submittedAt())),225),18,y+12,MUTED,false);}        
        // Application text gets 10 visible lines starting at y 66.
        if(view.equals("application_details")&&!s.applications().isEmpty()){var a=s.applications().getFirst();g.drawString(font,clip(a.applicantName(),300),18,36,TEXT,false);g.drawString(font,clip(a.jobName(),300),18,48,MUTED,false);drawWrapped(g,a.text(),18,66,270,10,textScroll);}        
        
        if(!s.status().isBlank())g.drawString(font,clip(s.status(),310),18,216,0xFFAD3546,false);
        // The page count rounds up with a minimum of 1: total 0 gives "1 / 1", total 5 gives
        // (5+3)/4 = 2.
        if(view.equals("catalog")||view.equals("editor")||view.equals("add")||view.equals("applications"))g.drawString(font,"Page "+(s.page()+1)+" / "+Math.max(1,(s.total()+3)/4),85,198,MUTED,false);
    }
    /**
     * clip cuts to a pixel width without adding an ellipsis. Any availability other than the two
     * known values is shown as Application Required.
     */
    private String clip(String value,int width){return font.plainSubstrByWidth(value,width);} private String availability(JobSnapshot.OfferView o){return o.availability().equals("APPOINTMENT_REQUIRED")?"Appointment Only":o.availability().equals("OPEN")?"Open":"Application Required";}
    /**
     * Long.MAX_VALUE as max means task pay has no cap. money treats the value as cents and drops
     * decimals for whole dollars: 150000 gives "$1,500" and 12345 gives "$123.45".
     */
    private String salary(JobSnapshot.OfferView o){return o.mode().equals("STATIC")?"Salary: "+money(o.base()):(o.max()==Long.MAX_VALUE?"Salary: Task earnings":"Salary: Up to "+money(o.max()));} private String mode(JobSnapshot.OfferView o){return o.mode().equals("STATIC")?"Static":"Task Based";} private String money(long cents){NumberFormat format=NumberFormat.getNumberInstance(Locale.US);format.setMinimumFractionDigits(cents%100==0?0:2);format.setMaximumFractionDigits(2);return"$"+format.format(BigDecimal.valueOf(cents,2));}private String slots(JobSnapshot.OfferView o){return o.slots()==Integer.MAX_VALUE?"Slots: Unlimited":"Slots: "+o.occupied()+" / "+o.slots();}
    private void drawWrapped(GuiGraphics g,String value,int x,int y,int width,int visibleLines,int scroll){List<FormattedCharSequence> lines=new ArrayList<>();for(String paragraph:value.split("\\n",-1))lines.addAll(font.split(Component.literal(paragraph.isEmpty()?" ":paragraph),width));scroll=Math.min(scroll,Math.max(0,lines.size()-visibleLines));for(int i=0;i<visibleLines&&scroll+i<lines.size();i++)g.drawString(font,lines.get(scroll+i),x,y+i*10,TEXT,false);}
    /**
     * While a visible edit box has focus, the inventory key is swallowed, so typing that key's
     * letter does not close the screen.
     */
    @Override public boolean keyPressed(int keyCode,int scanCode,int modifiers){if(((applicationInput!=null&&getFocused()==applicationInput&&applicationInput.visible)||(descriptionInput!=null&&getFocused()==descriptionInput&&descriptionInput.visible))&&minecraft!=null&&minecraft.options.keyInventory.matches(keyCode,scanCode))return true;return super.keyPressed(keyCode,scanCode,modifiers);}    @Override public void render(GuiGraphics g,int mouseX,int mouseY,float partialTick){super.render(g,mouseX,mouseY,partialTick);renderTooltip(g,mouseX,mouseY);}
}
