/*
 * Backs a RecyclerView of Member rows, keeping the full list in allMembers and the visible subset
 * in shownMembers. The constructor runs the filter with an empty query, so rooms, chatrooms and,
 * under the hideOffline preference, offline members are dropped from display; publishResults swaps
 * shownMembers and refreshes. onBindViewHolder lays out a row according to MemberType: invite rows
 * get join and decline buttons, adfrind rows get accept and reject buttons, and user rows get
 * presence, subscription icon, avatar and a popup menu. Button handlers send presence or room-join
 * requests through MelodyService, take the member out of AppState.members (the adfrind accept only
 * when connected) and dispatch a CONTACT_UPDATED event.
 */
package org.alvenex.android.MemberAdapter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.alvenex.R;
import org.alvenex.android.AppExitHelper;
import org.alvenex.android.AvatarLoader;
import org.alvenex.android.ClientIconLoader;
import org.alvenex.android.MemberAdapter.profail.PageProfailShow;
import org.alvenex.android.StoragePaths;
import org.alvenex.android.mass.MelodyService;
import org.alvenex.android.mymenu.CircleTransform;
import org.alvenex.android.talk.AppState;
import org.alvenex.android.talk.MeloDyTalkApp;

import other.melody.ejabberd.packet.Presence;

/**
 * Also the Filterable source: getFilter always returns the one MemberFilter instance, which reads
 * allMembers and writes shownMembers.
 */
public class MemberListAdapter extends RecyclerView.Adapter<MemberListAdapter.MemberViewHolder> implements Filterable {
    private ItemClickListener itemClickListener;
    private ItemLongClickListener itemLongClickListener;
    /**
     * Looked up by adapter position when binding user rows to set the row's activated state; it
     * starts empty.
     */
    private SparseBooleanArray selectedPositions;
    /**
     * Rows currently displayed; each filter pass replaces this reference with a new list rather
     * than editing it in place.
     */
    private List<Member> shownMembers = new ArrayList<>();
    private SharedPreferences preferences;
    private Activity activity;
    private MemberFilter memberFilter = new MemberFilter();
    private List<Member> allMembers = new ArrayList<>();
    /**
     * Static, and reassigned from MelodyService.getInstance() in the constructor and on every
     * bind; click handlers read the field at the moment they run.
     */
    private static MelodyService melodyService;

    private MenuActionListener menuListener;

