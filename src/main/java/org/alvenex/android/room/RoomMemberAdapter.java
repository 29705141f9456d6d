/*
 * Builds the occupant list of one room as a flat run of group headers and entries, and renders
 * both kinds of row. loadMembers reads the room from MelodyService, skips occupants without an
 * available presence, registers unseen occupants in AppState.members and sorts the rest into five
 * buckets by role and affiliation. Each non-empty bucket becomes a header holding the bucket size,
 * followed by its entries, and every item carries the bucket key as its data. getView reads that
 * key back for the header caption and default name colour, and reads the occupant's presence for
 * status text, name style, badge or client icon, unread count and avatar.
 */
package org.alvenex.android.room;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.alvenex.R;
import org.alvenex.android.AvatarLoader;
import org.alvenex.android.StatusIconLoader;
import org.alvenex.android.ClientIconLoader;
import org.alvenex.android.ListItem;
import org.alvenex.android.MemberAdapter.Member;
import org.alvenex.android.MemberAdapter.chatlist.ChatEntry;
import org.alvenex.android.MemberAdapter.profail.PageProfailShow;
import org.alvenex.android.StoragePaths;
import org.alvenex.android.ThemeColors;
import org.alvenex.android.ViewHolders.IconViewHolder;
import org.alvenex.android.ViewHolders.RosterViewHolder;
import org.alvenex.android.mass.MelodyService;
import org.alvenex.android.mymenu.CircleTransform;
import org.alvenex.android.talk.AppState;
import org.alvenex.android.talk.MeloDyTalkApp;

import other.melody.ejabberd.packet.Presence;
import other.melody.ejabberd.packet.Presence.Mode;
import other.melody.ejabberd.packet.Presence.Type;
import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.muc.MultiUserChat;
import other.melody.xmpp.packet.MUCUser;

public class RoomMemberAdapter extends ArrayAdapter<ListItem> {
	private Activity activity;
	/**
	 * Default shared preferences of the activity; getView reads "FontSize" and "LoadAvatar" from
	 * it.
	 */
	private SharedPreferences preferences;
	/**
	 * Together with accountJid this selects the room that loadMembers reads from the account's
	 * room map; accountJid is also used for the client caps lookup in getView.
	 */
	private String roomJid;
	private String accountJid;


	public RoomMemberAdapter(Activity activity, String accountJid, String roomJid) {
		// Resource 0 is passed because getView inflates its own layouts; within this class, rows
		// are added only by loadMembers.
		super(activity, 0);
		this.activity = activity;
		this.roomJid = roomJid;
		this.accountJid = accountJid;
		preferences = PreferenceManager.getDefaultSharedPreferences(activity);
	}

	/**
	 * An available presence maps its mode to the away, not-available, do-not-disturb or chat
	 * label, and any other mode, null included, falls to the online label. An error type gives the
	 * no-information label, while null and every other type give the offline label.
	 */
	private String describePresence(Presence p) {

		if (p != null) {
			if (p.getType() == Type.available) {
				Mode mode = p.getMode();
				if (mode == Mode.away)
					return MeloDyTalkApp.getAppString(R.string.away);
				else if (mode == Mode.xa)
					return MeloDyTalkApp.getAppString(R.string.not_available);
				else if (mode == Mode.dnd)
					return MeloDyTalkApp.getAppString(R.string.do_not_disturb);
				else if (mode == Mode.chat)
					return MeloDyTalkApp.getAppString(R.string.Available);
				return MeloDyTalkApp.getAppString(R.string.online);
			} else if (p.getType() == Type.error) {
				return MeloDyTalkApp.getAppString(R.string.Noinformationavailable);
			} else
				return MeloDyTalkApp.getAppString(R.string.ofline);
		}

		return MeloDyTalkApp.getAppString(R.string.ofline);
	}

	public static boolean isInMemberLists(String nickname) {
		// Substring test against each blocked entry's name, not equality: a nickname "al" matches
		// an entry named "alex", so one entry can mark several occupants.
		for (int i = 0; i < AppState.blockedOccupants.entries.size(); i++) {
			if (AppState.blockedOccupants.entries.get(i).name.contains(nickname)) {
				return true;
			}
		}

		return false;
	}

