/*
 * Lists user search results and lets the user open a chat with, or add, each found user.
 * setResults replaces the rows, and getView inflates or reuses a row, fills its text fields from a
 * SearchResult and wires two icons. The chat icon opens ActivityChatDetails with the row's jid.
 * The add icon runs a roster lookup on MelodyService's executor, then either adds the contact on
 * the server and as a local Member, or shows a toast that the person was already added. The
 * MelodyService instance sits in a static field that each constructor call reassigns.
 */
package org.alvenex.android.MemberAdapter.SerashUser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.johnpersano.supertoasts.library.Style;
import com.github.johnpersano.supertoasts.library.SuperActivityToast;
import com.github.johnpersano.supertoasts.library.SuperToast;

import java.util.ArrayList;
import java.util.List;

import org.alvenex.R;
import org.alvenex.android.Chats.ActivityChatDetails;
import org.alvenex.android.MemberAdapter.Member;
import org.alvenex.android.mass.MelodyService;
import org.alvenex.android.talk.AppState;
import org.alvenex.android.talk.MeloDyTalkApp;

import other.melody.ejabberd.RosterEntry;

public class SerashUserAdapter extends ArrayAdapter<SearchResult> {

    /**
     * The screen this adapter was made for; used to start activities and to load animations and
     * messages.
     */
    private Context context;
    /**
     * Written by the add-click background task with the roster entry for the jid last clicked; one
     * field is shared by every row.
     */
    private RosterEntry entry = null;

    /**
     * Static, so every adapter shares it, and each new adapter overwrites it with the current
     * instance.
     */
    private static MelodyService melodyService;

    /**
     * Holds the toast most recently made by any row's add click.
     */
    private SuperActivityToast toaster;

    @SuppressLint("ResourceType")
	public SerashUserAdapter(Context context){
		// getView below inflates its own layout, so this id is not used for the rows it returns.
		super(context, R.id.name);
        this.context=context;
        melodyService = MelodyService.getInstance();

	}

    List<SearchResult> items = new ArrayList<SearchResult>();

	/**
	 * Clears the adapter, then adds each result in order, so an empty list leaves no rows. The
	 * caller also calls notifyDataSetChanged after this.
	 */
	public void setResults(List<SearchResult> items) {
        this.clear();

        for(int i=0; i<items.size();i++) {
            Log.e("lissst.rrrrr.", items.get(i).jid);
            this.add(items.get(i));
        }
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        SearchResult item = getItem(position);

        // A new row is inflated and its views are looked up once and kept in the tag; a recycled
        // row reuses that holder and skips findViewById.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.search_friends_item, null);

            viewHolder = new ViewHolder();

            viewHolder.chatIcon = convertView.findViewById(R.id.search_friends_chat);
            viewHolder.nameView = convertView.findViewById(R.id.search_friends_displayname);
            viewHolder.jidView = convertView.findViewById(R.id.search_friends_jid);
            viewHolder.addIcon = convertView.findViewById(R.id.search_friends_add);
            viewHolder.countryView = convertView.findViewById(R.id.search_friends_country_tv);
            viewHolder.genderView = convertView.findViewById(R.id.search_friends_gender_tv);
            viewHolder.ageView = convertView.findViewById(R.id.search_friends_age_tv);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Strips the fixed server suffix so only the part before it shows. replaceAll reads its
        // argument as a regex, so each '.' in it matches any character.
        viewHolder.jidView.setText(item.jid.replaceAll("@messenger.example", ""));
        viewHolder.nameView.setText(item.nickname);
        viewHolder.countryView.setText(item.country);
        viewHolder.ageView.setText(item.age);
        viewHolder.genderView.setText(item.gender);

        // Loaded again on every bind, and shared by both icon listeners of this row.
        final Animation zoomIn = AnimationUtils.loadAnimation(context, R.anim.zoomin);
        final Animation zoomOut = AnimationUtils.loadAnimation(context, R.anim.zoomout);

        // Listeners are set again on every bind, so a recycled row acts on the item it currently
        // shows, not the one it was inflated for.
        viewHolder.chatIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                viewHolder.chatIcon.startAnimation(zoomIn);
                viewHolder.chatIcon.startAnimation(zoomOut);

                Intent intent = new Intent(context, ActivityChatDetails.class);
                // Passes the full jid, suffix included, under the key "jid".
                intent.putExtra("jid", item.jid);
                context.startActivity(intent);
            }
        });

        viewHolder.addIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                viewHolder.addIcon.startAnimation(zoomIn);
                viewHolder.addIcon.startAnimation(zoomOut);

                // When the service is not connected, the click only plays the animations.
                if (item.jid.length() > 0 && melodyService.isConnected() && item.jid!=null) {

                    final String jid = item.jid;

                    // The roster lookup and the contact add run on the service's executor, not on
                    // the UI thread.
                    melodyService.execute(new Runnable() {

                        @Override
                        public void run() {
                            // A non-null entry means the jid is already in the current account's
                            // server roster.
                            entry = melodyService.getRoster(MelodyService.currentAccount).getEntry(jid);

                            int colorText = Color.RED;
                            SuperToast config;

                            if(entry != null) {
                                toaster = SuperActivityToast.create(context, new Style(), 1);
                                config = toaster.setText(MeloDyTalkApp.getAppString(R.string.Thepersonyouhavepreviouslyadded)).setDuration(2000);

                            } else {
                                if (AppState.members.getMember(jid) == null) {
                                    // no local member with this jid yet: add a new contact
                                    melodyService.addContact(MelodyService.currentAccount, jid, "", "");

                                    // The local placeholder uses the jid as its nickname,
                                    // subscription "none" and presenceStatus 6 until other code
                                    // updates it.
                                    Member member = new Member();
                                    member.jid = jid;
                                    member.subscription = "none";
                                    member.nickname = jid;
                                    member.presenceStatus = 6;
                                    member.statusText = MeloDyTalkApp.getAppString(R.string.Newaddition);
                                    AppState.members.addMember(member);
                                    Bundle args = new Bundle();
                                    args.putString("jid", jid);
                                    // Announces the new contact as "CONTACT_UPDATED" with the jid
                                    // in the bundle.
                                    AppState.eventDispatcher.dispatch(2, "CONTACT_UPDATED", args,
                                            null);

                                    toaster = SuperActivityToast.create(context, new Style(), 1);
                                    config    =   toaster.setText(MeloDyTalkApp.getAppString(R.string.requestsent)).setDuration(2000);

                                    // Only a sent request uses dark grey; both "already added"
                                    // cases keep the red set above.
                                    colorText = Color.DKGRAY;

                                } else {
                                    // member is already known locally
                                    toaster = SuperActivityToast.create(context, new Style(), 1);
                                    config =   toaster.setText(MeloDyTalkApp.getAppString(R.string.Thepersonyouhavepreviouslyadded)).setDuration(2000);

                                }
                            }
                            // Each of the three branches assigns config, so a toast is shown for
                            // every outcome.
                            config.setColor(colorText).setFrame(1).setAnimations(2).show();
                        }
                    });
                }
            }
        });
        return convertView;
    }

	/**
	 * Caches a row's seven views so getView can refill a recycled row without looking them up
	 * again.
	 */
	static class ViewHolder {
        protected ImageView chatIcon;
        protected TextView nameView;
        protected TextView jidView;
        protected ImageView addIcon;
        protected TextView countryView;
        protected TextView genderView;
        protected TextView ageView;
	}
}