    public MemberListAdapter(Activity activity, List<Member> members) {
        melodyService = MelodyService.getInstance();
        this.activity = activity;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.activity);
        // allMembers keeps the caller's list by reference, so entries added to it later only
        // become visible after the filter runs again.
        this.allMembers = members;
        this.shownMembers = members;
        selectedPositions = new SparseBooleanArray();
        // Filter.filter runs performFiltering on a worker thread and publishes later, so until it
        // finishes shownMembers is still the unfiltered list, rooms included.
        getFilter().filter("");
    }

    /**
     * Anchors menu_friends_popup at the tapped view and passes the chosen menu item id as the pos
     * argument of MenuActionListener, so listeners get a menu id there, not an adapter position;
     * setMenuListener must have been called before the user picks an item.
     */
    private void showPopupMenu(View view, final Member member) {
        PopupMenu menu = new PopupMenu(activity, view);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                menuListener.onMenuAction(view, member, item.getItemId());
                return true;
            }
        });
        menu.inflate(R.menu.menu_friends_popup);
        menu.show();
    }

    @Override
    public int getItemCount() {
        try{
            // A null shownMembers is reported as zero rows instead of letting the exception
            // escape.
            return shownMembers.size();}catch (NullPointerException e){
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public Filter getFilter() {

        return memberFilter;
    }

    public void setOnItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setMenuListener(MenuActionListener menuListener) {

        this.menuListener = menuListener;}

    @Override
    public MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // All member types share one row layout; onBindViewHolder shows and hides its parts per
        // type, and viewType is ignored.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.xcv, parent, false);
        return new MemberViewHolder(view  );
    }

    @Override
    public void onBindViewHolder(MemberViewHolder holder, final int position) {
        // Re-read on each bind so the handlers created below use the current singleton.
        melodyService = MelodyService.getInstance();


        final Member member = shownMembers.get(position);
        // A null entry returns early, leaving the recycled holder showing its previous row.
        if (member == null) return;
        // Only user rows answer a tap on the row or avatar, so a recycled holder drops those of
        // its last row.
        holder.rootLayout.setOnClickListener(null);
        holder.rootLayout.setOnLongClickListener(null);
        holder.avatarView.setOnClickListener(null);
        String name;

        String status;


        // Invite rows hide the more menu and the caps and action icons and show join and delete
        // buttons; the raw jid is the name and a fixed label follows the status text.
        if (member.type.equals(Member.MemberType.invite  ) ){  holder.moreButton.setVisibility(View.GONE);
            name = member.jid;
            holder.nameView.setText(name);

            status = member.statusText;
            holder.statusView.setText(status+"دعوة من:");
            holder.capsIcon.setVisibility(View.GONE);
            holder.actionIcon.setVisibility(View.GONE);

            holder.addFriendButton.setVisibility(View.VISIBLE);
            holder.addFriendButton.setText(R.string.join_a);


            holder.deleteFriendButton.setVisibility(View.VISIBLE);

            holder.addFriendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The signed-in jid is split at '@' so its local part becomes the nickname for
                    // joinRoom, e.g. "name@host" gives "name"; the room address is member.jid with
                    // a fixed conference domain appended.
                    String jidParts[] = MelodyService.userJid.split("\\@");
melodyService.joinRoom(MelodyService.userJid, member.jid+"@conference.messenger.example", jidParts[0], "");

                    AppExitHelper.onInviteHandled();
                    if(member != null) {
                        AppState.members.removeMember(member);
                    }
                    Bundle extParams = new Bundle();

                    extParams.putString("jid", member.jid);


                    // The event carries the handled jid under "jid"; the adfrind handlers dispatch
                    // an empty bundle instead.
                    AppState.eventDispatcher.dispatch(266, "CONTACT_UPDATED",
                            extParams, null);
                }
            });
            holder.deleteFriendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(member != null) {
                        AppState.members.removeMember(member);
                    }
                    AppExitHelper.onInviteHandled();


                    Bundle extParams = new Bundle();

                    extParams.putString("jid", member.jid);


                    AppState.eventDispatcher.dispatch(266, "CONTACT_UPDATED",
                            extParams, null);

                }
            });
// The cached avatar's file name is the jid with each '/' turned into '%', e.g. "a/b" is looked up
// as "a%b" in imageCacheDir; user rows use the same naming.
String cachedAvatarPath=StoragePaths.imageCacheDir +"/"+ member.jid
        .replace("/", "%");
            File avatarFile = new File(cachedAvatarPath);
            RequestCreator requestCreator;
                if (avatarFile.exists()) {
requestCreator = Picasso.with(this.activity)
        .load(avatarFile)
        .resize(100, 100)
        .transform( new CircleTransform()   );
                    requestCreator.into(holder.avatarView);
                }else{
                    // With no cached file, the group placeholder is shown and the status icon is
                    // set to the offline image.
                    Picasso.with(this.activity).load(R.drawable.avatar_group)
                            .resize(100, 100)
                            .transform(new CircleTransform()).into(holder.avatarView);

                    requestCreator = Picasso.with(this.activity).load(R.drawable.presence_offline)
                            ;
                    requestCreator.transform(new CircleTransform())
                            .into(holder.statusIcon);
                }
        }