	public void loadMembers() {

		Log.e("hhhhhhhhjjjcc", "" + roomJid);

		List<String> participants = new ArrayList<String>();
		List<String> admins = new ArrayList<String>();
		List<String> visitors = new ArrayList<String>();
		List<String> owners = new ArrayList<String>();
		List<String> members= new ArrayList<String>();

		final MelodyService service = MelodyService.getInstance();
		// The account is prepared and refreshed, in that order, before its room map is read below.
		service.prepareAccount(accountJid);
		service.refreshAccount(accountJid);


		// Rows are cleared before the room check, so a null roomJid or a room missing from the
		// account's map leaves the adapter empty.
		this.clear();

		if (roomJid != null && service.getRoomChats(accountJid).containsKey(roomJid)) {

			MultiUserChat mucChat = service.getRoomChats(accountJid).get(
					roomJid);

			Iterator<String> iterator;
			iterator = mucChat.getOccupants();
			while (iterator.hasNext()) {
				String occupantJid = iterator.next();
				
				 Presence	presence= mucChat.getOccupantPresence(occupantJid);
				 // Occupants with no presence, or one that is not available, get no row and are
				 // not added to AppState.members.
				 if(presence == null || !presence.isAvailable()){
			    	continue;
			    }
			    
			    Mode mode = presence.getMode();
			    if(mode == null ){
			    	mode = Mode.available;
			    }
				String from = presence.getFrom();
				
				 // An occupant seen for the first time is stored as a chatroom member whose
				 // nickname is the resource of the full room JID, so "room@host/alice" gives
				 // "alice". The avatar path is set only if a cached file exists under that JID
				 // with each "/" replaced by "%".
				 if(AppState.members.getMember(from)==null) {
						Member m = new Member();
						m.jid = from;

						String path = StoragePaths.imageCacheDir
								+ "/"
								+ from.replace("/", "%");
						if (new File(path).exists()){
							m.avatarPath = path;
						}
						m.type = Member.MemberType.chatroom;

						m.nickname = StringUtils.parseResource(from);

						AppState.members.addMember(m);
					}
					
					// Occupants whose presence lacks the muc#user extension are still registered
					// above but land in no bucket, so they get no row.
					MUCUser mucUser = (MUCUser) presence.getExtension("x","http://jabber.org/protocol/muc#user");
					if(mucUser!=null){
			String role = mucUser.getItem().getRole();
			String affiliation = mucUser.getItem().getAffiliation();
					// The order of the checks picks the bucket: the visitor role wins over any
					// affiliation, so an owner with the visitor role is listed under visitors.
					// After that come affiliation none, admin, owner and member; any other
					// affiliation with a non-visitor role gets no row.
					if(role.equals("visitor")) {
						visitors.add(from);
					}else if (affiliation.equals("none")&&(!role.equals("visitor"))){
						participants.add(from);
					} else if (affiliation.equals("admin")&&(!role.equals("visitor"))){
						admins.add(from);
					} else if (affiliation.equals("owner")){
						owners.add(from);
					} else if (affiliation.equals("member")&&(!role.equals("visitor"))){
						members.add(from);
					} 
					
					}



	}



			// one header with the count per role, followed by its members
			if (owners.size() > 0) {
				// A header has an empty jid, the bucket size as its label and the bucket key as
				// data; getView turns label and key into a caption such as "Owners (3)" for three
				// owners.
				ListItem header = new ListItem(accountJid, "",
						ListItem.ItemType.group);// groupe
				
				header.setLabel(owners.size() + "");
				header.setData("owner");
				add(header);
	
				for (String occupant : owners) {

				
					ListItem entry = new ListItem(accountJid, occupant,ListItem.ItemType.entry);

					// Each entry repeats its bucket key so getView can pick the default name
					// colour by role.
					entry.setData("owner");

					add(entry);
				}

			}
			// Admins are keyed "moderator", not "admin"; both the header caption and the name
			// colour in getView test for that key.
			if (admins.size() > 0) {
				      
				
				ListItem header = new ListItem(accountJid, "",
						ListItem.ItemType.group);// groupe
				header.setLabel(admins.size() + "");
				header.setData("moderator");
				add(header);
				for (String occupant : admins) {


					ListItem entry = new ListItem(accountJid, occupant,
							ListItem.ItemType.entry);
					entry.setData("moderator");

					add(entry);
				}

			}
			
			// The member affiliation is collected in members and keyed "member".
			if (members.size() > 0) {
				ListItem header = new ListItem(accountJid, "",
						ListItem.ItemType.group);// groupe
				header.setLabel(members.size() + "");
				header.setData("member");
				add(header);
				for (String occupant : members) {

			
					ListItem entry = new ListItem(accountJid, occupant,
							ListItem.ItemType.entry);
					entry.setData("member");

					add(entry);
				}

			}
			// Sections are added in a fixed order (owners, admins, members, participants,
			// visitors) whatever order the occupants were iterated in.
			if (participants.size() > 0) {
				ListItem header = new ListItem(accountJid, "",
						ListItem.ItemType.group);// groupe
				header.setLabel(participants.size() + "");
				header.setData("participant");
				add(header);
				for (String occupant : participants) {

					
					ListItem entry = new ListItem(accountJid, occupant,
							ListItem.ItemType.entry);
					entry.setData("participant");

					add(entry);
				}

			}
			// The visitors list holds the visitor role; getView renders it through its final else
			// branch.
			if (visitors.size() > 0) {
				ListItem header = new ListItem(accountJid, "",
						ListItem.ItemType.group);// groupe
				header.setLabel(visitors.size() + "");
				header.setData("visitor");
				add(header);
				for (String occupant : visitors) {


					ListItem entry = new ListItem(accountJid, occupant,
							ListItem.ItemType.entry);
					entry.setData("visitor");

					add(entry);
				}

			}



		}
	
	}
	public
	void loadBadge(int badgeRes, RosterViewHolder viewHolder){

		 // Loads a drawable resource through Picasso, resized to 50 by 50 and passed through
		 // CircleTransform, into the row's badge view.
		 Picasso.with(activity)
        .load(badgeRes)
         .resize(50,50)
         .transform(new CircleTransform())
        .into(viewHolder.badge);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		MelodyService service = MelodyService.getInstance();
		StatusIconLoader statusIconLoader = service.getStatusIconLoader();

		// The resource default is parsed first, so a stored "FontSize" that is not a number keeps
		// it: a stored "abc" leaves the default, while "18" gives 18.
		int FontSize = Integer.parseInt(service.getResources().getString(R.string.DefaultFontSize));
		try{
			FontSize = Integer.parseInt(preferences.getString("FontSize", service.getResources().getString(R.string.DefaultFontSize)));
		}catch (NumberFormatException nfe) {

		}

		ListItem item = getItem(position);
		if (item.isGroup()) {
			
			IconViewHolder viewHolder;
			// A recycled view is reused only when its tag is a holder of the kind this row needs;
			// a RosterViewHolder tag marks an entry row, so a fresh header layout is inflated
			// instead.
			if (view == null || view.getTag() == null
					|| view.getTag() instanceof RosterViewHolder) {
				view = activity.getLayoutInflater().inflate(
						R.layout.group, null, false);
				viewHolder = new IconViewHolder();
				viewHolder.text = view.findViewById(R.id.name);
				
				// Header text is set two units below the chosen font size, and only when the
				// layout is inflated; a reused header keeps the size from its inflate time.
				viewHolder.text.setTextSize(FontSize-2);
				viewHolder.text.setTextColor(ThemeColors.colorBackground);
				viewHolder.text.setEllipsize(TextUtils.TruncateAt.MIDDLE);
				viewHolder.image = view.findViewById(R.id.state);
				viewHolder.image.setVisibility(View.GONE);
				view.setTag(viewHolder);
				
				
		        view.setBackgroundColor(0xFFF4970B);   
			} else {
				viewHolder = (IconViewHolder) view.getTag();
			}

			// The bare label set here is always replaced by one of the captions below.
			viewHolder.text.setText(item.getLabel());
			String status = (String) item.getData();


			// Each branch sets both colour and text because a recycled header would otherwise keep
			// the previous row's colour. Any key other than the four named ones, which from
			// loadMembers can only be "visitor", takes the last caption.
			if (status.equals("owner")) {
				
				viewHolder.text.setTextColor(ThemeColors.colorHighlight);
				
				
				viewHolder.text.setText("Owners (" + item.getLabel() + ")");
			}else if (status.equals("moderator")) {
				
				viewHolder.text.setTextColor(0xFF3F51B5);
				viewHolder.text.setText("Admins (" + item.getLabel() + ")");
				
			}else if (status.equals("participant")) {
				viewHolder.text.setTextColor(0xffffffff);
				viewHolder.text.setText("Participant (" + item.getLabel() + ")");
				
			}else if (status.equals("member")) {
				viewHolder.text.setTextColor(0xffffffff);
				viewHolder.text.setText("Members (" + item.getLabel() + ")");
				
			} else {
				viewHolder.text.setTextColor(0xffffffff);
				viewHolder.text.setText("صامت" + " (" + item.getLabel() + ")");
			}

			return view;
		}
		else if (item.isEntry()) {


			final String from = item.getJid();
			String nickname = StringUtils.parseResource(from);


			// The presence comes from the service, by the item's account and full occupant JID,
			// rather than from the room; status text, name style, status icon and badge all follow
			// it.
			final Presence p = service.getPresence(item.getAccount(), from);
		
			RosterViewHolder viewHolder;
			if ( view == null || view.getTag() == null	|| view.getTag() instanceof IconViewHolder) {
				view = activity.getLayoutInflater().inflate(R.layout.chat_muc_user, null,false);
				viewHolder = new RosterViewHolder();

				viewHolder.title = view.findViewById(R.id.name);
				// These text sizes are applied only when a row is inflated, so a reused row keeps
				// the sizes from when it was created: title at the font size, subtitle four below,
				// counter one below.
				viewHolder.title.setTextSize(FontSize);
				viewHolder.nameView=view.findViewById(R.id.namenew);
				viewHolder.nameView.setVisibility(View.GONE);
				viewHolder.subtitle = view.findViewById(R.id.status);	
				viewHolder.subtitle.setTextSize(FontSize-4);
				viewHolder.statusView = view.findViewById(R.id.msg_counter);
				viewHolder.statusView.setTextSize(FontSize-1);
				viewHolder.statusView.setTextColor(ThemeColors.colorBackground);
				viewHolder.avatar = view.findViewById(R.id.status_icon);
				viewHolder.avatar.setPadding(3, 3, 0, 0);
				viewHolder.avatar.setVisibility(View.VISIBLE);

				viewHolder.groupIcon = view
						.findViewById(R.id.contactlist_pic);
				viewHolder.statusIcon = view
						.findViewById(R.id.blockuser);

				viewHolder.muteIcon = view.findViewById(R.id.caps);
				viewHolder.badge = view.findViewById(R.id.nawrsimage);
				view.setTag(viewHolder);
			} else {
				viewHolder = (RosterViewHolder) view.getTag();
			}




			// The block icon shows when this nickname is a substring of any blocked entry's name,
			// as tested by isInMemberLists.
			if (isInMemberLists(nickname)) {
				viewHolder.statusIcon.setVisibility(View.VISIBLE);
			} else {
				viewHolder.statusIcon.setVisibility(View.GONE);
			}

			viewHolder.title.setText(nickname);
		
		
			// the presence language field carries the chosen name style
			if(p.getLang()!=null && (!p.getLang().contains("@"))){

//Rainbow alphabets

				if (p.getLang().contains("rainbow")) {
					// A lang value containing "rainbow" hides the plain title and shows the
					// nickname in nameView instead; the title colour is not changed on this path.
					viewHolder.title.setVisibility(View.GONE);
					viewHolder.nameView.setVisibility(View.VISIBLE);
					viewHolder.nameView.setText(nickname);
//Colorful alphabets
				} else {
					viewHolder.title.setVisibility(View.VISIBLE);
					viewHolder.nameView.setVisibility(View.GONE);
					// Keywords are tested in this order with case-sensitive contains, and the
					// first match wins: a value holding both "BLUE" and "GREEN" gets the blue
					// colour, while "blue" matches nothing and falls through to the role colour.
					if (p.getLang().contains("GREY")) {

						viewHolder.title.setTextColor(0xffc7c7c7);

					} 
					else if (p.getLang().contains("Deep_purple")) {

						viewHolder.title.setTextColor(0xFF7E1691);

					}
					else if (p.getLang().contains("BLUE")) {

						viewHolder.title.setTextColor(0xFF0099CC);

					}
					else if (p.getLang().contains("GREEN")) {

						viewHolder.title.setTextColor(0xFF4CAF50);

					}
					else if (p.getLang().contains("PURPLE")) {

						viewHolder.title.setTextColor(0xFF9933CC);

					}
					else if (p.getLang().contains("Pink")) {

						viewHolder.title.setTextColor(0xFFE91E63);

					}
					else if (p.getLang().contains("Golden")) {

						viewHolder.title.setTextColor(0xffff8800);

					}
					else if (p.getLang().contains("Dark_Red")) {

						viewHolder.title.setTextColor(0xFFAF1414);

					}
					else if (p.getLang().contains("Amber")) {

						viewHolder.title.setTextColor(0xFFDA5C2E);

					}
					else if (p.getLang().contains("Black")) {

						viewHolder.title.setTextColor(0xFF0F0F0F);

					}
					else if (p.getLang().contains("Star")) {
						viewHolder.title.setTextColor(0xFF009688);

					}

					else {
			//colour by role
						String status = (String) item.getData();
						// Visitors, members and participants all share the last, dark colour.
						if (status.equals("moderator")) {
							viewHolder.title.setTextColor(0xFF3F51B5);
						} else if (status.equals("owner")) {
							viewHolder.title.setTextColor(ThemeColors.colorHighlight);

						} else {
							viewHolder.title.setTextColor(0xFF1D1F1D);
						}
					}

					
				

					
					
				}
//Colorful alphabets ends
			} else {

				// A null lang, or one containing "@", always shows the plain title; a single fixed
				// nickname gets the highlight colour ahead of the role test.
				viewHolder.title.setVisibility(View.VISIBLE);
				viewHolder.nameView.setVisibility(View.GONE);
				
				String status = (String) item.getData();
				
				if(nickname
						.equals("examplenick"))
				{	viewHolder.title.setTextColor(ThemeColors.colorHighlight);
				}
				
				else if (status.equals("moderator")) {
					viewHolder.title.setTextColor(0xFF3F51B5);
				} else if (status.equals("owner")) {
					viewHolder.title.setTextColor(ThemeColors.colorHighlight);

				} else {
					viewHolder.title.setTextColor(0xFF1D1F1D);
				}
				
			}
			viewHolder.title.setTypeface(Typeface.DEFAULT_BOLD);
			// The unread count is keyed by the full occupant JID in AppState.memberCache; a
			// missing entry or a count of zero hides the counter.
			ChatEntry chatEntry = AppState.memberCache.getItem(from);
			if(chatEntry!=null && chatEntry.unreadCount > 0){
				viewHolder.statusView.setVisibility(View.VISIBLE);
				viewHolder.statusView.setText(""+chatEntry.unreadCount);
			}
			else
				viewHolder.statusView.setVisibility(View.GONE);


			viewHolder.subtitle.setTextColor(ThemeColors.colorSecondaryText);
			viewHolder.subtitle.setText(describePresence(p));



			// Without a status icon loader, no icon is set for this row.
			if (statusIconLoader != null) {
				viewHolder.avatar.setImageBitmap(statusIconLoader.getStatusIcon(p));
				viewHolder.avatar.setVisibility(View.VISIBLE);
			}

			// Nawrs badge icons
			viewHolder.badge.setVisibility(View.VISIBLE);
			// The badge starts visible and the client icon hidden; only the fallback branches
			// below swap them, so a matched key shows just the badge.
			viewHolder.muteIcon.setVisibility(View.GONE);
			if(p.getnato()!=null) {
				
				// Keys are tested in this fixed order with contains, and the first match wins. The
				// first nine keys load drawables 1 to 9, and the letter keys load 10 to 25 in the
				// order listed, so a value holding "nawrsq" loads nawrs10.
				if (p.getnato().contains("nawrs1")) {
					
				loadBadge(R.drawable.nawrs1, viewHolder);
				}
		
			       else if (p.getnato().contains("nawrs2")) {
				
				loadBadge(R.drawable.nawrs2, viewHolder);
				}
			       else if (p.getnato().contains("nawrs3")) {
						
					loadBadge(R.drawable.nawrs3, viewHolder);
					}

					else if (p.getnato().contains("nawrs4")) {
							
						loadBadge(R.drawable.nawrs4, viewHolder);
						}

					else if (p.getnato().contains("nawrs5")) {
								
							loadBadge(R.drawable.nawrs5, viewHolder);
							}
					else if (p.getnato().contains("nawrs6")) {
									
								loadBadge(R.drawable.nawrs6, viewHolder);
								}
					else if (p.getnato().contains("nawrs7")) {
							
							loadBadge(R.drawable.nawrs7, viewHolder);
							}
					else if (p.getnato().contains("nawrs8")) {
										
									loadBadge(R.drawable.nawrs8, viewHolder);
									}
					else if (p.getnato().contains("nawrs9")) {
										
									loadBadge(R.drawable.nawrs9, viewHolder);
									}
					else if (p.getnato().contains("nawrsq")) {
										
					loadBadge(R.drawable.nawrs10, viewHolder);
				}
					
					else if (p.getnato().contains("nawrsl")) {
						
						loadBadge(R.drawable.nawrs11, viewHolder);
						}
					
					else if (p.getnato().contains("nawrsk")) {
										
									loadBadge(R.drawable.nawrs12, viewHolder);
									}
					
					else if (p.getnato().contains("nawrsj")) {
										
									loadBadge(R.drawable.nawrs13, viewHolder);
									}
					else if (p.getnato().contains("nawrsh")) {
										
					loadBadge(R.drawable.nawrs14, viewHolder);
					}

					else if (p.getnato().contains("nawrsg")) {
					
					loadBadge(R.drawable.nawrs15, viewHolder);
					}

					else if (p.getnato().contains("nawrsf")) {
					loadBadge(R.drawable.nawrs16, viewHolder);
					}

					else if (p.getnato().contains("nawrsd")) {
					loadBadge(R.drawable.nawrs17, viewHolder);
					}

					else if (p.getnato().contains("nawrsa")) {

					loadBadge(R.drawable.nawrs18, viewHolder);
					}

					else if (p.getnato().contains("nawrsm")) {
					
					loadBadge(R.drawable.nawrs19, viewHolder);
					}

					else if (p.getnato().contains("nawrsn")) {
					
					loadBadge(R.drawable.nawrs20, viewHolder);
					}

					else if (p.getnato().contains("nawrsb")) {
					
					loadBadge(R.drawable.nawrs21, viewHolder);
					}

					else if (p.getnato().contains("nawrsv")) {
					
					loadBadge(R.drawable.nawrs22, viewHolder);
					}

					else if (p.getnato().contains("nawrsc")) {
					
					loadBadge(R.drawable.nawrs23, viewHolder);
					}

					else if (p.getnato().contains("nawrsx")) {
					
					loadBadge(R.drawable.nawrs24, viewHolder);
					}

					else if (p.getnato().contains("nawrsz")) {
					
					loadBadge(R.drawable.nawrs25, viewHolder);
					}

				else {
					// no badge: show the client icon instead
					final String clientName = service.getCapsNode(accountJid, from);
					ClientIconLoader.loadClientIcon(this.activity,
							viewHolder.muteIcon, clientName);
					viewHolder.badge.setVisibility(View.GONE);
				}

			}
			else {
				// no badge: show the client icon instead
				final String clientName = service.getCapsNode(accountJid, from);
				ClientIconLoader.loadClientIcon(this.activity,
						viewHolder.muteIcon, clientName);
				viewHolder.badge.setVisibility(View.GONE);
			}

			if (preferences.getBoolean("LoadAvatar", true)) {
				// The avatar is looked up by the full JID with every "/" replaced by "%", the same
				// naming loadMembers uses for the cached avatar file.
				AvatarLoader.showAvatar(activity, from.replaceAll("/", "%"), viewHolder.groupIcon);
			} else {
				viewHolder.groupIcon.setVisibility(View.GONE);
			}

			// The listener is set again on every bind, so a recycled row always opens the profile
			// of the occupant it currently shows, passing the full JID as the "jid" extra.
			viewHolder.groupIcon.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(activity,PageProfailShow.class);
					intent.putExtra("jid", from);
					activity.startActivity(intent);
				}
			});

			return view;
		}
		// Items that are neither a group nor an entry produce no view.
		return null;

	}

}