else if (member.type.equals( Member.MemberType.adfrind  ) ){

        // Request rows show the jid without its fixed domain suffix, a fixed action icon, and both
        // accept and reject buttons.
        holder.moreButton.setVisibility(View.GONE);

            name = member.jid;
            holder.nameView.setText(name.replace("@messenger.example",""));

            status = member.statusText;
            holder.statusView.setText(status );


            holder.capsIcon.setVisibility(View.GONE);

            holder.actionIcon.setVisibility(View.VISIBLE);
            holder.actionIcon.setImageResource(R.drawable.ic_send_cancel_dnd);

            holder.addFriendButton.setVisibility(View.VISIBLE);


            holder.deleteFriendButton.setVisibility(View.VISIBLE);

            holder.addFriendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String subscribeString ="<presence to='" + member.jid +
            "' type='subscribe'/>";
                    subscribeString += "<presence to='" + member.jid +
                            "' type='subscribed'/>";
                    // Two presence stanzas go to the member: subscribed, which approves their
                    // subscription, and subscribe, which asks for one back. Each is built with one
                    // type and then given its final type by setType, which decides what is sent.
                    Presence subscribe=new Presence(Presence.Type.subscribed);

                    subscribe.setTo(member.jid);
                    subscribe.setType(Presence.Type.subscribe);

                    Presence subscribed=new Presence(Presence.Type.subscribed);

                    subscribed.setTo(member.jid);

                    subscribed.setType(Presence.Type.subscribed);
                    // Sending both packets, removing the member and notifying AppExitHelper all
                    // happen only when connected; when offline the row stays, but the event below
                    // is still dispatched.
                    if(melodyService.isConnected()){
                            AppState.members.removeMember(member);
                            melodyService.sendPacket(MelodyService.userJid,
                                    subscribed);
                            melodyService.sendPacket(MelodyService.userJid,
                                    subscribe);

                            AppExitHelper.onRequestHandled();
                    }

Bundle extParams = new Bundle();


                    AppState.eventDispatcher.dispatch(266, "CONTACT_UPDATED",
                            extParams, null);
                }
            });
            holder.deleteFriendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Declines with an unsubscribed presence; unlike accept, the member is removed
                    // and AppExitHelper notified even when not connected, in which case no packet
                    // is sent.
                    Presence unsubscribed = new Presence(Presence.Type.subscribed);

                    unsubscribed.setType(Presence.Type.unsubscribed);

                    unsubscribed.setTo(member.jid);

                    if (melodyService.isConnected()) {
                        melodyService.sendPacket(MelodyService.userJid,
                                unsubscribed);
                    }
                    AppState.members.removeMember(member);
                    AppExitHelper.onRequestHandled();

                    Bundle extParams = new Bundle();

                    AppState.eventDispatcher.dispatch(266, "CONTACT_UPDATED",
                            extParams, null);
                }
            });
            // Unlike invite rows, the avatar file comes straight from member.avatarPath instead of
            // the cache-directory naming.
            File avatarFile = new File(member.avatarPath);
            RequestCreator requestCreator;
                if (avatarFile.exists()) {
requestCreator = Picasso.with(this.activity)
        .load(avatarFile)
        .resize(100, 100)
        .transform( new CircleTransform()   );
                    requestCreator.into(holder.avatarView);
                }else{
                    Picasso.with(this.activity).load(R.drawable.attach_contact)
                            .resize(100, 100)
                            .transform(new CircleTransform()).into(holder.avatarView);
                }

                    // Request rows always get the offline status image, resized to 100x100 before
                    // the circle crop.
                    requestCreator = Picasso.with(this.activity).load(R.drawable.presence_offline)
                            .resize(100, 100);

                    requestCreator.transform(new CircleTransform())
                            .into(holder.statusIcon);




    }

else  if (member.type.equals(Member.MemberType.user)){
            // User rows show the more menu and hide the accept and delete buttons that invite and
            // request rows use.
            holder.moreButton.setVisibility(View.VISIBLE);
            holder.addFriendButton.setVisibility(View.GONE);
            holder.deleteFriendButton.setVisibility(View.GONE);


            name = member.nickname;
            // An empty nickname falls back to the jid, and either one loses the fixed domain
            // suffix for display.
            if (name.length() < 1) name = member.jid;
            holder.nameView.setText(name.replace("@messenger.example",""));
            String presenceLabel = "";
            try {
                // Status codes map to icon and label: 1 online, 2 not available, 3 away, 4
                // available, 5 do not disturb, 6 offline. Any other value leaves the label empty
                // and statusIcon as the recycled holder had it.
                switch (member.presenceStatus) {
                    case 1:
                        holder.statusIcon.setImageResource(R.drawable.presence_online);
                        presenceLabel = MeloDyTalkApp.getAppString(R.string.online);
                        break;

                    case 4://ui.Chat
                        holder.statusIcon.setImageResource( R.drawable.ic_status_chat_18dp   );
                        presenceLabel =   MeloDyTalkApp.getAppString(R.string.Available);
                        break;

                    case 2://ui.XA
                        holder.statusIcon.setImageResource(   R.drawable.ic_status_xa_18dp  );
                        presenceLabel =  MeloDyTalkApp.getAppString(R.string.not_available);
                        break;

                    case 3://ui.Away
                        holder.statusIcon.setImageResource(R.drawable.presence_away);
                        presenceLabel = MeloDyTalkApp.getAppString(R.string.away);
                        break;

                    case 5://ui.DND
                        holder.statusIcon.setImageResource( R.drawable.presence_busy );
                        presenceLabel =  MeloDyTalkApp.getAppString( R.string.do_not_disturb   );
                        break;

                    case 6://ui.Offline
                        holder.statusIcon.setImageResource(  R.drawable.presence_offline);
                        presenceLabel = MeloDyTalkApp.getAppString(R.string.ofline);
                        break;
                }

            }catch (NullPointerException e2){


                e2.printStackTrace();
            }
            // A non-empty custom status wins over the presence label; status 3 with empty text
            // shows the away string.
            status = member.statusText.length() != 0 ? member.statusText : presenceLabel;
            holder.statusView.setText(status);


            holder.actionIcon.setVisibility(View.VISIBLE);

            // Own JID or "both" subscription gets `ic_buth`. Otherwise the icon depends on whether
            // the subscription contains "from".
            if ( (member.subscription  ).contains("both")||member.jid.contains(MelodyService.userJid)) {
                holder.actionIcon.setImageResource(R.drawable.ic_buth);
            } else if (!( (member.subscription ).contains("from")   )){
                holder.actionIcon.setImageResource(R.drawable.ic_send_cancel_dnd);
            } else {
                holder.actionIcon.setImageResource(R.drawable.ic_send_cancel_away);
            }


            // LoadAvatar defaults to true; when it is off the avatar view is hidden instead of
            // loaded.
            if (preferences.getBoolean("LoadAvatar", true)) {
// The bare server jid and one fixed service account get the launcher icon instead of a contact
// avatar.
if(member.jid.equals("messenger.example")||member.jid.contains("info@company.example")){
Picasso.with(this.activity).load(R.mipmap.ic_launcher).resize(100, 100).transform(new CircleTransform()).into(holder.avatarView);

}else {
String cachedAvatarPath = StoragePaths.imageCacheDir + "/" + member.jid.replace("/", "%");
File file = new File(cachedAvatarPath);
if (file.exists()) {
    Picasso.with(this.activity).load(file).resize(100, 100).transform(new CircleTransform()).into(holder.avatarView);
} else {
    Picasso.with(this.activity).load(R.drawable.avatar_contact).resize(100, 100).transform(new CircleTransform()).into(holder.avatarView);
}
// After the cached file or placeholder is shown, AvatarLoader.fetchAvatar gets the same
// '%'-escaped jid and the avatar view.
AvatarLoader.fetchAvatar(this.activity, member.jid.replace("/", "%"), holder.avatarView);
}

            }
            else {
                holder.avatarView.setVisibility(View.GONE);
            }


            holder.rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemClickListener != null) {
                        // position is the value captured when this row was bound.
                        itemClickListener.onItemClick(view, member,position   );
                    }
                }
            });

            holder.rootLayout.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    if (itemLongClickListener != null)
                        itemLongClickListener.onItemLongClick(v, member,
                                position );
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });
            // Defaulting to false gives rows whose position is not in selectedPositions the
            // non-activated state, even on a recycled holder.
            holder.rootLayout.setActivated(selectedPositions.get(position, false));
            //弹出菜单
            holder.moreButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showPopupMenu(v,member  );
                }
            });


            holder.avatarView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // An avatar tap opens PageProfailShow with the member's jid under the "jid"
                    // extra.
                    Intent intent = new Intent(activity, PageProfailShow.class);
                    intent.putExtra("jid", member.jid);

                    activity.startActivity(intent);
                }






            });
            // caps is passed as stored and starts empty on a new Member.
            ClientIconLoader.loadClientIcon(this.activity, holder.capsIcon, member.caps);
        }

        else {Log.e("asdfgaaa", String.valueOf(member.jid));}
    }



    public interface ItemClickListener {
        void onItemClick(View v, Member member ,int pos);
    }

    /**
     * pos carries the selected menu item id supplied by showPopupMenu.
     */
    public interface MenuActionListener {

        void onMenuAction(View view, Member member,int pos);
    }
    public interface ItemLongClickListener {
        void onItemLongClick(View v, Member member, int pos  );
    }





    /**
     * Looks up each row view once by id; onBindViewHolder then sets visibility, text and listeners
     * per row type.
     */
    public class MemberViewHolder extends RecyclerView.ViewHolder   {

        public ImageView avatarView;
        public TextView nameView;
        public ImageView statusIcon;
        public ImageView actionIcon;
        public Button addFriendButton;
        public Button deleteFriendButton;
        public TextView statusView;
        public ImageView moreButton;
        public ImageView capsIcon;
        public LinearLayout rootLayout;


        public MemberViewHolder(View v) {
            super(v);
            nameView = v.findViewById(R.id.namep);
           statusView = v.findViewById(R.id.statusp);
            statusIcon = v.findViewById(R.id.statusicon);
            avatarView = v.findViewById(R.id.contactlist_picp);
         rootLayout = v.findViewById(R.id.lyt_parent);
          actionIcon = v.findViewById(R.id.buth);
           capsIcon = v.findViewById(R.id.caps);
          moreButton = v.findViewById(R.id.more);

            addFriendButton = v.findViewById(R.id.addfrind);
            deleteFriendButton = v.findViewById(R.id.delfrind);

    }}
    /**
     * Rebuilds the visible list from allMembers on each call. With a query it matches text; with
     * an empty query it hides rooms and chatrooms, and offline members too under hideOffline.
     */
    private class MemberFilter extends Filter {
        @Override
        protected Filter.FilterResults performFiltering(CharSequence filterValue) {

            // The query is lower-cased once and each nickname and jid in the loop, so "AB" matches
            // a nickname "xaby".
            String filterText = filterValue.toString().toLowerCase();

            Filter.FilterResults results = new Filter.FilterResults();
            List<Member> sourceMembers = allMembers;

            List<Member> filteredList = new ArrayList<Member>(sourceMembers.size());
            boolean hideOffline = preferences.getBoolean("hideOffline", false);
            for (int i = 0; i < sourceMembers.size(); i++) {
                // With a query, hideOffline is ignored, and rooms and chatrooms can match through
                // their nickname but not their jid.
                if (filterValue.length() > 0) {

                    // rooms only match by nickname, not by jid
                    if (sourceMembers.get(i).nickname.toLowerCase().contains(filterText) || (sourceMembers.get(i).jid.toLowerCase().contains(filterText) &&
                            (!(sourceMembers.get(i).type == Member.MemberType.room || sourceMembers.get(i).type == Member.MemberType.chatroom))
                    )) {
                        filteredList.add(sourceMembers.get(i));
                    }
                } else {
                    if (hideOffline) {
                        // Offline means presenceStatus 6, the Member default, so members never
                        // given a status are hidden as well.
                        if (!(sourceMembers.get(i).presenceStatus == 6 ||
                                (sourceMembers.get(i).type == Member.MemberType.room || sourceMembers.get(i).type == Member.MemberType.chatroom))
                                ) {
                            filteredList.add(sourceMembers.get(i));
                        }
                        Log.e("ccc1111", String.valueOf(sourceMembers.get(i).presenceStatus));
                    } else {
                        if (!((sourceMembers.get(i).type == Member.MemberType.room || sourceMembers.get(i).type == Member.MemberType.chatroom
                        ))) {
                            filteredList.add(sourceMembers.get(i));
                        }
                    }
                }

            }

            results.values = filteredList;
            // publishResults reads only values; count is set but not used there.
            results.count = filteredList.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
            // The whole list is swapped and every row rebound, with no per-item change
            // notifications.
            shownMembers = (List<Member>) results.values;
            notifyDataSetChanged();
        }
    }





}
